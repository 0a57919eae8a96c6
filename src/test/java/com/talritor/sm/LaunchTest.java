/*
 * Drives SMMainActivity through launch and sign-in under Robolectric, then checks what
 * SharedPreferences and DataRepository hold afterwards. setUp starts the app with AppHost and
 * tearDown stops it. A second AppHost.start call inside a test, given the stored api_url, acts as
 * a new process that keeps the same preference file. The tests cover the token kept across
 * launches, the login dialog appearing once, the dialog's validation and wipe command, and the
 * first-launch alert remembered through the push_dialog flag.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talritor.sm.models.SMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Application app = AppHost.start();
        // The same preference file the app writes; the tests read keys such as auth_token and
        // push_dialog from it directly.
        prefs = app.getSharedPreferences("com.talritor.sm", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * The fragment may be added after setup returns, so this waits for the login tag before
     * fetching it; the cast assumes that tag only holds a LoginFragment.
     */
    private static LoginFragment loginOf(SMMainActivity activity) {
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
    }

    /**
     * Counts only AlertDialog instances among the dialogs shown so far, so other dialog types do
     * not change the count.
     */
    private static long alertDialogsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    @Test
    public void signsInThroughTheLoginDialogAndALaterLaunchGoesStraightToTheTabs() throws Exception {
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        AppHost.signIn(loginOf(activity), "ivanova", "sunflower7");
        // The pager field stays null until the tabs exist, so waiting on it waits for the sign-in
        // to finish.
        AppHost.waitFor(() -> activity.pager != null);
        String token = DataRepository.getInstance().authToken_();
        assertNotNull(token);
        // The token must be stored in preferences, not only held in memory, for the later launch
        // to skip the dialog.
        assertEquals(token, prefs.getString("auth_token", null));
        assertEquals("ivanova", activity.getTitle().toString());
        assertEquals(5, activity.getSupportActionBar().getTabCount());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));

        // A new process: the stored token is used, no login dialog, and the server accepts it.
        AppHost.start(prefs.getString("api_url", null));
        SMMainActivity second = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals("ivanova", second.getTitle().toString());
        assertEquals(5, second.getSupportActionBar().getTabCount());
        // 26 purchases arriving proves that a request sent with the stored token was accepted.
        AppHost.waitFor(() -> DataRepository.getInstance().getPurchases().size() == 26);
        assertEquals(token, DataRepository.getInstance().authToken_());
    }

    @Test
    public void withoutATokenARecreatedOrRelaunchedActivityAsksToSignInOnce() {
        ActivityController<SMMainActivity> controller = Robolectric.buildActivity(SMMainActivity.class).setup();
        loginOf(controller.get());
        // Recreating while the dialog is up must restore it, not add a second one.
        controller.recreate();
        SMMainActivity activity = controller.get();
        assertEquals(0, activity.getSupportActionBar().getTabCount());
        // Exactly one fragment after recreation: the login dialog, with no duplicate and no tab
        // content.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        AppHost.signIn(loginOf(activity), "ivanova", "sunflower7");
        AppHost.waitFor(() -> activity.pager != null);
        assertEquals(5, activity.getSupportActionBar().getTabCount());

        // signed out, a new launch in the same process asks again
        DataRepository.getInstance().clearSession();
        SMMainActivity relaunched = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        loginOf(relaunched);
        assertEquals(0, relaunched.getSupportActionBar().getTabCount());
    }

    @Test
    public void loginDialogRequiresPasswordReportsWrongOneAndClearWipesStoredData() {
        // push_dialog set to true keeps the first-launch alert away, so the alert counts below see
        // only the wrong-password alert; account_id prefills the user field.
        prefs.edit().putString("account_id", "ivanova").putString("last_code", "123456")
                .putBoolean("push_dialog", true).commit();
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        LoginFragment login = loginOf(activity);
        EditText user = login.getDialog().findViewById(R.id.login);
        EditText password = login.getDialog().findViewById(R.id.password);
        View signIn = login.getDialog().findViewById(R.id.sign_in_button);
        assertEquals("ivanova", user.getText().toString());
        // the dialog is wide enough for whole hints and a one-line button
        float hint = password.getPaint().measureText(password.getHint().toString());
        // The inner width, after padding on both sides is removed, must fit the measured hint
        // text.
        assertTrue(password.getWidth() - password.getTotalPaddingLeft() - password.getTotalPaddingRight() >= hint);
        assertEquals(1, ((TextView) signIn).getLineCount());

        // With an empty password the field error appears and the status view stays hidden, so no
        // request was sent.
        signIn.performClick();
        assertEquals(activity.getString(R.string.error_field_required), password.getError().toString());
        assertEquals(View.GONE, login.getDialog().findViewById(R.id.login_status).getVisibility());

        password.setText("wrong");
        signIn.performClick();
        AppHost.waitFor(() -> alertDialogsShown() > 0);
        assertEquals(activity.getString(R.string.error_incorrect_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(DataRepository.getInstance().authToken_());

        DataRepository.getInstance().getMessages().add(new SMMessage());
        // A user name of " clear", leading space included, wipes stored preferences, the account
        // id, the code and the messages, and it empties the field; the alert count staying at 1
        // shows it raises no new alert.
        user.setText(" clear");
        signIn.performClick();
        assertTrue(prefs.getAll().isEmpty());
        assertNull(DataRepository.getInstance().getAccountId());
        assertNull(DataRepository.getInstance().getCode());
        assertTrue(DataRepository.getInstance().getMessages().isEmpty());
        assertEquals("", user.getText().toString());
        assertEquals(1, alertDialogsShown());
    }

    @Test
    public void playServicesDialogShowsOnceAndIsRememberedWhenDismissed() throws Exception {
        ActivityController<SMMainActivity> controller = Robolectric.buildActivity(SMMainActivity.class).setup();
        assertEquals(1, alertDialogsShown());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling the main looper runs the dismiss handling, which stores push_dialog as true.
        assertTrue(prefs.getBoolean("push_dialog", false));

        // Signed in, a resume checks again; a new process reads the remembered answer.
        DataRepository.getInstance().login("ivanova", "sunflower7", (code, msg) -> { });
        AppHost.waitFor(() -> DataRepository.getInstance().authToken_() != null);
        controller.pause().resume();
        AppHost.start(prefs.getString("api_url", null));
        Robolectric.buildActivity(SMMainActivity.class).setup();
        // Still one alert, and the same instance as the latest: neither the resume nor the new
        // process showed another.
        assertEquals(1, alertDialogsShown());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
