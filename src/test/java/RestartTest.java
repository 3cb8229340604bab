/*
 * Runs the MIDlet twice on file-backed records under a new home directory. The first run takes the
 * second language, mutes sound, turns vibration on, sets savedLevel to 4 and quits. A second VM
 * then prints what it loaded.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {

   /** The second start, in a VM of its own: prints what the game loaded, then starts a game. */
   public static void main(String[] args) {
      Phone.start("file");
      // Either state ends the wait, so the printed state shows whether the language choice was
      // skipped.
      Phone.await("the menu", () -> GameScreen.screenState == 1 || GameScreen.screenState == 100);
      String loaded = GameScreen.screenState + " " + Phone.label() + " " + GameScreen.soundPlayer.muted + " " + Vibrator.enabled;
      Phone.press(Phone.FIRE);
      // Printed after Fire, so the level is the one the new game starts at.
      System.out.println(loaded + " " + EventDispatcher.level);
      System.exit(0);
   }

   @Test
   public void languageSoundVibrationAndTheLevelReachedSurviveARestart() throws Exception {
      File home = Files.createTempDirectory("home").toFile();
      System.setProperty("user.home", home.getPath());
      Phone.start("file");
      Phone.await("the language choice", () -> GameScreen.screenState == 100);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("Vibration an", Phone.label());
      GameScreen.savedLevel = 4;
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await("the MIDlet to be destroyed", () -> Init.canvas == null);

      // The child gets the same user.home, so it reads the records the first run wrote.
      Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      BufferedReader output = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"));
      String printed = null;
      for (String line = output.readLine(); line != null; line = output.readLine()) {
         printed = line;
      }
      second.waitFor();
      // The state is 1 rather than 100 because loaded settings make transition skip the language
      // choice.
      assertEquals("1 Neues Spiel true true 4", printed);
   }
}
