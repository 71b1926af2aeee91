/*
 * Loads a stage's tile layers, actor entry tables, cinematic routes and script triggers from
 * binary data, and manages a fixed pool of 100 GameObject shells for active actors. loadLevel
 * fills the tile layers that drawMap renders and tileAt queries, while loadTables parses rawData.
 * initShells must run before resetActive, which links every shell into an idle list. activateShell
 * and deactivateShell then move shells between the idle and active doubly linked lists, and
 * actorToShell maps actor ids or negative spawn tokens back to slots. startCinematic and
 * endCinematic move the current cinematic's actors along their routes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageLoader implements LookupTables {
    /**
     * Table bytes that loadTables parses, so they must be assigned before it is called.
     */
    static byte[] rawData;
    private static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static byte[][] layerTiles;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    static int entryCount;
    static int[] actorFlags;
    static int[] entryOffsets;
    static short[] entryBounds;
    static GameObject[] shells;
    /**
     * Next and previous links for both shell lists, with -1 ending a list; after resetActive each
     * slot sits in either the active list or the idle list.
     */
    static short[] shellNext;
    private static short[] shellPrev;
    static int activeHead;
    private static int idleHead;
    static short[] drawNext;
    static int nextShell;
    /**
     * Per-slot negative tokens for shells spawned without an actor id; the low 7 bits of the
     * negated token give the slot.
     */
    private static int[] shellTokens;
    static int activeCount;
    private static int animCount;
    static short[] cinematicLengths;
    static byte[] cinematicActorCounts;
    static short[][] cinematicActors;
    static byte[][][] cinematicRoutes;
    static int currentAnim;
    static int animState;
    static int actorIndex;
    static GameObject focusShell;
    private static int scriptCount;
    public static SpriteDef[] scripts;
    private static int scrollOffset;
    /**
     * Width of one background copy; drawMap tiles three copies side by side and wraps the offset
     * by this amount.
     */
    private static int scrollWidth = 160;
    static AnimatedSprite[] layerRenderers = new AnimatedSprite[4];
    static Image[] backgroundImages = new Image[4];

    /**
     * Reads entry 0 of the archive "/p<index>.bin" in full, then parses a layer count byte
     * followed, for each layer, by width and height shorts, two skipped bytes and width*height
     * tile bytes in row order.
     */
    public static void loadLevel(int archiveIndex) throws IOException {
        int byteLen;
        DataInputStream input = DataReader.openArchive(new StringBuffer().append("/p").append(archiveIndex).append(".bin").toString(), 0);
        byte[] buffer = new byte[byteLen = DataReader.getEntrySize(0)];
        input.readFully(buffer, 0, byteLen);
        input.close();
        System.gc();
        int cursor = 0;
        layerCount = buffer[0];
        ++cursor;
        layerTiles = new byte[layerCount][];
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerPixelWidths = new int[layerCount];
        layerPixelHeights = new int[layerCount];
        for (int layer = 0; layer < layerCount; ++layer) {
            layerWidths[layer] = DataReader.readShortAt(buffer, cursor);
            cursor += 2;
            layerHeights[layer] = DataReader.readShortAt(buffer, cursor);
            cursor += 2;
            // Tiles are 16 pixels square, so a layer 40 tiles wide is 640 pixels wide.
            layerPixelWidths[layer] = layerWidths[layer] << 4;
            layerPixelHeights[layer] = layerHeights[layer] << 4;
            ++cursor;
            ++cursor;
            layerTiles[layer] = new byte[layerWidths[layer] * layerHeights[layer]];
            DataReader.copyBytes(buffer, cursor, layerTiles[layer]);
            cursor += layerTiles[layer].length;
        }
        System.gc();
    }

    public static void loadTables() {
        // The entry count is a two-byte big-endian value at the start of rawData, and the first
        // entry record follows it.
        entryOffsets = new int[entryCount = DataReader.readBigEndianAt(rawData, 0, 2)];
        int offset = 2;
        entryBounds = new short[entryCount << 2];
        actorFlags = new int[entryCount];
        for (int entry = 0; entry < entryCount; ++entry) {
            entryOffsets[entry] = offset;
            // The four-byte read is narrowed to short, so only its low 16 bits reach actorFlags.
            actorFlags[entry] = (short)DataReader.readBigEndianAt(rawData, offset + 4, 4);
            // Four bounds shorts start 14 bytes into each record and are stored at entry*4 to
            // entry*4+3.
            entryBounds[entry << 2] = (short)DataReader.readBigEndianAt(rawData, offset + 10 + 3 + 1, 2);
            entryBounds[(entry << 2) + 1] = (short)DataReader.readBigEndianAt(rawData, offset + 12 + 3 + 1, 2);
            entryBounds[(entry << 2) + 2] = (short)DataReader.readBigEndianAt(rawData, offset + 14 + 3 + 1, 2);
            entryBounds[(entry << 2) + 3] = (short)DataReader.readBigEndianAt(rawData, offset + 16 + 3 + 1, 2);
            // each entry starts with its own body length
            offset += 6 + DataReader.readBigEndianAt(rawData, offset, 2);
        }
        // Each record spans 6 bytes beyond its stored length, so a length of 20 moves the offset
        // by 26; the cinematic section starts right after the last record.
        int p = offset;
        // When the count byte is 0, the cinematic arrays are left as they were.
        if ((animCount = DataReader.readByteAt(rawData, p++)) != 0) {
            cinematicLengths = new short[animCount];
            cinematicActorCounts = new byte[animCount];
            cinematicActors = new short[animCount][];
            cinematicRoutes = new byte[animCount][][];
            for (int idx = 0; idx < animCount; ++idx) {
                // Each cinematic holds a length short and an actor count byte; for each actor it
                // holds an actor id short, a route record count byte and the records.
                cinematicLengths[idx] = DataReader.readShortAt(rawData, p);
                p += 2;
                int tileCount = DataReader.readByteAt(rawData, p);
                ++p;
                cinematicActorCounts[idx] = (byte)tileCount;
                cinematicActors[idx] = new short[tileCount];
                cinematicRoutes[idx] = new byte[tileCount][];
                for (int t = 0; t < tileCount; ++t) {
                    cinematicActors[idx][t] = DataReader.readShortAt(rawData, p);
                    p += 2;
                    int subCount = DataReader.readByteAt(rawData, p);
                    ++p;
                    // Route records are 8 bytes each, so a count of 3 copies 24 bytes.
                    cinematicRoutes[idx][t] = new byte[subCount << 3];
                    DataReader.copyBytes(rawData, p, cinematicRoutes[idx][t]);
                    p += cinematicRoutes[idx][t].length;
                }
            }
        }
        int pos = p;
        // The count byte is only skipped when it is nonzero, because nothing is parsed after an
        // empty script section.
        if ((scriptCount = DataReader.readByteAt(rawData, pos)) != 0) {
            ++pos;
            scripts = new SpriteDef[scriptCount];
            for (int script = 0; script < scriptCount; ++script) {
                scripts[script] = new SpriteDef();
                scripts[script].slot = script;
                // The five bytes ahead of the bounds are skipped without being stored.
                pos += 2;
                pos += 2;
                ++pos;
                scripts[script].bounds = new short[4];
                scripts[script].bounds[0] = DataReader.readShortAt(rawData, pos);
                pos += 2;
                scripts[script].bounds[1] = DataReader.readShortAt(rawData, pos);
                pos += 2;
                scripts[script].bounds[2] = DataReader.readShortAt(rawData, pos);
                pos += 2;
                scripts[script].bounds[3] = DataReader.readShortAt(rawData, pos);
                pos += 2;
                // The count is read as a signed byte; only a positive count allocates talkActors,
                // otherwise it stays null and tryStart does not wait for a key press.
                byte extraCount = (byte)DataReader.readByteAt(rawData, pos);
                ++pos;
                if (extraCount > 0) {
                    scripts[script].talkActors = new short[extraCount];
                    for (int param = 0; param < extraCount; ++param) {
                        scripts[script].talkActors[param] = DataReader.readShortAt(rawData, pos);
                        pos += 2;
                    }
                }
                int condCount = DataReader.readByteAt(rawData, pos);
                ++pos;
                scripts[script].sequences = new ConditionChecker[condCount];
                for (int seq = 0; seq < condCount; ++seq) {
                    int reqCount;
                    int rwCount;
                    ConditionChecker checker = new ConditionChecker();
                    // Each sequence stores an unlocked flag byte and a repeat flag byte, then
                    // counted lists of conditions and actions. Each item is a length-prefixed
                    // UTF-8 string, trimmed, and parseId turns it into its number while the text
                    // is kept as its label.
                    checker.unlocked = DataReader.readByteAt(rawData, pos) == 1;
                    ++pos;
                    checker.repeats = DataReader.readByteAt(rawData, pos) == 1;
                    ++pos;
                    reqCount = DataReader.readByteAt(rawData, pos);
                    ++pos;
                    checker.conditions = new ScriptParser[reqCount];
                    for (int r = 0; r < reqCount; ++r) {
                        rwCount = DataReader.readShortAt(rawData, pos);
                        pos += 2;
                        String lbl = DataReader.readUtf8(rawData, pos, rwCount);
                        lbl = lbl.trim();
                        pos += rwCount;
                        ScriptParser cmd = new ScriptParser();
                        cmd.number = ScriptParser.parseId(lbl);
                        cmd.label = lbl;
                        checker.conditions[r] = cmd;
                    }
                    // rwCount is reused here to hold the action count.
                    rwCount = DataReader.readByteAt(rawData, pos);
                    ++pos;
                    checker.actions = new ScriptParser[rwCount];
                    for (int rw = 0; rw < rwCount; ++rw) {
                        int rLen = DataReader.readShortAt(rawData, pos);
                        pos += 2;
                        String lbl = DataReader.readUtf8(rawData, pos, rLen);
                        lbl = lbl.trim();
                        pos += rLen;
                        ScriptParser cmd = new ScriptParser();
                        cmd.number = ScriptParser.parseId(lbl);
                        cmd.label = lbl;
                        checker.actions[rw] = cmd;
                    }
                    scripts[script].sequences[seq] = checker;
                }
            }
        }
    }

    static void initShells() {
        // Builds the pool once; resetActive relies on all 100 shells existing.
        shells = new GameObject[100];
        shellNext = new short[100];
        shellPrev = new short[100];
        drawNext = new short[100];
        shellTokens = new int[100];
        for (int slot = 0; slot < 100; ++slot) {
            shells[slot] = new GameObject();
        }
    }

    public static void resetActive() {
        activeCount = 0;
        for (int slot = 0; slot < 100; ++slot) {
            // Chains every slot into the idle list 0→1→…→99, and the end links are fixed just
            // after the loop.
            shellNext[slot] = (short)(slot + 1);
            shellPrev[slot] = (short)(slot - 1);
            shells[slot].slotIndex = -1;
            shells[slot].reset();
            // Slot 5 starts with token -133: negating gives 133, and 133 & 127 is 5.
            shellTokens[slot] = -slot - 128;
        }
        shellPrev[0] = -1;
        shellNext[99] = -1;
        activeHead = -1;
        idleHead = 0;
    }

    /**
     * Takes the front idle shell and loads it for actorId, returning null if no shell is idle, if
     * a nonnegative actor already has a shell and force is false, or if loadFromRoute fails. On
     * success the shell moves to the front of the active list.
     */
    static GameObject activateShell(int actorId, boolean force) {
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        short newActiveHead = (short)idleHead;
        if (newActiveHead < 0) {
            return null;
        }
        boolean alreadyActive = actorId >= 0 && !force && GameCanvas.actorShells[actorId] >= 0;
        if (alreadyActive) {
            return null;
        }
        if (shells[newActiveHead].loadFromRoute(newActiveHead, actorId)) {
            // A tracked actor records its shell in actorShells and gets bit 256 in actorFlags; an
            // untracked spawn takes the slot's current token as its spawnIndex instead.
            if (actorId >= 0) {
                GameCanvas.actorShells[actorId] = newActiveHead;
                actorFlags[actorId] |= 256;
            } else {
                shells[newActiveHead].spawnIndex = shellTokens[newActiveHead];
                actorId = shells[newActiveHead].spawnIndex;
            }
            // Unlinks the shell from the front of the idle list, then pushes it onto the front of
            // the active list.
            if ((idleHead = shellNext[newActiveHead]) >= 0) {
                shellPrev[idleHead] = -1;
            }
            shellNext[newActiveHead] = (short)activeHead;
            if (activeHead >= 0) {
                shellPrev[activeHead] = newActiveHead;
            }
            activeHead = newActiveHead;
            ++activeCount;
            // Positions are fixed point with 8 fractional bits, so shifting right by 8 gives
            // pixels.
            TraceLog.printTrace(new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(newActiveHead).append(", pos = (").append(shells[newActiveHead].posX >> 8).append(", ").append(shells[newActiveHead].posY >> 8).append(")").append(", animationID(actionID) =  ").append(shells[newActiveHead].kind).append("(").append(shells[newActiveHead].sequenceIndex).append(")").toString());
            if (actorId >= 0) {
                // Only tracked actors are updated by type at activation.
                shells[newActiveHead].updateByType();
            }
            return shells[newActiveHead];
        }
        return null;
    }

    static GameObject deactivateShell(int slot) {
        // When release returns false the shell stays active and the method returns null.
        if (shells[slot].release()) {
            int actorSlot;
            if ((actorSlot = shells[slot].spawnIndex) >= 0) {
                GameCanvas.actorShells[actorSlot] = -1;
            } else {
                // Lowering the token by 128 keeps the same slot bits but makes old tokens stale:
                // slot 5 goes from -133 to -261, and 261 & 127 is still 5.
                shellTokens[slot] -= 128;
            }
            // Unlinks the slot from the active list, moving activeHead when the slot was first.
            if (shellPrev[slot] >= 0) {
                shellNext[shellPrev[slot]] = shellNext[slot];
            } else {
                activeHead = shellNext[slot];
            }
            if (shellNext[slot] >= 0) {
                shellPrev[shellNext[slot]] = shellPrev[slot];
            }
            // Pushes the slot onto the idle front, so the next activateShell reuses it first.
            shellPrev[slot] = -1;
            shellNext[slot] = (short)idleHead;
            if (idleHead >= 0) {
                shellPrev[idleHead] = (short)slot;
            }
            idleHead = slot;
            --activeCount;
            TraceLog.printTrace(new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorSlot).append(" : shellID = ").append(slot).append(", pos = (").append(shells[slot].posX >> 8).append(", ").append(shells[slot].posY >> 8).append(")").append(", animationID(actionID) = ").append(shells[slot].kind).append("(").append(shells[slot].sequenceIndex).append(")").toString());
            // The shell is reset after the log line, so the log shows its last position.
            shells[slot].reset();
            return shells[slot];
        }
        return null;
    }

    static int actorToShell(int actorId) {
        if (actorId >= 0) {
            return GameCanvas.actorShells[actorId];
        }
        // negative ids are spawn tokens that encode their shell slot in the low bits
        int slot = -actorId & 127;
        // A stale token no longer matches the slot's current token and maps to -1.
        if (actorId == shellTokens[slot]) {
            return slot;
        }
        return -1;
    }

    /**
     * Returns the shell already holding the actor; when there is none and activate is set, it
     * activates one without force.
     */
    static GameObject findShell(int actorId, boolean activate) {
        GameObject obj = null;
        int shellId;
        if ((shellId = StageLoader.actorToShell(actorId)) != -1) {
            obj = shells[shellId];
        }
        if (obj == null && activate) {
            obj = activateShell(actorId, false);
        }
        return obj;
    }

    /**
     * Unlike findShell, this forces activation for a nonnegative actor id with no shell, and
     * returns null for a negative token that maps to no shell.
     */
    static GameObject shellForActor(int actorId) {
        GameObject obj;
        int shellId;
        if ((shellId = StageLoader.actorToShell(actorId)) < 0) {
            if (actorId >= 0) {
                obj = StageLoader.activateShell(actorId, true);
                return obj;
            }
            return null;
        }
        return shells[shellId];
    }

    /**
     * Clears the route of every active shell, then gives each actor of currentAnim its step number
     * as routeIndex, starts it at step 0 and snaps it to the route. animState is 0 while this runs
     * and 1 afterwards.
     */
    static void startCinematic() {
        for (int shellId = activeHead; shellId >= 0; shellId = shellNext[shellId]) {
            shells[shellId].routeIndex = -1;
        }
        animState = 0;
        for (int step = 0; step < cinematicActorCounts[currentAnim]; ++step) {
            short actorId = cinematicActors[currentAnim][step];
            GameObject obj = StageLoader.shellForActor(actorId);
            obj.routeIndex = step;
            obj.routeStep = 0;
            if (obj == GameObject.player) {
                GameObject.player.setAction(0);
            }
            obj.snapToRoute();
        }
        animState = 1;
    }

    /**
     * Takes every actor of currentAnim off its route and places the player at the end of its
     * route. The cinematic only finishes when the shell of actorIndex has no hit points left,
     * which deactivates that shell, brings up the actor named in its data[0] and makes it
     * focusShell.
     */
    static void endCinematic() {
        for (int step = 0; step < cinematicActorCounts[currentAnim]; ++step) {
            short actorId = cinematicActors[currentAnim][step];
            GameObject obj = StageLoader.shellForActor(actorId);
            if (obj == GameObject.player) {
                int dataLen;
                byte[] data = cinematicRoutes[currentAnim][step];
                // position of the last 8-byte route record
                int lastEntry = (dataLen = data.length / 8) - 1 << 3;
                // For a 24-byte route, dataLen is 3 and lastEntry is 16; bytes 3–4 and 5–6 of that
                // record are combined into x and y and shifted into fixed point.
                GameObject.player.posX = DataReader.combineBytes(data[lastEntry + 3], data[lastEntry + 3 + 1]) << 8;
                GameObject.player.posY = DataReader.combineBytes(data[lastEntry + 5], data[lastEntry + 5 + 1]) << 8;
                GameObject.player.collisionFlags |= 1;
            }
            obj.routeIndex = -1;
        }
        // If this shell still has hit points, currentAnim, animState and isCinematic keep their
        // values.
        short shellId = GameCanvas.actorShells[actorIndex];
        if (shells[shellId].hitPoints == 0) {
            currentAnim = -1;
            animState = -1;
            int fadeId = shellId;
            if (fadeId >= 0) {
                // data[0] holds the follow-up actor id, and -1 means there is none.
                short actionId = shells[fadeId].data[0];
                // This lookup happens before deactivation, so it reflects whether the follow-up
                // actor already had a shell.
                int activatedFrom = StageLoader.actorToShell(actionId);
                StageLoader.deactivateShell(shells[fadeId].slotIndex);
                if (actionId != -1) {
                    if (activatedFrom == -1) {
                        StageLoader.activateShell(actionId, false);
                    }
                    shells[StageLoader.actorToShell(actionId)].updateByType();
                    actorFlags[actionId] |= 16;
                    focusShell = shells[StageLoader.actorToShell(actionId)];
                }
            }
            actorIndex = -1;
            GameCanvas.isCinematic = false;
        }
    }

    /**
     * Draws the background into a 320×240 clip, then draws each visible tile of every layer except
     * layer 2, on top of each other in layer order.
     */
    static void drawMap(Graphics g, int camX, int camY) {
        int frame;
        g.setClip(0, 0, 320, 240);
        if (backgroundImages[3] != null) {
            if (GameCanvas.level == 1 || GameCanvas.level == 2) {
                if (GameCanvas.screenState == 15 && !GameCanvas.dialogOpen) {
                    // On levels 1 and 2 the background scrolls at a quarter of the camera speed,
                    // wrapped into the range (-160, 0]. An offset of -170 becomes -10, and the
                    // three copies then cover the 320-pixel width.
                    scrollOffset -= GameCanvas.cameraVelX >> 2;
                    if (scrollOffset < -(scrollWidth * 3 - 320)) {
                        scrollOffset += scrollWidth;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset -= scrollWidth;
                    }
                }
                g.drawImage(backgroundImages[3], scrollOffset + (GameCanvas.cameraX - camX), -GameCanvas.cameraY, 0);
                g.drawImage(backgroundImages[3], scrollOffset + scrollWidth + (GameCanvas.cameraX - camX), -GameCanvas.cameraY, 0);
                g.drawImage(backgroundImages[3], scrollOffset + (scrollWidth << 1) + (GameCanvas.cameraX - camX), -GameCanvas.cameraY, 0);
            } else {
                g.drawImage(backgroundImages[3], 0, 0, 20);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
        }
        // A 320×240 view holds 20×15 tiles, and the inclusive end adds one column and one row for
        // partly visible tiles. The range is clamped to layer 0's size and used for every layer.
        int startCol = camX / 16;
        int endCol = startCol + 20;
        int startRow = camY / 16;
        int endRow = startRow + 15;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= layerWidths[0]) {
            endCol = layerWidths[0] - 1;
        }
        if (endRow >= layerHeights[0]) {
            endRow = layerHeights[0] - 1;
        }
        // With camX 40, startCol is 2 and the first column is drawn at x -8.
        int drawY = -(camY % 16);
        for (int row = startRow; row <= endRow; ++row) {
            int drawX = -(camX % 16);
            for (int col = startCol; col <= endCol; ++col) {
                for (int layer = 0; layer < layerCount; ++layer) {
                    // Layer 2 is never drawn; tileAt reads it instead.
                    if (layer == 2) continue;
                    int tileIdx = layerWidths[layer] * row + col;
                    byte rawVal = layerTiles[layer][tileIdx];
                    int tileVal = rawVal & 0xFF;
                    int tileFlags = 0;
                    // The high bit selects drawing flag 2 and the low 7 bits the frame; frame 127
                    // is not drawn.
                    if ((tileVal & 128) != 0) {
                        tileFlags = 2;
                    }
                    // Layer 1 is skipped where both layer 0 and layer 1 hold 127 at this cell.
                    if (layer == 1 && (layerTiles[1][tileIdx] & 127) == 127 && (layerTiles[0][tileIdx] & 127) == 127) continue;
                    if ((frame = tileVal & 127) == 127) continue;
                    // A failure while drawing one tile is logged and the loop moves on to the next
                    // layer.
                    try {
                        layerRenderers[layer].drawFrame(g, frame, drawX, drawY, tileFlags, 0);
                        continue;
                    }
                    catch (Exception e) {
                        TraceLog.printException(e);
                        continue;
                    }
                }
                drawX += 16;
            }
            drawY += 16;
        }
    }

    /**
     * Switches each existing layer renderer to cache bank 1, then sets up that bank with a size of
     * 260.
     */
    static void refreshRenderers(int cacheId) {
        for (int layer = 0; layer < 4; ++layer) {
            if (layerRenderers[layer] == null) continue;
            layerRenderers[layer].selectCacheBank(1);
        }
        AnimatedSprite.initCache(1, 260);
    }

    /**
     * Reads layer 2 at tile coordinates and returns 10 for any cell outside it. The stored byte is
     * signed, so values with the high bit set come back negative.
     */
    public static int tileAt(int mapX, int mapY) {
        int idx;
        if (mapX >= 0 && mapX < layerWidths[2] && mapY >= 0 && mapY < layerHeights[2]) {
            idx = mapY * layerWidths[2] + mapX;
        } else {
            idx = -1;
        }
        if (idx < 0) {
            return 10;
        }
        int tile = layerTiles[2][idx];
        return tile;
    }
}
