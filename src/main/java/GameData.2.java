import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable, CommandListener {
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
    public static byte[] rowFlags;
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
    public static int activeCount;
    public static boolean triggerPending;
    public static byte updateTick;
    public static boolean showPlaceholders;
    public static long timeMillis;
    public static Sprite blockSprite;
    public static Sprite specialSprite;
    public static Sprite animatedSprite;
    public static Sprite effectSprite;
    public static Sprite sparkSprite;
    public static Sprite glowSprite;
    public static Sprite backgroundSprite;
    public static Sprite highlightSprite;
    public static boolean transparentCells;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int bonusTimer;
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
        initBlock(cell);
        type--;
        if (type < colorSet.length) {
            cell[4] = (byte) type;
            cell[5] = 0;
        } else if (type < colorSet.length * 2) {
            cell[4] = (byte) (type - colorSet.length);
            cell[5] = 1;
        } else {
            cell[4] = -1;
            cell[5] = (byte) Math.min(type - colorSet.length * 2 + 2, 7);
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
        removeBlock(target, true, false, false);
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
                byte neighbourShape = cellAt(cell[0] + DIRECTION_DX[opposite], cell[1] + DIRECTION_DY[opposite])[18];
                if (neighbourShape != 0) {
                    joinable = cell[18] == 0 || cell[18] == shapeLinks[direction][neighbourShape];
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
                    current = cellAt(current[0] + DIRECTION_DX[direction], current[1] + DIRECTION_DY[direction]);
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
                    finishDestroy(cell);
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
        boolean columnShifting = (columnFlags[cell[0]] & 8) != 0;
        byte lastDirection = cell[8];
        // Only active blocks, or all blocks while updateAll is set or the row or column shifts,
        // take a movement step.
        if (cell[3] == 1 && (cell[16] != 0 || updateAll != 0 || rowShifting || columnShifting)) {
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
            } else if (cell[8] == gravityDirection) {
                fallingCount++;
            }
            int dx = DIRECTION_DX[cell[8]];
            int dy = DIRECTION_DY[cell[8]];
            int targetX = cell[0] + dx;
            int targetY = cell[1] + dy;
            lastDirection = cell[8];
            byte[] target = cellAt(targetX, targetY);
            boolean moving = false;
            // Moving back against the current offset
            boolean reversed = !instantMoves && (oldOffsetX * dx < 0 || oldOffsetY * dy < 0);
            if (cell[8] != 0 && target != cell) {
                if (reversed) {
                    moving = true;
                } else if (targetX != 0 && targetY != 0 && targetX != 9 && targetY != 14) {
                    if (target != null) {
                        byte targetState = target[3];
                        if (targetState == 0) {
                            moving = true;
                            clearCell(target);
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
                                    if (target[13] != updateTick) {
                                        target[13] = updateTick;
                                        if (target[3] != 0) {
                                            updateBlock(target);
                                        }
                                    }
                                    target = cellAt(targetX, targetY);
                                }
                                moving = true;
                            } else if (target[8] == OPPOSITE_DIRECTION[cell[8]]) {
                                // Two blocks heading at each other may both keep moving only while
                                // they have not yet passed each other's offset.
                                if (!instantMoves && (cell[6] * dx < target[6] * dx || dx == 0)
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
                    hitEdge(cell);
                }
            }
            if (blocked && target != null && canCrush(cell, target) && target[2] == 0) {
                crushBlock(cell, target);
                removeBlock(target, true, false, false);
                moving = true;
                blocked = false;
            }
            if (!moving && blocked && target != null && cell[3] != 0 && target[3] != 0) {
                collideBlocks(cell, target);
            }
            // A block blocked halfway into a move turns around to return to the centre of its own
            // cell.
            if (!moving && !reversed && blocked && cell[8] != 0 && (cell[6] != 0 || cell[7] != 0) && cell[3] == 1
                    && target[3] == 1) {
                cell[8] = (byte) OPPOSITE_DIRECTION[cell[8]];
                moving = true;
                dx = DIRECTION_DX[cell[8]];
                dy = DIRECTION_DY[cell[8]];
                target = cellAt(cell[0] + dx, cell[1] + dy);
            }
            if (moving) {
                movedCount++;
                if (instantMoves) {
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
                if (oldOffsetX == 0 && oldOffsetY == 0 && cell[8] != 0 && cell[8] == gravityDirection) {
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
                        shiftBlock(cell, cell[8]);
                        moveCell(cell, target);
                        swapped = true;
                    }
                }
                if (instantMoves) {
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
                    int effectY = cell[1] * 20 + ((cell[7] + columnOffsetsY[cell[0]]) * 20 >> 8) + boardOffsetY + 10;
                    spawnEffect(5, cell[0] * 20 + ((cell[6] + rowOffsetsX[cell[1]]) * 20 >> 8) + boardOffsetX + 10, effectY);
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
                markMoved(cell);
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
            if ((source = cellAt(cell[0] + backX, cell[1] + backY)) == null || source[3] != 1 || source[8] != cell[8]) {
                removeBlock(cell, false, false, true);
            }
        }
        cell[11] = 0;
        if (!locked && cell[3] == 1 && cell[19] == 0) {
            freeBlockCount++;
        }
        byte[] behind;
        if (trackLanding && (cell[15] == 1 || cell[15] == 2)
                && (behind = cellAt(cell[0] + DIRECTION_DX[OPPOSITE_DIRECTION[cell[15]]], cell[1] + DIRECTION_DY[OPPOSITE_DIRECTION[cell[15]]])) != null
                && (behind[3] == 0 || behind[15] == OPPOSITE_DIRECTION[cell[15]])) {
            landingRows[cell[15] - 1][cell[0]] = cell[1];
        }
        boolean onColumnEdge = cell[0] == 0 || cell[0] == 9;
        boolean onRowEdge = cell[1] == 0 || cell[1] == 14;
        // Border positions never clear the row and column flags.
        if (cell[3] != 0) {
            if (!onRowEdge) {
                columnFlags[cell[0]] &= ~1;
            }
            if (!onColumnEdge) {
                rowFlags[cell[1]] &= ~1;
            }
        }
        if (cell[3] == 1 && (stopped || crossed || swapped || cell[8] != 0 || dying)) {
            if (!onRowEdge) {
                columnFlags[cell[0]] &= ~2;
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
                        matchedPerColor[cell[4]]++;
                    }
                    matchedCount++;
                    maxMatchSize = Math.max(maxMatchSize, matched);
                }
                // Distances to the edge are gathered only for blocks not in a fall run, or whose
                // last move was not in their own direction.
                if (cell[14] == 0 || lastDirection != cell[15]) {
                    if (cell[15] == gravityDirection) {
                        int distance;
                        if ((distance = distanceToEdge(cell[0], cell[1], gravityDirection)) != -1) {
                            nearestGravityDistance = Math.min(nearestGravityDistance, distance);
                        }
                    } else {
                        int distance;
                        if (cell[15] == OPPOSITE_DIRECTION[gravityDirection]
                                && (distance = distanceToEdge(cell[0], cell[1], OPPOSITE_DIRECTION[gravityDirection])) != -1) {
                            nearestOppositeDistance = Math.min(nearestOppositeDistance, distance);
                        }
                    }
                }
            }
            typeCounts[cell[5]]++;
            if (cell[2] == 0) {
                freeTypeCounts[cell[5]]++;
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
        int x = cell[0] * 20 + ((cell[6] + rowOffsetsX[cell[1]]) * 20 >> 8) + boardOffsetX;
        int y = cell[1] * 20 + ((cell[7] + columnOffsetsY[cell[0]]) * 20 >> 8) + boardOffsetY;
        drawBlockAt(cell, graphics, layer, x, y);
        if (layer == 0) {
            // Blocks on a shifting row or column wrap around the board
            if (rowOffsetsX[cell[1]] != 0) {
                // 160 is eight cells and 260 is thirteen, the inner width and height of the board.
                // The copy shows the part of the block that wraps past the far side.
                if (cell[0] == 8) {
                    drawBlockAt(cell, graphics, layer, x - 160, y);
                }
                if (cell[0] == 1) {
                    drawBlockAt(cell, graphics, layer, x + 160, y);
                }
            }
            if (columnOffsetsY[cell[0]] != 0) {
                if (cell[1] == 13) {
                    drawBlockAt(cell, graphics, layer, x, y - 260);
                }
                if (cell[1] == 1) {
                    drawBlockAt(cell, graphics, layer, x, y + 260);
                }
            }
        }
        if (cell[3] == 1 && cell[19] == 0) {
            int centerX = cell[0] * 20 + ((cell[6] + rowOffsetsX[cell[1]]) * 20 >> 8) + boardOffsetX + 10;
            int centerY = cell[1] * 20 + ((cell[7] + columnOffsetsY[cell[0]]) * 20 >> 8) + boardOffsetY + 10;
            if (cell[22] != 0) {
                Sprite glow = glowSprite;
                int frame = (cell[22] & 0xff) % glow.getFrameCount(2);
                glowSprite.drawAnimationFrame(graphics, 2, frame, centerX, centerY, 0);
            }
            if (cell[23] != 0) {
                Sprite spark = sparkSprite;
                spark.setPalette(2);
                // Frame 0 is skipped; the timer cycles through frames 1 to the last.
                spark.drawAnimationFrame(graphics, 0, (cell[23] & 0xff) % (spark.getFrameCount(0) - 1) + 1, centerX - 2, centerY, 0);
            }
        }
    }

    private static void drawBlockAt(byte[] cell, Graphics graphics, int layer, int x, int y) {
        boolean clearBackground = (cell[3] == 0 || cell[3] == 1) && !transparentCells;
        boolean special = cell[5] != 0;
        Sprite blocks = blockSprite;
        Sprite highlight = highlightSprite;
        if (layer == 0) {
            int drawX = x;
            int drawY = y;
            if (clearBackground) {
                // Only empty cells and dying blocks show the background. It is clipped to the
                // 20-pixel cell and drawn from a fixed position, so the pieces line up across
                // cells.
                if (backgroundSprite != null && backgroundEnabled && (cell[3] != 1 || cell[19] > 0)) {
                    saveClip(graphics);
                    graphics.clipRect(drawX, drawY, 20, 20);
                    backgroundSprite.drawFrame(graphics, 0, 258, 60, 0);
                    restoreClip(graphics);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, 20, 20);
                }
            }
            if (cell[11] != 0 && shakeEffects) {
                drawX += randomInt(-1, 2);
                drawY += randomInt(-1, 2);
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
                            int frameCount = animatedSprite.getFrameCount(0);
                            animatedSprite.drawAnimationFrame(graphics, 0, animationTick % frameCount, drawX, drawY, 0);
                        } else {
                            int tile = specialTileFrames[cell[5]];
                            // Type-1 blocks pick their tile by colour palette on top of the base
                            // tile.
                            if (cell[5] == 1) {
                                tile += colorPalettes[cell[4]];
                            }
                            specialSprite.setPalette(0);
                            specialSprite.drawTile(graphics, tile, drawX, drawY, 0);
                        }
                    }
                } else if (cell[19] == 0 || cell[19] <= 3 && cell[4] >= 0) {
                    int palette = colorPalettes[cell[4]];
                    // The last palette is the flash colour, used for the first two steps of
                    // destruction and while flashTimer runs.
                    if (flashTimer > 0 || cell[19] > 0 && cell[19] <= 2) {
                        palette = blocks.paletteCount - 1;
                    }
                    blocks.setPalette(palette);
                    blocks.drawFrame(graphics, cell[18], drawX, drawY, 0);
                }
            }
        }
        if (cell[3] == 1 && layer == 1) {
            if (cell[11] != 0 && cell[19] == 0) {
                highlight.drawFrame(graphics, cell[18], x, y, 0);
            }
            int effectFrame;
            // The effect byte holds the frame plus one, and zero means no effect. Each draw moves
            // it on by one frame until the animation runs out.
            if ((effectFrame = (cell[12] & 0xff) - 1) != -1) {
                Sprite effects = effectSprite;
                if (effectFrame < effects.getFrameCount(0)) {
                    effects.drawAnimationFrame(graphics, 0, effectFrame, x + 10, y + 10, 0);
                    cell[12] = (byte) (effectFrame + 2);
                } else {
                    cell[12] = 0;
                }
            }
        }
    }
}
