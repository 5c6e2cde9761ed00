import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {
   public static int screenId;
   public static byte loadStage;
   public static boolean music_on = true;
   public static boolean sound_on = true;
   public static final int[] keyCodesB = new int[]{89, 90, 91, 92, 93, 94};
   public static final int[] ruleIndex = new int[]{0, 1, 2, 3, 4, 5, 6};
   public static int gameState;
   public static int keyState;
   public static int keyPressed;
   public static Graphics screenGraphics;
   public static int selectedIndex = -1;
   public static int frameCount;
   public static int subState;
   public static int speedLevel = 1;
   /**
    * Swaps 1 with 2 and 3 with 4, and maps 0 to itself. Applying it twice returns the original
    * index. Indexes outside 0..4 throw.
    */
   public static final int[] oppositeDir = new int[]{0, 2, 1, 4, 3};
   public static final int[] cardOrderA = new int[]{0, 4, 3, 1, 2};
   public static final int[] cardOrderB = new int[]{0, 3, 4, 2, 1};
   public static int[][] cellGroups;
   public static byte[][] cells;
   public static byte[] saveData;
   public static byte[] levelData;
   public static boolean paused2;
   public static int difficulty4;
   public static int tickCount;
   public static int boxCount;
   public static int boardOffsetX;
   public static int boardOffsetY;
   public static int pointerX;
   public static int pointerY;
   public static int moveCount;
   public static int turnCount;
   public static int bonusCount;
   public static int scoreCount;
   public static int score;
   public static int highScore;
   public static int bestMin;
   public static int[] colScores;
   public static int fontIndex;
   public static int fontAlign;
   public static byte lastKey;
   public static byte[] fontWidths;
   public static byte[] fontHeights;
   public static int cursorCol;
   public static int cursorRow;
   public static boolean boardDirty;
   public static boolean firstFrame;
   public static byte[] fontSpacing;
   public static short[] spriteData;
   public static Graphics bufferGraphics;
   public static String[] menuItems;
   public static long lastTime;
   public static int animTick2;
   public static BitmapSprite fontSmall;
   public static String[] texts;
   public static BitmapSprite fontLarge;
   public static BitmapSprite bannerSprite;
   public static BitmapSprite heartSprite;
   public static Image background;
   public static boolean flagA;
   public static int menuIndex;
   public static int menuCount;
   public static int menuOffset;
   public static byte comboCounter;
   public static byte keyC;
   public static byte keyD;
   public static int blinkState;
   public static int chestCount;
   public static boolean choiceActive;
   public static boolean hideHud;
   public static int shakeX;
   public static int shakeY;
   public static int shakeTime;
   public static int flashTime;
   public static int flashColor;
   public static int comboTime;
   public static int dropTime;
   public static int spawnTime;
   public static boolean autoPlay;
   public static int gameMode;
   public static boolean crcValid;
   public static int lastAngle;
   public static int cursorIndex;
   public static boolean autoSolve;
   public static boolean canCombo;
   public static boolean canSteal;
   public static boolean hasMusic;
   public static int camY;
   public static int fastRepeat;
   public static int gravityLimit;
   public static int bonusA;
   public static int bonusB;
   public static boolean animateFlag;
   public static int gapSize;
   public static int levelCount;
   public static int levelMode;
   public static int pathCost;
   public static int cooldown3;
   public static boolean hasTextBox;
   public static int enemyCount2;
   public static int bonusLevel;
   public static int dropSpeed;
   public static int chances;
   public static int[] enemyX;
   public static int bonusLevel2;
   public static boolean allowPlayerInput;
   public static boolean autoAdvance;
   public static int cellIndex;
   public static boolean enemyRespawn;
   public static int bulletX;
   public static boolean bulletActive;
   public static int bombX;
   public static int blockInput;
   public static int introTimer2;
   public static int dropCount2;
   public static int cooldownFrames;
   public static int bestFinish;
   public static int gridRows;
   public static int gridCols;
   public static int exitX;
   public static int deadCount;
   public static int doorX;
   public static int bestA;
   public static int[] bestScores;
   public static int[] bestTimes;
   public static int fadeLevel;
   public static boolean pulse;
   public static int energy;
   public static int hintTierStep;
   public static int blockCount;
   public static boolean isDone;
   public static int hintA;
   public static int hintB;
   public static int hintC;
   public static String bossName;
   public static int bossX;
   public static int bossY;
   public static boolean bossShield;
   public static int[] bossPattern;
   public static int chargeDir;
   public static int mediumCount;
   public static int hardCount;
   public static int expertCount;
   public static int level;
   public static int linesCleared;
   public static int animCounter;
   public static int[] rowScores;
   public static int comboTimer;
   public static int colorLimit;
   public static byte[] creditsData;
   public static int netSeq;
   public static int netState;

   private static boolean tryMove(int index) {
      int dir;
      difficulty4 = dir = oppositeDir[index];
      boolean moved = false;
      if (autoAdvance) {
         if (countFilledInGroup(dir) != 0) {
            if (tryFillGroup(index)) {
               moved = true;
            }

            bulletActive = true;
         } else {
            fillCells(index, 5);
         }
      } else {
         moved = moveInLane(index, false);
      }

      int i;
      int[] lane;
      byte[] cell;
      // A new bullet delay is armed only after the previous one has run down to 0 or below.
      if (moved && canCombo && bulletX <= 0 && bonusCount > 0) {
         bulletX = randomInRange(120, 150);
         enemyRespawn = true;
      }

      if (animateFlag && moved) {
         int offset = 15;
         if (rollChance(500)) {
            offset = -15;
         }

         scrollLine(index, offset);
      }

      if (moved) {
         if (bonusA != 0) {
            --fastRepeat;
            if (fastRepeat <= 0) {
               // Every bonusA successful moves, one random cell of this lane is switched to mode
               // 7. A cell not already in state 1 is reset first. gravityLimit below does the same
               // on the opposite lane every bonusB moves.
               lane = cellGroups[index];
               i = randomInRange(1, lane.length - 1);
               if ((cell = cells[lane[i]])[3] != 1) {
                  initState(cell);
               }

               setMode(cell, 7);
               fastRepeat = bonusA;
            }
         }

         if (bonusB != 0) {
            --gravityLimit;
            if (gravityLimit <= 0) {
               lane = cellGroups[dir];
               i = randomInRange(1, lane.length - 1);
               if ((cell = cells[lane[i]])[3] != 1) {
                  initState(cell);
               }

               setMode(cell, 7);
               gravityLimit = bonusB;
            }
         }
      }

      return moved;
   }

   private static void selectLevel(int newIndex) {
      if (newIndex == -1) {
         int oldIndex = cellIndex;

         // Rerolls until the die differs from the current index. rollDie must be able to return
         // another value, or this never ends.
         while ((cellIndex = rollDie()) == oldIndex) {
         }
      } else {
         cellIndex = newIndex;
      }

      refreshGroups();
      int dir;
      setAllOwners(dir = oppositeDir[cellIndex]);
      setSpinning(true);
   }

   private static void updateProgress() {
      hintA = 0;
      hintB = 1;
      byte tierA;
      int tierB;
      int step;
      if (exitX != -1) {
         hintB = exitX;
         hintA = Math.min(deadCount, hintB);
      } else if (bestFinish > 0) {
         // Reduces to hintA = animCounter, so the bar shows elapsed time against bestFinish.
         // Example: bestFinish 900 and animCounter 300 give 300 of 900.
         hintA = bestFinish - animCounter;
         hintB = bestFinish;
         hintA = hintB - hintA;
      }

      if (blockInput == 1) {
         hintA = hintB;
      }

      // move the shown progress halfway towards the target each tick
      tierB = hintA - hintC;
      // Moves the shown value halfway to the target each tick. When halving gives 0 but a gap
      // remains, the whole gap is taken so hintC lands exactly on hintA. Example: from 0 towards
      // 10 it goes 5, 7, 8, 9, 10. The arithmetic shift also converges for negative gaps (-3 gives
      // -2, then -1).
      int tierC = tierB >> 1;
      if (tierB != 0 && tierC == 0) {
         tierC = tierB;
      }

      int oldHintC = hintC;
      hintC += tierC;
      if (tierB != 0) {
         tierA = 0;
         step = Math.min(tierC, 4);
         tierB = tierA;
         tierC = step;
      } else if (hintA > hintB * 3 / 4 && blockCount > 0) {
         tierA = 0;
         step = 0;
         tierC = tierA;
         --blockCount;
      }

      int tick;
      if (exitX != -1) {
         tierB = hintB * 1 / 4;
         tierC = hintB * 2 / 4;
         step = hintB * 3 / 4;
         String s1 = getString(130);
         // Each milestone toast fires only on the tick where hintC crosses its threshold from
         // below. Example: hintB 200 gives thresholds 50, 100 and 150.
         if (oldHintC < tierB && hintC >= tierB) {
            showToast(replaceFirst(s1, "%1", "25%"), false);
         }

         if (oldHintC < tierC && hintC >= tierC) {
            showToast(replaceFirst(s1, "%1", "50%"), false);
         }

         if (oldHintC < step && hintC >= step) {
            showToast(replaceFirst(s1, "%1", "75%"), false);
         }
      }

      // hintB is the divisor here and at the bossName line. It starts at 1 and only changes
      // through exitX or bestFinish.
      if (hintC * 100 / hintB >= 75 && blockInput == 0) {
         isDone = true;
      }

      if (isDone) {
         tick = hintC * 100 / hintB;
         // Maps the percentage to an energy step: 75% gives 1 and 100% gives 13. Once energy
         // reaches 150 it restarts from 0 and blockCount is set to 6. isDone is never cleared
         // here.
         hintTierStep = (tick - 73) / 2;
         int newEnergy;
         if (energy >= 150) {
            blockCount = 6;
            newEnergy = 0;
         } else {
            newEnergy = energy + hintTierStep;
         }

         energy = newEnergy;
      }

      bossName = bestFinish != 0 ? formatTime(bestFinish - animCounter, false, false, false) : "" + hintC * 100 / hintB + "%";
   }

   private static void setSpinning(boolean withText) {
      // levelMode reads cardOrderA by difficulty4, which must be 0..4.
      levelCount = autoSolve ? 2 : 5;
      levelMode = cardOrderA[difficulty4];
      hasTextBox = withText;
      if (withText) {
         startHint();
      }
   }

   private static boolean tryPlace(int x, int y) {
      countGroup(x, y, false, false, camY > 0);
      return placeAndScore(false);
   }

   private static boolean placeAndScore(boolean withCheck) {
      if (blockInput == 0 && boxCount >= gapSize) {
         checkSpecial();
         if (withCheck && lastAngle == -1) {
            pickNextCell();
         }

         if (boxCount >= gapSize) {
            if (pathCost > 0) {
               --pathCost;
            }

            if (cooldown3 > 0) {
               --cooldown3;
            }
         }

         int x = boardOffsetX + 10;
         int y = boardOffsetY + 10;
         linesCleared = Math.max(boxCount, linesCleared);
         byte bonusAmount;
         // Group size tiers: 8..15 counts as medium, 16..29 as hard, and 30 or more as expert. A
         // medium group opens a level only once comboTimer is already 2 or more, while larger
         // groups always do (except in mode 3). Any group under 8 resets the combo.
         if (boxCount >= 8) {
            if (gameMode != 3) {
               addLinkSprite(x, y, boxCount);
            }

            if (boxCount < 16) {
               if (comboTimer >= 2 && gameMode != 3) {
                  openRandomLevel();
               }

               ++comboTimer;
               ++mediumCount;
            } else if (boxCount >= 30) {
               if (gameMode != 3) {
                  openRandomLevel();
               }

               ++comboTimer;
               ++expertCount;
            } else {
               if (gameMode != 3) {
                  openRandomLevel();
               }

               ++hardCount;
               ++comboTimer;
            }
         } else {
            bonusAmount = 0;
            comboTimer = bonusAmount;
         }

         chargeDir += boxCount;
         // Score is boxCount * ((boxCount + colorLimit*6) / 2) + (colorLimit - 3) * 10. Example:
         // boxCount 10 and colorLimit 4 give (10 + 24) / 2 = 17, then 10 * 17 + 10 = 180.
         int bonusPts = boxCount + colorLimit * 6;
         // tickCount indexes rowScores, so it must be a valid column here.
         rowScores[tickCount] += boxCount;
         bonusPts /= 2;
         bonusPts = boxCount * bonusPts + (colorLimit - 3) * 10;
         addTimedBonus(bonusPts);
         if (blinkState == 0 && chestCount > 0) {
            int hit = 0;
            // keyD of -1 accepts any column; otherwise only tickCount == keyD counts. The
            // countdown reaches 0 once and then opens the choice.
            if ((keyD == -1 || tickCount == keyD && tickCount != -1) && boxCount >= keyC) {
               hit = 1;
            }

            if (hit != 0) {
               if (comboCounter > 0) {
                  --comboCounter;
                  if (comboCounter == 0) {
                     beginChoice();
                  }
               }
            }
         }

         if (gridRows > 0) {
            // gridCols of -1 means any column. The remaining count is clamped at 0 rather than
            // going negative.
            if (gridCols == -1 || tickCount == gridCols && tickCount != -1) {
               gridRows = Math.max(0, gridRows - boxCount);
            }
         }

         clearMarks();
         dropCount2 = 0;
         return true;
      } else {
         return false;
      }
   }

   private static void checkSpecial() {
      if (gameMode == 3) {
         pushUndo();
      }

   }

   private static void spawnBonus(int kind) {
      int x;
      int y;
      // start from a random point on the screen border
      if (rollChance(500)) {
         x = rollChance(500) ? 0 : 640;
         y = randomInRange(0, 360);
      } else {
         x = randomInRange(0, 640);
         y = rollChance(500) ? 0 : 360;
      }

      // Size is cursorCol or cursorRow jittered, then clamped to 1..8 columns or 1..13 rows of 20
      // px.
      int w = Math.min(Math.max(1, cursorCol + randomInRange(-2, 3)), 8) * 20;
      int h = Math.min(Math.max(1, cursorRow + randomInRange(-2, 3)), 13) * 20;
      int i;
      if ((i = addSprite(8, x, y)) != -1) {
         // Sprite record fields are written by offset. A -1 from addSprite means no slot, and
         // nothing is set.
         spriteData[i + 1] = (short)kind;
         spriteData[i + 7] = 11;
         spriteData[i + 4] = (short)w;
         spriteData[i + 5] = (short)h;
      }

   }

   private static void pickNextCell() {
      int cell = oppositeDir[cellIndex];
      if (hasMusic && rollChance(500)) {
         // The double lookup returns cellIndex itself, so this sometimes targets the current side
         // instead of the opposite one.
         cell = oppositeDir[cell];
      }

      if (canSteal) {
         byte[] unit = null;
         if (levelCount == 0 && chances > 0 && !hasMusic && colScores[5] == 0 && bestMin <= dropSpeed && cooldown3 == 0) {
            if ((unit = claimCell(oppositeDir[cellIndex])) != null) {
               setMode(unit, 5);
               pathCost = colorLimit;
               cooldown3 = colorLimit;
            }

            // A chance is spent whenever the steal conditions hold, even if claimCell finds no
            // cell.
            --chances;
         }

         if (pathCost == 0 && bonusLevel == 0) {
            byte[] candidate;
            if (rollChance(enemyX[1]) && colScores[1] == 0 && unit == null && (candidate = claimCell(cell)) != null) {
               setMode(candidate, 1);
               candidate[4] = (byte)pickWeightedIndex();
               unit = candidate;
            }

            if (unit == null) {
               // The total leaves out kinds 1 and 5 and the last entry of enemyX. Kinds with
               // weight 0 are skipped, and kind 0 places nothing. If every weight is 0, kind stays
               // 0 and no unit is spawned.
               int total = 0;
               int kind = 0;

               for (int i = 0; i < enemyX.length - 1; ++i) {
                  if (i != 5 && i != 1) {
                     total += enemyX[i];
                  }
               }

               // weighted pick over the remaining kinds
               int roll = randomInRange(0, total);
               int sum = 0;

               for (int i = 0; i < enemyX.length - 1; ++i) {
                  if (i != 5 && i != 1) {
                     sum += enemyX[i];
                     if (enemyX[i] > 0 && sum >= roll) {
                        kind = i;
                        break;
                     }
                  }
               }

               int busy = colScores[4] == 0 && colScores[2] == 0 && colScores[3] == 0 ? 0 : 1;
               if (unit == null && busy == 0 && enemyCount2 > 0 && kind != 0 && (unit = claimCell(cell)) != null) {
                  setMode(unit, kind);
               }
            }
         }

         if (unit != null) {
            // bonusLevel must be 0 for the pathCost branch above to spawn again. It is set only
            // when a unit was actually placed.
            bonusLevel = enemyCount2;
         }
      }
   }

   private static void addTimedBonus(int amount) {
      if (lastAngle == -1) {
         deadCount += amount;
      }

   }

   private static void handleMatch(byte[] cell) {
      if (difficulty4 != 0 && cell[8] == oppositeDir[difficulty4] && cell[8] != cell[15] && !hasMusic) {
         updateUnit(cell, true, false, false);
         enterState(2);
      }

   }

   private static void handleSwap(byte[] first, byte[] second) {
      if (hasMusic && first[15] != second[15] && first[15] != 0 && second[15] != 0) {
         if (first[3] == 1) {
            updateUnit(first, false, false, false);
         }

         if (second[3] == 1) {
            updateUnit(second, false, false, false);
         }

         enterState(2);
      }

   }

   private static boolean scanBoard(boolean check, boolean clear) {
      // With neither flag set, the board is not scanned and the call reports success.
      if (!check && !clear) {
         return true;
      } else {
         boolean ok = true;

         // The board is 10 columns by 15 rows, stored row by row at x + y*10. A clear pass fails
         // if any cell still holds a busy unit.
         for (int y = 0; y < 15; ++y) {
            for (int x = 0; x < 10; ++x) {
               countGroup(x, y, false, clear, false);
               byte[] cur = cells[x + y * 10];
               if (clear && hasBusyUnit(cur)) {
                  ok = false;
               } else if (placeAndScore(!clear)) {
                  boardDirty = false;
               }
            }
         }

         if (check) {
            clearSelection();
         }

         return ok;
      }
   }

   private static void enterState(int state) {
      // Only the first state change takes effect. Later calls are ignored while blockInput is
      // nonzero.
      if (blockInput == 0) {
         paused2 = false;
         blockInput = state;
         introTimer2 = 0;
         if (crcValid) {
            addStat(bossX);
         }

         if (state == 1) {
            int time;
            int timeMult;
            int add;
            if (gameMode == 3) {
               if (crcValid) {
                  // With crcValid, the time is 2000 + bossX*500, shifted by -500, 0 or +500 by
                  // cursorIndex. Example: bossX 2 and cursorIndex 2 give 3500. Without it, the
                  // time is 1500/2000/2500 + bossY*100, and any other cursorIndex gives just
                  // bossY*100.
                  add = 2000 + bossX * 500;
                  switch(cursorIndex) {
                     case 0:
                        timeMult = -500;
                        break;
                     case 1:
                        timeMult = 0;
                        break;
                     case 2:
                        timeMult = 500;
                        break;
                     default:
                        timeMult = 0;
                  }

                  time = add + timeMult;
               } else {
                  add = 0;
                  switch(cursorIndex) {
                     case 0:
                        add = 1500;
                        break;
                     case 1:
                        add = 2000;
                        break;
                     case 2:
                        add = 2500;
                     default:
                        break;
                  }

                  add += bossY * 100;
                  time = add;
               }

               timeMult = time;
               deadCount = timeMult;
            }

            if (lastAngle == -1) {
               // bestA keeps the previous doorX before this round's deadCount is added.
               bestA = doorX;
               doorX += deadCount;
            }

            autoPlay = false;
            playBumpAnim();
            if (bossPattern != null) {
               if (bossShield) {
                  beginQueueItem(bossPattern);
               } else if (choiceActive) {
                  beginQueueItem(bossPattern);
               }
            }
         } else if (state == 2) {
            autoPlay = false;
            playWinAnim();
         }

         allowPlayerInput = false;
         firstFrame = true;
         checkHighScore();
      }
   }

   private static void checkHighScore() {
      if (gameMode == 7) {
         // Only strictly better results are saved, so a tie does not rewrite the record.
         // cursorIndex must index both arrays.
         if (deadCount > bestTimes[cursorIndex]) {
            bestTimes[cursorIndex] = deadCount;
            saveRecord(2);
         }
      } else if (gameMode == 8 && deadCount > bestScores[cursorIndex]) {
         bestScores[cursorIndex] = deadCount;
         saveRecord(2);
      }

   }

   private static void tickDelay() {
      if (cooldownFrames == 0 && gameMode != 4) {
         int count;
         // Probes one random cell. The 60-frame cooldown starts only when the probe finds a group
         // big enough.
         if ((count = countGroup(randomInRange(1, 9), randomInRange(1, 14), true, false, false)) >= gapSize) {
            markPending();
            cooldownFrames = 60;
         }
      }

   }

   private static void advanceIntro() {
      if (bombX == 0) {
         ++bombX;
      }

   }

   private static String formatTime(int time, boolean short1, boolean units, boolean done) {
      // The time is divided by 15, then split into minutes and zero-padded seconds. Example: 1365
      // becomes 91, shown as "1:31". With short1 the whole count is shown unpadded and without
      // minutes.
      time /= 15;
      String s = short1 ? "" : time / 60 + ":";
      int remainder = time;
      if (!short1) {
         remainder = time - time / 60 * 60;
         if (remainder < 10) {
            s = s + "0";
         }
      }

      s = s + remainder;
      if (units) {
         s = s + " ";
         if (short1) {
            s = s + getString(done ? 109 : 107);
         } else {
            s = s + getString(done ? 108 : 106);
         }
      }

      return s;
   }

   private static void finishRound() {
      checkHighScore();
      ++level;
      // Mode 4 restarts animCounter after each round.
      if (gameMode == 4) {
         showRoundEnd(false);
         animCounter = 0;
      } else {
         showRoundEnd(gameMode == 7);
      }
   }

   private static String gameplayName(int index) {
      String s = "";
      switch(index) {
         case 0:
            s = s + getString(21);
            break;
         case 1:
            s = s + getString(22);
            break;
         case 2:
            s = s + getString(23);
            break;
         case 3:
            s = s + getString(24);
            break;
         case 4:
            s = s + getString(25);
            break;
         case 5:
            s = s + getString(26);
            break;
         case 6:
            s = s + getString(27);
            break;
         case 7:
            s = s + getString(28);
            break;
         default:
            // Only indexes 0..7 have names, mapped to strings 21..28. Any other index reports a
            // failure and returns null.
            fail("unknown gameplay name " + index);
            s = null;
      }

      return s;
   }

   private static void addVolume(int delta) {
      if (camY > 0) {
         return;
      }
      pulse = true;
      // Volume is kept within 0..100 and is left unchanged while camY is positive.
      fadeLevel = Math.min(Math.max(fadeLevel + delta, 0), 100);
   }

   private static void drawProgressBar(Graphics g) {
      int flash = 0;
      int off = 0;
      int himRange = introTimer2 - 15;
      if (blockInput == 1 && introTimer2 > 15) {
         // Fifteen ticks after blockInput becomes 1, the clip start slides 146/45 px per tick. It
         // covers the whole bar 45 ticks later, and the cursor flashes only until then.
         off = himRange * 146 / 45;
         if (himRange > 45) {
            himRange = 45;
         } else {
            flash = 1;
         }
      }

      netSeq = 258;
      if (!flagA) {
         netSeq -= 11;
      }

      int barX = netSeq;
      // Without a target there is nothing to divide by, so nothing more is drawn.
      if (hintB == 0) {
         return;
      }

      int i1 = 0;
      int i2 = 0;
      if (hintC < hintB) {
         if (hintC > 75 * hintB / 100 && (animTick2 % 4) < 2) {
            i1 = 1;
         }

         if ((animTick2 % 10) <= 5) {
            i2 = 1;
         }
      }

      heartSprite.drawPart(g, 2, i1, barX, 25, 0);
      g.setColor(1511997);
      g.fillRect(barX + 2, 28, 146, 12);
      g.drawLine(barX + 3, 27, barX + 150 - 4, 27);
      g.drawLine(barX + 3, 40, barX + 150 - 4, 40);
      pushClip(g);
      g.clipRect(barX + 3 + off, 25, 144 - off, 18);
      int barInnerWidth = 150;
      // The bar is 150 px wide. Example: hintC 50 of hintB 200 puts the marker at 37 px.
      int pos = hintC * barInnerWidth / hintB;
      if (himRange > 0) {
         int maxExtraPx = Math.min(4, himRange);
         // Stretches the bar by up to 22 px (4 steps of 5.5 px) and rescales the marker to match.
         int extraPx = maxExtraPx * 22 / 4;
         barInnerWidth += extraPx;
         pos = barInnerWidth * pos / 150;
      }

      heartSprite.drawPart(g, 3, i1, barX + pos, 25, 0);
      heartSprite.drawPart(g, i1, i2, barX - 150 - 22 + pos + 6, 25, 0);
      popClip(g);
      selectFont(0);
      drawText2(g, bossName, 350, 32, 10);
      if (flash != 0) {
         drawCursor(g, heartSprite, creditsData, barX + 3 + off, 34, 0);
      }

   }

   private static void drawStatusMessage(Graphics g) {
      if (!hideHud && blockInput == 0) {
         String info = null;
         if (blinkState == 0 && chestCount > 0) {
            info = buildChoiceLabel(false);
         }
         if (info == null) {
            if (gridRows != -1) {
               String s = "?";
               if (gameMode == 3) {
                  s = getString(110);
                  if (bonusLevel2 > 0) {
                     s = replaceFirst(s + "\n" + getString(111), "%1", Integer.toString(bonusLevel2));
                  }
               } else if (gameMode == 8) {
                  s = getString(524296);
               } else if (gridRows != -1) {
                  s = getString(113);
                  s = replaceFirst(s, "%1", Integer.toString(gridRows));
                  if (gridCols == -1) {
                     // With no column rule, the placeholder and its trailing space are removed
                     // together.
                     s = replaceFirst(s, "%2 ", "");
                  } else {
                     s = replaceFirst(s, "%2", gridCols == -1 ? "?" : getString(keyCodesB[ruleIndex[gridCols]]));
                  }
               } else if (exitX != -1) {
                  s = getString(112);
                  s = replaceFirst(s, "%1", Integer.toString(exitX));
               } else if (bestFinish == 0) {
                  logInfo("Unknown description");
               } else {
                  s = getString(115);
                  s = replaceFirst(s, "%1", formatTime(bestFinish, false, true, true));
               }

               info = s;
            }
         }
         // chestCount % 10 < 5 makes the message blink on a ten-step cycle.
         if (info != null && chestCount % 10 < 5) {
            selectFont(0);
            setFontAlign(1);
            drawTextLines(g, info, 340, 110, 160, 17);
         }

      }
   }

   private static void drawBackground(Graphics g) {
      if (background != null) {
         g.drawImage(background, 0, 0, 0);
         return;
      }

      g.setColor(0);
      g.fillRect(0, 0, 640, 360);
   }

   private static void drawBanners(Graphics graphics) {
      drawTopBanner(graphics);
      drawBottomBanner(graphics);
   }

   private static void drawTopBanner(Graphics graphics) {
      bannerSprite.drawCell(graphics, 0, 320, 0, 0);
   }

   private static void drawBottomBanner(Graphics graphics) {
      bannerSprite.drawCell(graphics, 1, 320, 360, 0);
   }

   private static void drawTitle(Graphics g, int id) {
      selectFont(2);
      drawStringById(g, id, 320, 4, 17);
   }

   private static void drawPrompt(Graphics g, int id, boolean flag) {
      selectFont(3);
      Graphics g2;
      int id2;
      int x;
      int y;
      int anchor;
      // Prompt 97 is drawn at x 500, others at the centre. Without the flag it sits 25 px lower.
      if (id == 97) {
         g2 = g;
         id2 = id;
         x = 500;
         y = 126;
         if (!flag) {
            y += 25;
         }

         anchor = 640;
      } else {
         g2 = g;
         id2 = id;
         x = 320;
         y = 126;
         if (!flag) {
            y += 25;
         }

         anchor = 640;
      }

      drawStringByIdAt(g2, id2, x, y, anchor, 3);
   }

   private static void drawTipLine() {
      selectFont(0);
      if (netState == -1) {
         int oldState = netState;
         // netState of -1 means no tip yet. Any base-offset id differs from -1, so the loop runs
         // once.
         while (oldState == netState) {
            netState = 196628 + randomInRange(0, 29);
         }
      } else if (animTick2 == 1) {
         // Steps to the next tip, wrapping within 21 ids from the base.
         netState = 196628 + (netState - 196628 + 1) % 21;
      }

      String tip = getString(netState);
      int idx = tip.indexOf("|");
      // a tip may carry a second part after '|', drawn right-aligned below it
      if (idx > 0) {
         String right = tip.substring(idx + 1, tip.length());
         tip = tip.substring(0, idx);
         int n_rows = countLines(tip, 630);
         drawText2(screenGraphics, right, 635, 137 + (getLineHeight() + getLineSpacing()) * n_rows, 24);
      }

      drawTextLines(screenGraphics, tip, 320, 137, 630, 17);
   }
}
