import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameData extends Canvas implements Runnable, CommandListener {
    public static byte selectedEntry;
    public static boolean updating = true;
    public static boolean redraw = true;
    public static final int[] TILE_FRAMES = {83, 84, 85, 86, 87, 88};
    public static final int maxColors = ((GameData) null).palette.length;
    public static int tickCount;
    public static long frameTime;
    public static int cursor;
    public static int layer;

    /**
     * Direction tables indexed 0 to 4: 0 does not move, 1 and 2 step y by -1 and +1, 3 and 4 step
     * x by -1 and +1.
     */
    public static final int[] DX = {0, 0, 0, -1, 1};
    public static final int[] DY = {0, -1, 1, 0, 0};
    /**
     * Maps each direction to its reverse, 1 with 2 and 3 with 4.
     */
    public static final int[] OFF = {0, 2, 1, 4, 3};
    /**
     * Rotates 1 to 3, 3 to 2, 2 to 4 and 4 to 1, so four applications give back the start
     * direction.
     */
    public static final int[] REPLACE = {0, 3, 4, 2, 1};

    public static byte[][] cells;
    public static int pageIndex;
    public static byte[] blockData;
    public static byte[] rowData;
    public static byte[] columnData;
    public static byte[] rowSpeeds;
    public static byte[][] columnBounds;
    public static boolean boardLocked;
    public static int oppositeDirection;
    public static byte[] messageBuffer;
    public static int rowCount;
    public static int shiftX;
    public static int shiftY;
    public static int moveCount;
    public static int gameOverState;
    public static int speedLevel;
    public static int pendingMoves;
    public static int blocksLeft;
    public static int lastBlocksLeft;
    public static int dropCount;
    public static int frontSpace;
    public static int backSpace;
    public static int[] unlockFlags;
    public static int[] scoreTable;
    public static final int[] levelTargets;
    public static boolean matchesChecked;
    public static boolean wrapEdges;
    public static boolean inputLocked;
    public static byte[] pathData;
    public static int exitMode;
    public static boolean timerRunning;
    public static boolean frozen;
    public static boolean spawnBlocked;
    public static boolean introStarted;
    public static int inputMode;
    public static boolean pushRequested;
    public static short[] entities;
    public static int entityCount;
    public static long startTime;
    public static boolean gameCompleted;
    public static Sprite titleSprite;
    public static Sprite effectSprite;
    public static Sprite mainSprite;
    public static Sprite sideSprite;
    public static int resultValue;
    public static int animationOffset;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int bonusCount;
    public static int selectedBlock;
    public static int edgeCount;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int keyState;
    public static int comboCount;

    // Scripted objective queue
    public static byte scriptIndex;
    public static byte scriptX;
    public static byte scriptY;
    public static byte scriptParam;
    public static byte scriptAction;
    public static int textDelay;
    public static int actionDelay;
    public static boolean scriptFlag;
    public static int messageCooldown;
    public static byte[] scriptXs;
    public static byte[] scriptYs;
    public static byte[] scriptParams;
    public static byte[] scriptActions;
    public static int[] scriptTextDelays;
    public static int[] scriptActionDelays;
    public static boolean[] scriptFlags;
    public static int scriptLength;

    public static boolean bonusPending;
    public static boolean actionAllowed;
    public static int progressValue;
    public static int totalMoves;
    public static int totalMatches;
    public static int totalCombos;
    public static boolean skipping;
    public static int recordScore;
    public static int recordTime;
    public static int recordCombo;
    public static int recordChain;
    public static int recordLevel;
    public static int recordBlocks;
    public static int recordMoves;
    public static int pendingChecks;
    public static int lastStateId;
    public static int eventCount;
    public static boolean requireClear;
    public static int gameMode;
    public static boolean challengeMode;
    public static int tutorialIndex;
    public static int modeLevel;
    public static boolean challengeFinished;
    public static boolean holdDirection;
    public static boolean pushBothSides;
    public static boolean recolorEnabled;
    public static boolean spawnTop;
    public static boolean spawnBottom;
    public static int spawnDelay;
    public static int shuffleTimer;
    public static int initialInterval;
    public static int pushInterval;
    public static boolean animateCycle;
    public static int cycleFrame;
    public static int cycleLength;
    public static int turnDelay;
    public static int turnDirection;
    public static boolean holdTurn;
    public static int baseInterval;
    public static int pendingPushes;
    public static int rowsPerSpawn;
    public static int spawnMode;
    public static int puzzleLevel;
    public static int puzzleTarget;
    public static int endCountdown;
    public static int puzzleType;
    public static boolean pushActive;
    public static boolean pushOnMove;
    public static int direction;
    public static boolean speedChangePending;
    public static int frameCountdown;
    public static int framesSincePush;
    public static int pushRate;
    public static boolean pushDue;
    public static int forcedPushes;
    public static int bonusChance;
    public static int frontTimer;
    public static int backTimer;
    public static int pushPeriod;
    public static int slowCounter;
    public static int endingType;
    public static int endingFrame;
    public static int eventTimer;
    public static int eventCooldown;
    public static int eventInterval;
    public static int timeLimit;
    public static int remainingTargets;
    public static int scoreGoal;
    public static int score;
    public static int puzzleScore;
    public static int[] endlessLevelNumbers;
    public static int[] timedLevelNumbers;
    public static boolean shuffleEnabled;
    public static int shuffleProgress;
    public static int noticeTimer;
    public static boolean noMovesShown;
    public static boolean checksQueued;
    public static int challengeStage;
    public static int challengeStep;
    public static int bestChallengeStage;
    public static int bestChallengeStep;
    public static boolean arcadeMode;
    public static int[] goalList;
    public static boolean mixedMode;
    public static int elapsedTicks;
    public static int playTime;
    public static int colorsInPlay;
    public static int introFrame;
    public static int levelLabel;
    public static String levelText;
    public static int scoreLabel;
    public static String scoreText;
    public static byte[] shuffleAnim;
    public static byte[] mainAnim;
    public static byte[] sideAnim;
    public static byte[] effectAnim;
    public static int endingTick;
    public static boolean progressDirty;
    public static int tipIndex;
    public static int puzzleTipIndex;
    public static int lastColorsInPlay;
    public static boolean stateChanged;

    /**
     * Tutorial completion returns early, so none of the stage, step or puzzle records below are
     * saved.
     */
    private static void levelCompleted() {
        if (tutorialIndex != -1) {
            tutorialIndex = -1;
            resetBoard(true);
            setPhase(0);
            loadStage(0, 0);
            saveRecord(3);
            setState(25);
            return;
        }
        saveRecord(4);
        saveRecord(6);
        challengeStep++;
        int nextState;
        if (challengeMode) {
            saveRecord(5);
            if (gameMode != 3 && gameMode != 5 && gameMode != 4) {
                tipIndex = (tipIndex + 1) % Tables.tips.length;
            } else {
                puzzleTipIndex = (puzzleTipIndex + 1) % Tables.puzzleTips.length;
            }
            // Eight steps make a stage; the eighth loads the next stage.
            if (challengeStep >= 8) {
                resetBoard(true);
                loadStage(challengeStage + 1, 0);
                if (lockedCount() == 0) {
                    unlockItem(7);
                }
                if (challengeStage >= 8) {
                    unlockItem(8);
                    challengeFinished = true;
                    bestChallengeStage = 8;
                    bestChallengeStep = 0;
                    saveRecord(3);
                    nextState = 28;
                } else {
                    if (challengeStage > bestChallengeStage) {
                        showStageAdvance(challengeStage - 1, challengeStage, true);
                        bestChallengeStage = challengeStage;
                        bestChallengeStep = 0;
                    } else {
                        showStageAdvance(challengeStage - 1, challengeStage, false);
                    }
                    saveRecord(3);
                    nextState = 25;
                }
            } else {
                // The best record moves only forward: a later step in the best stage, or any step
                // in a later stage.
                if (challengeStage != bestChallengeStage || challengeStep <= bestChallengeStep) {
                    if (challengeStage > bestChallengeStage) {
                        bestChallengeStage = challengeStage;
                        bestChallengeStep = challengeStep;
                    }
                } else {
                    bestChallengeStep = challengeStep;
                }
                saveRecord(3);
                nextState = 8;
            }
        } else if (gameMode == 3) {
            int nextLevel;
            // Puzzle levels are 0 to 31; completing level 31 finishes the game.
            if ((nextLevel = puzzleLevel + 1) == 32) {
                gameCompleted = true;
                nextState = 23;
            } else {
                startLevel(nextLevel, true);
                if (puzzleType == 10) {
                    if (goalList == null && !challengeMode) {
                        goalList = createGoals(6);
                    }
                    if (!goalsMet(goalList)) {
                        applyGoals(goalList);
                        saveRecord(5);
                    }
                }
                nextState = 8;
            }
        } else {
            if (challengeStep == 7) {
                if (goalList != null) {
                    applyGoals(goalList);
                }
                saveRecord(4);
            }
            nextState = 8;
        }
        setState(nextState);
    }

    private static void updateGame() {
        if (endingType == 0 && introFrame >= 37) {
            playTime = (int) (playTime + frameTime);
            oppositeDirection = OFF[direction];
            // Frozen skips everything below, including the intro and HUD text, but play time above
            // still accumulates.
            if (frozen) {
                updating = false;
                return;
            }
            updating = true;
            updateBoardPush();
            checkEndConditions();
            if (gameMode == 4) {
                if (recolorEnabled && gameOverState == 0 && blocksLeft != lastBlocksLeft && endingType == 0) {
                    recolorBlocks();
                }
                if (spawnDelay > 0) {
                    spawnDelay--;
                    // A blocked spawn retries every 7 ticks instead of stalling at 0.
                    if (spawnDelay == 0 && !canSpawn(spawnTop, spawnBottom)) {
                        spawnDelay = 7;
                    }
                }
                // Holding the delay at 7 keeps it from ever reaching 0 in this state.
                if (inputMode == 1 || spawnBlocked) {
                    spawnDelay = 7;
                }
            }
            if (gameMode == 7) {
                // Difficulty steps up at each third of the time limit
                if (elapsedTicks == timeLimit * 0 / 3) {
                    baseInterval = 15;
                    pushInterval = 15;
                    initialInterval = pushInterval;
                } else if (elapsedTicks == timeLimit * 1 / 3) {
                    baseInterval = 10;
                    pushInterval = 10;
                    spawnMode = 1;
                    rowsPerSpawn = 3;
                } else if (elapsedTicks == timeLimit * 2 / 3) {
                    baseInterval = 5;
                    pushInterval = 5;
                    spawnMode = 1;
                    rowsPerSpawn = 2;
                }
            }
            if (gameMode == 8) {
                // Example: score 8500 gives tier 1 and sub-tier 2, so one colour above 3, push
                // rate 5 and base interval 15 - 5 * 1 = 10. Sub-tier runs 0 to 5, so push rate
                // falls from 7 to 2 and the interval steps 15, 10, 10, 5, 5, 5.
                int scoreTier = score / 6000;
                int subTier = score % 6000 / 1000;
                colorsInPlay = Math.min(3 + scoreTier, maxColors);
                pushRate = Math.max(2, 7 - subTier);
                baseInterval = Math.max(5, 15 - 5 * ((subTier + 1) / 2));
                // Below 7000 points pushInterval keeps its previous value.
                if (score > 7000) {
                    pushInterval = baseInterval;
                }
                // A score of 0 forces this on the first tick even if the colour count has not
                // changed.
                if (lastColorsInPlay != colorsInPlay || score == 0) {
                    lastColorsInPlay = colorsInPlay;
                    spawnMode = colorsInPlay < maxColors - 1 ? 1 : 2;
                }
                // Three rows per spawn until the push rate bottoms out at 2, that is sub-tier 5.
                rowsPerSpawn = pushRate > 2 ? 3 : 2;
                if (colorsInPlay >= 5) {
                    bonusChance = 30;
                }
            }
            if (mixedMode) {
                // The last third is tested first because those ticks also pass the one-third test;
                // each mode switch is guarded by the current mode so setup runs only once.
                if (elapsedTicks >= timeLimit * 2 / 3) {
                    if (gameMode != 6) {
                        gameMode = 6;
                        setupMode(false, false);
                        refreshBoard();
                        for (int row = 1; row < 13; row++) {
                            rowSpeeds[row] = (byte) (chance(500) ? 15 : -15);
                        }
                    }
                } else if (elapsedTicks >= timeLimit * 1 / 3 && gameMode != 2 && gameOverState == 0) {
                    clearEffects();
                    adjustSpeed(1);
                    gameMode = 2;
                    setupMode(false, false);
                    refreshBoard();
                }
            }
            if (animateCycle) {
                cycleFrame++;
                if (cycleFrame >= cycleLength) {
                    cycleFrame = 0;
                }
                advanceCycle();
            }
            if (eventInterval != 0) {
                eventTimer++;
                if (eventCooldown > 0) {
                    eventCooldown--;
                }
                if (eventTimer >= eventInterval) {
                    eventTimer = 0;
                    onEventTimer();
                }
            }
            // Same test as on entry, repeated because endingType may have changed during this
            // tick, so the tick that ends the game is not counted.
            if (endingType == 0 && introFrame >= 37) {
                elapsedTicks++;
            }
            updateShuffle();
            if (messageCooldown > 0) {
                messageCooldown--;
            }
            if (endingType == 0) {
                if (bonusPending && !isBusy()) {
                    int bonusType = 0;
                    if (arcadeMode) {
                        bonusType = randomRange(0, 3);
                        if (gameMode == 5) {
                            bonusType = 1;
                        }
                    }
                    spawnBonus(bonusType);
                    bonusPending = false;
                }
                // One stage per tick, in order: count the text delay down, wait for the message
                // queue to drain, count the action delay down, then load the next step, so script
                // steps never overlap.
                if (textDelay > 1) {
                    // An interruption in the last 15 ticks pushes the message back, so it appears
                    // 14 ticks after the board, dialog and shuffle are all idle.
                    if (textDelay < 15 && (isBusy() || isDialogOpen() || shuffleTimer > 0)) {
                        textDelay = 15;
                    }
                    textDelay--;
                    if (textDelay == 1) {
                        String text;
                        check((text = objectiveText(true)) != null, "objetive without text!");
                        showMessage(text);
                    }
                } else if (textDelay == 1 && queuedMessageCount() == 0) {
                    messageCooldown = 30;
                    textDelay--;
                } else if (actionDelay > 0) {
                    actionDelay--;
                    if (actionDelay == 0) {
                        // -1 means no action; other negative actions run even when actions are not
                        // allowed, non-negative ones need actionAllowed.
                        if (scriptAction != -1 && (scriptAction < 0 || actionAllowed)) {
                            runScriptAction();
                        } else {
                            showScriptText();
                        }
                    }
                } else if (scriptIndex < scriptLength) {
                    // Load the next scripted step
                    if (scriptLength != 0 && scriptIndex < scriptLength) {
                        scriptX = scriptXs[scriptIndex];
                        scriptY = scriptYs[scriptIndex];
                        scriptParam = scriptParams[scriptIndex];
                        scriptAction = scriptActions[scriptIndex];
                        textDelay = scriptTextDelays[scriptIndex];
                        actionDelay = scriptActionDelays[scriptIndex];
                        scriptFlag = scriptFlags[scriptLength];
                    } else {
                        endScript();
                    }
                    scriptIndex++;
                }
            }
        } else if (endingType != 0 && updateEnding()) {
            return;
        }
        updateIntro();
        int shownLevel;
        if (gameMode == 7) {
            levelLabel = 8;
            shownLevel = timedLevelNumbers[modeLevel];
        } else if (gameMode == 8) {
            levelLabel = 8;
            shownLevel = endlessLevelNumbers[modeLevel];
        } else {
            levelLabel = 1;
            int level;
            if (gameMode == 3 && !challengeMode) {
                level = puzzleLevel;
            } else {
                level = currentLevel();
            }
            // Levels count from 0 internally; level 0 is shown as 1.
            shownLevel = level + 1;
        }
        levelText = "" + shownLevel;
        scoreLabel = -1;
        scoreText = null;
        if (tutorialIndex != -1) {
            scoreText = null;
        } else if (gameMode == 3) {
            scoreLabel = 4;
            scoreText = "" + puzzleScore;
            // With a target the text reads like "12/30".
            if (puzzleTarget > 0) {
                scoreText = scoreText + "/" + puzzleTarget;
            }
        } else {
            scoreLabel = 2;
            scoreText = "" + score;
        }
        if (checksQueued) {
            processChecks();
        }
        // Saving waits until the tutorial is over, since the flag stays set until then.
        if (progressDirty && tutorialIndex == -1) {
            saveProgress();
            progressDirty = false;
        }
    }

    private static void recolorBlocks() {
        byte previousColor = -1;
        for (int row = 1; row < 14; row++) {
            for (int column = 1; column < 9; column++) {
                byte[] cell;
                // Cells are stored 10 per row, with the playfield in columns 1 to 8 and rows 1 to
                // 13.
                if ((cell = cells[column + row * 10])[3] == 0) {
                    recolorBlock(cell);
                    // Avoid two equal colours in a row
                    if (cell[4] == previousColor) {
                        // Example: with 4 colours in play, a repeat of colour 3 becomes 0.
                        cell[4] = (byte) ((previousColor + 1) % colorsInPlay);
                    }
                    matchesChecked = false;
                }
                // Tracks every cell, recoloured or not, and is not reset per row, so a row's first
                // cell is compared with the last cell of the row before.
                previousColor = cell[4];
            }
        }
    }

    private static void updateShuffle() {
        if (noticeTimer > 0) {
            noticeTimer--;
        }
        if (lastStateId != 8) {
            stateChanged = true;
        }
        if (shuffleEnabled) {
            if (shuffleTimer > 0) {
                // The first shuffle tick tests every playfield cell; later ticks, with edge
                // wrapping, test only the border lines on the axis of the current direction.
                if (shuffleTimer == 75) {
                    for (int row = 1; row <= 13; row++) {
                        for (int column = 1; column <= 8; column++) {
                            selectCell(column, row, false, false, true);
                            testCell(false);
                        }
                    }
                } else if (wrapEdges) {
                    if (DY[direction] != 0) {
                        for (int column = 1; column <= 8; column++) {
                            selectCell(column, 1, false, false, true);
                            if (testCell(false)) {
                                onEdgeBlock();
                            }
                            selectCell(column, 13, false, false, true);
                            if (testCell(false)) {
                                onEdgeBlock();
                            }
                        }
                    }
                    if (DX[direction] != 0) {
                        for (int row = 1; row <= 13; row++) {
                            selectCell(1, row, false, false, true);
                            if (testCell(false)) {
                                onEdgeBlock();
                            }
                            selectCell(8, row, false, false, true);
                            if (testCell(false)) {
                                onEdgeBlock();
                            }
                        }
                    }
                }
                // Nothing else in the shuffle runs until the 75 tick timer is spent.
                shuffleTimer--;
                return;
            }
            if (shuffleProgress == 100 && !noMovesShown) {
                // Look for an entity of type 8
                boolean found = false;
                for (int index = 0; index < entityCount; index++) {
                    // Entities take 9 shorts each, the first being the type read as unsigned.
                    if ((entities[index * 9 + 0] & 0xffff) == 8) {
                        found = true;
                        break;
                    }
                }
                // The notice waits until the board is idle; while any type 8 entity exists it is
                // never shown.
                if (!found && !isBusy()) {
                    noMovesShown = true;
                    noticeTimer = 60;
                    announceNoMoves();
                    return;
                }
                return;
            }
            // Only reachable once the no-moves notice has been shown, because the block above
            // returns whenever shuffleProgress is 100 and the notice is still pending, so the
            // shuffle key works only after that notice.
            if (shuffleProgress == 100 && keyPressed(65536) && !skipping) {
                selectedBlock = -1;
                startShuffle();
            }
        }
    }

    private static void startShuffle() {
        startAnimation(shuffleAnim, 0);
        // Must match the 75 checked in updateShuffle, where the full-board pass happens.
        shuffleTimer = 75;
        noMovesShown = false;
        shuffleProgress = 0;
        clearSelection();
        for (int index = 0; index < cells.length; index++) {
            byte[] cell;
            // Cells with value 7 in slot 5 are removed before the shuffle; the counters are
            // rebuilt afterwards.
            if ((cell = cells[index])[5] == 7) {
                removeBlock(cell, false, false, false);
            }
        }
        recountBlocks();
        updateLayout();
        updateCounters();
    }

    private static void updateIntro() {
        if (introFrame == 0) {
            introStarted = true;
        }
        if (introFrame == 2) {
            startMusic();
        }
        // Stops at 37, the value updateGame waits for before running game logic.
        if (introFrame < 37) {
            introFrame++;
        }
        // Runs once: the tick after this one moves the frame to 37 and it never returns to 36.
        if (introFrame == 36) {
            beginPlay();
            Controls.pressedKey = -1;
            Controls.repeatKey = -1;
            resetInput();
        }
    }

    private static void updateWinEnding() {
        endingTick++;
        if (endingTick == 1) {
            showHud(false);
            startAnimation(effectAnim, 0);
            startAnimation(mainAnim, 0);
            startAnimation(sideAnim, 4);
            Sound.play(randomRange(5, 8), false);
        }
        updateSprite(effectSprite, effectAnim, true);
        updateSprite(mainSprite, mainAnim, false);
        updateSprite(sideSprite, sideAnim, true);
        if (endingTick % 15 == 0) {
            int variant = randomRange(0, 2);
            int y = randomRange(60, 438);
            int x = 258 + randomRange(0, 480);
            int first;
            if ((first = spawnEntity(11, x, y)) != -1) {
                entities[first + 1] = (short) (1 + variant * 10);
            }
            int second;
            if ((second = spawnEntity(12, x, y)) != -1) {
                entities[second + 1] = (short) (1 + variant * 10);
            }
        }
        int frame;
        if ((frame = effectAnim[1] & 0xff) >= 0 && frame < effectSprite.frameCount(0) - 1) {
            for (int burst = 0; burst < 2; burst++) {
                int offset;
                // The two bursts share one random offset with opposite signs, so each pair lands
                // on a diagonal through (338, 170); an offset of 40 gives (378, 130).
                int negated = -(offset = randomRange(-80, 80));
                int x = offset + 338;
                int y = negated + 170;
                int variant = chance(500) ? 0 : 1;
                int first;
                if ((first = spawnEntity(11, x, y)) != -1) {
                    entities[first + 1] = (short) (0 + variant * 10);
                }
                int second;
                if ((second = spawnEntity(12, x, y)) != -1) {
                    entities[second + 1] = (short) (0 + variant * 10);
                }
            }
        }
    }

    private static void updateLossEnding() {
        advanceEndingAnimation(endingTick);
        endingTick++;
        if (endingTick == 1) {
            startAnimation(mainAnim, 1);
            Sound.play(8, false);
        }
        updateSprite(mainSprite, mainAnim, false);
    }

    private static boolean updateEnding() {
        // Frame 0 submits a win result once and uses up that tick.
        if (endingFrame == 0 && endingType == 1 && (arcadeMode || !challengeMode && goalList != null)) {
            submitResult(challengeStage, -1, resultValue);
            endingFrame++;
        } else if (endingFrame <= 90) {
            if (keyState != 0) {
                keyState = 0;
            }
            if (endingFrame == 15) {
                refreshBoard();
            }
            if (endingFrame >= 15) {
                // An open dialog pauses the ending countdown from frame 15 on.
                if (isDialogOpen()) {
                    return false;
                }
                // The skip key, accepted from frame 30, jumps straight past the countdown.
                if (endingFrame >= 30 && keyPressed(131072)) {
                    endingFrame = 91;
                }
                if (!skipping) {
                    Sound.update();
                    if (endingType == 1) {
                        updateWinEnding();
                    } else {
                        updateLossEnding();
                    }
                }
            }
            if (endingFrame >= 60) {
                showContinuePrompt();
            }
            endingFrame++;
        } else if (endingType == 2) {
            if (canLeaveEnding()) {
                openMenu(12);
            }
        } else if (endingType == 1) {
            if (tutorialIndex == 1) {
                setState(23);
                gameCompleted = true;
                return true;
            }
            if (canLeaveEnding()) {
                if (exitMode != 0) {
                    if (exitMode != 3) {
                        resetInput();
                    }
                } else {
                    if (arcadeMode) {
                        switchState(24);
                        return true;
                    }
                    if (gameMode != 7) {
                        if (tutorialIndex == 0) {
                            setState(13);
                            return true;
                        }
                        setState(24);
                        return true;
                    }
                    gameCompleted = true;
                    setState(23);
                }
            }
        }
        return false;
    }

    private static void checkEndConditions() {
        boolean timeUp = timeLimit > 0 && elapsedTicks >= timeLimit;
        boolean goalReached = scoreGoal != -1 && score >= scoreGoal;
        boolean targetsCleared = remainingTargets == 0;
        // Puzzle mode: a reached target ends the game after 3 settled ticks, a win only if the
        // board is empty; any unsettled tick restarts the wait.
        if (gameMode == 3) {
            int result;
            if (!timeUp) {
                if (puzzleTarget > 0 && puzzleScore >= puzzleTarget) {
                    timerRunning = false;
                    if (gameOverState == 0 && pendingMoves == 0) {
                        if (endCountdown > 0) {
                            endCountdown--;
                            if (endCountdown == 0) {
                                result = blocksLeft == 0 ? 1 : 2;
                                endGame(result);
                            }
                        }
                    } else {
                        endCountdown = 3;
                    }
                } else if (blocksLeft == 0) {
                    result = 1;
                    endGame(result);
                } else if (gameOverState != 0 || pendingMoves != 0) {
                    // Example: 5 blocks left gives a 3 * 7 = 21 tick wait once the board settles;
                    // at zero it is a loss only if no moves remain.
                    endCountdown = 3 * (blocksLeft + 2);
                } else if (endCountdown > 0) {
                    endCountdown--;
                    if (endCountdown == 0 && !hasMoves()) {
                        result = 2;
                        endGame(result);
                    }
                }
            } else {
                result = 2;
                endGame(result);
            }
        }
        if (gameOverState == 0) {
            int result;
            if (timeUp) {
                // Running out of time is a win in mode 7, and in arcade play outside modes 4 and
                // 5; otherwise a loss.
                result = gameMode != 7 && (!arcadeMode || gameMode == 4 || gameMode == 5) ? 2 : 1;
            } else {
                if (!targetsCleared && !goalReached) {
                    return;
                }
                result = 1;
            }
            endGame(result);
        }
    }

    private static void updateBoardPush() {
        boolean overflow = false;
        frameCountdown--;
        // While a turn is pending no pushes happen; without holdDirection each counted tick also
        // rotates the turn direction.
        if (turnDelay > 0) {
            if (holdDirection) {
                if (!holdTurn) {
                    turnDelay--;
                }
            } else if (!holdTurn) {
                turnDelay--;
                turnDirection = REPLACE[turnDirection];
            }
        } else if (pushActive && !frozen && endingType == 0) {
            // Example: push rate 5 on a vertical direction gives 5 * 8 * 15 / 16 = 37 ticks,
            // doubled to 74 when both sides push.
            int lineLength = DX[direction] == 0 ? 8 : 13;
            pushPeriod = pushRate * lineLength * 15 / 16;
            if (pushBothSides) {
                pushPeriod *= 2;
                // Keeps the back timer at least half a period out of step with the front one.
                backTimer = Math.max(backTimer, (frontTimer + pushPeriod / 2) % pushPeriod);
            }
            boolean nearlyFull = false;
            boolean plentyOfSpace = false;
            if (pushBothSides) {
                int space = frontSpace + backSpace;
                // The combined limit is 19 or 14; the per-column gap test only runs at 14 spaces
                // or fewer.
                int limit = DY[oppositeDirection] != 0 ? 15 : 10;
                limit += 4;
                if (space <= limit) {
                    if (space <= 14) {
                        for (int column = 0; column < columnBounds[0].length; column++) {
                            if (columnBounds[1][column] - columnBounds[0][column] <= 1) {
                                nearlyFull = true;
                                onOverflow();
                                overflow = true;
                                break;
                            }
                        }
                    }
                } else {
                    plentyOfSpace = true;
                }
            } else if (frontSpace <= 0) {
                nearlyFull = true;
                overflow = true;
            } else if (frontSpace > (DY[direction] != 0 ? 8 : 6)) {
                plentyOfSpace = true;
            }
            // One forced push at a time is queued while there is room, and none when pushes follow
            // moves.
            if (plentyOfSpace && forcedPushes == 0 && !pushOnMove) {
                forcedPushes++;
            }
            // Setting a timer to a full period makes the push fire this tick; with both sides, the
            // side further along goes first and the other restarts at half a period.
            if (forcedPushes > 0) {
                if (pushBothSides) {
                    if (frontTimer > backTimer) {
                        frontTimer = pushPeriod;
                        backTimer = pushPeriod / 2;
                    } else {
                        backTimer = pushPeriod;
                        frontTimer = pushPeriod / 2;
                    }
                } else {
                    frontTimer = pushPeriod;
                }
            }
            framesSincePush++;
            if (pushOnMove) {
                // The flag accumulates and is cleared only when a push is handled below.
                pushDue |= pendingMoves > 0 && pushRequested || forcedPushes > 0 || blocksLeft == 0;
                if (pushDue) {
                    pushRequested = false;
                }
            } else {
                pushDue |= frontTimer >= pushThreshold(OFF[direction], pushPeriod);
                if (pushBothSides) {
                    pushDue |= backTimer >= pushThreshold(direction, pushPeriod);
                }
            }
            boolean frontPushed = false;
            boolean backPushed = false;
            if (pushDue) {
                pushDue = false;
                framesSincePush = 0;
                // A pending speed change uses up the due push instead of pushing, and is kept for
                // later while a game-over state is active.
                if (speedChangePending) {
                    if (gameOverState == 0) {
                        speedChangePending = false;
                        if (!overflow) {
                            adjustSpeed(-1);
                        }
                    }
                } else {
                    if (pushOnMove) {
                        frontPushed = pushFrom(direction);
                    } else {
                        int pushDirection = direction;
                        if (frontTimer >= pushThreshold(OFF[direction], pushPeriod)) {
                            frontPushed = pushFrom(pushDirection);
                        }
                        if (pushBothSides && backTimer >= pushThreshold(direction, pushPeriod)) {
                            backPushed = pushFrom(OFF[direction]);
                        }
                    }
                    if ((frontPushed || backPushed) && forcedPushes > 0) {
                        forcedPushes--;
                    }
                }
                if (frontPushed) {
                    frontTimer = 0;
                }
                if (backPushed) {
                    backTimer = 0;
                }
                if (frontPushed && pendingPushes > 0) {
                    pendingPushes--;
                }
            }
            // Push timers advance ten times slower while the board is nearly full
            if (nearlyFull) {
                slowCounter++;
                if (slowCounter >= 10) {
                    slowCounter = 0;
                    frontTimer++;
                    backTimer++;
                }
            } else {
                slowCounter = 0;
                frontTimer++;
                backTimer++;
            }
            // Single-sided boards report overflow every tick while out of space, except in puzzle
            // mode.
            if (frontSpace <= 0 && gameMode != 3 && !pushBothSides) {
                onOverflow();
            }
        }
        // Cleared every tick, so a held turn must be requested again each tick.
        holdTurn = false;
    }

    private static boolean canLeaveEnding() {
        // Leaving waits while skipping, or while the board must be cleared and blocks remain.
        if (requireClear && blocksLeft != 0 || skipping) {
            return false;
        }
        return true;
    }
}
