package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * W7: new stats (15) show their gains, a level up (17) its notice; the status screen shows health,
 * experience to the next level, the stats and the free points.
 */
public class StatusTest {
    @Test
    public void statsLevelAndStatusScreen() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.stats(15, 7, new short[] { 120, 50, 15, 1000, 5, 10, 10, 10, 5, 0 });
        s.out.writeByte(17);
        s.out.writeByte(5);
        s.out.writeLong(100);
        s.out.writeByte(0);
        s.out.writeBoolean(false);
        s.out.flush();
        e.until("unnamed.GameScreen#player.level", new Byte((byte) 5), 0);
        assertTrue(e.shows("Сила +5"));
        assertTrue(e.shows("Уровень 5 получен!"));
        e.press(Emulator.SOFT_RIGHT);
        e.press(Emulator.SOFT_LEFT);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertTrue(e.shows("Здоровье: 120/120"));
        assertTrue(e.shows("До уровня: 10700"));
        assertTrue(e.shows("Сила: 15"));
        assertTrue(e.shows("Очки умений: 1/1"));
        assertEquals(new Short((short) 120), e.get("unnamed.GameScreen#player.attack"));
    }
}
