/*
 * Ends a pull-to-refresh finance load: onFinished stops the scroller's refresh animation, and
 * onSuccess rebinds the amounts through the fragment's bindAmounts into the root the listener
 * captured.
 */
package com.talritor.sm;

import android.content.Context;

import app.api.RefreshListener;

class FinancesRefreshCallback extends ErrorDialogCallback {
    final FinancesRefreshListener outer;

    FinancesRefreshCallback(FinancesRefreshListener financesRefreshListener, Context context, RefreshListener refreshListener) {
        super(context, refreshListener);
        outer = financesRefreshListener;
    }

    @Override
    public void onFinished(int statusCode, String content) {
        this.outer.scroller.onRefreshComplete();
    }

    @Override
    public void onSuccess(int statusCode, String content) {
        outer.fragment.bindAmounts(outer.root);
    }
}
