package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * B1: a mob that sees the player two tiles from its home comes to it, which sends message 4 and
 * opens the battle; the battle waits for the mob's stats (15) and announces the player's unit
 * (message 6, code 1). Walking into a mob is Emulator.inBattle.
 */
public class BattleStartTest {
    @Test
    public void mobContactStartsTheBattle() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(50, 1, 7, 8, "Крыса", 60, 0);
        e.until("engine.gameScreen.entities.50.pursuing", Boolean.TRUE, 0);
        java.io.DataInputStream m = s.expect(4);
        m.readByte();
        assertEquals(50, m.readInt());
        s.stats(15, 50, new short[] { 40, 0, 6, 1500, 2, 0, 6, 6, 3, 0 });
        e.until("engine.battleScreen.ready", Boolean.TRUE, 0);
        assertNotNull(e.get("engine.battleScreen"));
        assertEquals(new Byte((byte) 2), e.get("unnamed.GameScreen#player.state"));
        assertEquals(1, s.expect(6).readShort());
        assertEquals(2, e.units().size());
        assertEquals(new Short((short) 40), Emulator.of(e.units().elementAt(1), "health"));
    }
}
