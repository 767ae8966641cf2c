/*
 * Sends Firebase Analytics events tagged with the stored cuid and an action, and lazily creates
 * the application's FirebaseAnalytics instance; a null instance makes logging do nothing.
 */
package com.fenremex.security.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Log Firebase analytics events.
 */
public class AnalyticsApplication extends Application {

    /**
     * Null until the first getFirebaseAnalytics call.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public static void logEvent(Context context, FirebaseAnalytics firebaseAnalytics, String eventId, String action) {
        logEvent(context, firebaseAnalytics, eventId, action, new Bundle());
    }

    public static void logEvent(Context context, FirebaseAnalytics firebaseAnalytics, String eventId, String action,
                                Bundle params) {
        if (!"ZMS".equalsIgnoreCase("ZMS")) {
            return;
        }

        if (firebaseAnalytics == null) {
            return;
        }

        if (params == null) {
            params = new Bundle();
        }

        // Writes into the caller's Bundle, overwriting any cuid or action keys; a missing cuid
        // becomes an empty string.
        params.putString("cuid", SettingsStore.getInstance(context).getString("cuid", ""));
        params.putString("action", action);
        firebaseAnalytics.logEvent(eventId, params);
    }

    /**
     * Synchronized so concurrent first calls store a single instance.
     */
    synchronized public FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }


}
