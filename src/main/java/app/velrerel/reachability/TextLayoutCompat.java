/*
 * Compatibility helpers for TextView that use the platform API where the running release has it
 * and rebuild its effect otherwise. They build text-layout parameters and set padding that places
 * the first or last baseline at a given distance from the view's edge. They also wrap action-mode
 * callbacks in CallbackWrapper on API 26 and 27 only; unwrapActionModeCallback hands back the
 * inner callback of such a wrapper on API 26 and above.
 */
package app.velrerel.reachability;

import actionmodecompat.CallbackWrapper;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.os.Build;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.View;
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
      if (sdkInt >= Build.VERSION_CODES.P) {
         return new TextParams(textView.getTextMetricsParams());
      } else {
         // The paint is copied, so later changes to the view's paint do not alter the returned
         // parameters.
         TextPaint paint = new TextPaint(textView.getPaint());
         // Starting value; it stays unless one of the cases below replaces it.
         TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
         // Break strategy and hyphenation frequency are taken from the view unchanged.
         int breakStrategy = textView.getBreakStrategy();
         int hyphenationFrequency = textView.getHyphenationFrequency();
         // Password fields always lay out left to right, whatever text direction is configured.
         if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
         } else {
            if (sdkInt >= Build.VERSION_CODES.P && (textView.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
               // Phone number input follows the direction of the locale's digits.
               byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
               if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                  heuristic = TextDirectionHeuristics.RTL;
               } else {
                  heuristic = TextDirectionHeuristics.LTR;
               }
            } else {
               boolean isRtl;
               // The layout direction only matters when the text direction falls through to the
               // default case.
               if (textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                  isRtl = true;
               } else {
                  isRtl = false;
               }

               // First-strong LTR is already set. Any other value, including inherit, follows the
               // layout direction.
               switch(textView.getTextDirection()) {
               // Each explicit text direction maps to the heuristic of the same kind.
               case View.TEXT_DIRECTION_ANY_RTL:
                  heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                  break;
               case View.TEXT_DIRECTION_LTR:
                  heuristic = TextDirectionHeuristics.LTR;
                  break;
               case View.TEXT_DIRECTION_RTL:
                  heuristic = TextDirectionHeuristics.RTL;
                  break;
               case View.TEXT_DIRECTION_LOCALE:
                  heuristic = TextDirectionHeuristics.LOCALE;
                  break;
               case View.TEXT_DIRECTION_FIRST_STRONG_LTR:
                  break;
               case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                  heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                  break;
               // Here an RTL layout gives first-strong RTL; otherwise the first-strong LTR
               // starting value stays.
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

   public static void setFirstBaselineTopPadding(TextView textView, int firstBaselineToTopHeight) {
      // A negative height throws IllegalArgumentException on every API level.
      if (firstBaselineToTopHeight >= 0) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
         } else {
            // With font padding, the line starts at the font's top; otherwise it starts at its
            // ascent. Both are negative offsets above the baseline.
            Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
            int fontMetricsTop;
            if (textView.getIncludeFontPadding()) {
               fontMetricsTop = fontMetrics.top;
            } else {
               fontMetricsTop = fontMetrics.ascent;
            }

            // The padding is the height plus that negative offset: a height of 40 with an ascent
            // of -30 gives a top padding of 10. A height no larger than the offset's size leaves
            // the padding unchanged.
            if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
               // Only the top padding changes; left, right and bottom are read back and kept.
               textView.setPadding(textView.getPaddingLeft(), firstBaselineToTopHeight + fontMetricsTop, textView.getPaddingRight(), textView.getPaddingBottom());
            }
         }

      } else {
         throw new IllegalArgumentException();
      }
   }

   public static void setLastBaselineBottomPadding(TextView textView, int lastBaselineToBottomHeight) {
      // There is no platform branch here: the padding is always computed from font metrics.
      if (lastBaselineToBottomHeight >= 0) {
         Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
         int fontMetricsBottom;
         if (textView.getIncludeFontPadding()) {
            fontMetricsBottom = fontMetrics.bottom;
         } else {
            fontMetricsBottom = fontMetrics.descent;
         }

         // The bottom padding is the height minus the positive bottom or descent: a height of 20
         // with a descent of 8 gives 12.
         if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), lastBaselineToBottomHeight - fontMetricsBottom);
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
      ActionMode.Callback result = callback;
      // On API 26 and above, a CallbackWrapper is replaced by the callback it wraps. Below that,
      // and for any other callback, the argument is returned as is.
      if (callback instanceof CallbackWrapper) {
         result = callback;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = ((CallbackWrapper)callback).wrapped;
         }
      }

      return result;
   }

   public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
      ActionMode.Callback result = callback;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Only API 26 and 27 wrap, and only a non-null callback that is not already a
         // CallbackWrapper, so repeated calls never nest wrappers.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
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
