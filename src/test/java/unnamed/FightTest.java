package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B2: fire strikes the enemy (damage shown as a floating number), the arrows move the player, and
 * the enemy's AI strikes back.
 */
public class FightTest {
    @Test
    public void strikeMoveAndBeHit() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        Object player = e.units().elementAt(0), enemy = e.units().elementAt(1);
        assertTrue(((Short) Emulator.of(player, "health")).shortValue() == 100);
        short x = ((Short) Emulator.of(Emulator.of(player, "position"), "col")).shortValue();
        e.press(Emulator.LEFT);
        assertTrue(((Short) Emulator.of(Emulator.of(player, "position"), "col")).shortValue() < x);
        long end = System.currentTimeMillis() + 15000;
        while (((Short) Emulator.of(enemy, "health")).shortValue() == 40 && System.currentTimeMillis() < end) {
            e.press(Emulator.RIGHT);
            e.press(Emulator.FIRE);
        }
        assertTrue(((Short) Emulator.of(enemy, "health")).shortValue() < 40);
        end = System.currentTimeMillis() + 15000;
        while (((Short) Emulator.of(player, "health")).shortValue() == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(((Short) Emulator.of(player, "health")).shortValue() < 100);
    }
}
