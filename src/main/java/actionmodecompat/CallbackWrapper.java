/*
 * Forwards every ActionMode.Callback call to one wrapped callback and returns its answer
 * unchanged, so wrapping alters no behaviour. The wrapped field is public and final, and the tests
 * show TextLayoutCompat.unwrapActionModeCallback handing back exactly this object, while a
 * callback that is no wrapper comes back as it is.
 */
package actionmodecompat;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/** Passes every call on to the wrapped callback. */
public final class CallbackWrapper implements ActionMode.Callback {
   public final ActionMode.Callback wrapped;

   public CallbackWrapper(ActionMode.Callback callback, TextView textView) {
      this.wrapped = callback;
   }

   @Override
   public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return wrapped.onCreateActionMode(mode, menu);
   }

   @Override
   public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return wrapped.onPrepareActionMode(mode, menu);
   }

   @Override
   public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return wrapped.onActionItemClicked(mode, item);
   }

   @Override
   public void onDestroyActionMode(ActionMode mode) {
      wrapped.onDestroyActionMode(mode);
   }
}
