/*
 * Plays the game through key input and reflection: the tutorial stage, moving against tiles, a
 * fight up to a level-up, stage select and clearing, saving and continuing, game over, each enemy
 * kind and a boss cinematic. Tests run in name order, and a_ to e_ continue one game, each
 * starting where the last stopped. f_ to h_ load their level with playLevel. Positions have eight
 * fraction bits, so pixels are compared after >> 8 and written with << 8.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play jobs: the tutorial stage, walking, fighting, levels, checkpoints, clearing, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void a_newGameIntroThenTutorialStageWithHud() throws Exception {
        Game.newGame();
        assertEquals(15, Game.screen());
        assertEquals(0, Game.num("GameCanvas", "level"));
        Object p = Game.player();
        // The player must come to rest at y 208, the height b_ also lands back on after a jump.
        assertTrue(Game.until(() -> Game.numOf(p, "posY") == 208 << 8, 2000));
        assertEquals(Game.numOf(p, "maxHitPoints"), Game.numOf(p, "hitPoints"));
        assertEquals(1, Game.num("GameObject", "playerLevel"));
        Game.finishTutorialIntro();
        assertEquals(3, Game.call("GameCanvas", "itemCount", new Class<?>[] {int.class}, 100));
    }

    @Test
    public void b_walkJumpAndSolidTiles() throws Exception {
        Object p = Game.player();
        Game.teleport(200);
        Thread.sleep(200);
        Game.hold(Game.RIGHT, 700);
        int x = Game.numOf(p, "posX") >> 8;
        assertTrue("walked " + x, x > 220);
        Game.teleport(200);
        Thread.sleep(200);
        Game.down(Game.UP);
        assertTrue(Game.until(() -> Game.numOf(p, "posY") < 190 << 8, 2000));
        Game.up(Game.UP);
        assertTrue(Game.until(() -> Game.numOf(p, "posY") == 208 << 8, 3000));
        // the two-tile block at x 720..752 stops the walk
        Game.teleport(660);
        Game.hold(Game.RIGHT, 1500);
        assertTrue(Game.numOf(p, "posX") >> 8 < 720);
    }

    @Test
    public void c_attackHurtsEnemyWhichFightsBackAndPays() throws Exception {
        Object p = Game.player();
        Game.teleport(560);
        assertTrue(Game.until(() -> Game.onStage(1), 3000));
        Object enemy = Game.actorOfKind(1);
        int coins = Game.num("GameObject", "coins");
        int exp = Game.num("GameObject", "experience");
        int full = Game.numOf(enemy, "hitPoints");
        assertTrue(Game.until(() -> {
            swing(p, enemy);
            return Game.numOf(enemy, "hitPoints") < full;
        }, 8000));
        assertSame(enemy, Game.get("GameObject", "lastAttacker"));
        assertTrue(Game.num("GameObject", "comboHits") > 0);
        assertTrue(Game.num("GameCanvas", "effectCount") > 0);
        // the strike is drawn on the side the player faces
        assertTrue(Game.until(() -> {
            int[] right = strikeColours(false);
            int[] left = strikeColours(true);
            // Mirroring swaps the two sampled pixels: the left-facing pair must be the
            // right-facing pair reversed, and the two sides must differ, so a symmetric or empty
            // drawing fails.
            return left[0] == right[1] && left[1] == right[0] && left[0] != right[0];
        }, 3000));
        // it fights back
        assertTrue(Game.until(() -> Game.numOf(enemy, "mode") == 2 || Game.numOf(p, "mode") == 3, 5000));
        assertTrue(Game.until(() -> {
            swing(p, enemy);
            return Game.numOf(enemy, "hitPoints") == 0;
        }, 15000));
        assertTrue(Game.num("GameObject", "coins") > coins);
        assertTrue(Game.num("GameObject", "experience") > exp);
        // its experience raises the level: stats grow, a skill point, and the tutorial's level-up dialog
        assertEquals(2, Game.num("GameObject", "playerLevel"));
        assertEquals(1, Game.num("GameObject", "skillPoints"));
        assertEquals(140, Game.numOf(p, "maxHitPoints"));
        Game.finishLevelUpTutorial();
        assertEquals(2, Game.num("ScriptController", "doneMask") & 2);
        assertTrue(Game.until(() -> Game.numOf(enemy, "slotIndex") == -1, 3000));
    }

    // The colours left and right of the player's feet when the hero's strike cell is drawn at (160, 200)
    static int[] strikeColours(boolean facingLeft) throws Exception {
        // Points GameCanvas.graphics at an off-screen 320x240 image, so drawCell, which takes no
        // Graphics, paints there.
        Image image = Image.createImage(320, 240);
        Object hero = ((Object[]) Game.get("GameCanvas", "spriteInfos"))[0];
        Game.set("GameCanvas", "graphics", image.getGraphics());
        hero.getClass().getMethod("drawCell", int.class, int.class, int.class, int.class, boolean.class, boolean.class)
                .invoke(hero, 0, 3, 160, 200, facingLeft, false);
        int[] colours = new int[2];
        // One pixel each at (130, 180) and (190, 180): 30 pixels either side of x 160 and 20 above
        // the draw point's y.
        image.getRGB(colours, 0, 1, 130, 180, 1, 1);
        image.getRGB(colours, 1, 1, 190, 180, 1, 1);
        return colours;
    }

    // One press of fire with the enemy just in front of the player
    static void swing(Object p, Object enemy) throws Exception {
        // + binds tighter than <<, so the enemy lands 25 pixels right of the player: a player at
        // pixel 560 puts it at (560 + 25) << 8 = 149760.
        Game.setOf(enemy, "posX", (Game.numOf(p, "posX") >> 8) + 25 << 8);
        Game.setOf(p, "facingLeft", false);
        Game.press(Game.FIRE);
    }

    @Test
    public void d_checkpointsStageSelectAndStageClear() throws Exception {
        // the later stages' tutorial prompts are ScriptTest's
        Game.set("ScriptController", "doneMask", 0x7f);
        // With only bit 0 of unlockedMask set, stage select (screen 16) opens just its first
        // entry. Down and FIRE stay on 16, while up and FIRE start level 1 with the player at x
        // 80.
        Game.set("GameCanvas", "level", 1);
        Game.set("GameCanvas", "subIndex", 0);
        Game.set("GameCanvas", "unlockedMask", 1);
        Game.call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 16);
        assertTrue(Game.waitScreen(16, 3000));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(16, Game.screen());
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(Game.waitPlay(20000));
        Object p = Game.player();
        assertEquals(80, Game.numOf(p, "posX") >> 8);
        Game.settle();
        // walking past the end of sub-stage 1 opens sub-stage 2 in stage select
        Game.teleport(1180);
        Game.hold(Game.RIGHT, 800);
        assertEquals(1, Game.num("GameCanvas", "subIndex"));
        assertTrue((Game.num("GameCanvas", "unlockedMask") & 2) != 0);
        // the script at the stage's end clears it: film bars, stage select, the next level open
        Game.teleport(5950);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(16, 8000));
        assertEquals(2, Game.num("GameCanvas", "level"));
        // Clearing sets level 2 and bit 5 (1 << 5 = 32) of unlockedMask.
        assertTrue((Game.num("GameCanvas", "unlockedMask") & 1 << 5) != 0);
        Game.press(Game.FIRE);
        assertTrue(Game.waitPlay(20000));
        assertEquals(2, Game.num("GameCanvas", "level"));
        Game.settle();
    }

    @Test
    public void e_savePointSavesAndContinueReadsItBack() throws Exception {
        Game.teleport(400);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(10, 2000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitScreen(15, 5000));
        int coins = Game.num("GameObject", "coins");
        int mask = Game.num("GameCanvas", "unlockedMask");
        // a fresh start: nothing of the slot in memory, continue reads the record store
        Game.call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 5);
        assertTrue(Game.waitScreen(3, 20000));
        Game.set("GameCanvas", "saveData", new byte[901]);
        Game.set("GameObject", "coins", 0);
        Game.set("GameCanvas", "unlockedMask", 0);
        Game.set("GameCanvas", "cursor", 1);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(4, 3000));
        assertTrue(Game.until(() -> Game.num("GameCanvas", "subState") == 0, 5000));
        // The slot as read back holds 1, then 2, then the coins held when saving, then a positive
        // value. FIRE then restores level 2 and the saved unlockedMask.
        int[] slot = ((int[][]) Game.get("GameCanvas", "slotData"))[0];
        assertEquals(1, slot[0]);
        assertEquals(2, slot[1]);
        assertEquals(coins, slot[2]);
        assertTrue(slot[3] > 0);
        Game.press(Game.FIRE);
        assertTrue(Game.waitScreen(16, 3000));
        assertEquals(2, Game.num("GameCanvas", "level"));
        assertEquals(mask, Game.num("GameCanvas", "unlockedMask"));
    }

    @Test
    public void f_gameOverThenAnyKeyBackToMenus() throws Exception {
        Game.playLevel(1, 0);
        Game.settle();
        Object p = Game.player();
        Game.teleport(660);
        assertTrue(Game.until(() -> Game.actorOfKind(1) != null, 3000));
        // With 1 hit point and no defense, the kind 1 enemy ends the game: screen 27 appears, and
        // hitPoints stops at 0.
        Game.setOf(p, "hitPoints", 1);
        Game.setOf(p, "defense", 0);
        assertTrue(Game.waitScreen(27, 10000));
        assertEquals(0, Game.numOf(p, "hitPoints"));
        Thread.sleep(300);
        Game.press('5');
        assertTrue(Game.waitScreen(3, 20000));
    }

    @Test
    public void g_everyEnemyAndBossFights() throws Exception {
        // kinds[level] lists the kinds fought on each level. Kinds 7 and up are bosses at x 5340,
        // and the others sit at 700 + 700 times their place in indexOf's order: kind 5 on level 2
        // has place 2, so x is 2100 and the player arrives at 2000.
        int[][] kinds = {{}, {1, 2, 3}, {4, 5, 6}, {7}, {8}, {9}};
        for (int level = 1; level <= 5; level++) {
            Game.playLevel(level, 0);
            Game.settle();
            Object p = Game.player();
            for (int kind : kinds[level]) {
                int x = kind >= 7 ? 5340 : 700 + 700 * indexOf(level, kind);
                Game.setOf(p, "maxHitPoints", 100000);
                Game.setOf(p, "hitPoints", 100000);
                Game.teleport(x - 100);
                assertTrue("kind " + kind, Game.until(() -> Game.actorOfKind(kind) != null, 3000));
                Object enemy = Game.actorOfKind(kind);
                assertTrue("kind " + kind, Game.until(() -> {
                    // The player is held 60 pixels left of the enemy until the enemy leaves mode
                    // 0. Its huge hit points keep it alive until a hit shows.
                    Game.setOf(p, "posX", Game.numOf(enemy, "posX") - (60 << 8));
                    return Game.numOf(enemy, "mode") != 0;
                }, 5000));
                if (kind >= 7) {
                    // A boss opens a dialog to close, kind 7 also brings an actor of kind 12, and
                    // GameObject.boss must then name the boss with inBattle true.
                    Game.closeDialog();
                }
                if (kind == 7) {
                    assertTrue(Game.until(() -> Game.actorOfKind(12) != null, 5000));
                }
                assertTrue("kind " + kind, Game.until(() -> Game.numOf(p, "hitPoints") < 100000, 8000));
                if (kind >= 7) {
                    assertSame(enemy, Game.get("GameObject", "boss"));
                    assertTrue((Boolean) Game.get("GameCanvas", "inBattle"));
                }
            }
        }
    }

    /**
     * Returns the place of kind in order[level], or -1 when it is not listed.
     */
    static int indexOf(int level, int kind) {
        int[][] order = {{1}, {1, 2, 3}, {4, 6, 5}, {3, 5}, {2, 6}, {1, 4}};
        for (int i = 0; i < order[level].length; i++) {
            if (order[level][i] == kind) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void h_bossCinematicHandsOverAndMinimap() throws Exception {
        Game.playLevel(3, 0);
        Game.settle();
        Object p = Game.player();
        Game.press('0');
        assertTrue((Boolean) Game.get("GameCanvas", "showInfo"));
        Game.press('0');
        Game.teleport(5320);
        assertTrue(Game.until(() -> Game.onStage(7), 3000));
        Object boss = Game.actorOfKind(7);
        // With the boss at 1 hit point one swing ends it. Swinging stops at 0 while the wait for
        // isCinematic goes on.
        Game.setOf(boss, "hitPoints", 1);
        Game.setOf(p, "maxHitPoints", 100000);
        Game.setOf(p, "hitPoints", 100000);
        assertTrue(Game.until(() -> {
            if (Game.numOf(boss, "hitPoints") > 0) {
                Game.setOf(boss, "posX", (Game.numOf(p, "posX") >> 8) + 25 << 8);
                Game.setOf(p, "facingLeft", false);
                Game.press(Game.FIRE);
            }
            return (Boolean) Game.get("GameCanvas", "isCinematic");
        }, 10000));
        // After the cinematic the boss is gone, StageLoader.focusShell is an actor of kind 14, the
        // player stands at x 5276 and inBattle is false.
        assertTrue(Game.until(() -> !(Boolean) Game.get("GameCanvas", "isCinematic"), 8000));
        assertNull(Game.actorOfKind(7));
        Object chest = Game.get("StageLoader", "focusShell");
        assertEquals(14, Game.numOf(chest, "kind"));
        assertEquals(5276, Game.numOf(p, "posX") >> 8);
        assertFalse((Boolean) Game.get("GameCanvas", "inBattle"));
    }
}
