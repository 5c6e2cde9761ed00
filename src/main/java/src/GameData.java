import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable, CommandListener {
    public static int bonusCount;
    public static boolean active = true;
    public static boolean musicOn = true;
    public static final int[] actionKeys = {83, 84, 85, 86, 87, 88};
    public static final int[] keyCodesB = {89, 90, 91, 92, 93, 94};
    public static final int[] checkBit = {0, 1, 2, 3, 4, 5, 6};
    public static int difficulty;
    public static int difficulty3;
    public static Graphics screenGraphics;
    public static int elapsedMs;
    public static int frameTick = 1;
    public static int heldKey;
    public static final int[] cardOrderA = {0, 4, 3, 1, 2};
    public static final int[] NAV_ORDER = {0, 3, 4, 2, 1};
    public static byte[][] cells;
    public static int bestScore;
    public static byte[] colShift;
    public static byte[] keyState;
    public static byte[] colLock;
    public static byte[][] byteGrid;
    public static int bestMin;
    public static int clearTimer;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int fxDuration;
    public static int[] bannerPixels;
    public static int actionTimer;
    public static int bannerX2;
    public static byte[] fontSpacingBytes;
    public static int cursorCol;
    public static int cursorRow;
    public static int bannerY2;
    public static byte[] cachedRecords;
    public static String levelLabel;
    public static long randomSeed;
    public static int gridLeft;
    public static String debugText;
    public static String hintText;
    public static String[] stringTable;
    public static BitmapSprite currentFont;
    public static BitmapSprite barFill;
    public static BitmapSprite backgroundSprites;
    public static BitmapSprite bannerSprite;
    public static BitmapSprite bubbleSprites;
    public static BitmapSprite dialSprites;
    public static int bonusLevel;
    public static BitmapSprite arrowSheet;
    public static int offsetX;
    public static int offsetY;
    public static int gridTop;
    public static int bonusTimer;
    public static int boostTimer;
    public static int flagsB;
    public static String playerName;
    public static int btnW;
    public static int cursorX;
    public static int boardCount;
    public static int boxCount;
    public static int bestTime;
    public static int ammo;
    public static int introElapsed;
    public static int celebrationIndex;
    public static int introTimer;
    public static int introStep;
    public static int[] slideTable;
    public static int cameraX;
    public static int cameraY;
    public static int bulletCount2;
    public static byte[] pixelBytes;
    public static boolean hintShown2;
    public static int coinCount;
    public static int enemyCount;
    public static int dropCount;
    public static int bubbleX;
    public static int bubbleY;
    public static boolean continuousNuke;
    public static byte dirCode;
    public static byte keyD;
    public static byte keyC;
    public static byte comboCounter;
    public static byte firstSelection;
    public static int chestCount;
    public static int blinkState;
    public static boolean choiceActive;
    public static boolean[] channelMuted;
    public static boolean pendingAction;
    public static boolean choiceDone;
    public static int healthMax;
    public static int frameCount;
    public static int frameIndex;
    public static int frameLimit;
    public static int frameStart;
    public static int frameEnd;
    public static int hintCount;
    public static int beatLength;
    public static int beatIndex;
    public static int beatCount;
    public static boolean blinkOn;
    public static int bonusPoints;
    public static int questionTimer;
    public static int blockInput;
    public static int deadCount;
    public static int bossX;
    public static int[] bossPattern2;
    public static String[][] dialogLines;
    public static Random rng;

    private static void startLevel3() {
        setBit();
        setFont();
        setDifficulty();
        // The negative start gives 15 ticks with only the background before the text and slide
        // begin.
        introTimer = -15;
        introStep = 0;
        slideTable = null;
        // slideTable stays null when bossX has no sprite, and updateIntro then skips the slide.
        if (hasSprite(bossX)) {
            slideTable = getSprite(bossX);
            getChild(slideTable[1], 1);
            say(slideTable);
            endCurrentGroup(4);
        }
    }

    private static void updateIntro() {
        if (introTimer >= 0) {
            if (introStep == 0) {
                if (slideTable != null) {
                    startSequence(slideTable[1], 0, 4);
                    ++introStep;
                } else {
                    // Without a slide table this jumps to the last step, so one pass sets the
                    // final position and the timer resumes.
                    introStep = 15;
                }
            }
        }

        // introTimer does not advance while the slide runs, so the 30-tick wait for input starts
        // only after the slide ends. While CDMinigame holds, the camera stays at the start and
        // neither counter moves.
        if (introTimer >= 0 && introStep <= 15) {
            if (!CDMinigame()) {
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
        if (introTimer >= 30 && GameData.isKeyHeld(132096)) {
            resetStack(13);
            backgroundSprites = null;
            slideTable = null;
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
            setFontAlign(0);
            String text = getString(131096 + bossX);
            text = replaceFirst(text, "%1", playerName);
            drawTextLines(g, text, 320, 70, 632, 17);
            drawText2(g, getString(36) + ": " + deadCount, 5, 210, 20);
            if (slideTable != null) {
                if (CDMinigame()) {
                    drawOverlay(g);
                } else {
                    barFill.drawCell(g, 0, cameraX, cameraY + 80, 0);
                    if (introStep >= 15) {
                        text = getString(139);
                        text = replaceFirst(text, "%1", playerName);
                        // The hint wraps into the space right of the bar, stopping 38 pixels short
                        // of the 640-wide screen edge.
                        drawTextLines(g, text, cameraX + 30, cameraY + 80, 640 - cameraX - 38, 6);
                    }
                }
            }

            if (introTimer >= 30) {
                setFontAlign2(false);
            }
        }
    }

    private static void initSlotData() {
        // Four bytes shared by resetCursor, advanceCursor and drawCursor; index 3 is tested in
        // updateTransition and applyTarget.
        pixelBytes = new byte[4];
    }

    private static void updateTransition() {
        if (bulletCount2 > 0) {
            --bulletCount2;
            // cells is laid out 10 to a row.
            byte[] cell = cells[cursorCol + cursorRow * 10];
            // The cut to 15 ticks happens after the decrement, so a skip that comes early also
            // skips the tick-70 event below.
            if (blockInput != 0 && bulletCount2 > 15) {
                bulletCount2 = 15;
            }

            // Runs once, five ticks after resetTransition2 sets 75.
            if (bulletCount2 == 70) {
                bubbleX = 338;
                bubbleY = 190;
                setFlyTarget(bubbleX, bubbleY);
                resetBullet();
                bonusCount = 3;
            }

            if (continuousNuke) {
                if (bulletCount2 <= 70 && cell[3] == 1 && cell[19] == 0) {
                    updateUnit(cell, true, true, true);
                    updateCellView();
                }
            } else if (bulletCount2 == 75) {
                coinCount = cell[0] * 20 + ((cell[6] + keyState[cell[1]]) * 20 >> 8) + offsetX + 10;
                enemyCount = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
            }
        }

        if (dropCount > 0) {
            --dropCount;
        }

        // pixelBytes[3] turning nonzero latches hintShown2, which turns on the rays in
        // drawFlyingSprite until resetTransition2 clears it.
        if (bulletCount2 < 70 && bulletCount2 != 0) {
            advanceCursor(bubbleSprites, pixelBytes, false);
            if (pixelBytes[3] != 0) {
                hintShown2 = true;
            }
        }
    }

    private static void applyTarget() {
        if (pixelBytes[3] != 0) {
            setFlyTarget(boardOffsetX, boardOffsetY);
        }
    }

    private static void setFlyTarget(int targetX, int targetY) {
        coinCount = targetX;
        enemyCount = targetY;
        // Restarts the 5-tick bolt that drawFlyingSprite draws to this point.
        dropCount = 5;
        updateCellView();
    }

    private static void drawFlyingSprite(Graphics g) {
        if (bulletCount2 > 0) {
            byte[] cell = cells[cursorCol + cursorRow * 10];
            // Same position formula as in updateTransition: 20-pixel cells, a fine offset in 1/256
            // of a cell (cell byte plus per-row or per-column shift), then the board offset and 10
            // to reach the cell centre. Column 3 with a fine offset of 128 gives 80 + offsetX.
            int cellX = cell[0] * 20 + ((cell[6] + keyState[cell[1]]) * 20 >> 8) + offsetX + 10;
            int cellY = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
            if (continuousNuke) {
                // The drawn part runs from progress percent to the target, so the bolt grows back
                // from the cell toward the source as the timer falls. At 60 ticks left only the
                // last fifth shows.
                int progress = bulletCount2 * 100 / 75;
                drawLightningBolt(g, 370, 124, cellX, cellY, progress, 0, (100 - progress) * 900 / 100, true);
            } else {
                if (dropCount > 0 && !CDMinigame()) {
                    // With dropCount 5 the whole bolt shows; each step down removes a fifth from
                    // the source end.
                    drawLightningBolt(g, 370, 124, coinCount, enemyCount, 100 - dropCount * 100 / 5, 0, 100, true);
                }

                if (hintShown2) {
                    drawFlash(g);
                }
            }
        }

        // The cursor sprite shows only between ticks 69 and 1, the same window in which
        // updateTransition advances it.
        if (bulletCount2 < 70 && bulletCount2 != 0) {
            bubbleX = 338;
            bubbleY = 190;
            drawCursor(g, bubbleSprites, pixelBytes, bubbleX, bubbleY, 0);
        }
    }

    private static void drawFlash(Graphics g) {
        drawRays(g, 0);
        drawRays(g, 50);
    }

    // Runs four bolt segments around the frame, their lit part cycling with the timer.
    private static void drawRays(Graphics g, int startPercent) {
        int loopTime = 75 - bulletCount2;
        // offset is a position in a 16-tick loop; startPercent 50 adds 8 ticks, putting the second
        // call half a loop ahead.
        int offset = ((loopTime + (16 * startPercent) / 100) % 16) - 0;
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
        int bright = bulletCount2 * 100 / 75;
        drawLightningBolt(g, 254, 56, 254, 324, bright, r1start, r1end, false);
        drawLightningBolt(g, 254, 324, 422, 324, bright, r2start, r2end, false);
        drawLightningBolt(g, 422, 324, 422, 56, bright, r3start, r3end, false);
        drawLightningBolt(g, 422, 56, 254, 56, bright, r4start, r4end, false);
    }

    private static void resetTransition2() {
        // Starts the 75-tick transition that updateTransition counts down.
        bulletCount2 = 75;
        resetCursor(pixelBytes, 0);
        hintShown2 = false;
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
            int primaryColor = palette[full ? GameData.randomInRange(0, palette.length) : bulletCount2 % palette.length];
            int secondaryColor = palette[full ? GameData.randomInRange(0, palette.length) : (bulletCount2 + 2) % palette.length];

            // jitter runs from 20 to 100 as intensity goes from 0 to 100; the wobble can reach
            // twice that, in percent of a step.
            int jitter = 20 + Math.min((intensity * 80) / 100, 80);
            int maxWobble = jitter * 2;

            for (int i = 1; i <= segments && i <= drawEnd; i++) {
                // At half intensity or below, the side strands show on alternate ticks only, so a
                // fading bolt flickers.
                boolean drawSecond = !(intensity <= 50) || (bulletCount2 % 2 == 0);
                int currX = x1 + (dx * i) / segments;
                int currY = y1 + (dy * i) / segments;

                if (i != segments) {
                    int rawOffset = GameData.randomInRange(-maxWobble, maxWobble);
                    // The carried offset is weighted by closeness to the middle segment, so the
                    // bolt can drift furthest mid-span and is pulled back near both ends. This
                    // division is reached only when segments is at least 2, so midpoint is at
                    // least 1.
                    offset = rawOffset + (offset * (midpoint - Math.abs(i - midpoint)) / midpoint);

                    // (py, -px) is the step vector turned a quarter turn, so the offset, in
                    // percent of one step, pushes the point sideways off the bolt's line.
                    currX += (((py * offset) / 100) - 0);
                    currY += (((px * -offset) / 100) - 0);

                    boolean spike = GameData.randomInRange(0, 2) == 0;
                    if (spike) {
                        int spikeDist = GameData.randomInRange(50, 150);
                        if (rawOffset < 0) {
                            spikeDist = -spikeDist;
                        }
                        int norm = GameData.randomInRange(-150, 150);

                        int spikeX = currX + ((py * spikeDist) / 100) - ((px * norm) / 100) - 0;
                        int spikeY = currY + ((px * -spikeDist) / 100) - ((py * norm) / 100) - 0;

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
                            int deltaOffset = GameData.randomInRange(-maxWobble, maxWobble) * 2;
                            int br = GameData.randomInRange(20, 400);
                            int brX = x2 + ((py * deltaOffset) / 100) - 0 - ((px * br) / 100) - 0;
                            int brY = y2 + ((px * -deltaOffset) / 100) - 0 - ((py * br) / 100) - 0;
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
        // and the time goes into %2. Otherwise the string also depends on whether keyD is above 1,
        // and it takes the count, the key name, keyC and the time as %1 to %4.
        if (firstSelection != -1) {
            labelText = replaceFirst(getString(simpleMode ? 116 : 117), "%1", firstSelection == -1 ? "?" : getString(keyCodesB[checkBit[firstSelection]]));
            timePlaceholder = "%2";
            timeFlag = false;
        } else {
            labelText = replaceFirst(getString(simpleMode ? (keyD > 1 ? 119 : 118) : (keyD > 1 ? 121 : 120)), "%1", Integer.toString(keyD));
            if (comboCounter == -1) {
                // With no combo key the placeholder is removed together with its trailing space,
                // so no double space is left.
                labelText = replaceFirst(labelText, "%2 ", "");
            } else {
                // Counts above 1 take the key name from keyCodesB, and a single one from
                // actionKeys.
                if (keyD > 1) {
                    labelText = replaceFirst(labelText, "%2", comboCounter == -1 ? "?" : getString(keyCodesB[checkBit[comboCounter]]));
                } else {
                    labelText = replaceFirst(labelText, "%2", comboCounter == -1 ? "?" : getString(actionKeys[checkBit[comboCounter]]));
                }
            }

            labelText = replaceFirst(labelText, "%3", Integer.toString(keyC));
            timePlaceholder = "%4";
            timeFlag = simpleMode;
        }

        return replaceFirst(labelText, timePlaceholder, formatTime(blinkState, true, true, timeFlag));
    }

    private static void handleChoice(int selectedBit) {
        // Acts only when chestCount is 0, blinkState is positive and a first selection exists; a
        // different bit cancels and the same bit completes.
        if (chestCount == 0 && blinkState > 0 && firstSelection != -1 && selectedBit != firstSelection) {
            cancelChoice();
            return;
        }

        if (chestCount == 0 && blinkState > 0 && firstSelection != -1 && selectedBit == firstSelection) {
            choiceDone = true;
        }
    }

    private static void beginChoice() {
        blinkState = 0;
        // dirCode is 1-based; cancelChoice clears the same entry.
        channelMuted[dirCode - 1] = true;
        choiceActive = true;
        if (bossPattern2 != null && bossPattern2[2] == 0) {
            startSequence(bossPattern2[1], -1, bonusLevel);
        } else {
            startLevel();
        }

        questionTimer = 0;
        generateQuestion();
        choiceDone = false;
    }

    private static void cancelChoice() {
        blinkState = 0;
        channelMuted[dirCode - 1] = false;
        choiceActive = false;
        pendingAction = true;
        setFontAlign3();
        choiceDone = false;
    }

    private static void resetSlotState() {
        keyD = 0;
        keyC = 0;
        // -1 marks comboCounter and firstSelection as unset, which buildChoiceLabel tests.
        comboCounter = -1;
        firstSelection = -1;
        chestCount = 0;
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
            setFontAlign(1);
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
        ++healthMax;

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
        // Alpha pulses between 100 and 177 as healthMax counts up.
        int alpha = 100 + triangleWave(healthMax * 1, 155);
        int tileColor = packArgb(alpha, 0, 0, 0);
        // The tile is rebuilt every frame because the masks punch holes into it.
        int[] tile = makeSwirlTile(0, 32, tileColor, 0);
        // The shift accumulators grow by sine or cosine times a speed and are divided by 1000 when
        // used as pixel offsets.
        frameCount += 3;
        frameLimit += sinOf(frameCount) * frameIndex;
        frameStart += cosOf(frameCount) * frameIndex;
        int[] mask = makeSwirlTile(1, 12, tileColor, 0);
        // The hole color is 0, so the AND clears those pixels to fully transparent and drawRGB
        // shows what lies beneath.
        applyMask(mask, 12, tile, 32, frameLimit / 1000, frameStart / 1000);
        frameEnd -= 1;
        beatLength += sinOf(frameEnd) * hintCount;
        beatIndex += cosOf(frameEnd) * hintCount;
        mask = makeSwirlTile(1, 16, tileColor, 0);
        applyMask(mask, 16, tile, 32, beatLength / 1000, beatIndex / 1000);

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

        drawLines2(g, lines, 320, barY + (barHeight >> 1) - 2, 3);

    }

    private static boolean drawGauge(Graphics g, int frame, boolean dialog) {
        selectFont(3);
        // The dial rises from 360 to 180 over 60 frames; frame 30 gives 270. Text appears, and
        // true is returned, only after frame 60.
        int baseY = 180 + (frame < 60 ? 180 * (60 - frame) / 60 : 0);
        fillScreen(g, 1259366);
        dialSprites.drawCell(g, 0, 160, baseY, 0);
        // The angle grows by 12 per frame, and the two beams lean by the same amount in opposite
        // directions.
        int sway = sinOf(180 * frame / 15) * 320 / 1000;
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

            drawTextLines(g, text, 320, 196, 512, 3);
        }

        if (dialog) {
            setFlags(false, false);
            // A random countdown: on reaching 0 the screen flashes white and a new count is drawn.
            // When blinkOn is set (randomInRange(0, 100) below 75), a second flash comes at 2.
            if ((beatCount == 2) && blinkOn) {
                fillScreen(g, 16777215);
            }

            if (beatCount <= 0) {
                fillScreen(g, 16777215);
                beatCount = GameData.randomInRange(7, 60);
                blinkOn = GameData.randomInRange(0, 100) < 75;
            } else {
                --beatCount;
            }
        }

        return frame > 60;
    }

    private static void resetBulletTimer() {
        resetMenu();
    }

}
