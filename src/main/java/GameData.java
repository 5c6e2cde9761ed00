import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so every screen reads and writes the same values. The
 * static block below sets the starting ones.
 */
public final class GameData extends Canvas implements Runnable, CommandListener {
   public static boolean started = false;
   public static boolean firstRun = true;
   public static final int[] keyMap = {0, 0, 6, 7, 8, 9, 10, 11};
   public static boolean inputLocked;
   public static int screenWidth;
   public static int screenHeight;
   public static int screenMode;
   /**
    * Each row is a permutation of 0..9 that is its own inverse. 0 and 9 never move, and the rest
    * are swapped in pairs; row 3, for example, swaps 3 with 4, 5 with 6 and 7 with 8. Rows 1 and 2
    * are identical, as are rows 3 and 4.
    */
   public static final int[][] mirroredShapes = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 2, 1, 3, 4, 7, 8, 5, 6, 9},
         {0, 2, 1, 3, 4, 7, 8, 5, 6, 9}, {0, 1, 2, 4, 3, 6, 5, 8, 7, 9}, {0, 1, 2, 4, 3, 6, 5, 8, 7, 9}};
   /**
    * Ten rows, one for each value 0..9 held in mirroredShapes. Every listed entry lies in 1..4.
    */
   public static final int[][] neighborTable = {{0}, {2, 3, 4}, {1, 3, 4}, {4, 1, 2}, {3, 1, 2}, {4, 2}, {3, 2},
         {4, 1}, {3, 1}, {1, 2, 3, 4}};
   public static byte objectiveMinSize;
   public static byte objectiveColor;
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled = true;
   public static final int[] colorPalette = {16711680, 8191773, 1936639, 16750113, 10100223, 1966055};
   public static final int[] colorNameIds = {83, 84, 85, 86, 87, 88};
   public static final int[] colorNamePluralIds = {89, 90, 91, 92, 93, 94};
   /**
    * Derived from the palette, so it stays 6 unless colours are added. colorCounts is sized from
    * the same array.
    */
   public static final int tileCount = GameData.colorPalette.length;
   public static final int[] colorOrder = {0, 1, 2, 3, 4, 5, 6};
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static GloftBLST midlet;
   public static Canvas displayCanvas;
   public static GameData instance;
   public static boolean paused;
   public static boolean hidden;
   public static long startTime;
   public static long elapsedTime;
   public static long currentTime;
   public static long frameDelta;
   public static long deadline;
   public static boolean isTransitioning;
   public static int animTick;
   public static Graphics screenGraphics;
   public static boolean needsRedraw;
   public static int nextState = -1;
   public static int currentState;
   public static int previousState;
   public static int stateStep = 1;
   public static String statusText;
   public static String[] stringTable;
   public static int stringCount;
   /**
    * Directions are indexed 0 none, 1 up, 2 down, 3 left, 4 right, the order directionNames lists
    * in the static block. y grows downward, so up is dy -1. dirDx, dirDy, oppositeDir and
    * clockwiseDir must all keep this order.
    */
   public static final int[] dirDx = {0, 0, 0, -1, 1};
   public static final int[] dirDy = {0, -1, 1, 0, 0};
   /**
    * Swaps 1 with 2 and 3 with 4, and maps 0 to itself, so applying it twice gives back the
    * starting direction.
    */
   public static final int[] oppositeDir = {0, 2, 1, 4, 3};
   /**
    * A quarter turn to the right with y pointing down: up goes to right, right to down, down to
    * left, left to up. Four turns return to the start, and 0 stays 0.
    */
   public static final int[] clockwiseDir = {0, 4, 3, 1, 2};
   public static final int[] NAV_ORDER = {0, 3, 4, 2, 1};
   public static int[][] board;
   public static byte[][] cellTypes;
   public static byte[][] cellStates;
   public static int boardCount;
   public static byte[] colFlags;
   public static byte[] rowFlags;
   public static byte[] colShift;
   public static byte[] keyState;
   public static byte[] colShiftSpeed;
   public static byte[] rowShiftSpeed;
   public static byte[][] pieceData;
   public static boolean boardValid;
   public static boolean dirty;
   public static int level;
   public static int column;
   public static int row;
   public static int activeCount;
   public static int selectionColor;
   public static int frameCount;
   public static int cursorX;
   public static int cursorPixelX;
   public static int cursorPixelY;
   public static int selectionCenterX;
   public static int selectionCenterY;
   public static int boardSize;
   public static int[] colorCounts;
   public static int minRow;
   public static int maxRow;
   public static int minCol;
   public static int maxCol;
   public static int[] freeKindCounts;
   public static int anchorX;
   public static int anchorY;
   public static int holdTime;
   public static int cooldown;
   public static int playTicks;
   public static final int[] greyPalette;
   public static boolean dirLatch;
   public static boolean flashing;
   public static boolean finishedRound;
   public static int menuTick;
   public static int collideTick;
   public static int menuY;
   public static boolean dropThreshold;
   public static byte objectiveCount;
   public static byte[] bonusData;
   public static int bonus;
   public static int fadeLevel;
   public static int comboCount;
   public static boolean blinkOn;
   public static byte[] rowBuffer;
   public static boolean fadeOut;
   public static String[] messageLines;
   public static boolean drawBackdrop;
   public static boolean fadeIn;
   public static boolean collided;
   public static boolean exploded;
   public static boolean showHud;
   public static boolean showFps;
   public static byte[] currentRecord;
   public static int bannerX;
   public static int bannerY;
   public static int bannerWidth;
   public static int bannerHeight;
   public static boolean pulse;
   public static boolean hintOn;
   public static int frameIndex;
   public static int frameLimit;
   public static int frameStart;
   public static int frameEnd;
   public static boolean trophyLocked;
   public static int boostTimer;
   public static boolean bossEnraged;
   public static int clearTimer;
   public static boolean collideTrigger;
   public static int frameCounter;
   public static byte[] colorBuffer;
   public static boolean tipShown;
   public static final int[] soundIds;
   public static boolean levelCompleted;
   public static int dropState;
   public static boolean menuOpen;
   public static boolean dialogOpen;
   public static boolean dialogReady;
   public static boolean buttonsShown;
   public static boolean panelOpen;
   public static boolean sideMenuShown;
   public static int colorLimit;
   public static int correctFlag;
   public static boolean drawCursor;
   public static int holdCounter;
   public static int bonusFlag;
   public static short[] spriteData;
   public static int bonusTimer2;
   public static boolean bossMode;
   public static boolean failed;
   public static boolean gameOver;
   public static int tappedLetter;
   public static int rightShiftPhase;
   public static int gravity;
   public static byte[] gameOverData;
   public static int lastBit;
   public static int cameraY;
   public static Graphics backBuffer;
   public static int[] debugDelays;
   public static int cursorIndex;
   public static int cursorRow;
   public static int cursorCol;
   public static int accumulatedDrop;
   public static String infoText;
   public static String[] menuItems;
   public static boolean tipVisible;
   public static String creditsText;
   public static String helpText;
   public static long lastInputTime;
   public static int tipCount;
   public static int stepAllTicks;
   public static String debugText;
   public static byte[] bannerBytes;
   public static BitmapSprite currentFont;
   public static boolean soundPlaying;
   public static int letterTapState;
   public static int bonusLevel;
   public static boolean saveEnabled;
   public static String recordStoreName;
   public static long lastSaveTime;
   public static int levelCount;
   public static int chances;
   public static int animFrame3;
   public static int bonusLevel2;
   public static int enemyHp;
   public static String[] helpLines;
   public static int enemyMaxHp;
   public static final int[] charActionMap;
   public static String[] highScoreNames;
   public static int[] highScores;
   public static BitmapSprite hudSprite;
   public static BitmapSprite[] fonts;
   public static BitmapSprite menuFrameSprite;
   public static BitmapSprite dialogSprite;
   public static BitmapSprite arrowSheet;
   public static BitmapSprite bubbleSprites;
   public static BitmapSprite bombSprites;
   public static BitmapSprite arrowSprite;
   public static BitmapSprite panelBottom;
   public static BitmapSprite frameSprite;
   public static BitmapSprite cornerSprite;
   public static BitmapSprite backSprite;
   public static BitmapSprite banner;
   public static BitmapSprite buttonHelp;
   public static BitmapSprite buttonStart;
   public static BitmapSprite backgroundSprite;
   public static BitmapSprite arrowLeft;
   public static BitmapSprite arrowUp;
   public static BitmapSprite arrowDown;
   public static BitmapSprite arrowRight;
   public static BitmapSprite buttonBack;
   public static BitmapSprite buttonRetry;
   public static BitmapSprite bannerSprite;
   public static BitmapSprite bannerSprite2;
   public static BitmapSprite bannerSprite3;
   public static BitmapSprite buttonFrameSprite;
   public static BitmapSprite dialSprites;
   public static BitmapSprite barFill;
   public static BitmapSprite buttonNo;
   public static BitmapSprite backgroundLayer;
   public static BitmapSprite backgroundSprites;
   public static BitmapSprite heartSprite;
   public static BitmapSprite borderSprite;
   public static BitmapSprite bgSprite;
   public static BitmapSprite blueSprite;
   public static int spriteCount;
   public static BitmapSprite bannerSprite4;
   public static Image background;
   public static Image splashImage;
   public static Image imgTiles;
   public static final int[] slotColors;
   public static boolean soundOn;
   public static boolean vibraOn;
   public static boolean tutorialOn;
   public static boolean demoMode;
   public static boolean menuDirty;
   public static boolean hudDirty;
   public static int textCol;
   public static int hudX;
   public static int bgColor;
   public static int hudW;
   public static int btnW;
   public static int btnH;
   public static int animationDelay;
   public static int btnSpacingH;
   public static int bgAlpha;
   public static Graphics offscreen;
   public static Image offImage;
   public static int borderAnimTick;
   public static int labelY;
   public static int clearI3;
   public static int clearSlot4;
   public static int clearH3;
   public static int closeRect;
   public static long pauseTime;
   public static int closeX;
   public static int closeY;
   public static int bonusStep;
   public static boolean bossDefeated;
   public static byte[] cellBuffer;
   public static int objectiveTime;
   public static boolean chestOpened;
   public static String levelText;
   public static int[][] spriteSizes;
   public static int[][] spriteOffsets;
   public static boolean animating;
   public static boolean animDone;
   public static int animFrame;
   public static int stepDelay;
   public static int animFrame5;
   public static int animProgress;
   public static int[] barX;
   public static int[] barColors;
   public static int redrawCount;
   public static int colorMain;
   public static int colorBase;
   public static int[] matchedColorCounts;
   public static int[] clearedPerColor;
   public static int[] bestTimes;
   public static int bestA;
   public static int bestScore;
   public static int hudX2;
   public static int selectedStage;
   public static int menuScreen;
   public static boolean blinkVisible;
   public static boolean keyUpHeld;
   public static boolean keyDownHeld;
   public static boolean keyLeftHeld;
   public static boolean keyRightHeld;
   public static boolean keyFireHeld;
   public static int currentScreen3;
   public static byte[] tempBytes;
   public static int bossHealth;
   public static int bossMaxHp;
   public static int stageLevel;
   public static BitmapSprite bannerSprite5;
   public static String infoText2;
   public static int currentStage;
   public static int selectionCycle;
   public static boolean nameEntryActive;
   public static String playerName;
   public static String nameBuffer;
   public static int nameCursor;
   public static char[] alphabet;
   public static int gridLeft;
   public static int gridTop;
   public static int bannerX2;
   public static int bannerY2;
   public static int cellW;
   public static int cellH;
   public static int tutorialKind;
   public static int blinkTimer;
   public static boolean inputBlocked;
   public static int transitionY;
   public static int wedgeRadius;
   public static int[] messageIds;
   public static int wedgeRotation;
   public static int transitionX;
   public static int doorState;
   public static byte[] creditsData;
   public static boolean scrolling;
   public static int scrollY;
   public static int scrollMax;
   public static int scrollSpeed;
   public static int levelLabelCell;
   public static int infoLabelCell;
   public static boolean dropping;
   public static byte objectiveNumber;
   public static byte questionColor;
   public static byte pendingKey;
   public static int boltTicks;
   public static int chargeTime;
   public static boolean charging;
   public static int dropDelay;
   public static byte[] pieceTypes;
   public static byte[] pieceColors;
   public static byte[] pieceRows;
   public static byte[] pieceCols;
   public static int[] pieceX;
   public static int[] pieceY;
   public static boolean[] pieceActive;
   public static int dropCount2;
   public static boolean pieceLanded;
   public static boolean pieceLocked;
   public static int introTick;
   public static int messageIdleTicks;
   public static int minGroupSize;
   public static int shakeFrames;
   public static int backdropOnlyFrames;
   public static int frameIndex3;
   public static int difficulty;
   public static int leftShiftPhase;
   public static int messageTopLine;
   public static int lastTime4;
   public static boolean comboActive;
   public static boolean comboShown;
   public static int bigGroupStreak;
   public static String[] tipTexts;
   public static int comboFrame;
   public static int effectIndex;
   public static int fadeStep;
   public static int menuCount;
   public static boolean confirmShown;
   public static boolean confirmResult;
   public static int menuX;
   public static int menuWidth;
   public static int menuHeight;
   public static int menuScroll;
   public static int menuSelection;
   public static String titleText;
   public static int scoreCount;
   public static String[] rankNames;
   public static int[] rankScores;
   public static int creditsScroll;
   public static int dynGsize;
   public static boolean rankUpdated;
   public static int dynMaxscore;
   public static boolean showRank;
   public static int clipX;
   public static int clipY;
   public static int clipW;
   public static int clipH;
   public static int clipStackTop;
   public static int cameraX;
   public static int statusColor;
   public static int tipId;
   public static int trackCursor;
   public static int hudFlash;
   public static int[] clipStack;
   public static int[] tileOffsetsX;
   public static int[] tileOffsetsY;
   public static int[] tileIndices;
   public static final int[][] wedgeAngles;
   public static int[][] blockShorts;
   public static byte[] resourceBuffer;
   public static int resourceSize;
   public static InputStream resourceStream;
   public static int currentBlock;
   public static int resourceOffset;
   public static final byte[] objectiveTable;
   public static boolean loadingFirst;
   public static int loadProgress;
   public static short unlockedModes;
   public static boolean loadDone;
   public static int loadedPack;
   public static int loadedImage;
   public static int loadStep;
   public static boolean musicLoaded;
   public static boolean musicAllowed;
   public static boolean musicLooping;
   public static boolean soundLoaded;
   public static boolean soundQueued;
   public static boolean vibrating;
   public static boolean backlightOn;
   public static boolean interrupted;
   public static int soundId;
   public static boolean resumePending;
   public static int vibrateTime;
   public static boolean paintEnabled;
   public static int paintX;
   public static int paintY;
   public static int paintW;
   public static int paintH;
   public static int paintColor;
   public static boolean clipEnabled;
   public static boolean transparent;
   public static boolean mirrored;
   public static int drawX;
   public static int drawY;
   public static int drawW;
   public static int drawH;
   public static int drawAnchor;
   public static boolean textWrap;
   public static int textWidth;
   public static int textHeight;
   public static boolean textCentered;
   public static int lineCount;
   public static int lineHeight;
   public static int lineSpacing;
   public static int charSpacing;
   public static int[] lineStarts;
   public static int textX;
   public static int textY;
   public static int textColor;
   public static int fontIndex;
   public static int fontHeight;
   public static boolean textVisible;
   public static boolean textScroll;
   public static int textOffset;
   public static boolean softkeysVisible;
   public static int leftSoftkey;
   public static int rightSoftkey;
   public static int softkeyColor;
   public static boolean softkeysDirty;
   public static int itemX;
   public static int itemY;
   public static int itemW;
   public static int itemH;
   public static int itemSpacing;
   public static int itemCount;
   public static int itemFirst;
   public static int itemLast;
   public static int itemSelected;
   public static int itemScroll;
   public static int itemHeight;
   public static int itemOffset;
   public static int itemMax;
   public static int popupX;
   public static int popupY;
   public static int popupW;
   public static int popupH;
   public static int popupTimer;
   public static int popupType;
   public static int[] hintCodes;
   public static int[] reserveSlots;
   public static boolean popupVisible;
   public static int bonusCharges;
   public static int shakeX;
   public static int shakeY;
   public static boolean shaking;
   public static int shakeTime;
   public static boolean blocked;
   public static boolean warned;
   public static int warnTimer;
   public static int warnX;
   public static int warnY;
   public static boolean warningShown;
   public static int minLimit;
   public static int maxLimit;
   public static int levelMode;
   public static String levelName;
   public static int levelGoal;
   public static int levelTime;
   public static int levelScore;
   public static int levelMoves;
   public static boolean levelStarted;
   public static int[] levelTargets;
   public static boolean levelFailed;
   public static int targetCount;
   public static int targetIndex;
   public static int targetColor;
   public static int movesLeft;
   public static int timeLeft;
   public static int scoreGoal;
   public static int scoreTotal;
   public static int scoreBonus;
   public static int scoreMultiplier;
   public static int[] bestScores;
   public static int bonusRate;
   public static int pushSourceDir;
   public static int weightCount;
   public static int[] weights;
   public static int linesCleared;
   public static int bulletX;
   public static String resultText;
   public static int bulletY;
   public static String scoreText;
   public static boolean resultShown;
   public static byte[] resultBytes;
   public static byte[] scoreBytes;
   public static byte[] timeBytes;
   public static byte[] bonusBytes;
   public static int pushPace;
   public static boolean pushPending;
   public static int queuedPushes;
   public static int bombY;
   public static int fallingBlocks;
   public static boolean bombActive;
   public static int selectionSize;
   public static int lastBox;
   public static int boxTimer;
   public static long bombTime;
   public static int bombRadius;
   public static boolean chainActive;
   public static boolean chainDone;
   public static int chainLength;
   public static int chainScore;
   public static int entityCount;
   public static byte[] entityBytes;
   public static boolean entitiesActive;
   public static boolean entitiesDirty;
   public static boolean entitiesFrozen;
   public static int entityTimer;
   public static int entitySpeed;
   public static int[] blockKindCounts;
   public static int[] rankTimes;
   public static byte selectedEntity;
   public static String[][] pageTexts;
   public static int languageIndex;
   public static byte[] identityCharMap;
   public static int[][] levelLayout;
   public static final int[] helpTextIds;
   public static final int[] spriteIds;
   public static Random rng;
   public static int[] randomPool;
   /**
    * Entries fall from 1000 to 0 over 19 steps and match 1000 × cos(5° × index): index 9 is 707,
    * index 12 is 500. They are integers scaled by 1000, so a product with one of them needs
    * dividing by 1000.
    */
   public static final int[] sinTable;

   static {
      String[] directionNames = {"NONE", "UP", "DOWN", "LEFT", "RIGHT"};
      colorCounts = new int[GameData.colorPalette.length];
      freeKindCounts = new int[8];
      greyPalette = new int[]{0, 0, 0, 0, 8421504, 10526880, 16777215, 15790320, 14737632, 13684944, 12632256,
            11579568, 10526880};
      bonusData = null;
      fadeLevel = 64;
      rowBuffer = new byte[4];
      fadeOut = false;
      int[] keyMaskOrder = {64, 256, 4096, 16384};
      int[] altKeyMaskOrder = {4096, 16384, 64, 256};
      int[] swappedKeyMaskOrder = {64, 16384, 4096, 256};
      messageLines = new String[16];
      drawBackdrop = true;
      fadeIn = false;
      collided = false;
      exploded = false;
      showHud = true;
      showFps = false;
      // A new record is all zeros, so byte 3 is 0 and getRecordCode returns 0 for it until
      // initRecord marks it active.
      currentRecord = newRecord();
      colorBuffer = new byte[4];
      soundIds = new int[]{0, 4, 5, 3, 6};
      levelCompleted = false;
      bossMode = false;
      failed = false;
      gameOver = false;
      gravity = 7;
      lastBit = -1;
      debugDelays = new int[]{0, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32};
      int[] falloffTable = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
      int[] angleSteps = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687,
            545113, 590539, 635965, 681391, 726817};
      letterTapState = -1;
      saveEnabled = true;
      recordStoreName = "SAVEDuty";
      lastSaveTime = -1L;
      levelCount = 0;
      charActionMap = new int[]{-1, -1, 0, 11, 12, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 13, 1, 4, 3, 2, 5,
            9, 8, 7, 6};
      highScoreNames = new String[10];
      highScores = new int[10];
      int[] layoutOffsets = {18, 622};
      int[] layoutSizes = {20, 24};
      fonts = new BitmapSprite[5];
      int[] slotMapping = {-1, 4, 0, -1};
      slotColors = new int[]{1245185, 1245186, 1310720, 1310721, 1310722, 1310723, 1376256, 1376257};
      soundOn = true;
      vibraOn = true;
      tutorialOn = true;
      btnW = 96;
      btnH = 80;
      animationDelay = 96;
      btnSpacingH = 80;
      offscreen = null;
      offImage = null;
      cellBuffer = new byte[4];
      spriteSizes = new int[][]{{42, 50}, {47, 39}, {43, 42}, {50, 51}, {53, 34}, {47, 48}, {56, 40}, {46, 46}};
      spriteOffsets = new int[][]{{-116, -91}, {-71, -43}, {-108, 4}, {-37, 3}, {16, 41}, {5, -72}, {52, -2},
            {72, -52}};
      blinkVisible = true;
      keyUpHeld = false;
      keyDownHeld = false;
      keyLeftHeld = false;
      keyRightHeld = false;
      keyFireHeld = false;
      tempBytes = new byte[4];
      playerName = "";
      nameBuffer = "";
      alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
            's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '.'};
      gridLeft = 15;
      gridTop = 128;
      bannerX2 = 375;
      bannerY2 = 278;
      tutorialKind = -1;
      inputBlocked = false;
      dropping = false;
      pieceTypes = new byte[8];
      pieceColors = new byte[8];
      pieceRows = new byte[8];
      pieceCols = new byte[8];
      pieceX = new int[8];
      pieceY = new int[8];
      pieceActive = new boolean[8];
      pieceLocked = false;
      minGroupSize = 3;
      difficulty = 1;
      leftShiftPhase = 16;
      selectedItem = -1;
      confirmShown = false;
      confirmResult = false;
      rankNames = new String[5];
      rankScores = new int[5];
      rankUpdated = false;
      tipId = -1;
      wedgeAngles = new int[][]{{0, 100, 260, 20, 150, 180, 80, 290}, {20, 200, 70, 250, 110, 290, 160, 340},
            {20, 200, 70, 250, 110, 290, 160, 340}, {20, 70, 110, 160, 200, 250, 290, 340}};
      // Allocated once at class load with a fixed size.
      resourceBuffer = new byte[55591];
      currentBlock = -1;
      objectiveTable = new byte[]{8, 7, 6, 5, 4, 3, 2, 1};
      loadingFirst = true;
      loadedPack = -1;
      loadedImage = -1;
      musicAllowed = true;
      paintEnabled = true;
      textVisible = true;
      itemHeight = 16;
      hintCodes = new int[3];
      reserveSlots = new int[3];
      targetIndex = -1;
      // One weight per palette colour, six in all. Equal weights make every index equally likely
      // in pickWeightedIndex. getRecordCode uses weights.length, so resizing this array shifts
      // every code it returns.
      weights = new int[]{10, 10, 10, 10, 10, 10};
      resultBytes = new byte[4];
      scoreBytes = new byte[4];
      timeBytes = new byte[4];
      bonusBytes = new byte[4];
      bombActive = false;
      lastBox = -1;
      chainActive = false;
      chainDone = false;
      entityBytes = new byte[4];
      blockKindCounts = new int[8];
      // Per-kind counts of the free blocks, and per-colour counts of the matched ones, that each
      // board step gathers.
      matchedColorCounts = new int[weights.length];
      // 128 sprite records of 9 shorts each (addSprite).
      spriteData = new short[1152];
      // The 8-entry objective stack that level scripts fill.
      goalGroupCounts = new byte[8];
      goalMinSizes = new byte[8];
      goalColors = new byte[8];
      goalColors2 = new byte[8];
      goalDelays = new int[8];
      goalTimes = new int[8];
      goalsReached = new boolean[8];
      // The message FIFO (enqueueMessage/dequeueMessage).
      queuedMessages = new String[32];
      queuedIcons = new int[32];
      // Best time and best score per difficulty, saved in record 2.
      bestTimes = new int[3];
      bestScores = new int[3];
      // 4-byte animation state of the slot map (state 17).
      menuBuffer = new byte[4];
      // The debug switches start on: the board is painted and stepped.
      paintBackground = true;
      updateBoard = true;
      paintBoard = true;
      rankTimes = new int[10];
      selectedEntity = -1;
      // The ten string blocks that loadStrings fills.
      stringBlocks = new String[10][];
      // The clip rectangles pushClip saves, four ints each.
      clipStack = new int[16];
      // The animation state of the bolt's bubble.
      initBubbleAnim();
      languageIndex = -1;
      identityCharMap = identityTable();
      levelLayout = null;
      helpTextIds = new int[]{2490385, 2490386, 2490387, 2490388, 2490389, 2490390, 2490391, 2555904, 2490368,
            2490369, 2490370, 2490371, 2490372, 2555905, 2555906, 2555907, 2555908, 2555909, 2555910, 2555911,
            2555912, 2555913, 2555914, 2555915, 2555916, 2555917, 2555918, 2555919, 2555920, 2555921, 2555922,
            2555923, 2490373, 2490374, 2490375, 2490376, 2490377, 2490378, 2490379, 2490380, 2490381, 2490382,
            2490383, 2490384};
      spriteIds = new int[]{262144, 262145, 262146, 262147, 262148, 262149, 262150, 262151, 262153, 262156, 262152,
            262154, 262155, 262159, 262163, 262165, 262160, 262162, 262170, 262166, 262168, 262157, 262164, 262169,
            262167, 262171, 262171, 262171, 262171, 262171, 262158, 262161, 262173, 262175, 262177, 262179, 262181,
            262183, 262185, 262187, 262189, 262191, 262193, 262195};
      rng = new Random();
      randomPool = new int[32];
      // The state stack of pushState/popState/resetStack; stateIdStackTop -1 means it is empty.
      stateIdStack = new int[10];
      stateIdStackTop = -1;
      sinTable = new int[]{1000, 996, 984, 965, 939, 906, 866, 819, 766, 707, 642, 573, 500, 422, 342, 258, 173, 87,
            0};
   }

   // A fresh 25-byte record.
   private static byte[] newRecord() {
      // The methods below use byte 3 as the active flag, byte 4 as the index (-1 for none), byte 5
      // as the kind and byte 15 as the side. Every byte starts at zero.
      return new byte[25];
   }

   // Picks an index below colorLimit with a chance proportional to its entry in weights.
   private static int pickWeightedIndex() {
      int total = 0;
      // Only the first colorLimit weights count, capped at the array length so a larger
      // colorLimit cannot read past the end. If colorLimit is zero or negative nothing is
      // summed, and the method returns count - 1, a negative index.
      int count = Math.min(colorLimit, weights.length);
      for (int idx = 0; idx < count; idx++) {
         total += weights[idx];
      }
      int roll = randomRange(0, total);
      int sum = 0;
      for (int idx = 0; idx < count; idx++) {
         // The first index whose running sum exceeds roll wins. With six weights of 10 the total
         // is 60; a roll of 25 passes the sums 10 and 20 and stops at 30, giving index 2. For a
         // roll that is not negative, a weight of 0 can never be chosen, because it leaves the sum
         // unchanged.
         if ((sum += weights[idx]) > roll) {
            return idx;
         }
      }
      // Reached only when no running sum exceeds roll, for example when roll equals total. The
      // last counted index then takes it.
      return count - 1;
   }

   private static void clearRecord(byte[] record) {
      // Resets every byte except 0, 1, 2 and 10, which keep their values. Index byte 4 becomes 0,
      // not -1. A later setRecordKind with kind 0 or 1 therefore keeps index 0 rather than picking
      // a random one.
      record[3] = 0;
      record[6] = 0;
      record[7] = 0;
      record[8] = 0;
      record[9] = 0;
      record[11] = 0;
      record[12] = 0;
      record[13] = 0;
      record[5] = 0;
      record[14] = 0;
      record[15] = 0;
      record[4] = 0;
      record[19] = 0;
      // Bytes 16 and 17 reset to 1, not 0. setRecordKind also writes 1 into byte 17.
      record[17] = 1;
      record[16] = 1;
      record[18] = 0;
      record[20] = 0;
      record[21] = 0;
      record[22] = 0;
      record[23] = 0;
      record[24] = 0;
   }

   private static void initRecord(byte[] record) {
      clearRecord(record);
      // 1 is the only value of byte 3 that getRecordCode treats as active.
      record[3] = 1;
      // Written after clearRecord, so it replaces the cleared index 0. A -1 from an empty weight
      // list is stored as -1.
      record[4] = (byte) pickWeightedIndex();
      // The block takes the current push direction as its side.
      record[15] = (byte) gravityDir;
   }

   // Kinds 0 and 1 keep their index, picking a random one if unset; other kinds have none.
   private static void setRecordKind(byte[] record, int kind) {
      // The kind is narrowed to a byte before the checks below. Kind 256 therefore behaves as kind
      // 0, and 257 as kind 1.
      record[5] = (byte) kind;
      if (record[5] == 0) {
         // An index already set is kept, including the 0 left by clearRecord. Only -1 draws a new
         // one with randomRange(0, colorLimit).
         if (record[4] == -1) {
            record[4] = (byte) randomRange(0, colorLimit);
         }
      } else if (record[5] == 1) {
         if (record[4] == -1) {
            record[4] = (byte) randomRange(0, colorLimit);
         }
      } else {
         // Kinds other than 0 and 1 carry no index, and getRecordCode ignores byte 4 for them.
         record[4] = -1;
      }
      // Set to 1 on every kind change, whichever branch ran.
      record[17] = 1;
   }

   // 0 for an inactive record, otherwise a code built from its kind and index.
   private static int getRecordCode(byte[] record) {
      if (record[3] != 1) {
         return 0;
      }
      if (record[5] == 0) {
         // Kind 0 codes run 1..weights.length, i.e. 1..6 for index 0..5.
         return record[4] + 1;
      }
      if (record[5] == 1) {
         // Kind 1 codes follow on: with six weights, index 2 gives 6 + 2 + 1 = 9, and the range is
         // 7..12.
         return weights.length + record[4] + 1;
      }
      // Other kinds come after both ranges: kind 2 gives 13, kind 3 gives 14. Codes stay distinct
      // only while the index for kinds 0 and 1 stays below weights.length.
      return weights.length * 2 + record[5] - 2 + 1;
   }
    public static boolean shakeEffects = false;
    public static boolean backgroundEnabled = true;
    public static final int[] specialTileFrames = {0, 0, 6, 7, 8, 9, 10, 11};
    public static boolean instantMoves;
    public static int flashTimer;
    public static int animationTick;
    // Directions each joined shape connects to, indexed by shape
    public static final int[][] joinDirections = {{0}, {2, 3, 4}, {1, 3, 4}, {4, 1, 2}, {3, 1, 2}, {4, 2}, {3, 2}, {4, 1}, {3, 1},
            {1, 2, 3, 4}};
    public static byte updateAll;
    public static boolean gravityEnabled = true;
    public static final int[] colorPalettes = {0, 1, 2, 3, 4, 5, 6};
    public static int groupLeft;
    public static int groupTop;
    public static int groupRight;
    public static int groupBottom;
    public static Graphics bufferGraphics;
    public static int modeIndex;
    public static String text;
    public static String[] textLines;
    // Directions: 1 up, 2 down, 3 left, 4 right
    public static final int[] DIRECTION_DX = {0, 0, 0, -1, 1};
    public static final int[] DIRECTION_DY = {0, -1, 1, 0, 0};
    public static final int[] OPPOSITE_DIRECTION = {0, 2, 1, 4, 3};
    // Board cells, indexed x + y * 10
    public static byte[][] cells;
    public static byte[] columnFlags;
    public static byte[] columnOffsetsY;
    public static byte[] rowOffsetsX;
    public static byte[][] landingRows;
    public static int gravityDirection;
    public static int movedCount;
    public static int fallingCount;
    public static int freeBlockCount;
    public static int stepCount;
    public static int[] matchedPerColor;
    public static int matchedCount;
    public static int maxMatchSize;
    public static int nearestGravityDistance;
    public static int nearestOppositeDistance;
    public static int[] typeCounts;
    public static int[] freeTypeCounts;
    public static int specialCount;
    public static boolean triggerPending;
    public static byte updateTick;
    public static boolean showPlaceholders;
    public static long timeMillis;
    public static BitmapSprite blockSprite;
    public static BitmapSprite specialSprite;
    public static BitmapSprite animatedSprite;
    public static BitmapSprite glowSprite;
    public static BitmapSprite highlightSprite;
    public static boolean transparentCells;
    public static boolean trackLanding;
    public static int chargeCount;
    public static boolean chargeEnabled;
    public static int[] colorSet;

    /**
     * Resets a cell to a type code: zero or less empties it. Otherwise the code minus one picks,
     * in order, a plain block of each colour, then a type-1 block of each colour, then colourless
     * special types starting at 2 and capped at 7. With six colours, code 13 gives type 2 and code
     * 20 gives type 7.
     */
    private static void setBlockType(byte[] cell, int type) {
        cell[17] = 1;
        if (type <= 0) {
            cell[3] = 0;
            return;
        }
        initRecord(cell);
        type--;
        if (type < weights.length) {
            cell[4] = (byte) type;
            cell[5] = 0;
        } else if (type < weights.length * 2) {
            cell[4] = (byte) (type - weights.length);
            cell[5] = 1;
        } else {
            cell[4] = -1;
            cell[5] = (byte) Math.min(type - weights.length * 2 + 2, 7);
        }
    }

    private static void copyBlock(byte[] from, byte[] to) {
        to[3] = from[3];
        to[4] = from[4];
        to[6] = from[6];
        to[7] = from[7];
        to[8] = from[8];
        to[9] = from[9];
        to[11] = from[11];
        to[12] = from[12];
        to[13] = from[13];
        to[5] = from[5];
        to[14] = from[14];
        to[15] = from[15];
        to[19] = from[19];
        to[18] = from[18];
        to[22] = from[22];
        to[23] = from[23];
        to[24] = from[24];
        // The position bytes 0 and 1 stay with each slot, so only the block's contents move. Both
        // slots are flagged for redraw.
        to[17] = 1;
        from[17] = 1;
    }

    /**
     * Removes the second block and keeps the first one active. A run longer than one cell is cut
     * back to one when the crushed cell held a block.
     */
    private static void crushBlock(byte[] attacker, byte[] target) {
        if (target[3] == 1 && attacker[14] > 1) {
            attacker[14] = 1;
        }
        updateUnit(target, true, false, false);
        attacker[16] = 1;
    }

    private static boolean contains(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to grow the group rectangle by one row or column in the given direction. Every cell
     * along the new edge must pass, and the bounds change only when all of them do, so a failed
     * try leaves the rectangle untouched.
     */
    private static boolean extendGroup(byte[] origin, int direction, boolean followLinks, boolean matchNeighbours) {
        if (direction == 0) {
            return true;
        }
        int x = 0;
        int y = 0;
        switch (direction) {
            case 1:
                x = groupLeft;
                y = groupTop - 1;
                break;
            case 2:
                x = groupLeft;
                y = groupBottom + 1;
                break;
            case 3:
                x = groupLeft - 1;
                y = groupTop;
                break;
            case 4:
                x = groupRight + 1;
                y = groupTop;
                break;
            default:
                break;
        }
        // Each cell on the new edge must link back towards the group, which is the opposite of the
        // growth direction.
        int opposite = OPPOSITE_DIRECTION[direction];
        boolean scanning = true;
        while (scanning) {
            byte[] cell = cells[x + y * 10];
            if (!canJoin(origin, cell)) {
                return false;
            }
            boolean joinable = false;
            if (followLinks && contains(joinDirections[cell[18]], opposite)) {
                joinable = true;
            } else if (matchNeighbours) {
                byte neighbourShape = getCell(cell[0] + DIRECTION_DX[opposite], cell[1] + DIRECTION_DY[opposite])[18];
                if (neighbourShape != 0) {
                    joinable = cell[18] == 0 || cell[18] == mirroredShapes[direction][neighbourShape];
                }
            } else {
                joinable = cell[18] == 0;
            }
            if (!joinable) {
                return false;
            }
            switch (direction) {
                case 1:
                case 2:
                    x++;
                    if (x > groupRight) {
                        scanning = false;
                    }
                    break;
                case 3:
                case 4:
                    y++;
                    if (y > groupBottom) {
                        scanning = false;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (direction) {
            case 1:
                groupTop--;
                break;
            case 2:
                groupBottom++;
                break;
            case 3:
                groupLeft--;
                break;
            case 4:
                groupRight++;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts from a one-cell rectangle and keeps extending along each direction the cell's shape
     * links, for as long as the last cell reached still links onward.
     */
    private static void findGroup(byte[] cell) {
        groupLeft = cell[0];
        groupTop = cell[1];
        groupRight = cell[0];
        groupBottom = cell[1];
        if (cell[18] != 0) {
            int[] directions = joinDirections[cell[18]];
            for (int i = 0; i < directions.length; i++) {
                int direction = directions[i];
                byte[] current = cell;
                while (contains(joinDirections[current[18]], direction) && extendGroup(cell, direction, true, false)) {
                    current = getCell(current[0] + DIRECTION_DX[direction], current[1] + DIRECTION_DY[direction]);
                }
            }
        }
    }

    /**
     * Gives every cell of the current group the shape of its place in the rectangle: corners,
     * edges or interior, matching joinDirections. Groups only one row or one column thick are left
     * as they are.
     */
    private static void updateGroupShapes() {
        for (int y = groupTop; y <= groupBottom; y++) {
            for (int x = groupLeft; x <= groupRight; x++) {
                if (groupLeft != groupRight && groupTop != groupBottom) {
                    byte[] cell = cells[x + y * 10];
                    int shape = x == groupLeft ? y == groupTop ? 5 : y == groupBottom ? 7 : 3
                            : x == groupRight ? y == groupTop ? 6 : y == groupBottom ? 8 : 4 : y == groupTop ? 1 : y == groupBottom ? 2 : 9;
                    if (cell[18] != shape) {
                        cell[17] = 1;
                        cell[18] = (byte) shape;
                    }
                }
            }
        }
    }

    /**
     * Only resting, unlocked plain blocks of the origin's colour that have no fall run can join a
     * group.
     */
    private static boolean canJoin(byte[] origin, byte[] other) {
        if (other != null && other[3] == 1 && other[4] == origin[4] && other[5] == 0 && other[8] == 0 && other[14] == 0 && other[2] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Advances one block for one tick. A move takes two calls per cell: the offset grows by 127,
     * and the second step overflows the byte, which flips its sign and signals the crossing.
     */
    private static void updateBlock(byte[] cell) {
        boolean blocked = false;
        boolean stopped = false;
        boolean crossed = false;
        boolean swapped = false;
        boolean locked = cell[2] != 0;
        boolean dying = false;
        byte startX = cell[0];
        byte startY = cell[1];
        if (cell[3] == 1) {
            if (cell[19] != 0) {
                dying = true;
                cell[19]++;
                if (cell[19] >= 4) {
                    killUnit(cell);
                }
            }
            if (cell[11] != 0) {
                cell[17] = 1;
            }
            if (cell[22] != 0) {
                // The timers are read unsigned, so values above 127 still count down to zero.
                cell[22] = (byte) ((cell[22] & 0xff) - 1);
            }
            if (cell[23] != 0) {
                cell[23] = (byte) ((cell[23] & 0xff) - 1);
            }
            if (cell[24] != 0 && triggerPending) {
                cell[24] = 0;
                if (isTriggerCell(cell[0], cell[1])) {
                    triggerBonus();
                }
            }
        }
        boolean rowShifting = (rowFlags[cell[1]] & 8) != 0;
        boolean columnShifting = (colFlags[cell[0]] & 8) != 0;
        byte lastDirection = cell[8];
        // Only active blocks, or all blocks while stepAllTicks is set or the row or column shifts,
        // take a movement step.
        if (cell[3] == 1 && (cell[16] != 0 || stepAllTicks != 0 || rowShifting || columnShifting)) {
            activeCount++;
            cell[16] = 1;
            byte oldOffsetX = cell[6];
            byte oldOffsetY = cell[7];
            // A block at rest takes its own preferred direction again when gravity is on.
            if (cell[8] == 0) {
                cell[6] = 0;
                cell[7] = 0;
                if (gravityEnabled) {
                    cell[8] = cell[15];
                }
            } else if (cell[8] == gravityDir) {
                fallingBlocks++;
            }
            int dx = DIRECTION_DX[cell[8]];
            int dy = DIRECTION_DY[cell[8]];
            int targetX = cell[0] + dx;
            int targetY = cell[1] + dy;
            lastDirection = cell[8];
            byte[] target = getCell(targetX, targetY);
            boolean moving = false;
            // Moving back against the current offset
            boolean reversed = !snapMoves && (oldOffsetX * dx < 0 || oldOffsetY * dy < 0);
            if (cell[8] != 0 && target != cell) {
                if (reversed) {
                    moving = true;
                } else if (targetX != 0 && targetY != 0 && targetX != 9 && targetY != 14) {
                    if (target != null) {
                        byte targetState = target[3];
                        if (targetState == 0) {
                            moving = true;
                            clearRecord(target);
                            // The empty target is reserved as a placeholder carrying the same
                            // direction, so other blocks treat it as taken until the move
                            // finishes.
                            target[3] = 2;
                            target[8] = cell[8];
                            target[15] = cell[15];
                        } else if (targetState == 1 || targetState == 2) {
                            if (target[8] == cell[8]) {
                                if (targetState == 1) {
                                    // A block ahead moving the same way is updated first, at most
                                    // once per tick thanks to the stamp, so a chain moves
                                    // together. The target is fetched again because that update
                                    // can change what the slot holds.
                                    if (target[13] != tickStamp) {
                                        target[13] = tickStamp;
                                        if (target[3] != 0) {
                                            updateBlock(target);
                                        }
                                    }
                                    target = getCell(targetX, targetY);
                                }
                                moving = true;
                            } else if (target[8] == OPPOSITE_DIRECTION[cell[8]]) {
                                // Two blocks heading at each other may both keep moving only while
                                // they have not yet passed each other's offset.
                                if (!snapMoves && (cell[6] * dx < target[6] * dx || dx == 0)
                                        && (cell[7] * dy < target[7] * dy || dy == 0)) {
                                    moving = true;
                                } else {
                                    blocked = true;
                                    if (canCrush(target, cell)) {
                                        crushBlock(target, cell);
                                        if (cell[3] != 1) {
                                            return;
                                        }
                                    }
                                }
                            } else {
                                blocked = true;
                            }
                        }
                    }
                } else {
                    moving = false;
                    blocked = true;
                    handleMatch(cell);
                }
            }
            if (blocked && target != null && canCrush(cell, target) && target[2] == 0) {
                crushBlock(cell, target);
                updateUnit(target, true, false, false);
                moving = true;
                blocked = false;
            }
            if (!moving && blocked && target != null && cell[3] != 0 && target[3] != 0) {
                handleSwap(cell, target);
            }
            // A block blocked halfway into a move turns around to return to the centre of its own
            // cell.
            if (!moving && !reversed && blocked && cell[8] != 0 && (cell[6] != 0 || cell[7] != 0) && cell[3] == 1
                    && target[3] == 1) {
                cell[8] = (byte) OPPOSITE_DIRECTION[cell[8]];
                moving = true;
                dx = DIRECTION_DX[cell[8]];
                dy = DIRECTION_DY[cell[8]];
                target = getCell(cell[0] + dx, cell[1] + dy);
            }
            if (moving) {
                movedCount++;
                if (snapMoves) {
                    crossed = true;
                } else {
                    // A byte holds 127 at most, so 127 + 127 wraps to -2. Crossing is detected by
                    // the sign change against the old offset.
                    cell[6] += 127 * dx;
                    cell[7] += 127 * dy;
                    crossed = cell[7] * oldOffsetY < 0 || cell[6] * oldOffsetX < 0;
                }
                // Counts the cells fallen in a run; a run only grows when a move in the gravity
                // direction starts from rest.
                if (oldOffsetX == 0 && oldOffsetY == 0 && cell[8] != 0 && cell[8] == gravityDir) {
                    cell[14]++;
                }
                if (crossed && target != null) {
                    if (target[3] == 1) {
                        // The slot ahead filled up, so the block stays at its previous offset.
                        cell[6] = oldOffsetX;
                        cell[7] = oldOffsetY;
                    } else if (reversed) {
                        cell[6] = 0;
                        cell[7] = 0;
                    } else {
                        target[3] = 0;
                        onCursorMove(cell, cell[8]);
                        swapUnits(cell, target);
                        swapped = true;
                    }
                }
                if (snapMoves) {
                    stopped = true;
                    cell[8] = 0;
                    cell[6] = 0;
                    cell[7] = 0;
                } else if (Math.abs(cell[7]) < 127 && Math.abs(cell[6]) < 127) {
                    cell[8] = 0;
                    stopped = true;
                    cell[6] = 0;
                    cell[7] = 0;
                }
            } else {
                // A downward run of two or more cells that stops spawns a landing effect at the
                // cell centre.
                if (cell[14] >= 2 && cell[8] == 2) {
                    int effectY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
                    addSprite(5, cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX + 10, effectY);
                }
                cell[14] = 0;
                cell[6] = 0;
                cell[7] = 0;
                cell[8] = 0;
            }
            if (!moving) {
                // A resting block stays active for as many ticks as this counter holds before it
                // stops being updated.
                if (cell[16] > 0) {
                    cell[16]--;
                }
            } else {
                flagUnitTile(cell);
            }
            if (stopped && lastDirection == cell[15] && chargeCount > 0 && chargeEnabled) {
                cell[24] = 1;
            }
        } else if (cell[3] == 2) {
            int back = OPPOSITE_DIRECTION[cell[8]];
            int backX = DIRECTION_DX[back];
            int backY = DIRECTION_DY[back];
            byte[] source;
            // A placeholder lasts only while the block behind it is still a block moving in the
            // same direction.
            if ((source = getCell(cell[0] + backX, cell[1] + backY)) == null || source[3] != 1 || source[8] != cell[8]) {
                updateUnit(cell, false, false, true);
            }
        }
        cell[11] = 0;
        if (!locked && cell[3] == 1 && cell[19] == 0) {
            freeBlockCount++;
        }
        byte[] behind;
        if (bothSidesPush && (cell[15] == 1 || cell[15] == 2)
                && (behind = getCell(cell[0] + DIRECTION_DX[OPPOSITE_DIRECTION[cell[15]]], cell[1] + DIRECTION_DY[OPPOSITE_DIRECTION[cell[15]]])) != null
                && (behind[3] == 0 || behind[15] == OPPOSITE_DIRECTION[cell[15]])) {
            columnHeights[cell[15] - 1][cell[0]] = cell[1];
        }
        boolean onColumnEdge = cell[0] == 0 || cell[0] == 9;
        boolean onRowEdge = cell[1] == 0 || cell[1] == 14;
        // Border positions never clear the row and column flags.
        if (cell[3] != 0) {
            if (!onRowEdge) {
                colFlags[cell[0]] &= ~1;
            }
            if (!onColumnEdge) {
                rowFlags[cell[1]] &= ~1;
            }
        }
        if (cell[3] == 1 && (stopped || crossed || swapped || cell[8] != 0 || dying)) {
            if (!onRowEdge) {
                colFlags[cell[0]] &= ~2;
            }
            if (!onColumnEdge) {
                rowFlags[cell[1]] &= ~2;
            }
        }
        int matched = matchSize(cell[0], cell[1]);
        if (cell[3] == 1) {
            if (cell[2] == 0) {
                // Matches count only once the block is blocked or no longer active, so blocks
                // still moving are not scored.
                if (matched > 0 && (blocked || cell[16] == 0)) {
                    if (cell[4] >= 0) {
                        matchedColorCounts[cell[4]]++;
                    }
                    matchedCount++;
                    maxMatchSize = Math.max(maxMatchSize, matched);
                }
                // Distances to the edge are gathered only for blocks not in a fall run, or whose
                // last move was not in their own direction.
                if (cell[14] == 0 || lastDirection != cell[15]) {
                    if (cell[15] == gravityDir) {
                        int distance;
                        if ((distance = getEdgeOffset(cell[0], cell[1], gravityDir)) != -1) {
                            frontGap = Math.min(frontGap, distance);
                        }
                    } else {
                        int distance;
                        if (cell[15] == OPPOSITE_DIRECTION[gravityDir]
                                && (distance = getEdgeOffset(cell[0], cell[1], OPPOSITE_DIRECTION[gravityDir])) != -1) {
                            backGap = Math.min(backGap, distance);
                        }
                    }
                }
            }
            blockKindCounts[cell[5]]++;
            if (cell[2] == 0) {
                freeKindCounts[cell[5]]++;
            }
            if (cell[5] != 0) {
                specialCount++;
            }
        }
        if (cell[6] != 0 || cell[7] != 0 || stopped) {
            cell[16] = 1;
            cell[17] = 1;
            // The slot where the block started is also redrawn, because the block may have left it
            // this tick.
            cells[startX + startY * 10][17] = 1;
        }
    }

    /**
     * Size of the linked rectangle the block at (x, y) belongs to, or 0 when there is no active
     * block there or it has no link shape.
     */
    private static int matchSize(int x, int y) {
        byte[] cell = getCell(x, y);
        if (cell == null || cell[3] != 1 || cell[18] == 0) {
            return 0;
        }
        findGroup(cell);
        return (groupRight - groupLeft + 1) * (groupBottom - groupTop + 1);
    }

    // A charged block fires only when it lands inside the playfield as part of a linked rectangle.
    private static boolean isTriggerCell(int x, int y) {
        return x >= 1 && x <= 8 && y >= 1 && y <= 13 && matchSize(x, y) > 0;
    }

    // Uses up one charge and queues a bonus, which the game update spawns once the board is idle.
    private static void triggerBonus() {
        chargeCount--;
        bonusPending = true;
    }

    /**
     * Only type 7 against a plain block has any crushing power. A run of three or more crushes
     * outright. A run of two crushes only a placeholder or a block moving head-on.
     */
    private static boolean canCrush(byte[] attacker, byte[] target) {
        if (target != null && attacker[3] == 1) {
            int power = 0;
            if (attacker[5] == 7 && target[5] == 0) {
                power = 3;
            }
            if (power > 0) {
                if (attacker[14] >= 3) {
                    return true;
                }
                if (target[3] != 2 && target[8] != OPPOSITE_DIRECTION[attacker[8]]) {
                    return false;
                }
                if (attacker[14] >= 2) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private static void drawBlock(byte[] cell, Graphics graphics, int layer) {
        // Offsets count 256 units per 20-pixel cell: an offset of 127 gives 127 * 20 >> 8 = 9
        // pixels.
        int x = cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX;
        int y = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY;
        drawBlockAt(cell, graphics, layer, x, y);
        if (layer == 0) {
            // Blocks on a shifting row or column wrap around the board
            if (rowShift[cell[1]] != 0) {
                // 160 is eight cells and 260 is thirteen, the inner width and height of the board.
                // The copy shows the part of the block that wraps past the far side.
                if (cell[0] == 8) {
                    drawBlockAt(cell, graphics, layer, x - 160, y);
                }
                if (cell[0] == 1) {
                    drawBlockAt(cell, graphics, layer, x + 160, y);
                }
            }
            if (colShift[cell[0]] != 0) {
                if (cell[1] == 13) {
                    drawBlockAt(cell, graphics, layer, x, y - 260);
                }
                if (cell[1] == 1) {
                    drawBlockAt(cell, graphics, layer, x, y + 260);
                }
            }
        }
        if (cell[3] == 1 && cell[19] == 0) {
            int centerX = cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX + 10;
            int centerY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
            if (cell[22] != 0) {
                int frame = (cell[22] & 0xff) % buttonNo.getAnimFrameCount(2);
                buttonNo.drawPart(graphics, 2, frame, centerX, centerY, 0);
            }
            if (cell[23] != 0) {
                BitmapSprite spark = buttonHelp;
                spark.setPalette(2);
                // Frame 0 is skipped; the timer cycles through frames 1 to the last.
                spark.drawPart(graphics, 0, (cell[23] & 0xff) % (spark.getAnimFrameCount(0) - 1) + 1, centerX - 2, centerY, 0);
            }
        }
    }

    private static void drawBlockAt(byte[] cell, Graphics graphics, int layer, int x, int y) {
        boolean clearBackground = (cell[3] == 0 || cell[3] == 1) && !transparentCells;
        boolean special = cell[5] != 0;
        BitmapSprite blocks = backgroundSprite;
        BitmapSprite highlight = buttonFrameSprite;
        if (layer == 0) {
            int drawX = x;
            int drawY = y;
            if (clearBackground) {
                // Only empty cells and dying blocks show the background. It is clipped to the
                // 20-pixel cell and drawn from a fixed position, so the pieces line up across
                // cells.
                if (arrowUp != null && backgroundEnabled && (cell[3] != 1 || cell[19] > 0)) {
                    pushClip(graphics);
                    graphics.clipRect(drawX, drawY, 20, 20);
                    arrowUp.drawCell(graphics, 0, 258, 60, 0);
                    popClip(graphics);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, 20, 20);
                }
            }
            if (cell[11] != 0 && shakeEffects) {
                drawX += randomRange(-1, 2);
                drawY += randomRange(-1, 2);
            }
            // Placeholders are drawn as a white cross only while showPlaceholders is set.
            if (cell[3] == 2) {
                if (showPlaceholders) {
                    int left = drawX;
                    int top = drawY;
                    int right = drawX + 20 - 1;
                    int bottom = drawY + 20 - 1;
                    graphics.setColor(16777215);
                    graphics.drawLine(left, top, right, bottom);
                    graphics.drawLine(left, bottom, right, top);
                }
            } else if (cell[3] == 1) {
                if (special) {
                    if (cell[19] == 0) {
                        if (cell[5] == 4) {
                            int frameCount = bombSprites.getAnimFrameCount(0);
                            bombSprites.drawPart(graphics, 0, animFrame3 % frameCount, drawX, drawY, 0);
                        } else {
                            int tile = specialTileFrames[cell[5]];
                            // Type-1 blocks pick their tile by colour palette on top of the base
                            // tile.
                            if (cell[5] == 1) {
                                tile += colorPalettes[cell[4]];
                            }
                            buttonStart.setPalette(0);
                            buttonStart.drawCellAt(graphics, tile, drawX, drawY, 0);
                        }
                    }
                } else if (cell[19] == 0 || cell[19] <= 3 && cell[4] >= 0) {
                    int palette = colorPalettes[cell[4]];
                    // The last palette is the flash colour, used for the first two steps of
                    // destruction and while flashFrames is above 0.
                    if (flashFrames > 0 || cell[19] > 0 && cell[19] <= 2) {
                        palette = blocks.setCount - 1;
                    }
                    blocks.setPalette(palette);
                    blocks.drawCell(graphics, cell[18], drawX, drawY, 0);
                }
            }
        }
        if (cell[3] == 1 && layer == 1) {
            if (cell[11] != 0 && cell[19] == 0) {
                highlight.drawCell(graphics, cell[18], x, y, 0);
            }
            int effectFrame;
            // The effect byte holds the frame plus one, and zero means no effect. Each draw moves
            // it on by one frame until the animation runs out.
            if ((effectFrame = (cell[12] & 0xff) - 1) != -1) {
                BitmapSprite effects = buttonBack;
                if (effectFrame < effects.getAnimFrameCount(0)) {
                    effects.drawPart(graphics, 0, effectFrame, x + 10, y + 10, 0);
                    cell[12] = (byte) (effectFrame + 2);
                } else {
                    cell[12] = 0;
                }
            }
        }
    }
    public static int pendingState;
    public static int pendingParam;
    public static byte inputSubMode;
    public static boolean musicOn = true;
    public static boolean groupGrowthEnabled = true;
    public static final int[] slotOrder = {0, 1, 2, 3, 4, 5, 6};
    public static int creditsScrollSpeed = 1;
    public static String[] creditsLines;
    public static int[][] cellGroups;
    public static byte[][] undoSnapshots;
    public static byte[] rowShift;
    public static byte[][] columnHeights;
    public static boolean columnShiftEnabled;
    public static boolean rowShiftEnabled;
    public static int shiftDirection;
    public static byte[] floodQueue;
    public static int removedCount;
    public static int frontGap;
    public static int actionTimer;
    public static int rowCount;
    public static boolean justSettled;
    public static boolean changed;
    public static boolean autoMove;
    public static boolean autoMode;
    public static int lastTrophyIndex;
    public static long lastTickTime;
    public static int offsetX;
    public static int offsetY;
    public static boolean backFromCredits;
    public static int menuIndex;
    public static int stateDepth;
    public static byte[] imageBytes;
    public static int gameMode;
    public static int powerTicks;
    public static boolean powerEnabled;
    public static int volume;

    /**
     * Processes one cell whose state byte [3] is 1 and chains to cells it reaches. Byte [19] is
     * the "already processed" mark, so the main body runs at most once per cell until something
     * clears it again; any other nonzero state is just reset to 0.
     */
    private static void updateUnit(byte[] unit, boolean updateTurnState, boolean isCursor, boolean isAnimation) {
        if (unit[3] == 1) {
            if (unit[19] == 0) {
                if (isAnimation) {
                    onColorCleared(unit[4]);
                }
                // Set before any chaining below, so a recursive call that comes back to this cell
                // skips the body instead of looping forever.
                unit[19] = 1;
                unit[17] = 1;

                // Orders are carried out only when the caller asks for it and auto mode is off;
                // applyUnitOrder itself passes false for its own cell, so that cell's order is not
                // re-entered.
                if (!autoMode && updateTurnState) {
                    applyUnitOrder(unit, false);
                }
                // Border cells (byte [2] set) never spawn effects or chain.
                if (unit[2] == 0) {
                    // Pixel centre of the cell: 20 px per cell plus a sub-cell offset in 1/256 of
                    // a cell, plus 10 to centre. For example, column 3 with offset 64 and no row
                    // shift gives 60 + (64*20 >> 8 = 5) + 10 = 75 px past offsetX.
                    int x0 = unit[0] * 20 + ((unit[6] + rowShift[unit[1]]) * 20 >> 8) + offsetX + 10;
                    int y0 = unit[1] * 20 + ((unit[7] + colShift[unit[0]]) * 20 >> 8) + offsetY + 10;
                    if (powerEnabled && isCursor && powerTicks <= 0 && unit[4] != -1) {
                        if (unit[0] % 2 == 0 && unit[1] % 2 == 1 || unit[0] % 2 == 1 && unit[1] % 2 == 0) {
                            addPower(colorLimit / 2);
                        } else {
                            int index = addSprite(10, x0, y0);
                            if (index != -1) {
                                spriteData[index + 7] = 37;
                                spriteData[index + 1] = (short) randomRange(0, 2);
                                spriteData[index + 6] = (short) randomRange(0, 1);
                                spriteData[index + 4] = (short) randomRange(-2, 3);
                                spriteData[index + 5] = (short) randomRange(-2, 3);
                            }
                        }
                    }
                    // A colour of -1 gets no coloured sprite.
                    if (unit[4] >= 0) {
                        addSpriteWithColor(x0, y0, 0, unit[4]);
                    }
                    findGroup(unit);
                    int spanX = groupRight - groupLeft + 1;
                    int spanY = groupBottom - groupTop + 1;
                    // Area effect: a grid of sprites is spread over the reach rectangle, about one
                    // per two cells along each axis and never fewer than one. For example, a span
                    // of 5 cells gives 2 sprites 50 px apart, the first 25 px in.
                    if (unit[18] == 5) {
                        int spanXHalf = spanX >> 1;
                        int spanYHalf = spanY >> 1;
                        if (spanXHalf == 0) {
                            spanXHalf++;
                        }
                        if (spanYHalf == 0) {
                            spanYHalf++;
                        }
                        int left = groupLeft * 20 + offsetX;
                        int top = groupTop * 20 + offsetY;
                        int xSpan = spanX * 20 / spanXHalf, ySpan = spanY * 20 / spanYHalf;
                        int x1 = left + (xSpan >> 1), y1 = top + (ySpan >> 1);
                        for (int u1 = 0; u1 < spanXHalf; u1++) {
                            int x = x1 + u1 * xSpan;
                            for (int u2 = 0; u2 < spanYHalf; u2++) {
                                addSpriteWithColor(x, y1 + u2 * ySpan, 1, 0);
                            }
                        }
                        // chain the update to every occupied, idle cell in the affected area
                        for (int col = groupLeft; col <= groupRight; col++) {
                            for (int row = groupTop; row <= groupBottom; row++) {
                                byte[] other;
                                if ((other = cells[col + row * 10])[9] != 0 && !isUnitBusy(other)) {
                                    updateUnit(other, updateTurnState, isCursor, isAnimation);
                                }
                            }
                        }
                    } else {
                        byte[] other;
                        // Other nonzero reach kinds chain only to the single cell at the
                        // rectangle's top-left corner.
                        if (unit[18] != 0 && (other = cells[groupLeft + groupTop * 10])[9] != 0 && !isUnitBusy(other)) {
                            updateUnit(other, updateTurnState, isCursor, isAnimation);
                        }
                    }
                }
            }
            // Byte [16] is set for every active cell, whether or not it was already processed.
            unit[16] = 1;
        } else if (unit[3] != 0) {
            unit[3] = 0;
            unit[17] = 1;
        }
    }

    /**
     * Counts a plain cell (no order, byte [5] of 0) as cleared the first time it ends its turn.
     * The check must come before updateUnit, which sets byte [19].
     */
    private static void onUnitTurnEnd(byte[] unit) {
        if (unit[3] == 1 && unit[5] == 0 && unit[19] == 0) {
            blocksCleared++;
        }
        updateUnit(unit, true, false, true);
    }

    /**
     * Counts one cleared unit of the given colour in colorCounts. A colour of -1 (none) is not
     * counted. step() zeroes the same array every tick, so it holds the colours cleared since the
     * last tick.
     */
    private static void onColorCleared(byte color) {
        if (color >= 0) {
            colorCounts[color]++;
        }
    }

    /**
     * removedCount grows only if the cell was active. The state byte is cleared and the cell's
     * line is flagged either way.
     */
    private static void killUnit(byte[] unit) {
        if (unit[3] == 1) {
            removedCount++;
        }
        unit[3] = 0;
        unit[17] = 1;
        flagUnitTile(unit);
    }

    /**
     * Directions 3 and 4 are the horizontal entries of dirDx, so horizontal movers flag their row
     * and all others flag their column.
     */
    private static void flagUnitTile(byte[] unit) {
        if (unit[15] != 3 && unit[15] != 4) {
            colFlags[unit[0]] |= 4;
        } else {
            rowFlags[unit[1]] |= 4;
        }
    }

    private static void markUnitChanged(byte[] unit) {
        if (unit[3] == 1) {
            if (unit[11] == 0) {
                unit[11] = 1;
            }
            unit[17] = 1;
        }
    }

    /**
     * Returns true only when an order was carried out. Inactive or busy cells, and modes 0, 6 and
     * 7, return false.
     */
    private static boolean applyUnitOrder(byte[] unit, boolean allowConflict) {
        if (unit[3] != 1 || isUnitBusy(unit)) {
            return false;
        }
        byte mode = unit[5];

        // consume the special order before it is carried out
        if (mode != 6 && mode != 7 && mode != 0) {
            if (allowConflict) {
                pushPuzzleUndo();
            }
            unit[5] = 0;
        }
        byte[] other;
        switch (mode) {
            case 2: {
                int y0 = unit[1] * 20 + ((unit[7] + colShift[unit[0]]) * 20 >> 8) + offsetY + 10;
                int index = addSprite(7, unit[0] * 20 + ((unit[6] + rowShift[unit[1]]) * 20 >> 8) + offsetX + 10, y0);
                if (index != -1) {
                    spriteData[index + 7] = 6;
                }
                updateUnit(unit, false, false, true);
                // Columns 1 to 8 are the playable part of the row. Every cell there ends its turn
                // and gets byte [20] set to 2.
                for (int i = 1; i < 9; i++) {
                    onUnitTurnEnd(other = cells[i + unit[1] * 10]);
                    other[20] = 2;
                }
                startShake();
                break;
            }
            case 3: {
                int y0 = unit[1] * 20 + ((unit[7] + colShift[unit[0]]) * 20 >> 8) + offsetY + 10;
                int index = addSprite(6, unit[0] * 20 + ((unit[6] + rowShift[unit[1]]) * 20 >> 8) + offsetX + 10, y0);
                if (index != -1) {
                    spriteData[index + 7] = 6;
                }
                updateUnit(unit, false, false, true);

                // Rows 1 to 13 are the playable part of the column.
                for (int row = 1; row < 14; row++) {
                    onUnitTurnEnd(other = cells[unit[0] + row * 10]);
                    other[20] = 2;
                }
                startShake();
                break;
            }
            case 4: {
                updateUnit(unit, false, false, true);
                int index = 0;
                // A 5x5 block centred on the cell, clipped to the playable area 1..8 by 1..13.
                for (int col = unit[0] - 2; col <= unit[0] + 2; col++) {
                    for (int row = unit[1] - 2; row <= unit[1] + 2; row++) {
                        if (col >= 1 && col <= 8 && row >= 1 && row <= 13) {
                            onUnitTurnEnd(other = cells[col + row * 10]);
                            other[20] = 2;
                        }
                    }
                }
                addSpriteWithColor(unit[0] * 20 + ((unit[6] + rowShift[unit[1]]) * 20 >> 8) + offsetX + 10,
                        unit[1] * 20 + ((unit[7] + colShift[unit[0]]) * 20 >> 8) + offsetY + 10, 1, 0);
                startShake();
                break;
            }
            case 5:
                updateUnit(unit, false, false, false);

                // This cell's mode is already 0 here, so only the other cells still holding mode 5
                // are matched.
                for (int col = 1; col < 9; col++) {
                    for (int row = 1; row < 14; row++) {
                        if ((other = cells[col + row * 10])[3] == 1 && other[5] == 5) {
                            updateUnit(other, false, false, true);
                        }
                    }
                }
                setSpinning(false);
                startShake();
                break;
            case 1: {
                updateUnit(unit, false, false, true);
                byte color;
                // A cell with no colour (-1) clears nothing beyond itself.
                if ((color = unit[4]) != -1) {
                    for (int col = 1; col < 9; col++) {
                        for (int row = 1; row < 14; row++) {
                            if ((other = cells[col + row * 10])[4] == color) {
                                onUnitTurnEnd(other);
                            }
                        }
                    }
                }
                startShake();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * facing indexes dirDx and dirDy, so it must be in 0..4, and 0 means no movement. The offset
     * on any axis the facing does not move along is zeroed.
     */
    private static void setUnitFacing(byte[] unit, int facing) {
        if (unit[3] == 1) {
            unit[8] = (byte) facing;
            if (dirDx[unit[8]] == 0) {
                unit[6] = 0;
            }
            if (dirDy[unit[8]] == 0) {
                unit[7] = 0;
            }
            byte[] neighbor;
            // The cell ahead inherits the facing and byte [15] and is marked state 2, but only if
            // it is inside the playable area and not active. getCell returns null outside the
            // 10x15 grid.
            if ((neighbor = getCell(unit[0] + dirDx[facing], unit[1] + dirDy[facing])) != null && neighbor[2] == 0 && neighbor[3] != 1) {
                clearRecord(neighbor);
                neighbor[3] = 2;
                neighbor[8] = unit[8];
                neighbor[15] = unit[15];
            }
            unit[16] = 1;
        }
    }

    private static void onCursorMove(byte[] unit, int direction) {
        if (autoMove && unit[0] == cursorCol && unit[1] == cursorRow) {
            // In game mode 6 the cursor follows only vertical moves. Direction 0 also has dirDy 0,
            // so it is ignored there as well.
            if (gameMode == 6 && dirDy[direction] == 0) {
                return;
            }
            moveCursor(direction, false);
        }
    }

    /**
     * Moves the cursor one cell in the given direction, wrapping within the playable columns 1..8
     * and rows 1..13 the way sweepLine rotates a line, then recomputes its pixel centre as
     * centerCursor does. A player move also restarts the cursor animation; a follow move (false)
     * only changes the position.
     */
    private static void moveCursor(int direction, boolean playerMove) {
        cursorCol = (cursorCol - 1 + dirDx[direction] + 8) % 8 + 1;
        cursorRow = (cursorRow - 1 + dirDy[direction] + 13) % 13 + 1;
        byte[] cell = cells[cursorCol + cursorRow * 10];
        cursorPixelX = cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX + 10;
        cursorCenterY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
        if (playerMove) {
            resetCursor(tempBytes, 0);
        }
    }

    private static void setUnitStunned(byte[] unit) {
        // A value of 0 or below does not count as busy in isUnitBusy, so the -106 branch does not
        // block the cell.
        unit[22] = powerTicks > 0 ? (byte) 2 : (byte) -106;
        unit[17] = 1;
        // Clearing byte [9] makes sure selectionSize drops only once per cell.
        if (unit[9] != 0) {
            unit[9] = 0;
            selectionSize--;
        }
    }

    private static void handleUnitCommand(byte[] unit, int command) {
        switch (command) {
            case 0:
                setUnitStunned(unit);
                return;
            case 1:
                unit[23] = powerTicks > 0 ? (byte) 2 : (byte) -106;
                unit[17] = 1;
                if (unit[9] != 0) {
                    unit[9] = 0;
                    selectionSize--;
                    return;
                }
                return;
            case 2:
                if (powerTicks <= 0 && unit[3] == 1 && unit[5] == 0) {
                    setRecordKind(unit, 6);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * A cell is busy while either timer byte is positive or its mode is 6. hasBusyUnit applies the
     * same test to every cell in the reach rectangle.
     */
    private static boolean isUnitBusy(byte[] unit) {
        return unit[22] > 0 || unit[23] > 0 || unit[5] == 6;
    }

    private static boolean hasBusyUnit(byte[] unit) {
        findGroup(unit);
        for (int row = groupTop; row <= groupBottom; row++) {
            for (int col = groupLeft; col <= groupRight; col++) {
                byte[] other;
                if ((other = cells[col + row * 10])[22] > 0 || other[23] > 0 || other[5] == 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entry layout: [0] type, [1] x, [2] y, [3] started flag.
     */
    private static int[] newTrophy(int x, int y, int type) {
        int[] queueEntry = new int[4];
        queueEntry[0] = type;
        queueEntry[1] = x;
        queueEntry[2] = y;
        queueEntry[3] = 0;
        return queueEntry;
    }

    /**
     * Idempotent: only the first call marks the entry and sets lastTrophyIndex.
     */
    private static void earnTrophy(int[] queueEntry) {
        if (queueEntry[3] == 0) {
            queueEntry[3] = 1;
            lastTrophyIndex = indexOfTrophy(queueEntry);
        }
    }

    private static boolean isTrophyEarned(int[] queueEntry) {
        return queueEntry[3] != 0;
    }

    private static void setCanvas(Canvas canvas) {
        displayCanvas = canvas;
        canvasInstance = canvas;
    }

    /**
     * needsRedraw guards against a second launch. failed doubles as the run flag that stopRunning
     * clears. displayCanvas must also implement Runnable, or the cast throws.
     */
    public static void launch() {
        if (needsRedraw) {
            return;
        }
        needsRedraw = true;
        failed = true;
        System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        resetStack(0);
        Display.getDisplay(midlet).setCurrent(displayCanvas);
        Thread thread = new Thread((Runnable) displayCanvas);
        thread.start();
    }

    /**
     * Negative and positive codes map alike. 35 and 42 are '#' and '*', and the digits '0' (48) to
     * '9' (57) map to 32 << n, so '0' gives 32 and '9' gives 16384. Unknown codes give 0, so no
     * bit is set.
     */
    private static int keyToBit(int keyCode) {
        int code = Math.abs(keyCode);
        switch (code) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            case 4:
                return 16;
            case 5:
                return 131072;
            case 6:
                return 262144;
            case 7:
                return 524288;
            case 35:
                return 32768;
            case 42:
                return 65536;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 128;
            case 51:
                return 256;
            case 52:
                return 512;
            case 53:
                return 1024;
            case 54:
                return 2048;
            case 55:
                return 4096;
            case 56:
                return 8192;
            case 57:
                return 16384;
            default:
                logInfo("Unknown key code:" + code);
                return 0;
        }
    }

    private static void onPointerPressed(int x, int y) {
        TouchInput.resetTouch();
    }

    private static void onPointerReleased(int key, int value) {
        TouchInput.setTouch(key, value);
    }

    private static void stopRunning() {
        failed = false;
    }

    private static void enterCredits() {
        SoundManager.play(3, false);
        loadStrings(271450118, 9);
        creditsScroll = 0;
        // creditsLines is cleared so the credits text is wrapped again on the next paint.
        creditsText = replaceFirst(getString(589824), "%1", debugText);
        creditsLines = null;
    }

    private static void leaveCredits() {
        clearStrings(9);
    }

    private static void updateCredits() {
        // Scroll speed in pixels per frame, raised to 5 when the bit is set.
        creditsScrollSpeed = 3;
        if (isKeyDown(402566)) {
            creditsScrollSpeed = 5;
        }
        if (isKeyPressed(524288)) {
            SoundManager.stop();
            backFromCredits = true;
            popState();
        }
        paintCredits(screenGraphics);
    }

    private static void paintCredits(Graphics g) {
        drawBackground(g);
        drawBanners(g);
        drawTitle(g, 55);
        g.setClip(0, 120, 632, 180);
        selectFont(0);
        BitmapSprite font = fonts[0];
        if (creditsLines == null) {
            creditsLines = wrapText(creditsText, 632);
        }
        // Only the lines that can fall inside the 180 px clip are drawn. For example, with lineH
        // 20 and creditsScroll 250: t = 11, end = 13, start = 2, and the first drawn line sits at y = 300
        // - 250 + 40 = 90.
        int lineH = font.lineGap + BitmapSprite.getDefaultHeight();
        int totalH = creditsLines.length * lineH;
        int t = 180 / lineH + 2;
        int end = creditsScroll / lineH + 1;
        int start = end - t;
        if (start < 0) {
            start = 0;
        }
        drawLines(g, creditsLines, 320, 300 - creditsScroll + start * lineH, 17, start, end - start);
        g.setClip(0, 0, 640, 360);
        drawHudIcons(g, -1, 1, -1, -1);
        creditsScroll += creditsScrollSpeed;
        // Restarts once the last line has scrolled a full window plus one line past its start.
        if (creditsScroll > totalH + 180 + lineH) {
            creditsScroll = 0;
        }
    }

    private static BitmapSprite loadSprite(int lang, int t) {
        // -1 selects the value 0xffffff.
        if (t == -1) {
            t = 0xffffff;
        }
        readPage(lang);
        BitmapSprite spr = new BitmapSprite();
        spr.load(resourceBuffer, 0, t);

        return spr;
    }

    private static int randomDirection() {
        return randomRange(1, 5);
    }

    private static void initBoardAtStartup() {
        initBoard();
    }

    /**
     * The grid is 10x15. Column 0, column 9, row 0 and row 14 form the border, leaving 8x13
     * playable cells.
     */
    private static boolean isOutOfBounds(int x, int y) {
        return x <= 0 || x >= 9 || y <= 0 || y >= 14;
    }

    /**
     * Signed distance from the centre row 7 or centre column 5, measured along the shift
     * direction. For example, direction 1 at y = 3 gives -4. With no shift it returns -1.
     */
    private static int getLineOffset(int x, int y) {
        switch (shiftDirection) {
            case 1:
                return y - 7;
            case 2:
                return 7 - y;
            case 3:
                return x - 5;
            case 4:
                return 5 - x;
            default:
                return -1;
        }
    }

    /**
     * Distance to the far playable edge for each direction. For example, type 1 gives 13 - y, so
     * row 13 gives 0 and row 1 gives 12.
     */
    private static int getEdgeOffset(int x, int y, int type) {
        switch (type) {
            case 1:
                return 15 - y - 2;
            case 2:
                return y - 1;
            case 3:
                return 10 - x - 2;
            case 4:
                return x - 1;
            default:
                return -1;
        }
    }

    private static void initBoard() {
        cells = new byte[150][];
        for (int index = 0; index < cells.length; index++) {
            cells[index] = newRecord();
        }
        // 104 = 8 x 13, the number of playable cells.
        boardSize = 104;
        colFlags = new byte[10];
        columnHeights = new byte[2][10];
        rowFlags = new byte[15];
        colShift = new byte[10];
        rowShift = new byte[15];
        colShiftSpeed = new byte[10];
        rowShiftSpeed = new byte[15];
        floodQueue = new byte[300];
        // Index 0 stays null. Entries 1 to 4 list the border cells of the top row, bottom row,
        // left column and right column, matching the direction numbering.
        cellGroups = new int[5][];
        cellGroups[1] = new int[10];
        for (int col = 0; col < cellGroups[1].length; col++) {
            cellGroups[1][col] = cellIndex(col, 0);
        }
        cellGroups[2] = new int[10];
        for (int col = 0; col < cellGroups[2].length; col++) {
            cellGroups[2][col] = cellIndex(col, 14);
        }
        cellGroups[3] = new int[15];
        for (int row = 0; row < cellGroups[3].length; row++) {
            cellGroups[3][row] = cellIndex(0, row);
        }
        cellGroups[4] = new int[15];
        for (int row = 0; row < cellGroups[4].length; row++) {
            cellGroups[4][row] = cellIndex(9, row);
        }
        undoSnapshots = new byte[3][];
        for (int index = 0; index < undoSnapshots.length; index++) {
            undoSnapshots[index] = new byte[boardSize];
        }
        resetBoard(true, true);
    }

    /**
     * Shifts, locks and pending bytes are always cleared. flags also rebuilds every cell's
     * coordinates and border bit, and byteData clears the shift direction and the undo history.
     */
    private static void resetBoard(boolean byteData, boolean flags) {
        int i;
        byte[] u;
        if (cells != null && flags) {
            for (i = 0; i < cells.length; i++) {
                clearRecord(cells[i]);
            }
            for (int j = 0; j < 15; j++) {
                for (i = 0; i < 10; i++) {
                    u = cells[i + j * 10];
                    u[13] = 0;
                    u[0] = (byte) i;
                    u[1] = (byte) j;
                    u[2] = (byte) (isOutOfBounds(i, j) ? 1 : 0);
                }
            }
        }
        if (byteData) {
            shiftDirection = 0;
            clearUndo();
        }
        for (i = 0; i < 10; i++) {
            colShift[i] = 0;
            colShiftSpeed[i] = 0;
            if (flags) {
                colFlags[i] = 0;
                columnHeights[0][i] = 0;
                columnHeights[1][i] = 13;
            }
        }
        for (i = 0; i < 15; i++) {
            rowShift[i] = 0;
            rowShiftSpeed[i] = 0;
            if (flags) {
                rowFlags[i] = 0;
            }
        }
        if (flags) {
            activeCount = 0;
            freeBlockCount = 0;
            anchorX = 0;
            anchorY = 0;
            stepAllTicks = 1;
            selectionCycle = 0;
            blinkTimer = 0;
        }
        changed = false;
        boardValid = false;
        justSettled = false;
        columnShiftEnabled = false;
        rowShiftEnabled = false;
    }

    private static int cellIndex(int x, int y) {
        return x >= 0 && x < 10 && y >= 0 && y < 15 ? x + y * 10 : -1;
    }

    private static byte[] getCell(int x, int y) {
        return x >= 0 && x < 10 && y >= 0 && y < 15 ? cells[x + y * 10] : null;
    }

    /**
     * Both cells must be inside the 10x15 grid, or cellIndex returns -1 and the store throws. Only
     * position and border bytes are exchanged, so every other byte travels with its array to the
     * new slot.
     */
    private static void swapUnits(byte[] unit1, byte[] unit2) {
        int index1 = cellIndex(unit1[0], unit1[1]);
        int index2 = cellIndex(unit2[0], unit2[1]);
        cells[index1] = unit2;
        cells[index2] = unit1;
        byte col1 = unit1[0];
        byte row1 = unit1[1];
        byte border1 = unit1[2];
        unit1[0] = unit2[0];
        unit1[1] = unit2[1];
        unit1[2] = unit2[2];
        unit2[0] = col1;
        unit2[1] = row1;
        unit2[2] = border1;
        unit1[17] = 1;
        unit2[17] = 1;
        unit1[16] = 1;
        unit2[16] = 1;
    }
    public static boolean snapMoves;
    public static int flashFrames;
    public static int levelIndex;
    public static byte repaintAllCells;
    public static int frameCount2; // right column of the current reach area
    public static int stateBeforePortrait = -1;
    public static final int[] clockwiseTurn = { 0, 4, 3, 1, 2 };
    public static int gravityDir;
    public static int floodQueueLength;
    public static int floodColor;
    public static int bonusCount;
    public static int clipStackLimit;
    public static int maxScore;
    public static int backGap;
    public static int[] bannerPixels;
    public static int shiftedRowCount;
    public static int shiftedColumnCount;
    public static byte tickStamp;
    public static byte[] prevScanCell;
    public static boolean autoPlay;
    public static boolean autoSolve;
    public static boolean bothSidesPush;
    public static int camX;
    public static boolean closeEmptyLines;
    public static boolean pairSwapped;
    public static boolean hasTextBox;
    public static int roundResult;
    public static boolean showEdgeMarkers;

    /**
     * Advances the game by one tick. The order matters: per-cell state is refreshed during the
     * scan, links are settled only once nothing is moving, and tickStamp is bumped last so the next tick
     * sees every cell as stale.
     */
    private static void step(final boolean boardChanged) {
        snapMoves = boardChanged;
        int nextCycle;
        // selectionCycle cycles 0..4 only while a selection exists. For example 4 becomes 5 % 5 = 0. With no
        // selection it is held at 0.
        if (selectionSize == 0) {
            nextCycle = 0;
        }
        else {
            selectionCycle++;
            nextCycle = selectionCycle % 5;
        }
        selectionCycle = nextCycle;
        activeCount = 0;
        freeBlockCount = 0;
        fallingBlocks = 0;
        redrawCount = 0;
        movedCount = 0;
        // Steps by 2 and wraps below 500, so anchorX only takes even values 0..498 if it starts
        // even.
        anchorX = (anchorX + 2) % 500;
        anchorY = (anchorY + 1) % greyPalette.length;
        for (int i = 0; i < colFlags.length; ++i) {
            // 0x13 sets bits 0, 1 and 4 again every tick. The scan below clears bit 4 for any
            // column or row that still has an empty interior cell.
            colFlags[i] |= 0x13;
            // bit 3 mirrors the previous state of bit 2
            if ((colFlags[i] & 4) != 0) {
                colFlags[i] |= 8;
            }
            else {
                colFlags[i] &= ~8;
            }
            colFlags[i] &= ~4;
        }
        for (int i = 0; i < rowFlags.length; ++i) {
            rowFlags[i] |= 0x13;
            if ((rowFlags[i] & 4) != 0) {
                rowFlags[i] |= 8;
            }
            else {
                rowFlags[i] &= ~8;
            }
            rowFlags[i] &= ~4;
        }
        for (int i = 0; i < colorCounts.length; ++i) {
            colorCounts[i] = 0;
        }
        for (int i = 0; i < blockKindCounts.length; ++i) {
            blockKindCounts[i] = 0;
        }
        for (int i = 0; i < freeKindCounts.length; ++i) {
            freeKindCounts[i] = 0;
        }
        clipStackLimit = 0;
        maxScore = 0;
        frontGap = 999;
        backGap = 999;
        rowCount = 0;
        actionTimer = 0;
        int scanCol = 0;
        int scanRow = 0;
        // A zero gravityDir falls back to direction 2. With levels loaded and sortSquared off,
        // levelMode decides instead.
        int moveDir = gravityDir;
        if (moveDir == 0) {
            moveDir = 2;
        }
        boolean firstCell = true;
        boolean scanning = true;
        boolean checkPairs = levelCount > 0;
        if (!sortSquared && levelCount > 0) {
            moveDir = levelMode;
        }
        prevScanCell = null;
        // While roundResult is set no pairs are compared. That also keeps the link settling below
        // from being skipped for that reason.
        if (roundResult != 0) {
            checkPairs = false;
        }
        byte[] leadUnit = null;
        byte[] otherUnit = null;
        while (scanning) {
            if (firstCell) {
                // start in the corner the scan direction begins from
                switch (moveDir) {
                    case 1:
                        scanCol = 0;
                        scanRow = 0;
                        break;
                    case 2:
                        scanCol = 9;
                        scanRow = 14;
                        break;
                    case 3:
                        scanCol = 0;
                        scanRow = 14;
                        break;
                    case 4:
                        scanCol = 9;
                        scanRow = 0;
                        break;
                    default:
                        break;
                }
                firstCell = false;
            }
            final byte[] cell = cells[scanCol + scanRow * 10];
            // The tickStamp stamp makes this reset run at most once per cell per tick. The check is
            // equality only, so the byte wrapping of tickStamp does no harm.
            if (cell[13] != tickStamp) {
                cell[13] = tickStamp;
                cell[10] = 0;
                if (cell[20] > 0) {
                    cell[20]--;
                }
                if (cell[3] != 0) {
                    updateBlock(cell);
                }
            }
            if (cell[3] != 0 && cell[17] != 0) {
                ++redrawCount;
            }
            // An empty cell off the border row clears bit 4 of its column's flags. An empty cell
            // off the border column clears bit 4 of its row's flags.
            if (cell[3] == 0 && cell[2] == 0) {
                if (cell[1] != 0 && cell[1] != 14) {
                    colFlags[cell[0]] &= ~0x10;
                }
                if (cell[0] != 0 && cell[0] != 9) {
                    rowFlags[cell[1]] &= ~0x10;
                }
            }
            // leadUnit ends as the last unit in scan order facing moveDir. otherUnit is the first
            // unit facing any other way.
            if (cell[3] == 1 && cell[19] == 0) {
                if (cell[15] == moveDir) {
                    leadUnit = cell;
                }
                else if (otherUnit == null) {
                    otherUnit = cell;
                }
            }
            // prevScanCell holds the previous cell in scan order with cell[2] == 0, so each such cell
            // is compared with the one before it. After a swap sets pairSwapped, prevScanCell stops
            // advancing.
            if (checkPairs) {
                final byte[] current = cells[scanCol + scanRow * 10];
                current[18] = 0;
                if (current[2] == 0) {
                    if (prevScanCell != null) {
                        byte[] second = current;
                        byte[] first = prevScanCell;
                        if (first[2] == 0 && second[2] == 0) {
                            // The pair is reordered so that first is the cell whose [15] matches
                            // gravityDir. Doing so sets a two-tick cooldown.
                            if (first[15] != gravityDir) {
                                final byte[] swap = first;
                                first = second;
                                second = swap;
                                stepAllTicks = 2;
                            }
                            boolean doSwap;
                            if (hasTextBox) {
                                doSwap = first[3] == 0 && second[3] != 0;
                            }
                            else if (sortSquared) {
                                doSwap = (second[3] == 1 && second[4] > first[4]) | (first[3] == 0 && second[3] != 0);
                            }
                            else {
                                doSwap = first[3] == 1 && second[3] == 1 && second[4] > first[4];
                            }
                            if (doSwap) {
                                swapUnits(first, second);
                                pairSwapped = true;
                            }
                        }
                    }
                    if (!pairSwapped) {
                        prevScanCell = cells[scanCol + scanRow * 10];
                    }
                }
            }
            switch (moveDir) {
                case 1:
                    if (++scanCol == 10) {
                        scanCol = 0;
                        if (++scanRow == 15) {
                            scanning = false;
                        }
                    }
                    break;
                case 2:
                    if (--scanCol == -1) {
                        scanCol = 9;
                        if (--scanRow == -1) {
                            scanning = false;
                        }
                    }
                    break;
                case 3:
                    if (--scanRow == -1) {
                        scanRow = 14;
                        if (++scanCol == 10) {
                            scanning = false;
                        }
                    }
                    break;
                case 4:
                    if (++scanRow == 15) {
                        scanRow = 0;
                        if (--scanCol == -1) {
                            scanning = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (roundResult != 0 && autoPlay) {
            if (leadUnit != null) {
                updateUnit(leadUnit, false, false, false);
            }
            if (otherUnit != null) {
                updateUnit(otherUnit, false, false, false);
            }
        }
        justSettled = false;
        // Settling runs once per quiet spell: boardValid stays true until something becomes active
        // again. justSettled is true only on the tick it runs.
        if (activeCount <= 0 && !checkPairs && fallingBlocks == 0) {
            if (!boardValid) {
                boardValid = true;
                justSettled = true;
                // drop links until every remaining one is matched by its neighbour
                boolean unstable = true;
                while (unstable) {
                    unstable = false;
                    for (int row = 0; row < 15; row++) {
                        for (int col = 0; col < 10; col++) {
                            final byte[] cell = cells[col + row * 10];
                            boolean intact;
                            // Cells with type [5] other than zero lose all links but count as
                            // intact. Cells with no links have nothing to check.
                            if (cell[18] == 0) {
                                intact = true;
                            }
                            else if (cell[5] == 0) {
                                final int[] dirs = neighborTable[cell[18]];
                                for (int n = 0; n < dirs.length; n++) {
                                    final int dir = dirs[n];
                                    final byte[] neighbor = getCell(cell[0] + dirDx[dir], cell[1] + dirDy[dir]);
                                    boolean linked = false;
                                    // A link survives only if the neighbour can connect and lists
                                    // the opposite direction. Dropping one link can break the
                                    // neighbour's, which is why the outer loop repeats. The loop
                                    // ends because links are only ever removed.
                                    if (canJoin(cell, neighbor) && contains(neighborTable[neighbor[18]], oppositeDir[dir])) {
                                        linked = true;
                                    }
                                    if (!linked) {
                                        cell[18] = 0;
                                        // [17] queues the cell for the next pass-0 repaint.
                                        cell[17] = 1;
                                        break;
                                    }
                                }
                                intact = cell[18] != 0;
                            }
                            else {
                                cell[18] = 0;
                                intact = true;
                            }
                            if (!intact) {
                                unstable = true;
                            }
                        }
                    }
                }
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 10; col++) {
                        final byte[] cell = cells[col + row * 10];
                        if (cell[3] == 1 && cell[2] == 0 && cell[5] == 0 && groupGrowthEnabled) {
                            findGroup(cell);
                            // Growth is tried only if the area already spans more than one column,
                            // or can slide left or right. It must likewise span more than one row,
                            // or slide up or down.
                            if ((groupLeft != groupRight || extendGroup(cell, 3, false, false) || extendGroup(cell, 4, false, false))
                                    && (groupTop != groupBottom || extendGroup(cell, 1, false, false) || extendGroup(cell, 2, false, false))) {
                                updateGroupShapes();
                                // clockwiseTurn cycles 2 → 3 → 1 → 4 → 2: down, left, up, right. A
                                // success resets tries to 4, so the loop stops only after four
                                // failures in a row.
                                int dir = 2;
                                int tries = 4;
                                while (tries > 0) {
                                    // Horizontal steps are allowed only while the area is narrower
                                    // than maxGroupSpan columns. With maxGroupSpan 4, a width of 3 may
                                    // still move and a width of 4 may not.
                                    final boolean fitsX = dirDx[dir] == 0 || groupRight - groupLeft < maxGroupSpan - 1;
                                    final boolean fitsY = dirDy[dir] == 0 || groupBottom - groupTop < maxGroupSpan - 1;
                                    if (fitsX && fitsY && extendGroup(cell, dir, false, false)) {
                                        updateGroupShapes();
                                        tries = 4;
                                    }
                                    else {
                                        tries--;
                                    }
                                    dir = clockwiseTurn[dir];
                                }
                            }
                        }
                    }
                }
                camX = 7;
            }
        }
        else {
            boardValid = false;
        }
        if (roundResult == 0 && closeEmptyLines) {
            // A settle forces this pass. A column or row lacking bit 1 sets changed again, so the
            // pass repeats next tick.
            changed |= justSettled;
            if (changed) {
                changed = false;
                // With bothSidesPush, either vertical difficulty enables both vertical directions. The
                // same holds for the horizontal pair.
                final boolean useDir1 = gravityDir == 1 || (bothSidesPush && gravityDir == 2);
                final boolean useDir2 = gravityDir == 2 || (bothSidesPush && gravityDir == 1);
                final boolean useDir3 = gravityDir == 3 || (bothSidesPush && gravityDir == 4);
                final boolean useDir4 = gravityDir == 4 || (bothSidesPush && gravityDir == 3);
                // Captured once so every tryChain call in this pass gets the same value.
                final boolean hasMusicAtStart = bothSidesPush;
                if (useDir1 || useDir2) {
                    // Columns are handled outward from column 5: 6..8, then 4..1. Unless bothSidesPush
                    // is set, each column waits on bit 0 of its neighbour nearer the centre.
                    for (int col = 6; col < 9; col++) {
                        if (bothSidesPush || (colFlags[col - 1] & 1) != 0) {
                            if ((colFlags[col] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir2) {
                                    tryChain(col, 13, 1, 3, hasMusicAtStart);
                                }
                                if (useDir1) {
                                    tryChain(col, 1, 2, 3, hasMusicAtStart);
                                }
                            }
                        }
                    }
                    for (int col = 4; col > 0; col--) {
                        if (bothSidesPush || (colFlags[col + 1] & 1) != 0) {
                            if ((colFlags[col] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir2) {
                                    tryChain(col, 13, 1, 4, hasMusicAtStart);
                                }
                                if (useDir1) {
                                    tryChain(col, 1, 2, 4, hasMusicAtStart);
                                }
                            }
                        }
                    }
                }
                if (useDir3 || useDir4) {
                    // Rows are handled outward from row 7 the same way: 8..13, then 6..1.
                    for (int row = 8; row < 14; row++) {
                        if (bothSidesPush || (rowFlags[row - 1] & 1) != 0) {
                            if ((rowFlags[row] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir4) {
                                    tryChain(8, row, 3, 1, hasMusicAtStart);
                                }
                                if (useDir3) {
                                    tryChain(1, row, 4, 1, hasMusicAtStart);
                                }
                            }
                        }
                    }
                    for (int row = 6; row > 0; row--) {
                        if (bothSidesPush || (rowFlags[row + 1] & 1) != 0) {
                            if ((rowFlags[row] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir4) {
                                    tryChain(8, row, 3, 2, hasMusicAtStart);
                                }
                                if (useDir3) {
                                    tryChain(1, row, 4, 2, hasMusicAtStart);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (roundResult == 0) {
            if (gameMode == 6) {
                final int oldRightPhase = rightShiftPhase;
                final int oldLeftPhase = leftShiftPhase;
                // rightShiftPhase and leftShiftPhase are 8.8 fixed point, gaining 1/16 cell per tick. A row moves
                // one cell when the whole part changes, which is every 16 ticks. For example 240 →
                // 256 turns rightShiftPhase >> 8 from 0 to 1.
                rightShiftPhase += 16;
                leftShiftPhase += 16;
                final int rightStep = rightShiftPhase >> 8;
                final int oldRightStep = oldRightPhase >> 8;
                final int leftStep = leftShiftPhase >> 8;
                final int oldLeftStep = oldLeftPhase >> 8;
                for (int row = 0; row < 15; row++) {
                    int direction;
                    // The sign of the row's pending shift picks the direction: positive sweeps
                    // toward 4, negative toward 3, and zero leaves the row alone.
                    if (rowShiftSpeed[row] > 0) {
                        // The byte cast wraps the sub-cell offset into -128..127. rightShiftPhase 240 gives
                        // 112, and rightShiftPhase 256 gives 128, which becomes -128, in step with the
                        // sweep.
                        rowShift[row] = (byte) (rightShiftPhase - 128);
                        if (rightStep == oldRightStep) {
                            continue;
                        }
                        direction = 4;
                    }
                    else {
                        if (rowShiftSpeed[row] >= 0) {
                            continue;
                        }
                        rowShift[row] = (byte) (-(leftShiftPhase - 128) - 1);
                        if (leftStep == oldLeftStep) {
                            continue;
                        }
                        direction = 3;
                    }
                    sweepLine(1, row, direction);
                    stepAllTicks = 2;
                }
            }
            else {
                // These counts report how many columns and rows moved this tick.
                shiftedRowCount = 0;
                shiftedColumnCount = 0;
                if (columnShiftEnabled) {
                    for (int col = 0; col < 10; col++) {
                        final byte shift = colShiftSpeed[col];
                        if (shift != 0) {
                            shiftColumn(col, shift);
                            shiftedColumnCount++;
                        }
                    }
                }
                if (rowShiftEnabled) {
                    for (int row = 0; row < 15; row++) {
                        final byte shift = rowShiftSpeed[row];
                        if (shift != 0) {
                            shiftRow(row, shift);
                            shiftedRowCount++;
                        }
                    }
                }
            }
        }
        ++tickStamp;
        if (stepAllTicks > 0) {
            --stepAllTicks;
        }
        if (blinkTimer > 0) {
            --blinkTimer;
        }
        ++animFrame3;
        // On int overflow the counter restarts at 0 instead of going negative.
        if (animFrame3 < 0) {
            animFrame3 = 0;
        }
    }
    
    /**
     * Pass 0 repaints cells queued via [17], or every cell while repaintAllCells is set. Each such
     * pass uses up one flashFrames for a full repaint. Pass 1 overlays cells with [12], [11] or [19]
     * set.
     */
    private static void paintCells(final Graphics graphics, final int draw) {
        if (draw == 0 && GameData.flashFrames > 0) {
            GameData.repaintAllCells = 1;
            --GameData.flashFrames;
        }
        if (GameData.arrowUp == null) {
            graphics.setColor(4227200);
            graphics.fillRect(20, 20, 159, 259);
        }
        for (int i = 0; i < GameData.cells.length; ++i) {
            final byte[] c = GameData.cells[i];
            if (c != null) {
                if (draw == 0) {
                    if (c[17] == 0 && GameData.repaintAllCells == 0) {
                        continue;
                    }
                    c[17] = 0;
                    drawBlock(c, graphics, 0);
                }
                else if (draw == 1) {
                    if (c[12] == 0 && c[11] == 0 && c[19] == 0) {
                        continue;
                    }
                    drawBlock(c, graphics, 1);
                }
            }
        }
        // Cleared after the loop so a forced full repaint happens only once.
        GameData.repaintAllCells = 0;
    }
    
    /**
     * Draws markers only on the bottom border row, columns 1..8 (cells 141..148). They are drawn
     * while that row's bit 0 is clear or on odd blinkTimer ticks.
     */
    private static void paintMarkers(final Graphics graphics) {
        if (!GameData.showEdgeMarkers) {
            return;
        }
        final boolean blinkOn = GameData.blinkTimer % 2 == 1;
        if ((GameData.rowFlags[14] & 0x1) == 0x0 || blinkOn) {
            for (int i = 1; i < 9; ++i) {
                final byte[] c = GameData.cells[i + 140];
                if (c[3] == 1 || GameData.collided || blinkOn) {
                    paintCellMarker(graphics, c);
                }
            }
        }
    }
    
    private static void paintCellMarker(final Graphics graphics, final byte[] array) {
        final byte i = array[0];
        final byte j = array[1];
        int n;
        // A colour of -1 is drawn white. A collision overrides any colour.
        if (array[4] == -1) {
            n = 16777215;
        }
        else {
            n = GameData.colorPalette[GameData.colorOrder[array[4]]];
        }
        if (GameData.collided) {
            n = 16711935;
        }
        graphics.setColor(n);
        final int x = i * 20;
        final int y = j * 20;
        // A 3-pixel bar, inset 2 pixels, on the cell edge that faces the board interior.
        if (i == 0) {
            graphics.fillRect(x + 20 - 2 - 3, y + 5, 3, 10);
        }
        else if (i == 9) {
            graphics.fillRect(x + 2, y + 5, 3, 10);
        }
        else if (j == 0) {
            graphics.fillRect(x + 5, y + 20 - 2 - 3, 10, 3);
        }
        else if (j == 14) {
            graphics.fillRect(x + 5, y + 2, 10, 3);
        }
    }
    
    private static void clearSelection() {
        // Skips the full pass when nothing is selected.
        if (GameData.selectionSize == 0) {
            return;
        }
        for (int i = 0; i < GameData.cells.length; ++i) {
            GameData.cells[i][9] = 0;
        }
        GameData.selectionSize = 0;
    }
    
    /**
     * The first selected cell keeps its [11] and spreads it to the other selected cells. If that
     * value is zero, the next selected cell takes the role. Unselected cells, or all cells when
     * propagate is false, get 0.
     */
    private static void propagateGroup(final boolean propagate) {
        byte groupValue = 0;
        for (int i = 0; i < GameData.cells.length; ++i) {
            final byte[] array = GameData.cells[i];
            if (array[9] != 0 && propagate) {
                if (groupValue == 0) {
                    markUnitChanged(array);
                    groupValue = array[11];
                    continue;
                }
                array[11] = groupValue;
            }
            else {
                array[11] = 0;
            }
        }
    }
    
    private static void refreshColumn(final int col, final boolean withArea) {
        // Only interior rows 1..13. refreshRow likewise covers only columns 1..8.
        for (int row = 1; row < 14; ++row) {
            final byte[] array = GameData.cells[col + row * 10];
            markUnitChanged(array);
            if (withArea) {
                refreshArea(array);
            }
        }
    }
    
    private static void refreshRow(final int row, final boolean withArea) {
        for (int col = 1; col < 9; ++col) {
            final byte[] array = GameData.cells[col + row * 10];
            markUnitChanged(array);
            if (withArea) {
                refreshArea(array);
            }
        }
    }
    
    private static void refreshArea(final byte[] array) {
        // Unlinked cells have no reach area to refresh.
        if (array[18] == 0) {
            return;
        }
        findGroup(array);
        for (int col = GameData.groupLeft; col <= GameData.groupRight; ++col) {
            for (int row = GameData.groupTop; row <= GameData.groupBottom; ++row) {
                markUnitChanged(GameData.cells[col + row * 10]);
            }
        }
    }
    
    private static void markPending() {
        for (int i = 0; i < GameData.cells.length; ++i) {
            final byte[] array = GameData.cells[i];
            if (array[10] != 0) {
                array[12] = 1;
            }
        }
    }
    
    /**
     * Flood-fills the same-coloured unit group at col/row. With countOnly it only marks [10] and
     * leaves the selection untouched. Otherwise it selects the group via [9] and stores the group
     * centre in selectionCenterX/Y.
     */
    private static int countGroup(final int col, final int row, final boolean countOnly, final boolean linkedOnly, final boolean markSpecial) {
        final byte[] c = GameData.cells[col + row * 10];
        if (c[3] != 1) {
            if (!countOnly) {
                clearSelection();
            }
            return 0;
        }
        // A cell that is already selected returns the existing group size without refilling.
        if (c[9] != 0) {
            return GameData.selectionSize;
        }
        if (!countOnly) {
            clearSelection();
        }
        GameData.floodQueueLength = 0;
        // -1 means no colour chosen yet. The first matching unit fixes it.
        GameData.floodColor = -1;
        addCandidate(col, row);
        int count = 0;
        if (!countOnly) {
            GameData.selectionCenterX = 0;
            GameData.selectionCenterY = 0;
            GameData.selectionColor = -1;
        }
        // flood fill over same-coloured units, the buffer holds column/row pairs
        for (int i = 0; i < GameData.floodQueueLength; i += 2) {
            final int cellX = GameData.floodQueue[i + 0] & 0xFF;
            final int cellY = GameData.floodQueue[i + 1] & 0xFF;
            final byte[] array = GameData.cells[cellX + cellY * 10];
            if (array[3] == 1) {
                final byte color = array[4];
                final boolean busy = array[23] != 0 || array[22] != 0;
                if (color != -1 && array[19] == 0 && (color == GameData.floodColor || GameData.floodColor == -1) && array[5] == 0 && !busy && (!linkedOnly || array[18] != 0)) {
                    GameData.floodColor = color;
                    ++count;
                    if (countOnly) {
                        array[10] = 1;
                    }
                    else {
                        // Sub-cell offsets are in 1/256 of a 20-pixel cell. An offset sum of 128
                        // adds 10 pixels.
                        GameData.selectionCenterX += array[0] * 20 + ((array[6] + GameData.rowShift[array[1]]) * 20 >> 8) + GameData.offsetX;
                        GameData.selectionCenterY += array[1] * 20 + ((array[7] + GameData.colShift[array[0]]) * 20 >> 8) + GameData.offsetY;
                        array[9] = 1;
                        GameData.selectionColor = array[4];
                    }
                    addCandidate(cellX - 1, cellY);
                    addCandidate(cellX + 1, cellY);
                    addCandidate(cellX, cellY - 1);
                    addCandidate(cellX, cellY + 1);
                }
                else if (markSpecial && (array[5] == 7 || array[5] == 6)) {
                    array[9] = 1;
                }
            }
        }
        if (!countOnly) {
            GameData.selectionSize = count;
            if (count > 0) {
                // The pixel sums become the average position of the group.
                GameData.selectionCenterX /= count;
                GameData.selectionCenterY /= count;
            }
        }
        return count;
    }
    
    private static void addCandidate(final int col, final int row) {
        // Only interior cells (columns 1..8, rows 1..13) enter the buffer. That caps it at 104
        // pairs, 208 bytes.
        if (col <= 0 || row <= 0 || col >= 9 || row >= 14) {
            return;
        }
        // The linear scan keeps each cell from being queued twice.
        for (int i = 0; i < GameData.floodQueueLength; i += 2) {
            if ((GameData.floodQueue[i + 0] & 0xFF) == col && (GameData.floodQueue[i + 1] & 0xFF) == row) {
                return;
            }
        }
        GameData.floodQueue[GameData.floodQueueLength++] = (byte)col;
        GameData.floodQueue[GameData.floodQueueLength++] = (byte)row;
    }
    
    /**
     * Unlike clearSelection, each deselected unit is also updated.
     */
    private static void clearMarks() {
        for (int i = 0; i < GameData.cells.length; ++i) {
            final byte[] array = GameData.cells[i];
            if (array[9] != 0) {
                array[9] = 0;
                updateUnit(array, true, true, true);
            }
        }
        GameData.selectionSize = 0;
    }
    
    private static void applyAt(final int col, final int row, final int value, final boolean flag) {
        propagateFlow(GameData.cells[col + row * 10], value, flag);
    }
    public static final int[] modeValues = {0, 0, 6, 7, 8, 9, 10, 11};
    public static final int[][] directionSets = {{0}, {2, 3, 4}, {1, 3, 4}, {4, 1, 2}, {3, 1, 2}, {4, 2}, {3, 2}, {4, 1}, {3, 1},
            {1, 2, 3, 4}};
    public static boolean primaryEnabled = true;
    public static boolean secondaryEnabled = true;
    public static final int[] lowIds = {83, 84, 85, 86, 87, 88};
    public static final int[] highIds = {89, 90, 91, 92, 93, 94};
    public static int loadingStep;
    public static int pendingChoice = -1;
    public static int scrollOffset;
    public static int pageNumber = 1;
    public static int textLineCount;
    /**
     * Indexed by direction: 0 none, 1 up, 2 down, 3 left, 4 right. y grows downward, so up is dy
     * -1.
     */
    /**
     * Both tables turn a direction a quarter: clockwiseTurn clockwise (up to right, right to down),
     * NAV_ORDER counter-clockwise (up to left).
     */
    /**
     * Cells form a 10-wide grid indexed x + y * 10; play cells are x 1..8 and y 1..13, and
     * edgeLineFlags reads column 0 and 9 and row 0 and 14 as the edges around them.
     */
    public static int moveCount;
    public static int score;
    public static int laneIndex;
    public static int rowTicks;
    public static boolean allowRemoval;
    public static int replayState;
    public static byte[] readBuffer;
    public static boolean hasReplay;
    public static String[] labels;
    public static boolean creditsShown;
    public static int cursorCenterY;
    public static int leftHoldFrames;
    public static int handleMenuInput;
    public static boolean boardDirty;
    public static boolean firstFrame;
    public static int releaseFrames;
    public static byte[] fontSpacingBytes;
    public static short[] shortTable;
    public static Image bufferImage;
    public static int gapSize;

    /**
     * Walks from cell in dir, turning each unit to face dir and zeroing its offsets, until the
     * next cell has byte 2 set, is empty, is stronger while the current has byte 2 clear, or has
     * another owner. Each step must keep the next index inside cells; the loop does no bounds
     * check of its own.
     */
    private static void propagateFlow(byte[] cell, int dir, boolean shouldStep) {
        if (dir == 0) {
            return;
        }
        byte[] source = null;
        while (true) {
            setUnitFacing(cell, dir);
            cell[6] = 0;
            cell[7] = 0;
            cell[14] = 0;
            int nx = cell[0] + dirDx[dir];
            int ny = cell[1] + dirDy[dir];
            byte[] next = cells[nx + ny * 10];
            if (next[2] != 0) return;
            if (next[3] != 1) return;
            if (canCrush(next, cell) && cell[2] == 0) {
                return;
            }
            if (next[15] != cell[15]) {
                return;
            }
            cell = next;
        }
    }

    // Rotates a whole row or column by one cell, wrapping around the 8x13 board.
    private static void sweepLine(int x, int y, int dir) {
        // Coordinates are 1-based; they become 0-based below so the modulo wrap works.
        if (x < 1 || y < 1 || x >= 9 || y >= 14) return;
        if (dir == 0) return;

        int dx = -dirDx[dir];
        int dy = -dirDy[dir];
        x--;
        y--;
        int startX = x;
        int startY = y;

        byte[] cell = null;
        byte[] target = null;
        while (true) {
            // Java % keeps the sign of the dividend, so -1 % 8 is -1; the next two lines bring it
            // back to 7 or 12.
            int tx = (x + dx) % 8;
            int ty = (y + dy) % 13;
            if (tx < 0) tx += 8;
            if (ty < 0) ty += 13;
            // Each pass swaps the carried unit one step further; stopping back at the start gives
            // 7 swaps on a row or 12 on a column. For dir 4 from x 1 every unit ends one cell
            // right and the unit in column 8 ends in column 1.
            if (tx == startX && ty == startY) {
                break;
            }
            cell = cells[x + 1 + (y + 1) * 10];
            target = cells[tx + 1 + (ty + 1) * 10];
            onCursorMove(cell, dir);
            onCursorMove(target, dir);
            swapUnits(cell, target);
            x = tx;
            y = ty;
        }
        boardValid = false;
    }

    /**
     * Scales the share of filled, unmarked inner cells to scale; entries 0 and length-1 are
     * skipped. Example: 3 of 6 inner cells with scale 1000 gives 500, rounded down. A group of
     * length 2 divides by zero.
     */
    private static int restingShareInGroup(int group, int scale) {
        int[] cells2 = cellGroups[group];
        int count = 0;
        for (int i = 1; i < cells2.length - 1; i++) {
            byte[] c = cells[cells2[i]];
            if (c[3] == 1 && c[8] == 0) {
                count++;
            }
        }
        return (count * scale) / (cells2.length - 2);
    }

    /**
     * Visits each inner entry at most once, wrapping within 1..length-2. With topBottom the start
     * and the direction are random. Returns null only when needEmpty is set and no inner cell is
     * empty.
     */
    private static byte[] pickCell(int group, boolean needEmpty, boolean topBottom) {
        int[] cells2 = cellGroups[group];
        int emptyLeft = cells2.length - 2;
        int idx = 1;
        int step = 1;
        if (topBottom) {
            idx = randomRange(1, cells2.length - 2);
            step = rollChance(500) ? 1 : -1;
        }
        while (emptyLeft > 0) {
            byte[] c = cells[cells2[idx]];
            if (c[3] == 0 || !needEmpty) {
                return c;
            }
            idx += step;
            if (idx == cells2.length - 1) idx = 1;
            if (idx == 0) idx = cells2.length - 2;
            emptyLeft--;
        }
        return null;
    }

    private static byte[] claimCell(int dir) {
        int[] cells2;
        int idx;
        if (dir == 1 || dir == 2) {
            cells2 = cellGroups[oppositeDir[dir]];
            idx = cursorCol;
        } else {
            cells2 = cellGroups[oppositeDir[dir]];
            idx = cursorRow;
        }
        int index = cells2[idx];
        // A negative entry in a group has no cell, so nothing is claimed.
        if (index < 0) return null;
        byte[] cell = cells[index];
        if (cell != null) {
            initRecord(cell);
            if (bothSidesPush) {
                cell[15] = (byte) oppositeDir[dir];
            } else {
                cell[15] = (byte) dir;
            }
            setUnitFacing(cell, dir);
        }
        return cell;
    }

    private static void fillLinesFromEdge(int group, int sign) {
        byte group2 = (byte) oppositeDir[group];
        int[] cells2 = cellGroups[group2];
        for (int i = 0; i < cells2.length; i++) {
            byte[] cur = cells[cells2[i]];
            for (int j = 0; j < sign; j++) {
                cur = getCell(cur[0] + dirDx[group], cur[1] + dirDy[group]);
                if (cur[2] != 0) break;
                initRecord(cur);
                cur[15] = group2;
            }
        }
    }

    private static int edgeLineFlags(int dir) {
        switch (dir) {
            case 1:
                return rowFlags[0];
            case 3:
                return colFlags[0];
            case 2:
                return rowFlags[14];
            case 4:
                return colFlags[9];
            default:
                return 0;
        }
    }

    /**
     * Returns how many cells were actually filled, which is less than sign once the group has no
     * empty inner cell.
     */
    private static int fillCells(int group, int sign) {
        int count = 0;
        byte[] cell;
        for (int i = 0; i < sign; i++) {
            cell = pickCell(oppositeDir[group], true, true);
            if (cell == null) break;
            initRecord(cell);
            count++;
        }
        return count;
    }

    private static boolean moveInLane(int dir, boolean force) {
        int side = oppositeDir[dir];
        int lines = edgeLineFlags(side);
        // Only a side whose edge flag has bit 2 set can take a move.
        if ((lines & 2) == 0) return false;

        byte[] cell = pickCell(oppositeDir[dir], !force, force);
        if (cell != null) {
            if (cell[3] != 1) {
                initRecord(cell);
                if (!rollChance(bombY)) return false;

                byte[] nextCell = getCell(cell[0] + dirDx[dir], cell[1] + dirDy[dir]);
                if (nextCell[3] != 1 || nextCell[5] != 0 || nextCell[18] == 0) {
                    // Half the time the move keeps dir; otherwise it turns a quarter either way
                    // through clockwiseTurn or NAV_ORDER.
                    int directionA = rollChance(500) ? dir :
                            (rollChance(500) ? clockwiseTurn : NAV_ORDER)[dir];
                    nextCell = getCell(cell[0] + dirDx[directionA], cell[1] + dirDy[directionA]);
                    if (nextCell[3] != 1 || nextCell[5] != 0) {
                        return false;
                    }
                }
                cell[4] = nextCell[4];
                // This branch always reports false, even when byte 4 was copied.
                return false;
            } else if (force) {
                propagateFlow(cell, dir, force);
                return true;
            }
            return false;
        }
        return tryFillGroup(dir);
    }

    /**
     * Returns true even when no cell in the group was filled.
     */
    private static boolean tryFillGroup(int dir) {
        int group = oppositeDir[dir];
        if (justSettled) {
            return false;
        }
        // Runs only while laneIndex equals rowTicks and no bonus is active.
        if (laneIndex != rowTicks) {
            return false;
        }
        int[] cells2 = cellGroups[group];
        if (cells2 == null) return false;
        byte[] cell;
        for (int i = 1; i < cells2.length - 1; i++) {
            cell = cells[cells2[i]];
            if (cell[3] != 1 || cell[8] != 0) continue;
            propagateFlow(cell, dir, true);
        }
        return true;
    }

    private static void resetCells(boolean forceReset) {
        for (int i = 0; i < cells.length; i++) {
            byte[] cell = cells[i];
            if (forceReset) {
                cell[3] = 0;
                cell[17] = 1;
            } else {
                updateUnit(cell, false, false, false);
            }
        }
    }

    private static void refreshGroups() {
        // Starts at group 1, and within each group covers the end entries too.
        for (int i = 1; i < cellGroups.length; i++) {
            int[] cells2 = cellGroups[i];
            for (int j = 0; j < cells2.length; j++) {
                byte[] cell = cells[cells2[j]];
                updateUnit(cell, false, false, false);
            }
        }
    }

    private static int countFilledInGroup(int group) {
        int count = 0;
        int[] cells2 = cellGroups[group];

        byte[] cell;
        for (int i = 1; i < cells2.length - 1; i++) {
            cell = cells[cells2[i]];
            if (cell[3] != 1) continue;
            count++;
        }
        return count;
    }

    private static void dumpBoardText() {
        for (int y = 1; y < 14; y++) {
            String line = "byte ";
            for (int x = 1; x < 9; x++) {
                byte[] cell = cells[x + y * 10];
                String value = Integer.toString(getRecordCode(cell), 10);
                if (x != 8) {
                    value = new StringBuffer().append(value).append(", ").toString();
                }
                line = new StringBuffer().append(line).append(value).toString();
            }
        }
    }

    /**
     * Reads 104 bytes in row-major order, 13 rows of 8; the order must match saveBoard.
     */
    private static void loadBoard(byte[] values) {
        int i = 0;
        for (int y = 1; y < 14; y++) {
            for (int x = 1; x < 9; x++) {
                byte[] cell = cells[x + y * 10];
                setBlockType(cell, values[i++]);
            }
        }
    }

    private static void saveBoard(byte[] values) {
        int i = 0;
        for (int y = 1; y < 14; y++) {
            for (int x = 1; x < 9; x++) {
                byte[] cell = cells[x + y * 10];
                values[i++] = (byte) getRecordCode(cell);
            }
        }
    }

    private static void pushUndo() {
        // When the stack is full, drop the oldest snapshot.
        if (cursorX == undoSnapshots.length) {
            for (int i = 0; i < undoSnapshots.length - 1; i++) {
                System.arraycopy(undoSnapshots[i + 1], 0, undoSnapshots[i], 0, undoSnapshots[i].length);
            }
            cursorX--;
        }
        // cursorX is the number of stored snapshots, so slot cursorX is the next free one.
        saveBoard(undoSnapshots[cursorX]);
        cursorX++;
    }

    private static boolean popUndo() {
        if (cursorX == 0) {
            return false;
        }
        // A snapshot stores only stateIndex per cell, so bytes 15 and 16 are set afresh after
        // loading.
        resetBoard(false, true);
        cursorX--;
        loadBoard(undoSnapshots[cursorX]);
        setAllOwners(gravityDir);
        return true;
    }

    private static void clearUndo() {
        cursorX = 0;
    }

    private static boolean hasAnyMove() {
        // Every exit calls clearSelection, so the countGroup scans leave the selection as
        // clearSelection sets it.
        clearSelection();
        for (int y = 1; y < 14; y++) {
            for (int x = 1; x < 9; x++) {
                if (hasMoveAt(x, y)) {
                    clearSelection();
                    return true;
                }
            }
        }
        clearSelection();
        return false;
    }

    private static boolean hasMoveAt(int x, int y) {
        countGroup(x, y, false, false, false);
        if (selectionSize >= minGroupSize) {
            return true;
        }

        byte[] cell = cells[x + y * 10];
        if (cell[3] == 1) {
            // A filled cell in a mode other than 0, 6 or 7 counts as a move by itself.
            if (cell[5] != 0 && cell[5] != 7 && cell[5] != 6) {
                return true;
            }
        }
        return false;
    }

    private static void setAllOwners(int dir) {
        for (int x = 1; x < 9; x++) {
            for (int y = 1; y < 14; y++) {
                byte[] cell = cells[x + y * 10];
                cell[15] = (byte) dir;
                cell[16] = 1;
            }
        }
    }

    /**
     * rowShift holds a row's sub-cell offset in 1/256 of a cell. Leaving the byte range wraps the
     * sign and rotates the row by one. Example: 120 + 10 stores -126 and sweeps right, which is
     * 130 - 256. Landing exactly on 0 also sweeps. Crossing zero without wrapping, as 5 - 8 = -3,
     * clears the offset when allowRemoval is set.
     */
    private static void shiftRow(int y, int sign) {
        byte before = rowShift[y];
        int after = rowShift[y] + sign;
        rowShift[y] = (byte) after;
        if (rowShift[y] * before <= 0 && before != 0) {
            if (rowShift[y] * after <= 0) {
                sweepLine(1, y, sign > 0 ? 4 : 3);
            } else if (allowRemoval) {
                rowShiftSpeed[y] = 0;
                rowShift[y] = 0;
            }
        }

        for (int x = 1; x < 9; x++) {
            byte[] cell = cells[x + y * 10];
            if (cell[3] == 1) {
                cell[17] = 1;
            }
        }
    }

    /**
     * Same rule as shiftRow, for a column's offset in colShift and its colShiftSpeed.
     */
    private static void shiftColumn(int x, int sign) {
        byte before = colShift[x];
        int after = colShift[x] + sign;
        colShift[x] = (byte) after;
        if (colShift[x] * before <= 0 && before != 0) {
            if (colShift[x] * after <= 0) {
                sweepLine(x, 1, sign > 0 ? 2 : 1);
            } else if (allowRemoval) {
                colShiftSpeed[x] = 0;
                colShift[x] = 0;
            }
        }

        for (int y = 1; y < 14; y++) {
            byte[] cell = cells[x + y * 10];
            if (cell[3] == 1) {
                cell[17] = 1;
            }
        }
    }

    private static void scrollLine(int group, int value) {
        int i;
        switch (group) {
            case 1:
                // Rows move up one; the new value enters row 13 and its offset starts at 0.
                for (i = 1; i < 13; i++) {
                    rowShiftSpeed[i] = rowShiftSpeed[i + 1];
                    rowShift[i] = rowShift[i + 1];
                }
                rowShift[13] = 0;
                rowShiftSpeed[13] = (byte) value;
                break;
            case 2:
                for (i = 13; i > 1; i--) {
                    rowShiftSpeed[i] = rowShiftSpeed[i - 1];
                    rowShift[i] = rowShift[i - 1];
                }
                rowShift[1] = 0;
                rowShiftSpeed[1] = (byte) value;
                break;
            case 3:
                for (i = 1; i < 8; i++) {
                    colShiftSpeed[i] = colShiftSpeed[i + 1];
                    colShift[i] = colShift[i + 1];
                }
                colShift[8] = 0;
                colShiftSpeed[8] = (byte) value;
                break;
            case 4:
                // Columns move right one; the new value enters column 1 with offset 0.
                for (i = 8; i > 1; i--) {
                    colShiftSpeed[i] = colShiftSpeed[i - 1];
                    colShift[i] = colShift[i - 1];
                }
                colShift[1] = 0;
                colShiftSpeed[1] = (byte) value;
                break;
            default:
                return;
        }
    }

    /**
     * The sign gives the direction: up and left store -value, down and right store +value.
     */
    private static void setLineFlag(int x, int y, int group, int value) {
        switch (group) {
            case 1:
                colShiftSpeed[x] = (byte) (-value);
                break;
            case 2:
                colShiftSpeed[x] = (byte) value;
                break;
            case 3:
                rowShiftSpeed[y] = (byte) (-value);
                break;
            case 4:
                rowShiftSpeed[y] = (byte) value;
                break;
        }
    }

    private static boolean tryChain(int x, int y, int dir, int footprint, boolean force) {
        int matchFind = oppositeDir[dir];
        byte[] scan = getCell(x, y);

        if (force) {
            int active = 0;
            int empty = 0;
            // With force, every open, filled cell owned by the opposite side along dir must have
            // an open empty neighbour toward footprint and byte 8 clear, or nothing changes.
            while (scan != null && scan[2] == 0 && scan[3] == 1 && scan[15] == matchFind) {
                active++;

                byte[] footprintCell = getCell(scan[0] + dirDx[footprint],
                        scan[1] + dirDy[footprint]);

                if (footprintCell != null && footprintCell[2] == 0 && footprintCell[3] == 0 && scan[8] == 0) {
                    empty++;
                }

                scan = getCell(scan[0] + dirDx[dir], scan[1] + dirDy[dir]);
            }

            if (active != empty) return false;
        }

        scan = getCell(x, y);
        while (scan != null && scan[2] == 0 && scan[3] == 1 && scan[15] == matchFind) {
            setUnitFacing(scan, footprint);
            scan = getCell(scan[0] + dirDx[dir], scan[1] + dirDy[dir]);
        }

        if (!force) {
            if (dirDy[dir] != 0) {
                colFlags[x] |= 1;
                // 0xffffffff is -1 as an int, so this mask is -2, which clears only bit 1.
                colFlags[x + dirDx[footprint]] &= 0xffffffff - 1;
            } else if (dirDx[dir] != 0) {
                rowFlags[y] |= 1;
                rowFlags[y + dirDy[footprint]] &= 0xffffffff - 1;
            }
        }

        changed = true;
        return true;
    }

    private static void settleBoard() {
        // blinkTimer gates this to run only when it has counted down to 0, and sets it to 2 again.
        if (blinkTimer == 0) {
            blinkTimer = 2;
            clearSelection();
            propagateGroup(false);
            // A vertical gravityDir refreshes columns with bit 16; a horizontal one refreshes
            // rows.
            if (dirDy[gravityDir] != 0) {
                for (int i = 1; i < 9; i++) {
                    if ((colFlags[i] & 16) != 0) {
                        refreshColumn(i, true);
                    }
                }
            } else {
                for (int i = 1; i < 14; i++) {
                    if ((rowFlags[i] & 16) != 0) {
                        refreshRow(i, true);
                    }
                }
            }
        }
    }

    private static boolean markRow(int row) {
        if (row <= 0) return false;
        // Only a row past the top returns true; rows inside the board return false.
        if (row >= 14) return true;

        // Rows count from the bottom: row 1 is y 13 and row 13 is y 1.
        int y = 15 - row - 1;
        for (int x = 1; x < 9; x++) {
            byte[] cell;
            if ((cell = cells[x + y * 10])[3] != 0) {
                setRecordKind(cell, 6);
                boardValid = false;
            } else {
                initRecord(cell);
                cell[15] = 0;
                setRecordKind(cell, 6);
            }

            cell[22] = 0;
            cell[23] = 0;
        }
        rowShiftSpeed[y] = 0;

        return false;
    }

    /**
     * Undoes markRow's marks: bytes 22 and 23 go to 0 and mode 6 goes back to 0.
     */
    private static void resetMarks() {
        for (int i = 0; i < cells.length; i++) {
            cells[i][22] = 0;
            cells[i][23] = 0;
            if (cells[i][5] == 6) {
                setRecordKind(cells[i], 0);
            }
        }
    }

    private static void fireTriggers() {
        for (int i = 0; i < cells.length; i++) {
            byte[] cell = cells[i];
            if (cell[5] == 5) {
                setRecordKind(cell, 1);
            }
        }
    }

    private static void resetReplay() {
        hasReplay = false;
        replayState = 0;
    }

    private static void startReplay() {
        // A replay that reached state 2 is not restarted.
        if (replayState != 2) {
            resetCursor(rowBuffer, 1);
            replayState = 1;
            hasReplay = true;
        }
    }

    private static void stopReplay() {
        resetCursor(rowBuffer, 0);
        replayState = 3;
        hasReplay = true;
    }

    private static void advanceReplay() {
        if (!hasReplay || dialogSprite == null) return;

        // The mode is read before advanceCursor, which is handed rowBuffer and may rewrite it; &
        // 255 reads it as unsigned.
        int mode = rowBuffer[0] & 255;
        advanceCursor(dialogSprite, rowBuffer, false);
        if (mode == 1) {
            // Mode 1 ends in state 2 with hasReplay still set, so drawReplay keeps drawing it;
            // other modes end idle and hidden.
            if (rowBuffer[3] != 0) {
                replayState = 2;
                return;
            }
            return;
        }

        if (rowBuffer[3] != 0) {
            replayState = 0;
            hasReplay = false;
        }
    }

    private static void drawReplay(Graphics g) {
        if (!hasReplay || dialogSprite == null) return;
        drawCursor(g, dialogSprite, rowBuffer, 640, 360, 0);
    }

    /**
     * Newest text goes to slot 0 and the oldest drops off. messageLines needs at least one slot.
     */
    private static void logMessage(String text) {
        for (int i = messageLines.length - 1; i > 0; i--) {
            messageLines[i] = messageLines[i - 1];
        }
        messageLines[0] = text;
    }

    private static void logInfo(String text) {
        logMessage(text);
    }

    /**
     * Only logs; neither fail nor assertTrue stops the caller.
     */
    private static void fail(String message) {
        logException(new RuntimeException(message));
    }

    private static void assertTrue(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public static void logException(Exception e) {
        logMessage(e.toString());
    }

    private static void logMemory() {
        logInfo(new StringBuffer().append("Mem:").append(Runtime.getRuntime().freeMemory()).toString());
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void resetCursorState() {
        autoMode = false;
        centerCursor();
        leftHoldFrames = 0;
        handleMenuInput = 0;
        holdTime = 0;
        releaseFrames = 0;
        flashing = false;
        dirLatch = false;
        firstFrame = false;

        boardDirty = false;
        animFrame = 0;
        resetCursor(tempBytes, 0);
        animTick = 0;
        cooldown = 0;
        dirty = false;

        creditsShown = true;
    }

    private static void centerCursor() {
        cursorCol = 5;
        cursorRow = 7;
        byte[] cell = cells[cursorCol + cursorRow * 10];
        // Cells are 20 px and offsets are 1/256 of a cell; + 10 centres on the cell. Example:
        // column 5 with rowShift 64 gives 100 + 5 + 10 past offsetX. The row's rowShift moves x
        // and the column's colShift moves y.
        cursorPixelX = cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX + 10;
        cursorCenterY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
    }
    public static boolean cellBackground = true;
    public static byte nextCount;
    public static int moveTimer;
    public static byte[] boardBuffer;
    public static byte[][] groups;
    public static int currentLevel;
    public static int timer;
    public static int bossWidth;
    public static int bossHeight;
    public static int shakeOffset;
    public static int shakeTimer;
    public static int dropTimer;
    public static int gapTimer;
    public static boolean selectorLoop;
    public static boolean smartMove;
    public static boolean autoFire;
    public static boolean editMode;
    // Each sprite record holds 9 shorts: type, variant, x, y, dx, dy, tick, duration, value.
    public static boolean showOverlay;
    public static int debugPage;
    public static int debugFrameCount;
    public static int jumpRound;
    public static byte[] editBuffer;
    public static int shapeIndex;
    public static int debugLine;
    public static int[] debugKeys;
    public static int selectedTrophy;
    public static int slideTimer;
    public static int slideDirection;
    public static int slideX;
    public static String trophyText;
    public static String[] trophyTextLines;
    public static String trophyCounterText;
    public static String trophyGroupTitle;
    public static long randomSeed;
    public static boolean storedFlag;
    public static BitmapSprite burstSprite;
    public static BitmapSprite blastSprite;
    public static BitmapSprite shardSprite;
    public static BitmapSprite sparkSprite;
    public static BitmapSprite tomatoSprite;
    public static BitmapSprite electrifierSprite;
    public static BitmapSprite colorThiefSprite;
    public static BitmapSprite powerOrbSprite;
    public static BitmapSprite trophyPreview;
    public static int colorScheme;
    public static boolean paintBackground;
    public static boolean updateBoard;
    public static boolean paintBoard;
    public static int finalScore;
    public static int previousBest;
    public static boolean levelSelectClosed;
    public static boolean continuousNuke;
    public static boolean[] goalsReached;
    public static InputStream dataStream;
    public static boolean sortSquared;
    public static int linksToRemove;
    public static boolean autoSpawn;
    public static int gridState;
    public static int editSelection;
    public static int roundIndex;
    public static int[][] levelData;

    private static void updateSprites() {
        int destIndex = 0;
        int spritesWritten = 0;
        int lastLinkSpriteIndex = -1;
        // Records are compacted in place as they are read. destIndex never passes base, so copying
        // a survivor down never overwrites a record still to be read.
        for (int sprite = 0, base = 0; sprite < spriteCount; sprite++, base = sprite * 9) {
            int spriteType;
            if ((spriteType = spriteData[base + 0]) != 0) {
                // The tick is read before the increment at the end of the update. A duration of 15
                // lets a sprite live through 15 updates, and it is dropped on the 16th, when tick
                // is 15.
                int spriteTick = spriteData[base + 6] & 0xFFFF;

                if (spriteType == 1 || spriteType == 2) {
                    int velX = spriteData[base + 4];
                    int currX = spriteData[base + 2] & 0xFFFF;


                    if (currX < 50) {
                        velX += 2;
                    } else if (currX > 150) {
                        velX -= 2;
                    }

                    spriteData[base + 4] = (short) Math.min(Math.max(velX + randomRange(-1, 2), -2), 3);

                    // only the most recent link label stays alive
                    if (lastLinkSpriteIndex != -1) {
                        spriteData[lastLinkSpriteIndex + 0] = 0;
                    }

                    // destIndex is where this record will sit after compaction if it survives; if it
                    // is dropped in this pass the slot goes to the next survivor and
                    // lastLinkSpriteIndex returns to -1. A later link label clears the type at that
                    // new slot, not at the slot it was read from.
                    lastLinkSpriteIndex = destIndex;
                }

                if (spriteType == 10) {
                    short velX = spriteData[base + 4];
                    short velY = spriteData[base + 5];
                    int maxTicks = spriteData[base + 7] & 0xFFFF;
                    int tick = spriteData[base + 6] & 0xFFFF;

                    // after a short pause, head towards the power meter
                    if (tick == 6) {
                        int dstX = spriteData[base + 2] & 0xFFFF;
                        int dstY = spriteData[base + 3] & 0xFFFF;
                        // The orb's velocity is chosen so that it covers the distance to (176, 69)
                        // in the remaining maxTicks - 6 ticks. maxTicks must exceed 6 or this
                        // divides by zero. For example, x 100 with maxTicks 16 gives (176 - 100) /
                        // 10 = 7 per tick. Truncation can leave it a few pixels short.
                        spriteData[base + 4] = (short) ((176 - dstX) / (maxTicks - 6));
                        spriteData[base + 5] = (short) ((69 - dstY) / (maxTicks - 6));
                    }

                    if (tick < maxTicks) {
                        spriteData[base + 2] += velX;
                        spriteData[base + 3] += velY;
                    } else {
                        // Arrival pays half of colorLimit as power. For example, colorLimit 5 adds
                        // 2.
                        addPower(colorLimit / 2);
                        dropState = 4;
                        spriteData[base + 0] = 0;
                    }
                } else if (spriteType != 8) {
                    int currX = spriteData[base + 2] & 0xFFFF;
                    int currY = spriteData[base + 3] & 0xFFFF;
                    short velX = spriteData[base + 4];
                    short velY = spriteData[base + 5];
                    int newX = currX + velX;
                    int newY = currY + velY;
                    spriteData[base + 2] = (short) newX;
                    spriteData[base + 3] = (short) newY;
                    if (newX < 0 || newX > 640 || newY < 0 || newY > 360) {
                        spriteData[base + 0] = 0;
                    }
                }

                int duration;
                if ((duration = spriteData[base + 7]) != 0) {
                    if (spriteTick >= duration) {
                        spriteData[base + 0] = 0;
                    }
                }

                spriteData[base + 6]++;
            }

            // Any record whose type is now 0 is left out, including ones zeroed in this same pass
            // and empty slots.
            if (spriteData[base + 0] != 0) {
                if (destIndex != base) {
                    System.arraycopy(spriteData, base, spriteData, destIndex, 9);
                }
                destIndex += 9;
                spritesWritten++;
            } else if (lastLinkSpriteIndex == destIndex) {
                lastLinkSpriteIndex = -1;
            }
        }
        spriteCount = spritesWritten;
    }

    private static void drawSprites(Graphics graphics) {
        for (int index = 0; index < spriteCount; index++) {
            int base = index * 9;
            int x = spriteData[base + 2] & 0xFFFF;
            int y = spriteData[base + 3] & 0xFFFF;
            int tick = spriteData[base + 6] & 0xFFFF;
            String[] lines = null;
            BitmapSprite anim = null;
            int animation = 0;
            boolean oneShot = true;
            boolean removeWhenDone = false;
            int spriteType = spriteData[base + 0];
            if (spriteType == 1) {
                short value = spriteData[base + 8];
                lines = new String[]{"" + value};
            } else if (spriteType == 6) {
                int elapsed = spriteData[base + 6] & 0xFFFF;
                short duration = spriteData[base + 7];
                // The vertical ray spans 10 by 360 pixels and the horizontal one 640 by 10, the
                // full screen height or width. The remaining ticks are passed so the ray can fade
                // out.
                drawGradientDisk(graphics, x, y, 10, 360, 16745246, 15925022, duration - elapsed, duration);
            } else if (spriteType == 7) {
                int elapsed = spriteData[base + 6] & 0xFFFF;
                short duration = spriteData[base + 7];
                drawGradientDisk(graphics, x, y, 640, 10, 16745246, 15925022, duration - elapsed, duration);
            } else if (spriteType == 2) {
                short value = spriteData[base + 8];
                // The label blinks: it is hidden on ticks 1 and 3.
                if (tick < 4 && tick % 2 == 1) {
                    lines = null;
                } else if (value < 8) {
                    lines = new String[]{"RIFF", "x" + value};
                } else if (value < 16) {
                    lines = new String[]{"RIFF", "x" + value};
                } else {
                    lines = new String[]{"RIFF", "x" + value};
                }
            } else if (spriteType == 3) {
                anim = arrowLeft;
                removeWhenDone = true;
            } else if (spriteType == 5) {
                anim = buttonHelp;
                removeWhenDone = true;
            } else if (spriteType == 8) {
                switch (spriteData[base + 1] & 0xFF) {
                    case 0:
                        anim = bgSprite;
                        break;
                    case 1:
                        anim = frameSprite;
                        break;
                    case 2:
                        anim = blueSprite;
                        break;
                    default:
                        break;
                }
                animation = 1;
                removeWhenDone = true;
                oneShot = true;
            } else if (spriteType == 9) {
                switch (spriteData[base + 1] & 0xFF) {
                    case 0:
                        anim = bgSprite;
                        break;
                    case 1:
                        anim = frameSprite;
                        break;
                    case 2:
                        anim = blueSprite;
                        break;
                    default:
                        break;
                }
                removeWhenDone = true;
                oneShot = true;
            } else if (spriteType == 4) {
                // Field 1 packs a kind and a palette as kind + palette * 10. For example, 21 gives
                // kind 1 (shard) and palette 2. addSpriteWithColor builds it as color + row * 10.
                int kind = spriteData[base + 1] % 10;
                (anim = kind == 0 ? blastSprite : shardSprite).setPalette(spriteData[base + 1] / 10);
                animation = 0;
                removeWhenDone = true;
                oneShot = true;
            } else if (spriteType == 11) {
                int kind = spriteData[base + 1] % 10;
                // A tens digit of 1 selects palette 0, and any other value selects palette 2.
                int palette = (spriteData[base + 1] / 10) == 1 ? 0 : 2;
                (anim = blastSprite).setPalette(palette);
                animation = kind == 0 ? 1 : 2;
                removeWhenDone = true;
                oneShot = true;
            } else if (spriteType == 12) {
                int kind = spriteData[base + 1] % 10;
                (anim = shardSprite).setPalette(spriteData[base + 1] / 10);
                animation = kind == 0 ? 1 : 2;
                removeWhenDone = true;
                oneShot = true;
            } else if (spriteType == 10) {
                anim = powerOrbSprite;
                animation = spriteData[base + 1] & 0xFFFF;
                removeWhenDone = true;
                oneShot = false;
            }
            // Type 8 stores its target position in fields 4 and 5 instead of a velocity, and
            // duration must be nonzero because it divides. Both position and frame are
            // interpolated from the tick. For example, with duration 20, a 10-frame animation and
            // tick 14, it is drawn 70% of the way to the target on frame 7. Once the frame reaches
            // the frame count, it lands.
            if (spriteType == 8 && anim != null) {
                // a bonus flies from its start to its target cell, then hits a 2x3 block of cells
                int targetX = spriteData[base + 4] & 0xFFFF;
                int targetY = spriteData[base + 5] & 0xFFFF;
                int duration = spriteData[base + 7] & 0xFFFF;
                int drawX = x + tick * (targetX - x) / duration;
                int drawY = y + tick * (targetY - y) / duration;
                int frame;
                if ((frame = tick * anim.getAnimFrameCount(animation) / duration) < anim.getAnimFrameCount(animation)) {
                    anim.drawPart(graphics, animation, frame, drawX, drawY, 0);
                } else {
                    int variant = spriteData[base + 1] & 0xFFFF;
                    // The target is clamped to 263..453 by 65..355 before it becomes a cell. With
                    // 20-pixel cells from (258, 60) and 10 cells per row, x 300 and y 100 give
                    // column 2 and row 2.
                    if (targetX <= 263) {
                        targetX = 263;
                    } else if (targetX >= 453) {
                        targetX = 453;
                    }
                    if (targetY <= 65) {
                        targetY = 65;
                    } else if (targetY >= 355) {
                        targetY = 355;
                    }
                    int hitIndex;
                    // If the sprite table is full, no impact animation is shown, but the cells
                    // below are still hit and the board is refreshed.
                    if ((hitIndex = addSprite(9, targetX, targetY)) != -1) {
                        spriteData[hitIndex + 1] = (short) variant;
                        spriteData[hitIndex + 4] = 0;
                        spriteData[hitIndex + 5] = 0;
                    }
                    int column = (targetX - 258) / 20;
                    int row = (targetY - 60) / 20;
                    for (int step = 0; step < 3; step++) {
                        handleUnitCommand(cells[column + (row + step) * 10], variant);
                        handleUnitCommand(cells[column + 1 + (row + step) * 10], variant);
                    }
                    refreshBoard();
                    spriteData[base + 0] = 0;
                }
            } else if (anim != null) {
                // Only non-one-shot animations, here the power orb, wrap their frame. One-shot
                // sprites are removed after the last frame.
                if (!oneShot) {
                    tick %= anim.getAnimFrameCount(animation);
                }
                if (tick < anim.getAnimFrameCount(animation)) {
                    anim.drawPart(graphics, animation, tick, x, y, 0);
                } else {
                    spriteData[base + 0] = 0;
                }
            } else if (removeWhenDone) {
                spriteData[base + 0] = 0;
            }
            if (lines != null) {
                // Text labels are pushed back so that their half width stays within x 0..200. The
                // stored x is updated so the next frame starts there.
                int minX = textHalfWidth(lines);
                int maxX = 200 - minX;
                if (x < minX) {
                    x = minX;
                    spriteData[base + 2] = (short) x;
                }
                if (x > maxX) {
                    spriteData[base + 2] = (short) maxX;
                }
                selectFont(2);
                drawLines(graphics, lines, x, y, 17);
            }
        }
    }

    // Half the width of the widest line in the label font 2.
    private static int textHalfWidth(String[] lines) {
        selectFont(2);
        return maxTextWidth(lines) / 2;
    }

    /**
     * This returns the record's offset into spriteData (sprite number times 9), or -1 once 128
     * records exist. spriteData therefore needs at least 1152 shorts. Fields 1 and 8 are not
     * reset, so callers that read them must set them.
     */
    private static int addSprite(int type, int x, int y) {
        if (spriteCount >= 128) {
            return -1;
        } else {
            int index = spriteCount * 9;
            spriteData[index + 0] = (short) type;
            spriteData[index + 2] = (short) x;
            spriteData[index + 3] = (short) y;
            spriteData[index + 4] = (spriteData[index + 5] = 0);
            spriteData[index + 6] = (spriteData[index + 7] = 0);
            spriteCount++;
            return index;
        }
    }

    private static void addLinkSprite(int x, int y, int value) {
        int index = addSprite(2, x, y - 10);
        if (index != -1) {
            spriteData[index + 0] = 2;
            // The label rises 3 pixels per tick for 15 ticks, starting 10 pixels above the given
            // point.
            spriteData[index + 5] = -3;
            spriteData[index + 7] = 15;
            spriteData[index + 8] = (short) value;
        }
    }

    private static void addSpriteWithColor(int x, int y, int color, int row) {
        int index = addSprite(4, x, y);
        if (index != -1) {
            spriteData[index + 1] = (short) (color + row * 10);
        }
    }

    private static boolean drawDebugOption(String label) {
        int lineHeight = backBuffer.getFont().getHeight();
        String original = label;
        if (debugLine > 0) {
            label = debugLine + ") " + label;
        }
        backBuffer.drawString(label, 2, debugLine * lineHeight, 0);
        // Line n is triggered by debugDelays[n], and lines after the first are numbered. debugLine
        // wraps modulo the key count. Selecting an option closes the menu and clears the keys, so
        // options that should keep it open set debugPage back.
        boolean selected = isKeyPressed(debugDelays[debugLine]);
        debugLine = (debugLine + 1) % debugDelays.length;
        if (selected) {
            showToast(original, false);   debugPage = 0;      resetInputState();
        }
        return selected;
    }

    private static String stateLabel(boolean on)
    {
        return on ? "enabled" : "disabled";

    }

    private static boolean drawDebugMenu(Graphics graphics) {
        debugFrameCount++;
        if (debugPage == 0) {
            return false;
        }
        // This key steps through pages 1..5. Any page past 5 falls to the else branch and closes
        // the menu.
        if (isKeyPressed(65536)) {
            debugPage++;
        }
        fillScreen(graphics, 0);
        graphics.setColor(16711935);
        graphics.drawRect(0, 0, 639, 359);
        debugLine = 0;
        // drawDebugOption draws to backBuffer, so it must be set before the first option.
        backBuffer = graphics;
        backBuffer.setColor(16777215);
        int page = debugPage;
        if (page == 1) {
            drawDebugOption("Image set switches:");
            if (drawDebugOption("previous jump round"))
            {
                jumpRound = Math.max(jumpRound - 1, 0);
                debugPage = page;
            }
            if (drawDebugOption("jump to Round: " + (jumpRound + 1)))
            {
                // jumpRound is zero-based and shown plus one. roundIndex is set one below it, and
                // state 1 is then entered, the same state that "win current level" enters.
                roundIndex = jumpRound - 1;
                setRoundResult(1);
            }
            if (drawDebugOption("next jump round"))
            {
                // The jump round is kept within 0..7.
                jumpRound = Math.min(jumpRound + 1, 7);
                debugPage = page;
            }
            if (drawDebugOption("win current level"))
            {
                setRoundResult(1);
            }
            if (drawDebugOption("full power"))
            {
                addPower(100);
                showToast("full power!", false);
            }
            if (drawDebugOption("next shape"))
            {
                refreshGroups();
                resetCells(true);
                loadGridPlain(0, ++shapeIndex);
                gridState = 4;
                showToast("shape " + shapeIndex, false);
            }
            if (drawDebugOption("previous shape"))
            {
                refreshGroups();
                resetCells(true);
                loadGridPlain(0, --shapeIndex);
                gridState = 4;
                showToast("shape " + shapeIndex, false);
            }
        }
        else if (page == 2) {
            drawDebugOption("Gameplay switches:");
            if (drawDebugOption("more links"))
            {
                minGroupSize++;
                showToast("links to remove: " + minGroupSize, false);
            }
            if (drawDebugOption("few links"))
            {
                minGroupSize--;
                showToast("links to remove: " + minGroupSize, false);
            }
            if (drawDebugOption("more colors"))
            {
                colorLimit++;
                showToast("colors: " + colorLimit, false);
            }
            if (drawDebugOption("few colors"))
            {
                colorLimit--;
                showToast("colors: " + colorLimit, false);
            }
            if (drawDebugOption("auto fire"))
            {
                autoFire = !autoFire;
                showToast("auto fire " + stateLabel(autoFire), false);
            }
            if (drawDebugOption("auto move"))
            {
                autoMove = !autoMove;
                showToast("auto move " + stateLabel(autoMove), false);
            }
            if (drawDebugOption("smart move"))
            {
                smartMove = !smartMove;
                showToast("smart move " + stateLabel(smartMove), false);
            }
            if (drawDebugOption("edit mode"))
            {
                editMode = !editMode;
                editSelection = 0;
                // The first toggle takes a snapshot of the current board. Entering edit mode
                // clears undo and restores that snapshot, and leaving saves the edited board back
                // into it.
                if (editBuffer == null) {
                    editBuffer = new byte[boardSize];
                    saveBoard(editBuffer);
                }
                if (editMode) {
                    clearUndo();
                    loadBoard(editBuffer);
                } else {
                    saveBoard(editBuffer);
                }
                showToast("edit mode " + stateLabel(editMode), false);
            }
            if (drawDebugOption("selector loop"))
            {
                selectorLoop = !selectorLoop;
                showToast("selector loop " + stateLabel(selectorLoop), false);
            }
            if (drawDebugOption("continuous nuke"))
            {
                continuousNuke = !continuousNuke;
                showToast("continuous nuke " + stateLabel(continuousNuke), false);
            }
        }
        else if (page == 3) {
            drawDebugOption("Debug switches:");
            if (drawDebugOption("auto spawn"))
            {
                autoSpawn = !autoSpawn;
                showToast("auto spawn " + stateLabel(autoSpawn), false);
            }
            if (drawDebugOption("kill all"))
            {
                resetCells(false);
            }
            if (drawDebugOption("change spawning direction"))
            {
                setSpawnDirection(-1);
            }
            if (drawDebugOption("sort squared"))
            {
                sortSquared = !sortSquared;
                showToast("sort squared " + stateLabel(sortSquared), false);
            }
            if (drawDebugOption("sort cubes"))
            {
                setSpinning(false);
            }
            if (drawDebugOption("tomatoe!!!"))
            {
                spawnBonus(0);
            }
            if (drawDebugOption("electrifier!!!"))
            {
                spawnBonus(1);
            }
            if (drawDebugOption("color thief!!!"))
            {
                spawnBonus(2);
            }
            if (drawDebugOption("rays!"))
            {
                startTransitionPattern(0, -1, sceneVariant);
            }

        }
        else if (page == 4) {
            drawDebugOption("Sound switches:");
            if (drawDebugOption("turn on/off"))
            {
                SoundManager.setSoundOn(!SoundManager.isSoundOn());
                showToast("sound " + stateLabel(SoundManager.isSoundOn()), false);
            }
            if (drawDebugOption("play midi"))
            {
                SoundManager.play(9, false);
                showToast("playing midi", false);
            }
            if (drawDebugOption("play wav"))
            {
                showToast("playing sound", false);
            }
        }
        else if (page == 5) {
            drawDebugOption("Performance switches:");
            if (drawDebugOption("show fps"))
            {
                showFps = !showFps;
            }
            if (drawDebugOption("paint background"))
            {
                paintBackground = !paintBackground;
                showToast("paint background " + stateLabel(paintBackground), false);
            }
            if (drawDebugOption("update board"))
            {
                updateBoard = !updateBoard;
                showToast("update board " + stateLabel(updateBoard), false);
            }
            if (drawDebugOption("paint board"))
            {
                paintBoard = !paintBoard;
                showToast("paint board " + stateLabel(paintBoard), false);
            }
            drawDebugOption("blocks");
            if (drawDebugOption("cell background"))
            {
                cellBackground = !cellBackground;
                showToast("cell bkg " + stateLabel(cellBackground), false);
            }
        }
        else { debugPage = 0; }
        // It returns true whenever a page was drawn this frame, even if that page has just closed
        // the menu.
        if (debugPage == 0) {
            stopDebugMenu();
        }
        return true;
    }

    // The menu painted over the whole screen, so the board is redrawn in full once it closes.
    private static void stopDebugMenu() {
        debugLine = 0;
        resetInputState();
        markClearNeeded();
    }

    private static void paintOverlayIfShown() {
        if (showOverlay) {
            updateTransition(screenGraphics);
        }
    }

    private static void openTrophyScreen() {
        SoundManager.stop();
        loadStrings(271581184, 4);
        slideTimer = 0;
        slideDirection = 0;
        slideX = 320;
        // drawTrophyScreen draws the slide arrows from it, which the menus may not have loaded.
        if (arrowSprite == null) {
            arrowSprite = loadSprite(1179652, -1);
        }
        loadTrophyInfo();
    }

    private static void closeTrophyScreen() {
        trophyPreview = null;
        clearStrings(4);
    }

    private static void updateTrophyScreen() {
        // A slide lasts 12 ticks. While the timer falls from 11 to 7, the preview moves out by 64
        // pixels per tick and reaches 320 ± 320, the screen edge. At 6 it is hidden and the new
        // level's data is loaded. From 5 to 0 it comes in from the opposite edge at 53 pixels per
        // tick and ends 318 pixels in. The next idle frame snaps it to 320.
        if (slideTimer != 0) {
            // halfway through the slide the new level's data is loaded
            if (slideTimer == 6) {
                loadTrophyInfo();
            }
            slideTimer--;
            if (slideTimer > 6) {
                int offset = 64 * (12 - slideTimer);
                slideX = 320 + slideDirection * offset;
            } else {
                int start = slideDirection == 1 ? 0 : 640;
                int offset = 53 * (6 - slideTimer);
                slideX = start + slideDirection * offset;
            }
        } else {
            slideX = 320;
            // New key input is read only when no slide is running, so a slide is never restarted
            // halfway.
            if (isKeyPressed(2064)) {
                selectNextTrophy();
            } else if (isKeyPressed(520)) {
                selectPreviousTrophy();
            }
        }
        drawTrophyScreen(screenGraphics);
        if (isKeyPressed(524288)) {
            SoundManager.resume();
            backFromTrophies = true;
            resetStack(5);
        }
    }

    private static void selectNextTrophy() {
        int next = selectedTrophy;
        // Levels wrap around within 0..43, so trophyTable must hold 44 entries.
        if (++next >= 44) {
            next = 0;
        }
        slideTimer = 12;
        slideDirection = -1;
        selectedTrophy = next;
    }

    private static void selectPreviousTrophy() {
        int previous = selectedTrophy;
        if (--previous < 0) {
            previous = 43;
        }
        slideTimer = 12;
        slideDirection = 1;
        selectedTrophy = previous;
    }

    private static void drawTrophyScreen(Graphics graphics) {
        drawBackground(graphics);
        drawBanners(graphics);
        drawTitle(graphics, 53);
        selectFont(0);
        setFontPalette(0);
        if (slideTimer == 0) {
            if (trophyGroupTitle != null) {
                setFontPalette(1);
                drawText(graphics, trophyGroupTitle, 320, 144, 3);
            }
            setFontPalette(0);
            if (trophyTextLines == null) {
                trophyTextLines = wrapText(trophyText, 576);
            }
            drawLines(graphics, trophyTextLines, 320, 259, 17);
        }
        drawText(graphics, trophyCounterText, 320, 345, 3);
        arrowSprite.drawCell(graphics, 4, 240, 345, 0);
        arrowSprite.drawCell(graphics, 5, 400, 345, 0);
        trophyPreview.setPalette(trophyLocked ? 0 : 1);
        // While the timer is 6 the preview is not drawn, because its position is then the far edge
        // of the slide.
        if (slideTimer != 6) {
            trophyPreview.drawCell(graphics, 0, slideX, 205, 0);
        }
        drawHudIcons(graphics, -1, 1, -1, -1);
    }

    private static void loadTrophyInfo() {
        int[] entry = trophyTable[selectedTrophy];
        preparePreview(entry[1], -1);
        trophyText = getTrophyText(entry);
        // The description is rewrapped lazily at width 576 by drawTrophyScreen, so the old lines
        // are dropped here.
        trophyTextLines = null;
        trophyLocked = isTrophyLocked(entry);
        trophyCounterText = "" + (selectedTrophy + 1) + "/" + 44;
        // A title id of -1 selects the fixed string 141.
        trophyGroupTitle = getString(entry[0] != -1 ? 131080 + entry[0] : 141);
    }

    // Loads the picture of trophy slot; drawTrophyScreen needs palettes 0 and 1, so mask -1.
    private static void preparePreview(int slot, int mask) {
        trophyPreview = loadSprite(helpTextIds[slot], mask);
    }

    // An entry is locked until it is earned ([3] set).
    private static boolean isTrophyLocked(int[] entry) {
        return entry[3] == 0;
    }

    /**
     * The store holds a single one-byte record. In RMS the first added record gets id 1, so later
     * saves overwrite record 1. Any exception is swallowed, so a failed save leaves the store as
     * it was.
     */
    private static void saveSettings() {
        byte[] data = new byte[1];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            data[0] = storedFlag ? (byte) 1 : (byte) 0;
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * An empty store or any failure leaves storedFlag unchanged. Only the byte value 1 reads as
     * true.
     */
    private static void loadSettings() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception ex) {}
        if (data != null) {
            storedFlag = data[0] == 1;
        }
    }

    private static void drawPlainText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }
  public static final int[] ITEM_FRAMES = {0, 0, 6, 7, 8, 9, 10, 11};
  public static boolean optionSound = true;
  public static boolean optionVibration = true;
  public static final int GEM_COLOR_COUNT = colorPalette.length;
  public static final int[] GEM_PALETTES = {0, 1, 2, 3, 4, 5, 6};
  public static int frameDelay;
  public static Canvas canvasInstance;
  public static boolean loadingFinished;
  public static boolean pendingResume;
  public static boolean continueReady;
  public static long lastPaintTime;
  public static int loadStage;
  public static long pauseStartTime;
  public static boolean DEBUG;
  public static boolean keepScreenOnResume;
  public static int[][] layoutTable;
  public static byte[] keyStates;
  public static boolean cutsceneDone;
  public static boolean messageVisible;
  public static int settingIndex;
  public static int backgroundOffset;
  public static int bannerOffset;
  public static int[] settingValues;
  public static int optionsCursor;
  public static int levelCursor;
  public static int optionsCount;
  public static int[] tutorialFlags;
  public static int fontColor;
  public static int recordsCursor;
  public static int recordsOffset;
  public static int recordsTotal;
  public static int saveCounter;
  public static int hudMode;
  public static int splashFrame;
  public static int clearFrame;
  public static int clockTicks;
  public static int exitTimer;
  public static int helpTimer;
  public static int helpOffsetX;
  public static int helpOffsetY;
  public static int exitStep;
  public static int continueStep;
  public static int spriteLoadStep;
  public static long stateStartTime;
  public static int stateFrame;
  public static int mainMenuFrames;
  public static byte[] logoAnimState;
  public static BitmapSprite logoSprite;
  public static boolean returnFromEnding;
  public static int levelNameTimer;
  public static int cutsceneStep;
  public static boolean languageSelectForced;
  public static long portraitHintTime;
  public static int logoShown;
  public static int resumeCount;
  public static int helpSection;
  public static int helpPage;
  public static int helpPageCount;
  public static int helpScroll;
  /**
   * Icon type per help page, indexed by section offset plus page, so it needs 26 entries (17 + 9).
   * -1 means no icon, and text then starts at y 122. The table itself is charActionMap, filled in
   * the static block; paintHelp reads it there.
   */
  public static int[] HELP_PAGE_ICONS;
  public static BitmapSprite gemSprite;
  public static BitmapSprite itemSprite;
  public static BitmapSprite tutorialSprite;
  public static BitmapSprite trapSprite;
  public static BitmapSprite enemySprite;
  public static BitmapSprite bonusSprite;
  public static Image splash;
  public static Image splashTitle;
  public static boolean firstDraw;
  public static boolean paintAll;
  public static int gameTicks;
  public static int keyRepeat;
  public static int transitionFrame;
  public static int helpLoadStep;
  public static int helpUnloadStep;
  public static int ingameOptionsCursor;
  public static int ingameOptionsOffset;
  public static int ingameOptionsCount;
  public static boolean messageBoxActive;
  public static boolean popupActive;
  public static int popupResult;
  public static int textCursor;
  public static int textLength;
  public static int creditsOffset;
  public static int creditsSpeed;
  public static int backgroundStep;
  public static int scoreCursor;
  public static boolean hudEnabled;
  public static int loadingFrame;
  public static int frameState;
  public static int stateCount;
  public static int pendingLevel;
  public static int promptShown;
  public static int bonusLives;
  public static int bonusContinues;
  public static int highestLevel;
  public static int loadDelay;
  public static boolean redrawEachFrame;
  public static int[] stateStack;
  public static byte stateStackTop;
  public static int language;

  // Shown when the device is held in portrait: splash plus a localized hint.
  private static void showPortraitHint() {
    int screenW = displayCanvas.getWidth();
    int screenH = displayCanvas.getHeight();

    if (screenGraphics == null) {
      return;
    }

    // logoShown stays 0 until the logo state has run, so a portrait start before that loads the
    // background here.
    if (logoShown == 0) {
      loadRecord(0);
    }

    screenGraphics.setClip(0, 0, 640, 640);

    // Image and sprite failures are ignored so the hint text below is still drawn.
    try {
      if (splashImage == null) {
        splashImage = Image.createImage("/splash.png");
      }
      if (splashImage != null) {
        // Transform 5 is Sprite.TRANS_ROT90. The 640x320 landscape splash is drawn a quarter turn
        // round, 320 wide and 640 tall, with its top-left at x 20.
        screenGraphics.drawRegion(splashImage, 0, 0, 640, 320,
                5, 20, 0, 0);
      }
      if (buttonStart == null) {
        if (logoShown == 0) {
          loadResourceIndex();
        }
        loadSprites();
      }
      drawBand(screenGraphics, (screenH >> 1) - 80, 190);
    } catch (Exception e) {
    }

    screenGraphics.setColor(0xffffff);
    screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // Anchor 1|16 is HCENTER|TOP. The four lines sit 40 px apart, from 60 above to 60 below the
    // screen middle.
    switch (languageIndex) {
      case 1:
        drawPlainText(screenGraphics, "Ce jeu n'est pas support\u00e9 en mode", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawPlainText(screenGraphics, "portrait. Veuillez passer en mode", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawPlainText(screenGraphics, "paysage et vous assurer que le capteur", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawPlainText(screenGraphics, "de mouvements est activ\u00e9.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 2:
        drawPlainText(screenGraphics, "Dieses Spiel funktioniert nicht im", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawPlainText(screenGraphics, "Hochformat. W\u00e4hle bitte die", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawPlainText(screenGraphics, "Bildschirmeinstellung Querformat", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawPlainText(screenGraphics, "und die Sensoreinstellung AN.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 3:
        drawPlainText(screenGraphics, "Questo gioco non supporta la modalit\u00e0", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawPlainText(screenGraphics, "portrait. Ritorna alla modalit\u00e0 land-", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawPlainText(screenGraphics, "scape e assicurati che le imposta-", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawPlainText(screenGraphics, "zioni del sensore siano attivate.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 4:
        drawPlainText(screenGraphics, "Este juego no es compatible con el", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawPlainText(screenGraphics, "modo retrato. Por favor, cambia tu", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawPlainText(screenGraphics, "pantalla a modo apaisado y aseg\u00farate", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawPlainText(screenGraphics, "de que el sensor est\u00e9 activado.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 5:
        drawPlainText(screenGraphics, "Este jogo n\u00e3o funciona no modo", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawPlainText(screenGraphics, "retrato. Por favor, mude sua tela", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawPlainText(screenGraphics, "para o modo paisagem e verifique", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawPlainText(screenGraphics, "se o sensor est\u00e1 ativado - ON.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;

      default:
        drawPlainText(screenGraphics, "This game cannot run in portrait", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawPlainText(screenGraphics, "mode. Please switch your screen back", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawPlainText(screenGraphics, "to landscape mode and make sure", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawPlainText(screenGraphics, "your sensor setting is set to ON.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;

    }

    // portraitHintTime keeps the time the hint was first shown; -1 means not yet recorded.
    if (portraitHintTime == -1) {
      portraitHintTime = System.currentTimeMillis();
    }
  }

  /**
   * Blacks out the whole 640x640 area and sets paintAll and firstDraw so following frames redraw
   * everything. Does nothing without a graphics context.
   */
  private static void clearAll() {
    if (screenGraphics != null) {
      paintAll = true;
      firstDraw = true;
      screenGraphics.setClip(0, 0, 640, 640);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 640, 640);
    }
  }

  private static void readClock() {
    System.currentTimeMillis();
  }

  // Runs one phase (0 init, 1 paint, 2 stop) of the given game state.
  private static void updateState(int state, int phase) {
    // While a resume is pending, no state code runs. Each call only yields until the canvas is
    // shown again, then restores the screen, keys and menus once and returns, so the state itself
    // continues on the next call.
    if (pendingResume) {
      if (displayCanvas.isShown()) {
        pendingResume = false;
        if (!keepScreenOnResume) {
          clearAll();
        }
        resetInputState();
        resumeCount++;
        paintAll = true;
        // On resume in play (state 10), the pause menu 3 is reopened when no box or popup is
        // showing, or when the one showing is of type 3. Any other box stays as it was.
        if (state == 10 && menuScreen == 3 && (inMenu || menuOpening) || state == 10 && !inMenu && !menuOpening) {
          openRootScreen(3, true);
          if (highestLevel >= 11 && tutorialKind == -1 && promptShown == 0 && getQueueSize() == 0 && !messageShown
                  && (!hudEnabled || hudSprite != null && hudMode != 2)) {
            enqueueMessage(getString(79));
          }
        } else if (state != 4 && state != 5 && state != 15) {
          if (state == 17) {
            openRootScreen(16, false);
          }
        } else {
          SoundManager.resume();
        }
        // A type-9 popup (the yes/no screen 9) open at suspend gets its cursor back on item 1.
        if ((inMenu || menuOpening) && menuScreen == 9) {
          cursorPos = 1;
        }
      }
      try {
        Thread.yield();
        return;
      } catch (Exception e) {
        return;
      }
    }

    // stateFrame counts paint calls since the last init or stop, so it is 1 on the first paint
    // frame. Several states use that frame for one-time setup.
    if (phase == 1) {
      stateFrame++;
    } else {
      stateFrame = 0;
      stateStartTime = currentTime;
    }

    switch (state) {
      case 0:
        switch (phase) {
          case 1:
            // State 0 does its work on its first paint call, then hands over to the logo state 1.
            initGame();
            logInfo("DEBUG CONSOLE");
            DEBUG = false;
            resetStack(1);
            debugText = getAppVersion();
            loadResourceIndex();
            break;
          default:
            break;
        }
        break;

      case 1:
        logoShown = 1;
        switch (phase) {
          case 1:
            // The logo sprite and its 4-byte animation state are created once, on the first paint
            // frame.
            if (stateFrame == 1) {
              logoSprite = loadSprite(2621440, -1);
              assertTrue(logoSprite != null, "northwind logo sprite not loaded!");
              logoAnimState = new byte[4];
              resetCursor(logoAnimState, 0);
            }

            if (logoSprite != null) {
              fillScreen(screenGraphics, 0xffffff);
              drawCursor(screenGraphics, logoSprite, logoAnimState, 205, 180, 0);
              advanceCursor(logoSprite, logoAnimState, false);
              if (logoAnimState[3] != 0) {
                resetInputState();
              }
            }

            // The logo stays at least 3000 ms after entering the state and until its animation
            // reports finished in slot 3. Both must hold before moving on to loading.
            if ((logoAnimState[3] != 0) && ((currentTime - stateStartTime) > 3000)) {
              logoSprite = null;
              logoAnimState = null;
              resetStack(2);
            }
            break;
          default:
            break;
        }
        break;

      case 2:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            resetLoadStep();
            break;
          case 1:
            // When loading completes, the next state is language selection (18) instead of another
            // bar frame.
            if (stepLoading()) {
              resetStack(18);
              break;
            }
            fillScreen(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawLoadingBar(getProgressPercent(), false);
            break;
          default:
            break;
        }
        break;

      case 3:
        switch (phase) {
          case 0:
            setScreen(1);
            break;
          case 1:
            drawBackground(screenGraphics);
            drawBanners(screenGraphics);
            if (!inMenu && !menuOpening) {
              resetStack(4);
            }
            break;
          default:
            break;
        }
        break;

      case 4:
        switch (phase) {
          case 0:
            SoundManager.play(1, false);
            setEffectMode(false, false);
            break;
          case 1:
            fillScreen(screenGraphics, 0);
            try {
              splashTitle = Image.createImage("/splash_EN.png");

              screenGraphics.drawImage(splashImage, 0, 0, 0);

              screenGraphics.drawImage(splashTitle, 160, 80, 0);

              drawContinuePrompt(false);
            } catch (Exception e) {
            }
            if (isKeyPressed(132096)) {
              // mainMenuFrames is set to 1 so state 5 skips replaying track 1, which state 4 already
              // started. State 23 sets it back to 0 in its stop phase, so state 5 does play it
              // after a continue.
              mainMenuFrames = 1;
              resetStack(5);
            }
            break;
          default:
            break;
        }
        break;

      case 5:
        switch (phase) {
          case 0:
            // The splash images are only used by the title state, so they are dropped on entering
            // the menu.
            splashImage = null;
            splashTitle = null;
            setEffectMode(true, true);
            break;
          case 1:
            if (mainMenuFrames == 0) {
              SoundManager.play(1, false);
            }
            drawBackground(screenGraphics);
            drawBanners(screenGraphics);
            selectFont(0);
            mainMenuFrames++;
            if (!inMenu && !menuOpening) {
              openRootScreen(2, returnFromEnding);
              returnFromEnding = false;
            }
            break;
          default:
            break;
        }
        break;

      case 7:
        switch (phase) {
          case 0:
            setEffectMode(true, true);
            enterCredits();
            break;
          case 1:
            updateCredits();
            break;
          case 2:
            leaveCredits();
            break;
          default:
            break;
        }
        break;

      case 8:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            SoundManager.stop();
            resetLoadStep();
            resetRound(true);
            break;
          case 1:
            // The key prompt appears only once loadStep is 0, loadDelay has run out and the game
            // reports loaded. Until then the bar is drawn.
            if (loadStep == 0 && loadDelay <= 0 && stepLevelLoading()) {
              fillScreen(screenGraphics, 0);
              drawBanners(screenGraphics);
              drawContinuePrompt(false);
              if (isKeyPressed(132096)) {
                // Pressed coordinates are reset to -1 so the tap that confirmed the prompt leaves
                // no pressed position behind for state 10.
                TouchInput.pointerX = -1;
                TouchInput.pointerY = -1;
                resetStack(10);
              }
            } else {
              fillScreen(screenGraphics, 0);
              drawBanners(screenGraphics);
              drawLoadingBar(getProgressPercent(), true);
            }
            // updateLoading runs on every frame, both while the bar is shown and while waiting for
            // the key.
            updateLoading();
            break;
          default:
            break;
        }
        break;

      case 10:
        switch (phase) {
          case 0:
            setEffectMode(false, false);
            break;
          case 1:
            if (redrawEachFrame) {
              setEffectMode(false, false);
            }
            runFrame();
            break;
          default:
            break;
        }
        break;

      case 12:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            break;
          case 1:
            updateLevelWon();
            paintLevelWon(screenGraphics);
            break;
          case 2:
            resetInputState();
            break;
          default:
            break;
        }
        break;

      case 13:
        if (phase == 0) {
          setEffectMode(true, false);
        }
        if (phase == 1) {
          // Frame 1 only draws an empty bar; score updates begin on frame 2.
          if (stateFrame == 1) {
            fillScreen(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawLoadingBar(0, true);
            break;
          }
          updateScore();
        }
        break;

      case 14:
        switch (phase) {
          case 0:
            setEffectMode(false, false);
            break;
          case 1:
            fillScreen(screenGraphics, 0);
            selectFont(0);
            drawStringById(screenGraphics, 131, 320, 90, 17);
            // Every frame draws the exit message first. Frame 1 also calls prepareExit and frame 3
            // quits, so the message is on screen before the exit work.
            if (stateFrame > 2) {
              exitGame();
              break;
            }
            if (stateFrame == 1) {
              prepareExit();
            }
            break;
          default:
            break;
        }
        break;

      case 15:
        switch (phase) {
          case 0:
            infoText = "";
            playerName = "";
            startNameEntry();
            break;
          case 1:
            runNameEntry();
            break;
          default:
            break;
        }
        break;

      case 16:
        if (phase == 1) {
          // State 16 lasts one frame: its first paint pops back to the state beneath it.
          popState();
        }
        break;

      case 17:
        switch (phase) {
          case 0:
            initSlotMap();
            break;
          case 1:
            updateSlotMap();
            break;
          case 2:
            exitSlotMap();
            break;
          default:
            break;
        }
        break;

      case 18:
        switch (phase) {
          case 0:
            // A stored language is applied directly unless the choice is forced. Language -1 or a
            // forced choice resets it to 0 and opens the language menu. Either way, phase 1 moves
            // to state 3 once no menu is showing, then saves the settings.
            if (languageIndex != -1 && !languageSelectForced) {
              loadPageStrings(languageIndex);
              break;
            }
            languageIndex = 0;
            loadStrings(271384576, 0);
            loadStrings(271450130, 7);
            setScreen(11);
            break;
          case 1:
            drawBackground(screenGraphics);
            drawBanners(screenGraphics);
            if (!inMenu && !menuOpening) {
              resetStack(3);
              languageSelectForced = false;
              saveSettings();
            }
            break;
          default:
            break;
        }
        break;

      case 19:
        if (phase == 1) {
          if (stateFrame == 1) {
            setEffectMode(false, false);
            startStageIntro();
            SoundManager.play(3, false);
            break;
          }
          updateStageIntro();
        }
        break;

      case 20:
        switch (phase) {
          case 0:
            setEffectMode(true, true);
            initHelp();
            break;
          case 1:
            updateHelp();
            break;
          case 2:
            exitHelp();
            break;
          default:
            break;
        }
        break;

      case 21:
        break;

      case 22:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            openTrophyScreen();
            break;
          case 1:
            updateTrophyScreen();
            break;
          case 2:
            closeTrophyScreen();
            break;
          default:
            break;
        }
        break;

      case 23:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            resetLoadStep();
            releaseLevelSprites();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && stepLeaveLevel()) {
              resetStack(5);
              break;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 640, 360);
            drawBanners(screenGraphics);
            drawLoadingBar(getProgressPercent(), true);
            break;
          case 2:
            mainMenuFrames = 0;
            break;
          default:
            break;
        }
        break;

      case 24:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            SoundManager.stop();
            resetLoadStep();
            releaseLevelSprites();
            break;
          case 1:
            if (stepLevelResume()) {
              resetStack(12);
              break;
            }
            fillScreen(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawLoadingBar(getProgressPercent(), true);
            break;
          default:
            break;
        }
        break;

      case 25:
        switch (phase) {
          case 0:
            setEffectMode(true, false);
            SoundManager.stop();
            resetLoadStep();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && stepLeaveLevel()) {
              resetStack(17);
              break;
            }
            fillScreen(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawLoadingBar(getProgressPercent(), true);
            break;
          default:
            break;
        }
        break;

      case 26:
        switch (phase) {
          case 0:
            SoundManager.play(3, false);
            setEffectMode(true, false);
            resetLoadStep();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && stepCutsceneLoading()) {
              resetStack(27);
              break;
            }
            fillScreen(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawLoadingBar(getProgressPercent(), true);
            break;
          default:
            break;
        }
        break;

      case 27:
        switch (phase) {
          case 0:
            setEffectMode(false, false);
            break;
          case 1:
            if (drawCutscene(screenGraphics, stateFrame, false)) {
              drawContinuePrompt(false);
              if (isKeyPressed(132096)) {
                // After the cutscene, a pending level (not -1) goes to loading state 8; otherwise
                // it goes to state 25.
                resetStack(tutorialKind != -1 ? 8 : 25);
              }
            }
            break;
          default:
            break;
        }
        break;

      case 28:
        switch (phase) {
          case 0:
            SoundManager.play(1, false);
            setEffectMode(true, false);
            resetLoadStep();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && stepCutsceneLoading()) {
              resetStack(29);
              break;
            }
            fillScreen(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawLoadingBar(getProgressPercent(), true);
            break;
          default:
            break;
        }
        break;

      case 29:
        switch (phase) {
          case 0:
            cutsceneStep = 0;
            setEffectMode(false, false);
            break;
          case 1:
            if (cutsceneStep == 0) {
              if (drawCutscene(screenGraphics, stateFrame, true)) {
                drawContinuePrompt(false);
                if (isKeyPressed(132096)) {
                  cutsceneStep++;
                }
              }
              break;
            }
            // cutsceneStep becomes 1 only after the key, so this runs on the following frame.
            // State 5 passes the flag to openMenu once and then clears it.
            returnFromEnding = true;
            resetStack(23);
            break;
          default:
            break;
        }
        break;

      case 30:
        showPortraitHint();
        readClock();
        break;

      default:
        logInfo("Unknown game state: " + state);
        break;
    }

    if (phase == 1) {
      paintMenuList(screenGraphics);
      updateScreenInput();
      // Touch events are cleared after every paint frame, so each one is seen by one frame only.
      TouchInput.touchState = 0;
    }

    // Level name banner, shown for a fixed number of frames
    if (levelNameTimer >= 0 && currentState() == 4) {
      drawMessageBar(screenGraphics, levelNameTimer);
      levelNameTimer++;
      if (levelNameTimer >= 42) {
        levelNameTimer = -1;
      }
    }
    updateEffects();
  }

  private static void exitGame() {
    SoundManager.stop();
    stopRunning();
  }

  /**
   * True only when loadRecord(3) succeeds and the saved stage or step (bestStage, bestStep) is
   * above 0.
   */
  private static boolean hasSavedProgress() {
    if (loadRecord(3)) {
      if (bestStage <= 0 && bestStep <= 0) {
        return false;
      }
      return true;
    }
    return false;
  }

  private static void initHelp() {
    SoundManager.pause();
    helpPage = 0;
    helpScroll = 0;
    // Section 0 has 17 pages and any other section has 9. paintHelp offsets the second section by
    // 17 in the shared tables.
    helpPageCount = helpSection == 0 ? 17 : 9;
    loadHelp();
  }

  private static void setHelpSection(int section) {
    helpSection = section;
    helpPage = 0;
    helpScroll = 0;
    // Dropping helpLines makes the text of the new section be rebuilt; page and scroll restart at
    // 0.
    helpLines = null;
  }

  private static void exitHelp() {
    resetSprites();
  }

  private static void updateHelp() {
    // next page, wrapping around
    if (isKeyPressed(2064)) {
      helpPage++;
      helpScroll = 0;
      // For example, with 9 pages, page 8 plus one wraps to 0, and previous from page 0 wraps to
      // 8.
      if (helpPage == helpPageCount) {
        helpPage = 0;
      }
      helpLines = null;
    }
    // previous page, wrapping around
    if (isKeyPressed(520)) {
      helpPage--;
      helpScroll = 0;
      if (helpPage == -1) {
        helpPage = helpPageCount - 1;
      }
      helpLines = null;
    }
    if (isKeyPressed(8196)) {
      // Only the lower scroll bound 0 is kept here.
      helpScroll++;
    }
    if (isKeyPressed(130)) {
      helpScroll--;
      if (helpScroll < 0) {
        helpScroll = 0;
      }
    }
    paintHelp(screenGraphics);
    if (isKeyPressed(524288)) {
      // After the pop, the state now on top decides the next step. Play reopens pause menu 3 and
      // in-game options reopen menu 16. Only other states resume the sound paused by initHelp.
      popState();
      if (stateIdStack[stateIdStackTop] == 10) {
        openRootScreen(3, false);
        return;
      }
      if (stateIdStack[stateIdStackTop] == 17) {
        openRootScreen(16, false);
        return;
      }
      SoundManager.resume();
    }
  }

  private static void paintHelp(Graphics graphics) {
    drawBackground(graphics);
    drawBanners(graphics);
    drawTitle(graphics, helpSection == 0 ? 133 : 134);
    // Section 1 pages follow section 0's 17 in charActionMap and in the string ids from 65536,
    // so page 2 of section 1 uses index 19.
    int pageBase = helpSection == 0 ? 0 : 17;
    selectFont(0);
    setFontPalette(1);
    drawStringById(graphics, 65536 + pageBase + helpPage, 320, 95, 17);
    int textWidth = 632;
    int textY = 122;
    int cell = backgroundSprite.getCellWidth(0);
    // Two and a half cells, e.g. a 24 px cell gives 60 px, leaving room for the two-row icons of
    // types 11 and 12.
    int iconRowHeight = cell + cell + (cell >> 1);
    int icon = charActionMap[helpPage + pageBase];
    if (icon != -1) {
      int gap = cell >> 1;
      switch (icon) {
        case 0: {
          // Centers a row of GEM_COLOR_COUNT cells with half-cell gaps. For example, 7 gems of 24
          // px with 12 px gaps span 240 px and start at x 200.
          int x = 320 - (cell * GEM_COLOR_COUNT + gap * (GEM_COLOR_COUNT - 1)) / 2;
          for (int k = 0; k < GEM_COLOR_COUNT; k++) {
            // GEM_COLOR_COUNT must not exceed the 7 entries of GEM_PALETTES.
            int palette = GEM_PALETTES[k];
            backgroundSprite.setPalette(palette);
            backgroundSprite.drawCellAt(graphics, 0, x, 122, 0);
            x += cell + gap;
          }
          break;
        }
        case 1: {
          int x = 320 - (cell * GEM_COLOR_COUNT + gap * (GEM_COLOR_COUNT - 1)) / 2;
          for (int k = 0; k < GEM_COLOR_COUNT; k++) {
            buttonStart.drawCellAt(graphics, k, x, 122, 0);
            x += cell + gap;
          }
          break;
        }
        case 2:
        case 4:
        case 6:
        case 7: {
          // Icon 2, 4, 6 or 7 picks ITEM_FRAMES slot 5, 4, 6 or 7, i.e. frames 9, 8, 10 or 11. x
          // 320 - gap centers one cell-wide frame with anchor 0 (top-left).
          int frame = 5;
          if (icon == 4) {
            frame = 4;
          } else if (icon == 7) {
            frame = 7;
          } else if (icon == 6) {
            frame = 6;
          }
          buttonStart.drawCellAt(graphics, ITEM_FRAMES[frame], 320 - gap, 122, 0);
          break;
        }
        case 3: {
          // Two cells and one gap, centered, showing ITEM_FRAMES slots 2 and 3 (frames 6 and 7).
          int x = 320 - (cell * 2 + gap) / 2;
          buttonStart.drawCellAt(graphics, ITEM_FRAMES[2], x, 122, 0);
          buttonStart.drawCellAt(graphics, ITEM_FRAMES[3], x + (cell + gap), 122, 0);
          break;
        }
        case 5:
          bgSprite.drawCellAt(graphics, 3, 320 - gap, 122, 0);
          break;
        case 8:
          frameSprite.drawCellAt(graphics, 3, 320 - gap, 122, 0);
          break;
        case 9:
          blueSprite.drawCellAt(graphics, 3, 320 - gap, 122, 0);
          break;
        case 10:
          hudSprite.drawCell(graphics, 0, 4, 115, 0);
          break;
        case 11: {
          // Both animation frames sit in a six-cell span centered on 320, the second starting
          // three cells in.
          int x = 320 - cell * 6 / 2;
          backgroundSprite.setPalette(0);
          backgroundSprite.drawCell(graphics, 11, x, 122, 0);
          int secondX = x + cell * 3;
          backgroundSprite.setPalette(1);
          backgroundSprite.drawCell(graphics, 13, secondX, 122, 0);
          break;
        }
        case 12: {
          backgroundSprite.setPalette(0);
          int x = 320 - cell * 6 / 2;
          backgroundSprite.setPalette(0);
          backgroundSprite.drawCellAt(graphics, 0, x, 122, 0);
          x += cell;
          backgroundSprite.drawCellAt(graphics, 0, x, 122, 0);
          backgroundSprite.drawCellAt(graphics, 0, x, 122 + cell, 0);
          x += cell;
          backgroundSprite.drawCell(graphics, 11, x, 122, 0);
          x += cell + cell;
          backgroundSprite.drawCellAt(graphics, 0, x, 122 + cell, 0);
          x += cell;
          backgroundSprite.drawCellAt(graphics, 0, x, 122, 0);
          backgroundSprite.drawCellAt(graphics, 0, x, 122 + cell, 0);
          break;
        }
        case 13: {
          int size = backgroundSprite.getCellWidth(0);
          int spacing = size >> 1;
          int x = 320 - (size * 5 + spacing * 4) / 2;
          // k runs from 5 to GEM_COLOR_COUNT + 3. The first slot draws frame 0 and the rest draw
          // frame k, while the centering is computed for five icons.
          for (int k = 5; k < GEM_COLOR_COUNT + 4; k++) {
            buttonStart.drawCellAt(graphics, k == 5 ? 0 : k, x, 122, 0);
            x += size + spacing;
          }
          break;
        }
        default:
          break;
      }
      // Any icon pushes the text down to y 154; types 10, 11 and 12 override this below.
      textY = 154;
    }
    int anchor = 17;
    int textX = 320;
    if (charActionMap[helpPage + pageBase] == 11) {
      textY = 122 + iconRowHeight;
    } else if (charActionMap[helpPage + pageBase] == 12) {
      textY = 122 + iconRowHeight;
    } else if (charActionMap[helpPage + pageBase] == 10) {
      // Type 10 puts its image at the left, so text uses LEFT|TOP (4|16) at x 40 and is 36 px
      // narrower. Other pages use HCENTER|TOP (17) at x 320.
      anchor = 20;
      textWidth -= 36;
      textX = 40;
      textY = 122;
    }
    // The last argument is the height left down to y 300, e.g. 146 px when text starts at 154.
    drawScrollList(graphics, pageBase, textWidth, textY, anchor, textX, 300 - textY);
    selectFont(0);
    // The page counter, like "3/17", is centered (HCENTER|VCENTER = 3) between the arrows at x 240
    // and 400.
    drawText(graphics, (helpPage + 1) + "/" + helpPageCount, 320, 315, 3);
    arrowSprite.drawCell(graphics, 4, 240, 315, 0);
    arrowSprite.drawCell(graphics, 5, 400, 315, 0);
    drawHudIcons(graphics, -1, -1, -1, 4);
  }

  // One-time start-up on state 0's first paint: the resource index every sprite load reads, the
  // board cells, and the particles, fonts and banner sprites the logo and loading screens draw
  // with.
  private static void initGame() {
    loadResourceIndex();
    initBoardAtStartup();
    resetScene();
  }

  // Runs every frame of level-loading state 8; loadDelay holds the key prompt back until it has
  // counted down to 0.
  private static void updateLoading() {
    if (loadDelay > 0) {
      loadDelay--;
    }
  }

  // State 12 follows the loader of state 24 once a level is won. The confirm key completes the
  // level: levelCompleted saves the progress and switches to the next state. A stage's last level
  // first shows the stage screen of state 19, which completes it through state 13.
  private static void updateLevelWon() {
    if (isKeyPressed(132096)) {
      if (lastLevelOfStage) {
        resetStack(19);
        return;
      }
      levelCompleted();
    }
  }

  private static void paintLevelWon(Graphics g) {
    drawBackground(g);
    drawBanners(g);
    drawContinuePrompt(false);
  }

  // Frame 2 on of state 13: one step of the load sequence per frame under the bar. Frame 2 starts
  // the step count, and once the sequence is done the level is completed (levelCompleted then
  // picks the next state).
  private static void updateScore() {
    if (stateFrame == 2) {
      resetLoadStep();
    }
    if (stepLeaveLevel()) {
      levelCompleted();
      return;
    }
    fillScreen(screenGraphics, 0);
    drawBanners(screenGraphics);
    drawLoadingBar(getProgressPercent(), true);
  }

  // Frame 1 of exit state 14: all sound and vibration stopped before exitGame. Record 0 is
  // written where an option changes, not here: a quit from the first language menu must not
  // keep the default language 0 that state 18 sets only to show that menu.
  private static void prepareExit() {
    stopAudio();
  }

  // Setup of the loaders that leave a level (state 23 back to the main menu, state 24 on to the
  // next level): the play screen's backdrop and the level's sprites are dropped. The level loader
  // of state 8 builds each of them again.
  private static void releaseLevelSprites() {
    offImage = null;
    offscreen = null;
    arrowUp = null;
    arrowRight = null;
    dialogSprite = null;
    collectGarbage();
  }

  // Entry of state 17, the slot map run by updateSlotMap: its sprites, the current slot's animation
  // and its looping track 2.
  private static void initSlotMap() {
    loadMenuSprites();
    startSlotAnim();
    resetInput();
  }

  private static void exitSlotMap() {
    stopAudio();
    clearMenuSprites();
  }

  // Loads, where missing, what paintHelp draws: the help texts (string block 1) and the icon
  // sheets through loadSprites, and the page arrows.
  private static void loadHelp() {
    loadSprites();
    if (arrowSprite == null) {
      arrowSprite = loadSprite(1179652, -1);
    }
  }
    public static final int[] modeTable = {0, 0, 6, 7, 8, 9, 10, 11};
    public static final int[] labelOrder = {0, 1, 2, 3, 4, 5, 6};
    public static int pendingCount;
    public static int gameTick;
    public static int confirmCommand;
    public static long lastFrameTime;
    public static int nextScreen;
    public static int previousScreen = -1;
    public static int frameStep = 1;
    public static int dialogId;
    public static byte[] resourceData;
    public static boolean dialogVisible;
    public static byte[] queueBuffer;
    public static int timerTicks;
    public static int cursorColumn;
    public static int chainCount;
    public static int dropSpeed;
    public static int highScore;
    public static int pieceCount;
    public static boolean dialogSpriteFlag;
    public static boolean stepMode;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardTop;
    public static byte[] cellData;
    public static int menuFlags;
    public static int boltTargetX;
    public static int startWidth;
    public static int maxPlayed;
    public static int bestCombo;
    public static int textBaseIndex;
    public static String[] labelNames;
    public static int[] counts;
    public static BitmapSprite menuSprite;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagQ;
    public static boolean flagD;
    public static boolean clearNeeded;
    public static boolean redrawScene;
    public static boolean flagG;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static int lastKey;
    public static int keyIdleCount;
    public static long cycleCount;
    public static boolean inMenu;
    public static boolean menuOpening;
    public static int bulletCount;
    public static int ammoCount;
    public static BitmapSprite cursorSprite;
    public static int blinkState;
    public static int nukeTimer;
    public static int bestLevel;
    public static boolean messageShown;
    public static int spriteColor;
    public static int spriteColor2;
    public static int endingTimer;
    public static int levelTimeLimit;
    public static int clearGoalCount;
    public static int clearGoalColor;
    public static int levelScoreGoal;
    public static int easedFadeLevel;
    public static boolean specialDialog;
    public static byte[] helpData;
    public static byte[] dialogBytes;

    private static void drawScrollList(Graphics g, int key, int wrapWidth, int y, int anchor, int x, int h) {
        setFontPalette(0);
        stringTable = wrapText(getString(65563 + key + helpPage), wrapWidth);
        // lineSlots is how many line slots fit in h. Two of them are kept for the up and down arrows,
        // which leaves lineSlots - 2 rows of text. For example, h 100 with line height 16 and spacing 4
        // gives lineSlots = 5 and 3 rows.
        int lineSlots = h / (getLineHeight() + getLineSpacing());
        // The largest offset that still fills the text rows. With 10 lines and 3 rows it is 7.
        // helpScroll is clamped only from above, so callers keep it at or above 0.
        int maxOffset = stringTable.length - (lineSlots - 2);
        helpScroll = Math.min(helpScroll, maxOffset);
        // Text that fits in lineSlots slots is drawn whole, with no arrows, and helpScroll is ignored.
        if (stringTable.length > lineSlots) {
            int lineY = y + (getLineHeight() >> 1);
            if (helpScroll > 0 && helpScroll <= maxOffset) {
                arrowSheet.drawCell(g, 10, 320, lineY, 0);
            }

            // Steps half a line pitch from the arrow's centre to the first text row. The same step
            // below the last row places the down arrow.
            lineY += (getLineSpacing() + getLineHeight()) >> 1;
            for (int rowIndex = 0; rowIndex < lineSlots - 2 && helpScroll + rowIndex < stringTable.length; rowIndex++) {
                drawText(g, stringTable[helpScroll + rowIndex], x, lineY, anchor);
                lineY += getLineHeight() + getLineSpacing();
            }

            lineY += (getLineSpacing() + getLineHeight()) >> 1;
            if (helpScroll >= 0 && helpScroll < maxOffset) {
                arrowSheet.drawCell(g, 11, 320, lineY, 0);
            }
        } else {
            drawAnchoredLines(g, stringTable, x, y, anchor);
        }
    }

    private static void packLabels() {
        byte[] packed = new byte[100];
        // Packs 10 records of 10 bytes each. Each record holds a 4-byte little-endian count
        // followed by 6 label characters, cut off at 6 and padded with zero bytes. A null label
        // gives six zero bytes.
        for (int i = 0; i < 10; i++) {
            packed[i * 10 + 0] = (byte) (highScores[i] & 0xff);
            packed[i * 10 + 1] = (byte) (highScores[i] >> 8 & 0xff);
            packed[i * 10 + 2] = (byte) (highScores[i] >> 16 & 0xff);
            packed[i * 10 + 3] = (byte) (highScores[i] >> 24 & 0xff);
            String s = highScoreNames[i];
            for (int j = 0; j < 6; j++) {
                char c = '\0';
                if (s != null && j < s.length()) {
                    c = s.charAt(j);
                }
                packed[i * 10 + j + 4] = (byte) c;
            }
        }
    }

    private static void clearFont1() {
        fonts[1] = null;
    }

    private static void loadFont1() {
        fonts[1] = loadSprite(1703937, -1);
        fonts[1].charMap = identityCharMap;
    }

    private static void initFonts() {
        // Only fonts[0] guards this load, so fonts 0 and 3 are always loaded together. Slots 1, 2
        // and 4 are filled by their own loaders.
        if (fonts == null) {
            fonts = new BitmapSprite[5];
        }
        if (fonts[0] == null) {
            fonts[0] = loadSprite(1703936, -1);
            fonts[0].charMap = identityCharMap;
            fonts[3] = loadSprite(1769472, -1);
            fonts[3].charMap = identityCharMap;
            currentFont = fonts[0];
        }
    }

    private static void initArrowDown() {
        // arrowDown is an alias of fonts[4]. clearArrowDown must null both slots, or this guard
        // would skip the reload.
        if (arrowDown == null) {
            fonts[4] = loadSprite(270270464, -1);
            fonts[4].charMap = identityCharMap;
            arrowDown = fonts[4];
        }
    }

    private static void clearArrowDown() {
        fonts[4] = null;
        arrowDown = null;
    }

    private static void initFont2() {
        if (fonts[2] == null) {
            fonts[2] = loadSprite(1703938, -1);
            fonts[2].charMap = identityCharMap;
        }
    }

    private static void loadArrowSheet() {
        arrowSheet = loadSprite(2424832, -1);
    }

    private static void loadButtons() {
        if (buttonHelp == null) {
            buttonHelp = loadSprite(1507329, -1);
        }
        if (arrowSprite == null) {
            arrowSprite = loadSprite(1179652, -1);
        }
        if (buttonBack == null) {
            buttonBack = loadSprite(1179653, -1);
        }
        if (backgroundLayer == null) {
            backgroundLayer = loadSprite(1179654, -1);
        }
        if (buttonNo == null) {
            buttonNo = loadSprite(1507328, -1);
        }
        if (bgSprite == null) {
            bgSprite = loadSprite(1507330, -1);
        }
        if (frameSprite == null) {
            frameSprite = loadSprite(1507331, -1);
        }
        if (blueSprite == null) {
            blueSprite = loadSprite(1507332, -1);
        }
    }

    private static void loadBannerSprite() {
        bannerSprite = loadSprite(2424833, -1);
    }

    private static void initBannerSprite3() {
        if (bannerSprite3 == null) {
            bannerSprite3 = loadSprite(270073856, -1);
        }
        initArrowDown();
    }

    private static void loadFlaggedSprite(int resourceId, boolean spriteFlag) {
        dialogSpriteFlag = spriteFlag;
        dialogSprite = loadSprite(resourceId, -1);
    }

    private static void clearBanner() {
        banner = null;
    }

    private static void clearSprites() {
        // Every sprite nulled here is reloaded by its own null-checking loader. offscreen and
        // offImage come back only through buildBackdrop.
        buttonHelp = null;
        buttonNo = null;
        bgSprite = null;
        frameSprite = null;
        blueSprite = null;
        buttonRetry = null;
        borderSprite = null;
        cornerSprite = null;
        panelBottom = null;
        dialogSprite = null;
        bannerSprite3 = null;
        buttonFrameSprite = null;
        heartSprite = null;
        arrowSprite = null;
        buttonBack = null;
        backgroundLayer = null;
        offscreen = null;
        offImage = null;
        arrowUp = null;
        arrowRight = null;
        hudSprite = null;
        cursorSprite = null;
        dialogSprite = null;
        barFill = null;
    }

    private static void loadArrowLeft() {
        if (arrowLeft == null) {
            arrowLeft = loadSprite(1507334, -1);
        }
    }

    private static void loadBanner() {
        if (banner == null) {
            banner = loadSprite(2424835, -1);
        }
    }

    private static void loadFrameSprites() {
        if (backgroundSprite == null) {
            backgroundSprite = loadSprite(1179648, 4159);
        }
        // gameMode 4 uses palette 1 and every other mode uses palette 0, with the mask built to
        // match.
        int paletteIndex = gameMode != 4 ? 0 : 1;
        buttonFrameSprite = loadSprite(1179651, 1 << paletteIndex);
        buttonFrameSprite.setPalette(paletteIndex);
    }

    private static void loadGridSprites() {
        if (buttonStart == null) {
            buttonStart = loadSprite(1179649, -1);
        }
        if (bombSprites == null) {
            bombSprites = loadSprite(1179650, -1);
        }
    }

    private static void loadCornerSprites() {
        if (buttonRetry == null) {
            buttonRetry = loadSprite(2097152, -1);
        }
        if (borderSprite == null) {
            borderSprite = loadSprite(2162688, -1);
        }
        if (cornerSprite == null) {
            cornerSprite = loadSprite(2228224, -1);
        }
    }

    private static void loadMenuSprites() {
        if (menuSprite == null) {
            menuSprite = loadSprite(1900544, -1);
        }
        if (backSprite == null) {
            backSprite = loadSprite(1966080, -1);
        }
    }

    private static void clearMenuSprites() {
        menuSprite = null;
        backSprite = null;
    }

    private static void buildBackdrop(int typeOverride) {
        try {
            // Builds the static backdrop once in a 640x360 off-screen image. drawPlayScreen copies
            // it to the screen every frame.
            offImage = Image.createImage(640, 360);
            offscreen = offImage.getGraphics();
        } catch (Exception e) {
        }
        if (panelBottom == null) {
            // The mask 1 << sceneVariant holds just the bit of the palette that setPalette then
            // selects. The same pairing is used for arrowUp and arrowRight.
            panelBottom = loadSprite(2293760, 1 << sceneVariant);
            panelBottom.setPalette(sceneVariant);
        }
        arrowUp = loadSprite(typeOverride, 1 << sceneVariant);
        arrowUp.setPalette(sceneVariant);
        offscreen.setColor(0);
        offscreen.fillRect(0, 0, 640, 360);
        panelBottom.drawCell(offscreen, 0, 320, 153, 0);
        arrowUp.drawCell(offscreen, 0, 258, 60, 0);
    }

    private static void setArrowRight(int resourceId) {
        arrowRight = null;
        arrowRight = loadSprite(resourceId, 1 << sceneVariant);
        arrowRight.setPalette(sceneVariant);
        // Only these two ids change flagA. Any other id leaves it as it was.
        if (resourceId == 851968) {
            flagA = true;
        } else if (resourceId == 917504) {
            flagA = false;
        }
        if (hudSprite == null) {
            hudSprite = loadSprite(983040, -1);
        }
    }

    private static void loadBarFill(int helpIndex, int paletteMask) {
        // A negative index loads nothing and leaves barFill as it was.
        if (helpIndex >= 0) {
            barFill = loadSprite(helpTextIds[helpIndex], paletteMask);
        }
    }

    private static void loadBackgroundSprites() {
        backgroundSprites = loadSprite(1048576, -1);
    }

    private static void loadBackground() {
        if (background == null) {
            background = loadImage(2359296);
        }
    }

    private static void clearBackground() {
        background = null;
    }

    private static void loadBannerSprite2() {
        if (bannerSprite2 == null) {
            bannerSprite2 = loadSprite(2424834, -1);
        }
    }

    private static void loadHeartSprite() {
        if (heartSprite == null) {
            heartSprite = loadSprite(983041, -1);
        }
    }

    private static void loadBubbleSprites() {
        if (bubbleSprites == null) {
            bubbleSprites = loadSprite(1572864, -1);
        }
    }

    private static void clearBubbleSprites() {
        bubbleSprites = null;
    }

    private static void loadDialSprites() {
        if (dialSprites == null) {
            dialSprites = loadSprite(1114112, -1);
        }
    }

    private static void clearDialSprites() {
        dialSprites = null;
    }

    private static boolean rollChance(int chancePerMille) {
        // chancePerMille is a chance out of 1000 checked against the draw. 250 passes about one time in four,
        // and 0 or less never passes.
        if (randomRange(0, 1000) < chancePerMille) {
            return true;
        }
        return false;
    }

    private static void resetAllGameState() {
        clearBuffer();
        resetSprites();
        resetEffects();
        clearSprites();
        clearDialog();
        clearStrings(4);
    }

    private static void resetRound(boolean resetProgress) {
        shakeFrames = 0;
        nukeTimer = 0;
        resetTransition();
        resetDialog();
        resetCursorState();
        resetBoard(true, true);
        startLevel(resetProgress, true);
        resetReplay();
        closeMessageBox();
        resetState();
    }

    private static void runFrame() {
        // All state updates are skipped while the menu or music screen is open, and only drawing
        // runs.
        if (!inMenu && !menuOpening) {
            // An open debug menu ends the frame before anything is drawn.
            if (drawDebugMenu(screenGraphics)) {
                return;
            }
            if ((!messageShown && getQueueSize() <= 0) || hasActiveDialog()) {
                if (!isTransitioning()) {
                    if (updateBoard) {
                        step(stepMode);
                    }
                    updateSprites();
                    int oldState = currentState();
                    updateGame();
                    // the frame update switched state: stop this frame here
                    if (currentState() != oldState) {
                        return;
                    }
                    update();
                    updateTransition();
                }
                updateDialog();
            }
            updateGameplay();
            updateMessageBox();
            advanceReplay();
            // A touch in the bottom-left strip, from x 0 to 40 and y 330 to 360, pauses the game
            // and opens screen 3.
            if (TouchInput.isTouchIn(0, 330, 40, 360)) {
                SoundManager.pause();
                forceRootScreen(3);
            }
            if (tutorialKind == 0 && isKeyPressed(524288)) {
                openConfirmScreen(71, 71);
            }
        }
        if (redrawScene || clearNeeded) {
            drawPlayScreen();
        }
        drawMessageBox(screenGraphics);
        drawHud(screenGraphics);
        if (!inMenu && !menuOpening) {
            if (tutorialKind == 0) {
                drawHudIcons(screenGraphics, 3, -1, -1, 72);
            } else {
                drawHudIcons(screenGraphics, 3, -1, -1, -1);
            }
        }
        // Set on every frame, so from the second frame on drawPlayScreen always runs.
        redrawScene = true;
    }

    private static void drawPlayScreen() {
        int k1 = 0;
        int l1 = 0;
        Graphics g = screenGraphics;
        g.drawImage(offImage, 0, 0, 0);
        // borderAnimTick % 8 / 4 switches between frames 0 and 1 every 4 frames. borderAnimTick % 9 / 3 steps
        // through frames 0 to 2.
        borderSprite.drawCell(g, borderAnimTick % 8 / 4, 77, 369, 0);
        cornerSprite.drawCell(g, borderAnimTick % 9 / 3, bannerX % 160, bannerY % 300, 0);
        cornerSprite.drawCell(g, borderAnimTick % 9 / 3, bannerX2 % 160 + 480, bannerY2 % 300, 0);
        // borderAnimTick % 9 / 4 equals 2 only when borderAnimTick % 9 is 8. The two corner sprites therefore jump
        // to new random spots once every 9 frames.
        if (borderAnimTick % 9 / 4 == 2) {
            bannerX = randomRange(36, 124);
            bannerY = randomRange(70, 280);
            bannerX2 = randomRange(36, 124);
            bannerY2 = randomRange(140, 280);
        }
        borderAnimTick++;
        // While backdropOnlyFrames runs down, only the backdrop, border and corners are drawn. The board and
        // HUD are left out for those frames.
        if (backdropOnlyFrames > 0) {
            backdropOnlyFrames--;
            return;
        }
        // screen shake while shakeFrames runs down
        if (shakeFrames > 0) {
            k1 += randomRange(-1, 2);
            l1 += randomRange(-1, 2);
            shakeFrames--;
        }
        g.translate(k1, l1);
        flagG = false;
        if (arrowUp != null) {
            repaintAllCells = 1;
        } else if (paintBackground) {
            g.setColor(0x40a040);
            g.fillRect(0, 0, 640, 60);
            g.fillRect(0, 60, 258, 260);
            g.fillRect(418, 60, 222, 260);
            g.fillRect(0, 320, 640, 260);
        }
        k1 = hasProgressBar ? 0 : 1;
        // Picks frame 0 to 3 of arrowRight. hasProgressBar gives 0 and otherwise 1, and 2 is added when
        // showEdgeMarkers is false.
        l1 = showEdgeMarkers ? k1 : k1 + 2;
        arrowRight.drawCell(g, l1, 330, 160, 0);
        clearNeeded = false;
        flagG = true;
        // The markers are drawn 20 pixels left of and 20 above the clip window at (258, 60). The
        // translate is undone right after.
        offsetX = 258 - 20;
        offsetY = 40;
        pushClip(g);
        g.clipRect(258, 60, 160, 260);
        if (paintBoard) {
            paintCells(g, 0);
        }
        popClip(g);
        pushClip(g);
        g.clipRect(258, 60, 160, 260);
        if (paintBoard) {
            paintCells(g, 1);
        }
        popClip(g);
        g.translate(offsetX, offsetY);
        paintMarkers(g);
        g.translate(-offsetX, -offsetY);
        if (powerEnabled) {
            // easedFadeLevel eases halfway towards fadeLevel each frame
            int diff = fadeLevel - easedFadeLevel >> 1;
            easedFadeLevel += diff;
            // A gap of +1 halves to 0 and would never close, so the value snaps to fadeLevel. A
            // gap of -1 shifts to -1, so it still moves.
            if (diff == 0 && easedFadeLevel != fadeLevel) {
                easedFadeLevel = fadeLevel;
            }
            int level = easedFadeLevel;
            int scale = 100;
            if (powerTicks > 0) {
                level = powerTicks;
                scale = 75;
            }
            BitmapSprite hud = hudSprite;
            int jitterY = 0;
            if (dropState > 0) {
                jitterY = randomRange(-2, 3);
                dropState--;
            }
            int anim;
            int frame;
            if (fadeLevel == 100) {
                anim = 0;
                frame = playTicks % hud.getAnimFrameCount(0);
            } else {
                anim = playTicks % 7 > 3 ? 2 : 1;
                int frames = hud.getAnimFrameCount(anim);
                // Maps level onto the animation's frames and caps it at the last one. Level 50 of
                // 100 with 8 frames gives frame 4. With powerTicks set, powerTicks is scaled against 75
                // instead of 100.
                frame = Math.min(level * frames / scale, frames - 1);
                int overlay;
                if (pulse) {
                    overlay = 5;
                    pulse = false;
                } else if (powerTicks > 0) {
                    overlay = 3;
                } else {
                    overlay = 4;
                }
                hud.drawPart(g, overlay, playTicks % hud.getAnimFrameCount(overlay), 163, 35 + jitterY, 0);
            }
            hud.drawPart(g, anim, frame, 163, 35 + jitterY, 0);
        }
        drawNuke(g);
        drawReplay(g);
        if (levelText != null && tutorialKind == -1) {
            selectFont(4);
            setFontPalette(0);
            arrowDown.drawCell(g, levelLabelCell, 218, 177 - 4, 0);
            selectFont(0);
            setFontPalette(1);
            drawText(g, levelText, 218 - 8, 191 - 4, 24);
        }
        if (infoText2 != null) {
            arrowDown.drawCell(g, infoLabelCell, 218, 212 - 4, 0);
            selectFont(0);
            setFontPalette(1);
            drawText(g, infoText2, 218 - 8, 225 - 4, 24);
        }
        drawStatusMessage(g);
        if (!inMenu && !menuOpening && introTick < 37) {
            selectFont(0);
            setFontPalette(0);
            int fullHeight = getLineHeight() * 4;
            if (introTick == 3 && tutorialKind == -1) {
                if (finalLevel) {
                    startDialog(19);
                } else {
                    openIndexedDialog(gameMode);
                }
            }
            // the description box opens, stays, then closes again
            if (introTick < 3) {
                k1 = 0;
            } else if (introTick < 11) {
                k1 = fullHeight * (introTick - 3) / 8;
            } else if (introTick < 15) {
                k1 = fullHeight;
            } else if (introTick < 19) {
                k1 = fullHeight - fullHeight * (introTick - 15) / 4;
            } else {
                k1 = 0;
            }
            l1 = k1;
            if (l1 != 0) {
                // Centres the box vertically on y = 180. A 64-pixel box spans 148 to 212.
                k1 = 180 - (l1 >> 1);
                pushClip(g);
                g.clipRect(258, k1, 160, l1);
                g.setColor(0);
                // Lines two pixels apart, each dropping 640 over its width, hatch the clipped box
                // dark. Only the part inside the clip shows.
                for (int hatchY = 0; hatchY < 720; hatchY += 2) {
                    g.drawLine(0, hatchY, 640, hatchY - 640);
                }
                String desc;
                String s;
                if (gameMode == 3) {
                    desc = getString(110);
                    if (moveLimit > 0) {
                        desc = replaceFirst(desc + "\n" + getString(111), "%1", Integer.toString(moveLimit));
                    }
                    s = desc;
                } else if (gameMode == 8) {
                    s = getString(524296);
                } else if (clearGoalCount != -1) {
                    desc = replaceFirst(getString(113), "%1", Integer.toString(clearGoalCount));
                    if (clearGoalColor == -1) {
                        // With no column value, the placeholder is removed together with its
                        // trailing space.
                        desc = replaceFirst(desc, "%2 ", "");
                    } else {
                        desc = replaceFirst(desc, "%2", clearGoalColor == -1 ? "?" : getString(colorNamePluralIds[labelOrder[clearGoalColor]]));
                    }
                    if (levelTimeLimit > 0) {
                        desc = replaceFirst(desc + "\n" + getString(114), "%1", formatTime(levelTimeLimit, false, true, true));
                    }
                    s = desc;
                } else if (levelScoreGoal != -1) {
                    desc = replaceFirst(getString(112), "%1", Integer.toString(levelScoreGoal));
                    s = desc;
                } else if (levelTimeLimit == 0) {
                    logInfo("Unknown description");
                    s = "?";
                } else {
                    desc = replaceFirst(getString(115), "%1", formatTime(levelTimeLimit, false, true, true));
                    s = desc;
                }
                drawWrappedText(g, s, 338, 180, 160, 3);
                g.setColor(0xffffff);
                g.drawLine(258, k1, 418, k1);
                g.drawLine(258, (k1 + l1) - 1, 418, (k1 + l1) - 1);
                popClip(g);
            }
        }
        if (hasProgressBar) {
            drawProgressBar(g);
        }
        drawSprites(g);
        paintSelector(g);
        if (endingTimer > 15) {
            if (roundResult == 1) {
                drawCursor(g, backgroundLayer, timeBytes, 320, 170, 0);
            }
            drawCursor(g, bannerSprite3, scoreBytes, 338, 160, 0);
        }
        // Undoes every translate still in effect, including the shake offset. The transition,
        // dialog and overlay below are drawn unshaken.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        updateTransition(g);
        paintDialog(g);
        // The two passes of black lines every other pixel darken the whole frame while the menu or
        // music screen is open.
        if (inMenu || menuOpening) {
            g.setColor(0);
            for (k1 = 0; k1 < 360; k1 += 2) {
                g.drawLine(0, k1, 640, k1);
            }

            for (k1 = 0; k1 < 640; k1 += 2) {
                g.drawLine(k1, 0, k1, 360);
            }
        }
        paintOverlayIfShown();
    }

    private static void markClearNeeded() {
        // Forces drawPlayScreen on the next runFrame and asks for a flash.
        clearNeeded = true;
        redrawScene = true;
        repaintAllCells = 1;
    }

    private static void startShake() {
        // Gives two frames of screen shake in drawPlayScreen, along with a vibration.
        shakeFrames = 2;
        vibrate();
    }

    private static void showBackdropOnly() {
        // drawPlayScreen draws only the backdrop for the next two frames.
        backdropOnlyFrames = 2;
    }

    private static boolean isKeyPressed(int keyMask) {
        // A key counts as pressed if its bit is set in keysPressed or the touch layer reports the
        // same mask.
        if ((keysPressed & keyMask) == 0 && !TouchInput.isStateSet(keyMask)) {
            return false;
        }
        return true;
    }

    private static boolean isKeyDown(int keyMask) {
        if ((keysHeld & keyMask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyIdle() {
        // After resetKeyState sets the count to 4, this returns false until keyIdleCount drops
        // below 4 again.
        if (keyIdleCount < 4) {
            return true;
        }
        return false;
    }

    private static void resetKeyState() {
        lastKey = 0;
        keyIdleCount = 4;
    }

    private static void resetInputState() {
        resetKeyState();
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
    }

    private static void resetScene() {
        initParticles();
        initFonts();
        loadBannerSprite();
        loadBannerSprite2();
    }

    private static int getProgressPercent() {
        // The percentage is clamped to 0 to 100. loadStepTotal, the step total the running loader sets,
        // must not be 0, since long division by zero throws. For example, loadingStep 3 over
        // loadStepTotal 12 gives 25.
        return (int) Math.min(Math.max((loadingStep * 100) / loadStepTotal, 0L), 100L);
    }

    private static void resetLoadStep() {
        loadingStep = 0;
    }

    private static void advanceLoadStep() {
        loadingStep++;
    }

    // Shakes the phone too, for startShake, when the vibration option is on.
    public static void vibrate() {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    // Empties what a finished round leaves queued: the message queue and the undo snapshots.
    private static void clearBuffer() {
        queuedCount = 0;
        clearUndo();
    }

    // Drops every running effect sprite.
    private static void resetEffects() {
        spriteCount = 0;
    }

    // Closes any dialog or toast and the pending objective question of the last round.
    private static void resetDialog() {
        clearDialog();
        resetChoiceState();
    }

    /**
     * Player control in play, after the frame update: the arrows move the selector one cell
     * (wrapping as moveCursor does), and fire or a tap on a board cell clears the group under it
     * through tryPlace. Nothing is taken before the intro has handed over to play (introTick 37)
     * or once the round has ended. A tap is used once: its pointer position is cleared.
     */
    private static void update() {
        if (roundResult != 0 || introTick < 37) {
            return;
        }
        // The board cells are 20 px; column 1 starts at x 258 and row 1 at y 60.
        if (TouchInput.isPointerIn(258, 60, 418, 320)) {
            cursorCol = (TouchInput.pointerX - 258) / 20 + 1;
            cursorRow = (TouchInput.pointerY - 60) / 20 + 1;
            TouchInput.pointerX = -1;
            TouchInput.pointerY = -1;
            // Direction 0 keeps the cell and only recomputes the selector's position.
            moveCursor(0, true);
            tryPlace(cursorCol, cursorRow);
            return;
        }
        if (isKeyPressed(130)) {
            moveCursor(1, true);
        } else if (isKeyPressed(8196)) {
            moveCursor(2, true);
        } else if (isKeyPressed(520)) {
            moveCursor(3, true);
        } else if (isKeyPressed(2064)) {
            moveCursor(4, true);
        } else if (isKeyPressed(132096)) {
            tryPlace(cursorCol, cursorRow);
        }
    }

    /**
     * The player's selector: a white frame round the cell at cursorCol/cursorRow, which update
     * moves. Cell (1, 1) is the board's top-left cell at (258, 60). It shows only while the round
     * is played, so it is gone during the intro and the end-of-round animations.
     */
    private static void paintSelector(Graphics g) {
        if (roundResult != 0 || introTick < 37) {
            return;
        }
        int x = 238 + cursorCol * 20;
        int y = 40 + cursorRow * 20;
        g.setColor(0xffffff);
        g.drawRect(x, y, 19, 19);
        g.drawRect(x + 1, y + 1, 17, 17);
    }

    // The particles the top banner throws out and the banner's own animation state; every slot is
    // filled by initEffects.
    private static void initParticles() {
        effects = new Effect[16];
        effectBytes = new byte[4];
        initEffects();
    }
	public static Canvas canvas;
	public static boolean shown;
	public static boolean repaintRequested;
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
	public static int[] layerOrder;
	public static int infoMode;
	public static byte[] levelBytes;
	public static byte[] mapBytes;
	public static int mapWidth;
	public static byte[] tileBytes;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int playerX;
	public static int playerY;
	public static int playerDir;
	public static int playerState;
	public static int playerFrame;
	public static int collectedCount;
	public static String[] texts;
	public static int textCount;
	public static BitmapSprite overlaySprite;
	public static BitmapSprite effectSprite;
	public static int sceneVariant;
	public static int selectedOption;
	public static int menuTimer;
	public static int menuState;
	public static long loadStepTotal;
	public static boolean newSlotUnlocked;
	public static byte[] menuBuffer;
	public static int slotInputDelay;
	public static boolean slotInputReady;
	public static int cursorPos;
	public static int[] itemCodes;
	public static int menuTitleId;
	public static int menuPromptId;
	public static int screenStackSize;
	public static int[] screenStack;
	public static int[] cursorStack;
	public static int[] itemStack;
	public static int firstVisibleRow;
	public static boolean backFromTrophies;
	public static boolean optionsFromGame;
	public static boolean isOver;
	public static boolean hasManyItems;
	public static int menuOffset;
	public static int playMode;
	public static short savedFlags;
	public static boolean fixedLevel;
	public static int selectedCell;
	public static int presetIndex;
	public static int levelCounter;
	public static int unlockedSlots;
	public static int lastSlotParam;
	public static boolean isBonusLevel;
	public static int[] levelExtras;
	public static int inputCounter;

	// One step of the start-up loading; returns true once all steps are done.
	private static boolean stepLoading() {
		loadStepTotal = 12L;
		switch (loadingStep) {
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
			allocateStatCounters();
			break;
		case 3:
			screenStack = new int[8];
			cursorStack = new int[8];
			itemStack = new int[8];
			resetSelection();
			break;
		case 4:
			resetMenuStack();
			break;
		case 5:
			initTrophies();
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
			SoundManager.applyAudio();
			break;
		case 11:
			// If record 0 can be read, all seven records are read and the saved cell selection is
			// applied; otherwise the first run's unlocks are set and all seven are written once so
			// later reads find them.
			if (loadRecord(0)) {
				for (int i = 0; i < 7; i++) {
					loadRecord(i);
				}
				selectPage(currentPage, false);
			} else {
				resetAll();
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
		advanceLoadStep();
		return false;
	}

	private static void loadPageStrings(int page) {
		languageIndex = page;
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
		loadStepTotal = 8L;
		switch (loadingStep) {
		case 0:
			clearState();
			setupLevelView();
			break;
		case 1:
			collectGarbage();
			if (campaignMode) {
				sceneVariant = GameTables.sceneVariants[currentStage];
				setArrowRight(GameTables.arrowRightIds[currentStage]);
			} else {
				sceneVariant = randomRange(0, 4);
				setArrowRight(rollChance(500) ? 851968 : 917504);
			}
			break;
		case 2:
			if (campaignMode) {
				buildBackdrop(GameTables.backdropIds[currentStage]);
			} else if (gameMode == 8) {
				buildBackdrop(720896);
			} else if (gameMode == 7) {
				buildBackdrop(786432);
			} else {
				// The tileset changes every four levels and cycles through eight entries:
				// level 13 gives 13 / 4 % 8 = 3, and 35 gives 8 % 8 = 0.
				buildBackdrop(GameTables.backdropIds[level / 4 % 8]);
			}
			break;
		case 3:
			markClearNeeded();
			resetCursorState();
			break;
		case 4: {
			// The reference is dropped before collectGarbage so its memory can be reclaimed before
			// the track is loaded.
			buttonBack = null;
			collectGarbage();
			boolean levelTrack;
			int trackId;
			// The level's own track is used only outside the tutorial (tutorialKind -1) and when the
			// level is a boss level or a campaign level at count 0 or 4; every other level shares
			// one track.
			if (tutorialKind == -1 && (lastLevelOfStage || campaignMode && (level == 0 || level == 4))) {
				levelTrack = true;
				trackId = slotColors[currentStage];
			} else {
				levelTrack = false;
				trackId = 1245184;
			}
			loadFlaggedSprite(trackId, levelTrack);
			break;
		}
		case 5:
			// levelTrophy, the level's trophy entry, gives the slot of the icon to load.
			if (levelTrophy != null) {
				loadBarFill(levelTrophy[1], 1);
			} else {
				barFill = null;
			}
			loadHeartAndBubbleSprites();
			break;
		case 6:
			loadPlayEffectSprites();
			loadBlockSheets();
			loadFrameAndDialogSprites();
			initEffects();
			break;
		case 7:
			centerCamera();
			resetInputState();
			loadRecord(6);
			SoundManager.applyAudio();
			break;
		default:
			return true;
		}
		advanceLoadStep();
		return false;
	}

	private static void resetLevelState() {
		resetCursorState();
		resetBoard(true, true);
		resetEffects();
		resetCounters();
	}

	private static void setupLevelView() {
		setBoardOffset();
		centerCamera();
	}

	private static boolean stepLeaveLevel() {
		loadStepTotal = 8L;
		switch (loadingStep) {
		case 0:
			clearState();
			resetLevelState();
			break;
		case 1:
			resetMenuStack();
			break;
		case 2:
			break;
		case 3:
			loadMenuGraphics();
			break;
		case 4:
			loadPlayEffectSprites();
			break;
		case 5:
			loadFrameAndDialogSprites();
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
		advanceLoadStep();
		return false;
	}

	private static boolean stepLevelResume() {
		loadStepTotal = 8L;
		switch (loadingStep) {
		case 0:
			resetLevelState();
			break;
		case 1:
			resetMenuStack();
			break;
		case 2:
			loadFlaggedSprite(1441792, false);
			break;
		case 3:
			markClearNeeded();
			loadMenuGraphics();
			break;
		case 4:
			if (levelTrophy != null) {
				loadBarFill(levelTrophy[1], 1);
			}
			break;
		case 5:
			SoundManager.applyAudio();
			collectGarbage();
			break;
		case 6:
		case 7:
			break;
		default:
			return true;
		}
		advanceLoadStep();
		return false;
	}

	private static boolean stepLevelReload() {
		loadStepTotal = 8L;
		switch (loadingStep) {
		case 0:
			setupLevelView();
			break;
		case 1:
			clearState();
			resetLevelState();
			break;
		case 2:
			popUndo();
			break;
		case 3:
			loadMenuGraphics();
			break;
		case 4:
			SoundManager.applyAudio();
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
		advanceLoadStep();
		return false;
	}

	/**
	 * Each sprite is loaded only if missing, so calling this again after resetSprites reloads just
	 * what was released.
	 */
	private static void loadSprites() {
		loadStrings(271515648, 1);
		if (backgroundSprite == null) {
			backgroundSprite = loadSprite(1179648, 4159);
		}
		if (buttonStart == null) {
			buttonStart = loadSprite(1179649, -1);
		}
		if (bgSprite == null) {
			bgSprite = loadSprite(1507330, -1);
		}
		if (frameSprite == null) {
			frameSprite = loadSprite(1507331, -1);
		}
		if (blueSprite == null) {
			blueSprite = loadSprite(1507332, -1);
		}
		if (hudSprite == null) {
			hudSprite = loadSprite(983040, -1);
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

	private static boolean stepCutsceneLoading() {
		loadStepTotal = 4L;
		switch (loadingStep) {
		case 0:
		case 1:
			break;
		case 2:
			loadMenuGraphics();
			break;
		case 3:
			loadDialSprites();
			break;
		default:
			return true;
		}
		advanceLoadStep();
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
			selectedStage = 0;
			statusText = null;
		}
		newSlotUnlocked = false;
		slotInputDelay = 15;
	}

	private static void resetInput() {
		inputCounter = 0;
		SoundManager.play(2, true);
		TouchInput.pointerX = -1;
		TouchInput.pointerY = -1;
	}

	private static void stopAudio() {
		stopVibration();
		SoundManager.stopAll();
	}

	private static void updateSlotMap() {
		slotInputReady = false;
		if (!inMenu && !menuOpening) {
			switch (hudX) {
			case 0:
				if (!isTransitioning()) {
					slotInputDelay--;
				}
				// slotInputDelay starts at 15, and input is ignored until it drops below zero. It is not
				// decremented while a transition runs, so the wait is at least 16 frames.
				if (slotInputDelay < 0) {
					slotInputReady = true;
					if (isKeyPressed(262144)) {
						SoundManager.pause();
						forceRootScreen(16);
						break;
					}
					// Fire or '5' (a tapped slot also sends 1024) enters the slot.
					if (isKeyPressed(132096)) {
						// Entering the highest unlocked slot passes the saved step bestStep; any
						// other slot passes 0.
						setPosition(selectedStage, (bestStage != selectedStage) ? 0 : bestStep);
						resetStack(8);
						return;
					}
					// A tapped slot is already in selectedStage; a key (in keysPressed) moves one slot.
					if (isKeyPressed(2064)) {
						selectSlot(Math.min(selectedStage + ((keysPressed & 2064) != 0 ? 1 : 0), Math.min(7, bestStage)));
						return;
					}
					if (isKeyPressed(520)) {
						selectSlot(Math.max(0, selectedStage - ((keysPressed & 520) != 0 ? 1 : 0)));
						return;
					}
				}
				break;
			case 1:
				// While menuBuffer[3] is nonzero, each frame moves selectedStage one slot toward hudW and
				// plays animation 16 + selectedStage - 1. On reaching hudW the slot's own animation plays
				// and state 2 counts slotInputDelay down before selecting it.
				if (menuBuffer[3] != 0) {
					if (selectedStage == hudW) {
						startSlotAnim();
						hudX = 2;
						break;
					}
					selectedStage++;
					statusText = null;
					resetCursor(menuBuffer, 16 + selectedStage - 1);
				}
				break;
			case 2:
				slotInputDelay--;
				if (slotInputDelay < 0) {
					selectSlot(selectedStage);
				}
				break;
			default:
				break;
			}
			advanceCursor(menuSprite, menuBuffer, true);
		}
		paintSlotMap(screenGraphics);
	}

	private static void startSlotAnim() {
		// The animation index is 0 to 7 when newSlotUnlocked is set and 8 to 15 otherwise; for example,
		// selectedStage 3 without newSlotUnlocked gives 11.
		resetCursor(menuBuffer, (newSlotUnlocked ? 0 : 8) + selectedStage);
	}

	private static void paintSlotMap(Graphics graphics) {
		backSprite.drawSubCells(0, 160, 162, 0);
		menuSprite.drawSubCells(0, 320, 180, 0);

		// At most seven slots are drawn. With bestStage 10, cells 25 to 30 and 1 to 7 are
		// drawn, cell 31 only in the listed states, and cell 8 only when hudX is 0 or newSlotUnlocked
		// is false.
		int fillLength = Math.min(7, bestStage);
		for (int i = 0; i < fillLength - 1; i++) {
			menuSprite.drawSubCells(25 + i, 320, 180, 0);
		}
		if (hudX == 0 || hudX == 2 || !newSlotUnlocked) {
			menuSprite.drawSubCells(25 + fillLength - 1, 320, 180, 0);
		}
		for (int i = 0; i < fillLength; i++) {
			menuSprite.drawSubCells(1 + i, 320, 180, 0);
		}

		if (hudX != 1) {
			updateTransition(graphics);
		}

		if (hudX == 0 || !newSlotUnlocked) {
			menuSprite.drawSubCells(1 + fillLength, 320, 180, 0);
		}
		drawCursor(graphics, menuSprite, menuBuffer, 320, 180, 0);

		drawBanners(graphics);
		if (hudX == 0) {
			// All three ids are offset by the slot, so each slot has consecutive entries starting
			// at these bases.
			int heightStringIndex = 131072 + selectedStage;
			int nameStringIndex = 131088 + selectedStage;
			int dateStringIndex = 23 + selectedStage;
			menuSprite.drawPart(graphics, dateStringIndex, 0, 320, 297, 0);

			selectFont(0);
			int fontHeight = getLineHeight() + getLineSpacing();
			drawStringById(graphics, heightStringIndex, 320, 295 - fontHeight, 3);
			drawStringById(graphics, nameStringIndex, 320, 295, 3);
			// The cached text is rebuilt only when it is null or the slot has a nonzero count.
			if (statusText == null || countTrophies(selectedStage, true) != 0) {
				statusText = formatSlotScore();
			}
			drawText(graphics, statusText, 320, 295 + fontHeight, 3);
		}

		if (slotInputReady) {
			drawContinuePrompt(bestStage >= 0);
		}
		drawTitle(graphics, 30);
		if (!inMenu && !menuOpening) {
			drawHudIcons(graphics, 3, -1, -1, -1);
		}
	}

	private static void selectSlot(int slot) {
		hudX = 0;
		// The clamp keeps selectedStage within the seven drawn slots and animation indices 8 to 15.
		selectedStage = Math.min(7, slot);
		statusText = null;
		newSlotUnlocked = false;
		resetCursor(menuBuffer, 8 + selectedStage);
	}

	private static void openSlot(int slot, int targetSlot, boolean animate) {
		// Only slot is clamped; targetSlot indexes GameTables.unlockCenters directly when animate is
		// set.
		if (slot < 0) {
			slot = 0;
		}
		hudX = 1;
		slotInputDelay = 15;
		selectedStage = slot;
		hudW = targetSlot;
		statusText = null;
		newSlotUnlocked = animate;
		if (animate) {
			startPatternAt(GameTables.unlockCenters[0][hudW], GameTables.unlockCenters[1][hudW]);
		}
		startSlotAnim();
	}

	private static String formatSlotScore() {
		int number = countTrophies(selectedStage, true);
		int totalNum = countTrophies(selectedStage, false);
		return getString(124) + number + "/" + totalNum;
	}

	private static void pushScreen(int screen) {
		prepareScreenChange();
		// The stack holds at most cursorStack.length - 1 entries (7 with the arrays from loading step
		// 3). Past that the new screen is still shown but not recorded, so a later pop returns to
		// the last recorded screen.
		if (screenStackSize < cursorStack.length - 1) {
			screenStack[screenStackSize] = menuScreen;
			cursorStack[screenStackSize] = cursorPos;
			itemStack[screenStackSize] = itemCodes[cursorPos];
			screenStackSize++;
		}
		setScreen(screen);
	}

	private static void popScreen() {
		prepareScreenChange();
		// Popping an empty stack closes the menu instead of changing screen.
		if (screenStackSize > 0) {
			screenStackSize--;
			menuScreen = (screenStack[screenStackSize]);
			setScreen(screenStack[screenStackSize]);
			cursorPos = (cursorStack[screenStackSize]);
		} else {
			inMenu = false;
		}
		redrawScene = true;
	}

	private static void openConfirmScreen(int screen, int baseY2) {
		forceRootScreen(9);
		// setScreen resets menuPromptId to -1, so the caller's menuPromptId and confirmCommand must be assigned
		// after the push, not before.
		menuPromptId = baseY2;
		confirmCommand = screen;
	}

	private static void pushConfirmScreen(int screen, int baseY2) {
		pushScreen(9);
		menuPromptId = baseY2;
		confirmCommand = screen;
	}

	private static void openRootScreen(int screen, boolean forcePusher) {
		prepareScreenChange();
		// Unless forced, a screen already on the stack is not opened again; only the redraw flags
		// are set. Opening a screen this way empties the stack, so popping afterwards closes the
		// menu.
		if (forcePusher || !containsScreen(screen)) {
			setScreen(screen);
			screenStackSize = 0;
		} else {
			menuOpening = true;
			redrawScene = true;
		}
	}

	private static boolean containsScreen(int screen) {
		boolean found = false;
		for (int i = 0; i < screenStackSize && !found; i++) {
			found = (screenStack[i] == screen);
		}
		return found;
	}

	private static void forceRootScreen(int screen) {
		openRootScreen(screen, true);
	}

	private static void setScreen(int screenId) {
		int[] itemCodes2 = null;
		int[] hintCodes2 = null;

		// menuTitleId survives only for screen 9, so openConfirmScreen and pushConfirmScreen keep the
		// caller's value; every other screen starts from -1 or its own case.
		if (screenId != 9) {
			menuTitleId = -1;
		}
		menuPromptId = -1;
		bgColor = -1;
		bgAlpha = -1;
		// backFromCredits and backFromTrophies are one-shot overrides of the starting cursor and are cleared
		// once used; screens 1, 9 and 13 then set the cursor to 1 regardless.
		if (backFromCredits) {
			cursorPos = 5;
			backFromCredits = false;
		} else if (backFromTrophies) {
			cursorPos = 2;
			backFromTrophies = false;
		} else {
			cursorPos = 0;
		}

		firstVisibleRow = 0;
		hudX2 = 0;
		bgColor = 2;
		if (screenStackSize > 0 || confirmCommand == 71) {
			bgAlpha = 1;
		}

		switch (screenId) {
		case 1:
			menuPromptId = 45;
			itemCodes2 = new int[] { 2, 3 };
			cursorPos = 1;
			break;
		case 2:
			menuTitleId = 11;
			itemCodes2 = new int[] { 30, 8, 53, 52, 32, 55, 7 };
			// Screen 2 empties the stack, so backing out of it closes the menu.
			screenStackSize = 0;
			bgAlpha = -1;
			break;
		case 3:
			if (tutorialKind != -1 || !campaignMode) {
				itemCodes2 = new int[] { 52, 32, 19, 11, 7 };
			} else {
				itemCodes2 = new int[] { 52, 32, 19, 100, 11, 7 };
			}
			bgAlpha = 1;
			break;
		case 4:
			menuTitleId = 52;
			if (currentState() == 5) {
				itemCodes2 = new int[] { 16, 103, 42, 56 };
			} else {
				menuPromptId = 52;
				itemCodes2 = new int[] { 16, 103, 42 };
			}
			break;
		case 5:
			menuTitleId = 8;
			itemCodes2 = new int[] { 21, 22, 23, 25, 24, 26, 27, 28, 29, 41 };
			hintCodes2 = new int[] { 524288, 524289, 524291, 524294, 524290, 524292, 524293, 524295, 524296, -1 };
			break;
		case 6:
			menuPromptId = 140;
			menuTitleId = campaignMode ? 30 : 8;
			itemCodes2 = new int[] { 38, 39, 40 };
			break;
		case 7:
			menuTitleId = 30;
			itemCodes2 = new int[] { 49, 48 };
			break;
		case 8:
			menuPromptId = 46;
			itemCodes2 = new int[] { 2, 3 };
			break;
		case 9:
			itemCodes2 = new int[] { 2, 3 };
			cursorPos = 1;
			break;
		case 10:
			menuTitleId = 30;
			menuPromptId = 47;
			itemCodes2 = new int[] { 2, 3 };
			break;
		case 11:
			itemCodes2 = new int[] { 458752, 458754, 458755, 458756, 458753, 458758 };
			if (screenStackSize != 0) {
				bgAlpha = 1;
			}
			break;
		case 12:
			menuPromptId = 50;
			itemCodes2 = new int[] { 2, 3 };
			break;
		case 13:
			menuPromptId = 70;
			itemCodes2 = new int[] { 2, 3 };
			cursorPos = 1;
			break;
		case 15:
			if (currentState() == 5) {
				menuTitleId = 32;
				itemCodes2 = new int[] { 133, 134, 10 };
			} else {
				menuPromptId = 32;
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

		menuScreen = (screenId);
		GameData.itemCodes = itemCodes2;
		GameData.hintCodes = hintCodes2;
		menuOpening = true;
		bestScore = 0;
		redrawScene = true;
	}

	private static void updateScreenInput() {
		// The first call after setScreen only sets inMenu and returns, so a key press in the frame
		// that opened the screen is not handled by the new screen.
		if (!inMenu) {
			if (menuOpening) {
				inMenu = true;
			}
			return;
		}
		menuOpening = false;

		bestScore++;
		hudX2++;
		redrawScene = false;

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
			optionsFromGame = false;
			resetInputState();
			if (menuScreen == 10) {
				popScreen();
				clearPendingFlags();
				resetStack(15);
			} else if (menuScreen == 16) {
				resumeGame();
			} else if (menuScreen == 3) {
				resumeGame();
			} else if (currentState() == 18) {
				popScreen();
				clearPendingFlags();
				resetStack(14);
			} else if (menuScreen == 6 && campaignMode) {
				forceRootScreen(2);
			} else if (menuScreen != 2
					&& currentState() != 3
					&& currentState() != 18
					&& menuScreen != 13
					&& menuScreen != 12) {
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
		menuOpening = false;
	}

	// Start-up step 2: the eight stat counters that record 5 is read into in step 11 (only
	// resetStats allocates them otherwise).
	private static void allocateStatCounters() {
		statCounters = new int[8];
	}

	// Puts the menus back at their start: no screen on the stack and the list at its first item.
	private static void resetMenuStack() {
		screenStackSize = 0;
		cursorPos = 0;
		firstVisibleRow = 0;
	}

	// The menu chrome, each part only if missing: the banners, the list frame, the slot map
	// sprites and the background image drawBackground shows behind the menus.
	private static void loadMenuGraphics() {
		if (bannerSprite == null) {
			loadBannerSprite();
		}
		loadBannerSprite2();
		loadBanner();
		loadMenuSprites();
		loadBackground();
	}

	// Every bitmap font not yet loaded: 0 and 3, then 1 and 2. Font 4 is the chosen language's
	// letter grid, so it loads once a language is set (initBannerSprite3, name entry).
	private static void loadFontGraphics() {
		initFonts();
		if (fonts[1] == null) {
			loadFont1();
		}
		initFont2();
	}

	// The icon sheets, if missing: soft-key and list arrows, and the message icons.
	private static void loadIconGraphics() {
		if (arrowSheet == null) {
			loadArrowSheet();
		}
		if (buttonStart == null) {
			buttonStart = loadSprite(1179649, -1);
		}
	}

	// Level-load step 5: the progress bar and the bolt bubbles of play.
	private static void loadHeartAndBubbleSprites() {
		loadHeartSprite();
		loadBubbleSprites();
	}

	// Level-load step 6 (restart step 4): the buttons, icon and effect sprites of the play screen.
	private static void loadPlayEffectSprites() {
		loadButtons();
		loadArrowLeft();
		if (blastSprite == null) {
			blastSprite = loadSprite(1507333, -1);
		}
		if (shardSprite == null) {
			shardSprite = loadSprite(1507335, -1);
		}
		if (powerOrbSprite == null) {
			powerOrbSprite = loadSprite(1507336, -1);
		}
	}

	// Level-load step 6: the block sheets, in the palette of the mode, and the grid sprites.
	private static void loadBlockSheets() {
		loadFrameSprites();
		loadGridSprites();
	}

	// Level-load step 6 (restart step 5): what drawPlayScreen draws round the board, the
	// end-of-round animations and the dialog and letter sprites.
	private static void loadFrameAndDialogSprites() {
		loadCornerSprites();
		loadButtons();
		initBannerSprite3();
	}

	// A finished level's score and counters back to zero.
	private static void resetCounters() {
		roundScore = 0;
		comboCount = 0;
		chainCount = 0;
		moveCount = 0;
		playTicks = 0;
	}

	// The play screen's layout: the board's top-left cell (1, 1) is at (258, 60), so cell
	// positions count from (238, 40).
	private static void setBoardOffset() {
		offsetX = 258 - 20;
		offsetY = 40;
	}

	// The camera rests over the board's centre column, where the stage intro starts its slide.
	private static void centerCamera() {
		cameraX = 338;
		cameraY = 145;
	}

	// Frees the last level's play-screen sprites before the next load sequence.
	private static void clearBuffers() {
		clearSprites();
		collectGarbage();
	}

	// Ends a vibration that is still running; the caller stops the sound.
	private static void stopVibration() {
		Display.getDisplay(midlet).vibrate(0);
	}

	// Before every menu screen change: keys and taps of the old screen are dropped.
	private static void prepareScreenChange() {
		resetInputState();
		TouchInput.resetTouch();
	}
    public static boolean running = true;
    public static int screenState;
    public static int nextScreenState;
    public static int stateTimer;
    public static int selectedItem = -1;
    public static int keyPressed;
    public static int keyReleased;
    public static int speed = 1;
    /**
     * Parallel arrays indexed by direction 0–4.
     */
    public static final int[] directionDx = {0, -1, 1, 0, 0};
    public static final int[] directionKeys = {0, 3, 4, 2, 1};
    public static byte[] tileData;
    public static int[] scoreTable;
    public static byte[] saveBuffer;
    public static byte[] optionBuffer;
    public static String[] strings;
    public static int highlightFlag;
    public static int sideArrowOffset;
    public static byte[] dialogData;
    /**
     * -1 means no dialog. The field's initial 0 counts as an active dialog.
     */
    public static int dialogRow;
    public static int dialogX;
    public static int dialogY;
    public static BitmapSprite dialogSheet;
    public static String tipText;
    public static int tipTimer;
    public static int pendingLetterTicks;
    public static int letterOffsetX;
    public static int letterRowY;
    public static boolean letterGridShown;
    public static int barLevel;
    public static int statValue;
    public static int trackIndex;
    public static boolean hintsEnabled;
    public static int roundCount;
    public static int totalScore;
    public static int playCount;
    /**
     * Bits 0–8 unlock items 21–29 and mode indices 0–8.
     */
    public static boolean campaignMode;
    public static boolean confirmExit;
    public static boolean boostUsed;
    public static int currentPage;
    public static int moveLimit;
    public static int bestStage;
    public static int bestStep;
    public static int tileSetIndex;

    private static void paintMenuList(Graphics graphics)
    {
        if(!inMenu)
            return;

        selectFont(3);

        int rowHeight = getLineHeight() + getLineSpacing() + 15;

        // Rows that fit in 253 px, e.g. rowHeight 40 gives 6. Lists over 8 items always show 5 and
        // get the scroll arrows drawn further down.
        int j = 253 / rowHeight;
        if(itemCodes.length > 8)
            j = 5;

        // firstVisibleRow is the first visible row and i is one past the last. The loops below slide that
        // window a row at a time until cursorPos lies in [firstVisibleRow, i).
        int i = Math.min(firstVisibleRow + j, itemCodes.length);

        // keep the cursor inside the visible window
        while(cursorPos < firstVisibleRow)
        {
            firstVisibleRow--;
            i--;
        }

        for(; cursorPos >= i; i++)
            firstVisibleRow++;

        int itemsHeight;
        int listHeight = itemsHeight = rowHeight * Math.min(j, itemCodes.length);
        int titleHeight = rowHeight * 2;
        if(menuPromptId != -1)
            listHeight += titleHeight;

        // Centres the list plus the optional title (two rows when menuPromptId != -1) on y 216.
        int listTop = getMenuTop() - listHeight / 2;
        if(itemCodes.length == 7)
            listTop = getMenuTop() - listHeight / 2 + 5;

        if(currentState() == 18)
        {
            drawStringById(screenGraphics, 135, 320, 95, 3);

            listTop += 20;
        }

        if(currentState() != 3 && currentState() != 5 && currentState() != 15 && 11 != menuScreen)
        {
            // Net effect moves listTop up 15 px, and the band spans one extra row above the items.
            int bandTop = listTop - rowHeight - 15;
            listTop = bandTop + rowHeight;

            drawBand(graphics, bandTop, listHeight + rowHeight);
        } else
        if(menuTitleId != -1)
        {
            drawTitle(graphics, menuTitleId);
        }

        if(menuPromptId != -1 && (menuScreen != 4 || optionsFromGame))
        {
            selectFont(3);
            drawStringById(graphics, menuPromptId, 320, listTop, 3);
        }


        selectFont(3);

        int rowOffset = listTop;
        if(menuPromptId != -1)
            rowOffset += titleHeight;

        // Touch rows start below the title, so the drag area covers only the items, one rowHeight
        // each.
        TouchInput.setListBox(270, rowOffset, 100, itemsHeight, rowHeight);
        dialogReady = true;
        // Arrow buttons: the scroll arrows of lists over 8 items and item 24's side arrows.
        buttonsShown = itemCodes.length > 8 || itemCodes[cursorPos] == 24 && unlockedPages > 1;

        for(int row = firstVisibleRow; row < i; row++)
        {
            highlightFlag = 0;
            int l = itemCodes[row];
            String s = getMenuLabel(l);

            boolean unlocked = isFeatureUnlocked(l);

            // Side arrows appear only when item 24 has more than one step (unlockedPages > 1) and
            // the cursor is on it.
            boolean showSideArrows = l == 24 && unlockedPages > 1 && itemCodes[cursorPos] == 24;
            int y = rowOffset;
            // highlightFlag is 1 only on the cursor row. It decides the side arrows and the font
            // alignment below.
            if((highlightFlag = row == cursorPos ? 1 : 0) != 0)
            {
                arrowSheet.drawCell(graphics, 8, 200, y, 0);
                arrowSheet.drawCell(graphics, 9, 440, y, 0);
            }

            setFontPalette(highlightFlag);
            // Labels whose first char is above 0x7F are drawn 7 px lower. Item 24's label is split
            // after four chars, so its suffix sits at x 372.
            if(s.charAt(0) > '\u007f')
            {
                if(l != 24)
                {
                    drawText(graphics, s, 320, y + 7, 3);
                } else
                {
                    drawText(graphics, s.substring(0, 4), 320, y + 7, 3);
                    drawText(graphics, s.substring(4), 372, y, 3);
                }
            } else
            {
                drawText(graphics, s, 320, y, 3);
            }

            if(showSideArrows)
            {
                // Arrow distance from centre is 25 + half the label width, plus 20 or 35 by
                // tileSetIndex. A 100 px label with tileSetIndex 0 puts the arrows at 225 and 415.
                sideArrowOffset = 10 + 15;
                sideArrowOffset += measureText(s) >> 1;
                if(tileSetIndex == 0)
                    sideArrowOffset += 20;
                else
                    sideArrowOffset += 35;

                arrowSheet.drawCell(graphics, 4, 320 - sideArrowOffset, y, 0);
                arrowSheet.drawCell(graphics, 5, 320 + sideArrowOffset, y, 0);
            }

            if(!unlocked)
            {
                int k = measureText(s.trim());

                // Banner cell grows with label width: up to 52 px gives 0, 53–61 gives 1, 80 gives
                // 3, capped at 6.
                int bannerCell = 0;
                if(k > 52)
                    bannerCell = (k - 52) / 10 + 1;

                if(bannerCell > 6)
                    bannerCell = 6;

                banner.drawCell(graphics, bannerCell, 320, y, 0);
            }

            rowOffset += rowHeight;
        }


        if(itemCodes.length > 8)
        {
            arrowSheet.drawCell(graphics, 10, 320, listTop - 15 - 5, 0);
            arrowSheet.drawCell(graphics, 11, 320, listTop + listHeight - rowHeight + 15 + 5, 0);
        }

        String hintLabel = null;
        if(hintCodes != null)
        {
            selectFont(0);

            // hintCodes is read at cursorPos, so when present it needs an entry for every index of
            // itemCodes.
            int hint = hintCodes[cursorPos];
            hintLabel = getHintText(hint);

            // Offset is hudX2 * 2 - 10. Below hudX2 5 it is negative and the text starts past the
            // right edge.
            int hintScroll = hudX2;
            hintScroll *= 30;
            hintScroll /= 15;
            hintScroll -= 10;

            if(hintLabel != null)
            {
                fillRectColor(graphics, 0xf0000000, 0, 320 - 8, 640, 20);

                // scrolling hint line
                hintScroll %= (640 + measureText(hintLabel) + 80);

                setFontPalette(0);

                // x = 640 - offset, so the text enters from the right. Java's % keeps the sign,
                // and the modulo restarts the text after 640 + width + 80 px, e.g. every 820 for a
                // 100 px hint.
                drawText(graphics, hintLabel, 640 - hintScroll, 319, 6);
            }
        }

        if(isFeatureUnlocked(itemCodes[cursorPos]))
        {
            if(menuScreen == 12 || menuScreen == 13)
            {
                drawHudIcons(graphics, bgColor, -1, -1, -1);
            } else
            if(currentState() == 18)
            {
                drawHudIcons(graphics, bgColor, -1, -1, 1);
            } else
            {
                drawHudIcons(graphics, bgColor, bgAlpha, -1, -1);
            }
        } else
        {
            drawHudIcons(graphics, -1, bgAlpha, -1, -1);
        }
    }


    /**
     * Returns 216 in every state.
     */
    private static int getMenuTop()
    {
        if(currentState() == 5)
            return 216;
        else
            return 216;
    }

    /**
     * Items 21–29 map to unlockedModes bits 0–8, the same bits selectModeIndex checks. Item 40 follows
     * finishedRound, and every other code counts as unlocked.
     */
    private static boolean isFeatureUnlocked(int slot)
    {
        switch (slot)
        {
            case 21:
                if ((unlockedModes & 0x1) != 0) return true;
                return false;
            case 22:
                if ((unlockedModes & 0x2) != 0) return true;
                return false;
            case 23:
                if ((unlockedModes & 0x4) != 0) return true;
                return false;
            case 24:
                if ((unlockedModes & 0x8) != 0) return true;
                return false;
            case 25:
                if ((unlockedModes & 0x10) != 0) return true;
                return false;
            case 26:
                if ((unlockedModes & 0x20) != 0) return true;
                return false;
            case 27:
                if ((unlockedModes & 0x40) != 0) return true;
                return false;
            case 28:
                if ((unlockedModes & 0x80) != 0) return true;
                return false;
            case 29:
                if ((unlockedModes & 0x100) != 0) return true;
                return false;
            case 40:
                return finishedRound;
            default:
                return true;
        }
    }

    private static String getMenuLabel(int slot)
    {
        String s = getString(slot);
        switch (slot)
        {
            case 24:
                // Shows a 1-based step clamped to unlockedPages, e.g. currentPage 5 with
                // unlockedPages 3 gives the label plus " 3".
                int i = currentPage;

                i = Math.min(i, unlockedPages - 1);
                i++;
                return s + " " + i;
            case 42:
                // Toggle items show the string for the current state instead of their own: 43 when
                // hintsEnabled, 103 when sound is on, 17 when music is on.
                return getString(!hintsEnabled ? 44 : 43);
            case 103:
            case 104:
                return getString(!SoundManager.isSoundOn() ? 104 : 103);
            case 16:
                return getString(!SoundManager.isMusicOn() ? 18 : 17);
            default:
                return s;
        }
    }

    /**
     * Returns null for -1, which hides the hint line. Each hint code tests one unlockedModes bit, not
     * in code order (524290 tests 0x8, 524291 tests 0x4). Locked ones show string 524297, except
     * 524295 and 524296, which use 128 and 129.
     */
    private static String getHintText(int code)
    {
        if(code == -1)
            return null;

        String on = getString(code);
        String off = getString(524297);

        switch (code)
        {
            case 524293:
                if((unlockedModes & 0x40) != 0) return on;
                return off;
            case 524288:
                if((unlockedModes & 0x1) != 0) return on;
                return off;
            case 524289:
                if((unlockedModes & 0x2) != 0) return on;
                return off;
            case 524290:
                if((unlockedModes & 0x8) != 0) return on;
                return off;
            case 524291:
                if((unlockedModes & 0x4) != 0) return on;
                return off;
            case 524292:
                if((unlockedModes & 0x20) != 0) return on;
                return off;
            case 524295:
                if((unlockedModes & 0x80) != 0) return on;
                return getString(128);
            case 524294:
                if((unlockedModes & 0x10) != 0) return on;
                return off;
            case 524296:
                if((unlockedModes & 0x100) != 0) return on;
                return getString(129);
            case 40:
                // Once finishedRound is set, this hint disappears instead of showing the locked
                // text.
                if(finishedRound) return null;
                return off;
        }

        return on;
    }

    /**
     * j is the item code and k the step. 0 activates, and any other value only steps item 24.
     */
    private static void executeCommand(int j, int k)
    {
        bestScore = 0;

        if(k == 0)
        {
            switch(j)
            {
                // Items 2 and 3 act by the screen on top (menuScreen). On screen 9 they branch
                // further on confirmCommand.
                case 2:
                    if(menuScreen == 1)
                    {
                        gameMode = 0;
                        inMenu = false;
                        SoundManager.setMusicOn(true);
                        cursorPos = 0;
                        return;
                    }

                    if(menuScreen == 8)
                    {
                        inMenu = false;
                        hintsEnabled = true;
                        startCampaign(false, -1);
                        return;
                    }

                    if(menuScreen == 10)
                    {
                        inMenu = false;
                        startCampaign(false, 0);
                        return;
                    }

                    if(menuScreen == 12)
                    {
                        // Screen 12 diverts to screen 13 only outside mode 3, with colorLimit
                        // above 3, colorsReduced unset and campaignMode set. Screen 13 then sets
                        // reduceColors before finishRound.
                        if(gameMode != 3 && colorLimit > 3 && !colorsReduced && campaignMode)
                        {
                            forceRootScreen(13);
                            return;
                        }

                        inMenu = false;
                        finishRound();
                        return;
                    }

                    if(menuScreen == 13)
                    {
                        inMenu = false;
                        reduceColors = true;

                        finishRound();
                        return;
                    }

                    if(menuScreen == 9)
                    {
                        switch(confirmCommand)
                        {
                            case 7:
                                inMenu = false;
                                checkHighScore();
                                resetStack(14);
                                break;

                            case 11:
                                inMenu = false;
                                checkHighScore();
                                resetStack(23);
                                break;

                            case 19:
                                finishRound();
                                inMenu = false;
                                break;

                            case 48:
                                // Clears all progress, then writes records 3, 4 and 6 before
                                // swapping to screen 6.
                                bestStage = 0;
                                bestStep = 0;
                                roundCount = 0;
                                currentPage = 0;
                                clearTick();
                                setPosition(0, 0);
                                selectSlot(0);
                                resetScores();
                                campaignMode = true;
                                resetFlags();
                                resetStats();
                                saveRecord(3);
                                saveRecord(4);
                                saveRecord(6);
                                popScreen();
                                pushScreen(6);
                                break;

                            case 71:
                                inMenu = false;
                                resetStack(13);
                                break;

                            case 100:
                                inMenu = false;
                                resetStack(25);
                                break;

                            default:
                                break;
                        }
                        return;
                    }
                    break;

                case 3:
                    if(menuScreen == 1)
                    {
                        inMenu = false;
                        SoundManager.setMusicOn(false);
                        return;
                    }

                    if(menuScreen == 8)
                    {
                        inMenu = false;
                        hintsEnabled = false;
                        startCampaign(false, -1);
                        return;
                    }

                    if(menuScreen == 10)
                    {
                        inMenu = false;
                        startCampaign(false, -1);
                        return;
                    }

                    if(menuScreen == 12)
                    {
                        inMenu = false;
                        resetStack(23);
                        return;
                    }

                    if(menuScreen == 13)
                    {
                        inMenu = false;
                        reduceColors = false;
                        finishRound();
                        return;
                    }

                    if(menuScreen == 9)
                    {
                        switch(confirmCommand)
                        {
                            case 71:
                                inMenu = false;
                                dropInputAndResumeSound();
                                break;

                            default:
                                popScreen();
                                break;
                        }
                        return;
                    }
                    break;

                case 4:
                    popScreen();
                    return;

                case 5:
                    resumeGame();
                    return;

                case 7:
                    menuTitleId = 7;
                    pushConfirmScreen(j, 54);
                    return;

                case 8:
                    pushScreen(5);
                    return;

                case 10:
                    inMenu = false;
                    startTutorial();
                    return;

                case 11:
                    pushConfirmScreen(j, 51);
                    return;

                case 12:
                case 14:
                case 81:
                    return;

                case 16:
                    SoundManager.setMusicOn(!SoundManager.isMusicOn());
                    SoundManager.play(currentState() != 5 ? 0 : 1, false);
                    return;

                case 19:
                    pushConfirmScreen(j, 50);
                    return;

                case 21:
                    selectModeIndex(0);
                    return;

                case 22:
                    selectModeIndex(1);
                    return;

                case 23:
                    selectModeIndex(2);
                    return;

                case 24:
                    selectModeIndex(3);
                    return;

                case 25:
                    selectModeIndex(4);
                    return;

                case 26:
                    selectModeIndex(5);
                    return;

                case 27:
                    selectModeIndex(6);
                    return;

                case 28:
                    selectModeIndex(7);
                    return;

                case 29:
                    selectModeIndex(8);
                    return;

                case 30:
                    openNextScreen();
                    return;

                case 31:
                    inMenu = false;
                    return;

                case 32:
                    pushScreen(15);
                    return;

                case 34:
                    inMenu = false;
                    pushState(16);
                    return;

                case 38:
                    inMenu = false;
                    selectDifficulty(0);
                    return;

                case 39:
                    inMenu = false;
                    selectDifficulty(1);
                    return;

                // When finishedRound is false this falls to the break and does nothing.
                case 40:
                    if(finishedRound)
                    {
                        inMenu = false;
                        selectDifficulty(2);
                        return;
                    }
                    break;

                case 41:
                {
                    inMenu = false;
                    campaignMode = false;

                    // pick a random unlocked mode
                    int randomMode = 0;
                    // Redraws until the drawn index has its unlockedModes bit set, so this ends only if
                    // at least one bit that randomRange(0, 9) can return is set.
                    do
                    {
                        randomMode = randomRange(0, 9);
                    } while((unlockedModes & 1 << randomMode) == 0);

                    selectModeIndex(randomMode);
                    return;
                }

                case 42:
                    hintsEnabled = !hintsEnabled;
                    // Item 42 saves its toggle in record 0, while item 57 flips the same flag
                    // without saving.
                    saveRecord(0);
                    return;

                case 48:
                    pushConfirmScreen(48, 127);
                    return;

                case 49:
                    inMenu = false;
                    if(playerName == "")
                        loadName();
                    startCampaign(true, -1);
                    return;

                case 52:
                    if(menuScreen == 3 || currentState() == 17)
                        optionsFromGame = true;
                    pushScreen(4);
                    return;

                case 53:
                    inMenu = false;
                    pushState(22);
                    return;

                case 55:
                    inMenu = false;
                    pushState(7);
                    return;

                case 56:
                    pushScreen(11);
                    return;

                case 57:
                    hintsEnabled = !hintsEnabled;
                    return;

                case 100:
                    pushConfirmScreen(j, 105);
                    return;

                case 103:
                case 104:
                    SoundManager.setSoundOn(!SoundManager.isSoundOn());
                    SoundManager.applyAudio();
                    saveRecord(0);
                    return;

                case 133:
                    inMenu = false;
                    setHelpSection(0);
                    pushState(20);
                    return;

                case 134:
                    inMenu = false;
                    setHelpSection(1);
                    pushState(20);
                    return;

                // Codes 458752–458758 pass 0, 4, 1, 2, 3, 6, 5 in that order.
                case 458752:
                    selectLanguage(0);
                    return;

                case 458753:
                    selectLanguage(4);
                    return;

                case 458754:
                    selectLanguage(1);
                    return;

                case 458755:
                    selectLanguage(2);
                    return;

                case 458756:
                    selectLanguage(3);
                    return;

                case 458757:
                    selectLanguage(6);
                    return;

                case 458758:
                    selectLanguage(5);
                    return;

                default:
                    logInfo("Unknown string index to excecute: " + j);
                    break;
            }
            return;
        }

        // left/right step on a value item
        switch(j)
        {
            default:
                return;

            // Steps wrap: below 0 lands on unlockedPages - 1, and reaching unlockedPages lands on 0.
            case 24:
            int i = currentPage;
                if((i += k) < 0)
                    i = unlockedPages - 1;
                else
                if(i >= unlockedPages)
                    i = 0;

                selectPage(i, false);
                return;
        }
    }

    /**
     * Screen 2 follows only when screenStackSize is nonzero after loadPageStrings. Otherwise the menu just
     * closes.
     */
    private static void selectLanguage(int j)
    {
        loadPageStrings(j);
        if(screenStackSize != 0)
        {
            forceRootScreen(2);
            return;
        } else
        {
            inMenu = false;
            return;
        }
    }

    private static void resumeGame()
    {
        inMenu = false;
        TouchInput.pointerX = -1;
        TouchInput.pointerY = -1;
        dropInputAndResumeSound();

        // The track resumes only in state 10 with tutorialKind -1, input unblocked and nothing busy.
        // State 17 instead plays sound 2 with flag true.
        if(currentState() == 10 && tutorialKind == -1 && roundResult == 0)
        {
            if(!SoundManager.isBusy())
            	playTrack();
        } else
        if(currentState() == 17 && !SoundManager.isBusy())
        {
            SoundManager.play(2, true);
        }
    }

    /**
     * Back to play from an in-game menu: the keys and taps that closed it are dropped, and the
     * sound the pause stopped starts again.
     */
    private static void dropInputAndResumeSound()
    {
        resetInputState();
        TouchInput.resetTouch();
        SoundManager.resume();
    }

    /**
     * Part of clearing all progress: the total score (record 3) and every trophy (record 4).
     */
    private static void resetScores()
    {
        cumulativeScore = 0;
        clearTrophyStates();
    }

    private static void openNextScreen()
    {
        int i;
        if(hasSavedProgress())
        {
            i = 7;
        } else
        {
            campaignMode = true;
            i = 6;
        }

        pushScreen(i);
    }

    private static void startTutorial()
    {
        campaignMode = true;
        tutorialKind = 1;
        setPosition(0, 0);

        resetStack(8);
    }

    private static void startCampaign(boolean checkSaved, int index)
    {
        boolean resumeSaved = false;
        // The deadline is checked only when checkSaved is set. When it is reached, the
        // bestStage/bestStep position is restored and state 25 is used. Otherwise state 26 is
        // used with tutorialKind = index.
        if(checkSaved)
            resumeSaved = hasSavedProgress();

        campaignMode = true;
        setTransition(true);

        int j;

        if(resumeSaved)
        {
            tutorialKind = -1;

            setPosition(bestStage, bestStep);
            selectSlot(bestStage);
            j = 25;
        } else
        {
            tutorialKind = index;
            j = 26;
        }

        resetStack(j);
    }

    /**
     * true starts the screen transition, a wedge pattern centred on the screen, which the next
     * screen that draws transitions shows; false ends a running one.
     */
    private static void setTransition(boolean on)
    {
        if(on)
            startPatternAt(320, 180);
        else
            resetTransition();
    }

    private static void selectModeIndex(int i)
    {
        // Locked indices (unlockedModes bit clear) are ignored and leave the menu open.
        if((unlockedModes & 1 << i) == 0)
            return;

        tutorialKind = -1;
        inMenu = false;
        campaignMode = false;

        clearTick();
        setPosition(0, 0);
        gameMode = i;

        pushScreen(6);
    }

    private static void selectDifficulty(int i)
    {
        cursorIndex = i;

        int j;
        // campaignMode picks the target: 15 when set, 8 when not.
        if(campaignMode)
            j = 15;
        else
            j = 8;

        resetStack(j);
    }

    private static void openComboDialog()
    {
        // Dialog rows 3–7 are drawn here, 8–9 for hints, and 10 + index for indexed dialogs.
        int i = randomRange(3, 7);
        startDialog(i);
    }

    private static void openRandomHint()
    {
        startDialog(randomRange(8, 9));
    }

    private static void openIndexedDialog(int index)
    {
        startDialog(10 + index);
    }

    private static void startDialog(int row)
    {
        // No dialog starts while input is blocked, while blinkState is 0 with objectiveTime above 0,
        // or while another dialog runs.
        if(roundResult != 0 || blinkState == 0 && objectiveTime > 0)
            return;

        if(dialogRow != -1)
            return;

        dialogX = 338;
        dialogY = 90;
        dialogSheet = bannerSprite3;
        // Must run before dialogRow is set. showToast does nothing once a dialog is active, so
        // this order is what resets the toast slot (40 ticks, no text) for every new dialog.
        showToast(null, false);

        dialogRow = row;
        resetCursor(colorBuffer, row);
    }

    private static boolean hasActiveDialog()
    {
        // Any value from 0 up, including name entry's 0, counts as active.
        return dialogRow != -1;
    }

    private static void paintDialog(Graphics graphics)
    {
        if(dialogRow >= 0)
        {
            drawCursor(graphics, dialogSheet, colorBuffer, dialogX, dialogY, 0);
        } else
        if(tipTimer > 0)
        {
            int i = 75;

            // bounce the toast while it appears
            if(tipCount > 0)
            {
                tipCount--;

                // tipCount counts down from 20 once per paint. The offset is tipCount²/10 folded
                // into 0–8: 19 gives 36 % 16 = 4 px up, and 12 gives 14, folded to 2.
                int j = tipCount * tipCount / 10;
                j %= 16;

                if(j > 8)
                    j = 16 - j;

                i -= j;
            }

            selectFont(!tipShown ? 0 : 2);
            if(tipText != null)
                drawWrappedText(graphics, tipText, 338, i, 640, 17);
        }
    }

    private static void updateDialog()
    {
        if(dialogRow >= 0)
        {
            advanceCursor(dialogSheet, colorBuffer, false);
            // advanceCursor runs first, so the dialog is dropped on the same tick colorBuffer[3]
            // turns nonzero. Blocked input also ends it.
            if(roundResult != 0 || colorBuffer[3] != 0)
                dialogRow = -1;
        }

        // The toast timer stands still while messageShown is set, and blocked input cuts it to 0.
        if(tipTimer > 0 && !messageShown)
        {
            tipTimer--;

            if(roundResult != 0)
                tipTimer = 0;
        }
    }

    private static void clearDialog()
    {
        dialogRow = -1;
        tipText = null;
        tipTimer = 0;
        tipCount = 0;
        tipShown = false;
    }

    private static void showToast(String s, boolean flag)
    {
        if(!hasActiveDialog())
        {
            // Ignored while a dialog is active. A toast lives 40 ticks and bounces for the first
            // 20 paints.
            tipTimer = 40;
            tipCount = 20;
            tipText = s;
            tipShown = flag;
        }
    }

    private static void startNameEntry()
    {
        if(roundResult != 0)
        {
            return;
        } else
        {
            // dialogRow = 0 marks a dialog as active, so toasts are held off during name entry.
            // colorBuffer is reset to row 9.
            dialogRow = 0;
            dialogX = 338;
            dialogY = 100;

            resetCursor(colorBuffer, 9);

            dialogSheet = bannerSprite3;
            startBarTransition();
            return;
        }
    }

    private static void runNameEntry()
    {
        // A blank name with key 524288 abandons entry and returns to 5. A non-blank one with
        // 0x60000 commits the pending letter, saves, pushes screen 10 and then resets to 5.
        if(playerName.trim().length() == 0 && isKeyPressed(524288))
        {
            playerName = "";
            syncNameDraft();
            resetStack(5);
            return;
        }

        // Input is applied before painting, so each frame shows this tick's letter.
        updateNameEntry();
        paintNameEntry();

        if(isKeyPressed(0x60000) && playerName.trim().length() > 0)
        {
            commitNameDraft();
            saveName();

            pushScreen(10);
            resetStack(5);
        }
    }

    private static void paintGrid(Graphics graphics)
    {
        graphics.setColor(0xff00ff);
        // Lines are three pixels thick: 4 rows 50 px apart and 10 columns 40 px apart, from
        // gridLeft/gridTop.
        for(int i = 0; i < 4; i++)
        {
            graphics.drawLine(gridLeft, gridTop + 50 * i, bannerX2, gridTop + 50 * i);
            graphics.drawLine(gridLeft, -1 + gridTop + 50 * i, bannerX2, -1 + gridTop + 50 * i);
            graphics.drawLine(gridLeft, 1 + gridTop + 50 * i, bannerX2, 1 + gridTop + 50 * i);
        }

        for(int j = 0; j < 10; j++)
        {
            graphics.drawLine(gridLeft + j * 40 - 1, gridTop, gridLeft + j * 40 - 1, bannerY2);
            graphics.drawLine(gridLeft + j * 40, gridTop, gridLeft + j * 40, bannerY2);
            graphics.drawLine(gridLeft + j * 40 + 1, gridTop, gridLeft + j * 40 + 1, bannerY2);
        }
    }

    private static void paintNameEntry()
    {
        Graphics graphics = screenGraphics;

        letterOffsetX = -10;
        letterRowY = 130;
        drawBackground(graphics);
        drawBanners(graphics);
        drawTitle(graphics, 30);
        drawPrompt(graphics, 97, false);
        paintGrid(graphics);

        initArrowDown();

        // letters laid out in rows of nine
        int i = 1;
        int j = 1;
        while(i < 27)
        {
            arrowDown.drawCellImage(i, letterOffsetX + j * 40, letterRowY + 15, 0);

            // After every ninth frame j is set to 0, and the increment below makes it 1. Each row
            // therefore starts at x = -10 + 40 = 30, and the rows sit at y 145, 195 and 245 for
            // frames 1–9, 10–18 and 19–26.
            if(i % 9 == 0)
            {
                j = 0;
                letterRowY += 50;
            }
            i++;
            j++;
        }

        arrowDown.drawCellImage(39, 350, 248, 0);

        selectFont(0);

        // Cursor shows on even bonus values, and only while the name is shorter than 6.
        boolean showCursor = bonus % 2 == 0;
        showCursor = showCursor && playerName.length() < 6;

        int draftWidth = measureText(infoText);
        // Centring uses the width of the draft (infoText), while only the committed name is drawn
        // here.
        drawText(graphics, playerName, 480 - draftWidth / 2, 186, 20);

        String s;
        int k;

        // With no pending letter a '-' follows the text. Otherwise the pending letter (the last
        // char of infoText) is drawn highlighted in its place.
        if(pendingLetterTicks == 0)
        {
            s = "-";
            k = 480 + draftWidth / 2 + 1;
            j = measureText("-");
        } else
        {
            s = infoText.substring(infoText.length() - 1);
            k = 480 + draftWidth / 2;
            j = 1;
        }

        k += j;
        if(showCursor)
        {
            if(playerName.trim().length() == 6)
                s = "";

            setFontPalette(1);
            drawText(graphics, s, k, 186, 24);
            setFontPalette(0);
        }

        drawHudIcons(graphics, -1, -1, playerName.trim().length() <= 0 ? -1 : 0, playerName.trim().length() <= 0 ? 4 : 82);
    }

    private static void syncNameDraft()
    {
        pendingLetterTicks = 0;
        infoText = playerName;
    }

    private static void commitNameDraft()
    {
        // Commits the draft, then syncNameDraft clears pendingLetterTicks so nothing stays pending.
        playerName = infoText;
        syncNameDraft();
    }

    private static void updateNameEntry()
    {
        letterGridShown = true;

        // Delete acts only when no letter is pending, then resyncs the draft.
        if(isKeyPressed(524296))
        {
            if(playerName.length() > 0 && pendingLetterTicks == 0)
                playerName = playerName.substring(0, playerName.length() - 1);

            syncNameDraft();
        }

        // letterTapState >= 0 signals a picked letter. Any pending letter is committed first, then
        // alphabet[tappedLetter] becomes the new pending one for 20 ticks.
        if(letterTapState >= 0)
        {
            commitNameDraft();
            char c = alphabet[tappedLetter];

            appendNameChar(c);

            tappedLetter = 0;
            letterTapState = -1;
        } else
        if(pendingLetterTicks > 0)
        {
            pendingLetterTicks--;
            if(pendingLetterTicks == 0)
                commitNameDraft();
        }
    }

    private static void appendNameChar(char c)
    {
        // Names are capped at 6 chars. A seventh pick is dropped without starting the countdown.
        if(playerName.length() < 6)
        {
            pendingLetterTicks = 20;
            infoText = playerName + c;
        }
    }

    private static void saveName()
    {
        // Record 1 is written before the draft resync. loadName loads it back the same way.
        saveRecord(1);
        syncNameDraft();
    }

    private static void loadName()
    {
        loadRecord(1);
        syncNameDraft();
    }

    /**
     * Maps an icon option (0 to 7) to a buttonStart cell. Options 0 and 1 both use cell 0.
     */
    public static int levelNumber = 1;
    public static byte[] cachedRecords;
    public static byte[][] recordData;
    public static boolean dialogActive;
    public static int bonusScore;
    public static int maxCombo;
    public static int dialogMode;
    public static byte[] fontData;
    public static byte[] fontWidths;
    public static String inputText;
    public static int keyFlags;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int pauseTimer;
    public static String[] messageBoxLines;
    public static int messageBoxInputDelay;
    public static int linesPerPage;
    public static boolean levelStoryQueued;
    public static int currentMessageId;
    public static int tutorialStep;
    public static int roundEndStep;
    public static String dequeuedMessage;
    public static int dequeuedIcon;
    public static String[] queuedMessages;
    public static int[] queuedIcons;
    public static int queuedCount;
    public static int firstTimeMessagesShown;
    public static boolean tutorialButtonsShown;
    public static boolean transitionActive;
    public static int transitionIcon;
    public static int transitionPattern;
    public static int lastTransitionPattern;
    public static int[] barYs;
    public static int[] barSpeed;
    public static int[][] patternTable;
    public static int[][] resourceIndex;
    public static int dataCursor;
    public static boolean allowPlayerInput;
    public static int cooldownFrames;
    public static int roundScore;
    public static boolean hasProgressBar;
    public static boolean bossShield;

    private static void closeMessageBox() {
        messageBoxInputDelay = 0;
        messageShown = false;
        selectedOption = -1;
    }

    /**
     * Does nothing while a message is on screen, so queued messages wait their turn instead of
     * replacing it.
     */
    private static void showMessageBox(String label, int option) {
        if (messageShown) return;
        selectedOption = option;
        layoutMessageBox(label);
    }

    private static void layoutMessageBox(String label) {
        messageShown = true;
        selectFont(0);
        setFontPalette(0);

        // Text width is 624 minus room for an icon (30 for option -2, 20 for a key icon) and a 20
        // margin. That gives 604, 574 or 584.
        int width = 624;
        if (selectedOption == -2) {
          width -= 30;
        } else if (selectedOption != -1) {
          width -= 20;
        }

        width -= 20;
        messageBoxLines = wrapText(label, width);

        menuTick = 0;
        messageTopLine = 0;
        // Input is ignored for 22 ticks after a message opens, so a held key cannot skip it at
        // once.
        messageBoxInputDelay = 22;

        // One line is kept back from the 85-pixel area. This stays positive only while the line
        // height is at most 42. For example, height 16 gives 85/16 - 1 = 4 lines per page.
        linesPerPage = 85 / getLineHeight() - 1;
        if (messageBoxLines != null) {
          // scrollMax is the first line of the last page. With 4 lines per page, 10 entries give
          // 8, and 8 entries give 8, which the next check lowers to 4 so the last page is never
          // empty.
          scrollMax = (messageBoxLines.length / linesPerPage) * linesPerPage;
          if (scrollMax == messageBoxLines.length) {
            scrollMax -= linesPerPage;
          }
        } else {
          scrollMax = 0;
        }

        redrawScene = true;
    }

    private static void updateMessageBox() {
        if (dialogSprite != null) {
          int mode = replayState;
          if (messageShown && mode != 1 && mode != 2) {
            if (tutorialKind != -1) {
              SoundManager.stop();
            }
            startReplay();
          }
        }

        if (!messageShown) return;

        if (messageShown && (dialogSprite == null || replayState == 2)) {
          redrawScene = false;

          if (menuTick == 0) {
            redrawScene = true;
          }
        }

        menuTick++;

        if (messageBoxInputDelay > 0) {
          messageBoxInputDelay--;
          return;
        }

        if (isKeyPressed(10260)) {
          messageTopLine = Math.min(messageTopLine + linesPerPage, scrollMax);
          redrawScene = true;
        } else if (isKeyPressed(650)) {
          messageTopLine = Math.max(messageTopLine - linesPerPage, 0);
          redrawScene = true;
        }

        if (messageTopLine == scrollMax) {
          if (menuTick > 15 && isKeyPressed(132096)) {
            int mode;
            if ((mode = replayState) != 3
                && mode != 0
                && introTick >= 37
                && getQueueSize() == 0) {
              stopReplay();
            }

            messageShown = false;
          }
        } else {
          if (isKeyPressed(132096)) {
            messageTopLine = Math.min(messageTopLine + linesPerPage, scrollMax);
            redrawScene = true;
          }
        }
    }

    private static void drawMessageBox(Graphics g) {
        if (!messageShown || !messageShown || (dialogSprite != null && replayState != 2) || inMenu || menuOpening) {
          return;
        }

        selectFont(0);
        setFontPalette(0);

        int lines;
        if (messageBoxLines.length < linesPerPage) {
          lines = messageBoxLines.length;
        } else {
          lines = linesPerPage;
        }

        // 6 pixels above and 10 below the text. For example, 4 lines with height 16 and spacing 2
        // give 88.
        int height = 6 + lines * (getLineHeight() + getLineSpacing()) + 10;
        drawBand(g, 36, height);

        if (messageBoxLines != null) {
          if (selectedOption == -1) {
            drawLines(g, messageBoxLines, 320, 42, 17, messageTopLine, linesPerPage);
          } else {
            int offset = 20;
            if (selectedOption == -2) {
              buttonStart.drawCell(
                g,
                0,
                8,
                36 + (height >> 1),
                0
              );

              offset = 30;
            } else {
              buttonStart.drawCellAt(g, keyMap[selectedOption], 8, 48, 0);
            }

            drawLines(
              g,
              messageBoxLines,
              36 + offset,
              42,
              20,
              messageTopLine,
              linesPerPage
            );
          }
        }

        if (menuTick > 15) {
          drawBottomBanner(g);
          drawContinuePrompt(false);
        }
    }

    /**
     * The 30-tick delay holds back the first step after a reset.
     */
    private static void resetState() {
        roundEndStep = 0;
        messageIdleTicks = 0;
        tutorialStep = 0;
        stepDelay = 30;
        levelStoryQueued = false;
        queuedCount = 0;
        closeMessageBox();
    }

    /**
     * Shows at most one queued message per call, and nothing at all while a message, dialog or
     * transition is active.
     */
    private static void updateGameplay() {
        // The power started by startNuke lasts while its nuke counts down.
        if (powerTicks > 0) {
          powerTicks = nukeTimer;
        }

        if (messageShown || hasActiveDialog() || isTransitioning()) {
          return;
        }

        if (getQueueSize() > 0) {
          dequeueMessage();
          // The value queued with a message picks its icon. -1 means none, -2 means the wide
          // button cell, and 0 to 7 index keyMap. The timed ids in checkFirstTimeMessages therefore
          // must stay within 0 to 7.
          showMessageBox(dequeuedMessage, dequeuedIcon);
        }

        if (tutorialKind != -1) {
          updateTutorial();
        } else {
          checkFirstTimeMessages();

          if (campaignMode) {
            queueLevelStory();
          }

          // Once the round has ended: the boss result message and the won mode's unlock.
          if (roundResult != 0) {
            updateRoundEnd();
          }
        }
    }

    private static void queueLabel(int id) {
        if (!hintsEnabled) return;
        enqueueMessage(getString(id));
    }

    private static void queueLabelWithIcon(int id, int duration) {
        if (!hintsEnabled) return;
        enqueueMessageWithIcon(getString(id), duration);
    }

    private static void queueStoryMessage(int id) {
        // Six consecutive ids per stageLevel value. For example, stageLevel 2 turns 393217 into 393229.
        // Unlike queueLabel, this ignores hintsEnabled.
        enqueueMessage(getString(id + (stageLevel * 6)));
    }

    private static void queueTutorialMessage(int id) {
        setCurrentMessage(id, -1);
    }

    private static void setCurrentMessage(int messageId, int duration) {
        currentMessageId = messageId;
        enqueueMessageWithIcon(getString(messageId), duration);
    }

    /**
     * Each firstTimeMessagesShown bit fires its message only once. Bits 128 to 4096 are checked only when
     * activeCount is 0, and each carries the freeKindCounts index it tests as its icon option.
     */
    private static void checkFirstTimeMessages() {
        if (messageShown || flagQ) {
          return;
        }

        if ((firstTimeMessagesShown & 1) == 0 && gameMode == 3) {
          firstTimeMessagesShown |= 1;
          queueLabel(196608);
        }

        if ((firstTimeMessagesShown & 2) == 0 && gameMode == 2) {
          firstTimeMessagesShown |= 2;
          queueLabel(196610);
        }

        if ((firstTimeMessagesShown & 4) == 0 && gameMode == 5) {
          firstTimeMessagesShown |= 4;
          queueLabel(196611);
        }

        if ((firstTimeMessagesShown & 8) == 0 && gameMode == 4) {
          firstTimeMessagesShown |= 8;
          queueLabel(196613);
        }

        if ((firstTimeMessagesShown & 16) == 0 && colorLimit == 4) {
          firstTimeMessagesShown |= 16;
          queueLabel(196614);
        }

        if ((firstTimeMessagesShown & 32) == 0 && colorLimit == 5) {
          firstTimeMessagesShown |= 32;
          queueLabel(196615);
        }

        if ((firstTimeMessagesShown & 64) == 0 && colorLimit == 6) {
          firstTimeMessagesShown |= 64;
          queueLabel(196616);
        }

        if (activeCount == 0) {
          if ((firstTimeMessagesShown & 128) == 0 && freeKindCounts[4] != 0) {
            firstTimeMessagesShown |= 128;
            queueLabelWithIcon(196617, 4);
          }

          if ((firstTimeMessagesShown & 256) == 0 && freeKindCounts[2] != 0) {
            firstTimeMessagesShown |= 256;
            queueLabelWithIcon(196618, 2);
          }

          if ((firstTimeMessagesShown & 512) == 0 && freeKindCounts[3] != 0) {
            firstTimeMessagesShown |= 512;
            queueLabelWithIcon(196619, 3);
          }

          if ((firstTimeMessagesShown & 1024) == 0 && freeKindCounts[1] != 0) {
            firstTimeMessagesShown |= 1024;
            queueLabelWithIcon(196620, 1);
          }

          if ((firstTimeMessagesShown & 2048) == 0 && freeKindCounts[5] != 0) {
            firstTimeMessagesShown |= 2048;
            queueLabelWithIcon(196621, 5);
          }

          // This one also needs powerTicks at or below 0.
          if ((firstTimeMessagesShown & 4096) == 0 && freeKindCounts[7] != 0 && powerTicks <= 0) {
            firstTimeMessagesShown |= 4096;
            queueLabelWithIcon(196622, 7);
          }
        }
    }

    /**
     * Steps through tutorialStep once per call, but only after the stepDelay delay has counted
     * down. Steps 4, 6, 8 and 9 stay put until their condition holds. After step 12 the value is
     * 13 and the switch matches nothing.
     */
    private static void updateTutorial() {
        if (messageShown) return;

        if (stepDelay > 0) {
          stepDelay--;
          return;
        }

        tutorialButtonsShown = true;

        int prevPhase = tutorialStep;
        cooldownFrames = 100;

        switch (tutorialStep) {
          case 0: {
            creditsShown = false;
            levelScoreGoal = 10000;

            queueTutorialMessage(327680);
            queueTutorialMessage(327681);

            stepDelay = 75;
            refreshGroups();
            tutorialStep++;
            break;
          }

          case 1: {
            tutorialStep++;
            break;
          }

          case 2: {
            queueTutorialMessage(327682);
            creditsShown = true;
            stepDelay = 7;

            tutorialStep++;
            break;
          }

          case 3: {
            if (countGroup(5, 13, true, false, false) >= minGroupSize) {
              markPending();
            }

            tutorialStep++;
            break;
          }

          case 4: {
            if (fallingBlocks != 0) {
              stepDelay = 45;
              tutorialStep++;
            }
            break;
          }

          case 5: {
            queueTutorialMessage(327683);
            stepDelay = 15;

            tutorialStep++;
            break;
          }

          case 6: {
            if (isKeyPressed(32)) {
              stepDelay = 15;
              tutorialStep++;
            }
            break;
          }

          case 7: {
            queueTutorialMessage(327684);
            tutorialStep++;
            break;
          }

          case 8: {
            powerEnabled = true;

            if (powerTicks > 0) {
              powerTicks = 0;
              fadeLevel = 100;
            }

            if (fadeLevel == 100 && !hasActiveDialog()) {
              queueTutorialMessage(327685);
              tutorialStep++;
            } else if (fallingBlocks != 0) {
              fadeLevel += 25;
              stepDelay = 15;
            }
            break;
          }

          case 9: {
            if (isKeyPressed(65536)) {
              stepDelay = 75;
              tutorialStep++;
            } else {
              fadeLevel = 100;
            }
            break;
          }

          case 10: {
            setCurrentMessage(327686, -2);
            stepDelay = 30;
            tutorialStep++;
            break;
          }

          case 11: {
            queueTutorialMessage(327687);
            stepDelay = 30;
            tutorialStep++;
            break;
          }

          case 12: {
            setRoundResult(1);
            tutorialStep++;
            break;
          }
        }

        // levelScoreGoal is set to 10000 in step 0, so each step adds 10000/12 = 833. For example, step 3
        // gives 2499.
        roundScore = tutorialStep * (levelScoreGoal / 12);

        // messageIdleTicks counts calls since the last step change. Ticks spent in a stepDelay delay return
        // early and are not counted.
        if (prevPhase != tutorialStep) {
          messageIdleTicks = 0;
        }

        // Repeat the current message after 150 idle ticks
        if (messageIdleTicks >= 150) {
          queueTutorialMessage(currentMessageId);
          messageIdleTicks = 0;
        } else {
          messageIdleTicks++;
        }

        // Player input opens only after step 4. While tutorialKind is not -1, frontGap must also
        // exceed 2.
        allowPlayerInput = tutorialStep > 4 && (tutorialKind == -1 || frontGap > 2);
    }

    /**
     * Sends at most one message until levelStoryQueued is cleared, and only for currentStage 0, 4 or 7.
     */
    private static void queueLevelStory() {
        int id;
        if (!levelStoryQueued && currentStage == 0) {
          id = 393217;
        } else if (!levelStoryQueued && currentStage == 4) {
          id = 393218;
        } else if (!levelStoryQueued && currentStage == 7) {
          id = 393219;
        } else {
          return;
        }

        queueStoryMessage(id);
        levelStoryQueued = true;
    }

    private static void updateRoundEnd() {
        switch (roundEndStep) {
          case 0: {
            if (lastLevelOfStage) {
              int id;
              if (roundResult == 2) {
                id = 393221;
              } else {
                id = 393220;
              }

              queueStoryMessage(id);
            }

            // Sets the gameMode bit in unlockedModes only when roundResult is 1 and the bit is still
            // clear.
            if (roundResult == 1 && (unlockedModes & (1 << gameMode)) == 0) {
              setFlag(gameMode);
            }

            roundEndStep++;
            break;
          }

          case 1: {
            roundEndStep++;
            break;
          }

          case 2: {
            if (roundResult == 1 && (unlockedModes & (1 << gameMode)) == 0) {
              setFlag(gameMode);
            }

            roundEndStep++;
            break;
          }
        }
    }

    private static void drawHud(Graphics g) {
        // Drawn only during step 8 while a message is visible. The frame wraps at the count
        // hudSprite reports for part 3.
        if (!messageShown || (dialogSprite != null && replayState != 2) || tutorialStep != 8) {
          return;
        }

        hudSprite.drawPart(g, 2, 0, 306, 183, 0);
        hudSprite.drawPart(g, 3, animFrame5, 306, 183, 0);
        animFrame5 = (animFrame5 + 1) % hudSprite.getAnimFrameCount(3);
    }

    /**
     * queuedMessages and queuedIcons are parallel FIFO arrays and queuedCount is their count. Nothing checks
     * capacity, so the arrays must hold every message queued before it is shown.
     */
    private static void enqueueMessage(String message) {
        queuedMessages[queuedCount] = message;
        queuedIcons[queuedCount++] = -1;
    }

    private static void enqueueMessageWithIcon(String message, int duration) {
        queuedMessages[queuedCount] = message;
        queuedIcons[queuedCount++] = duration;
    }

    /**
     * Removes the oldest entry by shifting the rest down one slot. The stored length becomes
     * dequeuedIcon, which updateGameplay passes to showMessageBox as the icon option.
     */
    private static String dequeueMessage() {
        if (queuedCount == 0) {
          return null;
        }

        String message = queuedMessages[0];
        dequeuedMessage = queuedMessages[0];
        dequeuedIcon = queuedIcons[0];

        for (int i = 0; i < queuedCount - 1; i++) {
          queuedMessages[i] = queuedMessages[i + 1];
          queuedIcons[i] = queuedIcons[i + 1];
        }

        queuedCount--;

        return message;
    }

    private static int getQueueSize() {
        return queuedCount;
    }

    private static void resetTransition() {
        transitionIcon = -1;
        transitionActive = false;
    }

    private static boolean isTransitioning() {
        return transitionActive;
    }

    private static void startTransitionPattern(int a, int seed, int choice) {
        startTransition();
        transitionX = 338;
        transitionY = 145;
        transitionIcon = a;

        startDialog(3);

        // A seed of -1 picks the next of patterns 0 to 3 in turn. The first pick starts from a
        // random value.
        if (seed == -1) {
          if (lastTransitionPattern == -1) {
            lastTransitionPattern = randomRange(0, 5);
          }

          lastTransitionPattern = (lastTransitionPattern + 1) % 4;
          seed = lastTransitionPattern;
        }

        transitionPattern = seed;

        // Colours are packed 0xRRGGBB (pure blue, green, red, yellow, or black). Any other choice
        // keeps the previous colorMain.
        switch (choice) {
        case 0: {
            colorMain = 255;
            break;
        }

        case 1: {
            colorMain = 65280;
            break;
        }

        case 2: {
            colorMain = 16711680;
            break;
        }

        case 3: {
            colorMain = 16776960;
            break;
        }

        case 4: {
          colorMain = 0;
          break;
        }
        }

        colorBase = 0xFFFFFF;

        // Fills 8 entries, so the chosen pattern needs at least 8 angles. Pairs share one blend
        // weight: 100, 60, 30, then 0.
        barColors = new int[wedgeAngles[transitionPattern].length];
        barColors[0] = blendColor(colorMain, colorBase, 100);
        barColors[1] = blendColor(colorMain, colorBase, 100);
        barColors[2] = blendColor(colorMain, colorBase, 60);
        barColors[3] = blendColor(colorMain, colorBase, 60);
        barColors[4] = blendColor(colorMain, colorBase, 30);
        barColors[5] = blendColor(colorMain, colorBase, 30);
        barColors[6] = blendColor(colorMain, colorBase, 0);
        barColors[7] = blendColor(colorMain, colorBase, 0);
    }

    /**
     * Does nothing if a transition is already running, so its frame counters carry on. Callers
     * still overwrite the position and pattern.
     */
    private static void startTransition() {
        if (transitionActive) {
          return;
        }

        transitionActive = true;
        transitionIcon = -1;
        transitionFrame = 0;
        wedgeRotation = 0;
        wedgeRadius = 0;
    }

    /**
     * Runs in three 11-frame phases: grow, hold, then shrink, while the whole pattern turns 13
     * units each frame. Twelve grow frames reach a radius of 156, and 20 per frame in the shrink
     * phase brings it back to 0.
     */
    private static void drawWedges(Graphics g) {
        for (int i = 0; i < wedgeAngles[transitionPattern].length; i++) {
          drawWedge(
            g,
            transitionX,
            transitionY,
            wedgeRotation + wedgeAngles[transitionPattern][i],
            wedgeRadius,
            barColors[i],
            false,
            5
          );
        }

        wedgeRotation += 13;

        if (transitionFrame <= 11) {
          if (transitionIcon >= 0) {
            barFill.drawCell(g, 0, transitionX, transitionY, 0);
          }

          wedgeRadius += 13;
        } else if (transitionFrame <= 11 + 11) {
          if (transitionIcon >= 0) {
            barFill.drawCell(g, 0, transitionX, transitionY, 0);
          }
        } else if (transitionFrame <= 11 + 11 + 11) {
          // The centre sprite is hidden for the last four shrink frames.
          if (transitionFrame <= 11 + 11 + 7 && transitionIcon >= 0) {
            barFill.drawCell(g, 0, transitionX, transitionY, 0);
          }

          wedgeRadius -= 20;
          if (wedgeRadius < 0) {
            wedgeRadius = 0;
          }
        }

        if (transitionFrame >= 11 + 11 + 11) {
          transitionActive = false;
          transitionIcon = -1;
        }

        transitionFrame++;
    }

    /**
     * Arms appear one every 15/arms frames inside a sliding window of up to arms wide. The pattern
     * must have at most 15 arms, or delay becomes 0. With 8 arms, delay is 1, so frame 5 draws
     * arms 0 to 4 and frame 12 draws arms 4 to 7.
     */
    private static void drawWedgeFan(Graphics g, boolean reverse) {
        int sweep = transitionFrame;
        int arms = wedgeAngles[transitionPattern].length;
        int ticks = 15;

        int delay = ticks / arms;
        int from = Math.max(0, sweep / delay - arms);
        int last = Math.min(sweep / delay, arms);
        for (int i = from; i < last; i++) {
          drawWedge(
            g,
            transitionX,
            transitionY,
            wedgeAngles[transitionPattern][i],
            360,
            reverse ? barColors[barColors.length - i - 1] : barColors[i],
            false,
            5
          );
        }

        if (transitionIcon >= 0) {
          barFill.drawCell(g, 0, transitionX, transitionY, 0);
        }

        // The fan finishes at frame 20.
        if (transitionFrame >= 5 + 10 + 5) {
          transitionActive = false;
          transitionIcon = -1;
        }

        transitionFrame++;
    }

    private static void drawWedge(
      Graphics g,
      int cx,
      int cy,
      int heading,
      int range,
      int color,
      boolean clamp,
      int spread
    ) {
        // Points are at fixed-point scale 1000. x comes from sinOf and y from cosOf, so heading is
        // measured from the y axis.
        int px0 = cx + (sin(heading) * range) / 1000;
        int py0 = cy + (cos(heading) * range) / 1000;

        int px1 = cx + (sin(heading + spread) * range) / 1000;
        int py1 = cy + (cos(heading + spread) * range) / 1000;

        if (clamp) {
            // Clamp off-screen points to screen bounds
            int margin = 5;
            if (px0 < 0) {
                px0 = margin;
            }

            if (px1 < 0) {
                px1 = margin;
            }

            if (py0 < 0) {
                py0 = margin;
            }

            if (py1 < 0) {
                py1 = margin;
            }

            px0 = (px0 > 640) ? 640 - 5 : px0;
            px1 = (px1 > 640) ? 640 - 5 : px1;
            py0 = (py0 > 360) ? 360 - 5 : py0;
            py1 = (py1 > 360) ? 360 - 5 : py1;
        }

        g.setColor(color);

        g.fillTriangle(cx, cy, px0, py0, px1, py1);
    }

    private static void updateTransition(Graphics g) {
        // The power button can be tapped while the branch below can fire startNuke.
        sideMenuShown = transitionActive && hasProgressBar && fadeLevel == 100 && tutorialKind == -1;
        if (transitionActive) {
          switch (transitionPattern) {
          case 0:
          case 1:
            drawWedges(g);
            break;

          case 2:
            drawWedgeFan(g, false);
            break;

          case 3:
            drawWedgeFan(g, true);
            break;

          case 4:
            drawBars(g);
            break;
          }


          // After 15 frames, any key in the low 24 bits cuts the transition short.
          if (transitionFrame > 15 && isKeyPressed(16777215)) {
            endTransition();
            return;
          }

          if (hasProgressBar
            && fadeLevel == 100
            && isKeyPressed(65536)
            && tutorialKind == -1) {
            endTransition();
            startNuke();
          }
        }
    }

    /**
     * Fires the full power meter: the meter empties and the 75-tick nuke starts. powerTicks holds the
     * power's remaining ticks, which the HUD scales against 75; updateGameplay keeps it in step
     * with the nuke's nukeTimer.
     */
    private static void startNuke() {
        fadeLevel = 0;
        startNukeCountdown();
        powerTicks = nukeTimer;
    }

    private static void endTransition() {
        transitionActive = false;
        transitionIcon = -1;
        dialogRow = -1;
    }

    /**
     * Always uses pattern 4 with 6 bars centred on y = 100. barSpeed stays all zero, so drawBars
     * positions the bars itself. A sceneVariant outside 0 to 3 keeps the previous colorMain.
     */
    private static void startBarTransition() {
        transitionActive = true;
        transitionIcon = -1;
        transitionFrame = 0;
        wedgeRotation = 0;
        wedgeRadius = 0;

        transitionX = 338;
        transitionY = 100;
        transitionPattern = 4;

        switch(sceneVariant) {
          case 0: {
            colorMain = 2237183;
            break;
          }

          case 1: {
            colorMain = 2293538;
            break;
          }

          case 2: {
            colorMain = 16720418;
            break;
          }

          case 3: {
            colorMain = 16776994;
            break;
          }
        }

        colorBase = 16777215;
        barColors = new int[6];
        // Each pair shares one colour. For i = 0, 2, 4 the weight is (i*100)/3, giving 0, 66 and
        // 133.
        for (int i = 0; i < barColors.length; i+=2) {
            barColors[i] = blendColor(colorMain, colorBase, (i * 100) / 3);
            barColors[i + 1] = barColors[i];
        }

        barSpeed = new int[6];
        barX = new int[6];
        barYs = new int[6];
        for (int i = 0; i < barYs.length; i++) {
          barYs[i] = transitionY;
        }
    }

    private static void drawBars(Graphics g) {
        for (int i = 0; i < barColors.length; i++) {
          barYs[i] += barSpeed[i];
          g.setColor(barColors[i]);
          g.fillRect(
            barX[i],
            barYs[i],
            640,
            3
          );
        }

        if (transitionFrame == 1) {
          flashFrames = 5;
        } else if (transitionFrame == 10) {
          flashFrames = 3;
        } else if (transitionFrame == 10 + 10 || transitionFrame == 10 + 20 || transitionFrame == 10 + 25) {
          flashFrames = 2;
        }

        // Frames 0 to 7 spread the bar pairs about transitionY. With 6 bars only pairs 1 and 2 move,
        // scaled 10 and 21, so pair 0 stays on the centre line.
        if (transitionFrame <= 7) {
          int scale = 10;
          for (int i = 1; i < barColors.length >> 1; i++) {
            int off = (scale * cos(transitionFrame * 90 / 7)) / 1000;
            barYs[i * 2] = transitionY + off;
            barYs[i * 2 + 1] = transitionY - off;
            scale += 10 + i;
          }

        } else if (transitionFrame <= 24) {
          // Frames 8 to 24 pulse the spread between 300 and 900 per mille, from |cos| times 600
          // plus 300.
          int t = transitionFrame - 7;
          int a = (Math.abs(cos((90 + t * 15))) * 600) / 1000;
          a += 300;

          int scale = 10;
          for (int i = 1; i < barColors.length >> 1; i++) {
            int off = (scale * a) / 1000;
            barYs[i * 2] = transitionY + off;
            barYs[i * 2 + 1] = transitionY - off;
            scale += 10 + i;
          }
        } else if (transitionFrame <= 31) {
          // Frames 25 to 31 slide the bars out to a full 640 width. For example, t = 3 gives 274.
          int t = transitionFrame - 24;

          int b = 640 * t * 100 / 7 / 100;
          int m = -1;

          // Bars slide out sideways, alternating direction in pairs
          barX[0] = b;
          // The sign runs +, +, -, -, +, +, so each pair shares a direction.
          for (int i = 0; i < barColors.length; i++) {
                m *= (i % 2 == 0) ? -1 : 1;
                barX[i] = barX[0] * m;
          }
        }

        if (transitionFrame >= 31) {
          transitionActive = false;
          transitionIcon = -1;
        }

        transitionFrame++;
    }

    private static void startPatternAt(int a, int b) {
        startTransition();

        transitionX = a;
        transitionY = b;
        transitionPattern = 0;

        colorMain = 16776960;
        colorBase = 16777215;

        barColors = new int[wedgeAngles[transitionPattern].length];
        barColors[0] = blendColor(colorMain, colorBase, 100);
        barColors[1] = blendColor(colorMain, colorBase, 100);
        barColors[2] = blendColor(colorMain, colorBase, 60);
        barColors[3] = blendColor(colorMain, colorBase, 60);
        barColors[4] = blendColor(colorMain, colorBase, 30);
        barColors[5] = blendColor(colorMain, colorBase, 30);
        barColors[6] = blendColor(colorMain, colorBase, 0);
        barColors[7] = blendColor(colorMain, colorBase, 0);
    }

    /**
     * Reads /i as a group count, then for each group a value count followed by that many (offset,
     * length) int pairs. An IOException is only logged, so resourceIndex can be left partly
     * filled.
     */
    private static void loadResourceIndex() {
        try {
          InputStream stream =
            "".getClass().getResourceAsStream("/i");

          int size = readInt(stream);
          resourceIndex = new int[size][];

          for (int i = 0; i < size; i++) {
            int valueCount = readInt(stream);

            // Pairs of (offset, length) per entry
            resourceIndex[i] = new int[valueCount * 2];
            for (int j = 0; j < valueCount; j++) {
              resourceIndex[i][j * 2] = readInt(stream);
              resourceIndex[i][(j * 2) + 1] = readInt(stream);
            }
          }

          stream.close();
        } catch (IOException error) {
          logException(error);
        }
    }

    /**
     * Resolves a packed resource id to its (offset, length) pair and leaves dataStream positioned
     * at that offset. It returns the length, or 0 if an IOException is thrown before the length is
     * read.
     */
    static int readResource(int encoded) {
        int value = 0;

        try {
          boolean useCursor = false;

          // Bit 28 marks an entry index relative to the language (languageIndex)
          if ((encoded & 0x10000000) != 0) {
            useCursor = true;
            encoded &= 0xFFFFFFF;
          }

          // Once bit 28 is cleared, the upper bits select the group and the low 16 bits the entry.
          // For example, 0x10020003 with languageIndex 4 gives group 2 and entry 7.
          int group = encoded >> 16;
          int entry = encoded & 0xFFFF;

          if (useCursor) {
            entry += languageIndex;
          }

          // Only one group's page is open at a time, so switching groups closes and reopens the
          // page before reading.
          if (group != currentBlock) {
            closePage();
            openPage(group);
          }

          // Each entry takes two slots, offset then length, so entry n sits at index 2n.
          int offset = resourceIndex[group][entry << 1];
          value = resourceIndex[group][(entry << 1) + 1];

          // An InputStream can only skip forward. A target behind the cursor therefore needs the
          // page reopened, which is expected to reset dataCursor.
          if (offset < dataCursor) {
            closePage();
            openPage(group);
          }

          dataStream.skip(offset - dataCursor);
          dataCursor = offset;
        } catch (IOException error) {
          logException(error);
        }

        return value;
    }


	public static int maxGroupSpan;
	public static int gridSide;
	public static int subMode;
	public static int displayMode;
	public static int introTimer;
	public static byte goalGroupCount;
	public static byte goalMinSize;
	public static byte goalColor;
	public static byte goalColor2;
	public static int goalDelay;
	public static int goalTime;
	public static boolean goalReached;
	public static byte[] goalGroupCounts;
	public static byte[] goalMinSizes;
	public static byte[] goalColors;
	public static byte[] goalColors2;
	public static int[] goalDelays;
	public static int[] goalTimes;
	public static int goalStackSize;
	public static boolean pendingAction;
	public static int flashCountdown;
	public static int beatIndex;
	public static int beatEnd;
	public static int beatStep;
	public static int pageSize;
	public static boolean canChangeDirection;
	public static boolean canSteal;
	public static boolean autoRefill;
	public static boolean scanCheck;
	public static boolean scanClear;
	public static int bonusALeft;
	public static int bonusBLeft;
	public static int bonusA;
	public static int bonusB;
	public static int mapSeed;
	public static int animIndex;
	public static int animLength;
	public static int retriesLeft;
	public static boolean reduceColors;
	public static boolean colorsReduced;
	public static boolean slidingRows;
	public static int spawnCooldown;
	public static int stealCooldown;
	public static int enemyCount2;
	public static int[] kindWeights;
	public static int clearTargetHard;
	public static int meterStep;
	public static int unlockedPages;
	public static boolean pushesFollowMoves;
	public static boolean directionChangePending;
	public static int meter;
	public static int bombTimer;
	public static int bombCount;
	public static int bombDamage;
	public static int probeInterval;
	public static int messageTimer;
	public static int energy;
	public static int energyGain;
	public static boolean threeQuartersReached;
	public static int progressMax;
	public static int progressShown;
	public static int progressTarget;
	public static String progressText;
	public static boolean lastLevelOfStage;
	public static int[] levelTrophy;
	public static boolean finalLevel;
	public static int gridSet;
	public static int gridIndex;
	public static int bestChain;
	public static int dataIndex;
	public static boolean dataReady;
	public static int pairTrackIndex;

	static {
		musicOn = true;
		groupGrowthEnabled = true;
	}

	private static void readPage(final int index) {
		try {
			// readResource returns the byte length of the block. pageSize keeps that length, so
			// later decoding stops at the block's end and not at the end of the whole buffer.
			final int length = readResource(index);
			dataStream.read(resourceBuffer, 0, length);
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
		// createImage reads the stream on past the entry, so the page is reopened for the next read.
		closePage();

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
			final byte opcode = resourceBuffer[cursor++];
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
					gameMode = resourceBuffer[cursor++];
				} else {
					cursor++;
				}
				break;
			case 2:
				if (entry == stage) {
					// Operand bytes are signed, so a value read here is an index into
					// objectiveTable, not the speed itself.
					pushPace = objectiveTable[resourceBuffer[cursor++]];
				} else {
					cursor++;
				}
				break;
			case 3:
				if (entry == stage) {
					colorLimit = resourceBuffer[cursor++];
				} else {
					cursor++;
				}
				break;
			case 5:
				if (entry == stage) {
					// Stored in units of 150, e.g. 12 becomes 1800.
					levelTimeLimit = resourceBuffer[cursor++] * 10 * 15;
				} else {
					cursor++;
				}
				break;
			case 6:
				if (entry == stage) {
					currentPage = resourceBuffer[cursor++];
				} else {
					cursor++;
				}
				break;
			case 7:
				if (entry == stage) {
					// Java evaluates the array index first, so the first byte picks the slot and
					// the second byte, times 10, is the value stored.
					kindWeights[resourceBuffer[cursor++]] = resourceBuffer[cursor++] * 10;
				} else {
					cursor += 2;
				}
				break;
			case 8:
				if (entry == stage) {
					chances = resourceBuffer[cursor++];
					dropSpeed = resourceBuffer[cursor++];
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
					enemyCount2 = resourceBuffer[cursor++];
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
					bonusB = resourceBuffer[cursor++];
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
					levelTrophy = lastLevelOfStage ? findSecondaryTrophy(world)
							: findTrophy(world, goalIndex);
					goalGroupCount = resourceBuffer[cursor];
					goalMinSize = resourceBuffer[cursor + 1];
					// -1 is kept as is. Other colors rotate by level modulo colorLimit - 1, e.g.
					// color 2, level 3, colorLimit 5 gives (2+3)%4 = 1.
					goalColor = (byte) (resourceBuffer[cursor + 2] != -1 && level > 0
							? (resourceBuffer[cursor + 2] + level) % (colorLimit - 1)
							: (int) resourceBuffer[cursor + 2]);
					goalColor2 = (byte) (resourceBuffer[cursor + 3] != -1 && level > 0
							? (resourceBuffer[cursor + 3] + level) % (colorLimit - 1)
							: (int) resourceBuffer[cursor + 3]);
					// Amounts and times are stored in units of 15, e.g. 4 becomes 60.
					goalDelay = resourceBuffer[cursor + 4] * 15;
					goalTime = resourceBuffer[cursor + 5] * 15;
					goalReached = false;
					if (cursorIndex == 0) {
						if (goalColor2 < 0) {
							goalTime += 75;
						}
					} else if (cursorIndex == 2) {
						goalTime = goalColor2 >= 0 ? goalTime + 75 : Math.max(75,
								goalTime - 75);
					}

					// The objective stack holds 8 entries. goalStackSize is reset only by a fresh
					// startLevel.
					assertTrue(goalStackSize < 8, "objetive stack overflow");

					goalGroupCounts[goalStackSize] = goalGroupCount;
					goalMinSizes[goalStackSize] = goalMinSize;
					goalColors[goalStackSize] = goalColor;
					goalColors2[goalStackSize] = goalColor2;
					goalDelays[goalStackSize] = goalDelay;
					goalTimes[goalStackSize] = goalTime;
					goalsReached[goalStackSize] = false;
					goalStackSize++;
					refreshGoals();
				}

				++goalIndex;
				// All six objective bytes are skipped whatever the stage, because the branch above
				// reads them without moving the cursor.
				cursor += 6;
				break;
			case 12:
				if (entry == stage) {
					clearGoalCount = resourceBuffer[cursor++];
					final byte color = resourceBuffer[cursor++];
					clearGoalColor = (byte) (color != -1 && level > 0 ? (color + level)
							% (colorLimit - 1) : (int) color);
				} else {
					cursor += 2;
				}
				break;
			case 13:
				if (entry == stage) {
					bombY = resourceBuffer[cursor++] * 10;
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
					gridSet = resourceBuffer[cursor++];
					gridIndex = resourceBuffer[cursor++];
				} else {
					cursor += 2;
				}
				break;
			case 15:
				if (entry == stage) {
					mapSeed = resourceBuffer[cursor++];
				} else {
					cursor++;
				}
				break;
			default:
				fail("Unknown parameter: " + opcode);
				break;
			}
		}
	}

	// Keeps the current objective (objectiveNumber, 1-based, and the goal fields) in step with the
	// objective stack: with none current the first entry not yet done becomes current, and an
	// empty stack leaves none.
	private static void refreshGoals() {
		if (goalStackSize == 0) {
			objectiveNumber = 0;
			goalGroupCount = 0;
			goalMinSize = 0;
			goalColor = -1;
			goalColor2 = -1;
			goalDelay = 0;
			goalTime = 0;
			goalReached = false;
			return;
		}

		int index = objectiveNumber - 1;
		if (index < 0) {
			index = 0;
			while (index < goalStackSize - 1 && goalsReached[index]) {
				++index;
			}

			objectiveNumber = (byte) (index + 1);
		}

		goalGroupCount = goalGroupCounts[index];
		goalMinSize = goalMinSizes[index];
		goalColor = goalColors[index];
		goalColor2 = goalColors2[index];
		goalDelay = goalDelays[index];
		goalTime = goalTimes[index];
		goalReached = goalsReached[index];
	}

	private static void loadGrid(final int index) {
		// Layout: a normal damage byte, a hard damage byte, then 13 rows of 8 cell bytes.
		readPage(196608 + index);
		int cursor = 0;
		final byte normalDmg = resourceBuffer[cursor++];
		clearTargetHard = resourceBuffer[cursor++];
		switch (cursorIndex) {
		case 0:
			// On difficulty 0 the damage is -1 and neither stored value is used.
			moveLimit = -1;
			break;
		case 1:
			moveLimit = normalDmg;
			break;
		case 2:
			moveLimit = clearTargetHard;
			break;
		default:
			break;
		}

		// Only rows 1-13 and columns 1-8 are filled. Cells are indexed column + row * 10, so the
		// border cells at columns 0 and 9 are left as they were.
		for (int i = 1; i < 14; ++i) {
			for (int j = 1; j < 9; ++j) {
				byte[] pos;
				setBlockType(pos = cells[j + i * 10], resourceBuffer[cursor++]);
				pos[15] = (byte) gridSide;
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
				setBlockType(pos = cells[j + i * 10], resourceBuffer[cursor++]);
				// Clamps the color so no cell uses a color beyond the level's colorLimit.
				if (pos[4] >= colorLimit) {
					pos[4] = (byte) (colorLimit - 1);
				}

				pos[15] = (byte) gridSide;
				// In start grids, rows 1-6 belong to the opposite side.
				if (flag && i < 7) {
					pos[15] = (byte) oppositeDir[gridSide];
				}
			}
		}

	}

	private static void resetAll() {
		resetFlags();
	}

	private static void clearTick() {
		playTicks = 0;
	}

	private static void setPosition(final int row, final int col) {
		currentStage = row;
		stageLevel = col;
	}

	private static void resetFlags() {
		unlockedModes = 0;
		unlockedPages = 1;
		// Bits 0, 2 and 3 give an unlockedModes value of 13. lastBit ends as 2.
		setFlag(0);
		setFlag(3);
		setFlag(2);

		for (int i = 0; i < 3; ++i) {
			bestTimes[i] = 0;
			bestScores[i] = 0;
		}

	}

	private static void setFlag(final int bit) {
		unlockedModes |= 1 << bit;
		lastBit = bit;
	}

	private static void startLevel(final boolean resetProgress,
			final boolean fresh) {
		if (fresh) {
			// levelIndex is currentStage * 8 + stageLevel, so 63 is row 7, column 7.
			lastLevelOfStage = stageLevel == 7 && campaignMode;
			levelTrophy = null;
			finalLevel = levelIndex() == 63 && campaignMode;
			gridIndex = -1;
			gridSet = 0;
			if (resetProgress) {
				level = 0;
				reduceColors = false;
				colorsReduced = false;
			}

			roundScore = 0;
			doorState = 0;
			blocksCleared = 0;
			comboCount = 0;
			chainCount = 0;
			bonusCount = 0;
			bestChain = 0;
			bestCombo = 0;
			moveCount = 0;
			clearedPerColor = new int[tileCount];
			scoreTotal = 0;
			lastBit = -1;
		}

		if (fresh) {
			kindWeights = new int[8];
			enemyCount2 = 0;
			dropSpeed = 0;
			chances = 0;
			bonusLevel = 0;
			bonusA = 0;
			bonusB = 0;
			mapSeed = 0;
			levelTimeLimit = 0;
			clearGoalCount = -1;
			clearGoalColor = -1;
			levelScoreGoal = -1;
			bombY = 0;
			dropTimer = 0;
			itemX = 0;
			bombTimer = 0;
			bombCount = 0;
			bombDamage = 0;
			pushSourceDir = 1;
			levelCount = 0;
			pairSwapped = false;
			directionChangePending = false;
			pushPending = false;
			itemY = 0;
			roundResult = 0;
			dropCount2 = 0;
			cooldownFrames = 0;
			introTick = 0;
			showEdgeMarkers = false;
			hasProgressBar = true;
			progressMax = 0;
			progressShown = 0;
			progressTarget = 0;
			progressText = null;
			energy = 0;
			energyGain = 0;
			threeQuartersReached = false;
			messageTimer = 0;
			levelLabelCell = -1;
			levelText = null;
			infoLabelCell = -1;
			infoText2 = null;
			powerEnabled = true;
			fadeLevel = 0;
			justSettled = false;
			easedFadeLevel = 0;
			dropDelay = 0;
			objectiveNumber = 0;
			// The objective stack must be empty before setupLevel, because runScript pushes this
			// stage's objectives onto it.
			goalStackSize = 0;
			pendingAction = false;
			refreshGoals();
			dataReady = true;
			dataIndex = 0;
			maxGroupSpan = 3;
			probeInterval = 16;
		}

		meter = 100;
		meterStep = 0;
		bothSidesPush = false;
		autoRefill = false;
		scanCheck = false;
		scanClear = false;
		camX = 0;
		slidingRows = false;
		animIndex = 0;
		animLength = 30;
		queuedPushes = 0;
		spawnCooldown = 0;
		stealCooldown = 0;
		hasTextBox = false;
		closeEmptyLines = true;
		powerTicks = 0;
		groupGrowthEnabled = true;
		allowRemoval = false;
		if (fresh) {
			// The board is reset before setupLevel, so the grids loaded below overwrite a clean
			// board.
			resetBoard(true, true);
			setupLevel();
			if (campaignMode && stageLevel == 0 && level == 0) {
				clearStat(currentStage);
			}

			// Copied after setupLevel so the remaining counts start from the values the script or
			// the formulas set.
			bonusALeft = bonusA;
			bonusBLeft = bonusB;
		} else {
			resetBoard(true, false);
		}

		allowPlayerInput = true;
		pushesFollowMoves = false;
		canSteal = true;
		retriesLeft = 3;
		canChangeDirection = false;
		// Applied after setupLevel has set colorLimit, and never below 3.
		if (fresh && reduceColors) {
			colorLimit = Math.max(colorLimit - 1, 3);
			colorsReduced = true;
		}

		// gameMode may have just been set by runScript, which is why this switch comes after
		// setupLevel.
		switch (gameMode) {
		case 0:
			gridSide = 2;
			if (fresh && !campaignMode) {
				loadGridPlain(0, levelIndex() % 16);
			}

			if (stageLevel == 6 && !campaignMode) {
				levelTrophy = findTrophyByKind(3);
			}
			break;
		case 1:
			canChangeDirection = true;
			if (fresh) {
				fillLinesFromEdge(pushSourceDir, 4);
			}

			if (stageLevel == 6 && !campaignMode) {
				levelTrophy = findTrophyByKind(5);
			}
			break;
		case 2:
			bothSidesPush = true;
			gridSide = 2;
			if (fresh && !campaignMode) {
				loadStartGrid(levelIndex() % 9);
			}

			if (stageLevel == 6 && !campaignMode) {
				levelTrophy = findTrophyByKind(4);
			}
			break;
		case 3:
			probeInterval = 0;
			powerEnabled = false;
			hasProgressBar = false;
			allowPlayerInput = false;
			canSteal = false;
			gridSide = 2;
			if (fresh) {
				loadGrid(currentPage);
			}

			maxGroupSpan = 2;
			if (currentPage == 9 && !campaignMode) {
				levelTrophy = findTrophyByKind(6);
			}
			break;
		case 4:
			powerEnabled = false;
			allowPlayerInput = false;
			if (levelTimeLimit <= 0) {
				hasProgressBar = false;
			}

			canSteal = false;
			autoRefill = true;
			scanCheck = false;
			scanClear = true;
			allowRemoval = true;
			rowShiftEnabled = true;
			columnShiftEnabled = true;
			fillEmptyCells();
			setAllOwners(2);

			// Places the remaining seeds on random empty cells of the board.
			while (mapSeed > 0) {
				final int row = randomRange(1, 13);
				final int col = randomRange(1, 8);
				final byte[] pos = cells[col + row * 10];
				if (pos[5] == 0) {
					setRecordKind(pos, 7);
					--mapSeed;
				}
			}
			break;
		case 5:
			powerEnabled = false;
			pushesFollowMoves = true;
			showEdgeMarkers = true;
			break;
		case 6:
			slidingRows = true;
			groupGrowthEnabled = false;
			closeEmptyLines = false;
			rowShiftEnabled = true;
			break;
		case 8:
			hasProgressBar = false;
			break;
		default:
			break;
		}

		// Runs after the mode switch, so a script grid replaces any grid that switch loaded.
		if (campaignMode && gridIndex >= 0) {
			loadGridCells(gridSet, gridIndex, gameMode == 2);
		}

		if (fresh) {
			if (tutorialKind != -1) {
				loadGridPlain(0, 0);
				queuedPushes = 0;
				allowPlayerInput = false;
				creditsShown = false;
			}

			if (campaignMode && !lastLevelOfStage && gameMode != 3 && gameMode != 7
					&& gameMode != 8 && gameMode != 4) {
				// Example: currentStage 2 gives 3000, and difficulty 2 adds 500 to make 3500.
				levelScoreGoal = 2000 + currentStage * 500;
				levelTimeLimit = 0;
				if (levelScoreGoal != -1) {
					switch (cursorIndex) {
					case 0:
						levelScoreGoal -= 500;
						break;
					case 2:
						levelScoreGoal += 500;
						break;
					default:
						break;
					}
				}
			}
		} else {
			// A restarted level keeps the board and only hands every cell to the side opposite
			// pushSourceDir.
			setAllOwners(oppositeDir[pushSourceDir]);
		}

	}

	private static int levelIndex() {
		return currentStage * 8 + stageLevel;
	}

	private static void setupLevel() {
		if (tutorialKind != -1) {
			powerEnabled = false;
			canSteal = false;
			pushPace = 8;
			colorLimit = 3;
			introTick = 37;
			gameMode = 0;
		} else if (campaignMode) {
			runScript(currentStage, stageLevel);
		} else {
			// bx is the column within a row of 8 and by is the row, e.g. stageLevel 21 gives bx 5 and
			// by 2.
			int bx = stageLevel % 8;
			int by = stageLevel / 8;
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

				// Example: stageLevel 20 gives min(5, tileCount).
				colorLimit = Math.min(3 + stageLevel / 8, tileCount);
				// Example: bx 7 gives 5 - 3 = 2, then +1 for special modes, and never below 1.
				pushPace = 5 - bx / 2;
				if (special) {
					pushPace += 1;
				}

				pushPace = Math.max(pushPace, 1);
				enemyCount2 = stageLevel % 8 < 4 ? step : mhp;
				if (stageLevel % 8 >= 4) {
					bonusB = stageLevel % 4 < 2 ? dmg : dmgLow;
				}

				if (stageLevel >= 16) {
					// Example: stageLevel 21 at difficulty 1 in mode 0 gives 1 * 10 + 20 = 30.
					bombY = (stageLevel - 16) / 4 * 10 + timer;
				}

				boolean setEnemyPos = gameMode == 0 || gameMode == 1
						|| gameMode == 7 || gameMode == 8;
				if (setEnemyPos && stageLevel >= 16) {
					dropSpeed = 3 - cursorIndex;
					chances = stageLevel % 8 < 4 ? 2 : 1;
				}

				// Example: difficulty 1 and stageLevel 10 give 2000 + 1000 = 3000.
				levelScoreGoal = score + stageLevel * 100;
				kindWeights[1] = colorLimit >= 4 ? 100 : 0;
				kindWeights[4] = 100;
				kindWeights[3] = 100;
				kindWeights[2] = 100;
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

				levelTimeLimit = step;
				clearGoalColor = -1;
				mapSeed = 0;
				if (stageLevel < 32) {
					// Example: stageLevel 3 at difficulty 2 gives 6 + 12 + 4 = 22.
					clearGoalCount = 6 + stageLevel % 4 * 4 + 2 * cursorIndex;
					if (bx >= 4) {
						mapSeed = 3;
						clearGoalColor = randomRange(0, colorLimit);
					}

					if (bx >= 6) {
						mapSeed = 8;
					}
				} else {
					clearGoalCount = 22 + (stageLevel - 32) * 4 + 2 * cursorIndex;
					clearGoalColor = randomRange(0, colorLimit);
					mapSeed = 8;
				}

				if (cursorIndex == 1 && mapSeed > 0) {
					mapSeed += 2;
				} else if (cursorIndex == 2 && mapSeed > 0) {
					mapSeed += 7;
				}
				break;
			case 7:
				pushPace = 4 - cursorIndex;
				colorLimit = 3 + cursorIndex;
				levelTimeLimit = 2700;
				kindWeights[4] = 100;
				kindWeights[3] = 100;
				kindWeights[2] = 100;
				kindWeights[1] = 100;
				break;
			case 8:
				colorLimit = 3;
				pushPace = 6;
				kindWeights[4] = 100;
				kindWeights[3] = 100;
				kindWeights[2] = 100;
				kindWeights[1] = 100;
				break;
			default:
				colorLimit = Math.min(tileCount, stageLevel == 5 ? 4 : 3);
				pushPace = Math.max(1, 6 - stageLevel % 4);
			}
		}

	}

	private static void playTrack() {
		int music;
		if (lastLevelOfStage) {
			// Boss rows 3, 5 and 7 use track 19, and every other boss row uses track 18.
			music = currentStage != 3 && currentStage != 5 && currentStage != 7 ? 18 : 19;
		} else if (campaignMode) {
			if (gameMode != 3 && gameMode != 5 && gameMode != 4) {
				SoundManager.play(GameTables.storyTracks[trackCursor], true);
				// Scripted levels cycle through storyTracks and puzzleTracks in turn, wrapping at the end.
				trackCursor = (trackCursor + 1) % GameTables.storyTracks.length;
				return;
			}

			SoundManager.play(GameTables.puzzleTracks[pairTrackIndex], true);
			pairTrackIndex = (pairTrackIndex + 1) % GameTables.puzzleTracks.length;
			return;
		} else {
			int[] tracks;
			int index;
			if (gameMode != 7 && gameMode != 8) {
				tracks = GameTables.modeTracks;
				// The modulo keeps ordinary levels off the last two entries of modeTracks. Modes 7
				// and 8 index modeTracks by their mode number instead.
				index = levelIndex() % (GameTables.modeTracks.length - 2);
			} else {
				tracks = GameTables.modeTracks;
				index = gameMode;
			}

			music = tracks[index];
		}

		SoundManager.play(music, true);
	}

	private static void selectPage(final int cell, final boolean canInc) {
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
    public static byte selectedEntry;
    public static boolean updating = true;
    public static boolean redraw = true;
    public static final int[] TILE_FRAMES = {83, 84, 85, 86, 87, 88};
    public static final int maxColors = colorPalette.length;
    public static long frameTime;
    public static int cursor;
    public static int layer;

    /**
     * Direction tables indexed 0 to 4: 0 does not move, 1 and 2 step y by -1 and +1, 3 and 4 step
     * x by -1 and +1.
     */
    public static final int[] DX = {0, 0, 0, -1, 1};
    public static final int[] DY = {0, -1, 1, 0, 0};
    /**
     * Maps each direction to its reverse, 1 with 2 and 3 with 4.
     */
    public static final int[] OPPOSITE_DIR = {0, 2, 1, 4, 3};
    /**
     * Rotates 1 to 3, 3 to 2, 2 to 4 and 4 to 1, so four applications give back the start
     * direction.
     */
    public static final int[] ROTATE_DIR = {0, 3, 4, 2, 1};

    public static byte[] blockData;
    public static byte[] rowData;
    public static byte[] columnData;
    public static byte[] rowSpeeds;
    public static byte[][] columnBounds;
    public static boolean boardLocked;
    public static int oppositeDirection;
    public static byte[] messageBuffer;
    public static int shiftX;
    public static int shiftY;
    public static int gameOverState;
    public static int pendingMoves;
    public static int blocksLeft;
    public static int lastBlocksLeft;
    public static int frontSpace;
    public static int backSpace;
    public static int[] unlockFlags;
    public static boolean matchesChecked;
    public static boolean wrapEdges;
    public static byte[] pathData;
    public static int exitMode;
    public static boolean timerRunning;
    public static boolean frozen;
    public static boolean spawnBlocked;
    public static boolean introStarted;
    public static int inputMode;
    public static boolean pushRequested;
    public static short[] entities;
    public static boolean gameCompleted;
    public static BitmapSprite titleSprite;
    public static BitmapSprite mainSprite;
    public static BitmapSprite sideSprite;
    public static int resultValue;
    public static int animationOffset;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int selectedBlock;
    public static int edgeCount;
    public static int cursorTargetX;
    public static int cursorTargetY;

    // Scripted objective queue
    public static byte scriptIndex;
    public static byte scriptX;
    public static byte scriptY;
    public static byte scriptParam;
    public static byte scriptAction;
    public static int textDelay;
    public static int actionDelay;
    public static boolean scriptFlag;
    public static int messageCooldown;
    public static byte[] scriptXs;
    public static byte[] scriptYs;
    public static byte[] scriptParams;
    public static byte[] scriptActions;
    public static int[] scriptTextDelays;
    public static int[] scriptActionDelays;
    public static boolean[] scriptFlags;
    public static int scriptLength;

    public static boolean bonusPending;
    public static boolean actionAllowed;
    public static int progressValue;
    public static int totalMoves;
    public static int totalMatches;
    public static int totalCombos;
    public static boolean skipping;
    public static int recordScore;
    public static int recordTime;
    public static int recordCombo;
    public static int recordChain;
    public static int recordLevel;
    public static int recordBlocks;
    public static int recordMoves;
    public static int pendingChecks;
    public static int lastStateId;
    public static int eventCount;
    public static boolean requireClear;
    public static boolean challengeMode;
    public static int tutorialIndex;
    public static int modeLevel;
    public static boolean challengeFinished;
    public static boolean holdDirection;
    public static boolean pushBothSides;
    public static boolean recolorEnabled;
    public static boolean spawnTop;
    public static boolean spawnBottom;
    public static int spawnDelay;
    public static int shuffleTimer;
    public static int initialInterval;
    public static int pushInterval;
    public static boolean animateCycle;
    public static int cycleFrame;
    public static int cycleLength;
    public static int turnDelay;
    public static int turnDirection;
    public static boolean holdTurn;
    public static int baseInterval;
    public static int pendingPushes;
    public static int rowsPerSpawn;
    public static int spawnMode;
    public static int puzzleLevel;
    public static int puzzleTarget;
    public static int endCountdown;
    public static int puzzleType;
    public static boolean pushActive;
    public static boolean pushOnMove;
    public static int direction;
    public static boolean speedChangePending;
    public static int frameCountdown;
    public static int framesSincePush;
    public static int pushRate;
    public static boolean pushDue;
    public static int forcedPushes;
    public static int bonusChance;
    public static int frontTimer;
    public static int backTimer;
    public static int pushPeriod;
    public static int slowCounter;
    public static int endingType;
    public static int endingFrame;
    public static int eventTimer;
    public static int eventCooldown;
    public static int eventInterval;
    public static int timeLimit;
    public static int remainingTargets;
    public static int puzzleScore;
    public static int[] endlessLevelNumbers;
    public static int[] timedLevelNumbers;
    public static boolean shuffleEnabled;
    public static int shuffleProgress;
    public static int noticeTimer;
    public static boolean noMovesShown;
    public static boolean checksQueued;
    public static int challengeStage;
    public static int challengeStep;
    public static int bestChallengeStage;
    public static int bestChallengeStep;
    public static boolean arcadeMode;
    public static int[] goalList;
    public static boolean mixedMode;
    public static int playTime;
    public static int colorsInPlay;
    public static int introFrame;
    public static int levelLabel;
    public static int scoreLabel;
    public static byte[] shuffleAnim;
    public static byte[] mainAnim;
    public static byte[] sideAnim;
    public static byte[] effectAnim;
    public static int endingTick;
    public static boolean progressDirty;
    public static int tipIndex;
    public static int puzzleTipIndex;
    public static int lastColorsInPlay;
    public static boolean stateChanged;

    /**
     * Tutorial completion returns early, so none of the stage, step or puzzle records below are
     * saved.
     */
    private static void levelCompleted() {
        if (tutorialKind != -1) {
            tutorialKind = -1;
            resetBoard(true, true);
            selectSlot(0);
            setPosition(0, 0);
            saveRecord(3);
            resetStack(25);
            return;
        }
        saveRecord(4);
        saveRecord(6);
        stageLevel++;
        int nextState;
        if (campaignMode) {
            saveRecord(5);
            if (gameMode != 3 && gameMode != 5 && gameMode != 4) {
                tipIndex = (tipIndex + 1) % GameTables.tips.length;
            } else {
                puzzleTipIndex = (puzzleTipIndex + 1) % GameTables.puzzleTips.length;
            }
            // Eight steps make a stage; the eighth loads the next stage.
            if (stageLevel >= 8) {
                resetBoard(true, true);
                setPosition(currentStage + 1, 0);
                if (lockedCount() == 0) {
                    setFlag(7);
                }
                if (currentStage >= 8) {
                    setFlag(8);
                    finishedRound = true;
                    bestStage = 8;
                    bestStep = 0;
                    saveRecord(3);
                    nextState = 28;
                } else {
                    if (currentStage > bestStage) {
                        openSlot(currentStage - 1, currentStage, true);
                        bestStage = currentStage;
                        bestStep = 0;
                    } else {
                        openSlot(currentStage - 1, currentStage, false);
                    }
                    saveRecord(3);
                    nextState = 25;
                }
            } else {
                // The best record moves only forward: a later step in the best stage, or any step
                // in a later stage.
                if (currentStage != bestStage || stageLevel <= bestStep) {
                    if (currentStage > bestStage) {
                        bestStage = currentStage;
                        bestStep = stageLevel;
                    }
                } else {
                    bestStep = stageLevel;
                }
                saveRecord(3);
                nextState = 8;
            }
        } else if (gameMode == 3) {
            int nextLevel;
            // Puzzle levels are 0 to 31; completing level 31 finishes the game.
            if ((nextLevel = currentPage + 1) == 32) {
                gameCompleted = true;
                nextState = 23;
            } else {
                selectPage(nextLevel, true);
                if (unlockedPages == 10) {
                    if (levelTrophy == null && !campaignMode) {
                        levelTrophy = findTrophyByKind(6);
                    }
                    if (!isTrophyEarned(levelTrophy)) {
                        earnTrophy(levelTrophy);
                        saveRecord(4);
                    }
                }
                nextState = 8;
            }
        } else {
            if (stageLevel == 7) {
                if (levelTrophy != null) {
                    earnTrophy(levelTrophy);
                }
                saveRecord(4);
            }
            nextState = 8;
        }
        resetStack(nextState);
    }

    private static void updateGame() {
        if (roundResult == 0 && introTick >= 37) {
            playTime = (int) (playTime + frameDelta);
            gravityDir = OPPOSITE_DIR[pushSourceDir];
            // Frozen skips everything below, including the intro and HUD text, but play time above
            // still accumulates.
            if (frozen) {
                updating = false;
                return;
            }
            updating = true;
            updateBoardPush();
            checkEndConditions();
            if (gameMode == 4) {
                if (autoRefill && activeCount == 0 && freeBlockCount != lastBlocksLeft && roundResult == 0) {
                    fillEmptyCells();
                }
                if (spawnDelay > 0) {
                    spawnDelay--;
                    // A blocked spawn retries every 7 ticks instead of stalling at 0.
                    if (spawnDelay == 0 && !scanBoard(scanCheck, scanClear)) {
                        spawnDelay = 7;
                    }
                }
                // Holding the delay at 7 keeps it from ever reaching 0 in this state.
                if (inputMode == 1 || spawnBlocked) {
                    spawnDelay = 7;
                }
            }
            if (gameMode == 7) {
                // Difficulty steps up at each third of the time limit
                if (playTicks == levelTimeLimit * 0 / 3) {
                    baseInterval = 15;
                    pushInterval = 15;
                    initialInterval = pushInterval;
                } else if (playTicks == levelTimeLimit * 1 / 3) {
                    baseInterval = 10;
                    pushInterval = 10;
                    spawnMode = 1;
                    rowsPerSpawn = 3;
                } else if (playTicks == levelTimeLimit * 2 / 3) {
                    baseInterval = 5;
                    pushInterval = 5;
                    spawnMode = 1;
                    rowsPerSpawn = 2;
                }
            }
            if (gameMode == 8) {
                // Example: score 8500 gives tier 1 and sub-tier 2, so one colour above 3, push
                // rate 5 and base interval 15 - 5 * 1 = 10. Sub-tier runs 0 to 5, so push rate
                // falls from 7 to 2 and the interval steps 15, 10, 10, 5, 5, 5.
                int scoreTier = roundScore / 6000;
                int subTier = roundScore % 6000 / 1000;
                colorLimit = Math.min(3 + scoreTier, maxColors);
                pushPace = Math.max(2, 7 - subTier);
                baseInterval = Math.max(5, 15 - 5 * ((subTier + 1) / 2));
                // Below 7000 points pushInterval keeps its previous value.
                if (roundScore > 7000) {
                    pushInterval = baseInterval;
                }
                // A score of 0 forces this on the first tick even if the colour count has not
                // changed.
                if (lastColorsInPlay != colorLimit || roundScore == 0) {
                    lastColorsInPlay = colorLimit;
                    spawnMode = colorLimit < maxColors - 1 ? 1 : 2;
                }
                // Three rows per spawn until the push rate bottoms out at 2, that is sub-tier 5.
                rowsPerSpawn = pushPace > 2 ? 3 : 2;
                if (colorLimit >= 5) {
                    bonusChance = 30;
                }
            }
            if (finalLevel) {
                // The last third is tested first because those ticks also pass the one-third test;
                // each mode switch is guarded by the current mode so setup runs only once.
                if (playTicks >= levelTimeLimit * 2 / 3) {
                    if (gameMode != 6) {
                        gameMode = 6;
                        startLevel(false, false);
                        refreshBoard();
                        for (int row = 1; row < 13; row++) {
                            rowShiftSpeed[row] = (byte) (rollChance(500) ? 15 : -15);
                        }
                    }
                } else if (playTicks >= levelTimeLimit * 1 / 3 && gameMode != 2 && activeCount == 0) {
                    resetMarks();
                    setSpawnDirection(1);
                    gameMode = 2;
                    startLevel(false, false);
                    refreshBoard();
                }
            }
            if (slidingRows) {
                animIndex++;
                if (animIndex >= animLength) {
                    animIndex = 0;
                }
                advanceCycle();
            }
            if (probeInterval != 0) {
                dropCount2++;
                if (cooldownFrames > 0) {
                    cooldownFrames--;
                }
                if (dropCount2 >= probeInterval) {
                    dropCount2 = 0;
                    playRandomGroupEffect();
                }
            }
            // Same test as on entry, repeated because endingType may have changed during this
            // tick, so the tick that ends the game is not counted.
            if (roundResult == 0 && introTick >= 37) {
                playTicks++;
            }
            updateShuffle();
            if (messageCooldown > 0) {
                messageCooldown--;
            }
            if (roundResult == 0) {
                if (bonusPending && !isBusy()) {
                    int bonusType = 0;
                    if (lastLevelOfStage) {
                        bonusType = randomRange(0, 3);
                        if (gameMode == 5) {
                            bonusType = 1;
                        }
                    }
                    spawnBonus(bonusType);
                    bonusPending = false;
                }
                // One stage per tick, in order: count the text delay down, wait for the message
                // queue to drain, count the action delay down, then load the next step, so script
                // steps never overlap.
                if (goalDelay > 1) {
                    // In the last 15 ticks the count waits while the board, a dialog or the shuffle
                    // is busy, so the message appears after 14 idle ticks.
                    if (goalDelay >= 15 || !(isBusy() || hasActiveDialog() || shuffleTimer > 0)) {
                        goalDelay--;
                    }
                    if (goalDelay == 1) {
                        // The objective starts with its text: the count, the least group size,
                        // the colour and the time that placeAndScore and the HUD read.
                        objectiveCount = goalGroupCount;
                        objectiveMinSize = goalMinSize;
                        objectiveColor = goalColor;
                        objectiveTime = goalTime;
                        String text;
                        assertTrue((text = buildChoiceLabel(true)) != null, "objetive without text!");
                        enqueueMessage(text);
                    }
                } else if (goalDelay == 1 && getQueueSize() == 0) {
                    messageCooldown = 30;
                    goalDelay--;
                } else if (objectiveTime > 0) {
                    // The objective's time; a met objective has set it to 0 (generateQuestion).
                    objectiveTime--;
                    if (objectiveTime == 0) {
                        // Time is up. -1 means no action; other negative actions run even when
                        // actions are not allowed, non-negative ones need actionAllowed.
                        if (goalColor2 != -1 && (goalColor2 < 0 || actionAllowed)) {
                            cancelChoice();
                        } else {
                            enqueueMessage(buildChoiceLabel(false));
                        }
                    }
                } else if (objectiveNumber < goalStackSize) {
                    // Load the next scripted step
                    if (goalStackSize != 0 && objectiveNumber < goalStackSize) {
                        goalGroupCount = goalGroupCounts[objectiveNumber];
                        goalMinSize = goalMinSizes[objectiveNumber];
                        goalColor = goalColors[objectiveNumber];
                        goalColor2 = goalColors2[objectiveNumber];
                        goalDelay = goalDelays[objectiveNumber];
                        goalTime = goalTimes[objectiveNumber];
                        goalReached = goalsReached[objectiveNumber];
                    } else {
                        endScript();
                    }
                    objectiveNumber++;
                }
            }
        } else if (roundResult != 0 && updateEnding()) {
            return;
        }
        updateIntro();
        int shownLevel;
        if (gameMode == 7) {
            levelLabelCell = 8;
            shownLevel = bestTimes[cursorIndex];
        } else if (gameMode == 8) {
            levelLabelCell = 8;
            shownLevel = bestScores[cursorIndex];
        } else {
            levelLabelCell = 1;
            int level;
            if (gameMode == 3 && !campaignMode) {
                level = currentPage;
            } else {
                level = levelIndex();
            }
            // Levels count from 0 internally; level 0 is shown as 1.
            shownLevel = level + 1;
        }
        levelText = "" + shownLevel;
        infoLabelCell = -1;
        infoText2 = null;
        if (tutorialKind != -1) {
            infoText2 = null;
        } else if (gameMode == 3) {
            infoLabelCell = 4;
            infoText2 = "" + blocksCleared;
            // With a target the text reads like "12/30".
            if (moveLimit > 0) {
                infoText2 = infoText2 + "/" + moveLimit;
            }
        } else {
            infoLabelCell = 2;
            infoText2 = "" + roundScore;
        }
        if (hasProgressBar) {
            updateProgress();
        }
        // Saving waits until the tutorial is over, since the flag stays set until then.
        if (progressDirty && tutorialKind == -1) {
            saveProgress();
            progressDirty = false;
        }
    }

    private static void fillEmptyCells() {
        byte previousColor = -1;
        for (int row = 1; row < 14; row++) {
            for (int column = 1; column < 9; column++) {
                byte[] cell;
                // Cells are stored 10 per row, with the playfield in columns 1 to 8 and rows 1 to
                // 13.
                if ((cell = cells[column + row * 10])[3] == 0) {
                    initRecord(cell);
                    // Avoid two equal colours in a row
                    if (cell[4] == previousColor) {
                        // Example: with 4 colours in play, a repeat of colour 3 becomes 0.
                        cell[4] = (byte) ((previousColor + 1) % colorLimit);
                    }
                    matchesChecked = false;
                }
                // Tracks every cell, recoloured or not, and is not reset per row, so a row's first
                // cell is compared with the last cell of the row before.
                previousColor = cell[4];
            }
        }
    }

    private static void updateShuffle() {
        if (noticeTimer > 0) {
            noticeTimer--;
        }
        if (lastStateId != 8) {
            stateChanged = true;
        }
        if (powerEnabled) {
            if (shuffleTimer > 0) {
                // The first shuffle tick tests every playfield cell; later ticks, with edge
                // wrapping, test only the border lines on the axis of the current direction.
                if (shuffleTimer == 75) {
                    for (int row = 1; row <= 13; row++) {
                        for (int column = 1; column <= 8; column++) {
                            countGroup(column, row, false, false, true);
                            placeAndScore(false);
                        }
                    }
                } else if (wrapEdges) {
                    if (DY[pushSourceDir] != 0) {
                        for (int column = 1; column <= 8; column++) {
                            countGroup(column, 1, false, false, true);
                            if (placeAndScore(false)) {
                                onEdgeBlock();
                            }
                            countGroup(column, 13, false, false, true);
                            if (placeAndScore(false)) {
                                onEdgeBlock();
                            }
                        }
                    }
                    if (DX[pushSourceDir] != 0) {
                        for (int row = 1; row <= 13; row++) {
                            countGroup(1, row, false, false, true);
                            if (placeAndScore(false)) {
                                onEdgeBlock();
                            }
                            countGroup(8, row, false, false, true);
                            if (placeAndScore(false)) {
                                onEdgeBlock();
                            }
                        }
                    }
                }
                // Nothing else in the shuffle runs until the 75 tick timer is spent.
                shuffleTimer--;
                return;
            }
            if (fadeLevel == 100 && !noMovesShown) {
                // Look for an entity of type 8
                boolean found = false;
                for (int index = 0; index < spriteCount; index++) {
                    // Entities take 9 shorts each, the first being the type read as unsigned.
                    if ((spriteData[index * 9 + 0] & 0xffff) == 8) {
                        found = true;
                        break;
                    }
                }
                // The notice waits until the board is idle; while any type 8 entity exists it is
                // never shown.
                if (!found && !isBusy()) {
                    noMovesShown = true;
                    noticeTimer = 60;
                    queueLabel(327685);
                    return;
                }
                return;
            }
            // Only reachable once the no-moves notice has been shown, because the block above
            // returns whenever shuffleProgress is 100 and the notice is still pending, so the
            // shuffle key works only after that notice.
            if (fadeLevel == 100 && isKeyPressed(65536) && !skipping) {
                selectedBlock = -1;
                startShuffle();
            }
        }
    }

    private static void startShuffle() {
        resetCursor(resultBytes, 0);
        // Must match the 75 checked in updateShuffle, where the full-board pass happens.
        shuffleTimer = 75;
        noMovesShown = false;
        fadeLevel = 0;
        clearSelection();
        for (int index = 0; index < cells.length; index++) {
            byte[] cell;
            // Cells with value 7 in slot 5 are removed before the shuffle; the counters are
            // rebuilt afterwards.
            if ((cell = cells[index])[5] == 7) {
                updateUnit(cell, false, false, false);
            }
        }
        recountBlocks();
        updateLayout();
        updateCounters();
    }

    private static void updateIntro() {
        if (introTick == 0) {
            introStarted = true;
        }
        if (introTick == 2) {
            playTrack();
        }
        // Stops at 37, the value updateGame waits for before running game logic.
        if (introTick < 37) {
            introTick++;
        }
        // Runs once: the tick after this one moves the frame to 37 and it never returns to 36.
        if (introTick == 36) {
            advanceIntro();
            resetKeyState();
            resetInput();
        }
    }

    private static void updateWinEnding() {
        endingTick++;
        if (endingTick == 1) {
            showHud = false;
            resetCursor(bonusBytes, 0);
            resetCursor(scoreBytes, 0);
            resetCursor(timeBytes, 4);
            SoundManager.play(randomRange(5, 8), false);
        }
        advanceCursor(buttonBack, bonusBytes, true);
        advanceCursor(bannerSprite3, scoreBytes, false);
        advanceCursor(backgroundLayer, timeBytes, true);
        if (endingTick % 15 == 0) {
            int variant = randomRange(0, 2);
            int y = randomRange(60, 438);
            int x = 258 + randomRange(0, 480);
            int first;
            if ((first = addSprite(11, x, y)) != -1) {
                spriteData[first + 1] = (short) (1 + variant * 10);
            }
            int second;
            if ((second = addSprite(12, x, y)) != -1) {
                spriteData[second + 1] = (short) (1 + variant * 10);
            }
        }
        int frame;
        if ((frame = bonusBytes[1] & 0xff) >= 0 && frame < buttonBack.getAnimFrameCount(0) - 1) {
            for (int burst = 0; burst < 2; burst++) {
                int offset;
                // The two bursts share one random offset with opposite signs, so each pair lands
                // on a diagonal through (338, 170); an offset of 40 gives (378, 130).
                int negated = -(offset = randomRange(-80, 80));
                int x = offset + 338;
                int y = negated + 170;
                int variant = rollChance(500) ? 0 : 1;
                int first;
                if ((first = addSprite(11, x, y)) != -1) {
                    spriteData[first + 1] = (short) (0 + variant * 10);
                }
                int second;
                if ((second = addSprite(12, x, y)) != -1) {
                    spriteData[second + 1] = (short) (0 + variant * 10);
                }
            }
        }
    }

    private static void updateLossEnding() {
        markRow(endingTick);
        endingTick++;
        if (endingTick == 1) {
            resetCursor(scoreBytes, 1);
            SoundManager.play(8, false);
        }
        advanceCursor(bannerSprite3, scoreBytes, false);
    }

    private static boolean updateEnding() {
        // Frame 0 submits a win result once and uses up that tick.
        if (endingTimer == 0 && roundResult == 1 && (lastLevelOfStage || !campaignMode && levelTrophy != null)) {
            submitResult(currentStage, -1, resultValue);
            endingTimer++;
        } else if (endingTimer <= 90) {
            if (lastKey != 0) {
                lastKey = 0;
            }
            if (endingTimer == 15) {
                refreshBoard();
            }
            if (endingTimer >= 15) {
                // An open dialog pauses the ending countdown from frame 15 on.
                if (hasActiveDialog()) {
                    return false;
                }
                // The skip key, accepted from frame 30, jumps straight past the countdown.
                if (endingTimer >= 30 && isKeyPressed(131072)) {
                    endingTimer = 91;
                }
                if (!skipping) {
                    SoundManager.update();
                    if (roundResult == 1) {
                        updateWinEnding();
                    } else {
                        updateLossEnding();
                    }
                }
            }
            if (endingTimer >= 60) {
                drawContinuePrompt(false);
            }
            endingTimer++;
        } else if (roundResult == 2) {
            if (canLeaveEnding()) {
                forceRootScreen(12);
            }
        } else if (roundResult == 1) {
            if (tutorialKind == 1) {
                resetStack(23);
                gameCompleted = true;
                return true;
            }
            if (canLeaveEnding()) {
                if (exitMode != 0) {
                    if (exitMode != 3) {
                        resetInput();
                    }
                } else {
                    if (lastLevelOfStage) {
                        resetStack(24);
                        return true;
                    }
                    if (gameMode != 7) {
                        if (tutorialKind == 0) {
                            resetStack(13);
                            return true;
                        }
                        resetStack(24);
                        return true;
                    }
                    gameCompleted = true;
                    resetStack(23);
                }
            }
        }
        return false;
    }

    private static void checkEndConditions() {
        boolean timeUp = levelTimeLimit > 0 && playTicks >= levelTimeLimit;
        boolean goalReached = levelScoreGoal != -1 && roundScore >= levelScoreGoal;
        boolean targetsCleared = clearGoalCount == 0;
        // Puzzle mode: a reached target ends the game after 3 settled ticks, a win only if the
        // board is empty; any unsettled tick restarts the wait.
        if (gameMode == 3) {
            int result;
            if (!timeUp) {
                if (moveLimit > 0 && blocksCleared >= moveLimit) {
                    timerRunning = false;
                    if (activeCount == 0 && fallingBlocks == 0) {
                        if (endCountdown > 0) {
                            endCountdown--;
                            if (endCountdown == 0) {
                                result = freeBlockCount == 0 ? 1 : 2;
                                setRoundResult(result);
                            }
                        }
                    } else {
                        endCountdown = 3;
                    }
                } else if (freeBlockCount == 0) {
                    result = 1;
                    setRoundResult(result);
                } else if (activeCount != 0 || fallingBlocks != 0) {
                    // Example: 5 blocks left gives a 3 * 7 = 21 tick wait once the board settles;
                    // at zero it is a loss only if no moves remain.
                    endCountdown = 3 * (freeBlockCount + 2);
                } else if (endCountdown > 0) {
                    endCountdown--;
                    if (endCountdown == 0 && !hasAnyMove()) {
                        result = 2;
                        setRoundResult(result);
                    }
                }
            } else {
                result = 2;
                setRoundResult(result);
            }
        }
        if (activeCount == 0) {
            int result;
            if (timeUp) {
                // Running out of time is a win in mode 7, and in arcade play outside modes 4 and
                // 5; otherwise a loss.
                result = gameMode != 7 && (!lastLevelOfStage || gameMode == 4 || gameMode == 5) ? 2 : 1;
            } else {
                if (!targetsCleared && !goalReached) {
                    return;
                }
                result = 1;
            }
            setRoundResult(result);
        }
    }

    private static void updateBoardPush() {
        boolean overflow = false;
        frameCountdown--;
        // While a turn is pending no pushes happen; without holdDirection each counted tick also
        // rotates the turn direction.
        if (levelCount > 0) {
            if (holdDirection) {
                if (!holdTurn) {
                    levelCount--;
                }
            } else if (!holdTurn) {
                levelCount--;
                levelMode = ROTATE_DIR[levelMode];
            }
        } else if (allowPlayerInput && !frozen && roundResult == 0) {
            // Example: push rate 5 on a vertical direction gives 5 * 8 * 15 / 16 = 37 ticks,
            // doubled to 74 when both sides push.
            int lineLength = DX[pushSourceDir] == 0 ? 8 : 13;
            pushPeriod = pushPace * lineLength * 15 / 16;
            if (bothSidesPush) {
                pushPeriod *= 2;
                // Keeps the back timer at least half a period out of step with the front one.
                backTimer = Math.max(backTimer, (frontTimer + pushPeriod / 2) % pushPeriod);
            }
            boolean nearlyFull = false;
            boolean plentyOfSpace = false;
            if (bothSidesPush) {
                int space = frontGap + backGap;
                // The combined limit is 19 or 14; the per-column gap test only runs at 14 spaces
                // or fewer.
                int limit = DY[gravityDir] != 0 ? 15 : 10;
                limit += 4;
                if (space <= limit) {
                    if (space <= 14) {
                        for (int column = 0; column < columnHeights[0].length; column++) {
                            if (columnHeights[1][column] - columnHeights[0][column] <= 1) {
                                nearlyFull = true;
                                setRoundResult(2);
                                overflow = true;
                                break;
                            }
                        }
                    }
                } else {
                    plentyOfSpace = true;
                }
            } else if (frontGap <= 0) {
                nearlyFull = true;
                overflow = true;
            } else if (frontGap > (DY[pushSourceDir] != 0 ? 8 : 6)) {
                plentyOfSpace = true;
            }
            // One forced push at a time is queued while there is room, and none when pushes follow
            // moves.
            if (plentyOfSpace && queuedPushes == 0 && !pushesFollowMoves) {
                queuedPushes++;
            }
            // Setting a timer to a full period makes the push fire this tick; with both sides, the
            // side further along goes first and the other restarts at half a period.
            if (queuedPushes > 0) {
                if (bothSidesPush) {
                    if (frontTimer > backTimer) {
                        frontTimer = pushPeriod;
                        backTimer = pushPeriod / 2;
                    } else {
                        backTimer = pushPeriod;
                        frontTimer = pushPeriod / 2;
                    }
                } else {
                    frontTimer = pushPeriod;
                }
            }
            framesSincePush++;
            if (pushesFollowMoves) {
                // The flag accumulates and is cleared only when a push is handled below.
                pushPending |= fallingBlocks > 0 && pushRequested || queuedPushes > 0 || freeBlockCount == 0;
                if (pushPending) {
                    pushRequested = false;
                }
            } else {
                pushPending |= frontTimer >= restingShareInGroup(OPPOSITE_DIR[pushSourceDir], pushPeriod);
                if (bothSidesPush) {
                    pushPending |= backTimer >= restingShareInGroup(pushSourceDir, pushPeriod);
                }
            }
            boolean frontPushed = false;
            boolean backPushed = false;
            if (pushPending) {
                pushPending = false;
                framesSincePush = 0;
                // A pending speed change uses up the due push instead of pushing, and is kept for
                // later while a game-over state is active.
                if (directionChangePending) {
                    if (activeCount == 0) {
                        directionChangePending = false;
                        if (!overflow) {
                            setSpawnDirection(-1);
                        }
                    }
                } else {
                    if (pushesFollowMoves) {
                        frontPushed = tryMove(pushSourceDir);
                    } else {
                        int pushDirection = pushSourceDir;
                        if (frontTimer >= restingShareInGroup(OPPOSITE_DIR[pushSourceDir], pushPeriod)) {
                            frontPushed = tryMove(pushDirection);
                        }
                        if (bothSidesPush && backTimer >= restingShareInGroup(pushSourceDir, pushPeriod)) {
                            backPushed = tryMove(OPPOSITE_DIR[pushSourceDir]);
                        }
                    }
                    if ((frontPushed || backPushed) && queuedPushes > 0) {
                        queuedPushes--;
                    }
                }
                if (frontPushed) {
                    frontTimer = 0;
                }
                if (backPushed) {
                    backTimer = 0;
                }
                if (frontPushed && pendingPushes > 0) {
                    pendingPushes--;
                }
            }
            // Push timers advance ten times slower while the board is nearly full
            if (nearlyFull) {
                slowCounter++;
                if (slowCounter >= 10) {
                    slowCounter = 0;
                    frontTimer++;
                    backTimer++;
                }
            } else {
                slowCounter = 0;
                frontTimer++;
                backTimer++;
            }
            // Single-sided boards report overflow every tick while out of space, except in puzzle
            // mode.
            if (frontGap <= 0 && gameMode != 3 && !bothSidesPush) {
                setRoundResult(2);
            }
        }
        // Cleared every tick, so a held turn must be requested again each tick.
        holdTurn = false;
    }

    private static boolean canLeaveEnding() {
        // Leaving waits while skipping, or while the board must be cleared and blocks remain.
        if (requireClear && freeBlockCount != 0 || skipping) {
            return false;
        }
        return true;
    }

    private static boolean isBusy() {
        // The same pair step() tests before it lets the board settle.
        return activeCount > 0 || fallingBlocks > 0;
    }

    private static void refreshBoard() {
        boardValid = false;
        markClearNeeded();
    }

    private static void advanceCycle() {
        // Each time the cycle wraps a new row speed comes in from the push side, as a push does
        // in tryMove.
        if (animIndex == 0) {
            scrollLine(pushSourceDir, rollChance(500) ? 15 : -15);
        }
    }

    private static void endScript() {
        objectiveNumber = (byte) goalStackSize;
        goalDelay = 0;
        goalTime = 0;
        goalColor2 = -1;
    }

    private static void saveProgress() {
        saveRecord(5);
        saveRecord(6);
    }

    private static void onEdgeBlock() {
        edgeCount++;
    }

    private static void recountBlocks() {
        freeBlockCount = 0;
        for (int kind = 0; kind < blockKindCounts.length; kind++) {
            blockKindCounts[kind] = 0;
        }
        for (int row = 1; row < 14; row++) {
            for (int column = 1; column < 9; column++) {
                byte[] cell = cells[column + row * 10];
                // Counted as updateBlock counts them: live, unlocked and not being destroyed.
                if (cell[3] == 1 && cell[2] == 0 && cell[19] == 0) {
                    freeBlockCount++;
                    blockKindCounts[cell[5]]++;
                }
            }
        }
    }

    private static void updateLayout() {
        // The free lines in front of each side's nearest block, gathered as updateBlock gathers
        // them; 999 means the side has no block.
        int back = OPPOSITE_DIR[gravityDir];
        frontGap = 999;
        backGap = 999;
        for (int row = 1; row < 14; row++) {
            for (int column = 1; column < 9; column++) {
                byte[] cell = cells[column + row * 10];
                if (cell[3] != 1 || cell[2] != 0 || cell[19] != 0) {
                    continue;
                }
                int distance;
                if (cell[15] == gravityDir && (distance = getEdgeOffset(column, row, gravityDir)) != -1) {
                    frontGap = Math.min(frontGap, distance);
                } else if (cell[15] == back && (distance = getEdgeOffset(column, row, back)) != -1) {
                    backGap = Math.min(backGap, distance);
                }
                byte[] behind;
                if ((cell[15] == 1 || cell[15] == 2)
                        && ((behind = cells[column + (row - DY[cell[15]]) * 10])[3] == 0 || behind[15] == OPPOSITE_DIR[cell[15]])) {
                    columnHeights[cell[15] - 1][column] = (byte) row;
                }
            }
        }
    }

    private static void updateCounters() {
        lastBlocksLeft = freeBlockCount;
    }

    private static int lockedCount() {
        int locked = 0;
        // Checksum bits 0 to 6 unlock the modes of items 21 to 27.
        for (int bit = 0; bit < 7; bit++) {
            if ((unlockedModes & 1 << bit) == 0) {
                locked++;
            }
        }
        return locked;
    }

    private static void submitResult(int stage, int slot, int value) {
        // -1 finds the rank: the first entry the value beats. A value that beats none is not
        // recorded.
        if (slot == -1) {
            slot = 0;
            while (slot < highScores.length && highScores[slot] >= value) {
                slot++;
            }
        }
        if (slot >= highScores.length) {
            return;
        }
        for (int i = highScores.length - 1; i > slot; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        highScores[slot] = value;
        highScoreNames[slot] = playerName;
    }
   public static int screenId;
   public static boolean music_on = true;
   public static boolean sound_on = true;
   public static final int[] ruleIndex = new int[]{0, 1, 2, 3, 4, 5, 6};
   public static int subState;
   public static int speedLevel = 1;
   /**
    * Swaps 1 with 2 and 3 with 4, and maps 0 to itself. Applying it twice returns the original
    * index. Indexes outside 0..4 throw.
    */
   public static final int[] cardOrderB = new int[]{0, 3, 4, 2, 1};
   public static byte[] saveData;
   public static int pointerX;
   public static int pointerY;
   public static int turnCount;
   public static int fontAlign;
   public static byte[] fontHeights;
   public static byte[] fontSpacing;
   public static long lastTime;
   public static int animTick2;
   public static BitmapSprite fontSmall;
   public static BitmapSprite fontLarge;
   public static boolean choiceActive;
   public static int flashTime;
   public static int flashColor;
   public static int comboTime;
   public static int dropTime;
   public static int spawnTime;
   public static int bonusACountdown;
   public static int bonusBCountdown;
   public static int cumulativeScore;
   public static int energyStep;
   public static int blocksCleared;
   public static int mediumCount;
   public static int hardCount;
   public static int expertCount;
   public static int progressBarX;

   private static boolean tryMove(int index) {
      int dir;
      gravityDir = dir = oppositeDir[index];
      boolean moved = false;
      if (pushesFollowMoves) {
         if (countFilledInGroup(dir) != 0) {
            if (tryFillGroup(index)) {
               moved = true;
            }

            pushPending = true;
         } else {
            fillCells(index, 5);
         }
      } else {
         moved = moveInLane(index, false);
      }

      int i;
      int[] lane;
      byte[] cell;
      // A new bullet delay is armed only after the previous one has run down to 0 or below.
      if (moved && canChangeDirection && bulletX <= 0 && bonusCount > 0) {
         bulletX = randomRange(120, 150);
         directionChangePending = true;
      }

      if (slidingRows && moved) {
         int offset = 15;
         if (rollChance(500)) {
            offset = -15;
         }

         scrollLine(index, offset);
      }

      if (moved) {
         if (bonusA != 0) {
            --bonusACountdown;
            if (bonusACountdown <= 0) {
               // Every bonusA successful moves, one random cell of this lane is switched to mode
               // 7. A cell not already in state 1 is reset first. bonusBCountdown below does the same
               // on the opposite lane every bonusB moves.
               lane = cellGroups[index];
               i = randomRange(1, lane.length - 1);
               if ((cell = cells[lane[i]])[3] != 1) {
                  initRecord(cell);
               }

               setRecordKind(cell, 7);
               bonusACountdown = bonusA;
            }
         }

         if (bonusB != 0) {
            --bonusBCountdown;
            if (bonusBCountdown <= 0) {
               lane = cellGroups[dir];
               i = randomRange(1, lane.length - 1);
               if ((cell = cells[lane[i]])[3] != 1) {
                  initRecord(cell);
               }

               setRecordKind(cell, 7);
               bonusBCountdown = bonusB;
            }
         }
      }

      return moved;
   }

   private static void setSpawnDirection(int newIndex) {
      if (newIndex == -1) {
         int oldIndex = pushSourceDir;

         // Rerolls until the die differs from the current index. randomDirection must be able to
         // return another value, or this never ends.
         while ((pushSourceDir = randomDirection()) == oldIndex) {
         }
      } else {
         pushSourceDir = newIndex;
      }

      refreshGroups();
      int dir;
      setAllOwners(dir = oppositeDir[pushSourceDir]);
      setSpinning(true);
   }

   private static void updateProgress() {
      progressTarget = 0;
      progressMax = 1;
      byte tierA;
      int tierB;
      int step;
      if (levelScoreGoal != -1) {
         progressMax = levelScoreGoal;
         progressTarget = Math.min(roundScore, progressMax);
      } else if (levelTimeLimit > 0) {
         // Reduces to progressTarget = playTicks, so the bar shows elapsed time against levelTimeLimit.
         // Example: levelTimeLimit 900 and playTicks 300 give 300 of 900.
         progressTarget = levelTimeLimit - playTicks;
         progressMax = levelTimeLimit;
         progressTarget = progressMax - progressTarget;
      }

      if (roundResult == 1) {
         progressTarget = progressMax;
      }

      // move the shown progress halfway towards the target each tick
      tierB = progressTarget - progressShown;
      // Moves the shown value halfway to the target each tick. When halving gives 0 but a gap
      // remains, the whole gap is taken so progressShown lands exactly on progressTarget. Example: from 0 towards
      // 10 it goes 5, 7, 8, 9, 10. The arithmetic shift also converges for negative gaps (-3 gives
      // -2, then -1).
      int tierC = tierB >> 1;
      if (tierB != 0 && tierC == 0) {
         tierC = tierB;
      }

      int oldHintC = progressShown;
      progressShown += tierC;
      if (tierB != 0) {
         tierA = 0;
         step = Math.min(tierC, 4);
         tierB = tierA;
         tierC = step;
      } else if (progressTarget > progressMax * 3 / 4 && fallingBlocks > 0) {
         tierA = 0;
         step = 0;
         tierC = tierA;
         --fallingBlocks;
      }

      int tick;
      if (levelScoreGoal != -1) {
         tierB = progressMax * 1 / 4;
         tierC = progressMax * 2 / 4;
         step = progressMax * 3 / 4;
         String milestoneFormat = getString(130);
         // Each milestone toast fires only on the tick where progressShown crosses its threshold from
         // below. Example: progressMax 200 gives thresholds 50, 100 and 150.
         if (oldHintC < tierB && progressShown >= tierB) {
            showToast(replaceFirst(milestoneFormat, "%1", "25%"), false);
         }

         if (oldHintC < tierC && progressShown >= tierC) {
            showToast(replaceFirst(milestoneFormat, "%1", "50%"), false);
         }

         if (oldHintC < step && progressShown >= step) {
            showToast(replaceFirst(milestoneFormat, "%1", "75%"), false);
         }
      }

      // progressMax is the divisor here and at the progressText line. It starts at 1 and only changes
      // through levelScoreGoal or levelTimeLimit.
      if (progressShown * 100 / progressMax >= 75 && roundResult == 0) {
         threeQuartersReached = true;
      }

      if (threeQuartersReached) {
         tick = progressShown * 100 / progressMax;
         // Maps the percentage to an energy step: 75% gives 1 and 100% gives 13. Once energy
         // reaches 150 it restarts from 0 and fallingBlocks is set to 6. threeQuartersReached is never cleared
         // here.
         energyStep = (tick - 73) / 2;
         int newEnergy;
         if (energy >= 150) {
            fallingBlocks = 6;
            newEnergy = 0;
         } else {
            newEnergy = energy + energyStep;
         }

         energy = newEnergy;
      }

      progressText = levelTimeLimit != 0 ? formatTime(levelTimeLimit - playTicks, false, false, false) : "" + progressShown * 100 / progressMax + "%";
   }

   private static void setSpinning(boolean withText) {
      // levelMode reads clockwiseTurn by gravityDir, which must be 0..4.
      levelCount = sortSquared ? 2 : 5;
      levelMode = clockwiseTurn[gravityDir];
      hasTextBox = withText;
      if (withText) {
         openRandomHint();
      }
   }

   private static boolean tryPlace(int x, int y) {
      countGroup(x, y, false, false, powerTicks > 0);
      return placeAndScore(false);
   }

   private static boolean placeAndScore(boolean withCheck) {
      if (roundResult == 0 && selectionSize >= minGroupSize) {
         pushPuzzleUndo();
         if (withCheck && tutorialKind == -1) {
            pickNextCell();
         }

         if (selectionSize >= minGroupSize) {
            if (spawnCooldown > 0) {
               --spawnCooldown;
            }

            if (stealCooldown > 0) {
               --stealCooldown;
            }
         }

         int x = selectionCenterX + 10;
         int y = selectionCenterY + 10;
         linesCleared = Math.max(selectionSize, linesCleared);
         byte bonusAmount;
         // Group size tiers: 8..15 counts as medium, 16..29 as hard, and 30 or more as expert. A
         // medium group opens a level only once bigGroupStreak is already 2 or more, while larger
         // groups always do (except in mode 3). Any group under 8 resets the combo.
         if (selectionSize >= 8) {
            if (gameMode != 3) {
               addLinkSprite(x, y, selectionSize);
            }

            if (selectionSize < 16) {
               if (bigGroupStreak >= 2 && gameMode != 3) {
                  openComboDialog();
               }

               ++bigGroupStreak;
               ++mediumCount;
            } else if (selectionSize >= 30) {
               if (gameMode != 3) {
                  openComboDialog();
               }

               ++bigGroupStreak;
               ++expertCount;
            } else {
               if (gameMode != 3) {
                  openComboDialog();
               }

               ++hardCount;
               ++bigGroupStreak;
            }
         } else {
            bonusAmount = 0;
            bigGroupStreak = bonusAmount;
         }

         blocksCleared += selectionSize;
         // Score is selectionSize * ((selectionSize + colorLimit*6) / 2) + (colorLimit - 3) * 10. Example:
         // selectionSize 10 and colorLimit 4 give (10 + 24) / 2 = 17, then 10 * 17 + 10 = 180.
         int bonusPts = selectionSize + colorLimit * 6;
         // selectionColor indexes clearedPerColor, so it must be a valid column here.
         clearedPerColor[selectionColor] += selectionSize;
         bonusPts /= 2;
         bonusPts = selectionSize * bonusPts + (colorLimit - 3) * 10;
         addScore(bonusPts);
         if (blinkState == 0 && objectiveTime > 0) {
            int hit = 0;
            // objectiveColor of -1 accepts any column; otherwise only selectionColor == objectiveColor counts. The
            // countdown reaches 0 once and then opens the choice.
            if ((objectiveColor == -1 || selectionColor == objectiveColor && selectionColor != -1) && selectionSize >= objectiveMinSize) {
               hit = 1;
            }

            if (hit != 0) {
               if (objectiveCount > 0) {
                  --objectiveCount;
                  if (objectiveCount == 0) {
                     beginChoice();
                  }
               }
            }
         }

         if (clearGoalCount > 0) {
            // clearGoalColor of -1 means any column. The remaining count is clamped at 0 rather than
            // going negative.
            if (clearGoalColor == -1 || selectionColor == clearGoalColor && selectionColor != -1) {
               clearGoalCount = Math.max(0, clearGoalCount - selectionSize);
            }
         }

         clearMarks();
         dropCount2 = 0;
         // In modes where pushes follow moves, this move asks for the next push.
         pushRequested = true;
         return true;
      } else {
         return false;
      }
   }

   private static void pushPuzzleUndo() {
      if (gameMode == 3) {
         pushUndo();
      }

   }

   private static void spawnBonus(int kind) {
      int x;
      int y;
      // start from a random point on the screen border
      if (rollChance(500)) {
         x = rollChance(500) ? 0 : 640;
         y = randomRange(0, 360);
      } else {
         x = randomRange(0, 640);
         y = rollChance(500) ? 0 : 360;
      }

      // Size is cursorCol or cursorRow jittered, then clamped to 1..8 columns or 1..13 rows of 20
      // px.
      int w = Math.min(Math.max(1, cursorCol + randomRange(-2, 3)), 8) * 20;
      int h = Math.min(Math.max(1, cursorRow + randomRange(-2, 3)), 13) * 20;
      int i;
      if ((i = addSprite(8, x, y)) != -1) {
         // Sprite record fields are written by offset. A -1 from addSprite means no slot, and
         // nothing is set.
         spriteData[i + 1] = (short)kind;
         spriteData[i + 7] = 11;
         spriteData[i + 4] = (short)w;
         spriteData[i + 5] = (short)h;
      }

   }

   private static void pickNextCell() {
      int cell = oppositeDir[pushSourceDir];
      if (bothSidesPush && rollChance(500)) {
         // The double lookup returns pushSourceDir itself, so this sometimes targets the current side
         // instead of the opposite one.
         cell = oppositeDir[cell];
      }

      if (canSteal) {
         byte[] unit = null;
         if (levelCount == 0 && chances > 0 && !bothSidesPush && blockKindCounts[5] == 0 && frontGap <= dropSpeed && stealCooldown == 0) {
            if ((unit = claimCell(oppositeDir[pushSourceDir])) != null) {
               setRecordKind(unit, 5);
               spawnCooldown = colorLimit;
               stealCooldown = colorLimit;
            }

            // A chance is spent whenever the steal conditions hold, even if claimCell finds no
            // cell.
            --chances;
         }

         if (spawnCooldown == 0 && bonusLevel == 0) {
            byte[] candidate;
            if (rollChance(kindWeights[1]) && blockKindCounts[1] == 0 && unit == null && (candidate = claimCell(cell)) != null) {
               setRecordKind(candidate, 1);
               candidate[4] = (byte)pickWeightedIndex();
               unit = candidate;
            }

            if (unit == null) {
               // The total leaves out kinds 1 and 5 and the last entry of kindWeights. Kinds with
               // weight 0 are skipped, and kind 0 places nothing. If every weight is 0, kind stays
               // 0 and no unit is spawned.
               int total = 0;
               int kind = 0;

               for (int i = 0; i < kindWeights.length - 1; ++i) {
                  if (i != 5 && i != 1) {
                     total += kindWeights[i];
                  }
               }

               // weighted pick over the remaining kinds
               int roll = randomRange(0, total);
               int sum = 0;

               for (int i = 0; i < kindWeights.length - 1; ++i) {
                  if (i != 5 && i != 1) {
                     sum += kindWeights[i];
                     if (kindWeights[i] > 0 && sum >= roll) {
                        kind = i;
                        break;
                     }
                  }
               }

               int busy = blockKindCounts[4] == 0 && blockKindCounts[2] == 0 && blockKindCounts[3] == 0 ? 0 : 1;
               if (unit == null && busy == 0 && enemyCount2 > 0 && kind != 0 && (unit = claimCell(cell)) != null) {
                  setRecordKind(unit, kind);
               }
            }
         }

         if (unit != null) {
            // bonusLevel must be 0 for the spawnCooldown branch above to spawn again. It is set only
            // when a unit was actually placed.
            bonusLevel = enemyCount2;
         }
      }
   }

   private static void addScore(int amount) {
      if (tutorialKind == -1) {
         roundScore += amount;
      }

   }

   private static void handleMatch(byte[] cell) {
      if (gravityDir != 0 && cell[8] == oppositeDir[gravityDir] && cell[8] != cell[15] && !bothSidesPush) {
         updateUnit(cell, true, false, false);
         setRoundResult(2);
      }

   }

   private static void handleSwap(byte[] first, byte[] second) {
      if (bothSidesPush && first[15] != second[15] && first[15] != 0 && second[15] != 0) {
         if (first[3] == 1) {
            updateUnit(first, false, false, false);
         }

         if (second[3] == 1) {
            updateUnit(second, false, false, false);
         }

         setRoundResult(2);
      }

   }

   private static boolean scanBoard(boolean check, boolean clear) {
      // With neither flag set, the board is not scanned and the call reports success.
      if (!check && !clear) {
         return true;
      } else {
         boolean ok = true;

         // The board is 10 columns by 15 rows, stored row by row at x + y*10. A clear pass fails
         // if any cell still holds a busy unit.
         for (int y = 0; y < 15; ++y) {
            for (int x = 0; x < 10; ++x) {
               countGroup(x, y, false, clear, false);
               byte[] cur = cells[x + y * 10];
               if (clear && hasBusyUnit(cur)) {
                  ok = false;
               } else if (placeAndScore(!clear)) {
                  boardDirty = false;
               }
            }
         }

         if (check) {
            clearSelection();
         }

         return ok;
      }
   }

   private static void setRoundResult(int state) {
      // Only the first state change takes effect. Later calls are ignored while roundResult is
      // nonzero.
      if (roundResult == 0) {
         rowShiftEnabled = false;
         roundResult = state;
         endingTimer = 0;
         if (campaignMode) {
            addStat(currentStage);
         }

         if (state == 1) {
            int time;
            int timeMult;
            int add;
            if (gameMode == 3) {
               if (campaignMode) {
                  // With campaignMode, the time is 2000 + currentStage*500, shifted by -500, 0 or +500 by
                  // cursorIndex. Example: currentStage 2 and cursorIndex 2 give 3500. Without it, the
                  // time is 1500/2000/2500 + stageLevel*100, and any other cursorIndex gives just
                  // stageLevel*100.
                  add = 2000 + currentStage * 500;
                  switch(cursorIndex) {
                     case 0:
                        timeMult = -500;
                        break;
                     case 1:
                        timeMult = 0;
                        break;
                     case 2:
                        timeMult = 500;
                        break;
                     default:
                        timeMult = 0;
                  }

                  time = add + timeMult;
               } else {
                  add = 0;
                  switch(cursorIndex) {
                     case 0:
                        add = 1500;
                        break;
                     case 1:
                        add = 2000;
                        break;
                     case 2:
                        add = 2500;
                     default:
                        break;
                  }

                  add += stageLevel * 100;
                  time = add;
               }

               timeMult = time;
               roundScore = timeMult;
            }

            if (tutorialKind == -1) {
               // bestA keeps the previous cumulativeScore before this round's roundScore is added.
               bestA = cumulativeScore;
               cumulativeScore += roundScore;
            }

            autoPlay = false;
            playWinResultAnim();
            if (levelTrophy != null) {
               if (lastLevelOfStage) {
                  earnTrophy(levelTrophy);
               } else if (choiceActive) {
                  earnTrophy(levelTrophy);
               }
            }
         } else if (state == 2) {
            autoPlay = false;
            playLossResultAnim();
         }

         allowPlayerInput = false;
         firstFrame = true;
         checkHighScore();
      }
   }

   // Starts the win result animation that drawPlayScreen shows once endingTimer passes 15: the
   // result banner (bannerSprite3, animation 0, shown for either result) and, for a win only,
   // backgroundLayer's looping animation 4.
   private static void playWinResultAnim() {
      resetCursor(scoreBytes, 0);
      resetCursor(timeBytes, 4);
   }

   // Starts the loss result animation: the result banner's animation 1. backgroundLayer is drawn
   // only for a win.
   private static void playLossResultAnim() {
      resetCursor(scoreBytes, 1);
   }

   private static void checkHighScore() {
      if (gameMode == 7) {
         // Only strictly better results are saved, so a tie does not rewrite the record.
         // cursorIndex must index both arrays.
         if (roundScore > bestTimes[cursorIndex]) {
            bestTimes[cursorIndex] = roundScore;
            saveRecord(2);
         }
      } else if (gameMode == 8 && roundScore > bestScores[cursorIndex]) {
         bestScores[cursorIndex] = roundScore;
         saveRecord(2);
      }

   }

   private static void playRandomGroupEffect() {
      if (cooldownFrames == 0 && gameMode != 4) {
         int count;
         // Probes one random cell. The 60-frame cooldown starts only when the probe finds a group
         // big enough.
         if ((count = countGroup(randomRange(1, 9), randomRange(1, 14), true, false, false)) >= minGroupSize) {
            markPending();
            cooldownFrames = 60;
         }
      }

   }

   private static void advanceIntro() {
      if (queuedPushes == 0) {
         ++queuedPushes;
      }

   }

   private static String formatTime(int time, boolean short1, boolean units, boolean done) {
      // The time is divided by 15, then split into minutes and zero-padded seconds. Example: 1365
      // becomes 91, shown as "1:31". With short1 the whole count is shown unpadded and without
      // minutes.
      time /= 15;
      String s = short1 ? "" : time / 60 + ":";
      int remainder = time;
      if (!short1) {
         remainder = time - time / 60 * 60;
         if (remainder < 10) {
            s = s + "0";
         }
      }

      s = s + remainder;
      if (units) {
         s = s + " ";
         if (short1) {
            s = s + getString(done ? 109 : 107);
         } else {
            s = s + getString(done ? 108 : 106);
         }
      }

      return s;
   }

   private static void finishRound() {
      checkHighScore();
      ++level;
      // Mode 4 restarts playTicks after each round.
      if (gameMode == 4) {
         resetRound(false);
         playTicks = 0;
      } else {
         resetRound(gameMode == 7);
      }
   }

   private static String gameplayName(int index) {
      String s = "";
      switch(index) {
         case 0:
            s = s + getString(21);
            break;
         case 1:
            s = s + getString(22);
            break;
         case 2:
            s = s + getString(23);
            break;
         case 3:
            s = s + getString(24);
            break;
         case 4:
            s = s + getString(25);
            break;
         case 5:
            s = s + getString(26);
            break;
         case 6:
            s = s + getString(27);
            break;
         case 7:
            s = s + getString(28);
            break;
         default:
            // Only indexes 0..7 have names, mapped to strings 21..28. Any other index reports a
            // failure and returns null.
            fail("unknown gameplay name " + index);
            s = null;
      }

      return s;
   }

   private static void addPower(int delta) {
      if (powerTicks > 0) {
         return;
      }
      pulse = true;
      // Volume is kept within 0..100 and is left unchanged while powerTicks is positive.
      fadeLevel = Math.min(Math.max(fadeLevel + delta, 0), 100);
   }

   private static void drawProgressBar(Graphics g) {
      int flash = 0;
      int off = 0;
      int himRange = endingTimer - 15;
      if (roundResult == 1 && endingTimer > 15) {
         // Fifteen ticks after roundResult becomes 1, the clip start slides 146/45 px per tick. It
         // covers the whole bar 45 ticks later, and the cursor flashes only until then.
         off = himRange * 146 / 45;
         if (himRange > 45) {
            himRange = 45;
         } else {
            flash = 1;
         }
      }

      progressBarX = 258;
      if (!flagA) {
         progressBarX -= 11;
      }

      int barX = progressBarX;
      // Without a target there is nothing to divide by, so nothing more is drawn.
      if (progressMax == 0) {
         return;
      }

      int nearFullBlink = 0;
      int blinkFrame = 0;
      if (progressShown < progressMax) {
         if (progressShown > 75 * progressMax / 100 && (stateFrame % 4) < 2) {
            nearFullBlink = 1;
         }

         if ((stateFrame % 10) <= 5) {
            blinkFrame = 1;
         }
      }

      heartSprite.drawPart(g, 2, nearFullBlink, barX, 25, 0);
      g.setColor(1511997);
      g.fillRect(barX + 2, 28, 146, 12);
      g.drawLine(barX + 3, 27, barX + 150 - 4, 27);
      g.drawLine(barX + 3, 40, barX + 150 - 4, 40);
      pushClip(g);
      g.clipRect(barX + 3 + off, 25, 144 - off, 18);
      int barInnerWidth = 150;
      // The bar is 150 px wide. Example: progressShown 50 of progressMax 200 puts the marker at 37 px.
      int pos = progressShown * barInnerWidth / progressMax;
      if (himRange > 0) {
         int maxExtraPx = Math.min(4, himRange);
         // Stretches the bar by up to 22 px (4 steps of 5.5 px) and rescales the marker to match.
         int extraPx = maxExtraPx * 22 / 4;
         barInnerWidth += extraPx;
         pos = barInnerWidth * pos / 150;
      }

      heartSprite.drawPart(g, 3, nearFullBlink, barX + pos, 25, 0);
      heartSprite.drawPart(g, nearFullBlink, blinkFrame, barX - 150 - 22 + pos + 6, 25, 0);
      popClip(g);
      selectFont(0);
      drawText(g, progressText, 350, 32, 10);
      if (flash != 0) {
         drawCursor(g, heartSprite, bonusBytes, barX + 3 + off, 34, 0);
      }

   }

   private static void drawStatusMessage(Graphics g) {
      if (!messageShown && roundResult == 0) {
         String info = null;
         if (blinkState == 0 && objectiveTime > 0) {
            info = buildChoiceLabel(false);
         }
         if (info == null) {
            String s = "?";
            if (gameMode == 3) {
               s = getString(110);
               if (bonusLevel2 > 0) {
                  s = replaceFirst(s + "\n" + getString(111), "%1", Integer.toString(bonusLevel2));
               }
            } else if (gameMode == 8) {
               s = getString(524296);
            } else if (clearGoalCount != -1) {
               s = getString(113);
               s = replaceFirst(s, "%1", Integer.toString(clearGoalCount));
               if (clearGoalColor == -1) {
                  // With no column rule, the placeholder and its trailing space are removed
                  // together.
                  s = replaceFirst(s, "%2 ", "");
               } else {
                  s = replaceFirst(s, "%2", clearGoalColor == -1 ? "?" : getString(colorNamePluralIds[ruleIndex[clearGoalColor]]));
               }
            } else if (levelScoreGoal != -1) {
               s = getString(112);
               s = replaceFirst(s, "%1", Integer.toString(levelScoreGoal));
            } else if (levelTimeLimit == 0) {
               logInfo("Unknown description");
            } else {
               s = getString(115);
               s = replaceFirst(s, "%1", formatTime(levelTimeLimit, false, true, true));
            }

            info = s;
         }
         // objectiveTime % 10 < 5 makes the message blink on a ten-step cycle.
         if (info != null && objectiveTime % 10 < 5) {
            selectFont(0);
            setFontPalette(1);
            drawWrappedText(g, info, 340, 110, 160, 17);
         }

      }
   }

   private static void drawBackground(Graphics g) {
      if (background != null) {
         g.drawImage(background, 0, 0, 0);
         return;
      }

      g.setColor(0);
      g.fillRect(0, 0, 640, 360);
   }

   private static void drawBanners(Graphics graphics) {
      drawTopBanner(graphics);
      drawBottomBanner(graphics);
   }

   private static void drawTopBanner(Graphics graphics) {
      bannerSprite.drawCell(graphics, 0, 320, 0, 0);
   }

   private static void drawBottomBanner(Graphics graphics) {
      bannerSprite.drawCell(graphics, 1, 320, 360, 0);
   }

   private static void drawTitle(Graphics g, int id) {
      selectFont(2);
      drawStringById(g, id, 320, 4, 17);
   }

   private static void drawPrompt(Graphics g, int id, boolean flag) {
      selectFont(3);
      Graphics g2;
      int id2;
      int x;
      int y;
      int anchor;
      // Prompt 97 is drawn at x 500, others at the centre. Without the flag it sits 25 px lower.
      if (id == 97) {
         g2 = g;
         id2 = id;
         x = 500;
         y = 126;
         if (!flag) {
            y += 25;
         }

         anchor = 640;
      } else {
         g2 = g;
         id2 = id;
         x = 320;
         y = 126;
         if (!flag) {
            y += 25;
         }

         anchor = 640;
      }

      drawStringByIdAt(g2, id2, x, y, anchor, 3);
   }

   private static void drawTipLine() {
      selectFont(0);
      if (tipId == -1) {
         int oldState = tipId;
         // tipId of -1 means no tip yet. Any base-offset id differs from -1, so the loop runs
         // once.
         while (oldState == tipId) {
            tipId = 196628 + randomRange(0, 29);
         }
      } else if (stateFrame == 1) {
         // Steps to the next tip, wrapping within 30 ids from the base.
         tipId = 196628 + (tipId - 196628 + 1) % 30;
      }

      String tip = getString(tipId);
      int idx = tip.indexOf("|");
      // a tip may carry a second part after '|', drawn right-aligned below it
      if (idx > 0) {
         String right = tip.substring(idx + 1, tip.length());
         tip = tip.substring(0, idx);
         int n_rows = countLines(tip, 630);
         drawText(screenGraphics, right, 635, 137 + (getLineHeight() + getLineSpacing()) * n_rows, 24);
      }

      drawWrappedText(screenGraphics, tip, 320, 137, 630, 17);
   }




	public static byte[] rawData;
	public static byte[] scratchData;
	public static byte[] extraData;
	public static int difficulty2;


	public static boolean isTitle;
	public static int loadingBarFrame;
	public static long lastTimeMark;
	public static int blinkCount;
	public static boolean hintShown;
	public static boolean hintPending;
	public static int activeParticles;
	public static int visibleParticles;
	public static Effect[] effects;
	public static byte[] effectBytes;
	public static boolean effectAnimLooping;
	public static boolean effectLoop;
	public static boolean effectShown;
	public static int effectShowDelay;
	public static int effectPickTimer;
	public static int[] statCounters;
	public static int[] stateIdStack;
	public static byte stateIdStackTop;
	public static String[][] stringBlocks;
	public static int optionIndex;

	private static void drawStringByIdAt(Graphics g, int id, int lineHeight, int width, int y, int align) {
		drawWrappedText(g, getString(id), lineHeight, width, y, align);
	}

	private static void drawLoadingBar(int progress, boolean showHint) {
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
		// The sprite is centred on the fill edge, and the clip hides the part right of px; loadingBarFrame
		// steps it one frame per call.
		bannerSprite2.drawPart(g, 0, loadingBarFrame, -(iconW >> 1) + px, sy, 0);
		popClip(g);
		g.setColor(12679686);
		g.fillRect(0, 254, iconW, 1);
		g.fillRect(0, 255 + iconH, iconW, 1);
		loadingBarFrame++;
		loadingBarFrame %= bannerSprite2.getAnimFrameCount(0);
		if (showHint) {
			selectFont(3);
			setFontPalette(1);
			drawStringById(g, 69, 320, 255 - 3, 65);
		}
	}

	private static void drawContinuePrompt(boolean created) {
		selectFont(0);
		// blinkCount moves on every 2 seconds, so with created set the text alternates between 62
		// and 63; otherwise it is always 63.
		if (currentTime - lastTimeMark > 2000L) {
			lastTimeMark = currentTime;
			blinkCount++;
		}
		int text = blinkCount % 2 == 0 && created ? 62 : 63;
		hintShown = true;
		// A tap anywhere answers the prompt (TouchInput sends it as key 1024).
		panelOpen = true;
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
		effectShowDelay = 0;
		setEffectAnim(0, true);
		effectPickTimer = 15;
	}

	private static void updateEffects() {
		if (!effectShown) {
			return;
		}
		// effectShowDelay is a short delay, set to 2 by setEffectMode, that postpones any drawing after
		// effectShown turns on.
		if (effectShowDelay > 0) {
			effectShowDelay--;
			return;
		}
		if (effectIndex == 0 && effectLoop) {
			// effectPickTimer counts frames down to the next random pick. Only pick 2 launches the
			// particle burst, but every pick restarts the banner animation.
			if (effectPickTimer == 0) {
				effectPickTimer = randomRange(60, 60 * 3);
				int state;
				if ((state = randomRange(1, 8)) == 2) {
					int length = effects.length;
					for (int i = 0; i < length; i++) {
						effects[i].launch(i % 2, 315, 58, randomRange(-5, 5 + 1), randomRange(5, 10), 0, -2);
						effects[i].colorIndex = (byte) randomRange(0, 7);
						activeParticles++;
						visibleParticles++;
					}
				}
				setEffectAnim(state, false);
			}
			if (effectPickTimer > 0) {
				effectPickTimer--;
			}
		}
		// A non-looping animation that has just reached its last frame falls back to animation 0,
		// looping.
		if (!effectAnimLooping && effectBytes[3] != 0) {
			setEffectAnim(0, true);
		}
		advanceCursor(bannerSprite, effectBytes, effectAnimLooping);
		// Counts are rebuilt from the particles' own state on each update, so activeParticles
		// drops to 0 once all are spent and updating stops.
		if (activeParticles > 0) {
			activeParticles = 0;
			visibleParticles = 0;
			for (int i = 0; i < effects.length; i++) {
				effects[i].update();
				int num;
				if ((num = (effects[i].colorIndex < 0 && effects[i].age < 0) ? 0
						: 1) != 0) {
					activeParticles++;
				}
				int num2;
				if ((num2 = (effects[i].colorIndex >= 0) ? 1 : 0) != 0) {
					visibleParticles++;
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

	private static void setEffectAnim(int state, boolean active) {
		effectAnimLooping = active;
		effectIndex = state;
		resetCursor(effectBytes, effectIndex);
	}

	private static void setEffectMode(boolean done, boolean loop) {
		if (effectLoop && !loop) {
			setEffectAnim(0, true);
		}
		// effectShowDelay is set only when effectShown changes from false to true.
		if (!effectShown && done) {
			effectShowDelay = 2;
		}
		effectLoop = loop;
		effectShown = done;
		effectPickTimer = 15;
	}

	private static void resetStats() {
		// Zeroes all 8 counters and stores them right away. addStat changes counters only in
		// memory, so they persist on the next saveRecord(5).
		statCounters = new int[8];
		saveRecord(5);
	}

	private static void clearStat(int i) {
		switch (i) {
			case 0:
				statCounters[0] = 0;
				break;
			case 4:
				statCounters[4] = 0;
				break;
			case 5:
				statCounters[5] = 0;
				break;
			case 7:
				statCounters[5] = 0;
				break;
		}
		saveRecord(5);
	}

	private static void addStat(int i) {
		switch (i) {
			case 0: {
				int found = 0;
				// found ends as 1 when any of the first goalStackSize channels is unmuted; if all are
				// muted, nothing is recorded.
				for (int j = 0; j < goalStackSize; j++) {
					found = found == 0 && goalsReached[j] ? 0 : 1;
				}
				if (found == 0) {
					return;
				}
				statCounters[0] = 1;
				break;
			}
			case 1:
				if (linesCleared < 30) {
					return;
				}
				statCounters[1] = 1;
				break;
			case 2:
				statCounters[2] += clearedPerColor[1];
				break;
			case 3:
				statCounters[3] += clearedPerColor[0];
				break;
			case 4:
				if (roundResult != 2) {
					return;
				}
				statCounters[4] = 1;
				break;
			case 5:
				statCounters[5] += playTime;
				break;
			case 6:
				statCounters[6] += clearedPerColor[2];
				break;
			case 7:
				statCounters[5] += playTime;
				break;
			default:
				return;
		}
	}

	private static boolean checkStat(int i) {
		switch (i) {
			case 0:
				if (statCounters[0] == 0) {
					return true;
				}
				break;
			case 1:
				if (statCounters[1] == 1) {
					return true;
				}
				break;
			case 2:
				if (statCounters[2] >= 300) {
					return true;
				}
				break;
			case 3:
				if (statCounters[3] >= 300) {
					return true;
				}
				break;
			case 4:
				if (statCounters[4] == 0) {
					return true;
				}
				break;
			case 5:
				// Counters 5 and 7 pass when they are at or below the limit, while 2, 3 and 6 pass
				// at or above it.
				if (statCounters[5] <= 600000) {
					return true;
				}
				break;
			case 6:
				if (statCounters[6] >= 200) {
					return true;
				}
				break;
			case 7:
				if (statCounters[5] <= 900000) {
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
		buf[1] = buf[2] = buf[3] = 0;
	}

	private static void advanceCursor(BitmapSprite sprite, byte[] buf, boolean looping) {
		int animCount = (buf[0] & 0xFF);
		int frameIndex = (buf[1] & 0xFF);
		int tickIndex = (buf[2] & 0xFF);
		tickIndex++;
		int frameCount = sprite.getAnimFrameCount(animCount);
		int tickCount = sprite.getFrameTicks(animCount, frameIndex);
		int cycleFlag = 0;
		// A frame is held for getFrameTicks(animation, frame) ticks. Past the last frame it wraps to 0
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
		if (stateIdStackTop >= 0) {
			updateState(stateIdStack[stateIdStackTop], 2);
		}
		stateIdStackTop = -1;
		pushState(item);
	}

	private static void popState() {
		if (stateIdStackTop >= 0) {
			updateState(stateIdStack[stateIdStackTop], 2);
			stateIdStackTop--;
		}
	}

	/**
	 * stateIdStackTop is the top index, and -1 means the stack is empty. A new state receives event 0
	 * once it is on top.
	 */
	private static void pushState(int item) {
		stateIdStackTop++;
		stateIdStack[stateIdStackTop] = item;
		updateState(item, 0);
	}

	/**
	 * The stack must not be empty: index -1 throws.
	 */
	public static int currentState() {
		return stateIdStack[stateIdStackTop];
	}

	private static int previousState() {
		if (stateIdStackTop < 1) {
			return -1;
		}
		return stateIdStack[stateIdStackTop - 1];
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
					buffer[0] = (byte) (hintsEnabled ? 1 : 0);
					buffer[1] = (byte) (languageIndex);

					buffer[2] = (byte) (isTitle ? 1 : 0);
					buffer[3] = (byte) (SoundManager.isSoundOn() ? 1 : 0);

					buffer[4] = (byte) (vibrationEnabled ? 1 : 0);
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

					int timesPos = 0;
					// Three slots of 8 bytes, time then score, each little-endian: slot 1 starts
					// at buffer index 8, record offset 23.
					for (int slot = 0; slot < 3; slot++) {
						buffer[timesPos++] = (byte) (bestTimes[slot]);
						buffer[timesPos++] = (byte) (bestTimes[slot] >> 8);
						buffer[timesPos++] = (byte) (bestTimes[slot] >> 16);
						buffer[timesPos++] = (byte) (bestTimes[slot] >> 24);

						buffer[timesPos++] = (byte) (bestScores[slot]);
						buffer[timesPos++] = (byte) (bestScores[slot] >> 8);
						buffer[timesPos++] = (byte) (bestScores[slot] >> 16);
						buffer[timesPos++] = (byte) (bestScores[slot] >> 24);

					}
					break;
				case 3:
					offset = 39;
					buffer = new byte[10];

					int statePos = 0;
					buffer[statePos++] = (byte) (bestStage);
					buffer[statePos++] = (byte) (bestStep);
					buffer[statePos++] = (byte) (cursorIndex);
					buffer[statePos++] = (byte) (finishedRound ? 1 : 0);

					buffer[statePos++] = (byte) (unlockedModes);
					buffer[statePos++] = (byte) (unlockedModes >> 8);

					buffer[statePos++] = (byte) (cumulativeScore);
					buffer[statePos++] = (byte) (cumulativeScore >> 8);
					buffer[statePos++] = (byte) (cumulativeScore >> 16);
					buffer[statePos++] = (byte) (cumulativeScore >> 24);

					break;

				case 4: {
					offset = 49;
					buffer = new byte[45];
					byte[] buffer2 = getTrophyStates();
					System.arraycopy(buffer2, 0, buffer, 0, 44);
					buffer[44] = (byte) (difficulty2);
				}
				break;

				case 5:
					offset = 94;
					buffer = new byte[32];

					int mx = 0;
					for (int x = 0; x < statCounters.length; x++) {
						buffer[mx++] = (byte) (statCounters[x]);
						buffer[mx++] = (byte) (statCounters[x] >> 8);
						buffer[mx++] = (byte) (statCounters[x] >> 16);
						buffer[mx++] = (byte) (statCounters[x] >> 24);
					}

					break;
				case 6: {
					offset = 94 + 32;
					buffer = new byte[5];
					buffer[0] = (byte) (firstTimeMessagesShown);
					buffer[1] = (byte) (firstTimeMessagesShown >> 8);
					buffer[2] = (byte) (firstTimeMessagesShown >> 16);
					buffer[3] = (byte) (firstTimeMessagesShown >> 24);

					buffer[4] = (byte) (unlockedPages);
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
			// trophies and difficulty2 (45), 94 counters (32), 126 firstTimeMessagesShown and unlockedPages
			// (5), which ends at 131.
			System.arraycopy(buffer, 0, bufferCopy, offset, buffer.length);
			store.addRecord(bufferCopy, 0, bufferCopy.length);
			store.closeRecordStore();
		} catch (Exception e) {
			logException(e);
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closeError) {
			}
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
					hintsEnabled = (buffer[0] == 1);
					languageIndex = buffer[1];
					isTitle = (buffer[2] == 1);

					SoundManager.setSoundOn((buffer[3] == 1));
					vibrationEnabled = (buffer[4] == 1);
					break;
				case 1: {
					int pos = 5;
					byte nameLength;
					// A zero length yields the empty name rather than a zero-length char array.
					if ((nameLength = buffer[pos]) == 0) {
						playerName = "";
						return true;
					}
					char[] nameChars = new char[nameLength];
					for (int charIndex = 0; charIndex < nameLength; charIndex++) {
						// Each byte is cast straight to a char, so only single-byte names read
						// back unchanged.
						nameChars[charIndex] = (char) buffer[pos + charIndex + 1];
					}
					playerName = String.valueOf(nameChars);
					break;
				}
				case 2: {
					int pos = 5 + 10;
					for (int slot = 0; slot < 3; slot++) {
						bestTimes[slot] = (buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8) | ((buffer[pos + 2] & 0xFF) << 16) | ((buffer[pos + 3] & 0xFF) << 24);
						pos += 4;
						bestScores[slot] = (buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8) | ((buffer[pos + 2] & 0xFF) << 16) | ((buffer[pos + 3] & 0xFF) << 24);
						pos += 4;

					}
				}
				break;
				case 3: {
					int pos = 39;
					// These two are read signed, while cursorIndex and finishedRound are masked to
					// 0..255.
					bestStage = buffer[pos];
					pos++;
					bestStep = buffer[pos];
					pos++;
					cursorIndex = buffer[pos] & 0xFF;
					pos++;
					finishedRound = (buffer[pos] & 0xFF) != 0;
					pos++;
					unlockedModes = (short) ((buffer[pos] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8);
					pos += 2;
					cumulativeScore = (buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8) | ((buffer[pos + 2] & 0xFF) << 16) | ((buffer[pos + 3] & 0xFF) << 24);
					pos += 4;

				}
				break;
				case 4: {
					int pos = 49;
					// The 44 trophy bytes start at 49, so difficulty2 is read from offset 93.
					setTrophyStates(buffer, pos);
					pos += 44;
					difficulty2 = (buffer[pos] & 0xFF);
				}
				break;
				case 5: {
					int pos = 94;
					for (int mx = 0; mx < statCounters.length; mx++) {
						statCounters[mx] = (buffer[pos + mx * 4 + 0] & 0xFF) | ((buffer[pos + mx * 4 + 1] & 0xFF) << 8) | ((buffer[pos + mx * 4 + 2] & 0xFF) << 16) | ((buffer[pos + mx * 4 + 3] & 0xFF) << 24);
					}

				}
				break;
				case 6: {
					int pos = 94 + 32;
					firstTimeMessagesShown = (buffer[pos + 0] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8) | ((buffer[pos + 2] & 0xFF) << 16) | ((buffer[pos + 3] & 0xFF) << 24);
					pos += 4;

					unlockedPages = (buffer[pos] & 0xFF);
					pos++;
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
		readPage(page);
		byte[] buffer = new byte[5000];
		int bufferIndex = 0;
		Vector vector = new Vector();
		for (int i = 0; i < pageSize; i++) {
			int b = resourceBuffer[i] & 0xFF;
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
		stringBlocks[block]
				= new String[vector.size()];
		vector.copyInto(stringBlocks[block]);
	}

	private static void clearStrings(int block) {
		stringBlocks[block] = null;
		collectGarbage();
	}

	// The high 16 bits select the string block, the low 16 bits the line in it.
	private static String getString(int index) {
		return stringBlocks[index >> 16][index & '\uFFFF'];
	}

	private static void selectFont(int index) {
		currentFont = fonts[index];
		// Selecting a font resets its extra line spacing to 1 and its frame to 0.
		currentFont.lineGap = 1;
		setFontPalette(0);
	}

	private static void setFontPalette(int align) {
		currentFont.setPalette(align);
	}

	private static void drawStringById(Graphics g, int index, int x, int y, int anchor) {
		drawText(g, getString(index), x, y, anchor);
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text == null || text.equals("")) {
			return;
		}
		BitmapSprite font = currentFont;

		// On any canvas not 640 pixels wide, font 0 with frame 0 is used instead of the selected
		// font.
		if (((Displayable) displayCanvas).getWidth() != 640) {
			font = fonts[0];
			font.setPalette(0);
		}

		if (font != null) {
			font.drawString(g, text, x, y, anchor);
		}
	}

	private static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int start, int count) {
		for (int i = start; i < start + count && i < lines.length; i++) {
			drawText(g, lines[i], x, y, anchor);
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
		return currentFont.lineGap;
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
					start = wrap > start ? wrap : i + 1;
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



	public static int settingValue;

	public static int globalIndex;

	public static int globalCount;



























	public static String hintText;













	public static int[][] trophyTable;

	public static int[] textIds;




	public static int[] sineTable;

	/**
	 * Splits the text into lines no wider than wrapWidth, then draws them at (x, y) with the anchor.
	 */
	private static void drawWrappedText(final Graphics g, final String text, final int x, final int y, final int wrapWidth, final int anchor) {
		drawAnchoredLines(g, wrapText(text, wrapWidth), x, y, anchor);
	}

	private static void drawAnchoredLines(final Graphics g, final String[] array, final int x, final int y, final int anchor) {
		for (int n = 0; n < array.length; ++n) {
			int firstY = y;
			// 0x2 and 0x20 match the Graphics VCENTER and BOTTOM anchors. With 3 lines, a line
			// height of 20 and y = 100, VCENTER puts the lines at 80, 100 and 120, and BOTTOM puts
			// them at 60, 80 and 100.
			if ((anchor & 0x2) != 0x0) {
				final int blockTop = y - (array.length * getLineHeight() >> 1);
				final int halfLine = getLineHeight() >> 1;
				firstY = blockTop + halfLine;
			}
			else if ((anchor & 0x20) != 0x0) {
				firstY = y - (array.length - 1) * getLineHeight();
			}
			drawText(g, array[n], x, firstY + n * getLineHeight(), anchor);
		}
	}

	/**
	 * Replaces only the first match; if target is not found, source comes back as it is.
	 */
	private static String replaceFirst(final String source, final String target, final String replacement) {
		String result = source;
		int indexOf;
		if ((indexOf = source.indexOf(target)) != -1) {
			result = new StringBuffer().append(source.substring(0, indexOf)).append(replacement)
					.append(source.substring(indexOf + target.length(), source.length())).toString();
		}
		return result;
	}

	/**
	 * Other code reads each entry as [0] group, [1] slot in spriteIds (its text ids, string block
	 * 4), [2] kind (0, 1 or 2) and [3] earned state. getTrophyStates and setTrophyStates store
	 * this table in its order, so adding or moving an entry shifts the saved bytes.
	 */
	private static void initTrophies() {
		trophyTable = new int[44][];
		GameData.trophyTable[0] = newTrophy(10, 0, 0);
		GameData.trophyTable[1] = newTrophy(8, 0, 0);
		GameData.trophyTable[2] = newTrophy(9, 0, 0);
		GameData.trophyTable[3] = newTrophy(0, 1, 0);
		GameData.trophyTable[4] = newTrophy(34, 2, 0);
		GameData.trophyTable[5] = newTrophy(21, 0, 1);
		GameData.trophyTable[6] = newTrophy(11, 0, 1);
		GameData.trophyTable[7] = newTrophy(25, 0, 1);
		GameData.trophyTable[8] = newTrophy(1, 1, 1);
		GameData.trophyTable[9] = newTrophy(32, 2, 1);
		GameData.trophyTable[10] = newTrophy(30, 0, 2);
		GameData.trophyTable[11] = newTrophy(13, 0, 2);
		GameData.trophyTable[12] = newTrophy(26, 0, 2);
		GameData.trophyTable[13] = newTrophy(2, 1, 2);
		GameData.trophyTable[14] = newTrophy(35, 2, 2);
		GameData.trophyTable[15] = newTrophy(16, 0, 3);
		GameData.trophyTable[16] = newTrophy(31, 0, 3);
		GameData.trophyTable[17] = newTrophy(17, 0, 3);
		GameData.trophyTable[18] = newTrophy(4, 1, 3);
		GameData.trophyTable[19] = newTrophy(36, 2, 3);
		GameData.trophyTable[20] = newTrophy(12, 0, 4);
		GameData.trophyTable[21] = newTrophy(14, 0, 4);
		GameData.trophyTable[22] = newTrophy(27, 0, 4);
		GameData.trophyTable[23] = newTrophy(3, 1, 4);
		GameData.trophyTable[24] = newTrophy(33, 2, 4);
		GameData.trophyTable[25] = newTrophy(22, 0, 5);
		GameData.trophyTable[26] = newTrophy(15, 0, 5);
		GameData.trophyTable[27] = newTrophy(19, 0, 5);
		GameData.trophyTable[28] = newTrophy(5, 1, 5);
		GameData.trophyTable[29] = newTrophy(37, 2, 5);
		GameData.trophyTable[30] = newTrophy(24, 0, 6);
		GameData.trophyTable[31] = newTrophy(20, 0, 6);
		GameData.trophyTable[32] = newTrophy(28, 0, 6);
		GameData.trophyTable[33] = newTrophy(6, 1, 6);
		GameData.trophyTable[34] = newTrophy(38, 2, 6);
		GameData.trophyTable[35] = newTrophy(23, 0, 7);
		GameData.trophyTable[36] = newTrophy(29, 0, 7);
		GameData.trophyTable[37] = newTrophy(18, 0, 7);
		GameData.trophyTable[38] = newTrophy(7, 1, 7);
		GameData.trophyTable[39] = newTrophy(39, 2, 7);
		GameData.trophyTable[40] = newTrophy(40, 3, -1);
		GameData.trophyTable[41] = newTrophy(41, 4, -1);
		GameData.trophyTable[42] = newTrophy(42, 5, -1);
		GameData.trophyTable[43] = newTrophy(43, 6, -1);
		if (44 != GameData.trophyTable.length) {
			fail(new StringBuffer().append("incorrect Thropies[] size. Please fix to: ").append(44).toString());
		}
	}

	/**
	 * When earnedOnly is true, only entries with a nonzero state are counted.
	 */
	private static int countTrophies(final int group, final boolean earnedOnly) {
		int count = 0;
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			final int[] array = GameData.trophyTable[i];
			if (array[0] == group && (!earnedOnly || array[3] != 0)) {
				++count;
			}
		}
		return count;
	}

	private static int countPendingTrophies() {
		int n = 0;
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			final int[] array = GameData.trophyTable[i];
			if (array[2] == 2 && array[3] == 0) {
				++n;
			}
		}
		return n;
	}

	/**
	 * index counts every entry of the group, whatever its kind. If the index-th match is not kind
	 * 0, the result is null and no later entry is tried.
	 */
	private static int[] findTrophy(final int group, final int index) {
		int seen = 0;
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			final int[] array = GameData.trophyTable[i];
			if (array[0] == group) {
				if (array[2] == 0 && seen == index) {
					return array;
				}
				++seen;
			}
		}
		return null;
	}

	private static int[] findSecondaryTrophy(final int n) {
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			final int[] array = GameData.trophyTable[i];
			if (array[0] == n && array[2] == 1) {
				return array;
			}
		}
		return null;
	}

	private static int[] findTrophyByKind(final int n) {
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			final int[] array = GameData.trophyTable[i];
			if (array[2] == n) {
				return array;
			}
		}
		return null;
	}

	private static int[] findTertiaryTrophy(final int n) {
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			final int[] array = GameData.trophyTable[i];
			if (array[0] == n && array[2] == 2) {
				return array;
			}
		}
		return null;
	}

	/**
	 * An earned entry shows its own text. An unearned entry of kind 2 or higher shows the string
	 * just before it in spriteIds. Any other entry shows string 77.
	 */
	private static String getTrophyText(final int[] array) {
		if (array[3] > 0) {
			return getString(GameData.spriteIds[array[1]]);
		}
		if (array[2] >= 2) {
			return getString(GameData.spriteIds[array[1]] - 1);
		}
		return getString(77);
	}

	/**
	 * One byte per entry, so a state outside -128..127 does not survive the round trip.
	 */
	private static byte[] getTrophyStates() {
		final byte[] array = new byte[GameData.trophyTable.length];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (byte)GameData.trophyTable[i][3];
		}
		return array;
	}

	/**
	 * Reads trophyTable.length bytes starting at offset n, so array needs at least n + 44 bytes.
	 */
	private static void setTrophyStates(final byte[] array, int n) {
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			GameData.trophyTable[i][3] = array[n++];
		}
	}

	private static void clearTrophyStates() {
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			GameData.trophyTable[i][3] = 0;
		}
	}

	/**
	 * Matches by reference, not by contents.
	 */
	private static int indexOfTrophy(final int[] array) {
		for (int i = 0; i < GameData.trophyTable.length; ++i) {
			if (GameData.trophyTable[i] == array) {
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
		final int savedHeight = GameData.clipStack[--GameData.clipStackTop];
		final int savedWidth = GameData.clipStack[--GameData.clipStackTop];
		final int savedY = GameData.clipStack[--GameData.clipStackTop];
		final int savedX = GameData.clipStack[--GameData.clipStackTop];
		// A null graphics just drops the top frame.
		if (graphics != null) {
			graphics.setClip(savedX, savedY, savedWidth, savedHeight);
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

	// Sine lookup in 5-degree steps; the table covers one quadrant. sinTable holds the cosines of
	// 0..90 degrees, so the lookup below gives cos(angle), and the angle is taken 90 degrees back:
	// sin(n) = cos(n - 90).
	private static int sin(final int n) {
		int angle;
		// The angle is folded into 0..359 first, so negative angles work.
		if ((angle = (n - 90) % 360) < 0) {
			angle += 360;
		}
		if (angle < 90) {
			// Angles 90 and 270 read index 18, so the table needs at least 19 entries.
			return GameData.sinTable[angle / 5];
		}
		if (angle < 180) {
			return -GameData.sinTable[(180 - angle) / 5];
		}
		if (angle < 270) {
			return -GameData.sinTable[(angle - 180) / 5];
		}
		if (angle < 360) {
			return GameData.sinTable[(360 - angle) / 5];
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

	/**
	 * Called when the application is interrupted (pauseApp, hideNotify, or the display leaving
	 * 640 width). The sound pauses, and pendingResume makes updateState restore the screen, keys
	 * and menus once the canvas shows again.
	 */
	public static void pauseApplication() {
		GameData.paused = true;
		SoundManager.pause();
		// run() calls this on every loop while the portrait notice (state 30) is up. The resume
		// was asked for when the notice went up; asking again would make updateState answer it on
		// every frame, so the notice would never be drawn.
		if (GameData.stateIdStackTop < 0 || GameData.stateIdStack[GameData.stateIdStackTop] != 30) {
			pendingResume = true;
		}
	}

	public static void resumeApplication() {
		SoundManager.resume();
	}

	public GameData() {
		// Registers this canvas before switching to full-screen mode.
		setCanvas(this);
		setFullScreenMode(true);
	}

	public final synchronized void hideNotify() {
		GameData.isTransitioning = true;
		GameData.hidden = true;
		pauseApplication();
	}

	public final synchronized void showNotify() {
		GameData.isTransitioning = false;
		// Play resumes here only in state 4; other states stay paused.
		if (currentState() == 4) {
			resumeApplication();
		}
	}

	public final synchronized void paint(final Graphics screenGraphics) {
		// Calls setLights every 69 frames.
		if (GameData.frameTick % 69 == 0) {
			DeviceControl.setLights(0, 100);
		}
		++GameData.frameTick;
		// A frame is drawn only when the width and the 30 marker in stateIdStack agree: either the
		// width is 640 and the marker is unset, or the width is not 640 and the marker is set. Any
		// other mix clears the screen and skips the frame.
		if ((GameData.frameCounter = ((Displayable)GameData.displayCanvas).getWidth()) != 640) {
			if (GameData.stateIdStack[GameData.stateIdStackTop] != 30) {
				clearAll();
				return;
			}
		}
		else if (GameData.stateIdStack[GameData.stateIdStackTop] == 30) {
			clearAll();
			return;
		}
		GameData.currentTime = System.currentTimeMillis();
		GameData.frameDelta = GameData.currentTime - GameData.startTime;
		GameData.startTime = GameData.currentTime;
		GameData.elapsedTime += GameData.frameDelta;
		GameData.screenGraphics = screenGraphics;
		TouchInput.updateInput();
		// keysPressed holds keys pressed since the last frame and is merged into the held set before
		// the state handler runs. Releases in keysReleased are removed only afterwards, so a press and
		// release between two frames is still seen once.
		GameData.keysHeld |= GameData.keysPressed;
		GameData.deadline = System.currentTimeMillis();
		// drawContinuePrompt sets it again while the frame draws a "press a key" prompt.
		GameData.panelOpen = false;
		updateState(currentState(), 1);
		++GameData.bonus;
		if (GameData.showFps) {
			GameData.screenGraphics.setColor(0);
			GameData.screenGraphics.fillRect(594, 8, 36, 24);
			GameData.screenGraphics.setColor(16777215);
			GameData.screenGraphics.drawRect(594, 8, 36, 24);
			GameData.screenGraphics.setColor(65280);
			GameData.screenGraphics.drawString("" + GameData.boardCount, 598, 12, 0);
		}
		GameData.keysHeld &= ~GameData.keysReleased;
		GameData.keysPressed = 0;
		GameData.keysReleased = 0;
		++GameData.keyIdleCount;
		// The != 4 test adds nothing. lastKey is cleared once more than 4 frames pass without a
		// key press.
		if (GameData.keyIdleCount != 4 && GameData.keyIdleCount > 4) {
			GameData.lastKey = 0;
		}
		if (((Displayable)GameData.displayCanvas).getWidth() != 640 && GameData.stateIdStack[GameData.stateIdStackTop] == 30) {
			markClearNeeded();
		}
	}

	public final synchronized void keyPressed(final int n) {
		final int keyToBit = keyToBit(n);
		// With toggling enabled, pressing the same key twice sets lastKey back to 0.
		GameData.lastKey = ((GameData.lastKey == keyToBit && isKeyIdle()) ? 0 : keyToBit);
		GameData.keyIdleCount = 0;
		GameData.keysPressed |= keyToBit;
	}

	public final synchronized void keyReleased(final int n) {
		GameData.keysReleased |= keyToBit(n);
	}

	public final synchronized void keyRepeated(final int n) {
	}

	public final synchronized void pointerPressed(final int x, final int y) {
		onPointerPressed(x, y);
	}

	public final synchronized void pointerReleased(final int x, final int y) {
		onPointerReleased(x, y);
	}

	public final void run() {
		// The loop runs only while failed is true; when it ends, the MIDlet is destroyed.
		while (GameData.failed) {
			final long currentTimeMillis = System.currentTimeMillis();
			if ((GameData.frameCounter = ((Displayable)GameData.displayCanvas).getWidth()) != 640) {
				GameData.hidden = true;
				pauseApplication();
				// On a width change, the current stateIdStack value is kept in stateBeforePortrait and
				// replaced by 30. stateBeforePortrait = -1 means nothing is kept.
				if (GameData.stateIdStack[GameData.stateIdStackTop] != 30) {
					GameData.stateBeforePortrait = GameData.stateIdStack[GameData.stateIdStackTop];
					GameData.stateIdStack[GameData.stateIdStackTop] = 30;
					clearAll();
				}
			}
			else if (GameData.stateBeforePortrait != -1) {
				// The top is still 30 here; the state being restored is the one kept in stateBeforePortrait.
				if (GameData.stateBeforePortrait == 4) {
					resumeApplication();
				}
				// The saved value is restored once the width is back to 640.
				GameData.stateIdStack[GameData.stateIdStackTop] = GameData.stateBeforePortrait;
				GameData.stateBeforePortrait = -1;
				clearAll();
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
    public static int elapsedMs;
    public static int frameTick = 1;
    public static byte[][] byteGrid;
    public static int bestTime;
    public static int introElapsed;
    public static int celebrationIndex;
    public static int introStep;
    public static int[] introTrophy;
    public static byte[] bubbleAnimState;
    public static boolean nukeFlashShown;
    public static int boltTargetY;
    public static int bubbleX;
    public static int bubbleY;
    public static boolean choiceDone;
    public static int swirlFrame;
    public static int largeMaskSpeed;
    public static int largeMaskShiftX;
    public static int questionTimer;
    public static int[] bossPattern2;

    private static void startStageIntro() {
        loadBackgroundSprites();
        loadFont1();
        setDifficulty();
        // The negative start gives 15 ticks with only the background before the text and slide
        // begin.
        introTimer = -15;
        introStep = 0;
        introTrophy = null;
        // introTrophy stays null when the stage currentStage missed its trophy, and updateStageIntro then
        // skips the slide.
        if (checkStat(currentStage)) {
            introTrophy = findTertiaryTrophy(currentStage);
            loadBarFill(introTrophy[1], 1);
            earnTrophy(introTrophy);
            saveRecord(4);
        }
    }

    // Last set-up step of the stage intro. The steps before it load everything the intro draws
    // (backgroundSprites, font 1 and, with a trophy, barFill), so nothing is left to do here.
    private static void setDifficulty() {
    }

    private static void updateStageIntro() {
        if (introTimer >= 0) {
            if (introStep == 0) {
                if (introTrophy != null) {
                    startTransitionPattern(introTrophy[1], 0, 4);
                    ++introStep;
                } else {
                    // Without a slide table this jumps to the last step, so one pass sets the
                    // final position and the timer resumes.
                    introStep = 15;
                }
            }
        }

        // introTimer does not advance while the slide runs, so the 30-tick wait for input starts
        // only after the slide ends. While isTransitioning holds, the camera stays at the start
        // and neither counter moves.
        if (introTimer >= 0 && introStep <= 15) {
            if (!isTransitioning()) {
                // Slides over 15 steps from (338,145) to (180,175); step 15 gives 338 - 158 = 180.
                cameraX = 338 + introStep * (60 - 218) / 15;
                cameraY = 145 + introStep * (175 - 145) / 15;
                ++introStep;
            } else {
                cameraX = 338;
                cameraY = 145;
            }
        } else {
            ++introTimer;
        }

        // Returns before drawing because backgroundSprites has just been cleared and drawIntro
        // draws it unconditionally.
        if (introTimer >= 30 && GameData.isKeyPressed(132096)) {
            resetStack(13);
            backgroundSprites = null;
            introTrophy = null;
            barFill = null;
            return;
        }

        drawIntro(screenGraphics);
    }

    private static void drawIntro(Graphics g) {
        fillScreen(g, 0);
        backgroundSprites.drawCell(g, 0, 320, 180, 0);
        if (introTimer >= 0) {
            selectFont(1);
            setFontPalette(0);
            String text = getString(131096 + currentStage);
            text = replaceFirst(text, "%1", playerName);
            drawWrappedText(g, text, 320, 70, 632, 17);
            drawText(g, getString(36) + ": " + roundScore, 5, 210, 20);
            if (introTrophy != null) {
                if (isTransitioning()) {
                    updateTransition(g);
                } else {
                    barFill.drawCell(g, 0, cameraX, cameraY + 80, 0);
                    if (introStep >= 15) {
                        text = getString(139);
                        text = replaceFirst(text, "%1", playerName);
                        // The hint wraps into the space right of the bar, stopping 38 pixels short
                        // of the 640-wide screen edge.
                        drawWrappedText(g, text, cameraX + 30, cameraY + 80, 640 - cameraX - 38, 6);
                    }
                }
            }

            if (introTimer >= 30) {
                drawContinuePrompt(false);
            }
        }
    }

    private static void initBubbleAnim() {
        // Four bytes shared by resetCursor, advanceCursor and drawCursor; index 3 is tested in
        // updateTransition and applyTarget.
        bubbleAnimState = new byte[4];
    }

    private static void updateTransition() {
        if (nukeTimer > 0) {
            --nukeTimer;
            // cells is laid out 10 to a row.
            byte[] cell = cells[cursorCol + cursorRow * 10];
            // The cut to 15 ticks happens after the decrement, so a skip that comes early also
            // skips the tick-70 event below.
            if (roundResult != 0 && nukeTimer > 15) {
                nukeTimer = 15;
            }

            // Runs once, five ticks after startNukeCountdown sets 75.
            if (nukeTimer == 70) {
                bubbleX = 338;
                bubbleY = 190;
                setBoltTarget(bubbleX, bubbleY);
                resetBulletTimer();
                bonusCount = 3;
            }

            if (continuousNuke) {
                if (nukeTimer <= 70 && cell[3] == 1 && cell[19] == 0) {
                    updateUnit(cell, true, true, true);
                    markClearNeeded();
                }
            } else if (nukeTimer == 75) {
                boltTargetX = cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX + 10;
                boltTargetY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
            }
        }

        if (boltTicks > 0) {
            --boltTicks;
        }

        // bubbleAnimState[3] turning nonzero latches nukeFlashShown, which turns on the rays in
        // drawNuke until startNukeCountdown clears it.
        if (nukeTimer < 70 && nukeTimer != 0) {
            advanceCursor(bubbleSprites, bubbleAnimState, false);
            if (bubbleAnimState[3] != 0) {
                nukeFlashShown = true;
            }
        }
    }

    private static void applyTarget() {
        if (bubbleAnimState[3] != 0) {
            setBoltTarget(selectionCenterX, selectionCenterY);
        }
    }

    private static void setBoltTarget(int targetX, int targetY) {
        boltTargetX = targetX;
        boltTargetY = targetY;
        // Restarts the 5-tick bolt that drawNuke draws to this point.
        boltTicks = 5;
        markClearNeeded();
    }

    private static void drawNuke(Graphics g) {
        if (nukeTimer > 0) {
            byte[] cell = cells[cursorCol + cursorRow * 10];
            // Same position formula as in updateTransition: 20-pixel cells, a fine offset in 1/256
            // of a cell (cell byte plus per-row or per-column shift), then the board offset and 10
            // to reach the cell centre. Column 3 with a fine offset of 128 gives 80 + offsetX.
            int cellX = cell[0] * 20 + ((cell[6] + rowShift[cell[1]]) * 20 >> 8) + offsetX + 10;
            int cellY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
            if (continuousNuke) {
                // The drawn part runs from progress percent to the target, so the bolt grows back
                // from the cell toward the source as the timer falls. At 60 ticks left only the
                // last fifth shows.
                int progress = nukeTimer * 100 / 75;
                drawLightningBolt(g, 370, 124, cellX, cellY, progress, 0, (100 - progress) * 900 / 100, true);
            } else {
                if (boltTicks > 0 && !isTransitioning()) {
                    // With boltTicks 5 the whole bolt shows; each step down removes a fifth from
                    // the source end.
                    drawLightningBolt(g, 370, 124, boltTargetX, boltTargetY, 100 - boltTicks * 100 / 5, 0, 100, true);
                }

                if (nukeFlashShown) {
                    drawFlash(g);
                }
            }
        }

        // The cursor sprite shows only between ticks 69 and 1, the same window in which
        // updateTransition advances it.
        if (nukeTimer < 70 && nukeTimer != 0) {
            bubbleX = 338;
            bubbleY = 190;
            drawCursor(g, bubbleSprites, bubbleAnimState, bubbleX, bubbleY, 0);
        }
    }

    private static void drawFlash(Graphics g) {
        drawRays(g, 0);
        drawRays(g, 50);
    }

    // Runs four bolt segments around the frame, their lit part cycling with the timer.
    private static void drawRays(Graphics g, int startPercent) {
        int loopTime = 75 - nukeTimer;
        // offset is a position in a 16-tick loop; startPercent 50 adds 8 ticks, putting the second
        // call half a loop ahead.
        int offset = (loopTime + (16 * startPercent) / 100) % 16;
        // Each edge takes 4 ticks, a quarter of the loop, and gets a lit window 30 percent wide
        // around the position. At offset 6, edge 1 gets 135..165 and is not drawn, while edge 2
        // gets 35..65.
        int r1start = offset * 100 / 4;
        int r2start = (offset - 4) * 100 / 4;
        int r3start = (offset - 8) * 100 / 4;
        int r4start = (offset - 12) * 100 / 4;
        r1start = r1start - 15;
        int r1end = r1start + 30;
        r2start = r2start - 15;
        int r2end = r2start + 30;
        r3start = r3start - 15;
        int r3end = r3start + 30;
        r4start = r4start - 15;
        int r4end = r4start + 30;

        if (r1end > 400) {
            r1start = 0;
            r1end = r1end - 400;
        } else if (r1start < 0) {
            r4start = r4start + 400;
            r4end = 100;
        }

        // Brightness falls from 100 at the start of the 75-tick timer toward 0 at its end.
        int bright = nukeTimer * 100 / 75;
        drawLightningBolt(g, 254, 56, 254, 324, bright, r1start, r1end, false);
        drawLightningBolt(g, 254, 324, 422, 324, bright, r2start, r2end, false);
        drawLightningBolt(g, 422, 324, 422, 56, bright, r3start, r3end, false);
        drawLightningBolt(g, 422, 56, 254, 56, bright, r4start, r4end, false);
    }

    private static void startNukeCountdown() {
        // Starts the 75-tick transition that updateTransition counts down.
        nukeTimer = 75;
        resetCursor(bubbleAnimState, 0);
        nukeFlashShown = false;
    }

    // Draws a jagged bolt between two points; only the part between startPercent and endPercent is drawn.
    private static void drawLightningBolt(Graphics g, int x1, int y1, int x2, int y2,
                                          int intensity, int startPercent, int endPercent, boolean full) {
        // Nothing is drawn when the whole window lies before the start or past the end.
        if (!((startPercent <= 0 && endPercent <= 0) || (startPercent >= 100 && endPercent >= 100))) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            boolean steep = Math.abs(dy) > Math.abs(dx);
            int length = steep ? dy : dx;
            // About one segment per 6 pixels along the longer axis; a 168-pixel edge gives 29. The
            // +1 keeps the divisor nonzero for a zero-length bolt.
            int segments = Math.abs(length / 6) + 1;
            int midpoint = segments >> 1;

            int px = dx / segments;
            int py = dy / segments;

            int prevX = x1;
            int prevY = y1;
            int offset = 0;

            // Percent limits become segment indices; with 30 segments and startPercent 50, drawing
            // begins at segment 16. Earlier segments are still walked so the wobble and
            // prevX/prevY stay continuous.
            int drawStart = 1 + (startPercent * segments) / 100;
            int drawEnd = 1 + (endPercent * segments) / 100;

            int[] palette = new int[]{16777215, 10747647, 113407, 1602011};
            int primaryColor = palette[full ? GameData.randomRange(0, palette.length) : nukeTimer % palette.length];
            int secondaryColor = palette[full ? GameData.randomRange(0, palette.length) : (nukeTimer + 2) % palette.length];

            // jitter runs from 20 to 100 as intensity goes from 0 to 100; the wobble can reach
            // twice that, in percent of a step.
            int jitter = 20 + Math.min((intensity * 80) / 100, 80);
            int maxWobble = jitter * 2;

            for (int i = 1; i <= segments && i <= drawEnd; i++) {
                // At half intensity or below, the side strands show on alternate ticks only, so a
                // fading bolt flickers.
                boolean drawSecond = !(intensity <= 50) || (nukeTimer % 2 == 0);
                int currX = x1 + (dx * i) / segments;
                int currY = y1 + (dy * i) / segments;

                if (i != segments) {
                    int rawOffset = GameData.randomRange(-maxWobble, maxWobble);
                    // The carried offset is weighted by closeness to the middle segment, so the
                    // bolt can drift furthest mid-span and is pulled back near both ends. This
                    // division is reached only when segments is at least 2, so midpoint is at
                    // least 1.
                    offset = rawOffset + (offset * (midpoint - Math.abs(i - midpoint)) / midpoint);

                    // (py, -px) is the step vector turned a quarter turn, so the offset, in
                    // percent of one step, pushes the point sideways off the bolt's line.
                    currX += (py * offset) / 100;
                    currY += (px * -offset) / 100;

                    boolean spike = GameData.randomRange(0, 2) == 0;
                    if (spike) {
                        int spikeDist = GameData.randomRange(50, 150);
                        if (rawOffset < 0) {
                            spikeDist = -spikeDist;
                        }
                        int norm = GameData.randomRange(-150, 150);

                        int spikeX = currX + ((py * spikeDist) / 100) - ((px * norm) / 100);
                        int spikeY = currY + ((px * -spikeDist) / 100) - ((py * norm) / 100);

                        if (i >= drawStart) {
                            g.setColor(drawSecond ? secondaryColor : primaryColor);
                            g.drawLine(currX, currY, spikeX, spikeY);
                        }
                    }
                }

                if (i >= drawStart) {
                    g.setColor(primaryColor);
                    g.drawLine(prevX, prevY, currX, currY);
                    if (drawSecond) {
                        g.setColor(secondaryColor);
                        // The side strands sit one pixel off across the line: left and right for
                        // steep bolts, above and below for shallow ones.
                        if (steep) {
                            g.drawLine(prevX - 1, prevY, currX - 1, currY);
                            g.drawLine(prevX + 1, prevY, currX + 1, currY);

                        } else {
                            g.drawLine(prevX, prevY - 1, currX, currY - 1);
                            g.drawLine(prevX, prevY + 1, currX, currY + 1);

                        }
                    }

                    // Full bolts end in eight random branches converging on the endpoint.
                    if (i == segments && full) {
                        for (int j = 0; j < 8; j++) {
                            int deltaOffset = GameData.randomRange(-maxWobble, maxWobble) * 2;
                            int br = GameData.randomRange(20, 400);
                            int brX = x2 + ((py * deltaOffset) / 100) - ((px * br) / 100);
                            int brY = y2 + ((px * -deltaOffset) / 100) - ((py * br) / 100);
                            g.drawLine(brX, brY, x2, y2);
                        }
                    }
                }

                // Advanced even for undrawn segments, so the first drawn piece starts where the
                // path actually is.
                prevX = currX;
                prevY = currY;
            }
        }
    }

    private static String buildChoiceLabel(boolean simpleMode) {
        String labelText;
        String timePlaceholder;
        boolean timeFlag;

        // -1 means nothing is picked yet. With a first selection the label comes from 116 or 117
        // and the time goes into %2. Otherwise the string also depends on whether the count
        // objectiveCount is above 1, and it takes the count, the colour objectiveColor's name, objectiveMinSize and the
        // time objectiveTime as %1 to %4.
        if (questionColor != -1) {
            labelText = replaceFirst(getString(simpleMode ? 116 : 117), "%1", questionColor == -1 ? "?" : getString(colorNamePluralIds[colorOrder[questionColor]]));
            timePlaceholder = "%2";
            timeFlag = false;
        } else {
            labelText = replaceFirst(getString(simpleMode ? (objectiveCount > 1 ? 119 : 118) : (objectiveCount > 1 ? 121 : 120)), "%1", Integer.toString(objectiveCount));
            if (objectiveColor == -1) {
                // With no combo key the placeholder is removed together with its trailing space,
                // so no double space is left.
                labelText = replaceFirst(labelText, "%2 ", "");
            } else {
                // Counts above 1 take the colour name from colorNamePluralIds, and a single one from
                // colorNameIds.
                if (objectiveCount > 1) {
                    labelText = replaceFirst(labelText, "%2", objectiveColor == -1 ? "?" : getString(colorNamePluralIds[colorOrder[objectiveColor]]));
                } else {
                    labelText = replaceFirst(labelText, "%2", objectiveColor == -1 ? "?" : getString(colorNameIds[colorOrder[objectiveColor]]));
                }
            }

            labelText = replaceFirst(labelText, "%3", Integer.toString(objectiveMinSize));
            timePlaceholder = "%4";
            timeFlag = simpleMode;
        }

        return replaceFirst(labelText, timePlaceholder, formatTime(objectiveTime, true, true, timeFlag));
    }

    private static void handleChoice(int selectedBit) {
        // Acts only when objectiveTime is 0, blinkState is positive and a first selection exists; a
        // different bit cancels and the same bit completes.
        if (objectiveTime == 0 && blinkState > 0 && questionColor != -1 && selectedBit != questionColor) {
            cancelChoice();
            return;
        }

        if (objectiveTime == 0 && blinkState > 0 && questionColor != -1 && selectedBit == questionColor) {
            choiceDone = true;
        }
    }

    private static void beginChoice() {
        blinkState = 0;
        // objectiveNumber is 1-based; cancelChoice clears the same entry.
        goalsReached[objectiveNumber - 1] = true;
        choiceActive = true;
        if (levelTrophy != null && levelTrophy[2] == 0) {
            startTransitionPattern(levelTrophy[1], -1, bonusLevel);
        } else {
            // No kind-0 trophy for this objective: the same transition without a centre sprite.
            startTransitionPattern(-1, -1, bonusLevel);
        }

        questionTimer = 0;
        generateQuestion();
        choiceDone = false;
    }

    // Opens the question beginChoice starts: one of the colours in play to pick, 10 seconds (15
    // ticks each, as formatTime counts) to pick it, and no amount left to clear, so handleChoice
    // takes the next pick.
    private static void generateQuestion() {
        questionColor = (byte) GameData.randomRange(0, colorLimit);
        blinkState = 150;
        objectiveTime = 0;
    }

    private static void cancelChoice() {
        blinkState = 0;
        goalsReached[objectiveNumber - 1] = false;
        choiceActive = false;
        pendingAction = true;
        startShake();
        choiceDone = false;
    }

    private static void resetChoiceState() {
        objectiveColor = 0;
        objectiveMinSize = 0;
        // -1 marks objectiveCount and questionColor as unset, which buildChoiceLabel tests.
        objectiveCount = -1;
        questionColor = -1;
        objectiveTime = 0;
        blinkState = 0;
        choiceActive = false;
    }

    // Fills an elliptic gradient blob; the longer axis decides the scan direction.
    private static void drawGradientDisk(Graphics g, int cx, int cy, int w, int h, int innerColor, int outerColor, int maxRadius, int minRadius) {
        // Nothing is drawn unless maxRadius is positive, and minRadius must then be nonzero
        // because it divides.
        if (maxRadius > 0) {
            boolean horizontal = w > h;
            int maxRadiusSq = maxRadius * maxRadius;
            int minRadiusSq = minRadius * minRadius;

            // After the swap w is the longer side, so one loop serves both orientations.
            if (!horizontal) {
                int swap = w;
                w = h;
                h = swap;
            }

            // Sizes scale by maxRadius² / minRadius²: max 5, min 10 and w 40 give a half-width of
            // 10.
            int scaledRadiusX = maxRadiusSq * w / minRadiusSq;
            int scaledRadiusY = maxRadiusSq * h / minRadiusSq + 1;

            int r1 = (innerColor & 0xFF0000) >> 16;
            int g1 = (innerColor & 0xFF00) >> 8;
            int b1 = (innerColor & 0xFF);

            int r2 = (outerColor & 0xFF0000) >> 16;
            int g2 = (outerColor & 0xFF00) >> 8;
            int b2 = (outerColor & 0xFF);

            // One color for the whole blob, blended toward outerColor by (min² - max²) / min²; min
            // 10 and max 5 give 75 percent.
            int gradient = (r1 + ((r2 - r1) * (minRadiusSq - maxRadiusSq) / minRadiusSq)) << 16 | (g1 + ((g2 - g1) * (minRadiusSq - maxRadiusSq) / minRadiusSq)) << 8 | (b1 + ((b2 - b1) * (minRadiusSq - maxRadiusSq) / minRadiusSq));
            g.setColor(gradient);

            for (int y = 0; y < scaledRadiusY; ++y) {
                int relY = scaledRadiusY - y;
                // The half-width shrinks with the square of the distance to the outer row: widest
                // at y = 0, narrowing toward the edge.
                int relX = scaledRadiusX * relY * relY / (scaledRadiusY * scaledRadiusY);
                int offsetY = y;

                if (horizontal) {
                    g.drawLine(cx - relX, cy + offsetY, cx + relX, cy + offsetY);

                    // The centre row is drawn once; every other row is mirrored.
                    if (offsetY != 0) {
                        g.drawLine(cx - relX, cy - offsetY, cx + relX, cy - offsetY);

                    }
                } else {
                    g.drawLine(cx + offsetY, cy - relX, cx + offsetY, cy + relX);

                    if (offsetY != 0) {
                        g.drawLine(cx - offsetY, cy - relX, cx - offsetY, cy + relX);

                    }
                }
            }
        }
    }

    private static void drawHudIcons(Graphics g, int leftIcon, int rightIcon, int leftLabel, int rightLabel) {
        // -1 leaves an icon or label out. Icons sit 6 pixels in from the bottom corners of the 640
        // by 360 screen.
        if (leftIcon != -1) {
            int iconY = 360 - arrowSheet.getSubCellHeight(leftIcon, 0) - 1;
            arrowSheet.drawCell(g, leftIcon, 6, iconY, 0);
        }

        if (rightIcon != -1) {
            int iconX = 640 - arrowSheet.getSubCellWidth(rightIcon, 0);
            int iconY = 360 - arrowSheet.getSubCellHeight(rightIcon, 0) - 1;
            arrowSheet.drawCell(g, rightIcon, iconX - 6, iconY, 0);
        }

        int labelY = 0;
        if ((leftLabel != -1) || (rightLabel != -1)) {
            labelY = 358;
            selectFont(3);
            setFontPalette(1);
        }

        // The left label shows only in states 15 and 18.
        if ((leftLabel != -1) && ((currentState() == 15) || (currentState() == 18))) {
            drawStringById(g, leftLabel, 4, labelY, 36);
        }

        if (rightLabel != -1) {
            drawStringById(g, rightLabel, 636, labelY, 40);
        }

    }

    private static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        // Restores the previous color, so the caller's drawing color is unchanged.
        g.setColor(oldColor);
    }

    private static void drawSwirlBackground(Graphics g) {
        drawSwirl(g);
        ++swirlFrame;

    }

    /**
     * For nonnegative input this folds value into 0..period/2; period 155 and value 100 give 55.
     */
    private static int triangleWave(int value, int period) {
        int phase = value % period;
        if (phase > period >> 1) {
            phase = period - phase;
        }

        return phase;
    }

    private static void drawSwirl(Graphics g) {
        // Alpha pulses between 100 and 177 as swirlFrame counts up.
        int alpha = 100 + triangleWave(swirlFrame, 155);
        int tileColor = packArgb(alpha, 0, 0, 0);
        // The tile is rebuilt every frame because the masks punch holes into it.
        int[] tile = makeSwirlTile(0, 32, tileColor, 0);
        // The shift accumulators grow by sine or cosine times a speed and are divided by 1000 when
        // used as pixel offsets.
        frameCount += 3;
        frameLimit += sin(frameCount) * frameIndex;
        frameStart += cos(frameCount) * frameIndex;
        int[] mask = makeSwirlTile(1, 12, tileColor, 0);
        // The hole color is 0, so the AND clears those pixels to fully transparent and drawRGB
        // shows what lies beneath.
        applyMask(mask, 12, tile, 32, frameLimit / 1000, frameStart / 1000);
        frameEnd -= 1;
        largeMaskShiftX += sin(frameEnd) * largeMaskSpeed;
        beatIndex += cos(frameEnd) * largeMaskSpeed;
        mask = makeSwirlTile(1, 16, tileColor, 0);
        applyMask(mask, 16, tile, 32, largeMaskShiftX / 1000, beatIndex / 1000);

        // 360 is not a multiple of 32, so the last tile row is clipped at the screen edge.
        for (int y = 0; y < 360; y += 32) {
            for (int x = 0; x < 640; x += 32) {
                g.drawRGB(tile, 0, 32, x, y, 32, 32, true);
            }
        }

    }

    private static int packArgb(int a, int r, int g, int b) {
        // No masking; each component must be 0..255 or it spills into the next one.
        return a << 24 | r << 16 | g << 8 | b;
    }

    // Square tile of one color; with mode 1 a central disc takes the hole color.
    private static int[] makeSwirlTile(int mode, int size, int fillColor, int holeColor) {
        int[] pixels = new int[size * size];
        int half = size / 2;

        for (int row = 0; row < size; ++row) {
            int distY = Math.abs(half - row);

            for (int col = 0; col < size; ++col) {
                int distX = Math.abs(half - col);
                int color = fillColor;
                // The disc covers squared distances under half²/2; size 12 gives a radius of about
                // 4.2.
                if ((mode == 1) && ((distY * distY) + (distX * distX)) < ((half * half) / 2)) {
                    color = holeColor;
                }

                pixels[col + (row * size)] = color;
            }
        }

        return pixels;
    }

    // ANDs a small mask into a wrapping target tile at the given offset.
    private static void applyMask(int[] mask, int maskSize, int[] target, int targetSize, int shiftX, int shiftY) {
        // Java % keeps the sign of the dividend, so negative shifts are brought back into
        // 0..targetSize-1. Rows and columns wrap, so the pattern stays seamless when the tile
        // repeats.
        int startX = shiftX % targetSize;
        if (startX < 0) {
            startX += targetSize;
        }

        int startY = shiftY % targetSize;
        if (startY < 0) {
            startY += targetSize;
        }

        for (int row = 0; row < maskSize; ++row) {
            int targetRow = (startY + row) % targetSize;

            for (int col = 0; col < maskSize; ++col) {
                int targetCol = (startX + col) % targetSize;
                int maskPixel = mask[col + (row * maskSize)];
                int index = targetCol + (targetRow * targetSize);
                target[index] = maskPixel & target[index];
            }
        }

    }

    private static void drawBand(Graphics g, int y, int height) {
        bannerSprite.drawCell(g, 2, 320, y, 0);
        bannerSprite.drawCell(g, 3, 320, y + height, 0);
        // The fill is drawn after the caps, so any part of a cap inside the band is covered.
        g.setColor(660372);
        g.fillRect(0, y, 640, height);

    }

    // Message bar slides up from the bottom, stays, then slides back down.
    private static void drawMessageBar(Graphics g, int frame) {
        String[] lines = wrapText(getString(142), 640);
        selectFont(0);
        // The width comes from the second wrapped line, so the string must wrap to at least two
        // lines.
        int barWidth = 20 + measureText(lines[1]);
        int barHeight = 10 + (2 * getLineHeight()) + getLineSpacing();
        int barY = 0;
        // 7 ticks in, a hold until tick 35, then 7 ticks out. With barHeight 49, tick 3 shows 21
        // pixels and barY is 337.
        if (frame <= 7) {
            int visible = frame * barHeight / 7;
            barY = 360 - visible - 2;
        } else if (frame <= 35) {
            barY = 360 - barHeight - 2;
        } else if (frame <= 42) {
            int step = 7 - (frame - 35);
            barY = 360 - step * barHeight / 7 - 2;
        }

        g.setColor(136);
        g.fillRect(320 - (barWidth >> 1), barY, barWidth, barHeight);

        g.setColor(16777215);
        g.drawRect(320 - (barWidth >> 1) + 1, barY + 1, barWidth - 3, barHeight - 3);

        drawAnchoredLines(g, lines, 320, barY + (barHeight >> 1) - 2, 3);

    }

    private static boolean drawCutscene(Graphics g, int frame, boolean dialog) {
        selectFont(3);
        // The dial rises from 360 to 180 over 60 frames; frame 30 gives 270. Text appears, and
        // true is returned, only after frame 60.
        int baseY = 180 + (frame < 60 ? 180 * (60 - frame) / 60 : 0);
        fillScreen(g, 1259366);
        dialSprites.drawCell(g, 0, 160, baseY, 0);
        // The angle grows by 12 per frame, and the two beams lean by the same amount in opposite
        // directions.
        int sway = sin(180 * frame / 15) * 320 / 1000;
        g.setColor(16777215);
        g.fillTriangle(192, baseY, 128 + sway + 192, baseY - 360, -128 + sway + 192, baseY - 360);
        g.fillTriangle(448, baseY, 128 + -sway + 448, baseY - 360, -128 + -sway + 448, baseY - 360);
        dialSprites.drawCell(g, 1, 72, baseY - 35, 0);
        int textId = dialog ? 131105 : 131104;

        if (frame > 60) {
            String text = getString(textId);
            if (!dialog) {
                text = replaceFirst(text, "%1", playerName.toUpperCase());
            }

            drawWrappedText(g, text, 320, 196, 512, 3);
        }

        if (dialog) {
            setEffectMode(false, false);
            // A random countdown: on reaching 0 the screen flashes white and a new count is drawn.
            // When blinkOn is set (randomRange(0, 100) below 75), a second flash comes at 2.
            if ((flashCountdown == 2) && blinkOn) {
                fillScreen(g, 16777215);
            }

            if (flashCountdown <= 0) {
                fillScreen(g, 16777215);
                flashCountdown = GameData.randomRange(7, 60);
                blinkOn = GameData.randomRange(0, 100) < 75;
            } else {
                --flashCountdown;
            }
        }

        return frame > 60;
    }

    private static void resetBulletTimer() {
        closeMessageBox();
    }

}
