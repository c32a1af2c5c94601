/*
 * Pairs a string value with an int type in an immutable holder.
 */
package app.velrerel.reachability;

public final class EncodedKeyValue {
   public final String value;
   public final int type;

   public EncodedKeyValue(String value, int type) {
      this.value = value;
      this.type = type;
   }
}
