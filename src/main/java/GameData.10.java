import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas holding the game's shared state in static fields. The static methods here draw and drive
 * the menu, dialogs, toasts and name entry.
 */
public final class GameData extends Canvas implements Runnable, CommandListener
{
    public static boolean running = true;
    public static int screenState;
    public static int nextScreenState;
    public static long lastFrameTime;
    public static int stateTimer;
    public static int bonus;
    public static Graphics screenGraphics;
    public static int selectedItem = -1;
    public static int keyPressed;
    public static int keyReleased;
    public static int speed = 1;
    public static int keyRepeat;
    /**
     * Parallel arrays indexed by direction 0–4.
     */
    public static final int[] directionDx = {0, -1, 1, 0, 0};
    public static final int[] directionKeys = {0, 3, 4, 2, 1};
    public static int[][] board;
    public static byte[] levelData;
    public static byte[] tileData;
    public static boolean paused;
    public static int score;
    public static int cursorX;
    public static int cursorY;
    public static int[] scoreTable;
    public static int moveCount;
    public static int timeLeft;
    public static int comboCount;
    public static int chainCount;
    public static byte[] saveBuffer;
    public static byte[] optionBuffer;
    public static int animFrame;
    public static String statusText;
    public static long startTime;
    public static int gameMode;
    public static String[] strings;
    public static BitmapSprite bannerSprite3;
    public static BitmapSprite arrowDown;
    public static BitmapSprite banner;
    public static BitmapSprite arrowSheet;
    public static int menuTimer;
    public static boolean inMenu;
    public static int highlightFlag;
    public static int currentScreen;
    public static int currentScreen2;
    public static int cursorPos;
    public static int[] itemCodes;
    public static int[] hintCodes;
    public static int baseX;
    public static int baseY;
    public static int baseZ;
    public static int bestScore;
    public static int heldKey;
    public static int hudX2;
    public static int bgColor;
    public static int bgAlpha;
    public static boolean confirmFlag;
    public static int frameIndex2;
    public static byte[] dialogData;
    /**
     * -1 means no dialog. The field's initial 0 counts as an active dialog.
     */
    public static int cursorRow2;
    public static int cursorCol2;
    public static int cursorDepth;
    public static BitmapSprite cursorSpriteC;
    public static String tipText;
    public static int tipTimer;
    public static int tipCount;
    public static boolean tipShown;
    public static String playerName;
    public static String infoText;
    public static int cursorBlink;
    public static char[] alphabet;
    public static int gridLeft;
    public static int gridTop;
    public static int bannerX2;
    public static int bannerY2;
    public static int letterOffsetX;
    public static int letterRowY;
    public static int bonusTimer;
    public static int bonusPoints;
    public static boolean isLoading;
    public static int blinkState;
    public static int chestCount;
    public static int barLevel;
    public static int tickCount;
    public static int statValue;
    public static int trackIndex;
    public static boolean hideHud;
    public static boolean bannerShown;
    public static int highScore;
    public static int roundCount;
    public static int totalScore;
    public static int playCount;
    public static int currentLevel;
    /**
     * Bits 0–8 unlock items 21–29 and mode indices 0–8.
     */
    public static short checksum;
    public static boolean crcValid;
    public static int lastAngle;
    public static int cursorIndex;
    public static boolean finishedRound;
    public static boolean confirmExit;
    public static boolean boostUsed;
    public static int currentPage;
    public static int enemyDmg;
    public static int blockInput;
    public static int bossHpLeft;
    public static int bossPhase;
    public static int colorLimit;
    public static GameObject[] objects;
    public static int tileSetIndex;

