/*
 * Tests of the terms screen opened with INTENT_KEY_UPDATE_FLAG set. updatedTerms() launches
 * TermsOfUseAgreeActivity with that flag and ticks the agree checkbox, leaving the caller to press
 * agree. One test raises the server's terms version and checks the version recorded on agreement.
 * The other runs three session errors, each injected for one request, and checks the dialog, the
 * cleared token and the way back to SplashActivity.
 */
package jp.co.telvezo.aicfm;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.aicfm.activity.SplashActivity;
import jp.co.telvezo.aicfm.activity.TermsOfUseAgreeActivity;
import jp.co.telvezo.aicfm.activity.TopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TermsTest extends AppTest {
    private AppDriver updatedTerms() {
        AppDriver app = new AppDriver(java.util.Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), TermsOfUseAgreeActivity.class)
                .putExtra("INTENT_KEY_UPDATE_FLAG", true));
        ((CheckBox) app.current().findViewById(R.id.agree_checkbox)).setChecked(true);
        return app;
    }

    @Test
    public void agreeingToUpdatedTermsTellsTheServerAndOpensTop() {
        String token = storeToken();
        // With the current terms at version 2, agreeing must record 2 on the account.
        server.settings().termsVersion = 2;
        AppDriver app = updatedTerms();
        // The site icon fails to load: the terms stay shown and can still be agreed to.
        WebView page = app.current().findViewById(R.id.web_view);
        // Calls the WebView client's error callback for a sub-resource request under api_base with
        // a null error, as a failed icon load would.
        shadowOf(page).getWebViewClient().onReceivedError(page, subResource(string(R.string.api_base) + "/favicon.ico"), null);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(app.current().findViewById(R.id.agree_checkbox).isEnabled());
        app.current().findViewById(R.id.btn_agree).performClick();
        awaitScreen(app, TopActivity.class);
        assertEquals(2, server.account(token).agreedTermsVersion());
    }

    @Test
    public void sessionErrorsShowTheirDialogAndGoBackToTheLaunch() {
        // Each pair holds the error code the server answers with and the message the screen must
        // show for it.
        int[][] cases = {{1001, R.string.common_err_accesstoken_unavailable},
                {1002, R.string.common_err_device_release}, {1003, R.string.common_err_receipt_expired}};
        for (int[] c : cases) {
            // A fresh token each time round, since the previous case cleared the stored one.
            storeToken();
            server.failNext(1, 403, c[0]);
            AppDriver app = updatedTerms();
            app.current().findViewById(R.id.btn_agree).performClick();
            awaitDialog(app, string(c[1]));
            // The token is already cleared while the dialog is still up, before the forward button
            // is pressed.
            assertEquals("", token());
            press(string(R.string.btn_common_forward));
            awaitScreen(app, SplashActivity.class);
        }
    }
}
