import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Myth in MicroEmulator's Headless host, in this JVM and through the host's own
 * class loader, and reaches the running game by reflection.
 */
final class Host {
    static MIDlet midlet;
    static Canvas canvas;
    static Class<?> game;

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int SOFT_RIGHT = -7;

    /** Starts the host with the MIDlet once a JVM and waits for its canvas. */
    static void launch() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[] {"Myth"}));
        host.setDaemon(true);
        host.start();
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        game = midlet.getClass().getClassLoader().loadClass("MythGameCanvas");
    }

    /** Brings the game to its menu from wherever it stands. */
    static void menu() throws Exception {
        launch();
        until("the menu", () -> {
            int state = get("state");
            if (state == 3 || state == 7 || (state == 5 && get("mode") == 1)) {
                press(FIRE);
            } else if (state == 5) {
                press(SOFT_RIGHT);
            }
            return get("state") == 2 && get("stepCounter") == 1;
        });
    }

    /** Moves the menu marker to the item and picks it. */
    static void pick(int item) throws Exception {
        menu();
        until("menu item " + item, () -> {
            if (get("menuIndex") != item) {
                press(DOWN);
            }
            return get("menuIndex") == item;
        });
        press(FIRE);
    }

    /** Starts a new game and waits for level 1. */
    static void play() throws Exception {
        pick(0);
        until("level 1", () -> get("state") == 5);
    }

    /** From play, loads level n through the game's own level change, as if level n - 1 was left. */
    static void level(int n) {
        // The game loop passes over state 9, so nothing draws with levelIndex while it changes.
        set("state", 9);
        updates(2);
        set("levelIndex", n - 2);
        set("state", 6);
        until("level " + n, () -> get("state") == 5 && get("levelIndex") == n - 1);
    }

    /** Puts the player on the floor in the middle of a column. */
    static void standAt(int column) {
        set("playerX", column * 22 + 11);
    }

    /** Whether a thread still runs the game loop. */
    static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("MythGameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the MIDlet has told the host that it is destroyed. */
    static boolean destroyed() {
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object value(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int get(String name) {
        return ((Number) value(name)).intValue();
    }

    static void set(String name, int v) {
        try {
            field(name).setInt(canvas, v);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] level() {
        return (byte[]) value("level");
    }

    /** The level map's tile in the given column and row, as the game reads it. */
    static int tile(int column, int row) {
        return level()[column + row * get("levelWidth")];
    }

    static void setTile(int column, int row, int tile) {
        level()[column + row * get("levelWidth")] = (byte) tile;
    }

    /** A game action (Canvas.UP ...) or a raw key code (negative, or a digit key). */
    static int code(int key) {
        return key > 0 && key < 48 ? canvas.getKeyCode(key) : key;
    }

    static void key(String method, int key) {
        try {
            game.getMethod(method, int.class).invoke(canvas, code(key));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void hold(int key) {
        key("keyPressed", key);
    }

    static void release(int key) {
        key("keyReleased", key);
    }

    /** Presses a key, holds it while the game updates twice, and releases it. */
    static void press(int key) {
        hold(key);
        updates(2);
        release(key);
    }

    /** Waits for the game loop to run n more updates. */
    static void updates(int n) {
        int[] seen = {get("updateCounter"), 0};
        until(n + " updates", () -> {
            int now = get("updateCounter");
            if (now != seen[0]) {
                seen[0] = now;
                seen[1]++;
            }
            return seen[1] >= n;
        });
    }

    static void expect(String field, int value) {
        until(field + " " + value, () -> get(field) == value);
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
