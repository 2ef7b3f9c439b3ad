package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * B5 loss: the player falls, the battle reports a loss (5, flag 0) and the map shows the player
 * dead until the respawn (30).
 */
public class BattleLossTest {
    @Test
    public void lossThenRespawn() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        Emulator.put(e.units().elementAt(0), "health", new Short((short) 1));
        assertEquals(0, s.expect(5).readByte());
        e.until("unnamed.GameScreen#player.state", new Byte((byte) 3), 0);
        assertNull(e.get("engine.battleScreen"));
        s.out.writeByte(30);
        s.out.writeShort(5);
        s.out.writeShort(8);
        s.out.flush();
        e.until("unnamed.GameScreen#player.state", new Byte((byte) 0), 0);
    }
}