    private static void paintMenuList(Graphics graphics)
    {
        if(!inMenu)
            return;

        selectFont(3);

        int rowHeight = getLineHeight() + getLineSpacing() + 15;

        // Rows that fit in 253 px, e.g. rowHeight 40 gives 6. Lists over 8 items always show 5 and
        // get the scroll arrows drawn further down.
        int j = 253 / rowHeight;
        if(itemCodes.length > 8)
            j = 5;

        // heldKey is the first visible row and i is one past the last. The loops below slide that
        // window a row at a time until cursorPos lies in [heldKey, i).
        int i = Math.min(heldKey + j, itemCodes.length);

        // keep the cursor inside the visible window
        while(cursorPos < heldKey)
        {
            heldKey--;
            i--;
        }

        for(; cursorPos >= i; i++)
            heldKey++;

        int itemsHeight;
        int listHeight = itemsHeight = rowHeight * Math.min(j, itemCodes.length);
        int titleHeight = rowHeight * 2;
        if(baseY != -1)
            listHeight += titleHeight;

        // Centres the list plus the optional title (two rows when baseY != -1) on y 216.
        int listTop = getMenuTop() - listHeight / 2;
        if(itemCodes.length == 7)
            listTop = getMenuTop() - listHeight / 2 + 5;

        if(currentState() == 18)
        {
            drawStringById(screenGraphics, 135, 320, 95, 3);

            listTop += 20;
        }

        if(currentState() != 3 && currentState() != 5 && currentState() != 15 && 11 != currentScreen2)
        {
            // Net effect moves listTop up 15 px, and the band spans one extra row above the items.
            int bandTop = listTop - rowHeight - 15;
            listTop = bandTop + rowHeight;

            drawBand(graphics, bandTop, listHeight + rowHeight);
        } else
        if(baseX != -1)
        {
            drawTitle(graphics, baseX);
        }

        if(baseY != -1 && (currentScreen2 != 4 || confirmFlag))
        {
            selectFont(3);
            drawStringById(graphics, baseY, 320, listTop, 3);
        }


        selectFont(3);

        int rowOffset = listTop;
        if(baseY != -1)
            rowOffset += titleHeight;

        // Touch rows start below the title, so the drag area covers only the items, one rowHeight
        // each.
        TouchInput.setDrag(270, rowOffset, 100, itemsHeight, rowHeight);

        for(int row = heldKey; row < i; row++)
        {
            highlightFlag = 0;
            int l = itemCodes[row];
            String s = getMenuLabel(l);

            boolean flag1 = isFeatureUnlocked(l);

            // Side arrows appear only when item 24 has more than one step (enemyDmg > 1) and the
            // cursor is on it.
            boolean flag = l == 24 && enemyDmg > 1 && itemCodes[cursorPos] == 24;
            int y = rowOffset;
            // highlightFlag is 1 only on the cursor row. It decides the side arrows and the font
            // alignment below.
            if((highlightFlag = row == cursorPos ? 1 : 0) != 0)
            {
                arrowSheet.drawCell(graphics, 8, 200, y, 0);
                arrowSheet.drawCell(graphics, 9, 440, y, 0);
            }

            setFontAlign(highlightFlag);
            // Labels whose first char is above 0x7F are drawn 7 px lower. Item 24's label is split
            // after four chars, so its suffix sits at x 372.
            if(s.charAt(0) > '\u007f')
            {
                if(l != 24)
                {
                    drawText2(graphics, s, 320, y + 7, 3);
                } else
                {
                    drawText2(graphics, s.substring(0, 4), 320, y + 7, 3);
                    drawText2(graphics, s.substring(4), 372, y, 3);
                }
            } else
            {
                drawText2(graphics, s, 320, y, 3);
            }

            if(flag)
            {
                // Arrow distance from centre is 25 + half the label width, plus 20 or 35 by
                // tileSetIndex. A 100 px label with tileSetIndex 0 puts the arrows at 225 and 415.
                frameIndex2 = 10 + 15;
                frameIndex2 += measureText(s) >> 1;
                if(tileSetIndex == 0)
                    frameIndex2 += 20;
                else
                    frameIndex2 += 35;

                arrowSheet.drawCell(graphics, 4, 320 - frameIndex2, y, 0);
                arrowSheet.drawCell(graphics, 5, 320 + frameIndex2, y, 0);
            }

            if(!flag1)
            {
                int k = measureText(s.trim());

                // Banner cell grows with label width: up to 52 px gives 0, 53–61 gives 1, 80 gives
                // 3, capped at 6.
                int i1 = 0;
                if(k > 52)
                    i1 = (k - 52) / 10 + 1;

                if(i1 > 6)
                    i1 = 6;

                banner.drawCell(graphics, i1, 320, y, 0);
            }

            rowOffset += rowHeight;
        }


        if(itemCodes.length > 8)
        {
            arrowSheet.drawCell(graphics, 10, 320, listTop - 15 - 5, 0);
            arrowSheet.drawCell(graphics, 11, 320, listTop + listHeight - rowHeight + 15 + 5, 0);
        }

        String s1 = null;
        if(hintCodes != null)
        {
            selectFont(0);

            // hintCodes is read at cursorPos, so when present it needs an entry for every index of
            // itemCodes.
            int hint = hintCodes[cursorPos];
            s1 = getOptionText(hint);

            // Offset is hudX2 * 2 - 10. Below hudX2 5 it is negative and the text starts past the
            // right edge.
            int j1 = hudX2;
            j1 *= 30;
            j1 /= 15;
            j1 -= 10;

            if(s1 != null)
            {
                fillRectColor(graphics, 0xf0000000, 0, 320 - 8, 640, 20);

                // scrolling hint line
                j1 %= (640 + measureText(s1) + 80);

                setFontAlign(0);

                // x = 640 - offset, so the text enters from the right. Java's % keeps the sign,
                // and the modulo restarts the text after 640 + width + 80 px, e.g. every 820 for a
                // 100 px hint.
                drawText2(graphics, s1, 640 - j1, 319, 6);
            }
        }

        if(isFeatureUnlocked(itemCodes[cursorPos]))
        {
            if(currentScreen2 == 12 || currentScreen2 == 13)
            {
                drawHudIcons(graphics, bgColor, -1, -1, -1);
            } else
            if(currentState() == 18)
            {
                drawHudIcons(graphics, bgColor, -1, -1, 1);
            } else
            {
                drawHudIcons(graphics, bgColor, bgAlpha, -1, -1);
            }
        } else
        {
            drawHudIcons(graphics, -1, bgAlpha, -1, -1);
        }
    }


