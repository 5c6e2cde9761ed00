import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {
    public static final int[] modeValues = {0, 0, 6, 7, 8, 9, 10, 11};
    public static final int[][] directionSets = {{0}, {2, 3, 4}, {1, 3, 4}, {4, 1, 2}, {3, 1, 2}, {4, 2}, {3, 2}, {4, 1}, {3, 1},
            {1, 2, 3, 4}};
    public static boolean primaryEnabled = true;
    public static boolean secondaryEnabled = true;
    public static final int[] lowIds = {83, 84, 85, 86, 87, 88};
    public static final int[] highIds = {89, 90, 91, 92, 93, 94};
    public static int gameState;
    public static long startTime;
    public static int menuIndex;
    public static int pendingChoice = -1;
    public static int scrollOffset;
    public static int itemCount;
    public static int pageNumber = 1;
    public static String[] textLines;
    public static int textLineCount;
    /**
     * Indexed by direction: 0 none, 1 up, 2 down, 3 left, 4 right. y grows downward, so up is dy
     * -1.
     */
    public static final int[] dirDx = {0, 0, 0, -1, 1};
    public static final int[] dirDy = {0, -1, 1, 0, 0};
    public static final int[] oppositeDir = {0, 2, 1, 4, 3};
    /**
     * Both tables turn a direction a quarter: cardOrderA clockwise (up to right, right to down),
     * NAV_ORDER counter-clockwise (up to left).
     */
    public static final int[] cardOrderA = {0, 4, 3, 1, 2};
    public static final int[] NAV_ORDER = {0, 3, 4, 2, 1};
    public static int[][] cellGroups;
    /**
     * Cells form a 10-wide grid indexed x + y * 10; play cells are x 1..8 and y 1..13, and
     * cellFlagAt reads column 0 and 9 and row 0 and 14 as the edges around them.
     */
    public static byte[][] cells;
    public static byte[][] blockBytes;
    public static int cursorX;
    public static byte[] colFlags;
    public static byte[] rowFlags;
    public static byte[] colShift;
    public static byte[] keyState;
    public static byte[] colLock;
    public static byte[] colPending;
    public static int difficulty4;
    public static int moveCount;
    public static int score;
    public static int timeLeft;
    public static int boxCount;
    public static int stepCount;
    public static int comboCount;
    public static int selectedIndex;
    public static int rowTicks;
    public static int targetCount;
    public static boolean boardValid;
    public static boolean bonusActive;
    public static boolean allowRemoval;
    public static int blinkTimer;
    public static boolean changed;
    public static int replayState;
    public static byte[] readBuffer;
    public static boolean hasReplay;
    public static String[] labels;
    public static boolean creditsShown;
    public static boolean autoMode;
    public static int cursorPixelX;
    public static int blankScreen;
    public static int cursorCol;
    public static int cursorRow;
    public static boolean flashing;
    public static boolean dirLatch;
    public static int cooldown;
    public static int leftHoldFrames;
    public static int handleMenuInput;
    public static int animTick;
    public static boolean boardDirty;
    public static int animFrame;
    public static boolean firstFrame;
    public static int holdTime;
    public static boolean dirty;
    public static int releaseFrames;
    public static byte[] fontSpacingBytes;
    public static short[] shortTable;
    public static long lastTick;
    public static Animation mainAnimation;
    public static Animation[] animations;
    public static Animation dialogSprite;
    public static Image bufferImage;
    public static int offsetX;
    public static int offsetY;
    public static boolean hasMusic;
    public static int gapSize;
    public static int bombY;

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
            if (isStrongerThan(next, cell) && cell[2] == 0) {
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
    private static int countMarkedInGroup(int group, int scale) {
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
            idx = randomInRange(1, cells2.length - 2);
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
            consumeUnit(cell);
            if (hasMusic) {
                cell[15] = (byte) oppositeDir[dir];
            } else {
                cell[15] = (byte) dir;
            }
            setUnitFacing(cell, dir);
        }
        return cell;
    }

    private static void spreadFlags(int group, int sign) {
        byte group2 = (byte) oppositeDir[group];
        int[] cells2 = cellGroups[group2];
        for (int i = 0; i < cells2.length; i++) {
            byte[] cur = cells[cells2[i]];
            for (int j = 0; j < sign; j++) {
                cur = getCell(cur[0] + dirDx[group], cur[1] + dirDy[group]);
                if (cur[2] != 0) break;
                consumeUnit(cur);
                cur[15] = group2;
            }
        }
    }

    private static int cellFlagAt(int dir) {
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
            consumeUnit(cell);
            count++;
        }
        return count;
    }

    private static boolean tryMove(int dir, boolean force) {
        int side = oppositeDir[dir];
        int lines = cellFlagAt(side);
        // Only a side whose edge flag has bit 2 set can take a move.
        if ((lines & 2) == 0) return false;

        byte[] cell = pickCell(oppositeDir[dir], !force, force);
        if (cell != null) {
            if (cell[3] != 1) {
                consumeUnit(cell);
                if (!rollChance(bombY)) return false;

                byte[] nextCell = getCell(cell[0] + dirDx[dir], cell[1] + dirDy[dir]);
                if (nextCell[3] != 1 || nextCell[5] != 0 || nextCell[18] == 0) {
                    // Half the time the move keeps dir; otherwise it turns a quarter either way
                    // through cardOrderA or NAV_ORDER.
                    int directionA = rollChance(500) ? dir :
                            (rollChance(500) ? cardOrderA : NAV_ORDER)[dir];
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
        if (bonusActive) {
            return false;
        }
        // Runs only while selectedIndex equals rowTicks and no bonus is active.
        if (selectedIndex != rowTicks) {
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
                String value = Integer.toString(stateIndex(cell), 10);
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
                encodeMove(cell, values[i++]);
            }
        }
    }

    private static void saveBoard(byte[] values) {
        int i = 0;
        for (int y = 1; y < 14; y++) {
            for (int x = 1; x < 9; x++) {
                byte[] cell = cells[x + y * 10];
                values[i++] = (byte) stateIndex(cell);
            }
        }
    }

    private static void pushUndo() {
        // When the stack is full, drop the oldest snapshot.
        if (cursorX == blockBytes.length) {
            for (int i = 0; i < blockBytes.length - 1; i++) {
                System.arraycopy(blockBytes[i + 1], 0, blockBytes[i], 0, blockBytes[i].length);
            }
            cursorX--;
        }
        // cursorX is the number of stored snapshots, so slot cursorX is the next free one.
        saveBoard(blockBytes[cursorX]);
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
        loadBoard(blockBytes[cursorX]);
        setAllOwners(difficulty4);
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
                if (checkCell(x, y)) {
                    clearSelection();
                    return true;
                }
            }
        }
        clearSelection();
        return false;
    }

    private static boolean checkCell(int x, int y) {
        countGroup(x, y, false, false, false);
        if (boxCount >= gapSize) {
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
     * keyState holds a row's sub-cell offset in 1/256 of a cell. Leaving the byte range wraps the
     * sign and rotates the row by one. Example: 120 + 10 stores -126 and sweeps right, which is
     * 130 - 256. Landing exactly on 0 also sweeps. Crossing zero without wrapping, as 5 - 8 = -3,
     * clears the offset when allowRemoval is set.
     */
    private static void shiftRow(int y, int sign) {
        byte before = keyState[y];
        int after = keyState[y] + sign;
        keyState[y] = (byte) after;
        if (keyState[y] * before <= 0 && before != 0) {
            if (keyState[y] * after <= 0) {
                sweepLine(1, y, sign > 0 ? 4 : 3);
            } else if (allowRemoval) {
                colPending[y] = 0;
                keyState[y] = 0;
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
     * Same rule as shiftRow, for a column's offset in colShift and its colLock.
     */
    private static void shiftColumn(int x, int sign) {
        byte before = colShift[x];
        int after = colShift[x] + sign;
        colShift[x] = (byte) after;
        if (colShift[x] * before <= 0 && before != 0) {
            if (colShift[x] * after <= 0) {
                sweepLine(x, 1, sign > 0 ? 2 : 1);
            } else if (allowRemoval) {
                colLock[x] = 0;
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
                    colPending[i] = colPending[i + 1];
                    keyState[i] = keyState[i + 1];
                    keyState[i] = (byte) (i % 2 == 0 ? 0 : 64);
                }
                keyState[13] = 0;
                colPending[13] = (byte) value;
                break;
            case 2:
                for (i = 13; i > 1; i--) {
                    colPending[i] = colPending[i - 1];
                    keyState[i] = keyState[i - 1];
                    keyState[i] = (byte) (i % 2 == 0 ? 0 : 64);
                }
                keyState[1] = 0;
                colPending[1] = (byte) value;
                break;
            case 3:
                for (i = 1; i < 8; i++) {
                    colLock[i] = colLock[i + 1];
                    colShift[i] = colShift[i + 1];
                }
                colShift[8] = 0;
                colLock[8] = (byte) value;
                break;
            case 4:
                // Columns move right one; the new value enters column 1 with offset 0.
                for (i = 8; i > 1; i--) {
                    colLock[i] = colLock[i - 1];
                    colShift[i] = colShift[i - 1];
                }
                colShift[1] = 0;
                colLock[1] = (byte) value;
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
                colLock[x] = (byte) (-value);
                break;
            case 2:
                colLock[x] = (byte) value;
                break;
            case 3:
                colPending[y] = (byte) (-value);
                break;
            case 4:
                colPending[y] = (byte) value;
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
            // A vertical difficulty4 refreshes columns with bit 16; a horizontal one refreshes
            // rows.
            if (dirDy[difficulty4] != 0) {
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

    private static boolean clearRow(int row) {
        if (row <= 0) return false;
        // Only a row past the top returns true; rows inside the board return false.
        if (row >= 14) return true;

        // Rows count from the bottom: row 1 is y 13 and row 13 is y 1.
        int y = 15 - row - 1;
        for (int x = 1; x < 9; x++) {
            byte[] cell;
            if ((cell = cells[x + y * 10])[3] != 0) {
                setMode(cell, 6);
                boardValid = false;
            } else {
                consumeUnit(cell);
                cell[15] = 0;
                setMode(cell, 6);
            }

            cell[22] = 0;
            cell[23] = 0;
        }
        colPending[y] = 0;

        return false;
    }

    /**
     * Undoes clearRow's marks: bytes 22 and 23 go to 0 and mode 6 goes back to 0.
     */
    private static void resetMarks() {
        for (int i = 0; i < cells.length; i++) {
            cells[i][22] = 0;
            cells[i][23] = 0;
            if (cells[i][5] == 6) {
                setMode(cells[i], 0);
            }
        }
    }

    private static void fireTriggers() {
        for (int i = 0; i < cells.length; i++) {
            byte[] cell = cells[i];
            if (cell[5] == 5) {
                setMode(cell, 1);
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
            resetCursor(readBuffer, 1);
            replayState = 1;
            hasReplay = true;
        }
    }

    private static void stopReplay() {
        resetCursor(readBuffer, 0);
        replayState = 3;
        hasReplay = true;
    }

    private static void advanceReplay() {
        if (!hasReplay || dialogSprite == null) return;

        // The mode is read before advanceCursor, which is handed readBuffer and may rewrite it; &
        // 255 reads it as unsigned.
        int mode = readBuffer[0] & 255;
        advanceCursor(dialogSprite, readBuffer, false);
        if (mode == 1) {
            // Mode 1 ends in state 2 with hasReplay still set, so drawReplay keeps drawing it;
            // other modes end idle and hidden.
            if (readBuffer[3] != 0) {
                replayState = 2;
                return;
            }
            return;
        }

        if (readBuffer[3] != 0) {
            replayState = 0;
            hasReplay = false;
        }
    }

    private static void drawReplay(Graphics g) {
        if (!hasReplay || dialogSprite == null) return;
        drawCursor(g, dialogSprite, readBuffer, 640, 360, 0);
    }

    /**
     * Newest text goes to slot 0 and the oldest drops off. labels needs at least one slot.
     */
    private static void logMessage(String text) {
        for (int i = labels.length - 1; i > 0; i--) {
            labels[i] = labels[i - 1];
        }
        labels[0] = text;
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

    private static void resetGame2() {
        autoMode = false;
        updateOrigin();
        leftHoldFrames = 0;
        handleMenuInput = 0;
        holdTime = 0;
        releaseFrames = 0;
        flashing = false;
        dirLatch = false;
        firstFrame = false;

        boardDirty = false;
        animFrame = 0;
        resetCursor(fontSpacingBytes, 0);
        animTick = 0;
        cooldown = 0;
        dirty = false;

        creditsShown = true;
    }

    private static void updateOrigin() {
        cursorCol = 5;
        cursorRow = 7;
        byte[] cell = cells[cursorCol + cursorRow * 10];
        // Cells are 20 px and offsets are 1/256 of a cell; + 10 centres on the cell. Example:
        // column 5 with keyState 64 gives 100 + 5 + 10 past offsetX. The row's keyState moves x
        // and the column's colShift moves y.
        cursorPixelX = cell[0] * 20 + ((cell[6] + keyState[cell[1]]) * 20 >> 8) + offsetX + 10;
        blankScreen = cell[1] * 20 + ((cell[7] + colShift[cell[0]]) * 20 >> 8) + offsetY + 10;
    }
}
