/*
 * Reads a binary sheet of frame rectangles, cells built from spans, groups and anchor records into
 * parallel arrays, then draws cells and frames onto a 320x240 screen. load must run before any
 * drawing call. drawCellWith walks one cell's spans, decodes each span's frame id and MIDP
 * transform, takes the source from subLayers, images or the currentImage/currentSubLayer left in
 * the fields, mirrors offsets for the requested flips, clips to the screen and draws. scale is
 * 8-bit fixed point, so 256 means sizes and offsets are used unchanged.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {

	/**
	 * Read as a signed byte; only a value above 1 makes load build frameLayerIndex and
	 * layerStarts.
	 */
	public int layerCount;

	private short frameData[]; //per frame: x, y, w, h

	/**
	 * First frame id of each layer; a layer that has no frames keeps 0.
	 */
	private short layerStarts[];
	
	/**
	 * Layer number of each frame, filled only when layerCount is above 1.
	 */
	private byte frameLayerIndex[];

	/**
	 * Eight shorts per cell, two optional groups of four; a group left out of the stream stays 0.
	 */
	public short cellData[];

	/**
	 * Span count per cell; cellStarts holds the index of each cell's first span.
	 */
	private byte cellCounts[];

	private short cellStarts[];

	private byte spanBytes[]; //per span: low byte of the frame id, then 3 transform bits and 5 high bits of the frame id

	private short spanOffsets[]; //per span: (x, y)

	public byte groupSizes[];
	
	public byte groupData[][];

	public byte groupFlags[];
	
	public int anchorData[];

	public Image currentImage;

	public AnimatedSprite currentSubLayer;

	public Image images[];

	public AnimatedSprite subLayers[];

	public static int spriteFlags[];

	public static long spriteLevelMasks[];

	public int flags;

	/**
	 * Example: 128 halves every size, so a width of 40 becomes 40*128>>8 = 20.
	 */
	private int scale = 256;
	
	public boolean packed;

	/**
	 * Reads the sections in a fixed order: header, frames, cells with their spans, groups, then
	 * anchors. Modes 0, 21 and 22 keep frame rectangles; any other mode skips them, and frameData
	 * stays null.
	 */
	public final void load(DataInputStream inputstream,int mode)	throws IOException {
		layerCount = DataReader.readSignedByte(inputstream);
		flags = DataReader.readInt(inputstream);
		// This short is read only to advance the stream.
		DataReader.readUnsignedShort2(inputstream);
		int frameCount = DataReader.readUnsignedShort2(inputstream);
		
		//packed data carries no frame rectangles, they are skipped
		packed = true;
		
		if (mode == 21) {
			packed = false;
		}
		if (mode == 0 || mode == 22) {
			packed = false;
		}
		
		if(!packed) {
			frameData = new short[frameCount << 2];
		}
		
		if(layerCount > 1) {
			layerStarts = new short[layerCount];
			frameLayerIndex = new byte[frameCount];
		}
		
		int layerIndex = 0;
		
		for (int id = 0; id < frameCount; id++) {
			
			if(layerCount > 1) {
				frameLayerIndex[id] = DataReader.readSignedByte(inputstream);
				// A new layer starts when the index changes. Example: indexes 0,0,2 give
				// layerStarts[0]=0, then the jump of 2 moves layerIndex from 1 to 2 and sets
				// layerStarts[2]=2, leaving layerStarts[1] at 0.
				if(id == 0 || frameLayerIndex[id] != frameLayerIndex[id - 1]) {
					if(id != 0 && frameLayerIndex[id] - frameLayerIndex[id - 1] > 1) { //skip layers without frames
						layerIndex += frameLayerIndex[id] - frameLayerIndex[id - 1] - 1;
					}
					layerStarts[layerIndex] = (short) id;
					layerIndex++;
				}
			}
			
			// Skipping 2 bytes per value in packed mode keeps the stream in step with the unpacked
			// layout.
			for (int i = 0; i < 4; i++) {
				if (packed) {
					inputstream.skip(2);
				} else {
					frameData[(id << 2) + i] = DataReader.readShort(inputstream);
				}
			}
			
		}

		int cellCount = DataReader.readUnsignedShort2(inputstream);

		cellData = new short[cellCount * 8];
		cellCounts = new byte[cellCount];
		cellStarts = new short[cellCount];

		short cellstart = 0;
		
		// Total span count over all cells; spans of every cell are stored back to back with two
		// entries each.
		int spanCount = DataReader.readUnsignedShort2(inputstream);

		spanOffsets = new short[spanCount << 1];
		spanBytes = new byte[spanCount << 1];
		
		for (int celli = 0; celli < cellCount; celli++) {
			// Bit 0x80 means the first four cellData shorts follow the spans, bit 0x40 the second
			// four.
			int b8 = DataReader.readUnsignedByte(inputstream);
			
			int stripCount = DataReader.readUnsignedByte(inputstream);

			cellCounts[celli] = (byte) stripCount;
			cellStarts[celli] = cellstart;
			
			// Two array entries per span, so a cell starting at span 3 starts at entry 6.
			int stripi = cellstart << 1;
			cellstart += stripCount;
			while (--stripCount >= 0) {
				spanBytes[stripi] = DataReader.readSignedByte(inputstream);
				spanBytes[stripi+1] = DataReader.readSignedByte(inputstream);
				spanOffsets[stripi] = DataReader.readShort(inputstream);
				spanOffsets[stripi+1] = DataReader.readShort(inputstream);
				stripi += 2;
			}
			if ((b8 & 0x80) != 0) {
				cellData[celli<<3] = DataReader.readShort(inputstream);
				cellData[(celli<<3)+1] = DataReader.readShort(inputstream);
				cellData[(celli<<3)+2] = DataReader.readShort(inputstream);
				cellData[(celli<<3)+3] = DataReader.readShort(inputstream);
			}
			if ((b8 & 0x40) != 0) {
				cellData[(celli<<3)+4] = DataReader.readShort(inputstream);
				cellData[(celli<<3)+5] = DataReader.readShort(inputstream);
				cellData[(celli<<3)+6] = DataReader.readShort(inputstream);
				cellData[(celli<<3)+7] = DataReader.readShort(inputstream);
			}
			
		}

		// Each group holds cgSize byte pairs followed by one flag byte.
		int groupCount = DataReader.readUnsignedShort2(inputstream);

		groupSizes = new byte[groupCount];
		groupData = new byte[groupCount][];
		groupFlags = new byte[groupCount];
		
		for (int cgi = 0; cgi < groupCount; cgi++) {
			
			int cgSize = DataReader.readUnsignedByte(inputstream);
			groupSizes[cgi] = (byte) cgSize;
			
			groupData[cgi] = new byte[cgSize<<1];
			DataReader.readBytes(inputstream, groupData[cgi], 0, cgSize<<1);
			
			groupFlags[cgi] = (byte) DataReader.readUnsignedByte(inputstream);

		}
		
		// The stored value is one less than the record count, so 0 still reads one record of four
		// ints.
		int anchorCount = DataReader.readUnsignedByte(inputstream);
		
		anchorCount++;
		
		anchorData = new int[anchorCount << 2];
		
		for (int anchori = 0; anchori < anchorCount; anchori++) {
			
			anchorData[anchori << 2] = DataReader.readInt(inputstream);
			anchorData[(anchori << 2)+1] = DataReader.readInt(inputstream);
			anchorData[(anchori << 2)+2] = DataReader.readInt(inputstream);
			anchorData[(anchori << 2)+3] = DataReader.readInt(inputstream);
			
		}
		
	}
	
	/**
	 * Draws onto the shared GameCanvas.graphics.
	 */
	public final void drawCell(int frame, int cell, int x, int y, boolean flipX, boolean flipY) {
		drawCellWith(frame, cell, x, y, flipX, flipY, GameCanvas.graphics);
	}

	/**
	 * Draws every span of the cell in order; on return currentImage and currentSubLayer keep the
	 * last source used.
	 */
	public final void drawCellWith(int frame, int cell, int x, int y, boolean flipX,
			boolean flipY, Graphics g) {
		
		int imageId = -1;
		
		int subFrame = 0;

		byte mp[] = spanBytes;
		
		short ti[] = spanOffsets;
		
		int si = cellStarts[cell] << 1;
		
		int si2 = si+(cellCounts[cell] << 1);
		
		
		for (; si < si2; si+=2) {
			// The top 3 bits are a MIDP Sprite transform: values 0-3 keep width and height, values
			// 4-7 turn a quarter and swap them.
			int cm_m = ((mp[si+1]&0xff)>>5);
			
			
			// Example: bytes 0x34 and 0x61 give transform 0x61>>5 = 3 and frame id 0x34 +
			// (0x01<<8) = 308.
			imageId = (mp[si]&0xff) + ((mp[si+1] & 0x1f)<<8);
			// Both the sub layer and image paths need frameLayerIndex, which exists only when
			// layerCount was above 1.
			if (subLayers != null) {
				currentSubLayer = subLayers[frameLayerIndex[imageId]];
				subFrame = imageId-layerStarts[frameLayerIndex[imageId]];
			} else if (images != null) {
				currentImage = images[frameLayerIndex[imageId]];
			} else {
				subFrame = imageId;
			}
			short cm_us = 0;
			short cm_vs = 0;
			int cm_uw = 0;
			int cm_vh = 0;
			// Sub layers give only sizes, masked to unsigned bytes at scale 256; frameData also
			// gives the source x and y.
			if (currentSubLayer != null) {
				if (scale != 256) {
					cm_uw = ((currentSubLayer.frameSizes[subFrame<<1]) * scale) >> 8;
					cm_vh = ((currentSubLayer.frameSizes[(subFrame<<1)+1]) * scale) >> 8;
				} else {
					cm_uw = (currentSubLayer.frameSizes[subFrame<<1]&0xff);
					cm_vh = (currentSubLayer.frameSizes[(subFrame<<1)+1]&0xff);
				}
			} else {
				cm_us = frameData[(imageId<<2)];
				cm_vs = frameData[(imageId<<2)+1];
				if (scale != 256) {
					cm_uw = ((frameData[(imageId<<2)+2]) * scale) >> 8;
					cm_vh = ((frameData[(imageId<<2)+3]) * scale) >> 8;
				} else {
					cm_uw = frameData[(imageId<<2)+2];
					cm_vh = frameData[(imageId<<2)+3];
				}
			}
			
			
			int cm_transform = cm_m;
			
			int cm_u;
			int cm_v;

			// For unrotated spans, a flip mirrors the offset around x or y and toggles the
			// matching mirror bit. The anchor then becomes the far edge, so the size is
			// subtracted. Example: offset 10, width 16, flipX at x=100 gives 90, transform 2, then
			// 74, covering 74..90, the mirror of 110..126.
			if (cm_transform < 4) {
				
				if (flipX) {
					if (scale != 256) {
						cm_u = x - (((ti[si]) * scale) >> 8);
					} else {
						cm_u = x - (ti[si]);
					}
					cm_transform ^= 0x2;
				} else {
					if (scale != 256) {
						cm_u = x + (((ti[si]) * scale) >> 8);
					} else {
						cm_u = x + (ti[si]);
					}
				}
				
				
				
				if (flipY) {
					
					if (scale != 256) {
						cm_v = y - (((ti[si + 1]) * scale) >> 8);
					} else {
						cm_v = y - (ti[si + 1]);
					}
					
					cm_transform ^= 0x1;
				} else {
					if (scale != 256) {
						cm_v = y + (((ti[si + 1]) * scale) >> 8);
					} else {
						cm_v = y + (ti[si + 1]);
					}
				}
				

				if ((cm_transform & 0x2) != 0) {
					cm_u -= cm_uw;
				}
				if ((cm_transform & 0x1) != 0) {
					cm_v -= cm_vh;
				}
			} else {
				if (scale != 256) {
					cm_v = y + ((ti[si + 1] * scale) >> 8);
				} else {
					if (flipY) {
						cm_v = y - (ti[si + 1]);
					} else {
						cm_v = y + (ti[si + 1]);
					}

				}
				if (flipX) {
					if (scale != 256) {
						cm_u = x - (((ti[si]) * scale) >> 8);
					} else {
						cm_u = x - (ti[si]);
					}
					// A horizontal flip of a quarter turn swaps 4 with 5 and 6 with 7.
					switch (cm_transform) {
					case 4: {
						cm_transform = 5;
						break;

					}
					case 5: {
						cm_transform = 4;
						break;

					}
					case 6: {
						cm_transform = 7;
						break;

					}
					case 7: {
						cm_transform = 6;
						break;

					}
					default: {

					}
					}

				} else {
					if (scale != 256) {
						cm_u = x + ((ti[si] * scale) >> 8);
					} else {
						cm_u = x + (ti[si]);
					}
				}
				// Moves the origin onto the mirrored side for the final rotation; with flipY some
				// transforms are remapped again.
				switch (cm_transform) {
				case 4: {
					if (flipY) {
						cm_v -= cm_uw;
						cm_transform = 6;
					}
					break;

				}
				case 5: {
					cm_u -= cm_vh;
					if (flipY) {
						cm_v -= cm_uw;
						cm_transform = 7;
					}
					break;

				}
				case 6: {
					cm_v -= cm_uw;
					break;

				}
				case 7: {
					cm_u -= cm_vh;
					if (flipY) {
						cm_transform = 5;
					} else {
						cm_v -= cm_uw;
					}
					break;

				}
				}

			}
			

			int cm_u1 = cm_u;
			int cm_v1 = cm_v;
			int cm_u2;
			int cm_v2;
			
			
			// The screen box uses swapped sizes for rotated spans, then it is clamped to 0..320
			// and 0..240.
			if (cm_transform < 4) {
				cm_u2 = cm_u + cm_uw;
				cm_v2 = cm_v + cm_vh;
			} else {
				cm_u2 = cm_u + cm_vh;
				cm_v2 = cm_v + cm_uw;
			}
			
			if (cm_u2 > 320) {
				cm_u2 = 320;
			}
			if (cm_v2 > 240) {
				cm_v2 = 240;
			}
			if (cm_u1 < 0) {
				cm_u1 = 0;
			}
			if (cm_v1 < 0) {
				cm_v1 = 0;
			}
			// Spans lying wholly off screen are skipped without drawing.
			if (cm_u1 <= 320 && cm_u2 >= 0 && cm_v1 <= 240
					&& cm_v2 >= 0) {
				
				g.setClip(cm_u1, cm_v1, cm_u2
						- cm_u1, cm_v2 - cm_v1);

				if (currentSubLayer != null) {
					currentSubLayer.setFrame(frame);
					currentSubLayer.drawFrame(g, subFrame, cm_u, cm_v,
							cm_transform, 0);
				} else if (cm_transform == 0) {
					// With no transform, the whole image is drawn shifted by the source origin,
					// and the clip leaves only this frame's rectangle visible.
					g.drawImage(currentImage, cm_u - cm_us, cm_v
							- cm_vs, 0);
				} else {
					g.drawRegion(currentImage, cm_us, cm_vs, cm_uw,
							cm_vh, cm_transform, cm_u, cm_v, 0);
				}
				// Clearing it stops the sub layer from carrying over once the loop ends.
				if (subLayers != null)
					currentSubLayer = null;
				// Restores the full-screen clip for later drawing.
				g.setClip(0, 0, 320, 240);
			} 
		}
	}

	/**
	 * Draws a whole frame untransformed; needs frameData, so packed data cannot take this path.
	 */
	public final void drawFrame(int frame, int x, int y, Graphics g) {
		int index = frame << 2;
		short cm_frameTop = frameData[index];
		short cm_frameTop1 = frameData[index+1];
		int cm_frameWidth = 0;
		int cm_frameHeight = 0;
		if (scale != 256) {
			cm_frameWidth = (frameData[index+2] * scale) >> 8;
			cm_frameHeight = (frameData[index+3] * scale) >> 8;
		} else {
			cm_frameWidth = frameData[index+2];
			cm_frameHeight = frameData[index+3];
		}
		if (subLayers != null) {
			currentSubLayer = subLayers[frameLayerIndex[frame]];
		}
		if (images != null) {
			currentImage = images[frameLayerIndex[frame]];
		}
		
		if (currentSubLayer != null) {
			// Sub layers count frames from their own layer start, so the global id is turned into
			// a layer-relative one.
			currentSubLayer.drawFrame(g, frame-layerStarts[frameLayerIndex[frame]], x, y, 0, 0);
		} else {
			g.setClip(x, y, cm_frameWidth, cm_frameHeight);
			g.drawImage(currentImage, x - cm_frameTop, y
					- cm_frameTop1, 0);
			MenuRenderer.resetClip();
		}
	}

	/**
	 * Width of the frame's rectangle, scaled by scale; needs unpacked frameData.
	 */
	public final int getWidth(int frame) {
		int cm_frameWidth = 0;
		int index = frame << 2;
		if (scale != 256) {
			cm_frameWidth = (frameData[index+2] * scale) >> 8;
		} else {
			cm_frameWidth = frameData[index+2];
		}
		return cm_frameWidth;
	}

	public final int getHeight(int frame) {
		int cm_frameHeight = 0;
		int index = frame << 2;
		if (scale != 256) {
			cm_frameHeight = (frameData[index+3] * scale) >> 8;
		} else {
			cm_frameHeight = frameData[index+3];
		}
		return cm_frameHeight;
	}
}
