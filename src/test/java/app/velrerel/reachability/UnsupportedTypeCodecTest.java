/*
 * Checks that each of the three unsupported-type codecs rejects every value. A null value throws
 * NullPointerException and a String throws ClassCastException, with a null second argument both
 * times.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertThrows;

import encoding.ObjectEncoder;
import org.junit.Test;

public class UnsupportedTypeCodecTest {
  @Test
  public void nullThrowsNullPointerAndAnythingElseClassCast() {
    for (ObjectEncoder codec : new ObjectEncoder[] {
        UnsupportedTypeCodecA.INSTANCE, UnsupportedTypeCodecB.INSTANCE, UnsupportedTypeCodecC.INSTANCE}) {
      assertThrows(NullPointerException.class, () -> codec.encode(null, null));
      assertThrows(ClassCastException.class, () -> codec.encode("x", null));
    }
  }
}
