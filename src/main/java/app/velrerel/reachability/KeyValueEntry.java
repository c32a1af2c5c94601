package app.velrerel.reachability;

import java.util.AbstractMap;

public final class KeyValueEntry extends AbstractMap.SimpleImmutableEntry<Object, Object> {
   public KeyValueEntry(Object key, Object value) {
      super(key, value);
   }
}
