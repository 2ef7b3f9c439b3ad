package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, through its MIDlet class loader (the game
 * opens its resources through it), with the project's device file. One per test JVM: the game's
 * classes are reached by reflection from the loader that loaded them.
 */
final class Emulator {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26,
            CLEAR = -8, STAR = 42, POUND = 35;

    private final ClassLoader loader;

    private Emulator(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Starts the game with the app properties of the JAD plus the given "name: value" lines.
     */
    static Emulator start(String... properties) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-Name: test\nMIDlet-Vendor: test\nMIDlet-Version: 1.01\nMIDlet-1: test, , game.EntisAge\n");
        String[] defaults = { "shardUrl: none", "gameUrl: socket://127.0.0.1:1", "baseUrl: socket://127.0.0.1:1" };
        for (int i = 0; i < defaults.length; i++) {
            String name = defaults[i].substring(0, defaults[i].indexOf(':') + 1);
            for (int j = 0; j < properties.length; j++) {
                if (properties[j].startsWith(name)) {
                    defaults[i] = properties[j];
                }
            }
            out.write(defaults[i] + "\n");
        }
        out.close();
        Headless.main(new String[] { "--quiet", "--device", "emulator/device.xml", "--propertiesjad", jad.getPath(),
                "--appclasspath", "target/classes", "game.EntisAge" });
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Emulator e = new Emulator(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        while (e.get("engine") == null || e.get("engine.canvas") == null || e.get("engine.canvas.game") == null) {
            Thread.sleep(50);
        }
        return e;
    }

    /**
     * Starts the game and waits for the main menu, skipping the wait and the splash with the left
     * soft key and closing the first-start note.
     */
    static Emulator toMainMenu(String... properties) throws Exception {
        Emulator e = start(properties);
        e.until("unnamed.MenuScreen#splashEnd", new Long(-1), SOFT_LEFT);
        // The tick that ends the splash sets state 2 before it opens the note, so the state is
        // read once that tick is over: the note is up, or a later tick has begun in the menu.
        while (e.state() != 8 && !new Integer(2).equals(e.get("engine.menuScreen.prevState"))) {
            Thread.sleep(50);
        }
        if (e.state() == 8) {
            e.press(SOFT_RIGHT);
        }
        e.until("engine.menuScreen.state", new Integer(2), 0);
        return e;
    }

    /**
     * A path of fields, from a static field ("unnamed.GameScreen#player.name") or from the running
     * EntisAge instance ("engine.menuScreen.state"); a number picks an element ("...#units.0").
     */
    Object get(String path) throws Exception {
        if (path.indexOf('#') < 0) {
            path = "game.EntisAge#instance." + path;
        }
        int hash = path.indexOf('#');
        String[] parts = path.substring(hash + 1).split("\\.");
        Object o = field(loader.loadClass(path.substring(0, hash)), null, parts[0]);
        for (int i = 1; i < parts.length; i++) {
            o = field(o.getClass(), o, parts[i]);
        }
        return o;
    }

    private static Object field(Class c, Object o, String name) throws Exception {
        if (Character.isDigit(name.charAt(0))) {
            // an element of an array or a Vector, or the value under an Integer key of a Hashtable
            if (o instanceof Object[]) {
                return ((Object[]) o)[Integer.parseInt(name)];
            }
            return o instanceof java.util.Vector ? ((java.util.Vector) o).elementAt(Integer.parseInt(name))
                    : ((java.util.Hashtable) o).get(new Integer(name));
        }
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Calls a public static method of a game class.
     */
    Object call(String className, String method, Class[] types, Object[] args) throws Exception {
        Method m = loader.loadClass(className).getMethod(method, types);
        return m.invoke(null, args);
    }

    /**
     * From the main menu to the name entry, through settings when registering, then a one-letter
     * name ("а", key 2) and password ("д", key 3), and select: the login starts.
     */
    void login(boolean register) throws Exception {
        press(FIRE);
        if (!register) {
            press(DOWN);
        }
        press(FIRE);
        if (register) {
            press(FIRE);
        }
        press('2');
        press(DOWN);
        press('3');
        press(SOFT_LEFT);
    }

    /**
     * Registers through the server and waits for the world, with every hint marked as seen so none
     * covers the screen.
     */
    static Emulator inGame(FakeServer s, String... properties) throws Exception {
        String[] all = new String[properties.length + 1];
        System.arraycopy(properties, 0, all, 1, properties.length);
        all[0] = "gameUrl: " + s.url();
        Emulator e = toMainMenu(all);
        e.login(true);
        s.accept();
        s.expect(18);
        s.startGame("а", 1);
        e.until("unnamed.GameThread#hasGame", Boolean.TRUE, 0);
        boolean[] seen = (boolean[]) e.get("unnamed.GameScreen#player.unlockFlags");
        for (int i = 0; i < seen.length; i++) {
            seen[i] = true;
        }
        e.until("engine.gameScreen.ready", Boolean.TRUE, 0);
        Thread.sleep(300);
        if (((Integer) e.get("engine.gameScreen.stackDepth")).intValue() > 0) {
            e.press(SOFT_RIGHT);
        }
        return e;
    }

    /**
     * In the world with a mob (id 50, 40 health) next to the player, walks into it and answers the
     * battle's message 4 with the mob's stats: the battle is running.
     */
    static Emulator inBattle(FakeServer s) throws Exception {
        Emulator e = inGame(s);
        s.skill(22, 13, "Мощный удар", true);
        s.out.writeBoolean(true);
        s.skill(22, 32, "Двойник", true);
        s.out.writeBoolean(true);
        s.item(13, 13, "Боевое зелье", 7, 2, 25);
        s.out.writeBoolean(true);
        s.spawn(50, 1, 6, 8, "Крыса", 60, 0);
        e.until("engine.gameScreen.entities.50.name", "Крыса", 0);
        e.press(RIGHT);
        java.io.DataInputStream m = s.expect(4);
        m.readByte();
        if (m.readInt() != 50) {
            throw new AssertionError("message 4 names another mob");
        }
        s.stats(15, 50, new short[] { 40, 0, 6, 1500, 2, 0, 6, 6, 3, 0 });
        e.until("engine.battleScreen.ready", Boolean.TRUE, 0);
        return e;
    }

    /**
     * The battle's fighters (units 0 the player, 1 the enemy).
     */
    java.util.Vector units() throws Exception {
        return (java.util.Vector) get("unnamed.BattleScreen#units");
    }

    /**
     * The actor the game screen knows under an id, or null.
     */
    Object actor(int id) throws Exception {
        return ((java.util.Hashtable) get("engine.gameScreen.entities")).get(new Integer(id));
    }

    static void put(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * A field of an object reached by get.
     */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), o, name);
    }

