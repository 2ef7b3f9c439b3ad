/*
 * Teaches a skill by event 22, opens it from the game menu, and binds it with a digit key. The
 * test scans the client's message 17 traffic for the saved binding. Event 45 then shows another
 * skill's description on an empty screen stack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * W8: a learned skill (22) is listed, select shows its description, a digit binds it to a quick slot
 * (saved with 17), and event 45 shows a skill's description.
 */
public class SkillsTest {
    @Test
    public void listDescribeBind() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.skill(22, 13, "Мощный удар", true);
        s.out.writeBoolean(false);
        s.out.flush();
        // The new-skill notice is the only screen on the stack.
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        assertTrue(e.shows("Новое умение: Мощный удар"));
        // SOFT_RIGHT closes the notice and SOFT_LEFT opens the menu. Two DOWNs and FIRE then open
        // the skill list.
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.SOFT_LEFT);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertTrue(e.shows("Мощный удар"));
        e.press('3');
        DataInputStream m;
        // Several message 17s may arrive. The loop keeps reading until the boolean after the first
        // 32 bytes is true, and 6 more bytes on sits the bound skill id, 13.
        do {
            m = s.expect(17);
            m.skipBytes(32);
        } while (!m.readBoolean());
        m.skipBytes(6);
        assertEquals(13, m.readShort());
        e.press(Emulator.FIRE);
        assertTrue(e.shows("Урон 20"));
        // Three SOFT_RIGHTs empty the stack, so event 45's screen is counted alone as depth 1.
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.SOFT_RIGHT);
        s.skill(45, 19, "Огненная стрела", true);
        s.out.flush();
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        assertTrue(e.shows("Огненная стрела"));
    }
}
