/*
 * Tests of the update check made at launch. The system property playcore.storeVersionCode sets the
 * version the store offers, the server's forcedUpdateVersionCode marks installed versions at or
 * below it as needing to update, and noStoreVersion() clears the property after each test. The
 * forced case must close the app and open the store page; the optional case may be declined and
 * goes on to the terms screen.
 */
package jp.co.telvezo.aicfm;

import org.junit.After;
import org.junit.Test;

import jp.co.telvezo.aicfm.activity.TermsOfUseAgreeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateCheckTest extends AppTest {
    @After
    public void noStoreVersion() {
        // Clears the property so no other test sees a store version.
        System.clearProperty("playcore.storeVersionCode");
    }

    @Test
    public void installedAtOrBelowTheServersVersionMustUpdate() {
        System.setProperty("playcore.storeVersionCode", "2");
        // With the forced limit at 1, the installed version is at or below it, so only the
        // forced-update dialog is offered.
        server.settings().forcedUpdateVersionCode = 1;
        AppDriver app = launch("android.permission.READ_PHONE_STATE");
        awaitDialog(app, string(R.string.update_forced));
        press(string(R.string.btn_common_forward));
        // After the dialog, the app finishes, leaving no current activity, and the last external
        // intent opens the store page.
        assertTrue(app.runUntil(() -> app.current() == null, 2000));
        assertEquals("market://details?id=jp.co.telvezo.aicamera.mobile", lastExternal(app).getDataString());
    }

    @Test
    public void newerInstalledVersionMayDeclineAndGoOn() {
        System.setProperty("playcore.storeVersionCode", "2");
        // Limit 0 forces nothing, but the store's version 2 is newer, so the update is offered and
        // may be declined.
        server.settings().forcedUpdateVersionCode = 0;
        AppDriver app = launch("android.permission.READ_PHONE_STATE");
        awaitDialog(app, string(R.string.update_any));
        press(string(R.string.btn_common_no));
        awaitScreen(app, TermsOfUseAgreeActivity.class);
    }
}
