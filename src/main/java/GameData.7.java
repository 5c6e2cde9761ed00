import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData extends Canvas implements Runnable, CommandListener {
  public static final int[] ITEM_FRAMES = {0, 0, 6, 7, 8, 9, 10, 11};
  public static boolean optionSound = true;
  public static boolean optionVibration = true;
  public static final int GEM_COLOR_COUNT = gemColors.length;
  public static final int[] GEM_PALETTES = {0, 1, 2, 3, 4, 5, 6};
  public static int frameCounter;
  public static int frameDelay;
  public static Canvas canvasInstance;
  public static boolean loadingFinished;
  public static boolean pendingResume;
  public static boolean continueReady;
  public static long currentTime;
  public static long lastPaintTime;
  public static int loadStage;
  public static long pauseStartTime;
  public static boolean DEBUG;
  public static int menuIndex;
  public static Graphics screenGraphics;
  public static boolean keepScreenOnResume;
  public static int[][] layoutTable;
  public static byte[] keyStates;
  public static boolean cutsceneDone;
  public static boolean messageVisible;
  public static byte[] recordData;
  public static int settingIndex;
  public static int backgroundOffset;
  public static int bannerOffset;
  public static int[] settingValues;
  public static int optionsCursor;
  public static int levelCursor;
  public static int optionsCount;
  public static int[] tutorialFlags;
  public static int fontIndex;
  public static int fontColor;
  public static int recordsCursor;
  public static int recordsOffset;
  public static int recordsTotal;
  public static int saveCounter;
  public static int hudMode;
  public static int splashFrame;
  public static int clearFrame;
  public static int clockTicks;
  public static int exitTimer;
  public static int helpTimer;
  public static int helpOffsetX;
  public static int helpOffsetY;
  public static int exitStep;
  public static int continueStep;
  public static int spriteLoadStep;
  public static long stateStartTime;
  public static int stateFrame;
  public static int gAnim;
  public static String debugText;
  public static byte[] logoAnimState;
  public static GameSprite logoSprite;
  public static boolean returnFromGameOver;
  public static int levelNameTimer;
  public static int cutsceneStep;
  public static boolean languageSelectForced;
  public static long timechk;
  public static int logoShown;
  public static int resumeCount;
  public static int helpSection;
  public static int helpPage;
  public static int helpPageCount;
  public static String[] helpLines;
  public static int helpScroll;
  /**
   * Icon type per help page, indexed by section offset plus page, so it needs 26 entries (17 + 9).
   * -1 means no icon, and text then starts at y 122.
   */
  public static final int[] HELP_PAGE_ICONS;
  public static GameSprite gemSprite;
  public static GameSprite itemSprite;
  public static GameSprite tutorialSprite;
  public static GameSprite trapSprite;
  public static GameSprite enemySprite;
  public static GameSprite bonusSprite;
  public static GameSprite hudSprite;
  public static GameSprite buttonStart;
  public static GameSprite arrowSprite;
  public static Image splash;
  public static Image splashTitle;
  public static boolean firstDraw;
  public static boolean paintAll;
  public static int gameTicks;
  public static int keyRepeat;
  public static int inputDelay;
  public static int loadProgress;
  public static int helpLoadStep;
  public static int helpUnloadStep;
  public static int ingameOptionsCursor;
  public static int ingameOptionsOffset;
  public static int ingameOptionsCount;
  public static boolean messageBoxActive;
  public static boolean popupActive;
  public static int popupType;
  public static int popupResult;
  public static int textCursor;
  public static int textLength;
  public static String editText;
  public static String editTextConfirm;
  public static int creditsOffset;
  public static int creditsSpeed;
  public static int backgroundStep;
  public static int scoreCursor;
  public static boolean hudEnabled;
  public static int loadingFrame;
  public static int frameState;
  public static int stateCount;
  public static int pendingLevel;
  public static int promptShown;
  public static int bonusLives;
  public static int bonusContinues;
  public static int highestLevel;
  public static int loadDelay;
  public static int loadStep;
  public static boolean redrawEachFrame;
  public static int[] stateStack;
  public static byte stateStackTop;
  public static int language;

  // Shown when the device is held in portrait: splash plus a localized hint.
  private static void showLogos() {
    int screenW = canvasInstance.getWidth();
    int screenH = canvasInstance.getHeight();

    if (screenGraphics == null) {
      return;
    }

    // logoShown stays 0 until the logo state has run, so a portrait start before that loads the
    // background here.
    if (logoShown == 0) {
      load_background(0);
    }

    screenGraphics.setClip(0, 0, 640, 640);

    // Image and sprite failures are ignored so the hint text below is still drawn.
    try {
      if (splash == null) {
        splash = Image.createImage((String) "/splash.png");
      }
      if (splash != null) {
        // Transform 5 is Sprite.TRANS_ROT90. The 640x320 landscape splash is drawn a quarter turn
        // round, 320 wide and 640 tall, with its top-left at x 20.
        screenGraphics.drawRegion(splash, 0, 0, 640, 320,
                5, 20, 0, 0);
      }
      if (buttonStart == null) {
        if (logoShown == 0) {
          load_background_fast();
        }
        loadSprites();
      }
      drawBand(screenGraphics, (screenH >> 1) - 80, 190);
    } catch (Exception e) {
    }

    screenGraphics.setColor(0xffffff);
    screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // Anchor 1|16 is HCENTER|TOP. The four lines sit 40 px apart, from 60 above to 60 below the
    // screen middle.
    switch (language) {
      case 1:
        drawText(screenGraphics, (String) "Ce jeu n'est pas support\u00e9 en mode", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawText(screenGraphics, (String) "portrait. Veuillez passer en mode", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawText(screenGraphics, (String) "paysage et vous assurer que le capteur", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawText(screenGraphics, (String) "de mouvements est activ\u00e9.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 2:
        drawText(screenGraphics, (String) "Dieses Spiel funktioniert nicht im", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawText(screenGraphics, (String) "Hochformat. W\u00e4hle bitte die", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawText(screenGraphics, (String) "Bildschirmeinstellung Querformat", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawText(screenGraphics, (String) "und die Sensoreinstellung AN.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 3:
        drawText(screenGraphics, (String) "Questo gioco non supporta la modalit\u00e0", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawText(screenGraphics, (String) "portrait. Ritorna alla modalit\u00e0 land-", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawText(screenGraphics, (String) "scape e assicurati che le imposta-", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawText(screenGraphics, (String) "zioni del sensore siano attivate.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 4:
        drawText(screenGraphics, (String) "Este juego no es compatible con el", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawText(screenGraphics, (String) "modo retrato. Por favor, cambia tu", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawText(screenGraphics, (String) "pantalla a modo apaisado y aseg\u00farate", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawText(screenGraphics, (String) "de que el sensor est\u00e9 activado.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;
      case 5:
        drawText(screenGraphics, (String) "Este jogo n\u00e3o funciona no modo", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawText(screenGraphics, (String) "retrato. Por favor, mude sua tela", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawText(screenGraphics, (String) "para o modo paisagem e verifique", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawText(screenGraphics, (String) "se o sensor est\u00e1 ativado - ON.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;

      default:
        drawText(screenGraphics, (String) "This game cannot run in portrait", screenW >> 1,
                (screenH >> 1) - 60, 1 | 16);
        drawText(screenGraphics, (String) "mode. Please switch your screen back", screenW >> 1,
                (screenH >> 1) - 20, 1 | 16);
        drawText(screenGraphics, (String) "to landscape mode and make sure", screenW >> 1,
                (screenH >> 1) + 20, 1 | 16);
        drawText(screenGraphics, (String) "your sensor setting is set to ON.", screenW >> 1,
                (screenH >> 1) + 60, 1 | 16);
        break;

    }

    // timechk keeps the time the hint was first shown; -1 means not yet recorded.
    if (timechk == -1) {
      timechk = System.currentTimeMillis();
    }
  }

  /**
   * Blacks out the whole 640x640 area and sets paintAll and firstDraw so following frames redraw
   * everything. Does nothing without a graphics context.
   */
  private static void clearAll() {
    if (screenGraphics != null) {
      paintAll = true;
      firstDraw = true;
      screenGraphics.setClip(0, 0, 640, 640);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 640, 640);
    }
  }

  private static void readClock() {
    System.currentTimeMillis();
  }

  // Runs one phase (0 init, 1 paint, 2 stop) of the given game state.
  private static void updateState(int state, int phase) {
    // While a resume is pending, no state code runs. Each call only yields until the canvas is
    // shown again, then restores the screen, keys and menus once and returns, so the state itself
    // continues on the next call.
    if (pendingResume) {
      if (canvasInstance.isShown()) {
        pendingResume = false;
        if (!keepScreenOnResume) {
          clearAll();
        }
        resetKeys();
        resumeCount++;
        paintAll = true;
        // On resume in play (state 10), the pause menu 3 is reopened when no box or popup is
        // showing, or when the one showing is of type 3. Any other box stays as it was.
        if (state == 10 && popupType == 3 && (messageBoxActive || popupActive) || state == 10 && !messageBoxActive && !popupActive) {
          openMenu(3, true);
          if (highestLevel >= 11 && pendingLevel == -1 && promptShown == 0 && countPendingMessages() == 0 && !isMessageShowing()
                  && (!hudEnabled || hudSprite != null && hudMode != 2) && !isTutorialShowing()) {
            showPopup(getString(79));
          }
        } else if (state != 4 && state != 5 && state != 15) {
          if (state == 17) {
            openMenu(16, false);
          }
        } else {
          SoundManager.resume();
        }
        // A type-9 popup open at suspend is answered with result 1 on resume.
        if ((messageBoxActive || popupActive) && popupType == 9) {
          popupResult = 1;
        }
      }
      try {
        Thread.yield();
        return;
      } catch (Exception e) {
        return;
      }
    }

    // stateFrame counts paint calls since the last init or stop, so it is 1 on the first paint
    // frame. Several states use that frame for one-time setup.
    if (phase == 1) {
      stateFrame++;
    } else {
      stateFrame = 0;
      stateStartTime = currentTime;
    }

    switch (state) {
      case 0:
        switch (phase) {
          case 1:
            // State 0 does its work on its first paint call, then hands over to the logo state 1.
            initGame();
            logM((String) "DEBUG CONSOLE");
            DEBUG = false;
            setState(1);
            debugText = getAppVersion();
            load_background_fast();
            break;
          default:
            break;
        }
        break;

      case 1:
        logoShown = 1;
        switch (phase) {
          case 1:
            // The logo sprite and its 4-byte animation state are created once, on the first paint
            // frame.
            if (stateFrame == 1) {
              logoSprite = loadSprite(2621440, -1);
              assert_(logoSprite != null, (String) "northwind logo sprite not loaded!");
              logoAnimState = new byte[4];
              initAnim(logoAnimState, 0);
            }

            if (logoSprite != null) {
              fillContainer(screenGraphics, 0xffffff);
              drawAnim(screenGraphics, logoSprite, logoAnimState, 205, 180, 0);
              updateAnim(logoSprite, logoAnimState, false);
              if (logoAnimState[3] != 0) {
                enableInput();
              }
            }

            // The logo stays at least 3000 ms after entering the state and until its animation
            // reports finished in slot 3. Both must hold before moving on to loading.
            if ((logoAnimState[3] != 0) && ((currentTime - stateStartTime) > 3000)) {
              logoSprite = null;
              logoAnimState = null;
              setState(2);
            }
            break;
          default:
            break;
        }
        break;

      case 2:
        switch (phase) {
          case 0:
            setFlags(true, false);
            loadAll();
            break;
          case 1:
            // When loading completes, the next state is language selection (18) instead of another
            // bar frame.
            if (loadingThread()) {
              setState(18);
              break;
            }
            fillContainer(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawTimeBar(gauge(), false);
            break;
          default:
            break;
        }
        break;

      case 3:
        switch (phase) {
          case 0:
            loadMenu(1);
            break;
          case 1:
            drawBackground(screenGraphics);
            drawBanners(screenGraphics);
            if (!messageBoxActive && !popupActive) {
              setState(4);
            }
            break;
          default:
            break;
        }
        break;

      case 4:
        switch (phase) {
          case 0:
            SoundManager.play(1, false);
            setFlags(false, false);
            break;
          case 1:
            fillContainer(screenGraphics, 0);
            try {
              splashTitle = Image.createImage((String) "/splash_EN.png");

              screenGraphics.drawImage(splash, 0, 0, 0);

              screenGraphics.drawImage(splashTitle, 160, 80, 0);

              showHint(false);
            } catch (Exception e) {
            }
            if (isKeyPressed(132096)) {
              // gAnim is set to 1 so state 5 skips replaying track 1, which state 4 already
              // started. State 23 sets it back to 0 in its stop phase, so state 5 does play it
              // after a continue.
              gAnim = 1;
              setState(5);
            }
            break;
          default:
            break;
        }
        break;

      case 5:
        switch (phase) {
          case 0:
            // The splash images are only used by the title state, so they are dropped on entering
            // the menu.
            splash = null;
            splashTitle = null;
            setFlags(true, true);
            break;
          case 1:
            if (gAnim == 0) {
              SoundManager.play(1, false);
            }
            drawBackground(screenGraphics);
            drawBanners(screenGraphics);
            selectFont(0);
            gAnim++;
            if (!messageBoxActive && !popupActive) {
              openMenu(2, returnFromGameOver);
              returnFromGameOver = false;
            }
            break;
          default:
            break;
        }
        break;

      case 7:
        switch (phase) {
          case 0:
            setFlags(true, true);
            initTutorial();
            break;
          case 1:
            updateTutorial();
            break;
          case 2:
            exitTutorial();
            break;
          default:
            break;
        }
        break;

      case 8:
        switch (phase) {
          case 0:
            setFlags(true, false);
            SoundManager.stop();
            loadAll();
            setLoadingScreen(true);
            break;
          case 1:
            // The key prompt appears only once loadStep is 0, loadDelay has run out and the game
            // reports loaded. Until then the bar is drawn.
            if (loadStep == 0 && loadDelay <= 0 && isGameLoaded()) {
              fillContainer(screenGraphics, 0);
              drawBanners(screenGraphics);
              showHint(false);
              if (isKeyPressed(132096)) {
                // Pressed coordinates are reset to -1 so the tap that confirmed the prompt leaves
                // no pressed position behind for state 10.
                TouchInput.pressedX = -1;
                TouchInput.pressedY = -1;
                setState(10);
              }
            } else {
              fillContainer(screenGraphics, 0);
              drawBanners(screenGraphics);
              drawTimeBar(gauge(), true);
            }
            // updateLoading runs on every frame, both while the bar is shown and while waiting for
            // the key.
            updateLoading();
            break;
          default:
            break;
        }
        break;

      case 10:
        switch (phase) {
          case 0:
            setFlags(false, false);
            break;
          case 1:
            if (redrawEachFrame) {
              setFlags(false, false);
            }
            updateGame();
            break;
          default:
            break;
        }
        break;

      case 12:
        switch (phase) {
          case 0:
            setFlags(true, false);
            break;
          case 1:
            updateOptions();
            paintOptions(screenGraphics);
            break;
          case 2:
            exitOptions();
            break;
          default:
            break;
        }
        break;

      case 13:
        if (phase == 0) {
          setFlags(true, false);
        }
        if (phase == 1) {
          // Frame 1 only draws an empty bar; score updates begin on frame 2.
          if (stateFrame == 1) {
            fillContainer(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawTimeBar(0, true);
            break;
          }
          updateScore();
        }
        break;

      case 14:
        switch (phase) {
          case 0:
            setFlags(false, false);
            break;
          case 1:
            fillContainer(screenGraphics, 0);
            selectFont(0);
            drawStringById(screenGraphics, 131, 320, 90, 17);
            // Every frame draws the exit message first. Frame 1 also calls prepareExit and frame 3
            // quits, so the message is on screen before the exit work.
            if (stateFrame > 2) {
              exitGame();
              break;
            }
            if (stateFrame == 1) {
              prepareExit();
            }
            break;
          default:
            break;
        }
        break;

      case 15:
        switch (phase) {
          case 0:
            editText = "";
            editTextConfirm = "";
            initTextInput();
            break;
          case 1:
            updateTextInput();
            break;
          default:
            break;
        }
        break;

      case 16:
        if (phase == 1) {
          // State 16 lasts one frame: its first paint pops back to the state beneath it.
          popState();
        }
        break;

      case 17:
        switch (phase) {
          case 0:
            initInGameOptions();
            break;
          case 1:
            updateInGameOptions();
            break;
          case 2:
            exitInGameOptions();
            break;
          default:
            break;
        }
        break;

      case 18:
        switch (phase) {
          case 0:
            // A stored language is applied directly unless the choice is forced. Language -1 or a
            // forced choice resets it to 0 and opens the language menu. Either way, phase 1 moves
            // to state 3 once no menu is showing, then saves the settings.
            if (language != -1 && !languageSelectForced) {
              setLanguage(language);
              break;
            }
            language = 0;
            setSetting(271384576, 0);
            setSetting(271450130, 7);
            loadMenu(11);
            break;
          case 1:
            drawBackground(screenGraphics);
            drawBanners(screenGraphics);
            if (!messageBoxActive && !popupActive) {
              setState(3);
              languageSelectForced = false;
              saveSettings();
            }
            break;
          default:
            break;
        }
        break;

      case 19:
        if (phase == 1) {
          if (stateFrame == 1) {
            setFlags(false, false);
            initCredits();
            SoundManager.play(3, false);
            break;
          }
          updateCredits();
        }
        break;

      case 20:
        switch (phase) {
          case 0:
            setFlags(true, true);
            initHelp();
            break;
          case 1:
            updateHelp();
            break;
          case 2:
            exitHelp();
            break;
          default:
            break;
        }
        break;

      case 21:
        break;

      case 22:
        switch (phase) {
          case 0:
            setFlags(true, false);
            initRecords();
            break;
          case 1:
            updateRecords();
            break;
          case 2:
            exitRecords();
            break;
          default:
            break;
        }
        break;

      case 23:
        switch (phase) {
          case 0:
            setFlags(true, false);
            loadAll();
            prepareContinue();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && isContinueReady()) {
              setState(5);
              break;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 640, 360);
            drawBanners(screenGraphics);
            drawTimeBar(gauge(), true);
            break;
          case 2:
            gAnim = 0;
            break;
          default:
            break;
        }
        break;

      case 24:
        switch (phase) {
          case 0:
            setFlags(true, false);
            SoundManager.stop();
            loadAll();
            prepareLevel();
            break;
          case 1:
            if (isLevelReady()) {
              setState(12);
              break;
            }
            fillContainer(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawTimeBar(gauge(), true);
            break;
          default:
            break;
        }
        break;

      case 25:
        switch (phase) {
          case 0:
            setFlags(true, false);
            SoundManager.stop();
            loadAll();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && isRetryReady()) {
              setState(17);
              break;
            }
            fillContainer(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawTimeBar(gauge(), true);
            break;
          default:
            break;
        }
        break;

      case 26:
        switch (phase) {
          case 0:
            SoundManager.play(3, false);
            setFlags(true, false);
            loadAll();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && isCutsceneReady()) {
              setState(27);
              break;
            }
            fillContainer(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawTimeBar(gauge(), true);
            break;
          default:
            break;
        }
        break;

      case 27:
        switch (phase) {
          case 0:
            setFlags(false, false);
            break;
          case 1:
            if (playCutscene(screenGraphics, stateFrame, false)) {
              showHint(false);
              if (isKeyPressed(132096)) {
                // After the cutscene, a pending level (not -1) goes to loading state 8; otherwise
                // it goes to state 25.
                setState(pendingLevel != -1 ? 8 : 25);
              }
            }
            break;
          default:
            break;
        }
        break;

      case 28:
        switch (phase) {
          case 0:
            SoundManager.play(1, false);
            setFlags(true, false);
            loadAll();
            break;
          case 1:
            if (loadStep == 0 && loadDelay <= 0 && isCutsceneReady()) {
              setState(29);
              break;
            }
            fillContainer(screenGraphics, 0);
            drawBanners(screenGraphics);
            drawTimeBar(gauge(), true);
            break;
          default:
            break;
        }
        break;

      case 29:
        switch (phase) {
          case 0:
            cutsceneStep = 0;
            setFlags(false, false);
            break;
          case 1:
            if (cutsceneStep == 0) {
              if (playCutscene(screenGraphics, stateFrame, true)) {
                showHint(false);
                if (isKeyPressed(132096)) {
                  cutsceneStep++;
                }
              }
              break;
            }
            // cutsceneStep becomes 1 only after the key, so this runs on the following frame.
            // State 5 passes the flag to openMenu once and then clears it.
            returnFromGameOver = true;
            setState(23);
            break;
          default:
            break;
        }
        break;

      case 30:
        showLogos();
        readClock();
        break;

      default:
        logM("Unknown game state: " + state);
        break;
    }

    if (phase == 1) {
      paintMenuList(screenGraphics);
      updateScreenInput();
      // Touch events are cleared after every paint frame, so each one is seen by one frame only.
      TouchInput.touchEvents = 0;
    }

    // Level name banner, shown for a fixed number of frames
    if (levelNameTimer >= 0 && getCurrentState() == 4) {
      drawMessageBox(screenGraphics, levelNameTimer);
      levelNameTimer++;
      if (levelNameTimer >= 42) {
        levelNameTimer = -1;
      }
    }
    endFrame();
  }

  private static void exitGame() {
    SoundManager.stop();
    quit();
  }

  /**
   * True only when load_background(3) succeeds and at least one bonus life or continue is left.
   */
  private static boolean hasBonusStock() {
    if (load_background(3)) {
      if (bonusLives <= 0 && bonusContinues <= 0) {
        return false;
      }
      return true;
    }
    return false;
  }

  private static void initHelp() {
    SoundManager.pause();
    helpPage = 0;
    helpScroll = 0;
    // Section 0 has 17 pages and any other section has 9. paintHelp offsets the second section by
    // 17 in the shared tables.
    helpPageCount = helpSection == 0 ? 17 : 9;
    loadHelp();
  }

  private static void setHelpSection(int section) {
    helpSection = section;
    helpPage = 0;
    helpScroll = 0;
    // Dropping helpLines makes the text of the new section be rebuilt; page and scroll restart at
    // 0.
    helpLines = null;
  }

  private static void exitHelp() {
    unloadHelp();
  }

  private static void updateHelp() {
    // next page, wrapping around
    if (isKeyPressed(2064)) {
      helpPage++;
      helpScroll = 0;
      // For example, with 9 pages, page 8 plus one wraps to 0, and previous from page 0 wraps to
      // 8.
      if (helpPage == helpPageCount) {
        helpPage = 0;
      }
      helpLines = null;
    }
    // previous page, wrapping around
    if (isKeyPressed(520)) {
      helpPage--;
      helpScroll = 0;
      if (helpPage == -1) {
        helpPage = helpPageCount - 1;
      }
      helpLines = null;
    }
    if (isKeyPressed(8196)) {
      // Only the lower scroll bound 0 is kept here.
      helpScroll++;
    }
    if (isKeyPressed(130)) {
      helpScroll--;
      if (helpScroll < 0) {
        helpScroll = 0;
      }
    }
    paintHelp(screenGraphics);
    if (isKeyPressed(524288)) {
      // After the pop, the state now on top decides the next step. Play reopens pause menu 3 and
      // in-game options reopen menu 16. Only other states resume the sound paused by initHelp.
      popState();
      if (stateStack[stateStackTop] == 10) {
        openMenu(3, false);
        return;
      }
      if (stateStack[stateStackTop] == 17) {
        openMenu(16, false);
        return;
      }
      SoundManager.resume();
    }
  }

  private static void paintHelp(Graphics graphics) {
    drawBackground(graphics);
    drawBanners(graphics);
    drawTitle(graphics, helpSection == 0 ? 133 : 134);
    // Section 1 pages follow section 0's 17 in HELP_PAGE_ICONS and in the string ids from 65536,
    // so page 2 of section 1 uses index 19.
    int pageBase = helpSection == 0 ? 0 : 17;
    selectFont(0);
    selectFontColor(1);
    drawStringById(graphics, 65536 + pageBase + helpPage, 320, 95, 17);
    int textWidth = 632;
    int textY = 122;
    int cell = gemSprite.getFrameWidth(0);
    // Two and a half cells, e.g. a 24 px cell gives 60 px, leaving room for the two-row icons of
    // types 11 and 12.
    int iconRowHeight = cell + cell + (cell >> 1);
    int icon = HELP_PAGE_ICONS[helpPage + pageBase];
    if (icon != -1) {
      int gap = cell >> 1;
      switch (icon) {
        case 0: {
          // Centers a row of GEM_COLOR_COUNT cells with half-cell gaps. For example, 7 gems of 24
          // px with 12 px gaps span 240 px and start at x 200.
          int x = 320 - (cell * GEM_COLOR_COUNT + gap * (GEM_COLOR_COUNT - 1)) / 2;
          for (int k = 0; k < GEM_COLOR_COUNT; k++) {
            // GEM_COLOR_COUNT must not exceed the 7 entries of GEM_PALETTES.
            int palette = GEM_PALETTES[k];
            gemSprite.setPalette(palette);
            gemSprite.paintFrame(graphics, 0, x, 122, 0);
            x += cell + gap;
          }
          break;
        }
        case 1: {
          int x = 320 - (cell * GEM_COLOR_COUNT + gap * (GEM_COLOR_COUNT - 1)) / 2;
          for (int k = 0; k < GEM_COLOR_COUNT; k++) {
            itemSprite.paintFrame(graphics, k, x, 122, 0);
            x += cell + gap;
          }
          break;
        }
        case 2:
        case 4:
        case 6:
        case 7: {
          // Icon 2, 4, 6 or 7 picks ITEM_FRAMES slot 5, 4, 6 or 7, i.e. frames 9, 8, 10 or 11. x
          // 320 - gap centers one cell-wide frame with anchor 0 (top-left).
          int frame = 5;
          if (icon == 4) {
            frame = 4;
          } else if (icon == 7) {
            frame = 7;
          } else if (icon == 6) {
            frame = 6;
          }
          itemSprite.paintFrame(graphics, ITEM_FRAMES[frame], 320 - gap, 122, 0);
          break;
        }
        case 3: {
          // Two cells and one gap, centered, showing ITEM_FRAMES slots 2 and 3 (frames 6 and 7).
          int x = 320 - (cell * 2 + gap) / 2;
          itemSprite.paintFrame(graphics, ITEM_FRAMES[2], x, 122, 0);
          itemSprite.paintFrame(graphics, ITEM_FRAMES[3], x + (cell + gap), 122, 0);
          break;
        }
        case 5:
          enemySprite.paintFrame(graphics, 3, 320 - gap, 122, 0);
          break;
        case 8:
          bonusSprite.paintFrame(graphics, 3, 320 - gap, 122, 0);
          break;
        case 9:
          trapSprite.paintFrame(graphics, 3, 320 - gap, 122, 0);
          break;
        case 10:
          tutorialSprite.paintAnimFrame(graphics, 0, 4, 115, 0);
          break;
        case 11: {
          // Both animation frames sit in a six-cell span centered on 320, the second starting
          // three cells in.
          int x = 320 - cell * 6 / 2;
          gemSprite.setPalette(0);
          gemSprite.paintAnimFrame(graphics, 11, x, 122, 0);
          int secondX = x + cell * 3;
          gemSprite.setPalette(1);
          gemSprite.paintAnimFrame(graphics, 13, secondX, 122, 0);
          break;
        }
        case 12: {
          gemSprite.setPalette(0);
          int x = 320 - cell * 6 / 2;
          gemSprite.setPalette(0);
          gemSprite.paintFrame(graphics, 0, x, 122, 0);
          x += cell;
          gemSprite.paintFrame(graphics, 0, x, 122, 0);
          gemSprite.paintFrame(graphics, 0, x, 122 + cell, 0);
          x += cell;
          gemSprite.paintAnimFrame(graphics, 11, x, 122, 0);
          x += cell + cell;
          gemSprite.paintFrame(graphics, 0, x, 122 + cell, 0);
          x += cell;
          gemSprite.paintFrame(graphics, 0, x, 122, 0);
          gemSprite.paintFrame(graphics, 0, x, 122 + cell, 0);
          break;
        }
        case 13: {
          int size = gemSprite.getFrameWidth(0);
          int spacing = size >> 1;
          int x = 320 - (size * 5 + spacing * 4) / 2;
          // k runs from 5 to GEM_COLOR_COUNT + 3. The first slot draws frame 0 and the rest draw
          // frame k, while the centering is computed for five icons.
          for (int k = 5; k < GEM_COLOR_COUNT + 4; k++) {
            itemSprite.paintFrame(graphics, k == 5 ? 0 : k, x, 122, 0);
            x += size + spacing;
          }
          break;
        }
        default:
          break;
      }
      // Any icon pushes the text down to y 154; types 10, 11 and 12 override this below.
      textY = 154;
    }
    int anchor = 17;
    int textX = 320;
    if (HELP_PAGE_ICONS[helpPage + pageBase] == 11) {
      textY = 122 + iconRowHeight;
    } else if (HELP_PAGE_ICONS[helpPage + pageBase] == 12) {
      textY = 122 + iconRowHeight;
    } else if (HELP_PAGE_ICONS[helpPage + pageBase] == 10) {
      // Type 10 puts its image at the left, so text uses LEFT|TOP (4|16) at x 40 and is 36 px
      // narrower. Other pages use HCENTER|TOP (17) at x 320.
      anchor = 20;
      textWidth -= 36;
      textX = 40;
      textY = 122;
    }
    // The last argument is the height left down to y 300, e.g. 146 px when text starts at 154.
    drawHelpText(graphics, pageBase, textWidth, textY, anchor, textX, 300 - textY);
    selectFont(0);
    // The page counter, like "3/17", is centered (HCENTER|VCENTER = 3) between the arrows at x 240
    // and 400.
    drawLabel(graphics, (helpPage + 1) + "/" + helpPageCount, 320, 315, 3);
    arrowSprite.paintAnimFrame(graphics, 4, 240, 315, 0);
    arrowSprite.paintAnimFrame(graphics, 5, 400, 315, 0);
    drawSoftKeys(graphics, -1, -1, -1, 4);
  }
}
