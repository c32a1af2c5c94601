/*
 * Builds schema property maps: describe returns a fresh mutable HashMap holding one key and its
 * tag, and tagged wraps a map and a tag in a FieldTag.Nested.
 */
package app.velrerel.reachability;

import java.util.HashMap;
import java.util.Map;

public final class Util {
   private Util() {
   }

   public static HashMap<Object, Object> describe(Object key, Object tag) {
      HashMap<Object, Object> properties = new HashMap<>();
      properties.put(key, tag);
      return properties;
   }

   public static FieldTag.Nested tagged(Map<?, ?> properties, int tag) {
      return new FieldTag.Nested(tag, properties);
   }
}
