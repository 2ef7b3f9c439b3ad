/*
 * Loads the game's resources in four startup stages, caches images under a byte budget, parses the
 * text file into tables, and unpacks animation frames that it draws through the image cache. Every
 * resource comes through openResource, which serves a bundled file when present and otherwise
 * downloads it from the server. It keeps one current stream and closes it on the next call, so a
 * caller must finish reading before opening another resource. initImageCache must run before any
 * image is drawn or loaded, including in stage 2 of the startup loader.
 */
package unnamed;

import game.EntisAge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ResourceLoader {
	/**
	 * Number of completed startup stages, from 0 to 4.
	 */
	private static int loadStage;

	private static long[] animData;

	private static int[][] animSequences;

	private static short[][] animOffsets;

	private static short[][] animGroups;

	private static String[] textTable;

	private static Hashtable textMap;

	private static InputStream currentStream = null;

	public static boolean downloadFailed = false;

	public static boolean online = false;

	public static boolean downloadComplete = false;

	/**
	 * Image cache: 80 slots indexed by image id, with the byte size charged for each slot (-1
	 * until its first load) and its last use time for eviction.
	 */
	private static Image[] images;

	private static int[] imageSizes;

	private static long[] imageLastUsed;

	/**
	 * Sum of imageSizes over loaded slots, kept within 400000 by ensureCacheSpace.
	 */
	private static int cacheBytes;

	static
	{
		loadStage = 0;
		textTable = null;
		textMap = new Hashtable();
	}

	/**
	 * Runs one stage per call and advances loadStage even when a stage fails quietly, returning
	 * true once all four have run; a missing or unreadable text file is ignored.
	 */
	public static boolean loadNextStage() throws GameException {
		switch(loadStage)
		{
			case 0:
				BitmapFont.load();
				break;
			case 1:
				try
				{
					loadTextFile("txt_ru.txt");
				}
				catch(IOException e)
				{
				}
				break;
			case 2:
				ensureImageLoaded(38);
				ensureImageLoaded(40);
				ensureImageLoaded(75);
				ensureImageLoaded(37);
				break;
			case 3:
				loadAnimations();
		}

		++loadStage;
		if(loadStage >= 4)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static int getLoadProgress() {
		// Each finished stage adds 25 percent: after two stages this returns 50.
		return 100 * loadStage / 4;
	}

	public static boolean isLoadStarted() {
		if(loadStage > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static void loadAnimations() throws GameException {
		InputStream stream;
		if((stream = openResource("anim.res")) != null)
		{
			DataInputStream in = new DataInputStream(stream);

			try
			{
				// The header gives three unsigned-short counts for frames, sequences and offset
				// lists; each frame is then six bytes packed into the long layout that drawFrame
				// reads.
				animData = new long[in.readUnsignedShort()];
				animSequences = new int[in.readUnsignedShort()][];
				animOffsets = new short[in.readUnsignedShort()][];

				for(int i = 0; i < animData.length; ++i)
				{
					animData[i] = (long)in.readByte() << 56 | (long)in.readUnsignedByte() << 40 | (long)in.readUnsignedByte() << 24 | (long)in.readByte() << 16 | (long)in.readByte() << 8 | in.readByte();
				}

				for(int i = 0; i < animSequences.length; ++i)
				{
					animSequences[i] = new int[in.readUnsignedByte()];

					for(int j = 0; j < animSequences[i].length; ++j)
					{
						animSequences[i][j] = in.readInt();
					}
				}

				for(int i = 0; i < animOffsets.length; ++i)
				{
					animOffsets[i] = new short[in.readUnsignedByte()];

					for(int j = 0; j < animOffsets[i].length; ++j)
					{
						animOffsets[i][j] = in.readShort();
					}
				}

				// All groups share one length, read once after the group count, so every group row
				// has the same size. An IOException leaves the arrays partly filled.
				animGroups = new short[in.readShort()][];
				short groupSize = in.readShort();

				for(int i = 0; i < animGroups.length; ++i)
				{
					animGroups[i] = new short[groupSize];

					for(int j = 0; j < groupSize; ++j)
					{
						animGroups[i][j] = in.readShort();
					}
				}

			}
			catch(IOException e)
			{
			}
		}
	}

	/**
	 * An index past the end gives 0 here and null in the three getters below, instead of failing.
	 */
	private static long getAnimData(int index) {
		return index >= animData.length?0L:animData[index];
	}

	private static int[] getAnimSequence(int index) {
		return index >= animSequences.length?null:animSequences[index];
	}

	private static short[] getAnimOffsets(int index) {
		return index >= animOffsets.length?null:animOffsets[index];
	}

	private static short[] getAnimGroup(int index) {
		return index >= animGroups.length?null:animGroups[index];
	}

	public static void drawAnimFrame(Graphics g, int index, boolean mirrored, int x, int y) {
		drawFrame(g, getAnimData(index), mirrored, x, y);
	}

	// frame layout: image id (bits 56-63), source x (40-55), source y (24-39),
	// width (16-23), height (8-15), transform (0-7)
	private static void drawFrame(Graphics g, long frame, boolean mirrored, int x, int y) {
		byte imageId = (byte)(frame >> 56 & 255L);
		byte transform = (byte)(frame & 255L);
		// Mirroring flips bit 0 of the transform and moves the left edge left by the frame width,
		// so a 20-pixel frame mirrored at x 100 is drawn from 80 to 100.
		drawImageRegion(g, imageId, (short)(frame >> 40 & 65535L), (short)(frame >> 24 & 65535L), (byte)(frame >> 16 & 255L), (byte)(frame >> 8 & 255L), SpriteRandom.mapTransform(mirrored?transform ^ 1:transform), mirrored?x - (byte)(frame >> 16 & 255L):x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int getFrameWidth(int index) {
		return (byte)(getAnimData(index) >> 16 & 255L);
	}

	public static int getFrameHeight(int index) {
		return (byte)(getAnimData(index) >> 8 & 255L);
	}

	// each entry: frame index in the high 16 bits, x offset in bits 8-15, y offset in bits 0-7
	public static void drawSequence(Graphics g, int[] sequence, boolean mirrored, int x, int y) {
		for(int i = 0; i < sequence.length; ++i)
		{
			int entry = sequence[i];
			long frame;
			if(mirrored)
			{
				frame = getAnimData((short)(sequence[i] >> 16 & '\uffff'));
				// Mirroring also negates each entry's x offset, so the whole sequence flips around
				// x.
				drawFrame(g, frame, true, x - (byte)(entry >> 8 & 255), y + (byte)(entry & 255));
			}
			else
			{
				frame = getAnimData((short)(sequence[i] >> 16 & '\uffff'));
				drawFrame(g, frame, false, x + (byte)(entry >> 8 & 255), y + (byte)(entry & 255));
			}
		}

	}

	public static int[] getAnimSequenceEntry(int group, int index) {
		short[] offsets = getAnimOffsets(group);
		// The offset list of a group maps a position to a sequence id.
		return getAnimSequence(offsets[index]);
	}

	public static int getAnimFrameCount(int group) {
		short[] offsets = getAnimOffsets(group);
		return offsets.length;
	}

	public static int getAnimGroupValue(int group, int index) {
		short[] values;
		// Returns -1 when the group is missing or the index is past its end.
		return(values = getAnimGroup(group)) != null && index < values.length?values[index]:-1;
	}

	public static void initImageCache() {
		initImageArrays();
		// -1 marks an image whose size is not yet known.
		imageSizes = new int[80];

		for(int i = 0; i < 80; ++i)
		{
			imageSizes[i] = -1;
		}

	}

	public static void drawImage(Graphics g, int imageId, int x, int y, int anchor) {
		ensureImageLoaded(imageId);
		if(images[imageId] == null)
		{
			return;
		}
		SpriteRandom.drawImage(g, images[imageId], x, y, anchor);
	}

	public static void drawImageFlag(Graphics g, int imageId, int x, int y, boolean mirrored) {
		ensureImageLoaded(imageId);
		if(images[imageId] == null)
		{
			return;
		}
		if(!mirrored)
		{
			SpriteRandom.drawImage(g, images[imageId], x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			SpriteRandom.drawRegion(g, images[imageId], 0, 0, images[imageId].getWidth(), images[imageId].getHeight(), Sprite.TRANS_MIRROR, x, y);
		}
	}

	public static void drawImageRegion(Graphics g, int imageId, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		ensureImageLoaded(imageId);
		if(images[imageId] == null)
		{
			return;
		}
		// shift left by the width for a right anchor, up by the height for a bottom anchor
		int shiftX = width * ((anchor & Graphics.RIGHT) / Graphics.RIGHT);
		// With a right-bottom anchor, a 16x24 region at (50, 40) is drawn from (34, 16).
		int shiftY = height * ((anchor & Graphics.BOTTOM) / Graphics.BOTTOM);
		SpriteRandom.drawRegion(g, images[imageId], srcX, srcY, width, height, transform, x - shiftX, y - shiftY);
	}

	public static int getImageWidth(int imageId) {
		ensureImageLoaded(imageId);
		return images[imageId] == null ? 0 : images[imageId].getWidth();
	}

	public static int getImageHeight(int imageId) {
		ensureImageLoaded(imageId);
		return images[imageId] == null ? 0 : images[imageId].getHeight();
	}

	private static void ensureImageLoaded(int imageId) {
		if(images[imageId] == null)
		{
			// An image of unknown size reserves a flat 30000 bytes before loading. Afterwards its
			// size is estimated at two bytes per pixel, so a 100x50 image is charged 10000, and
			// that figure is reused on later reloads.
			if(imageSizes[imageId] == -1)
			{
				ensureCacheSpace(30000);
			}
			else
			{
				ensureCacheSpace(imageSizes[imageId]);
			}

			try
			{
				images[imageId] = loadImage(imageId);
			}
			catch(GameException e)
			{ 
				// A failed load shows a connection message and leaves the slot empty and
				// uncharged, so the next draw retries it.
				EntisAge.instance.engine.currentScreen.showMessage("Нет связи с сервером", "Извините, в данный момент сетевое взаимодействие невозможно или выбрана неверная точка доступа. Используйте точку доступа internet. Вы можете настроить ее самостоятельно или позвонить в справочно-информационную службу своего региона ", 9);
				return;
			}

			if(imageSizes[imageId] == -1)
			{
				imageSizes[imageId] = images[imageId].getWidth() * images[imageId].getHeight() * 2;
			}

			cacheBytes += imageSizes[imageId];
		}

		// Updated on every request, whether or not the image was already loaded, so eviction
		// removes the least recently used image.
		imageLastUsed[imageId] = System.currentTimeMillis();
	}

	private static void initImageArrays() {
		images = new Image[80];
		cacheBytes = 0;
		imageLastUsed = new long[80];
	}

	private static void ensureCacheSpace(int needed) {
		// Evicts one image at a time until the new one fits in the 400000-byte budget.
		while(cacheBytes + needed > 400000)
		{
			evictOldestImage();
		}

	}

	private static void evictOldestImage() {
		int oldest;
		// Starts from the first filled slot, then keeps the filled slot with the smallest last-use
		// time.
		for(oldest = 0; oldest < 80 && images[oldest] == null; ++oldest)
		{
		}

		for(int i = oldest + 1; i < 80; ++i)
		{
			if(images[i] != null && imageLastUsed[i] < imageLastUsed[oldest])
			{
				oldest = i;
			}
		}

		unloadImage(oldest);
	}

	public static void unloadImage(int imageId) {
		images[imageId] = null;
		imageLastUsed[imageId] = 0L;
		cacheBytes -= imageSizes[imageId];
	}

	private static Image loadImage(int imageId) throws GameException {
		Image image = null;
		String name = new StringBuffer().append("p").append(imageId).toString();

		try
		{
			InputStream stream;
			// A bundled copy named p<id> is preferred; only a missing one goes through
			// openResource and may be downloaded.
			if((stream = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())) == null)
			{
				stream = openResource(name);
			}

			image = Image.createImage(stream);

			stream.close();
		}
		catch(IOException e)
		{
			// an image that cannot be read or decoded fails like one that cannot be fetched
			throw new GameException();
		}

		return image;
	}

	public static String getText(int index) {
		try
		{
			// Any failure, such as an index past the end or a table not loaded yet, returns a
			// fixed fallback string.
			return textTable[index];
		}
		catch(Exception e)
		{
			return "Выход";
		}
	}

	public static String getTextEntry(String section, int index) {
		// Section keys are the full header lines, brackets included.
		return ((String[])textMap.get(section))[index];
	}

	public static String[] getTextArray(String section) {
		return (String[])textMap.get(section);
	}

	// lines before the first "[...]" header form the main text table,
	// every later block is stored under the header line before it
	private static void loadTextFile(String name) throws GameException, IOException {
		Vector lines = new Vector();
		String section = "";
		InputStream stream;
		if((stream = openResource(name)) == null)
		{
			return;
		}

		DataInputStream in;
		// skip the leading marker character
		(in = new DataInputStream(stream)).readChar();
		String line = "";

		while(true)
		{
			try
			{
				char ch;
				// Each char is two bytes, and a line ends at '\r' plus one following char: the
				// lines "a", "[s]", "b" give textTable {"a"} and section "[s]" holding {"b"}.
				if((ch = in.readChar()) == '\r')
				{
					if(line.length() != 0 && line.charAt(0) == '[')
					{
						String[] entries = new String[lines.size()];
						lines.copyInto(entries);
						// Only the first header closes the main table. If the file has no header,
						// all lines go under the initial section name and textTable stays null.
						if(textTable == null)
						{
							textTable = entries;
						}
						else
						{
							textMap.put(section, entries);
						}

						lines = new Vector();
						section = line;
					}
					else
					{
						lines.addElement(line);
					}

					line = "";
					// skip the character after '\r'
					in.readChar();
				}
				else
				{
					line = new StringBuffer().append(line).append(ch).toString();
				}
			}
			catch(EOFException e)
			{
				// End of stream stores the last block under the most recent header, including a
				// final line that has no line break.
				if(line.length() > 0)
				{
					lines.addElement(line);
				}

				String[] entries = new String[lines.size()];
				lines.copyInto(entries);
				textMap.put(section, entries);
				break;
			}
		}

	}

	public static InputStream openResource(String name) throws GameException {
		// Because the previous stream is closed here, any stream this method returned earlier can
		// no longer be read once it is called again.
		if(currentStream != null)
		{
			try
			{
				currentStream.close();
			}
			catch(IOException e)
			{
			}
		}

		if((currentStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())) != null)
		{
			return currentStream;
		}
		else
		{
			// not bundled: request it from the server, retrying once after an I/O error
			online = true;
			byte[] data = null;
			int length = 0;
			downloadFailed = true;
			int attempt = 0;

			while(true)
			{
				// At most two attempts run. downloadFailed is set before the loop so the first
				// attempt always runs, and it is cleared at the start of each attempt.
				if(attempt < 2 && downloadFailed)
				{
					downloadFailed = false;
					StreamConnection connection = null;
					DataOutputStream out = null;
					DataInputStream in = null;

					try
					{
						if((connection = Network.openConnection(EntisAge.getBaseUrl())) == null)
						{
							throw new GameException();
						}
						else
						{
							out = ((OutputConnection)connection).openDataOutputStream();
							in = ((InputConnection)connection).openDataInputStream();
							// The request is the resource name in modified UTF-8. The reply is an
							// unsigned-short length, so at most 65535 bytes, followed by that many
							// bytes.
							out.writeUTF(name);
							out.flush();
							data = new byte[length = in.readUnsignedShort()];
							// refresh the progress display once per character of the loading label
							int step = data.length / "Загрузка".length();

							for(int i = 0; i < data.length; ++i)
							{
								data[i] = in.readByte();
								// The redraw only runs for replies over 500 bytes, which also
								// keeps step above zero: a 4000-byte reply with the 8-letter label
								// repaints every 500 bytes.
								if(data.length > 500 && i % step == 0)
								{
									EntisAge.instance.engine.currentScreen.paintFrame();
									BaseScreen.advanceLoadingProgress();
								}
							}

							BaseScreen.resetLoadingProgress();
							out.close();
							in.close();
							connection.close();
						}
					}
					catch(IOException e)
					{
						downloadFailed = true;
						// the failed attempt's connection is closed before the next one is opened
						try
						{
							if(out != null) out.close();
							if(in != null) in.close();
							if(connection != null) connection.close();
						}
						catch(IOException x)
						{
						}
					}
					catch(SecurityException e)
					{
						// A denied network permission ends the application.
						EntisAge.quit();
					}

					++attempt;
					continue;
				}

				downloadComplete = true;
				if(MenuScreen.splashEnd < 0L)
				{
					online = false;
				}

				// Two failed attempts raise GameException. A successful download is returned as an
				// in-memory stream and is not stored in currentStream.
				if(downloadFailed)
				{
					throw new GameException();
				}
				else if(data == null)
				{
					return null;
				}
				else
				{
					return new ByteArrayInputStream(data, 0, length);
				}
			}
		}
	}

	public static void readFully(InputStream stream, byte[] buffer) throws IOException {
		int offset = 0;

		// Repeats partial reads until the buffer is full; at end of stream it stops and leaves the
		// rest of the buffer as it was.
		for(int read = 0; read != -1 && offset < buffer.length; offset += read)
		{
			read = stream.read(buffer, offset, buffer.length - offset);
		}

	}
}
