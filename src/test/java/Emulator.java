import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator set up as its Headless launcher does (memory record stores), the
 * MIDlet started once for the whole test run on the system class loader, and keys delivered to
 * the canvas as the host delivers them.
 */
final class Emulator {
    /**
     * Key codes as the emulated device sends them: 53 is the character '5', and the negative codes
     * are its game and soft keys.
     */
    static final int SELECT = 53, SOFT_RIGHT = -7, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    private static boolean ready;

    /** Sets up MIDP without starting the MIDlet. */
    static synchronized void midp() throws Exception {
        // Later calls return at once, because the MIDlet is started only once per test run.
        if (ready) {
            return;
        }
        Headless headless = new Headless();
        // Headless keeps its Common in a private field, reached here so the parameters can be set
        // before the MIDlet starts.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        // On the system class loader the tests see the same static fields, such as RaceCar and
        // PinballCanvas, that the MIDlet uses.
        args.add("--usesystemclassloader");
        args.add("PinballMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                // RaceCar.sound holds the canvas; canvas() reads it from there.
                return RaceCar.sound != null && PinballCanvas.screenGraphics != null;
            }
        }, 10000);
        ready = true;
    }

    static boolean gameRunning() {
        // The game thread is recognised by PinballCanvas.run on its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("PinballCanvas") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * MIDP with the MIDlet's canvas, current on the display, and no game thread beside the test:
     * the game thread is stopped at the sound question, where it holds nothing else.
     */
    @SuppressWarnings("deprecation")
    static synchronized void idle() throws Exception {
        midp();
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                // White at 37,63 is the sound question's selector. A game thread that has already
                // ended also ends the wait.
                return pixelOrZero(37, 63) == 0xFFFFFF || !gameRunning();
            }
        }, 20000);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().equals("PinballCanvas") && element.getMethodName().equals("run")) {
                    // Thread.stop is deprecated, hence the warning is suppressed. The break only
                    // leaves this thread's stack frames.
                    thread.stop();
                    thread.join(5000);
                    break;
                }
            }
        }
    }

    static int pixelOrZero(int x, int y) {
        try {
            return pixel(x, y);
        } catch (Exception e) {
            // Before the buffer exists this gives 0, so a wait for a colour keeps waiting.
            return 0;
        }
    }

    static PinballCanvas canvas() {
        return RaceCar.sound;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses as the game's once-a-frame poll can see it, which acts on a change of the keys: waits
     * until the poll has seen no key down for two frames (the key that left the last screen may
     * still count as down), holds the key until the poll has taken it (a soft key leaves the
     * pending keys once taken), then lets it go until the poll has taken that, up to a second each.
     */
    static void press(int keyCode) {
        // Waits at most 100 × 10 ms, one second.
        for (int i = 0; i < 100 && (PinballCanvas.keysDown | PinballCanvas.keysPrevious) != 0; i++) {
            sleep(10);
        }
        canvas().keyPressed(keyCode);
        sleep(120);
        // Waits while the poll has not shown the key down and it is still pending.
        for (int i = 0; i < 100 && PinballCanvas.keysDown == 0 && PinballCanvas.keysPending != 0; i++) {
            sleep(10);
        }
        release(keyCode);
    }

    /** Lets the key go until the game's poll has taken that, up to a second. */
    static void release(int keyCode) {
        canvas().keyReleased(keyCode);
        sleep(120);
        for (int i = 0; i < 100 && PinballCanvas.keysDown != 0; i++) {
            sleep(10);
        }
    }

    /** The colour of a pixel of the screen as last drawn. */
    static int pixel(int x, int y) throws Exception {
        // The screen is read from GameCanvas's private off-screen buffer.
        Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        int rgb[] = new int[1];
        ((Image) field.get(canvas())).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so results compare with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }
}
