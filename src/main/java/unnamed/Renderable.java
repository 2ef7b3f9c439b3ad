package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all renderable objects in the game.
 * Every renderable must be able to paint itself onto a Graphics context.
 */
public abstract class Renderable
{
	/** Screen position. */
	public int posX, posY;
	/**
	 * Paint implementations that check this flag skip drawing when it is false.
	 */
	public boolean visible = true;
	public final void setLocation(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	} 
	public abstract void paint(Graphics g) throws GameException;
}
