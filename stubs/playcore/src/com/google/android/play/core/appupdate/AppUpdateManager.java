/*
 * Stand-in for the Play Core library's AppUpdateManager: a plain Play Store stand-in, since the
 * store isn't there. The "store" version code is the system property playcore.storeVersionCode
 * (unset by default). An update is available only when it is set and higher than the installed
 * versionCode; a value that is not a number, or a package that can't be looked up, fails the task.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {
    /** The system property that plays the store's version code. */
    private static final String STORE_VERSION_CODE_PROPERTY = "playcore.storeVersionCode";

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            long installed = installedVersionCode();
            String store = System.getProperty(STORE_VERSION_CODE_PROPERTY);
            int availability = AppUpdateInfo.UPDATE_NOT_AVAILABLE;
            if (store != null && !store.trim().isEmpty()
                    && Long.parseLong(store.trim()) > installed) {
                availability = AppUpdateInfo.UPDATE_AVAILABLE;
            }
            return new DoneTask<>(new AppUpdateInfo(availability), null);
        } catch (Exception e) {
            return new DoneTask<>(null, e);
        }
    }

    @SuppressWarnings("deprecation")
    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.versionCode;
    }

    /** A task that is complete from the start; listeners are still called later on the main looper. */
    private static final class DoneTask<T> extends Task<T> {
        private final T result;
        private final Exception failure;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        DoneTask(T result, Exception failure) {
            this.result = result;
            this.failure = failure;
        }

        @Override
        public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
            mainHandler.post(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public T getResult() {
            if (failure != null) {
                throw new RuntimeException("App update lookup failed: " + failure, failure);
            }
            return result;
        }

        @Override
        public boolean isSuccessful() {
            return failure == null;
        }
    }
}
