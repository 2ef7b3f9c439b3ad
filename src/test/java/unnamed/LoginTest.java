/*
 * Registers a new player end to end. Key presses choose the sprite options and type the name and
 * password. The fake server reads message 18 and answers with the start event, and the test then
 * reads the player and the saved login back out of the client.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * N1: a new player from settings sends message 18 with the class flag; the start event opens the
 * world and the login is saved.
 */
public class LoginTest {
    @Test
    public void registerStartsTheGame() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.toMainMenu("gameUrl: " + s.url());
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        // DOWN then RIGHT set both options, which SettingsTest shows as sprite 3.
        e.press(Emulator.DOWN);
        e.press(Emulator.RIGHT);
        e.press(Emulator.FIRE);
        // Key 2 types "а"; DOWN moves to the password, where key 3 types "д".
        e.press('2');
        e.press(Emulator.DOWN);
        e.press('3');
        e.press(Emulator.SOFT_LEFT);
        assertEquals(6, e.state());
        s.accept();
        DataInputStream m = s.expect(18);
        assertEquals("а", m.readUTF());
        assertEquals("д", m.readUTF());
        assertEquals("1.01", m.readUTF());
        // The class flag is the selected sprite plus one: 3 + 1 = 4.
        assertEquals(4, m.readByte());
        // The second argument is the map id, as ResourceDownloadTest's request for "m9" after
        // startGame("а", 9) shows.
        s.startGame("а", 1);
        e.until("unnamed.GameThread#hasGame", Boolean.TRUE, 0);
        assertEquals("а", e.get("unnamed.GameScreen#player.name"));
        assertEquals(new Integer(7), e.get("unnamed.GameScreen#player.playerId"));
        assertEquals("а", e.call("unnamed.Inventory", "readLoginName", new Class[0], new Object[0]));
        assertEquals("д", e.call("unnamed.Inventory", "readLoginPassword", new Class[0], new Object[0]));
    }
}
