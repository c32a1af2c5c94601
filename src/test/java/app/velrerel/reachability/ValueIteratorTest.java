/*
 * Checks that ValueIterator over a LinkedHashMap's entry iterator returns values in insertion
 * order. It also checks that remove deletes the current entry from the map itself, so one of the
 * two entries is left.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class ValueIteratorTest {
   @Test
   public void yieldsValuesAndRemoveDropsTheEntry() {
      Map<String, Integer> map = new LinkedHashMap<>();
      map.put("a", 1);
      map.put("b", 2);
      ValueIterator it = new ValueIterator(map.entrySet().iterator(), 0);

      assertEquals(1, it.next());
      it.remove();
      assertEquals(2, it.next());
      assertFalse(it.hasNext());
      assertEquals(1, map.size());
   }
}
