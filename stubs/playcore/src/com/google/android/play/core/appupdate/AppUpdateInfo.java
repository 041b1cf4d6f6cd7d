/*
 * Stand-in for the Play Core library's AppUpdateInfo: a plain Play Store stand-in, since the store
 * isn't there. Only updateAvailability(), which the app reads (2 = update available, 1 = none).
 */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    static final int UPDATE_NOT_AVAILABLE = 1;
    static final int UPDATE_AVAILABLE = 2;

    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}
