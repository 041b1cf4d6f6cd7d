package jp.co.telvezo.aicfm;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.co.telvezo.aicfm.activity.SplashActivity;
import jp.co.telvezo.aicfm.activity.TermsOfUseAgreeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void launchWithoutTokenAndUnpaidOpensTheTerms() {
        AppDriver app = new AppDriver(Collections.singleton("android.permission.READ_PHONE_STATE"));
        Activity splash = app.launch(launcher());
        assertTrue(splash instanceof SplashActivity);
        assertTrue(app.runUntil(() -> app.current() instanceof TermsOfUseAgreeActivity, 5000));
        assertEquals(false, app.current().getIntent().getBooleanExtra("INTENT_KEY_UPDATE_FLAG", true));
    }

    @Test
    public void deniedPhoneStateShowsTheSettingsDialog() {
        AppDriver app = new AppDriver(Collections.emptySet());
        app.launch(launcher());
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 3000));
        String message = RuntimeEnvironment.getApplication().getString(R.string.splash_permission);
        assertTrue(AppDriver.dialogTexts().contains(message));
        assertNotNull(app.current());
    }
}
