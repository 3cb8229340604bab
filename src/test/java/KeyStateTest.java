/*
 * Checks KeyState's direction tests for the arrow keys and the digits 2, 4, 8 and 6, how they turn
 * with GameScreen.rotation, and the heldKeys mask that pressKey and releaseKey return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyStateTest {

   @Test
   public void directionsTurnWithTheScreenAndPressKeySetsTheBitsReleaseKeyClears() {
      // GameScreen sets up the key codes as it starts
      Phone.start();
      assertTrue(KeyState.isUp(Phone.UP) && KeyState.isUp('2'));
      assertTrue(KeyState.isLeft(Phone.LEFT) && KeyState.isLeft('4'));
      assertTrue(KeyState.isDown(Phone.DOWN) && KeyState.isDown('8'));
      assertTrue(KeyState.isRight(Phone.RIGHT) && KeyState.isRight('6'));
      assertFalse(KeyState.isLeft(Phone.RIGHT) || KeyState.isLeft('6') || KeyState.isDown('4'));

      // at rotation 1 the screen's up is the phone's left, its left the phone's down
      GameScreen.rotation = 1;
      assertTrue(KeyState.isUp(Phone.LEFT) && KeyState.isUp('4'));
      assertTrue(KeyState.isLeft(Phone.DOWN) && KeyState.isLeft('8'));
      assertTrue(KeyState.isDown(Phone.RIGHT) && KeyState.isDown('6'));
      assertTrue(KeyState.isRight(Phone.UP) && KeyState.isRight('2'));
      assertFalse(KeyState.isRight(Phone.RIGHT) || KeyState.isUp(Phone.UP));
      // Back to rotation 0, so Phone.LEFT means bit 2 below.
      GameScreen.rotation = 0;

      // Cleared so that each returned mask holds only the keys this test presses.
      KeyState.heldKeys = 0;
      assertTrue(KeyState.isFire(Phone.FIRE) && KeyState.isFire('5'));
      // '5' sets two bits at once, 0x10 and 0x400.
      assertEquals(0x10 | 0x400, KeyState.pressKey('5'));
      // LEFT adds bit 2 and RIGHT adds bit 4, the bits tick reads to move the catcher left and
      // right.
      assertEquals(0x10 | 0x400 | 2, KeyState.pressKey(Phone.LEFT));
      assertEquals(0x10 | 0x400 | 2 | 4, KeyState.pressKey(Phone.RIGHT));
      assertEquals(0x10 | 0x400 | 4, KeyState.releaseKey(Phone.LEFT));
      // Releasing '5' clears both of its bits, which leaves only RIGHT's 4.
      assertEquals(4, KeyState.releaseKey('5'));
      assertEquals(4 | 0x20000, KeyState.pressKey(Phone.SOFT_LEFT));
      assertEquals(0x20000, KeyState.releaseKey(Phone.RIGHT));
   }
}
