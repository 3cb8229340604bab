/*
 * Plays a game from level 9. The catcher is steered under the lowest item until ten are caught,
 * then away from it until all lives are lost, and the score, level, delay and menu are checked
 * along the way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTest {

   @Test
   public void caughtItemsScoreAndRaiseTheLevelAndThreeMissesEndTheGame() {
      Phone.startInMenu();
      GameScreen.savedLevel = 9;
      Phone.press(Phone.FIRE);
      assertEquals(2, GameScreen.screenState);
      assertEquals(3, EventDispatcher.lives);
      // setLevel(9) gives max(30, 80 - 5 * 9) = 35 ms.
      assertEquals(35, EventDispatcher.defaultDelay);

      Phone.await("ten caught items", () -> {
         Phone.steer(true);
         return EventDispatcher.score == 10;
      });
      assertEquals(3, EventDispatcher.lives);
      assertEquals(10, EventDispatcher.level);
      assertEquals(10, GameScreen.savedLevel);
      // The tenth catch makes score % 10 zero, so the level rises to 10 and the delay reaches its
      // 30 ms floor.
      assertEquals(30, EventDispatcher.defaultDelay);

      Phone.await("a missed item", () -> {
         Phone.steer(false);
         return EventDispatcher.lives == 2;
      });
      assertEquals(10, EventDispatcher.score);
      Phone.await("the end of the game", () -> {
         Phone.steer(false);
         return GameScreen.screenState != 2;
      });
      assertEquals(0, EventDispatcher.lives);
      assertEquals(1, GameScreen.screenState);
      assertEquals("New game", Phone.label());
      Phone.press(Phone.UP);
      assertEquals("Quit", Phone.label());
   }
}
