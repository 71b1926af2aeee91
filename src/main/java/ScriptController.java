/*
 * Runs scripted sequences from shared static state. update performs one step of the current op,
 * chosen by scriptOp with its arguments in scriptArgs. It moves actors, pans the camera, shows or
 * hides shells, grants items or opens a dialog, and calls stepper.advance() once a step is
 * complete. A second layer of text entries, loaded by loadEntries, is started by id in
 * activateEntry. processInput checks the current entry each frame against held keys and game
 * state, and nextEntry walks to the next entry until the id's bit is set in doneMask.
 * applyDirective spawns or removes up to four boundary objects in GameObject.bounds, tracked in
 * activeSides.
 */
import javax.microedition.lcdui.Graphics;

/** 剧情/脚本控制器。 */
public final class ScriptController implements LookupTables
{
    // 脚本路径与当前执行状态。
    static String[] entries;
    /**
     * Entry text now being checked; while it is non-null, activateEntry refuses to start another
     * id.
     */
    static String currentEntry;
    /**
     * Last shell looked up by an op; later ops and cases overwrite it.
     */
    static GameObject currentActor;
    /**
     * Its advance() ends the current step; it must be set before update, processInput or
     * applyDirective(scriptArgs) reach it.
     */
    static SpriteDef stepper;
    static String scriptArgs;
    /**
     * Argument string drawn by paint: int arg 0 and string arg 1.
     */
    static String pendingDialog;

    /**
     * Key mask built from the current entry's first argument, or 0 when no entry is active.
     */
    static int currentHash = 0;
    /**
     * Bit i is set once every consecutive entry with id i has been consumed; ids of 32 and up
     * wrap, because int shifts use only the low 5 bits.
     */
    static int doneMask;
    /**
     * Id of the entry group being run, or -1 after op 15 has seen it finish.
     */
    private static int currentId = -1;

    // 数值与计数器。
    static int scriptOp = -1;
    /**
     * Set by op 8 from its step argument.
     */
    static int scrollStep = 8;
    /**
     * Index in entries of currentEntry.
     */
    private static int currentIndex;
    /**
     * Remaining matches the current entry needs; loaded from the top digits of its number only
     * when it is 0.
     */
    private static int repeatCount = 0;

    // 布尔状态与控制标志。
    static boolean dirty;
    /**
     * Set by op 10 with target -1; nothing in this class clears it.
     */
    static boolean stopRequested;
    /**
     * Set when op 10 finishes in battle; the next op 10 call with active shells clears it instead
     * of checking further.
     */
    static boolean pendingLoad;
    private static boolean inRange;
    /**
     * OR of the flag bits below for the boundary objects that now exist.
     */
    private static int activeSides;
    /**
     * Single-bit masks for the four sides: 1, 2, 4, 8.
     */
    private static int flagLeft = 1;
    private static int flagRight = 2;
    private static int flagUp = 4;
    private static int flagDown = 8;

