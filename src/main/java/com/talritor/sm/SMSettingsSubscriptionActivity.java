/*
 * Lets the user switch subscriptions on and off, one checkbox per subscription from the
 * repository. onCreate either resumes a SubscriptionState retained across a configuration change
 * or makes a new one. While a load is out it only reattaches the listener and a fresh spinner;
 * when nothing is loaded it starts loadSubscriptions with a ProgressTaskCallback. That callback
 * builds the checkboxes through its current listener on success, and on finish marks the state
 * loaded and dismisses the current spinner. Each checkbox change goes through
 * SubscriptionChangeListener.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import app.api.RefreshListener;
import app.api.TaskCompleteListener;
import app.api.WrapTextCheckBoxPreference;

import com.talritor.sm.models.SubscriptionResponse;

import java.util.List;

@SuppressWarnings("deprecation")
public class SMSettingsSubscriptionActivity extends PreferenceActivity implements TaskCompleteListener {

    private ProgressDialog progressDialog;
    private SubscriptionState state;
    /**
     * Shared with SubscriptionChangeListener, which updates entries in place before saving.
     */
    List<SubscriptionResponse> subscriptions;

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("Загрузка");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onTaskFinished() {
        // Called from the task's onFinished with no status check, so after any finished load a
        // recreated screen builds from the repository instead of loading again.
        state.inProgress = false;
        state.loaded = true;
    }

    @Override
    public void buildPreferences() {
        int i;
        subscriptions = DataRepository.getInstance().getSubscriptions();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        PreferenceGroup group = new PreferenceCategory(this);
        screen.addPreference(group);
        // One checkbox per subscription, checked when status is 1 and carrying the id as its
        // value; for statuses 1 and 0 the first is checked and the second is not.
        for (i = 0; i < subscriptions.size(); i++) {
            SubscriptionResponse subscription = subscriptions.get(i);
            WrapTextCheckBoxPreference category = new WrapTextCheckBoxPreference(this);
            category.setTitle(subscription.name);
            category.setChecked(subscription.status == 1);
            category.setValue(subscription.id);
            category.setOnPreferenceChangeListener(new SubscriptionChangeListener(this, this));
            group.addPreference(category);
        }
        setPreferenceScreen(screen);
        DataRepository.getInstance().logScreenView("Настройка подписки");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuse the load state and running task kept across a configuration change
        Object data = getLastNonConfigurationInstance();
        if (data instanceof SubscriptionState) {
            state = (SubscriptionState)data;
            // Points the retained task at this instance, so its callbacks reach the live activity.
            state.task.setListener(this);
        } else {
            state = new SubscriptionState();
            state.inProgress = false;
            state.loaded = false;
        }
        // A load is still out: only a new spinner is shown and handed to the task, since the
        // previous one was dismissed in onStop.
        if (state.inProgress) {
            showProgressDialog();
            state.task.setProgressDialog(progressDialog);
        } else if (!state.loaded) {
            // Marked in progress before the request starts, so a recreation during the load
            // resumes it instead of starting a second one.
            state.inProgress = true;
            showProgressDialog();
            state.task = new ProgressTaskCallback(this, new RefreshListener() {
                @Override
                public void onRefresh() {
                    // Ends this screen with RESULT_OK and a "logout" extra for the caller to act
                    // on. The task's listener is the live instance, also after a rotation.
                    Intent intent = new Intent();
                    intent.putExtra("logout", true);
                    Activity current = (Activity) state.task.taskListener;
                    current.setResult(RESULT_OK, intent);
                    current.finish();
                }
            }) {
                @Override
                public void onSuccess(int statusCode, String content) {
                    // taskListener is whichever activity set itself last, so after a rotation the
                    // new instance builds its own screen.
                    taskListener.buildPreferences();
                }

                @Override
                public void onFinished(int statusCode, String content) {
                    if (taskListener != null) {
                        taskListener.onTaskFinished();
                    }
                    Dialog progressDialog = getProgressDialog();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            };
            state.task.setProgressDialog(progressDialog);
            state.task.setListener(this);
            DataRepository.getInstance().loadSubscriptions(state.task);
        }
        // Also covers a retained state whose load finished before this instance was created.
        if (state.loaded) {
            buildPreferences();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed on stop so the dialog does not stay on a window being torn down; a recreated
        // instance shows its own.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    /**
     * Load task and flags carried across recreation: inProgress while the request is out, loaded
     * once it has finished.
     */
    private class SubscriptionState {
        ProgressTaskCallback task;
        boolean inProgress, loaded;
    }
}
