/*
 * On the first start, takes the second language with the right soft key, then checks the menu
 * text, selectedIndex and the start of the saved settings record.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LanguageChoiceTest {

   @Test
   public void theChosenLanguageIsLoadedAndSaved() throws Exception {
      Phone.start();
      Phone.await("the language choice", () -> GameScreen.screenState == 100);
      // DOWN steps language from 0 to (0 + 1) % count = 1.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(1, GameScreen.screenState);
      assertEquals(1, GameScreen.selectedIndex);
      assertEquals("Neues Spiel", Phone.label());
      DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.settings()));
      assertEquals(1, record.readByte());
      assertEquals(1, record.readInt());
   }
}
