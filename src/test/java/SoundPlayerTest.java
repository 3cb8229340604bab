/*
 * Exercises a one-slot SoundPlayer directly, then feeds player events to the title music entry to
 * see how the end of the playing track resets GameScreen.musicId.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundPlayerTest {

   @Test
   public void slotsPlayingStoppingAndTheEndOfThePlayingTrack() {
      Phone.start();
      SoundPlayer sounds = new SoundPlayer(1);
      // -1 marks a failed open, and "/ti.mid" gets slot 0.
      assertEquals(-1, sounds.open("/t"));
      assertEquals(0, sounds.open("/ti.mid"));
      // With its one slot taken, a second open also returns -1.
      assertEquals(-1, sounds.open("/ti.mid"));
      Player player = SoundPlayer.getPlayers(sounds)[0].player;
      sounds.play(0, 1);
      assertEquals(Player.STARTED, player.getState());
      sounds.stopAll(0);
      // stopAll leaves the player REALIZED rather than closing it.
      assertEquals(Player.REALIZED, player.getState());
      sounds.muted = true;
      sounds.play(0, 1);
      // While muted, play does not start the player.
      assertFalse(player.getState() == Player.STARTED);

      // the player's events reach EventDispatcher with the slot's id
      Phone.await("the title music", () -> GameScreen.titleMusicId >= 0);
      SoundPlayer.PlayerEntry title = SoundPlayer.getPlayers(GameScreen.soundPlayer)[GameScreen.titleMusicId];
      GameScreen.musicId = GameScreen.titleMusicId;
      title.playerUpdate(title.player, PlayerListener.STARTED, null);
      assertEquals(GameScreen.titleMusicId, GameScreen.musicId);
      title.playerUpdate(title.player, PlayerListener.END_OF_MEDIA, null);
      // END_OF_MEDIA for the track named by musicId sets it to -2, while STARTED leaves it
      // unchanged.
      assertEquals(-2, GameScreen.musicId);
   }
}
