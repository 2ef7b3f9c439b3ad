/*
 * Holds the player's character state: derived stats, carried items stacked by id, eight equipment
 * slots, skill effects, quick slots and unlock flags, plus static helpers that keep the login name
 * and password in the "Login" record store. Equipment changes go through equipItem and
 * unequipItem, which call applyStats to rebuild stats from the base values, equipped items and
 * effect bonuses. persist sends the equipped ids, quick slots and flags to the server as message
 * type 17; loadState reads the same layout back. The listing methods rebuild usableItems in
 * menu-row order, so getUsable and useUsable can turn a chosen row back into an item. attack and
 * defense act as current values capped by stats[0] and stats[1]; updateRegen refills them and
 * sendHealth reports them as percentages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Inventory extends Actor
{
    public Pursuer target;
    public int rangeLimit;
    /**
     * Ten derived values, rebuilt by applyStats as baseStats plus item bonuses plus effect
     * bonuses; stats[0] and stats[1] are the caps for attack and defense.
     */
    public short[] stats = new short[10];
    public short attack;
    public short defense;
    private short[] baseStats;
    public int gold;
    public long experience;
    public byte mana;
    public byte maxMana;
    /**
     * Parallel to equipped and kept even while a slot is empty, so an item that arrives later
     * through addItem with a matching id is equipped again.
     */
    public int[] equippedIds = new int[8];
    /**
     * Saved and loaded as bits 0 to 18 of one int.
     */
    public boolean[] unlockFlags = new boolean[19];
    public Item[] equipped = new Item[8];
    public Vector items;
    /**
     * Slot remembered by listUsableAt and used by useUsable as the equip target.
     */
    private int selectedIndex;
    /**
     * Rebuilt by each listing call in the same order that rows are added to the menu, so a row
     * index maps straight to an item.
     */
    public Vector usableItems = new Vector();
    private long lastTick;
    public Vector effects = new Vector();
    public boolean hasRevival;
    /**
     * Skill id per slot, with 0 meaning empty; stays null until loadState reads slots or
     * setQuickSlot assigns the first one.
     */
    public short[] quickSlots;
    public int playerId;
    public int usedPoints;

    /**
     * Tile coordinates become the pixel centre of a 16-pixel tile, e.g. tile 3 gives 3*16+8 = 56.
     * A zero attackPercent is raised to 1 (in cmd itself), so attack starts at baseStats[0]/100
     * rather than 0; e.g. base 200 at 50 percent gives 100.
     */
    public Inventory(GameEvent cmd) throws GameException {
        super(cmd.kind, 0, cmd.level);
        int worldX = cmd.tileX * 16 + 8;
        int worldY = cmd.tileY * 16 + 8;
        playerId = cmd.entityId;
        name = cmd.name;
        rangeLimit = cmd.rangeLimit;
        timestamp = cmd.timestamp;
        baseStats = GameEvent.defaultStats();
        level = cmd.level;
        
        if (cmd.attackPercent == 0)
            cmd.attackPercent = 1;
        attack = (short)(baseStats[0] * cmd.attackPercent / 100);
        defense = (short)(baseStats[1] * cmd.defensePercent / 100);
        items = new Vector();
        
        System.arraycopy(baseStats, 0, stats, 0, baseStats.length);
        super.setPosition(worldX, worldY);
    }

    /**
     * Opens the store without creating it; a missing store, a missing record or an unreadable
     * string all yield "".
     */
    private final static String readRecord(int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore("Login", false);
            
            byte[] data = rs.getRecord(recordId);
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            
            try {
                return dis.readUTF();
            } catch (IOException e) {
                return "";
            }
        } catch (RecordStoreException e) {
            return "";
        }
    }
    
    public static String readLoginName() {
        return readRecord(1);
    }

    public static String readLoginPassword() {
        return readRecord(5);
    }

    /**
     * True only when the "Login" store already exists; any failure to open it counts as absent.
     */
    public static boolean hasLoginRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Login", false);
            rs.closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When recordId does not exist yet, the store is padded with one-byte records up to recordId-1
     * so the final addRecord lands on that id. Example: empty store, recordId 5: n is 0, records 1
     * to 4 are padding, and the text becomes record 5. If the string cannot be encoded, nothing is
     * written.
     */
    private static void writeRecord(String text, int recordId) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            try {
                dos.writeUTF(text);
            } catch (IOException e) {
                return;
            }
            RecordStore rs = RecordStore.openRecordStore("Login", true);
            try {
                rs.setRecord(recordId, baos.toByteArray(), 0, baos.size());
            } catch (InvalidRecordIDException e) {
                int n = rs.getNumRecords();
                for (int i = n + 1; i < recordId; i++) {
                    rs.addRecord(new byte[1], 0, 1);
                }
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The name goes to record 1 first, so writing the password to record 5 then pads only records
     * 2 to 4.
     */
    public static void saveLogin(String user, String pass) {
        
        writeRecord(user, 1);
        writeRecord(pass, 5);
    }
    
    /**
     * Layout: eight equipped ids as ints, a boolean, ten quick-slot shorts only if that boolean is
     * true, then the flag bits as one int. Only ids are restored here; the matching Item objects
     * are equipped later by addItem. Data that ends early leaves the remaining fields as they
     * were.
     */
    public final void loadState(byte[] data) {
        
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            for (int i = 0; i < 8; i++) {
                equippedIds[i] = dis.readInt();
            }
            boolean hasQuickSlots = dis.readBoolean();
            
            if (hasQuickSlots) {
                quickSlots = new short[10];
                for (int i = 0; i < quickSlots.length; i++) {
                    quickSlots[i] = dis.readShort();
                }
            }
            int bits = dis.readInt();
            for (int i = 0; i < 19; i++) {
                unlockFlags[i] = (bits & (1 << i)) != 0;
            }
        } catch (IOException e) {
        }
    }
    
    private final void persist() {
        writeState();
    }
    
    /**
     * Writes exactly the layout loadState reads and sends it as message type 17; an IOException
     * drops the update without retrying.
     */
    private void writeState() {
        try {
            Message msg = new Message((byte)17);
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            
            for (int i = 0; i < 8; i++) {
                dos.writeInt(equippedIds[i]);
            }
            dos.writeBoolean(quickSlots != null);
            
            if (quickSlots != null) {
                for (int i = 0; i < quickSlots.length; i++) {
                    dos.writeShort(quickSlots[i]);
                }
            }
            int bits = 0;
            
            for (int i = 0; i < 19; i++) {
                if (unlockFlags[i]) {
                    bits |= 1 << i;
                }
            }
            dos.writeInt(bits);
            msg.data = out.toByteArray();
            
            Network.send(msg);
        } catch (IOException e) {
        }
    }

    /**
     * Returns true and persists only when the flag was newly set; an index outside 0 to 18 throws.
     */
    public final boolean unlockFlag(int index) {
        
        if (unlockFlags[index])
            return false;
        unlockFlags[index] = true;
        persist();
        return true;
    }

    /**
     * Maps each slot to the item types it accepts. Slot 9 additionally requires isUsable, and slot
     * 8 and any other value reject every item. An item without a name never fits.
     */
    public final boolean canEquipAt(Item item, int slot) {
        
        if (item == null || item.itemName == null)
            return false;
        switch (slot)
        {
        case 0:
            if (item.itemType != 8 && item.itemType != 4)
                return false;
            break;
        case 1:
            if (item.itemType != 14)
                return false;
            break;
        case 2:
            if (item.itemType != 17)
                return false;
            break;
        case 3:
            if (item.itemType != 0 && item.itemType != 9 && item.itemType != 10 && item.itemType != 11 && item.itemType != 12 && item.itemType != 3)
                return false;
            break;
        case 4:
            if (item.itemType != 6)
                return false;
            break;
        case 5:
            if (item.itemType != 1 && item.itemType != 2)
                return false;
            break;
        case 6:
            if (item.itemType != 5 && item.itemType != 15)
                return false;
            break;
        case 7:
            if (item.itemType != 13)
                return false;
            break;
        case 9:
            if (item.itemType != 7 || !isUsable(item))
                return false;
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Clears usableItems and lists every slot without the equipped entries. With forSale, only
     * items with a positive sell price basePrice/3 are shown, e.g. basePrice 10 sells for 3 while
     * basePrice 2 gives 0 and is hidden. Returns whether anything was collected.
     */
    public final boolean listUsable(ListMenu menu, boolean forSale) {
        
        usableItems.removeAllElements();
        for (int i = 0; i <= 8; i++) {
            listUsableSlot(menu, i, false, forSale);
        }
        if (usableItems.size() > 0)
            return true;
        return false;
    }

    /**
     * Remembers the slot for useUsable and lists the item equipped there first, followed by the
     * carried alternatives.
     */
    public final boolean listUsableAt(ListMenu menu, int slot) {
        
        selectedIndex = slot;
        usableItems.removeAllElements();
        return listUsableSlot(menu, slot, true, false);
    }

    /**
     * skip marks an item that is already equipped in this slot, or in slot 6 when listing slot 2.
     * Such an item is listed again only when another copy is free (count not 1) and the equipped
     * entry is not already shown at the top. Label 1 marks a usable row and label 3 an unusable
     * one.
     */
    private boolean listUsableSlot(ListMenu menu, int slot, boolean showEquipped, boolean forSale) {
        
        boolean hasItems = false;
        int label;
        if (slot < 8)
        {
            Item item = equipped[slot];
            if (item != null && item.itemName != null && showEquipped)
            {
                usableItems.addElement(item);
                label = isUsable(item) ? 1 : 3;
                menu.addItemWithFlag(item.itemName, label);
                menu.setLastLabel(item.getDescription(stats[3], false));
                hasItems = true;
            }
        }
        for (int i = 0; i < items.size(); i++)
        {
            Item item = (Item)items.elementAt(i);
            boolean skip = slot < 8 && item == equipped[slot];
            if (slot == 2) {
                skip |= (item == equipped[6]);
            }
            if (canEquipAt(item, slot) && (!skip || item.count != 1) && (!skip || !showEquipped))
            {
                if (!forSale || item.basePrice / 3 > 0) {
                    usableItems.addElement(item);
                }
                String name = item.getNameWithCount(skip);
                if (forSale) {
                    int price;
                    if ((price = item.basePrice / 3) > 0) {
                        String priceName = new StringBuffer().append(name).append(": $").append(price).toString();
                        menu.addItemWithFlag(priceName, 1);
                        menu.setLastLabel(item.getDescription(stats[3], true));
                        hasItems = true;
                    }
                } else {
                    label = isUsable(item) ? 1 : 3;
                    
                    menu.addItemWithFlag(name, label);
                    menu.setLastLabel(item.getDescription(stats[3], false));
                    hasItems = true;
                }
            }
        }
        return hasItems;
    }

    /**
     * Uses the same exclusion as listUsableSlot, with skipEquipped in the role of showEquipped,
     * but counts only items that pass isUsable.
     */
    public final boolean hasUsableAt(int slot, boolean skipEquipped) {
        
        boolean hasUsable = false;
        for (int i = 0; i < items.size(); i++)
        {
            Item item = (Item)items.elementAt(i);
            int skip = slot < 8 && item == equipped[slot] ? 1 : 0;
            if (slot == 2)
                skip |= (item == equipped[6] ? 1 : 0);
            if (isUsable(item) && canEquipAt(item, slot) && (skip == 0 || item.count != 1) && (skip == 0 || !skipEquipped))
                hasUsable = true;
        }
        return hasUsable;
    }

    /**
     * Unlike hasUsableAt, this also counts the items that are currently equipped.
     */
    public final boolean hasUsableFor(int slot) {
        
        boolean hasUsable = false;
        for (int i = 0; i < items.size(); i++)
        {
            Item item = (Item)items.elementAt(i);
            if (isUsable(item) && canEquipAt(item, slot))
                hasUsable = true;
        }
        return hasUsable;
    }

    public final boolean isEmpty() {
        if (items.size() != 0)
            return false;
        return true;
    }

    /**
     * Index past the end of the last listing gives null.
     */
    public final Item getUsable(int index) {
        
        if (index < usableItems.size()) {
            return (Item)usableItems.elementAt(index);
        }
        return null;
    }

    /**
     * Equips the chosen row into the slot remembered by listUsableAt; a row past the list gives a
     * null item, which clears the slot. Equipping type 1 or type 2 (result 1) shows hint 12.
     */
    public final byte useUsable(int row, GameScreen screen) throws GameException {
        
        Item item = getUsable(row);
        byte result = equipItem(selectedIndex, item);
        
        if (result == 1 && item != null && (item.itemType == 1 || item.itemType == 2)) {
            screen.showHint(12);
        }
        return result;
    }

    /**
     * Returns -1 when the slot is cleared, 1 when the item is equipped, and 0 when it is rejected
     * or already there. The item is first removed from any other slot, so one Item object occupies
     * at most one slot. Putting an equippable item in slot 3 also removes a type-2 item from slot
     * 5, matching the rule in isUsable for type 2.
     */
    public final byte equipItem(int slot, Item item) {
        
        if (item == null)
        {
            equipped[slot] = null;
            equippedIds[slot] = 0;
            applyStats(baseStats);
            persist();
            return -1;
        }
        if (equipped[slot] != item)
        {
            if (!canEquipAt(item, slot)) {
                return 0;
            }
            if (!isUsable(item)) {
                return 0;
            }
            unequipItem(item);
            if (slot == 3 && item.isEquippable()) {
                Item boots = equipped[5];
                if (boots != null && boots.itemType == 2) {
                    unequipItem(boots);
                }
            }
            equipped[slot] = item;
            equippedIds[slot] = item.itemId;
            applyStats(baseStats);
            persist();
            return 1;
        }
        return 0;
    }

    /**
     * Clears every slot holding this object and rebuilds stats, but does not persist.
     */
    private final void unequipItem(Item item) {
        for (int slot = 0; slot < 8; slot++) {
            if (equipped[slot] == item) {
                equipped[slot] = null;
                equippedIds[slot] = 0;
            }
        }
        applyStats(baseStats);
    }

    /**
     * Rebuilds stats, then rescales attack and defense so they keep the same fraction of their new
     * caps. Example: attack 50 with an old cap of 100 and a new cap of 120 becomes 50*120/100 =
     * 60. If the old defense cap was 0, defense becomes 0.
     */
    public final void applyStats(short[] baseStats)
    {
        // The old caps are read before stats is overwritten; the rescale at the end needs them.
        short attackPoints = stats[0];
        short defensePoints;
        if (stats[1] != 0) {
            defensePoints = stats[1];
        } else {
            defensePoints = 0;
        }
        this.baseStats = baseStats;
        System.arraycopy(baseStats, 0, stats, 0, baseStats.length);
        for (int i = 0; i < 8; i++) {
            if (equipped[i] == null || equipped[i].stats == null)
                continue;
            addStats(equipped[i].stats);
        }
        // These effect ids must match the list in addEffect, which is what triggers this rebuild
        // when an effect is added. 22 and 70 raise stats[0]; 36 and 37 raise stats[1]; 35, 58 and
        // 29 raise stats[8], stats[5] and stats[6]; 30 raises stats[7] by amount and stats[4] by
        // power.
        SkillRecord record;
        if ((record = findEffect(22)) != null) {
            stats[0] += record.amount;
        }
        if ((record = findEffect(35)) != null) {
            stats[8] += record.amount;
        }
        if ((record = findEffect(36)) != null) {
            stats[1] += record.amount;
        }
        if ((record = findEffect(37)) != null) {
            stats[1] += record.amount;
        }
        if ((record = findEffect(58)) != null) {
            stats[5] += record.amount;
        }
        if ((record = findEffect(29)) != null) {
            stats[6] += record.amount;
        }
        if ((record = findEffect(30)) != null) {
            stats[7] += record.amount;
            stats[4] += record.power;
        }
        if ((record = findEffect(70)) != null) {
            stats[0] += record.amount;
        }
        attack = (short)(attack * stats[0] / attackPoints);
        if (defensePoints != 0) {
            defense = (short)(defense * stats[1] / defensePoints);
        } else {
            defense = 0;
        }
    }

    /**
     * Indices 2 and 3 keep their base values, so equipment never changes stats[3], the value
     * passed to getDescription.
     */
    private void addStats(short[] itemStats) {
        for (int i = 0; i < 10; i++) {
            if (i != 2 && i != 3) {
                stats[i] += itemStats[i];
            }
        }
    }

    /**
     * An item whose id is already carried only adds its count to the existing entry, and the
     * passed object is not kept. A new item is appended and placed in the first empty slot whose
     * remembered id matches it. The description is taken before merging, and is null when skipName
     * is set.
     */
    public final String addItem(Item item, boolean skipName) {
        
        String name = skipName ? null : item.getDescription(stats[3], false);
        for (int i = 0; i < items.size(); i++) {
            Item existing;
            if ((existing = (Item)items.elementAt(i)).itemId == item.itemId) {
                existing.count += item.count;
                return name;
            }
        }
        items.addElement(item);
        for (int slot = 0; slot < 8; slot++) {
            if (equippedIds[slot] <= 0 || equipped[slot] != null || item.itemId != equippedIds[slot])
                continue;
            equipItem(slot, item);
            break;
        }
        return name;
    }

    /**
     * requiredSkill is stored without the offset of 11 that findEffect removes; a negative value
     * means there is no requirement.
     */
    private boolean meetsRequirement(Item item) {
        
        if (item.extra != null && item.extra.requiredSkill >= 0) {
            SkillRecord record;
            if ((record = findEffect(item.extra.requiredSkill + 11)) == null || record.level < item.extra.requiredLevel) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocked when the item's tier exceeds the level or its skill requirement is unmet. Types 0,
     * 1, 2 and 9 to 12 need hasRevival to be false, and type 3 needs it true. Type 2 is also
     * blocked while slot 3 holds an equippable item. Type 8 needs a positive stats[0] bonus, or a
     * positive stats[1] bonus together with a positive stats[1] cap. Type 4 is usable only while
     * its skill is not yet known at taughtLevel and requiredMana does not exceed maxMana. All
     * other types pass.
     */
    public final boolean isUsable(Item item) {
        
        if (item == null)
            return false;
        if (item.tier > level)
            return false;
        if (!meetsRequirement(item)) {
            return false;
        }
        switch (item.itemType)
        {
        case 0:
        case 1:
        case 9:
        case 10:
        case 11:
        case 12:
            if (hasRevival)
                return false;
            break;
        case 2:
            if (hasRevival)
                return false;
            if (equipped[3] != null && equipped[3].isEquippable())
                return false;
            break;
        case 3:
            if (!hasRevival)
                return false;
            break;
        case 8:
            if (item.stats[0] <= 0 && (item.stats[1] <= 0 || stats[1] <= 0))
                return false;
            break;
        case 4:
            SkillRecord record;
            if (item.extra == null) {
                return false;
            }
            if ((record = findEffect(item.extra.taughtSkill + 11)) == null || record.level < item.extra.taughtLevel) {
                if (item.extra.requiredMana > maxMana)
                    return false;
            } else {
                return false;
            }
            break;
        }
        return true;
    }

    /**
     * Checks tier first, then the skill requirement, then the type, and returns the text for the
     * first case that applies. Types 0 to 2 and 9 to 12 always give text 121, whatever hasRevival
     * is. Type 8 gives null when either stat bonus is positive. Null means no text applies.
     */
    public final String describeBlock(Item item) {
        
        if (item.tier > level) {
            return ResourceLoader.getText(119) + item.tier;
        }
        if (!meetsRequirement(item)) {
            return ResourceLoader.getText(120) + item.extra.requiredSkillName;
        }
        
        switch (item.itemType) {
            case 0:
            case 1:
            case 2:
            case 9:
            case 10:
            case 11:
            case 12:
                return ResourceLoader.getText(121);
            case 3:
                return ResourceLoader.getText(122);
            case 8:
                if (item.stats[1] > 0 || item.stats[0] > 0)
                    return null;
                    return ResourceLoader.getText(125);
            case 4:
                if (item.extra == null)
                    return null;
                SkillRecord record;
                if ((record = findEffect(item.extra.taughtSkill + 11)) != null && record.level >= item.extra.taughtLevel) {
                    return ResourceLoader.getText(124);
                }
                if (item.extra.requiredMana > maxMana) {
                    return ResourceLoader.getText(123);
                }
                break;
        }
        return null;
    }

    /**
     * Consuming 3 of a stack of 3 leaves 0, so the entry is removed and cleared from every slot.
     * Returns the item name, null when silent is set, and null when the id is not carried.
     */
    public final String consumeItem(int itemId, int count, boolean silent) {
        
        for (int i = 0; i < items.size(); i++) {
            Item item;
            if ((item = (Item)items.elementAt(i)).itemId == itemId) {
                item.count -= count;
                if (item.count <= 0) {
                    items.removeElementAt(i);
                    unequipItem(item);
                }
                if (silent) {
                    return null;
                }
                return item.itemName;
            }
        }
        return null;
    }

    /**
     * Sends message type 2 only when the tile actually changes, so repeated calls for the same
     * tile cost no traffic.
     */
    public final void sendPosition(short x, short y) {
        if (position.col != x || position.row != y) {
            position.col = x;
            position.row = y;
            Message msg;
            (msg = new Message((byte)2)).x = x;
            msg.y = y;
            Network.send(msg);
        }
    }
    
    /**
     * Only an active, known effect can be assigned, and only to slots 0, 1, 3, 7 or 9. Any slot
     * already holding the skill is cleared first, so each skill sits in at most one slot. The
     * change is then persisted.
     */
    public final void setQuickSlot(short skillId, int slot) {
        
        SkillRecord record;
        if ((record = findEffect(skillId)) == null || !record.active) {
            return;
        }
        if (slot != 0 && slot != 1 && slot != 3 && slot != 7 && slot != 9) {
            return;
        }
        if (quickSlots == null) {
            quickSlots = new short[10];
            for (int i = 0; i < 10; i++) {
                quickSlots[i] = 0;
            }
        } else {
            for (int i = 0; i < 10; i++) {
                if (quickSlots[i] == skillId) {
                    quickSlots[i] = 0;
                }
            }
        }
        quickSlots[slot] = skillId;
        persist();
    }
    
    /**
     * Reaching a tile reports it to the server.
     */
    protected final void arrive() {
        sendPosition(moveTarget.col, moveTarget.row);
    }

    /**
     * Fills an empty slot only; a null item changes nothing.
     */
    public final void autoEquip(int slot, Item item) {
        if (item != null && equipped[slot] == null)
            equipItem(slot, item);
    }

    public final void onTick(Actor actor, long now) {
    }
    
    /**
     * Runs at most once per 2000 ms. Effect 51 refills defense up to stats[1], and effect 48
     * refills attack up to stats[0]. A sync is sent only when a value crosses into another fifth
     * of its cap: with a cap of 100, attack 38 to 43 moves from bucket 1 to 2 and syncs, while 41
     * to 46 stays in bucket 2 and does not.
     */
    public final void updateRegen() {
        
        if (BaseScreen.currentTime > lastTick + 2000L)
        {
            lastTick = BaseScreen.currentTime;
            boolean needsSync = false;
            SkillRecord regen = findEffect(51);
            int pct;
            if (stats[1] > 0 && regen != null) {
                pct = defense * 5 / stats[1];
                defense += regen.amount;
                if (defense > stats[1]) {
                    defense = stats[1];
                }
                if (pct != defense * 5 / stats[1]) {
                    needsSync = true;
                }
            }
            if ((regen = findEffect(48)) != null) {
                pct = attack * 5 / stats[0];
                attack += regen.amount;
                if (attack > stats[0]) {
                    attack = stats[0];
                }
                if (pct != attack * 5 / stats[0]) {
                    needsSync = true;
                }
            }
            if (needsSync)
                sendHealth();
        }
    }
    
    /**
     * Sends message type 15 with attack as a percentage of stats[0], e.g. 43 of 100 gives 43;
     * defense is included only when its cap is positive.
     */
    public final void sendHealth() {
        
        Message msg;
        (msg = new Message((byte)15)).count = (byte)(attack * 100 / stats[0]);
        if (stats[1] > 0) {
            msg.maxCount = (byte)(defense * 100 / stats[1]);
        }
        Network.send(msg);
    }
    
    /**
     * An effect with the same id replaces the old one in place; only a new effect can set
     * hasRevival (skill 28, stored id 17). Stats are rebuilt when the skill is one that applyStats
     * reads.
     */
    public final void addEffect(SkillRecord effect) {
        
        boolean replaced = false;
        for (int i = 0; i < effects.size(); i++) {
            SkillRecord existing;
            if ((existing = (SkillRecord)effects.elementAt(i)).id == effect.id) {
                replaced = true;
                effects.setElementAt(effect, i);
                break;
            }
        }
        int skillId;
        if (!replaced) {
            effects.addElement(effect);
            if ((skillId = effect.id + 11) == 28) {
                hasRevival = true;
            }
        } else {
            skillId = effect.id + 11;
        }
        if (skillId == 22 || skillId == 35 || skillId == 36 || skillId == 37 || 
            skillId == 58 || skillId == 29 || skillId == 30 || skillId == 70) {
            applyStats(baseStats);
        }
    }

    public final boolean hasActiveEffect() {
        for (int i = effects.size(); i > 0;) {
            SkillRecord effect;
            if ((effect = (SkillRecord)effects.elementAt(--i)).active) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * With avail null, every effect becomes a row and active ones get label 68 at their own index.
     * Otherwise only active effects are listed, each with its cost; a cost above the current
     * defense marks it unavailable, and avail collects the skill ids in row order. The label is
     * set before its row is added, using the row counter idx. The list ends with text 0 when any
     * row exists, or text 52 when none does.
     */
    public final void listEffects(ListMenu menu, Vector avail) {
        
        boolean hasActive = false;
        int idx = 0;
        for (int i = 0; i < effects.size(); i++) {
            SkillRecord effect = (SkillRecord)effects.elementAt(i);
            if (avail == null || effect.active) {
                String line = "";
                boolean available = effect.active;
                if (avail != null) {
                    int skillId = 11 + effect.id;
                    int cost;
                    if ((cost = effectValue(skillId)) > 0) {
                        line = new StringBuffer().append(line).append(" ").append(cost).append(" ").append(ResourceLoader.getText(28)).toString();
                    }
                    if (cost > defense) {
                        available = false;
                    }
                    avail.addElement(new Integer(skillId));
                    if (available)
                        menu.setLabel(idx, ResourceLoader.getText(68));
                    idx++;
                } else if (available) {
                    menu.setLabel(i, ResourceLoader.getText(68));
                }
                menu.addItemWithFlag(new StringBuffer().append(effect.name).append(line).toString(), available ? 1 : 2);
                hasActive = true;
            }
        }
        if (hasActive)
            menu.addItem(ResourceLoader.getText(0));
        else
            menu.addItem(ResourceLoader.getText(52));
    }
    
    /**
     * Finds the menu row for each assigned skill, either by its position in effects (matching
     * listEffects without avail) or by its index in available. It draws "n:" left of the menu,
     * offset by the width of "9: "; rows that give a negative y are skipped.
     */
    public final void paintQuickSlots(Graphics g, ListMenu menu, Vector available) throws GameException {
        
        if (quickSlots == null) {
            return;
        }
        int px = BitmapFont.measureWidth("9: ");
        for (int i = 0; i < 10; i++) {
            if (quickSlots[i] == 0)
                continue;
            short skillId = quickSlots[i];
            int index = -1;
            
            if (available == null) {
                for (int j = effects.size(); j > 0;) {
                    SkillRecord effect;
                    if ((effect = (SkillRecord)effects.elementAt(--j)).id == skillId - 11) {
                        index = j;
                        break;
                    }
                }
            } else {
                index = available.indexOf(new Integer(skillId));
            }
            int y = menu.getItemY(index);
            
            if (y < 0)
                continue;
            String slotLabel = new StringBuffer().append(String.valueOf(i)).append(":").toString();
            
            BitmapFont.drawString(g, slotLabel, 2, menu.posX - px + 4, y);
        }
    }
    
    public final short getQuickSlot(int slot) {
        if (quickSlots == null) {
            return 0;
        }
        return quickSlots[slot];
    }
    
    public final SkillRecord findEffect(int skillId) {
        // Effects store their id offset by 11 from the skill id.
        skillId -= 11;
        for (int i = 0; i < effects.size(); i++) {
            SkillRecord effect;
            if ((effect = (SkillRecord)effects.elementAt(i)).id == skillId) {
                return effect;
            }
        }
        return null;
    }
    
    /**
     * The cost is reduced by the percentage that effect 69 grants, rounding down: cost 20 with a
     * discount of 25 gives 75*20/100 = 15. A missing effect or a zero cost gives 0.
     */
    public final int effectValue(int skillId) {
        
        SkillRecord effect;
        if ((effect = findEffect(skillId)) == null || effect.cost == 0) {
            return 0;
        }
        SkillRecord discount;
        if ((discount = findEffect(69)) != null) {
            return (100 - discount.amount) * effect.cost / 100;
        }
        return effect.cost;
    }
    
    /**
     * Sets the level, refills attack and defense to their caps, and reports them at once.
     */
    public final void restoreFrom(byte level) {
        this.level = level;
        attack = stats[0];
        defense = stats[1];
        sendHealth();
    }
}
