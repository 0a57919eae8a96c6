/*
 * Reports saved subscriptions: on success it logs the selection event and shows the save_success
 * toast using the listener's context and activity; other outcomes follow ErrorDialogCallback.
 */
package com.talritor.sm;

import android.content.Context;
import android.widget.Toast;

import app.api.RefreshListener;

class SubscriptionSaveCallback extends ErrorDialogCallback {

    final SubscriptionChangeListener outer;

    SubscriptionSaveCallback(SubscriptionChangeListener subscriptionChangeListener, Context context, RefreshListener refreshListener) {
        super(context, refreshListener);
        outer = subscriptionChangeListener;
    }

    @Override
    public void onSuccess(int statusCode, String content) {
        DataRepository.getInstance().logSelectContent("сохранить подписки", "Настройка подписки");
        Toast.makeText(outer.context, outer.activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
    }
}
