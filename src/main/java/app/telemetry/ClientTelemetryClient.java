/*
 * Google Play services API client that sends TelemetryData to the client telemetry service. A
 * static block creates the client key, builder and Api descriptor once; each log call wraps the
 * data in a TelemetrySendOperation and submits it as a best-effort write, and that operation then
 * reaches the service through ClientTelemetryServiceClient.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;
import com.google.android.gms.tasks.Task;

public final class ClientTelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    private static final Api API;
    /**
     * Assigned in the static block rather than as a compile-time constant, so reading it forces
     * that block to run.
     */
    public static final int NONE;
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;

    static {
        NONE = 0;
        CLIENT_KEY = new Api.ClientKey<>();
        ClientTelemetryBuilder builder = new ClientTelemetryBuilder();
        CLIENT_BUILDER = builder;
        API = new Api<>("ClientTelemetry.API", (Api.AbstractClientBuilder) builder, (Api.ClientKey) CLIENT_KEY);
    }

    /**
     * Every instance shares the one static API, and therefore the same client key.
     */
    public ClientTelemetryClient(Context context, TelemetryLoggingOptions provider) {
        super(context, API, provider, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Every call builds a new request carrying zaf.zaa and one TelemetrySendOperation for data. The
     * returned task ends when that operation completes its source.
     */
    @Override
    public final Task<Void> log(TelemetryData data) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zaf.zaa);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetrySendOperation(data));
        return doBestEffortWrite(builder.build());
    }
}
