/*
 * Runs a single-screen game loop on its own thread: each frame it takes at most one queued key,
 * advances the scene, paints into the off-screen graphics and sleeps out the rest of the frame
 * delay. The current screen is the static screenId (0 splash, 11 intro, 1 menu, 2 scene, 3 help, 5
 * exit; other ids go to EventDispatcher), and changeScreen is the usual way it moves. changeScreen
 * also clears the soft-key labels, may hand frames to the renderer overlay, and may route into a
 * new or restored scene. Platform callbacks only record keys and visibility; the game thread does
 * the work, with keyBusy and painting as flags that keep input handling and painting apart.
 * Settings and scene data are kept in the "Cfg" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and the constructor stores itself in instance, so the static helpers act on
 * the one canvas that is running.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Screen that was active before the latest change. It is updated only when it differs from
     * screenId and the target is neither 10 nor -1.
     */
    private static int lastScreen = -1;
    private static Graphics graphics;
    public static Init midlet;
    public static int pendingKey = 0;
    public static MainCanvas instance;
    public static Thread gameThread;
    public static Font smallFont;
    public static Font menuFont;
    public static Vibrator notifier;
    public static SoundPlayer midiPlayer;
    public static TextResources textBundle;
    public static Utils renderer = null;
    public static FrameTimer gameState;
    public Display display;
    /**
     * Target length of one run-loop frame in milliseconds. Entering or painting the scene replaces
     * it with EventDispatcher.defaultDelay.
     */
    private static int frameDelay = 80;
    public static int screenWidth;
    public static int screenHeight;
    private static int frameCount = 0;
    /**
     * Splash progress from 0 to 100. setProgress only raises it.
     */
    private static int loadProgress;
    /**
     * Sixteen grey levels that rise to white and fall again. animFrame steps through them modulo
     * their length on the menu screen.
     */
    public static final int[] gradientColors = {
        0x202020, 0x404040, 0x606060, 0x808080,
        0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0,
        0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0,
        0xa0a0a0, 0x808080, 0x606060, 0x404040
    };
    public static StringBuffer textBuffer;
    public static int selectedIndex;
    /**
     * Menu entries indexed by menuMode. After a sound toggle, changeScreen passes the current
     * entry to getMenuText.
     */
    public static byte[] menuOrder;
    public static int savedScene;
    public static int musicId = -1;
    /**
     * Index of the highlighted entry in the choices array given to moveSelection. Resets set it to
     * 1 or 2.
     */
    public static int menuMode = 2;
    public static int previousMode;
    private static int introDone;
    /**
     * Milliseconds after holdStart before the soft-key labels start sliding down.
     */
    private static final int HINT_TIMEOUT = 7500;
    private static String stopLabel;
    private static String okLabel = "Ok";
    private static String exitLabel = "Exit";
    /**
     * When it is -1, saveConfig returns without writing.
     */
    private static int saveDisabled = 0;
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * While it is 0, updateSoftKeys shows the stop label on scene-type screens.
     */
    private static byte textPending = 0;
    private static String topText;
    private static String bottomText;
    /**
     * Geometry of label 0, which setLabel places at the bottom-left corner. The bottom* fields
     * hold label 1 at the bottom-right corner.
     */
    public static int topX;
    public static int topY;
    public static int topWidth;
    public static int topHeight;
    public static int bottomX;
    public static int bottomY;
    public static int bottomWidth;
    public static int bottomHeight;
    private static int lineHeight;
    private static int labelPadding;
    /**
     * Start time of the hint timer (0 means it is not running) and how many pixels the labels have
     * slid down (-1 means they are hidden).
     */
    private static long holdStart;
    private static int holdOffset;
    public static int screenId = 0;
    /**
     * Set to 1 by resumeScreen when the scene is paused. While it is set, the scene is neither
     * ticked nor painted.
     */
    public static byte transitioning;
    private static byte loaded;
    private static byte painting;
    public static byte soundOff;
    public static int currentSound;
    public static byte vibrate;
    public static byte firstRun;
    private static byte configLoaded;
    /**
     * While it is 1, paint draws only the renderer overlay. The next run-loop pass calls
     * renderer.update and clears it.
     */
    public static byte repaintRequest = 0;
    /**
     * Starts true so no paint happens before run finishes setup. It is also held true while
     * updateInput handles a key, which makes paint skip.
     */
    public static boolean keyBusy = true;
    public static boolean needsRedraw = true;
    private static Graphics backBuffer;
    private static byte exiting;
    public static byte pendingMenu;
    private static Image splashTop;
    private static Image splashBottom;
    private static long splashStart;
    private static final int SPLASH_TIMEOUT = 1000;
    private static Image introImage;
    private static long introStart;
    private static final int INTRO_TIMEOUT = 3000;
    private static final int INTRO_FADE = 1500;
    /**
     * Besides tracking visibility, a 1 here asks the next menu paint to start the music once.
     */
    public static byte canvasActive;
    private static int animFrame;
    private static int charWidth;
    /**
     * Kept between drawScroller calls so the arrows and their colours move a step on every frame.
     */
    private static int scrollOffset = 0;
    private static int scrollX;
    private static int scrollIndex;
    /**
     * 1 starts a new scene from savedScene and 2 restores the stored scene. menuFlag marks the
     * new-scene case.
     */
    private static int pendingChange;
    private static byte menuFlag;
    
    /**
     * The splash images are loaded before the thread starts, so the first splash paint can draw
     * them. The thread is started last, so run sees display and midlet already set.
     */
    public MainCanvas(Init parent, Display display) {
      super(false);
      setFullScreenMode(true);
      instance = this;
      splashTop = Utils.loadImage("/de3.png");
      splashBottom = Utils.loadImage("/de2.png");
      Utils.attach(this);
      KeyState.initKeyCodes(this);
      midlet = parent;
      this.display = display;
      this.display.setCurrent(this);
      System.gc();
      gameThread = new Thread(this);
      gameThread.start();
    }

    /**
     * When hidden, the dispatcher is paused outside the scene once loading is done. A running
     * scene is paused through resumeScreen, and the screen it returns is applied only after held
     * keys, sound and the intro timer are reset.
     */
    public final void hideNotify() {
      int state = -1;
      needsRedraw = true;
      if (screenId != 2 && loaded == 1) {
        EventDispatcher.pause();
      }
      if (screenId == 2 && transitioning == 0) {
        state = resumeScreen();
        canvasActive = 0;
      }
      KeyState.heldKeys = 0;
      stopSound();
      introStart = 0L;
      if (state != -1) {
        changeScreen(state);
      }
    }

    /**
     * Mirrors hideNotify. canvasActive goes to 1 here, so a menu that becomes visible restarts its
     * music on the next paint.
     */
    public final void showNotify() {
      int state = -1;
      needsRedraw = true;
      introStart = 0L;
      if (screenId == 2) {
        state = resumeScreen();
      }
      if (screenId != 2 && loaded == 1) {
        EventDispatcher.resume();
      }
      canvasActive = 1;
      KeyState.heldKeys = 0;
      if (state != -1) {
        changeScreen(state);
      }
    }

    /**
     * Called by the run loop with the back buffer and by the platform through repaint. Either way
     * it draws into the back buffer and shows it with flushGraphics.
     */
    public final void paint(Graphics g) {
      frameCount++;
      boolean ok = true;
      if (exiting == 1) {
        painting = 0;
        return;
      }
      // Skips nested paints and paints that arrive while a key is being handled, unless the
      // renderer overlay owns the frame.
      if (repaintRequest == 0 && (painting == 1 || keyBusy)) {
        return;
      }
      painting = 1;
      if (backBuffer == null) {
        backBuffer = getGraphics();
      }
      Graphics g2 = backBuffer;
      // The overlay replaces the whole frame, so the screen drawers and labels are skipped.
      if (repaintRequest == 1) {
        renderer.paint(g2);
        flushGraphics();
        painting = 0;
        return;
      }
      MainCanvas.graphics = g2;
      if (smallFont != null) {
        Utils.setFont(MainCanvas.graphics, smallFont);
      }
      MainCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
      if (screenId != -1) {
        if (screenId == 0) {
          drawSplash(MainCanvas.graphics);
        } else if (screenId == 11) {
          drawIntro(MainCanvas.graphics);
        } else if (screenId == 1) {
          // canvasActive is used here as a one-shot request: it is cleared so the menu music is
          // started once, not on every frame.
          if (canvasActive == 1 && soundOff == 0) {
            canvasActive = 0;
            playSound(musicId, 0);
            needsRedraw = true;
          }
          EventDispatcher.drawScreen(MainCanvas.graphics);
          animFrame++;
          animFrame %= gradientColors.length;
        } else if (screenId == 3) {
          drawHelp();
        } else if (screenId == 2) {
          if (transitioning == 0) {
            ok &= EventDispatcher.paintGame(MainCanvas.graphics);
            // paintGame can switch screens, so the scene frame delay is taken only if the scene is
            // still current.
            if (screenId == 2) {
              needsRedraw = false;
              frameDelay = EventDispatcher.defaultDelay;
            }
          }
        } else if (screenId == 5) {
          if (needsRedraw) {
            Utils.setRgbColor(MainCanvas.graphics, 0, 0, 0);
            Utils.fillRect(MainCanvas.graphics, 0, 0, screenWidth, screenHeight);
          }
          // Setting exiting ends the run loop after this pass, which then stops the sound and
          // saves the config. Returning here skips flushGraphics and the labels.
          exiting = 1;
          return;
        } else {
          ok &= EventDispatcher.drawState(g2, screenId);
        }
      }
      // Labels are drawn only if the screen drawer reported success.
      if (ok) {
        drawLabel(g2, 0);
        drawLabel(g2, 1);
      }
      flushGraphics();
      // resumeScreen sets pendingMenu when it runs during a paint. The deferred step finishes here
      // after the frame is flushed: the dispatcher's pending screen is used, or the menu in mode 1
      // if there is none.
      if (pendingMenu == 1) {
        if (screenId != 2 && loaded == 1) {
          EventDispatcher.pause();
        }
        int scene = EventDispatcher.takePendingAction();
        pendingMenu = 0;
        if (scene != -1) {
          changeScreen(scene);
        } else {
          menuMode = 1;
          changeScreen(1);
        }
      }
      painting = 0;
    }

    /**
     * Only one key is queued. A second press before updateInput runs replaces the first, and code
     * 0 is never queued.
     */
    public final void keyPressed(int keyCode) {
      KeyState.pressKey(keyCode);
      if (keyCode != 0) {
        pendingKey = keyCode;
      }
    }

    public final void keyReleased(int k) {
      KeyState.releaseKey(k);
    }

    /**
     * Commands are matched to the soft keys by their label objects and replayed through
     * keyPressed, so they follow the same path as physical soft keys.
     */
    public final void commandAction(Command c, Displayable d) {
      if (leftCommand != null && leftCommand.getLabel() == c.getLabel()) {
        instance.keyPressed(KeyState.getSoftLeftCode());
      } else if (rightCommand != null && rightCommand.getLabel() == c.getLabel()) {
        instance.keyPressed(KeyState.getSoftRightCode());
      }
    }

    /**
     * Stores the new size and tells the dispatcher. setLabel geometry is recomputed only the next
     * time a label is set.
     */
    public final void sizeChanged(int w, int h) {
      screenWidth = w;
      screenHeight = h;
      needsRedraw = true;
      EventDispatcher.resize(screenWidth, screenHeight);
    }

    /**
     * On the scene, help and continue screens and on -1, the stop label goes on the left unless
     * text is pending. Screen 100 gets exit on the left and ok on the right. Other screens keep
     * their labels.
     */
    private static void updateSoftKeys() {
      if (screenId != SCREEN_CONTINUE && screenId != -1 && screenId != SCREEN_HELP
              && screenId != SCREEN_SCENE) {
        if (screenId == 100) {
          setLabel(exitLabel, 0);
          setLabel(okLabel, 1);
        }
      } else if (textPending == 0) {
        setLabel(stopLabel, 0);
      }
    }

    /**
     * When both labels are present they take the wider of the two widths, so the boxes match. For
     * example, with padding 4, "Ok" 12 px wide and the right label 26 px wide, both labels become
     * 26 px, and on a 176 px screen label 1 starts at x 150. Setting a label also restarts the
     * hint so it shows fully again.
     */
    private static void setLabel(String text, int which) {
      if (which == 0) {
        topText = text;
        if (topText == null) {
          return;
        }
        int w0 = Utils.stringWidth(menuFont, topText);
        if (bottomText != null) {
          topWidth = Math.max(w0 + labelPadding, bottomWidth);
          bottomWidth = topWidth;
          bottomX = screenWidth - bottomWidth;
          bottomY = screenHeight - bottomHeight;
        } else {
          topWidth = w0 + labelPadding;
        }
        topHeight = lineHeight;
        topX = 0;
        topY = screenHeight - topHeight;
      } else if (which == 1) {
        bottomText = text;
        if (bottomText == null) {
          return;
        }
        int w1 = Utils.stringWidth(menuFont, bottomText);
        if (topText != null) {
          bottomWidth = Math.max(w1 + labelPadding, topWidth);
          topWidth = bottomWidth;
          topX = 0;
          topY = screenHeight - topHeight;
        } else {
          bottomWidth = w1 + labelPadding;
        }
        bottomHeight = lineHeight;
        bottomX = screenWidth - bottomWidth;
        bottomY = screenHeight - bottomHeight;
      }
      holdStart = 0L;
      holdOffset = 0;
    }

    /**
     * Only the text is cleared. The geometry stays until the next setLabel.
     */
    private static void clearLabel(int which) {
      if (which == 0) {
        topText = null;
      } else if (which == 1) {
        bottomText = null;
      }
    }

    /**
     * Draws the box and the text shifted down by holdOffset and clipped to the part of the box
     * still on screen. The caller's clip is restored afterwards.
     */
    private static void drawLabel(Graphics g, int which) {
      int clipX = 0, clipY = 0, labelX = 0, labelY = 0;
      int clipW = 0, clipH = 0, labelW = 0, labelH = -1;
      String label = null;
      int labelTextWidth = -1;
      if (which == 0) {
        labelX = topX;
        labelY = topY;
        labelW = topWidth;
        labelH = topHeight;
        label = topText;
      } else {
        labelX = bottomX;
        labelY = bottomY;
        labelW = bottomWidth;
        labelH = bottomHeight;
        label = bottomText;
      }
      if (label == null) {
        return;
      }
      if (holdOffset < 0) {
        return;
      }
      // After the timeout the labels slide down out of view
      if (holdStart != 0L) {
        if (System.currentTimeMillis() - holdStart > HINT_TIMEOUT) {
          // The offset grows by 1 px every 125 ms after the timeout. For example, 8000 ms after
          // holdStart gives (8000 - 7500) / 125 = 4 px.
          holdOffset = (int) ((System.currentTimeMillis() - holdStart - HINT_TIMEOUT) / 125);
        }
        // holdOffset is shared, so once it reaches the taller label's height both labels hide.
        // They stay hidden until setLabel or changeScreen resets the offset.
        if (holdOffset >= Math.max(topHeight, bottomHeight)) {
          holdOffset = -1;
          holdStart = 0L;
          return;
        }
      }
      labelTextWidth = Utils.stringWidth(menuFont, label);
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipW = g.getClipWidth();
      clipH = g.getClipHeight();
      g.setClip(labelX, labelY + holdOffset,
              labelW, labelH - holdOffset);
      Utils.setColor(g, 0xFCF9E9);
      Utils.fillRoundRect(g, labelX, labelY + holdOffset,
              labelW, labelH - holdOffset,
              5, 5);
      Utils.setColor(g, 0xB48052);
      Utils.setFont(g, menuFont);
      Utils.drawString(g, label, labelX + (labelW - labelTextWidth) / 2,
              holdOffset + labelY + (labelH - lineHeight) / 2,
              0);
      g.setClip(clipX, clipY, clipW, clipH);
    }
    
    private static final int SCREEN_MENU = 1,
            SCREEN_HELP = 3, SCREEN_SCENE = 2, SCREEN_CONTINUE = 4,
            SCREEN_EXIT = 5, SCREEN_SPLASH = 0;
    
    /**
     * The screen size is read after the first repaint, once the full-screen mode has taken effect.
     * keyBusy is cleared before initGame so the splash progress paints can run.
     */
    public final void run() {
      pendingMenu = 0;
      if (backBuffer == null) {
        backBuffer = getGraphics();
      }
      repaint();
      serviceRepaints();
      screenWidth = getWidth();
      screenHeight = getHeight();
      gameState = new FrameTimer();
      EventDispatcher.resize(screenWidth, screenHeight);
      keyBusy = false;
      initGame();
      while (exiting == 0) {
        long frameStart = System.currentTimeMillis();
        updateInput();
        if (screenId == 2 && transitioning == 0) {
          EventDispatcher.tick();
        }
        if (repaintRequest == 1) {
          renderer.update();
          repaintRequest = 0;
          needsRedraw = true;
        }
        paint(backBuffer);
        long elapsed;
        // Sleeps only for the rest of the frame. With frameDelay 80 and 30 ms of work it sleeps 50
        // ms; with 90 ms of work it does not sleep.
        if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
          try {
            Thread.sleep(frameDelay - elapsed);
          } catch (Exception e) {
          }
        }
      }
      stopSound();
      saveConfig();
      try {
        midlet.destroyApp(false);
      } catch (Exception e) {
      }
    }

    /**
     * Handles at most one queued key per call and only while no paint is running. A screen id
     * returned by the default handler is applied through changeScreen.
     */
    private static void updateInput() {
      int state = -1;
      if (pendingKey != 0 && painting != 1 && !keyBusy) {
        int key = pendingKey;
        pendingKey = 0;
        keyBusy = true;
        // The first key on a scene or help screen starts the hint timer that later slides the
        // labels away.
        if ((screenId == 2 || screenId == 3) && holdStart == 0L) {
          holdStart = System.currentTimeMillis();
        }
        switch (screenId) {
          case SCREEN_SPLASH:
            updateSplash();
            break;
          case SCREEN_MENU:
            EventDispatcher.handleAction(key);
            break;
          case SCREEN_SCENE:
            forwardKey(key);
            break;
          case SCREEN_HELP:
            helpKeyPressed(key);
            break;
          case SCREEN_EXIT:
            exiting = 1;
            return;
          case 11:
            updateIntroTimer();
            break;
          default:
            state = EventDispatcher.handleKey(key, screenId);
        }
        if (state > -1) {
          changeScreen(state);
        }
        keyBusy = false;
        // Only the scene keeps continuous key state; every other screen starts from no held keys
        // after each press.
        if (screenId != SCREEN_SCENE) {
          KeyState.heldKeys = 0;
        }
      }
    }

    /**
     * Repaints at once so the splash bar moves while initGame blocks the game thread. A value at
     * or below the current one, such as 14 after 15, changes nothing.
     */
    public static void setProgress(int progress) {
      if (progress <= loadProgress) {
        return;
      }
      if (progress > 100) {
        loadProgress = 100;
      } else {
        loadProgress = progress;
      }
      instance.repaint();
      instance.serviceRepaints();
    }
    
    /**
     * Runs only once because of the loaded flag. The config is read before the sound player is
     * built, so a saved mute applies at once. splashStart is set last, so the one-second splash
     * timeout counts from the end of loading.
     */
    private static void initGame() {
      if (loaded == 1) {
        return;
      }
      currentSound = -2;
      menuFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // The small font size is picked by screen size: the large font above 230 px in both
      // dimensions, the medium font above 120 px, and otherwise the small one.
      if (screenHeight > 120 && screenWidth > 120) {
        if (screenHeight > 230 && screenWidth > 230) {
          smallFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
          smallFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
      } else {
        smallFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }
      setProgress(0);
      stopLabel = "Stop";
      MainCanvas.instance.setCommandListener(MainCanvas.instance);
      setProgress(5);
      configLoaded = loadConfig();
      setProgress(10);
      midiPlayer = new SoundPlayer(4);
      midiPlayer.setVolume(40);
      if (configLoaded == 1 && soundOff == 1) {
        midiPlayer.muted = true;
      }
      setProgress(15);
      setProgress(14);
      notifier = new Vibrator(MainCanvas.instance.display);
      setProgress(17);
      setProgress(21);
      renderer = new Utils();
      setProgress(42);
      textBuffer = new StringBuffer();
      textBundle = new TextResources("/t");
      setProgress(49);
      // The language from the config is loaded only if the record was read and its index is within
      // the resource list.
      if (configLoaded == 1 && selectedIndex < TextResources.count()) {
        TextResources.load((String) TextResources.getNames().elementAt(selectedIndex));
        okLabel = TextResources.get("ok");
        exitLabel = TextResources.get("mba");
      }
      stopLabel = TextResources.get("meS");
      setProgress(56);
      setProgress(59);
      setProgress(70);
      setProgress(63);
      musicId = midiPlayer.open("/ti.mid");
      EventDispatcher.init();
      setProgress(100);
      System.gc();
      splashStart = System.currentTimeMillis();
      canvasActive = 1;
      frameCount = 0;
      loaded = 1;
    }

    /**
     * Moves to newScreen. A repeated request for the current screen does nothing, and the labels
     * keep their state in that case.
     */
    public static void changeScreen(int newScreen) {
      pendingChange = 0;
      menuFlag = 0;
      if (screenId == newScreen) {
        return;
      }
      if (lastScreen != screenId && newScreen != 10 && newScreen != -1) {
        lastScreen = screenId;
        previousMode = menuMode;
      }
      // Coming back to the menu from screens above 50, or from screens above 4 before a game has
      // been started, restores the saved menu selection.
      if (screenId > 50 && newScreen == SCREEN_MENU) {
        menuMode = previousMode;
      } else if (screenId > 4 && newScreen == SCREEN_MENU && firstRun == 0) {
        menuMode = previousMode;
      }
      // 10 toggles the sound and stays on the current screen
      if (newScreen == 10) {
        if (soundOff == 1) {
          soundOff = 0;
          midiPlayer.muted = false;
          midiPlayer.setVolume(40);
          canvasActive = 1;
        } else {
          midiPlayer.setVolume(0);
          soundOff = 1;
          midiPlayer.muted = true;
          stopSound();
          canvasActive = 0;
        }
        // The sound toggle is saved at once, and the menu text of the current entry is rebuilt.
        saveConfig();
        MainCanvas.getMenuText(menuOrder[menuMode]);
        return;
      }
      boolean standardTrans = true;
      if (newScreen == SCREEN_EXIT) {
        standardTrans = false;
      }
      // For help, 100, scene and menu targets, the renderer overlay takes over the next frame,
      // until run calls update and clears repaintRequest.
      if ((newScreen == SCREEN_HELP || newScreen == 100
              || newScreen == SCREEN_SCENE || (newScreen == SCREEN_MENU && standardTrans))
              && newScreen <= 50) {
        repaintRequest = 1;
        renderer.show();
      }
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
      clearLabel(0);
      clearLabel(1);
      textPending = 0;
      // Going from the menu to the scene starts a new scene from savedScene. The continue target
      // instead stops the sound and asks for the stored scene to be restored.
      if (newScreen == SCREEN_SCENE && screenId == SCREEN_MENU) {
        pendingChange = 1;
        menuFlag = 1;
      } else if (newScreen == SCREEN_EXIT) {
        stopSound();
      } else if (newScreen == SCREEN_MENU) {
        resetScreen();
      } else if (newScreen == SCREEN_CONTINUE) {
        stopSound();
        pendingChange = 2;
      } else if (newScreen != SCREEN_HELP && newScreen != 11) {
        if (screenId == SCREEN_MENU) {
          previousMode = menuMode;
        }
        // EventDispatcher may redirect the target. A redirect to SCREEN_SCENE is handled like
        // starting a game from the menu.
        if ((newScreen = EventDispatcher.transition(screenId, newScreen)) == SCREEN_SCENE) {
          pendingChange = 1;
          menuFlag = 1;
        }
      }
      // Recorded again because newScreen may have been redirected by EventDispatcher.transition.
      if (lastScreen != screenId && newScreen != 10 && newScreen != -1) {
        lastScreen = screenId;
        previousMode = menuMode;
      }
      screenId = newScreen;
      if (EventDispatcher.needsSoftKeys(newScreen)) {
        updateSoftKeys();
      }
      needsRedraw = true;
      holdStart = 0L;
      holdOffset = 0;
      // pendingChange forces screenId to SCREEN_SCENE whatever newScreen was. Value 2 (from
      // SCREEN_CONTINUE) restores a stored scene, and menuFlag additionally starts a new scene from
      // savedScene.
      if (pendingChange > 0) {
        collectGarbage();
        if (pendingChange == 2) {
          EventDispatcher.reset();
        }
        pendingChange = 0;
        frameDelay = EventDispatcher.defaultDelay;
        screenId = SCREEN_SCENE;
        // screenId is now forced to the scene, but the soft-key check still uses newScreen. For
        // example, changeScreen(4) from the menu resets the dispatcher and ends on screen 2
        // without enterGameScreen.
        if (EventDispatcher.needsSoftKeys(newScreen)) {
          updateSoftKeys();
        }
        transitioning = 0;
        if (menuFlag == 1) {
          menuFlag = 0;
          stopSound();
          enterGameScreen();
        }
      }
      System.gc();
    }

    /**
     * Restores the scene stored in savedScene. Setting firstRun to 1 makes the continue entry
     * selectable in the menu.
     */
    private static void enterGameScreen() {
      EventDispatcher.restoreLevel(savedScene);
      transitioning = 0;
      firstRun = 1;
    }

    /**
     * Pauses a running scene once by setting transitioning, and returns -1 if it is already
     * paused. During a paint the rest is left to paint through pendingMenu. Otherwise it returns
     * the dispatcher's pending screen for the caller to apply, or switches to the menu in mode 1
     * itself and returns -1.
     */
    private static int resumeScreen() {
      int state = -1;
      if (transitioning == 0) {
        transitioning = 1;
        if (painting == 1) {
          pendingMenu = 1;
          return state;
        }
        if ((state = EventDispatcher.takePendingAction()) != -1) {
          return state;
        } else {
          menuMode = 1;
          changeScreen(SCREEN_MENU);
        }
      }
      return -1;
    }

    /**
     * Clearing firstRun hides the continue entry again, and menuMode 2 selects the new-game entry.
     */
    public static void restartGame() {
      clearLabel(0);
      clearLabel(1);
      firstRun = 0;
      menuMode = 2;
      resetScreen();
      changeScreen(SCREEN_MENU);
    }

    private static void forwardKey(int key) {
      EventDispatcher.keyAction(key);
    }

    /**
     * Runs resumeScreen and applies any screen it returns.
     */
    public static void resumeFromPause() {
      int state;
      if ((state = resumeScreen()) != -1) {
        changeScreen(state);
      }
    }

    /**
     * Label padding and line height are measured here, before any label is set, because setLabel
     * uses them. The splash images are dropped afterwards.
     */
    private static void finishSplash() {
      labelPadding = Utils.charWidth(menuFont, ' ');
      lineHeight = Utils.fontHeight(menuFont);
      if (introImage != null) {
        introStart = 0L;
        changeScreen(11);
      } else {
        changeScreen(79);
      }
      splashTop = null;
      splashBottom = null;
      System.gc();
    }

    /**
     * A key press on the splash moves on only after loading is complete.
     */
    private static void updateSplash() {
      if (loaded == 1) {
        finishSplash();
      }
    }

    /**
     * The top image and the progress image are centred as one block with a 3 px gap between them.
     * The splash ends one second after loading finishes.
     */
    private static final void drawSplash(Graphics g) {
      updateInput();
      int w = instance.getWidth();
      int h = instance.getHeight();
      Utils.setColor(g, 0xffffff);
      Utils.fillRect(g, 0, 0, w, h);
      if (splashStart != 0L && splashStart + SPLASH_TIMEOUT < System.currentTimeMillis()) {
        finishSplash();
        return;
      }
      if (splashTop != null && splashBottom != null) {
        Utils.drawImage(g, splashTop, 0, (h - (splashTop.getHeight() + 3
                + splashBottom.getHeight())) / 2, 1);
        if (loadProgress != 0) {
          // The progress bar image is revealed from the centre outwards
          int offset = (splashBottom.getWidth() - splashBottom.getWidth() * loadProgress / 100) / 2;
          int imgX = (w - splashBottom.getWidth()) / 2;
          int imgY = (h - (splashTop.getHeight() + 3 + splashBottom.getHeight())) / 2
                  + (splashTop.getHeight() + 3);
          Utils.drawImage(g, splashBottom, imgX, imgY, 0);
          if (loadProgress < 100) {
            Utils.setColor(g, 0xffffff);
            Utils.fillRect(g, imgX, imgY, offset, splashBottom.getHeight());
            Utils.fillRect(g, imgX + splashBottom.getWidth() - offset, imgY, offset, splashBottom.getHeight());
          }
        }
      }
    }

    private static void endIntro() {
      changeScreen(79);
      introImage = null;
      System.gc();
    }

    /**
     * The intro timer starts at its first paint. The intro ends at once if there is no image, and
     * otherwise after three seconds. The image is drawn only when needsRedraw is set.
     */
    private static void drawIntro(Graphics g) {
      if (introStart == 0L) {
        introStart = System.currentTimeMillis();
      }
      if (introImage == null || (introStart != 0L
              && introStart + INTRO_TIMEOUT < System.currentTimeMillis())) {
        endIntro();
        return;
      }
      if (needsRedraw) {
        needsRedraw = false;
        Utils.setColor(g, 0);
        Utils.fillRect(g, 0, 0, screenWidth, screenHeight);
        Utils.drawImage(g, introImage, 0, 0, 3);
      }
    }

    /**
     * A key press after 1.5 s sets introStart to 1, which lies far in the past, so the next
     * drawIntro ends the intro. Earlier presses are ignored.
     */
    private static void updateIntroTimer() {
      if (introStart != 0L &&
              introStart + INTRO_FADE < System.currentTimeMillis()) {
        introStart = 1L;
        needsRedraw = true;
      }
    }

    /**
     * While the labels are partly slid, needsRedraw is kept set so the overlay redraws the area
     * they uncover.
     */
    private static void drawHelp() {
      if (holdOffset > 0 && holdStart != 0L) {
        needsRedraw = true;
      }
      EventDispatcher.paintOverlay(graphics);
      needsRedraw = false;
    }

    private static void helpKeyPressed(int key) {
      EventDispatcher.overlayKeyPressed();
    }

    /**
     * Measures the arrow width used by drawScroller. When leaving the scene, or arriving from a
     * screen below the menu while introDone is 0, it sets canvasActive so the menu music starts
     * again.
     */
    private static void resetScreen() {
      clearLabel(0);
      clearLabel(1);
      charWidth = Math.max(Utils.charWidth(smallFont, '<'),
              Utils.charWidth(smallFont, '>'));
      if (screenId == SCREEN_SCENE || (screenId < SCREEN_MENU && introDone == 0)) {
        canvasActive = 1;
      }
      EventDispatcher.prepareMenu();
    }

    private static void collectGarbage() {
      System.gc();
    }

    /**
     * Left, or Down when mode is 1, steps forward; Up, or Right when mode is 1, steps back. Both
     * skip negative entries and, before the first game, the continue entry. For example, with
     * choices {2, 4, 3, 5}, firstRun 0 and menuMode 0, stepping forward skips 4 and stops at index
     * 2. Fire or soft-left opens the selected entry, and soft-right or clear on the menu goes to
     * screen 69.
     */
    public static void moveSelection(int key, byte[] choices, byte mode) {
      if (KeyState.isLeft(key) || (mode == 1 && KeyState.isDown(key))) {
        while (choices[++menuMode] < 0
                || (screenId == SCREEN_MENU && (choices[menuMode] == SCREEN_CONTINUE)
                && firstRun == 0)) {
          if (menuMode == choices.length - 1) {
            menuMode = 0;
          }
        }
        return;
      } else if (KeyState.isUp(key) || (mode == 1 && KeyState.isRight(key))) {
        // This mirrors the loop above. After the wrap to length - 1, the pre-decrement tests
        // length - 2 next, so the last slot is skipped. Negative entries and, before the first
        // game, the SCREEN_CONTINUE entry are passed over.
        while (choices[--menuMode] < 0
                || (screenId == SCREEN_MENU && (choices[menuMode] == SCREEN_CONTINUE)
                && firstRun == 0)) {
          if (menuMode == 0) {
            menuMode = choices.length - 1;
          }
        }
        return;
      } else if (KeyState.isSoftLeft(key) || KeyState.isFire(key)) {
        changeScreen(choices[menuMode]);
        return;
      } else if ((KeyState.isSoftRight(key) || KeyState.isClear(key)) && screenId == SCREEN_MENU) {
        changeScreen(69);
      }
    }

    /**
     * Menu labels come from TextResources keys. Before the first game, the continue entry returns
     * an empty string and moves menuMode to the new-game entry as a side effect.
     */
    public static String getMenuText(int item) {
      if (screenId == SCREEN_MENU) {
        if (item == -1) {
          return "n/a";
        } else if (item == SCREEN_CONTINUE) {
          if (firstRun == 1) {
            return TextResources.get("mre");
          } else {
            menuMode = SCREEN_SCENE;
            return "";
          }
        } else if (item == SCREEN_SCENE) {
          return TextResources.get("newG");
        } else if (item == SCREEN_HELP) {
          return TextResources.get("he");
        } else if (item == 10) {
          textBuffer.setLength(0);
          textBuffer.append(TextResources.get("sound"));
          textBuffer.append(" ");
          textBuffer.append((soundOff == 1) ? TextResources.get("off")
                  : TextResources.get("on"));
          return textBuffer.toString();
        } else if (item == -1) {
          return TextResources.get("msc");
        } else if (item == SCREEN_EXIT) {
          return TextResources.get("qui");
        }
        return EventDispatcher.menuText(item);
      }
      return EventDispatcher.menuText(item);
    }

    // Config record: flag, language index, sound, vibration, then scene data
    private static byte loadConfig() {
      // Returns 1 only when the flag byte is nonzero and every field, including the dispatcher
      // state, reads without an exception. A missing record gives 0, and a partial read keeps the
      // fields already assigned.
      byte[] data;
      int result = 0;
      if ((data = Utils.readRecord("Cfg")) == null) {
        return 0;
      }
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteIn);
      try {
        if (in.readByte() != 0) {
          selectedIndex = in.readInt();
          soundOff = in.readByte();
          vibrate = in.readByte();
          EventDispatcher.loadState(in);
          result = 1;
        }
      } catch (Exception e) {
      }
      try {
        in.close();
      } catch (Exception e) {
      }
      try {
        byteIn.close();
      } catch (Exception e) {
      }
      return (byte) result;
    }

    /**
     * Writes the layout loadConfig expects, with flag 1 so it is accepted on the next start.
     * configLoaded is set only after writeRecord returns, and all exceptions are discarded.
     */
    public static void saveConfig() {
      if (saveDisabled == -1) {
        return;
      }
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);
      try {
        out.writeByte(1);
        out.writeInt(selectedIndex);
        out.writeByte(soundOff);
        out.writeByte(vibrate);
        EventDispatcher.saveState(out);
        Utils.writeRecord("Cfg", byteOut.toByteArray());
        configLoaded = 1;
      } catch (Exception e) {
      }
      try {
        out.close();
      } catch (Exception e) {
      }
      try {
        byteOut.close();
      } catch (Exception e) {
      }
    }
    
    /**
     * Draws steps copies of leftChar to the left of text and rightChar to its right. Their colours
     * come from palette, shifted by one index per call, and their positions shift by 1 px per call
     * within charWidth, so the arrows appear to move. scrollX is recomputed only when align is 1;
     * otherwise the previous value is used.
     */
    public static void drawScroller(Graphics g, int steps, char leftChar, char rightChar, int y,
            int offset, String text, int[] palette, boolean clockwise,
            byte align, int areaW, int areaX) {
      if (charWidth == 0) {
        charWidth = Math.max(Utils.charWidth(smallFont, leftChar),
                Utils.charWidth(smallFont, rightChar));
      }
      if (align == 1) {
        scrollX = (areaW - Utils.stringWidth(Utils.currentFont(g), text)) / 2 + areaX;
      }
      if (steps == 0) {
        // With no step count, the left arrows fill the space to the left edge. For example,
        // scrollX 30 and charWidth 7 give 30 / 7 + 1 = 5 steps.
        steps = scrollX / charWidth + 1;
      }
      scrollIndex++;
      scrollIndex %= palette.length;
      if (clockwise) {
        if (++scrollOffset >= charWidth) {
          scrollOffset = 0;
        }
        char tmp = leftChar;
        leftChar = rightChar;
        rightChar = tmp;
      } else if (--scrollOffset < 0) {
        scrollOffset = charWidth - 1;
      }
      int clockwiseIndex = scrollIndex;
      int counterIndex = scrollIndex + steps;
      // Reduces counterIndex modulo the palette length. For example, with 16 colours, scrollIndex
      // 10 and 9 steps, 19 becomes 3.
      for (; counterIndex >= palette.length; counterIndex -= palette.length) {
      }
      int leftX = scrollX + scrollOffset - offset - charWidth;
      int rightX = scrollX - scrollOffset + offset - charWidth
              + Utils.stringWidth(Utils.currentFont(g), text) + steps * charWidth;
      int clockIdx, counterIdx;
      for (int i = 0; i < steps; i++) {
        clockwiseIndex++;
        clockwiseIndex %= palette.length;
        if (--counterIndex < 0) {
          counterIndex = palette.length - 1;
        }
        if (clockwise) {
          clockIdx = clockwiseIndex;
          counterIdx = counterIndex;
        } else {
          counterIdx = clockwiseIndex;
          clockIdx = counterIndex;
        }
        // Left copies end one charWidth before the text, and right copies start at the text's end
        // and go outwards. For example, with 3 steps the left copies sit 3, 2 and 1 widths before
        // the text.
        int xShift = (i + 1 - steps) * charWidth;
        int x1 = rightX + xShift;
        int x0 = leftX + xShift;
        Utils.setColor(g, palette[counterIdx]);
        Utils.drawChar(g, leftChar, x0, y, 0);
        Utils.setColor(g, palette[clockIdx]);
        Utils.drawChar(g, rightChar, x1, y, 0);
      }
    }

    /**
     * A one-shot request for the track already playing is ignored. A nonzero loop sets
     * currentSound to -1, so that guard does not block the next call.
     */
    public static void playSound(int track, int loop) {
      if (loop == 0 && currentSound == track) return;
      if (midiPlayer == null) return;
      if (soundOff == 0) {
        currentSound = track;
        midiPlayer.play(track, loop);
      }
      if (loop != 0 && currentSound > -1) {
        currentSound = -1;
      }
    }

    /**
     * Sets currentSound to -2, so the same-track guard in playSound cannot skip the next request
     * for any track.
     */
    public static void stopSound() {
      currentSound = -2;
      if (midiPlayer != null) {
        midiPlayer.stopAll(0);
      }
    }
}
