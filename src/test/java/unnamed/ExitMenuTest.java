package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * M2: the main menu's cursor wraps, the menu key opens the exit menu, "no" goes back and "yes"
 * quits.
 */
public class ExitMenuTest {
    @Test
    public void exitMenuNoReturnsYesQuits() throws Exception {
        Emulator e = Emulator.toMainMenu();
        e.press(Emulator.UP);
        assertEquals(new Integer(1), e.get("engine.menuScreen.cursor"));
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(10, e.state());
        assertEquals(new Integer(2), e.get("engine.menuScreen.cursor"));
        e.press(Emulator.FIRE);
        assertEquals(2, e.state());
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        assertTrue(((Boolean) e.get("unnamed.GameThread#exiting")).booleanValue());
    }
}
