package app.velrerel.reachability;

import actionmodecompat.CallbackWrapper;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.os.Build;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.widget.TextView;
import precomputedtext.TextParams;

public abstract class TextLayoutCompat {
   /**
    * From API 28 the platform builds the parameters. Below it they are rebuilt from the view's
    * paint, break strategy, hyphenation frequency and a direction heuristic chosen the way the
    * platform would choose it.
    */
   public static TextParams createTextParams(TextView textView) {
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= 28) {
         return new TextParams(textView.getTextMetricsParams());
      } else {
         // The paint is copied, so later changes to the view's paint do not alter the returned
         // parameters.
         TextPaint paint = new TextPaint(textView.getPaint());
         TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
         int breakStrategy = textView.getBreakStrategy();
         int hyphenationFrequency = textView.getHyphenationFrequency();
         // Password fields are always laid out left to right, whatever the locale or text
         // direction.
         if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
         } else {
            if (sdkInt >= 28 && (textView.getInputType() & 15) == 3) {
               // Numeric input follows the direction of the locale's digits.
               byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
               if (directionality == 1 || directionality == 2) {
                  heuristic = TextDirectionHeuristics.RTL;
               } else {
                  heuristic = TextDirectionHeuristics.LTR;
               }
            } else {
               boolean isRtl;
               // Layout direction 1 is View.LAYOUT_DIRECTION_RTL. It only matters when the text
               // direction falls through to the default case.
               if (textView.getLayoutDirection() == 1) {
                  isRtl = true;
               } else {
                  isRtl = false;
               }

               // Cases follow View.TEXT_DIRECTION_*: 2 any-RTL, 3 LTR, 4 RTL, 5 locale, 6
               // first-strong LTR (already set), 7 first-strong RTL. Any other value, including
               // inherit, follows the layout direction.
               switch(textView.getTextDirection()) {
               case 2:
                  heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                  break;
               case 3:
                  heuristic = TextDirectionHeuristics.LTR;
                  break;
               case 4:
                  heuristic = TextDirectionHeuristics.RTL;
                  break;
               case 5:
                  heuristic = TextDirectionHeuristics.LOCALE;
                  break;
               case 6:
                  break;
               case 7:
                  heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                  break;
               default:
                  if (isRtl) {
                     heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                  }
                  break;
               }
            }
         }

         return new TextParams(paint, heuristic, breakStrategy, hyphenationFrequency);
      }
   }

   /**
    * Negative heights throw. Below API 28 the top padding is set so the first baseline sits the
    * given distance below the top. Font top and ascent are negative, so with height 40 and ascent
    * -30 the padding is 10. The padding is left unchanged unless the height exceeds the font's
    * extent.
    */
   public static void setFirstBaselineTopPadding(TextView textView, int firstBaselineToTopHeight) {
      if (firstBaselineToTopHeight >= 0) {
         if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
         } else {
            Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
            int fontMetricsTop;
            if (textView.getIncludeFontPadding()) {
               fontMetricsTop = fontMetrics.top;
            } else {
               fontMetricsTop = fontMetrics.ascent;
            }

            if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
               textView.setPadding(textView.getPaddingLeft(), firstBaselineToTopHeight + fontMetricsTop, textView.getPaddingRight(), textView.getPaddingBottom());
            }
         }

      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Negative heights throw. Bottom and descent are positive, so with height 20 and descent 8 the
    * bottom padding is 12. The padding is left unchanged unless the height exceeds that extent.
    */
   public static void setLastBaselineBottomPadding(TextView textView, int lastBaselineToBottomHeight) {
      if (lastBaselineToBottomHeight >= 0) {
         Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
         int fontMetricsBottom;
         if (textView.getIncludeFontPadding()) {
            fontMetricsBottom = fontMetrics.bottom;
         } else {
            fontMetricsBottom = fontMetrics.descent;
         }

         if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), lastBaselineToBottomHeight - fontMetricsBottom);
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Unwraps only on API 26 and above. On older releases a wrapper is returned as is.
    */
   public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
      ActionMode.Callback result = callback;
      if (callback instanceof CallbackWrapper) {
         result = callback;
         if (Build.VERSION.SDK_INT >= 26) {
            result = ((CallbackWrapper)callback).wrapped;
         }
      }

      return result;
   }

   /**
    * Wraps only on API 26 and 27. Null callbacks and callbacks that are already wrapped pass
    * through unchanged, so a callback is never wrapped twice.
    */
   public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
      ActionMode.Callback result = callback;
      if (Build.VERSION.SDK_INT >= 26) {
         if (Build.VERSION.SDK_INT > 27) {
            result = callback;
         } else if (!(callback instanceof CallbackWrapper) && callback != null) {
            result = new CallbackWrapper(callback, textView);
         } else {
            result = callback;
         }
      }

      return result;
   }
}
