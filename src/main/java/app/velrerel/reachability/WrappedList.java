/*
 * Marks a wrapped collection whose values are a List; all behaviour is inherited.
 */
package app.velrerel.reachability;

import java.util.List;

public class WrappedList extends WrappedCollection {
   public WrappedList(MultimapImpl multimap, Object key, List delegate, WrappedCollection ancestor) {
      super(multimap, key, delegate, ancestor);
   }
}
