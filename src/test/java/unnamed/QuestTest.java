package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W9: a new quest (24) opens its detail, progress (25) shows a label and updates the list, a quest
 * message (28) is shown and closed with no screen beneath or over the list, and removal (26)
 * empties the list.
 */
public class QuestTest {
    @Test
    public void addProgressMessageRemove() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.quest(3, 0, 2, false);
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        assertTrue(e.shows("Весть 0/2"));
        e.press(Emulator.SOFT_RIGHT);
        s.out.writeByte(28);
        s.out.writeInt(3);
        s.out.writeUTF("Жду ответа.");
        s.out.flush();
        e.until("engine.gameScreen.stackDepth", new Integer(1), 0);
        e.press(Emulator.FIRE);
        e.until("engine.gameScreen.stackDepth", new Integer(0), 0);
        e.until("engine.gameScreen.screenStack.0", null, 0);
        s.out.writeByte(25);
        s.out.writeInt(3);
        s.out.writeInt(1);
        s.out.writeInt(-1);
        s.out.flush();
        e.until("engine.gameScreen.labelText", "Весть 1/2", 0);
        e.press(Emulator.SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            e.press(Emulator.DOWN);
        }
        e.press(Emulator.FIRE);
        assertTrue(e.shows("Весть 1/2"));
        s.out.writeByte(28);
        s.out.writeInt(3);
        s.out.writeUTF("Жду ответа.");
        s.out.writeByte(26);
        s.out.writeInt(3);
        s.out.flush();
        e.until("engine.gameScreen.stackDepth", new Integer(3), 0);
        assertTrue(e.shows("Жду ответа."));
        assertEquals(0, ((java.util.Vector) e.get("engine.gameScreen.questIds")).size());
    }
}
