/*
 * Drives a shop from both sides. Events fill the gold and the bag, a talk opens the shop, and
 * stock event 18 fills the buy list. Key presses then buy and sell, and the test reads the
 * client's messages 10 and 11. Two gold updates in between check the refresh and the gain notice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * W10: talking to a shop actor opens the shop; the stock (18) is bought with message 10 after a
 * prompt, and a bag item sold with 11; gold (21) refreshes the list, and a gain's notice stays.
 */
public class ShopTest {
    @Test
    public void buyAndSell() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(50, 0, 6, 8, "Торговец", 70, 1);
        s.out.writeByte(21);
        s.out.writeInt(100);
        s.out.writeBoolean(true);
        // Event 13 puts Шлем, id 6, in the bag so there is something to sell later.
        s.item(13, 6, "Шлем", 14, 1, 0);
        s.out.writeBoolean(true);
        s.out.flush();
        e.until("engine.gameScreen.entities.50.name", "Торговец", 0);
        e.press(Emulator.FIRE);
        // The talk message carries the shop actor's id.
        assertEquals(50, s.expect(9).readInt());
        // Stock item id 3 at price 30.
        s.item(18, 3, "Зелье", 8, 1, 30);
        s.out.writeByte(19);
        s.out.flush();
        e.press(Emulator.FIRE);
        assertTrue(e.shows("Зелье: $30"));
        // FIRE picks the item and raises the prompt; DOWN and FIRE confirm it.
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        DataInputStream m = s.expect(10);
        assertEquals(50, m.readInt());
        assertEquals(3, m.readInt());
        // The count, 1, follows the actor and item ids.
        assertEquals(1, m.readByte());
        s.out.writeByte(21);
        s.out.writeInt(70);
        s.out.writeBoolean(false);
        s.out.flush();
        e.until("unnamed.GameScreen#player.gold", new Integer(70), 0);
        s.out.writeByte(21);
        s.out.writeInt(90);
        s.out.writeBoolean(false);
        s.out.flush();
        e.until("unnamed.GameScreen#player.gold", new Integer(90), 0);
        // Gold goes from 70 to 90, a gain of 20, so the notice is text 38 followed by "20".
        assertTrue(e.shows(e.call("unnamed.ResourceLoader", "getText", new Class[] { int.class }, new Object[] { new Integer(38) }) + "20"));
        e.press(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT leaves the buy list for the shop menu, where Продать is a row.
        assertTrue(e.shows("Продать"));
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertTrue(e.shows("Шлем: $10"));
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        // A sale sends the actor id and the bag item id, with no count.
        m = s.expect(11);
        assertEquals(50, m.readInt());
        assertEquals(6, m.readInt());
    }
}
