/*
 * Plays the server for one test: it listens on a local port the system picks, takes one game
 * connection in accept, and then serves two streams. Incoming messages are parsed field by field
 * through a per-type layout string, and expect skips whole messages until the wanted type turns
 * up. The writer helpers put event bytes on out. startGame, stats, spawn and quest flush, while
 * item and skill do not, so their bytes stay buffered until the caller flushes or a later flushing
 * call sends them. The game must be given url before it connects, and accept must run before
 * expect or any write.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One client connection on a free local port: reads what the client sends and writes raw event
 * bytes, in the layouts Message.write and GameEvent.read use.
 */
final class FakeServer {
    final ServerSocket listener;
    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    FakeServer() throws IOException {
        // Port 0 lets the system choose any free port, and url reads back the one it chose.
        listener = new ServerSocket(0);
    }

    String url() {
        return "socket://127.0.0.1:" + listener.getLocalPort();
    }

    void accept() throws IOException {
        // Without this timeout, a game that never connects would hang the test. With it, accept
        // throws after 15 s.
        listener.setSoTimeout(15000);
        socket = listener.accept();
        // This read timeout makes expect fail after 15 s instead of blocking forever when the
        // wanted message never comes.
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Reads messages until one of the given type, returning its fields as a stream.
     */
    DataInputStream expect(int type) throws IOException {
        // A message of another type is still read to its end, so the stream stays aligned on the
        // next type byte. A type missing from layout counts as having no fields.
        while (true) {
            int t = in.readByte();
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            DataOutputStream copy = new DataOutputStream(fields);
            // The letters mean: u is a UTF string, b a byte, s a short, i an int, d a blob with an
            // unsigned-short length, and p a payload.
            String layout = layout(t);
            for (int i = 0; i < layout.length(); i++) {
                switch (layout.charAt(i)) {
                    case 'u': copy.writeUTF(in.readUTF()); break;
                    case 'b': copy.writeByte(in.readByte()); break;
                    case 's': copy.writeShort(in.readShort()); break;
                    case 'i': copy.writeInt(in.readInt()); break;
                    // Only the blob's bytes are copied, not its length, so the returned stream
                    // starts at the blob's first byte. EquipmentTest and HintsTest skip into it by
                    // raw offsets.
                    case 'd': byte[] d = new byte[in.readUnsignedShort()]; in.readFully(d); copy.write(d); break;
                    case 'p': payload(copy); break;
                }
            }
            // The fields come back re-encoded in the same order. For type 4 ("biss"), a caller
            // reads readByte, then readInt, then two readShort.
            if (t == type) {
                return new DataInputStream(new java.io.ByteArrayInputStream(fields.toByteArray()));
            }
        }
    }

    /**
     * The low byte of the code picks the shape. For 1 it reads an int, a UTF string and 48 raw
     * bytes. For 2 nothing follows. Any other value gives an int and a short. For example, code
     * 0x0101 has low byte 1 and takes the first shape.
     */
    private void payload(DataOutputStream copy) throws IOException {
        short code = in.readShort();
        copy.writeShort(code);
        if ((code & 0xFF) == 1) {
            copy.writeInt(in.readInt());
            copy.writeUTF(in.readUTF());
            byte[] rest = new byte[48];
            in.readFully(rest);
            copy.write(rest);
        } else if ((code & 0xFF) != 2) {
            copy.writeInt(in.readInt());
            copy.writeShort(in.readShort());
        }
    }

    private static String layout(int type) {
        switch (type) {
            case 0: return "uuuu";
            case 18: return "uuubu";
            case 2: return "ss";
            case 4: return "biss";
            case 5: return "bbb";
            case 6: return "p";
            case 7: return "u";
            case 8: return "uu";
            case 9: return "i";
            case 10: case 11: return "iib";
            case 12: return "iu";
            case 13: case 14: return "i";
            case 15: return "bb";
            case 16: return "ii";
            case 17: return "d";
            case 20: return "bi";
            case 23: return "bb";
            default: return "";
        }
    }

    /**
     * The start event (6) for player 7 on a map at tile (5, 8), then its stats (15).
     */
    void startGame(String name, int map) throws IOException {
        out.writeByte(6);
        out.writeInt(7);
        out.writeUTF(name);
        out.writeInt(map);
        out.writeUTF("Деревня");
        out.writeShort(11);
        out.writeByte(1);
        // The player stands at tile (5, 8), which is why tests spawn actors at (6, 8): RIGHT then
        // walks into them.
        out.writeShort(5);
        out.writeShort(8);
        out.writeInt(0);
        out.writeLong(0);
        out.writeByte(100);
        out.writeByte(100);
        // The first stat, 100, is the value FightTest reads as the player's starting health.
        stats(15, 7, new short[] { 100, 50, 10, 1000, 5, 10, 10, 10, 5, 0 });
    }

    /**
     * Stats event: 15 for an entity, 39 for the mirror (no id).
     */
    void stats(int event, int id, short[] stats) throws IOException {
        out.writeByte(event);
        // Only event 15 carries an id. Event 39 goes straight to the ten shorts.
        if (event == 15) {
            out.writeInt(id);
        }
        for (int i = 0; i < stats.length; i++) {
            out.writeShort(stats[i]);
        }
        out.flush();
    }

    /**
     * Event 3: kind 1 is a mob (sight 3, chase 4, role 0, speed 2), any other an actor with flags.
     */
    void spawn(int id, int kind, int x, int y, String name, int type, int flags) throws IOException {
        out.writeByte(3);
        out.writeInt(id);
        out.writeByte(kind);
        out.writeShort(x);
        out.writeShort(y);
        out.writeUTF(name);
        out.writeLong(-1);
        out.writeShort(type);
        out.writeByte(1);
        // The two kinds differ in length: a mob takes one packed int, while any other kind takes
        // an int, a short and an int.
        if (kind == 1) {
            out.writeInt(0x03040002);
        } else {
            out.writeInt(flags);
            out.writeShort(0x6464);
            out.writeInt(0);
        }
        out.flush();
    }

    /**
     * An item record whose only stat is stat 0.
     */
    void item(int event, int id, String name, int itemType, int count, int stat0) throws IOException {
        // This overload spreads stat0 into the ten-slot array, leaving the other nine stats zero.
        item(event, id, name, itemType, count, new short[] { (short) stat0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
    }

    /**
     * An item record (Item.readItem) after the event type, with its ten stats: no extra unless it
     * is a book (type 4), which teaches effect 8.
     */
    void item(int event, int id, String name, int itemType, int count, short[] stats) throws IOException {
        out.writeByte(event);
        out.writeInt(id);
        out.writeUTF(name);
        for (int i = 0; i < 10; i++) {
            out.writeShort(stats[i]);
        }
        // The boolean tells the reader whether the book block follows, so the flag and the block
        // must agree.
        out.writeBoolean(itemType == 4);
        if (itemType == 4) {
            out.writeShort(-1);
            out.writeByte(0);
            out.writeUTF("");
            out.writeShort(8);
            out.writeByte(1);
            out.writeByte(0);
            out.writeUTF("Книга");
        }
        out.writeByte(itemType);
        out.writeByte(0);
        out.writeInt(30);
        out.writeByte(count);
    }

    /**
     * A skill record (SkillRecord.read) after the event type, effect id = code - 11.
     */
    void skill(int event, int code, String name, boolean active) throws IOException {
        out.writeByte(event);
        // code - 11 is written twice, as a short and later as a byte. For code 13 both are 2, and
        // for 32 both are 21.
        out.writeShort(code - 11);
        out.writeUTF(name);
        out.writeUTF("Урон ~1");
        out.writeByte(1);
        out.writeBoolean(active);
        out.writeBoolean(true);
        out.writeByte(code - 11);
        out.writeByte(20);
        out.writeShort(50);
        out.writeShort(10);
        out.writeShort(20);
        out.writeShort(5);
        out.writeShort(0);
        out.writeByte(10);
        out.writeByte(20);
    }

    /**
     * Event 24: quest "Весть" with its progress and goal, for no NPC type.
     */
    void quest(int id, int progress, int goal, boolean silent) throws IOException {
        out.writeByte(24);
        out.writeInt(id);
        out.writeUTF("Весть");
        out.writeUTF("Староста: отнеси весть.");
        out.writeUTF("Весть");
        out.writeInt(progress);
        out.writeInt(goal);
        out.writeInt(-1);
        out.writeBoolean(silent);
        out.flush();
    }

    /**
     * If the game is connected, closing its socket breaks the link in the middle of play, which
     * ConnectionDropTest uses. The listener is closed too, so no new connection is accepted.
     */
    void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        listener.close();
    }
}
