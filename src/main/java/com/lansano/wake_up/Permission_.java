/*
 * Opens the system's app-details settings page for this package, where the user grants what the
 * alarm needs.
 */
package com.lansano.wake_up;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page of the system settings, where the user allows what the alarm needs.
 */
public class Permission_ {

    /**
     * newTask is needed when starting from a context that is not an activity.
     */
    public static void start(Context context, boolean newTask) {
        // The package: URI makes settings show this app's own page rather than a list of apps.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
