/*
 * Holds one stage actor's position, stats and animation state, and the static globals that all
 * actors share: the player, boss and bonus references, the spell slots, saved progress and the
 * combo counters. Actors come from StageLoader's shells, either through create or filled from a
 * stage record by loadFromRoute, and updateByType then sets them up by kind. Each frame,
 * updateBehavior runs the logic for the actor's kind and advances its animation, and render draws
 * the current cell. Positions carry 8 fraction bits, and hit boxes come from the current cell,
 * mirrored when the actor faces left. A hit goes from hitEnemies or an enemy attack into takeHit,
 * and a kill goes into defeated, which pays experience and coins and may raise the player's level.
 */
import javax.microedition.lcdui.Graphics;

/** 舞台上的角色：主角、敌人、首领、宠物、法术、存档点与屏幕边界。 */
public final class GameObject {
    // Actions: animation groups of every actor sprite
    static final int ACT_IDLE = 0;
    static final int ACT_WALK = 1;
    static final int ACT_ATTACK = 2;
    static final int ACT_HURT = 3;
    static final int ACT_JUMP = 4;
    static final int ACT_DIE = 5;

    /**
     * Velocities are in 1/256 pixel per frame. Gravity adds one pixel per frame each frame, a fall
     * is capped at 12 pixels per frame, and a jump starts at 10 pixels per frame upward.
     */
    private static final int GRAVITY = 256;
    private static final int MAX_FALL = 12 << 8;
    private static final int JUMP_SPEED = -10 << 8;
    /**
     * Key mask tested with isKeyPressed to attack, and to use a save point.
     */
    private static final int FIRE = 0x100000;

    // Position and velocity in 1/256 pixel, feet at (posX, posY)
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Chooses the branch taken in updateByType and updateBehavior: 0 player, 1 to 9 enemies (7 and
     * up becomes the boss), 10 follower, 11 player spell, 12 thrown shot, 13 save point, 16
     * skipped by render and by the behaviour update. reset puts -1 back.
     */
    int kind = -1;
    /**
     * Current animation group, an index into the sprite info's groupSizes and groupData; for a
     * spell it is the skill index.
     */
    int sequenceIndex;
    /**
     * Extra shorts from the actor's stage record. Index 1 holds a cinematic index for a boss (a
     * negative value lets the dead enemy be removed), and index 3 holds a defeated-mask bit.
     */
    short[] data;
    int hitPoints;
    int maxHitPoints;
    int stamina;
    int maxStamina;
    int attackPower;
    int defense;
    int baseAttack;
    int baseDefense;
    int baseSpeed;
    // 0 idle, 1 engaged, 2 attacking, 3 hurt, 4 defeated
    int mode;
    /**
     * Bit 0 holds the actor for a script; updateBehavior clears it once ScriptController.dirty is
     * false.
     */
    int flags;
    int spawnIndex;
    /**
     * Shell index handed to StageLoader.deactivateShell; -1 while the actor is not placed.
     */
    int slotIndex = -1;
    int routeIndex = -1;
    int routeStep;
    int depth = -1;
    int renderFlags = 2;
    /**
     * Bit 0 is set by fall while the actor stands on a solid tile, and jumping requires it.
     */
    int collisionFlags;
    boolean facingLeft;
    /**
     * Counted down once per frame in updateBehavior; hitEnemies sets it to 60 on each enemy it
     * strikes.
     */
    int cooldown;
    /**
     * Used on the skillTimers entries: frames left before that skill can be cast again.
     */
    int remaining;
    /**
     * Index of the current cell, whose 8 shorts in cellData hold the body box first and the attack
     * box second.
     */
    private int cell;
    private int frameIndex;
    private int frameTimer;
    /**
     * Set when the animation wraps past its last frame; setAction clears it.
     */
    private boolean finished;
    /**
     * Stops one attack animation from dealing damage more than once; setAction clears it.
     */
    private boolean struck;
    /**
     * Counted down once per frame: the hurt time, an enemy's pause between attacks and a shot's
     * lifetime.
     */
    private int timer;
    private int skill;

