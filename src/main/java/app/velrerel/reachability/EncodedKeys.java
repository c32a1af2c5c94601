/*
 * Builds the shared KEY once, at class load, by XOR-ing two Base64-decoded byte arrays byte by
 * byte and re-encoding the result.
 */
package app.velrerel.reachability;

import android.util.Base64;

public abstract class EncodedKeys {
   public static final EncodedKeyValue KEY;

   static {
      // Flag 3 combines Base64.NO_PADDING and NO_WRAP. The same flags are used for both decodes
      // and for the final encode.
      byte[] masked = Base64.decode("xBkDPNxUEiMRX5vPP2wqvCR4Grb8GZQqrKNyC0Y", 3);
      byte[] mask = Base64.decode("xJXZd/zR0io4+XWtcwbtnyYutpO4NX7DhE3xBg4", 3);
      byte[] unmasked = new byte[masked.length];

      for(int index = 0; index < masked.length; ++index) {
         unmasked[index] = (byte)(masked[index] ^ mask[index]);
      }

      KEY = new EncodedKeyValue(Base64.encodeToString(unmasked, 3), 0);
   }
}
