import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet in MicroEmulator without a display, as a phone would, and lets a test
 * press keys and read the game's fields through the MIDlet's own class loader.
 */
public class Emu {

    public static Object midlet;

    /** Starts the jar's MIDlet and waits for the title screen. */
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclasspath", System.getProperty("jar"), "iApp"});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitState(101, 10000);
    }

    /** Starts the MIDlet and a new game from the start menu, up to play on the first scene. */
    public static void newGame() throws Exception {
        start();
        keys(-6, -6);
        waitState(11, 5000);
        confirmUntilIdle();
    }

    public static Object screen() throws Exception {
        return getStatic("iApp", "screen");
    }

    /** Once the game is idle, puts the player on a tile with its own placePlayer, which scrolls the camera. */
    public static void placePlayer(int tileX, int tileY) throws Exception {
        confirmUntilIdle();
        call(screen(), "placePlayer", tileX, tileY);
    }

    /**
     * Presses and releases a key, as the host does, and returns once the game has handled both;
     * the key codes are the device's. A serial call runs after the events queued before it.
     */
    public static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        final CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        // A MIDlet that has ended handles no more events, so its key counts as handled.
        long end = System.currentTimeMillis() + 30000;
        while (!handled.await(20, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + code + " was not handled");
            }
        }
    }

    /** Waits until the game's exit has run to its end, which clears iApp.instance. */
    public static void waitExit() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getStatic("iApp", "instance") == null;
            }
        }, 5000);
    }

    /** Pages dialogs and announcements with the confirm key until the script and message are done. */
    public static void confirmUntilIdle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != 11 || num("scriptPhase") != 5 || (Boolean) get("messageVisible")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("script did not end; state " + state());
            }
            if (state() == 12 || state() == 14) {
                key('5');
            }
            Thread.sleep(50);
        }
    }

    /** The wrapped lines of a shown text (messageLines, announceLines, dialogLines) as one string. */
    public static String lines(String field) throws Exception {
        return String.join("", (String[]) get(field));
    }

    public static Object player() throws Exception {
        return getStatic("GameScreen", "player");
    }

    public static int num(Object value) {
        return ((Number) value).intValue();
    }

    /** An int field of the screen, or of the player when the name starts with "player.". */
    public static int num(String field) throws Exception {
        if (field.startsWith("player.")) {
            return num(read(player(), field.substring(7)));
        }
        return num(get(field));
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    public static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A field of the screen (or of iApp, or a static one), read through the MIDlet's loader. */
    public static Object get(String field) throws Exception {
        Object screen = getStatic("iApp", "screen");
        return read(screen, field);
    }

    public static Object getStatic(String cls, String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object read(Object obj, String field) throws Exception {
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    public static void set(Object obj, String field, Object value) throws Exception {
        Field f = obj.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(obj, value);
    }

    public static void setStatic(String cls, String field, Object value) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Class cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** Calls the named method of the MIDlet-side object, or of the class named by a String. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static int state() throws Exception {
        return ((Byte) getStatic("GameScreen", "gameState")).intValue();
    }

    public static void waitState(final int state, long millis) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state;
            }
        }, millis);
    }

    public static void waitFor(Callable<Boolean> cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
