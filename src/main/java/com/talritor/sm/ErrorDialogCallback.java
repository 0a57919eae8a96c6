/*
 * Routes each result code to hooks that subclasses override: onFinished runs first for every
 * event, then onSuccess for 200 or showError for anything else. showError builds an alert whose
 * text and OK action depend on the code; for 401, 426 and 501, pressing OK clears the repository
 * session and asks the refresh listener to reload.
 */
package com.talritor.sm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.api.RefreshListener;
import app.api.ValueListener;

class ErrorDialogCallback implements ValueListener {
  private final Context context;
  /**
   * May be null; both OK handlers check it before calling it.
   */
  private RefreshListener listener;

  public ErrorDialogCallback(Context context, RefreshListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  public void onEvent(int code, String message) {
    onFinished(code, message);
    if (code == 200) {
      onSuccess(code, message);
    } else {
      showError(code, message);
    }
  }

  public void onFinished(int code, String message) {
  }

  public void showError(int code, String message) {
    if (context != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Stays null for other codes, so OK just closes the dialog.
      DialogInterface.OnClickListener onOKListener = null;
      if (code == 401) {
        builder.setMessage(R.string.session_expired);
        onOKListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DataRepository.getInstance().clearSession();
            if (listener != null) {
              listener.onRefresh();
            }
          }
        };
      } else if (code == 501 || code == 426) {
        builder.setMessage(R.string.API_version_deprecated);
        onOKListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DataRepository.getInstance().clearSession();
            if (listener != null) {
              listener.onRefresh();
            }
          }
        };
      } else {
        // Any other code shows the message passed in; a failure reported by ApiCallback, such as
        // 503, shows its tag.
        builder.setMessage(message);
      }
      builder.setPositiveButton(R.string.OK, onOKListener);
      builder.create().show();
    }
  }

  public void onSuccess(int code, String message) {
  }

}
