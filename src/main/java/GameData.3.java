import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable, CommandListener {
    public static int pendingState;
    public static int pendingParam;
    public static byte inputMode;
    public static byte inputSubMode;
    public static boolean musicOn = true;
    public static boolean active = true;
    public static final int[] colorPalette = {16711680, 8191773, 1936639, 16750113, 10100223, 1966055};
    public static final int[] slotOrder = {0, 1, 2, 3, 4, 5, 6};
    public static int minCol;
    public static int minRow;
    public static int maxCol;
    public static int maxRow;
    public static GloftBLST midlet;
    public static Canvas displayCanvas;
    public static boolean needsRedraw;
    public static boolean failed;
    public static long currentTime;
    public static int frameCount;
    public static long startTime;
    public static Graphics screenGraphics;
    public static int difficulty3 = 1;
    public static String creditsText;
    public static String[] cellNames;
    public static int bonus2;
    public static final int[] dirDx = {0, 0, 0, -1, 1};
    public static final int[] dirDy = {0, -1, 1, 0, 0};
    public static int[][] cellGroups;
    public static byte[][] cells;
    public static byte[][] blockBytes;
    public static int animFrame3;
    public static byte[] colFlags;
    public static byte[] rowFlags;
    public static byte[] colShift;
    public static byte[] rowShift;
    public static byte[] colLock;
    public static byte[] colPending;
    public static byte[][] columnHeights;
    public static boolean dirtyRows;
    public static boolean paused2;
    public static int shiftDirection;
    public static byte[] buffer;
    public static int blockCount;
    public static int boxCount;
    public static int activeCount;
    public static int cursorY;
    public static int removedCount;
    public static int boardSize;
    public static int bestMin;
    public static int actionTimer;
    public static int rowCount;
    public static int ammo;
    public static int anchorX;
    public static int anchorY;
    public static boolean boardValid;
    public static boolean bonusActive;
    public static int blinkTimer;
    public static boolean changed;
    public static byte cooldown2;
    public static boolean autoMove;
    public static boolean autoMode;
    public static int cursorCol;
    public static int cursorRow;
    public static short[] spriteData;
    public static int activeQueueIndex;
    public static long lastTickTime;
    public static String debugText;
    public static String[] stringTable;
    public static BitmapSprite[] fonts;
    public static int offsetX;
    public static int offsetY;
    public static boolean isIntro;
    public static int menuIndex;
    public static int stateDepth;
    public static byte[] imageBytes;
    public static int gameMode;
    public static int camY;
    public static int clearedCount;
    public static boolean aiEnabled;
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
                    if (aiEnabled && isCursor && camY <= 0 && unit[4] != -1) {
                        if (unit[0] % 2 == 0 && unit[1] % 2 == 1 || unit[0] % 2 == 0 && unit[1] % 2 == 1) {
                            addVolume(volume / 2);
                        } else {
                            int index = addSprite(10, x0, y0);
                            if (index != -1) {
                                spriteData[index + 7] = 37;
                                spriteData[index + 1] = (short) randomInRange(0, 2);
                                spriteData[index + 6] = (short) randomInRange(0, 1);
                                spriteData[index + 4] = (short) randomInRange(-2, 3);
                                spriteData[index + 5] = (short) randomInRange(-2, 3);
                            }
                        }
                    }
                    // A colour of -1 gets no coloured sprite.
                    if (unit[4] >= 0) {
                        addSpriteWithColor(x0, y0, 0, unit[4]);
                    }
                    expandReach(unit);
                    int spanX = maxCol - minCol + 1;
                    int spanY = maxRow - minRow + 1;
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
                        int left = minCol * 20 + offsetX;
                        int top = minRow * 20 + offsetY;
                        int xSpan = spanX * 20 / spanXHalf, ySpan = spanY * 20 / spanYHalf;
                        int x1 = left + (xSpan >> 1), y1 = top + (ySpan >> 1);
                        for (int u1 = 0; u1 < spanXHalf; u1++) {
                            int x = x1 + u1 * xSpan;
                            for (int u2 = 0; u2 < spanYHalf; u2++) {
                                addSpriteWithColor(x, y1 + u2 * ySpan, 1, 0);
                            }
                        }
                        // chain the update to every occupied, idle cell in the affected area
                        for (int col = minCol; col <= maxCol; col++) {
                            for (int row = minRow; row <= maxRow; row++) {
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
                        if (unit[18] != 0 && (other = cells[minCol + minRow * 10])[9] != 0 && !isUnitBusy(other)) {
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
            clearedCount++;
        }
        updateUnit(unit, true, false, true);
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
                checkSpecial();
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
                finishAction();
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
                finishAction();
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
                finishAction();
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
                finishAction();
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
                finishAction();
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
                resetState(neighbor);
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

    private static void setUnitStunned(byte[] unit) {
        // A value of 0 or below does not count as busy in isUnitBusy, so the -106 branch does not
        // block the cell.
        unit[22] = camY > 0 ? (byte) 2 : (byte) -106;
        unit[17] = 1;
        // Clearing byte [9] makes sure boxCount drops only once per cell.
        if (unit[9] != 0) {
            unit[9] = 0;
            boxCount--;
        }
    }

    private static void handleUnitCommand(byte[] unit, int command) {
        switch (command) {
            case 0:
                setUnitStunned(unit);
                return;
            case 1:
                unit[23] = camY > 0 ? (byte) 2 : (byte) -106;
                unit[17] = 1;
                if (unit[9] != 0) {
                    unit[9] = 0;
                    boxCount--;
                    return;
                }
                return;
            case 2:
                if (camY <= 0 && unit[3] == 1 && unit[5] == 0) {
                    setMode(unit, 6);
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
        expandReach(unit);
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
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
    private static int[] createQueueEntry(int x, int y, int type) {
        int[] queueEntry = new int[4];
        queueEntry[0] = type;
        queueEntry[1] = x;
        queueEntry[2] = y;
        queueEntry[3] = 0;
        return queueEntry;
    }

    /**
     * Idempotent: only the first call marks the entry and sets activeQueueIndex.
     */
    private static void beginQueueItem(int[] queueEntry) {
        if (queueEntry[3] == 0) {
            queueEntry[3] = 1;
            activeQueueIndex = indexOfTrophy(queueEntry);
        }
    }

    private static boolean isQueueItemStarted(int[] queueEntry) {
        return queueEntry[3] != 0;
    }

    private static void setCanvas(Canvas canvas) {
        displayCanvas = canvas;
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

    private static void onKeyPressed(int x, int y) {
        TouchInput.resetTouch();
    }

    private static void onKeyReleased(int key, int value) {
        TouchInput.setTouch(key, value);
    }

    private static void stopRunning() {
        failed = false;
    }

    private static void resetGame() {
        GameLoop.enterCredits();
        loadStrings(271450118, 9);
        bonus2 = 0;
        // cellNames is cleared so the credits text is wrapped again on the next paint.
        creditsText = replaceToken(getString(589824), "%1", debugText);
        cellNames = null;
    }

    private static void showMenu() {
        clearStrings(9);
    }

    private static void enterGameplay() {
        // Scroll speed in pixels per frame, raised to 5 when the bit is set.
        difficulty3 = 3;
        if (checkBit(402566)) {
            difficulty3 = 5;
        }
        if (keyState(524288)) {
            GameLoop.exitCredits();
            isIntro = true;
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
        if (cellNames == null) {
            cellNames = wrapText(creditsText, 632);
        }
        // Only the lines that can fall inside the 180 px clip are drawn. For example, with lineH
        // 20 and bonus2 250: t = 11, end = 13, start = 2, and the first drawn line sits at y = 300
        // - 250 + 40 = 90.
        int lineH = font.count + BitmapSprite.getDefaultHeight();
        int totalH = cellNames.length * lineH;
        int t = 180 / lineH + 2;
        int end = bonus2 / lineH + 1;
        int start = end - t;
        if (start < 0) {
            start = 0;
        }
        drawLines(g, cellNames, 320, 300 - bonus2 + start * lineH, 17, start, end - start);
        g.setClip(0, 0, 640, 360);
        drawHudIcons(g, -1, 1, -1, -1);
        bonus2 += difficulty3;
        // Restarts once the last line has scrolled a full window plus one line past its start.
        if (bonus2 > totalH + 180 + lineH) {
            bonus2 = 0;
        }
    }

    private static BitmapSprite loadImageFont(int lang, int t) {
        // -1 selects the value 0xffffff.
        if (t == -1) {
            t = 0xffffff;
        }
        readPage(lang);
        BitmapSprite spr = new BitmapSprite();
        spr.loadFromBytes(imageBytes, 0, t);

        return spr;
    }

    private static int rollDieValue() {
        return randomInRange(1, 5);
    }

    private static void startLevel4() {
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
            cells[index] = createBuffer();
        }
        // 104 = 8 x 13, the number of playable cells.
        boardSize = 104;
        colFlags = new byte[10];
        columnHeights = new byte[2][10];
        rowFlags = new byte[15];
        colShift = new byte[10];
        rowShift = new byte[15];
        colLock = new byte[10];
        colPending = new byte[15];
        buffer = new byte[300];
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
        blockBytes = new byte[3][];
        for (int index = 0; index < blockBytes.length; index++) {
            blockBytes[index] = new byte[boardSize];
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
                resetState(cells[i]);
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
            colLock[i] = 0;
            if (flags) {
                colFlags[i] = 0;
                columnHeights[0][i] = 0;
                columnHeights[1][i] = 13;
            }
        }
        for (i = 0; i < 15; i++) {
            rowShift[i] = 0;
            colPending[i] = 0;
            if (flags) {
                rowFlags[i] = 0;
            }
        }
        if (flags) {
            activeCount = 0;
            cursorY = 0;
            anchorX = 0;
            anchorY = 0;
            cooldown2 = 1;
            ammo = 0;
            blinkTimer = 0;
        }
        changed = false;
        boardValid = false;
        bonusActive = false;
        dirtyRows = false;
        paused2 = false;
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
}
