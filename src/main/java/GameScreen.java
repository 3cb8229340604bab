/*
 * Runs a MIDP game's main canvas. A dedicated thread loop handles one pending key per frame, ticks
 * game logic, and repaints at a target frame delay. paint always draws into an off-screen back
 * buffer, then copies it to the screen rotated to match the accelerometer tilt, and pointer
 * coordinates are mapped back through the same rotation. The static integer screenState selects
 * what paint and key handling do, and changeScreen is the single place where states change,
 * including the sound and vibration toggles, soft-key setup and entry into the game state. The
 * painting and inputBusy flags keep the UI paint callback and the game thread from running screen
 * logic at the same time, and settings persist in a record named "Cfg".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

public final class GameScreen extends Canvas implements Runnable, CommandListener, DataListener {
   /**
    * State that was current before the last real transition; changeScreen updates it together with
    * savedCursor, but never for the toggle requests 10 and 15.
    */
   private static int previousState = -1;
   private static Graphics currentGraphics;
   public static Init midlet;
   /**
    * Only the most recent non-zero key code is kept, so several presses between two frames
    * collapse into the last one; processKeyInput clears it once consumed.
    */
   public static int pendingKey = 0;
   public static GameScreen instance;
   public static Thread gameThread;
   public static Font titleFont;
   public static Font menuFont;
   public static Vibrator vibrator;
   public static SoundPlayer soundPlayer;
   public static TextResources textResources;
   /**
    * While overlayPending is 1, paint draws this object alone instead of the current screen, and
    * the game thread calls its update once before clearing the flag.
    */
   public static Utils overlay = null;
   public static FrameTimer frameTimer;
   public Display display;
   public static int canvasWidth;
   public static int canvasHeight;
   /**
    * Target milliseconds per frame for the run loop; game paints and transitions into the game
    * replace it with EventDispatcher.defaultDelay.
    */
   private static int frameDelay = 80;
   private static int paintCount = 0;
   /**
    * Loading progress, 0 to 100. It only ever grows (see setLoadProgress), and a non-zero value
    * makes the loading screen draw the progress image.
    */
   private static int loadPercent;
   /**
    * Sixteen entries; animFrame wraps around this length on every menu paint.
    */
   public static final int[] gradientColors = new int[]{
      2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632,
      15790320, 16777215, 15790320, 14737632, 12632256, 10526880, 8421504,
      6316128, 4210752
   };
   public static StringBuffer textBuffer;
   public static int selectedIndex;
   /**
    * Menu item ids indexed by cursor; after a sound or vibration toggle, the entry under the
    * cursor is passed to getMenuText.
    */
   public static byte[] cursorTable;
   public static int savedLevel;
   public static int titleMusicId = -1;
   /**
    * Index into the current menu item array; 2 is the starting entry and the one returnToMenu
    * restores.
    */
   public static int cursor = 2;
   public static int savedCursor;
   private static int introShown;
   private static String menuLabel;
   private static String okLabel = "Ok";
   private static String exitLabel = "Exit";
   /**
    * Saving is skipped only when this is -1.
    */
   private static int saveDisabled = 0;
   public static Command leftCommand;
   public static Command rightCommand;
   private static byte menuPending = 0;
   private static String leftText;
   private static String rightText;
   public static int leftX;
   public static int leftY;
   public static int leftWidth;
   public static int leftHeight;
   public static int rightX;
   public static int rightY;
   public static int rightWidth;
   public static int rightHeight;
   private static int lineHeight;
   private static int spaceWidth;
   /**
    * Time of the first key press on the game or overlay screen, which starts the soft-key hide
    * countdown; 0 means no countdown is running.
    */
   private static long softkeyTime;
   /**
    * Pixels the soft keys have slid downward; -1 means fully hidden until setSoftKeyText or
    * changeScreen resets it to 0.
    */
   private static int slideStep;
   public static int screenState = 0;
   /**
    * Set to 1 by leaveScreen so the game is neither ticked nor painted while being left;
    * changeScreen clears it when entering the game state.
    */
   public static byte busy;
   private static byte initialized;
   /**
    * 1 while paint is drawing a frame; the game thread yields until it drops back to 0.
    */
   private static byte painting;
   public static byte soundOff;
   public static int musicId;
   public static byte vibrateOn;
   public static byte introDone;
   private static byte saveExists;
   public static byte overlayPending = 0;
   /**
    * Starts true, so paint draws nothing but the overlay until run clears it; processKeyInput also
    * sets it while handling a key, which blocks paint for that time.
    */
   public static boolean inputBusy = true;
   public static boolean needsRedraw = true;
   private static byte exitRequested;
   /**
    * Set when leaveScreen runs during a paint; paint completes the leave after flushing that
    * frame.
    */
   public static byte pendingReturn;
   private static Image logoTop;
   private static Image logoBottom;
   private static long initTime;
   private static Image splashImage;
   private static long splashStart;
   /**
    * In the menu state a value of 1 starts the title music once and is then cleared; showNotify
    * sets it again so the music resumes after the app returns to the foreground.
    */
   public static byte visible;
   private static int animFrame;
   /**
    * Unrotated canvas size captured in initBuffers, used to map pointer coordinates back into the
    * rotated buffer.
    */
   public static int logicalWidth;
   public static int logicalHeight;
   /**
    * Quarter turns from 0 to 3; odd values select the buffer with swapped dimensions.
    */
   public static int rotation;
   public static int bufferIndex;
   public static boolean offscreenReady = false;
   /**
    * Index 0 has the canvas's own width and height, while index 1 has them swapped for rotations 1
    * and 3; both are created once in initBuffers.
    */
   public static Image[] buffers = new Image[2];
   public static Graphics[] bufferGraphics = new Graphics[2];
   public static Image backBuffer;
   public static Graphics drawGraphics;
   public static Graphics paintGraphics;
   /**
    * Set by changeScreen: 1 means enter the game and restore savedLevel, 2 means reset the
    * dispatcher before entering the game.
    */
   private static int transitionMode;
   private static byte restorePending;
   /**
    * Latest x, y and z readings; each callback overwrites only the channels it contains.
    */
   private int[] accelValues = new int[3];
   private SensorConnection accelConnection;
   private static long lastTiltTime;
   private static int lastTilt;

   /**
    * Order matters here: instance must be set before Utils.attach, KeyState and initBuffers use
    * it, and the logo images must be loaded before the thread starts so the first loading frames
    * can draw them. setRotation(0) also calls sizeChanged, which pushes the buffer size to
    * EventDispatcher.
    */
   public GameScreen(Init init, Display display) {
      this.setFullScreenMode(true);
      instance = this;
      logoTop = Utils.loadImage("/de1.png");
      logoBottom = Utils.loadImage("/de2.png");
      Utils.attach(this);
      KeyState.initKeyCodes(this);
      midlet = init;
      this.display = display;
      this.display.setCurrent(this);
      System.gc();
      initBuffers();
      setRotation(0);
      this.initAccelerometer();
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Outside the game state the dispatcher is paused only after initGame has finished. In the game
    * state, leaveScreen marks the game busy and either returns a pending action or switches to the
    * menu itself. Held keys are cleared so no key stays stuck, and zeroing splashStart makes the
    * splash timer restart on the next paint.
    */
   public final void hideNotify() {
      int nextState = -1;
      needsRedraw = true;
      if (screenState != 2 && initialized == 1) {
         EventDispatcher.pause();
      }

      if (screenState == 2 && busy == 0) {
         nextState = leaveScreen();
         visible = 0;
      }

      KeyState.heldKeys = 0;
      stopMusic();
      splashStart = 0L;
      if (nextState != -1) {
         changeScreen(nextState);
      }

   }

   /**
    * Returning to the foreground during a game goes through the same leaveScreen path as hiding.
    * Other states resume the dispatcher once initialization is complete, and visible = 1 lets the
    * menu restart its title music.
    */
   public final void showNotify() {
      int nextState = -1;
      needsRedraw = true;
      splashStart = 0L;
      if (screenState == 2) {
         nextState = leaveScreen();
      }

      if (screenState != 2 && initialized == 1) {
         EventDispatcher.resume();
      }

      visible = 1;
      KeyState.heldKeys = 0;
      if (nextState != -1) {
         changeScreen(nextState);
      }

   }

   public final void paint(Graphics screenGraphics) {
      // Every frame is drawn into the back buffer selected by rotation; the real screen Graphics
      // is kept only for flushBuffer.
      Graphics target = drawGraphics;
      paintGraphics = screenGraphics;
      ++paintCount;
      boolean drawSoftKeys = true;
      if (exitRequested == 1) {
         painting = 0;
      } else {
         // A frame is drawn either when an overlay is pending, or when no other paint is running
         // and no key is being handled.
         if (overlayPending != 0 || painting != 1 && !inputBusy) {
            painting = 1;
            Graphics graphics;
            // The overlay frame is flushed straight away, so soft keys and the deferred leave
            // handling are skipped for it.
            if (overlayPending == 1) {
               overlay.paint(target);
               flushBuffer();
               painting = 0;
            } else {
               currentGraphics = target;
               if (titleFont != null) {
                  Utils.setFont(currentGraphics, titleFont);
               }

               currentGraphics.setClip(0, 0, canvasWidth, canvasHeight);
               if (screenState != -1) {
                  if (screenState == 0) {
                     graphics = currentGraphics;
                     // Key input is also polled here during loading, so a key can end the logo
                     // screen even while the game thread is inside initGame.
                     processKeyInput();
                     // These return the back-buffer size, because getWidth and getHeight are
                     // overridden once offscreenReady is set.
                     int width = instance.getWidth();
                     int height = instance.getHeight();
                     Utils.setColor(graphics, 16777215);
                     Utils.fillRect(graphics, 0, 0, width, height);
                     // initTime stays 0 until initGame finishes, so the logos stay up throughout
                     // loading and for at least 1000 ms afterwards, then finishSplash moves on.
                     if (initTime == 0L || initTime + 1000L >= System.currentTimeMillis()) {
                        if (logoTop != null && logoBottom != null) {
                           // Both logos plus a 3-pixel gap are centred vertically as one block.
                           Utils.drawImage(graphics, logoTop, 0, (height - (logoTop.getHeight() + 3 + logoBottom.getHeight())) / 2, 1);
                           if (loadPercent != 0) {
                              // the progress bar image is revealed from the centre outwards
                              int margin = (logoBottom.getWidth() - logoBottom.getWidth() * loadPercent / 100) / 2;
                              int barX = (width - logoBottom.getWidth()) / 2;
                              int barY = (height - (logoTop.getHeight() + 3 + logoBottom.getHeight())) / 2 + (logoTop.getHeight() + 3);
                              Utils.drawImage(graphics, logoBottom, barX, barY, 0);
                              // The edges are masked with the same colour as the background fill.
                              // Example: an image 100 wide at 40% gives margin (100 - 40) / 2 =
                              // 30, so 30 pixels are covered on each side and the central 40 stay
                              // visible.
                              if (loadPercent < 100) {
                                 Utils.setColor(graphics, 16777215);
                                 Utils.fillRect(graphics, barX, barY, margin, logoBottom.getHeight());
                                 Utils.fillRect(graphics, barX + logoBottom.getWidth() - margin, barY, margin, logoBottom.getHeight());
                              }
                           }
                        }
                     } else {
                        finishSplash();
                     }
                  } else if (screenState == 11) {
                     graphics = currentGraphics;
                     // The 3-second display timer starts on the first paint of this state, or
                     // again after hide or show reset it to 0.
                     if (splashStart == 0L) {
                        splashStart = System.currentTimeMillis();
                     }

                     // The image is redrawn only when needsRedraw is set. A key pressed after 1.5
                     // s sets splashStart to 1, which fails this test on the next frame and skips
                     // the rest of the splash.
                     if (splashImage != null && splashStart + 3000L >= System.currentTimeMillis()) {
                        if (needsRedraw) {
                           needsRedraw = false;
                           Utils.setColor(graphics, 0);
                           Utils.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                           Utils.drawImage(graphics, splashImage, 0, 0, 3);
                        }
                     } else {
                        // The splash image is dropped after use so it can be garbage collected.
                        changeScreen(79);
                        splashImage = null;
                        System.gc();
                     }
                  } else if (screenState == 1) {
                     // Title music starts only when the screen is flagged visible and sound is on;
                     // clearing visible prevents a restart on every frame.
                     if (visible == 1 && soundOff == 0) {
                        visible = 0;
                        playMusic(titleMusicId, 0);
                        needsRedraw = true;
                     }

                     EventDispatcher.drawScreen(currentGraphics);
                     ++animFrame;
                     animFrame %= gradientColors.length;
                  } else if (screenState == 3) {
                     // While the soft keys are sliding away, every frame must be redrawn.
                     if (softkeyTime != 0L && slideStep > 0) {
                        needsRedraw = true;
                     }

                     EventDispatcher.paintOverlay(currentGraphics);
                     needsRedraw = false;
                  } else if (screenState == 2) {
                     // Nothing is drawn while leaveScreen is in progress. paintGame may itself
                     // change the state, so the redraw flag and frame delay are touched only if
                     // the game is still current.
                     if (busy == 0) {
                        drawSoftKeys &= EventDispatcher.paintGame(currentGraphics);
                        if (screenState == 2) {
                           needsRedraw = false;
                           frameDelay = EventDispatcher.defaultDelay;
                        }
                     }
                  } else {
                     // This state fills the screen and sets exitRequested, which ends the run
                     // loop; the early return skips the soft keys and the flush.
                     if (screenState == 5) {
                        if (needsRedraw) {
                           Utils.setRgbColor(currentGraphics, 0, 0, 0);
                           Utils.fillRect(currentGraphics, 0, 0, canvasWidth, canvasHeight);
                        }

                        exitRequested = 1;
                        return;
                     }

                     drawSoftKeys &= EventDispatcher.drawState(target, screenState);
                  }
               }

               // drawSoftKeys is cleared when a state handler returns false, which suppresses the
               // soft keys for that frame.
               if (drawSoftKeys) {
                  drawSoftKey(target, 0);
                  drawSoftKey(target, 1);
               }

               flushBuffer();
               // This finishes a leaveScreen that was deferred because it arrived mid-paint: the
               // pending action wins, otherwise the menu opens with cursor 1.
               if (pendingReturn == 1) {
                  if (screenState != 2 && initialized == 1) {
                     EventDispatcher.pause();
                  }

                  int nextState = EventDispatcher.takePendingAction();
                  pendingReturn = 0;
                  if (nextState != -1) {
                     changeScreen(nextState);
                  } else {
                     cursor = 1;
                     changeScreen(1);
                  }
               }

               painting = 0;
            }
         }
      }
   }

   /**
    * The key is always recorded in KeyState for held-key polling, but only non-zero codes are
    * queued for processKeyInput.
    */
   public final void keyPressed(int keyCode) {
      KeyState.pressKey(keyCode);
      if (keyCode != 0) {
         pendingKey = keyCode;
      }

   }

   public final void keyReleased(int keyCode) {
      KeyState.releaseKey(keyCode);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Labels are compared by reference, so only the same String object given to the Command
      // matches; a match is replayed as the matching soft-key press.
      if (leftCommand != null && leftCommand.getLabel() == command.getLabel()) {
         instance.keyPressed(KeyState.getSoftLeftCode());
      } else if (rightCommand != null && rightCommand.getLabel() == command.getLabel()) {
         instance.keyPressed(KeyState.getSoftRightCode());
      }

   }

   private static void initBuffers() {
      // Buffer 1 swaps width and height so that rotations 1 and 3 can draw in landscape.
      // offscreenReady is still false here, so getWidth and getHeight return the real canvas size.
      buffers[0] = Image.createImage(instance.getWidth(), instance.getHeight());
      bufferGraphics[0] = buffers[0].getGraphics();
      buffers[1] = Image.createImage(instance.getHeight(), instance.getWidth());
      bufferGraphics[1] = buffers[1].getGraphics();
      rotation = 0;
      bufferIndex = 0;
      backBuffer = buffers[bufferIndex];
      drawGraphics = bufferGraphics[bufferIndex];
      logicalWidth = instance.getWidth();
      logicalHeight = instance.getHeight();
      offscreenReady = true;
   }

   /**
    * Besides switching buffers, this reports the new logical size through sizeChanged and forces
    * an immediate repaint, because it is also called from the sensor callback.
    */
   private static void setRotation(int newRotation) {
      rotation = newRotation;
      bufferIndex = (rotation & 1) == 0 ? 0 : 1;
      backBuffer = buffers[bufferIndex];
      drawGraphics = bufferGraphics[bufferIndex];
      instance.sizeChanged(backBuffer.getWidth(), backBuffer.getHeight());
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * Once the buffers exist, layout code sees the rotated back-buffer size instead of the physical
    * canvas size.
    */
   public final int getWidth() {
      int width = super.getWidth();
      return offscreenReady ? backBuffer.getWidth() : width;
   }

   public final int getHeight() {
      int height = super.getHeight();
      return offscreenReady ? backBuffer.getHeight() : height;
   }

   private static void flushBuffer() {
      if (paintGraphics != null) {
         // sprite transform matching the current screen rotation
         int transform = Sprite.TRANS_NONE;
         switch(rotation) {
         // Rotation 0 leaves TRANS_NONE, so the back buffer is copied unchanged.
         case 1:
            transform = Sprite.TRANS_ROT270;
            break;
         case 2:
            transform = Sprite.TRANS_ROT180;
            break;
         case 3:
            transform = Sprite.TRANS_ROT90;
         }

         // The whole back buffer is copied to the top-left corner. Example: on a 240x320 screen,
         // rotation 1 draws into the 320x240 buffer, and the 270° transform turns it back into
         // 240x320.
         paintGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), transform, 0, 0, 0);
      }
   }

   /**
    * Stores the size shared by all drawing code, forces a full redraw and passes the size to the
    * dispatcher.
    */
   public final void sizeChanged(int width, int height) {
      canvasWidth = width;
      canvasHeight = height;
      needsRedraw = true;
      EventDispatcher.resize(canvasWidth, canvasHeight);
   }

   private static void refreshSoftKeys() {
      // States 4, -1, 3 and 2 show menuLabel on the left key unless menuPending is set; state 100
      // shows exit and ok labels; other states leave the soft keys untouched.
      if (screenState != 4 && screenState != -1 && screenState != 3 && screenState != 2) {
         if (screenState == 100) {
            setSoftKeyText(exitLabel, 0);
            setSoftKeyText(okLabel, 1);
         }
      } else {
         if (menuPending == 0) {
            setSoftKeyText(menuLabel, 0);
            return;
         }
      }

   }

   /**
    * When both keys have text, both take the wider of the two widths so the boxes match. Example:
    * left text 30 wide with spaceWidth 4 against a right width of 40 gives max(34, 40) = 40 for
    * both. Both boxes sit on the bottom edge, with the right one aligned to the right edge. A null
    * text returns early without resetting the hide countdown.
    */
   private static void setSoftKeyText(String text, int side) {
      int textWidth;
      if (side == 0) {
         leftText = text;
         if (leftText == null) {
            return;
         }

         textWidth = Utils.stringWidth(menuFont, leftText);
         if (rightText != null) {
            leftWidth = Math.max(textWidth + spaceWidth, rightWidth);
            rightWidth = leftWidth;
            rightX = canvasWidth - rightWidth;
            rightY = canvasHeight - rightHeight;
         } else {
            leftWidth = textWidth + spaceWidth;
         }

         leftHeight = lineHeight;
         leftX = 0;
         leftY = canvasHeight - leftHeight;
      } else if (side == 1) {
         rightText = text;
         if (rightText == null) {
            return;
         }

         textWidth = Utils.stringWidth(menuFont, rightText);
         if (leftText != null) {
            rightWidth = Math.max(textWidth + spaceWidth, leftWidth);
            leftWidth = rightWidth;
            leftX = 0;
            leftY = canvasHeight - leftHeight;
         } else {
            rightWidth = textWidth + spaceWidth;
         }

         rightHeight = lineHeight;
         rightX = canvasWidth - rightWidth;
         rightY = canvasHeight - rightHeight;
      }

      softkeyTime = 0L;
      slideStep = 0;
   }

   /**
    * Only the text is cleared; the stored geometry remains until the next setSoftKeyText.
    */
   private static void clearSoftKeyText(int side) {
      if (side == 0) {
         leftText = null;
      } else {
         if (side == 1) {
            rightText = null;
         }

      }
   }

   private static void drawSoftKey(Graphics graphics, int side) {
      int textWidth;
      int x;
      int y;
      int width;
      int height;
      String text;
      if (side == 0) {
         x = leftX;
         y = leftY;
         width = leftWidth;
         height = leftHeight;
         text = leftText;
      } else {
         x = rightX;
         y = rightY;
         width = rightWidth;
         height = rightHeight;
         text = rightText;
      }

      // A key without text, or one already fully hidden, is not drawn.
      if (text == null) {
         return;
      }

      if (slideStep < 0) {
         return;
      }

      if (softkeyTime != 0L) {
         // after 7.5 seconds the soft keys slide down out of view
         if (System.currentTimeMillis() - softkeyTime > 7500L) {
            // The slide starts 7.5 s after the first key and moves one pixel every 125 ms; for
            // example, at 8000 ms this gives (8000 - 7500) / 125 = 4.
            slideStep = (int)((System.currentTimeMillis() - softkeyTime - 7500L) / 125L);
         }

         // Once the slide reaches the height of the taller key, both keys stay hidden and the
         // timer stops.
         if (slideStep >= Math.max(leftHeight, rightHeight)) {
            slideStep = -1;
            softkeyTime = 0L;
            return;
         }
      }

      textWidth = Utils.stringWidth(menuFont, text);

      // The caller's clip is saved and restored so that later drawing in the frame is unaffected.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Shifting down and clipping by slideStep removes the shrinking part of the box that has
      // left the screen.
      graphics.setClip(x, y + slideStep, width, height - slideStep);
      Utils.setColor(graphics, 16579049);
      Utils.fillRoundRect(graphics, x, y + slideStep, width, height - slideStep, 5, 5);
      Utils.setColor(graphics, 11829330);
      Utils.setFont(graphics, menuFont);
      // The text is centred in the box and moves down with the slide.
      Utils.drawString(graphics, text, x + (width - textWidth) / 2, slideStep + y + (height - lineHeight) / 2, 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void run() {
      pendingReturn = 0;
      this.repaint();
      this.serviceRepaints();
      // These read the back-buffer size, because initBuffers has already run.
      canvasWidth = this.getWidth();
      canvasHeight = this.getHeight();
      frameTimer = new FrameTimer();
      EventDispatcher.resize(canvasWidth, canvasHeight);
      // Clearing inputBusy before initGame lets each setLoadProgress repaint draw the loading
      // screen during initialization.
      inputBusy = false;
      initGame();

      while(exitRequested == 0) {
         long frameTime = System.currentTimeMillis();

         // paint may run on the UI thread, so logic waits until the current frame is finished.
         while(painting == 1) {
            Thread.yield();
         }

         // At most one queued key is handled per frame, and game logic ticks only in the game
         // state when it is not being left.
         processKeyInput();
         if (screenState == 2 && busy == 0) {
            EventDispatcher.tick();
         }

         if (overlayPending == 1) {
            overlay.update();
            overlayPending = 0;
            needsRedraw = true;
         }

         this.repaint();
         this.serviceRepaints();
         // Sleeps only for the rest of the frame budget: with frameDelay 80 and a 30 ms frame it
         // sleeps 50 ms, while a frame over 80 ms does not sleep at all.
         if ((frameTime = System.currentTimeMillis() - frameTime) < frameDelay) {
            try {
               Thread.sleep(frameDelay - frameTime);
            } catch (Exception ignored) {
            }
         }
      }

      // On exit, music stops, settings are saved and the sensor is closed; if the sensor never
      // opened, the close throws and the exception is swallowed.
      stopMusic();
      saveSettings();

      try {
         this.accelConnection.close();
      } catch (Exception ignored) {
      }

      try {
         midlet.destroyApp(false);
      } catch (Exception ignored) {
      }

   }

   private static void processKeyInput() {
      int nextState = -1;
      // A key is consumed only when no paint is running and no other key is being handled;
      // pendingKey is cleared before dispatch, so a press arriving during handling is queued for
      // the next frame.
      if (pendingKey != 0 && painting != 1 && !inputBusy) {
         int key = pendingKey;
         pendingKey = 0;
         inputBusy = true;
         // The first key press on the game or overlay screen starts the soft-key hide countdown.
         if ((screenState == 2 || screenState == 3) && softkeyTime == 0L) {
            softkeyTime = System.currentTimeMillis();
         }

         switch(screenState) {
         case 0:
            endSplashIfReady();
            break;
         case 1:
            EventDispatcher.handleAction(key);
            break;
         case 2:
            dispatchKeyAction(key);
            break;
         case 3:
            overlayKey(key);
            break;
         // Returns without clearing inputBusy; exitRequested ends the run loop and stops paint
         // from drawing.
         case 5:
            exitRequested = 1;
            return;
         case 11:
            // After 1.5 s of splash, setting splashStart to 1 makes the 3-second test in paint
            // fail, which skips the rest of the splash.
            if (splashStart != 0L && splashStart + 1500L < System.currentTimeMillis()) {
               splashStart = 1L;
               needsRedraw = true;
            }
            break;
         default:
            // Any other state asks the dispatcher for its next state; only values of 0 or more
            // cause a change.
            nextState = EventDispatcher.handleKey(key, screenState);
         }

         if (nextState > -1) {
            changeScreen(nextState);
         }

         inputBusy = false;
         // Held keys persist only on the game screen.
         if (screenState != 2) {
            KeyState.heldKeys = 0;
         }

      }
   }

   public static void setLoadProgress(int percent) {
      // Values not above the current one are ignored, so the call with 14 after 15 leaves 15 and
      // the call with 63 after 70 leaves 70; values over 100 are clamped.
      if (percent > loadPercent) {
         if (percent > 100) {
            loadPercent = 100;
         } else {
            loadPercent = percent;
         }

         instance.repaint();
         instance.serviceRepaints();
      }

   }

   private static void initGame() {
      if (initialized != 1) {
         musicId = -2;
         menuFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         // The title font depends on the canvas size: both sides over 230 gives large bold, both
         // over 120 gives medium bold, anything smaller gives small plain. For example, 240x320
         // gets large bold.
         if (canvasHeight > 120 && canvasWidth > 120) {
            if (canvasHeight > 230 && canvasWidth > 230) {
               titleFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
               titleFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }
         } else {
            titleFont = Utils.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         }

         setLoadProgress(0);
         menuLabel = "Stop";
         instance.setCommandListener(instance);
         setLoadProgress(5);
         // Settings are read before the sound player and vibrator are created, so the saved flags
         // can be applied to them.
         saveExists = loadSettings();
         setLoadProgress(10);
         soundPlayer = new SoundPlayer(23);
         if (saveExists == 1 && soundOff == 1) {
            soundPlayer.muted = true;
         }

         setLoadProgress(15);
         setLoadProgress(14);
         vibrator = new Vibrator(instance.display);
         if (saveExists == 1 && vibrateOn == 1) {
            Vibrator.setEnabled(true);
         }

         setLoadProgress(17);
         setLoadProgress(21);
         overlay = new Utils();
         setLoadProgress(42);
         textBuffer = new StringBuffer();
         textResources = new TextResources("/t");
         setLoadProgress(49);
         // The saved text set is loaded only when a save exists and the index is below the number
         // of available sets.
         if (saveExists == 1 && selectedIndex < TextResources.count()) {
            TextResources.load((String)TextResources.getNames().elementAt(selectedIndex));
            okLabel = TextResources.get("ok");
            exitLabel = TextResources.get("mba");
         }

         menuLabel = TextResources.get("meS");
         setLoadProgress(56);
         setLoadProgress(59);
         setLoadProgress(70);
         setLoadProgress(63);
         titleMusicId = soundPlayer.open("/ti.mid");
         EventDispatcher.init();
         setLoadProgress(100);
         System.gc();
         // Starts the one-second minimum logo time checked in paint; initialized = 1 then enables
         // pausing and resuming and lets a key end the splash.
         initTime = System.currentTimeMillis();
         visible = 1;
         paintCount = 0;
         initialized = 1;
      }
   }

   public static void changeScreen(int newState) {
      // The transition flags are reset on every call, so they describe only this transition;
      // requesting the current state does nothing.
      transitionMode = 0;
      restorePending = 0;
      if (screenState != newState) {
         if (previousState != screenState && newState != 10 && newState != 15) {
            previousState = screenState;
            savedCursor = cursor;
         }

         // Returning to the menu from a state above 50, or from a state above 4 while no game is
         // in progress, restores the saved cursor.
         if (screenState > 50 && newState == 1) {
            cursor = savedCursor;
         } else if (screenState > 4 && newState == 1 && introDone == 0) {
            cursor = savedCursor;
         }

         // Requests 10 and 15 are toggles rather than screens: screenState stays as it is, the new
         // setting is saved, and the entry under the cursor is passed to getMenuText.
         if (newState == 10) {
            if (soundOff == 1) {
               soundOff = 0;
               soundPlayer.muted = false;
               visible = 1;
            } else {
               soundOff = 1;
               soundPlayer.muted = true;
               stopMusic();
               visible = 0;
            }

            saveSettings();
            getMenuText(cursorTable[cursor]);
         } else if (newState == 15) {
            if (vibrateOn == 1) {
               vibrateOn = 0;
               Vibrator.setEnabled(false);
            } else {
               vibrateOn = 1;
               Vibrator.setEnabled(true);
            }

            saveSettings();
            getMenuText(cursorTable[cursor]);
         } else {
            boolean showOverlay = true;
            if (newState == 5) {
               showOverlay = false;
            }

            // Entering state 3, 100, 2 or 1 shows the overlay before the switch.
            if ((newState == 3 || newState == 100 || newState == 2 || newState == 1 && showOverlay) && newState <= 50) {
               overlayPending = 1;
               overlay.show();
            }

            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            clearSoftKeyText(0);
            clearSoftKeyText(1);
            menuPending = 0;
            // Going from the menu to the game takes the transition path below and restores the
            // saved level.
            if (newState == 2 && screenState == 1) {
               transitionMode = 1;
               restorePending = 1;
            } else if (newState == 5) {
               stopMusic();
            } else if (newState == 1) {
               resetLayout();
            } else if (newState == 4) {
               stopMusic();
               transitionMode = 2;
            } else if (newState != 3 && newState != 11) {
               if (screenState == 1) {
                  savedCursor = cursor;
               }

               if ((newState = EventDispatcher.transition(screenState, newState)) == 2) {
                  transitionMode = 1;
                  restorePending = 1;
               }
            }

            if (previousState != screenState && newState != 10 && newState != 15) {
               previousState = screenState;
               savedCursor = cursor;
            }

            screenState = newState;
            if (EventDispatcher.needsSoftKeys(newState)) {
               refreshSoftKeys();
            }

            needsRedraw = true;
            softkeyTime = 0L;
            slideStep = 0;
            // The transition path always ends in game state 2, whatever newState was; after state
            // 4 the dispatcher is reset first.
            if (transitionMode > 0) {
               collectGarbage();
               if (transitionMode == 2) {
                  EventDispatcher.reset();
               }

               transitionMode = 0;
               frameDelay = EventDispatcher.defaultDelay;
               screenState = 2;
               if (EventDispatcher.needsSoftKeys(newState)) {
                  refreshSoftKeys();
               }

               busy = 0;
               // Restoring the level marks a game as in progress (introDone = 1), which makes the
               // continue entry, item 4, selectable in the menu.
               if (restorePending == 1) {
                  restorePending = 0;
                  stopMusic();
                  EventDispatcher.restoreLevel(savedLevel);
                  busy = 0;
                  introDone = 1;
               }
            }

            System.gc();
         }
      }
   }

   private static int leaveScreen() {
      // The busy flag makes a second call do nothing and return -1. When called mid-paint, the
      // leave is deferred to paint through pendingReturn. Otherwise a pending dispatcher action is
      // returned for the caller to apply, or, if none, the menu is opened here with cursor 1.
      if (busy == 0) {
         busy = 1;
         if (painting == 1) {
            pendingReturn = 1;
            return -1;
         }

         int action;
         if ((action = EventDispatcher.takePendingAction()) != -1) {
            return action;
         }

         cursor = 1;
         changeScreen(1);
      }

      return -1;
   }

   public static void returnToMenu() {
      clearSoftKeyText(0);
      clearSoftKeyText(1);
      // Clearing introDone hides the continue entry, and cursor 2 selects the starting menu entry.
      introDone = 0;
      cursor = 2;
      resetLayout();
      changeScreen(1);
   }

   private static void dispatchKeyAction(int key) {
      EventDispatcher.keyAction(key);
   }

   public static void goBack() {
      int nextState;
      if ((nextState = leaveScreen()) != -1) {
         changeScreen(nextState);
      }

   }

   private static void finishSplash() {
      spaceWidth = Utils.charWidth(menuFont, ' ');
      lineHeight = Utils.fontHeight(menuFont);
      if (splashImage != null) {
         splashStart = 0L;
         changeScreen(11);
      } else {
         changeScreen(79);
      }

      logoTop = null;
      logoBottom = null;
      System.gc();
   }

   private static void endSplashIfReady() {
      if (initialized == 1) {
         finishSplash();
      }

   }

   private static void overlayKey(int key) {
      EventDispatcher.overlayKeyPressed();
   }

   private static void resetLayout() {
      clearSoftKeyText(0);
      clearSoftKeyText(1);
      if (screenState == 2 || screenState < 1 && introShown == 0) {
         visible = 1;
      }

      EventDispatcher.prepareMenu();
   }

   private static void collectGarbage() {
      System.gc();
   }

   public static void handleNavigation(int key, byte[] items, byte altKeys) {
      // Left, or Down when altKeys is 1, moves the cursor forward; Up, or Right when altKeys is 1,
      // moves it backward.
      if (KeyState.isLeft(key) || altKeys == 1 && KeyState.isDown(key)) {
         // negative entries and "continue" without a running game are skipped
         while(items[++cursor] < 0 || screenState == 1 && items[cursor] == 4 && introDone == 0) {
            // When the skipped entry is the last one, the cursor is set to 0 and the pre-increment
            // then checks index 1. Example: with 5 entries, cursor 3 and items[4] negative, the
            // next entry checked is items[1].
            if (cursor == items.length - 1) {
               cursor = 0;
            }
         }
      } else if (KeyState.isUp(key) || altKeys == 1 && KeyState.isRight(key)) {
         while(items[--cursor] < 0 || screenState == 1 && items[cursor] == 4 && introDone == 0) {
            if (cursor == 0) {
               cursor = items.length - 1;
            }
         }
      } else {
         // Fire or the left soft key uses the selected item id as the next state; the right soft
         // key or clear in the menu requests state 69.
         if (!KeyState.isSoftLeft(key) && !KeyState.isFire(key)) {
            if ((KeyState.isSoftRight(key) || KeyState.isClear(key)) && screenState == 1) {
               changeScreen(69);
            }

         } else {
            changeScreen(items[cursor]);
         }
      }
   }

   public static String getMenuText(int item) {
      // In the menu the labels come from text resources. Item 4 is shown only while a game is in
      // progress; otherwise the cursor is forced back to 2 and an empty label is returned.
      if (screenState == 1) {
         if (item == -1) {
            return "n/a";
         } else if (item == 4) {
            if (introDone == 1) {
               return TextResources.get("mre");
            } else {
               cursor = 2;
               return "";
            }
         } else if (item == 2) {
            return TextResources.get("newG");
         } else if (item == 3) {
            return TextResources.get("he");
         } else if (item == 10) {
            // The shared StringBuffer is reset before each label is built, so the returned String
            // must be used before the next call rebuilds it.
            textBuffer.setLength(0);
            textBuffer.append(TextResources.get("sound"));
            textBuffer.append(" ");
            return textBuffer.append(soundOff == 1 ? TextResources.get("off") : TextResources.get("on")).toString();
         } else if (item == 15) {
            textBuffer.setLength(0);
            textBuffer.append(TextResources.get("vibr"));
            textBuffer.append(" ");
            textBuffer.append(vibrateOn == 1 ? TextResources.get("on") : TextResources.get("off"));
            return textBuffer.toString();
         } else if (item == -1) {
            return TextResources.get("msc");
         } else {
            return item == 5 ? TextResources.get("qui") : EventDispatcher.menuText(item);
         }
      } else {
         return EventDispatcher.menuText(item);
      }
   }

   private static byte loadSettings() {
      byte loaded = 0;
      byte[] record;
      // Record layout: a flag byte (non-zero means valid), an int text-set index, a sound byte, a
      // vibration byte, then the dispatcher's own state.
      if ((record = Utils.readRecord("Cfg")) == null) {
         return loaded;
      } else {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(byteStream);

         try {
            if (dataStream.readByte() != 0) {
               selectedIndex = dataStream.readInt();
               soundOff = dataStream.readByte();
               vibrateOn = dataStream.readByte();
               EventDispatcher.loadState(dataStream);
               // Returns 1 only if every read succeeded; fields read before a failure keep their
               // new values.
               loaded = 1;
            }
         } catch (Exception ignored) {
         }

         try {
            dataStream.close();
         } catch (Exception ignored) {
         }

         try {
            byteStream.close();
         } catch (Exception ignored) {
         }

         return loaded;
      }
   }

   public static void saveSettings() {
      // Writes the same layout that loadSettings reads, with the flag byte set to 1; saveExists
      // changes only when the write succeeds, and any exception is swallowed.
      if (saveDisabled != -1) {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);

         try {
            dataStream.writeByte(1);
            dataStream.writeInt(selectedIndex);
            dataStream.writeByte(soundOff);
            dataStream.writeByte(vibrateOn);
            EventDispatcher.saveState(dataStream);
            Utils.writeRecord("Cfg", byteStream.toByteArray());
            saveExists = 1;
         } catch (Exception ignored) {
         }

         try {
            dataStream.close();
         } catch (Exception ignored) {
         }

         try {
            byteStream.close();
         } catch (Exception ignored) {
         }

      }
   }

   public static void playMusic(int id, int mode) {
      // Mode 0 does not restart the track that is already current, and while sound is off nothing
      // plays and musicId is not updated.
      if ((mode != 0 || musicId != id) && soundPlayer != null) {
         if (soundOff == 0) {
            musicId = id;
            soundPlayer.play(id, mode);
         }

         // A non-zero mode sets musicId to -1 afterwards, so a later mode-0 request for the same
         // id plays again. Example: playMusic(3, 1) followed later by playMusic(3, 0) plays both
         // times.
         if (mode != 0 && musicId > -1) {
            musicId = -1;
         }

      }
   }

   public static void stopMusic() {
      // -2 matches no track id, so the next playMusic call always starts its track.
      musicId = -2;
      if (soundPlayer != null) {
         soundPlayer.stopAll(0);
      }

   }

   public final void pointerPressed(int x, int y) {
      int localX = x;
      int localY = y;
      // Undoes the rotation applied in flushBuffer to map a screen point into back-buffer
      // coordinates. Example: with rotation 2 on a 240x320 canvas, a tap at (10, 20) becomes (230,
      // 300).
      switch(rotation) {
      case 1:
         localX = logicalHeight - y;
         localY = x;
         break;
      case 2:
         localX = logicalWidth - x;
         localY = logicalHeight - y;
         break;
      case 3:
         localX = y;
         localY = logicalWidth - x;
      }

      EventDispatcher.pointerDown(localX, localY);
   }

   public final void pointerDragged(int x, int y) {
      int localX = x;
      int localY = y;
      // Uses the same mapping as pointerPressed so that drags follow the rotated content.
      switch(rotation) {
      case 1:
         localX = logicalHeight - y;
         localY = x;
         break;
      case 2:
         localX = logicalWidth - x;
         localY = logicalHeight - y;
         break;
      case 3:
         localX = y;
         localY = logicalWidth - x;
      }

      EventDispatcher.pointerMove(localX, localY);
   }

   public final void pointerReleased(int x, int y) {
      int localX = x;
      int localY = y;
      // Uses the same mapping as pointerPressed.
      switch(rotation) {
      case 1:
         localX = logicalHeight - y;
         localY = x;
         break;
      case 2:
         localX = logicalWidth - x;
         localY = logicalHeight - y;
         break;
      case 3:
         localX = y;
         localY = logicalWidth - x;
      }

      EventDispatcher.pointerUp(localX, localY);
   }

   private void initAccelerometer() {
      try {
         // Uses the first acceleration sensor found. Any failure, including finding no sensor,
         // leaves the connection null and disables tilt rotation.
         this.accelConnection = (SensorConnection)Connector.open(SensorManager.findSensors("acceleration", "user")[0].getUrl());
         this.accelConnection.setDataListener(this, 1);
      } catch (Exception ignored) {
      }

   }

   public final void dataReceived(SensorConnection connection, Data[] data, boolean dataLost) {
      // Channels are matched by name; an axis missing from this batch keeps its previous reading,
      // and only x and y are used for tilt.
      for(int index = 0; index < data.length; ++index) {
         if ("axis_x".compareTo(data[index].getChannelInfo().getName()) == 0) {
            this.accelValues[0] = data[index].getIntValues()[0];
         } else if ("axis_y".compareTo(data[index].getChannelInfo().getName()) == 0) {
            this.accelValues[1] = data[index].getIntValues()[0];
         } else if ("axis_z".compareTo(data[index].getChannelInfo().getName()) == 0) {
            this.accelValues[2] = data[index].getIntValues()[0];
         }
      }

      processTilt(this.accelValues[0], this.accelValues[1]);
   }

   // rotates the screen once the same tilt direction has been held for more than 300 ms
   private static void processTilt(int axisX, int axisY) {
      int updateTime = 1;
      byte tilt = 0;
      // One axis must exceed the other by more than 300 to count as a tilt. Example: x = -900 and
      // y = 100 gives tilt -1, which maps to rotation 1; near-equal axes give tilt 0, which never
      // rotates.
      if (Math.abs(axisX) > Math.abs(axisY) + 300) {
         if (axisX < 0) {
            tilt = -1;
         }

         if (axisX > 0) {
            tilt = 1;
         }
      } else if (Math.abs(axisY) > Math.abs(axisX) + 300) {
         if (axisY < 0) {
            tilt = -2;
         }

         if (axisY > 0) {
            tilt = 2;
         }
      }

      // While the same tilt persists, lastTiltTime is left unchanged, so it marks when the tilt
      // began; after 300 ms it is refreshed on each check.
      if (tilt == lastTilt) {
         if (System.currentTimeMillis() - lastTiltTime > 300L) {
            byte newRotation = -1;
            switch(tilt) {
            case -2:
               newRotation = 2;
               break;
            case -1:
               newRotation = 1;
               break;
            case 1:
               newRotation = 3;
               break;
            case 2:
               newRotation = 0;
            }

            // Rotates only when the tilt maps to a rotation and it differs from the current one,
            // which avoids redundant buffer switches and repaints.
            if (newRotation >= 0 && newRotation != rotation) {
               setRotation(newRotation);
            }
         } else {
            updateTime = 0;
         }
      }

      lastTilt = tilt;
      if (updateTime != 0) {
         lastTiltTime = System.currentTimeMillis();
      }

   }
}
