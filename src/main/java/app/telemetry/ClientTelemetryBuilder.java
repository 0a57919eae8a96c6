/*
 * Supplies the factory that Play services calls to create the telemetry client; buildClient passes
 * its context, looper, settings, options and both connection listeners unchanged to a new
 * ClientTelemetryServiceClient.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Builds the GmsClient behind ClientTelemetryClient's API when Play services connects it.
 */
public final class ClientTelemetryBuilder extends Api.AbstractClientBuilder<ClientTelemetryServiceClient, TelemetryLoggingOptions> {

    @Override
    public final ClientTelemetryServiceClient buildClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        // Each call builds a fresh client and nothing is cached, so every connection gets its own
        // instance.
        return new ClientTelemetryServiceClient(context, looper, clientSettings, options, callbacks, failedListener);
    }
}
