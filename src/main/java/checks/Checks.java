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
      requireNonNull(value, expression);
   }

   public static void assertNotNull(Object value) {
      requireNonNull(value, "value");
   }
}
