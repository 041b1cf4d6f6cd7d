/*
 * Drives the settings, code-entry, PIN and top screens through an AppDriver, with the test server
 * inherited from AppTest standing in for the API, and checks both what the screens show and what
 * the server records. Each test first stores a token and then opens a screen with open(). It then
 * clicks views and waits for screens or dialogs to appear, polling with runUntil where a screen
 * updates asynchronously.
 */
package jp.co.telvezo.aicfm;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import jp.co.telvezo.aicfm.activity.AuthTokenActivity;
import jp.co.telvezo.aicfm.activity.ChangeAddressActivity;
import jp.co.telvezo.aicfm.activity.ChangePinActivity;
import jp.co.telvezo.aicfm.activity.SettingActivity;
import jp.co.telvezo.aicfm.activity.TopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings' address change with its code entry, the PIN reissue, and the drawer's items. */
public class AccountScreensTest extends AppTest {
    private AppDriver app;

    /**
     * Each call builds a fresh AppDriver that grants only the listed permissions (an empty set
     * when none are passed) and launches the given activity in it.
     */
    private void open(Class<?> screen, String... granted) {
        app = new AppDriver(new java.util.HashSet<>(java.util.Arrays.asList(granted)));
        app.launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void newAddressIsSavedOnlyAfterItsCodeIsAccepted() throws Exception {
        String token = storeToken();
        open(SettingActivity.class);
        app.runFor(200);
        app.current().findViewById(R.id.setting_address_area).performClick();
        awaitScreen(app, ChangeAddressActivity.class);
        ((EditText) app.current().findViewById(R.id.edit_mail)).setText("new@example.com");
        app.current().findViewById(R.id.btn_send_mail).performClick();
        awaitScreen(app, AuthTokenActivity.class);
        String code = server.lastMailCode("new@example.com");

        // The wrong code is picked so it can never match the real one: "1111" when the server
        // mailed "0000", and "0000" for any other code.
        typeCode(app, code.equals("0000") ? "1111" : "0000");
        app.current().findViewById(R.id.btn_change).performClick();
        awaitDialog(app, string(R.string.token_err_disagreement));
        AppDriver.dialog().dismiss();
        // After the rejected code the server account still has no address, so a wrong code changes
        // nothing.
        assertEquals(null, server.account(token).mailAddress());

        typeCode(app, code);
        app.current().findViewById(R.id.btn_change).performClick();
        awaitScreen(app, SettingActivity.class);
        assertEquals("new@example.com", server.account(token).mailAddress());
        // The accepted address must also be stored locally under the registration address
        // preference key.
        assertEquals("new@example.com", jp.co.telvezo.aicfm.util.UtilityKt.getStringPreference(
                app.current(), "PREFERENCE_KEY_REGISTER_ADDRESS"));
        // The settings screen fills this text in asynchronously, so it is polled for up to 3000 ms
        // instead of being read once.
        assertTrue(app.runUntil(() -> ((TextView) app.current().findViewById(R.id.text_report_address))
                .getText().toString().equals("new@example.com"), 3000));
    }

    @Test
    public void pinReissueShowsThePinWithItsCountdownAndOpensTheMailer() throws Exception {
        String token = storeToken();
        // The address is set and confirmed directly through the API with the code the server
        // mailed, so the account has a registered address before the PIN screen opens.
        api("POST", "/api/v1/mail/update", "{\"mailAddress\":\"owner@example.com\"}");
        api("POST", "/api/v1/mail/register", "{\"code\":\"" + server.lastMailCode("owner@example.com") + "\"}");
        open(ChangePinActivity.class);
        // The PIN arrives asynchronously; the test waits until six characters are shown, then
        // compares them with the server's PIN.
        assertTrue(app.runUntil(() -> ((TextView) app.current().findViewById(R.id.text_pin)).getText().length() == 6, 3000));
        assertEquals(server.account(token).pin(), ((TextView) app.current().findViewById(R.id.text_pin)).getText().toString());
        // The countdown must read between 04:00 and 05:59.
        assertTrue(((TextView) app.current().findViewById(R.id.text_timer)).getText().toString().matches("0[45]:[0-5]\\d"));
        app.current().findViewById(R.id.text_mailer_link).performClick();
        app.runFor(100);
        // The mailer link must start an outside ACTION_SENDTO intent, read back through
        // lastExternal.
        assertEquals(Intent.ACTION_SENDTO, lastExternal(app).getAction());
    }

    @Test
    public void pinScreenLeftWhileThePinLoadsStartsNoCountdown() {
        storeToken();
        // The PIN request is held unanswered. Its dialog is cancelled and back is pressed, and
        // only then is the answer released and run for 300 ms.
        server.hold();
        open(ChangePinActivity.class);
        app.runFor(100);
        AppDriver.dialog().cancel();
        ChangePinActivity screen = (ChangePinActivity) app.current();
        screen.onBackPressed();
        app.runFor(100);
        server.release();
        app.runFor(300);
        // The left screen must never have created its countdown timer, even though the PIN answer
        // arrived after it was left.
        assertNull(screen.getMTimer());
    }

    @Test
    public void drawerOpensTheLicencesSettingsPinAndInformationDialogs() {
        storeToken();
        open(TopActivity.class, "android.permission.CAMERA");
        NavigationView drawer = app.current().findViewById(R.id.navigation_drawer);
        // Each one-element row is paired by index with the activity in opened that its menu item
        // must bring up.
        int[][] screens = {{R.id.menu_license}, {R.id.menu_setting}, {R.id.menu_pin}};
        Class<?>[] opened = {OssLicensesMenuActivity.class, SettingActivity.class, ChangePinActivity.class};
        for (int i = 0; i < 3; i++) {
            drawer.getMenu().performIdentifierAction(screens[i][0], 0);
            awaitScreen(app, opened[i].asSubclass(android.app.Activity.class));
            // The opened screen is finished so that each item starts again from the top screen.
            app.current().finish();
            awaitScreen(app, TopActivity.class);
        }
        // Each row pairs a menu item with the string its dialog must show.
        int[][] dialogs = {{R.id.menu_app, R.string.about_app_title}, {R.id.menu_cancellation, R.string.about_cancel_title},
                {R.id.menu_privacy, R.string.menu_privacy_policy}, {R.id.menu_terms, R.string.menu_terms_of_use}};
        for (int[] d : dialogs) {
            drawer.getMenu().performIdentifierAction(d[0], 0);
            awaitDialog(app, string(d[1]));
            if (d[0] == R.id.menu_privacy) {
                // One of the page's images fails to load: the page itself stays.
                WebView page = AppDriver.dialog().findViewById(R.id.web_view);
                shadowOf(page).getWebViewClient().onReceivedError(page, subResource(string(R.string.api_base) + "/logo.png"), null);
                assertEquals(View.VISIBLE, page.getVisibility());
            }
            if (d[0] == R.id.menu_cancellation) {
                AppDriver.dialog().findViewById(R.id.link).performClick();
                app.runFor(100);
                // The cancellation dialog's link must start an outside ACTION_VIEW intent.
                assertEquals(Intent.ACTION_VIEW, lastExternal(app).getAction());
            }
            AppDriver.dialog().findViewById(R.id.close_btn).performClick();
            // The dialog must be gone within 2000 ms before the next item, so each awaitDialog
            // only sees its own dialog.
            assertTrue(app.runUntil(() -> AppDriver.dialog() == null, 2000));
        }
    }
}
