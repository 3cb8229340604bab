/*
 * Leaves a game with the left soft key once an item exists, then takes Continue. It checks that
 * the first item and the lives are unchanged, since reset keeps the game as it was.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeaveGameTest {

   @Test
   public void theMenuSoftKeyLeavesTheGameAndContinueBringsTheSameGameBack() {
      Phone.startInMenu();
      Phone.press(Phone.FIRE);
      Phone.await("an item", () -> EventDispatcher.items.size > 0);
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(1, GameScreen.screenState);
      assertEquals("Continue", Phone.label());
      int item = EventDispatcher.items.get(0);
      int lives = EventDispatcher.lives;

      Phone.press(Phone.FIRE);
      assertEquals(2, GameScreen.screenState);
      assertEquals(item, EventDispatcher.items.get(0));
      assertEquals(lives, EventDispatcher.lives);
      // Polled until some pixel of the left soft key's rectangle in the back buffer has that
      // colour.
      Phone.await("the Menu soft key", () -> Phone.shows(16579049, GameScreen.leftX, GameScreen.leftY, GameScreen.leftWidth, GameScreen.leftHeight));
   }
}