    /**
     * Returns 216 in every state.
     */
    private static int getMenuTop()
    {
        if(currentState() == 5)
            return 216;
        else
            return 216;
    }

    /**
     * Items 21–29 map to checksum bits 0–8, the same bits selectModeIndex checks. Item 40 follows
     * finishedRound, and every other code counts as unlocked.
     */
    private static boolean isFeatureUnlocked(int slot)
    {
        switch (slot)
        {
            case 21:
                if ((checksum & 0x1) != 0) return true;
                return false;
            case 22:
                if ((checksum & 0x2) != 0) return true;
                return false;
            case 23:
                if ((checksum & 0x4) != 0) return true;
                return false;
            case 24:
                if ((checksum & 0x8) != 0) return true;
                return false;
            case 25:
                if ((checksum & 0x10) != 0) return true;
                return false;
            case 26:
                if ((checksum & 0x20) != 0) return true;
                return false;
            case 27:
                if ((checksum & 0x40) != 0) return true;
                return false;
            case 28:
                if ((checksum & 0x80) != 0) return true;
                return false;
            case 29:
                if ((checksum & 0x100) != 0) return true;
                return false;
            case 40:
                return finishedRound;
            default:
                return true;
        }
    }

    private static String getMenuLabel(int slot)
    {
        String s = getString(slot);
        switch (slot)
        {
            case 24:
                // Shows a 1-based step clamped to enemyDmg, e.g. currentPage 5 with enemyDmg 3
                // gives the label plus " 3".
                int i = currentPage;

                i = Math.min(i, enemyDmg - 1);
                i++;
                return s + " " + i;
            case 42:
                // Toggle items show the string for the current state instead of their own: 43 when
                // bannerShown, 103 when sound is on, 17 when music is on.
                return getString(!bannerShown ? 44 : 43);
            case 103:
            case 104:
                return getString(!SoundManager.isSoundOn() ? 104 : 103);
            case 16:
                return getString(!SoundManager.isMusicOn() ? 18 : 17);
            default:
                return s;
        }
    }

