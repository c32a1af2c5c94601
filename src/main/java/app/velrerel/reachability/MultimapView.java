/*
 * Refers to a multimap; the iterator test uses it for key mode.
 */
package app.velrerel.reachability;

public class MultimapView {
   public final MultimapImpl multimap;

   public MultimapView(MultimapImpl multimap) {
      this.multimap = multimap;
   }
}
