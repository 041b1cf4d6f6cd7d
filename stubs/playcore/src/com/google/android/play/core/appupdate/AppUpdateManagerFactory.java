/*
 * Stand-in for the Play Core library's AppUpdateManagerFactory: a plain Play Store stand-in, since
 * the store isn't there. See AppUpdateManager for how "update available" is decided.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }
}
