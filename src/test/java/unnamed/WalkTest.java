package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * W2: arrows walk a tile at a time, reported with message 2; an actor with flags and a tree stop the
 * step.
 */
public class WalkTest {
    @Test
    public void walkIsStoppedByActorsAndTrees() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(30, 0, 4, 8, "Страж", 73, 2);
        e.until("engine.gameScreen.entities.30.name", "Страж", 0);
        e.press(Emulator.LEFT);
        Thread.sleep(300);
        assertEquals(new Short((short) 5), e.get("unnamed.GameScreen#player.position.col"));
        s.out.writeByte(5);
        s.out.writeInt(30);
        s.out.flush();
        e.changes("engine.gameScreen.entities.30");
        for (int i = 0; i < 6; i++) {
            e.press(Emulator.LEFT);
        }
        Thread.sleep(300);
        assertEquals(new Short((short) 1), e.get("unnamed.GameScreen#player.position.col"));
        DataInputStream m = s.expect(2);
        assertEquals(4, m.readShort());
        assertEquals(8, m.readShort());
    }
}
