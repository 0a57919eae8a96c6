/*
 * Reports a saved interval end: on success it logs the selection event and shows the save_success
 * toast using the listener's context and activity; other outcomes follow ErrorDialogCallback.
 */
package com.talritor.sm;

import android.content.Context;
import android.widget.Toast;

import app.api.RefreshListener;

class IntervalEndSaveCallback extends ErrorDialogCallback {
    final IntervalEndListener outer;

    IntervalEndSaveCallback(IntervalEndListener intervalEndListener, Context context, RefreshListener refreshListener) {
        super(context, refreshListener);
        outer = intervalEndListener;
    }

    @Override
    public void onSuccess(int statusCode, String content) {
        DataRepository.getInstance().logSelectContent("сохранить время", "Настройка времени рассылки");
        Toast.makeText(outer.context, outer.activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
    }
}
