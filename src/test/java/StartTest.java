/*
 * Boots the game and walks its start screens and then the stage menu's entries, with choose
 * opening one entry by its cursor index. The name order keeps a_ first, since only it calls
 * Game.boot; the later tests reach the menu through Game.toStageMenu and mostly expect to land
 * back on screen 3 when an entry closes. The tests check screen numbers, the cursor, sub-states,
 * the music switch and the save slot data, all read through Game.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the stage menu's screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Presses down until the cursor sits on item, then fire; item must be a position the menu can
     * reach, or the loop never ends.
     */
    static void choose(int item) throws Exception {
        Game.toStageMenu();
        while (Game.num("GameCanvas", "cursor") != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_splashMusicPromptLogoLoadingThenStageMenu() throws Exception {
        Game.boot();
        assertTrue(Game.waitScreen(1, 10000));
        Game.press(Game.LEFT_SOFT);
        assertTrue((Boolean) Game.get("GameCanvas", "musicOn"));
        assertTrue(Game.waitScreen(2, 1000));
        assertTrue(Game.waitScreen(5, 10000));
        assertTrue(Game.waitScreen(3, 10000));
        // The menu has seven entries, 0 to 6: down from 0 gives 1, and two presses of up go from 1
        // to 0 and then wrap round to 6.
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("GameCanvas", "cursor"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(6, Game.num("GameCanvas", "cursor"));
    }

    @Test
    public void b_newGameAndContinueOpenTheThreeSlots() throws Exception {
        // Items 0 and 1 both lead to the slot screen with three slots; down moves the selected
        // slot from 0 to 1, and the right soft key backs out to the menu.
        for (int item = 0; item < 2; item++) {
            choose(item);
            assertTrue(Game.waitScreen(4, 3000));
            assertTrue(Game.until(() -> Game.num("GameCanvas", "subState") == 0, 5000));
            assertEquals(3, ((int[][]) Game.get("GameCanvas", "slotData")).length);
            Game.press(Game.DOWN);
            assertEquals(1, Game.num("GameCanvas", "saveSlot"));
            Game.press(Game.RIGHT_SOFT);
            assertTrue(Game.waitScreen(3, 20000));
        }
    }

    @Test
    public void c_soundSwitchesTheMusic() throws Exception {
        // The setting is read first so the check holds whichever way the music started.
        boolean music = (Boolean) Game.get("GameCanvas", "musicOn");
        choose(2);
        assertTrue(Game.waitScreen(30, 2000));
        Game.press(Game.FIRE);
        assertEquals(!music, Game.get("GameCanvas", "musicOn"));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(3, 2000));
    }

    @Test
    public void d_helpAndAboutShowTheirTexts() throws Exception {
        String[] texts = (String[]) Game.get("GameCanvas", "textTable");
        String help = texts[170];
        // Five copies of text 170 make the help page longer than the screen so it has to scroll;
        // the original text is put back once the scroll has been seen.
        texts[170] = help + help + help + help + help;
        choose(4);
        assertTrue(Game.waitScreen(28, 2000));
        // a help text longer than the screen scrolls
        Game.hold(Game.DOWN, 500);
        assertTrue(Game.num("MenuRenderer", "scrollPos") > 0);
        texts[170] = help;
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(3, 2000));
        choose(5);
        assertTrue(Game.waitScreen(29, 2000));
        Game.hold(Game.DOWN, 500);
        assertTrue(Game.num("MenuRenderer", "scrollPos") > 0);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(3, 2000));
    }

    @Test
    public void e_exitAsksFirst() throws Exception {
        // The exit entry asks first: the left soft key cancels back to the menu, while the right
        // soft key goes on to screen 99.
        choose(6);
        assertTrue(Game.waitScreen(100, 2000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitScreen(3, 2000));
        choose(6);
        assertTrue(Game.waitScreen(100, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(99, 2000));
    }

    @Test
    public void f_keyZeroDeletesAUsedSlot() throws Exception {
        Game.call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 5);
        // A 901-byte save with byte 0 set to 1 and byte 2 set to 7 is written, so slot 0 shows as
        // used with 7 as its second value.
        byte[] data = new byte[901];
        data[0] = 1;
        data[2] = 7;
        Game.set("GameCanvas", "saveData", data);
        Game.call("GameCanvas", "writeSaveData", new Class<?>[0]);
        choose(0);
        assertTrue(Game.until(() -> Game.num("GameCanvas", "subState") == 0, 5000));
        assertEquals(7, ((int[][]) Game.get("GameCanvas", "slotData"))[0][1]);
        // Key 0 on a used slot opens the delete question as sub-state 9; the right soft key
        // dismisses it, while key 0 followed by fire confirms it.
        Game.press('0');
        assertEquals(9, Game.num("GameCanvas", "subState"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.num("GameCanvas", "subState"));
        Game.press('0');
        Game.press(Game.FIRE);
        assertTrue(Game.until(() -> Game.num("GameCanvas", "subState") == 0, 5000));
        // After the deletion, the first value of slot 0 is 0.
        assertEquals(0, ((int[][]) Game.get("GameCanvas", "slotData"))[0][0]);
        // Byte 0 of the stored save is checked by reloading it into a zeroed buffer.
        Game.set("GameCanvas", "saveData", new byte[901]);
        Game.call("GameCanvas", "loadSaveData", new Class<?>[0]);
        assertEquals(0, ((byte[]) Game.get("GameCanvas", "saveData"))[0]);
    }
}
