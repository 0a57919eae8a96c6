/*
 * Covers what happens when the server rejects a session. It checks the expired-session alert on
 * launch, and how ErrorDialogCallback routes result codes to alerts, a refresh action or the
 * success path. It also checks the impersonation header sent per account. Tests start the app with
 * AppHost, then either launch an activity or call DataRepository directly after writing a token
 * into preferences and calling init.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        prefs = app.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }


    @Test
    public void expiredSessionAsksToSignInAgain() {
        // push_dialog true keeps the first-launch alert away, so the latest alert is the one the
        // expired token causes; account_id supplies the title and prefills the login field.
        prefs.edit().putString("auth_token", "expired").putString("account_id", "ivanova")
                .putBoolean("push_dialog", true).commit();
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        assertEquals("ivanova", activity.getTitle().toString());
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.session_expired), shadowOf(dialog).getMessage().toString());
        // Confirming the alert and idling the main looper to run its handler drop the token from
        // memory and preferences and remove the tabs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DataRepository.getInstance().authToken_());
        assertFalse(prefs.contains("auth_token"));
        assertEquals(0, activity.getSupportActionBar().getTabCount());

        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        assertEquals("ivanova", ((EditText) login.getDialog().findViewById(R.id.login)).getText().toString());
        AppHost.signIn(login, "ivanova", "sunflower7");
        // Signing in again rebuilds the five tabs and refills purchases and the list, so the
        // expired session leaves nothing broken.
        AppHost.waitFor(() -> DataRepository.getInstance().getPurchases().size() == 26);
        assertEquals(5, activity.getSupportActionBar().getTabCount());
        RecyclerView list = activity.adapter.getItem(0).getView().findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 26);
    }

    @Test
    public void errorDialogCallbackRoutesResultCodes() {
        DataRepository repo = DataRepository.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        // The subclass records each callback in order; the Runnable is the refresh action the
        // callback runs after certain errors.
        ErrorDialogCallback callback = new ErrorDialogCallback(activity, () -> calls.add("refresh")) {
            @Override
            public void onFinished(int code, String message) {
                calls.add("finished " + code);
            }

            @Override
            public void onSuccess(int code, String message) {
                calls.add("success");
            }
        };
        prefs.edit().putString("auth_token", "t").commit();
        // init loads the token written just before, so later asserts can tell whether an error
        // cleared it.
        repo.init(app, (SMApplication) app);
        // 200 calls onFinished, then onSuccess, in that order, and shows no alert.
        callback.onEvent(200, null);
        assertEquals(Arrays.asList("finished 200", "success"), calls);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A 500 shows the server's own message; after confirmation only onFinished runs, and the
        // token survives.
        callback.onEvent(500, "Ошибка сервера");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ошибка сервера", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("finished 200", "success", "finished 500"), calls);
        assertEquals("t", repo.authToken_());

        // 401 shows session_expired, while 426 and 501 both show API_version_deprecated;
        // confirming any of them calls onFinished, then refresh, and clears the token.
        int[] codes = {401, 426, 501};
        int[] messages = {R.string.session_expired, R.string.API_version_deprecated, R.string.API_version_deprecated};
        for (int i = 0; i < codes.length; i++) {
            // The token is stored and loaded again each round, because the previous round cleared
            // it.
            prefs.edit().putString("auth_token", "t").commit();
            repo.init(app, (SMApplication) app);
            calls.clear();
            callback.onEvent(codes[i], "x");
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(messages[i]), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("finished " + codes[i], "refresh"), calls);
            assertNull(repo.authToken_());
            assertFalse(prefs.contains("auth_token"));
        }

        // With no activity the callback shows nothing, so the latest alert is still the one from
        // the loop.
        new ErrorDialogCallback(null, null).onEvent(401, "x");
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlyImpersonatedSessionsSendTheImpersonationHeader() {
        DataRepository repo = DataRepository.getInstance();
        repo.init(app, (SMApplication) app);
        assertEquals(200, AppHost.await(l -> repo.login("petrov", "kedr2024", l)));
        assertEquals(200, AppHost.await(repo::loadFinances));
        // The two balances differ, so each finances load used the session of the account just
        // signed in; only the second account's requests carry the header, with the value true.
        assertEquals(120.5f, repo.getAccountBalance(), 0.001f);
        assertEquals("true", AppHost.server.impersonationHeaderOf("petrov"));

        assertEquals(200, AppHost.await(l -> repo.login("ivanova", "sunflower7", l)));
        assertEquals(200, AppHost.await(repo::loadFinances));
        assertEquals(1850f, repo.getAccountBalance(), 0.001f);
        assertNull(AppHost.server.impersonationHeaderOf("ivanova"));
    }
}
