/*
 * Plays a battle to a win and checks both sides of its end. The mob's health is set to 1 and the
 * player presses right and fire until it reaches 0; the test then reads the client's messages and
 * answers with reward events, whose order and fields must match GameEvent.read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * B5 win: the battle reports its end (6 code 2), the win with the damage shares (5) and the vitals
 * (15); experience, gold and loot (17, 21, 13) show on the banner, and confirming it returns to the
 * map with the mob dead.
 */
public class BattleEndTest {
    @Test
    public void winShowsTheBannerAndReturns() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        Object enemy = e.units().elementAt(1);
        Emulator.put(enemy, "health", new Short((short) 1));
        // The loop stops after 15 s even if the mob still lives, so a stuck battle fails at the
        // message checks instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (((Short) Emulator.of(enemy, "health")).shortValue() > 0 && System.currentTimeMillis() < end) {
            e.press(Emulator.RIGHT);
            e.press(Emulator.FIRE);
        }
        assertEquals(1, s.expect(6).readShort());
        assertEquals(2, s.expect(6).readShort());
        DataInputStream m = s.expect(5);
        // Flag 1 is a win; the loss test expects 0 here.
        assertEquals(1, m.readByte());
        assertEquals(100, m.readByte());
        assertEquals(85, m.readByte());
        s.expect(15);
        // Event 17 in read order: level 1, experience 30, used points 0, not silent.
        s.out.writeByte(17);
        s.out.writeByte(1);
        s.out.writeLong(30);
        s.out.writeByte(0);
        s.out.writeBoolean(false);
        s.out.writeByte(21);
        s.out.writeInt(15);
        s.out.writeBoolean(false);
        s.item(13, 14, "Клык", 16, 1, 0);
        // Only type 13 reads this silent flag after the item; false lets the loot show on the
        // banner.
        s.out.writeBoolean(false);
        s.out.flush();
        Thread.sleep(500);
        Object banner = e.get("engine.battleScreen.bannerBox");
        assertTrue(((Boolean) banner.getClass().getMethod("containsText", new Class[] { String.class })
                .invoke(banner, new Object[] { "Клык" })).booleanValue());
        Thread.sleep(4000);
        e.press(Emulator.FIRE);
        e.until("unnamed.GameScreen#player.state", new Byte((byte) 0), 0);
        assertNull(e.get("engine.battleScreen"));
        assertEquals(new Byte((byte) 3), Emulator.of(e.actor(50), "state"));
        // The 30 sent in event 17 becomes the player's experience.
        assertEquals(new Long(30), e.get("unnamed.GameScreen#player.experience"));
    }
}
