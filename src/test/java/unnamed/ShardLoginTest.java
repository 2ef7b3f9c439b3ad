package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;

import org.junit.Test;

/**
 * N1 through a shard server: the name goes to shardUrl, whose "host:port" answer is the game
 * server that gets message 0. A lookup left without an answer is closed and tried again.
 */
public class ShardLoginTest {
    @Test
    public void shardAnswerIsTheGameServer() throws Exception {
        FakeServer shard = new FakeServer();
        FakeServer game = new FakeServer();
        Emulator e = Emulator.toMainMenu("shardUrl: " + shard.url());
        e.login(false);
        shard.accept();
        assertEquals("а", shard.in.readUTF());
        shard.socket.shutdownOutput();
        assertEquals(-1, shard.in.read());
        shard.accept();
        assertEquals("а", shard.in.readUTF());
        new DataOutputStream(shard.out).writeUTF("127.0.0.1:" + game.listener.getLocalPort());
        game.accept();
        assertEquals("а", game.expect(0).readUTF());
    }
}
