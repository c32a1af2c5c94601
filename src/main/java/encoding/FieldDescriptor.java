/*
 * Names a field and links the schema whose properties carry its tag.
 */
package encoding;

import schema.FieldSchema;

public final class FieldDescriptor {
  public final String name;
  public final FieldSchema schema;

  public FieldDescriptor(String name, FieldSchema schema) {
    this.name = name;
    this.schema = schema;
  }
}
