package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*------------------------------------------------------------------------
** Descrip.: Gestisce la posizione dei vari testi a schermo
**------------------------------------------------------------------------*/
public class TextBox extends Renderable 
{
	// Lista di TextLine presenti nel TextBox
	public Vector lines = new Vector(15, 15);
	
	// Scrollbar
	public int scroll = 0;
	/**
	 * lineSpacing is the vertical step between wrapped lines and the unit of one scroll step.
	 */
	public int lineSpacing;	// Spazio tra linee
	
	// Modalita' di visualizzazione
	public byte mode = -1;
	
	// Dimensioni del TextBox
	public int width,height;
	private int maxLineWidth;
	public int contentWidth;
	/**
	 * heightNeeded starts at 3 (clear restores it) and grows to the lowest line's y plus its line
	 * step. contentHeight adds 3 more.
	 */
	private int heightNeeded = 3;
	
	/*------------------------------------------------------------------------
	** Descrip.: Informazioni sull'evidenziazione
	**------------------------------------------------------------------------*/
	private int focusX;
	private int focusY;
	private int focusW;
	private int focusH;
	private int focusColor;
	public int focusedGroup = -1;
	
	public TextBox(int width, int height)
	{
		this.width	 = width;
		this.height = height;
		lineSpacing= BitmapFont.getHeight();
	}
	
