package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * N4: a connection that drops during play brings back the menu with texts 24 and 25.
 */
public class ConnectionDropTest {
    @Test
    public void dropReturnsToMenu() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.close();
        // prevState 8: a menu tick has begun on the message, so showMessage (which clears the keys)
        // is over.
        e.until("engine.menuScreen.prevState", new Integer(8), 0);
        String[] lines = (String[]) e.get("engine.menuScreen.lines");
        assertEquals("*Связь прервана", lines[0]);
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(2, e.state());
    }
}
