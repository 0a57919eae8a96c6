/*
 * Play services connection client for the client telemetry service. It names the service by action
 * and descriptor, sends the options' bundle with each service request, and turns the returned
 * binder into the interface that TelemetrySendOperation calls sendData on. The framework calls
 * these overrides while it connects.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

public final class ClientTelemetryServiceClient extends GmsClient {
    private final TelemetryLoggingOptions settings;

    public ClientTelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions providerExtras, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        // providerExtras is kept because it supplies the extras bundle for each service request.
        super(context, looper, 270, clientSettings, callbacks, failedListener);
        this.settings = providerExtras;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Built from the options on every request, so settings must be non-null by the time this
        // runs.
        return this.settings.zaa();
    }

    /**
     * Must match the descriptor queried in createServiceInterface(), or a same-process binder is
     * never reused.
     */
    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        ClientTelemetryService iClientTelemetryService = null;
        // With no binder there is no connection, so no interface is returned.
        if (binder == null) {
            return null;
        }
        // A binder in the same process can return its own local object, which is reused directly;
        // a remote binder yields none or another type and is wrapped in a new
        // ClientTelemetryService.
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
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }
}
