package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * N5: leaving the game closes the connection, and "yes" in the exit menu ends the MIDlet.
 */
public class QuitTest {
    @Test
    public void leaveClosesTheConnectionAndQuitEnds() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        while (s.in.read() != -1) {
        }
        e.until("engine.menuScreen.state", new Integer(2), 0);
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        assertTrue(((Boolean) e.get("unnamed.GameThread#exiting")).booleanValue());
    }
}
