package app.telemetry;

import android.content.Context;

import c2.s_2;
import c2.u_2;
import c2.v_2;

import m2.f_2;

import x2.i_2;

public final class ClientTelemetryClient extends a2.e_2 implements u_2 {

    private static final a2.a_2 API;
    public static final int NONE;
    private static final a2.a_2.g_2 CLIENT_KEY;
    private static final a2.a_2.a_3 CLIENT_BUILDER;

    static {
        // CLIENT_KEY and the builder are created before API because the API constructor takes
        // both.
        NONE = 0;
        CLIENT_KEY = new a2.a_2.g_2<>();
        ClientTelemetryBuilder builder = new ClientTelemetryBuilder();
        CLIENT_BUILDER = builder;
        API = new a2.a_2<>("ClientTelemetry.API", (a2.a_2.a_3) builder, (a2.a_2.g_2) CLIENT_KEY);
    }

    public ClientTelemetryClient(Context context, v_2 provider) {
        super(context, API, provider, a2.e_2.a_2.c);
    }

    /**
     * Every call builds a new request carrying f_2.a and one TelemetrySendOperation for data. The
     * returned task ends when that operation completes its source.
     */
    @Override
    public final i_2<Void> a(s_2 data) {
        com.google.android.gms.common.api.internal.c_2.a_2 builder = com.google.android.gms.common.api.internal.c_2.a();
        builder.d(f_2.a);
        builder.c(false);
        builder.b(new TelemetrySendOperation(data));
        return c(builder.a());
    }
}