    /**
     * Returns null for -1, which hides the hint line. Each hint code tests one checksum bit, not
     * in code order (524290 tests 0x8, 524291 tests 0x4). Locked ones show string 524297, except
     * 524295 and 524296, which use 128 and 129.
     */
    private static String getOptionText(int code)
    {
        if(code == -1)
            return null;

        String on = getString(code);
        String off = getString(524297);

        switch (code)
        {
            case 524293:
                if((checksum & 0x40) != 0) return on;
                return off;
            case 524288:
                if((checksum & 0x1) != 0) return on;
                return off;
            case 524289:
                if((checksum & 0x2) != 0) return on;
                return off;
            case 524290:
                if((checksum & 0x8) != 0) return on;
                return off;
            case 524291:
                if((checksum & 0x4) != 0) return on;
                return off;
            case 524292:
                if((checksum & 0x20) != 0) return on;
                return off;
            case 524295:
                if((checksum & 0x80) != 0) return on;
                return getString(128);
            case 524294:
                if((checksum & 0x10) != 0) return on;
                return off;
            case 524296:
                if((checksum & 0x100) != 0) return on;
                return getString(129);
            case 40:
                // Once finishedRound is set, this hint disappears instead of showing the locked
                // text.
                if(finishedRound) return null;
                return off;
        }

        return on;
    }

