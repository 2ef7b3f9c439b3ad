package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * M5: down/up and left/right set the two options; the pair picks one of four sprites (the 1..4
 * flag of message 18 less one).
 */
public class SettingsTest {
    @Test
    public void optionsPickTheSprite() throws Exception {
        Emulator e = Emulator.toMainMenu();
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        assertEquals(3, e.state());
        e.press(Emulator.DOWN);
        e.press(Emulator.RIGHT);
        assertEquals(Boolean.TRUE, e.get("engine.menuScreen.optionOne"));
        assertEquals(Boolean.TRUE, e.get("engine.menuScreen.optionTwo"));
        assertEquals(new Integer(3), e.get("engine.menuScreen.selected"));
        e.press(Emulator.LEFT);
        assertEquals(new Integer(1), e.get("engine.menuScreen.selected"));
        e.press(Emulator.FIRE);
        assertEquals(4, e.state());
    }
}
