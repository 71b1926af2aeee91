import static org.junit.Assert.*;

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
        assertTrue(Game.until(() -> Game.numOf(p, "posY") == 208 << 8, 2000));
        assertEquals(Game.numOf(p, "maxHitPoints"), Game.numOf(p, "hitPoints"));
        assertEquals(1, Game.num("GameObject", "stage"));
        Game.finishTutorialIntro();
        assertEquals(3, Game.call("GameCanvas", "getSlotValue", new Class<?>[] {int.class}, 100));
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
        assertTrue(Game.until(() -> Game.actorOfKind(1) != null, 3000));
        Object enemy = Game.actorOfKind(1);
        int coins = Game.num("GameObject", "coins");
        int exp = Game.num("GameObject", "experience");
        int full = Game.numOf(enemy, "hitPoints");
        boolean hit = false;
        boolean foughtBack = false;
        boolean number = false;
        for (int frame = 0; frame < 400 && Game.numOf(enemy, "hitPoints") > 0; frame++) {
            if (frame % 15 == 0) {
                Game.setOf(enemy, "posX", (Game.numOf(p, "posX") >> 8) + 25 << 8);
                Game.setOf(p, "facingLeft", false);
                Game.down(Game.FIRE);
            } else if (frame % 15 == 5) {
                Game.up(Game.FIRE);
            }
            if (!hit && Game.numOf(enemy, "hitPoints") < full) {
                hit = true;
                assertSame(enemy, Game.get("GameObject", "lastAttacker"));
                assertTrue(Game.num("GameObject", "playerHits") > 0);
            }
            number |= Game.num("GameCanvas", "effectCount") > 0;
            foughtBack |= Game.numOf(enemy, "mode") == 2 || Game.numOf(p, "mode") == 3;
            Thread.sleep(20);
        }
        Game.up(Game.FIRE);
        assertTrue(hit && number && foughtBack);
        assertEquals(0, Game.numOf(enemy, "hitPoints"));
        assertTrue(Game.num("GameObject", "coins") > coins);
        assertTrue(Game.num("GameObject", "experience") > exp);
        // its experience raises the level: stats grow, a skill point, and the tutorial's level-up dialog
        assertEquals(2, Game.num("GameObject", "stage"));
        assertEquals(1, Game.num("GameObject", "rank"));
        assertEquals(140, Game.numOf(p, "maxHitPoints"));
        Game.closeDialog();
        assertTrue(Game.until(() -> Game.numOf(enemy, "slotIndex") == -1, 3000));
    }
}
