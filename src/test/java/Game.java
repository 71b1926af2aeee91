import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the real MIDlet headless in MicroEmulator once, presses its keys and reads its state. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static ClassLoader loader;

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
        return Class.forName(name, true, loader);
    }

    static Field field(String cls, String name) throws Exception {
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
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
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

    static boolean waitScreen(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return screen() == state;
    }

    // The splash, the music prompt (music off), the logo and the loading bar, up to the stage menu
    static void toStageMenu() throws Exception {
        boot();
        if (screen() < 3) {
            waitScreen(1, 10000);
            press(RIGHT_SOFT);
            waitScreen(3, 20000);
        } else {
            call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 5);
            waitScreen(3, 20000);
        }
    }
}
