/*
 * Draws a scrolling tile map. renderTiles keeps two static offscreen images a few tiles larger
 * than the view. When the top-left tile changes, it swaps them, copies the old picture shifted by
 * the tile difference, redraws only the newly exposed cells through drawCell, and then blits the
 * result at the sub-tile offset. drawCell draws a cell's base tile from a palette entry and either
 * draws its overlay at once or queues it as a MapCell. paintCells draws the queued cells and
 * prunes those outside the view, so paint must run first to fill the queue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView extends Renderable {

    /**
     * Each entry packs three bytes: bits 16-23 hold the sheet tile, bits 8-15 the transform byte,
     * and bits 0-7 the palette index of an overlay, where 255 means none. For example, 0x00050203
     * means tile 5, transform 2 and overlay entry 3.
     */
    private int[] paletteTable;
    /**
     * Holds one byte per map cell, row-major with dataWidth cells per row, and each byte indexes
     * paletteTable.
     */
    private byte[] tileData;
    private int dataWidth;
    private int sheetId = -1;
    private int tilesPerRow;
    private int tileW;
    private int tileH;
    private Vector cells = new Vector();
    public boolean redrawAll;
    private int cachedX;
    private int cachedY;
    /**
     * Static, so every view shares one buffer pair, created at the first full redraw.
     */
    private static Image backBuffer = null;
    private static Image frontBuffer = null;
    /**
     * The start tile last seen by paintCells. The initial -1 makes the first call run the prune
     * check.
     */
    public int lastX = -1;
    public int lastY = -1;

    public TileMapView() throws GameException {
        sheetId = PathFinder.getTileSheetId();
        tileData = PathFinder.getTileData();
        dataWidth = PathFinder.getMapWidth();
        paletteTable = PathFinder.getTileTable();
        tileW = PathFinder.getTileWidth();
        tileH = PathFinder.getTileHeight();
        // For example, a 128-pixel-wide sheet with 16-pixel tiles holds 8 tiles per row.
        tilesPerRow = ResourceLoader.getImageWidth(sheetId) / tileW;
        // A new view starts with a full redraw of the shared buffers.
        redrawAll = true;
    }

    public final void paintCells(Graphics g) throws GameException {
        if (!visible) return;
        
        int origTranslateX = g.getTranslateX();
        int origTranslateY = g.getTranslateY();
        // Cancelling the translation places cells at absolute screen positions; the original
        // translation is restored at the end.
        g.translate(-origTranslateX, -origTranslateY);
        
        int startX = posX / tileW;
        int startY = posY / tileH;
        int marginX = 0;
        int marginY = 0;
        int firstX = startX - marginX;
        int firstY = startY - marginY;
        // The range covers the screen width in tiles plus 3 and the height up to
        // GameScreen.panelTop in tiles plus 3, clamped to the map.
        int endX = firstX + (BaseScreen.screenWidth / tileW) + marginX + 3;
        int endY = firstY + (GameScreen.panelTop / tileH) + marginY + 3;
        firstX = Math.max(firstX, 0);
        firstY = Math.max(firstY, 0);
        endX = Math.min(endX, PathFinder.getMapWidth());
        endY = Math.min(endY, PathFinder.getMapHeight());
        
        // Pruning happens only when the start tile changes.
        if (lastY != startY || lastX != startX) {
            lastY = startY;
            lastX = startX;
            
            boolean needsPrune = false;
            MapCell cell;
            
            Enumeration cellsEnum = cells.elements();
            while (cellsEnum.hasMoreElements()) {
                cell = (MapCell) cellsEnum.nextElement();
                if (cell.column < firstX || cell.column >= endX || cell.row < firstY || cell.row >= endY) {
                    needsPrune = true;
                }
            }
            
            // The first pass only detects whether any cell is out of range, so the vector is
            // rebuilt only when something must be removed.
            if (needsPrune) {
                Vector newCells = new Vector();
                cellsEnum = cells.elements();
                while (cellsEnum.hasMoreElements()) {
                    cell = (MapCell) cellsEnum.nextElement();
                    // Keep only cells inside the visible range
                    boolean keepCell = cell.column >= firstX && cell.column < endX && 
                                         cell.row >= firstY && cell.row < endY;
                    if (keepCell) {
                        newCells.addElement(cell);
                    }
                }
                cells = newCells;
            }
        }
        
        MapCell cell;
        
        Enumeration cellsEnum = cells.elements();
        while (cellsEnum.hasMoreElements()) {
            cell = (MapCell) cellsEnum.nextElement();
            // For example, tile 19 on an 8-per-row sheet with 16-pixel tiles is cut from x 48, y
            // 32.
            ResourceLoader.drawImageRegion(g, sheetId, 
                cell.tileIndex % tilesPerRow * tileW,
                cell.tileIndex / tilesPerRow * tileH,
                tileW, tileH,
                SpriteRandom.mapTransform(cell.attributes),
                cell.column * tileW - posX,
                cell.row * tileH - posY,
                Graphics.TOP | Graphics.LEFT);
        }
        
        g.translate(origTranslateX, origTranslateY);
    }

    public final void paint(Graphics g) throws GameException {
        if (!visible) return;
        
        int origTranslateX = g.getTranslateX();
        int origTranslateY = g.getTranslateY();
        g.translate(-origTranslateX, -origTranslateY);
        
        renderTiles(g);
        
        g.translate(origTranslateX, origTranslateY);
    }

    private void renderTiles(Graphics g) {
        int startX = posX / tileW;
        int startY = posY / tileH;
        
        // The buffer is rebuilt when the start tile changes or a full redraw is due (a new view
        // starts with one). Otherwise it is just drawn again at a new sub-tile offset.
        if (frontBuffer == null || redrawAll || Math.abs(startX - cachedX) > 0 || Math.abs(startY - cachedY) > 0) {
            Image tempImg;
            
            if (redrawAll) {
                if (frontBuffer == null) {
                    // With a 176-pixel screen and 16-pixel tiles, the width is (11 + 3) * 16 =
                    // 224.
                    int bufW = (BaseScreen.screenWidth / tileW + 0 + 3) * tileW;
                    int bufH = (GameScreen.panelTop / tileH + 0 + 3) * tileH;
                    
                    frontBuffer = Image.createImage(bufW, bufH);
                    backBuffer = Image.createImage(frontBuffer.getWidth(), frontBuffer.getHeight());
                }
                
                // A full redraw clears the front buffer in place without swapping.
                Graphics frontG = frontBuffer.getGraphics();
                frontG.setColor(0);
                frontG.fillRect(0, 0, frontBuffer.getWidth(), frontBuffer.getHeight());
            } else {
                tempImg = frontBuffer;
                // Swapping leaves the previous picture in backBuffer, so it can be copied across
                // with a shift.
                frontBuffer = backBuffer;
                backBuffer = tempImg;
                
                Graphics frontG = frontBuffer.getGraphics();
                frontG.setColor(0);
                frontG.fillRect(0, 0, frontBuffer.getWidth(), frontBuffer.getHeight());
                
                // Moving right one tile, from cachedX 10 to startX 11, gives dx -16, which shifts
                // the old picture one tile left.
                int dx = (cachedX - startX) * tileW;
                int dy = (cachedY - startY) * tileH;
                frontG.drawImage(backBuffer, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            
            Graphics frontG = frontBuffer.getGraphics();
            
            int marginX = 0;
            int marginY = 0;
            int firstX = startX - marginX;
            int firstY = startY - marginY;
            int endX = firstX + (BaseScreen.screenWidth / tileW) + marginX + 3;
            int endY = firstY + (GameScreen.panelTop / tileH) + marginY + 3;
            firstX = Math.max(firstX, 0);
            firstY = Math.max(firstY, 0);
            endX = Math.min(endX, PathFinder.getMapWidth());
            endY = Math.min(endY, PathFinder.getMapHeight());
            
            int fbWidth = frontBuffer.getWidth() / tileW;
            int fbHeight = frontBuffer.getHeight() / tileH;
            // These bounds give the tile range that the shifted picture still holds.
            int cachedEndX = cachedX + fbWidth;
            int cachedEndY = cachedY + fbHeight;
            
            int overlapStartX = Math.max(cachedX, firstX);
            int overlapEndX = Math.min(cachedEndX, endX);
            int overlapStartY = Math.max(cachedY, firstY);
            int overlapEndY = Math.min(cachedEndY, endY);
            
            int x;
            int y;
            if (redrawAll) {
                for (x = firstX; x < endX; x++) {
                    for (y = firstY; y < endY; y++) {
                        drawCell(frontG, x, y, startX, startY, dataWidth, tileData, tileW, tileH, sheetId, tilesPerRow, paletteTable);
                    }
                }
                redrawAll = false;
            } else {
                // Redraws the columns left and right of the overlap over the full height, then
                // only the rows above and below the overlap in the overlap columns. With cachedX
                // 10, a buffer 14 tiles wide, a new range of 11 to 25 and an unchanged start row,
                // only column 24 is drawn.
                for (x = firstX; x < overlapStartX; x++) {
                    for (y = firstY; y < endY; y++) {
                        drawCell(frontG, x, y, startX, startY, dataWidth, tileData, tileW, tileH, sheetId, tilesPerRow, paletteTable);
                    }
                }
                
                for (x = overlapEndX; x < endX; x++) {
                    for (y = firstY; y < endY; y++) {
                        drawCell(frontG, x, y, startX, startY, dataWidth, tileData, tileW, tileH, sheetId, tilesPerRow, paletteTable);
                    }
                }
                
                for (x = overlapStartX; x < overlapEndX; x++) {
                    for (y = firstY; y < overlapStartY; y++) {
                        drawCell(frontG, x, y, startX, startY, dataWidth, tileData, tileW, tileH, sheetId, tilesPerRow, paletteTable);
                    }
                    
                    for (y = overlapEndY; y < endY; y++) {
                        drawCell(frontG, x, y, startX, startY, dataWidth, tileData, tileW, tileH, sheetId, tilesPerRow, paletteTable);
                    }
                }
            }
            
            // Recorded after drawing, so the next call compares against the picture now in
            // frontBuffer.
            cachedX = startX;
            cachedY = startY;
        }
        
        // The buffer's origin is the start tile, so posX 170 with 16-pixel tiles places it at 160
        // - 170 = -10.
        SpriteRandom.drawImage(g, frontBuffer, cachedX * tileW - posX, cachedY * tileH - posY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCell(Graphics g, int col, int row, int originX, int originY, int dataWidth, byte[] tileData, int tileW, int tileH, int sheetId, int tilesPerRow, int[] paletteTable) {
        // The map byte selects a palette entry, and bits 16-23 of that entry give the tile on the
        // sheet.
        short tile = PathFinder.toUnsigned(tileData[row * dataWidth + col]);
        short trueTile = PathFinder.toUnsigned((byte) (paletteTable[tile] >> 16 & 255));
        int tileX = trueTile % tilesPerRow * tileW;
        int tileY = trueTile / tilesPerRow * tileH;
        int imgWidth = ResourceLoader.getImageWidth(sheetId);
        int imgHeight = ResourceLoader.getImageHeight(sheetId);
        
        // Tiles beyond the sheet's bounds are left undrawn.
        if (tileX < imgWidth && tileY < imgHeight) {
            ResourceLoader.drawImageRegion(g, sheetId, 
                tileX, tileY, tileW, tileH,
                SpriteRandom.mapTransform((byte) (paletteTable[tile] >> 8 & 255)),
                (col - originX) * tileW,
                (row - originY) * tileH, Graphics.TOP | Graphics.LEFT);
        }
        
        short overlayTile = PathFinder.toUnsigned((byte) (paletteTable[tile] & 255));
        
        // A low byte of 255 means the cell has no overlay.
        if (overlayTile != 255) {
            short overlayTrueTile = PathFinder.toUnsigned((byte) (paletteTable[overlayTile] >> 16 & 255));
            int overlayX = overlayTrueTile % tilesPerRow * tileW;
            int overlayY = overlayTrueTile / tilesPerRow * tileH;
            
            // The test uses the base tile's transform byte, not the overlay's. When
            // SpriteRandom.isMirrored is false, the overlay is queued for paintCells with its own
            // transform; otherwise it is drawn into the buffer over the base tile.
            if (!SpriteRandom.isMirrored((byte) (paletteTable[tile] >> 8 & 255))) {
                MapCell cell = new MapCell();
                cell.column = (short) col;
                cell.row = (short) row;
                cell.tileIndex = overlayTrueTile;
                cell.attributes = (byte) (paletteTable[overlayTile] >> 8 & 255);
                // Queued cells are removed only by the pruning in paintCells.
                cells.addElement(cell);
            } else {
                ResourceLoader.drawImageRegion(g, sheetId,
                    overlayX, overlayY,
                    tileW, tileH,
                    SpriteRandom.mapTransform((byte) (paletteTable[overlayTile] >> 8 & 255)),
                    (col - originX) * tileW,
                    (row - originY) * tileH, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
