package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * W6: a slot of the equipment grid equips the bag's sword (its stat 3 is not added to the player's)
 * and unequips it, each saved with message 17; event 31 gives the saved ids back, and an item that
 * arrives later goes into its slot.
 */
public class EquipmentTest {
    @Test
    public void equipUnequipAndRestore() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        short[] stats = (short[]) e.get("unnamed.GameScreen#player.stats");
        short stat3 = stats[3];
        s.item(13, 1, "Меч", 0, 1, new short[] { 0, 0, 0, 5, 0, 0, 0, 0, 0, 0 });
        s.out.writeBoolean(true);
        s.out.flush();
        e.press(Emulator.SOFT_LEFT);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        Object[] equipped = (Object[]) e.get("unnamed.GameScreen#player.equipped");
        assertEquals("Меч", Emulator.of(equipped[3], "itemName"));
        assertEquals(stat3, ((short[]) e.get("unnamed.GameScreen#player.stats"))[3]);
        DataInputStream m;
        do {
            m = s.expect(17);
            m.skipBytes(12);
        } while (m.readInt() != 1);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertNull(equipped[3]);
        m = s.expect(17);
        m.skipBytes(12);
        assertEquals(0, m.readInt());
        s.out.writeByte(14);
        s.out.writeInt(1);
        s.out.writeShort(1);
        s.out.writeBoolean(true);
        s.out.writeByte(31);
        s.out.writeShort(37);
        for (int i = 0; i < 8; i++) {
            s.out.writeInt(i == 3 ? 1 : 0);
        }
        s.out.writeBoolean(false);
        s.out.writeInt(0);
        s.item(13, 1, "Меч", 0, 1, 0);
        s.out.writeBoolean(true);
        s.out.flush();
        e.until("unnamed.GameScreen#player.equipped.3.itemName", "Меч", 0);
    }
}
