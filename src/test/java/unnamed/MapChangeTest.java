/*
 * Sends a map change and then a respawn to a client already in the game. A second server answers
 * the tile-sheet request with a short length followed by the raw bytes of a local file. The test
 * waits on the player's fields after each event.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * W13: event 32 loads the new map (its tile sheet from baseUrl), places the player and drops the old
 * actors; event 30 places the player again with half health.
 */
public class MapChangeTest {
    @Test
    public void mapChangeAndRespawn() throws Exception {
        FakeServer s = new FakeServer();
        // Listens at baseUrl, where the client asks for the tile sheet by name.
        FakeServer files = new FakeServer();
        Emulator e = Emulator.inGame(s, "baseUrl: " + files.url());
        // Actor 60 exists only so the test can check that the map change dropped it.
        s.spawn(60, 0, 6, 8, "Лиса", 29, 0);
        s.out.writeByte(32);
        s.out.writeInt(2);
        s.out.writeUTF("Пещера");
        // Column 1, then row 3, as the checks below confirm.
        s.out.writeShort(1);
        s.out.writeShort(3);
        s.out.flush();
        files.accept();
        assertEquals("p51", files.in.readUTF());
        byte[] sheet = new byte[(int) new File("stubs/res/p51").length()];
        new FileInputStream("stubs/res/p51").read(sheet);
        // The answer is a short length followed by the bytes.
        files.out.writeShort(sheet.length);
        files.out.write(sheet);
        // Waiting on the row and then reading the column checks the whole placement.
        e.until("unnamed.GameScreen#player.position.row", new Short((short) 3), 0);
        assertEquals(new Short((short) 1), e.get("unnamed.GameScreen#player.position.col"));
        assertEquals("Пещера", e.get("engine.gameScreen.map.mapName"));
        assertNull(e.actor(60));
        s.out.writeByte(30);
        // Column 5, then row 4.
        s.out.writeShort(5);
        s.out.writeShort(4);
        s.out.flush();
        e.until("unnamed.GameScreen#player.position.col", new Short((short) 5), 0);
        assertEquals(new Short((short) 51), e.get("unnamed.GameScreen#player.attack"));
    }
}
