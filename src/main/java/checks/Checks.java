package checks;

public final class Checks {
   private Checks() {
   }

   public static void requireNonNull(Object value, String name) {
      if (value == null) {
         throw new NullPointerException(name + " must not be null");
      }
   }

   public static void assertExpressionNotNull(Object value, String expression) {
      if (value == null) {
         throw new NullPointerException(expression + " must not be null");
      }
   }

   public static void assertNotNull(Object value) {
      if (value == null) {
         throw new NullPointerException("value must not be null");
      }
   }
}
