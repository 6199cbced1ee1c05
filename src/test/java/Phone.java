import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MainMidlet in the headless emulator, through its own MIDlet class loader, and
 * works it as a player would: keys go to the shown canvas, and what the game computed is read
 * from its public fields. Record stores live in memory for the life of the test JVM.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int NUM1 = '1';
    static final int POUND = '#';

    /** The game canvas of the MIDlet started last. */
    static Object game;

    private static boolean booted;

    private Phone() {
    }

    /** Starts the MIDlet (again, if one ran before) and waits for the main menu. */
    static void start() throws Exception {
        Object old = game;
        if (!booted) {
            booted = true;
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "128", "128",
                            "--appclasspath", "target/classes", "MainMidlet"});
                }
            }).start();
        } else {
            // A phone ends the game's thread with the MIDlet; the emulator cannot, so the loop is
            // told to stop, as its run method allows.
            old.getClass().getField("running").setBoolean(old, false);
            Thread.sleep(200);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet.getClass().getName().equals("MainMidlet")) {
                midlet.notifyDestroyed();
            }
            // the emulator shows its launcher once the MIDlet is gone
            waitFor(new Check() {
                public boolean holds() {
                    return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
                }
            }, 10000);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 20000;
        while (game == old || game == null || num("state") != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the main menu did not come up: " + MIDletBridge.getCurrentMIDlet() + " shows " + shown() + (game == null ? "" : " state " + num("state")) + " old " + (game == old));
            }
            Thread.sleep(50);
            Object shown = shown();
            if (shown != null && shown.getClass().getName().equals("GameCanvas")) {
                game = shown;
            }
        }
    }

    /** The Displayable the phone shows now. */
    static Object shown() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Display.getDisplay makes a display when the MIDlet has none yet, and the MIDlet's own
        // call could then lose the race: ask only once the MIDlet has made its display.
        if (midlet == null || MIDletBridge.getMIDletAccess(midlet) == null
                || MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object get(Object o, String name) throws Exception {
        Field field = o.getClass().getField(name);
        return field.get(o);
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    /** A numeric public field of the game canvas. */
    static int num(String name) throws Exception {
        return ((Number) get(game, name)).intValue();
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static Object call(Object o, String name) throws Exception {
        Method method = o.getClass().getMethod(name);
        return method.invoke(o);
    }

    static void press(Object canvas, int key) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    static void release(Object canvas, int key) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** One press of a key on the game canvas, held for a frame. */
    static void tap(int key) throws Exception {
        press(game, key);
        Thread.sleep(200);
        release(game, key);
        Thread.sleep(100);
    }

    /** Holds a key on the game canvas for about that many frames of 80 ms. */
    static void hold(int key, int frames) throws Exception {
        press(game, key);
        Thread.sleep(80L * frames);
        release(game, key);
        Thread.sleep(100);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, at most the given milliseconds; says whether it held. */
    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return check.holds();
    }

    /** Waits for the game's state to become the given one. */
    static boolean waitState(final int state, long millis) throws Exception {
        return waitFor(new Check() {
            public boolean holds() throws Exception {
                return num("state") == state;
            }
        }, millis);
    }

    /** What the canvas paints now, as 128 × 128 RGB pixels. */
    static int[] screen(Object canvas) throws Exception {
        Image image = Image.createImage(128, 128);
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    /** How many pixels from the given row down are near this RGB colour (text is smoothed). */
    static int count(int[] pixels, int rgb, int fromRow) {
        int n = 0;
        for (int i = fromRow * 128; i < pixels.length; i++) {
            if (Math.abs((pixels[i] >> 16 & 0xFF) - (rgb >> 16 & 0xFF)) < 0x40
                    && Math.abs((pixels[i] >> 8 & 0xFF) - (rgb >> 8 & 0xFF)) < 0x40
                    && Math.abs((pixels[i] & 0xFF) - (rgb & 0xFF)) < 0x40) {
                n++;
            }
        }
        return n;
    }

    /** 开始 from the main menu, then fire on the level intro: level 1 is being played. */
    static void newGame() throws Exception {
        tap(FIRE);
        if (!waitState(22, 10000)) {
            throw new AssertionError("no level intro");
        }
        tap(FIRE);
        waitState(3, 1000);
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return num(hero(), "status") == 50;
            }
        }, 3000);
    }

    /** Saves a level and score the way the game does: record 1 of "Save", a byte and an int. */
    static void save(int level, int score) throws Exception {
        RecordStore save = (RecordStore) get("saveStore");
        byte[] record = {(byte) level, (byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score};
        if (save.getNumRecords() == 0) {
            save.addRecord(record, 0, record.length);
        } else {
            save.setRecord(1, record, 0, record.length);
        }
    }

    /** Saves a level and score, restarts the MIDlet and plays from there with 继续. */
    static void continueAt(int level, int score) throws Exception {
        save(level, score);
        start();
        tap(DOWN);
        newGame();
    }

    static Object hero() throws Exception {
        return get("hero");
    }

    /** A numeric field of the hero. */
    static int hero(String field) throws Exception {
        return num(hero(), field);
    }

    /** The Nokia sound state of the game's music: 0 playing, 1 stopped. */
    static int music() throws Exception {
        return ((Integer) call(get("sound"), "getState")).intValue();
    }

    /** Holds left or right until the hero's x reaches the given x, or stops moving, or play ends. */
    static void walkTo(int x) throws Exception {
        int key = x > num(hero(), "x") ? RIGHT : LEFT;
        press(game, key);
        int last = Integer.MIN_VALUE;
        long still = System.currentTimeMillis();
        while (true) {
            Object hero = hero();
            if (hero == null || num("state") != 3 || (key == RIGHT ? num(hero, "x") >= x : num(hero, "x") <= x)) {
                break;
            }
            if (num(hero, "x") != last) {
                last = num(hero, "x");
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still > 1500) {
                break;
            }
            Thread.sleep(10);
        }
        release(game, key);
        Thread.sleep(100);
    }

    /** The first monster of that id (3 flying, 4 regular, -1 minion), or null. */
    static Object monster(int id) throws Exception {
        Vector actors = (Vector) get("currentActorList");
        for (int i = 0; i < actors.size(); i++) {
            if (num(actors.elementAt(i), "id") == id) {
                return actors.elementAt(i);
            }
        }
        return null;
    }
}
