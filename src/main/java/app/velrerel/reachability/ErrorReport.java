/*
 * Immutable error pair; the encoder test shows errorSpace written under tag 1 and errorCode under
 * tag 2.
 */
package app.velrerel.reachability;

public final class ErrorReport {
   public final String errorSpace;
   public final int errorCode;

   public ErrorReport(String errorSpace, int errorCode) {
      this.errorSpace = errorSpace;
      this.errorCode = errorCode;
   }
}
