import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts Init in MicroEmulator in this VM, headless, with an in-memory record store, and drives
 * GameScreen with the key codes MicroEmulator sends. GameScreen keeps its state in statics, so a
 * VM starts it once: each test class runs in a fork of its own.
 */
final class Phone {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;

   private Phone() {
   }

   static void start(String... rms) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--rms", rms.length > 0 ? rms[0] : "memory", "--appclassloader", "system", "Init"});
   }

   /** Starts the MIDlet and takes the language choice of the first start: English. */
   static void startInMenu() {
      start();
      await("the language choice", () -> GameScreen.screenState == 100);
      press(FIRE);
   }

   static void await(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000L;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         sleep(10);
      }
   }

   /** Presses and releases a key, and waits until the game thread has handled it. */
   static void press(int key) {
      hold(key);
      GameScreen.instance.keyReleased(key);
   }

   static void hold(int key) {
      BooleanSupplier handled = () -> GameScreen.pendingKey == 0 && !GameScreen.inputBusy;
      GameScreen.instance.keyPressed(key);
      await("key " + key + " to be handled", handled);
      // the game thread clears pendingKey just before it sets inputBusy
      sleep(30);
      await("key " + key + " to be handled", handled);
   }

   /** Touches the screen so that the catcher goes under the lowest item, or away from it. */
   static void steer(boolean under) {
      int item = EventDispatcher.items.get(0);
      if (item != -1) {
         int x = EventDispatcher.itemX(item);
         if (!under) {
            x = x < GameScreen.canvasWidth / 2 ? GameScreen.canvasWidth : 0;
         }
         GameScreen.instance.pointerPressed(x, 10);
      }
   }

   /** The menu entry under the cursor, as the menu shows it. */
   static String label() {
      return GameScreen.getMenuText(GameScreen.cursorTable[GameScreen.cursor]);
   }

   static byte[] settings() {
      return Utils.readRecord("Cfg");
   }

   /** Whether any pixel of the back buffer's rectangle has the colour. */
   static boolean shows(int rgb, int x, int y, int width, int height) {
      int[] pixels = new int[width * height];
      GameScreen.backBuffer.getRGB(pixels, 0, width, x, y, width, height);
      for (int pixel : pixels) {
         if ((pixel & 0xFFFFFF) == rgb) {
            return true;
         }
      }
      return false;
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
