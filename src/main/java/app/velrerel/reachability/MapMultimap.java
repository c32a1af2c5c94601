/*
 * Joins a multimap with the map of its keys to value collections; the iterator test builds entry
 * mode from it.
 */
package app.velrerel.reachability;

import java.util.Collection;
import java.util.Map;

public class MapMultimap {
   public final MultimapImpl multimap;
   public final Map<Object, Collection<Object>> map;

   public MapMultimap(MultimapImpl multimap, Map<Object, Collection<Object>> map) {
      this.multimap = multimap;
      this.map = map;
   }
}
