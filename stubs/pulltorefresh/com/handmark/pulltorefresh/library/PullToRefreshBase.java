// Stand-in for PullToRefreshBase of the Android-PullToRefresh library
// (com.handmark.pulltorefresh.library), which no registry here serves: a small working
// replacement with only the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A vertical layout holding a spinner, shown while refreshing, above the refreshable view. A
 * touch that goes down while the refreshable view is scrolled to its top and comes up more than
 * PULL_DISTANCE_DP lower starts a refresh: the listener is called once, and further pulls are
 * ignored until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_DISTANCE_DP = 48;
    // The spinner and the refreshable view; children declared in XML come after them.
    private static final int OWN_CHILDREN = 2;

    private final T refreshableView;
    private final ProgressBar indicator;
    private final float pullDistance;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private boolean pullStarted;
    private float downY;

    protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
        super(context, attrs);
        setOrientation(VERTICAL);
        this.refreshableView = refreshableView;
        this.indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        this.indicator.setVisibility(GONE);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(this.indicator, indicatorParams);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        this.pullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Moves the children declared inside this view in XML into the refreshable view.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > OWN_CHILDREN) {
            View child = getChildAt(OWN_CHILDREN);
            removeViewAt(OWN_CHILDREN);
            ((ViewGroup) this.refreshableView).addView(child);
        }
    }

    /**
     * Watches every touch on its way to the refreshable view, which still scrolls as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.pullStarted = !this.refreshing && isAtTop();
                this.downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (this.pullStarted && isAtTop() && event.getY() - this.downY > this.pullDistance) {
                    startRefreshing();
                }
                this.pullStarted = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                this.pullStarted = false;
                break;
            default:
                break;
        }
        // A pull that started at the top keeps the gesture even if no child took the down event.
        return super.dispatchTouchEvent(event) || this.pullStarted;
    }

    private boolean isAtTop() {
        return !this.refreshableView.canScrollVertically(-1);
    }

    private void startRefreshing() {
        if (this.refreshing) {
            return;
        }
        this.refreshing = true;
        this.indicator.setVisibility(VISIBLE);
        if (this.listener != null) {
            this.listener.onRefresh(this);
        }
    }

    public final boolean isRefreshing() {
        return this.refreshing;
    }

    /**
     * Ends the refresh: hides the spinner and lets the next pull start another one.
     */
    public final void onRefreshComplete() {
        this.refreshing = false;
        this.indicator.setVisibility(GONE);
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }
}
