import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless runner, loaded by the emulator's own
 * MIDlet class loader as on a phone, and reaches the canvas by reflection.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;
    public final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = field(midlet, "gameCanvas");
    }

    /** Starts the MIDlet with the given extra emulator arguments and waits for its canvas. */
    public static Phone start(String... args) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclasspath";
        all[args.length + 1] = "target/classes";
        String[] full = new String[all.length + 1];
        System.arraycopy(all, 0, full, 0, all.length);
        full[all.length] = "pzl";
        Headless.main(full);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && field(m, "gameCanvas") != null) {
                return new Phone(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        return f.get(o);
    }

    public Object get(String name) throws Exception {
        return field(canvas, name);
    }

    public int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        canvas.getClass().getField(name).set(canvas, value);
    }

    /** Waits until the canvas has painted n more frames. */
    public void frames(int n) throws Exception {
        int start = getInt("frameCounter");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int now = getInt("frameCounter");
            if (now < start) {
                start = now;
            }
            if (now - start >= 3 * n) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the canvas stopped painting");
    }

    private void key(String method, int code) throws Exception {
        Method m = canvas.getClass().getMethod(method, new Class[] {int.class});
        m.invoke(canvas, new Object[] {Integer.valueOf(code)});
    }

    /** Presses and releases a key, holding it for two painted frames. */
    public void press(int code) throws Exception {
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        frames(2);
    }

    /** Waits, with a generous time-out, until the named int field holds the value. */
    public void await(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (getInt(name) == value) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(name + " never became " + value + ", it is " + getInt(name));
    }
}
