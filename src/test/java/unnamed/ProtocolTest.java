/*
 * Checks the wire format with in-memory streams. roundTrip writes a payload inside a type-6
 * message and reads it back, and it fails unless the read consumes exactly the bytes written. The
 * remaining tests call the static readers and lookup tables directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The wire format's rules: the battle payload reads back as written for each of its three layouts,
 * an unknown event type ends the stream, the stat rows skip the attack delay, and the monster table
 * gives the skills its roles cast and no passives.
 */
public class ProtocolTest {
    /**
     * Catches a field that is written but not read (or the reverse), because the stream must end
     * exactly where BattlePayload.read stops.
     */
    private static BattlePayload roundTrip(BattlePayload m) throws IOException {
        Message out = new Message((byte) 6);
        out.payload = m;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Message.write(new DataOutputStream(bytes), out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The type byte comes first and is read here, not by BattlePayload.read.
        assertEquals(6, in.readByte());
        BattlePayload back = BattlePayload.read(in);
        assertEquals(-1, in.read());
        return back;
    }

    @Test
    public void payloadLayouts() throws IOException {
        BattlePayload unit = new BattlePayload();
        unit.code = 1;
        unit.sender = -9;
        unit.stats = new short[] { 90, 40, 8, 1200, 3, 5, 8, 8, 4, 7 };
        unit.offset = 171;
        unit.chargeLevel = 3;
        BattlePayload back = roundTrip(unit);
        assertEquals(-9, back.sender);
        // unitName was never set, yet it reads back as "".
        assertEquals("", back.unitName);
        assertEquals(7, back.stats[9]);
        assertEquals(171, back.offset);
        assertEquals(3, back.chargeLevel);
        BattlePayload action = new BattlePayload();
        // Bits 0x180 sit above code 3. The read keeps the full value 0x183 and still uses the
        // action layout, which is why the argument comes back.
        action.code = 3 | 0x180;
        action.sender = -4;
        action.argument = 549;
        back = roundTrip(action);
        assertEquals(0x183, back.code);
        assertEquals(549, back.argument);
        BattlePayload end = new BattlePayload();
        end.code = 2;
        end.sender = 5;
        // The end layout carries no sender: 5 goes in and 0 comes out.
        assertEquals(0, roundTrip(end).sender);
    }

    @Test
    public void unknownEventEndsTheStream() {
        try {
            // A single byte 99 with nothing after it must raise IOException rather than be
            // skipped.
            GameEvent.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 99 })));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void statRowsAndMonsterSkills() {
        // Rows 2, 3 and 8 map to indexes 2, 4 and 9. Every row from 3 up shifts by one past index
        // 3.
        assertEquals(2, GameEvent.statIndex(2));
        assertEquals(4, GameEvent.statIndex(3));
        assertEquals(9, GameEvent.statIndex(8));
        // (26, 3) has no entry, while (13, 3) and (48, 5) give amounts 16 and 20.
        assertNull(GameEvent.skillFor((short) 26, (byte) 3));
        assertEquals(16, GameEvent.skillFor((short) 13, (byte) 3).amount);
        assertEquals(20, GameEvent.skillFor((short) 48, (byte) 5).amount);
    }
}