    static GameObject player;
    static GameObject boss;
    static GameObject bonus;
    static GameObject lastAttacker;
    /**
     * Entry 0 is a left wall and entry 2 a right wall; updatePlayer keeps the player's body box
     * between their x positions.
     */
    static GameObject[] bounds = new GameObject[4];
    /**
     * useHotkeys stores each cast spell under its skill index; release clears the entry.
     */
    static GameObject[] slots = new GameObject[4];
    /**
     * Plain objects used only for their remaining countdown, one per skill, created on first use.
     */
    static GameObject[] skillTimers = new GameObject[4];
    /**
     * Shots the kind-7 boss still has to throw in the current volley.
     */
    static int pendingSpawns;
    static int activeCount;
    /**
     * spawnIndex of each live boss shot, with 0 marking a free entry; activeCount counts the
     * filled entries.
     */
    static int[] spawnPool = new int[4];
    static int spawnMode;
    // Saved state
    static int introPlayed;
    static int playerLevel = 1;
    static int experience;
    static int nextLevelExperience = 1;
    static int skillPoints;
    static byte[] skillLevels = new byte[4];
    static int checkpoint;
    static int coins;
    /**
     * Every entry starts as -999, the value useHotkeys also treats as empty.
     */
    static int[] inventory = new int[30];
    /**
     * High byte is the piece id, low byte its level; 0 in the low byte means unset.
     */
    static short[] upgradeLevels = new short[4];
    // Combo
    static int comboHits;
    static int comboFrames;
    static int comboShown;
    /**
     * Scratch boxes reused by getHitBox callers, so each call overwrites the result of the
     * previous call on the same array.
     */
    static short[] tempBox = new short[4];
    private static short[] bodyBox = new short[4];
    private static short[] otherBox = new short[4];
    private static short[] ownBox = new short[4];

