/*
 * Starts the MIDlet headless in MicroEmulator once, then drives it by sending key events through
 * MIDletBridge, and reads or writes its static fields and methods by reflection. Each screen is
 * found by polling GameCanvas.screenState until a timeout. Composite steps chain these: reaching
 * the stage menu, starting a new game, loading a level and walking through tutorial prompts. The
 * reflection helpers need boot to have run first, which toStageMenu and newGame do and playLevel
 * does not.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the real MIDlet headless in MicroEmulator once, presses its keys and reads its state. */
final class Game {
    /**
     * Key codes handed to the display; digits such as '0' are passed as their character codes by
     * press.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Classes must be loaded through the MIDlet's own loader to reach the same statics the running
     * game uses.
     */
    private static ClassLoader loader;

    /**
     * Runs only once per JVM and waits up to 20 seconds. If no MIDlet appears by then, getClass on
     * the null result throws a NullPointerException.
     */
    static synchronized void boot() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--resizableDevice", "320", "240", "Midlet"});
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    static Class<?> type(String name) throws Exception {
        // Initializes the class if needed, so its static block runs before a field is read.
        return Class.forName(name, true, loader);
    }

    static Field field(String cls, String name) throws Exception {
        // getDeclaredField finds private fields, but only those declared on that class itself.
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object of(Object obj, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not its superclasses.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    static int numOf(Object obj, String name) throws Exception {
        return ((Number) of(obj, name)).intValue();
    }

    static void setOf(Object obj, String name, Object value) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, value);
    }

    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        // Only static methods can be called: the receiver is null.
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int screen() throws Exception {
        return num("GameCanvas", "screenState");
    }

    static void down(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void up(int code) {
        // Skips the release once the MIDlet has gone, for example after the game exits.
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    // Presses and releases one key, a few frames each
    static void press(int code) throws Exception {
        down(code);
        Thread.sleep(160);
        up(code);
        Thread.sleep(160);
    }

    static void hold(int code, long ms) throws Exception {
        down(code);
        Thread.sleep(ms);
        up(code);
        Thread.sleep(100);
    }

    /**
     * Returns the state check made after the wait, so a timeout gives false unless the state
     * arrived at the last moment.
     */
    static boolean waitScreen(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return screen() == state;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * The check runs before any timeout test, so it is tried at least once even with a zero
     * budget.
     */
    static boolean until(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    // The active actors of the stage, in StageLoader's list
    static java.util.List<Object> actors() throws Exception {
        java.util.List<Object> list = new java.util.ArrayList<Object>();
        Object[] shells = (Object[]) get("StageLoader", "shells");
        short[] next = (short[]) get("StageLoader", "shellNext");
        // Walks the linked list from activeHead through shellNext until a negative index.
        for (int i = num("StageLoader", "activeHead"); i >= 0; i = next[i]) {
            list.add(shells[i]);
        }
        return list;
    }

    /**
     * Returns the first actor of the kind in list order, or null.
     */
    static Object actorOfKind(int kind) throws Exception {
        for (Object a : actors()) {
            if (numOf(a, "kind") == kind) {
                return a;
            }
        }
        return null;
    }

    // An actor of the kind is on stage with its stats set
    static boolean onStage(int kind) throws Exception {
        Object actor = actorOfKind(kind);
        return actor != null && numOf(actor, "hitPoints") > 0;
    }

    // Puts the player at x (pixels) on the ground row, the camera with it
    static void teleport(int x) throws Exception {
        Object p = player();
        // Sets the feet at y = 208 pixels and places the camera 80 pixels to the left, but never
        // below 0.
        setOf(p, "posX", x << 8);
        setOf(p, "posY", 208 << 8);
        set("GameCanvas", "cameraX", Math.max(0, x - 80));
    }

    // Waits for a dialog box to open fully and pages it with fire
    static void closeDialog() throws Exception {
        if (!until(() -> (Boolean) get("GameCanvas", "dialogOpen"), 5000)) {
            throw new AssertionError("no dialog opened");
        }
        // Gives the box time to finish opening before fire pages it.
        Thread.sleep(600);
        press(FIRE);
        until(() -> !(Boolean) get("GameCanvas", "dialogOpen"), 2000);
    }

    // Closes the opening dialog and answers the tutorial's movement prompts
    static void finishTutorialIntro() throws Exception {
        closeDialog();
        // The tutorial inputs are sent only after the script has loaded an entry; the final wait
        // lasts until the script's stepper is cleared.
        until(() -> get("ScriptController", "currentEntry") != null, 3000);
        hold(RIGHT, 300);
        press('0');
        press(FIRE);
        press(UP);
        closeDialog();
        until(() -> get("ScriptController", "stepper") == null, 5000);
    }

    // Follows the level-up tutorial: menu, skills page, a point spent, back
    static void finishLevelUpTutorial() throws Exception {
        closeDialog();
        press(RIGHT_SOFT);
        // Opens the menu, moves to the skills page, spends a point, then backs out with the right
        // soft key until play resumes on screen 15.
        waitScreen(17, 2000);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        waitScreen(20, 2000);
        press(LEFT_SOFT);
        press(FIRE);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitScreen(15, 2000);
    }

    static String entry() throws Exception {
        return (String) get("ScriptController", "currentEntry");
    }

    static int items(int id) throws Exception {
        return (Integer) call("GameCanvas", "itemCount", new Class<?>[] {int.class}, id);
    }

    static Object player() throws Exception {
        return get("GameObject", "player");
    }

    static boolean waitPlay(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Play means screen 15 in game mode 1 with a player set. After a timeout the result
        // ignores the game mode.
        while ((screen() != 15 || num("GameCanvas", "gameMode") != 1 || player() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return screen() == 15 && player() != null;
    }

    // New game on slot 0 (emptied first), the intro skipped with key 0, up to play on the tutorial stage
    static void newGame() throws Exception {
        toStageMenu();
        set("GameCanvas", "cursor", 0);
        press(FIRE);
        waitScreen(4, 5000);
        // Waits for the slot screen's sub-state to settle before reading the slot data.
        while (num("GameCanvas", "subState") != 0) {
            Thread.sleep(20);
        }
        // A slot 0 that already holds data is emptied with key 0 and fire first.
        if (((int[][]) get("GameCanvas", "slotData"))[0][0] != 0) {
            press('0');
            press(FIRE);
            Thread.sleep(1500);
        }
        press(FIRE);
        waitScreen(26, 5000);
        press('0');
        waitPlay(20000);
    }

    // Loads a level at a sub-stage the way stage select does
    static void playLevel(int level, int sub) throws Exception {
        // Moves to the stage select screen, sets level and sub-stage there, then enters the
        // loading state.
        call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 16);
        waitScreen(16, 3000);
        set("GameCanvas", "level", level);
        set("GameCanvas", "subIndex", sub);
        call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 12);
        waitScreen(12, 5000);
        waitPlay(20000);
    }

    // Lets the script a stage opens with run to its end
    static void settle() throws Exception {
        Thread.sleep(300);
        until(() -> get("ScriptController", "stepper") == null, 15000);
    }

    // The splash, the music prompt (music off), the logo and the loading bar, up to the stage menu
    static void toStageMenu() throws Exception {
        boot();
        // On a fresh boot the music prompt is answered with the right soft key; after that the
        // game is sent back through state 5 instead.
        if (screen() < 3) {
            waitScreen(1, 10000);
            press(RIGHT_SOFT);
            waitScreen(3, 20000);
        } else {
            call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 5);
            waitScreen(5, 2000);
            waitScreen(3, 20000);
        }
    }
}
