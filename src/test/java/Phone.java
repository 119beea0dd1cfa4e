import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless runner, loaded by the emulator's own
 * MIDlet class loader as on a phone, reaches the canvas's fields by reflection and presses its keys.
 */
public class Phone {
    /**
     * Key codes as the canvas receives them: negative for the game and soft keys, character codes
     * for *, # and 0.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35, ZERO = 48;

    public final MIDlet midlet;
    public final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // Read by name with getField, so gameCanvas must be a public field of the MIDlet.
        this.canvas = field(midlet, "gameCanvas");
    }

    /** Starts the MIDlet with the given extra emulator arguments and waits for its canvas. */
    public static Phone start(String... args) throws Exception {
        // The MIDlet running before, so that a previous test's MIDlet is not taken for the new
        // one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclasspath";
        all[args.length + 1] = "target/classes";
        // The extra arguments go first; the class path and the MIDlet class come last.
        all[args.length + 2] = "pzl";
        Headless.main(all);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // gameCanvas is null until the MIDlet has built it, so the wait goes on until then.
            if (m != null && m != before && field(m, "gameCanvas") != null) {
                return new Phone(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** A JAD that sets the MIDlet property cheat, for --propertiesjad. */
    public static String cheatJad() throws Exception {
        File jad = File.createTempFile("cheat", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // A JAD attribute, in the form "name: value".
        w.write("cheat: 1\n");
        w.close();
        return jad.getPath();
    }

    public static Object field(Object o, String name) throws Exception {
        // getField sees only public fields, so every canvas field read by name must be public.
        Field f = o.getClass().getField(name);
        return f.get(o);
    }

    public Object get(String name) throws Exception {
        return field(canvas, name);
    }

    public int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    public int counter(int player, int index) throws Exception {
        return ((int[][]) get("counters"))[player][index];
    }

    /** A four-byte big-endian value of the saved record, as the score tables hold them. */
    public int saved(int offset) throws Exception {
        byte[] save = (byte[]) get("saveData");
        // Example: bytes 00 00 27 10 read as 10000.
        return (save[offset] & 255) << 24 | (save[offset + 1] & 255) << 16 | (save[offset + 2] & 255) << 8 | save[offset + 3] & 255;
    }

    public boolean soundOn() throws Exception {
        return ((Boolean) field(get("audioPlayer"), "enabled")).booleanValue();
    }

    /** In play with the cheat property: # wins the stage, and fire goes on to the next one. */
    public void winStage() throws Exception {
        press(POUND);
        await("currentState", 80);
        until("the next stage", () -> {
            press(FIRE);
            return getInt("currentState") != 80;
        });
    }

    /** The highlighted row of a menu state. */
    public int row(int state) throws Exception {
        return ((int[]) get("menuRows"))[state];
    }

    /** Waits until the canvas has painted n more frames. */
    public void frames(int n) throws Exception {
        int start = getInt("frameCounter");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int now = getInt("frameCounter");
            // If the counter goes backwards, counting restarts from the new value rather than
            // waiting on a negative difference.
            if (now < start) {
                start = now;
            }
            // n frames are taken as 3 * n counts of frameCounter.
            if (now - start >= 3 * n) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the canvas stopped painting");
    }

    private void key(String method, int code) throws Exception {
        // The key methods are called on the test thread, not through the emulator's key queue.
        Method m = canvas.getClass().getMethod(method, new Class[] {int.class});
        m.invoke(canvas, new Object[] {Integer.valueOf(code)});
    }

    public void down(int code) throws Exception {
        key("keyPressed", code);
    }

    public void up(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Presses and releases a key, holding it for two painted frames. */
    public void press(int code) throws Exception {
        down(code);
        // The key is held for two frames so that a game tick sees it before it is released.
        frames(2);
        up(code);
        frames(2);
    }

    /** Waits, with a generous time-out, until the condition holds. */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the named int field holds the value. */
    public void await(final String name, final int value) throws Exception {
        until(name + " == " + value, () -> getInt(name) == value);
    }

    /** From the first screen: English, the audio prompt answered, then the title (state 0). */
    public void toTitle(boolean sound) throws Exception {
        await("currentState", 15);
        press(FIRE);
        await("currentState", 16);
        press(sound ? FIRE : SOFT_RIGHT);
        await("currentState", 0);
    }

    /** From the first screen to the main menu (state 1), its tile sweep finished. */
    public void toMainMenu(boolean sound) throws Exception {
        toTitle(sound);
        press(FIRE);
        await("currentState", 1);
        until("the menu sweep", () -> getInt("stateTimer") > 3);
    }

    /** Moves a menu of left/right rows to the row and selects it. */
    public void pick(int state, int row) throws Exception {
        // The row must be one the menu has; this loop has no time-out.
        while (row(state) != row) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the first screen into play (state 48) of the game chosen by main menu and game menu rows. */
    public void play(boolean sound, int mainRow, int gameRow) throws Exception {
        toMainMenu(sound);
        startGame(mainRow, gameRow);
    }

    /** From the main menu into play (state 48) of the game chosen by main menu and game menu rows. */
    public void startGame(int mainRow, int gameRow) throws Exception {
        pick(1, mainRow);
        // Main menu row 1 leads to state 2, the Game A menu; row 0 leads to state 4, the Game B
        // menu.
        int menu = mainRow == 1 ? 2 : 4;
        await("currentState", menu);
        pick(menu, gameRow);
        // Row 0, Versus CPU, first opens the level choice, menu + 1, where fire takes New game.
        if (gameRow == 0) {
            await("currentState", menu + 1);
            press(FIRE);
        }
        untilPlay();
    }

    /** Holds down until the stack tops out and the game ends (state 64). */
    public void topOut() throws Exception {
        down(DOWN);
        // With down held, each new piece drops at once until the stack reaches the top.
        await("currentState", 64);
        up(DOWN);
    }

    /** Waits for play (state 48) of a game being started, choosing the first difficulty. */
    public void untilPlay() throws Exception {
        await("currentScreen", 32);
        until("play", () -> {
            // In state 8, fire takes the first row.
            if (getInt("currentState") == 8) {
                press(FIRE);
            }
            return getInt("currentState") == 48;
        });
    }
}
