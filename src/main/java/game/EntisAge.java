/*
 * Entry point of the MIDlet: it owns the single game thread and works out which server address to
 * connect to. startApp creates and starts the GameThread on its first call; later calls only clear
 * the engine's paused flag, which pauseApp sets. The static helpers read application properties
 * through the instance set in the constructor and cache them in static fields. resolveUrl uses the
 * fixed gameUrl property when shardUrl is "none"; otherwise it asks the shard server for an
 * address.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameException;
import unnamed.GameThread;
import unnamed.Network;

public class EntisAge extends MIDlet
{
    public static String version = "1.01";
    
    /**
     * Set by the constructor; every static helper below reads properties or ends the app through
     * it, so none may run before the MIDlet is constructed.
     */
    public static EntisAge instance;
    public GameThread engine;
    
    public EntisAge() {
        instance = this;
    }
    
    /**
     * The first start creates and starts the engine; a resume after pauseApp keeps the same thread
     * and only clears its paused flag.
     */
    public void startApp() throws MIDletStateChangeException {
        
        if (engine == null) {
            engine = new GameThread();
            engine.start();
        } else {
            engine.paused = false;
        }
    }
    
    public void pauseApp() {
        engine.paused = true;
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        engine = null;
    }
    
    /**
     * Disconnects the network first, then flags the game thread to exit, then tells the platform
     * the MIDlet is destroyed.
     */
    public static void quit() {
        Network.disconnect();
        GameThread.exiting = true;
        instance.notifyDestroyed();
    }
    
    private static String baseUrl = null;
    public static String getBaseUrl() {
        
        if (baseUrl == null) {
            baseUrl = instance.getAppProperty("baseUrl");
        }
        return baseUrl;
    }
    
    private static String gameUrl = null;
    /**
     * The shard property is read once and cached; when it equals "none", the cached gameUrl
     * property is returned and request is never sent.
     */
    public static String resolveUrl(String request) throws GameException {
        
        String url;
        if ((url = getShardUrl()).equals("none")) {
            if (gameUrl == null) {
                gameUrl = instance.getAppProperty("gameUrl");
            }
            url = gameUrl;
        } else {
            url = requestServerUrl(request);
        }
        return url;
    }
    
    private static String shardUrl = null;
    private static String getShardUrl() {
        if (shardUrl == null) {
            shardUrl = instance.getAppProperty("shardUrl");
        }
        return shardUrl;
    }
    
    private static String requestServerUrl(String request) throws GameException {
        
        String url = "";
        boolean retry = true;
        for (int i = 0; i < 2 && retry; i++) {
            retry = false;
            StreamConnection conn = null;
            DataOutputStream out = null;
            DataInputStream in = null;
            
            try {
                if ((conn = Network.openConnection(EntisAge.getShardUrl())) == null) {
                    return null;
                }
                out = conn.openDataOutputStream();
                in = conn.openDataInputStream();
                
                out.writeUTF(request);
                out.flush();
                
                url = "socket://" + in.readUTF();
                
                out.close();
                in.close();
                conn.close();
            } catch (IOException e) {
                retry = true;
                // The failed attempt's connection is closed before the retry opens another.
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                    if (conn != null) conn.close();
                } catch (IOException x) {
                }
            }
        }
        if (retry) {
            throw new GameException();
        }
        return url;
    }
}
