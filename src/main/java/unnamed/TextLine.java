package unnamed;

import javax.microedition.lcdui.Graphics;

/*------------------------------------------------------------------------
** Descrip.: Struttura di una singola linea di un TextBox
**------------------------------------------------------------------------*/
public final class TextLine {

	/*------------------------------------------------------------------------
	** Descrip.: Contenuto del testo
	**------------------------------------------------------------------------*/
	public String text;
	
	/**
	 * This is the font index handed to BitmapFont; TextBox.setGroupStyle changes it after
	 * creation.
	 */
	public int font;	// Stile del testo
	
	/*------------------------------------------------------------------------
	** Descrip.: Posizione assoluta
	**------------------------------------------------------------------------*/
	public int group;
	/**
	 * x and y are relative to the owning TextBox. TextBox.paint adds its own position and
	 * subtracts the scroll, but paint here uses them as given.
	 */
	public int x;
	public int y;
	
	/*------------------------------------------------------------------------
	** Descrip.: Informazioni testo
	**------------------------------------------------------------------------*/
	public boolean shadow;
	/**
	 * The constructor does not set width. TextBox.addLine fills it with the measured pixel width,
	 * which centerGroup and focusGroup rely on. A line built elsewhere keeps width 0.
	 */
	public int width;

	/*------------------------------------------------------------------------
	** Descrip.: Costruttore
	** Input...: - group:		gruppo di appartenenza
	**			 - text:		contenuto del testo
	**			 - x:			coordinata X del testo
	**			 - y:			coordinata Y del testo
	**			 - font:		stile
	**			 - shadow:		flag ombra
	**------------------------------------------------------------------------*/
	public TextLine(final int group,
					final String text, final int x, final int y,
					final int font, final boolean shadow)
	{
		this.group		= group;
		this.text		= text;
		this.x			= x;
		this.y			= y;
		this.font		= font;
		this.shadow		= shadow;
	}

	/*------------------------------------------------------------------------
	** Descrip.: Disegna il testo
	** Input...: g: contesto grafico
	**------------------------------------------------------------------------*/
	public final void paint(Graphics g)
	{ BitmapFont.drawMultiline(g, text, font, x, y, shadow); }
}
