/*
 * Tests where a launch of the app leads, depending on the stored token, the billing state and the
 * server's answers. Without a token, an unpaid launch reaches the terms, and a paid one is
 * validated and reaches the tutorial. With a token, the server's account state chooses the screen.
 * Denied phone state, a device limit, an expired token and a refused connection each lead to their
 * own dialog or route.
 */
package jp.co.telvezo.aicfm;

import org.junit.Test;

import jp.co.telvezo.aicfm.activity.SplashActivity;
import jp.co.telvezo.aicfm.activity.TermsOfUseAgreeActivity;
import jp.co.telvezo.aicfm.activity.TopActivity;
import jp.co.telvezo.aicfm.activity.TutorialBaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";

    @Test
    public void launchWithoutTokenAndUnpaidOpensTheTerms() {
        AppDriver app = launch(PHONE);
        assertTrue(app.current() instanceof SplashActivity);
        awaitScreen(app, TermsOfUseAgreeActivity.class);
        // The default of true makes this fail when the extra is missing, so the terms open as a
        // first agreement, not an update.
        assertFalse(app.current().getIntent().getBooleanExtra("INTENT_KEY_UPDATE_FLAG", true));
    }

    @Test
    public void deniedPhoneStateShowsTheSettingsDialog() {
        AppDriver app = launch();
        awaitDialog(app, string(R.string.splash_permission));
        press(string(R.string.btn_common_cancel));
        // A null current screen means AppDriver's stack is empty: cancelling finished the app.
        assertTrue(app.runUntil(() -> app.current() == null, 2000));
    }

    @Test
    public void paidPurchaseWithoutTokenIsValidatedAndOpensTheTutorial() {
        com.android.billingclient.api.BillingClientImpl.ownedPurchases.add(purchase);
        AppDriver app = launch(PHONE);
        awaitScreen(app, TutorialBaseActivity.class);
        assertFalse(server.account(token()).tutorialFinished());
    }

    @Test
    public void storedTokenRoutesByTheServersState() {
        String token = storeToken();
        // With the tutorial finished and the current terms agreed, the launch goes straight to the
        // top screen.
        server.setTutorialFinished(token, true);
        server.agreeTerms(token);
        AppDriver app = launch(PHONE);
        awaitScreen(app, TopActivity.class);

        // Raising the terms version after the agreement sends the same token back to the terms as
        // an update, and the stored token stays the same.
        server.settings().termsVersion = 2;
        app = launch(PHONE);
        awaitScreen(app, TermsOfUseAgreeActivity.class);
        assertTrue(app.current().getIntent().getBooleanExtra("INTENT_KEY_UPDATE_FLAG", false));
        assertEquals(token, token());
    }

    @Test
    public void secondDeviceOfOnePurchaseGetsTheDeviceLimitDialog() {
        // Logging the same purchase in from another device id first makes this device the second
        // one.
        server.login(purchase.getOriginalJson(), purchase.getSignature(), "another-device");
        com.android.billingclient.api.BillingClientImpl.ownedPurchases.add(purchase);
        AppDriver app = launch(PHONE);
        awaitDialog(app, string(R.string.splash_err_device_limit_title));
        press(string(R.string.btn_common_contact_us));
        assertTrue(app.runUntil(() -> lastExternal(app) != null, 2000));
        assertEquals("mailto:support@contact.example", lastExternal(app).getDataString());
    }

    @Test
    public void expiredTokenStartsTheLaunchAgainWithoutIt() {
        String token = storeToken();
        // The app drops an expired token (the stored value becomes "") and routes as if it had
        // none.
        server.expireToken(token);
        AppDriver app = launch(PHONE);
        awaitScreen(app, TermsOfUseAgreeActivity.class);
        assertEquals("", token());
    }

    @Test
    public void refusedConnectionShowsTheNetworkDialog() {
        storeToken();
        server.stop();
        AppDriver app = launch(PHONE);
        awaitDialog(app, string(R.string.splash_err_network));
        // Restarted on the same port so that the @After step has a running server to stop.
        server = stub.api.ApiServer.start(18080);
    }
}
