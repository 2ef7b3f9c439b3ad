package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Someone on the map: the player (Inventory), a mob (Pursuer), another player or an NPC (Trail).
 * The sprite stands at its pixel position (tile * 16 + 8) and walks toward moveTarget; position
 * is the tile it stands on, and changes when the centre of the next tile is reached. state is 0
 * free, 1 linked or chasing, 2 in battle, 3 dead or removed.
 */
public abstract class Actor extends AnimatedSprite
{
	public short typeId;
	public String name = "";
	public byte level;
	// 1 shop, 4 flagged spawn, 8 used by walking into it
	public int flags;
	public byte status;
	public byte state;
	// battle group (bits 32-55 of a link token), -1 for none
	public int groupId = -1;
	// bits 16-23 and 32-55 of the last link token
	public byte dir;
	public int moveTime;
	// pixels per frame
	public int speed = 4;
	public int range;
	public long timestamp;
	public byte baseAnimation = 1;
	public TilePos position = new TilePos();
	public TilePos moveTarget = new TilePos();
	public int pixelX, pixelY;
	private byte animation = -1;
	private String speech;
	private long speechEnd;

	protected Actor(int typeId, int flags, int level) throws GameException
	{
		this.typeId = (short)typeId;
		this.flags = flags;
		this.level = (byte)level;
		setAnimation(baseAnimation);
	}

	/**
	 * Places the actor on a pixel, standing still on that tile.
	 */
	public void setPosition(int x, int y)
	{
		pixelX = x;
		pixelY = y;
		position.col = moveTarget.col = (short)(x / 16);
		position.row = moveTarget.row = (short)(y / 16);
		setLocation(x, y);
	}

	public void moveTo(short col, short row, PathFinder map)
	{
		if(PathFinder.isWalkable(col, row))
		{
			moveTarget.col = col;
			moveTarget.row = row;
		}
	}

	/**
	 * Called when the actor reaches the centre of moveTarget.
	 */
	protected void arrive()
	{
		position.col = moveTarget.col;
		position.row = moveTarget.row;
	}

	public void update() throws GameException
	{
		int x = moveTarget.centerX(), y = moveTarget.centerY();
		pixelX += Math.max(-speed, Math.min(speed, x - pixelX));
		pixelY += Math.max(-speed, Math.min(speed, y - pixelY));
		if(pixelX == x && pixelY == y && !TilePos.sameTile(position, moveTarget)) arrive();
		setLocation(pixelX, pixelY);
		nextFrame();
	}

	/**
	 * Ends any walk at once, on the tile it was heading for.
	 */
	public void deactivate()
	{
		pixelX = moveTarget.centerX();
		pixelY = moveTarget.centerY();
		if(!TilePos.sameTile(position, moveTarget)) arrive();
		setLocation(pixelX, pixelY);
	}

	/**
	 * An animation index of the actor's type (1 normal, 5 tutorial, 6 dead); setting the one
	 * already playing keeps its frame.
	 */
	public void setAnimation(byte index)
	{
		if(index == animation && sequenceId != -1) return;
		animation = index;
		setDirectionSequence(typeId, index);
	}

	/**
	 * Shows text over the actor for 5 s. ":)n" and "->n" show icon n of the emoticon and arrow
	 * grids instead.
	 */
	public void say(String text)
	{
		speech = text;
		speechEnd = BaseScreen.currentTime + 5000;
	}

	/**
	 * Draws the name and speech over the sprite standing at screen x, y. The name of an actor above
	 * the viewer's level is drawn in the warning font.
	 */
	public void paint(Graphics g, int x, int y, int viewerLevel) throws GameException
	{
		int top = y - 24;
		if(name != null && name.length() > 0)
		{
			BitmapFont.drawString(g, name, level > viewerLevel ? 3 : 1, x - BitmapFont.measureWidth(name) / 2, top);
			top -= BitmapFont.getHeight();
		}
		if(speech == null || speechEnd < BaseScreen.currentTime) return;
		if(speech.length() == 3 && (speech.startsWith(":)") || speech.startsWith("->")))
		{
			int icon = (speech.charAt(0) == ':' ? 100 : 109) + speech.charAt(2) - '0';
			ResourceLoader.drawAnimFrame(g, icon, false, x - ResourceLoader.getFrameWidth(icon) / 2, top - ResourceLoader.getFrameHeight(icon));
			return;
		}
		BitmapFont.drawMultiline(g, speech, 1, x - BitmapFont.measureWidth(speech) / 2, top - BitmapFont.getHeight(), true);
	}

	public boolean isMob()
	{
		return false;
	}

	/**
	 * Joins this actor to another of the same battle group; Pursuer and Trail follow the link.
	 */
	public void link(Actor other, long token) throws GameException
	{
	}

	/**
	 * b meets a in battle: both are engaged and b joins a's group.
	 */
	public static void notifyTarget(Actor a, Actor b)
	{
		a.state = b.state = 2;
		b.groupId = a.groupId;
	}
}
