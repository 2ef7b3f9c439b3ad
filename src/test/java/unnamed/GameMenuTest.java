package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W5: the game menu opens each screen (equipment 3, status 5, skills 7, no quests), shows the map
 * name, and back with nothing open asks to leave; "yes" returns to the menu screen.
 */
public class GameMenuTest {
    private static void entry(Emulator e, int row, int kind) throws Exception {
        e.press(Emulator.SOFT_LEFT);
        for (int i = 0; i < row; i++) {
            e.press(Emulator.DOWN);
        }
        e.press(Emulator.FIRE);
        int depth = ((Integer) e.get("engine.gameScreen.stackDepth")).intValue();
        assertEquals(new Integer(kind), new Integer(((int[]) e.get("engine.gameScreen.screenKinds"))[depth - 1]));
        while (((Integer) e.get("engine.gameScreen.stackDepth")).intValue() > 0) {
            e.press(Emulator.SOFT_RIGHT);
        }
    }

    @Test
    public void everyEntry() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        entry(e, 0, 3);
        entry(e, 1, 5);
        entry(e, 2, 7);
        entry(e, 3, 13);
        e.press(Emulator.SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            e.press(Emulator.DOWN);
        }
        e.press(Emulator.FIRE);
        e.until("engine.gameScreen.hintText", "Деревня", 0);
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.SOFT_RIGHT);
        assertTrue(e.shows("Вы уверены?"));
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.until("engine.menuScreen.state", new Integer(2), 0);
    }
}
