/*
 * Quit, reached by stepping up from New game, ends the MIDlet in state 5. The settings record then
 * holds savedLevel, 7, as the int after its first seven bytes.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class QuitTest {

   @Test
   public void quitBlanksTheScreenSavesTheSettingsAndDestroysTheMidlet() throws Exception {
      Phone.startInMenu();
      GameScreen.savedLevel = 7;
      Phone.press(Phone.UP);
      assertEquals("Quit", Phone.label());
      Phone.press(Phone.FIRE);
      Phone.await("the MIDlet to be destroyed", () -> Init.canvas == null);
      assertEquals(5, GameScreen.screenState);
      DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.settings()));
      record.skipBytes(7);
      assertEquals(7, record.readInt());
   }
}
