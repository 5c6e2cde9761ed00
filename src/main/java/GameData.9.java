import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static int screenWidth;
	public static int screenHeight;
	public static Canvas canvas;
	public static boolean paused;
	public static boolean running;
	public static boolean shown;
	public static int tickCount;
	public static boolean repaintRequested;
	public static int frameCount;
	public static Graphics screenGraphics;
	public static boolean inputLocked;
	public static int pendingKeyCode = -1;
	public static int lastKeyCode;
	public static final int[] directionDeltas = { 0, 0, 0, -1, 1 };
	public static final int[] directionCodes = { 0, 3, 4, 2, 1 };
	public static int progress;
	public static byte[] keyBuffer;
	public static byte[] stateBuffer;
	public static boolean loadFinished;
	public static int scrollPos;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static int viewWidth;
	public static int viewX;
	public static int viewY;
	public static int[] recordData;
	public static int frameIndex;
	public static int[] layerOrder;
	public static int hudMode;
	public static int infoMode;
	public static byte[] levelBytes;
	public static byte[] mapBytes;
	public static int mapWidth;
	public static byte[] tileBytes;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int playerX;
	public static int playerY;
	public static int playerDir;
	public static int playerState;
	public static int playerFrame;
	public static int score;
	public static int lives;
	public static long startTime;
	public static int moveCount;
	public static int timeLeft;
	public static int bonus;
	public static int comboCount;
	public static int targetCount;
	public static int collectedCount;
	public static int levelIndex;
	public static String[] texts;
	public static int textCount;
	public static BitmapSprite backgroundSprite;
	public static BitmapSprite buttonStart;
	public static BitmapSprite hudSprite;
	public static BitmapSprite bgSprite;
	public static BitmapSprite frameSprite;
	public static BitmapSprite blueSprite;
	public static BitmapSprite overlaySprite;
	public static BitmapSprite backSprite;
	public static BitmapSprite menuFrameSprite;
	public static BitmapSprite effectSprite;
	public static int sceneVariant;
	public static Image splashImage;
	public static final int[] levelResourceIds;
	public static boolean flagF;
	public static int selectedOption;
	public static int menuTimer;
	public static int menuState;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int currentState;
	public static long gameTime;
	public static int hudX;
	public static int hudY;
	public static int hudW;
	public static boolean hudVisible;
	public static byte[] menuBuffer;
	public static int endTimer;
	public static boolean scoreSaved;
	public static String statusText;
	public static boolean inMenu;
	public static boolean musicPlaying;
	public static int menuScroll;
	public static int currentScreen;
	public static int currentScreen2;
	public static int cursorPos;
	public static int[] itemCodes;
	public static int[] hintCodes;
	public static int baseX;
	public static int baseY;
	public static int baseZ;
	public static int[] speedsX;
	public static int[] speedsY;
	public static int[] speedsZ;
	public static int bestScore;
	public static int heldKey;
	public static int hudX2;
	public static int bgColor;
	public static int bgAlpha;
	public static boolean isIntro;
	public static boolean exitRequested2;
	public static boolean confirmFlag;
	public static boolean isOver;
	public static boolean hasManyItems;
	public static int menuOffset;
	public static int playMode;
	public static short savedFlags;
	public static boolean fixedLevel;
	public static int levelNumber;
	public static int selectedCell;
	public static int presetIndex;
	public static int levelCounter;
	public static int unlockedSlots;
	public static int lastSlotParam;
	public static boolean bonusLevel;
	public static int[] levelExtras;
	public static int inputCounter;
	public static int pageIndex;

	// One step of the start-up loading; returns true once all steps are done.
	private static boolean stepLoading() {
		gameTime = 12L;
		switch (currentState) {
		case 0:
			logInfo("ScreenSize: " + screenGraphics.getClipWidth() + "x" + screenGraphics.getClipHeight());
			logInfo("loading...");
			logMemory();
			break;
		case 1:
			try {
				splashImage = Image.createImage("/splash.png");
			} catch (IOException e) {
				logException(e);
			}
			break;
		case 2:
			loadCommonData();
			break;
		case 3:
			speedsX = new int[8];
			speedsY = new int[8];
			speedsZ = new int[8];
			resetSelection();
			break;
		case 4:
			loadMenuData();
			break;
		case 5:
			loadLevelList();
			break;
		case 6:
			loadMenuGraphics();
			loadFontGraphics();
			break;
		case 7:
			loadIconGraphics();
			break;
		case 8:
			break;
		case 9:
			logMemory();
			logInfo("sounds...");
			SoundManager.init();
			logMemory();
			break;
		case 10:
			applySettings();
			break;
		case 11:
			// If record 0 can be read, all seven records are read and the saved cell selection is
			// applied; otherwise all seven are written once so later reads find them.
			if (loadRecord(0)) {
				for (int i = 0; i < 7; i++) {
					loadRecord(i);
				}
				selectCell(selectedCell, false);
			} else {
				for (int i = 0; i < 7; i++) {
					saveRecord(i);
				}
			}
			break;
		// A state past the last case ends the sequence without a flush. Empty cases such as 8
		// still flush and return false, so they count as steps.
		default:
			return true;
		}
		flushGraphics();
		return false;
	}

	private static void loadPageStrings(int page) {
		pageIndex = page;
		loadStrings(271450130, 7);
		loadStrings(271384576, 0);
		loadStrings(271450124, 8);
		loadStrings(271253504, 3);
		loadStrings(271187968, 6);
		loadStrings(271450112, 5);
		loadStrings(271319040, 2);
		saveRecord(0);
	}

	/**
	 * Each call runs one step chosen by currentState, 0 to 7, and returns true once the state is
	 * past the last step.
	 */
	private static boolean stepLevelLoading() {
		gameTime = 8L;
		switch (currentState) {
		case 0:
			clearState();
			setupLevelView();
			break;
		case 1:
			collectGarbage();
			if (fixedLevel) {
				sceneVariant = GameTables.levelVariants[presetIndex];
				loadBackground(GameTables.backgroundIds[presetIndex]);
			} else {
				sceneVariant = randomRange(0, 4);
				loadBackground(randomChance(500) ? 851968 : 917504);
			}
			break;
		case 2:
			if (fixedLevel) {
				loadTileset(GameTables.tilesetIds[presetIndex]);
			} else if (playMode == 8) {
				loadTileset(720896);
			} else if (playMode == 7) {
				loadTileset(786432);
			} else {
				// The tileset changes every four levels and cycles through eight entries:
				// levelCounter 13 gives 13 / 4 % 8 = 3, and 35 gives 8 % 8 = 0.
				loadTileset(GameTables.tilesetIds[levelCounter / 4 % 8]);
			}
			break;
		case 3:
			initLevel();
			initPlayer();
			break;
		case 4: {
			// The reference is dropped before collectGarbage so its memory can be reclaimed before
			// the track is loaded.
			effectSprite = null;
			collectGarbage();
			boolean levelTrack;
			int trackId;
			// The level's own track is used only when levelNumber is -1 and the level is a bonus
			// level or a fixed level at counter 0 or 4; every other level shares one track.
			if (levelNumber == -1 && (bonusLevel || fixedLevel && (levelCounter == 0 || levelCounter == 4))) {
				levelTrack = true;
				trackId = levelResourceIds[presetIndex];
			} else {
				levelTrack = false;
				trackId = 1245184;
			}
			loadLevelTrack(trackId, levelTrack);
			break;
		}
		case 5:
			// levelExtras must have at least two entries when it is not null.
			if (levelExtras != null) {
				loadExtra(levelExtras[1], 1);
			} else {
				overlaySprite = null;
			}
			initEnemies();
			break;
		case 6:
			initItems();
			initDoors();
			initTraps();
			initEffects();
			break;
		case 7:
			resetCamera();
			clearKeys();
			loadRecord(6);
			applySettings();
			break;
		default:
			return true;
		}
		flushGraphics();
		return false;
	}

	private static void resetLevelState() {
		resetPlayer();
		resetMap();
		resetObjects();
		resetCounters();
	}

	private static void setupLevelView() {
		createView();
		centerCamera();
	}

	private static boolean stepLevelRestart() {
		gameTime = 8L;
		switch (currentState) {
		case 0:
			clearState();
			resetLevelState();
			break;
		case 1:
			loadMenuData();
			break;
		case 2:
			break;
		case 3:
			loadMenuGraphics();
			break;
		case 4:
			initItems();
			break;
		case 5:
			initTraps();
			break;
		case 6:
			loadFontGraphics();
			break;
		case 7:
			loadIconGraphics();
			break;
		default:
			return true;
		}
		flushGraphics();
		return false;
	}

	private static boolean stepLevelResume() {
		gameTime = 8L;
		switch (currentState) {
		case 0:
			resetLevelState();
			break;
		case 1:
			loadMenuData();
			break;
		case 2:
			loadLevelTrack(1441792, false);
			break;
		case 3:
			initLevel();
			loadMenuGraphics();
			break;
		case 4:
			if (levelExtras != null) {
				loadExtra(levelExtras[1], 1);
			}
			break;
		case 5:
			applySettings();
			collectGarbage();
			break;
		case 6:
		case 7:
			break;
		default:
			return true;
		}
		flushGraphics();
		return false;
	}

	private static boolean stepLevelReload() {
		gameTime = 8L;
		switch (currentState) {
		case 0:
			setupLevelView();
			break;
		case 1:
			clearState();
			resetLevelState();
			break;
		case 2:
			restoreLevel();
			break;
		case 3:
			loadMenuGraphics();
			break;
		case 4:
			applySettings();
			break;
		case 5:
			collectGarbage();
			break;
		case 6:
		case 7:
			break;
		default:
			return true;
		}
		flushGraphics();
		return false;
	}

	/**
	 * Each sprite is loaded only if missing, so calling this again after resetSprites reloads just
	 * what was released.
	 */
	private static void loadSprites() {
		loadStrings(271515648, 1);
		if (backgroundSprite == null) {
			backgroundSprite = loadImageFont(1179648, 4159);
		}
		if (buttonStart == null) {
			buttonStart = loadImageFont(1179649, -1);
		}
		if (bgSprite == null) {
			bgSprite = loadImageFont(1507330, -1);
		}
		if (frameSprite == null) {
			frameSprite = loadImageFont(1507331, -1);
		}
		if (blueSprite == null) {
			blueSprite = loadImageFont(1507332, -1);
		}
		if (hudSprite == null) {
			hudSprite = loadImageFont(983040, -1);
		}
	}

	/**
	 * frameSprite and blueSprite are kept here; the other four sprites are released unless the
	 * previous state is 10.
	 */
	private static void resetSprites() {
		clearStrings(1);

		if (previousState() != 10) {
			backgroundSprite = null;
			buttonStart = null;
			bgSprite = null;
			hudSprite = null;
			collectGarbage();
		}
	}

	private static boolean stepFade() {
		gameTime = 4L;
		switch (currentState) {
		case 0:
		case 1:
			break;
		case 2:
			loadMenuGraphics();
			break;
		case 3:
			fadeStep();
			break;
		default:
			return true;
		}
		flushGraphics();
		return false;
	}

	private static void clearState() {
		clearBuffers();
	}

	private static void resetSelection() {
		resetCursor(true);
	}

	/**
	 * Only a full reset clears the slot index and the cached status text; both variants restart
	 * the 15-frame input delay.
	 */
	private static void resetCursor(boolean full) {
		if (full) {
			hudY = 0;
			statusText = null;
		}
		hudVisible = false;
		endTimer = 15;
	}

	private static void resetInput() {
		inputCounter = 0;
		SoundManager.play(2, true);
		InputState.pressX = -1;
		InputState.pressY = -1;
	}

	private static void stopAudio() {
		stopTimers();
		SoundManager.stopAll();
	}

	private static void updateMenu2() {
		scoreSaved = false;
		if (!inMenu && !musicPlaying) {
			switch (hudX) {
			case 0:
				if (!isTransitioning()) {
					endTimer--;
				}
				// endTimer starts at 15, and input is ignored until it drops below zero. It is not
				// decremented while a transition runs, so the wait is at least 16 frames.
				if (endTimer < 0) {
					scoreSaved = true;
					if (isKeyPressed(262144)) {
						SoundManager.pause();
						pushScreenForced(16);
						break;
					}
					if (isKeyPressed(1024)) {
						// Entering the highest unlocked slot passes lastSlotParam; any other slot
						// passes 0.
						setPosition(hudY, (unlockedSlots != hudY) ? 0 : lastSlotParam);
						resetStack(8);
						return;
					}
					if (isKeyPressed(2064)) {
						selectSlot(Math.min(hudY, Math.min(7, unlockedSlots)));
						return;
					}
					if (isKeyPressed(520)) {
						selectSlot(Math.max(0, hudY));
						return;
					}
				}
				break;
			case 1:
				// While menuBuffer[3] is nonzero, each frame moves hudY one slot toward hudW and
				// plays animation 16 + hudY - 1. On reaching hudW the slot's own animation plays
				// and state 2 counts endTimer down before selecting it.
				if (menuBuffer[3] != 0) {
					if (hudY == hudW) {
						loadMenuFrame();
						hudX = 2;
						break;
					}
					hudY++;
					statusText = null;
					startAnimation(menuBuffer, 16 + hudY - 1);
				}
				break;
			case 2:
				endTimer--;
				if (endTimer < 0) {
					selectSlot(hudY);
				}
				break;
			default:
				break;
			}
			advanceCursor(menuFrameSprite, menuBuffer, true);
		}
		paintMenuFrame(screenGraphics);
	}

	private static void loadMenuFrame() {
		// The animation index is 0 to 7 when hudVisible is set and 8 to 15 otherwise; for example,
		// hudY 3 without hudVisible gives 11.
		startAnimation(menuBuffer, (hudVisible ? 0 : 8) + hudY);
	}

	private static void paintMenuFrame(Graphics graphics) {
		backSprite.drawSubCells(0, 160, 162, 0);
		menuFrameSprite.drawSubCells(0, 320, 180, 0);

		// At most seven slots are drawn. With unlockedSlots 10, cells 25 to 30 and 1 to 7 are
		// drawn, cell 31 only in the listed states, and cell 8 only when hudX is 0 or hudVisible
		// is false.
		int fillLength = Math.min(7, unlockedSlots);
		for (int i = 0; i < fillLength - 1; i++) {
			menuFrameSprite.drawSubCells(25 + i, 320, 180, 0);
		}
		if (hudX == 0 || hudX == 2 || !hudVisible) {
			menuFrameSprite.drawSubCells(25 + fillLength - 1, 320, 180, 0);
		}
		for (int i = 0; i < fillLength; i++) {
			menuFrameSprite.drawSubCells(1 + i, 320, 180, 0);
		}

		if (hudX != 1) {
			updateTransition(graphics);
		}

		if (hudX == 0 || !hudVisible) {
			menuFrameSprite.drawSubCells(1 + fillLength, 320, 180, 0);
		}
		drawCursor(graphics, menuFrameSprite, menuBuffer, 320, 180, 0);

		drawBanners(graphics);
		if (hudX == 0) {
			// All three ids are offset by the slot, so each slot has consecutive entries starting
			// at these bases.
			int heightStringIndex = 131072 + hudY;
			int nameStringIndex = 131088 + hudY;
			int dateStringIndex = 23 + hudY;
			menuFrameSprite.drawPart(graphics, dateStringIndex, 0, 320, 297, 0);

			selectFont(0);
			int fontHeight = getFontHeight() + getLineSpacing();
			drawStringById(graphics, heightStringIndex, 320, 295 - fontHeight, 3);
			drawStringById(graphics, nameStringIndex, 320, 295, 3);
			// The cached text is rebuilt only when it is null or the slot has a nonzero count.
			if (statusText == null || countTrophies(hudY, true) != 0) {
				statusText = formatSlotScore();
			}
			drawText2(graphics, statusText, 320, 295 + fontHeight, 3);
		}

		if (scoreSaved) {
			showHint(unlockedSlots >= 0);
		}
		drawTitle(graphics, 30);
		if (!inMenu && !musicPlaying) {
			drawHudIcons(graphics, 3, -1, -1, -1);
		}
	}

	private static void selectSlot(int slot) {
		hudX = 0;
		// The clamp keeps hudY within the seven drawn slots and animation indices 8 to 15.
		hudY = Math.min(7, slot);
		statusText = null;
		hudVisible = false;
		startAnimation(menuBuffer, 8 + hudY);
	}

	private static void openSlot(int slot, int targetSlot, boolean animate) {
		// Only slot is clamped; targetSlot indexes GameTables.glyphRows directly when animate is
		// set.
		if (slot < 0) {
			slot = 0;
		}
		hudX = 1;
		endTimer = 15;
		hudY = slot;
		hudW = targetSlot;
		statusText = null;
		hudVisible = animate;
		if (animate) {
			startPatternAt(GameTables.glyphRows[0][hudW], GameTables.glyphRows[1][hudW]);
		}
		loadMenuFrame();
	}

	private static String formatSlotScore() {
		int number = countTrophies(hudY, true);
		int totalNum = countTrophies(hudY, false);
		return getText(124) + number + "/" + totalNum;
	}

	private static void pushScreen(int screen) {
		prepareScreenChange();
		// The stack holds at most speedsY.length - 1 entries (7 with the arrays from loading step
		// 3). Past that the new screen is still shown but not recorded, so a later pop returns to
		// the last recorded screen.
		if (baseZ < speedsY.length - 1) {
			speedsX[baseZ] = currentScreen2;
			speedsY[baseZ] = cursorPos;
			speedsZ[baseZ] = itemCodes[cursorPos];
			baseZ++;
		}
		setScreen(screen);
	}

	private static void popScreen() {
		prepareScreenChange();
		// Popping an empty stack closes the menu instead of changing screen.
		if (baseZ > 0) {
			baseZ--;
			currentScreen2 = (speedsX[baseZ]);
			setScreen(speedsX[baseZ]);
			cursorPos = (speedsY[baseZ]);
		} else {
			inMenu = false;
		}
		flagF = true;
	}

	private static void setScreenWithArgs(int screen, int baseY2) {
		pushScreenForced(9);
		// setScreen resets baseY to -1, so the caller's baseY and currentScreen must be assigned
		// after the push, not before.
		baseY = baseY2;
		currentScreen = screen;
	}

	private static void setScreenNext(int screen, int baseY2) {
		pushScreen(9);
		baseY = baseY2;
		currentScreen = screen;
	}

	private static void pushScreenOnce(int screen, boolean forcePusher) {
		prepareScreenChange();
		// Unless forced, a screen already on the stack is not opened again; only the redraw flags
		// are set. Opening a screen this way empties the stack, so popping afterwards closes the
		// menu.
		if (forcePusher || !containsScreen(screen)) {
			setScreen(screen);
			baseZ = 0;
		} else {
			musicPlaying = true;
			flagF = true;
		}
	}

	private static boolean containsScreen(int screen) {
		boolean found = false;
		for (int i = 0; i < baseZ && !found; i++) {
			found = (speedsX[i] == screen);
		}
		return found;
	}

	private static void pushScreenForced(int screen) {
		pushScreenOnce(screen, true);
	}

	private static void setScreen(int screenId) {
		int[] itemCodes2 = null;
		int[] hintCodes2 = null;

		// baseX survives only for screen 9, so setScreenWithArgs and setScreenNext keep the
		// caller's value; every other screen starts from -1 or its own case.
		if (screenId != 9) {
			baseX = -1;
		}
		baseY = -1;
		bgColor = -1;
		bgAlpha = -1;
		// isIntro and exitRequested2 are one-shot overrides of the starting cursor and are cleared
		// once used; screens 1, 9 and 13 then set the cursor to 1 regardless.
		if (isIntro) {
			cursorPos = 5;
			isIntro = false;
		} else if (exitRequested2) {
			cursorPos = 2;
			exitRequested2 = false;
		} else {
			cursorPos = 0;
		}

		heldKey = 0;
		hudX2 = 0;
		bgColor = 2;
		if (baseZ > 0 || currentScreen == 71) {
			bgAlpha = 1;
		}

		switch (screenId) {
		case 1:
			baseY = 45;
			itemCodes2 = new int[] { 2, 3 };
			cursorPos = 1;
			break;
		case 2:
			baseX = 11;
			itemCodes2 = new int[] { 30, 8, 53, 52, 32, 55, 7 };
			// Screen 2 empties the stack, so backing out of it closes the menu.
			baseZ = 0;
			bgAlpha = -1;
			break;
		case 3:
			if (levelNumber != -1 || !fixedLevel) {
				itemCodes2 = new int[] { 52, 32, 19, 11, 7 };
			} else {
				itemCodes2 = new int[] { 52, 32, 19, 100, 11, 7 };
			}
			bgAlpha = 1;
			break;
		case 4:
			baseX = 52;
			if (getGameState() == 5) {
				itemCodes2 = new int[] { 16, 103, 42, 56 };
			} else {
				baseY = 52;
				itemCodes2 = new int[] { 16, 103, 42 };
			}
			break;
		case 5:
			baseX = 8;
			itemCodes2 = new int[] { 21, 22, 23, 25, 24, 26, 27, 28, 29 };
			hintCodes2 = new int[] { 524288, 524289, 524291, 524294, 524290, 524292, 524293, 524295, 524296 };
			break;
		case 6:
			baseY = 140;
			baseX = fixedLevel ? 30 : 8;
			itemCodes2 = new int[] { 38, 39, 40 };
			break;
		case 7:
			baseX = 30;
			itemCodes2 = new int[] { 49, 48 };
			break;
		case 8:
			baseY = 46;
			itemCodes2 = new int[] { 2, 3 };
			break;
		case 9:
			itemCodes2 = new int[] { 2, 3 };
			cursorPos = 1;
			break;
		case 10:
			baseX = 30;
			baseY = 47;
			itemCodes2 = new int[] { 2, 3 };
			break;
		case 11:
			itemCodes2 = new int[] { 458752, 458754, 458755, 458756, 458753, 458758 };
			if (baseZ != 0) {
				bgAlpha = 1;
			}
			break;
		case 12:
			baseY = 50;
			itemCodes2 = new int[] { 2, 3 };
			break;
		case 13:
			baseY = 70;
			itemCodes2 = new int[] { 2, 3 };
			cursorPos = 1;
			break;
		case 15:
			if (getGameState() == 5) {
				baseX = 32;
				itemCodes2 = new int[] { 133, 134, 10 };
			} else {
				baseY = 32;
				itemCodes2 = new int[] { 133, 134 };
			}
			break;
		case 16:
			itemCodes2 = new int[] { 5, 52, 32, 11, 7 };
			bgAlpha = 1;
			break;
		default:
			break;
		}

		currentScreen2 = (screenId);
		GameData.itemCodes = itemCodes2;
		GameData.hintCodes = hintCodes2;
		musicPlaying = true;
		bestScore = 0;
		flagF = true;
	}

	private static void updateScreenInput() {
		// The first call after setScreen only sets inMenu and returns, so a key press in the frame
		// that opened the screen is not handled by the new screen.
		if (!inMenu) {
			if (musicPlaying) {
				inMenu = true;
			}
			return;
		}
		musicPlaying = false;

		bestScore++;
		hudX2++;
		flagF = false;

		// Screens with no case in setScreen have null itemCodes; only the counters advance for
		// them.
		if (itemCodes == null) {
			return;
		}

		isOver = true;

		if (isKeyPressed(8196)) {
			bestScore = 0;
			cursorPos++;
			hudX2 = 0;
			// The cursor wraps: past the last item it goes to 0, below 0 it goes to the last item.
			if (cursorPos >= itemCodes.length) {
				cursorPos = 0;
			}
		} else if (isKeyPressed(130)) {
			bestScore = 0;
			cursorPos--;
			hudX2 = 0;
			if (cursorPos < 0) {
				cursorPos = itemCodes.length - 1;
			}
		} else if (isKeyPressed(394240)) {
			executeCommand(itemCodes[cursorPos], 0);
		} else if (isKeyPressed(524288)) {
			confirmFlag = false;
			clearKeys();
			if (currentScreen2 == 10) {
				popScreen();
				clearPendingFlags();
				resetStack(15);
			} else if (currentScreen2 == 16) {
				selectCurrentItem();
			} else if (currentScreen2 == 3) {
				selectCurrentItem();
			} else if (getGameState() == 18) {
				popScreen();
				clearPendingFlags();
				resetStack(14);
			} else if (currentScreen2 == 6 && fixedLevel) {
				pushScreenForced(2);
			} else if (currentScreen2 != 2
					&& getGameState() != 3
					&& getGameState() != 18
					&& currentScreen2 != 13
					&& currentScreen2 != 12) {
				popScreen();
			}
		} else if (isKeyPressed(2064)) {
			executeCommand(itemCodes[cursorPos], 1);
		} else if (isKeyPressed(520)) {
			executeCommand(itemCodes[cursorPos], -1);
		}

		// hasManyItems is only ever set here, never cleared.
		if (itemCodes.length > 8) {
			hasManyItems = true;
		}
	}

	private static void clearPendingFlags() {
		inMenu = false;
		musicPlaying = false;
	}
}
