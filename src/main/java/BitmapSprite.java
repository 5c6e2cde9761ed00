/*
 * Decodes a packed, little-endian description of cells, composed cells and animations, then draws
 * them through one static MIDP Graphics. load fills the parallel arrays and, for an embedded
 * image, builds one Image per chosen palette set. Drawing descends from an animation frame to a
 * composed cell, through any nested composed cells, to an image region drawn with a mirror or turn
 * transform. The public draw methods store their Graphics before entering at one of these levels.
 * Text reuses the same tables: charMap turns bytes into sub-cells of composed cell 0, and the
 * static clip range, lineHeight and boundsMode are settings shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapSprite {
	/**
	 * Header format bits: 2 adds one-byte source positions per cell, 0x20 adds two-byte positions
	 * and sizes, 0x400 adds two-byte sub-cell offsets, and 0x20000000 adds an embedded image that
	 * cells are cut from.
	 */
	public int flagBits;
	public int paletteSize;
	public int cellCount;
	public short[] srcX;
	public short[] srcY;
	/**
	 * Every reader here masks sizes with 255, so usable widths and heights are 0..255 even when
	 * they were stored as two bytes.
	 */
	public short[] cellW;
	public short[] cellH;
	/**
	 * Holds one entry per sub-cell, in one run per composed cell found through subOffsets and
	 * subCounts. Each entry is a cell index, or another composed cell when its subFlags has bit
	 * 16.
	 */
	public byte[] subCellIds;
	public short[] offsetX;
	public short[] offsetY;
	public byte[] subFlags;
	public byte[] subCounts;
	public short[] subOffsets;
	/**
	 * Each animation frame has a composed cell, ticks, a signed x and y offset and flags.
	 * animOffsets and animFrameCounts give each animation's run of frames.
	 */
	public byte[] partFrames;
	public byte[] partTicks;
	public byte[] partOffsetX;
	public byte[] partOffsetY;
	public byte[] partFlags;
	public byte[] animFrameCounts;
	public short[] animOffsets;
	public int setCount;
	public int currentSet;
	public int savedSet;
	public boolean drawing;
	public byte[] paletteData;
	public Image[][] images;
	public byte[] charMap;
	public int lineGap;
	public static int[] crcTable;
	public static Graphics graphics;
	public static final int[] flagTransforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
	public static int boundsMode;
	public static int boundsMinX;
	public static int boundsMinY;
	public static int boundsMaxX;
	public static int boundsMaxY;
	/**
	 * When zero or more, clipStart and clipEnd limit measuring and drawing text to that byte
	 * range; -1 means from the start or to the end.
	 */
	public static int clipStart = -1;
	public static int clipEnd = -1;
	public static int lineHeight = 22;
	public static int textWidth;
	public static int measuredHeight;

	static {
		byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] ihdrType = new byte[]{73, 72, 68, 82};
		byte[] plteType = new byte[]{80, 76, 84, 69};
		byte[] trnsType = new byte[]{116, 82, 78, 83};
		byte[] idatType = new byte[]{73, 68, 65, 84};
		byte[] iendType = new byte[]{73, 69, 78, 68};
		byte[] ihdr6 = new byte[]{8, 6, 0, 0, 0};
		byte[] ihdr3 = new byte[]{8, 3, 0, 0, 0};
		byte[] iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		byte[] zlibHeader = new byte[]{120, -100, 1};
		crcTable = new int[256];

		// Each byte value is shifted right eight times, with the constant XORed in whenever the
		// bit shifted out is 1.
		for(int j = 0; j < 256; ++j) {
			int crc = j;

			for(int bit = 8; bit > 0; --bit) {
				if ((crc & 1) == 1) {
					crc = crc >>> 1 ^ -306674912;
				} else {
					crc >>>= 1;
				}
			}

			crcTable[j] = crc;
		}

		boundsMode = 0;
	}

	// Parses the sprite data; setMask selects which palette sets get an image.
	public final void load(byte[] data, int offset, int setMask) {
		try {
			System.gc();
			// Two header bytes are skipped; every multi-byte value that follows has its low byte
			// first.
			offset++;
			offset++;
			this.flagBits = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
			// Every count in the stream is two bytes, and a count of 0 leaves that group's arrays
			// null.
			this.cellCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (this.cellCount > 0) {
				if ((this.flagBits & 0x22) != 0) {
					this.srcX = new short[this.cellCount];
					this.srcY = new short[this.cellCount];
				}
				this.cellW = new short[this.cellCount];
				this.cellH = new short[this.cellCount];
				// A cell record is one byte each for width and height, or with flag 0x20 two bytes
				// each for x, y, width and height; flag 2 adds a signed byte each for x and y.
				for(int n = 0; n < this.cellCount; ++n) {
					if ((this.flagBits & 2) != 0) {
						this.srcX[n] = (short) data[offset++];
						this.srcY[n] = (short) data[offset++];
					}
					if ((this.flagBits & 0x20) != 0) {
						this.srcX[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
						this.srcY[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
					}
					if ((this.flagBits & 0x20) != 0) {
						this.cellW[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
						this.cellH[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
					} else {
						// The byte is stored sign-extended, so 200 arrives as -56, but readers
						// mask it with 255 and it still reads back as width 200.
						this.cellW[n] = (short) data[offset++];
						this.cellH[n] = (short) data[offset++];
					}
				}
			}
			int subTotal = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (subTotal > 0) {
				this.subCellIds = new byte[subTotal];
				this.offsetX = new short[subTotal];
				this.offsetY = new short[subTotal];
				this.subFlags = new byte[subTotal];
				// A sub-cell record is a cell id, then x and y offsets of one signed byte each
				// (two bytes each with flag 0x400), then a flags byte.
				for(int n = 0; n < subTotal; ++n) {
					this.subCellIds[n] = data[offset++];
					if ((this.flagBits & 0x400) != 0) {
						this.offsetX[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
						this.offsetY[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
					} else {
						this.offsetX[n] = (short) data[offset++];
						this.offsetY[n] = (short) data[offset++];
					}
					this.subFlags[n] = data[offset++];
				}
			}
			int groupTotal = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (groupTotal > 0) {
				this.subCounts = new byte[groupTotal];
				this.subOffsets = new short[groupTotal];
				// A group record is four bytes: the sub-cell count, a skipped byte, and the 16-bit
				// index of the group's first sub-cell.
				for(int n = 0; n < groupTotal; ++n) {
					this.subCounts[n] = data[offset++];
					offset++;
					this.subOffsets[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				}
				offset += groupTotal << 2;
			}
			int partTotal = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (partTotal > 0) {
				this.partFrames = new byte[partTotal];
				this.partTicks = new byte[partTotal];
				this.partOffsetX = new byte[partTotal];
				this.partOffsetY = new byte[partTotal];
				this.partFlags = new byte[partTotal];
				for(int n = 0; n < partTotal; ++n) {
					this.partFrames[n] = data[offset++];
					this.partTicks[n] = data[offset++];
					this.partOffsetX[n] = data[offset++];
					this.partOffsetY[n] = data[offset++];
					this.partFlags[n] = data[offset++];
				}
			}
			int charTotal = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (charTotal > 0) {
				this.animFrameCounts = new byte[charTotal];
				this.animOffsets = new short[charTotal];
				// An animation record is four bytes: the frame count, a skipped byte, and the
				// 16-bit index of its first part.
				for(int n = 0; n < charTotal; ++n) {
					this.animFrameCounts[n] = data[offset++];
					offset++;
					this.animOffsets[n] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				}
			}
			if ((this.flagBits & 0x20000000) != 0) {
				// embedded PNG followed by palette sets that are patched into it
				int pngLength = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
				int pngStart = offset;
				// The palette sets start right after the pngLength image bytes: first a set count,
				// then an entry count where 0 means 256.
				int pos = offset + pngLength;
				this.setCount = data[pos++] & 255;
				this.paletteSize = data[pos++] & 255;
				if (this.paletteSize == 0) {
					this.paletteSize = 256;
				}
				// A set is a colour block of 3 bytes per entry plus 4, then an alpha block of 1
				// byte per entry plus 4; with 16 entries that is 52 + 20 = 72 bytes.
				int setSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
				this.paletteData = new byte[this.setCount * setSize];
				System.arraycopy(data, pos, this.paletteData, 0, this.setCount * setSize);
				this.images = new Image[this.setCount][];
				for(int set = 0; set < this.setCount; ++set) {
					if ((setMask & 1 << set) != 0) {
						int plteSize = this.paletteSize * 3 + 4;
						int trnsSize = this.paletteSize + 4;
						// The colour block overwrites the image bytes from 41 past pngStart, and
						// the alpha block starts 8 bytes after it ends. This changes the caller's
						// data array, which keeps the last set patched in.
						System.arraycopy(this.paletteData, set * (plteSize + trnsSize), data, 41 + pngStart, plteSize);
						System.arraycopy(this.paletteData, set * (plteSize + trnsSize) + plteSize, data, 41 + plteSize + 8 + pngStart, trnsSize);
						this.images[set] = new Image[1];
						this.images[set][0] = Image.createImage(data, pngStart, pngLength);
					}
				}
				this.paletteData = null;
			}
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final int getFrameTicks(int idx, int offset) {
		return this.partTicks[this.animOffsets[idx] + offset] & 255;
	}

	public final int getAnimFrameCount(int index) {
		return this.animFrameCounts[index] & 255;
	}

	public final int getCellWidth(int index) {
		return this.cellW[index] & 255;
	}

	public final int getCellHeight(int index) {
		return this.cellH[index] & 255;
	}

	public final int getSubCellWidth(int cell, int sub) {
		int subIdx = this.subCellIds[this.subOffsets[cell] + sub] & 255;
		return this.cellW[subIdx] & 255;
	}

	public final int getSubCellHeight(int cell, int sub) {
		int subIdx = this.subCellIds[this.subOffsets[cell] + sub] & 255;
		return this.cellH[subIdx] & 255;
	}

	/**
	 * All instances share this one Graphics. drawSubCells and drawCellImage, when called directly,
	 * draw on whichever Graphics was set last.
	 */
	private static void setGraphics(Graphics g) {
		graphics = g;
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		setGraphics(g);
		this.drawStringAt(text, x, y, anchor);
	}

	public final void drawPart(Graphics g, int partIndex, int subIndex, int x, int y, int flags) {
		setGraphics(g);
		this.drawPartInner(partIndex, subIndex, x, y, flags);
	}

	public final void drawCell(Graphics g, int cellIndex, int x, int y, int flags) {
		setGraphics(g);
		this.drawSubCells(cellIndex, x, y, flags);
	}

	public final void drawCellAt(Graphics g, int cellIndex, int x, int y, int flags) {
		setGraphics(g);
		this.drawCellImage(cellIndex, x, y, flags);
	}

	/**
	 * The frame is added to the animation's first part index. The part's low four flag bits are
	 * XORed with the caller's, so a part flagged as mirrored and drawn with the mirror flag comes
	 * out unmirrored.
	 */
	private void drawPartInner(int partIndex, int frame, int x, int y, int flags) {
		int slotIdx = this.animOffsets[partIndex] + frame;
		int cellIdx = this.partFrames[slotIdx] & 255;
		int px = x + this.partOffsetX[slotIdx];
		int py = y + this.partOffsetY[slotIdx];
		int subFlags = this.partFlags[slotIdx] & 15;
		this.drawSubCells(cellIdx, px, py, flags ^ subFlags);
	}

	public final void drawSubCells(int cellIndex, int x, int y, int flags) {
		int count = this.subCounts[cellIndex] & 255;
		for(int i = 0; i < count; ++i) {
			this.drawSubCell(cellIndex, i, x, y, flags);
		}
	}

	private void drawSubCell(int cellIndex, int subIndex, int x, int y, int flags) {
		// Offsets add up through nesting, and a nested composed cell is drawn at the shifted
		// position, so the data must never let a composed cell reach itself.
		int idx = this.subOffsets[cellIndex] + subIndex;
		int subFlags = this.subFlags[idx] & 255;
		int renderData = this.subCellIds[idx] & 255;
		int px = x + this.offsetX[idx];
		int py = y + this.offsetY[idx];
		if ((subFlags & 16) != 0) {
			// Because & binds tighter than ^, only the low four sub-cell bits toggle: flags 1 with
			// subFlags 0x13 gives 1 ^ 3 = 2.
			this.drawSubCells(renderData, px, py, flags ^ subFlags & 15);
		} else {
			this.drawCellImage(renderData, px, py, flags ^ subFlags & 15);
		}
	}

	public final void drawCellImage(int index, int x, int y, int flags) {
		if (this.images == null) {
			return;
		}
		int w = this.cellW[index] & 255;
		int h = this.cellH[index] & 255;
		if (w <= 0 || h <= 0) {
			return;
		}
		// boundsMode 1 only grows the bounding box; the caller must reset clipMin/clipMax first.
		if (boundsMode == 1) {
			// only collect the bounding box
			if (x < boundsMinX) {
				boundsMinX = x;
			}
			if (y < boundsMinY) {
				boundsMinY = y;
			}
			if (x + w > boundsMaxX) {
				boundsMaxX = x + w;
			}
			if (y + h > boundsMaxY) {
				boundsMaxY = y + h;
			}
		} else {
			// Cut-out cells are regions of images[currentSet][0] taken at their source corner;
			// otherwise each cell has its own image, drawn from 0, 0. currentSet must name a set
			// that load built.
			if ((this.flagBits & 536870912) != 0) {
				graphics.getClipX();
				graphics.getClipY();
				graphics.getClipWidth();
				graphics.getClipHeight();
				// flagTransforms maps flag bits to Sprite transforms: bit 1 mirrors horizontally, bit 2
				// vertically, and both together give a 180 degree turn. Bit 4 adds a quarter turn.
				// Anchor 0 means top-left.
				graphics.drawRegion(this.images[this.currentSet][0], this.srcX[index] & '\uffff', this.srcY[index] & '\uffff', w, h, flagTransforms[flags & 7], x, y, 0);
			} else {
				graphics.drawRegion(this.images[this.currentSet][index], 0, 0, this.cellW[index] & 255, this.cellH[index] & 255, flagTransforms[flags & 7], x, y, 0);
			}

		}
	}

	public static int getDefaultHeight() {
		return 20;
	}

	/**
	 * textWidth becomes the widest line, and measuredHeight is one glyph height plus lineHeight per
	 * newline. offsetX[0] is added after every character and dropped once at the end. Glyphs 8 and
	 * 6 wide with spacing 1 and no per-glyph offset measure 9 + 7 - 1 = 15. Bytes below 32, other
	 * than 10, 1 and 2, add nothing.
	 */
	public final void measureText(byte[] text) {
		textWidth = 0;
		measuredHeight = this.cellH[0] & 255;
		int lineWidth = 0;
		int start = clipStart >= 0 ? clipStart : 0;
		int end = clipEnd >= 0 ? clipEnd : text.length;
		for(int i = start; i < end; ++i) {
			int ch = text[i] & 255;
			if (ch > 32) {
				int glyph = this.charMap[ch] & 255;
				int chIdx = this.subCellIds[glyph] & 255;
				int sub = (this.cellW[chIdx] & 255) + this.offsetX[glyph];
				lineWidth += sub + this.offsetX[0];
			} else if (ch == 32) {
				int sub = this.cellW[0] & 255;
				lineWidth += sub + this.offsetX[0];
			} else if (ch == 10) {
				if (lineWidth > textWidth) {
					textWidth = lineWidth;
				}
				lineWidth = 0;
				measuredHeight += lineHeight;
			} else if (ch == 1) {
				++i;
			} else if (ch == 2) {
				// the next byte is a raw glyph index
				++i;
				int glyph = text[i] & 255;
				int chIdx = this.subCellIds[glyph] & 255;
				int sub = (this.cellW[chIdx] & 255) + this.offsetX[glyph];
				lineWidth += sub + this.offsetX[0];
			}
		}
		if (lineWidth > textWidth) {
			textWidth = lineWidth;
		}
		if (textWidth > 0) {
			textWidth -= this.offsetX[0];
		}
	}

	private void drawStringAt(String text, int x, int y, int anchor) {
		byte[] bytes = text.getBytes();
		this.drawTextBytes(bytes, x, y, anchor);
	}

	private void drawTextBytes(byte[] b, int x, int y, int anchor) {
		// z is false only on this object's first text draw, since drawing is set and never cleared
		// here. From then on, the set in force at the start is saved and restored at the end.
		boolean z = this.drawing;
		this.drawing = true;
		int ty = y - this.offsetY[0];
		// Anchor bits follow Graphics: RIGHT and HCENTER move x left by all or half the width, and
		// BOTTOM and VCENTER move y up by all or half the height. For example, centring 15 px of
		// text at x 100 starts it at 93.
		if ((anchor & 43) != 0) {
			this.measureText(b);
			if ((anchor & 8) != 0) {
				x -= textWidth;
			} else if ((anchor & 1) != 0) {
				x -= textWidth >> 1;
			}
			if ((anchor & 32) != 0) {
				ty -= measuredHeight;
			} else if ((anchor & 2) != 0) {
				ty -= measuredHeight >> 1;
			}
		}
		int cx = x;
		int cy = ty;
		if (z) {
			this.savedSet = this.currentSet;
		}
		int start = clipStart >= 0 ? clipStart : 0;
		int end = clipEnd >= 0 ? clipEnd : b.length;
		for(int i = start; i < end; ++i) {
			int ch = b[i] & 255;
			if (ch > 32) {
				int glyph = this.charMap[ch] & 255;
				int chIdx = this.subCellIds[glyph] & 255;
				// State 19 on top draws every glyph 4 px higher.
				if (GameData.currentState() == 19) {
					this.drawSubCell(0, glyph, cx, cy - 4, 0);
				} else {
					this.drawSubCell(0, glyph, cx, cy, 0);
				}
				int sub = (this.cellW[chIdx] & 255) + this.offsetX[glyph];
				cx += sub + this.offsetX[0];
			} else if (ch == 32) {
				int sub = this.cellW[0] & 255;
				cx += sub + this.offsetX[0];
			} else if (ch == 10) {
				// A newline returns to the anchored left edge, so every line of centred text is
				// shifted by half the widest line's width.
				cx = x;
				cy += lineHeight;
			} else if (ch == 1) {
				// switch palette set, 255 restores the saved one
				++i;
				int idx = b[i] & 255;
				if (idx == 255) {
					this.currentSet = this.savedSet;
				} else {
					if (idx < this.setCount) {
						this.currentSet = idx;
					}
				}
			} else if (ch == 2) {
				++i;
				int glyph = b[i] & 255;
				int chIdx = this.subCellIds[glyph] & 255;
				if (GameData.currentState() == 19) {
					this.drawSubCell(0, glyph, cx, cy - 4, 0);
				} else {
					this.drawSubCell(0, glyph, cx, cy, 0);
				}
				int sub = (this.cellW[chIdx] & 255) + this.offsetX[glyph];
				cx += sub + this.offsetX[0];
			}
		}
		if (z) {
			this.currentSet = this.savedSet;
		}
	}

	/**
	 * Values of setCount or more are ignored.
	 */
	public final void setPalette(int newFrame) {
		if (newFrame < this.setCount) {
			this.currentSet = newFrame;
		}
	}
}
