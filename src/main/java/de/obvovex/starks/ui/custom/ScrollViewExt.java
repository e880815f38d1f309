package de.obvovex.starks.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The settings page's ScrollView, the type that ScrollViewListener names.
 */
public class ScrollViewExt extends ScrollView {

    /**
     * Only the XML inflation constructor exists.
     */
    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
