/*
 * Checks how MessageFormatter.format substitutes %s placeholders.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageFormatterTest {
   @Test
   public void fillsPlaceholdersAndBracketsExtraArguments() {
      assertEquals("a 1 b 2", MessageFormatter.format("a %s b %s", 1, 2));
      // Extra arguments follow the text in square brackets, so 2 and 3 become [2, 3].
      assertEquals("a 1 b [2, 3]", MessageFormatter.format("a %s b", 1, 2, 3));
   }

   @Test
   public void missingNullAndThrowingArguments() {
      // Too few arguments leave the later placeholders as a literal %s.
      assertEquals("x and %s", MessageFormatter.format("%s and %s", "x"));
      assertEquals("null", MessageFormatter.format("%s", (Object) null));

      Object bad = new Object() {
         @Override
         public String toString() {
            throw new IllegalStateException();
         }
      };
      String result = MessageFormatter.format("%s", bad);
      // A throwing toString is replaced by the class name, an @ and the exception's class, and is
      // not rethrown.
      assertTrue(result, result.startsWith("<" + bad.getClass().getName() + "@"));
      assertTrue(result, result.endsWith(" threw java.lang.IllegalStateException>"));
   }
}
