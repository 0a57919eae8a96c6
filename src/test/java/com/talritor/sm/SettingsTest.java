/*
 * Runs the settings tab of SMMainActivity and the two settings screens it opens, and checks
 * through DataRepository reloads that each change reached the server. Saves do not finish on the
 * test thread, so untilServer polls a load until the repository holds the expected value. The tab
 * tests cover vibration, the ringtone picker, logout, a sign-in as a second account right after
 * it, and a logout result arriving while the activity is recreated. The screen tests click
 * preferences by list position and read summaries and toasts, and the last test feeds the
 * repository a subscription list and reads back what was saved.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.talritor.sm.models.SubscriptionResponse;

import app.api.TimePreference;
import app.api.ValueListener;
import app.api.WrapTextCheckBoxPreference;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and its two screens, and the subscription ids rule, as ivanova. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final DataRepository repo = DataRepository.getInstance();

    @Before
    public void setUp() throws Exception {
        AppHost.startSignedIn();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Reloads from the stand-in until what the repository then holds passes the check. */
    private static void untilServer(Consumer<ValueListener> load, BooleanSupplier check) {
        // Each poll runs load again; a result of 0 counts as no answer yet, so the check only
        // counts after a load has completed.
        AppHost.waitFor(() -> AppHost.await(load) != 0 && check.getAsBoolean());
    }

    @Test
    public void settingsTabSavesVibrationAndSoundShowsVersionAndLogsOut() {
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class).setup().get();
        // Page 4 is the settings tab; its fragment view exists only after the pager creates it,
        // hence the wait.
        activity.pager.setCurrentItem(4);
        AppHost.waitFor(() -> activity.adapter.getItem(4).getView() != null);
        ViewGroup root = (ViewGroup) activity.adapter.getItem(4).getView();
        assertEquals("Версия приложения: 1.0", ((TextView) root.findViewById(R.id.versionText)).getText().toString());

        CheckBox vibration = root.findViewById(R.id.vibrationCheckBox);
        // The checkbox becomes enabled once the vibration setting has loaded, and it starts
        // checked, so the click below saves vibration off.
        AppHost.waitFor(vibration::isEnabled);
        assertTrue(vibration.isChecked());
        vibration.performClick();
        untilServer(repo::loadVibrationStatus, () -> !repo.getVibration());

        ShadowActivity shadow = shadowOf(activity);
        root.findViewById(R.id.settings_sounds).performClick();
        AppHost.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Masking keeps the low 16 bits, because a request started from a fragment carries the
        // fragment's index in the upper bits; the code the tab asked for is 3.
        assertEquals(3, picker.requestCode & 0xffff);
        // The picker opens with the system notification sound as the current choice.
        assertEquals(Uri.parse("content://settings/system/notification_sound"),
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        // Feeding back the picker's result saves the chosen URI as the push sound.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        untilServer(repo::loadPushSound, () -> chosen.equals(repo.getPushSoundUri()));

        root.findViewById(R.id.settings_logout).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        assertNull(repo.authToken_());
        // Logout clears the token, shows the login fragment and removes every tab.
        assertEquals(0, activity.getSupportActionBar().getTabCount());

        // another member signing in at once gets their own lists, not the emptied ones
        AppHost.signIn((LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login"), "petrov", "kedr2024");
        AppHost.waitFor(() -> activity.getSupportActionBar().getTabCount() == 5);
        RecyclerView list = activity.adapter.getItem(0).getView().findViewById(R.id.recycler_view);
        // Five rows is the second account's own purchase count, not the lists emptied by logout.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void logoutAskedByASettingsScreenEndsAfterTheTabWentAway() {
        ActivityController<SMMainActivity> controller = Robolectric.buildActivity(SMMainActivity.class).setup();
        controller.get().pager.setCurrentItem(4);
        AppHost.waitFor(() -> controller.get().adapter.getItem(4).getView() != null);
        controller.get().adapter.getItem(4).getView().findViewById(R.id.settings_subscriptions).performClick();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        // While this thread holds the server object's monitor, any code synchronized on it waits,
        // so the logout result is delivered and the activity recreated before that code can
        // proceed; the test then only waits for the token to go.
        synchronized (AppHost.server) {
            shadow.receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("logout", true));
            controller.recreate();
        }
        AppHost.waitFor(() -> repo.authToken_() == null);
    }

    @Test
    public void subscriptionScreenBuildsCheckboxesAndSavesAToggle() {
        SMSettingsSubscriptionActivity activity = Robolectric.buildActivity(SMSettingsSubscriptionActivity.class).setup().get();
        AppHost.waitFor(() -> activity.getPreferenceScreen() != null);
        PreferenceScreen screen = activity.getPreferenceScreen();
        PreferenceGroup group = (PreferenceGroup) screen.getPreference(0);
        // Six checkboxes: the fourth is titled Косметика, carries value 7 and starts unchecked,
        // while the second starts checked.
        assertEquals(6, group.getPreferenceCount());
        WrapTextCheckBoxPreference cosmetics = (WrapTextCheckBoxPreference) group.getPreference(3);
        assertEquals("Косметика", cosmetics.getTitle().toString());
        assertEquals(7, cosmetics.getValue());
        assertFalse(cosmetics.isChecked());
        assertTrue(((WrapTextCheckBoxPreference) group.getPreference(1)).isChecked());

        // List position 4 is the fourth checkbox, because position 0 of the list is the group
        // heading; the click toggles it and saves at once.
        screen.onItemClick(activity.getListView(), null, 4, 0);
        assertTrue(cosmetics.isChecked());
        AppHost.waitFor(() -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
        // The server then reports statuses 1, 1, 0, 1, 1, 0, with the fourth now 1.
        untilServer(repo::loadSubscriptions, () -> statuses().equals(Arrays.asList(1, 1, 0, 1, 1, 0)));
    }

    @Test
    public void intervalScreenShowsAndSavesStartAndEnd() {
        SMSettingsIntervalActivity activity = Robolectric.buildActivity(SMSettingsIntervalActivity.class).setup().get();
        AppHost.waitFor(() -> activity.getPreferenceScreen() != null);
        PreferenceScreen screen = activity.getPreferenceScreen();
        PreferenceGroup group = (PreferenceGroup) screen.getPreference(0);
        assertEquals(2, group.getPreferenceCount());
        assertEquals("09:00", group.getPreference(0).getSummary().toString());
        assertEquals("22:00", group.getPreference(1).getSummary().toString());

        for (int i = 0; i < 2; i++) {
            // Positions 1 and 2 open the start and end pickers; hours 7 + 16 * i give 7 and 23.
            screen.onItemClick(activity.getListView(), null, i + 1, 0);
            AlertDialog dialog = (AlertDialog) ((TimePreference) group.getPreference(i)).getDialog();
            TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            picker.setHour(7 + 16 * i);
            picker.setMinute(30);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
            // Resetting the toast log lets the next round wait for its own toast.
            ShadowToast.reset();
        }
        assertEquals("07:30", group.getPreference(0).getSummary().toString());
        assertEquals("23:30", group.getPreference(1).getSummary().toString());
        // The server keeps times as seconds since midnight: 7:30 is 7*3600 + 30*60 = 27000, and
        // 23:30 is 23*3600 + 1800 = 84600.
        untilServer(repo::loadSendingInterval,
                () -> repo.getSendingInterval().start == 27000 && repo.getSendingInterval().end == 84600);
    }

    private List<Integer> statuses() {
        return repo.getSubscriptions().stream().map(s -> s.status).collect(java.util.stream.Collectors.toList());
    }

    private static SubscriptionResponse sub(int id, int status) {
        SubscriptionResponse s = new SubscriptionResponse();
        s.id = id;
        s.status = status;
        return s;
    }

    @Test
    public void savesTheSubscribedIdsJoinedOrNone() {
        // Statuses 0, 1, 2 and 1 for ids 1, 3, 5 and 7: only status 1 is saved as subscribed, so
        // the server reports the second and fourth of its six subscriptions as 1.
        repo.setSubscriptions(Arrays.asList(sub(1, 0), sub(3, 1), sub(5, 2), sub(7, 1)));
        repo.saveSubscriptions((c, m) -> { });
        untilServer(repo::loadSubscriptions, () -> statuses().equals(Arrays.asList(0, 1, 0, 1, 0, 0)));

        // With no status-1 entry, the saved set is empty and all six statuses read 0.
        repo.setSubscriptions(Arrays.asList(sub(1, 0), sub(9, 0)));
        repo.saveSubscriptions((c, m) -> { });
        untilServer(repo::loadSubscriptions, () -> statuses().equals(Arrays.asList(0, 0, 0, 0, 0, 0)));
    }
}
