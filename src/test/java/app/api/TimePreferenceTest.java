package app.api;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sending-interval picker: it snaps minutes to ten, and times are seconds since midnight. */
@RunWith(RobolectricTestRunner.class)
public class TimePreferenceTest {
    public static class Host extends PreferenceActivity {
    }

    @Test
    public void snapsMinutesToTenAndStoresSeconds() {
        TimePreference preference = new TimePreference(RuntimeEnvironment.getApplication());
        preference.onSetInitialValue(false, 27059);
        assertEquals("07:30", preference.getSummary().toString());

        TimePicker picker = (TimePicker) preference.onCreateDialogView();
        // {hour, minute, snapped hour, snapped minute}: 56 to 59 go on to the next hour
        int[][] snaps = {{8, 44, 8, 40}, {8, 46, 8, 50}, {8, 57, 9, 0}, {23, 58, 0, 0}, {8, 3, 8, 0}, {8, 20, 8, 20}};
        for (int[] snap : snaps) {
            picker.setMinute(30); // the picker starts at the current time, and an unchanged minute fires nothing
            picker.setHour(snap[0]);
            picker.setMinute(snap[1]);
            String time = snap[0] + ":" + snap[1];
            assertEquals(time, snap[2], picker.getHour());
            assertEquals(time, snap[3], picker.getMinute());
        }

        int[] saved = {-1};
        preference.setOnPreferenceChangeListener((p, value) -> {
            saved[0] = (Integer) value;
            return true;
        });
        picker.setHour(21);
        picker.setMinute(46);
        preference.onDialogClosed(true);
        assertEquals(21 * 3600 + 50 * 60, saved[0]);
        assertEquals("21:50", preference.getSummary().toString());
        picker.setHour(5);
        preference.onDialogClosed(false);
        assertEquals(21 * 3600 + 50 * 60, saved[0]);
        assertEquals("21:50", preference.getSummary().toString());

        // shown again with a key, the persisted time is restored
        PreferenceActivity activity = Robolectric.buildActivity(Host.class).create().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("start", 27000).commit();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        TimePreference restored = new TimePreference(activity);
        restored.setKey("start");
        screen.addPreference(restored);
        assertEquals("07:30", restored.getSummary().toString());
    }
}