    /**
     * j is the item code and k the step. 0 activates, and any other value only steps item 24.
     */
    private static void executeCommand(int j, int k)
    {
        bestScore = 0;

        if(k == 0)
        {
            switch(j)
            {
                // Items 2 and 3 act by the screen on top (currentScreen2). On screen 9 they branch
                // further on currentScreen.
                case 2:
                    if(currentScreen2 == 1)
                    {
                        gameMode = 0;
                        inMenu = false;
                        SoundManager.setMusicOn(true);
                        cursorPos = 0;
                        return;
                    }

                    if(currentScreen2 == 8)
                    {
                        inMenu = false;
                        bannerShown = true;
                        showResultScreen(false, -1);
                        return;
                    }

                    if(currentScreen2 == 10)
                    {
                        inMenu = false;
                        showResultScreen(false, 0);
                        return;
                    }

                    if(currentScreen2 == 12)
                    {
                        // Screen 12 diverts to screen 13 only outside level 3, with colorLimit
                        // above 3, boostUsed unset and crcValid set. Screen 13 then sets
                        // confirmExit before finishRound.
                        if(currentLevel != 3 && colorLimit > 3 && !boostUsed && crcValid)
                        {
                            pushScreenForced(13);
                            return;
                        }

                        inMenu = false;
                        finishRound();
                        return;
                    }

                    if(currentScreen2 == 13)
                    {
                        inMenu = false;
                        confirmExit = true;

                        finishRound();
                        return;
                    }

                    if(currentScreen2 == 9)
                    {
                        switch(currentScreen)
                        {
                            case 7:
                                inMenu = false;
                                checkHighScore();
                                resetStack(14);
                                break;

                            case 11:
                                inMenu = false;
                                checkHighScore();
                                resetStack(23);
                                break;

                            case 19:
                                finishRound();
                                inMenu = false;
                                break;

                            case 48:
                                // Clears all progress, then writes records 3, 4 and 6 before
                                // swapping to screen 6.
                                bossHpLeft = 0;
                                bossPhase = 0;
                                roundCount = 0;
                                currentPage = 0;
                                clearTick();
                                setPosition(0, 0);
                                selectSlot(0);
                                resetScores();
                                crcValid = true;
                                resetUnlocks();
                                resetStats();
                                saveRecord(3);
                                saveRecord(4);
                                saveRecord(6);
                                popScreen();
                                pushScreen(6);
                                break;

                            case 71:
                                inMenu = false;
                                resetStack(13);
                                break;

                            case 100:
                                inMenu = false;
                                resetStack(25);
                                break;

                            default:
                                break;
                        }
                        return;
                    }
                    break;

                case 3:
                    if(currentScreen2 == 1)
                    {
                        inMenu = false;
                        SoundManager.setMusicOn(false);
                        return;
                    }

                    if(currentScreen2 == 8)
                    {
                        inMenu = false;
                        bannerShown = false;
                        showResultScreen(false, -1);
                        return;
                    }

                    if(currentScreen2 == 10)
                    {
                        inMenu = false;
                        showResultScreen(false, -1);
                        return;
                    }

                    if(currentScreen2 == 12)
                    {
                        inMenu = false;
                        resetStack(23);
                        return;
                    }

                    if(currentScreen2 == 13)
                    {
                        inMenu = false;
                        confirmExit = false;
                        finishRound();
                        return;
                    }

                    if(currentScreen2 == 9)
                    {
                        switch(currentScreen)
                        {
                            case 71:
                                inMenu = false;
                                resetOffsets();
                                break;

                            default:
                                popScreen();
                                break;
                        }
                        return;
                    }
                    break;

                case 4:
                    popScreen();
                    return;

                case 5:
                    selectCurrentItem();
                    return;

                case 7:
                    baseX = 7;
                    setScreenNext(j, 54);
                    return;

                case 8:
                    pushScreen(5);
                    return;

                case 10:
                    inMenu = false;
                    openHelpScreen();
                    return;

                case 11:
                    setScreenNext(j, 51);
                    return;

                case 12:
                case 14:
                case 81:
                    return;

                case 16:
                    SoundManager.setMusicOn(!SoundManager.isMusicOn());
                    SoundManager.playSound(currentState() != 5 ? 0 : 1, false);
                    return;

                case 19:
                    setScreenNext(j, 50);
                    return;

                case 21:
                    selectModeIndex(0);
                    return;

                case 22:
                    selectModeIndex(1);
                    return;

                case 23:
                    selectModeIndex(2);
                    return;

                case 24:
                    selectModeIndex(3);
                    return;

                case 25:
                    selectModeIndex(4);
                    return;

                case 26:
                    selectModeIndex(5);
                    return;

                case 27:
                    selectModeIndex(6);
                    return;

                case 28:
                    selectModeIndex(7);
                    return;

                case 29:
                    selectModeIndex(8);
                    return;

                case 30:
                    openNextScreen();
                    return;

                case 31:
                    inMenu = false;
                    return;

                case 32:
                    pushScreen(15);
                    return;

                case 34:
                    inMenu = false;
                    pushState(16);
                    return;

                case 38:
                    inMenu = false;
                    setActiveSlot(0);
                    return;

                case 39:
                    inMenu = false;
                    setActiveSlot(1);
                    return;

                // When finishedRound is false this falls to the break and does nothing.
                case 40:
                    if(finishedRound)
                    {
                        inMenu = false;
                        setActiveSlot(2);
                        return;
                    }
                    break;

                case 41:
                {
                    inMenu = false;
                    crcValid = false;

                    // pick a random unlocked mode
                    int k2 = 0;
                    // Redraws until the drawn index has its checksum bit set, so this ends only if
                    // at least one bit that randomInRange(0, 9) can return is set.
                    do
                    {
                        k2 = randomInRange(0, 9);
                    } while((checksum & 1 << k2) == 0);

                    selectModeIndex(k2);
                    return;
                }

                case 42:
                    bannerShown = !bannerShown;
                    // Item 42 saves its toggle in record 0, while item 57 flips the same flag
                    // without saving.
                    saveRecord(0);
                    return;

                case 48:
                    setScreenNext(48, 127);
                    return;

                case 49:
                    inMenu = false;
                    if(playerName == "")
                        resetNameEntry();
                    showResultScreen(true, -1);
                    return;

                case 52:
                    if(currentScreen2 == 3 || currentState() == 17)
                        confirmFlag = true;
                    pushScreen(4);
                    return;

                case 53:
                    inMenu = false;
                    pushState(22);
                    return;

                case 55:
                    inMenu = false;
                    pushState(7);
                    return;

                case 56:
                    pushScreen(11);
                    return;

                case 57:
                    bannerShown = !bannerShown;
                    return;

                case 100:
                    setScreenNext(j, 105);
                    return;

                case 103:
                case 104:
                    SoundManager.setSoundOn(!SoundManager.isSoundOn());
                    SoundManager.applyAudio();
                    saveRecord(0);
                    return;

                case 133:
                    inMenu = false;
                    setMenuPage(0);
                    pushState(20);
                    return;

                case 134:
                    inMenu = false;
                    setMenuPage(1);
                    pushState(20);
                    return;

                // Codes 458752–458758 pass 0, 4, 1, 2, 3, 6, 5 in that order.
                case 458752:
                    finishCommand(0);
                    return;

                case 458753:
                    finishCommand(4);
                    return;

                case 458754:
                    finishCommand(1);
                    return;

                case 458755:
                    finishCommand(2);
                    return;

                case 458756:
                    finishCommand(3);
                    return;

                case 458757:
                    finishCommand(6);
                    return;

                case 458758:
                    finishCommand(5);
                    return;

                default:
                    logInfo("Unknown string index to excecute: " + j);
                    break;
            }
            return;
        }

        // left/right step on a value item
        switch(j)
        {
            default:
                return;

            // Steps wrap: below 0 lands on enemyDmg - 1, and reaching enemyDmg lands on 0.
            case 24:
            int i = currentPage;
                if((i += k) < 0)
                    i = enemyDmg - 1;
                else
                if(i >= enemyDmg)
                    i = 0;

                selectCell(i, false);
                return;
        }
    }

