/*
 * Drives the pause menu, the five-tab character menu, the shop and pausing from the host by
 * pressing keys on the running game, and checks screen numbers and fields read through Game.
 * NAME_ASCENDING runs the tests in name order on one shared game. a_ starts a new game, and each
 * later test begins where the one before it stopped. b_ and c_ load level 1 themselves. cursorTo,
 * tab and backToPlay are the moves between screens that most tests repeat, and screen 15 is the
 * one play returns to.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu, the character menu's pages, the hotkeys in play, the shop, pausing from the host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Presses down at most eight times and stops as soon as the cursor reads value, then asserts
     * it, so a value the cursor cannot reach fails here instead of looping.
     */
    static void cursorTo(int value) throws Exception {
        for (int i = 0; i < 8 && Game.num("GameCanvas", "cursor") != value; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(value, Game.num("GameCanvas", "cursor"));
    }

    /**
     * Opens screen 17 with the right soft key, moves right up to five times to tab value, then
     * presses down to enter that page. The tab itself is not asserted, so the caller's waitScreen
     * on the page's own screen (18, 19, 20 or 25) is what catches a wrong tab.
     */
    static void tab(int value) throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(17, 2000));
        for (int i = 0; i < 5 && Game.num("GameCanvas", "cursor") != value; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.DOWN);
    }

    /**
     * Presses the right soft key up to four times until screen 15 is reported. The last waitScreen
     * allows for a change that lands after the loop's final check.
     */
    static void backToPlay() throws Exception {
        for (int i = 0; i < 4 && Game.screen() != 15; i++) {
            Game.press(Game.RIGHT_SOFT);
        }
        assertTrue(Game.waitScreen(15, 2000));
    }

    @Test
    public void a_pauseMenuContinueAndNoStageSelectOnTheTutorial() throws Exception {
        Game.newGame();
        Game.finishTutorialIntro();
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitScreen(9, 2000));
        // On the tutorial, entry 3 of screen 9 must leave screen 9 showing, although in b_ it
        // opens screen 16. Entry 0 returns to play.
        cursorTo(3);
        Game.press(Game.FIRE);
        assertEquals(9, Game.screen());
        cursorTo(0);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(15, 2000));
    }

    @Test
    public void b_pauseMenuShopSoundStageSelectAndQuit() throws Exception {
        // All seven low bits of doneMask are set so no tutorial prompt interrupts level 1, and
        // unlockedMask 1 opens only the first stage-select entry.
        Game.set("ScriptController", "doneMask", 0x7f);
        Game.set("GameCanvas", "unlockedMask", 1);
        Game.playLevel(1, 0);
        Game.settle();
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitScreen(9, 2000));
        cursorTo(1);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(22, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(9, 2000));
        cursorTo(2);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(30, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(9, 2000));
        cursorTo(3);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(16, 5000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitPlay(20000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitScreen(9, 2000));
        cursorTo(4);
        Game.press(Game.FIRE);
        // Entry 4 asks first: subState becomes 1, and only the second FIRE reaches screen 3, which
        // may take up to 20 seconds.
        assertEquals(1, Game.num("GameCanvas", "subState"));
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(3, 20000));
    }

    @Test
    public void c_pauseFromTheHostStopsAndResumes() throws Exception {
        Game.playLevel(1, 0);
        Game.settle();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) Game.get("GameCanvas", "paused"));
        assertTrue(Game.waitScreen(9, 2000));
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse((Boolean) Game.get("GameCanvas", "paused"));
        // Over 700 ms the frame counter must advance by 4 to 11. Three or fewer means play stayed
        // stopped, and more than 11 is what the message's single game loop rules out.
        int frame = Game.num("GameCanvas", "frameCounter");
        Thread.sleep(700);
        int frames = Game.num("GameCanvas", "frameCounter") - frame;
        assertTrue("one game loop: " + frames, frames > 3 && frames <= 11);
        // and it stays resumed: the host does not hide the canvas again
        assertFalse((Boolean) Game.get("GameCanvas", "paused"));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(15, 2000));
    }

    @Test
    public void d_characterMenuTabsAndEquipmentUpgrade() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(17, 2000));
        // The five tabs wrap: from 1, two lefts pass 0 and land on 4.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("GameCanvas", "cursor"));
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(4, Game.num("GameCanvas", "cursor"));
        backToPlay();
        Object p = Game.player();
        Game.set("GameObject", "playerLevel", 3);
        tab(1);
        assertTrue(Game.waitScreen(18, 2000));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("GameCanvas", "subState"));
        Game.press(Game.LEFT_SOFT);
        String[] text = (String[]) Game.get("GameCanvas", "textTable");
        assertSame(text[67], Game.get("MenuRenderer", "pendingText"));
        // The & 0xff keeps the low byte of the short, which counts upgrades here: 1 after the
        // first, 2 after the second.
        assertEquals(1, ((short[]) Game.get("GameObject", "upgradeLevels"))[0] & 0xff);
        Game.press(Game.FIRE);
        Game.set("GameObject", "playerLevel", 4);
        Game.call("GameCanvas", "addItem", new Class<?>[] {int.class, int.class}, 107, 2);
        Game.call("GameCanvas", "addItem", new Class<?>[] {int.class, int.class}, 108, 1);
        java.lang.reflect.Method stats = p.getClass().getDeclaredMethod("applyStats", boolean.class);
        stats.setAccessible(true);
        // Recomputing the stats for playerLevel 4 before reading attackPower makes the later +4
        // come from the upgrade alone, which also uses up both of item 107 and the one of item
        // 108.
        stats.invoke(p, false);
        int attack = Game.numOf(p, "attackPower");
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertSame(text[68], Game.get("MenuRenderer", "pendingText"));
        assertEquals(2, ((short[]) Game.get("GameObject", "upgradeLevels"))[0] & 0xff);
        assertEquals(attack + 4, Game.numOf(p, "attackPower"));
        assertEquals(0, Game.items(107));
        assertEquals(0, Game.items(108));
        Game.press(Game.FIRE);
        backToPlay();
    }

    @Test
    public void e_itemsUseAndHotkey() throws Exception {
        Object p = Game.player();
        int herbs = Game.items(100);
        Game.setOf(p, "hitPoints", 10);
        tab(2);
        assertTrue(Game.waitScreen(19, 2000));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(40, Game.numOf(p, "hitPoints"));
        assertEquals(herbs - 1, Game.items(100));
        // Down and FIRE on the item enter subState 4, where right and FIRE put item 100 into
        // hotkeys[1], the slot g_ triggers with #.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, Game.num("GameCanvas", "subState"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(100, ((int[]) Game.get("GameCanvas", "hotkeys"))[1]);
        backToPlay();
    }

    @Test
    public void f_skillsSpendPointsAndHotkey() throws Exception {
        // Two points and four FIREs raise skillLevels[0] by 2. The array is fetched before the
        // presses, so the assert reads the game's own array as it changed.
        Game.set("GameObject", "skillPoints", 2);
        tab(3);
        assertTrue(Game.waitScreen(20, 2000));
        byte[] levels = (byte[]) Game.get("GameObject", "skillLevels");
        int before = levels[0];
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(before + 2, levels[0]);
        assertEquals(0, Game.num("GameObject", "skillPoints"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, Game.num("GameCanvas", "subState"));
        Game.press(Game.FIRE);
        // Binding the skill stores -1 in hotkeys[0], the slot g_ triggers with *.
        assertEquals(-1, ((int[]) Game.get("GameCanvas", "hotkeys"))[0]);
        backToPlay();
    }

    @Test
    public void g_hotkeysUseTheItemAndCastTheSkill() throws Exception {
        Object p = Game.player();
        int herbs = Game.items(100);
        Game.setOf(p, "hitPoints", 10);
        Game.press('#');
        assertEquals(40, Game.numOf(p, "hitPoints"));
        assertEquals(herbs - 1, Game.items(100));
        Game.teleport(600);
        assertTrue(Game.until(() -> Game.onStage(1), 3000));
        Object enemy = Game.actorOfKind(1);
        int stamina = Game.numOf(p, "stamina");
        int hp = Game.numOf(enemy, "hitPoints");
        Game.setOf(p, "facingLeft", false);
        // Positions carry eight fraction bits, so 680 << 8 is pixel 680, ahead of a player facing
        // right.
        Game.setOf(enemy, "posX", 680 << 8);
        // The cast costs 10 stamina, adds an actor of kind 11 and starts skillTimers[0]. A second
        // * while that timer runs costs nothing, and the enemy's hit points must then fall within
        // three seconds.
        Game.press('*');
        assertEquals(stamina - 10, Game.numOf(p, "stamina"));
        assertNotNull(Game.actorOfKind(11));
        Object timer = ((Object[]) Game.get("GameObject", "skillTimers"))[0];
        assertTrue(Game.numOf(timer, "remaining") > 0);
        Game.press('*');
        assertEquals(stamina - 10, Game.numOf(p, "stamina"));
        assertTrue(Game.until(() -> Game.numOf(enemy, "hitPoints") < hp, 3000));
    }

    @Test
    public void h_shopBuysWithCoinsAndSellsAtHalfPrice() throws Exception {
        // With 30 coins, buying two of item 100 is refused (text[71]) and buying one succeeds for
        // 20 (text[73]), leaving 10. Selling it back pays 10, half the price, leaving 20
        // (text[72]).
        Game.set("GameObject", "coins", 30);
        Game.press(Game.LEFT_SOFT);
        cursorTo(1);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(22, 2000));
        int herbs = Game.items(100);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("GameCanvas", "progress"));
        Game.press(Game.LEFT_SOFT);
        String[] text = (String[]) Game.get("GameCanvas", "textTable");
        assertSame(text[71], Game.get("MenuRenderer", "pendingText"));
        assertEquals(herbs, Game.items(100));
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT_SOFT);
        assertSame(text[73], Game.get("MenuRenderer", "pendingText"));
        assertEquals(herbs + 1, Game.items(100));
        assertEquals(10, Game.num("GameObject", "coins"));
        Game.press(Game.FIRE);
        // After the purchase message, FIRE gives subState 3 and up returns to 0. Right, down and
        // FIRE then pick the item to sell.
        assertEquals(3, Game.num("GameCanvas", "subState"));
        Game.press(Game.UP);
        assertEquals(0, Game.num("GameCanvas", "subState"));
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertSame(text[72], Game.get("MenuRenderer", "pendingText"));
        assertEquals(herbs, Game.items(100));
        assertEquals(20, Game.num("GameObject", "coins"));
        Game.press(Game.FIRE);
        backToPlay();
    }

    @Test
    public void i_systemPageContinuesSoundAboutAndQuits() throws Exception {
        tab(4);
        assertTrue(Game.waitScreen(25, 2000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(15, 2000));
        tab(4);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(30, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(25, 2000));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(29, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(25, 2000));
        cursorTo(3);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(3, 20000));
    }
}