    static {
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = -999;
        }
    }

    /**
     * Returns null when activateShell hands out no shell. kind must be set before setAction,
     * because loadCell reads the sprite info for that kind; updateByType then resets mode to 0 for
     * every kind except 16.
     */
    static GameObject create(int kind, int mode, int x, int y, boolean facingLeft) {
        GameObject obj = StageLoader.activateShell(-1, false);
        if (obj != null) {
            obj.kind = kind;
            obj.mode = mode;
            obj.posX = x;
            obj.posY = y;
            obj.facingLeft = facingLeft;
            obj.setAction(0);
            obj.updateByType();
        }
        return obj;
    }

    static int clearFlag(int bit, int flags) {
        return flags & ~bit;
    }

    /**
     * Copies the actor's four bounds shorts, found at actorId * 4 in entryBounds.
     */
    static short[] copyFrameBox(int actorId, short[] box) {
        System.arraycopy(StageLoader.entryBounds, actorId << 2, box, 0, 4);
        return box;
    }

    // Uses one consumable on the player
    static boolean applyPickup(int itemId) {
        // Only ids from 100 to 199 are consumables. A false result leaves the item in the
        // inventory.
        if (itemId < 100 || itemId >= 200 || player == null) {
            return false;
        }
        // Each consumable uses three ints of itemTable[1]: item 105 gives row 15, heals by entry
        // 15 and restores stamina by entry 16, both capped at the maximum.
        int row = itemId % 100 * 3;
        player.hitPoints = Math.min(player.maxHitPoints, player.hitPoints + GameCanvas.itemTable[1][row]);
        player.stamina = Math.min(player.maxStamina, player.stamina + GameCanvas.itemTable[1][row + 1]);
        return true;
    }

    static void endCombo() {
        comboHits = 0;
        comboFrames = 0;
        comboShown = 0;
    }

    /**
     * Reads the actor's record: the type at offset 2, x at 8, y at 10, the first action at 12, the
     * number of data shorts at 22 and the shorts from 24 onward. A negative actorId skips the read
     * and only clears renderFlags.
     */
    final boolean loadFromRoute(int slot, int actorId) {
        slotIndex = slot;
        if (actorId >= 0) {
            byte[] raw = StageLoader.rawData;
            int offset = StageLoader.entryOffsets[actorId];
            int type = DataReader.readShortAt(raw, offset + 2);
            // && binds tighter than ||, so the level mask is tested only for types 1 to 9, 13 and
            // 14; a rejected actor gets slotIndex -1 and false.
            if (type < 0 || type >= GameCanvas.spriteInfos.length
                    || (type >= 1 && type <= 9 || type == 13 || type == 14)
                    && (TileLayer.spriteLevelMasks[type] & 1L << GameCanvas.level) == 0L) {
                slotIndex = -1;
                return false;
            }
            kind = type;
            posX = DataReader.readShortAt(raw, offset + 8) << 8;
            posY = DataReader.readShortAt(raw, offset + 10) << 8;
            data = new short[DataReader.readShortAt(raw, offset + 22)];
            for (int i = 0; i < data.length; i++) {
                data[i] = DataReader.readShortAt(raw, offset + 24 + (i << 1));
            }
            spawnIndex = actorId;
            setAction(DataReader.readShortAt(raw, offset + 12));
        }
        renderFlags = 0;
        return true;
    }

    final void updateByType() {
        mode = kind == 16 ? mode : 0;
        depth = 5;
        switch (kind) {
        case 0:
            player = this;
            // The player draws over most other actors, under a spell (11) and a shot (11) but over
            // the follower (9).
            depth = 10;
            introPlayed = 1;
            // Upgrade slots that are still unset become piece i at level 1, so applyStats finds a
            // valid row for every slot.
            for (int i = 0; i < upgradeLevels.length; i++) {
                if ((upgradeLevels[i] & 0xFF) == 0) {
                    upgradeLevels[i] = (short) (i << 8 | 1);
                }
            }
            applyStats(false);
            posX = Tables.subStageSpawnX[GameCanvas.level][GameCanvas.subIndex] << 8;
            // Tiles are 16 pixels wide, so posX >> 12 is the tile column. The loop drops down the
            // column to the first non-empty tile of layer 2, or to the last row: with rows 0 to 12
            // empty, the player lands at row 13, which is 208 pixels.
            int column = posX >> 12;
            int row = 0;
            while (row < StageLoader.layerHeights[2] - 1 && StageLoader.tileAt(column, row) == 0) {
                row++;
            }
            posY = row << 12;
            collisionFlags |= 1;
            break;
        case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
            // enemyTable columns: 0 hit points, 1 attack, 2 defense, 5 speed; defeated reads 3 as
            // experience and 4 as coins.
            int[] stats = GameCanvas.enemyTable[kind - 1];
            maxHitPoints = hitPoints = stats[0];
            attackPower = stats[1];
            defense = stats[2];
            baseSpeed = stats[5];
            velX = facingLeft ? -baseSpeed << 8 : baseSpeed << 8;
            if (kind >= 7) {
                boss = this;
                GameCanvas.inBattle = true;
            }
            break;
        case 10:
            bonus = this;
            depth = 9;
            break;
        case 13:
        case 14:
            depth = 1;
            break;
        case 16:
            depth = -1;
            break;
        }
    }

    // Level stats plus equipment; refill fills hit points and stamina
    private void applyStats(boolean refill) {
        // Stats row: 1 hit points, 2 stamina, 3 attack, 4 defense, 5 speed, 6 the experience
        // needed for the next level.
        int[] stats = GameCanvas.loadPlayerStats(playerLevel);
        nextLevelExperience = stats[6];
        maxHitPoints = stats[1];
        maxStamina = stats[2];
        baseAttack = stats[3];
        baseDefense = stats[4];
        baseSpeed = stats[5];
        attackPower = baseAttack;
        defense = baseDefense;
        int width = GameCanvas.itemTableSizes[0] & 0xFF;
        for (int i = 0; i < upgradeLevels.length; i++) {
            int level = upgradeLevels[i] & 0xFF;
            if (level > 0) {
                // Each piece has 10 level rows of width ints. Piece 2 at level 3 with width 4
                // reads offset (20 + 2) * 4 = 88: attack from entry 88 and defense from entry 89.
                int at = ((upgradeLevels[i] >> 8) * 10 + level - 1) * width;
                attackPower += GameCanvas.itemTable[0][at];
                defense += GameCanvas.itemTable[0][at + 1];
            }
        }
        // A dead player is refilled even without refill, so loading stats never leaves it at zero
        // hit points.
        if (refill || hitPoints <= 0) {
            hitPoints = maxHitPoints;
            stamina = maxStamina;
        }
    }

    /**
     * The player is never released and gets false. For any other actor, every global reference to
     * it is dropped; a boss also ends the battle.
     */
    final boolean release() {
        if (this == player) {
            return false;
        }
        if (this == boss) {
            boss = null;
            GameCanvas.inBattle = false;
        }
        if (this == bonus) {
            bonus = null;
        }
        if (this == lastAttacker) {
            lastAttacker = null;
        }
        for (int i = 0; i < 4; i++) {
            if (slots[i] == this) {
                slots[i] = null;
            }
            if (bounds[i] == this) {
                bounds[i] = null;
            }
            // spawnIndex 0 is skipped because 0 marks a free pool entry.
            if (kind == 12 && spawnPool[i] == spawnIndex && spawnIndex != 0) {
                spawnPool[i] = 0;
                activeCount--;
            }
        }
        return true;
    }

    final void reset() {
        posX = posY = velX = velY = 0;
        kind = -1;
        sequenceIndex = cell = frameIndex = frameTimer = 0;
        data = null;
        hitPoints = maxHitPoints = stamina = maxStamina = 0;
        attackPower = defense = baseAttack = baseDefense = baseSpeed = 0;
        mode = flags = collisionFlags = cooldown = remaining = timer = skill = 0;
        slotIndex = routeIndex = -1;
        routeStep = 0;
        depth = -1;
        renderFlags = 2;
        facingLeft = finished = struck = false;
    }

    /**
     * Restarts the group at frame 0 and clears finished and struck, so a new attack can hit again.
     */
    final void setAction(int action) {
        sequenceIndex = action;
        frameIndex = 0;
        frameTimer = 0;
        finished = false;
        struck = false;
        loadCell();
    }

    private void loadCell() {
        TileLayer info = GameCanvas.spriteInfos[kind];
        // groupData holds a pair per frame: the cell in the low byte, then the frame's duration. A
        // missing or empty group keeps the previous cell.
        if (info != null && sequenceIndex < info.groupSizes.length && info.groupSizes[sequenceIndex] > 0) {
            cell = info.groupData[sequenceIndex][frameIndex << 1] & 0xFF;
        }
    }

    private void animate() {
        TileLayer info = GameCanvas.spriteInfos[kind];
        // A frame with duration 3 stays up for three calls, because the first two return early.
        if (++frameTimer < info.groupData[sequenceIndex][(frameIndex << 1) + 1]) {
            return;
        }
        frameTimer = 0;
        if (++frameIndex >= info.groupSizes[sequenceIndex]) {
            frameIndex = 0;
            finished = true;
        }
        loadCell();
    }

    // Follows its cinematic route one record a frame and stays on the last
    final void snapToRoute() {
        // Each route record is 8 bytes: the action, facing, x in bytes 3 and 4, and y in bytes 5
        // and 6. Steps past the end reuse the last record, so a 40-byte route keeps reading offset
        // 32 from step 4 on.
        byte[] route = StageLoader.cinematicRoutes[StageLoader.currentAnim][routeIndex];
        int last = route.length / 8 - 1;
        int at = (routeStep < last ? routeStep : last) << 3;
        if (route[at] != sequenceIndex) {
            setAction(route[at]);
        }
        facingLeft = route[at + 1] != 0;
        posX = DataReader.combineBytes(route[at + 3], route[at + 4]) << 8;
        posY = DataReader.combineBytes(route[at + 5], route[at + 6]) << 8;
        routeStep++;
        animate();
    }

    final void updateBehavior() {
        // The hold bit lasts only while the script is dirty; the player is also held during that
        // time without the bit.
        if ((flags & 1) != 0 && !ScriptController.dirty) {
            flags = clearFlag(1, flags);
        }
        boolean held = (flags & 1) != 0 || this == player && ScriptController.dirty;
        // Timers tick before the per-kind logic, so a timer set to 8 has its first decrement on
        // the following frame.
        if (cooldown > 0) {
            cooldown--;
        }
        if (timer > 0) {
            timer--;
        }
        switch (kind) {
        case 0:
            updatePlayer(held);
            break;
        case 10:
            follow(player.posX + (player.facingLeft ? 30 << 8 : -30 << 8), player.posY - (20 << 8), 4 << 8);
            break;
        case 11:
            move();
            // Spell damage is magic value 1 of the skill times the skill's level. The spell is
            // removed when its animation finishes, and the return skips animate on the removed
            // shell.
            hitEnemies(GameCanvas.getMagicValue(skill, 1) * skillLevels[skill]);
            if (finished) {
                StageLoader.deactivateShell(slotIndex);
                return;
            }
            break;
        case 12:
            move();
            getHitBox(0, bodyBox);
            // A shot hits the player once and disappears; otherwise it expires when the 60-frame
            // timer set in throwSkill runs out.
            if (player.mode != 4 && GameCanvas.rectsIntersect(bodyBox, player.getHitBox(0, otherBox))) {
                player.takeHit(this, attackPower);
                StageLoader.deactivateShell(slotIndex);
                return;
            }
            if (timer == 0) {
                StageLoader.deactivateShell(slotIndex);
                return;
            }
            break;
        case 13:
            // The save point stores the current sub-stage as the checkpoint before the state
            // change.
            if (!held && GameCanvas.isKeyPressed(FIRE) && player.overlapsBox(getHitBox(0, bodyBox))) {
                checkpoint = GameCanvas.subIndex;
                GameCanvas.setNextState(10);
            }
            break;
        case 14:
            break;
        case 16:
            return;
        default:
            if (isEnemy()) {
                // true means the enemy was deactivated, so its animation is not advanced.
                if (updateEnemy(held)) {
                    return;
                }
            }
        }
        animate();
    }

    private void updatePlayer(boolean held) {
        for (int s = 0; s < skillTimers.length; s++) {
            if (skillTimers[s] != null && skillTimers[s].remaining > 0) {
                skillTimers[s].remaining--;
            }
        }
        // Hit points and stamina are brought back under their maximum before anything else this
        // frame.
        if (hitPoints > maxHitPoints) {
            hitPoints = maxHitPoints;
        }
        if (stamina > maxStamina) {
            stamina = maxStamina;
        }
        if (mode == 4) {
            return;
        }
        // Horizontal speed is cleared each frame, so the player moves only while a direction is
        // held or while hurt.
        velX = 0;
        if (mode == 3 && timer > 0) {
            // takeHit makes the player face the attacker, so this pushes it away at 3 pixels per
            // frame until timer reaches 0.
            velX = facingLeft ? 3 << 8 : -3 << 8;
        } else if (mode == 3) {
            mode = 0;
            setAction(ACT_IDLE);
        }
        if (mode == 1) {
            // Damage is dealt on the first cell of the attack animation that has a non-empty
            // attack box; each hit that lands adds to the combo.
            if (!struck && cellHasAttack()) {
                struck = true;
                if (hitEnemies(attackPower)) {
                    comboHits++;
                }
            }
            if (finished) {
                mode = 0;
                setAction(ACT_IDLE);
            }
        } else if (!held && mode != 3) {
            if (GameCanvas.isKeyPressed(FIRE)) {
                mode = 1;
                setAction(ACT_ATTACK);
            } else {
                // Mask 4 moves left and mask 8 moves right at baseSpeed pixels per frame.
                if (GameCanvas.isKeyHeld(4)) {
                    velX = -baseSpeed << 8;
                    facingLeft = true;
                } else if (GameCanvas.isKeyHeld(8)) {
                    velX = baseSpeed << 8;
                    facingLeft = false;
                }
                if (GameCanvas.isKeyPressed(1) && (collisionFlags & 1) != 0) {
                    velY = JUMP_SPEED;
                }
                useHotkeys();
            }
        }
        moveWithTiles();
        getHitBox(0, bodyBox);
        // Body box left at 95 with the left wall at 100 moves posX right by 5 pixels; the right
        // wall pushes back the same way.
        if (bounds[0] != null && bodyBox[0] < bounds[0].posX >> 8) {
            posX += (bounds[0].posX >> 8) - bodyBox[0] << 8;
        }
        if (bounds[2] != null && bodyBox[2] > bounds[2].posX >> 8) {
            posX -= bodyBox[2] - (bounds[2].posX >> 8) << 8;
        }
        if (mode == 0) {
            // In the air the jump animation plays, while moving the walk animation, otherwise
            // idle.
            int action = (collisionFlags & 1) == 0 ? ACT_JUMP : velX != 0 ? ACT_WALK : ACT_IDLE;
            if (action != sequenceIndex) {
                setAction(action);
            }
        }
        // Crossing the next sub-stage's edge x in game mode 1 calls enterArea with subIndex + 2.
        if (GameCanvas.gameMode == 1 && GameCanvas.subIndex + 1 < Tables.subStageEdges[GameCanvas.level].length
                && posX >> 8 >= Tables.subStageEdges[GameCanvas.level][GameCanvas.subIndex + 1]) {
            GameCanvas.enterArea(GameCanvas.subIndex + 2);
        }
    }

    private void useHotkeys() {
        for (int i = 0; i < GameCanvas.hotkeyMasks.length; i++) {
            int id = GameCanvas.hotkeys[i];
            // Unbound hotkeys hold -999 and are skipped.
            if (!GameCanvas.isKeyPressed(GameCanvas.hotkeyMasks[i]) || id == -999) {
                continue;
            }
            if (id >= 0) {
                // The item is taken out only when one is owned and applyPickup accepted it.
                if (GameCanvas.itemCount(id) > 0 && applyPickup(id)) {
                    GameCanvas.addItem(id, -1);
                }
            } else {
                // Negative ids name skills as their bitwise complement: -1 is skill 0 and -3 is
                // skill 2.
                int s = ~id;
                if (skillTimers[s] == null) {
                    skillTimers[s] = new GameObject();
                }
                int cost = GameCanvas.getMagicValue(s, 0);
                // Casting needs the skill learned, its cooldown over and stamina of at least magic
                // value 0.
                if (skillLevels[s] > 0 && skillTimers[s].remaining == 0 && stamina >= cost) {
                    GameObject magic = create(11, 0, posX + (facingLeft ? -24 << 8 : 24 << 8), posY, facingLeft);
                    if (magic != null) {
                        stamina -= cost;
                        magic.skill = s;
                        magic.setAction(s);
                        magic.velX = facingLeft ? -8 << 8 : 8 << 8;
                        magic.depth = 11;
                        slots[s] = magic;
                        // Cooldown frames come from magic value 3: value 2 with a frameInterval of
                        // 50 gives 2 * 1000 / 50 = 40 frames.
                        skillTimers[s].remaining = GameCanvas.getMagicValue(s, 3) * 1000 / GameCanvas.frameInterval;
                    }
                }
            }
        }
    }

    // Returns true when the enemy was taken off the stage
    private boolean updateEnemy(boolean held) {
        // A defeated enemy stays until its death animation ends; one whose data[1] is 0 or more is
        // never removed here.
        if (mode == 4) {
            if (finished && (data == null || data[1] < 0)) {
                StageLoader.deactivateShell(slotIndex);
                return true;
            }
            return false;
        }
        // A held enemy returns false so that updateBehavior still animates it in place.
        if (held) {
            return false;
        }
        boolean flying = kind == 4 || kind == 6;
        int dx = player.posX - posX;
        // Mode 0 patrols in its facing direction and engages when the player is within 140 by 80
        // pixels.
        if (mode == 0) {
            velX = facingLeft ? -baseSpeed << 8 : baseSpeed << 8;
            if (nearPlayer(140, 80)) {
                mode = 1;
            }
        } else if (mode == 3) {
            if (timer == 0) {
                mode = 1;
                setAction(ACT_IDLE);
            }
        } else if (mode == 2) {
            velX = 0;
            if (!struck && cellHasAttack() && player.mode != 4
                    && GameCanvas.rectsIntersect(getHitBox(1, bodyBox), player.getHitBox(0, otherBox))) {
                struck = true;
                player.takeHit(this, attackPower);
            }
            if (finished) {
                mode = 1;
                timer = 25;
                setAction(ACT_IDLE);
            }
        } else {
            facingLeft = dx < 0;
            velX = facingLeft ? -baseSpeed << 8 : baseSpeed << 8;
            if (kind == 7 && pendingSpawns > 0) {
                velX = 0;
                // A volley started with timer 60 throws when the timer reaches 54, 48 and 42, and
                // the count in pendingSpawns stops it at three.
                if (timer % 6 == 0) {
                    throwSkill();
                }
            } else if (Math.abs(dx) >> 8 < 30 && Math.abs(player.posY - posY) >> 8 < (flying ? 60 : 30)) {
                velX = 0;
                if (timer == 0) {
                    mode = 2;
                    setAction(ACT_ATTACK);
                }
            } else if (kind == 7 && timer == 0 && activeCount < spawnPool.length) {
                pendingSpawns = 3;
                timer = 60;
            }
        }
        if (mode < 2 && sequenceIndex != (velX != 0 ? ACT_WALK : ACT_IDLE)) {
            setAction(velX != 0 ? ACT_WALK : ACT_IDLE);
        }
        // Flying kinds 4 and 6 home on a point 24 pixels above the player's feet and skip gravity.
        // Walkers turn around at a wall only while patrolling.
        if (flying && mode == 1) {
            follow(player.posX, player.posY - (24 << 8), baseSpeed << 8);
        } else if (moveX() && mode == 0) {
            facingLeft = !facingLeft;
        }
        if (!flying) {
            fall();
        }
        return false;
    }

    private void throwSkill() {
        pendingSpawns--;
        GameObject shot = create(12, 0, posX, posY - (30 << 8), facingLeft);
        if (shot != null) {
            shot.attackPower = attackPower;
            shot.depth = 11;
            shot.timer = 60;
            shot.velX = facingLeft ? -6 << 8 : 6 << 8;
            // The vertical speed spreads the gap to 16 pixels above the player's feet over 20
            // frames: from 178 pixels to a target of 192 gives 3584 / 20 = 179 units per frame.
            // Shots move without gravity.
            shot.velY = (player.posY - (16 << 8) - shot.posY) / 20;
            for (int i = 0; i < spawnPool.length; i++) {
                if (spawnPool[i] == 0) {
                    spawnPool[i] = shot.spawnIndex;
                    activeCount++;
                    break;
                }
            }
        }
    }

    // Hits every engaged-able enemy the attack box meets; true when one was hit
    private boolean hitEnemies(int power) {
        // A spell strikes with its body box, any other attacker with its attack box.
        getHitBox(kind == 11 ? 0 : 1, bodyBox);
        boolean hit = false;
        for (int i = StageLoader.activeHead; i >= 0; i = StageLoader.shellNext[i]) {
            GameObject enemy = StageLoader.shells[i];
            // Hurt and defeated enemies are skipped, so one swing cannot strike an enemy again
            // while it reels.
            if (enemy.isEnemy() && enemy.mode != 3 && enemy.mode != 4
                    && GameCanvas.rectsIntersect(bodyBox, enemy.getHitBox(0, otherBox))) {
                enemy.takeHit(this, power);
                enemy.cooldown = 60;
                lastAttacker = enemy;
                hit = true;
            }
        }
        return hit;
    }

    private void takeHit(GameObject from, int power) {
        // At least 1 damage always lands: power 10 against defense 12 still deals 1.
        int damage = Math.max(1, power - defense);
        hitPoints = Math.max(0, hitPoints - damage);
        // The victim turns to face the attacker, and the knockback below pushes it away at 4
        // pixels per frame for 8 frames.
        facingLeft = from.posX < posX;
        if (isEnemy()) {
            Sprite number = Sprite.create(posX, posY - (40 << 8), -1, 0, 2);
            number.launch(facingLeft ? 1 : -1, 0, null, damage);
        }
        if (hitPoints > 0) {
            mode = 3;
            timer = 8;
            velX = facingLeft ? 4 << 8 : -4 << 8;
            setAction(ACT_HURT);
            return;
        }
        mode = 4;
        velX = 0;
        setAction(ACT_DIE);
        if (this == player) {
            GameCanvas.setNextState(27);
            return;
        }
        defeated();
    }

    private void defeated() {
        // Only enemies reach this method, so kind - 1 indexes enemyTable.
        int[] row = GameCanvas.enemyTable[kind - 1];
        experience += row[3];
        coins += row[4];
        if (data != null && data.length > 3 && data[3] >= 0) {
            // data[3] names a bit in the level's defeated mask, and actorFlags bit 4 marks the
            // actor's stage record.
            GameCanvas.defeatedMasks[GameCanvas.level] |= 1 << data[3];
        }
        if (spawnIndex >= 0) {
            StageLoader.actorFlags[spawnIndex] |= 4;
        }
        if (DataReader.randomInt(0, 2) == 0) {
            Sprite orb = Sprite.create(posX, posY - (16 << 8), 18, 0, 1);
            orb.setRandomDirection(DataReader.randomInt(0, 1));
            // The orb carries a tenth of the player's maximum hit points and stamina.
            orb.hitPointsGiven = player.maxHitPoints / 10;
            orb.staminaGiven = player.maxStamina / 10;
        }
        if (this == boss) {
            GameCanvas.inBattle = false;
            // A boss with a cinematic index in data[1] starts that cinematic, focused on itself.
            if (data != null && data.length > 1 && data[1] >= 0) {
                GameCanvas.isCinematic = true;
                StageLoader.actorIndex = spawnIndex;
                StageLoader.focusShell = this;
                StageLoader.currentAnim = data[1];
                StageLoader.animState = -1;
            }
        }
        // Each pass raises the level, grants one skill point and refills through applyStats, which
        // also loads the next threshold, so enough experience raises several levels at once.
        while (experience >= nextLevelExperience) {
            playerLevel++;
            skillPoints++;
            player.applyStats(true);
            Sprite.pushMessage(GameCanvas.textTable[47] + " " + GameCanvas.textTable[14] + playerLevel);
        }
    }

    private boolean cellHasAttack() {
        short[] cells = GameCanvas.spriteInfos[kind].cellData;
        // The attack box sits at shorts 4 to 7 of the cell; equal left and right edges mean it has
        // zero width, so the cell carries no attack.
        return cells[(cell << 3) + 4] != cells[(cell << 3) + 6];
    }

    private void follow(int x, int y, int speed) {
        // The speed is a quarter of the gap, capped at speed: 40 pixels away with a speed of 4
        // pixels gives 10 pixels, capped to 4. This slows the actor as it nears the target.
        velX = Math.max(-speed, Math.min(speed, (x - posX) / 4));
        velY = Math.max(-speed, Math.min(speed, (y - posY) / 4));
        if (velX != 0) {
            facingLeft = velX < 0;
        }
        move();
    }

    // Moves by its velocity with gravity, stopped by the solid tiles of layer 2
    private void moveWithTiles() {
        moveX();
        fall();
    }

    // Horizontal step; true when a solid tile stopped it
    private boolean moveX() {
        getHitBox(0, bodyBox);
        int halfWidth = bodyBox[2] - bodyBox[0] >> 1;
        int height = bodyBox[3] - bodyBox[1];
        int oldX = posX;
        posX += velX;
        int x = posX >> 8;
        int y = posY >> 8;
        if (velX != 0) {
            // The leading edge is probed every 8 pixels from the top of the body, together with
            // one pixel above the feet; a solid probe puts posX back and reports the blocked step.
            int side = velX > 0 ? x + halfWidth : x - halfWidth;
            for (int row = y - height + 1; row < y; row += 8) {
                if (solid(side, row) || solid(side, y - 1)) {
                    posX = oldX;
                    return true;
                }
            }
        }
        return false;
    }

    private void fall() {
        getHitBox(0, bodyBox);
        int halfWidth = bodyBox[2] - bodyBox[0] >> 1;
        int height = bodyBox[3] - bodyBox[1];
        velY = Math.min(MAX_FALL, velY + GRAVITY);
        int oldY = posY;
        posY += velY;
        int x = posX >> 8;
        int y = posY >> 8;
        // The ground bit is cleared before every vertical step, so it stays set only while a
        // landing is found this frame.
        collisionFlags &= ~1;
        if (velY >= 0) {
            if (solid(x - halfWidth + 1, y) || solid(x, y) || solid(x + halfWidth - 1, y)) {
                // Snaps the feet to the top of the tile that was hit: feet at 213 pixels end at
                // 208.
                posY = (y & ~15) << 8;
                velY = 0;
                collisionFlags |= 1;
            }
        } else if (solid(x, y - height)) {
            posY = oldY;
            velY = 0;
        }
    }

    private static boolean solid(int x, int y) {
        // Pixel coordinates are turned into 16-pixel tile indices.
        return StageLoader.tileAt(x >> 4, y >> 4) != 0;
    }

    final void render(Graphics g) {
        if (kind == 16) {
            return;
        }
        GameCanvas.spriteInfos[kind].drawCell(0, cell, (posX >> 8) - GameCanvas.cameraX,
                (posY >> 8) - GameCanvas.cameraY, facingLeft, false);
    }

    final boolean nearPlayer(int dx, int dy) {
        // Both distances are compared in whole pixels and are strictly less than the limits.
        return Math.abs(posX - player.posX) >> 8 < dx && Math.abs(posY - player.posY) >> 8 < dy;
    }

    final boolean overlapsBox(short[] box) {
        return GameCanvas.rectsIntersect(getHitBox(0, ownBox), box);
    }

    // which: 0 body box, 1 attack box of the current cell, placed at its position
    final short[] getHitBox(int which, short[] out) {
        // Cell boxes are stored relative to the feet as left, top, right, bottom. Facing left
        // mirrors them, so -6 and 10 become -10 and 6, before they are moved to the pixel
        // position.
        System.arraycopy(GameCanvas.spriteInfos[kind].cellData, (cell << 3) + (which << 2), out, 0, 4);
        if (facingLeft) {
            short left = out[0];
            out[0] = (short) -out[2];
            out[2] = (short) -left;
        }
        GameCanvas.offsetRect(out, posX >> 8, posY >> 8);
        return out;
    }

    final boolean isEnemy() {
        return kind >= 1 && kind <= 9;
    }

    final void move() {
        posX += velX;
        posY += velY;
    }

    // Takes the materials of the level out of the inventory and raises the piece
    final void upgrade(int piece, int level) {
        int[] needs = GameCanvas.upgradeTable[level - 1];
        // The table row lists item id and amount pairs starting at index 1, and each amount is
        // taken from the inventory.
        for (int i = 1; i + 1 < needs.length; i += 2) {
            GameCanvas.addItem(needs[i], -needs[i + 1]);
        }
        // The piece id in the high byte is kept and only the level in the low byte is replaced.
        upgradeLevels[piece] = (short) ((upgradeLevels[piece] & 0xFF00) | level);
        applyStats(false);
    }
}
