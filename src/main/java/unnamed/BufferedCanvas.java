package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*------------------------------------------------------------------------
** Descrip.: GameCanvas per la rappresentazione delle grafica 2D
**------------------------------------------------------------------------*/
public final class BufferedCanvas extends GameCanvas
{
	public	Image		backBuffer;
	public	BaseScreen	game;

	public BufferedCanvas()
	{
		// Passing false keeps keyPressed and keyReleased events delivered to this canvas.
		super(false);
		// The back buffer is sized once, from the clip of the canvas's own Graphics at
		// construction.
		backBuffer = Image.createImage(	super.getGraphics().getClipWidth(),
										super.getGraphics().getClipHeight());
	}

	/*------------------------------------------------------------------------
	** Descrip.: Eventi riguardanti la pressione di un tasto
	** Input...: - keyCode:	codice del tasto
	**------------------------------------------------------------------------*/
	public final void keyPressed(int keyCode)
	{ synchronized (GameThread.lock) { game.keyPressed(keyCode); } }

	/*------------------------------------------------------------------------
	** Descrip.: Eventi riguardanti quando viene rilasciato un tasto
	** Input...: - keyCode:	codice del tasto
	**------------------------------------------------------------------------*/
	public final void keyReleased(int keyCode)
	{ synchronized (GameThread.lock) { game.keyReleased(keyCode); } }

	/*------------------------------------------------------------------------
	** Descrip.: Ottiene l'oggetto Graphics associato al buffer secondario
	** Output..: - Riferimento all'oggetto Graphics
	**------------------------------------------------------------------------*/
	public final Graphics getGraphics()
	{ return backBuffer.getGraphics(); }

	/*------------------------------------------------------------------------
	** Descrip.: Operazioni quando viene nascosta la schermata
	**------------------------------------------------------------------------*/
	public final void hideNotify()
	{
		// Keys are cleared when the screen is hidden or shown, so a key held during the switch
		// does not stay pressed. game may still be null at this point, hence the check.
		super.hideNotify();
		if(game != null) game.clearKeys();
	}

	/*------------------------------------------------------------------------
	** Descrip.: Scrittura del buffer secondario su quello principale
	**------------------------------------------------------------------------*/
	public final void flushGraphics()
	{
		// getGraphics is overridden to return the back buffer, so only super.getGraphics() reaches
		// the canvas. The back buffer must be copied there before super.flushGraphics() shows it.
		super.getGraphics().drawImage(	backBuffer, 0, 0, 
										Graphics.TOP | Graphics.LEFT);
		super.flushGraphics();
	}

	/*------------------------------------------------------------------------
	** Descrip.: Operazioni quando viene mostrata la schermata
	**------------------------------------------------------------------------*/
	public final void showNotify()
	{
		super.showNotify();
		if(game != null) game.clearKeys();
	}
}
