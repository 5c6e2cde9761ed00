import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
   public static final int[][] shuffleTableA = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 2, 1, 3, 4, 7, 8, 5, 6, 9},
         {0, 2, 1, 3, 4, 7, 8, 5, 6, 9}, {0, 1, 2, 4, 3, 6, 5, 8, 7, 9}, {0, 1, 2, 4, 3, 6, 5, 8, 7, 9}};
   /**
    * Ten rows, one for each value 0..9 held in shuffleTableA. Every listed entry lies in 1..4.
    */
   public static final int[][] neighborTable = {{0}, {2, 3, 4}, {1, 3, 4}, {4, 1, 2}, {3, 1, 2}, {4, 2}, {3, 2},
         {4, 1}, {3, 1}, {1, 2, 3, 4}};
   public static byte keyC;
   public static byte keyD;
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled = true;
   public static final int[] colorPalette = {16711680, 8191773, 1936639, 16750113, 10100223, 1966055};
   public static final int[] actionKeys = {83, 84, 85, 86, 87, 88};
   public static final int[] keyCodesB = {89, 90, 91, 92, 93, 94};
   /**
    * Derived from the palette, so it stays 6 unless colours are added. colorCounts is sized from
    * the same array.
    */
   public static final int tileCount = colorPalette.length;
   public static final int[] checkBit = {0, 1, 2, 3, 4, 5, 6};
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static GloftBLST midlet;
   public static Canvas displayCanvas;
   public static boolean active;
   public static boolean paused;
   public static boolean hidden;
   public static long startTime;
   public static long elapsedTime;
   public static long currentTime;
   public static long frameDelta;
   public static int frameTick;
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
   public static byte[] colLock;
   public static byte[] colPending;
   public static byte[][] pieceData;
   public static boolean boardValid;
   public static boolean dirty;
   public static int level;
   public static byte[] levelData;
   public static int column;
   public static int row;
   public static int activeCount;
   public static int tickCount;
   public static int frameCount;
   public static int cursorX;
   public static int cursorY;
   public static int cursorPixelX;
   public static int cursorPixelY;
   public static int boardOffsetX;
   public static int boardOffsetY;
   public static int boardSize;
   public static int[] colorCounts;
   public static int minRow;
   public static int maxRow;
   public static int minCol;
   public static int maxCol;
   public static int[] columnHeights;
   public static int[] columnTargets;
   public static int anchorX;
   public static int anchorY;
   public static int holdTime;
   public static int cooldown;
   public static int animCounter;
   public static final int[] greyPalette;
   public static boolean dirLatch;
   public static boolean flashing;
   public static boolean finishedRound;
   public static int menuTick;
   public static int collideTick;
   public static int menuY;
   public static boolean dropThreshold;
   public static byte comboCounter;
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
   public static boolean levelLocked;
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
   public static int bonusPoints;
   public static int lives;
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
   public static int cooldown2;
   public static String debugText;
   public static byte[] bannerBytes;
   public static BitmapSprite currentFont;
   public static boolean soundPlaying;
   public static int bonusTimer;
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
   public static boolean musicOn;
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
   public static int labelX;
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
   public static int chestCount;
   public static boolean chestOpened;
   public static String levelText;
   public static int[][] spriteSizes;
   public static int[][] spriteOffsets;
   public static boolean animating;
   public static boolean animDone;
   public static int animFrame;
   public static int animFrame4;
   public static int animFrame5;
   public static int animProgress;
   public static int[] barX;
   public static int[] barColors;
   public static int angle;
   public static int colorMain;
   public static int colorBase;
   public static int[] levelScores;
   public static int[] rowScores;
   public static int[] bestTimes;
   public static int bestA;
   public static int bestScore;
   public static int hudX2;
   public static int hudY;
   public static int currentScreen2;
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
   public static int bossX;
   public static BitmapSprite bannerSprite5;
   public static String infoText2;
   public static int bossY;
   public static int ammo;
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
   public static int lastAngle;
   public static int blinkTimer;
   public static boolean inputBlocked;
   public static int inputDx;
   public static int inputDy;
   public static int[] messageIds;
   public static int cornerCount;
   public static int inputY;
   public static int doorState;
   public static byte[] creditsData;
   public static boolean scrolling;
   public static int scrollY;
   public static int scrollMax;
   public static int scrollSpeed;
   public static int blockId;
   public static int blockIdx;
   public static boolean dropping;
   public static byte dirCode;
   public static byte blockInput;
   public static byte firstSelection;
   public static byte lastKey;
   public static byte pendingKey;
   public static int dropCount;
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
   public static int checkpointA;
   public static int fxVol;
   public static int minGroupSize;
   public static int delayA;
   public static int delayB;
   public static int frameIndex3;
   public static int difficulty;
   public static int cellSize;
   public static int lastPhase;
   public static int lastTime4;
   public static boolean comboActive;
   public static boolean comboShown;
   public static int comboTimer;
   public static String[] tipTexts;
   public static int comboFrame;
   public static int effectIndex;
   public static int fadeStep;
   public static int selectedItem;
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
   public static int bonus2;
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
   public static int netState;
   public static int netPort;
   public static int hudFlash;
   public static int[] clipStack;
   public static int[] tileOffsetsX;
   public static int[] tileOffsetsY;
   public static int[] tileIndices;
   public static final int[][] spawnPatterns;
   public static int[][] blockShorts;
   public static byte[] resourceBuffer;
   public static int resourceSize;
   public static InputStream resourceStream;
   public static int resourceIndex;
   public static int resourceOffset;
   public static final byte[] objectiveTable;
   public static boolean loadingFirst;
   public static int loadProgress;
   public static short checksum;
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
   public static int cellIndex;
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
   public static int bulletSpeed;
   public static boolean bulletActive;
   public static int bombX;
   public static int bombY;
   public static int blockCount;
   public static boolean bombActive;
   public static int boxCount;
   public static int lastBox;
   public static int boxTimer;
   public static long bombTime;
   public static int bombRadius;
   public static boolean chainActive;
   public static boolean chainDone;
   public static int chainLength;
   public static int chainScore;
   public static Entity[] entities;
   public static int entityCount;
   public static byte[] entityBytes;
   public static boolean entitiesActive;
   public static boolean entitiesDirty;
   public static boolean entitiesFrozen;
   public static int entityTimer;
   public static int entitySpeed;
   public static int[] colScores;
   public static int[] rankTimes;
   public static byte selectedEntity;
   public static String[][] pageTexts;
   public static int pageIndex;
   public static byte[] defaultBytes;
   public static int[][] levelLayout;
   public static final int[] helpTextIds;
   public static final int[] spriteIds;
   public static Random rng;
   public static int randomSeed;
   public static int[] randomPool;
   /**
    * Entries fall from 1000 to 0 over 19 steps and match 1000 × cos(5° × index): index 9 is 707,
    * index 12 is 500. They are integers scaled by 1000, so a product with one of them needs
    * dividing by 1000.
    */
   public static final int[] sinTable;

   static {
      String[] directionNames = {"NONE", "UP", "DOWN", "LEFT", "RIGHT"};
      colorCounts = new int[colorPalette.length];
      columnHeights = new int[8];
      columnTargets = new int[8];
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
      bonusTimer = -1;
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
      lastAngle = -1;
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
      cellSize = 16;
      selectedItem = -1;
      confirmShown = false;
      confirmResult = false;
      rankNames = new String[5];
      rankScores = new int[5];
      rankUpdated = false;
      netState = -1;
      spawnPatterns = new int[][]{{0, 100, 260, 20, 150, 180, 80, 290}, {20, 200, 70, 250, 110, 290, 160, 340},
            {20, 200, 70, 250, 110, 290, 160, 340}, {20, 70, 110, 160, 200, 250, 290, 340}};
      // Allocated once at class load with a fixed size.
      resourceBuffer = new byte[55591];
      resourceIndex = -1;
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
      entities = new Entity[10];
      entityBytes = new byte[4];
      colScores = new int[8];
      rankTimes = new int[10];
      selectedEntity = -1;
      pageTexts = new String[10][];
      pageIndex = -1;
      defaultBytes = buildDefaultBytes();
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
      sinTable = new int[]{1000, 996, 984, 965, 939, 906, 866, 819, 766, 707, 642, 573, 500, 422, 342, 258, 173, 87,
            0};
   }

   // A fresh 25-byte record.
   private static byte[] newRecord() {
      // The methods below use byte 3 as the active flag, byte 4 as the index (-1 for none), byte 5
      // as the kind and byte 15 as the level. Every byte starts at zero.
      return new byte[25];
   }

   // Picks an index below weightCount with a chance proportional to its entry in weights.
   private static int pickWeightedIndex() {
      int total = 0;
      // Only the first weightCount weights count, capped at the array length so a larger
      // weightCount cannot read past the end. If weightCount is zero or negative nothing is
      // summed, and the method returns count - 1, a negative index.
      int count = Math.min(weightCount, weights.length);
      for (int idx = 0; idx < count; idx++) {
         total += weights[idx];
      }
      int roll = randomInRange(0, total);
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
      // Stored as a byte, so levels above 127 wrap to negative values.
      record[15] = (byte) level;
   }

   // Kinds 0 and 1 keep their index, picking a random one if unset; other kinds have none.
   private static void setRecordKind(byte[] record, int kind) {
      // The kind is narrowed to a byte before the checks below. Kind 256 therefore behaves as kind
      // 0, and 257 as kind 1.
      record[5] = (byte) kind;
      if (record[5] == 0) {
         // An index already set is kept, including the 0 left by clearRecord. Only -1 draws a new
         // one with randomInRange(0, weightCount).
         if (record[4] == -1) {
            record[4] = (byte) randomInRange(0, weightCount);
         }
      } else if (record[5] == 1) {
         if (record[4] == -1) {
            record[4] = (byte) randomInRange(0, weightCount);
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
}
