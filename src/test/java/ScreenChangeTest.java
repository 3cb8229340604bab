/*
 * Checks that opening help from the menu paints a gradient frame before the help screen appears.
 */
import org.junit.Test;

public class ScreenChangeTest {

   @Test
   public void aFrameIsShownWhileTheScreenChanges() {
      Phone.startInMenu();
      Phone.press(Phone.DOWN);
      // The 2x2 corner must first lack the color, so the later match can only come from the key
      // press.
      Phone.await("the menu", () -> !Phone.shows(GameScreen.gradientColors[1], 0, 0, 2, 2));
      GameScreen.instance.keyPressed(Phone.FIRE);
      Phone.await("the frame", () -> Phone.shows(GameScreen.gradientColors[1], 0, 0, 2, 2));
      Phone.await("help", () -> GameScreen.screenState == 3 && Phone.shows(0, 0, 0, 2, 2));
   }
}
