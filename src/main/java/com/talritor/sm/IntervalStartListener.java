/*
 * When the start-time preference changes, writes the new value into the activity's settings, hands
 * them to the repository and starts a save; IntervalStartSaveCallback reports success and gets no
 * RefreshListener.
 */
package com.talritor.sm;

import android.content.Context;
import android.preference.Preference;

class IntervalStartListener implements Preference.OnPreferenceChangeListener {

    final SMSettingsIntervalActivity activity;
    final Context context;

    IntervalStartListener(SMSettingsIntervalActivity smSettingsIntervalActivity, Context context) {
        this.activity = smSettingsIntervalActivity;
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.settings.start = (int) newValue;
        DataRepository.getInstance().setSendingInterval(activity.settings);
        DataRepository.getInstance().saveSendingInterval(new IntervalStartSaveCallback(this, context, null));
        // Returning true lets the preference keep the new value.
        return true;
    }
}
