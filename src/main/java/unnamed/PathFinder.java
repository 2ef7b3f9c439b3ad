package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Grid path search over one map whose data lives in static fields. Constructing a PathFinder loads
 * its map into those fields, so every instance sees the most recently loaded map.
 */
public final class PathFinder {
	public static int lastMapId;

	public static int tileSheetId;

	public boolean mapChanged;

	public boolean isSearching = false;

	public String mapName;

	public TileMapView mapCache;

	public static byte tileWidth;

	public static byte tileHeight;

	public static short mapWidth;

	public static short mapHeight;

	public static byte[] tileData;

	public static byte[] blockBits;

	// each entry: block id in bits 16-23, linked tile index in bits 0-7 (-1 = none)
	public static int[] tileTable;

	public static short battleBackground;

	public Vector openList;

	public Vector closedList;

	public short targetX;

	public short targetY;

	public int maxCost;

	/**
	 * Until a map loads, the defaults describe a 32x32 grid with tiles 16 pixels square.
	 */
	static
	{
		lastMapId = 0;
		tileSheetId = -1;
		tileWidth = 16;
		tileHeight = 16;
		mapWidth = 32;
		mapHeight = 32;
		tileData = null;
		blockBits = null;
		tileTable = null;
		battleBackground = 0;
	}

	public PathFinder(int mapId, String name) throws GameException {
		this.openList = new Vector();
		this.closedList = new Vector();
		this.mapName = name;
		// mapChanged is only set true when the id differs from the previous constructor call's id;
		// nothing here resets it.
		if(lastMapId != mapId)
		{
			this.mapChanged = true;
		}

		lastMapId = mapId;
		loadMap(mapId);
		this.mapCache = new TileMapView();
	}

	/**
	 * Coordinates outside 0..width-1 and 0..height-1 count as not walkable, so the search never
	 * indexes tileData out of range.
	 */
	public static boolean isWalkable(short x, short y) {
		if(x >= 0 && y >= 0)
			if(x < mapWidth && y < mapHeight)
				return isTileWalkable(x, y);
			else
				return false;
		else
			return false;
	}

	/**
	 * Reads, in order: the tile sheet id and the battle background frame, the tile width and
	 * height as signed bytes, width and height as unsigned shorts, width*height tile bytes, a
	 * length-prefixed bit array, then a count-prefixed table of 3-byte entries. A 40x30 map
	 * carries 1200 tile bytes. A zero bit-array length leaves the previous blockBits in place. An
	 * IOException stops reading and keeps whatever fields were already set.
	 */
	private static void loadMap(int mapId) throws GameException {
		InputStream stream = ResourceLoader.openResource(new StringBuffer().append("m").append(mapId).toString());

		DataInputStream in;
		int blockLen;
		int tileCount;
		try {
			in = new DataInputStream(stream);
			tileSheetId = in.readUnsignedByte();
			battleBackground = (short)in.readUnsignedByte();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			mapWidth = (short)in.readUnsignedShort();
			mapHeight = (short)in.readUnsignedShort();
			tileData = new byte[mapWidth * mapHeight];
			ResourceLoader.readFully(in, tileData);
			if((blockLen = in.readUnsignedByte()) > 0) {
				blockBits = new byte[blockLen];
				ResourceLoader.readFully(in, blockBits);
			}

			if((tileCount = in.readUnsignedByte()) > 0)
			{
				tileTable = new int[tileCount];
				for(int i = 0; i < tileCount; ++i)
				{
					byte block = in.readByte();
					byte transform = in.readByte();
					byte link = in.readByte();
					// Masking with 255 stops negative bytes from sign-extending. Bytes 5, 0, -1
					// give 0x0500FF: block 5, link byte 255, which reads back as -1 (none).
					tileTable[i] = (block & 255) << 16;
					tileTable[i] |= (transform & 255) << 8;
					tileTable[i] |= (link & 255);
				}
			}
			else
			{
				tileTable = null;
			}
		}
		catch(IOException e) {
		}
	}

	public static short getMapWidth() {
		return mapWidth;
	}

	public static short getMapHeight() {
		return mapHeight;
	}

	public static short toUnsigned(byte value) {
		// Maps -1 to 255 and -128 to 128.
		return (short)(value >= 0 ? value : 256 + value);
	}

	// true for -1 or when the bit of this block id in blockBits is clear
	private static boolean isPassable(byte blockId) {
		if(blockId == -1)
		{
			return true;
		}
		else
		{
			short id = toUnsigned(blockId);
			// Id 13 gives byte 1 and mask 1 << 5 = 32.
			int byteIndex = id >> 3;
			byte mask = (byte)(1 << id % 8);
			if(byteIndex >= blockBits.length)
			{
				return true;
			}
			else
			{
				if((blockBits[byteIndex] & mask) != 0)
				{
					}
				else
				{
					return true;
				}

				return false;
			}
		}
	}

