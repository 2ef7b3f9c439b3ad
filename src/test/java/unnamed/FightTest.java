package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B2: fire strikes the enemy (damage shown as a floating number), the arrows move the player, and
 * the enemy's AI strikes back; a stronger damage over time replaces a weaker one.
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
        // A stronger damage over time of the same type replaces a weaker one on the enemy: 9 over 3
        // ticks after 5 (amounts are held negated; at most one tick of 1 s falls between).
        Object effects = e.get("engine.battleScreen.effects");
        Class f = effects.getClass().getClassLoader().loadClass("unnamed.Fighter");
        java.lang.reflect.Method stack = effects.getClass().getDeclaredMethod("stackEffect",
                new Class[] { byte.class, int.class, int.class, int.class, f, f, f, boolean.class });
        stack.setAccessible(true);
        stack.invoke(effects, new Object[] { new Byte((byte) 19), new Integer(0), new Integer(20), new Integer(3 << 8 | 5), player, enemy, enemy, Boolean.TRUE });
        Object dot = stack.invoke(effects, new Object[] { new Byte((byte) 19), new Integer(0), new Integer(20), new Integer(3 << 8 | 9), player, enemy, enemy, Boolean.TRUE });
        assertTrue(((Integer) Emulator.of(dot, "value")).intValue() <= -6);
    }
}
