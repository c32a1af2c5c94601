/*
 * Checks TextLayoutCompat's baseline padding helpers, its ActionMode callback wrapping and
 * unwrapping, and its copy of a TextView's text metrics params.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import actionmodecompat.CallbackWrapper;
import android.graphics.Paint;
import android.text.Layout;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import precomputedtext.TextParams;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutCompatTest {
   private final TextView textView = new TextView(RuntimeEnvironment.getApplication());

   @Test
   public void setsBothBaselinePaddingsAndRejectsNegativeHeights() {
      // The metrics are read first, since both paddings are derived from them.
      Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
      TextLayoutCompat.setFirstBaselineTopPadding(textView, 100);
      TextLayoutCompat.setLastBaselineBottomPadding(textView, 100);
      // Top padding is the baseline distance plus metrics.top, which lies above the baseline and
      // is negative: with top at -20, a distance of 100 gives 80.
      assertEquals(100 + metrics.top, textView.getPaddingTop());
      // Bottom padding subtracts metrics.bottom, the descent below the last baseline: with bottom
      // at 5, a distance of 100 gives 95.
      assertEquals(100 - metrics.bottom, textView.getPaddingBottom());

      // Both sides refuse negative distances with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> TextLayoutCompat.setFirstBaselineTopPadding(textView, -1));
      assertThrows(IllegalArgumentException.class, () -> TextLayoutCompat.setLastBaselineBottomPadding(textView, -1));
   }

   @Test
   public void wrapsNothingOnApi35AndUnwrapsWrappers() {
      ActionMode.Callback callback = new ActionMode.Callback() {
         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
         }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
         }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
         }

         @Override
         public void onDestroyActionMode(ActionMode mode) {
         }
      };
      // The same callback comes back, so wrapping adds no layer here.
      assertSame(callback, TextLayoutCompat.wrapActionModeCallback(callback, textView));
      // unwrap returns the wrapper's inner callback and passes a plain callback through unchanged.
      assertSame(callback, TextLayoutCompat.unwrapActionModeCallback(new CallbackWrapper(callback, textView)));
      assertSame(callback, TextLayoutCompat.unwrapActionModeCallback(callback));
   }

   @Test
   public void createTextParamsTakesTheViewsParams() {
      TextView view = new TextView(RuntimeEnvironment.getApplication());
      view.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
      view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);

      // Break strategy and hyphenation are set beforehand so that the copy can be told apart from
      // the defaults.
      TextParams params = TextLayoutCompat.createTextParams(view);

      assertEquals(Layout.BREAK_STRATEGY_BALANCED, params.breakStrategy);
      assertEquals(Layout.HYPHENATION_FREQUENCY_FULL, params.hyphenationFrequency);
      // The direction heuristic is the same instance the view reports, not a copy.
      assertSame(view.getTextMetricsParams().getTextDirection(), params.textDirection);
   }
}
