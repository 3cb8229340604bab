/*
 * Checks IntLinkedList's inserts and removals by index and its cursor, whose moveNext returns -1
 * past the end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntLinkedListTest {

   /**
    * Reads the values front to back with the cursor after resetCursor, the same way tick walks the
    * items.
    */
   private static String walk(IntLinkedList list) {
      StringBuilder values = new StringBuilder();
      list.resetCursor();
      for (int value = list.moveNext(); value != -1; value = list.moveNext()) {
         values.append(value);
      }
      return values.toString();
   }

   @Test
   public void insertAndRemoveAtKeepTheOrder() {
      IntLinkedList list = new IntLinkedList();
      list.insert(0, 7);
      list.insert(0, 4);
      list.insert(5, 9);
      list.insert(1, 5);
      // Trace: [7], then [4, 7], then [4, 7, 9] since index 5 lies past the end, then [4, 5, 7,
      // 9]; the walk shows that an index of -1 adds nothing.
      list.insert(-1, 1);
      assertEquals("4579", walk(list));
      assertEquals(9, list.peekTail());
      assertEquals(4, list.removeAt(0));
      assertEquals(9, list.removeAt(2));
      assertEquals("57", walk(list));
      assertEquals(7, list.getLast());
      assertEquals(2, list.size);
   }

   @Test
   public void removingTheCursorWhileWalkingGoesOnWithTheNextNode() {
      IntLinkedList list = new IntLinkedList();
      for (int i = 1; i <= 5; i++) {
         list.append(i);
      }
      assertEquals(1, list.moveNext());
      // removeCursor returns the removed value, and the next moveNext goes on to the node after
      // it.
      assertEquals(1, list.removeCursor());
      assertEquals(2, list.moveNext());
      assertEquals(3, list.moveNext());
      assertEquals(3, list.removeCursor());
      assertEquals(4, list.moveNext());
      assertEquals(5, list.moveNext());
      assertEquals(5, list.removeCursor());
      assertEquals(-1, list.moveNext());
      assertEquals("24", walk(list));
      assertEquals(4, list.peekTail());
      assertEquals(2, list.moveToFirst());
      // Once the list is empty, removeCursor and moveToFirst both return -1.
      list.clear();
      assertEquals(-1, list.removeCursor());
      assertEquals(-1, list.moveToFirst());
      assertEquals(0, list.size);
   }
}
