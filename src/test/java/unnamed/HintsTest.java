/*
 * Registers without inGame's step of marking every hint as seen. It then checks that the first
 * hint opens on the world screen, that the state message 17 records it, and that closing it leaves
 * the screen stack empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * W12: the first hint shows once, is saved in the state message 17 and is not shown again.
 */
public class HintsTest {
    @Test
    public void hintShownOnceAndRemembered() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.toMainMenu("gameUrl: " + s.url());
        e.login(true);
        s.accept();
        s.expect(18);
        s.startGame("а", 1);
        // A depth of 1 means the hint screen is on the stack.
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        assertTrue(e.shows("Ходите стрелками. Звёздочка или левая кнопка открывает меню."));
        DataInputStream m = s.expect(17);
        // The int after the blob's first 33 bytes carries the first hint's seen mark in bit 0.
        m.skipBytes(33);
        assertEquals(1, m.readInt() & 1);
        e.press(Emulator.SOFT_RIGHT);
        Thread.sleep(1000);
        assertEquals(new Integer(0), e.get("engine.gameScreen.stackDepth"));
    }
}
