/*
 * Talks to a flagged actor and then feeds two answer events. Each answer is checked as the one
 * screen on the stack, with SOFT_RIGHT closing the first before the second arrives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W3: select next to an actor with flags sends message 9 with its id; the answers 20, 43 and 44 show
 * as messages.
 */
public class TalkTest {
    @Test
    public void talkSendsNineAndShowsAnswers() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        // Actor 31 stands on column 6, next to the player, so FIRE talks to it.
        s.spawn(31, 0, 6, 8, "Страж", 73, 2);
        e.until("engine.gameScreen.entities.31.name", "Страж", 0);
        e.press(Emulator.FIRE);
        assertEquals(31, s.expect(9).readInt());
        // The talk stays pending until an answer event arrives.
        assertEquals(Boolean.TRUE, e.get("engine.gameScreen.messagePending"));
        s.out.writeByte(20);
        s.out.writeUTF("Тихо сегодня.");
        s.out.flush();
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        assertTrue(e.shows("Тихо сегодня."));
        // Closes the first answer so the next one is again at depth 1.
        e.press(Emulator.SOFT_RIGHT);
        s.out.writeByte(44);
        s.out.writeUTF("Жди");
        s.out.writeUTF("5");
        s.out.flush();
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        // Event 44 joins its strings as the first one, "через", the second one, and "сек. ",
        // giving "Жди через 5 сек. ".
        assertTrue(e.shows("Жди через 5 сек. "));
    }
}
