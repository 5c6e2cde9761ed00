/**
 * Turns pointer positions into touchState bit masks that the game polls. setTouch records the
 * position and throttles taps, then tests screen rectangles chosen by the GameData screen and
 * overlays; later matches overwrite earlier ones, and some tests update GameData selections
 * directly. isStateSet reads a mask and marks the state consumed, and updateInput then clears it.
 * setListBox must run before a touch for list rows to be hit.
 */
public final class TouchInput {
    /**
     * This is the throttled tap position used by the hit tests. A value of -1 misses every
     * rectangle whose left or top edge is -1 or more.
     */
    public static int touchX = -1;
    public static int touchY = -1;
    /**
     * Every reported position, without throttling, for isPointerIn.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static int touchState;
    public static boolean touchConsumed = false;
    public static long lastTouchTime;
    public static int listBoxX;
    public static int listBoxY;
    public static int listBoxW;
    public static int listRowH;
    public static int listBoxH;

    /**
     * The full-screen tap check runs on the last touch position before both positions are cleared.
     */
    public static void resetTouch() {
        handleScreenTap();
        pointerX = pointerY = -1;
        touchX = touchY = -1;
    }

    public static void setTouch(int x, int y) {
        // touchState is cleared on every call, so only a hit from this touch survives.
        touchState = 0;
        pointerX = x;
        pointerY = y;
        // a new tap is only taken every 280 ms
        if (System.currentTimeMillis() - lastTouchTime >= 280L) {
            // Within 280 ms of the last accepted tap, touchX and touchY keep the old position, so
            // the tests below see the earlier tap again.
            touchX = x;
            touchY = y;
            lastTouchTime = System.currentTimeMillis();
        }
        handleSoftKeys();
        handleArrowButtons();
        // The dialog checks run once per ready dialog: dialogReady, true here, is toggled to false
        // at the end, as is buttonsShown.
        if (GameData.inMenu && GameData.dialogReady) {
            int total = GameData.firstVisibleRow;
            if (isTouchIn(listBoxX, listBoxY, listBoxX + listBoxW, listBoxY + listBoxH)) {
                // Picks the row under the touch. For example, listBoxY 100, listRowH 40 and touchY 185
                // give 85 / 40 = 2, so cursorPos = firstVisibleRow + 2.
                GameData.cursorPos = total + (touchY - listBoxY) / listRowH;
                touchState = 131072;
                listBoxX = listBoxY = listBoxW = listBoxH = 0;
            }

            if (GameData.buttonsShown) {
                if (isTouchIn(290, 82, 350, 112)) {
                    touchState = 130;
                }

                if (isTouchIn(290, 284, 350, 312)) {
                    touchState = 8196;
                }

                int delta = GameData.cursorPos - total;
                // Each of the two side buttons is 30 px tall, centred on the selected row (delta
                // rows below listBoxY) and sideArrowOffset to either side of listBoxX.
                if (isTouchIn(listBoxX - GameData.sideArrowOffset + 20, listBoxY + delta * listRowH + listRowH / 2 - 15, listBoxX - GameData.sideArrowOffset + 90, listBoxY + delta * listRowH + listRowH / 2 + 15)) {
                    touchState = 520;
                }

                if (isTouchIn(listBoxX + GameData.sideArrowOffset + 20, listBoxY + delta * listRowH + listRowH / 2 - 15, listBoxX + GameData.sideArrowOffset + 75, listBoxY + delta * listRowH + listRowH / 2 + 15)) {
                    touchState = 2064;
                }

                GameData.buttonsShown = !GameData.buttonsShown;
            }

            listBoxX = listBoxY = listBoxW = listBoxH = 0;
            GameData.dialogReady = !GameData.dialogReady;
        }

        if (!GameData.inMenu && GameData.panelOpen && !GameData.slotInputReady && isTouchIn(0, 0, 640, 360)) {
            touchState = 1024;
            GameData.panelOpen = !GameData.panelOpen;
            if (GameData.messageShown && (GameData.dialogSprite == null || GameData.replayState == 2)) {
                pointerX = pointerY = -1;
            }
        }

        if (!GameData.inMenu && GameData.slotInputReady && isTouchIn(202, 81, 446, 271)) {
            int previousItem = GameData.selectedStage;

            // Each of the eight slots is a rectangle placed relative to the screen point 320, 180
            // by spriteOffsets and sized by spriteSizes; the first match wins.
            for (int j = 0; j < 8; j++) {
                if (isTouchIn(320 + GameData.spriteOffsets[j][0], 180 + GameData.spriteOffsets[j][1], GameData.spriteOffsets[j][0] + GameData.spriteSizes[j][0] + 320, GameData.spriteOffsets[j][1] + GameData.spriteSizes[j][1] + 180)) {
                    GameData.selectedStage = j;
                    // Slots beyond min(7, bestStage) are refused and the previous selection is
                    // kept; slot bestStage itself is still accepted.
                    if (GameData.selectedStage > Math.min(7, GameData.bestStage)) {
                        GameData.selectedStage = previousItem;
                        break;
                    }

                    // Moving to a lower slot reports 520 and a higher one 2064, the same codes as
                    // the left and right list buttons; tapping the slot already selected reports
                    // 1024.
                    if (previousItem > GameData.selectedStage) {
                        touchState = 520;
                    } else {
                        touchState = 2064;
                    }

                    if (previousItem == GameData.selectedStage) {
                        touchState = 1024;
                    }
                    break;
                }
            }
        }

        // Each button reacts only at the tutorial step that expects it, but the buttons are hidden
        // after any touch.
        if (GameData.tutorialButtonsShown) {
            if (isTouchIn(490, 70, 566, 124) && GameData.tutorialStep == 6) {
                touchState = 32;
            } else if (isTouchIn(490, 8, 566, 65) && GameData.tutorialStep == 9) {
                touchState = 65536;
            }

            GameData.tutorialButtonsShown = !GameData.tutorialButtonsShown;
        }

        if (GameData.sideMenuShown && isTouchIn(490, 8, 566, 65)) {
            touchState = 65536;
            GameData.sideMenuShown = !GameData.sideMenuShown;
        }

        if (GameData.hintShown && isTouchIn(490, 70, 566, 124)) {
            touchState = 32;
            GameData.hintShown = !GameData.hintShown;
        }

        if (!GameData.inMenu && GameData.letterGridShown && isTouchIn(15, 128, 375, 278)) {
            // Cells are 40 by 50 px with nine per row, and taps in a cell's border are ignored.
            // For example, a touch at 100, 200 becomes 87, 74, which is column 2, row 1, letter 11
            // and letterTapState 3. touchX and touchY stay shifted afterwards.
            touchX -= 13;
            touchY -= 126;
            if (touchX % 40 >= 3 && touchX % 40 <= 38 && touchY % 50 >= 4 && touchY % 50 <= 47) {
                GameData.tappedLetter = touchX / 40 + touchY / 50 * 9;
                GameData.letterTapState = GameData.tappedLetter / 3;
            }

            GameData.letterGridShown = !GameData.letterGridShown;
        }
    }

