import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable, CommandListener {
    public static boolean dirty2;
    public static int busyCount;
    public static int animFrame3;
    public static int levelIndex;
    public static final int[][] neighborTable = { { 0 }, { 2, 3, 4 }, { 1, 3, 4 }, { 4, 1, 2 }, { 3, 1, 2 }, { 4, 2 }, { 3, 2 }, { 4, 1 }, { 3, 1 }, { 1, 2, 3, 4 } };
    public static byte flashPending;
    public static byte cooldown2;
    public static boolean musicOn = true;
    public static boolean active = true;
    public static final int[] colorPalette = { 16711680, 8191773, 1936639, 16750113, 10100223, 1966055 };
    public static final int[] checkBit = { 0, 1, 2, 3, 4, 5, 6 };
    public static int minCol; // left column of the current reach area
    public static int minRow; // top row of the current reach area
    public static int frameCount2; // right column of the current reach area
    public static int maxRow; // bottom row of the current reach area
    public static int boardCount;
    public static int bonus;
    public static int selectedIndex = -1;
    public static String[] cellNames;
    public static final int[] dirDx = { 0, 0, 0, -1, 1 };
    public static final int[] dirDy = { 0, -1, 1, 0, 0 };
    public static final int[] oppositeDir = { 0, 2, 1, 4, 3 };
    public static final int[] cardOrderA = { 0, 4, 3, 1, 2 };
    public static byte[][] cells;
    public static byte[] colFlags;
    public static byte[] rowFlags;
    public static byte[] colShift; // per-column vertical pixel offset
    public static byte[] keyState; // per-row horizontal pixel offset
    public static byte[] colLock; // per-column shift amount
    public static byte[] colPending; // per-row shift amount
    public static boolean dirtyRows;
    public static boolean paused2;
    public static int difficulty4;
    public static byte[] buffer;
    public static int cursorRow3;
    public static int cursorX2;
    public static int tickCount;
    public static int boxCount;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int activeCount;
    public static int cursorY;
    public static int blockCount;
    public static int angle;
    public static int bonusCount;
    public static int[] levelScores;
    public static int clipStackLimit;
    public static int maxScore;
    public static int bestMin;
    public static int bestMax;
    public static int[] colScores;
    public static int[] bannerPixels;
    public static int rowCount;
    public static int actionTimer;
    public static int ammo;
    public static int anchorX;
    public static int anchorY;
    public static final int[] palette;
    public static boolean boardValid;
    public static boolean bonusActive;
    public static int colorCount;
    public static int colSolveCount;
    public static int blinkTimer;
    public static boolean changed;
    public static byte cmd;
    public static byte[] byteBuf;
    public static int lives;
    public static int cellSize;
    public static boolean collided;
    public static BitmapSprite arrowUp;
    public static int offsetX;
    public static int offsetY;
    public static boolean autoPlay;
    public static int gameMode;
    public static boolean autoSolve;
    public static boolean hasMusic;
    public static int camX;
    public static boolean camLocked;
    public static int levelCount;
    public static int levelMode;
    public static boolean hasAlarm;
    public static boolean hasTextBox;
    public static int blockInput;
    public static boolean isSaving;

    /**
     * Advances the game by one tick. The order matters: per-cell state is refreshed during the
     * scan, links are settled only once nothing is moving, and cmd is bumped last so the next tick
     * sees every cell as stale.
     */
    private static void step(final boolean boardChanged) {
        dirty2 = boardChanged;
        int nextAmmo;
        // ammo cycles 0..4 only while a selection exists. For example 4 becomes 5 % 5 = 0. With no
        // selection it is held at 0.
        if (boxCount == 0) {
            nextAmmo = 0;
        }
        else {
            ammo++;
            nextAmmo = ammo % 5;
        }
        ammo = nextAmmo;
        activeCount = 0;
        cursorY = 0;
        blockCount = 0;
        angle = 0;
        bonusCount = 0;
        // Steps by 2 and wraps below 500, so anchorX only takes even values 0..498 if it starts
        // even.
        anchorX = (anchorX + 2) % 500;
        anchorY = (anchorY + 1) % palette.length;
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
        for (int i = 0; i < levelScores.length; ++i) {
            levelScores[i] = 0;
        }
        for (int i = 0; i < colScores.length; ++i) {
            colScores[i] = 0;
        }
        for (int i = 0; i < bannerPixels.length; ++i) {
            bannerPixels[i] = 0;
        }
        clipStackLimit = 0;
        maxScore = 0;
        bestMin = 999;
        bestMax = 999;
        rowCount = 0;
        actionTimer = 0;
        int scanCol = 0;
        int scanRow = 0;
        // A zero difficulty4 falls back to direction 2. With levels loaded and autoSolve off,
        // levelMode decides instead.
        int moveDir = difficulty4;
        if (moveDir == 0) {
            moveDir = 2;
        }
        boolean firstCell = true;
        boolean scanning = true;
        boolean checkPairs = levelCount > 0;
        if (!autoSolve && levelCount > 0) {
            moveDir = levelMode;
        }
        byteBuf = null;
        // While blockInput is set no pairs are compared. That also keeps the link settling below
        // from being skipped for that reason.
        if (blockInput != 0) {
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
            // The cmd stamp makes this reset run at most once per cell per tick. The check is
            // equality only, so the byte wrapping of cmd does no harm.
            if (cell[13] != cmd) {
                cell[13] = cmd;
                cell[10] = 0;
                if (cell[20] > 0) {
                    cell[20]--;
                }
                if (cell[3] != 0) {
                    updateCell(cell);
                }
            }
            if (cell[3] != 0 && cell[17] != 0) {
                ++angle;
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
            // byteBuf holds the previous cell in scan order with cell[2] == 0, so each such cell
            // is compared with the one before it. After a swap sets hasAlarm, byteBuf stops
            // advancing.
            if (checkPairs) {
                final byte[] current = cells[scanCol + scanRow * 10];
                current[18] = 0;
                if (current[2] == 0) {
                    if (byteBuf != null) {
                        byte[] second = current;
                        byte[] first = byteBuf;
                        if (first[2] == 0 && second[2] == 0) {
                            // The pair is reordered so that first is the cell whose [15] matches
                            // difficulty4. Doing so sets a two-tick cooldown.
                            if (first[15] != difficulty4) {
                                final byte[] tmp = first;
                                first = second;
                                second = tmp;
                                cooldown2 = 2;
                            }
                            boolean doSwap;
                            if (hasTextBox) {
                                doSwap = first[3] == 0 && second[3] != 0;
                            }
                            else if (autoSolve) {
                                doSwap = (second[3] == 1 && second[4] > first[4]) | (first[3] == 0 && second[3] != 0);
                            }
                            else {
                                doSwap = first[3] == 1 && second[3] == 1 && second[4] > first[4];
                            }
                            if (doSwap) {
                                swapCells(first, second);
                                hasAlarm = true;
                            }
                        }
                    }
                    if (!hasAlarm) {
                        byteBuf = cells[scanCol + scanRow * 10];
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
                    if (--scanCol == 0) {
                        scanCol = 9;
                        if (--scanRow == -1) {
                            scanning = false;
                        }
                    }
                    break;
                case 3:
                    if (--scanRow == 0) {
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
        if (blockInput != 0 && autoPlay) {
            if (leadUnit != null) {
                updateUnit(leadUnit, false, false, false);
            }
            if (otherUnit != null) {
                updateUnit(otherUnit, false, false, false);
            }
        }
        bonusActive = false;
        // Settling runs once per quiet spell: boardValid stays true until something becomes active
        // again. bonusActive is true only on the tick it runs.
        if (activeCount <= 0 && !checkPairs && blockCount == 0) {
            if (!boardValid) {
                boardValid = true;
                bonusActive = true;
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
                                    final byte[] neighbor = cellAt(cell[0] + dirDx[dir], cell[1] + dirDy[dir]);
                                    boolean linked = false;
                                    // A link survives only if the neighbour can connect and lists
                                    // the opposite direction. Dropping one link can break the
                                    // neighbour's, which is why the outer loop repeats. The loop
                                    // ends because links are only ever removed.
                                    if (canConnect(cell, neighbor) && hasDirection(neighborTable[neighbor[18]], oppositeDir[dir])) {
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
                        if (cell[3] == 1 && cell[2] == 0 && cell[5] == 0 && active) {
                            expandReach(cell);
                            // Growth is tried only if the area already spans more than one column,
                            // or can slide left or right. It must likewise span more than one row,
                            // or slide up or down.
                            if ((minCol != frameCount2 || slideAlong(cell, 3, false, false) || slideAlong(cell, 4, false, false))
                                    && (minRow != maxRow || slideAlong(cell, 1, false, false) || slideAlong(cell, 2, false, false))) {
                                updateEdgeTypes();
                                // cardOrderA cycles 2 → 3 → 1 → 4 → 2: down, left, up, right. A
                                // success resets tries to 4, so the loop stops only after four
                                // failures in a row.
                                int dir = 2;
                                int tries = 4;
                                while (tries > 0) {
                                    // Horizontal steps are allowed only while the area is narrower
                                    // than levelIndex columns. With levelIndex 4, a width of 3 may
                                    // still move and a width of 4 may not.
                                    final boolean fitsX = dirDx[dir] == 0 || frameCount2 - minCol < levelIndex - 1;
                                    final boolean fitsY = dirDy[dir] == 0 || maxRow - minRow < levelIndex - 1;
                                    if (fitsX && fitsY && slideAlong(cell, dir, false, false)) {
                                        updateEdgeTypes();
                                        tries = 4;
                                    }
                                    else {
                                        tries--;
                                    }
                                    dir = cardOrderA[dir];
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
        if (blockInput == 0 && camLocked) {
            // A settle forces this pass. A column or row lacking bit 1 sets changed again, so the
            // pass repeats next tick.
            changed |= bonusActive;
            if (changed) {
                changed = false;
                // With hasMusic, either vertical difficulty enables both vertical directions. The
                // same holds for the horizontal pair.
                final boolean useDir1 = difficulty4 == 1 || (hasMusic && difficulty4 == 2);
                final boolean useDir2 = difficulty4 == 2 || (hasMusic && difficulty4 == 1);
                final boolean useDir3 = difficulty4 == 3 || (hasMusic && difficulty4 == 4);
                final boolean useDir4 = difficulty4 == 4 || (hasMusic && difficulty4 == 3);
                // Captured once so every applyRange call in this pass gets the same value.
                final boolean hasMusicAtStart = hasMusic;
                if (useDir1 || useDir2) {
                    // Columns are handled outward from column 5: 6..8, then 4..1. Unless hasMusic
                    // is set, each column waits on bit 0 of its neighbour nearer the centre.
                    for (int col = 6; col < 9; col++) {
                        if (hasMusic || (colFlags[col - 1] & 1) != 0) {
                            if ((colFlags[col] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir2) {
                                    applyRange(col, 13, 1, 3, hasMusicAtStart);
                                }
                                if (useDir1) {
                                    applyRange(col, 1, 2, 3, hasMusicAtStart);
                                }
                            }
                        }
                    }
                    for (int col = 4; col > 0; col--) {
                        if (hasMusic || (colFlags[col + 1] & 1) != 0) {
                            if ((colFlags[col] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir2) {
                                    applyRange(col, 13, 1, 4, hasMusicAtStart);
                                }
                                if (useDir1) {
                                    applyRange(col, 1, 2, 4, hasMusicAtStart);
                                }
                            }
                        }
                    }
                }
                if (useDir3 || useDir4) {
                    // Rows are handled outward from row 7 the same way: 8..13, then 6..1.
                    for (int row = 8; row < 14; row++) {
                        if (hasMusic || (rowFlags[row - 1] & 1) != 0) {
                            if ((rowFlags[row] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir4) {
                                    applyRange(8, row, 3, 1, hasMusicAtStart);
                                }
                                if (useDir3) {
                                    applyRange(1, row, 4, 1, hasMusicAtStart);
                                }
                            }
                        }
                    }
                    for (int row = 6; row > 0; row--) {
                        if (hasMusic || (rowFlags[row + 1] & 1) != 0) {
                            if ((rowFlags[row] & 2) == 0) {
                                changed = true;
                            }
                            else {
                                if (useDir4) {
                                    applyRange(8, row, 3, 2, hasMusicAtStart);
                                }
                                if (useDir3) {
                                    applyRange(1, row, 4, 2, hasMusicAtStart);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (blockInput == 0) {
            if (gameMode == 6) {
                final int oldLives = lives;
                final int oldCellSize = cellSize;
                // lives and cellSize are 8.8 fixed point, gaining 1/16 cell per tick. A row moves
                // one cell when the whole part changes, which is every 16 ticks. For example 240 →
                // 256 turns lives >> 8 from 0 to 1.
                lives += 16;
                cellSize += 16;
                final int livesStep = lives >> 8;
                final int oldLivesStep = oldLives >> 8;
                final int sizeStep = cellSize >> 8;
                final int oldSizeStep = oldCellSize >> 8;
                for (int row = 0; row < 15; row++) {
                    int direction;
                    // The sign of the row's pending shift picks the direction: positive sweeps
                    // toward 4, negative toward 3, and zero leaves the row alone.
                    if (colPending[row] > 0) {
                        // The byte cast wraps the sub-cell offset into -128..127. lives 240 gives
                        // 112, and lives 256 gives 128, which becomes -128, in step with the
                        // sweep.
                        keyState[row] = (byte) (lives - 128);
                        if (livesStep == oldLivesStep) {
                            continue;
                        }
                        direction = 4;
                    }
                    else {
                        if (colPending[row] >= 0) {
                            continue;
                        }
                        keyState[row] = (byte) (-(cellSize - 128) - 1);
                        if (sizeStep == oldSizeStep) {
                            continue;
                        }
                        direction = 3;
                    }
                    sweepLine(1, row, direction);
                    cooldown2 = 2;
                }
            }
            else {
                // These counts report how many columns and rows moved this tick.
                colorCount = 0;
                colSolveCount = 0;
                if (dirtyRows) {
                    for (int col = 0; col < 10; col++) {
                        final byte shift = colLock[col];
                        if (shift != 0) {
                            shiftColumn(col, shift);
                            colSolveCount++;
                        }
                    }
                }
                if (paused2) {
                    for (int row = 0; row < 15; row++) {
                        final byte shift = colPending[row];
                        if (shift != 0) {
                            shiftRow(row, shift);
                            colorCount++;
                        }
                    }
                }
            }
        }
        ++cmd;
        if (cooldown2 > 0) {
            --cooldown2;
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
     * Pass 0 repaints cells queued via [17], or every cell while flashPending is set. Each such
     * pass uses up one busyCount for a full repaint. Pass 1 overlays cells with [12], [11] or [19]
     * set.
     */
    private static void paintCells(final Graphics graphics, final int draw) {
        if (draw == 0 && GameData.busyCount > 0) {
            GameData.flashPending = 1;
            --GameData.busyCount;
        }
        if (GameData.arrowUp == null) {
            graphics.setColor(4227200);
            graphics.fillRect(20, 20, 159, 259);
        }
        for (int i = 0; i < GameData.cells.length; ++i) {
            final byte[] c = GameData.cells[i];
            if (c != null) {
                if (draw == 0) {
                    if (c[17] == 0 && GameData.flashPending == 0) {
                        continue;
                    }
                    c[17] = 0;
                    drawCell(c, graphics, 0);
                }
                else if (draw == 1) {
                    if (c[12] == 0 && c[11] == 0 && c[19] == 0) {
                        continue;
                    }
                    drawCell(c, graphics, 1);
                }
            }
        }
        // Cleared after the loop so a forced full repaint happens only once.
        GameData.flashPending = 0;
    }
    
    /**
     * Draws markers only on the bottom border row, columns 1..8 (cells 141..148). They are drawn
     * while that row's bit 0 is clear or on odd blinkTimer ticks.
     */
    private static void paintMarkers(final Graphics graphics) {
        if (!GameData.isSaving) {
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
            n = GameData.colorPalette[GameData.checkBit[array[4]]];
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
        if (GameData.boxCount == 0) {
            return;
        }
        for (int i = 0; i < GameData.cells.length; ++i) {
            GameData.cells[i][9] = 0;
        }
        GameData.boxCount = 0;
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
        expandReach(array);
        for (int col = GameData.minCol; col <= GameData.frameCount2; ++col) {
            for (int row = GameData.minRow; row <= GameData.maxRow; ++row) {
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
     * centre in boardOffsetX/Y.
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
            return GameData.boxCount;
        }
        if (!countOnly) {
            clearSelection();
        }
        GameData.cursorRow3 = 0;
        // -1 means no colour chosen yet. The first matching unit fixes it.
        GameData.cursorX2 = -1;
        addCandidate(col, row);
        int count = 0;
        if (!countOnly) {
            GameData.boardOffsetX = 0;
            GameData.boardOffsetY = 0;
            GameData.tickCount = -1;
        }
        // flood fill over same-coloured units, the buffer holds column/row pairs
        for (int i = 0; i < GameData.cursorRow3; i += 2) {
            final int cellX = GameData.buffer[i + 0] & 0xFF;
            final int cellY = GameData.buffer[i + 1] & 0xFF;
            final byte[] array = GameData.cells[cellX + cellY * 10];
            if (array[3] == 1) {
                final byte color = array[4];
                final boolean busy = array[23] != 0 || array[22] != 0;
                if (color != -1 && array[19] == 0 && (color == GameData.cursorX2 || GameData.cursorX2 == -1) && array[5] == 0 && !busy && (!linkedOnly || array[18] != 0)) {
                    GameData.cursorX2 = color;
                    ++count;
                    if (countOnly) {
                        array[10] = 1;
                    }
                    else {
                        // Sub-cell offsets are in 1/256 of a 20-pixel cell. An offset sum of 128
                        // adds 10 pixels.
                        GameData.boardOffsetX += array[0] * 20 + ((array[6] + GameData.keyState[array[1]]) * 20 >> 8) + GameData.offsetX;
                        GameData.boardOffsetY += array[1] * 20 + ((array[7] + GameData.colShift[array[0]]) * 20 >> 8) + GameData.offsetY;
                        array[9] = 1;
                        GameData.tickCount = array[4];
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
            GameData.boxCount = count;
            if (count > 0) {
                // The pixel sums become the average position of the group.
                GameData.boardOffsetX /= count;
                GameData.boardOffsetY /= count;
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
        for (int i = 0; i < GameData.cursorRow3; i += 2) {
            if ((GameData.buffer[i + 0] & 0xFF) == col && (GameData.buffer[i + 1] & 0xFF) == row) {
                return;
            }
        }
        GameData.buffer[GameData.cursorRow3++] = (byte)col;
        GameData.buffer[GameData.cursorRow3++] = (byte)row;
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
        GameData.boxCount = 0;
    }
    
    private static void applyAt(final int col, final int row, final int value, final boolean flag) {
        propagateFlow(GameData.cells[col + row * 10], value, flag);
    }
}
