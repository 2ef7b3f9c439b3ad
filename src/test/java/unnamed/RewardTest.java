/*
 * Sets up a quest giver, talks to it, then sends two reward offers followed by the quest message.
 * The test closes the message to reach the list, picks the second reward, and reads the client's
 * message 16.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * W11: two offered rewards (29) wait behind the quest message; the pick goes out as message 16 to the
 * actor last talked to.
 */
public class RewardTest {
    @Test
    public void pickAReward() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(51, 0, 6, 8, "Староста", 71, 2);
        s.quest(1, 1, 1, true);
        e.until("engine.gameScreen.entities.51.name", "Староста", 0);
        // FIRE beside actor 51 sends talk message 9, which expect consumes, and makes 51 the actor
        // last talked to.
        e.press(Emulator.FIRE);
        s.expect(9);
        // Offers items 8 and 9, in that order.
        s.item(29, 8, "Кольцо", 5, 1, 0);
        s.item(29, 9, "Сапоги", 13, 1, 0);
        s.out.writeByte(28);
        s.out.writeInt(1);
        s.out.writeUTF("Выбери награду.");
        s.out.flush();
        // Depth 2: the quest message sits over the reward list.
        e.until("engine.gameScreen.stackDepth", new Integer(2), 0);
        assertTrue(e.shows("Выбери награду."));
        e.press(Emulator.SOFT_RIGHT);
        assertTrue(e.shows("Сапоги"));
        // DOWN moves from the first reward to the second, Сапоги.
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        DataInputStream m = s.expect(16);
        // Actor id 51, then item id 9.
        assertEquals(51, m.readInt());
        assertEquals(9, m.readInt());
    }
}
