/*
 * Draws text with a bitmap font. load reads a glyph sheet and a binary table that pairs each
 * character code with a packed long locating its glyph on the sheet, and it prebuilds one
 * recoloured copy of the sheet per palette entry. glyphFor turns a character into its packed long,
 * and the measuring, drawing and text-image methods unpack it with the byte getters. All state
 * lives in the static instance; while it is null, the methods that test it fall back to the device
 * font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private byte height;
    private byte baseline;
    private Image[] fontImages;
    /**
     * Sorted ascending by load and kept parallel with glyphData, so index i of both arrays
     * describes the same character.
     */
    private char[] charCodes;
    private long[] glyphData;

    /**
     * RGB colours. createColorImage forces full alpha on each, so entry 0 gives opaque black,
     * which drawMultiline uses for its shadow. Entry 1 is never applied, because load keeps the
     * sheet's own colours at that index.
     */
    private static final int[] COLOR_TABLE = new int[] {
        0, 16772846, 10865659, 15038557, 9938113, 4034812, 16736320
    };

    public static BitmapFont instance;
    
    // Track indices for A-Z, a-z, \u0410-\u042f, \u0430-\u044f
    private int upperA_idx, lowerA_idx;  // A-Z, a-z range start indices
    /**
     * Each start index stays 0 when its letter is absent from the data.
     */
    private int upperCyr_idx, lowerCyr_idx; // \u0410-\u042f, \u0430-\u044f start indices

    public static void load() {
        Vector chars = new Vector();
        Vector glyphs = new Vector();
        
        try {
            // If opening or decoding the sheet throws, the assignment on the next line is skipped,
            // so instance stays null and the fallbacks apply.
            Image sheet = Image.createImage(ResourceLoader.openResource("f0.png"));
            
            instance = new BitmapFont();
            for (int i = 0; i < instance.fontImages.length; i++) {
                if (i == 1) {
                    // Index 1 uses the source sheet unchanged
                    instance.fontImages[i] = sheet;
                } else {
                    instance.fontImages[i] = createColorImage(sheet, COLOR_TABLE[i]);
                }
            }
            
            // Data layout: a height byte, a baseline byte, then repeated records of a two-byte
            // char followed by an eight-byte glyph long.
            DataInputStream in = new DataInputStream(ResourceLoader.openResource("f0"));
            
            instance.height = in.readByte();
            instance.baseline = in.readByte();
            
            try {
                // The loop ends only by an exception, normally the end of the stream. Elements are
                // added only after both reads succeed, so a record cut short at the end is
                // dropped.
                while (true) {
                    Character c = new Character(in.readChar());
                    Long g = new Long(in.readLong());
                    chars.addElement(c);
                    glyphs.addElement(g);
                }
            } catch (IOException e) {
                // The vectors hold boxed values, so they are copied into primitive arrays for the
                // lookups.
                instance.charCodes = new char[chars.size()];
                instance.glyphData = new long[chars.size()];
                
                for (int i = 0; i < chars.size(); i++) {
                    Character c = (Character) chars.elementAt(i);
                    instance.charCodes[i] = c.charValue();
                    instance.glyphData[i] = ((Long) glyphs.elementAt(i)).longValue();
                }
                
                // Sort by char code
                for (int i = 0; i < instance.charCodes.length - 1; i++) {
                    for (int j = 0; j < instance.charCodes.length - i - 1; j++) {
                        if (instance.charCodes[j] > instance.charCodes[j + 1]) {
                            char tmpC = instance.charCodes[j];
                            instance.charCodes[j] = instance.charCodes[j + 1];
                            instance.charCodes[j + 1] = tmpC;
                            
                            long tmpG = instance.glyphData[j];
                            instance.glyphData[j] = instance.glyphData[j + 1];
                            instance.glyphData[j + 1] = tmpG;
                        }
                    }
                }
                
                // Find indices of range starts
                for (int i = 0; i < instance.charCodes.length - 1; i++) {
                    if (instance.charCodes[i] == 'A') instance.upperA_idx = i;
                    else if (instance.charCodes[i] == 'a') instance.lowerA_idx = i;
                    else if (instance.charCodes[i] == '\u0410') instance.upperCyr_idx = i;
                    else if (instance.charCodes[i] == '\u0430') instance.lowerCyr_idx = i;
                }
            }
        } catch (IOException e) {
        } catch (GameException e) {
        }
    }

    private BitmapFont() {
        height = 0;
        baseline = 0;
        fontImages = new Image[COLOR_TABLE.length];
    }

    public static int getHeight() {
        if (instance != null) {
            return instance.height;
        } else {
            // Without a loaded font, heights come from the device's default font.
            return Font.getDefaultFont().getHeight();
        }
    }

    public static int getLineHeight() {
        return getHeight() + 2;
    }

    public static int getBaseline() {
        // Reads instance directly, so a font must be loaded before this is called.
        return instance.baseline;
    }

    /**
     * Sums each glyph's advance byte. A character missing from the font gets glyph 0 and adds
     * nothing to the width.
     */
    public static int measureRange(String text, int offset, int length) {
        if (instance != null) {
            int width = 0;
            for (int i = 0; i < length; i++) {
                width += getAdvance(instance.glyphFor(text.charAt(offset + i)));
            }
            return width;
        } else {
            return Font.getDefaultFont().substringWidth(text, offset, length);
        }
    }

    public static int measureWidth(String text) {
        return measureRange(text, 0, text.length());
    }

    /**
     * color indexes fontImages, so it must be 0 to 6. y is the top of the line, and each glyph is
     * lowered by its own offsetY.
     */
    public static void drawString(Graphics g, String text, int color, int x, int y) {
        if (instance != null) {
            int curX = x;
            
            for (int i = 0; i < text.length(); i++) {
                char character = text.charAt(i);
                long glyph = instance.glyphFor(character);
                
                short srcX = getSrcX(glyph);
                short srcY = getSrcY(glyph);
                short srcWidth = getSrcWidth(glyph);
                short srcHeight = getSrcHeight(glyph);
                short offsetY = getOffsetY(glyph);
                
                // A glyph with width or height 0 is not drawn but still advances the pen.
                if (srcWidth != 0 && srcHeight != 0) {
                    SpriteRandom.drawRegion(g, instance.fontImages[color], srcX, srcY, srcWidth, srcHeight, 0, curX, y + offsetY);
                }
                
                curX += getAdvance(glyph);
            }
        } else {
            // This fallback ignores both color and x: the text is drawn in white and centred on
            // the screen.
            g.setColor(16777215);
            g.drawString(text, BaseScreen.screenWidth / 2 - measureWidth(text) / 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Lines are drawn bottom-up, so y is the top of the last line and each earlier line sits one
     * font height higher. With more than one line, every line is centred on the screen, replacing
     * x. shadow first draws a colour-0 copy offset by (1,1).
     */
    public static void drawMultiline(Graphics g, String text, int color, int x, int y, boolean shadow) {
        String[] lines = GameThread.wrapText(text);
        
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines.length > 1) {
                x = (BaseScreen.screenWidth - measureWidth(lines[i])) >> 1;
            }
            if (shadow) {
                drawString(g, lines[i], 0, x + 1, y + 1);
            }
            drawString(g, lines[i], color, x, y);
            y -= getHeight();
        }
    }

    /**
     * Renders wrapped, centred text into an opaque image using the unchanged sheet, then rebuilds
     * it as an ARGB image tinted with colorMask. It reads instance with no null check, so a font
     * must be loaded.
     */
    public static Image createTextImage(String text, int colorMask) {
        String[] lines = GameThread.wrapText(text);
        
        int maxWidth = 0;
        int[] lineWidths = new int[lines.length];
        
        for (int i = 0; i < lines.length; i++) {
            lineWidths[i] = measureRange(lines[i], 0, lines[i].length()) + 1;
            if (lineWidths[i] > maxWidth) {
                maxWidth = lineWidths[i];
            }
        }
        
        int totalHeight = getHeight() * lines.length;
        Image img = Image.createImage(maxWidth, totalHeight);
        // The black fill makes every pixel that no glyph touched read as RGB 0, which is the value
        // the pass below treats as empty.
        img.getGraphics().setColor(0);
        img.getGraphics().fillRect(0, 0, maxWidth, totalHeight);
        
        int curY = 0;
        
        for (int i = 0; i < lines.length; i++) {
            // Subtraction binds tighter than the shift, so this is (maxWidth - lineWidth) / 2. A
            // 41-pixel image and a 31-pixel line start at x 5.
            int startX = maxWidth - lineWidths[i] >> 1;
            int curX = startX;
            
            for (int j = 0; j < lines[i].length(); j++) {
                char character = lines[i].charAt(j);
                long glyph = instance.glyphFor(character);
                
                short srcX = getSrcX(glyph);
                short srcY = getSrcY(glyph);
                short srcWidth = getSrcWidth(glyph);
                short srcHeight = getSrcHeight(glyph);
                short offsetY = getOffsetY(glyph);
                
                SpriteRandom.drawRegion(img.getGraphics(), instance.fontImages[1], srcX, srcY, srcWidth, srcHeight, 0, curX, curY + offsetY);
                curX += getAdvance(glyph);
            }
            
            curY += getHeight();
        }
        
        int mask = colorMask | -16777216;
        int alphaMask = -16777216;
        int[] pixels = new int[maxWidth * totalHeight];
        img.getRGB(pixels, 0, maxWidth, 0, 0, maxWidth, totalHeight);
        
        // The walk runs from the last pixel back to the first. The up, left and up-left neighbours
        // read for an empty pixel have lower indices, so they still hold their original values.
        for (int y = totalHeight; y > 0; ) {
            y--;
            int rowOffset = y * maxWidth;
            
            for (int x = maxWidth; x > 0; ) {
                x--;
                int idx = rowOffset + x;
                long pixel = pixels[idx] & 16777215;
                
                if (pixel == 0L) {
                    // Empty pixels on the top row or the left column have no up or left neighbour,
                    // so they become fully transparent.
                    if (y == 0 || x == 0) {
                        pixels[idx] = 0;
                    } else {
                        // An empty pixel whose three neighbours are also empty gets 0, which is
                        // fully transparent. One that touches glyph pixels gets a value built from
                        // their combined colour bits.
                        pixel = (pixels[idx - maxWidth - 1] | pixels[idx - 1] | pixels[idx - maxWidth]) & 16777215;
                        pixels[idx] = (int) ((pixel << 8 | pixel) * alphaMask / -1L);
                    }
                } else {
                    // Glyph pixels get a value built from their own colour bits and the mask,
                    // whose alpha bits are forced on.
                    pixels[idx] = (int) ((pixel << 8 | pixel) * mask / -1L);
                }
            }
        }
        
        return Image.createRGBImage(pixels, maxWidth, totalHeight, true);
    }

    // Lookup order: Cyrillic lowercase, Cyrillic uppercase, A-Z, a-z, then binary search.
    private long glyphFor(char c) {
        // Direct indexing needs each of these ranges to be present in full in the data, with its
        // start slot found by load.
        if (c >= '\u0430' && c <= '\u044f') {
            return glyphData[c - '\u0430' + lowerCyr_idx];
        } else if (c >= '\u0410' && c <= '\u042f') {
            return glyphData[c - '\u0410' + upperCyr_idx];
        } else if (c >= 'A' && c <= 'Z') {
            return glyphData[c - 'A' + upperA_idx];
        } else if (c >= 'a' && c <= 'z') {
            return glyphData[c - 'a' + lowerA_idx];
        }
        
        // Binary search over the sorted char codes for all other characters
        int low = 0;
        int high = charCodes.length - 1;
        int mid = (charCodes.length - 1) / 2;
        
        char current;
        // The window shrinks until c is found or low passes high. When mid already sits on a
        // bound, that bound steps past it so the search keeps moving. Searching for ',' among ' ',
        // '!' and '.': mid 1 moves low to 1 and then to 2; mid 2 moves high to 1; low then passes
        // high and the search ends with a miss.
        for (current = charCodes[mid]; current != c; current = charCodes[mid]) {
            if (current < c) {
                if (low != mid) {
                    low = mid;
                } else {
                    low = mid + 1;
                }
            } else if (current > c) {
                if (high != mid) {
                    high = mid;
                } else {
                    high = mid - 1;
                }
            } else {
                break;
            }
            
            if (low > high) {
                break;
            }
            
            mid = (low + high) / 2;
        }
        
        if (current != c) {
            // Glyph 0 has zero size and zero advance, so an unknown character is neither drawn nor
            // given any space.
            return 0L;
        } else {
            return glyphData[mid];
        }
    }

    /**
     * Glyph layout, one unsigned byte each: bits 48-55 srcX, 40-47 srcY, 32-39 width, 24-31 height,
     * 8-15 offsetY, 0-7 advance. E.g. 0x0001020304000506 gives 1, 2, 3, 4, 5, 6.
     */
    private static short getSrcX(long glyph) {
        return (short) (glyph >> 48 & 255L);
    }

    private static short getSrcY(long glyph) {
        return (short) (glyph >> 40 & 255L);
    }

    private static short getSrcWidth(long glyph) {
        return (short) (glyph >> 32 & 255L);
    }

    private static short getSrcHeight(long glyph) {
        return (short) (glyph >> 24 & 255L);
    }

    private static short getOffsetY(long glyph) {
        return (short) (glyph >> 8 & 255L);
    }

    private static short getAdvance(long glyph) {
        return (short) (glyph & 255L);
    }

    /**
     * Produces a single-colour copy of the sheet. Pixels equal to the top-left pixel count as
     * background and become transparent; every other pixel becomes colorMask at full alpha.
     */
    private static Image createColorImage(Image src, int colorMask) {
        if (src == null) {
            return null;
        }
        
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        
        src.getRGB(pixels, 0, width, 0, 0, width, height);
        
        int mask = colorMask | -16777216;
        
        // Counting down leaves pixels[0] untouched until the last step, so every comparison uses
        // the original background colour.
        for (int i = pixels.length; i > 0; ) {
            i--;
            if (pixels[i] != pixels[0]) {
                pixels[i] = mask;
            } else {
                pixels[i] = 0;
            }
        }
        
        return Image.createRGBImage(pixels, width, height, true);
    }
}
