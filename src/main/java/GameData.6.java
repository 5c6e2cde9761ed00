import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, and sprites are packed 9 shorts per record in spriteData. spriteCount
 * counts records, not shorts.
 */
public final class GameData extends Canvas implements Runnable, CommandListener {
    public static boolean cellBackground = true;
    public static final int[] keyMap = {0, 0, 6, 7, 8, 9, 10, 11};
    public static byte nextCount;
    public static boolean active = true;
    public static boolean musicOn = true;
    public static int cursorX;
    public static int cursorY;
    public static boolean showFps;
    public static Graphics screenGraphics;
    public static int selectedIndex = -1;
    public static int offsetX;
    public static int offsetY;
    public static byte[][] cells;
    public static int moveTimer;
    public static byte[] boardBuffer;
    public static byte[][] groups;
    public static int score;
    public static int currentLevel;
    public static int lives;
    public static int rowCount;
    public static int bonusCount;
    public static int boardSize;
    public static int comboCount;
    public static int timer;
    public static int frameCounter;
    public static int anchorX;
    public static int anchorY;
    public static int bossWidth;
    public static int bossHeight;
    public static int shakeOffset;
    public static int shakeTimer;
    public static int dropTimer;
    public static int gapTimer;
    public static int bonusTimer;
    public static boolean selectorLoop;
    public static boolean smartMove;
    public static boolean autoFire;
    public static boolean autoMove;
    public static boolean editMode;
    // Each sprite record holds 9 shorts: type, variant, x, y, dx, dy, tick, duration, value.
    public static short[] spriteData;
    public static int spriteCount;
    public static boolean showOverlay;
    public static int debugPage;
    public static int debugFrameCount;
    public static int jumpRound;
    public static byte[] editBuffer;
    public static int shapeIndex;
    public static int debugLine;
    public static Graphics backBuffer;
    public static int[] debugKeys;
    public static int selectedLevel;
    public static int slideTimer;
    public static int slideDirection;
    public static int slideX;
    public static String levelDescription;
    public static String[] levelDescriptionLines;
    public static boolean levelLocked;
    public static String levelCounterText;
    public static String levelTitle;
    public static long randomSeed;
    public static boolean storedFlag;
    public static String recordStoreName;
    public static String[] stringTable;
    public static BitmapSprite burstSprite;
    public static BitmapSprite blastSprite;
    public static BitmapSprite shardSprite;
    public static BitmapSprite sparkSprite;
    public static BitmapSprite tomatoSprite;
    public static BitmapSprite electrifierSprite;
    public static BitmapSprite colorThiefSprite;
    public static BitmapSprite powerOrbSprite;
    public static BitmapSprite levelPreview;
    public static int colorScheme;
    public static BitmapSprite arrowSprite;
    public static boolean paintBackground;
    public static boolean updateBoard;
    public static boolean paintBoard;
    public static int levelScore;
    public static int finalScore;
    public static int previousBest;
    public static boolean levelSelectClosed;
    public static char[] alphabet;
    public static boolean continuousNuke;
    public static boolean[] channelMuted;
    public static InputStream dataStream;
    public static boolean sortSquared;
    public static int linksToRemove;
    public static boolean autoSpawn;
    public static int gridState;
    public static int editSelection;
    public static int dropState;
    public static int roundIndex;
    public static int colorLimit;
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

                    spriteData[base + 4] = (short) Math.min(Math.max(velX + randomInRange(-1, 2), -2), 3);

                    // only the most recent link label stays alive
                    if (lastLinkSpriteIndex != -1) {
                        spriteData[lastLinkSpriteIndex + 0] = 0;
                    }

