package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * M6: the saved login fills the name and, for the same name, the password; multi-tap types and
 * cycles letters, the name is cut at 12 characters, the password is masked.
 */
public class NameEntryTest {
    @Test
    public void multiTapAndSavedLogin() throws Exception {
        Emulator e = Emulator.toMainMenu();
        e.call("unnamed.Inventory", "saveLogin", new Class[] { String.class, String.class }, new Object[] { "ab", "cd" });
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(4, e.state());
        assertEquals("ab", e.get("engine.menuScreen.typedText"));
        e.press(Emulator.DOWN);
        assertEquals(5, e.state());
        assertEquals("cd", e.get("engine.menuScreen.password"));
        e.press('2');
        assertTrue(((String) e.get("engine.menuScreen.typedText")).endsWith("cdа"));
        e.press(Emulator.UP);
        Thread.sleep(1100);
        e.press('2');
        e.press('2');
        assertEquals("abб", e.get("engine.menuScreen.userName"));
        e.press(Emulator.CLEAR);
        e.press(Emulator.CLEAR);
        for (int i = 0; i < 12; i++) {
            e.press(i % 2 == 0 ? '4' : '5');
        }
        assertEquals("aимимимимими", e.get("engine.menuScreen.userName"));
    }
}
