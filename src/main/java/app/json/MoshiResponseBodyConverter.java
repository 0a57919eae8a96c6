/*
 * Reads a response body as exactly one JSON value through a Moshi adapter, skipping a leading
 * UTF-8 byte order mark and closing the body in every case.
 */
package app.json;

import okio.BufferedSource;

import retrofit2.Converter;

import java.io.EOFException;

import okhttp3.ResponseBody;

import com.squareup.moshi.JsonDataException;
import java.io.IOException;
import com.squareup.moshi.JsonReader;

final class MoshiResponseBodyConverter<T> implements Converter<ResponseBody, T> {
 private static final okio.ByteString UTF8_BOM = okio.ByteString.decodeHex("EFBBBF");

 private final com.squareup.moshi.JsonAdapter<T> adapter;

 MoshiResponseBodyConverter(com.squareup.moshi.JsonAdapter<T> adapter) {
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws EOFException, IOException {
        BufferedSource source = value.source();
        try {
            // Skip a leading UTF-8 byte order mark.
            if (source.rangeEquals(0, UTF8_BOM)) {
                source.skip(UTF8_BOM.size());
            }

            JsonReader reader = JsonReader.of(source);
            T result = adapter.fromJson(reader);
            // Trailing data after the decoded value, for example a second object, causes an
            // exception rather than being silently dropped.
            if (reader.peek() != JsonReader.Token.END_DOCUMENT) {
                throw new JsonDataException("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            // Closing in finally releases the body whether decoding succeeds or throws.
            value.close();
        }
    }
}