    /**
     * Runs one frame of the current script op; an op that has not finished simply returns and is
     * retried on the next call, since only stepper.advance() moves on.
     */
    public static void update()
    {
        switch (scriptOp)
        {
            // Moves an actor toward (x, y) in 8.8 fixed point; args are actor id, x, y, snap and
            // follow.
            case 0: // '\0'
                int actorId = ScriptParser.parseIntArg(scriptArgs, 0);
                int targetX = ScriptParser.parseIntArg(scriptArgs, 1) << 8;
                int targetY = ScriptParser.parseIntArg(scriptArgs, 2) << 8;
                int snap = ScriptParser.parseIntArg(scriptArgs, 3);
                int follow = ScriptParser.parseIntArg(scriptArgs, 4);
                currentActor = StageLoader.findShell(actorId, true);
                // The actor's current speed is kept and only clamped to the remaining distance so
                // it cannot overshoot, e.g. velX 0x300 with 0x100 left gives speedX 0x100.
                int speedX = Math.abs(currentActor.velX);
                int speedY = Math.abs(currentActor.velY);
                if (Math.abs(targetX - currentActor.posX) < speedX)
                    speedX = Math.abs(targetX - currentActor.posX);
                if (Math.abs(targetY - currentActor.posY) < speedY)
                    speedY = Math.abs(targetY - currentActor.posY);
                if (currentActor.posX <= targetX)
                    currentActor.velX = speedX;
                else
                if (currentActor.posX > targetX)
                    currentActor.velX = -speedX;
                if (currentActor.posY <= targetY)
                    currentActor.velY = speedY;
                else
                if (currentActor.posY > targetY)
                    currentActor.velY = -speedY;
                if (snap == 1)
                {
                    currentActor.posX = targetX;
                    currentActor.posY = targetY;
                    stepper.advance();
                } else
                if (currentActor.posX == targetX && currentActor.velY == 0)
                {
                    currentActor.velX = 0;
                    currentActor.velY = 0;
                    stepper.advance();
                } else
                {
                    currentActor.move();
                    // The camera takes whole pixels, hence the >>8.
                    if (follow == 1)
                        GameCanvas.updateCamera(true, currentActor.posX >> 8, currentActor.posY >> 8);
                }
                break;

            case 3: // '\003'
                // Only opens the dialog; this op never advances by itself.
                pendingDialog = scriptArgs;
                GameCanvas.dialogOpen = true;
                break;

            case 4: // '\004'
                int k = ScriptParser.parseIntArg(scriptArgs, 0);
                // Marks the sub-stage just left as unlocked, using the old level; `1 << a + b`
                // shifts by the sum a + b.
                GameCanvas.unlockedMask |= 1 << Tables.firstSubStageBits[GameCanvas.level] + GameCanvas.subIndex;
                GameCanvas.level = k;
                GameObject.spawnMode = 1;
                // If enterArea fails, the op is retried on the next frame with level already
                // switched.
                if (GameCanvas.enterArea(1))
                {
                    GameCanvas.autoSave = false;
                    GameCanvas.gameMode = 3;
                    stepper.advance();
                }
                break;

            case 8: // '\b'
                int l = ScriptParser.countArgs(scriptArgs);
                int i1 = ScriptParser.parseIntArg(scriptArgs, 0);
                int i2 = ScriptParser.parseIntArg(scriptArgs, 1);
                // With two args, the first is an actor id whose pixel X becomes the target and the
                // second is the step; with three, the first is X itself and the third is the step.
                if (l == 2)
                {
                    currentActor = StageLoader.findShell(i1, true);
                    i1 = currentActor.posX >> 8;
                    scrollStep = i2;
                } else
                {
                    scrollStep = ScriptParser.parseIntArg(scriptArgs, 2);
                }
                int j1 = GameCanvas.cameraX;
                GameCanvas.updateCamera(true, i1, GameCanvas.cameraY + 176);
                // Finishes once cameraX stops changing, so the camera has reached the target or
                // can move no further.
                if (j1 == GameCanvas.cameraX)
                    stepper.advance();
                break;

            case 9: // '\t'
                int j2 = ScriptParser.parseIntArg(scriptArgs, 0);
                int l3 = ScriptParser.parseIntArg(scriptArgs, 1);
                currentActor = StageLoader.findShell(j2, true);
                // Sets the actor's action and advances at once.
                currentActor.setAction(l3);
                stepper.advance();
                break;

            case 10: // '\n'
                // Args are target, amount and waitMode; target -1 stops, -2 shakes, and any other
                // value is an actor id.
                int target = ScriptParser.parseIntArg(scriptArgs, 0);
                int amount = ScriptParser.parseIntArg(scriptArgs, 1);
                int waitMode = ScriptParser.parseIntArg(scriptArgs, 2);
                if (target == -1)
                {
                    stopRequested = true;
                    if (waitMode == 0)
                    {
                        // With waitMode 0, it waits until autoSave becomes true.
                        if (GameCanvas.autoSave)
                            stepper.advance();
                    } else
                    {
                        stepper.advance();
                    }
                } else
                if (target == -2)
                {
                    GameCanvas.shaking = true;
                    GameCanvas.shakeTimer = amount;
                    if (waitMode == 1)
                        stepper.advance();
                    else
                    if (stepCounter == amount)
                        stepper.advance();
                } else
                {
                    currentActor = StageLoader.findShell(target, false);
                    if (currentActor != null)
                    {
                        currentActor.flags = 1 | currentActor.flags;
                        StageLoader.actorFlags[target] = 0x10 | StageLoader.actorFlags[target];
                    }
                    // One extra call is absorbed after an in-battle finish while shells are still
                    // active.
                    if (pendingLoad && StageLoader.activeCount > 0)
                        pendingLoad = false;
                    else
                    if (waitMode != 0 || currentActor == null)
                    {
                        if (!GameCanvas.inBattle)
                        {
                            int slotFlags = 0;
                            // A target of 0 or below keeps slotFlags at 0, so the spawn path is
                            // taken.
                            if (target > 0)
                                slotFlags = StageLoader.actorFlags[target];
                            if ((slotFlags & 0x100) == 0)
                            {
                                // Without flag 0x100 the actor is spawned and marked; only
                                // waitMode 1 advances, so other modes come back here on later
                                // calls.
                                currentActor = StageLoader.shellForActor(target);
                                currentActor.flags = 1 | currentActor.flags;
                                StageLoader.actorFlags[target] = 0x10 | StageLoader.actorFlags[target];
                                if (waitMode == 1)
                                    stepper.advance();
                            } else
                            {
                                GameObject found = StageLoader.findShell(target, false);
                                // With 0x100 set, it waits until no shell for the target remains.
                                if (found == null)
                                    stepper.advance();
                            }
                        }
                    } else
                    if ((GameCanvas.defeatedMasks[GameCanvas.level] & 1 << currentActor.data[3]) != 0)
                        if (!GameCanvas.inBattle)
                            stepper.advance();
                        else
                        if (amount > 0 && StageLoader.activeCount == amount)
                        {
                            pendingLoad = true;
                            stepper.advance();
                        }
                }
                break;

            case 6: // '\006'
                int l2k = ScriptParser.parseIntArg(scriptArgs, 0);
                int j3 = ScriptParser.parseIntArg(scriptArgs, 1);
                GameCanvas.addItem(l2k, j3);
                // Message is text 61, then item name, a space, the count and the unit.
                Sprite.pushMessage((new StringBuffer()).append(GameCanvas.textTable[61]).append(GameCanvas.getItemName(l2k)).append(" ").append(j3).append(GameCanvas.getItemUnit(l2k)).toString());
                stepper.advance();
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
            case 7: // '\007'
            case 11: // '\013'
            case 12: // '\f'
            // These ops do nothing here and never advance; op 15 is finished from processInput.
            default:
                break;

            case 13: // '\r'
                int l3k;
                // A positive id shows the actor by setting flag 1, a negative id hides it and
                // frees its slot, and 0 only advances.
                if ((l3k = ScriptParser.parseIntArg(scriptArgs, 0)) > 0)
                {
                    GameObject actor = StageLoader.shellForActor(l3k);
                    actor.flags = 1 | actor.flags;
                }
                else
                if(l3k<0) {
                    l3k=-l3k;
                    GameObject actor=StageLoader.shellForActor(l3k);
                    actor.flags=GameObject.clearFlag(1,actor.flags);
                    StageLoader.deactivateShell(actor.slotIndex);
                }
                stepper.advance();
                break;

            case 14: // '\016'
                // applyDirective advances by itself, because scriptArgs is passed as the same
                // object.
                applyDirective(scriptArgs);
                break;

            case 16: // '\020'
                int i3 = ScriptParser.parseIntArg(scriptArgs, 0);
                // Advances whether or not the entry actually started.
                activateEntry(i3);
                stepper.advance();
                break;
        }
        // Counts every call, including calls that only waited.
        stepCounter++;
    }

