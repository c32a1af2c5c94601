/*
 * Holds a field's number tag; the Nested subclass also carries the property map that Util.tagged
 * attaches to it.
 */
package app.velrerel.reachability;

import java.util.Map;

public class FieldTag {
   public final int tag;

   public FieldTag(int tag) {
      this.tag = tag;
   }

   /** A tag that wraps the properties nested under it. */
   public static final class Nested extends FieldTag {
      public final Map<?, ?> properties;

      public Nested(int tag, Map<?, ?> properties) {
         super(tag);
         this.properties = properties;
      }
   }
}
