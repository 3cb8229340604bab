/*
 * The left soft key on the language choice quits in state 5. The language stepped to was never
 * taken, so selectedIndex stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LanguageExitTest {

   @Test
   public void exitOnTheLanguageChoiceQuits() {
      Phone.start();
      Phone.await("the language choice", () -> GameScreen.screenState == 100);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SOFT_LEFT);
      Phone.await("the MIDlet to be destroyed", () -> Init.canvas == null);
      assertEquals(5, GameScreen.screenState);
      assertEquals(0, GameScreen.selectedIndex);
   }
}