    public static void loadEntries()
    {
        // Reads 27 texts from index 141 on; reloading restores slots that nextEntry has nulled.
        entries = new String[27];
        for (int i = 0; i < 27; i++)
            entries[i] = GameCanvas.textTable[i + 141];

    }

    /**
     * Starts the first entry whose parsed id equals i; entries of one id must be consecutive,
     * because nextEntry only steps to the following index.
     */
    public static void activateEntry(int i)
    {
        // Skips negative ids, finished ids and any call while an entry is running.
        if (i < 0 || (doneMask & 1 << i) != 0 || currentEntry != null)
            return;
        currentId = i;
        GameCanvas.resetInput();
        String s;
        for (int j = 0; j < entries.length; j++)
        {
            if ((s = entries[j]) == null || ScriptParser.parseId(s) != currentId)
                continue;
            currentEntry = s;
            currentIndex = j;
            if (ScriptParser.parseName(currentEntry).equals("Dialog"))
            {
                GameCanvas.dialogOpen = true;
                pendingDialog = currentEntry;
            }
            // A literal is passed, so applyDirective does not advance the stepper, as long as
            // scriptArgs is a different object.
            applyDirective("@arg0=left|right");
            break;
        }

    }

    public static void reset()
    {
        scriptArgs = null;
        stepper = null;
        currentActor = null;
        pendingDialog = null;
    }

