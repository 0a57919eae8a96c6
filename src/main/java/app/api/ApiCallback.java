package app.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {

    /**
     * onSuccess runs only when isSuccessful() is true and the body is non-null. A successful status with a
     * null body goes to onFailure with an HttpException that wraps the response.
     */
    @Override public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public abstract void onFailure(Call<T> call, Throwable throwable);

    public abstract void onSuccess(T value);
}
