package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * B3: a skill cast from the menu costs energy; a digit pressed in the menu binds the mirror skill,
 * and the digit casts it: a mirror joins (message 20) and takes its stats from event 39.
 */
public class BattleSkillsTest {
    @Test
    public void castFromMenuAndDigit() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        Object player = e.units().elementAt(0);
        e.press(Emulator.SOFT_LEFT);
        e.press(Emulator.FIRE);
        e.until("unnamed.BattleScreen#units.0.energy", new Short((short) 40), 0);
        e.press(Emulator.SOFT_LEFT);
        e.press(Emulator.DOWN);
        e.press('1');
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(32, ((short[]) e.get("unnamed.GameScreen#player.quickSlots"))[1]);
        // A strike that lands in the mirror's wind-up cancels it, so the digit follows a rat's strike.
        e.changes("unnamed.BattleScreen#units.0.health");
        e.press('1');
        DataInputStream m = s.expect(20);
        assertEquals(21, m.readByte());
        assertEquals(100, m.readInt());
        assertEquals(3, e.units().size());
        assertEquals(new Short((short) 30), Emulator.of(player, "energy"));
        s.stats(39, 0, new short[] { 30, 0, 5, 1500, 2, 0, 5, 5, 5, 0 });
        e.until("unnamed.BattleScreen#units.2.health", new Short((short) 30), 0);
    }
}
