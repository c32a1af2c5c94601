/*
 * Encodes one object into a context; the tests pass a DataEncoder.
 */
package encoding;

public interface ObjectEncoder {
  void encode(Object obj, Object context);
}
