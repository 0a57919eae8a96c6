/*
 * Reports a saved interval start: on success it logs the selection event and shows the
 * save_success toast using the listener's context and activity; other outcomes follow
 * ErrorDialogCallback.
 */
package com.talritor.sm;

import android.content.Context;
import android.widget.Toast;

import app.api.RefreshListener;

class IntervalStartSaveCallback extends ErrorDialogCallback {

    final IntervalStartListener outer;

    IntervalStartSaveCallback(IntervalStartListener intervalStartListener, Context context, RefreshListener refreshListener) {
        super(context, refreshListener);
        outer = intervalStartListener;
    }

    @Override
    public void onSuccess(int statusCode, String content) {
        DataRepository.getInstance().logSelectContent("сохранить время", "Настройка времени рассылки");
        Toast.makeText(outer.context, outer.activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
    }
}
