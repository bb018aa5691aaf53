package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Starts game.Main once per test JVM in MicroEmulator's headless host, with the game's classes
 * on the system class loader so the tests see the same statics, and drives it through the
 * canvas's own key handlers. Each test class runs in a JVM of its own (see pom.xml).
 */
public abstract class GameHarness {
    static MoonStationCanvas canvas;
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void boot() throws Exception {
        // Later test classes in the same JVM reuse the running game.
        if (canvas != null) {
            return;
        }
        // The host normally answers this property through its own class loader.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        // With the system class loader, MoonStationCanvas statics here are the ones the game
        // itself uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "game.Main"});
        Field field = Main.class.getDeclaredField("canvas");
        field.setAccessible(true);
        canvas = (MoonStationCanvas) field.get(null);
        // Set after boot, this frame time holds for every test in the JVM.
        MoonStationCanvas.FRAME_MS = 10L;
        await("the main menu", () -> inLoop("runMainMenu"));
    }

    static void await(String what, Condition condition) throws Exception {
        // Every wait gives up after 20 s, polling every 5 ms, and the failure message names what
        // it waited for.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** True while the game thread is inside the canvas method of that name. */
    static boolean inLoop(String method) {
        // The game thread is the first thread with MoonStationCanvas.run on its stack. Only method
        // names in that stack are matched, not their class.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                if (element.getClassName().equals("game.MoonStationCanvas") && element.getMethodName().equals("run")) {
                    for (StackTraceElement e : entry.getValue()) {
                        if (e.getMethodName().equals(method)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /** Calls a canvas method by name, private or not; static ones take a null target. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first method of that name is called; overloads are not told apart. The game's own
        // exception is unwrapped so tests can expect it.
        for (java.lang.reflect.Method m : MoonStationCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** While the game thread waits in the menu: load a map as runLevels does. */
    static void loadMap(int n) throws Exception {
        // resetLevel must run before loadLevel, in the same order runLevels uses.
        call(null, "resetLevel");
        call(canvas, "loadLevel", "/ms/Data/Map/" + n);
    }

    /** Puts the player on the ground at x, with the camera on it. */
    static void place(int x) {
        MoonStationCanvas.player.setX(x);
        // updateBounds moves the hit box with the new position. Zero invulnerability lets the next
        // hit land at once.
        MoonStationCanvas.player.setY(MoonStationCanvas.getCellAt(x));
        MoonStationCanvas.player.updateBounds();
        MoonStationCanvas.cameraLeft = x;
        ((PlayerActor) MoonStationCanvas.player).invulnerableTicks = 0;
    }

    /** One frame of runGame's world update, without input. */
    static void step() throws Exception {
        // Same order as runGame: tiles, movers, actors, then triggers.
        call(null, "updateTiles");
        call(null, "updateMovers");
        call(null, "updateActors");
        call(canvas, "updateTriggers");
    }

    static Sprite[] actors() throws Exception {
        return (Sprite[]) read("actorArray");
    }

    static Object read(String field) throws Exception {
        Field f = MoonStationCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A tap: the menus read the key code at their next frame. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // The game sets lastKeyCode to -666 once it has read a key. Waiting for it keeps fast taps
        // from being lost.
        await("the key to be read", () -> ((Integer) read("lastKeyCode")).intValue() == -666);
    }

    /** Holds a key down for ms milliseconds of game frames. */
    static void hold(int key, long ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
    }

    static void selectMenu(int item) throws Exception {
        // There are five menu items, so five presses of key 8 are enough to reach any of them.
        for (int i = 0; i < 5 && ((Byte) read("menuSelection")).byteValue() != item; i++) {
            press(KEY_8);
        }
        assertEquals("key 8 moves the selection down", item, ((Byte) read("menuSelection")).byteValue());
        press(KEY_5);
    }

    /** From the menu: START, skip the title, and play the hub. */
    static void startGame() throws Exception {
        selectMenu(0);
        await("the hub", () -> inLoop("runGame"));
        await("the player", () -> MoonStationCanvas.player != null && MoonStationCanvas.player.action == 1);
    }

    /** In the hub: stand in front of the door of a stage and enter it. */
    static void enterStage(int stage) throws Exception {
        // Doors stand every 70 px from x 110: stage 1 at 110, stage 8 at 600.
        MoonStationCanvas.player.setX(110 + 70 * (stage - 1));
        hold(KEY_8, 100);
        await("stage " + stage, () -> MoonStationCanvas.stageIndex == stage && inLoop("runGame")
                && MoonStationCanvas.player.action == 1);
    }

    /** From a stage: pause, EXIT, back at the menu. */
    static void quitToMenu() throws Exception {
        // Key 1 is held until the pause menu shows. Then key 8 moves to EXIT and key 5 confirms.
        canvas.keyPressed(KEY_1);
        await("the pause menu", () -> inLoop("runPauseMenu"));
        canvas.keyReleased(KEY_1);
        press(KEY_8);
        press(KEY_5);
        await("the main menu", () -> inLoop("runMainMenu"));
    }
}
