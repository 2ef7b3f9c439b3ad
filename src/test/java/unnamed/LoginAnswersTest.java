package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * N2: refusals show their texts and go back to the name entry; 50 also clears the saved login; with
 * no server the no-connection message returns to the main menu.
 */
public class LoginAnswersTest {
    @Test
    public void refusalsAndNoServer() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.toMainMenu("gameUrl: " + s.url());
        e.call("unnamed.Inventory", "saveLogin", new Class[] { String.class, String.class }, new Object[] { "а", "д" });
        e.login(false);
        s.accept();
        s.expect(0);
        s.out.writeByte(1);
        // prevState 8: a menu tick has begun on the message, so showMessage (which clears the keys)
        // is over.
        e.until("engine.menuScreen.prevState", new Integer(8), 0);
        assertEquals("*Неверный пароль", ((String[]) e.get("engine.menuScreen.lines"))[0]);
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(4, e.state());
        e.press(Emulator.SOFT_LEFT);
        s.accept();
        s.expect(0);
        s.out.writeByte(50);
        e.until("engine.menuScreen.prevState", new Integer(8), 0);
        assertEquals("", e.call("unnamed.Inventory", "readLoginName", new Class[0], new Object[0]));
        e.press(Emulator.SOFT_RIGHT);
        s.close();
        e.press('2');
        e.press(Emulator.SOFT_LEFT);
        e.until("engine.menuScreen.prevState", new Integer(8), 0);
        assertEquals("*Нет связи с сервером", ((String[]) e.get("engine.menuScreen.lines"))[0]);
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(2, e.state());
    }
}