    /**
     * Screen 2 follows only when initTiles leaves baseZ nonzero. Otherwise the menu just closes.
     */
    private static void finishCommand(int j)
    {
        initTiles(j);
        if(baseZ != 0)
        {
            pushScreenForced(2);
            return;
        } else
        {
            inMenu = false;
            return;
        }
    }

    private static void selectCurrentItem()
    {
        inMenu = false;
        TouchInput.pointerX = -1;
        TouchInput.pointerY = -1;
        resetOffsets();

        // The track resumes only in state 10 with lastAngle -1, input unblocked and nothing busy.
        // State 17 instead plays sound 2 with flag true.
        if(currentState() == 10 && lastAngle == -1 && blockInput == 0)
        {
            if(!SoundManager.isBusy())
            	playTrack();
        } else
        if(currentState() == 17 && !SoundManager.isBusy())
        {
            SoundManager.playSound(2, true);
        }
    }

    private static void openNextScreen()
    {
        int i;
        if(isDeadlineReached())
        {
            i = 7;
        } else
        {
            crcValid = true;
            i = 6;
        }

        pushScreen(i);
    }

    private static void openHelpScreen()
    {
        crcValid = true;
        lastAngle = 1;
        setPosition(0, 0);

        resetStack(8);
    }

    private static void showResultScreen(boolean flag, int index)
    {
        boolean flag1 = false;
        // The deadline is checked only when flag is set. When it is reached, the
        // bossHpLeft/bossPhase position is restored and state 25 is used. Otherwise state 26 is
        // used with lastAngle = index.
        if(flag)
            flag1 = isDeadlineReached();

        crcValid = true;
        setTransition(true);

        int j;

        if(flag1)
        {
            lastAngle = -1;

            setPosition(bossHpLeft, bossPhase);
            selectSlot(bossHpLeft);
            j = 25;
        } else
        {
            lastAngle = index;
            j = 26;
        }

        resetStack(j);
    }

    private static void selectModeIndex(int i)
    {
        // Locked indices (checksum bit clear) are ignored and leave the menu open.
        if((checksum & 1 << i) == 0)
            return;

        lastAngle = -1;
        inMenu = false;
        crcValid = false;

        clearTick();
        setPosition(0, 0);
        currentLevel = i;

        pushScreen(6);
    }

    private static void setActiveSlot(int i)
    {
        cursorIndex = i;

        int j;
        // crcValid picks the target: 15 when set, 8 when not.
        if(crcValid)
            j = 15;
        else
            j = 8;

        resetStack(j);
    }

    private static void openRandomLevel()
    {
        // Dialog rows 3–7 are drawn here, 8–9 for hints, and 10 + index for indexed dialogs.
        int i = randomInRange(3, 7);
        startDialog(i);
    }

    private static void openRandomHint()
    {
        int i = randomInRange(8, 9);
        startDialog(i);
    }

    private static void openIndexedDialog(int index)
    {
        startDialog(10 + index);
    }

    private static void startDialog(int row)
    {
        // No dialog starts while input is blocked, while blinkState is 0 with chestCount above 0,
        // or while another dialog runs.
        if(blockInput != 0 || blinkState == 0 && chestCount > 0)
            return;

        if(cursorRow2 != -1)
            return;

        cursorCol2 = 338;
        cursorDepth = 90;
        cursorSpriteC = bannerSprite3;
        // Must run before cursorRow2 is set. showToast does nothing once a dialog is active, so
        // this order is what resets the toast slot (40 ticks, no text) for every new dialog.
        showToast(null, false);

        cursorRow2 = row;
        resetCursor(dialogData, row);
    }

