/*
 * Fills a template by replacing each "%s" in turn with an argument's string form, using a
 * description when toString() throws. Arguments left over are appended as a bracketed list.
 */
package app.velrerel.reachability;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MessageFormatter {
   public static String format(String template, Object... args) {
      int i = 0;

      // Each argument is replaced in the args array by its text, so an array the caller passed
      // directly is changed too; a null argument becomes "null".
      for(int argIndex = 0; argIndex < args.length; ++argIndex) {
         Object arg = args[argIndex];
         String formatted;
         if (arg == null) {
            formatted = "null";
         } else {
            try {
                formatted = arg.toString();
            } catch (Exception e) {
                // Describe the argument instead of letting its toString() failure escape.
                String id = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                Logger.getLogger("com.google.common.base.Strings")
                        .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                        "Exception during lenientFormat for ".concat(id), e);
                formatted = "<" + id + " threw " + e.getClass().getName() + ">";
            }
        }
         args[argIndex] = formatted;
      }

      StringBuilder sb = new StringBuilder(template.length() + args.length * 16);
      int templateStart = 0;

      // Stops when either the arguments or the placeholders run out. A placeholder with no
      // argument left stays in the output as literal "%s".
      while(i < args.length) {
         int placeholderStart = template.indexOf("%s", templateStart);
         if (placeholderStart == -1) {
            break;
         }

         sb.append(template, templateStart, placeholderStart);
         sb.append(args[i++]);
         templateStart = placeholderStart + 2;
      }

      sb.append(template, templateStart, template.length());
      // For example, "a %s b" with 1 and 2 fills the one placeholder and gives "a 1 b [2]".
      if (i < args.length) {
         sb.append(" [");

         for(sb.append(args[i++]); i < args.length; ++i) {
            sb.append(", ");
            sb.append(args[i]);
         }

         sb.append(']');
      }

      return sb.toString();
   }
}
