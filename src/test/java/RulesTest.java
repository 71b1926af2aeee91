/*
 * Calls the game's methods directly, private ones through invoke and make with setAccessible, to
 * test inventory stacking, pickups, the sub-state stack, damage, the shell pool, sprite frame
 * caching and script conditions. play() runs once before all of them: it loads level 1 with the
 * tutorial prompts marked done and moves to screen 9 without checking that it arrived.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game's own classes. */
public class RulesTest {
    @BeforeClass
    public static void play() throws Exception {
        Game.toStageMenu();
        Game.set("ScriptController", "doneMask", 0x7f);
        Game.playLevel(1, 0);
        Game.settle();
        Game.call("GameCanvas", "setNextState", new Class<?>[] {int.class}, 9);
        Game.waitScreen(9, 2000);
    }

    /**
     * Returns the game's own inventory array, so writing to it changes the game.
     */
    static int[] inventory() throws Exception {
        return (int[]) Game.get("GameObject", "inventory");
    }

    static void adjust(int id, int delta) throws Exception {
        Game.call("GameCanvas", "addItem", new Class<?>[] {int.class, int.class}, id, delta);
    }

    static Object invoke(Object obj, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = obj.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(obj, args);
    }

    static Object make(String name) throws Exception {
        java.lang.reflect.Constructor<?> c = Game.type(name).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void inventoryStacksAndFreesSlots() throws Exception {
        // -999 marks entries that must stay untouched. Each entry packs id << 16 | count: 3 and
        // then 2 of item 100 stack into one entry, 100 << 16 | 5. Item 101 takes the next entry,
        // and adding item 5 leaves entry 2 as it was.
        java.util.Arrays.fill(inventory(), -999);
        adjust(100, 3);
        adjust(101, 1);
        adjust(100, 2);
        adjust(5, 1);
        assertEquals(100 << 16 | 5, inventory()[0]);
        assertEquals(101 << 16 | 1, inventory()[1]);
        assertEquals(-999, inventory()[2]);
        // Removing all five of item 100 frees its entry and moves item 101 up to entry 0.
        adjust(100, -5);
        assertEquals(0, Game.items(100));
        assertEquals(101 << 16 | 1, inventory()[0]);
        assertEquals(1, Game.items(101));
    }

    @Test
    public void pickupHealsUpToTheMaximumAndOnlyConsumables() throws Exception {
        Object p = Game.player();
        Game.setOf(p, "hitPoints", Game.numOf(p, "maxHitPoints") - 10);
        Game.setOf(p, "stamina", 0);
        // Item 105 lifts hit points from 10 below the maximum to exactly the maximum and stamina
        // from 0 to 40, returning true. Item 2 returns false.
        assertTrue((Boolean) Game.call("GameObject", "applyPickup", new Class<?>[] {int.class}, 105));
        assertEquals(Game.numOf(p, "maxHitPoints"), Game.numOf(p, "hitPoints"));
        assertEquals(40, Game.numOf(p, "stamina"));
        assertFalse((Boolean) Game.call("GameObject", "applyPickup", new Class<?>[] {int.class}, 2));
    }

    @Test
    public void stateStackKeepsSubStatesAndCursors() throws Exception {
        // Each push keeps the cursor held at that moment: findStateValue(1, 0) gives 2 and
        // findStateValue(1, 3) gives 1. popToState(-1) unwinds one level, restoring subState 3
        // with cursor 1, and popToState(0) unwinds to state 0 with its cursor 2.
        Game.set("GameCanvas", "cursor", 2);
        Game.call("GameCanvas", "pushSubState", new Class<?>[] {int.class}, 3);
        Game.set("GameCanvas", "cursor", 1);
        Game.call("GameCanvas", "pushSubState", new Class<?>[] {int.class}, 5);
        assertEquals(5, Game.num("GameCanvas", "subState"));
        assertEquals(2, Game.call("GameCanvas", "findStateValue", new Class<?>[] {int.class, int.class}, 1, 0));
        assertEquals(1, Game.call("GameCanvas", "findStateValue", new Class<?>[] {int.class, int.class}, 1, 3));
        Game.call("GameCanvas", "popToState", new Class<?>[] {int.class}, -1);
        assertEquals(3, Game.num("GameCanvas", "subState"));
        assertEquals(1, Game.num("GameCanvas", "cursor"));
        Game.call("GameCanvas", "pushSubState", new Class<?>[] {int.class}, 10);
        Game.call("GameCanvas", "popToState", new Class<?>[] {int.class}, 0);
        assertEquals(0, Game.num("GameCanvas", "subState"));
        assertEquals(2, Game.num("GameCanvas", "cursor"));
    }

    @Test
    public void damageIsAtLeastOneAndHitPointsStopAtZero() throws Exception {
        Object p = Game.player();
        // A new kind 1 enemy at pixel (300, 208). A hit of power 0 still takes 1 hit point and
        // sets mode 3, and a hit of 1000 stops hitPoints at 0 and sets mode 4.
        Object enemy = Game.call("GameObject", "create", new Class<?>[] {int.class, int.class, int.class, int.class, boolean.class},
                1, 0, 300 << 8, 208 << 8, false);
        int hp = Game.numOf(enemy, "hitPoints");
        invoke(enemy, "takeHit", new Class<?>[] {p.getClass(), int.class}, p, 0);
        assertEquals(hp - 1, Game.numOf(enemy, "hitPoints"));
        assertEquals(3, Game.numOf(enemy, "mode"));
        invoke(enemy, "takeHit", new Class<?>[] {p.getClass(), int.class}, p, 1000);
        assertEquals(0, Game.numOf(enemy, "hitPoints"));
        assertEquals(4, Game.numOf(enemy, "mode"));
    }

    @Test
    public void shellPoolRunsOutAndReusesFreedShells() throws Exception {
        Class<?>[] types = {int.class, boolean.class};
        java.util.List<Object> made = new java.util.ArrayList<Object>();
        Object shell;
        // activateShell returns null once no shell is free, and the pool must hold more than 50.
        while ((shell = Game.call("StageLoader", "activateShell", types, -1, false)) != null) {
            made.add(shell);
        }
        assertTrue(made.size() > 50);
        Object freed = made.get(0);
        int slot = Game.numOf(freed, "slotIndex");
        int token = Game.numOf(freed, "spawnIndex");
        // Freeing a shell unmaps its old spawnIndex. The next activation returns the same object
        // under a new spawnIndex that maps to the same slot, so the old token no longer reaches
        // it.
        assertSame(freed, Game.call("StageLoader", "deactivateShell", new Class<?>[] {int.class}, slot));
        assertEquals(-1, Game.call("StageLoader", "actorToShell", new Class<?>[] {int.class}, token));
        Object again = Game.call("StageLoader", "activateShell", types, -1, false);
        assertSame(freed, again);
        assertTrue(Game.numOf(again, "spawnIndex") != token);
        assertEquals(slot, Game.call("StageLoader", "actorToShell", new Class<?>[] {int.class}, Game.numOf(again, "spawnIndex")));
        // Each shell taken here is freed again, including the reused one, so the game gets its
        // whole pool back.
        for (Object s : made) {
            Game.call("StageLoader", "deactivateShell", new Class<?>[] {int.class}, Game.numOf(s, "slotIndex"));
        }
    }

    @Test
    public void spriteFramesReDecodeWhileKeptAndAreGivenUpOnceReleased() throws Exception {
        Class<?> type = Game.type("AnimatedSprite");
        Object sheet = type.getConstructor(java.io.DataInputStream.class)
                .newInstance(new java.io.DataInputStream(type.getResourceAsStream("/number")));
        invoke(sheet, "selectCacheBank", new Class<?>[] {int.class}, 3);
        type.getMethod("initCache", int.class, int.class).invoke(null, 3, 1);
        // Bank 3 of the cache holds one slot after initCache(3, 1). The array is fetched once and
        // watched, and cacheBase is frame 0's index in it.
        Object[] cache = ((Object[][]) Game.field("AnimatedSprite", "imageCache").get(null))[3];
        int first = Game.numOf(sheet, "cacheBase");
        // one cache slot: frame 0 is evicted by the later ones and decoded again from the kept data
        invoke(sheet, "releaseFrames", new Class<?>[] {boolean.class, int.class}, false, 0);
        assertNull(cache[first]);
        assertTrue(drawsWithin(sheet, 3000));
        assertNotNull(cache[first]);
        // released: an evicted frame cannot be decoded and is given up
        invoke(sheet, "releaseFrames", new Class<?>[] {boolean.class, int.class}, true, 0);
        assertNull(cache[first]);
        assertTrue(drawsWithin(sheet, 3000));
        assertNull(cache[first]);
    }

    // Draws frame 0 of the sheet into no screen on a thread of its own; false when it does not return
    static boolean drawsWithin(Object sheet, long ms) throws Exception {
        // Runs on its own daemon thread joined for ms, so a draw that never returns fails the test
        // and does not keep the JVM alive.
        Thread draw = new Thread(() -> {
            try {
                invoke(sheet, "drawFrame", new Class<?>[] {javax.microedition.lcdui.Graphics.class, int.class, int.class,
                        int.class, int.class, int.class}, null, 0, 0, 0, 0, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        draw.setDaemon(true);
        draw.start();
        draw.join(ms);
        return !draw.isAlive();
    }

    @Test
    public void conditionsAndSequencesStepThroughTheirLabels() throws Exception {
        Object[] scripts = (Object[]) Game.get("StageLoader", "scripts");
        Object talk = null;
        for (Object s : scripts) {
            if (Game.of(s, "talkActors") != null) {
                talk = s;
                break;
            }
        }
        Object sequence = ((Object[]) Game.of(talk, "sequences"))[0];
        // The first sequence of the first script with talkActors can start, and starting sets
        // runState to 1.
        assertTrue((Boolean) invoke(sequence, "canStart", new Class<?>[0]));
        assertEquals(1, Game.numOf(sequence, "runState"));
        // With that script as stepper from index 0, each advance runs one step: scriptOp 3, then
        // 6. The third advance clears stepper, sets runState -1 and the script's slot bit in
        // scriptDoneMasks[1], after which canStart refuses.
        Game.set("ScriptController", "stepper", talk);
        Game.setOf(talk, "currentIndex", 0);
        invoke(talk, "advance", new Class<?>[0]);
        assertEquals(3, Game.num("ScriptController", "scriptOp"));
        invoke(talk, "advance", new Class<?>[0]);
        assertEquals(6, Game.num("ScriptController", "scriptOp"));
        invoke(talk, "advance", new Class<?>[0]);
        assertNull(Game.get("ScriptController", "stepper"));
        assertEquals(-1, Game.numOf(sequence, "runState"));
        int slot = Game.numOf(talk, "slot");
        assertTrue((((int[]) Game.get("GameCanvas", "scriptDoneMasks"))[1] & 1 << slot) != 0);
        assertFalse((Boolean) invoke(sequence, "canStart", new Class<?>[0]));
        // a condition on an actor's mode (ConditionChecker id 2), here the player's
        Object checker = make("ConditionChecker");
        Object parser = make("ScriptParser");
        // arg0 0 picks the player and arg1 5 is the mode required, so canStart is false at mode 0
        // and true at mode 5. The mode is set back to 0 afterwards.
        Game.setOf(parser, "label", "@id=2|@arg0=0|@arg1=5");
        Object conditions = java.lang.reflect.Array.newInstance(Game.type("ScriptParser"), 1);
        java.lang.reflect.Array.set(conditions, 0, parser);
        Game.setOf(checker, "conditions", conditions);
        Game.setOf(Game.player(), "mode", 0);
        assertFalse((Boolean) invoke(checker, "canStart", new Class<?>[0]));
        Game.setOf(Game.player(), "mode", 5);
        assertTrue((Boolean) invoke(checker, "canStart", new Class<?>[0]));
        Game.setOf(Game.player(), "mode", 0);
    }
}
