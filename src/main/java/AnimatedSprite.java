/*
 * Loads a palette-indexed, optionally run-length-encoded sprite sheet from a stream and draws its
 * frames through a static image cache split into banks. readData parses the header, palettes,
 * index data and per-frame offsets. drawFrame asks decodeFrame to expand a frame into ARGB pixels,
 * then stores it as an Image in the current bank or, when alpha or scale is set, draws it directly
 * through transformPixels. The cache arrays are static and shared by every sprite: selectCacheBank
 * must reserve each sprite's key range before initCache sizes the bank. releaseFrames can fill the
 * cache ahead of time and then drop the source data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Number of cache banks; every static cache array is indexed by bank number.
     */
    private static final int MAX_CACHE = 5;

    private static final int FLAG_SINGLE_FRAME = 2;
    private static final int FLAG_HAS_FRAME_INFO = 4;
    private static final int FLAG_4BIT_COLOR = 8;
    private static final int FLAG_32BIT_OFFSET = 128;

    private static final int TEMP_BUFFER_SIZE = 18000;
    private static final int FLAG_UNCOMPRESSED = 0x200;
    /**
     * Exactly one of these holds the frame index data: 16-bit when the sprite has more than 255
     * colours, 8-bit otherwise.
     */
    private byte[] pixels8;
    private short[] pixels16;
    /**
     * Start of each frame inside the index data, as a running sum of the stored frame lengths.
     */
    private int[] frameOffsets;
    int[][] palettes;
    private int flags;
    private int baseWidth;
    private int baseHeight;
    private int dataLength;
    /**
     * Masks a stored index to an unsigned value: 0xffff for 16-bit data, 255 for 8-bit data.
     */
    private int indexMask;
    private int frameCount;
    /**
     * Two unsigned bytes per frame, width then height; read only when the frame-info flag is set.
     */
    byte[] frameSizes;
    private int paletteIndex;
    /**
     * Static scratch size written by drawFrame, getFrameWidth and getFrameHeight, so a call on any
     * sprite overwrites it.
     */
    private static int tempWidth;
    private static int tempHeight;
    /**
     * Shared output buffer for decodeFrame; each decode that fits in it overwrites the previous
     * frame's pixels.
     */
    private static int[] tempBuffer = new int[TEMP_BUFFER_SIZE];
    /**
     * Offset of the current palette's frames within this sprite's key range: frameCount times the
     * palette number.
     */
    private int frameBase;
    /**
     * First cache key reserved for this sprite in its bank, set by selectCacheBank.
     */
    private int cacheBase;
    private int cacheBank;
    private static int cacheCounter;
    /**
     * Per bank, the cached images indexed by cache key; the array length is the total number of
     * keys reserved in that bank.
     */
    private static Image[][] imageCache = new Image[MAX_CACHE][];
    /**
     * Per bank, a ring of slots holding the key whose image each slot owns; -1 marks an empty
     * slot.
     */
    private static short[][] cacheKeys = new short[MAX_CACHE][];
    private static int[] cacheOffset = new int[MAX_CACHE];
    private static int[] cacheSize = new int[MAX_CACHE];
    /**
     * Per bank, the ring slot to claim next; it counts down and wraps to the last slot.
     */
    private static int[] cacheNextSlot = new int[MAX_CACHE];
    /**
     * Alpha is a percentage applied to palette alpha, and scale is in 1/256 units (256 keeps the
     * size). -1 means unset, and both are reset after every drawFrame.
     */
    private int alpha = -1;
    private int scale = -1;

    public AnimatedSprite(DataInputStream dis) {
        readData(dis);
    }

    /**
     * Draws frame `command` with the current palette. On a cache miss it decodes the frame and
     * caches it; with g null it only fills the cache.
     */
    public final void drawFrame(Graphics g, int command, int x, int y, int flipMode, int anchor) {
        try {
            if ((flags & FLAG_SINGLE_FRAME) != 0) {
                tempWidth = baseWidth;
                tempHeight = baseHeight;
            } else {
                // Each frame has two size bytes: frame 3 reads frameSizes[6] for its width and
                // frameSizes[7] for its height.
                tempWidth = frameSizes[command << 0x1] & 0xff;
                tempHeight = frameSizes[(command << 0x1) + 0x1] & 0xff;
            }

            // Example: cacheBase 20, 10 frames, palette 1 and frame 3 give key 20 + 10 + 3 = 33.
            int cacheKey = (frameBase + command) + cacheBase;
            // alpha or scale set: the frame is drawn directly and never cached
            boolean drawDirect = (alpha != -1 || scale != -1);
            if (drawDirect || (imageCache[cacheBank][cacheKey] == null)) {
                new StringBuffer().append(" modules :  ").append(frameCount).append(", frame id ").append(command).toString();

                int[] pixels = null;
                int retries = 0;

                // Each pass claims one more ring slot, so a retry after running out of memory
                // frees one more cached image first.
                while (true) {
                    if (!drawDirect) {
                        cacheCounter++;
                        int nextSlot = cacheNextSlot[cacheBank];
                        short oldKey = cacheKeys[cacheBank][nextSlot];
                        // A slot that is still empty holds -1, so it has no image to evict.
                        if (oldKey >= 0) {
                            imageCache[cacheBank][oldKey] = null;
                        }
                        cacheKeys[cacheBank][nextSlot] = (short) cacheKey;
                        cacheNextSlot[cacheBank]--;
                        if (cacheNextSlot[cacheBank] < 0) {
                            cacheNextSlot[cacheBank] = cacheSize[cacheBank] - 1;
                        }
                    }

                    try {
                        if (pixels == null) {
                            // Pixels are decoded only once; a retry reuses them.
                            pixels = decodeFrame(command, tempWidth * tempHeight);
                        }

                        // a frame turned by 90 or 270 degrees is drawn with its sides swapped
                        int width = flipMode < 4 ? tempWidth : tempHeight;
                        int height = flipMode < 4 ? tempHeight : tempWidth;

                        if (scale != -1) {
                            int[] transformed = transformPixels(pixels, width, height, flipMode);
                            // Scale 512 doubles the frame: a width of 20 becomes (20 * 512) >> 8 =
                            // 40.
                            int scaledWidth = (width * scale) >> 8;
                            int scaledHeight = (height * scale) >> 8;
                            int[] scaled = new int[scaledWidth * scaledHeight];
                            for (int i = 0; i < scaled.length; i++) {
                                // Nearest-neighbour sampling: the target row and column are mapped
                                // back to the source by the size ratio with integer division.
                                scaled[i] = transformed[i / scaledWidth * height / scaledHeight * width + i % scaledWidth * width / scaledWidth];
                            }

                            // Keeps the scaled frame centred on the unscaled position: growing
                            // from 20 to 40 moves x left by 10.
                            x -= (scaledWidth - width) / 2;
                            y -= (scaledHeight - height) / 2;

                            g.setClip(x, y, scaledWidth, scaledHeight);
                            g.drawRGB(scaled, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
                            // Restores a fixed 320 by 240 clip after drawing.
                            g.setClip(0, 0, 320, 240);
                            break;
                        }

                        if (alpha != -1) {
                            g.drawRGB(transformPixels(pixels, width, height, flipMode), 0, width, x, y, width, height, true);
                            break;
                        }

                        // The cache stores the frame untransformed; any flip is applied when it is
                        // drawn.
                        imageCache[cacheBank][cacheKey] = Image.createRGBImage(pixels, tempWidth, tempHeight, true);
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        new StringBuffer().append("Create module Exception ! animation: .  modules :  ").append(frameCount).append(", frame id: ").append(command).append(", size: ").append(tempWidth * tempHeight).toString();
                        // out of memory: each try evicts one more cached frame; any other error, or none left, gives the frame up
                        if (drawDirect || !(e instanceof OutOfMemoryError) || ++retries >= cacheSize[cacheBank]) {
                            break;
                        }
                    }
                }
            }

            // A null Graphics only fills the cache. Frames that are drawn directly were already
            // drawn in the loop.
            if (g != null && imageCache[cacheBank][cacheKey] != null && !drawDirect) {
                if (flipMode == 0) {
                    g.drawImage(imageCache[cacheBank][cacheKey], x, y, anchor);
                } else {
                    // flipMode is passed to drawRegion as the transform, using the unswapped
                    // cached size.
                    g.drawRegion(imageCache[cacheBank][cacheKey], 0, 0, tempWidth, tempHeight, flipMode, x, y, anchor);
                }
            }

            // Alpha and scale apply to one draw only.
            alpha = -1;
            scale = -1;
        } catch (Exception e) {
            TraceLog.printErrorTrace(e);
        }
    }

    // Rotates/mirrors the ARGB pixels according to the sprite transform
    private static int[] transformPixels(int[] pixels, int width, int height, int command) {
        // Returns a new array with the pixels rearranged for transform `command`. Width and height
        // are the output size, already swapped by the caller for values 4 and up. Value 0 returns
        // the input array itself.
        if ((command & 7) == 0) {
            return pixels;
        }

        int[] result = new int[width * height];

        int type = 0;
        // Below 4, bit 2 of the transform maps to type 1 (each row reversed) and bit 1 maps to
        // type 2 (row order reversed). Transform 3 sets both, giving type 3.
        if (command < 4) {
            type = 0x0;
            if ((command & 2) != 0) {
                type |= 0x1;
            }
            if ((command & 1) != 0) {
                type |= 0x2;
            }
        } else if (command == 5) {
            type = 4;
        } else if (command == 7) {
            type = 5;
        } else if (command == 6) {
            type = 7;
        } else if (command == 4) {
            type = 6;
        } else if (command == 3) {
            type = 3;
        } else if (command == 1) {
            type = 2;
        }

        int resIndex = 0;
        int srcIndex = 0;

        switch (type & 7) {
            // Reverses the whole array, which turns the image by 180 degrees.
            case 3:
                resIndex = 0;
                srcIndex = width * height - 1;
                while (srcIndex >= 0) {
                    result[resIndex++] = pixels[srcIndex--];
                }
                break;

            // Copies each source row to the mirrored row position: with height 3, rows 0, 1 and 2
            // land at rows 2, 1 and 0.
            case 2:
                resIndex = (height - 1) * width;
                int lines = height;
                while (--lines >= 0) {
                    System.arraycopy(pixels, srcIndex, result, resIndex, width);
                    resIndex -= width;
                    srcIndex += width;
                }
                break;

            // Reads rows from the bottom up and writes each from the end backward, so every row
            // ends up reversed in its own place.
            case 1:
                resIndex = width * height;
                srcIndex = width * (height - 1);
                lines = height;
                while (--lines >= 0) {
                    int cols = width;
                    while (--cols >= 0) {
                        result[--resIndex] = pixels[srcIndex++];
                    }
                    // The read index has just moved forward one row, so stepping back two rows
                    // reaches the previous one.
                    srcIndex -= width << 1;
                }
                break;

            // For cases 4 to 7 the source row length is `height`, the unswapped width. Stepping
            // pos by `height` walks a source column, which becomes an output row.
            case 6:
                resIndex = width * height;
                srcIndex = width * height - 1;
                int cols = height;
                while (--cols >= 0) {
                    int pos = srcIndex--;
                    int rows = width;
                    while (--rows >= 0) {
                        result[--resIndex] = pixels[pos];
                        pos -= height;
                    }
                }
                break;

            case 7:
                resIndex = width * height;
                srcIndex = width * height - height;
                cols = 0;
                while (cols++ < height) {
                    int pos = srcIndex++;
                    int rows = 0;
                    while (rows++ < width) {
                        result[--resIndex] = pixels[pos];
                        pos -= height;
                    }
                }
                break;

            case 4:
                resIndex = width * height;
                cols = height;
                while (--cols >= 0) {
                    int pos = cols;
                    int rows = width;
                    while (--rows >= 0) {
                        result[--resIndex] = pixels[pos];
                        pos += height;
                    }
                }
                break;

            case 5:
                resIndex = width * height;
                cols = height;
                while (--cols >= 0) {
                    int pos = height - 1 - cols;
                    int rows = width;
                    while (--rows >= 0) {
                        result[--resIndex] = pixels[pos];
                        pos += height;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Also updates the shared tempWidth.
     */
    public final int getFrameWidth(int command) {
        if ((flags & FLAG_SINGLE_FRAME) != 0) {
            tempWidth = baseWidth;
        } else {
            tempWidth = frameSizes[command << 1] & 0xff;
        }
        return tempWidth;
    }

    public final int getFrameHeight(int command) {
        if ((flags & FLAG_SINGLE_FRAME) != 0) {
            tempHeight = baseHeight;
        } else {
            tempHeight = frameSizes[(command << 1) + 1] & 0xff;
        }
        return tempHeight;
    }

    /**
     * Stream order: flags; either width, height and frame count or one skipped byte; data length;
     * palette count; colour count; palettes; index data; optional frame sizes; per-frame lengths.
     */
    private void readData(DataInputStream dis) {
        try {
            flags = DataReader.readInt(dis);

            try {
                if ((flags & FLAG_SINGLE_FRAME) != 0) {
                    // Sizes are unsigned bytes, so a single-frame sheet is at most 255 pixels on a
                    // side.
                    baseWidth = DataReader.readSignedByte(dis) & 0xff;
                    baseHeight = DataReader.readSignedByte(dis) & 0xff;
                    frameCount = DataReader.readShort(dis);
                } else {
                    DataReader.readSignedByte(dis);
                }

                dataLength = DataReader.readInt(dis);

                // Read as a signed byte, so a palette count above 127 would come out negative.
                int paletteSize = DataReader.readSignedByte(dis);

                int colorsCount = DataReader.readShort(dis) & 0xffff;

                // More than 255 colours cannot be addressed by a byte, so the index data switches
                // to 16-bit values.
                if (colorsCount > 255) {
                    indexMask = 0xffff;
                } else {
                    indexMask = 255;
                }

                palettes = new int[paletteSize][];

                for (int i = 0; i < paletteSize; i++) {

                    palettes[i] = new int[colorsCount];

                    for (int j = 0; j < colorsCount; j++) {
                        if ((flags & FLAG_4BIT_COLOR) != 0) {
                            int temp = DataReader.readShort(dis) & 0xffff;

                            // expand 4-bit ARGB nibbles to 8-bit channels
                            int a = ((temp & 0xf000) >>> 12) * 0x11000000 & 0xff000000;
                            int r = ((temp & 0xf00) >>> 8) * 0x00110000 & 0x00ff0000;
                            int g = ((temp & 0xf0) >>> 4) * 0x00001100 & 0x0000ff00;
                            int b = (temp & 0xf) * 0x00000011;

                            // Example: 0xF80C expands to 0xFF8800CC.
                            palettes[i][j] = a | r | g | b;
                        } else {
                            int temp = dis.readInt();
                            palettes[i][j] = temp;
                        }
                    }
                }


                if (colorsCount > 255) {
                    pixels16 = new short[dataLength];
                    for (int i = 0; i < dataLength; i++) {
                        pixels16[i] = dis.readShort();
                    }
                } else {
                    pixels8 = new byte[dataLength];
                    DataReader.readBytes(dis, pixels8, 0, pixels8.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure here leaves frameOffsets null, so any later decode fails.
                return;
            }
            System.gc();

            // With frame info present, this count replaces the one read in the single-frame
            // header.
            if ((flags & FLAG_HAS_FRAME_INFO) != 0) {
                frameCount = DataReader.readShort(dis);
                frameSizes = new byte[frameCount << 1];
                DataReader.readBytes(dis, frameSizes, 0, frameSizes.length);
            }

            frameOffsets = new int[frameCount];

            int offset = 0;

            for (int i = 0; i < frameCount; i++) {
                // Offsets are cumulative: frame lengths 100 and 40 give offsets 0 and 100.
                frameOffsets[i] = offset;

                if ((flags & FLAG_SINGLE_FRAME) != 0) {
                    // Uncompressed single-frame sheets store no lengths; each frame takes exactly
                    // width times height indices.
                    if ((flags & FLAG_UNCOMPRESSED) != 0) {
                        offset += baseWidth * baseHeight;
                    } else {
                        if ((flags & FLAG_32BIT_OFFSET) != 0) {
                            offset += DataReader.readInt(dis);
                        } else {
                            offset += DataReader.readShort(dis) & 0xffff;
                        }
                    }
                } else {
                    if ((flags & FLAG_32BIT_OFFSET) != 0) {
                        offset += DataReader.readInt(dis);
                    } else {
                        offset += DataReader.readShort(dis) & 0xffff;
                    }
                }
            }

            // paletteIndex already starts at 0, so this call leaves the palette and frameBase
            // unchanged.
            setFrame(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // Expands palette indices (raw or run-length encoded) into ARGB pixels
    private int[] decodeFrame(int index, int pixelCount) {
        // Expands frame `index` into pixelCount ARGB values using the current palette. Small
        // frames come back in the shared tempBuffer, so the caller must use them before the next
        // decode.
        int currentPixel = 0;

        int[] result;
        // Frames larger than the shared buffer get a fresh array instead.
        if (pixelCount > TEMP_BUFFER_SIZE) {
            result = new int[pixelCount];
            TraceLog.printTrace("size > TEMP_BUFFER_SIZE(" + TEMP_BUFFER_SIZE + ") : " + pixelCount);
        } else {
            result = tempBuffer;
        }

        int[] palette;

        // Scales a copy of the palette so the stored palette keeps its alpha. Fully transparent
        // entries are left as they are.
        if (alpha != -1) {
            palette = new int[palettes[paletteIndex].length];
            for (int i = 0; i < palette.length; i++)
                palette[i] = palettes[paletteIndex][i];

            for (int i = 0; i < palette.length; i++) {
                if ((palette[i] & 0xff000000) != 0) {
                    // Example: alpha 50 turns an opaque 255 into 255 * 50 / 100 = 127.
                    int ai = (palette[i] >>> 24) * alpha / 100;
                    palette[i] &= 0x00ffffff;
                    palette[i] |= (ai << 24);
                }
            }
        } else {
            palette = palettes[paletteIndex];
        }

        int offset = frameOffsets[index];

        // Uncompressed data is read only from the 8-bit array, one index per pixel.
        if ((flags & FLAG_UNCOMPRESSED) != 0) {
            while (currentPixel < pixelCount) {
                result[currentPixel++] = palette[pixels8[offset++] & 255];
            }
        } else {
            while (currentPixel < pixelCount) {
                int color = 0;
                int repeat = 1;

                // index 0 marks a run: count followed by color index
                if (palette.length > 255) {
                    // The palette size picks the stream, which matches the choice made in readData
                    // since both use the colour count.
                    int temp = pixels16[offset++] & indexMask;
                    if (temp == 0) {
                        repeat = pixels16[offset++] & indexMask;
                        temp = pixels16[offset++] & indexMask;
                        color = palette[temp];
                    } else {
                        color = palette[temp];
                    }
                } else {
                    int temp = pixels8[offset++] & indexMask;
                    if (temp == 0) {
                        repeat = pixels8[offset++] & indexMask;
                        temp = pixels8[offset++] & indexMask;
                        color = palette[temp];
                    } else {
                        color = palette[temp];
                    }
                }

                // Example stream 5, 0, 3, 7 gives one pixel of colour 5 and then three pixels of
                // colour 7.
                while (--repeat >= 0) {
                    result[currentPixel++] = color;
                }
            }
        }
        return result;
    }

    /**
     * Selects palette newFrame and moves frameBase to that palette's keys. It returns true only
     * when the palette actually changes.
     */
    public final boolean setFrame(int newFrame) {
        if (palettes == null) {
            return false;
        }

        if (paletteIndex != newFrame) {
            // Only the low four bits are range-checked. With 3 palettes, 0x12 passes that check
            // but is 18 or more, so palette 0 is chosen.
            if ((newFrame & 0xf) < palettes.length) {
                if (newFrame >= palettes.length) {
                    newFrame = 0;
                }

                paletteIndex = newFrame;
                frameBase = frameCount * (paletteIndex & 0xf);
                return true;

            }
        }
        return false;
    }

    /**
     * Empties bank `type`, marks every ring slot free and rewinds the ring. With full set it also
     * drops the arrays and resets the reserved range, so sprites can call selectCacheBank again.
     */
    public static void clearCache(int type, boolean full) {
        if (imageCache[type] != null) {
            for (int i = 0; i < imageCache[type].length; i++) {
                imageCache[type][i] = null;
            }
        }

        if (cacheKeys[type] != null) {
            for (int i = 0; i < cacheKeys[type].length; i++) {
                cacheKeys[type][i] = -1;
            }
        }

        // The ring counts down, so claiming starts from the last slot.
        cacheNextSlot[type] = cacheSize[type] - 1;

        if (full) {
            imageCache[type] = null;
            cacheKeys[type] = null;
            cacheOffset[type] = 0;
            cacheSize[type] = 0;
        }
    }

    /**
     * A positive size limits how many images stay live at once. Otherwise the size built up by
     * selectCacheBank is kept, giving every reserved key its own slot.
     */
    public static void initCache(int type, int size) {
        if (size > 0) {
            cacheSize[type] = size;
        }

        cacheKeys[type] = new short[cacheSize[type]];
        // The image array has one entry per key reserved by earlier selectCacheBank calls, so
        // those calls must come first.
        imageCache[type] = new Image[cacheOffset[type]];
        clearCache(type, false);
    }

    /**
     * Reserves a fresh key range in bank `type` for every palette and frame; calling it again
     * reserves another range. palettes must still be loaded.
     */
    public final void selectCacheBank(int type) {
        cacheBank = type;
        cacheBase = cacheOffset[cacheBank];
        cacheOffset[cacheBank] += palettes.length * frameCount;
        cacheSize[cacheBank] += palettes.length * frameCount;
    }

    // Pre-renders the frames into the cache, then drops the source data when release is set
    public final void releaseFrames(boolean release, int paletteId) {
        // Loops over every palette, or only paletteId when it is not negative.
        int targetPalette = paletteId;

        for (int i = 0; i < palettes.length; i++) {
            if ((targetPalette >= 0) && (targetPalette != i)) {
                continue;
            }

            setFrame(i);

            for (int j = 0; j < frameCount; j++) {
                // A null Graphics makes drawFrame cache the frame without drawing it.
                drawFrame(null, j, 0, 0, 0, 0);
            }
        }

        // Once the source data is dropped, a frame evicted from the cache cannot be decoded again
        // and is not drawn, and setFrame no longer changes the palette.
        if (release) {
            pixels8 = null;
            pixels16 = null;
            palettes = null;
            frameOffsets = null;
        }
    }

}
