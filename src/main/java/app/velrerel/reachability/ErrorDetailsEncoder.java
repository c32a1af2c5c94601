/*
 * Serializes an ErrorReport as two fields through the DataEncoder it is given: errorSpace under
 * tag 1 and errorCode under tag 2. The two field descriptors are built once in the static block
 * and shared through the single INSTANCE.
 */
package app.velrerel.reachability;

import encoding.DataEncoder;
import encoding.FieldDescriptor;
import encoding.ObjectEncoder;
import java.util.HashMap;
import schema.FieldSchema;

public final class ErrorDetailsEncoder implements ObjectEncoder {
  public static final ErrorDetailsEncoder INSTANCE = new ErrorDetailsEncoder();
  public static final FieldDescriptor ERROR_SPACE;
  public static final FieldDescriptor ERROR_CODE;

  static {
    HashMap spaceProperties = Util.describe(ProtoMessage.class, new FieldTag(1));
    ERROR_SPACE = new FieldDescriptor("errorSpace", FieldSchema.build(spaceProperties));
    HashMap codeProperties = Util.describe(ProtoMessage.class, new FieldTag(2));
    ERROR_CODE = new FieldDescriptor("errorCode", FieldSchema.build(codeProperties));
  }

  @Override
  public final void encode(Object obj, Object context) {
    // Both casts throw ClassCastException if the caller passes some other report or context type.
    ErrorReport report = (ErrorReport) obj;
    DataEncoder objectEncoderContext = (DataEncoder) context;
    objectEncoderContext.add(ERROR_SPACE, report.errorSpace);
    objectEncoderContext.add(ERROR_CODE, report.errorCode);
  }
}