    /**
     * Checks the active entry against input and state; it returns false for a Dialog entry, a
     * selection mismatch or an unmet condition whose last digit is nonzero, and true otherwise.
     */
    public static boolean processInput()
    {
        if (currentEntry != null)
        {
            if (ScriptParser.parseName(currentEntry).equals("Dialog"))
                return false;
            String s = ScriptParser.getStrArg(currentEntry, 0);
            // The number packs fields by decimal digits, e.g. 31203991 gives repeat 3, level 12,
            // subState 3, value 99 (any) and mode 1.
            int i = ScriptParser.parseIntArg(currentEntry, 1);
            if (repeatCount == 0)
                repeatCount = i / 10000000;
            int j = (i % 10000000) / 0x186a0;
            int l = (i % 0x186a0) / 1000;
            int j1 = (i % 1000) / 10;
            int l1 = i % 10;
            currentHash = keyMask(s);
            // While dirty, flag 1 is forced onto the player on every call.
            if (dirty)
                GameObject.player.flags = 1 | GameObject.player.flags;
            inRange = GameCanvas.isKeyHeld(currentHash);
            // Mode 2 needs the whole key set held and then also the keys after the last '/', plus
            // selectedIndex equal to the value unless it is 99.
            if (l1 == 2 && inRange)
            {
                int i1 = keyMask(s.substring(s.lastIndexOf('/') + 1));
                if (GameCanvas.isKeyHeld(i1))
                {
                    if (j1 != 99 && GameCanvas.selectedIndex == j1)
                        nextEntry();
                    else
                    if (j1 == 99)
                        nextEntry();
                    else
                        return false;
                } else
                {
                    return true;
                }
            } else
            if (l1 == -1 && inRange)
            {
                nextEntry();
            } else
            if (inRange && GameCanvas.level == j && (l == 99 || GameCanvas.subState == l) && (j1 == 99 || j1 == GameCanvas.findStateValue(1, GameCanvas.subState)))
            {
                // Moves on once the count has run down; a repeat of 0 advances on the first match.
                if (--repeatCount > 0)
                    return true;
                nextEntry();
            } else
            if (l1 != 0)
                return false;
        } else
        {
            currentHash = 0;
            repeatCount = 0;
            // Op 15 waits until entry 0 or 1 is done and the player is in mode 0.
            if (scriptOp == 15 && (currentId == 0 || currentId == 1) && (doneMask & 1 << currentId) != 0 && GameObject.player.mode == 0)
            {
                currentId = -1;
                stepper.advance();
            }
            // Entry 1 starts by itself once playerLevel exceeds 1.
            if (GameObject.playerLevel > 1 && (doneMask & 2) == 0)
                activateEntry(1);
        }
        return true;
    }

    /**
     * ORs bits for each key name found anywhere in s, so the part after '/' also counts; "keyAny"
     * gives -1, all bits, and no known name gives 0.
     */
    private static int keyMask(String s)
    {
        int i = 0;
        if (s.indexOf("keyAny") != -1)
            i = -1;
        if (s.indexOf("key0") != -1)
            i |= 0x10;
        if (s.indexOf("key1") != -1)
            i |= 0x20;
        if (s.indexOf("key2") != -1)
            i |= 0x41;
        if (s.indexOf("key3") != -1)
            i |= 0x80;
        if (s.indexOf("key4") != -1)
            i |= 0x104;
        if (s.indexOf("key5") != -1)
            i |= 0x100200;
        if (s.indexOf("key6") != -1)
            i |= 0x408;
        if (s.indexOf("key7") != -1)
            i |= 0x800;
        if (s.indexOf("key8") != -1)
            i |= 0x1002;
        if (s.indexOf("key9") != -1)
            i |= 0x2000;
        if (s.indexOf("key*") != -1)
            i |= 0x4000;
        if (s.indexOf("key#") != -1)
            i |= 0x8000;
        if (s.indexOf("keyLSoft") != -1)
            i |= 0x10000;
        if (s.indexOf("keyRSoft") != -1)
            i |= 0x20000;
        return i;
    }

    public static void nextEntry()
    {
        // The entry is consumed, and the id is done when the next entry has another id or the list
        // ends.
        if (currentIndex + 1 < entries.length)
        {
            entries[currentIndex] = null;
            String s;
            if (ScriptParser.parseId(s = entries[currentIndex + 1]) != currentId)
                doneMask |= 1 << currentId;
        } else
        {
            doneMask |= 1 << currentId;
        }
        // When the id is done, the left and right boundaries are removed and no entry stays
        // active.
        if ((doneMask & 1 << currentId) != 0)
        {
            applyDirective("@arg0=-left|-right");
            currentEntry = null;
        }
        else
        {
            currentIndex++;
            currentEntry = entries[currentIndex];
        }
        // Dialog state follows the new entry and is cleared when there is none.
        if (currentEntry != null && ScriptParser.parseName(currentEntry).equals("Dialog"))
        {
            GameCanvas.dialogOpen = true;
            pendingDialog = currentEntry;
        }
        else
        {
            GameCanvas.dialogOpen = false;
            pendingDialog = null;
        }
    }

