package app.api;

import d5.b_2;
import d5.d_2;
import d5.h_2;
import d5.s_2;

public abstract class ApiCallback<T> implements d_2<T> {

    /**
     * onSuccess runs only when d() is true and the body is non-null. A successful status with a
     * null body goes to b with an h_2 that wraps the response.
     */
    @Override public void a(b_2<T> call, s_2<T> response) {
        if (response.d() && response.a() != null) {
            onSuccess(response.a());
        } else {
            b(call, new h_2(response));
        }
    }

    @Override
    public abstract void b(b_2<T> call, Throwable throwable);

    public abstract void onSuccess(T value);
}
