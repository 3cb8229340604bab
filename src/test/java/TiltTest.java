/*
 * Sets the accelerometer reading through the "acceleration" property and checks that a held tilt
 * turns the screen, swapping canvas width and height. It also checks that keys and touches follow
 * the turned axes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TiltTest {

   @Test
   public void aHeldTiltTurnsTheScreenAndKeysAndTouchFollowIt() {
      Phone.startInMenu();
      Phone.press(Phone.FIRE);
      int width = GameScreen.canvasWidth;
      int height = GameScreen.canvasHeight;
      // The value is read as x,y,z, and this tilt turns the screen to rotation 3.
      System.setProperty("acceleration", "800,0,0");
      Phone.await("the screen to turn", () -> GameScreen.rotation == 3);
      assertEquals(height, GameScreen.canvasWidth);
      assertEquals(width, GameScreen.canvasHeight);

      // the turned screen's left is the phone's top
      int x = EventDispatcher.catcherX;
      Phone.hold(Phone.UP);
      Phone.await("the catcher to move left", () -> EventDispatcher.catcherX < x);
      GameScreen.instance.keyReleased(Phone.UP);
      // and its x runs down the phone
      GameScreen.instance.pointerPressed(100, 60);
      assertEquals(60, EventDispatcher.catcherX);

      // Tilting along y brings the rotation back to 0.
      System.setProperty("acceleration", "0,800,0");
      Phone.await("the screen to turn back", () -> GameScreen.rotation == 0);
      assertEquals(width, GameScreen.canvasWidth);
   }
}
