package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * B1: walking into a mob sends message 4 and opens the battle, which waits for the mob's stats (15)
 * and announces the player's unit (message 6, code 1).
 */
public class BattleStartTest {
    @Test
    public void mobContactStartsTheBattle() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        assertNotNull(e.get("engine.loadingScreen"));
        assertEquals(new Byte((byte) 2), e.get("unnamed.GameScreen#player.state"));
        assertEquals(1, s.expect(6).readShort());
        assertEquals(2, e.units().size());
        assertEquals(new Short((short) 40), Emulator.of(e.units().elementAt(1), "health"));
    }
}
