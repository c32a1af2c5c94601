/*
 * Checks that ErrorDetailsEncoder writes both ErrorReport fields, in order, with their tags.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;

import encoding.DataEncoder;
import encoding.FieldDescriptor;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ErrorDetailsEncoderTest {
  @Test
  public void writesErrorSpaceUnderTag1ThenErrorCodeUnderTag2() {
    List<String> written = new ArrayList<>();
    DataEncoder encoder = (FieldDescriptor descriptor, Object value) -> {
      // The tag sits in the field schema's properties under ProtoMessage.class, as a FieldTag.
      FieldTag tag = (FieldTag) descriptor.schema.properties.get(ProtoMessage.class);
      written.add(descriptor.name + "#" + tag.tag + "=" + value);
    };

    ErrorDetailsEncoder.INSTANCE.encode(new ErrorReport("space", 7), encoder);

    // The list order proves errorSpace is written before errorCode.
    assertEquals(List.of("errorSpace#1=space", "errorCode#2=7"), written);
  }
}
