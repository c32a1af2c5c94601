/*
 * Adapts an iterator of Map.Entry elements so that next() yields each entry's value, while
 * hasNext() and remove() go straight to the delegate. Both mode values lead to the same behaviour
 * in every method.
 */
package app.velrerel.reachability;

import java.util.Iterator;
import java.util.Map;

public final class ValueIterator implements Iterator {
   public final int mode;
   public final Iterator delegate;

   public ValueIterator(Iterator delegate, int mode) {
       this.mode = mode;
       switch (mode) {
           case 1:
               // getClass() makes a null delegate fail here with NullPointerException instead of
               // on first use.
               delegate.getClass();
               this.delegate = delegate;
               break;
           default:
               delegate.getClass();
               this.delegate = delegate;
               break;
       }

   }

   @Override
   public final boolean hasNext() {
      boolean result;
      switch(this.mode) {
      case 0:
         result = this.delegate.hasNext();
         break;
      default:
         result = this.delegate.hasNext();
      }

      return result;
   }

   @Override
   public final Object next() {
      Object res;
      switch(this.mode) {
      case 0:
         // An element that is not a Map.Entry fails with ClassCastException.
         res = ((Map.Entry)this.delegate.next()).getValue();
         break;
      default:
         res = ((Map.Entry)this.delegate.next()).getValue();
      }

      return res;
   }

   @Override
   public final void remove() {
      switch(this.mode) {
      case 0:
         this.delegate.remove();
         break;
      default:
         this.delegate.remove();
      }

   }
}
