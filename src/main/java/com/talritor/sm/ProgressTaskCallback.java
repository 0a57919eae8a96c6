/*
 * ErrorDialogCallback that also carries a TaskCompleteListener and a ProgressDialog. Both can be
 * replaced after creation, so a task kept across activity recreation can be pointed at the new
 * activity and its new spinner.
 */
package com.talritor.sm;

import android.app.ProgressDialog;
import android.content.Context;

import app.api.RefreshListener;
import app.api.TaskCompleteListener;

@SuppressWarnings("deprecation")
class ProgressTaskCallback extends ErrorDialogCallback {

    protected TaskCompleteListener taskListener;
    private ProgressDialog progressDialog;

    public ProgressTaskCallback(Context context, RefreshListener refreshListener) {
        super(context, refreshListener);
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void setListener(TaskCompleteListener listener) {
        this.taskListener = listener;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }
}
