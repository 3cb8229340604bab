/*
 * Opens help, one step down from New game, and checks that any key, here '1', returns to the menu
 * with Help still selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

   @Test
   public void helpOpensAndAnyKeyReturnsToTheMenu() {
      Phone.startInMenu();
      Phone.press(Phone.DOWN);
      assertEquals("Help", Phone.label());
      Phone.press(Phone.FIRE);
      assertEquals(3, GameScreen.screenState);
      Phone.press('1');
      assertEquals(1, GameScreen.screenState);
      assertEquals("Help", Phone.label());
   }
}