	public final void setMode(byte mode)
	{
		this.mode = mode;
		// Mode 1 uses a fixed 24-pixel line step in addLine and is not drawn by paint.
		if(this.mode == 1) heightNeeded = 24/3;
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Aggiunge una nuova linea
	** Input...: - group:		gruppo di appartenenza
	**			 - x:			coordinata X
	**			 - y:			coordinata Y
	**			 - text:		testo
	**			 - font:		stile
	**			 - shadow:		flag ombra
	**------------------------------------------------------------------------*/
	private void addLine(int group, int x,int y, String text, int font, boolean shadow)
	{
		TextLine newLine;
		// Creo una nuova riga
		lines.addElement(newLine = new TextLine(group, text, x, y, font, shadow));
		
		// Informazioni aggiuntive
		int width = BitmapFont.measureWidth(text);
		newLine.width = width;
		int endX = x + width;

		// Memorizzo la larghezza della riga se è
		// più larga della massima trovata
		if(maxLineWidth < width) maxLineWidth = width;
		// Simile per la larghezza del TextBox
		if(	contentWidth < endX ) contentWidth = endX;
		// Memorizzo l'altezza necessaria se è
		// più alta della massima trovata
		y += mode == 1?24:lineSpacing;
		// For example, a line at y 40 with lineSpacing 12 raises heightNeeded to 52.
		if(	heightNeeded < y)
			heightNeeded = y;
	}

	/*------------------------------------------------------------------------
	** Descrip.: Creazione del layout del TextBox
	** Input...: - text:		testo
	**			 - x:			coordinata X
	**			 - y:			coordinata Y
	**			 - newX:		nuova coordinata X
	**------------------------------------------------------------------------*/
	public final int layoutText(int group, int x,int y, String text, int font, boolean split, int newX,boolean shadow)
	{
		// Informazioni iniziali
		int lines = 0;
		// The group's old lines are removed first, so repeating a call with the same group
		// replaces its text. After the first line, x moves to newX unless newX is -1.
		// shadow is passed on as each line's shadow flag.
		int splitAt= 0;

		// removeGroup nel caso contiene informazioni
		removeGroup(group);
		
		// Repeat (divide il testo in più linee)
		while(split && x + BitmapFont.measureWidth(text) > this.width)
		{
			// Cerca una parola di dimensione massima che venga supportata nella width
			splitAt = text.length() - 1;
			// This looks for the last space whose preceding text fits within width from x. The
			// line breaks there, and that space is dropped from the next line.
			while(splitAt>0 && (text.charAt(splitAt) != ' ' || x + BitmapFont.measureRange(text, 0, splitAt)> this.width))
				splitAt--;
			// Se non esiste una parola allora taglia la riga
			if(splitAt == 0) 
			{
				// When no space fits, the word is cut at the longest prefix that fits. If not even
				// one character fits, wrapping stops and the rest goes on one line wider than the
				// box.
				splitAt = text.length() - 1;
				while(splitAt > 0 && x + BitmapFont.measureRange(text, 0, splitAt) > this.width) splitAt--;
				if(splitAt == 0) break;	// Quit
			}
			
			// Aggiunge la parte del testo alla lista
			addLine(group, x, y, text.substring(0, splitAt),font, shadow);
			
			// Aggiorna il testo e la nuova posizione X
			if(++lines > 0 && newX != -1) x = newX;
			// Estrae il testo
			if(text.charAt(splitAt) == ' ') text = text.substring(splitAt+1);
			else text = text.substring(splitAt);
			// Aggiorna la posizione Y
			y += lineSpacing;
		}
		
		// Aggiunge l'ultima linea frammentata
		addLine(group, x, y, text,font, shadow);
		// The return value is the number of lines added, always at least 1.
		return ++lines;
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Centra le linee di un gruppo
	** Input...: - group:	gruppo di linee
	**			 - left:	riferimento sinistra
	**			 - right:	riferimento destra
	**------------------------------------------------------------------------*/
	public final void centerGroup(int group, int left, int right)
	{
		// Per tutta la lista di TextLine
		TextLine line;
		// Centring uses integer division, so left 0, right 100 and width 41 give x 29.
		for(int i=0;i < lines.size();i++)
			// Se l'appartenenza al gruppo è la stessa allora cambia la posizione X in modo da ottenere la centratura
			if((line = (TextLine)lines.elementAt(i)).group == group) line.x = (right + left - line.width)/2;
	}
	
	/*------------------------------------------------------------------------
	** Descrip.: Rimuove un gruppo dalla lista
	** Input...: - group: gruppo da rimuovere
	**------------------------------------------------------------------------*/
	public final void removeGroup(int group)
	{
		for(int i=0;i < lines.size();i++)
		{
			if(((TextLine)lines.elementAt(i)).group == group) 
			{
				lines.removeElementAt(i);
				// Stepping back makes the element that shifted into slot i get checked too.
				i--;
			}
		}
	}

	/*------------------------------------------------------------------------
	** Descrip.: Rimuove tutte le linee contenute nel TextBox
	**------------------------------------------------------------------------*/
	public void clear()
	{
		lines.removeAllElements();
		scroll = 0;
		contentWidth = 0;
		maxLineWidth = 0;
		heightNeeded = 3;
		focusedGroup = -1;
	}
	
	/**
	 * visibleHeight is 4 less than height; the focus clip in paint is 3 less again.
	 */
	public final int visibleHeight() { return height - 4; }
	public final int contentHeight() { return heightNeeded + 3; }

	public void paint(Graphics g)
	{
		// Mode 1 boxes are not drawn here.
		if(	!super.visible || mode == 1) return;
		
		int posX = super.posX;
		int posY = super.posY - 1;

		// Disegna l'elemento grafico se e' stato selezionato
		if (focusedGroup >= 0)
		{
			// Nasconde gli elementi esterni
			g.setClip(	this.posX - 6, 
						this.posY + 3, 
						this.width + 6, 
						visibleHeight() - 3);
			// e rendo l'elemento grafico di colore focusColor
			g.setColor(	focusColor);
			// Disegno l'elemento grafico
			g.fillRect(	posX + focusX, 
						posY + focusY - scroll, 
						focusW, 
						focusH + 1);
			// Reset a default del clip
			BaseScreen.resetClip(g);
		}

		// Per tutta la lista di TextLine
		TextLine line;
		for(int i=0;i < lines.size();i++)
		{
			// Il testo risulti all'interno dei margini verticali
			if((line = (TextLine)lines.elementAt(i)).y < scroll)				  continue;
			// A line partly above the scroll or partly below the bottom is skipped whole, never
			// clipped.
			if(line.y - scroll + lineSpacing > height)   continue;

			// Disegno il testo
			if(this.mode == 0)
				ResourceLoader.drawAnimFrame(	g, 						  
												1347, 
												false, 
												6,
												posY + line.y + (lineSpacing / 3) - scroll);
			BitmapFont.drawString(	g,
									line.text, 
									line.font, 
									posX + line.x,
									posY + line.y - scroll);		
		}
	}
	
	public final boolean isLast(int line) 		{ return line == lines.size() - 1; }
	public final boolean isScrollValid() 		{ return scroll >= 0 && scroll <= height; }
	/**
	 * Scrolling up needs at least one step already scrolled. Scrolling down needs at least height
	 * of content left below the current scroll.
	 */
	public final boolean canScroll(boolean dir)	{ return dir?scroll >= lineSpacing:heightNeeded - scroll >= height; }

	/*------------------------------------------------------------------------
	** Descrip.: Scroll del menu
	** Input...: - dir:	direzione
	**------------------------------------------------------------------------*/
	public final void scrollStep(boolean dir)
	{
		// Scroll moves only in whole lineSpacing steps, and nothing moves once canScroll refuses.
		if(!canScroll(dir)) return;
		// Su di uno step
		if(dir) this.scroll -= lineSpacing;
		// Giu' di uno step
		else this.scroll += lineSpacing;
	}
	
	public final void setGroupStyle(int group, int font)
	{
		// Per tutta la lista di TextLine
		TextLine line;
		for(int i=0;i < lines.size();i++)
			// Se l'appartenenza al gruppo è la stessa allora cambia lo stile
			if((line=(TextLine)lines.elementAt(i)).group == group) line.font = font;
	}
	
	public final int countGroup(int group) 
	{
		// Per tutta la lista di TextLine
		int count = 0;
		for(int i=0;i < lines.size();i++)
			// Se l'appartenenza al gruppo è la stessa aggiunge un valore
			if(((TextLine)lines.elementAt(i)).group == group) count++;
		// Restituisce il valore
		return count;
	}	
		
	public final void focusGroup(int group,int color)
	{
		// 10000 exceeds any line coordinate, so the first matching line sets the minimum.
		focusX = focusY = 10000;
		focusH = focusW = 0;
		
		focusedGroup = group;
		// A negative group clears the focus, and paint then draws no highlight.
		if(focusedGroup < 0) return;
		
		this.focusColor = color;

		// Per tutta la lista di TextLine
		TextLine line;
		for(int i=0;i<lines.size();i++)
		{
			// Se l'appartenenza al gruppo è la stessa aggiorna i limiti
			if((line = (TextLine)lines.elementAt(i)).group == group)
			{
				if(focusX > line.x)				focusX = line.x;
				if(focusY > line.y)				focusY = line.y;
				// Until the margin step, focusW and focusH hold the right and bottom edges rather
				// than sizes.
				if(focusW < line.x + line.width)focusW = line.x + line.width;
				if(focusH < line.y + lineSpacing) focusH = line.y + lineSpacing;
			}
		}
		
		// Margini
		focusW = focusW - focusX + 4;
		focusX -= 2;
		// The rectangle gets 2 pixels of margin on each side horizontally. Lines at x 10 and 50
		// with width 30 give focusX 8 and focusW 74. The box then scrolls until the rectangle is
		// visible, or until no further step is allowed.
		focusH -= focusY;
		
		// Focalizza la scrollbar
		while(focusY - scroll < 0)				scrollStep(true);
		while(focusY - scroll + focusH > height)scrollStep(false);
	}
	
	public final void focusGroupTop(int group,int color)
	{
		focusGroup(group, color);
		// The highlight is widened to the full content width, keeping the vertical bounds and
		// scroll chosen by focusGroup.
		focusX = -2;
		focusW = contentWidth + 4;
	}
	
	public final boolean containsText(String text)
	{
		for(int i=lines.size()-1;i >= 0;i--)
			if((lines.elementAt(i) != null) && ((TextLine)lines.elementAt(i)).text != null && ((TextLine)lines.elementAt(i)).text.equals(text)) return true;
		return false;
	}

	/**
	 * This is the on-screen Y of the given line index, after scrolling.
	 */
	public final int lineY(int line) { return posY + ((TextLine)lines.elementAt(line)).y - this.scroll; }
}
