/*
 * Plain mutable record of flags, type codes, coordinates, three Fighter references, a timestamp
 * and a count, with no behaviour.
 */
package unnamed;

public final class SaveSlot {
    
    public boolean enabled;
    public boolean jitter;
    public boolean mirrored;
    public byte typeId;
    public byte subType;
    public int x;
    public int value;
    public Fighter source;
    public Fighter anchor;
    public Fighter target;
    public long timestamp;
    public int y;
    public byte count;
}
