/*
 * Steps through the login menu (state 12) with arrow and fire keys. After each choice it checks
 * the state number and menu fields, and returns with SOFT_RIGHT before taking the next row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * M4: the login menu leads to settings (new player), the name entry (log in) and About.
 */
public class LoginMenuTest {
    @Test
    public void loginMenuRows() throws Exception {
        Emulator e = Emulator.toMainMenu();
        e.press(Emulator.FIRE);
        assertEquals(12, e.state());
        // From the starting row, UP reaches the About row.
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        assertEquals(8, e.state());
        assertEquals("*Об игре", ((String[]) e.get("engine.menuScreen.lines"))[0]);
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(12, e.state());
        e.press(Emulator.FIRE);
        assertEquals(3, e.state());
        // Settings sets newPlayer true and the name entry (state 4) sets it false, so the flag
        // tells the two paths apart.
        assertEquals(Boolean.TRUE, e.get("engine.menuScreen.newPlayer"));
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(4, e.state());
        assertEquals(Boolean.FALSE, e.get("engine.menuScreen.newPlayer"));
    }
}
