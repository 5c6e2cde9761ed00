import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {
    /**
     * Maps an icon option (0 to 7) to a buttonStart cell. Options 0 and 1 both use cell 0.
     */
    public static final int[] keyMap = {0, 0, 6, 7, 8, 9, 10, 11};
    public static int busyCount;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int frameCount;
    public static int gameState;
    public static int nextState;
    public static int levelNumber = 1;
    public static int menuIndex;
    public static int menuCount;
    public static byte[] cachedRecords;
    public static byte[][] recordData;
    public static boolean dialogActive;
    public static int stateTimer;
    public static byte[] keyState;
    public static int loadStep;
    public static int lives;
    public static int score;
    public static int highScore;
    public static int bonusScore;
    public static int activeCount;
    public static int blockCount;
    public static int timeLeft;
    public static int bestMin;
    public static int[] bannerPixels;
    public static int comboCount;
    public static int maxCombo;
    public static int dialogMode;
    public static boolean flagQ;
    public static boolean creditsShown;
    public static byte[] fontData;
    public static byte[] fontWidths;
    public static String statusText;
    public static long lastTickTime;
    public static String inputText;
    public static String titleText;
    public static String[] texts;
    public static BitmapSprite buttonStart;
    public static BitmapSprite hudSprite;
    public static BitmapSprite barFill;
    public static BitmapSprite dialogSprite;
    public static int colorScheme;
    public static Image splashImage;
    public static boolean flagF;
    public static int keyFlags;
    public static boolean inMenu;
    public static boolean musicPlaying;
    public static int cursorRow2;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int cameraX;
    public static int cameraY;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int pauseTimer;
    public static boolean hideHud;
    public static int menuTick;
    public static String[] menuEntries;
    public static int lastPhase;
    public static int scrollMax;
    public static int menuTick2;
    public static int selectedOption;
    public static int linesPerPage;
    public static boolean bannerShown;
    public static boolean statusSent;
    public static int animFrame4;
    public static int fxVol;
    public static int currentMessageId;
    public static int fxDuration;
    public static int fxRepeat;
    public static String fxName;
    public static int fxIndex;
    public static String[] fxNames;
    public static int[] fxLengths;
    public static int fxPos;
    public static int bestScore2;
    public static boolean fxPlaying;
    public static int animFrame5;
    public static boolean fxStopped;
    public static int initParticles;
    public static int inputY;
    public static int inputDx;
    public static int inputDy;
    public static int cornerCount;
    public static int inputDelay;
    public static int inputRepeat;
    public static int inputLast;
    public static int colorMain;
    public static int colorBase;
    public static int[] barColors;
    public static int[] barYs;
    public static int[] barX;
    public static int[] barSpeed;
    public static int[][] patternTable;
    public static int[][] resourceIndex;
    public static InputStream dataStream;
    public static int currentBlock;
    public static int dataCursor;
    public static int gameMode;
    public static short checksum;
    public static boolean crcValid;
    public static int lastAngle;
    public static int camY;
    public static int gapSize;
    public static boolean allowPlayerInput;
    public static int blockInput;
    public static int cooldownFrames;
    public static int exitX;
    public static int deadCount;
    public static boolean aiEnabled;
    public static int fadeLevel;
    public static boolean autoAdvance2;
    public static int bossX;
    public static int bossY;
    public static boolean bossShield;
    public static int colorLimit;
    public static int checkpointA;
    public static int currentLevel;

    private static void resetMenu() {
        menuTick2 = 0;
        hideHud = false;
        selectedOption = -1;
    }

    /**
     * Does nothing while a message is on screen, so queued messages wait their turn instead of
     * replacing it.
     */
    private static void restoreMenu(String label, int option) {
        if (hideHud) return;
        selectedOption = option;
        layoutMenu(label);
    }

    private static void layoutMenu(String label) {
        hideHud = true;
        selectFont(0);
        setFontAlign(0);

        // Text width is 624 minus room for an icon (30 for option -2, 20 for a key icon) and a 20
        // margin. That gives 604, 574 or 584.
        int width = 624;
        if (selectedOption == -2) {
          width -= 30;
        } else if (selectedOption != -1) {
          width -= 20;
        }

        width -= 20;
        menuEntries = wrapText(label, width);

        menuTick = 0;
        lastPhase = 0;
        // Input is ignored for 22 ticks after a message opens, so a held key cannot skip it at
        // once.
        menuTick2 = 22;

        // One line is kept back from the 85-pixel area. This stays positive only while the line
        // height is at most 42. For example, height 16 gives 85/16 - 1 = 4 lines per page.
        linesPerPage = 85 / getLineHeight() - 1;
        if (menuEntries != null) {
          // scrollMax is the first line of the last page. With 4 lines per page, 10 entries give
          // 8, and 8 entries give 8, which the next check lowers to 4 so the last page is never
          // empty.
          scrollMax = (menuEntries.length / linesPerPage) * linesPerPage;
          if (scrollMax == menuEntries.length) {
            scrollMax -= linesPerPage;
          }
        } else {
          scrollMax = 0;
        }

        refreshMenuLayout();
    }

    private static void updateMenu3() {
        if (dialogSprite != null) {
          int mode = dialogMode;
          if (hideHud && mode != 1 && mode != 2) {
            if (lastAngle != -1) {
              GameLoop.stopChannel(4, false);
            }
            startReplay();
          }
        }

        if (!hideHud) return;

        if (hideHud && (dialogSprite == null || dialogMode == 2)) {
          flagF = false;

          if (menuTick == 0) {
            flagF = true;
          }
        }

        menuTick++;

        if (menuTick2 > 0) {
          menuTick2--;
          return;
        }

        if (isKeyHeld(10260)) {
          lastPhase = Math.min(lastPhase + linesPerPage, scrollMax);
          flagF = true;
        } else if (isKeyHeld(650)) {
          lastPhase = Math.max(lastPhase - linesPerPage, 0);
          flagF = true;
        }

        if (lastPhase == scrollMax) {
          if (menuTick > 15 && isKeyHeld(132096)) {
            int mode;
            if ((mode = dialogMode) != 3
                && mode != 0
                && checkpointA >= 37
                && getQueueSize() == 0) {
              stopReplay();
            }

            hideHud = false;
          }
        } else {
          if (isKeyHeld(132096)) {
            lastPhase = Math.min(lastPhase + linesPerPage, scrollMax);
            flagF = true;
          }
        }
    }

    private static void drawMenu2(Graphics g) {
        if (!hideHud || !hideHud || (dialogSprite != null && dialogMode != 2) || inMenu || musicPlaying) {
          return;
        }

        selectFont(0);
        setFontAlign(0);

        int lines;
        if (menuEntries.length < linesPerPage) {
          lines = menuEntries.length;
        } else {
          lines = linesPerPage;
        }

        // 6 pixels above and 10 below the text. For example, 4 lines with height 16 and spacing 2
        // give 88.
        int height = 6 + lines * (getLineHeight() + getLineSpacing()) + 10;
        drawBand(g, 36, height);

        if (menuEntries != null) {
          if (selectedOption == -1) {
            drawLines(g, menuEntries, 320, 42, 17, lastPhase, linesPerPage);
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
              menuEntries,
              36 + offset,
              42,
              20,
              lastPhase,
              linesPerPage
            );
          }
        }

        if (menuTick > 15) {
          drawBottomBanner(g);
          showHint(false);
        }
    }

    /**
     * The 30-tick delay holds back the first step after a reset.
     */
    private static void resetState() {
        fxRepeat = 0;
        fxVol = 0;
        fxDuration = 0;
        animFrame4 = 30;
        statusSent = false;
        fxPos = 0;
        resetMenu();
    }

    /**
     * Shows at most one queued message per call, and nothing at all while a message, dialog or
     * transition is active.
     */
    private static void updateGameplay() {
        if (hideHud || hasActiveDialog() || isTransitioning()) {
          return;
        }

        if (getQueueSize() > 0) {
          dequeueMessage();
          // The value queued with a message picks its icon. -1 means none, -2 means the wide
          // button cell, and 0 to 7 index keyMap. The timed ids in checkAchievements therefore
          // must stay within 0 to 7.
          restoreMenu(fxName, fxIndex);
        }

        if (lastAngle != -1) {
          updateStateMachine();
        } else {
          checkAchievements();

          if (crcValid) {
            sendStatusEvent();
          }
        }
    }

    private static void queueLabel(int id) {
        if (!bannerShown) return;
        enqueueMessage(getString(id));
    }

    private static void queueTimed(int id, int duration) {
        if (!bannerShown) return;
        enqueueTimedMessage(getString(id), duration);
    }

    private static void queueLabelAt(int id) {
        // Six consecutive ids per bossX value. For example, bossX 2 turns 393217 into 393229.
        // Unlike queueLabel, this ignores bannerShown.
        enqueueMessage(getString(id + (bossX * 6)));
    }

    private static void queueAction(int id) {
        setCurrentMessage(id, -1);
    }

    private static void setCurrentMessage(int messageId, int duration) {
        currentMessageId = messageId;
        enqueueTimedMessage(getString(messageId), duration);
    }

    /**
     * Each bestScore2 bit fires its message only once. Bits 128 to 4096 are checked only when
     * activeCount is 0, and each carries the bannerPixels index it tests as its icon option.
     */
    private static void checkAchievements() {
        if (hideHud || flagQ) {
          return;
        }

        if ((bestScore2 & 1) == 0 && gameMode == 3) {
          bestScore2 |= 1;
          queueLabel(196608);
        }

        if ((bestScore2 & 2) == 0 && gameMode == 2) {
          bestScore2 |= 2;
          queueLabel(196610);
        }

        if ((bestScore2 & 4) == 0 && gameMode == 5) {
          bestScore2 |= 4;
          queueLabel(196611);
        }

        if ((bestScore2 & 8) == 0 && gameMode == 4) {
          bestScore2 |= 8;
          queueLabel(196613);
        }

        if ((bestScore2 & 16) == 0 && colorLimit == 4) {
          bestScore2 |= 16;
          queueLabel(196614);
        }

        if ((bestScore2 & 32) == 0 && colorLimit == 5) {
          bestScore2 |= 32;
          queueLabel(196615);
        }

        if ((bestScore2 & 64) == 0 && colorLimit == 6) {
          bestScore2 |= 64;
          queueLabel(196616);
        }

        if (activeCount == 0) {
          if ((bestScore2 & 128) == 0 && bannerPixels[4] != 0) {
            bestScore2 |= 128;
            queueTimed(196617, 4);
          }

          if ((bestScore2 & 256) == 0 && bannerPixels[2] != 0) {
            bestScore2 |= 256;
            queueTimed(196618, 2);
          }

          if ((bestScore2 & 512) == 0 && bannerPixels[3] != 0) {
            bestScore2 |= 512;
            queueTimed(196619, 3);
          }

          if ((bestScore2 & 1024) == 0 && bannerPixels[1] != 0) {
            bestScore2 |= 1024;
            queueTimed(196620, 1);
          }

          if ((bestScore2 & 2048) == 0 && bannerPixels[5] != 0) {
            bestScore2 |= 2048;
            queueTimed(196621, 5);
          }

          // This one also needs camY at or below 0.
          if ((bestScore2 & 4096) == 0 && bannerPixels[7] != 0 && camY <= 0) {
            bestScore2 |= 4096;
            queueTimed(196622, 7);
          }
        }
    }

    /**
     * Steps through fxDuration once per call, but only after the animFrame4 delay has counted
     * down. Steps 4, 6, 8 and 9 stay put until their condition holds. After step 12 the value is
     * 13 and the switch matches nothing.
     */
    private static void updateStateMachine() {
        if (hideHud) return;

        if (animFrame4 > 0) {
          animFrame4--;
          return;
        }

        fxPlaying = true;

        int prevPhase = fxDuration;
        cooldownFrames = 100;

        switch (fxDuration) {
          case 0: {
            creditsShown = false;
            exitX = 10000;

            queueAction(327680);
            queueAction(327681);

            animFrame4 = 75;
            refreshGroups();
            fxDuration++;
            break;
          }

          case 1: {
            fxDuration++;
            break;
          }

          case 2: {
            queueAction(327682);
            creditsShown = true;
            animFrame4 = 7;

            fxDuration++;
            break;
          }

          case 3: {
            if (countGroup(5, 13, true, false, false) >= gapSize) {
              markPending();
            }

            fxDuration++;
            break;
          }

          case 4: {
            if (blockCount != 0) {
              animFrame4 = 45;
              fxDuration++;
            }
            break;
          }

          case 5: {
            queueAction(327683);
            animFrame4 = 15;

            fxDuration++;
            break;
          }

          case 6: {
            if (isKeyHeld(32)) {
              animFrame4 = 15;
              fxDuration++;
            }
            break;
          }

          case 7: {
            queueAction(327684);
            fxDuration++;
            break;
          }

          case 8: {
            aiEnabled = true;

            if (camY > 0) {
              camY = 0;
              fadeLevel = 100;
            }

            if (fadeLevel == 100 && !hasActiveDialog()) {
              queueAction(327685);
              fxDuration++;
            } else if (blockCount != 0) {
              fadeLevel += 25;
              animFrame4 = 15;
            }
            break;
          }

          case 9: {
            if (isKeyHeld(65536)) {
              animFrame4 = 75;
              fxDuration++;
            } else {
              fadeLevel = 100;
            }
            break;
          }

          case 10: {
            setCurrentMessage(327686, -2);
            animFrame4 = 30;
            fxDuration++;
            break;
          }

          case 11: {
            queueAction(327687);
            animFrame4 = 30;
            fxDuration++;
            break;
          }

          case 12: {
            enterState(1);
            fxDuration++;
            break;
          }
        }

        // exitX is set to 10000 in step 0, so each step adds 10000/12 = 833. For example, step 3
        // gives 2499.
        deadCount = fxDuration * (exitX / 12);

        // fxVol counts calls since the last step change. Ticks spent in an animFrame4 delay return
        // early and are not counted.
        if (prevPhase != fxDuration) {
          fxVol = 0;
        }

        // Repeat the current message after 150 idle ticks
        if (fxVol >= 150) {
          queueAction(currentMessageId);
          fxVol = 0;
        } else {
          fxVol++;
        }

        // Player input opens only after step 4. While lastAngle is not -1, bestMin must also
        // exceed 2.
        allowPlayerInput = fxDuration > 4 && (lastAngle == -1 || bestMin > 2);
    }

    /**
     * Sends at most one message until statusSent is cleared, and only for bossY 0, 4 or 7.
     */
    private static void sendStatusEvent() {
        int id;
        if (!statusSent && bossY == 0) {
          id = 393217;
        } else if (!statusSent && bossY == 4) {
          id = 393218;
        } else if (!statusSent && bossY == 7) {
          id = 393219;
        } else {
          return;
        }

        queueLabelAt(id);
        statusSent = true;
    }

    private static void updateSelection() {
        switch (fxRepeat) {
          case 0: {
            if (bossShield) {
              int id;
              if (blockInput == 2) {
                id = 393221;
              } else {
                id = 393220;
              }

              queueLabelAt(id);
            }

            // Sets the gameMode bit in checksum only when blockInput is 1 and the bit is still
            // clear.
            if (blockInput == 1 && (checksum & (1 << gameMode)) == 0) {
              setFlag(gameMode);
            }

            fxRepeat++;
            break;
          }

          case 1: {
            fxRepeat++;
            break;
          }

          case 2: {
            if (blockInput == 1 && (checksum & (1 << gameMode)) == 0) {
              setFlag(gameMode);
            }

            fxRepeat++;
            break;
          }
        }
    }

    private static void drawHud(Graphics g) {
        // Drawn only during step 8 while a message is visible. The frame wraps at the count
        // hudSprite reports for part 3.
        if (!hideHud || (dialogSprite != null && dialogMode != 2) || fxDuration != 8) {
          return;
        }

        hudSprite.drawPart(g, 2, 0, 306, 183, 0);
        hudSprite.drawPart(g, 3, animFrame5, 306, 183, 0);
        animFrame5 = (animFrame5 + 1) % hudSprite.getCharValue(3);
    }

    /**
     * fxNames and fxLengths are parallel FIFO arrays and fxPos is their count. Nothing checks
     * capacity, so the arrays must hold every message queued before it is shown.
     */
    private static void enqueueMessage(String message) {
        fxNames[fxPos] = message;
        fxLengths[fxPos++] = -1;
    }

    private static void enqueueTimedMessage(String message, int duration) {
        fxNames[fxPos] = message;
        fxLengths[fxPos++] = duration;
    }

    /**
     * Removes the oldest entry by shifting the rest down one slot. The stored length becomes
     * fxIndex, which updateGameplay passes to restoreMenu as the icon option.
     */
    private static String dequeueMessage() {
        if (fxPos == 0) {
          return null;
        }

        String message = fxNames[0];
        fxName = fxNames[0];
        fxIndex = fxLengths[0];

        for (int i = 0; i < fxPos - 1; i++) {
          fxNames[i] = fxNames[i + 1];
          fxLengths[i] = fxLengths[i + 1];
        }

        fxPos--;

        return message;
    }

    private static int getQueueSize() {
        return fxPos;
    }

    private static void resetTransition() {
        initParticles = -1;
        fxStopped = false;
    }

    private static boolean isTransitioning() {
        return fxStopped;
    }

    private static void startTransitionPattern(int a, int seed, int choice) {
        startTransition();
        inputY = 338;
        inputDx = 145;
        initParticles = a;

        startDialog(3);

        // A seed of -1 picks the next of patterns 0 to 3 in turn. The first pick starts from a
        // random value.
        if (seed == -1) {
          if (inputLast == -1) {
            inputLast = randomInRange(0, 5);
          }

          inputLast = (inputLast + 1) % 4;
          seed = inputLast;
        }

        inputRepeat = seed;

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
        barColors = new int[patternTable[inputRepeat].length];
        barColors[0] = blendColors(colorMain, colorBase, 100);
        barColors[1] = blendColors(colorMain, colorBase, 100);
        barColors[2] = blendColors(colorMain, colorBase, 60);
        barColors[3] = blendColors(colorMain, colorBase, 60);
        barColors[4] = blendColors(colorMain, colorBase, 30);
        barColors[5] = blendColors(colorMain, colorBase, 30);
        barColors[6] = blendColors(colorMain, colorBase, 0);
        barColors[7] = blendColors(colorMain, colorBase, 0);
    }

    /**
     * Does nothing if a transition is already running, so its frame counters carry on. Callers
     * still overwrite the position and pattern.
     */
    private static void startTransition() {
        if (fxStopped) {
          return;
        }

        fxStopped = true;
        initParticles = -1;
        inputDelay = 0;
        cornerCount = 0;
        inputDy = 0;
    }

    /**
     * Runs in three 11-frame phases: grow, hold, then shrink, while the whole pattern turns 13
     * units each frame. Twelve grow frames reach a radius of 156, and 20 per frame in the shrink
     * phase brings it back to 0.
     */
    private static void drawWedges(Graphics g) {
        for (int i = 0; i < patternTable[inputRepeat].length; i++) {
          drawWedge(
            g,
            inputY,
            inputDx,
            cornerCount + patternTable[inputRepeat][i],
            inputDy,
            barColors[i],
            false,
            5
          );
        }

        cornerCount += 13;

        if (inputDelay <= 11) {
          if (initParticles >= 0) {
            barFill.drawCell(g, 0, inputY, inputDx, 0);
          }

          inputDy += 13;
        } else if (inputDelay <= 11 + 11) {
          if (initParticles >= 0) {
            barFill.drawCell(g, 0, inputY, inputDx, 0);
          }
        } else if (inputDelay <= 11 + 11 + 11) {
          // The centre sprite is hidden for the last four shrink frames.
          if (inputDelay <= 11 + 11 + 7 && initParticles >= 0) {
            barFill.drawCell(g, 0, inputY, inputDx, 0);
          }

          inputDy -= 20;
          if (inputDy < 0) {
            inputDy = 0;
          }
        }

        if (inputDelay >= 11 + 11 + 11) {
          fxStopped = false;
          initParticles = -1;
        }

        inputDelay++;
    }

    /**
     * Arms appear one every 15/arms frames inside a sliding window of up to arms wide. The pattern
     * must have at most 15 arms, or delay becomes 0. With 8 arms, delay is 1, so frame 5 draws
     * arms 0 to 4 and frame 12 draws arms 4 to 7.
     */
    private static void drawWedgeFan(Graphics g, boolean reverse) {
        int sweep = inputDelay;
        int arms = patternTable[inputRepeat].length;
        int ticks = 15;

        int delay = ticks / arms;
        int from = Math.max(0, sweep / delay - arms);
        int last = Math.min(sweep / delay, arms);
        for (int i = from; i < last; i++) {
          drawWedge(
            g,
            inputY,
            inputDx,
            patternTable[inputRepeat][i],
            360,
            reverse ? barColors[barColors.length - i - 1] : barColors[i],
            false,
            5
          );
        }

        if (initParticles >= 0) {
          barFill.drawCell(g, 0, inputY, inputDx, 0);
        }

        // The fan finishes at frame 20.
        if (inputDelay >= 5 + 10 + 5) {
          fxStopped = false;
          initParticles = -1;
        }

        inputDelay++;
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
        int px0 = cx + (sinOf(heading) * range) / 1000;
        int py0 = cy + (cosOf(heading) * range) / 1000;

        int px1 = cx + (sinOf(heading + spread) * range) / 1000;
        int py1 = cy + (cosOf(heading + spread) * range) / 1000;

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
        if (fxStopped) {
          switch (inputRepeat) {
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
          if (inputDelay > 15 && isKeyHeld(16777215)) {
            endTransition();
            return;
          }

          if (autoAdvance2
            && fadeLevel == 100
            && isKeyHeld(65536)
            && lastAngle == -1) {
            endTransition();
            startGameOver();
          }
        }
    }

    private static void endTransition() {
        fxStopped = false;
        initParticles = -1;
        cursorRow2 = -1;
    }

    /**
     * Always uses pattern 4 with 6 bars centred on y = 100. barSpeed stays all zero, so drawBars
     * positions the bars itself. A colorScheme outside 0 to 3 keeps the previous colorMain.
     */
    private static void startBarTransition() {
        fxStopped = true;
        initParticles = -1;
        inputDelay = 0;
        cornerCount = 0;
        inputDy = 0;

        inputY = 338;
        inputDx = 100;
        inputRepeat = 4;

        switch(colorScheme) {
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
            barColors[i] = blendColors(colorMain, colorBase, (i * 100) / 3);
            barColors[i + 1] = barColors[i];
        }

        barSpeed = new int[6];
        barX = new int[6];
        barYs = new int[6];
        for (int i = 0; i < barYs.length; i++) {
          barYs[i] = inputDx;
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

        if (inputDelay == 1) {
          busyCount = 5;
        } else if (inputDelay == 10) {
          busyCount = 3;
        } else if (inputDelay == 10 + 10 || inputDelay == 10 + 20 || inputDelay == 10 + 25) {
          busyCount = 2;
        }

        // Frames 0 to 7 spread the bar pairs about inputDx. With 6 bars only pairs 1 and 2 move,
        // scaled 10 and 21, so pair 0 stays on the centre line.
        if (inputDelay <= 7) {
          int scale = 10;
          for (int i = 1; i < barColors.length >> 1; i++) {
            int off = (scale * cosOf(inputDelay * 90 / 7)) / 1000;
            barYs[i * 2] = inputDx + off;
            barYs[i * 2 + 1] = inputDx - off;
            scale += 10 + i;
          }

        } else if (inputDelay <= 24) {
          // Frames 8 to 24 pulse the spread between 300 and 900 per mille, from |cos| times 600
          // plus 300.
          int t = inputDelay - 7;
          int a = (Math.abs(cosOf((90 + t * 15))) * 600) / 1000;
          a += 300;

          int scale = 10;
          for (int i = 1; i < barColors.length >> 1; i++) {
            int off = (scale * a) / 1000;
            barYs[i * 2] = inputDx + off;
            barYs[i * 2 + 1] = inputDx - off;
            scale += 10 + i;
          }
        } else if (inputDelay <= 31) {
          // Frames 25 to 31 slide the bars out to a full 640 width. For example, t = 3 gives 274.
          int t = inputDelay - 24;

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

        if (inputDelay >= 31) {
          fxStopped = false;
          initParticles = -1;
        }

        inputDelay++;
    }

    private static void startPatternAt(int a, int b) {
        startTransition();

        inputY = a;
        inputDx = b;
        inputRepeat = 0;

        colorMain = 16776960;
        colorBase = 16777215;

        barColors = new int[patternTable[inputRepeat].length];
        barColors[0] = blendColors(colorMain, colorBase, 100);
        barColors[1] = blendColors(colorMain, colorBase, 100);
        barColors[2] = blendColors(colorMain, colorBase, 60);
        barColors[3] = blendColors(colorMain, colorBase, 60);
        barColors[4] = blendColors(colorMain, colorBase, 30);
        barColors[5] = blendColors(colorMain, colorBase, 30);
        barColors[6] = blendColors(colorMain, colorBase, 0);
        barColors[7] = blendColors(colorMain, colorBase, 0);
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
    private static int readResource(int encoded) {
        int value = 0;

        try {
          boolean useCursor = false;

          // Bit 28 marks an entry index relative to the current level
          if ((encoded & 0x10000000) != 0) {
            useCursor = true;
            encoded &= 0xFFFFFFF;
          }

          // Once bit 28 is cleared, the upper bits select the group and the low 16 bits the entry.
          // For example, 0x10020003 with currentLevel 4 gives group 2 and entry 7.
          int group = encoded >> 16;
          int entry = encoded & 0xFFFF;

          if (useCursor) {
            entry += currentLevel;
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

}