                    // destIndex is where this record will sit after compaction. A later link label
                    // clears the type at that new slot, not at the slot it was read from.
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
                        spriteData[base + 2] += (short) velX;
                        spriteData[base + 3] += (short) velY;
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
                drawRay(graphics, x, y, 10, 360, 16745246, 15925022, duration - elapsed, duration);
            } else if (spriteType == 7) {
                int elapsed = spriteData[base + 6] & 0xFFFF;
                short duration = spriteData[base + 7];
                drawRay(graphics, x, y, 640, 10, 16745246, 15925022, duration - elapsed, duration);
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
                anim = burstSprite;
                removeWhenDone = true;
            } else if (spriteType == 5) {
                anim = sparkSprite;
                removeWhenDone = true;
            } else if (spriteType == 8) {
                switch (spriteData[base + 1] & 0xFF) {
                    case 0:
                        anim = tomatoSprite;
                        break;
                    case 1:
                        anim = electrifierSprite;
                        break;
                    case 2:
                        anim = colorThiefSprite;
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
                        anim = tomatoSprite;
                        break;
                    case 1:
                        anim = electrifierSprite;
                        break;
                    case 2:
                        anim = colorThiefSprite;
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
                if ((frame = tick * anim.getFrameCount(animation) / duration) < anim.getFrameCount(animation)) {
                    anim.drawAnimationFrame(graphics, animation, frame, drawX, drawY, 0);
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
                        applyBonusToCell(cells[column + (row + step) * 10], variant);
                        applyBonusToCell(cells[column + 1 + (row + step) * 10], variant);
                    }
                    refreshBoard();
                    spriteData[base + 0] = 0;
                }
            } else if (anim != null) {
                // Only non-one-shot animations, here the power orb, wrap their frame. One-shot
                // sprites are removed after the last frame.
                if (!oneShot) {
                    tick %= anim.getFrameCount(animation);
                }
                if (tick < anim.getFrameCount(animation)) {
                    anim.drawAnimationFrame(graphics, animation, tick, x, y, 0);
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
            }
        }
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
        // Line n is triggered by debugKeys[n], and lines after the first are numbered. debugLine
        // wraps modulo the key count. Selecting an option closes the menu and clears the keys, so
        // options that should keep it open set debugPage back.
        boolean selected = isKeyHeld(debugKeys[debugLine]);
        debugLine = (debugLine + 1) % debugKeys.length;
        if (selected) {
            showToast(original, false);   debugPage = 0;      clearKeys();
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
        if (isKeyHeld(65536)) {
            debugPage++;
        }
        fillBackground(graphics, 0);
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
                enterState(1);
            }
            if (drawDebugOption("next jump round"))
            {
                // The jump round is kept within 0..7.
                jumpRound = Math.min(jumpRound + 1, 7);
                debugPage = page;
            }
            if (drawDebugOption("win current level"))
            {
                enterState(1);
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
                linksToRemove++;
                showToast("links to remove: " + linksToRemove, false);
            }
            if (drawDebugOption("few links"))
            {
                linksToRemove--;
                showToast("links to remove: " + linksToRemove, false);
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
                changeSpawnDirection(-1);
            }
            if (drawDebugOption("sort squared"))
            {
                sortSquared = !sortSquared;
                showToast("sort squared " + stateLabel(sortSquared), false);
            }
            if (drawDebugOption("sort cubes"))
            {
                sortCubes(false);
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
                startTransitionPattern(0, -1, colorScheme);
            }

        }
        else if (page == 4) {
            drawDebugOption("Sound switches:");
            if (drawDebugOption("turn on/off"))
            {
                GameLoop.setSoundEnabled(!GameLoop.isSoundEnabled());
                showToast("sound " + stateLabel(GameLoop.isSoundEnabled()), false);
            }
            if (drawDebugOption("play midi"))
            {
                GameLoop.playMusic(9, false);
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

    private static void paintOverlayIfShown() {
        if (showOverlay) {
            drawOverlay(screenGraphics);
        }
    }

    private static void openLevelSelect() {
        GameLoop.stopMusic();
        loadResourceGroup(271581184, 4);
        slideTimer = 0;
        slideDirection = 0;
        slideX = 320;
        loadLevelInfo();
    }

    private static void closeLevelSelect() {
        levelPreview = null;
        showScreen(4);
    }

    private static void updateLevelSelect() {
        // A slide lasts 12 ticks. While the timer falls from 11 to 7, the preview moves out by 64
        // pixels per tick and reaches 320 ± 320, the screen edge. At 6 it is hidden and the new
        // level's data is loaded. From 5 to 0 it comes in from the opposite edge at 53 pixels per
        // tick and ends 318 pixels in. The next idle frame snaps it to 320.
        if (slideTimer != 0) {
            // halfway through the slide the new level's data is loaded
            if (slideTimer == 6) {
                loadLevelInfo();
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
            if (isKeyHeld(2064)) {
                selectNextLevel();
            } else if (isKeyHeld(520)) {
                selectPreviousLevel();
            }
        }
        drawLevelSelect(screenGraphics);
        if (isKeyHeld(524288)) {
            GameLoop.resumeMusic();
            levelSelectClosed = true;
            switchScreen(5);
        }
    }

    private static void selectNextLevel() {
        int next = selectedLevel;
        // Levels wrap around within 0..43, so levelData must hold 44 entries.
        if (++next >= 44) {
            next = 0;
        }
        slideTimer = 12;
        slideDirection = -1;
        selectedLevel = next;
    }

    private static void selectPreviousLevel() {
        int previous = selectedLevel;
        if (--previous < 0) {
            previous = 43;
        }
        slideTimer = 12;
        slideDirection = 1;
        selectedLevel = previous;
    }

    private static void drawLevelSelect(Graphics graphics) {
        drawBackdrop(graphics);
        drawDecorations(graphics);
        drawPanel(graphics, 53);
        selectFont(0);
        selectTextColor(0);
        if (slideTimer == 0) {
            if (levelTitle != null) {
                selectTextColor(1);
                drawStyledText(graphics, levelTitle, 320, 144, 3);
            }
            selectTextColor(0);
            if (levelDescriptionLines == null) {
                levelDescriptionLines = wrapText(levelDescription, 576);
            }
            drawLines(graphics, levelDescriptionLines, 320, 259, 17);
        }
        drawStyledText(graphics, levelCounterText, 320, 345, 3);
        arrowSprite.drawFrame(graphics, 4, 240, 345, 0);
        arrowSprite.drawFrame(graphics, 5, 400, 345, 0);
        levelPreview.setPalette(levelLocked ? 0 : 1);
        // While the timer is 6 the preview is not drawn, because its position is then the far edge
        // of the slide.
        if (slideTimer != 6) {
            levelPreview.drawFrame(graphics, 0, slideX, 205, 0);
        }
        drawSoftKeys(graphics, -1, 1, -1, -1);
    }

    private static void loadLevelInfo() {
        int[] entry = levelData[selectedLevel];
        preparePreview(entry[1], -1);
        levelDescription = describeLevel(entry);
        // The description is rewrapped lazily at width 576 by drawLevelSelect, so the old lines
        // are dropped here.
        levelDescriptionLines = null;
        levelLocked = isLevelLocked(entry);
        levelCounterText = "" + (selectedLevel + 1) + "/" + 44;
        // A title id of -1 selects the fixed string 141.
        levelTitle = getString(entry[0] != -1 ? 131080 + entry[0] : 141);
    }

    /**
     * The store holds a single one-byte record. In RMS the first added record gets id 1, so later
     * saves overwrite record 1. Any exception is swallowed, so a failed save leaves the store as
     * it was.
     */
    private static void saveSettings() {
        byte[] data = new byte[1];
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            data[0] = storedFlag ? (byte) 1 : (byte) 0;
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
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
}
