/*
 * Wraps a property map as a schema; register also appends the schema to the shared static list.
 */
package schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FieldSchema {
  public static final List<FieldSchema> REGISTERED = new ArrayList<>();
  public final Map<?, ?> properties;

  private FieldSchema(Map<?, ?> properties) {
    this.properties = properties;
  }

  public static FieldSchema build(Map<?, ?> properties) {
    return new FieldSchema(properties);
  }

  public static FieldSchema register(Map<?, ?> properties) {
    FieldSchema schema = build(properties);
    // Every call appends, so registering the same map twice adds two entries.
    REGISTERED.add(schema);
    return schema;
  }
}
