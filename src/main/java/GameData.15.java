import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameData extends Canvas implements Runnable, CommandListener {
	public static boolean active = true;
	public static boolean musicOn = true;

	public static int maxRow;
	public static int frameCount2;

	public static Canvas displayCanvas;
	public static long currentTime;
	public static Graphics screenGraphics;

	public static final int[] cardOrderA = { 0, 4, 3, 1, 2 };
	public static final int[] NAV_ORDER = { 0, 3, 4, 2, 1 };

	public static int tickCount;
	public static int activeCount;
	public static int boardSize;
	public static int[] levelScores;
	public static int difficulty;
	public static int clipStackLimit;
	public static int maxScore;
	public static int bestMin;
	public static int bestMax;
	public static int rowCount;
	public static int actionTimer;
	public static byte[] rawData;
	public static byte[] scratchData;
	public static byte[] extraData;
	public static int difficulty2;
	public static long randomSeed;
	public static String[] stringTable;

	public static BitmapSprite currentFont;
	public static BitmapSprite[] fonts;
	public static BitmapSprite backgroundSprite;
	public static BitmapSprite bannerSprite;
	public static BitmapSprite bannerSprite2;

	public static boolean isTitle;
	public static String playerName;
	public static boolean[] channelMuted;
	public static int ammoCount2;
	public static boolean bannerShown;
	public static int bestScore2;
	public static int initParticles;
	public static int inputY;
	public static int inputDx;
	public static int inputDy;
	public static byte[] imageBytes;
	public static int pageSize;
	public static short checksum;
	public static int cursorIndex;
	public static boolean finishedRound;
	public static int enemyDmg;
	public static int blockInput;
	public static int doorX;
	public static int[] bestScores;
	public static int[] bestTimes;
	public static int bossHpLeft;
	public static int bossPhase;
	public static int linesCleared;
	public static int[] rowScores;
	public static int bonusStep;
	public static int netAck;
	public static long lastTimeMark;
	public static int blinkCount;
	public static boolean hintShown;
	public static boolean hintPending;
	public static int activeParticles;
	public static int landedParticles;
	public static Effect[] effects;
	public static int effectIndex;
	public static byte[] effectBytes;
	public static boolean effectActive;
	public static boolean effectLoop;
	public static boolean effectDone;
	public static int effectX;
	public static int effectY;
	public static int[] effectXs;
	public static int[] effectYs;
	public static byte effectType;
	public static String[][] dialogLines;
	public static int optionIndex;

	private static void drawStringByIdAt(Graphics g, int id, int lineHeight, int width, int y, int align) {
		drawTextLines(g, getString(id), lineHeight, width, y, align);
	}

	private static void drawScrollBanner(int progress, boolean showHint) {
		if (progress == -1) {
			return;
		}
		// Any negative progress draws nothing; 0 and above draw.
		if (progress < 0) {
			return;
		}
		Graphics g = screenGraphics;
		int sy = 255;
		int iconW = 640;
		int iconH = bannerSprite2.getCellHeight(0);
		// Maps 0..100 percent onto the 640-pixel width, so 50 gives px = 320.
		int px = progress * iconW / 100;
		g.setColor(143009);
		g.fillRect(px, sy, iconW, iconH);
		pushClip(g);
		g.clipRect(0, sy, px, iconH);
		// The sprite is centred on the fill edge, and the clip hides the part right of px; netAck
		// steps it one frame per call.
		bannerSprite2.drawPart(g, 0, netAck, -(iconW >> 1) + px, sy, 0);
		popClip(g);
		g.setColor(12679686);
		g.fillRect(0, 254, iconW, 1);
		g.fillRect(0, 255 + iconH, iconW, 1);
		netAck++;
		netAck %= bannerSprite2.getCharValue(0);
		if (showHint) {
			selectFont(3);
			setFontAlign(1);
			drawStringById(g, 69, 320, 255 - 3, 65);
		}
	}

	private static void showHint(boolean created) {
		selectFont(0);
		// blinkCount moves on every 2 seconds, so with created set the text alternates between 62
		// and 63; otherwise it is always 63.
		if (currentTime - lastTimeMark > 2000L) {
			lastTimeMark = currentTime;
			blinkCount++;
		}
		int text = blinkCount % 2 == 0 && created ? 62 : 63;
		hintShown = true;
		hintPending = false;
		if (created) {
			hintPending = created;
		}
		// The text shows only during the first second of each 2-second period, which makes it
		// blink.
		if (currentTime - lastTimeMark >= 1000L) {
			return;
		}
		selectFont(0);
		// In state 4 the text sits 5 pixels higher.
		if (currentState() == 4) {
			drawStringById(screenGraphics, text, 320, 320 + 27, 0x21);
		} else {
			drawStringById(screenGraphics, text, 320, 320 + 32, 0x21);
		}

	}

	private static void initEffects() {
		// effects must already be allocated to its final length; every slot is replaced here.
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Effect();
		}
		effectLoop = false;
		effectX = 0;
		setParticleState(0, true);
		effectY = 15;
	}

	private static void updateEffects() {
		if (!effectDone) {
			return;
		}
		// effectX is a short delay, set to 2 by setFlags, that postpones any drawing after
		// effectDone turns on.
		if (effectX > 0) {
			effectX--;
			return;
		}
		if (effectIndex == 0 && effectLoop) {
			// effectY counts frames down to the next random pick. Only pick 2 launches the
			// particle burst, but every pick restarts the banner animation.
			if (effectY == 0) {
				effectY = randomInRange(60, 60 * 3);
				int state;
				if ((state = randomInRange(1, 8)) == 2) {
					int length = effects.length;
					for (int i = 0; i < length; i++) {
						effects[i].launch(i % 2, 315, 58, randomInRange(-5, 5 + 1), randomInRange(5, 10), 0, -2);
						effects[i].variant = (byte) randomInRange(0, 7);
						activeParticles++;
						landedParticles++;
					}
				}
				setParticleState(state, false);
			}
			if (effectY > 0) {
				effectY--;
			}
		}
		// A non-looping animation that has just reached its last frame falls back to animation 0,
		// looping.
		if (!effectActive && effectBytes[3] != 0) {
			setParticleState(0, true);
		}
		advanceCursor(bannerSprite, effectBytes, effectActive);
		// Counts are rebuilt from the particles' own state on each update, so activeParticles
		// drops to 0 once all are spent and updating stops.
		if (activeParticles > 0) {
			activeParticles = 0;
			landedParticles = 0;
			for (int i = 0; i < effects.length; i++) {
				effects[i].update();
				int num;
				if ((num = (effects[i].variant < 0 && effects[i].phase < 0) ? 0
						: 1) != 0) {
					activeParticles++;
				}
				int num2;
				if ((num2 = (effects[i].variant >= 0) ? 1 : 0) != 0) {
					landedParticles++;
				}
			}
		}
		drawCursor(screenGraphics, bannerSprite, effectBytes, 320, 0, 0);
		if (activeParticles > 0) {
			for (int j = 0; j < effects.length; j++) {
				effects[j].draw(screenGraphics);
			}
		}
	}

	private static void setParticleState(int state, boolean active) {
		effectActive = active;
		effectIndex = state;
		resetCursor(effectBytes, effectIndex);
	}

	private static void setFlags(boolean done, boolean loop) {
		if (effectLoop && !loop) {
			setParticleState(0, true);
		}
		// effectX is set only when effectDone changes from false to true.
		if (!effectDone && done) {
			effectX = 2;
		}
		effectLoop = loop;
		effectDone = done;
		effectY = 15;
	}

	private static void resetStats() {
		// Zeroes all 8 counters and stores them right away. addStat changes counters only in
		// memory, so they persist on the next saveRecord(5).
		effectXs = new int[8];
		saveRecord(5);
	}

	private static void clearStat(int i) {
		switch (i) {
			case 0:
				effectXs[0] = 0;
				break;
			case 4:
				effectXs[4] = 0;
				break;
			case 5:
				effectXs[5] = 0;
				break;
			case 7:
				effectXs[5] = 0;
				break;
		}
		saveRecord(5);
	}

	private static void addStat(int i) {
		switch (i) {
			case 0: {
				int found = 0;
				// found ends as 1 when any of the first ammoCount2 channels is unmuted; if all are
				// muted, nothing is recorded.
				for (int j = 0; j < ammoCount2; j++) {
					found = found == 0 && channelMuted[j] ? 0 : 1;
				}
				if (found == 0) {
					return;
				}
				effectXs[0] = 1;
				break;
			}
			case 1:
				if (linesCleared < 30) {
					return;
				}
				effectXs[1] = 1;
				break;
			case 2:
				effectXs[2] += rowScores[1];
				break;
			case 3:
				effectXs[3] += rowScores[0];
				break;
			case 4:
				if (blockInput != 2) {
					return;
				}
				effectXs[4] = 1;
				break;
			case 5:
				effectXs[5] += bonusStep;
				break;
			case 6:
				effectXs[3] += rowScores[2];
				break;
			case 7:
				effectXs[5] += bonusStep;
				break;
			default:
				return;
		}
	}

	private static boolean checkStat(int i) {
		switch (i) {
			case 0:
				if (effectXs[0] == 0) {
					return true;
				}
				break;
			case 1:
				if (effectXs[1] == 1) {
					return true;
				}
				break;
			case 2:
				if (effectXs[2] >= 300) {
					return true;
				}
				break;
			case 3:
				if (effectXs[3] >= 300) {
					return true;
				}
				break;
			case 4:
				if (effectXs[4] == 0) {
					return true;
				}
				break;
			case 5:
				// Counters 5 and 7 pass when they are at or below the limit, while 2, 3 and 6 pass
				// at or above it.
				if (effectXs[5] <= 600000) {
					return true;
				}
				break;
			case 6:
				if (effectXs[6] >= 200) {
					return true;
				}
				break;
			case 7:
				if (effectXs[5] <= 900000) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Cursor buffer layout: [0] animation, [1] frame, [2] tick within frame, [3] end-of-cycle
	 * flag. All are bytes read with & 0xFF, so each must stay in 0..255.
	 */
	private static void resetCursor(byte[] buf, int anim) {
		buf[0] = (byte) anim;
		buf[1] = (byte) (buf[2] = (byte) (buf[3] = 0));
	}

	private static void advanceCursor(BitmapSprite sprite, byte[] buf, boolean looping) {
		int animCount = (buf[0] & 0xFF);
		int frameIndex = (buf[1] & 0xFF);
		int tickIndex = (buf[2] & 0xFF);
		tickIndex++;
		int frameCount = sprite.getCharValue(animCount);
		int tickCount = sprite.getPixel(animCount, frameIndex);
		int cycleFlag = 0;
		// A frame is held for getPixel(animation, frame) ticks. Past the last frame it wraps to 0
		// when looping and otherwise stays on the last frame. In both cases buf[3] is 1 only on
		// that tick.
		if (tickIndex >= tickCount) {
			tickIndex = 0;
			frameIndex++;
			if (frameIndex >= frameCount) {
				if (looping) {
					frameIndex = 0;
				} else {
					frameIndex--;
				}
				cycleFlag = 1;

			}
		}

		buf[0] = (byte) animCount;
		buf[1] = (byte) frameIndex;
		buf[2] = (byte) tickIndex;
		buf[3] = (byte) cycleFlag;
	}

	private static void drawCursor(Graphics g, BitmapSprite sprite, byte[] buf, int x, int y, int anchor) {
		sprite.drawPart(g, buf[0] & 0xFF, buf[1] & 0xFF, x, y, anchor);
	}

	/**
	 * Only the current top receives event 2 before the stack is emptied; states below it get none.
	 */
	private static void resetStack(int item) {
		if (effectType >= 0) {
			handleStateEvent(effectYs[effectType], 2);
		}
		effectType = -1;
		pushState(item);
	}

	private static void popState() {
		if (effectType >= 0) {
			handleStateEvent(effectYs[effectType], 2);
			effectType--;
		}
	}

	/**
	 * effectType is the top index, and -1 means the stack is empty. A new state receives event 0
	 * once it is on top.
	 */
	private static void pushState(int item) {
		effectType++;
		effectYs[effectType] = item;
		handleStateEvent(item, 0);
	}

	/**
	 * The stack must not be empty: index -1 throws.
	 */
	public static int currentState() {
		return effectYs[effectType];
	}

	private static int previousState() {
		if (effectType < 1) {
			return -1;
		}
		return effectYs[effectType - 1];
	}

	// The whole save is one 131-byte record; each type writes its own section at a fixed offset.
	private static boolean saveRecord(int type) {
		RecordStore store = null;
		try {
			byte[] bufferCopy = null;
			// Reuses the stored image only when exactly one record of 131 bytes exists; otherwise
			// the sections not written here start as zeros.
			if ((store = RecordStore.openRecordStore("blockstar", true)) != null && store.getNumRecords() == 1 && store.getRecordSize(1) == 131) {
				bufferCopy = store.getRecord(1);
			} else {
				bufferCopy = new byte[131];
			}
			store.closeRecordStore();
			byte[] buffer = null;
			int offset;
			switch (type) {
				case 0: {
					offset = 0;
					buffer = new byte[5];
					buffer[0] = (byte) (bannerShown ? 1 : 0);
					buffer[1] = (byte) (optionIndex);

					buffer[2] = (byte) (isTitle ? 1 : 0);
					buffer[3] = (byte) (Options.isPrimaryOn() ? 1 : 0);

					buffer[4] = (byte) (Options.isSecondaryOn() ? 1 : 0);
				}
				break;
				case 1: {
					offset = 5;
					buffer = new byte[10];

					byte[] bytes = playerName.getBytes();
					// One length byte, then the name bytes. Only 9 bytes fit, so a longer name
					// makes arraycopy throw, which is caught and returns false.
					buffer[0] = (byte) (bytes.length);
					System.arraycopy(bytes, 0, buffer, 1, bytes.length);

				}
				break;
				case 2:
					offset = 15;
					buffer = new byte[9 + 15];

					int i44 = 0;
					// Three slots of 8 bytes, time then score, each little-endian: slot 1 starts
					// at buffer index 8, record offset 23.
					for (int i555 = 0; i555 < 3; i555++) {
						buffer[i44++] = (byte) (bestTimes[i555]);
						buffer[i44++] = (byte) (bestTimes[i555] >> 8);
						buffer[i44++] = (byte) (bestTimes[i555] >> 16);
						buffer[i44++] = (byte) (bestTimes[i555] >> 24);

						buffer[i44++] = (byte) (bestScores[i555]);
						buffer[i44++] = (byte) (bestScores[i555] >> 8);
						buffer[i44++] = (byte) (bestScores[i555] >> 16);
						buffer[i44++] = (byte) (bestScores[i555] >> 24);

					}
					break;
				case 3:
					offset = 39;
					int k = 10;
					buffer = new byte[k];

					int i4 = 0;
					buffer[i4++] = (byte) (bossHpLeft);
					buffer[i4++] = (byte) (bossPhase);
					buffer[i4++] = (byte) (cursorIndex);
					buffer[i4++] = (byte) (finishedRound ? 1 : 0);

					buffer[i4++] = (byte) (checksum);
					buffer[i4++] = (byte) (checksum >> 8);

					buffer[i4++] = (byte) (doorX);
					buffer[i4++] = (byte) (doorX >> 8);
					buffer[i4++] = (byte) (doorX >> 16);
					buffer[i4++] = (byte) (doorX >> 24);

					break;

				case 4: {
					offset = 49;
					int i45 = 45;
					buffer = new byte[i45];
					byte[] buffer2 = getTrophyStates();
					System.arraycopy(buffer2, 0, buffer, 0, 44);
					buffer[44] = (byte) (difficulty2);
				}
				break;

				case 5:
					offset = 94;
					int m = 32;
					buffer = new byte[m];

					int mx = 0;
					for (int x = 0; x < effectXs.length; x++) {
						buffer[mx++] = (byte) (effectXs[x]);
						buffer[mx++] = (byte) (effectXs[x] >> 8);
						buffer[mx++] = (byte) (effectXs[x] >> 16);
						buffer[mx++] = (byte) (effectXs[x] >> 24);
					}

					break;
				case 6: {
					offset = 94 + 32;
					int i4e = 5;
					buffer = new byte[i4e];
					buffer[0] = (byte) (bestScore2);
					buffer[1] = (byte) (bestScore2 >> 8);
					buffer[2] = (byte) (bestScore2 >> 16);
					buffer[3] = (byte) (bestScore2 >> 24);

					buffer[4] = (byte) (enemyDmg);
				}
				break;
				default:
					return false;
			}
			if (buffer == null) {
				return false;
			}
			// The store is deleted and recreated so that the new image becomes its only record and
			// keeps the id 1 that the getRecord(1) calls read.
			RecordStore.deleteRecordStore("blockstar");
			store = RecordStore.openRecordStore("blockstar", true);
			// Layout: 0 flags (5), 5 name (10), 15 times and scores (24), 39 round state (10), 49
			// trophies and difficulty2 (45), 94 counters (32), 126 bestScore2 and enemyDmg (5),
			// which ends at 131.
			System.arraycopy(buffer, 0, bufferCopy, offset, buffer.length);
			store.addRecord(bufferCopy, 0, bufferCopy.length);
			store.closeRecordStore();
		} catch (Exception e) {
			logException(e);
			return false;
		}
		return true;
	}

	private static boolean loadRecord(int index) {
		try {
			byte[] buffer = null;
			RecordStore store;
			// Opening with create set to true makes an empty store when none exists, so a first
			// run ends here and returns false.
			if ((store = RecordStore.openRecordStore("blockstar", true)) == null || store.getNumRecords() != 1 || store.getRecordSize(1) != 131) {
				store.closeRecordStore();
				return false;
			}
			buffer = store.getRecord(1);
			store.closeRecordStore();
			switch (index) {
				case 0:
					bannerShown = (buffer[0] == 1);
					optionIndex = buffer[1];
					isTitle = (buffer[2] == 1);

					Options.setPrimaryOn((buffer[3] == 1));
					Options.setSecondaryOn((buffer[4] == 1));
					break;
				case 1: {
					int i = 5;
					byte byte0;
					// A zero length yields the empty name rather than a zero-length char array.
					if ((byte0 = buffer[i]) == 0) {
						playerName = "";
						return true;
					}
					char[] ac4 = new char[byte0];
					for (int k43 = 0; k43 < byte0; k43++) {
						// Each byte is cast straight to a char, so only single-byte names read
						// back unchanged.
						ac4[k43] = (char) buffer[i + k43 + 1];
					}
					playerName = String.valueOf(ac4);
					break;
				}
				case 2: {
					int i45 = 5 + 10;
					for (int i43 = 0; i43 < 3; i43++) {
						bestTimes[i43] = (buffer[i45 + 0] & 0xFF) | ((buffer[i45 + 1] & 0xFF) << 8) | ((buffer[i45 + 2] & 0xFF) << 16) | ((buffer[i45 + 3] & 0xFF) << 24);
						i45 += 4;
						bestScores[i43] = (buffer[i45 + 0] & 0xFF) | ((buffer[i45 + 1] & 0xFF) << 8) | ((buffer[i45 + 2] & 0xFF) << 16) | ((buffer[i45 + 3] & 0xFF) << 24);
						i45 += 4;

					}
				}
				break;
				case 3: {
					int i4 = 39;
					// These two are read signed, while cursorIndex and finishedRound are masked to
					// 0..255.
					bossHpLeft = buffer[i4];
					i4++;
					bossPhase = buffer[i4];
					i4++;
					cursorIndex = buffer[i4] & 0xFF;
					i4++;
					finishedRound = (buffer[i4] & 0xFF) != 0;
					i4++;
					checksum = (short) ((buffer[i4] & 0xFF) | (buffer[i4 + 1] & 0xFF) << 8);
					i4 += 2;
					doorX = (buffer[i4 + 0] & 0xFF) | ((buffer[i4 + 1] & 0xFF) << 8) | ((buffer[i4 + 2] & 0xFF) << 16) | ((buffer[i4 + 3] & 0xFF) << 24);
					i4 += 4;

				}
				break;
				case 4: {
					int i44 = 49;
					// The 44 trophy bytes start at 49, so difficulty2 is read from offset 93.
					setTrophyStates(buffer, i44);
					i44 += 44;
					difficulty2 = (buffer[i44] & 0xFF);
				}
				break;
				case 5: {
					int i4m = 94;
					for (int mx = 0; mx < effectXs.length; mx++) {
						effectXs[mx] = (buffer[i4m + mx * 4 + 0] & 0xFF) | ((buffer[i4m + mx * 4 + 1] & 0xFF) << 8) | ((buffer[i4m + mx * 4 + 2] & 0xFF) << 16) | ((buffer[i4m + mx * 4 + 3] & 0xFF) << 24);
					}

				}
				break;
				case 6: {
					int i4e = 94 + 32;
					bestScore2 = (buffer[i4e + 0] & 0xFF) | ((buffer[i4e + 1] & 0xFF) << 8) | ((buffer[i4e + 2] & 0xFF) << 16) | ((buffer[i4e + 3] & 0xFF) << 24);
					i4e += 4;

					enemyDmg = (buffer[i4e] & 0xFF);
					i4e++;
				}
				break;
			}
		} catch (Exception exception) {
			logException(exception);
			return false;
		}
		return true;
	}

	private static void loadStrings(int page, int block) {
		loadPage(page);
		byte[] buffer = new byte[5000];
		int bufferIndex = 0;
		Vector vector = new Vector();
		for (int i = 0; i < pageSize; i++) {
			int b = imageBytes[i] & 0xFF;
			// '^' separates the strings of a page
			if (b == 94) {
				try {
					String s = new String(buffer, 0, bufferIndex, "ISO8859_1");
					vector.addElement(s);
				} catch (Exception exception) {
				}
				bufferIndex = 0;
			} else {
				buffer[bufferIndex++] = (byte) b;
			}
		}
		dialogLines[block]
				= new String[vector.size()];
		vector.copyInto(dialogLines[block]);
	}

	private static void clearStrings(int block) {
		dialogLines[block] = null;
		collectGarbage();
	}

	// The high 16 bits select the string block, the low 16 bits the line in it.
	private static String getString(int index) {
		return dialogLines[index >> 16][index & '\uFFFF'];
	}

	private static void selectFont(int index) {
		currentFont = fonts[index];
		// Selecting a font resets its extra line spacing to 1 and its frame to 0.
		currentFont.count = 1;
		setFontAlign(0);
	}

	private static void setFontAlign(int align) {
		currentFont.setFrame(align);
	}

	private static void drawStringById(Graphics g, int index, int x, int y, int anchor) {
		drawText2(g, getString(index), x, y, anchor);
	}

	private static void drawText2(Graphics g, String text, int x, int y, int anchor) {
		if (text == null || text.equals("")) {
			return;
		}
		BitmapSprite font = currentFont;

		// On any canvas not 640 pixels wide, font 0 with frame 0 is used instead of the selected
		// font.
		if (((Displayable) displayCanvas).getWidth() != 640) {
			font = fonts[0];
			font.setFrame(0);
		}

		if (font != null) {
			font.drawString(g, text, x, y, anchor);
		}
	}

	private static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int start, int count) {
		for (int i = start; i < start + count && i < lines.length; i++) {
			drawText2(g, lines[i], x, y, anchor);
			// Lines advance by the default glyph height plus the current font's spacing.
			y += getLineHeight() + getLineSpacing();
		}
	}

	private static void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
		drawLines(g, lines, x, y, anchor, 0, lines.length);
	}

	private static int getLineHeight() {
		return BitmapSprite.getDefaultHeight();
	}

	private static int getLineSpacing() {
		return currentFont.count;
	}

	private static int measureText(String text) {
		if (text == null || text.equals("")) {
			return 0;
		}
		currentFont.measureText(text.getBytes());
		// measureText leaves its result in the static textWidth, which is read right after the
		// call.
		return BitmapSprite.textWidth;
	}

	private static int maxTextWidth(String[] lines) {
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, measureText(lines[i]));
		}
		return width;
	}

	private final static byte[] identityTable() {
		byte[] table = new byte[256];
		for (int i = 0; i < table.length; i++) {
			// Values 128..255 are stored as negative bytes.
			table[i] = (byte) i;
		}
		return table;
	}

	private static String[] wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		int wrap = 0;
		for (int i = 0; i <= text.length(); i++) {
			// The end of the text is treated as a newline, so the last line is always emitted.
			char c = (i < text.length()) ? text.charAt(i) : '\n';
			if (c == ' ') {
				String sub = text.substring(start, i);
				int subWidth = measureText(sub);
				if (subWidth > maxWidth) {
					if (wrap > start) {
						// wrap is the index just after the last space; the line ends before that
						// space. A single word wider than maxWidth is emitted whole on its own
						// line.
						lines.addElement(text.substring(start, wrap - 1));
						start = wrap;
					} else {
						lines.addElement(text.substring(start, i));
						start = i + 1;
					}
				}

				wrap = i + 1;
				continue;
			}
			if (c == 10) {
				String sub = text.substring(start, i);
				int subWidth = measureText(sub);
				if (subWidth > maxWidth && wrap > start) {
					lines.addElement(text.substring(start, wrap - 1));
					start = wrap;
				}
				lines.addElement(text.substring(start, i));
				start = i + 1;
				wrap = i + 1;
			}

		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int countLines(String text, int maxWidth) {
		int start = 0;
		int wrap = 0;
		int count = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = (i < text.length()) ? text.charAt(i) : '\n';
			if (c == ' ') {
				String sub = text.substring(start, i);
				int subWidth = measureText(sub);
				if (subWidth > maxWidth) {
					count++;
					start = wrap;
				}

				wrap = i + 1;
				continue;
			}
			if (c == 10) {
				String sub = text.substring(start, i);
				int subWidth = measureText(sub);
				if (subWidth > maxWidth) {
					// A line that still overflows at its newline counts as two.
					count += 2;
				} else {
					count++;
				}
				start = i + 1;
				wrap = i + 1;
			}

		}

		return count;
	}
}
