package app.telemetry;

import b2.i_2;

import c2.s_2;

import x2.j_2;

public final class TelemetrySendOperation implements i_2 {

    public final s_2 telemetryData;

    public TelemetrySendOperation(s_2 telemetryData) {
        this.telemetryData = telemetryData;
    }

    /**
     * Runs with the connected service client and the task source. The source is completed with
     * null only after sendData returns, so a throw from sendData skips completion.
     */
    @Override
    public final void accept(Object obj, Object obj2) {
        s_2 data = this.telemetryData;
        // Reading NONE makes sure ClientTelemetryClient is initialized.
        int unused = ClientTelemetryClient.NONE;
        ((ClientTelemetryService) ((ClientTelemetryServiceClient) obj).D()).sendData(data);
        ((j_2) obj2).c(null);
    }
}
