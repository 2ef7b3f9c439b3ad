package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * N3: a map that is not in the jar is asked for by name on baseUrl and loaded from the answer.
 */
public class ResourceDownloadTest {
    @Test
    public void missingMapComesFromBaseUrl() throws Exception {
        FakeServer game = new FakeServer();
        FakeServer files = new FakeServer();
        Emulator e = Emulator.toMainMenu("gameUrl: " + game.url(), "baseUrl: " + files.url());
        e.login(true);
        game.accept();
        game.expect(18);
        game.startGame("а", 9);
        byte[] map = new byte[(int) new File("src/main/resources/m2").length()];
        new FileInputStream("src/main/resources/m2").read(map);
        files.accept();
        assertEquals("m9", files.in.readUTF());
        files.out.writeShort(map.length);
        files.out.write(map);
        e.until("unnamed.PathFinder#lastMapId", new Integer(9), 0);
        e.until("unnamed.PathFinder#mapWidth", new Short((short) 20), 0);
    }
}
