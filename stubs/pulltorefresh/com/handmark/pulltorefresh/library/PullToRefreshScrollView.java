// Stand-in for PullToRefreshScrollView of the Android-PullToRefresh library
// (com.handmark.pulltorefresh.library), which no registry here serves: a small working
// replacement with only the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a ScrollView; the single child declared in XML becomes the ScrollView's
 * child.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, new ScrollView(context));
    }
}
