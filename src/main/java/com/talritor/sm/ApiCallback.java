/*
 * Turns a failed request into a listener event carrying a status code and the tag given at
 * construction, after logging the throwable under that tag.
 */
package com.talritor.sm;

import android.util.Log;

import app.api.ValueListener;
import retrofit2.Call;
import retrofit2.HttpException;

import java.lang.ref.WeakReference;

abstract public class ApiCallback<T> extends app.api.ApiCallback<T> {

  private WeakReference<ValueListener> listenerRef;
  private String tag;

  ApiCallback(String tag, ValueListener listener) {
    this.tag = tag;
    // Held weakly, so a pending call does not itself keep the listener reachable.
    this.listenerRef = new WeakReference<ValueListener>(listener);
  }

  @Override
  public void onFailure(Call<T> call, Throwable t) {
    Log.e("com.talritor.sm", tag, t);
    // Defaults to 503 unless the throwable is an HttpException, whose code then comes from ex.code().
    int code = 503;
    if (t instanceof HttpException) {
      HttpException ex = (HttpException) t;
      code = ex.code();
    }
    // Null once the listener has been collected; the failure is then only logged.
    ValueListener listener = listenerRef.get();
    if (listener != null) {
      listener.onEvent(code, tag);
    }
  }
}
