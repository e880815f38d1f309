// Stand-in for the Android support library (com.android.support), which no registry here serves:
// the framework's Toolbar under the support name.
package android.support.v7.widget;

import android.content.Context;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public static class LayoutParams extends android.widget.Toolbar.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
