/*
 * Test helper: the base of the tests that run the app against the API server replacement. Each
 * test gets a fresh server on api_base's port, unpaid billing and empty preferences.
 */
package jp.co.telvezo.aicfm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import jp.co.telvezo.aicfm.billing.BillingLifecycle;
import jp.co.telvezo.aicfm.util.UtilityKt;
import stub.api.ApiServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected final Purchase purchase = new Purchase(
            ApiServer.purchaseJson("token-" + System.nanoTime(), System.currentTimeMillis(), true), "signature");

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(18080);
        // One BillingLifecycle per process, as in the app: each test is a new process.
        Field instance = BillingLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        BillingClientImpl.ownedPurchases.clear();
        BillingClientImpl.nextFlowPurchases.clear();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The app's launcher, run with the given runtime permissions granted. */
    protected AppDriver launch(String... granted) {
        AppDriver app = new AppDriver(new HashSet<>(Arrays.asList(granted)));
        app.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return app;
    }

    /** Logs this device in on the server as the app would after a paid purchase, and stores the token. */
    protected String storeToken() {
        String token = server.login(purchase.getOriginalJson(), purchase.getSignature(), UtilityKt.getDeviceId());
        UtilityKt.putPreferenceSrting(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_ACCESS_TOKEN", token);
        return token;
    }

    /** Calls the API replacement as the app would, with the stored token; answers the HTTP status. */
    protected static int api(String method, String path, String json) throws java.io.IOException {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                RuntimeEnvironment.getApplication().getString(R.string.api_base) + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Oss-Api-Key", token());
        if (json != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return http.getResponseCode();
    }

    protected static String token() {
        return UtilityKt.getStringPreference(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_ACCESS_TOKEN");
    }

    protected static void awaitScreen(AppDriver app, Class<? extends Activity> screen) {
        assertTrue("expected " + screen.getSimpleName() + " but was " + app.current(),
                app.runUntil(() -> screen.isInstance(app.current()), 8000));
    }

    protected static void awaitDialog(AppDriver app, String text) {
        assertTrue("expected a dialog with " + text + " but saw " + AppDriver.dialogTexts(),
                app.runUntil(() -> AppDriver.dialogTexts().contains(text), 8000));
    }

    /** Presses the showing dialog's button that carries this text. */
    protected static void press(String text) {
        ArrayList<View> views = new ArrayList<>();
        AppDriver.dialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !(view instanceof Button));
        assertTrue("no button " + text, !views.isEmpty());
        views.get(0).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types a 4-digit mail code into the code screen's four fields, one digit each. */
    protected static void typeCode(AppDriver app, String code) {
        int[] fields = {R.id.edit_first, R.id.edit_second, R.id.edit_third, R.id.edit_forth};
        for (int i = 0; i < 4; i++) {
            ((android.widget.EditText) app.current().findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
    }

    /** What the host's WebView hands its client when one of a page's images or icons fails to load. */
    protected static android.webkit.WebResourceRequest subResource(String url) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    protected static Intent lastExternal(AppDriver app) {
        return app.externalIntents.isEmpty() ? null : app.externalIntents.get(app.externalIntents.size() - 1);
    }
}
