/*
 * Calls pauseApp and startApp as the emulator does. In the menu they stop and restart the title
 * music. In a game, pausing returns to the menu with Continue selected, and Fire brings the game
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

   @Test
   public void pausingStopsTheMusicAndLeavesTheGameAndResumingTakesKeysAgain() throws Exception {
      Phone.startInMenu();
      // what the emulator calls when its window is iconified and restored
      MIDletAccess emulator = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
      // The Player behind the title music, whose state the test polls.
      Player title = SoundPlayer.getPlayers(GameScreen.soundPlayer)[GameScreen.titleMusicId].player;
      Phone.await("the title music", () -> title.getState() == Player.STARTED);
      emulator.pauseApp();
      // Asserted straight after pauseApp, so the music has stopped by the time that call returns.
      assertFalse(title.getState() == Player.STARTED);
      emulator.startApp();
      Phone.await("the title music again", () -> title.getState() == Player.STARTED);

      Phone.press(Phone.FIRE);
      assertEquals(2, GameScreen.screenState);
      emulator.pauseApp();
      assertEquals(1, GameScreen.screenState);
      assertEquals("Continue", Phone.label());
      emulator.startApp();
      Phone.press(Phone.FIRE);
      assertEquals(2, GameScreen.screenState);
   }
}