    /**
     * Draws pendingDialog, set by op 3 or by a Dialog entry.
     */
    public static void paint(Graphics g)
    {
        MenuRenderer.drawConversation(g, ScriptParser.parseIntArg(pendingDialog, 0), ScriptParser.getStrArg(pendingDialog, 1));

    }

    /**
     * Spawns or removes boundary objects by the side words in the first argument; bounds slots are
     * left 0, up 1, right 2, down 3, an order that differs from the flag bits.
     */
    private static void applyDirective(String s)
    {
        String s1;
        // Any '-' switches the whole string to removal, e.g. "left|-right" only removes the right
        // side.
        if ((s1 = ScriptParser.getStrArg(s, 0)).indexOf("-") == -1)
        {
            // The side bit prevents duplicates when the same side is named again.
            if ((s1.indexOf("left") != -1 || s1.indexOf("all") != -1) && (activeSides & flagLeft) == 0)
            {
                activeSides |= flagLeft;
                // Positions are in 8.8: left and right sit at cameraX and cameraX+320, up and down
                // at cameraY and cameraY+240, centred on the other axis.
                GameObject spriteL =GameObject.create(16,1,GameCanvas.cameraX<<8, GameCanvas.centerY<<8, false);
                GameObject.bounds[0]=spriteL;
            }
            if ((s1.indexOf("right") != -1 || s1.indexOf("all") != -1) && (activeSides & flagRight) == 0)
            {
                activeSides |= flagRight;
                GameObject spriteR=GameObject.create(16,2, GameCanvas.cameraX+320<<8, GameCanvas.centerY<<8, false);
                GameObject.bounds[2]=spriteR;
            }
            if ((s1.indexOf("up") != -1 || s1.indexOf("all") != -1) && (activeSides & flagUp) == 0)
            {
                activeSides |= flagUp;
                GameObject spriteU=GameObject.create(16,3, GameCanvas.centerX<<8, GameCanvas.cameraY<<8, false);
                GameObject.bounds[1]=spriteU;
            }
            if ((s1.indexOf("down") != -1 || s1.indexOf("all") != -1) && (activeSides & flagDown) == 0)
            {
                activeSides |= flagDown;
                GameObject spriteD=GameObject.create(16,4, GameCanvas.centerX<<8, GameCanvas.cameraY+240<<8, false);
                GameObject.bounds[3]=spriteD;
            }
        } else
        {
            if ((s1.indexOf("-left") != -1 || s1.indexOf("-all") != -1) && (activeSides & flagLeft) != 0)
            {
                activeSides &= ~flagLeft;
                // Only objects with a negative spawnIndex have their slot freed; the reference is
                // always dropped.
                if (GameObject.bounds[0] != null && GameObject.bounds[0].spawnIndex < 0)
                    StageLoader.deactivateShell(GameObject.bounds[0].slotIndex);
                GameObject.bounds[0] = null;
            }
            if ((s1.indexOf("-right") != -1 || s1.indexOf("-all") != -1) && (activeSides & flagRight) != 0)
            {
                activeSides &= ~flagRight;
                if (GameObject.bounds[2] != null && GameObject.bounds[2].spawnIndex < 0)
                    StageLoader.deactivateShell(GameObject.bounds[2].slotIndex);
                GameObject.bounds[2] = null;
            }
            if ((s1.indexOf("-up") != -1 || s1.indexOf("-all") != -1) && (activeSides & flagUp) != 0)
            {
                activeSides &= ~flagUp;
                if (GameObject.bounds[1] != null && GameObject.bounds[1].spawnIndex < 0)
                    StageLoader.deactivateShell(GameObject.bounds[1].slotIndex);
                GameObject.bounds[1] = null;
            }
            if ((s1.indexOf("-down") != -1 || s1.indexOf("-all") != -1) && (activeSides & flagDown) != 0)
            {
                activeSides &= ~flagDown;
                if (GameObject.bounds[3] != null && GameObject.bounds[3].spawnIndex < 0)
                    StageLoader.deactivateShell(GameObject.bounds[3].slotIndex);
                GameObject.bounds[3] = null;
            }
        }
        // Identity test: only the call from op 14 advances the stepper.
        if (s == scriptArgs)
            stepper.advance();
    }

    /**
     * Calls to update so far; op 10 compares it with the shake amount.
     */
    static int stepCounter;
}
