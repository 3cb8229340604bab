/*
 * Checks that the game starts in state 0 and reaches the language choice, state 100, with the
 * title music slot opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

   @Test
   public void theSplashGivesWayToTheLanguageChoiceWithTheTitleMusicOpened() {
      Phone.start();
      assertEquals(0, GameScreen.screenState);
      Phone.await("the language choice", () -> GameScreen.screenState == 100);
      assertTrue(GameScreen.titleMusicId >= 0);
   }
}
