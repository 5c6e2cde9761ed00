import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {
    public static final int[] modeTable = {0, 0, 6, 7, 8, 9, 10, 11};
    public static byte flashPending;
    public static boolean musicOn = true;
    public static boolean active = true;
    public static final int[] keyCodesB = {89, 90, 91, 92, 93, 94};
    public static final int[] labelOrder = {0, 1, 2, 3, 4, 5, 6};
    public static int pendingCount;
    public static int gameTick;
    public static Canvas displayCanvas;
    public static int currentScreen;
    public static long lastFrameTime;
    public static int nextScreen;
    public static Graphics screenGraphics;
    public static int previousScreen = -1;
    public static int frameStep = 1;
    public static int dialogId;
    public static byte[] resourceData;
    public static byte[] levelData;
    public static boolean dialogVisible;
    public static byte[] queueBuffer;
    public static int score;
    public static int levelNumber;
    public static int lives;
    public static int timerTicks;
    public static int bonusPoints;
    public static int cursorColumn;
    public static int cursorRow;
    public static int moveCount;
    public static int comboCount;
    public static int chainCount;
    public static int dropSpeed;
    public static int[] keyMap;
    public static int highScore;
    public static int itemCount;
    public static int pieceCount;
    public static boolean dialogSpriteFlag;
    public static boolean stepMode;
    public static byte[] keyState;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardTop;
    public static byte[] cellData;
    public static int actionTimer;
    public static int animFrame;
    public static int holdTime;
    public static int animTick;
    public static int bonus;
    public static int menuFlags;
    public static int bannerHeight;
    public static int bannerWidth;
    public static int spriteCount;
    public static int boardSize;
    public static int bestMax;
    public static int coinCount;
    public static int ammo;
    public static int minCol;
    public static int bestScore;
    public static long startTime;
    public static int difficulty;
    public static int startWidth;
    public static int maxPlayed;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int hudX;
    public static int bestCombo;
    public static int textBaseIndex;
    public static int rowCount;
    public static String[] stringTable;
    public static int scrollOffset;
    public static String[] labelNames;
    public static int[] counts;
    public static BitmapSprite currentFont;
    public static BitmapSprite[] fonts;
    public static BitmapSprite backgroundSprite;
    public static BitmapSprite buttonStart;
    public static BitmapSprite bombSprites;
    public static BitmapSprite buttonHelp;
    public static BitmapSprite arrowSprite;
    public static BitmapSprite buttonBack;
    public static BitmapSprite backgroundLayer;
    public static BitmapSprite buttonNo;
    public static BitmapSprite buttonRetry;
    public static BitmapSprite borderSprite;
    public static BitmapSprite cornerSprite;
    public static BitmapSprite panelBottom;
    public static BitmapSprite hudSprite;
    public static BitmapSprite bgSprite;
    public static BitmapSprite frameSprite;
    public static BitmapSprite blueSprite;
    public static BitmapSprite bannerSprite3;
    public static BitmapSprite arrowLeft;
    public static BitmapSprite arrowRight;
    public static BitmapSprite arrowUp;
    public static BitmapSprite arrowDown;
    public static BitmapSprite barFill;
    public static BitmapSprite menuSprite;
    public static BitmapSprite backSprite;
    public static BitmapSprite backgroundSprites;
    public static BitmapSprite dialogSprite;
    public static BitmapSprite buttonFrameSprite;
    public static BitmapSprite bannerSprite;
    public static BitmapSprite bannerSprite2;
    public static BitmapSprite heartSprite;
    public static BitmapSprite bubbleSprites;
    public static BitmapSprite banner;
    public static BitmapSprite dialSprites;
    public static int colorScheme;
    public static BitmapSprite arrowSheet;
    public static Image background;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagQ;
    public static boolean flagD;
    public static boolean clearNeeded;
    public static boolean flagF;
    public static boolean flagG;
    public static int delayA;
    public static int delayB;
    public static int offsetX;
    public static int offsetY;
    public static int bannerX;
    public static int bannerY;
    public static int bannerX2;
    public static int bannerY2;
    public static int labelX;
    public static Graphics offscreen;
    public static Image offImage;
    public static int flagsA;
    public static int flagsB;
    public static int flagsC;
    public static int lastKey;
    public static int keyIdleCount;
    public static int gameState;
    public static long cycleCount;
    public static boolean inMenu;
    public static boolean musicPlaying;
    public static int bulletCount;
    public static int ammoCount;
    public static BitmapSprite cursorSprite;
    public static int bossHealth;
    public static int bossMaxHp;
    public static int debugPage;
    public static int blinkState;
    public static int animProgress;
    public static int bulletCount2;
    public static int gravity;
    public static int activeCount;
    public static int bestLevel;
    public static int gameTime;
    public static boolean hideHud;
    public static int spriteColor;
    public static int spriteColor2;
    public static InputStream dataStream;
    public static int gameMode;
    public static int cursorY;
    public static int camY;
    public static int bonusLevel2;
    public static int blockInput;
    public static int introTimer2;
    public static int bestFinish;
    public static int gridRows;
    public static int gridCols;
    public static int exitX;
    public static boolean aiEnabled;
    public static int fadeLevel;
    public static int lastTick;
    public static boolean pulse;
    public static int dropState;
    public static boolean autoMode;
    public static boolean specialDialog;
    public static int animCounter;
    public static int checkpointA;
    public static int blockId;
    public static String levelText;
    public static int blockIdx;
    public static String infoText2;
    public static boolean isSaving;
    public static byte[] bannerBytes;
    public static byte[] helpData;
    public static byte[] dialogBytes;
    public static final int[] barFillIds;

    private static void drawScrollList(Graphics g, int key, int wrapWidth, int y, int anchor, int x, int h) {
        setFontAlign(0);
        stringTable = wrapText(getString(65563 + key + textBaseIndex), wrapWidth);
        // j2 is how many line slots fit in h. Two of them are kept for the up and down arrows,
        // which leaves j2 - 2 rows of text. For example, h 100 with line height 16 and spacing 4
        // gives j2 = 5 and 3 rows.
        int j2 = h / (getLineHeight() + getLineSpacing());
        // The largest offset that still fills the text rows. With 10 lines and 3 rows it is 7.
        // scrollOffset is clamped only from above, so callers keep it at or above 0.
        int maxOffset = stringTable.length - (j2 - 2);
        scrollOffset = Math.min(scrollOffset, maxOffset);
        // Text that fits in j2 slots is drawn whole, with no arrows, and scrollOffset is ignored.
        if (stringTable.length > j2) {
            int lineY = y + (getLineHeight() >> 1);
            if (scrollOffset > 0 && scrollOffset <= maxOffset) {
                arrowSheet.drawFrame(g, 10, 320, lineY, 0);
            }

            // Steps half a line pitch from the arrow's centre to the first text row. The same step
            // below the last row places the down arrow.
            lineY += (getLineSpacing() + getLineHeight()) >> 1;
            for (int k2 = 0; k2 < j2 - 2 && scrollOffset + k2 < stringTable.length; k2++) {
                drawText2(g, stringTable[scrollOffset + k2], x, lineY, anchor);
                lineY += getLineHeight() + getLineSpacing();
            }

            lineY += (getLineSpacing() + getLineHeight()) >> 1;
            if (scrollOffset >= 0 && scrollOffset < maxOffset) {
                arrowSheet.drawFrame(g, 11, 320, lineY, 0);
            }
        } else {
            drawLines2(g, stringTable, x, y, anchor);
        }
    }

    private static void packLabels() {
        byte[] abyte0 = new byte[100];
        // Packs 10 records of 10 bytes each. Each record holds a 4-byte little-endian count
        // followed by 6 label characters, cut off at 6 and padded with zero bytes. A null label
        // gives six zero bytes.
        for (int i = 0; i < 10; i++) {
            abyte0[i * 10 + 0] = (byte) (counts[i] & 0xff);
            abyte0[i * 10 + 1] = (byte) (counts[i] >> 8 & 0xff);
            abyte0[i * 10 + 2] = (byte) (counts[i] >> 16 & 0xff);
            abyte0[i * 10 + 3] = (byte) (counts[i] >> 24 & 0xff);
            String s = labelNames[i];
            for (int j = 0; j < 6; j++) {
                char c = '\0';
                if (s != null && j < s.length()) {
                    c = s.charAt(j);
                }
                abyte0[i * 10 + j + 4] = (byte) c;
            }
        }
    }

    private static void clearFont1() {
        fonts[1] = null;
    }

    private static void loadFont1() {
        fonts[1] = loadImageFont(1703937, -1);
        fonts[1].charMap = dialogBytes;
    }

    private static void initFonts() {
        // Only fonts[0] guards this load, so fonts 0 and 3 are always loaded together. Slots 1, 2
        // and 4 are filled by their own loaders.
        if (fonts == null) {
            fonts = new BitmapSprite[5];
        }
        if (fonts[0] == null) {
            fonts[0] = loadImageFont(1703936, -1);
            fonts[0].charMap = dialogBytes;
            fonts[3] = loadImageFont(1769472, -1);
            fonts[3].charMap = dialogBytes;
            currentFont = fonts[0];
        }
    }

    private static void initArrowDown() {
        // arrowDown is an alias of fonts[4]. clearArrowDown must null both slots, or this guard
        // would skip the reload.
        if (arrowDown == null) {
            fonts[4] = loadImageFont(270270464, -1);
            fonts[4].charMap = dialogBytes;
            arrowDown = fonts[4];
        }
    }

    private static void clearArrowDown() {
        fonts[4] = null;
        arrowDown = null;
    }

    private static void initFont2() {
        if (fonts[2] == null) {
            fonts[2] = loadImageFont(1703938, -1);
            fonts[2].charMap = dialogBytes;
        }
    }

    private static void loadArrowSheet() {
        arrowSheet = loadImageFont(2424832, -1);
    }

    private static void loadButtons() {
        if (buttonHelp == null) {
            buttonHelp = loadImageFont(1507329, -1);
        }
        if (arrowSprite == null) {
            arrowSprite = loadImageFont(1179652, -1);
        }
        if (buttonBack == null) {
            buttonBack = loadImageFont(1179653, -1);
        }
        if (backgroundLayer == null) {
            backgroundLayer = loadImageFont(1179654, -1);
        }
        if (buttonNo == null) {
            buttonNo = loadImageFont(1507328, -1);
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
    }

    private static void loadBannerSprite() {
        bannerSprite = loadImageFont(2424833, -1);
    }

    private static void initBannerSprite3() {
        if (bannerSprite3 == null) {
            bannerSprite3 = loadImageFont(270073856, -1);
        }
        initArrowDown();
    }

    private static void loadFlaggedSprite(int i1, boolean flag1) {
        dialogSpriteFlag = flag1;
        dialogSprite = loadImageFont(i1, -1);
    }

    private static void clearBanner() {
        banner = null;
    }

    private static void clearSprites() {
        // Every sprite nulled here is reloaded by its own null-checking loader. offscreen and
        // offImage come back only through buildScreenBanner.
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
            arrowLeft = loadImageFont(1507334, -1);
        }
    }

    private static void loadBanner() {
        if (banner == null) {
            banner = loadImageFont(2424835, -1);
        }
    }

    private static void loadFrameSprites() {
        if (backgroundSprite == null) {
            int i1 = 0;
            backgroundSprite = loadImageFont(1179648, 4159);
        }
        // gameMode 4 uses palette 1 and every other mode uses palette 0, with the mask built to
        // match.
        int l1 = gameMode != 4 ? 0 : 1;
        buttonFrameSprite = loadImageFont(1179651, 1 << l1);
        buttonFrameSprite.setPalette(l1);
    }

    private static void loadGridSprites() {
        if (buttonStart == null) {
            buttonStart = loadImageFont(1179649, -1);
        }
        if (bombSprites == null) {
            bombSprites = loadImageFont(1179650, -1);
        }
    }

    private static void loadCornerSprites() {
        if (buttonRetry == null) {
            buttonRetry = loadImageFont(2097152, -1);
        }
        if (borderSprite == null) {
            borderSprite = loadImageFont(2162688, -1);
        }
        if (cornerSprite == null) {
            cornerSprite = loadImageFont(2228224, -1);
        }
    }

    private static void loadMenuSprites() {
        if (menuSprite == null) {
            menuSprite = loadImageFont(1900544, -1);
        }
        if (backSprite == null) {
            backSprite = loadImageFont(1966080, -1);
        }
    }

    private static void clearMenuSprites() {
        menuSprite = null;
        backSprite = null;
    }

    private static void buildScreenBanner(int typeOverride) {
        try {
            // Builds the static backdrop once in a 640x360 off-screen image. drawIntroFrame copies
            // it to the screen every frame.
            offImage = Image.createImage(640, 360);
            offscreen = offImage.getGraphics();
        } catch (Exception e) {
        }
        if (panelBottom == null) {
            // The mask 1 << colorScheme holds just the bit of the palette that setPalette then
            // selects. The same pairing is used for arrowUp and arrowRight.
            panelBottom = loadImageFont(2293760, 1 << colorScheme);
            panelBottom.setPalette(colorScheme);
        }
        arrowUp = loadImageFont(typeOverride, 1 << colorScheme);
        arrowUp.setPalette(colorScheme);
        offscreen.setColor(0);
        offscreen.fillRect(0, 0, 640, 360);
        panelBottom.drawFrame(offscreen, 0, 320, 153, 0);
        arrowUp.drawFrame(offscreen, 0, 258, 60, 0);
    }

    private static void setArrowRight(int i1) {
        arrowRight = null;
        arrowRight = loadImageFont(i1, 1 << colorScheme);
        arrowRight.setPalette(colorScheme);
        boolean flag1;
        // Only these two ids change flagA. Any other id leaves it as it was.
        if (i1 == 851968) {
            flag1 = true;
            flagA = flag1;
        } else if (i1 == 917504) {
            flag1 = false;
            flagA = flag1;
        }
        if (hudSprite == null) {
            hudSprite = loadImageFont(983040, -1);
        }
    }

    private static void loadBarFill(int i1, int j1) {
        // A negative index loads nothing and leaves barFill as it was.
        if (i1 >= 0) {
            barFill = loadImageFont(barFillIds[i1], j1);
        }
    }

    private static void loadBackgroundSprites() {
        backgroundSprites = loadImageFont(1048576, -1);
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
            bannerSprite2 = loadImageFont(2424834, -1);
        }
    }

    private static void loadHeartSprite() {
        if (heartSprite == null) {
            heartSprite = loadImageFont(983041, -1);
        }
    }

    private static void loadBubbleSprites() {
        if (bubbleSprites == null) {
            bubbleSprites = loadImageFont(1572864, -1);
        }
    }

    private static void clearBubbleSprites() {
        bubbleSprites = null;
    }

    private static void loadDialSprites() {
        if (dialSprites == null) {
            dialSprites = loadImageFont(1114112, -1);
        }
    }

    private static void clearDialSprites() {
        dialSprites = null;
    }

    private static boolean rollChance(int i1) {
        // i1 is a chance out of 1000 checked against the draw. 250 passes about one time in four,
        // and 0 or less never passes.
        if (randomInRange(0, 1000) < i1) {
            return true;
        }
        return false;
    }

    private static void resetAllGameState() {
        clearBuffer();
        resetSprites();
        resetEffects();
        resetFrame();
        clearDialog();
        clearStrings();
    }

    private static void resetRound(boolean flag1) {
        delayA = 0;
        bulletCount2 = 0;
        resetTransition();
        resetDialog();
        resetGameplay();
        resetBoard();
        startLevel(flag1, true);
        resetReplay();
        resetMenu();
        resetState();
    }

    private static void runFrame() {
        // All state updates are skipped while the menu or music screen is open, and only drawing
        // runs.
        if (!inMenu && !musicPlaying) {
            // An open debug menu ends the frame before anything is drawn.
            if (drawDebugMenu(screenGraphics)) {
                return;
            }
            if ((!hideHud && getQueueSize() <= 0) || hasActiveDialog()) {
                if (!isTransitioning()) {
                    if (flagQ) {
                        step(stepMode);
                    }
                    updateSprites();
                    int oldState = currentState();
                    updateFrame();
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
            updateMenu();
            advanceReplay();
            // A touch in the bottom-left strip, from x 0 to 40 and y 330 to 360, pauses the game
            // and opens screen 3.
            if (TouchInput.isTouchIn(0, 330, 40, 360)) {
                GameLoop.pauseGame();
                pushScreenForced(3);
            }
            if (cursorY == 0 && isKeyHeld(524288)) {
                setScreenWithArgs(71, 71);
            }
        }
        if (flagF || clearNeeded) {
            drawIntroFrame();
        }
        drawMenu(screenGraphics);
        drawHud(screenGraphics);
        if (!inMenu && !musicPlaying) {
            if (cursorY == 0) {
                drawHudIcons(screenGraphics, 3, -1, -1, 72);
            } else {
                drawHudIcons(screenGraphics, 3, -1, -1, -1);
            }
        }
        // Set on every frame, so from the second frame on drawIntroFrame always runs.
        flagF = true;
    }

    private static void drawIntroFrame() {
        int k1 = 0;
        int l1 = 0;
        Graphics g = screenGraphics;
        g.drawImage(offImage, 0, 0, 0);
        // labelX % 8 / 4 switches between frames 0 and 1 every 4 frames. labelX % 9 / 3 steps
        // through frames 0 to 2.
        borderSprite.drawFrameAt(labelX % 8 / 4, 77, 369, 0);
        cornerSprite.drawFrameAt(labelX % 9 / 3, bannerX % 160, bannerY % 300, 0);
        cornerSprite.drawFrameAt(labelX % 9 / 3, bannerX2 % 160 + 480, bannerY2 % 300, 0);
        // labelX % 9 / 4 equals 2 only when labelX % 9 is 8. The two corner sprites therefore jump
        // to new random spots once every 9 frames.
        if (labelX % 9 / 4 == 2) {
            bannerX = randomInRange(36, 124);
            bannerY = randomInRange(70, 280);
            bannerX2 = randomInRange(36, 124);
            bannerY2 = randomInRange(140, 280);
        }
        labelX++;
        // While delayB runs down, only the backdrop, border and corners are drawn. The board and
        // HUD are left out for those frames.
        if (delayB > 0) {
            delayB--;
            return;
        }
        // screen shake while delayA runs down
        if (delayA > 0) {
            k1 += randomInRange(-1, 2);
            l1 += randomInRange(-1, 2);
            delayA--;
        }
        g.translate(k1, l1);
        flagG = false;
        if (arrowUp != null) {
            flashPending = 1;
        } else if (flagB) {
            g.setColor(0x40a040);
            g.fillRect(0, 0, 640, 60);
            g.fillRect(0, 60, 258, 260);
            g.fillRect(418, 60, 222, 260);
            g.fillRect(0, 320, 640, 260);
        }
        k1 = autoMode ? 0 : 1;
        // Picks frame 0 to 3 of arrowRight. autoMode gives 0 and otherwise 1, and 2 is added when
        // isSaving is false.
        l1 = isSaving ? k1 : k1 + 2;
        arrowRight.drawFrame(g, l1, 330, 160, 0);
        clearNeeded = false;
        flagG = true;
        // The markers are drawn 20 pixels left of and 20 above the clip window at (258, 60). The
        // translate is undone right after.
        offsetX = 258 - 20;
        offsetY = 40;
        pushClip(g);
        g.clipRect(258, 60, 160, 260);
        if (flagD) {
            paintCells(g, 0);
        }
        popClip(g);
        pushClip(g);
        g.clipRect(258, 60, 160, 260);
        if (flagD) {
            paintCells(g, 1);
        }
        popClip(g);
        g.translate(offsetX, offsetY);
        paintMarkers(g);
        g.translate(-offsetX, -offsetY);
        if (aiEnabled) {
            // lastTick eases halfway towards fadeLevel each frame
            int diff = fadeLevel - lastTick >> 1;
            lastTick += diff;
            // A gap of +1 halves to 0 and would never close, so the value snaps to fadeLevel. A
            // gap of -1 shifts to -1, so it still moves.
            if (diff == 0 && lastTick != fadeLevel) {
                lastTick = fadeLevel;
            }
            int level = lastTick;
            int scale = 100;
            if (camY > 0) {
                level = camY;
                scale = 75;
            }
            BitmapSprite gfxobject = hudSprite;
            int i2 = 0;
            if (dropState > 0) {
                i2 = randomInRange(-2, 3);
                dropState--;
            }
            int anim;
            int frame;
            if (fadeLevel == 100) {
                anim = 0;
                frame = animCounter % gfxobject.getFrameCount(0);
            } else {
                anim = animCounter % 7 > 3 ? 2 : 1;
                int frames = gfxobject.getFrameCount(anim);
                // Maps level onto the animation's frames and caps it at the last one. Level 50 of
                // 100 with 8 frames gives frame 4. With camY set, camY is scaled against 75
                // instead of 100.
                frame = Math.min(level * frames / scale, frames - 1);
                int overlay;
                if (pulse) {
                    overlay = 5;
                    pulse = false;
                } else if (camY > 0) {
                    overlay = 3;
                } else {
                    overlay = 4;
                }
                gfxobject.drawAnimationFrame(g, overlay, animCounter % gfxobject.getFrameCount(overlay), 163, 35 + i2, 0);
            }
            gfxobject.drawAnimationFrame(g, anim, frame, 163, 35 + i2, 0);
        }
        drawFlyingSprite(g);
        drawReplay(g);
        if (levelText != null && cursorY == -1) {
            selectFont(4);
            setFontAlign(0);
            arrowDown.drawFrame(g, blockId, 218, 177 - 4, 0);
            selectFont(0);
            setFontAlign(1);
            drawText2(g, levelText, 218 - 8, 191 - 4, 24);
        }
        if (infoText2 != null) {
            arrowDown.drawFrame(g, blockIdx, 218, 212 - 4, 0);
            selectFont(0);
            setFontAlign(1);
            drawText2(g, infoText2, 218 - 8, 225 - 4, 24);
        }
        drawStatusMessage(g);
        if (!inMenu && !musicPlaying && checkpointA < 37) {
            selectFont(0);
            setFontAlign(0);
            int fullHeight = getLineHeight() * 4;
            if (checkpointA == 3 && cursorY == -1) {
                if (specialDialog) {
                    startDialog(19);
                } else {
                    openIndexedDialog(gameMode);
                }
            }
            // the description box opens, stays, then closes again
            if (checkpointA < 3) {
                k1 = 0;
            } else if (checkpointA < 11) {
                k1 = fullHeight * (checkpointA - 3) / 8;
            } else if (checkpointA < 15) {
                k1 = fullHeight;
            } else if (checkpointA < 19) {
                k1 = fullHeight - fullHeight * (checkpointA - 15) / 4;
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
                for (int i3 = 0; i3 < 720; i3 += 2) {
                    g.drawLine(0, i3, 640, i3 - 640);
                }
                String s1;
                String s;
                if (gameMode == 3) {
                    s1 = getString(110);
                    if (bonusLevel2 > 0) {
                        s1 = replaceFirst(s1 + "\n" + getString(111), "%1", Integer.toString(bonusLevel2));
                    }
                    s = s1;
                } else if (gameMode == 8) {
                    s = getString(524296);
                } else if (gridRows != -1) {
                    s1 = replaceFirst(getString(113), "%1", Integer.toString(gridRows));
                    if (gridCols == -1) {
                        // With no column value, the placeholder is removed together with its
                        // trailing space.
                        s1 = replaceFirst(s1, "%2 ", "");
                    } else {
                        s1 = replaceFirst(s1, "%2", gridCols == -1 ? "?" : getString(keyCodesB[labelOrder[gridCols]]));
                    }
                    if (bestFinish > 0) {
                        s1 = replaceFirst(s1 + "\n" + getString(114), "%1", formatTime(bestFinish, false, true, true));
                    }
                    s = s1;
                } else if (exitX != -1) {
                    s1 = replaceFirst(getString(112), "%1", Integer.toString(exitX));
                    s = s1;
                } else if (bestFinish == 0) {
                    logInfo("Unknown description");
                    s = "?";
                } else {
                    s1 = replaceFirst(getString(115), "%1", formatTime(bestFinish, false, true, true));
                    s = s1;
                }
                drawTextLines(g, s, 338, 180, 160, 3);
                g.setColor(0xffffff);
                g.drawLine(258, k1, 418, k1);
                g.drawLine(258, (k1 + l1) - 1, 418, (k1 + l1) - 1);
                popClip(g);
            }
        }
        if (autoMode) {
            drawProgressBar(g);
        }
        drawSprites(g);
        paintHud(g);
        if (introTimer2 > 15) {
            if (blockInput == 1) {
                drawCursor(g, backgroundLayer, helpData, 320, 170, 0);
            }
            drawCursor(g, bannerSprite3, bannerBytes, 338, 160, 0);
        }
        // Undoes every translate still in effect, including the shake offset. The transition,
        // dialog and overlay below are drawn unshaken.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        drawTransition(g);
        paintDialog(g);
        // The two passes of black lines every other pixel darken the whole frame while the menu or
        // music screen is open.
        if (inMenu || musicPlaying) {
            g.setColor(0);
            for (k1 = 0; k1 < 360; k1 += 2) {
                g.drawLine(0, k1, 640, k1);
            }

            for (k1 = 0; k1 < 640; k1 += 2) {
                g.drawLine(k1, 0, k1, 360);
            }
        }
        repaintIfNeeded();
    }

    private static void markClearNeeded() {
        // Forces drawIntroFrame on the next runFrame and asks for a flash.
        clearNeeded = true;
        flagF = true;
        flashPending = 1;
    }

    private static void triggerDelay() {
        // Gives two frames of screen shake in drawIntroFrame, along with a vibration.
        delayA = 2;
        GameLoop.vibrate();
    }

    private static void setDelayB() {
        // drawIntroFrame draws only the backdrop for the next two frames.
        delayB = 2;
    }

    private static boolean isKeyHeld(int keyMask) {
        // A key counts as held if its bit is set in flagsA or the touch layer reports the same
        // mask.
        if ((flagsA & keyMask) == 0 && !TouchInput.isStateSet(keyMask)) {
            return false;
        }
        return true;
    }

    private static boolean checkBit(int keyMask) {
        if ((flagsB & keyMask) != 0) {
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
        flagsA = 0;
        flagsC = 0;
        flagsB = 0;
    }

    private static void resetScene() {
        initParticles();
        initFonts();
        loadBannerSprite();
        loadBannerSprite2();
    }

    private static int getProgressPercent() {
        // The percentage is clamped to 0 to 100. cycleCount must not be 0, since long division by
        // zero throws. For example, gameState 3 over cycleCount 12 gives 25.
        return (int) Math.min(Math.max((gameState * 100) / cycleCount, 0L), 100L);
    }

    private static void clearState() {
        gameState = 0;
    }

    private static void advanceState() {
        gameState++;
    }
}
