/*
 * Remote call that delivers one TelemetryData to the connected telemetry service and then
 * completes the caller's task.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetrySendOperation implements RemoteCall {

    public final TelemetryData telemetryData;

    public TelemetrySendOperation(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    /**
     * obj is the connected ClientTelemetryServiceClient and obj2 is the task source behind the
     * Task returned by ClientTelemetryClient.log; if sendData throws, setResult is never reached
     * and the exception propagates.
     */
    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        TelemetryData data = this.telemetryData;
        // Reading NONE makes sure ClientTelemetryClient is initialized.
        int unused = ClientTelemetryClient.NONE;
        ((ClientTelemetryService) ((ClientTelemetryServiceClient) obj).getService()).sendData(data);
        ((TaskCompletionSource) obj2).setResult(null);
    }
}