    private static boolean hasActiveDialog()
    {
        // Any value from 0 up, including name entry's 0, counts as active.
        return cursorRow2 != -1;
    }

    private static void paintDialog(Graphics graphics)
    {
        if(cursorRow2 >= 0)
        {
            drawCursor(graphics, cursorSpriteC, dialogData, cursorCol2, cursorDepth, 0);
        } else
        if(tipTimer > 0)
        {
            int i = 75;

            // bounce the toast while it appears
            if(tipCount > 0)
            {
                tipCount--;

                // tipCount counts down from 20 once per paint. The offset is tipCount²/10 folded
                // into 0–8: 19 gives 36 % 16 = 4 px up, and 12 gives 14, folded to 2.
                int j = tipCount * tipCount / 10;
                j %= 16;

                if(j > 8)
                    j = 16 - j;

                i -= j;
            }

            selectFont(!tipShown ? 0 : 2);
            if(tipText != null)
                drawTextLines(graphics, tipText, 338, i, 640, 17);
        }
    }

    private static void updateDialog()
    {
        if(cursorRow2 >= 0)
        {
            advanceCursor(cursorSpriteC, dialogData, false);
            // advanceCursor runs first, so the dialog is dropped on the same tick dialogData[3]
            // turns nonzero. Blocked input also ends it.
            if(blockInput != 0 || dialogData[3] != 0)
                cursorRow2 = -1;
        }

        // The toast timer stands still while hideHud is set, and blocked input cuts it to 0.
        if(tipTimer > 0 && !hideHud)
        {
            tipTimer--;

            if(blockInput != 0)
                tipTimer = 0;
        }
    }

    private static void clearDialog()
    {
        cursorRow2 = -1;
        tipText = null;
        tipTimer = 0;
        tipCount = 0;
        tipShown = false;
    }

    private static void showToast(String s, boolean flag)
    {
        if(!hasActiveDialog())
        {
            // Ignored while a dialog is active. A toast lives 40 ticks and bounces for the first
            // 20 paints.
            tipTimer = 40;
            tipCount = 20;
            tipText = s;
            tipShown = flag;
        }
    }

    private static void startNameEntry()
    {
        if(blockInput != 0)
        {
            return;
        } else
        {
            // cursorRow2 = 0 marks a dialog as active, so toasts are held off during name entry.
            // dialogData is reset to row 9.
            cursorRow2 = 0;
            cursorCol2 = 338;
            cursorDepth = 100;

            resetCursor(dialogData, 9);

            cursorSpriteC = bannerSprite3;
            startBarTransition();
            return;
        }
    }

    private static void submitName()
    {
        // A blank name with key 524288 abandons entry and returns to 5. A non-blank one with
        // 0x60000 commits the pending letter, saves, pushes screen 10 and then resets to 5.
        if(playerName.trim().length() == 0 && isKeyHeld(524288))
        {
            playerName = "";
            saveNameDraft();
            resetStack(5);
            return;
        }

        // Input is applied before painting, so each frame shows this tick's letter.
        updateNameEntry();
        paintNameEntry();

        if(isKeyHeld(0x60000) && playerName.trim().length() > 0)
        {
            restoreNameDraft();
            sendNameEntry();

            pushScreen(10);
            resetStack(5);
        }
    }

    private static void paintGrid(Graphics graphics)
    {
        graphics.setColor(0xff00ff);
        // Lines are three pixels thick: 4 rows 50 px apart and 10 columns 40 px apart, from
        // gridLeft/gridTop.
        for(int i = 0; i < 4; i++)
        {
            graphics.drawLine(gridLeft, gridTop + 50 * i, bannerX2, gridTop + 50 * i);
            graphics.drawLine(gridLeft, -1 + gridTop + 50 * i, bannerX2, -1 + gridTop + 50 * i);
            graphics.drawLine(gridLeft, 1 + gridTop + 50 * i, bannerX2, 1 + gridTop + 50 * i);
        }

        for(int j = 0; j < 10; j++)
        {
            graphics.drawLine(gridLeft + j * 40 - 1, gridTop, gridLeft + j * 40 - 1, bannerY2);
            graphics.drawLine(gridLeft + j * 40, gridTop, gridLeft + j * 40, bannerY2);
            graphics.drawLine(gridLeft + j * 40 + 1, gridTop, gridLeft + j * 40 + 1, bannerY2);
        }
    }

