package com.talritor.sm;

import android.util.Log;

import api.BaseCallback;
import app.api.ValueListener;
import d5.b_2;
import d5.h_2;

import java.lang.ref.WeakReference;

abstract public class ApiCallback<T> extends BaseCallback<T> {

  /**
   * Held weakly so a pending call does not keep the listener alive. If the listener is gone, the
   * failure is only logged.
   */
  private WeakReference<ValueListener> listenerRef;
  private String tag;

  ApiCallback(String tag, ValueListener listener) {
    this.tag = tag;
    this.listenerRef = new WeakReference<ValueListener>(listener);
  }

  @Override
  public void onFailure(b_2<T> call, Throwable t) {
    Log.e("com.talritor.sm", tag, t);
    // Defaults to 503 unless the throwable is an h_2, whose code then comes from ex.a().
    int code = 503;
    if (t instanceof h_2) {
      h_2 ex = (h_2) t;
      code = ex.a();
    }
    ValueListener listener = listenerRef.get();
    if (listener != null) {
      listener.onEvent(code, tag);
    }
  }
}
