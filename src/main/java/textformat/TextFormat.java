package textformat;

import stringutil.StringUtils;

public final class TextFormat {
   private TextFormat() {
   }

   public static String format(String... parts) {
      return StringUtils.concat(parts);
   }
}
