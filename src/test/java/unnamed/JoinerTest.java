/*
 * Runs a battle join through a fake server. The test writes event 10 field by field to add a third
 * unit, reads the client's reply and checks the unit list. It then relays an action from the same
 * sender and waits until the new unit's idle flag turns false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * B6: another player's unit relayed as event 10 (code 1) joins the battle, which answers with its
 * own unit; that player's relayed action (code 3) is queued on the joiner's unit.
 */
public class JoinerTest {
    @Test
    public void joinerAddedAndItsActionQueued() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        // Reads off a message 6 that is pending before the join is written, so the later expect(6)
        // gets the reply to this join.
        s.expect(6);
        s.out.writeByte(10);
        s.out.writeInt(8);
        // Code 1 selects the unit layout.
        s.out.writeShort(1);
        s.out.writeInt(8);
        s.out.writeUTF("Лиса");
        // Ten stat shorts, the same count as BattlePayload.stats in ProtocolTest.
        short[] stats = { 90, 40, 8, 1200, 3, 5, 8, 8, 4, 0 };
        for (int i = 0; i < stats.length; i++) {
            s.out.writeShort(stats[i]);
        }
        s.out.writeShort(40);
        s.out.writeShort(90);
        s.out.writeShort(40);
        s.out.writeShort(-1);
        s.out.writeInt(0);
        s.out.writeInt(0);
        s.out.writeByte(2);
        s.out.writeShort(400);
        s.out.writeShort(171);
        s.out.writeShort(29);
        s.out.write(new byte[5]);
        s.out.flush();
        // The reply's first short is the join code, 1.
        assertEquals(1, s.expect(6).readShort());
        assertEquals(3, e.units().size());
        // Two units existed before the join, so the joiner sits at index 2.
        Object joiner = e.units().elementAt(2);
        assertEquals("Лиса", Emulator.of(joiner, "name"));
        assertEquals(Boolean.TRUE, Emulator.of(joiner, "idle"));
        s.out.writeByte(10);
        s.out.writeInt(8);
        // Code 3 is the action layout. It reaches the joiner because it carries the same sender,
        // 8, as the join.
        s.out.writeShort(3);
        s.out.writeInt(-4);
        s.out.writeShort(5);
        s.out.flush();
        e.until("unnamed.BattleScreen#units.2.idle", Boolean.FALSE, 0);
    }
}
