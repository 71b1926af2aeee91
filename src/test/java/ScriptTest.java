/*
 * Drives the game through its scripted opening, the arena fight, the menu tutorial, an actor
 * conversation, the first stage script and a shake event, asserting on internal fields read by
 * class and field name through Game. The fixed name order makes a_ to f_ one continuous play
 * session: only a_ calls Game.newGame, and each later test starts from the state the one before it
 * left, so renaming or reordering a method breaks the chain. Prompts are checked through the text
 * of Game.entry, script progress through bits of doneMask, and the locked arena edges through
 * entries 0 and 2 of bounds.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage scripts and the tutorial, run as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Entries 0 and 2 are non-null while a script holds the screen edges shut and null once they
     * are freed; b_ and c_ check both.
     */
    static Object[] bounds() throws Exception {
        return (Object[]) Game.get("GameObject", "bounds");
    }

    @Test
    public void a_dialogWithPortraitPagesAndCloses() throws Exception {
        Game.newGame();
        assertTrue(Game.until(() -> (Boolean) Game.get("GameCanvas", "dialogOpen"), 5000));
        String dialog = (String) Game.get("ScriptController", "pendingDialog");
        // assertSame checks identity: the dialog text waiting to be shown is the very object held
        // as the script's arguments.
        assertSame(dialog, Game.get("ScriptController", "scriptArgs"));
        // The shell found for index 0 is the player, the speaker of this opening dialog.
        Object speaker = Game.call("StageLoader", "findShell", new Class<?>[] {int.class, boolean.class}, 0, false);
        assertSame(Game.player(), speaker);
        Game.closeDialog();
        // Closing the dialog moves the script on to op 15.
        assertEquals(15, Game.num("ScriptController", "scriptOp"));
    }

    @Test
    public void b_promptsWaitForTheirKeysWithTheEdgesLocked() throws Exception {
        assertTrue(Game.entry().contains("key4/key6"));
        assertNotNull(bounds()[0]);
        assertNotNull(bounds()[2]);
        // A key that is not part of the prompt leaves the same prompt in place.
        Game.press('9');
        assertTrue(Game.entry().contains("key4/key6"));
        // Holding right for 300 ms answers the first prompt and brings up the next one, which asks
        // for key 0.
        Game.hold(Game.RIGHT, 300);
        assertTrue(Game.entry().contains("key0"));
        Game.press('0');
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.closeDialog();
        // Bit 0 of doneMask marks the opening prompts as done, and both locked edges are cleared
        // with it.
        assertEquals(1, Game.num("ScriptController", "doneMask") & 1);
        assertNull(bounds()[0]);
        assertNull(bounds()[2]);
        // the opening script goes on: three herbs and their HUD line
        assertTrue(Game.until(() -> Game.items(100) == 3, 3000));
        // Only the fixed prefix of the first HUD message is checked, not the item's name.
        assertTrue(((String[]) Game.get("Sprite", "messages"))[0].startsWith("获得"));
    }

    @Test
    public void c_arenaLocksSpawnsAndFreesOnTheGuardsDefeat() throws Exception {
        Object p = Game.player();
        Game.teleport(1010);
        Game.closeDialog();
        assertNotNull(bounds()[0]);
        Object guard = Game.actorOfKind(1);
        assertEquals(4, Game.numOf(guard, "spawnIndex"));
        // With one hit point left, a single landed shot defeats the guard.
        Game.setOf(guard, "hitPoints", 1);
        assertTrue(Game.until(() -> {
            // Each try puts the guard 25 pixels right of the player in 8.8 fixed point: at posX
            // 25600 (pixel 100) the guard goes to (100 + 25) << 8 = 32000, and the player faces
            // right before firing, so a shot can land on every pass until the guard's mode reaches
            // 4.
            Game.setOf(guard, "posX", (Game.numOf(p, "posX") >> 8) + 25 << 8);
            Game.setOf(p, "facingLeft", false);
            Game.press(Game.FIRE);
            return Game.numOf(guard, "mode") == 4;
        }, 8000));
        // the level up starts the menu tutorial; the arena waits for it
        Game.closeDialog();
        assertTrue(Game.entry().contains("keyRSoft"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(15, Game.screen());
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(17, 2000));
        Game.press(Game.RIGHT);
        assertTrue(Game.entry().contains("key6"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        // Three presses of right move the menu cursor from 0 to 3.
        assertEquals(3, Game.num("GameCanvas", "cursor"));
        assertTrue(Game.entry().contains("key8"));
        Game.press(Game.DOWN);
        assertTrue(Game.waitScreen(20, 2000));
        Game.press(Game.LEFT_SOFT);
        assertEquals(3, Game.num("GameCanvas", "subState"));
        Game.press(Game.FIRE);
        // Fire spends the only skill point: the first skill goes to level 1 and the points drop to
        // 0.
        assertEquals(1, ((byte[]) Game.get("GameObject", "skillLevels"))[0]);
        assertEquals(0, Game.num("GameObject", "skillPoints"));
        Game.press(Game.RIGHT_SOFT);
        // Bit 1 of doneMask marks the menu tutorial as done.
        assertEquals(2, Game.num("ScriptController", "doneMask") & 2);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(15, 2000));
        // Only after the tutorial does the arena free its edge, and by then two of item 106 are
        // held.
        assertTrue(Game.until(() -> bounds()[0] == null && Game.items(106) == 2, 5000));
    }

    @Test
    public void d_talkingToAnActorRunsItsScriptOncePerSave() throws Exception {
        Game.teleport(1490);
        // The pause lets the teleport settle before fire is pressed to talk.
        Thread.sleep(300);
        Game.press(Game.FIRE);
        Game.closeDialog();
        assertTrue(Game.until(() -> Game.items(102) == 1, 3000));
        // A second talk after the script has run opens no dialog.
        Game.press(Game.FIRE);
        Thread.sleep(500);
        assertFalse((Boolean) Game.get("GameCanvas", "dialogOpen"));
        // Bit 3 of the first scriptDoneMasks entry, 1 << 3 = 8, records that this actor's script
        // has run for the save.
        assertTrue((((int[]) Game.get("GameCanvas", "scriptDoneMasks"))[0] & 1 << 3) != 0);
    }

    @Test
    public void e_firstStageScriptMovesScrollsAndGives() throws Exception {
        Game.playLevel(1, 0);
        assertTrue(Game.until(() -> Game.actorOfKind(3) != null, 3000));
        Object walker = Game.actorOfKind(3);
        // off its target row with a vertical speed: the move ends only on the target itself
        Game.setOf(walker, "posY", 100 << 8);
        Game.setOf(walker, "velY", 2 << 8);
        // The camera scrolls away to follow the move before the script reaches op 8.
        assertTrue(Game.until(() -> Game.num("GameCanvas", "cameraX") > 100, 8000));
        assertTrue(Game.until(() -> Game.num("ScriptController", "scriptOp") == 8, 8000));
        // The walker ends exactly on its target, pixel 320 by 208 in 8.8 fixed point, despite the
        // row and speed set above.
        assertEquals(320 << 8, Game.numOf(walker, "posX"));
        assertEquals(208 << 8, Game.numOf(walker, "posY"));
        Game.settle();
        // After settling, the camera is back at 0 and the script has given two of item 101.
        assertEquals(0, Game.num("GameCanvas", "cameraX"));
        assertEquals(2, Game.items(101));
        assertTrue(Game.entry().contains("key*"));
        // the prompts of the first stage
        Game.press('*');
        Game.closeDialog();
        assertTrue(Game.entry().contains("keyLSoft"));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitScreen(9, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(15, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(17, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(15, 2000));
        Game.hold(Game.RIGHT, 200);
        Game.press(Game.FIRE);
        // With the last prompt answered no prompt text is left, and bit 2 of doneMask is set.
        assertNull(Game.entry());
        assertEquals(4, Game.num("ScriptController", "doneMask") & 4);
    }

    @Test
    public void f_shakeWaitThenRemoval() throws Exception {
        Game.teleport(2850);
        assertTrue(Game.until(() -> (Boolean) Game.get("GameCanvas", "shaking"), 3000));
        // Shell 12 exists while the shake runs.
        assertNotNull(Game.call("StageLoader", "findShell", new Class<?>[] {int.class, boolean.class}, 12, false));
        Game.closeDialog();
        assertTrue(Game.until(() -> !(Boolean) Game.get("GameCanvas", "shaking"), 3000));
        // Once the dialog is closed and the shake ends, shell 12 is gone.
        assertNull(Game.call("StageLoader", "findShell", new Class<?>[] {int.class, boolean.class}, 12, false));
    }
}
