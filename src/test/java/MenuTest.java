/*
 * Steps down through every entry and wraps from Quit to New game, with no Continue before a game.
 * Up steps back, right moves like up, and left moves like down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

   @Test
   public void theMenuStepsAndWrapsSkippingContinueBeforeAGame() {
      Phone.startInMenu();
      assertEquals("New game", Phone.label());
      String[] forward = {"Help", "Sound on", "Vibration off", "Quit", "New game"};
      for (String entry : forward) {
         Phone.press(Phone.DOWN);
         assertEquals(entry, Phone.label());
      }
      Phone.press(Phone.UP);
      assertEquals("Quit", Phone.label());
      Phone.press(Phone.RIGHT);
      assertEquals("Vibration off", Phone.label());
      Phone.press(Phone.LEFT);
      assertEquals("Quit", Phone.label());
   }
}
