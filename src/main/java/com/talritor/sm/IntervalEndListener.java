/*
 * When the end-time preference changes, writes the new value into the activity's settings, hands
 * them to the repository and starts a save; IntervalEndSaveCallback reports success and gets no
 * RefreshListener.
 */
package com.talritor.sm;

import android.content.Context;
import android.preference.Preference;

class IntervalEndListener implements Preference.OnPreferenceChangeListener {
    final Context context;
    final SMSettingsIntervalActivity activity;

    IntervalEndListener(SMSettingsIntervalActivity smSettingsIntervalActivity, Context context) {
        this.activity = smSettingsIntervalActivity;
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.settings.end = (int)newValue;
        DataRepository.getInstance().setSendingInterval(activity.settings);
        DataRepository.getInstance().saveSendingInterval(new IntervalEndSaveCallback(this, context, null));
        // Returning true lets the preference keep the new value.
        return true;
    }
}
