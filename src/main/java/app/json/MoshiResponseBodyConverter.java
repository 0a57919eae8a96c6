package app.json;

import bytebuffer.e_2;

import d5.f_2;

import java.io.EOFException;

import r4.c0_2;

import t3.h_2;
import t3.i_2;
import t3.k_2;

final class MoshiResponseBodyConverter<T> implements f_2<c0_2, T> {
 private static final c5.f_2 UTF8_BOM = c5.f_2.e("EFBBBF");

 private final t3.f_2<T> adapter;

 MoshiResponseBodyConverter(t3.f_2<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * The body is closed in finally, after success and after any throw.
     */
    @Override
    public T a(c0_2 value) throws EOFException, i_2 {
        e_2 source = value.u();
        try {
            // Skip a leading UTF-8 byte order mark.
            if (source.k(0, UTF8_BOM)) {
                source.skip(UTF8_BOM.q());
            }

            k_2 reader = k_2.Y(source);
            T result = adapter.b(reader);
            // Any token after the first value, such as a second document, makes the call fail
            // instead of being silently dropped.
            if (reader.Z() != k_2.b_2.END_DOCUMENT) {
                throw new h_2("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            value.close();
        }
    }
}
