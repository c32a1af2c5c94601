package textapi;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

public final class TextApi {
   private TextApi() {
   }

   public static PrecomputedText.Params paramsFor(TextView host) {
      return host.getTextMetricsParams();
   }

   public static String[] digitsOf(DecimalFormatSymbols symbols) {
      return symbols.getDigitStrings();
   }

   public static void setTopPadding(TextView textView, int height) {
      textView.setFirstBaselineToTopHeight(height);
   }
}