    /**
     * Whether the game screen's top menu shows this text (its lines joined by spaces).
     */
    boolean shows(String text) throws Exception {
        int depth = ((Integer) get("engine.gameScreen.stackDepth")).intValue();
        Object top = ((Object[]) get("engine.gameScreen.screenStack"))[depth - 1];
        java.util.Vector lines = (java.util.Vector) of(top, "lines");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            all.append(' ').append(of(lines.elementAt(i), "text"));
        }
        return all.toString().indexOf(text) >= 0;
    }

    int state() throws Exception {
        return ((Integer) get("engine.menuScreen.state")).intValue();
    }

    /**
     * Presses and releases a key on the game canvas, then waits past the 300 ms repeat guard (600 ms
     * after a select key, which the game screen also guards) until the screen has taken a frame with
     * no key: only that frame ends the guard and frees ListMenu's lock for the next key.
     */
    void press(int keyCode) throws Exception {
        Object canvas = get("engine.canvas");
        canvas.getClass().getMethod("keyPressed", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(keyCode) });
        Thread.sleep(80);
        canvas.getClass().getMethod("keyReleased", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(keyCode) });
        Thread.sleep(keyCode == FIRE || keyCode == SOFT_LEFT || keyCode == STAR || keyCode == '5' ? 620 : 320);
        Integer none = new Integer(0);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object code = valueOf("engine.canvas.game.lastSoftKeys");
            if (!(code instanceof Integer) || none.equals(code) && none.equals(valueOf("engine.canvas.game.lastPressedKeys"))) {
                break;
            }
        }
    }

    private Object valueOf(String path) {
        try {
            return get(path);
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Waits up to 15 s for a value to differ from the one it has now.
     */
    void changes(String path) throws Exception {
        await(path, valueOf(path), false, 0);
    }

    /**
     * Waits up to 15 s for a value, pressing the key (0 for none) while waiting.
     */
    void until(String path, Object value, int keyCode) throws Exception {
        await(path, value, true, keyCode);
    }

    private void await(String path, Object value, boolean equal, int keyCode) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (Object now = valueOf(path); (value == null ? now == null : value.equals(now)) != equal; now = valueOf(path)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + now + (equal ? ", expected " : ", expected other than ") + value);
            }
            if (keyCode != 0) {
                press(keyCode);
            } else {
                Thread.sleep(50);
            }
        }
    }
}
