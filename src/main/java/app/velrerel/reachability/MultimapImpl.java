/*
 * Holds the backing map from each key to its value collection, shared by every view.
 */
package app.velrerel.reachability;

import java.util.Collection;
import java.util.Map;

public class MultimapImpl {
   public final Map<Object, Collection<Object>> map;

   public MultimapImpl(Map<Object, Collection<Object>> map) {
      this.map = map;
   }
}
