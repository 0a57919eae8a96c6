/*
 * Application class handing out the Firebase Analytics instance for this context.
 */
package com.talritor.sm;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SMApplication extends Application {
    synchronized FirebaseAnalytics firebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }
}
