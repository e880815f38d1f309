// Stand-in for the SwipeListView library (47deg), not served by any registry here: a plain ListView
// (no swiping) that reports item clicks to its listener as front-view clicks.
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class SwipeListView extends ListView {

    private BaseSwipeListViewListener swipeListViewListener;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (swipeListViewListener != null) {
            swipeListViewListener.onClickFrontView(position);
        }
        return super.performItemClick(view, position, id);
    }
}
