/*
 * At class load, hands FieldSchema.register a ProtoMessage description nested three deep: tag 1
 * inside, then tags 2 and 3 around it. encode accepts no input and always ends in an exception.
 */
package app.velrerel.reachability;

import encoding.DataEncoder;
import encoding.ObjectEncoder;
import schema.FieldSchema;

public final class UnsupportedTypeCodecB implements ObjectEncoder {
  public static final UnsupportedTypeCodecB INSTANCE = new UnsupportedTypeCodecB();

  static {
    Class<ProtoMessage> clazz = ProtoMessage.class;
    FieldSchema.register(
        Util.describe(
            clazz,
            Util.tagged(
                Util.describe(
                    clazz,
                    Util.tagged(
                        Util.describe(
                            clazz,
                            new FieldTag(1)
                            ),
                        2
                        )
                    ),
                3
                )
            )
    );
  }

  @Override
  public final void encode(Object obj, Object context) {
    if (obj == null) {
      // For a null object, the context is cast first and may fail with ClassCastException;
      // otherwise throw null raises NullPointerException. A non-null object always gets
      // ClassCastException.
      DataEncoder objectEncoderContext = (DataEncoder) context;
      throw null;
    }
    throw new ClassCastException();
  }
}
