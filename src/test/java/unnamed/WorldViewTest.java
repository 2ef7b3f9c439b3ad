/*
 * Feeds one actor event after another to a client in the game and waits on each effect through the
 * entity map. The fox and rat objects are fetched once and checked again later, so a respawn must
 * reuse the same object and not replace it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * W1: actors are spawned, moved, linked into a fight, released, hidden, revived on their home tile
 * and removed by events.
 */
public class WorldViewTest {
    @Test
    public void eventsDriveTheActors() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inGame(s);
        s.spawn(20, 0, 8, 8, "Лиса", 29, 0);
        s.out.writeByte(4);
        s.out.writeInt(20);
        // Event 4 moves actor 20 to column 9, row 8.
        s.out.writeShort(9);
        s.out.writeShort(8);
        s.out.writeByte(27);
        s.out.writeInt(20);
        // The high byte of 0x3c50 is 0x3c, which is 60, the value slot holds afterward.
        s.out.writeShort(0x3c50);
        s.out.writeByte(23);
        s.out.writeInt(20);
        // Event 23 sets status 1.
        s.out.writeByte(1);
        s.out.flush();
        e.until("engine.gameScreen.entities.20.position.col", new Short((short) 9), 0);
        e.until("engine.gameScreen.entities.20.status", new Byte((byte) 1), 0);
        Object fox = e.actor(20);
        assertEquals(new Byte((byte) 60), Emulator.of(fox, "slot"));
        s.spawn(21, 1, 12, 8, "Крыса", 60, 0);
        s.out.writeByte(8);
        s.out.writeInt(20);
        // 5L << 32 puts 5 in the upper int and 0 in the lower one, and 5 becomes the groupId.
        // Giving both actors the same value links them.
        s.out.writeLong(5L << 32);
        s.out.writeByte(8);
        s.out.writeInt(21);
        s.out.writeLong(5L << 32);
        s.out.flush();
        e.until("engine.gameScreen.entities.21.groupId", new Integer(5), 0);
        Object rat = e.actor(21);
        assertEquals(fox, ((java.util.Vector) Emulator.of(rat, "targets")).elementAt(0));
        assertEquals(rat, Emulator.of(fox, "target"));
        // Event 9 releases actor 20, which returns to state 0.
        s.out.writeByte(9);
        s.out.writeInt(20);
        // Event 7 hides actor 21: state 3, invisible.
        s.out.writeByte(7);
        s.out.writeInt(21);
        s.out.flush();
        e.until("engine.gameScreen.entities.21.state", new Byte((byte) 3), 0);
        assertEquals(new Byte((byte) 0), Emulator.of(fox, "state"));
        assertFalse(((Boolean) Emulator.of(rat, "visible")).booleanValue());
        // Spawning id 21 again revives the same rat object on its home tile, column 12. That is
        // why the old reference sees the new position and visibility.
        s.spawn(21, 1, 12, 8, "Крыса", 60, 0);
        e.until("engine.gameScreen.entities.21.state", new Byte((byte) 0), 0);
        assertEquals(new Short((short) 12), Emulator.of(Emulator.of(rat, "position"), "col"));
        assertEquals(Boolean.TRUE, Emulator.of(rat, "visible"));
        // Event 33 removes actor 21 and event 5 removes actor 20.
        s.out.writeByte(33);
        s.out.writeInt(21);
        s.out.writeByte(5);
        s.out.writeInt(20);
        s.out.flush();
        e.changes("engine.gameScreen.entities.20");
        assertNull(e.actor(20));
        assertNull(e.actor(21));
    }
}
