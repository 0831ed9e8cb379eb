/*
 * Loads a packed sprite description and draws it. The constructor's parse step reads little-endian
 * tables into the fields: frames, part layouts, timed sub-frame records, palette rows and
 * run-length-encoded frame pixels. Drawing passes from drawSubParts, which picks one timed record,
 * to drawParts, which walks a segment's parts and may recurse into nested segments, to drawFrame.
 * drawFrame fills a color rectangle, draws a region of a cached Image, or decodes pixels on the
 * spot. createImages and decodeFrames turn encoded frames into Images or int arrays ahead of time,
 * using the palette row selected through currentFrame, and may then drop the encoded data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite2
{
	/**
	 * Shared by every instance and written by computeAnchor. When a 0xa8 part is found, both hold
	 * values shifted left by 8.
	 */
	static int originX, originY;

	/**
	 * Written by drawParts when a part's frame equals altMode and altMode is 1. Holds the part's
	 * offset from the draw origin, shifted left by 8; that part is then not drawn.
	 */
	int targetX, targetY;

	/**
	 * Number of palette entries in one palette row, and the stride between rows in pixels.
	 */
	private int columns;

	/**
	 * Palette row that decodePixels reads from. createImages and decodeFrames set it for their run
	 * and restore the old value afterwards.
	 */
	private int currentFrame;

	/**
	 * Set during parsing if any palette entry has less than full alpha. Passed to drawRGB as its
	 * alpha flag.
	 */
	private boolean translucent;

	/**
	 * Encoding of rowData: 0x64f0, 0x27f1 or 0x56f2. decodePixels leaves the buffer all zero for
	 * any other value.
	 */
	private short format;

	/**
	 * Used only by format 0x64f0 and derived from columns. With 16 columns, t starts at 15 and the
	 * loop runs 4 times, so shift is 4 and mask is 15.
	 */
	private int mask, shift;
	
	/**
	 * Bit 2 adds sheet coordinates per frame, bit 4 adds altIndex, and 0x100 enables part data.
	 * 0x400 makes part records six bytes long, 0x10000 enables sub data, and 0x1000000 enables
	 * palette and pixel data.
	 */
	private int flags;
	
	/**
	 * Per-frame alpha, created only when the data lists at least one entry. Frames not listed get
	 * 255.
	 */
	private byte [] alphas;

	private boolean compact;

	int frameCount;

	/**
	 * Top-left corner of each frame inside a sheet image, read as unsigned. Present only with flag
	 * bit 2.
	 */
	byte [] srcX, srcY;
	/**
	 * Two bytes per frame, width then height, always read unsigned.
	 */
	byte [] sizes;
	byte [] altIndex;
	/**
	 * Null unless some frame entry starts with a marker byte. Frames marked -2, -7, -5 or -4 are
	 * drawn as filled rectangles in colors. Frames marked -3 are skipped when images or pixel
	 * caches are built.
	 */
	byte [] kinds;
	int [] colors;
	/**
	 * Indexed by segment: partCounts holds the number of parts, and partOffsets the index of the
	 * first part record.
	 */
	byte [] partCounts;
	short [] partOffsets;
	/**
	 * Part records: four bytes (frame low byte, x, y, flags), or six bytes when compact, with
	 * 16-bit x and y. The top two flag bits extend the frame number to 10 bits.
	 */
	byte [] partData;
	/**
	 * Sub records are five bytes each: segment low byte, duration, x, y, flags. The low four flag
	 * bits are a transform, and the top two bits extend the segment number.
	 */
	byte [] subCounts;
	short [] subStarts;
	byte [] subData;
	/**
	 * rowCount palette rows of columns ARGB entries each.
	 */
	int [] pixels;
	int rowCount;
	/**
	 * All encoded frames back to back. rowOffsets holds each frame's start, read as unsigned
	 * 16-bit.
	 */
	byte [] rowData;
	short [] rowOffsets;
	/**
	 * Usually indexed frameCount * slot + frame. With only flag bit 2 set, drawFrame instead uses
	 * subFrame to pick one whole sheet image.
	 */
	Image [] images;
	Image image;
	/**
	 * Decoded pixels per frame, filled by decodeFrames from palette row 0.
	 */
	int [][] partPixels;
	int focusX, focusY;
	/**
	 * -1 by default. The values 10001, 10002 and 10003 switch drawing modes. drawParts also
	 * compares it with frame numbers, and the same applies to altMode.
	 */
	int layoutMode = -1;
	int altMode = -1;
	
	Sprite2()
	{
	}
	
	/**
	 * Exceptions from parsing are swallowed, so a bad array leaves only the fields read before the
	 * failure.
	 */
	Sprite2(byte [] spriteData)
	{
		try
		{
			parseData(spriteData);
		}
		catch(Exception ex){}
		
		Game.flush();
	}

	/**
	 * Draws one frame whose top-left corner is at x, y. Bit 4 of transform turns the frame, bits 1
	 * and 2 mirror it, and subFrame picks the image slot.
	 */
	private void drawFrame(Graphics g, int frameIdx, int x, int y, int transform,
			int subFrame, int mode)
	{
		// Any non-negative mode remaps a range of frames into a block per mode. With 10001 and
		// mode 1, frame 5 becomes 3 + 12 + 2 = 17. Otherwise, with mode 2, frame 9 becomes 8 + 20
		// + 1 = 29.
		if(mode >= 0)
		{
			if(layoutMode == 10001)
			{
				
				if(frameIdx >= 3 && frameIdx < 15)
				{
					frameIdx = 3 + (mode * 12) + (frameIdx - 3);
				}
			}
			else
			{
				if(frameIdx >= 8 && frameIdx < 18)
				{
					frameIdx = 8 + (mode * 10) + (frameIdx - 8);
				}
			}
		}
		
		int w = sizes[frameIdx << 1] & 0xff;
		int h = sizes[(frameIdx << 1) + 1] & 0xff;
		
		// Zero-sized frames draw nothing, except kind -7.
		if(!((w > 0 && h > 0) || (kinds != null && kinds[frameIdx] == -7)))
			return;

		if(kinds != null && (kinds[frameIdx] == -2 || kinds[frameIdx] == -7
				|| kinds[frameIdx] == -5 || kinds[frameIdx] == -4))
		{
			// An alpha below 255 goes through Game.fillAlpha. Otherwise a plain fill is drawn,
			// with width and height swapped when the frame is turned.
			if(alphas != null && (alphas[frameIdx] & 0xff) != 255)
			{
				Game.fillAlpha(colors[frameIdx], x, y, w, h, (alphas[frameIdx] & 0xff));
			}
			else
			{
				g.setColor(colors[frameIdx]);
				
				if ((transform & 4) != 0)
				{
					g.fillRect(x, y, h, w);
				}
				else
				{
					g.fillRect(x, y, w, h);
				}
			}
			return;
		}

		Image framePixels = null;
		boolean isSubFrame;
		
		// With flag bit 4, frames whose altIndex is 2 or less share the image at that altIndex and
		// are cut out of it by srcX and srcY.
		if(((flags & 4) != 0) && (altIndex[frameIdx] <= 2))
		{
			isSubFrame = true;
		}
		else
		{
			isSubFrame = false;
		}
		
		if (((flags & 2) != 0) && (flags & 4) == 0)
			framePixels = images[subFrame];
		else if (images != null)
		{
			if(isSubFrame)
			{
				framePixels = images[(frameCount * subFrame) + altIndex[frameIdx]];
			}
			else
			{
				framePixels = images[(frameCount * subFrame) + frameIdx];
			}
		}

		// Skip frames that lie entirely outside the clip rectangle; a turned frame covers h columns
		// and w rows.
		int spanX = (transform & 4) != 0 ? h : w, spanY = (transform & 4) != 0 ? w : h;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if ((x + spanX < cx) || (y + spanY < cy) || (x >= cx + cw) || (y >= cy + ch))
			return;
		
		// No cached image, so the frame is decoded and drawn with drawRGB. A negative position is
		// clipped by advancing the source offset. For example, x = -3 with spanX 10 gives srcOff
		// 3, drawW 7 and drawX 0.
		if (framePixels == null)
		{
			int [] decodedPixels = decodePixels(frameIdx);
	
			if (decodedPixels != null)
			{
				// The decoded buffer's rows are spanX pixels long: h after a turn.
				int srcOff = 0, drawX = x, drawY = y, drawW = spanX, drawH = spanY;

				if (drawX < 0)
				{
					drawW += drawX;
					srcOff -= drawX;
					drawX = 0;
				}
				
				if (drawY < 0)
				{
					drawH += drawY;
					srcOff -= drawY * spanX;
					drawY = 0;
				}


				if (drawW > 0 && drawH > 0)
				{
					if ((transform & 4) != 0)
					{
						// transformPixels mirrors the freshly decoded buffer in place, and returns
						// a new turned buffer only when bit 4 is set.
						g.drawRGB(transformPixels(decodedPixels, 0, w, w, h, transform),
								srcOff, h, drawX, drawY, drawW, drawH,
								translucent);
					}
					else
					{
						g.drawRGB(transformPixels(decodedPixels, 0, w, w, h, transform),
								srcOff, w, drawX, drawY, drawW, drawH, translucent);
					}
				}
			}
		}
		else
		{
			int inputX = 0, inputY = 0;
			
			// Sheet frames use their stored corner and frame size. Any other cached image is drawn
			// whole at its own size.
			if (((flags & 2) != 0 && (flags & 4) == 0) || isSubFrame)
			{
				inputX = srcX[frameIdx] & 0xff;
				inputY = srcY[frameIdx] & 0xff;
			}
			else
			{
				w = framePixels.getWidth();
				h = framePixels.getHeight();
			}
			
			// Map the sprite's flip/rotate bits to MIDP region transforms
			switch(transform)
			{
				default:
					transform = 0;
					break;
				
				case 1:
					transform = 2;
					break;
				
				case 2:
					transform = 1;
					break;
				
				case 3:
					transform = 3;
					break;
				
				case 4:
					transform = 5;
					break;
				
				case 5:
					transform = 4;
					break;
				
				case 6:
					transform = 7;
					x += w - h;
					break;
				
				case 7:
					transform = 6;
					break;
			}
			
			// Anchor 0 places the region's top-left corner at x, y.
			g.drawRegion(framePixels, inputX, inputY, w, h, transform, x, y, 0);
		}
	}

	/**
	 * Layout: two skipped bytes, 32-bit flags, 16-bit frame count, the frame table, then the
	 * optional part, sub and pixel sections in that order. Any exception stops parsing silently.
	 */
	private void parseData(byte [] p)
	{
		try
		{
			// The first two bytes are skipped
			int i = 2;
			Game.flush();
			flags = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8)
					| ((p[i++] & 0xff) << 16) | ((p[i++] & 0xff) << 24);

			compact = (flags & 0x400) != 0;

			frameCount = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8);

			if (frameCount > 0)
			{
				if ((flags & 2) != 0)
				{
					srcX = new byte[frameCount];
					srcY = new byte[frameCount];
				}
				if((flags & 4) != 0)
				{
					altIndex = new byte[frameCount];
				}

				sizes = new byte[frameCount << 1];

				for (int j = 0; j < frameCount; j++)
				{
					// The four color markers store kind and color. The index then moves back so
					// the same entry can be stepped over below.
					if (p[i] == -2 || p[i] == -7 || p[i] == -5 || p[i] == -4
							|| p[i] == -3)
					{
						if (kinds == null)
							kinds = new byte[frameCount];
						if (colors == null)
							colors = new int[frameCount];
					
						if (p[i] != -3)
						{
							kinds[j] = p[i++];
	
							colors[j] = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8)
									| ((p[i++] & 0xff) << 16)
									| ((p[i++] & 0xff) << 24);
					
							i -= 5;
						}
					}

					// A -2 entry is marker, four color bytes, width, height. A -3 entry is marker,
					// width, height. Every other entry steps one leading byte, then reads the
					// optional altIndex and sheet corner before the size.
					if (p[i] == -2)
						i += 5;
					else if(p[i] == -3)
					{
						kinds[j] = p[i++];
					}
					else
					{
						i++;
					
						if ((flags & 4) != 0)
							altIndex[j] = p[i++];
						
						if ((flags & 2) != 0)
						{
							srcX[j] = p[i++];
							srcY[j] = p[i++];
						}
					}
					sizes[j << 1] = p[i++];
					sizes[(j << 1) + 1] = p[i++];
				}
			}

			if ((flags & 0x100) != 0)
			{
				int unkNum = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8);

				if (unkNum > 0)
				{
					// unkNum becomes a byte count: six or four bytes per part record.
					if (compact)
						partData = new byte[unkNum *= 6];
					else
						partData = new byte[unkNum <<= 2];

					System.arraycopy(p, i, partData, 0, partData.length);
					i += partData.length;
				}

				int segNum = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8);

				if (segNum > 0)
				{
					partCounts = new byte[segNum];
					partOffsets = new short[segNum];

					// Each segment entry is a count byte, one ignored byte and a 16-bit part
					// index.
					for (int t = 0; t < segNum; t++)
					{
						partCounts[t] = p[i++];
						// one byte is skipped before the offset
						i++;
						partOffsets[t] = (short) ((p[i++] & 0xff) | ((p[i++] & 0xff) << 8));
					}
				}
			}

			if ((flags & 0x10000) != 0)
			{
				int unkNum = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8);

				if (unkNum > 0)
				{
					// Five bytes per sub record, followed by segment entries laid out like the
					// part segments.
					subData = new byte[unkNum *= 5];

					System.arraycopy(p, i, subData, 0, subData.length);
					i += subData.length;
				}

				int segNum = (p[i++] & 0xff) | ((p[i++] & 0xff) << 8);

				if (segNum > 0)
				{
					subCounts = new byte[segNum];
					subStarts = new short[segNum];

					for (int t = 0; t < segNum; t++)
					{
						subCounts[t] = p[i++];
						// one byte is skipped before the start index
						i++;
						subStarts[t] = (short) ((p[i++] & 0xff) | ((p[i++] & 0xff) << 8));
					}
				}
			}
			
			// Pixel data is read only when there are frames.
			if(frameCount <= 0)
			{
				Game.flush();
			}
			else if ((flags & 0x1000000) != 0)
			{
				short header = (short) ((p[i++] & 0xff) | ((p[i++] & 0xff) << 8));

				rowCount = p[i++] & 0xff;
				columns = p[i++] & 0xff;

				pixels = new int[rowCount * columns];

				for (int j = 0; j < rowCount; j++)
				{
					// Header 0x8888 means 32-bit little-endian ARGB entries. Any other header
					// means 16-bit ARGB4444.
					if (header == (short) 0x8888) // True color
					{
						for (int k = 0; k < columns; k++)
						{
							int color = (p[i++] & 0xff);
							color |= (p[i++] & 0xff) << 8;
							color |= (p[i++] & 0xff) << 16;
							color |= (p[i++] & 0xff) << 24;
							
							if((color & 0xff000000) != 0xff000000)
								translucent = true;
							
							pixels[(columns * j) + k] = color;
						}
					}
					else
					// Short color
					{
						for (int k = 0; k < columns; k++)
						{
							int color = (p[i++] & 0xff);
							color |= (p[i++] & 0xff) << 8;
							
							if((color & 0xf000) != 0xf000)
								translucent = true;
							
							int alpha, red, green, blue;
							
							blue = (color & 0x000f);
							green = (color & 0x00f0);
							red = (color & 0x0f00);
							alpha = (color & 0xf000);

							// Widen each 4-bit channel to 8 bits
							pixels[(columns * j) + k] = blue | (alpha << 16) | (alpha << 12)
									| (red << 12) | (red << 8) | (green << 8) | (green << 4)
									| (blue << 4);
						}
					}
				}

				format = (short) ((p[i++] & 0xff) | ((p[i++] & 0xff) << 8));

				if (format == 0x64f0)
				{
					int t = columns - 1;

					mask = 1;
					shift = 0;

					while (t != 0)
					{
						t >>= 1;
						mask <<= 1;
						shift++;
					}

					mask--;
				}

				// First pass: sum the length-prefixed frame blocks to size rowData and record each
				// start. Second pass: rewind and copy the blocks.
				if (frameCount > 0)
				{
					rowOffsets = new short[frameCount];
					int start = i;
					int k = 0, v;

					for (int j = 0; j < frameCount; j++)
					{
						v = ((p[i++] & 0xff) | ((p[i++] & 0xff) << 8));
						rowOffsets[j] = (short) k;
						k += v;
						i += v;
					}

					rowData = new byte[k];
					i = start;

					for (int j = 0; j < frameCount; j++)
					{
						int len = ((p[i++] & 0xff) | ((p[i++] & 0xff) << 8));

						System.arraycopy(p, i, rowData,
								rowOffsets[j] & 0xffff, len);
						i += len;
					}
				}

				// Each alpha entry is a frame index byte followed by its alpha byte.
				int alphaCount = p[i++] & 0xff;
				
				if(alphaCount > 0)
				{
					alphas = new byte[frameCount];
					for(int j = 0; j < alphaCount; ++j)
					{
						int v = p[i++] & 0xff;
						alphas[v] = p[i++];
					}
					// A listed alpha of 0 cannot be told apart from an unlisted frame, so it also
					// becomes 255.
					for(int j = 0; j < frameCount; ++j)
					{
						if(alphas[j] == 0)
							alphas[j] = (byte)255;
					}
				}
				Game.flush();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Bits 1 and 2 mirror input horizontally and vertically in place. Bit 4 then turns the result
	 * a quarter turn clockwise into a new array whose rows are height long. For width 3 and height
	 * 2, input row 1 column 0 lands at output index 0.
	 */
	private static int [] transformPixels(int [] input,int offset, int scanline, int width,
			int height, int transform)
	{
		int [] output;
		
		int size = width * height;

		if ((transform & 1) != 0)
		{
			for (int i = 0, k = width - 1, j; i < k; i++, k--)
			{
				for (j = 0; j < size; j += width)
				{
					int v = input[j + i];
					input[j + i] = input[j + k];
					input[j + k] = v;
				}
			}
		}
		if ((transform & 2) != 0)
		{
			for (int i = 0, k = (height - 1) * width, v; i < k; i += width, k -= width)
			{
				for (int j = 0; j < width; j++)
				{
					v = input[i + j];
					input[i + j] = input[k + j];
					input[k + j] = v;
				}
			}
		}
		if ((transform & 4) != 0)
		{
			output = new int[size];
			for (int i = 0, k, j; i < height; i++)
			{
				for (j = 0, k = height - 1 - i; j < width; j++, k += height)
				{
					output[k] = input[j + (i * scanline)];
				}
			}
		}
		else
			output = input;

		return output;
	}
	
	/**
	 * Number of sub records in sequence idx.
	 */
	final int getSubCount(int idx)
	{
		return (subCounts[idx] & 0xff);
	}

	/**
	 * Reads field value (0 frame, 1 x, 2 y, 3 flags) of part record idx. Compact records start at
	 * idx * 6, with 16-bit x and y whose high byte is signed. Plain records return the signed byte
	 * at idx * 4 + value.
	 */
	final int getPartValue(int idx, int value)
	{
		int i;

		if (compact)
		{
			// six bytes per part
			idx <<= 1;
			idx += (idx << 1);

			i = 0;

			switch (value)
			{
				case 0:
					i = (partData[idx] & 0xff);
					break;

				case 1:
					i = (partData[idx + 1] & 0xff) + (partData[idx + 2] << 8);
					break;

				case 2:
					i = (partData[idx + 3] & 0xff) + (partData[idx + 4] << 8);
					break;

				case 3:
					i = (partData[idx + 5] & 0xff);
					break;
			}
		}
		else
		{
			i = partData[(idx << 2) + value];
		}

		return i;
	}

	/**
	 * After this, decodePixels returns null, so no further images or pixel caches can be built.
	 */
	public final void releasePixels()
	{
		rowData = null;
		rowOffsets = null;
		pixels = null;
	}
	
	/**
	 * Shares Image references from sprite srcId, starting at its index subFrame, into this
	 * sprite's indices startIdx to endIdx. With startIdx 2, endIdx 5 and subFrame 10, entries 2 to
	 * 5 receive source entries 10 to 13. endIdx -1 means the last frame.
	 */
	public final void copyFrames(int srcId, int startIdx, int endIdx, int subFrame)
	{
		if(frameCount == 0)
			return;
		
		if(images == null)
			images = new Image[rowCount * frameCount];
		
		if(Game.sprites[srcId].images == null)
			return;
		
		if(endIdx == -1)
			endIdx = frameCount-1;
		
		endIdx -= startIdx;
		
		for(int i = 0; i <= endIdx; ++i)
		{
			images[startIdx + i] = Game.sprites[srcId].images[subFrame + i];
		}
	}

	/**
	 * Builds Images for frames beginFrame to endFrame into slot, decoding with palette row
	 * subFrame. A non-negative baseSlot first copies every reference of that slot, so frames that
	 * are not rebuilt keep them.
	 */
	final void createImages(int slot, int subFrame, int beginFrame, int endFrame, int baseSlot, boolean touchPixels)
	{
		if (frameCount != 0)
		{
			if (endFrame == -1)
				endFrame = frameCount - 1;

			if (images == null)
				images = new Image[rowCount * frameCount];
			
			if(baseSlot >= 0)
			{
				for(int i = 0; i <= frameCount-1; ++i)
				{
					images[frameCount * slot + i] = images[frameCount * baseSlot + i];
				}
			}

			final int oldSubFrame = currentFrame;

			currentFrame = subFrame;

			Game.flush();
			
			while (beginFrame <= endFrame)
			{
				if (kinds == null || (kinds[beginFrame] != -2 && kinds[beginFrame] != -7
						&& kinds[beginFrame] != -5 && kinds[beginFrame] != -4
						&& kinds[beginFrame] != -3))
				{
					int w = sizes[beginFrame << 1] & 0xff;
					int h = sizes[(beginFrame << 1) + 1] & 0xff;

					if (w > 0 && h > 0)
					{
						int [] pxl = decodePixels(beginFrame);

						if (pxl != null)
						{
							int k = w * h;
						
							// Pixels other than 0x00ff00ff get the frame's alpha. A byte of 255
							// becomes 0xFF000000 because the sign bits shift out.
							if(alphas != null)
							{
								for(int j = 0; j < k; ++j)
								{
									if(pxl[j] != 0x00ff00ff)
									{
										pxl[j] &= 0x00ffffff;
										pxl[j] |= (alphas[beginFrame] << 24);
									}
								}
							}
							
							images[(frameCount * slot) + beginFrame] = Image.createRGBImage(pxl, w, h, true);
						}
					}
				}

				beginFrame++;
			}
			
			Game.flush();
			
			// Pauses 20 ms before restoring the palette row.
			try
			{
				Thread.sleep(20);
			}
			catch(Exception e){}
			
			currentFrame = oldSubFrame;

			// Once released, later calls cannot decode frames any more.
			if (touchPixels)
				releasePixels();
		
			Game.flush();
		}
	}

	final void createImageRange(int slot, int beginFrame, int endFrame, int opType, boolean freePixels)
	{
		// Uses slot as the palette row too.
		createImages(slot, slot, beginFrame, endFrame, opType, freePixels);
	}

	/**
	 * Its arguments are not read. Frames are decoded from palette row 0 and stored by frame index,
	 * and the encoded data is always released at the end.
	 */
	final void decodeFrames(int subFrame, int beginFrame, int endFrame, boolean freeOld)
	{
		if (frameCount != 0)
		{
			// All frames are always decoded
			int frame = 0;
			int lastFrame = frameCount - 1;

			if (partPixels == null)
				partPixels = new int[rowCount * frameCount][];

			final int oldSubFrame = currentFrame;

			currentFrame = 0;

			while (frame <= lastFrame)
			{
				int w = sizes[frame << 1] & 0xff;
				int h = sizes[(frame << 1) + 1] & 0xff;

				if (w > 0 && h > 0)
				{
					if (kinds == null || (kinds[frame] != -2 && kinds[frame] != -7
							&& kinds[frame] != -5 && kinds[frame] != -4
							&& kinds[frame] != -3))
						partPixels[(currentFrame * frameCount) + frame] = decodePixels(frame);
				}

				frame++;
			}
			
			Game.flush();
			
			try
			{
				Thread.sleep(20);
			}
			catch(Exception e){}
			
			currentFrame = oldSubFrame;

			releasePixels();
		
			Game.flush();
		}
	}

	/**
	 * Does nothing until images exists. Stores the image at frameCount * slot + baseSlot.
	 */
	final void loadImage(String file, int idx, int offset, int slot, int baseSlot)
	{
		if(images == null)
			return;
		
		Game.openPack(file);
		byte []p = Game.readPackEntry(idx);
		images[(frameCount * slot) + baseSlot] = Game.imageFrom(p, offset);
	}
	
	/**
	 * In group mode, fills entries 0 to sheetIndex - 1 from pack entry 1, but only when no images
	 * exist yet. Otherwise it loads just entry sheetIndex when that entry is empty.
	 */
	final void loadImages(String sheetFile, int sheetIndex, boolean groupSheet)
	{
		if (images != null && groupSheet)
			return;
		
		if(images == null)
			images = new Image[sheetIndex + 1];
		
		Game.openPack(sheetFile);
		byte []p = Game.readPackEntry(1);
		
		if(groupSheet)
		{
			for(int i = 0; i < sheetIndex; ++i)
			{
				images[i] = Game.imageFrom(p, i);
			}
		}
		else if(images[sheetIndex] == null)
		{
			images[sheetIndex] = Game.imageFrom(p, sheetIndex);
		}
	}
	
	final void drawPartPixels(Graphics g, int segment, int x, int y, int unused, int drawFlags)
	{
		int sub, frame, tx, ty, partCount;
	
		// Only the first segment is drawn from the cached pixels
		partCount = partCounts[0] & 0xff;
		
		for (int i = 0; i < partCount; ++i)
		{
			// Reads four-byte part records whatever the compact flag is, and takes pixels from
			// partPixels by frame number.
			sub = partOffsets[0] + i;
			sub <<= 2;
			frame = ((partData[sub + 3] & 0xc0) << 2) | (partData[sub] & 0xff);
	
			tx = partData[sub + 1] + x;
			ty = y + partData[sub + 2];
			
			int w = sizes[frame << 1] & 0xff;
			int h = sizes[(frame << 1) + 1] & 0xff;

			if (w > 0 && h > 0)
			{
				int [] pixels = partPixels[frame];
				if(pixels != null)
					Game.drawPixels(g, pixels, 0, tx, ty, w, h, drawFlags);
			}
		}
	}
	
	/**
	 * Draws every part of segment at x, y. Bits 1 and 2 of frameTransform mirror the part offsets,
	 * and the remaining transform bits combine by XOR down the recursion.
	 */
	final void drawParts(Graphics g, int segment, int x, int y,
			int frameTransform, int unused1, int unused2, int imageSlot, int mode)
	{
		int frame, flip, tx, ty, part, partCount;

		partCount = partCounts[segment] & 0xff;

		for (int i = 0; i < partCount; ++i)
		{
			part = partOffsets[segment] + i;
			flip = getPartValue(part, 3) & 0x7fffffff;
			
			frame = getPartValue(part, 0) & 0xff;
			// For example, frame byte 0x05 with flags 0x40 gives frame 0x105.
			frame |= ((flip & 0xc0) << 2);

			if ((frameTransform & 1) != 0)
				tx = x - getPartValue(part, 1);
			else
				tx = getPartValue(part, 1) + x;

			if ((frameTransform & 2) != 0)
				ty = y - getPartValue(part, 2);
			else
				ty = getPartValue(part, 2) + y;
			
			int offset;
			
			// In mode 10002, frames 0 and 1 are replaced by sprite 24's icon segments. In modes 2
			// and 9 these are pushed 8 pixels apart.
			if(layoutMode == 10002)
			{
				Sprite2 sp = Game.sprites[24];
				
				if(Game.mode == 2 || Game.mode == 9)
				{
					offset = 8;
				}
				else
				{
					offset = 0;
				}
				
				if(frame == 0)
				{
					sp.drawParts(g, Game.iconFrameA, tx + offset, ty, frameTransform,
							unused1, unused2, imageSlot, mode);
					continue;
				}
				else if(frame == 1)
				{
					sp.drawParts(g, Game.iconFrameB, tx - offset, ty, frameTransform,
							unused1, unused2, imageSlot, mode);
					continue;
				}
			}
			else if(layoutMode == 10003)
			{
				g.drawImage(Game.sprites[24].image, tx, ty, frameTransform);
				continue;
			}

			if ((flip & 0x10) != 0)
			{
				// The part refers to another segment
				drawParts(g, frame, tx, ty, frameTransform ^ (flip & 15), unused1,
						unused2, imageSlot, mode);
			}
			else
			{
				// A mirrored part is moved back by its size, so its far edge lands on the mirrored
				// offset.
				if ((frameTransform & 1) != 0)
					tx -= (sizes[frame << 1] & 0xff);

				if ((frameTransform & 2) != 0)
					ty -= (sizes[(frame << 1) + 1] & 0xff);

				if (frame == layoutMode)
				{
					// Offset from the origin, shifted left by 8, with y counted upward.
					focusX = tx - x << 8;
					focusY = y - ty << 8;
					// With layoutMode 6, a held item or special ball from sprite 16 replaces this
					// frame. It is cleared once Game.done is set.
					if (Unit.heldItem >= 0 && layoutMode == 6)
					{
						Game.sprites[16].drawFrame(g, Unit.heldItem, tx, ty,
								frameTransform ^ (flip & 15), 0, -1);
						if(Game.done)
							Unit.heldItem = -1;
						continue;
					}
					else if (Sprite.specialBallFrame >= 0 && layoutMode == 6)
					{
						Game.sprites[16].drawFrame(g, Sprite.specialBallFrame, tx, ty,
								frameTransform ^ (flip & 15), 0, -1);
						if (Game.done)
							Sprite.specialBallFrame = -1;
						continue;
					}
				}
				else if(frame == altMode)
				{
					if(altMode == 1){
						targetX = tx - x << 8;
						targetY = ty - y << 8;
						continue;
					}
				}

				drawFrame(g, frame, tx, ty, frameTransform ^ (flip & 15), imageSlot, mode);
			}
		}
	}

	/**
	 * Picks sub record idx of sequence segment and draws its segment. Its offset is added as is,
	 * or subtracted when that axis is mirrored, and its low flag bits are XORed into the
	 * transform.
	 */
	final void drawSubParts(Graphics g, int segment, int idx, int x, int y,
			int frameTransform, int tempItemRate, int unused, int imageSlot, int mode)
	{
		idx = (subStarts[segment] + idx) * 5;
	
		int frame, segOffsetX, segOffsetY;
	
		frame = (subData[idx + 4] & 0xc0) << 2 | (subData[idx] & 0xff);
	
		if ((frameTransform & 1) != 0)
			segOffsetX = subData[idx + 2];
		else
			segOffsetX = -subData[idx + 2];
	
		if ((frameTransform & 2) != 0)
			segOffsetY = subData[idx + 3];
		else
			segOffsetY = -subData[idx + 3];
	
		drawParts(g, frame, x - segOffsetX, y - segOffsetY,
				frameTransform ^ (subData[idx + 4] & 0xf), segOffsetX, segOffsetY, imageSlot, mode);
	}

	/**
	 * Sums the duration bytes of a sequence. Durations 2, 4 and 1 give 7.
	 */
	final int getTotalDuration(int idx)
	{
		int v = 0;

		for (int i = 0; i < (subCounts[idx] & 0xff); i++)
			v += getSubDuration(idx, i);
		
		return v;
	}

	final int getSubDuration(int idx, int subIdx)
	{
		return subData[((subStarts[idx] + subIdx) * 5) + 1] & 0xff;
	}

	/**
	 * Width of the frame named by the low byte of the segment's first part.
	 */
	final int getPartWidth(int frame)
	{
		return sizes[getPartValue(partOffsets[frame], 0) << 1] & 0xff;
	}
	
	/**
	 * Uses the last sub record of segment. originX starts from its negated byte 3. For each part
	 * of that record's segment with frame 0xa8, byte 1 (negated when mirrored) sets originY, and
	 * byte 2 is subtracted from originX before both are shifted left by 8.
	 */
	final void computeAnchor(int segment, int frameTransform)
	{
		int frame, sub;
	
		sub = (getSubCount(segment) - 1 + subStarts[segment]) * 5;
		frame = subData[sub] & 0xff;
	
		originX = -subData[sub + 3];
		segment = frame | ((subData[sub + 4] & 0xc0) << 2);
	
		int partCount = partCounts[segment] & 0xff;
		
		for (int i = 0; i < partCount; ++i)
		{
			sub = partOffsets[segment] + i;
			sub <<= 2;
			frame = (partData[sub] & 0xff) | ((partData[sub + 3] & 0xc0) << 2);
			sub++;
	
			if (frame == 0xa8)
			{
				if ((frameTransform & 1) != 0)
					originY = -partData[sub++];
				else
					originY = partData[sub++];
	
				originX -= partData[sub++];
	
				originY <<= 8;
				originX <<= 8;
			}
		}
	}

	/**
	 * Adds the record's x byte to byte 1 of the first 0xa8 part, then shifts left by 8. For
	 * example, x 3 and part byte -1 give 512. Returns 0 if no part matches.
	 */
	public final int getSubX(int segment, int idx)
	{
		int segmentX = 0, diff;
	
		idx = ((subStarts[segment] + idx) * 5);
		segmentX = subData[idx + 2];
	
		segment = subData[idx] & 0xff;
	
		idx = segment | ((subData[idx + 4] & 0xc0) << 2);
		int partCount = partCounts[idx] & 0xff;
		
		for (int i = 0; i < partCount; ++i)
		{
			segment = partOffsets[idx] + i;
			segment <<= 2;
			diff = partData[segment] & 0xff;
			diff = diff | ((partData[segment + 3] & 0xc0) << 2);
			segment++;
	
			if (diff == 0xa8)
			{
				int v = partData[segment];
				return (segmentX + v << 8);
			}
		}
	
		return 0;
	}
	
	/**
	 * Same as getSubX, using the record's y byte and byte 2 of the part.
	 */
	public final int getSubY(int segment, int idx)
	{
		int segmentY = 0, diff;
	
		idx = (subStarts[segment] + idx) * 5;
		segmentY = subData[idx + 3];
	
		segment = subData[idx] & 0xff;
	
		idx = segment | ((subData[idx + 4] & 0xc0) << 2);
		int partCount = partCounts[idx] & 0xff;
		
		for (int i = 0; i < partCount; ++i)
		{
			segment = partOffsets[idx] + i;
			segment <<= 2;
			diff = partData[segment] & 0xff;
			diff = diff | ((partData[segment + 3] & 0xc0) << 2);
			segment++;
	
			if (diff == 0xa8)
			{
				int v = partData[segment + 1];
				return (segmentY + v << 8);
			}
		}
	
		return 0;
	}
	
	/**
	 * Decodes frame idx into a new width × height buffer of ARGB values from palette row
	 * currentFrame. Returns null once the encoded data has been released.
	 */
	final int [] decodePixels(int idx)
	{
		if ( rowData == null || rowOffsets == null)
			return null;
	
		int w = sizes[idx << 1] & 0xff;
		int h = sizes[(idx << 1) + 1] & 0xff;
	
		int [] buf = new int[w * h];
	
		int rowIdx = currentFrame * columns, v;
		byte data[] = rowData;
		int i = rowOffsets[idx] & 0xffff;
		int t = (w * h), k = 0;
	
		if (format == 0x64f0)
		{
			// Low bits pick the palette entry, high bits hold the run length minus one
			while (k < t)
			{
				// With 16 columns, byte 0x32 writes entry 2 four times, since the loop runs hl + 1
				// times.
				int hl = data[i++] & 0xff;
				v = pixels[rowIdx + (hl & mask)];
				hl >>= shift;
	
				while (hl-- >= 0)
				{
					buf[k++] = v;
				}
			}
		}
		else
			if (format == 0x27f1)
			{
				// Bytes above 0x7f start a run of one palette entry
				while (k < t)
				{
					// For example, 0x83 0x05 writes entry 5 three times, and a byte of 0x05 alone
					// writes it once.
					int hl = data[i++] & 0xff;
					if (hl > 0x7f)
					{
						v = pixels[rowIdx + (data[i++] & 0xff)];
						hl -= 128;
	
						while (hl-- > 0)
						{
							buf[k++] = v;
						}
					}
					else
						buf[k++] = pixels[rowIdx + hl];
				}
			}
			else
				if (format == 0x56f2)
				{
					// Bytes above 0x7f are followed by literal entries, others by one repeated entry
					while (k < t)
					{
						// For example, 0x03 0x07 writes entry 7 three times, and 0x82 is followed
						// by two literal entries.
						int hl = data[i++] & 0xff;
	
						if (hl > 0x7f)
						{
							hl -= 0x80;
	
							while (hl-- > 0)
							{
								v = pixels[rowIdx + (data[i++] & 0xff)];
								buf[k++] = v;
							}
						}
						else
						{
							v = pixels[rowIdx + (data[i++] & 0xff)];
	
							while (hl-- > 0)
							{
								buf[k++] = v;
							}
						}
					}
				}
						
		return buf;
	}
}
