/*
 * One iterator class with three behaviours, chosen by the constructor and stored in mode. Mode 0
 * walks a MapMultimap's backing map and yields entries that pair each key with a wrapped view of
 * its values. Mode 1 yields the keys of a MultimapView. Mode 2 walks the values of a
 * WrappedCollection. In modes 0 and 1, current holds what remove() needs; in mode 2 it holds the
 * collection seen at creation, used to detect replacement.
 */
package app.velrerel.reachability;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

public class MultimapEntryIterator implements Iterator {
   public final int mode;
   public final Object owner;
   public final Iterator delegate;
   /**
    * In modes 0 and 1, next() sets this and remove() clears it, so null there means remove() has
    * no element to act on.
    */
   public Object current;

   public MultimapEntryIterator(MultimapView view, Iterator iterator) {
      this.mode = 1;
      delegate = iterator;
      owner = view;
   }

   public MultimapEntryIterator(WrappedCollection owner) {
      this.mode = 2;
      this.owner = owner;
      Collection collection = owner.delegate;
      this.current = collection;
      this.delegate = collection instanceof List ? ((List)collection).listIterator() : collection.iterator();
   }

   public MultimapEntryIterator(WrappedCollection owner, ListIterator iterator) {
      this.mode = 2;
      this.owner = owner;
      this.current = owner.delegate;
      this.delegate = iterator;
   }

   public MultimapEntryIterator(MapMultimap owner) {
      this.mode = 0;
      this.owner = owner;
      this.delegate = owner.map.entrySet().iterator();
   }

   /**
    * Refreshes the owner, then throws ConcurrentModificationException if the owner's delegate is
    * no longer the same collection object captured at construction.
    */
   public void checkForComodification() {
      WrappedCollection wrappedCollection = (WrappedCollection) this.owner;
      wrappedCollection.refresh();
      if (wrappedCollection.delegate != current) {
         throw new ConcurrentModificationException();
      }
   }

   @Override
   public final boolean hasNext() {
      boolean result;
      switch(this.mode) {
      case 0:
         result = this.delegate.hasNext();
         break;
      case 1:
         result = this.delegate.hasNext();
         break;
      default:
         checkForComodification();
         result = this.delegate.hasNext();
      }

      return result;
   }

   @Override
   public final Object next() {
      Object result;
      switch(this.mode) {
      case 0:
         Map.Entry mapEntry = (Map.Entry)this.delegate.next();
         current = mapEntry.getValue();
         Object key = mapEntry.getKey();
         // The map's values must be Lists. A RandomAccess list gets the WrappedList view; any
         // other list gets the general WrappedCollection view.
         Collection collection = (Collection)mapEntry.getValue();
         MultimapImpl multimap = ((MapMultimap)this.owner).multimap;
         // This getClass() call, like those in remove(), only forces a NullPointerException when
         // the multimap is null.
         multimap.getClass();
         List list = (List)collection;
         WrappedCollection wrappedCollection;
         if (list instanceof RandomAccess) {
            wrappedCollection = new WrappedList(multimap, key, list, null);
         } else {
            wrappedCollection = new WrappedCollection(multimap, key, list, null);
         }

         result = new AbstractMap.SimpleImmutableEntry<>(key, wrappedCollection);
         break;
      case 1:
         Map.Entry entry = (Map.Entry)this.delegate.next();
         this.current = entry;
         result = entry.getKey();
         break;
      default:
         checkForComodification();
         result = this.delegate.next();
      }

      return result;
   }

   @Override
   public final void remove() {
      switch(this.mode) {
      case 0:
         if (this.current == null) {
            throw new IllegalStateException("no calls to next() since the last call to remove()");
         }

         // The entry is removed from the backing map before its collection is cleared. current is
         // then nulled, so a second remove() without a next() in between throws.
         this.delegate.remove();
         MultimapImpl multimap = ((MapMultimap)this.owner).multimap;
         multimap.getClass();
         ((Collection)current).size();
         ((Collection)current).clear();
         current = null;
         break;
      case 1:
         Map.Entry entry = (Map.Entry)this.current;
         if (entry == null) {
            throw new IllegalStateException("no calls to next() since the last call to remove()");
         }

         Collection collection = (Collection)entry.getValue();
         this.delegate.remove();
         MultimapView view = (MultimapView)this.owner;
         view.multimap.getClass();
         collection.size();
         collection.clear();
         current = null;
         break;
      default:
         // Mode 2 keeps no pending element of its own; rejecting a repeated remove() is left to
         // the delegate iterator.
         this.delegate.remove();
         WrappedCollection wrappedCollection = (WrappedCollection) this.owner;
         wrappedCollection.removeIfEmpty();
      }
   }
}
