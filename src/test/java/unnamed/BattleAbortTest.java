package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * B5 abort: event 36 ends a running battle at once; back on the map the player is free.
 */
public class BattleAbortTest {
    @Test
    public void abortReturnsToTheMap() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        s.out.writeByte(36);
        s.out.flush();
        e.until("unnamed.GameScreen#player.state", new Byte((byte) 0), 0);
        assertNull(e.get("engine.battleScreen"));
    }
}
