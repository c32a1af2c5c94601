/*
 * Checks MultimapEntryIterator in its three modes: entries over a MapMultimap, keys over a
 * MultimapView with a map iterator, and values over one WrappedCollection.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class MultimapEntryIteratorTest {
   /**
    * LinkedHashMap keeps insertion order, so key a is always visited first.
    */
   private final Map<Object, Collection<Object>> map = new LinkedHashMap<>();
   private final MultimapImpl multimap = new MultimapImpl(map);

   private List<Object> put(String key, Object... values) {
      // A resizable copy, since a list from Arrays.asList alone is fixed-size and could not be
      // cleared.
      List<Object> list = new ArrayList<>(Arrays.asList(values));
      map.put(key, list);
      return list;
   }

   @Test
   public void entryModeYieldsWrappedCollectionsAndRemoveClearsThem() {
      List<Object> a = put("a", 1, 2);
      put("b", 3);
      MultimapEntryIterator it = new MultimapEntryIterator(new MapMultimap(multimap, map));

      // remove before any next throws IllegalStateException.
      assertThrows(IllegalStateException.class, it::remove);
      Map.Entry entry = (Map.Entry) it.next();
      assertEquals("a", entry.getKey());
      assertTrue(entry.getValue() instanceof WrappedList);
      // The wrapper holds the very list stored in the map, not a copy.
      assertEquals(a, ((WrappedCollection) entry.getValue()).delegate);
      it.remove();
      assertTrue(a.isEmpty());
      // remove clears the values and drops key a from the map.
      assertEquals(Arrays.asList("b"), new ArrayList<>(map.keySet()));
      // A second remove without a next in between throws again.
      assertThrows(IllegalStateException.class, it::remove);
   }

   @Test
   public void keyModeYieldsKeysAndRemoveClearsValues() {
      List<Object> a = put("a", 1);
      put("b", 2);
      MultimapEntryIterator it = new MultimapEntryIterator(new MultimapView(multimap), map.entrySet().iterator());

      assertThrows(IllegalStateException.class, it::remove);
      assertEquals("a", it.next());
      it.remove();
      assertTrue(a.isEmpty());
      assertEquals("b", it.next());
      assertFalse(it.hasNext());
      // Removing a in key mode also dropped its key, leaving only b.
      assertEquals(1, map.size());
   }

   @Test
   public void valueModeRemovesEmptiedKeyAndFailsFast() {
      List<Object> a = put("a", 1, 2);
      WrappedCollection values = new WrappedCollection(multimap, "a", a, null);
      MultimapEntryIterator it = new MultimapEntryIterator(values);

      assertEquals(1, it.next());
      it.remove();
      assertEquals(2, it.next());
      it.remove();
      // Emptying a's list through the iterator removed the key.
      assertFalse(map.containsKey("a"));

      put("a", 3);
      // Putting a new list under a makes hasNext throw ConcurrentModificationException.
      assertThrows(ConcurrentModificationException.class, it::hasNext);
   }
}
