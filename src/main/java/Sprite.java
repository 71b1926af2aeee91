/*
 * Pooled screen effects: create takes a slot from GameCanvas.addEffect, update moves the sprite by
 * its state each frame, render draws it, and removeEffect frees the slot. Positions and velocities
 * carry 8 fractional bits and are shifted right by 8 and offset by the camera for drawing. Static
 * fields also hold a five-slot message queue, an exit countdown and the combo popup.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite implements LookupTables
{

    /**
     * A negative sprite index leaves the sprite with no animation; otherwise animation group l
     * starts at its first frame.
     */
    public static Sprite create(int i, int j, int k, int l, int i1)
    {
        Sprite sprite = GameCanvas.addEffect();
        sprite.posX = i;
        sprite.posY = j;
        sprite.state = i1;
        if(k >= 0)
        {
            sprite.spriteIndex = k;
            sprite.animation = GameCanvas.spriteInfos[k];
            sprite.setAnimation(l);
        }
        return sprite;
    }

    public final void update()
    {
        switch(state)
        {
        // Homing pickup: on its first overlap with the player's box it switches to the next
        // animation group and grants hit points in mode 0, or stamina otherwise, and it is removed
        // when that animation ends.
        case 1: // '\001'
            GameObject.player.getHitBox(0, GameObject.tempBox);
            checkTile();
            if(GameCanvas.rectsIntersect(cellBuffer, GameObject.tempBox) && !collected)
            {
                collected = true;
                setAnimation(animId + 1);
                if(mode == 0)
                    GameObject.player.hitPoints += hitPointsGiven;
                else
                    GameObject.player.stamina += staminaGiven;
                break;
            }
            if(collected && finished)
                GameCanvas.removeEffect(poolIndex);
            else
            if(!collected)
            {
                // 8960 is 35 pixels in fixed point, so the target sits 35 pixels above the
                // player's position.
                steerToward(GameObject.player.posX, GameObject.player.posY - 8960);
                posX += velX;
                posY += velY;
            }
            break;

        // Falling popup: acceleration rises to 1280 once age passes 2, and the sprite is removed
        // once it drops below the player's y.
        case 2: // '\002'
            if(age > 2)
                accel = 1280;
            velY += accel;
            if(posY > GameObject.player.posY)
                GameCanvas.removeEffect(poolIndex);
            posX += velX;
            posY += velY;
            break;

        case 4: // '\004'
            try
            {
                if(age > 50)
                    mode = -1;
            }
            catch(Exception exception)
            {
                TraceLog.printErrorTrace(exception);
            }
            break;

        // Covers states 0, 6 and any other unlisted value: the sprite is removed once its
        // animation has played through.
        default:
            if(finished)
                GameCanvas.removeEffect(poolIndex);
            break;

        case 3: // '\003'
        case 5: // '\005'
            break;
        }
        age++;
    }

    /**
     * Picks a sign and one of four directions at 768 per axis; with sign 1, case 0 gives (768,
     * -768) and case 1 gives (768, 768). Speed restarts at 64.
     */
    public final void setRandomDirection(int i)
    {
        mode = i;
        int j = DataReader.randomInt(0, 1) != 0 ? 1 : -1;
        switch(DataReader.randomInt(0, 3))
        {
        default:
            break;

        case 0: // '\0'
            velX = j * 768;
            velY = j * -768;
            break;

        case 1: // '\001'
            velX = j * 768;
            velY = j * 768;
            break;

        case 2: // '\002'
            velX = 0;
            velY = j * -768;
            break;

        case 3: // '\003'
            velY = 0;
            velX = j * -768;
            break;
        }
        speed = 64;
    }

    /**
     * Mode 0 shows number k and any other mode shows text s; the sprite leaves upward at 3072 with
     * a horizontal speed of i times 1536 and gravity of 512.
     */
    public final void launch(int i, int j, String s, int k)
    {
        mode = j;
        if(j == 0)
            imageIndex = k;
        else
            text = s;
        velX = i * 1536;
        velY = -3072;
        accel = 512;
    }

    /**
     * The argument is unused; counting restarts for the state 5 sequence.
     */
    public static void resetExitCounter(int i)
    {
        exitCounter = 0;
    }

    /**
     * The newest message goes to slot 0 with a timer of 50; older messages shift down and the one
     * in slot 4 is dropped.
     */
    public static void pushMessage(String s)
    {
        for(int i = 4; i > 0; i--)
        {
            messages[i] = messages[i - 1];
            messageTimers[i] = messageTimers[i - 1];
        }

        messages[0] = s;
        messageTimers[0] = 50;
    }

    /**
     * Clears motion, rewards, state and animation before reuse; accel, the frame counters, animId,
     * imageIndex and poolIndex keep their old values.
     */
    public final void reset()
    {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        speed = 0;
        stepX = 0;
        stepY = 0;
        hitPointsGiven = 0;
        staminaGiven = 0;
        phase = 0;
        mode = 0;
        state = 0;
        age = 0;
        collected = false;
        text = null;
        spriteIndex = -1;
        animation = null;
    }

    /**
     * Skipped on the first update. The axis with the larger gap steps 0x500 plus speed, and the
     * other axis covers its gap in the same number of steps: a 25600 by 2560 gap at speed 64 gives
     * stepX 1344, 19 steps and stepY 134. Velocity moves toward the step by at most speed per
     * call, and speed grows by 64 per call up to 0x2000.
     */
    private void steerToward(int i, int j)
    {
        if(age > 0)
        {
            stepX = 0;
            stepY = 0;
            int k;
            if(Math.abs(i - posX) > Math.abs(j - posY))
            {
                k = i - posX;
                stepX = 0x500 + speed;
            } else
            {
                k = j - posY;
                stepY = 0x500 + speed;
            }
            try
            {
                if(stepX != 0)
                {
                    // When less than one step is left on the main axis, the other axis takes its
                    // whole gap at once.
                    if(k / stepX != 0)
                        stepY = Math.abs((j - posY) / (k / stepX));
                    else
                        stepY = Math.abs(j - posY);
                } else
                if(k / stepY != 0)
                    stepX = Math.abs((i - posX) / (k / stepY));
                else
                    stepX = Math.abs(i - posX);
            }
            catch(Exception exception)
            {
                TraceLog.printException(exception);
            }
            if(posX > i)
                stepX = -stepX;
            if(posY > j)
                stepY = -stepY;
            if(velX > stepX)
            {
                velX -= speed;
                if(velX < stepX)
                    velX = stepX;
            } else
            if(velX < stepX)
            {
                velX += speed;
                if(velX > stepX)
                    velX = stepX;
            }
            if(velY > stepY)
            {
                velY -= speed;
                if(velY < stepY)
                    velY = stepY;
            } else
            if(velY < stepY)
            {
                velY += speed;
                if(velY > stepY)
                    velY = stepY;
            }
        }
        speed += 64;
        if(speed > 0x2000)
            speed = 0x2000;
    }

    /**
     * State 3 draws at the raw position with no camera offset or shift, and state 5 draws one
     * cell. States other than 2, 3 and 5 advance their animation only while screenState is 15 and
     * no dialog is open.
     */
    public final void render()
    {
        if(state == 2)
        {
            if(mode == 0)
            {
                MenuRenderer.drawNumber(GameCanvas.graphics, imageIndex, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, 33, digitBases[1]);
                return;
            }
            if(mode == 1)
            {
                if(text == null)
                    GameCanvas.animations[15].drawFrame(GameCanvas.graphics, 54, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, 0, 33);
                else
                    MenuRenderer.drawWrappedText(GameCanvas.graphics, text, 0, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, 33, 320, -1);
            }
        } else
        if(state == 3)
        {
            if(state != 4 && state == 3)
            {
                animation.drawCell(0, frame, posX, posY, false, false);
                advanceAnimation();
            }
            if(state == 3)
                GameCanvas.animations[15].drawFrame(GameCanvas.graphics, 48, 70, posY, 0, 40);
            if(finished)
                GameCanvas.removeEffect(poolIndex);
        } else
        if(state == 5)
        {
            GameCanvas.graphics.setClip(0, 0, 320, 240);
            GameCanvas.spriteInfos[22].drawCell(0, 47, posX, posY, false, false);
            // Counting from 0, the sprite is removed on the eleventh draw and the shared counter
            // returns to -1.
            exitCounter++;
            if(exitCounter > 10)
            {
                exitCounter = -1;
                GameCanvas.removeEffect(poolIndex);
            }
        } else
        if(animation != null)
        {
            animation.drawCell(0, frame, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, false, false);
            if(state == 6)
                GameCanvas.animations[15].drawFrame(GameCanvas.graphics, 43, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - 100 - GameCanvas.cameraY, 0, 17);
            if(GameCanvas.screenState == 15 && !GameCanvas.dialogOpen)
                advanceAnimation();
        }
    }

    private int advanceAnimation()
    {
        if(frameTimer >= 0)
            frameTimer++;
        if(frameTimer < frameDuration)
            return frame;
        frameIndex++;
        // Wrapping past the group's last frame sets finished, which update and render use to
        // remove one-shot sprites.
        if(frameIndex >= animation.groupSizes[animId])
        {
            frameIndex = 0;
            finished = true;
        }
        frameTimer = 0;
        loadFrame();
        return frame;
    }

    /**
     * groupData holds (frame, duration) byte pairs per group, and negative frame bytes are read as
     * 0..255, so -56 becomes 200. An empty group keeps the current frame.
     */
    private void loadFrame()
    {
        if(animation != null && animation.groupSizes[animId] > 0)
        {
            frame = animation.groupData[animId][frameIndex << 1];
            if(frame < 0)
                frame += 256;
            frameDuration = animation.groupData[animId][(frameIndex << 1) + 1];
        }
    }

    private void setAnimation(int i)
    {
        finished = false;
        animId = i;
        frameIndex = 0;
        frameTimer = 0;
        loadFrame();
    }

    /**
     * Copies the first four of the frame's eight cellData values into the static cellBuffer as a
     * box at the sprite's pixel position; the next call overwrites it.
     */
    private void checkTile()
    {
        int i = frame << 3;
        try
        {
            System.arraycopy(animation.cellData, i, cellBuffer, 0, 4);
            GameCanvas.offsetRect(cellBuffer, posX >> 8, posY >> 8);
        }
        catch(Exception exception)
        {
            TraceLog.printErrorTrace(exception);
        }
    }

    /**
     * comboFrames counts draws since the hit count last changed: a change resets it and the next
     * draw records the new count. The number shakes by up to 5 pixels for five draws, and the
     * combo ends after 25.
     */
    public static void renderComboPopup(Graphics g)
    {
        if(GameObject.comboHits > 0)
        {
            MenuRenderer.resetClip();
            GameCanvas.animations[15].drawFrame(g, 39, 160, 60, 0, 0);
            if(GameObject.comboFrames == 0)
                GameObject.comboShown = GameObject.comboHits;
            if(GameObject.comboHits != GameObject.comboShown)
                GameObject.comboFrames = 0;
            else
                GameObject.comboFrames++;
            if(GameObject.comboFrames < 5)
                MenuRenderer.drawNumber(g, GameObject.comboHits, 240 + DataReader.randomInt(-5, 5), 100 + DataReader.randomInt(-5, 5), 40, digitBases[5]);
            else
                MenuRenderer.drawNumber(g, GameObject.comboHits, 240, 100, 40, digitBases[4]);
            if(GameObject.comboFrames > 25)
                GameObject.endCombo();
        }
    }

    public static int exitCounter = -1;
    static String messages[] = new String[5];
    static int messageTimers[] = new int[5];
    private int state;
    private int phase;
    private int mode;
    private int posX;
    private int posY;
    private int speed;
    private int accel;
    private int velX;
    private int velY;
    int hitPointsGiven;
    int staminaGiven;
    private int age;
    private int imageIndex;
    private String text;
    private int stepX;
    private int stepY;
    private int frame;
    private int frameTimer;
    private int frameDuration;
    private int frameIndex;
    private boolean finished;
    int spriteIndex;
    int animId;
    private TileLayer animation;
    private boolean collected;
    int poolIndex;
    private static short cellBuffer[] = new short[4];

}