    private static void paintNameEntry()
    {
        Graphics graphics = screenGraphics;

        letterOffsetX = -10;
        letterRowY = 130;
        paintBackground(graphics);
        drawBanners(graphics);
        drawTitle(graphics, 30);
        drawPrompt(graphics, 97, false);
        paintGrid(graphics);

        prepareGrid();

        // letters laid out in rows of nine
        int i = 1;
        int j = 1;
        while(i < 27)
        {
            arrowDown.drawFrame(i, letterOffsetX + j * 40, letterRowY + 15, 0);

            // After every ninth frame j is set to 0, and the increment below makes it 1. Each row
            // therefore starts at x = -10 + 40 = 30, and the rows sit at y 145, 195 and 245 for
            // frames 1–9, 10–18 and 19–26.
            if(i % 9 == 0)
            {
                j = 0;
                letterRowY += 50;
            }
            i++;
            j++;
        }

        arrowDown.drawFrame(39, 350, 248, 0);

        selectFont(0);

        // Cursor shows on even bonus values, and only while the name is shorter than 6.
        boolean flag = bonus % 2 == 0;
        flag = flag && playerName.length() < 6;

        int j1 = measureText(infoText);
        // Centring uses the width of the draft (infoText), while only the committed name is drawn
        // here.
        drawText2(graphics, playerName, 480 - j1 / 2, 186, 20);

        String s;
        int k;

        // With no pending letter a '-' follows the text. Otherwise the pending letter (the last
        // char of infoText) is drawn highlighted in its place.
        if(cursorBlink == 0)
        {
            s = "-";
            k = 480 + j1 / 2 + 1;
            j = measureText("-");
        } else
        {
            s = infoText.substring(infoText.length() - 1);
            k = 480 + j1 / 2;
            j = 1;
        }

        k += j;
        if(flag)
        {
            if(playerName.trim().length() == 6)
                s = "";

            setFontAlign(1);
            drawText2(graphics, s, k, 186, 24);
            setFontAlign(0);
        }

        drawHudIcons(graphics, -1, -1, playerName.trim().length() <= 0 ? -1 : 0, playerName.trim().length() <= 0 ? 4 : 82);
    }

    private static void saveNameDraft()
    {
        cursorBlink = 0;
        infoText = playerName;
    }

    private static void restoreNameDraft()
    {
        // Commits the draft, then saveNameDraft clears cursorBlink so nothing stays pending.
        playerName = infoText;
        saveNameDraft();
    }

    private static void updateNameEntry()
    {
        isLoading = true;

        // Delete acts only when no letter is pending, then resyncs the draft.
        if(isKeyHeld(524296))
        {
            if(playerName.length() > 0 && cursorBlink == 0)
                playerName = playerName.substring(0, playerName.length() - 1);

            saveNameDraft();
        }

        // bonusTimer >= 0 signals a picked letter. Any pending letter is committed first, then
        // alphabet[bonusPoints] becomes the new pending one for 20 ticks.
        if(bonusTimer >= 0)
        {
            restoreNameDraft();
            char c = alphabet[bonusPoints];

            appendNameChar(c);

            bonusPoints = 0;
            bonusTimer = -1;
        } else
        if(cursorBlink > 0)
        {
            cursorBlink--;
            if(cursorBlink == 0)
                restoreNameDraft();
        }
    }

    private static void appendNameChar(char c)
    {
        // Names are capped at 6 chars. A seventh pick is dropped without starting the countdown.
        if(playerName.length() < 6)
        {
            cursorBlink = 20;
            infoText = playerName + c;
        }
    }

    private static void sendNameEntry()
    {
        // Record 1 is written before the draft resync. resetNameEntry loads it back the same way.
        saveRecord(1);
        saveNameDraft();
    }

    private static void resetNameEntry()
    {
        loadRecord(1);
        saveNameDraft();
    }

}
