package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import b2.c_2;
import b2.h_2;

import c2.d_2;
import c2.g_2;
import c2.v_2;

import m2.f_2;

public final class ClientTelemetryServiceClient extends g_2 {
    private final v_2 settings;

    public ClientTelemetryServiceClient(Context context, Looper looper, d_2 clientSettings, v_2 providerExtras, c_2 callbacks, h_2 failedListener) {
        // 270 is passed to the base class unchanged, alongside the caller's settings and
        // callbacks.
        super(context, looper, 270, clientSettings, callbacks, failedListener);
        this.settings = providerExtras;
    }

    @Override
    protected final Bundle A() {
        return this.settings.d();
    }

    /**
     * Must match the descriptor queried in s(), or a same-process binder is never reused.
     */
    @Override
    protected final String E() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean I() {
        return true;
    }

    @Override
    public final int i() {
        return 203400000;
    }

    /**
     * A null binder yields null. A binder whose local interface is already a
     * ClientTelemetryService is reused as is. Any other binder, such as one from another process,
     * is wrapped in a new ClientTelemetryService.
     */
    @Override
    protected final IInterface s(IBinder binder) {
        ClientTelemetryService iClientTelemetryService = null;
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof ClientTelemetryService) {
            iClientTelemetryService = (ClientTelemetryService) queryLocalInterface;
        }
        if (iClientTelemetryService == null) {
            iClientTelemetryService = new ClientTelemetryService(binder);
        }
        return iClientTelemetryService;
    }

    @Override
    public final z1.d_2[] v() {
        return f_2.b;
    }
}
