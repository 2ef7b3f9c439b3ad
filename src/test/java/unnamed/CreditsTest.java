package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * M3: the credits carry the MIDlet-Version property, scroll by down and select, and go back to the
 * main menu.
 */
public class CreditsTest {
    @Test
    public void creditsShowVersionAndScroll() throws Exception {
        Emulator e = Emulator.toMainMenu();
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(8, e.state());
        String[] lines = (String[]) e.get("engine.menuScreen.lines");
        assertEquals("Версия 1.01", lines[3]);
        e.press(Emulator.DOWN);
        assertEquals(new Integer(3), e.get("engine.menuScreen.scroll"));
        e.press(Emulator.FIRE);
        int visible = ((Integer) e.get("engine.menuScreen.visibleLines")).intValue();
        assertEquals(new Integer(lines.length - visible), e.get("engine.menuScreen.scroll"));
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(2, e.state());
    }
}
