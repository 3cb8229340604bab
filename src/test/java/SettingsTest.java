/*
 * Toggles sound and vibration from the menu, checking after every press the label, the muted flag
 * or Vibrator.enabled, the title music player's state and the saved setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {

   @Test
   public void soundAndVibrationToggleFromTheMenuAndAreSaved() {
      Phone.startInMenu();
      Player title = SoundPlayer.getPlayers(GameScreen.soundPlayer)[GameScreen.titleMusicId].player;
      Phone.await("the title music", () -> title.getState() == Player.STARTED);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      // Two presses down from the first entry land on the sound entry.
      assertEquals("Sound on", Phone.label());

      Phone.press(Phone.FIRE);
      assertEquals("Sound off", Phone.label());
      assertTrue(GameScreen.soundPlayer.muted);
      assertFalse(title.getState() == Player.STARTED);
      // Index 5 of the saved settings holds the sound flag, with 1 meaning muted.
      assertEquals(1, Phone.settings()[5]);

      Phone.press(Phone.FIRE);
      assertEquals("Sound on", Phone.label());
      assertFalse(GameScreen.soundPlayer.muted);
      // The music may not have started again by the time the label changes, so its state is
      // awaited.
      Phone.await("the title music again", () -> title.getState() == Player.STARTED);
      assertEquals(0, Phone.settings()[5]);

      Phone.press(Phone.DOWN);
      assertEquals("Vibration off", Phone.label());
      Phone.press(Phone.FIRE);
      assertEquals("Vibration on", Phone.label());
      assertTrue(Vibrator.enabled);
      // Index 6 holds the vibration flag, with 1 meaning on.
      assertEquals(1, Phone.settings()[6]);
      Phone.press(Phone.FIRE);
      assertEquals("Vibration off", Phone.label());
      assertFalse(Vibrator.enabled);
      assertEquals(0, Phone.settings()[6]);
   }
}
