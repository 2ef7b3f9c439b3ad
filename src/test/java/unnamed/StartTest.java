package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * M1: the wait, the staged loading, the splash and, with no stored login, the first-start note
 * before the main menu.
 */
public class StartTest {
    @Test
    public void startShowsLoadingSplashNoteAndMenu() throws Exception {
        Emulator e = Emulator.start();
        e.until("unnamed.MenuScreen#splashEnd", new Long(-1), 0);
        assertEquals(100, ((Integer) e.call("unnamed.ResourceLoader", "getLoadProgress", new Class[0], new Object[0])).intValue());
        assertNotNull(e.get("unnamed.BitmapFont#instance"));
        // prevState 8: a menu tick has begun on the note, so showMessage has set its lines
        e.until("engine.menuScreen.prevState", new Integer(8), 0);
        assertEquals(8, e.state());
        String[] lines = (String[]) e.get("engine.menuScreen.lines");
        assertTrue(lines[1].startsWith("Добро пожаловать"));
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(2, e.state());
    }
}
