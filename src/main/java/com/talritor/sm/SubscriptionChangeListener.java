/*
 * Applies one subscription checkbox change. It finds the subscriptions in the activity's shared
 * list whose id matches the checkbox value and sets their status to 1 when checked or 0 when not.
 * It then stores the list in the repository and starts a save, which SubscriptionSaveCallback
 * reports.
 */
package com.talritor.sm;

import android.content.Context;
import android.preference.Preference;

import app.api.WrapTextCheckBoxPreference;

import com.talritor.sm.models.SubscriptionResponse;

class SubscriptionChangeListener implements Preference.OnPreferenceChangeListener {

    final SMSettingsSubscriptionActivity activity;
    final Context context;

    SubscriptionChangeListener(SMSettingsSubscriptionActivity smSettingsSubscriptionActivity, Context context) {
        this.activity = smSettingsSubscriptionActivity;
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int i;
        Integer id = (Integer)((WrapTextCheckBoxPreference)preference).getValue();
        // The loop does not stop at the first match, so every entry with this id is updated.
        for (i = 0; i < activity.subscriptions.size(); i++) {
            SubscriptionResponse subscription = activity.subscriptions.get(i);
            if (subscription.id == id) {
                subscription.status = (boolean)newValue ? 1 : 0;
            }
        }
        DataRepository.getInstance().setSubscriptions(activity.subscriptions);
        DataRepository.getInstance().saveSubscriptions(new SubscriptionSaveCallback(this, context, null));
        // Returning true lets the checkbox keep its new state.
        return true;
    }
}
