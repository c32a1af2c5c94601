package textwidget;

import android.content.Context;
import android.widget.TextView;

public class TextHost extends TextView {
   public TextHost(Context context) {
      super(context);
   }
}
