/*
 * Answers a pull on the finances scroll view by asking the repository to reload finances with a
 * FinancesRefreshCallback. It keeps the fragment, the scroller and the root view so that callback
 * can end the refresh and rebind amounts into that same view.
 */
package com.talritor.sm;

import android.view.View;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

class FinancesRefreshListener implements PullToRefreshBase.OnRefreshListener<ScrollView> {

    final FinancesFragment fragment;
    final PullToRefreshScrollView scroller;
    final View root;

    FinancesRefreshListener(FinancesFragment financesFragment, PullToRefreshScrollView pullToRefreshScrollView, View root) {
        this.fragment = financesFragment;
        this.scroller = pullToRefreshScrollView;
        this.root = root;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // The fragment's listener may be null here once onDetach has cleared it.
        FinancesRefreshCallback callback = new FinancesRefreshCallback(this, this.fragment.getActivity(), this.fragment.listener);
        DataRepository.getInstance().loadFinances(callback);
    }
}
