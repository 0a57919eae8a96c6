package com.talritor.sm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.api.ValueListener;
import apistub.ShopApiServer;

import com.google.android.gms.common.wrappers.Wrappers;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part of a run, for the tests and the launcher: the API stand-in on this machine, the
 * app's API setting pointed at it, what Android starts before the app (Firebase's init provider),
 * and waiting on the main looper for answers.
 */
final class AppHost {
    static ShopApiServer server;
    /** The stand-in's port, where a stopped stand-in can start again with its state. */
    static int port;

    private AppHost() {
    }

    /** Starts a fresh stand-in and a fresh app state; returns the application. */
    static Application start() throws Exception {
        stop();
        server = new ShopApiServer(Paths.get("stubs/server/shop-data.json"));
        port = server.start(0);
        return start("http://127.0.0.1:" + port + "/");
    }

    /** Starts as above, with ivanova signed in through DataRepository. */
    static Application startSignedIn() throws Exception {
        Application app = start();
        DataRepository.getInstance().init(app, (SMApplication) app);
        if (await(l -> DataRepository.getInstance().login("ivanova", "sunflower7", l)) != 200) {
            throw new AssertionError("sign-in failed");
        }
        return app;
    }

    static Application start(String apiUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE).edit()
                .putString("api_url", apiUrl).commit();
        // On a device Retrofit sees the Dalvik VM and answers on the main thread; this JVM is
        // shown as one while Retrofit picks its platform.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppHost.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        resetStatics();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.talritor.sm.firebaseinitprovider");
        return app;
    }

    static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** A process starts with a new DataRepository and a new Play services package wrapper. */
    private static void resetStatics() throws Exception {
        Constructor<DataRepository> constructor = DataRepository.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DataRepository fresh = constructor.newInstance();
        for (Field field : DataRepository.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(DataRepository.getInstance(), field.get(fresh));
        }
        Field wrappers = Wrappers.class.getDeclaredField("zza");
        wrappers.setAccessible(true);
        wrappers.set(null, new Wrappers());
    }

    /** Fills the login dialog and presses its sign-in button, as a user would. */
    static void signIn(LoginFragment login, String user, String password) {
        ((EditText) login.getDialog().findViewById(R.id.login)).setText(user);
        ((EditText) login.getDialog().findViewById(R.id.password)).setText(password);
        login.getDialog().findViewById(R.id.sign_in_button).performClick();
    }

    /** Destroys the fragment's view and builds a new one, the fragment staying attached. */
    static void rebuildView(Fragment fragment) {
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    static boolean spinnerShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Makes a request with a listener and waits for the result code it reports. */
    static int await(Consumer<ValueListener> request) {
        int[] code = {0};
        request.accept((c, message) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        return code[0];
    }

    /** Runs the main looper until the condition holds, as answers arrive from the stand-in. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