	/**
	 * With no tile table, every in-bounds tile passes. A tile value indexes tileTable directly, so
	 * it must be below the table length. A linked tile passes only when both its own block id and
	 * the linked entry's block id pass.
	 */
	private static boolean isTileWalkable(short x, short y) {
		if(tileTable == null)
		{
			return true;
		}
		else
		{
			short tile = toUnsigned(tileData[y * mapWidth + x]);
			if((byte)(tileTable[tile] & 255) == -1)
			{
				return isPassable((byte)(tileTable[tile] >> 16 & 255));
			}
			else
			{
				byte linkedBlock = (byte)(tileTable[toUnsigned((byte)(tileTable[tile] & 255))] >> 16 & 255);
				return isPassable((byte)(tileTable[tile] >> 16 & 255)) && isPassable(linkedBlock);
			}
		}
	}

	public static byte[] getTileData() {
		return tileData;
	}

	public static int getTileSheetId() {
		return tileSheetId;
	}

	public static byte getTileWidth() {
		return tileWidth;
	}

	public static byte getTileHeight() {
		return tileHeight;
	}

	public static int[] getTileTable() {
		return tileTable;
	}

	public static short getBattleBackground() {
		return battleBackground;
	}

	private final void addToOpenList(short x, short y, int cost, TilePos parent) {
		int size;
		TilePos point;
		// Points costing maxCost or more are dropped. This bounds how far the search spreads.
		if(cost >= this.maxCost)
		{
			return;
		}
		else if(!isWalkable(x, y))
		{
			return;
		}
		else
		{
			size = this.openList.size();

			// If the point is already open or closed at an equal or lower cost, the old entry
			// wins. A cheaper new point replaces it, which can reopen a closed point.
			for(int i = 0; i < size; ++i)
			{
				point = (TilePos)this.openList.elementAt(i);
				if(point.col == x && point.row == y)
				{
					if(point.cost <= cost)
					{
						return;
					}

					this.openList.removeElementAt(i);
					break;
				}
			}

			size = this.closedList.size();

			for(int i = 0; i < size; ++i)
			{
				point = (TilePos)this.closedList.elementAt(i);
				if(point.col == x && point.row == y)
				{
					if(point.cost <= cost)
					{
						return;
					}

					this.closedList.removeElementAt(i);
					break;
				}
			}

			point = new TilePos(x, y);
			point.parent = parent;
			point.cost = cost;
			// cost so far plus Manhattan distance to the target
			point.heuristic = cost + (this.targetX > x?this.targetX - x:x - this.targetX) + (this.targetY > y?this.targetY - y:y - this.targetY);
			size = this.openList.size();

			// the open list is kept in descending order, so the best point is last
			for(int i = 0; i < size; ++i)
			{
				// The new point is inserted after all entries with an equal or higher heuristic.
				// Inserting 7 into [9,7,7,4] gives [9,7,7,7new,4], so among ties the newest is
				// taken first.
				if(((TilePos)this.openList.elementAt(i)).heuristic < point.heuristic)
				{
					this.openList.insertElementAt(point, i);
					return;
				}
			}

			this.openList.addElement(point);
		}
	}

	/**
	 * On success, appends the path to the caller's vector target-first, without the start and
	 * without clearing the vector. If start equals end, nothing is appended and the call returns
	 * true. Returns false when no path exists under the limit.
	 */
	public final boolean findPath(short startX, short startY, short endX, short endY, int limit, Vector path) {
		this.targetX = endX;
		this.targetY = endY;
		this.maxCost = limit;
		this.openList.addElement(new TilePos(startX, startY));

		while(this.openList.size() > 0)
		{
			TilePos current = (TilePos)this.openList.lastElement();
			this.openList.removeElementAt(this.openList.size() - 1);
			if(current.col == endX && current.row == endY)
			{
				// collect the path from the target back to (but not including) the start
				while(current.col != startX || current.row != startY)
				{
					path.addElement(current);
					current = current.parent;
				}

				// Both lists are emptied on either exit so the instance can search again.
				this.openList.removeAllElements();
				this.closedList.removeAllElements();
				return true;
			}

			// Four neighbours, each one step costing 1.
			this.addToOpenList((short)(current.col + 1), current.row, current.cost + 1, current);
			this.addToOpenList(current.col, (short)(current.row + 1), current.cost + 1, current);
			this.addToOpenList((short)(current.col - 1), current.row, current.cost + 1, current);
			this.addToOpenList(current.col, (short)(current.row - 1), current.cost + 1, current);
			this.closedList.addElement(current);
		}

		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		return false;
	}
}
