/*
 * Serializes a value to JSON through a Moshi adapter and wraps the bytes as a UTF-8 JSON request
 * body.
 */
package app.json;

import okio.Buffer;

import retrofit2.Converter;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.squareup.moshi.JsonWriter;

final class MoshiRequestBodyConverter<T> implements Converter<T, RequestBody> {
    private static final MediaType MEDIA_TYPE =
      MediaType.get("application/json; charset=UTF-8");

    private final com.squareup.moshi.JsonAdapter<T> adapter;

    MoshiRequestBodyConverter(com.squareup.moshi.JsonAdapter<T> adapter) {
        this.adapter = adapter;
    }

    @Override public RequestBody convert(T value) throws java.io.IOException {
        // The whole document is written into memory first, so the request body carries a fixed
        // byte length.
        Buffer buffer = new Buffer();
        JsonWriter writer = JsonWriter.of(buffer);
        adapter.toJson(writer, value);
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
