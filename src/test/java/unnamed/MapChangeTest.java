package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * W13: event 32 loads the new map, places the player and drops the old actors; event 30 places the
 * player again with half health.
 */
public class MapChangeTest {
    @Test
    public void mapChangeAndRespawn() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(60, 0, 6, 8, "Лиса", 29, 0);
        s.out.writeByte(32);
        s.out.writeInt(2);
        s.out.writeUTF("Пещера");
        s.out.writeShort(1);
        s.out.writeShort(3);
        s.out.flush();
        e.until("unnamed.PathFinder#lastMapId", new Integer(2), 0);
        Thread.sleep(300);
        assertEquals(new Short((short) 1), e.get("unnamed.GameScreen#player.position.col"));
        assertEquals("Пещера", e.get("engine.gameScreen.map.mapName"));
        assertNull(e.actor(60));
        s.out.writeByte(30);
        s.out.writeShort(5);
        s.out.writeShort(4);
        s.out.flush();
        e.until("unnamed.GameScreen#player.position.col", new Short((short) 5), 0);
        assertEquals(new Short((short) 51), e.get("unnamed.GameScreen#player.attack"));
    }
}
