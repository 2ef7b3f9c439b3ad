/*
 * Holds one queued map cell: its sheet tile, map column and row, and its transform byte.
 */
package unnamed;

public final class MapCell {

    public short tileIndex;
    public short column;
    public short row;
    public byte attributes;
    
    public MapCell() {
    }
}
