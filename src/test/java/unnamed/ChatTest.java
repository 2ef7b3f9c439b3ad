/*
 * Types and says a chat line, then feeds speech, a private message and a history line from the
 * server and checks where each appears. The order matters: actor 40 must be spawned before its
 * speech event arrives, and the menu must be in text mode before the history line is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W4: key 0 opens the chat line (a key's letters cycle round), the left soft key says it (message
 * 7); another actor's speech (11), a private message (12) and, in text mode (message 21), history
 * lines (40) are shown.
 */
public class ChatTest {
    @Test
    public void sayAndHear() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(40, 0, 7, 8, "Лиса", 29, 0);
        e.press('0');
        assertEquals(Boolean.TRUE, e.get("engine.gameScreen.multiTap"));
        // Ten presses of key 2 cycle round its letters and land back on "а", the text the next
        // check expects.
        for (int i = 0; i < 10; i++) {
            e.press('2');
        }
        e.press(Emulator.SOFT_LEFT);
        assertEquals("а", s.expect(7).readUTF());
        assertEquals("а", e.get("unnamed.GameScreen#player.speech"));
        s.out.writeByte(11);
        s.out.writeInt(40);
        s.out.writeUTF("привет!");
        s.out.writeByte(12);
        s.out.writeUTF("Лиса");
        s.out.writeUTF("как дела?");
        s.out.flush();
        // The private message is shown in the label as "sender: text".
        e.until("engine.gameScreen.labelText", "Лиса: как дела?", 0);
        assertEquals("привет!", Emulator.of(e.actor(40), "speech"));
        e.press(Emulator.SOFT_LEFT);
        for (int i = 0; i < 5; i++) {
            e.press(Emulator.DOWN);
        }
        // Five presses down from the top of the soft-key menu reach the entry that sends message
        // 21 and turns on text mode.
        e.press(Emulator.FIRE);
        s.expect(21);
        assertEquals(Boolean.TRUE, e.get("engine.gameScreen.textMode"));
        s.out.writeByte(40);
        s.out.writeUTF("Лиса");
        s.out.writeUTF("|");
        s.out.flush();
        // Nothing signals when the panel is filled, so the test waits a fixed half second.
        Thread.sleep(500);
        Object history = e.get("engine.gameScreen.historyPanel");
        // The panel is checked for words the event did not carry, so the client builds the shown
        // line itself from the "|" text.
        assertTrue(((Boolean) history.getClass().getMethod("containsText", new Class[] { String.class })
                .invoke(history, new Object[] { "вошёл в игру" })).booleanValue());
    }
}