    /**
     * Edges are exclusive, so a touch exactly on x1, x2, y1 or y2 misses.
     */
    public static boolean isTouchIn(int x1, int y1, int x2, int y2) {
        return touchX > x1 
                && touchX < x2 
                && touchY > y1 
                && touchY < y2;
    }

    public static boolean isPointerIn(int x1, int y1, int x2, int y2) {
        return pointerX > x1
                && pointerX < x2 
                && pointerY > y1 
                && pointerY < y2;
    }

    private static void setStateIfIn(int state, int x1, int y1, int x2, int y2) {
        if (isTouchIn(x1, y1, x2, y2)) {
            touchState = state;
        }
    }

    private static void clearState() {
        touchState = 0;
    }

    private static void consumeLatch() {
        if (touchState != 0) {
            if (touchConsumed) {
                clearState();
                return;
            }
        } else {
            touchConsumed = false;
        }
    }

    /**
     * dy is the centre of the first row, so listBoxY is moved up half a row. dh must be nonzero
     * whenever the box can be hit, because setTouch divides by it.
     */
    public static void setListBox(int dx, int dy, int dw, int ds, int dh) {
        listBoxX = dx;
        // For example, dy 120 with dh 40 puts the top of the box at 100.
        listBoxY = dy - dh / 2;
        listBoxW = dw;
        listRowH = dh;
        listBoxH = ds;
    }

    private static void handleSoftKeys() {
        setStateIfIn(262144, 0, 320, 100, 365);
        setStateIfIn(524288, 540, 320, 640, 365);
    }

    /**
     * When state 20 is on top of the stack there are four arrow areas; with state 22 there is only
     * the left and right pair, placed 30 px lower.
     */
    private static void handleArrowButtons() {
        // stateIdStackTop must be a valid index into stateIdStack.
        if ((GameData.stateIdStack[GameData.stateIdStackTop] == 20)) {
            setStateIfIn(520, 205, 300, 275, 330);
            setStateIfIn(2064, 365, 300, 435, 330);
            setStateIfIn(130, 285, 110, 355, 150);
            setStateIfIn(8196, 285, 260, 355, 300);
            return;
        } else if ((GameData.stateIdStack[GameData.stateIdStackTop] == 22)) {
            setStateIfIn(520, 205, 330, 275, 360);
            setStateIfIn(2064, 365, 330, 435, 360);
        }
    }

    private static void handleScreenTap() {
        if (GameData.stateIdStack[GameData.stateIdStackTop] == 7) {
            setStateIfIn(402566, 0, 0, 640, 320);
        }

    }

    public static void updateInput() {
        consumeLatch();
    }

    /**
     * Any overlap with stateMask marks the state consumed, so the next updateInput clears it.
     */
    public static boolean isStateSet(int stateMask) {
        if ((touchState & stateMask) != 0) {
            touchConsumed = true;
        }

        return (touchState & stateMask) != 0;
    }
}
