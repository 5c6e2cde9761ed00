import com.nokia.mid.ui.DeviceControl;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameData extends Canvas implements Runnable, CommandListener {

	public static boolean active = true;

	public static boolean musicOn = true;

	public static int settingValue;

	public static int globalIndex;

	public static int globalCount;

	public static GloftBLST midlet;

	public static Canvas displayCanvas;

	public static boolean hidden;

	public static boolean failed;

	public static long currentTime;

	public static long frameDelta;

	public static long elapsedTime;

	public static long deadline;

	public static int boardCount;

	public static long startTime;

	public static boolean showFps;

	public static int bonus;

	public static Graphics screenGraphics;

	public static boolean isTransitioning;

	public static int selectedIndex = -1;

	public static int frameCounter;

	public static int frameTick;

	public static int boardSize;

	public static int clipStackLimit;

	public static int[] colScores;

	public static byte[] cachedRecords;

	public static int cursorPixelX;

	public static int blankScreen;

	public static String levelLabel;

	public static long randomSeed;

	public static String debugText;

	public static String hintText;

	public static String[] stringTable;

	public static Sprite backgroundSprite;

	public static Image imgTiles;

	public static int flagsA;

	public static int flagsB;

	public static int flagsC;

	public static int lastKey;

	public static int keyIdleCount;

	public static int cornerCount;

	public static int inputDelay;

	public static int[] effectYs;

	public static byte effectType;

	public static int[][] dialogGrid;

	public static final int[] textIds;

	public static Random rng;

	public static int clipStackTop;

	public static int[] clipStack;

	public static final int[] sineTable;

	/**
	 * Splits the text into lines no wider than top, then draws them with anchor k.
	 */
	private static void drawWrappedText(final Graphics g, final String s, final int i, final int j, final int top, final int k) {
		drawLines2(g, wrapText(s, top), i, j, k);
	}

	private static void drawLines2(final Graphics g, final String[] array, final int i, final int j, final int top) {
		for (int n = 0; n < array.length; ++n) {
			int n2 = j;
			// 0x2 and 0x20 match the Graphics VCENTER and BOTTOM anchors. With 3 lines, a line
			// height of 20 and j = 100, VCENTER puts the lines at 80, 100 and 120, and BOTTOM puts
			// them at 60, 80 and 100.
			if ((top & 0x2) != 0x0) {
				final int n3 = j - (array.length * getLineHeight() >> 1);
				final int n4 = getLineHeight() >> 1;
				n2 = n3 + n4;
			}
			else if ((top & 0x20) != 0x0) {
				n2 = j - (array.length - 1) * getLineHeight();
			}
			drawText2(g, array[n], i, n2 + n * getLineHeight(), top);
		}
	}

	/**
	 * Replaces only the first match; if s2 is not found, s comes back as it is.
	 */
	private static String replaceFirst(final String s, final String s2, final String s3) {
		String result = s;
		int indexOf;
		if ((indexOf = s.indexOf(s2)) != -1) {
			result = new StringBuffer().append(s.substring(0, indexOf)).append(s3)
					.append(s.substring(indexOf + s2.length(), s.length())).toString();
		}
		return result;
	}

	/**
	 * Other code reads each entry as [0] group, [1] slot in textIds, [2] kind (0, 1 or 2) and [3]
	 * earned state. getTrophyStates and setTrophyStates store this table in its order, so adding
	 * or moving an entry shifts the saved bytes.
	 */
	private static void initTrophies() {
		dialogGrid = new int[44][];
		GameData.dialogGrid[0] = createQueueEntry(10, 0, 0);
		GameData.dialogGrid[1] = createQueueEntry(8, 0, 0);
		GameData.dialogGrid[2] = createQueueEntry(9, 0, 0);
		GameData.dialogGrid[3] = createQueueEntry(0, 1, 0);
		GameData.dialogGrid[4] = createQueueEntry(34, 2, 0);
		GameData.dialogGrid[5] = createQueueEntry(21, 0, 1);
		GameData.dialogGrid[6] = createQueueEntry(11, 0, 1);
		GameData.dialogGrid[7] = createQueueEntry(25, 0, 1);
		GameData.dialogGrid[8] = createQueueEntry(1, 1, 1);
		GameData.dialogGrid[9] = createQueueEntry(32, 2, 1);
		GameData.dialogGrid[10] = createQueueEntry(30, 0, 2);
		GameData.dialogGrid[11] = createQueueEntry(13, 0, 2);
		GameData.dialogGrid[12] = createQueueEntry(26, 0, 2);
		GameData.dialogGrid[13] = createQueueEntry(2, 1, 2);
		GameData.dialogGrid[14] = createQueueEntry(35, 2, 2);
		GameData.dialogGrid[15] = createQueueEntry(16, 0, 3);
		GameData.dialogGrid[16] = createQueueEntry(31, 0, 3);
		GameData.dialogGrid[17] = createQueueEntry(17, 0, 3);
		GameData.dialogGrid[18] = createQueueEntry(4, 1, 3);
		GameData.dialogGrid[19] = createQueueEntry(36, 2, 3);
		GameData.dialogGrid[20] = createQueueEntry(12, 0, 4);
		GameData.dialogGrid[21] = createQueueEntry(14, 0, 4);
		GameData.dialogGrid[22] = createQueueEntry(27, 0, 4);
		GameData.dialogGrid[23] = createQueueEntry(3, 1, 4);
		GameData.dialogGrid[24] = createQueueEntry(33, 2, 4);
		GameData.dialogGrid[25] = createQueueEntry(22, 0, 5);
		GameData.dialogGrid[26] = createQueueEntry(15, 0, 5);
		GameData.dialogGrid[27] = createQueueEntry(19, 0, 5);
		GameData.dialogGrid[28] = createQueueEntry(5, 1, 5);
		GameData.dialogGrid[29] = createQueueEntry(37, 2, 5);
		GameData.dialogGrid[30] = createQueueEntry(24, 0, 6);
		GameData.dialogGrid[31] = createQueueEntry(20, 0, 6);
		GameData.dialogGrid[32] = createQueueEntry(28, 0, 6);
		GameData.dialogGrid[33] = createQueueEntry(6, 1, 6);
		GameData.dialogGrid[34] = createQueueEntry(38, 2, 6);
		GameData.dialogGrid[35] = createQueueEntry(23, 0, 7);
		GameData.dialogGrid[36] = createQueueEntry(29, 0, 7);
		GameData.dialogGrid[37] = createQueueEntry(18, 0, 7);
		GameData.dialogGrid[38] = createQueueEntry(7, 1, 7);
		GameData.dialogGrid[39] = createQueueEntry(39, 2, 7);
		GameData.dialogGrid[40] = createQueueEntry(40, 3, -1);
		GameData.dialogGrid[41] = createQueueEntry(41, 4, -1);
		GameData.dialogGrid[42] = createQueueEntry(42, 5, -1);
		GameData.dialogGrid[43] = createQueueEntry(43, 6, -1);
		if (44 != GameData.dialogGrid.length) {
			fail(new StringBuffer().append("incorrect Thropies[] size. Please fix to: ").append(44).toString());
		}
	}

	/**
	 * When b is true, only entries with a nonzero state are counted.
	 */
	private static int countTrophies(final int n, final boolean b) {
		int n2 = 0;
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			final int[] array = GameData.dialogGrid[i];
			if (array[0] == n && (!b || array[3] != 0)) {
				++n2;
			}
		}
		return n2;
	}

	private static int countPendingTrophies() {
		int n = 0;
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			final int[] array = GameData.dialogGrid[i];
			if (array[2] == 2 && array[3] == 0) {
				++n;
			}
		}
		return n;
	}

	/**
	 * n2 counts every entry of group n, whatever its kind. If the n2-th match is not kind 0, the
	 * result is null and no later entry is tried.
	 */
	private static int[] findTrophy(final int n, final int n2) {
		int n3 = 0;
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			final int[] array = GameData.dialogGrid[i];
			if (array[0] == n) {
				if (array[2] == 0 && n3 == n2) {
					return array;
				}
				++n3;
			}
		}
		return null;
	}

	private static int[] findSecondaryTrophy(final int n) {
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			final int[] array = GameData.dialogGrid[i];
			if (array[0] == n && array[2] == 1) {
				return array;
			}
		}
		return null;
	}

	private static int[] findTrophyByKind(final int n) {
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			final int[] array = GameData.dialogGrid[i];
			if (array[2] == n) {
				return array;
			}
		}
		return null;
	}

	private static int[] findTertiaryTrophy(final int n) {
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			final int[] array = GameData.dialogGrid[i];
			if (array[0] == n && array[2] == 2) {
				return array;
			}
		}
		return null;
	}

	/**
	 * An earned entry shows its own text. An unearned entry of kind 2 or higher shows the string
	 * just before it in textIds. Any other entry shows string 77.
	 */
	private static String getTrophyText(final int[] array) {
		if (array[3] > 0) {
			return getString(GameData.textIds[array[1]]);
		}
		if (array[2] >= 2) {
			return getString(GameData.textIds[array[1]] - 1);
		}
		return getString(77);
	}

	/**
	 * One byte per entry, so a state outside -128..127 does not survive the round trip.
	 */
	private static byte[] getTrophyStates() {
		final byte[] array = new byte[GameData.dialogGrid.length];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (byte)GameData.dialogGrid[i][3];
		}
		return array;
	}

	/**
	 * Reads dialogGrid.length bytes starting at offset n, so array needs at least n + 44 bytes.
	 */
	private static void setTrophyStates(final byte[] array, int n) {
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			GameData.dialogGrid[i][3] = array[n++];
		}
	}

	private static void clearTrophyStates() {
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			GameData.dialogGrid[i][3] = 0;
		}
	}

	/**
	 * Matches by reference, not by contents.
	 */
	private static int indexOfTrophy(final int[] array) {
		for (int i = 0; i < GameData.dialogGrid.length; ++i) {
			if (GameData.dialogGrid[i] == array) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each frame takes four ints. popClip reads them back in reverse order.
	 */
	private static void pushClip(final Graphics graphics) {
		if (GameData.clipStackTop + 4 > GameData.clipStack.length) {
			fail("CLIP STACK FULL!!!");
		}
		GameData.clipStack[GameData.clipStackTop++] = graphics.getClipX();
		GameData.clipStack[GameData.clipStackTop++] = graphics.getClipY();
		GameData.clipStack[GameData.clipStackTop++] = graphics.getClipWidth();
		GameData.clipStack[GameData.clipStackTop++] = graphics.getClipHeight();
	}

	private static void popClip(final Graphics graphics) {
		if (GameData.clipStackTop - 4 < 0) {
			fail("CLIP STACK EMPTY!!!");
		}
		final int n = GameData.clipStack[--GameData.clipStackTop];
		final int n2 = GameData.clipStack[--GameData.clipStackTop];
		final int n3 = GameData.clipStack[--GameData.clipStackTop];
		final int n4 = GameData.clipStack[--GameData.clipStackTop];
		// A null graphics just drops the top frame.
		if (graphics != null) {
			graphics.setClip(n4, n3, n2, n);
		}
	}

	// Maps the full range of a random int linearly onto [min, max].
	private static int randomRange(final int min, final int max) {
		// nextInt() = -2^31 gives min, and only 2^31 - 1 gives max. For 0..10, nextInt() = 0 gives
		// 5. The long arithmetic keeps the product from overflowing.
		return (int) (min + (GameData.rng.nextInt() - -2147483648L) * (max - min) / 4294967295L);
	}

	private static String getAppVersion() {
		return ((MIDlet)GameData.midlet).getAppProperty("MIDlet-Version").trim();
	}

	private static void fillScreen(final Graphics graphics, final int n) {
		graphics.setColor(n);
		graphics.fillRect(0, 0, 640, 360);
	}

	// Sine lookup in 5-degree steps; the table covers one quadrant.
	private static int sin(final int n) {
		int angle;
		// The angle is folded into 0..359 first, so negative angles work.
		if ((angle = n % 360) < 0) {
			angle += 360;
		}
		if (angle < 90) {
			// Angles 90 and 270 read index 18, so the table needs at least 19 entries.
			return GameData.sineTable[angle / 5];
		}
		if (angle < 180) {
			return -GameData.sineTable[(180 - angle) / 5];
		}
		if (angle < 270) {
			return -GameData.sineTable[(angle - 180) / 5];
		}
		if (angle < 360) {
			return GameData.sineTable[(360 - angle) / 5];
		}
		return 1;
	}

	private static int cos(final int n) {
		return sin(n + 90);
	}

	// Mixes two RGB colours; percent is the share of the second colour.
	private static int blendColor(final int from, final int to, final int percent) {
		final int r1 = (from & 0xff0000) >> 16;
		final int g1 = (from & 0xff00) >> 8;
		final int b1 = from & 0xff;
		final int r2 = (to & 0xff0000) >> 16;
		final int g2 = (to & 0xff00) >> 8;
		final int b2 = to & 0xff;
		// percent 0 gives from and 100 gives to. For red and blue at 50, 0xFF0000 and 0x0000FF
		// give 0x7F007F. The clamps below only apply when percent is outside 0..100.
		final int r = (r1 * (100 - percent) + r2 * percent) / 100;
		final int g = (g1 * (100 - percent) + g2 * percent) / 100;
		final int b = (b1 * (100 - percent) + b2 * percent) / 100;
		final int red = r < 0 ? 255 : r;
		final int green = g < 0 ? 255 : g;
		final int blue = b < 0 ? 255 : b;
		return (red > 255 ? 255 : red) << 16 | (green > 255 ? 255 : green) << 8 | (blue > 255 ? 255 : blue);
	}

	public GameData() {
		// Registers this canvas before switching to full-screen mode.
		setCanvas(this);
		setFullScreenMode(true);
	}

	public final synchronized void hideNotify() {
		GameData.isTransitioning = true;
		GameData.hidden = true;
		GameLoop.pause();
	}

	public final synchronized void showNotify() {
		GameData.isTransitioning = false;
		// Play resumes here only in state 4; other states stay paused.
		if (currentState() == 4) {
			GameLoop.resume();
		}
	}

	public final synchronized void paint(final Graphics screenGraphics) {
		// Calls setLights every 69 frames.
		if (GameData.frameTick % 69 == 0) {
			DeviceControl.setLights(0, 100);
		}
		++GameData.frameTick;
		// A frame is drawn only when the width and the 30 marker in effectYs agree: either the
		// width is 640 and the marker is unset, or the width is not 640 and the marker is set. Any
		// other mix refreshes the state and skips the frame.
		if ((GameData.frameCounter = ((Displayable)GameData.displayCanvas).getWidth()) != 640) {
			if (GameData.effectYs[GameData.effectType] != 30) {
				refreshState();
				return;
			}
		}
		else if (GameData.effectYs[GameData.effectType] == 30) {
			refreshState();
			return;
		}
		GameData.currentTime = System.currentTimeMillis();
		GameData.frameDelta = GameData.currentTime - GameData.startTime;
		GameData.startTime = GameData.currentTime;
		GameData.elapsedTime += GameData.frameDelta;
		GameData.screenGraphics = screenGraphics;
		TouchInput.updateInput();
		// flagsA holds keys pressed since the last frame and is merged into the held set before
		// the state handler runs. Releases in flagsC are removed only afterwards, so a press and
		// release between two frames is still seen once.
		GameData.flagsB |= GameData.flagsA;
		GameData.deadline = System.currentTimeMillis();
		handleStateEvent(currentState(), 1);
		++GameData.bonus;
		if (GameData.showFps) {
			GameData.screenGraphics.setColor(0);
			GameData.screenGraphics.fillRect(594, 8, 36, 24);
			GameData.screenGraphics.setColor(16777215);
			GameData.screenGraphics.drawRect(594, 8, 36, 24);
			GameData.screenGraphics.setColor(65280);
			GameData.screenGraphics.drawString("" + GameData.boardCount, 598, 12, 0);
		}
		GameData.flagsB &= ~GameData.flagsC;
		GameData.flagsA = 0;
		GameData.flagsC = 0;
		++GameData.keyIdleCount;
		// The != 4 test adds nothing. lastKey is cleared once more than 4 frames pass without a
		// key press.
		if (GameData.keyIdleCount != 4 && GameData.keyIdleCount > 4) {
			GameData.lastKey = 0;
		}
		if (((Displayable)GameData.displayCanvas).getWidth() != 640 && GameData.effectYs[GameData.effectType] == 30) {
			afterNarrowPaint();
		}
	}

	public final synchronized void keyPressed(final int n) {
		final int keyToBit = keyToBit(n);
		// With toggling enabled, pressing the same key twice sets lastKey back to 0.
		GameData.lastKey = ((GameData.lastKey == keyToBit && isKeyToggleEnabled()) ? 0 : keyToBit);
		GameData.keyIdleCount = 0;
		GameData.flagsA |= keyToBit;
	}

	public final synchronized void keyReleased(final int n) {
		GameData.flagsC |= keyToBit(n);
	}

	public final synchronized void keyRepeated(final int n) {
	}

	public final synchronized void pointerPressed(final int n, final int n2) {
		onKeyPressed(n, n2);
	}

	public final synchronized void pointerReleased(final int n, final int n2) {
		onKeyReleased(n, n2);
	}

	public final void run() {
		// The loop runs only while failed is true; when it ends, the MIDlet is destroyed.
		while (GameData.failed) {
			final long currentTimeMillis = System.currentTimeMillis();
			if ((GameData.frameCounter = ((Displayable)GameData.displayCanvas).getWidth()) != 640) {
				GameData.hidden = true;
				GameLoop.pause();
				// On a width change, the current effectYs value is kept in selectedIndex and
				// replaced by 30. selectedIndex = -1 means nothing is kept.
				if (GameData.effectYs[GameData.effectType] != 30) {
					GameData.selectedIndex = GameData.effectYs[GameData.effectType];
					GameData.effectYs[GameData.effectType] = 30;
					refreshState();
				}
			}
			else if (GameData.selectedIndex != -1) {
				if (currentState() == 4) {
					GameLoop.resume();
				}
				// The saved value is restored once the width is back to 640.
				GameData.effectYs[GameData.effectType] = GameData.selectedIndex;
				GameData.selectedIndex = -1;
				refreshState();
			}
			Thread.yield();
			GameData.displayCanvas.repaint();
			long max;
			// Aims at one frame per 34 ms. If a frame ran over, there is no sleep.
			if ((max = Math.max(0L, 34L - (System.currentTimeMillis() - currentTimeMillis))) > 0L) {
				try {
					Thread.sleep(max);
				}
				catch (InterruptedException ex) {}
			}
		}
		Display.getDisplay(GameData.midlet).setCurrent(null);
		GameData.midlet.destroyApp(true);
	}

	public final synchronized void commandAction(final Command command, final Displayable displayable) {
	}
}
