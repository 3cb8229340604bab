/*
 * Loads the two languages from "/t", switches between them by name and checks that lookups follow
 * the loaded language.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextResourcesTest {

   @Test
   public void languagesLoadByNameAndAMissingKeyIsItsOwnText() {
      new TextResources("/t");
      assertEquals(2, TextResources.count());
      assertEquals("English", TextResources.getNames().elementAt(0));
      assertEquals("New game", TextResources.get("newG"));
      TextResources.load("Deutsch");
      assertEquals("Neues Spiel", TextResources.get("newG"));
      assertEquals("Menü", TextResources.get("meS"));
      // A key that has no text comes back unchanged.
      assertEquals("nope", TextResources.get("nope"));
      TextResources.load("English");
      assertEquals("Quit", TextResources.get("qui"));
   }
}
