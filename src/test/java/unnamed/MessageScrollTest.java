package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * M7: a message longer than the screen is wrapped, scrolls down and up, and the menu key returns to
 * the state the message names.
 */
public class MessageScrollTest {
    @Test
    public void longMessageScrollsAndReturns() throws Exception {
        Emulator e = Emulator.toMainMenu();
        e.press(Emulator.FIRE);
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        String[] lines = (String[]) e.get("engine.menuScreen.lines");
        int visible = ((Integer) e.get("engine.menuScreen.visibleLines")).intValue();
        assertTrue(lines.length > visible);
        assertEquals(new Integer(137), e.get("engine.menuScreen.rightLabel"));
        e.press(Emulator.DOWN);
        e.press(Emulator.UP);
        assertEquals(new Integer(0), e.get("engine.menuScreen.scroll"));
        e.press(Emulator.FIRE);
        assertEquals(new Integer(138), e.get("engine.menuScreen.rightLabel"));
        e.press(Emulator.FIRE);
        assertEquals(new Integer(0), e.get("engine.menuScreen.scroll"));
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(12, e.state());
    }
}
