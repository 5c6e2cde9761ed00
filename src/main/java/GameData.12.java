import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {

	public static int roundsLeft;
	public static boolean musicOn;
	public static boolean active;
	public static final int tileCount;
	public static final int[] oppositeDir;
	public static final int[] NAV_ORDER;
	public static byte[][] cells;
	public static boolean dirtyRows;
	public static boolean paused2;
	public static int variant;
	public static int subMode;
	public static int cursorX2;
	public static int tickCount;
	public static int boxCount;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int activeCount;
	public static int displayMode;
	public static boolean boardValid;
	public static boolean allowRemoval;
	public static boolean creditsShown;
	public static String statusText;
	public static long randomSeed;
	public static Image background;
	public static int introTimer;
	public static byte dirCode;
	public static byte goalType;
	public static byte goalTarget;
	public static byte goalColor;
	public static byte goalColor2;
	public static int goalAmount;
	public static int goalTime;
	public static boolean goalReached;
	public static byte[] stackType;
	public static byte[] stackDir;
	public static byte[] stackCellX;
	public static byte[] stackCellY;
	public static int[] channelVolume;
	public static int[] channelPitch;
	public static boolean[] channelMuted;
	public static int ammoCount2;
	public static boolean pendingAction;
	public static int frameCount;
	public static int frameIndex;
	public static int frameEnd;
	public static int beatCount;
	public static int beatIndex;
	public static int beatEnd;
	public static int beatStep;
	public static byte[] imageBytes;
	public static int pageSize;
	public static InputStream dataStream;
	public static int currentBlock;
	public static int dataCursor;
	public static final byte[] objectiveTable;
	public static int gameMode;
	public static short checksum;
	public static boolean crcValid;
	public static int lastBit;
	public static int lastAngle;
	public static int cursorIndex;
	public static boolean canCombo;
	public static boolean canSteal;
	public static boolean hasMusic;
	public static boolean allowSwitch;
	public static boolean hasFullscreen;
	public static boolean hasCamera;
	public static int camX;
	public static boolean camLocked;
	public static int camY;
	public static int bonusALeft;
	public static int bonusBLeft;
	public static int bonusA;
	public static int bonusB;
	public static int mapSeed;
	public static int animIndex;
	public static int animLength;
	public static int retriesLeft;
	public static int levelCount;
	public static boolean reduceColors;
	public static boolean colorsReduced;
	public static boolean animateFlag;
	public static boolean hasAlarm;
	public static int pathCost;
	public static int cooldown3;
	public static boolean hasTextBox;
	public static int enemyCount2;
	public static int bonusLevel;
	public static int dropSpeed;
	public static int chances;
	public static int[] enemyX;
	public static int currentPage;
	public static int enemyDmgHard;
	public static int enemyDmg;
	public static int meterStep;
	public static int unlockedPages;
	public static boolean allowPlayerInput;
	public static boolean autoAdvance;
	public static int cellIndex;
	public static boolean enemyRespawn;
	public static int meter;
	public static int dropTimer;
	public static int bulletSpeed;
	public static boolean bulletActive;
	public static int bombX;
	public static int bombY;
	public static int bombTimer;
	public static int bombCount;
	public static int bombDamage;
	public static int itemX;
	public static int itemY;
	public static int blockInput;
	public static int dropCount2;
	public static int cooldownFrames;
	public static int gridStep;
	public static int bestFinish;
	public static int gridRows;
	public static int gridCols;
	public static int exitX;
	public static int deadCount;
	public static int elapsedTicks;
	public static int doorState;
	public static int[] bestScores;
	public static int[] bestTimes;
	public static boolean aiEnabled;
	public static int fadeLevel;
	public static int lastTick;
	public static int dropDelay;
	public static boolean bonusActive;
	public static boolean autoAdvance2;
	public static int messageTimer;
	public static int energy;
	public static int energyGain;
	public static boolean isDone;
	public static int hintB;
	public static int hintC;
	public static int hintA;
	public static String bossName;
	public static int bossY;
	public static int bossX;
	public static boolean bossLevel;
	public static int[] bossPattern;
	public static boolean finalLevel;
	public static int gridSet;
	public static int gridIndex;
	public static int clearedCount;
	public static int comboCount;
	public static int chainCount;
	public static int bonusCount;
	public static int level;
	public static int bestChain;
	public static int bestCombo;
	public static int[] rowScores;
	public static int scoreTotal;
	public static int moveCount;
	public static int colorLimit;
	public static int checkpointA;
	public static int blockId;
	public static String levelText;
	public static int blockIdx;
	public static String infoText2;
	public static boolean isSaving;
	public static int dataIndex;
	public static boolean dataReady;
	public static int netPort;
	public static int netRetries;

	static {
		musicOn = true;
		active = true;
		// The field is read through a null reference of the class type. Java resolves static
		// members by type, so this works only if colorPalette is static.
		tileCount = ((GameData) null).colorPalette.length;
		// Swaps 1 with 2 and 3 with 4, and leaves 0 unchanged. Used to flip cell owners between
		// the two sides.
		oppositeDir = new int[] { 0, 2, 1, 4, 3 };
		NAV_ORDER = new int[] { 0, 3, 4, 2, 1 };
	}

	private static void readPage(final int index) {
		try {
			// readResource returns the byte length of the block. pageSize keeps that length, so
			// later decoding stops at the block's end and not at the end of the whole buffer.
			final int length = readResource(index);
			dataStream.read(imageBytes, 0, length);
			pageSize = length;
			dataCursor += length;
		} catch (IOException e) {
			logException(e);
		}

	}

	private static void closePage() {
		try {
			if (dataStream != null) {
				dataStream.close();
				dataStream = null;
				collectGarbage();
				// Resets the position and sets currentBlock to -1 so no page counts as open. This
				// runs only when a stream existed.
				dataCursor = 0;
				currentBlock = -1;
			}
		} catch (IOException ignored) {
		}

	}

	private static void openPage(final int database) {
		// Resources are named by their number from the jar root, e.g. 65536 opens "/65536".
		dataStream = "".getClass().getResourceAsStream(
				"/" + String.valueOf(database));
		currentBlock = database;
	}

	private static int readInt(final InputStream stream) throws IOException {
		// Reads big-endian, so the bytes 0, 0, 1, 2 give 258.
		return (stream.read() << 24) | (stream.read() << 16)
				| (stream.read() << 8) | stream.read();
	}

	private static Image loadImage(final int cursor) {
		Image image = null;

		try {
			readResource(cursor);
			image = Image.createImage(dataStream);
		} catch (IOException ignored) {
		}

		// Stays null when loading fails, so callers must check for null.
		return image;
	}

	// Reads the level script of a world and applies the entries of one stage;
	// entries of the stages are separated by opcode 0.
	private static void runScript(final int world, final int stage) {
		readPage(world);
		int cursor = 0;
		int entry = 0;
		int goalIndex = 0;

		// The loop ends after the requested stage or at the end of the page. An opcode 0 inside
		// the requested stage returns at once.
		while (cursor < pageSize && entry <= stage) {
			final byte opcode = imageBytes[cursor++];
			// Each opcode takes a fixed number of operand bytes. Every branch skips the same count
			// for other stages so the cursor stays on opcode boundaries.
			switch (opcode) {
			case 0:
				if (entry == stage) {
					return;
				}

				++entry;
				break;
			case 1:
				if (entry == stage) {
					gameMode = imageBytes[cursor++];
				} else {
					cursor++;
				}
				break;
			case 2:
				if (entry == stage) {
					// Operand bytes are signed, so a value read here is an index into
					// objectiveTable, not the speed itself.
					bulletSpeed = objectiveTable[imageBytes[cursor++]];
				} else {
					cursor++;
				}
				break;
			case 3:
				if (entry == stage) {
					colorLimit = imageBytes[cursor++];
				} else {
					cursor++;
				}
				break;
			case 5:
				if (entry == stage) {
					// Stored in units of 150, e.g. 12 becomes 1800.
					bestFinish = imageBytes[cursor++] * 10 * 15;
				} else {
					cursor++;
				}
				break;
			case 6:
				if (entry == stage) {
					currentPage = imageBytes[cursor++];
				} else {
					cursor++;
				}
				break;
			case 7:
				if (entry == stage) {
					// Java evaluates the array index first, so the first byte picks the slot and
					// the second byte, times 10, is the value stored.
					enemyX[imageBytes[cursor++]] = imageBytes[cursor++] * 10;
				} else {
					cursor += 2;
				}
				break;
			case 8:
				if (entry == stage) {
					chances = imageBytes[cursor++];
					dropSpeed = imageBytes[cursor++];
					if (cursorIndex == 0) {
						dropSpeed++;
					} else if (cursorIndex == 2) {
						dropSpeed = Math.max(1, dropSpeed - 1);
					}
				} else {
					cursor += 2;
				}
				break;
			case 9:
				if (entry == stage) {
					enemyCount2 = imageBytes[cursor++];
					if (cursorIndex == 0) {
						enemyCount2 = Math.max(5, enemyCount2 - 5);
					} else if (cursorIndex == 2) {
						enemyCount2 += 5;
					}
				} else {
					cursor++;
				}
				break;
			case 10:
				if (entry == stage) {
					bonusB = imageBytes[cursor++];
					if (cursorIndex == 0) {
						bonusB += 5;
					} else if (cursorIndex == 2) {
						bonusB = Math.max(5, bonusB - 5);
					}
				} else {
					cursor++;
				}
				break;
			case 11:
				if (entry == stage) {
					// goalIndex counts objectives over all earlier stages of the world, so
					// findTrophy gets the world-wide position of this objective.
					bossPattern = bossLevel ? findSecondaryTrophy(world)
							: findTrophy(world, goalIndex);
					goalType = imageBytes[cursor];
					goalTarget = imageBytes[cursor + 1];
					// -1 is kept as is. Other colors rotate by level modulo colorLimit - 1, e.g.
					// color 2, level 3, colorLimit 5 gives (2+3)%4 = 1.
					goalColor = (byte) (imageBytes[cursor + 2] != -1 && level > 0
							? (imageBytes[cursor + 2] + level) % (colorLimit - 1)
							: (int) imageBytes[cursor + 2]);
					goalColor2 = (byte) (imageBytes[cursor + 3] != -1 && level > 0
							? (imageBytes[cursor + 3] + level) % (colorLimit - 1)
							: (int) imageBytes[cursor + 3]);
					// Amounts and times are stored in units of 15, e.g. 4 becomes 60.
					goalAmount = imageBytes[cursor + 4] * 15;
					goalTime = imageBytes[cursor + 5] * 15;
					goalReached = false;
					if (cursorIndex == 0) {
						if (goalColor2 < 0) {
							goalTime += 75;
						}
					} else if (cursorIndex == 2) {
						goalTime = goalColor2 >= 0 ? goalTime + 75 : Math.max(75,
								goalTime - 75);
					}

					// The objective stack holds 8 entries. ammoCount2 is reset only by a fresh
					// startLevel.
					ensure(ammoCount2 < 8, "objetive stack overflow");

					stackType[ammoCount2] = goalType;
					stackDir[ammoCount2] = goalTarget;
					stackCellX[ammoCount2] = goalColor;
					stackCellY[ammoCount2] = goalColor2;
					channelVolume[ammoCount2] = goalAmount;
					channelPitch[ammoCount2] = goalTime;
					channelMuted[ammoCount2] = false;
					ammoCount2++;
					refreshGoals();
				}

				++goalIndex;
				// All six objective bytes are skipped whatever the stage, because the branch above
				// reads them without moving the cursor.
				cursor += 6;
				break;
			case 12:
				if (entry == stage) {
					gridRows = imageBytes[cursor++];
					final byte color = imageBytes[cursor++];
					gridCols = (byte) (color != -1 && level > 0 ? (color + level)
							% (colorLimit - 1) : (int) color);
				} else {
					cursor += 2;
				}
				break;
			case 13:
				if (entry == stage) {
					bombY = imageBytes[cursor++] * 10;
					if (cursorIndex == 0) {
						bombY += 10;
					} else if (cursorIndex == 2) {
						bombY = Math.max(10, bombY - 10);
					}
				} else {
					cursor++;
				}
				break;
			case 14:
				if (entry == stage) {
					gridSet = imageBytes[cursor++];
					gridIndex = imageBytes[cursor++];
				} else {
					cursor += 2;
				}
				break;
			case 15:
				if (entry == stage) {
					mapSeed = imageBytes[cursor++];
				} else {
					cursor++;
				}
				break;
			default:
				reportError("Unknown parameter: " + opcode);
				break;
			}
		}
	}

	private static void loadGrid(final int index) {
		// Layout: a normal damage byte, a hard damage byte, then 13 rows of 8 cell bytes.
		readPage(196608 + index);
		int cursor = 0;
		final byte normalDmg = imageBytes[cursor++];
		enemyDmgHard = imageBytes[cursor++];
		switch (cursorIndex) {
		case 0:
			// On difficulty 0 the damage is -1 and neither stored value is used.
			enemyDmg = -1;
			break;
		case 1:
			enemyDmg = normalDmg;
			break;
		case 2:
			enemyDmg = enemyDmgHard;
			break;
		default:
			break;
		}

		// Only rows 1-13 and columns 1-8 are filled. Cells are indexed column + row * 10, so the
		// border cells at columns 0 and 9 are left as they were.
		for (int i = 1; i < 14; ++i) {
			for (int j = 1; j < 9; ++j) {
				byte[] pos;
				encodeMove(pos = cells[j + i * 10], imageBytes[cursor++]);
				pos[15] = (byte) variant;
			}
		}

	}

	private static void loadStartGrid(final int index) {
		loadGridCells(0, index, true);
	}

	private static void loadGridPlain(final int arg, final int index) {
		loadGridCells(arg, index, false);
	}

	private static void loadGridCells(final int arg, final int index,
			final boolean flag) {
		boardValid = false;
		if (flag) {
			// Page bases: start grids at 131072, plain set 0 at 65536, and set 1 at 65549, which
			// is 13 pages later.
			readPage(131072 + index);
		} else if (arg == 0) {
			readPage(65536 + index);
		} else if (arg == 1) {
			readPage(65549 + index);
		}

		int cursor = 0;

		for (int i = 1; i < 14; ++i) {
			for (int j = 1; j < 9; ++j) {
				byte[] pos;
				encodeMove(pos = cells[j + i * 10], imageBytes[cursor++]);
				// Clamps the color so no cell uses a color beyond the level's colorLimit.
				if (pos[4] >= colorLimit) {
					pos[4] = (byte) (colorLimit - 1);
				}

				pos[15] = (byte) variant;
				// In start grids, rows 1-6 belong to the opposite side.
				if (flag && i < 7) {
					pos[15] = (byte) oppositeDir[variant];
				}
			}
		}

	}

	private static void resetAll() {
		resetFlags();
	}

	private static void clearTick() {
		elapsedTicks = 0;
	}

	private static void setPosition(final int row, final int col) {
		bossY = row;
		bossX = col;
	}

	private static void resetFlags() {
		checksum = 0;
		unlockedPages = 1;
		// Bits 0, 2 and 3 give a checksum of 13. lastBit ends as 2.
		setFlag(0);
		setFlag(3);
		setFlag(2);

		for (int i = 0; i < 3; ++i) {
			bestTimes[i] = 0;
			bestScores[i] = 0;
		}

	}

	private static void setFlag(final int bit) {
		checksum |= 1 << bit;
		lastBit = bit;
	}

	private static void startLevel(final boolean resetProgress,
			final boolean fresh) {
		if (fresh) {
			// levelIndex is bossY * 8 + bossX, so 63 is row 7, column 7.
			bossLevel = bossX == 7 && crcValid;
			bossPattern = null;
			finalLevel = levelIndex() == 63 && crcValid;
			gridIndex = -1;
			gridSet = 0;
			if (resetProgress) {
				level = 0;
				reduceColors = false;
				colorsReduced = false;
			}

			deadCount = 0;
			doorState = 0;
			clearedCount = 0;
			comboCount = 0;
			chainCount = 0;
			bonusCount = 0;
			bestChain = 0;
			bestCombo = 0;
			moveCount = 0;
			rowScores = new int[tileCount];
			scoreTotal = 0;
			lastBit = -1;
		}

		if (fresh) {
			enemyX = new int[8];
			enemyCount2 = 0;
			dropSpeed = 0;
			chances = 0;
			bonusLevel = 0;
			bonusA = 0;
			bonusB = 0;
			mapSeed = 0;
			bestFinish = 0;
			gridRows = -1;
			gridCols = -1;
			exitX = -1;
			bombY = 0;
			dropTimer = 0;
			itemX = 0;
			bombTimer = 0;
			bombCount = 0;
			bombDamage = 0;
			cellIndex = 1;
			levelCount = 0;
			hasAlarm = false;
			enemyRespawn = false;
			bulletActive = false;
			itemY = 0;
			blockInput = 0;
			dropCount2 = 0;
			cooldownFrames = 0;
			checkpointA = 0;
			isSaving = false;
			autoAdvance2 = true;
			hintB = 0;
			hintC = 0;
			hintA = 0;
			bossName = null;
			energy = 0;
			energyGain = 0;
			isDone = false;
			messageTimer = 0;
			blockId = -1;
			levelText = null;
			blockIdx = -1;
			infoText2 = null;
			aiEnabled = true;
			fadeLevel = 0;
			bonusActive = false;
			lastTick = 0;
			dropDelay = 0;
			dirCode = 0;
			// The objective stack must be empty before setupLevel, because runScript pushes this
			// stage's objectives onto it.
			ammoCount2 = 0;
			pendingAction = false;
			refreshGoals();
			dataReady = true;
			dataIndex = 0;
			roundsLeft = 3;
			gridStep = 16;
		}

		meter = 100;
		meterStep = 0;
		hasMusic = false;
		allowSwitch = false;
		hasFullscreen = false;
		hasCamera = false;
		camX = 0;
		animateFlag = false;
		animIndex = 0;
		animLength = 30;
		bombX = 0;
		pathCost = 0;
		cooldown3 = 0;
		hasTextBox = false;
		camLocked = true;
		camY = 0;
		active = true;
		allowRemoval = false;
		if (fresh) {
			// The board is reset before setupLevel, so the grids loaded below overwrite a clean
			// board.
			resetBoard(true, true);
			setupLevel();
			if (crcValid && bossX == 0 && level == 0) {
				clearStat(bossY);
			}

			// Copied after setupLevel so the remaining counts start from the values the script or
			// the formulas set.
			bonusALeft = bonusA;
			bonusBLeft = bonusB;
		} else {
			resetBoard(true, false);
		}

		allowPlayerInput = true;
		autoAdvance = false;
		canSteal = true;
		retriesLeft = 3;
		canCombo = false;
		// Applied after setupLevel has set colorLimit, and never below 3.
		if (fresh && reduceColors) {
			colorLimit = Math.max(colorLimit - 1, 3);
			colorsReduced = true;
		}

		// gameMode may have just been set by runScript, which is why this switch comes after
		// setupLevel.
		switch (gameMode) {
		case 0:
			variant = 2;
			if (fresh && !crcValid) {
				loadGridPlain(0, levelIndex() % 16);
			}

			if (bossX == 6 && !crcValid) {
				bossPattern = findTrophyByKind(3);
			}
			break;
		case 1:
			canCombo = true;
			if (fresh) {
				spreadFlags(cellIndex, 4);
			}

			if (bossX == 6 && !crcValid) {
				bossPattern = findTrophyByKind(5);
			}
			break;
		case 2:
			hasMusic = true;
			variant = 2;
			if (fresh && !crcValid) {
				loadStartGrid(levelIndex() % 9);
			}

			if (bossX == 6 && !crcValid) {
				bossPattern = findTrophyByKind(4);
			}
			break;
		case 3:
			gridStep = 0;
			aiEnabled = false;
			autoAdvance2 = false;
			allowPlayerInput = false;
			canSteal = false;
			variant = 2;
			if (fresh) {
				loadGrid(currentPage);
			}

			roundsLeft = 2;
			if (currentPage == 9 && !crcValid) {
				bossPattern = findTrophyByKind(6);
			}
			break;
		case 4:
			aiEnabled = false;
			allowPlayerInput = false;
			if (bestFinish <= 0) {
				autoAdvance2 = false;
			}

			canSteal = false;
			allowSwitch = true;
			hasFullscreen = false;
			hasCamera = true;
			allowRemoval = true;
			paused2 = true;
			dirtyRows = true;
			scrambleBoard();
			setAllOwners(2);

			// Places the remaining seeds on random empty cells of the board.
			while (mapSeed > 0) {
				final int row = randomInRange(1, 13);
				final int col = randomInRange(1, 8);
				final byte[] pos = cells[col + row * 10];
				if (pos[5] == 0) {
					setMode(pos, 7);
					--mapSeed;
				}
			}
			break;
		case 5:
			aiEnabled = false;
			autoAdvance = true;
			isSaving = true;
			break;
		case 6:
			animateFlag = true;
			active = false;
			camLocked = false;
			paused2 = true;
			break;
		case 8:
			autoAdvance2 = false;
			break;
		default:
			break;
		}

		// Runs after the mode switch, so a script grid replaces any grid that switch loaded.
		if (crcValid && gridIndex >= 0) {
			loadGridCells(gridSet, gridIndex, gameMode == 2);
		}

		if (fresh) {
			if (lastAngle != -1) {
				loadGridPlain(0, 0);
				bombX = 0;
				allowPlayerInput = false;
				creditsShown = false;
			}

			if (crcValid && !bossLevel && gameMode != 3 && gameMode != 7
					&& gameMode != 8 && gameMode != 4) {
				// Example: bossY 2 gives 3000, and difficulty 2 adds 500 to make 3500.
				exitX = 2000 + bossY * 500;
				bestFinish = 0;
				if (exitX != -1) {
					switch (cursorIndex) {
					case 0:
						exitX -= 500;
						break;
					case 2:
						exitX += 500;
						break;
					default:
						break;
					}
				}
			}
		} else {
			// A restarted level keeps the board and only hands every cell to the side opposite
			// cellIndex.
			setAllOwners(oppositeDir[cellIndex]);
		}

	}

	private static int levelIndex() {
		return bossY * 8 + bossX;
	}

	private static void setupLevel() {
		if (lastAngle != -1) {
			aiEnabled = false;
			canSteal = false;
			bulletSpeed = 8;
			colorLimit = 3;
			checkpointA = 37;
			gameMode = 0;
		} else if (crcValid) {
			runScript(bossY, bossX);
		} else {
			// bx is the column within a row of 8 and by is the row, e.g. bossX 21 gives bx 5 and
			// by 2.
			int bx = bossX % 8;
			int by = bossX / 8;
			int step;
			int mhp;
			int dmg;
			int timer;
			int dmgLow;
			switch (gameMode) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
				boolean special = gameMode == 5 || gameMode == 2;
				int score;
				switch (cursorIndex) {
				case 0:
					step = 8;
					mhp = 3;
					dmg = 15;
					dmgLow = 10;
					timer = 30;
					score = 1500;
					break;
				case 1:
					step = 10;
					mhp = 5;
					dmg = 10;
					dmgLow = 5;
					timer = 20;
					score = 2000;
					break;
				default:
					step = 15;
					mhp = 10;
					dmg = 8;
					dmgLow = 3;
					timer = 10;
					score = 2500;
				}

				if (gameMode == 6) {
					timer -= 10;
				}

				if (special) {
					timer += 10;
				}

				// Example: bossX 20 gives min(5, tileCount).
				colorLimit = Math.min(3 + bossX / 8, tileCount);
				// Example: bx 7 gives 5 - 3 = 2, then +1 for special modes, and never below 1.
				bulletSpeed = 5 - bx / 2;
				if (special) {
					bulletSpeed += 1;
				}

				bulletSpeed = Math.max(bulletSpeed, 1);
				enemyCount2 = bossX % 8 < 4 ? step : mhp;
				if (bossX % 8 >= 4) {
					bonusB = bossX % 4 < 2 ? dmg : dmgLow;
				}

				if (bossX >= 16) {
					// Example: bossX 21 at difficulty 1 in mode 0 gives 1 * 10 + 20 = 30.
					bombY = (bossX - 16) / 4 * 10 + timer;
				}

				boolean setEnemyPos = gameMode == 0 || gameMode == 1
						|| gameMode == 7 || gameMode == 8;
				if (setEnemyPos && bossX >= 16) {
					dropSpeed = 3 - cursorIndex;
					chances = bossX % 8 < 4 ? 2 : 1;
				}

				// Example: difficulty 1 and bossX 10 give 2000 + 1000 = 3000.
				exitX = score + bossX * 100;
				enemyX[1] = colorLimit >= 4 ? 100 : 0;
				enemyX[4] = 100;
				enemyX[3] = 100;
				enemyX[2] = 100;
				break;
			case 4:
				colorLimit = Math.min(tileCount, 3 + by);
				switch (by) {
				case 0:
					step = -1;
					break;
				case 1:
					step = 1800;
					break;
				case 2:
					step = 1350;
					break;
				default:
					step = 900;
				}

				bestFinish = step;
				gridCols = -1;
				mapSeed = 0;
				if (bossX < 32) {
					// Example: bossX 3 at difficulty 2 gives 6 + 12 + 4 = 22.
					gridRows = 6 + bossX % 4 * 4 + 2 * cursorIndex;
					if (bx >= 4) {
						mapSeed = 3;
						gridCols = randomInRange(0, colorLimit);
					}

					if (bx >= 6) {
						mapSeed = 8;
					}
				} else {
					gridRows = 22 + (bossX - 32) * 4 + 2 * cursorIndex;
					gridCols = randomInRange(0, colorLimit);
					mapSeed = 8;
				}

				if (cursorIndex == 1 && mapSeed > 0) {
					mapSeed += 2;
				} else if (cursorIndex == 2 && mapSeed > 0) {
					mapSeed += 7;
				}
				break;
			case 7:
				bulletSpeed = 4 - cursorIndex;
				colorLimit = 3 + cursorIndex;
				bestFinish = 2700;
				enemyX[4] = 100;
				enemyX[3] = 100;
				enemyX[2] = 100;
				enemyX[1] = 100;
				break;
			case 8:
				colorLimit = 3;
				bulletSpeed = 6;
				enemyX[4] = 100;
				enemyX[3] = 100;
				enemyX[2] = 100;
				enemyX[1] = 100;
				break;
			default:
				colorLimit = Math.min(tileCount, bossX == 5 ? 4 : 3);
				bulletSpeed = Math.max(1, 6 - bossX % 4);
			}
		}

	}

	private static void playTrack() {
		int music;
		if (bossLevel) {
			// Boss rows 3, 5 and 7 use track 19, and every other boss row uses track 18.
			music = bossY != 3 && bossY != 5 && bossY != 7 ? 18 : 19;
		} else if (crcValid) {
			if (gameMode != 3 && gameMode != 5 && gameMode != 4) {
				GameLoop.playMusic(GameTables.rowIds[netPort], true);
				// Scripted levels cycle through rowIds and pairIds in turn, wrapping at the end.
				netPort = (netPort + 1) % GameTables.rowIds.length;
				return;
			}

			GameLoop.playMusic(GameTables.pairIds[netRetries], true);
			netRetries = (netRetries + 1) % GameTables.pairIds.length;
			return;
		} else {
			int[] temp;
			int index;
			if (gameMode != 7 && gameMode != 8) {
				temp = GameTables.cellIds;
				// The modulo keeps ordinary levels off the last two entries of cellIds. Modes 7
				// and 8 index cellIds by their mode number instead.
				index = levelIndex() % (GameTables.cellIds.length - 2);
			} else {
				temp = GameTables.cellIds;
				index = gameMode;
			}

			music = temp[index];
		}

		GameLoop.playMusic(music, true);
	}

	private static void selectCell(final int cell, final boolean canInc) {
		// Clamped to 0..32.
		int page = Math.max(0, Math.min(32, cell));
		if (canInc) {
			if (page >= unlockedPages) {
				// Unlocks every page up to the chosen one and saves record 6, but only when the
				// highest unlocked page rises.
				unlockedPages = page + 1;
				saveRecord(6);
			}
		} else {
			// Without canInc the choice is capped at the highest unlocked page, e.g. unlockedPages
			// 4 and cell 10 give 3.
			page = Math.min(unlockedPages - 1, page);
		}

		currentPage = page;
	}
}
