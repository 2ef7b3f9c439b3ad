/*
 * Fills the bag with three items and puts a player next to the hero, then runs each bag action
 * through the menus. For each one it checks the message the client sends, reading the item id from
 * each message's first field. Every action ends by emptying the screen stack, so the next bag()
 * call starts from the world.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * W6 item actions from the bag: give to a nearby player (12), drink (13 then 15), read a book's
 * description and learn it (14), and drop after a prompt (13); event 14 takes the item out of the bag.
 */
public class ItemActionsTest {
    /**
     * Opens the game menu and selects twice from the top, which brings up the bag list.
     */
    private static void bag(Emulator e) throws Exception {
        e.press(Emulator.SOFT_LEFT);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
    }

    private static void close(Emulator e) throws Exception {
        while (((Integer) e.get("engine.gameScreen.stackDepth")).intValue() > 0) {
            e.press(Emulator.SOFT_RIGHT);
        }
    }

    @Test
    public void giveDrinkLearnDrop() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        // Item records follow: potion 3 (type 8, count 2), book 5 (type 4) and helmet 6 (type 14).
        // Each is followed by a boolean, as EquipmentTest sends.
        s.item(13, 3, "Зелье", 8, 2, 30);
        s.out.writeBoolean(true);
        s.item(13, 5, "Книга огня", 4, 1, 0);
        s.out.writeBoolean(true);
        s.item(13, 6, "Шлем", 14, 1, 0);
        s.out.writeBoolean(true);
        // Actor 41 stands at (6, 8), next to the player at (5, 8), so giving has a nearby target.
        s.spawn(41, 0, 6, 8, "Лиса", 29, 0);
        e.until("engine.gameScreen.entities.41.name", "Лиса", 0);
        bag(e);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        assertEquals(3, s.expect(12).readInt());
        close(e);
        // This writes event 5 (41 - 36) for actor 41, and the test waits for the entry under 41 to
        // change.
        s.out.writeByte(41 - 36);
        s.out.writeInt(41);
        s.out.flush();
        e.changes("engine.gameScreen.entities.41");
        bag(e);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        assertEquals(3, s.expect(13).readInt());
        // Drinking sends 13 for item 3 and then 15, whose first byte is 100.
        assertEquals(100, s.expect(15).readByte());
        close(e);
        bag(e);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        int depth = ((Integer) e.get("engine.gameScreen.stackDepth")).intValue();
        // The book's description opens as screen kind 13.
        assertEquals(13, ((int[]) e.get("engine.gameScreen.screenKinds"))[depth - 1]);
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(5, s.expect(14).readInt());
        close(e);
        bag(e);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(6, s.expect(13).readInt());
        s.out.writeByte(14);
        s.out.writeInt(6);
        s.out.writeShort(1);
        s.out.writeBoolean(false);
        s.out.flush();
        // There is no field to wait on, so a fixed pause lets event 14 take effect. It removes the
        // helmet and leaves two items.
        Thread.sleep(500);
        assertEquals(2, ((java.util.Vector) e.get("unnamed.GameScreen#player.items")).size());
    }
}
