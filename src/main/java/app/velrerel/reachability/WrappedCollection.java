/*
 * Ties one key's value collection to the multimap's map, so emptying it can drop the key and a key
 * refilled in the map can be picked up again.
 */
package app.velrerel.reachability;

import java.util.Collection;

/** The values of one key of a multimap. */
public class WrappedCollection {
   public final MultimapImpl multimap;
   public final Object key;
   /**
    * Not final, since refresh may swap in the collection the map now holds.
    */
   public Collection delegate;
   /**
    * When set, refresh and removeIfEmpty act on the ancestor alone, so only the root ever touches
    * the map.
    */
   public final WrappedCollection ancestor;

   public WrappedCollection(MultimapImpl multimap, Object key, Collection delegate, WrappedCollection ancestor) {
      this.multimap = multimap;
      this.key = key;
      this.delegate = delegate;
      this.ancestor = ancestor;
   }

   /** While empty, takes up the collection the multimap's map now holds for the key. */
   public void refresh() {
      if (ancestor != null) {
         ancestor.refresh();
      } else if (delegate.isEmpty()) {
         Collection current = multimap.map.get(key);
         if (current != null) {
            delegate = current;
         }
      }
   }

   /** Removes the key from the multimap's map once the collection is empty. */
   public void removeIfEmpty() {
      if (ancestor != null) {
         ancestor.removeIfEmpty();
      } else if (delegate.isEmpty()) {
         multimap.map.remove(key);
      }
   }
}
