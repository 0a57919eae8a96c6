/*
 * Builds a telemetry client, connects it by hand to a local Binder that decodes transactions, and
 * sends one TelemetryData through TelemetrySendOperation. ServiceBinder records the transaction
 * code, the flags, the parcelable marker and the decoded data, and the test compares these with
 * what ClientTelemetryService.sendData writes. The test also checks that createServiceInterface
 * wraps a raw binder, reuses an attached local interface and returns null for null.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientTelemetryTest {
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    /** Play services' side of IClientTelemetryService: reads what one transaction carries. */
    static final class ServiceBinder extends Binder {
        int code;
        int flags;
        int marker;
        TelemetryData data;

        @Override
        protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) {
            // Throws on a parcel whose interface token is not DESCRIPTOR, so a wrong token fails
            // the test.
            in.enforceInterface(DESCRIPTOR);
            this.code = code;
            this.flags = flags;
            // Reads the 1 that sendData writes ahead of the data as its non-null marker.
            marker = in.readInt();
            data = TelemetryData.CREATOR.createFromParcel(in);
            return true;
        }
    }

    @Test
    public void sendOperationDeliversTelemetryToTheConnectedService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClientTelemetryServiceClient client = new ClientTelemetryBuilder().buildClient(context, Looper.getMainLooper(),
                ClientSettings.createDefault(context), TelemetryLoggingOptions.zaa, new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle hint) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });
        ServiceBinder binder = new ServiceBinder();
        ClientTelemetryService service = (ClientTelemetryService) client.createServiceInterface(binder);
        assertSame(binder, service.asBinder());
        // What Play services' connection does once bound: the client is connected to that service.
        for (Method m : BaseGmsClient.class.getDeclaredMethods()) {
            // Finds the non-static BaseGmsClient method taking an int and an IInterface by its
            // signature rather than its name, and invokes every match to mark the client connected
            // to the service.
            if (Arrays.equals(m.getParameterTypes(), new Class<?>[] {int.class, IInterface.class})
                    && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                m.setAccessible(true);
                m.invoke(client, BaseGmsClient.CONNECT_STATE_CONNECTED, service);
            }
        }

        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // Transacting with a local Binder calls onTransact directly, so the binder fields are
        // already filled in when they are checked right after accept.
        new TelemetrySendOperation(new TelemetryData(7, Collections.singletonList(
                new MethodInvocation(1, 0, 0, 10L, 20L, null, null, 0)))).accept(client, done);
        assertTrue(done.getTask().isSuccessful());
        assertEquals(1, binder.code);
        assertEquals(IBinder.FLAG_ONEWAY, binder.flags);
        assertEquals(1, binder.marker);
        // The 7 and the single MethodInvocation given above must come back decoded.
        assertEquals(7, binder.data.zaa());
        assertEquals(1, binder.data.zab().size());

        // Once the binder holds a local interface for DESCRIPTOR, createServiceInterface must
        // return that same object rather than a new wrapper.
        binder.attachInterface(service, DESCRIPTOR);
        assertSame(service, client.createServiceInterface(binder));
        assertNull(client.createServiceInterface(null));
    }
}
