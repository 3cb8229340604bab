/*
 * Checks that soft key labels sit in their corners on the language choice. It then checks that in
 * the game the left label stays for a while after the first key and then slides away, leaving
 * state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoftKeyTest {

   /**
    * Looks for the labels' color inside the given rectangle.
    */
   private static boolean shows(int x, int y, int width, int height) {
      return Phone.shows(16579049, x, y, width, height);
   }

   @Test
   public void labelsAreDrawnInTheCornersAndSlideAwayInTheGame() {
      Phone.start();
      Phone.await("Exit and Ok on the language choice", () -> GameScreen.screenState == 100
            && shows(GameScreen.leftX, GameScreen.leftY, GameScreen.leftWidth, GameScreen.leftHeight)
            && shows(GameScreen.rightX, GameScreen.rightY, GameScreen.rightWidth, GameScreen.rightHeight));
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      Phone.await("Menu in the game", () -> shows(GameScreen.leftX, GameScreen.leftY, GameScreen.leftWidth, GameScreen.leftHeight));
      long firstKey = System.currentTimeMillis();
      long[] lastSeen = {firstKey};
      Phone.press('1');
      // a frame being drawn shows no label for a moment, so gone means gone for half a second
      Phone.await("the label to slide away", () -> {
         Phone.steer(true);
         long now = System.currentTimeMillis();
         // Any part of the label's row counts, since a sliding label leaves its corner.
         if (shows(0, GameScreen.leftY, GameScreen.canvasWidth, GameScreen.leftHeight)) {
            lastSeen[0] = now;
         }
         return now - lastSeen[0] > 500L;
      });
      // The label must have stayed visible for at least 7.5 seconds after the first key.
      assertTrue(lastSeen[0] - firstKey >= 7500L);
      assertEquals(2, GameScreen.screenState);
   }
}
