/*
 * Receives each encoded field as a descriptor and its value.
 */
package encoding;

public interface DataEncoder {
  void add(FieldDescriptor descriptor, Object value);
}
