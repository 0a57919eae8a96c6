package app.json;

import bytebuffer.c_2;

import d5.f_2;

import r4.a0_2;
import r4.u_2;

import t3.p_2;

final class MoshiRequestBodyConverter<T> implements f_2<T, a0_2> {
    private static final u_2 MEDIA_TYPE =
      u_2.b("application/json; charset=UTF-8");

    private final t3.f_2<T> adapter;

    MoshiRequestBodyConverter(t3.f_2<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * The whole value is written into memory before the body is built, so the content type is
     * always JSON with UTF-8.
     */
    @Override public a0_2 a(T value) {
        c_2 buffer = new c_2();
        p_2 writer = p_2.U(buffer);
        adapter.f(writer, value);
        return a0_2.c(MEDIA_TYPE, buffer.e0());
    }
}
