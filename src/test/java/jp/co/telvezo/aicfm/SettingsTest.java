/*
 * Robolectric tests of the settings screen against the in-process stub API server. settings()
 * stores a token, sets the camera name to 入口 through the API, marks the tutorial finished,
 * launches SettingActivity and waits until the server's name shows in the field. Renames are
 * driven by shrinking and then restoring the display height around setText, so the name is
 * expected to be sent once the keyboard closes. Failures are injected with server.failNext, which
 * makes the next request answer the given HTTP status and error code without reaching the
 * service's state, so checks compare both the screen and server.account(token).
 */
package jp.co.telvezo.aicfm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Collections;

import jp.co.telvezo.aicfm.activity.ChangeAddressActivity;
import jp.co.telvezo.aicfm.activity.ChangeContentActivity;
import jp.co.telvezo.aicfm.activity.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Set by settings() or by the test itself; name() and keyboard() read the activity it
     * currently shows, so they need a launched driver.
     */
    private AppDriver app;
    private String token;

    /**
     * Common start for most tests here; it needs a running server, since storeToken() and api()
     * both talk to it.
     */
    private void settings() throws Exception {
        token = storeToken();
        api("POST", "/api/v1/device/name", "{\"cameraName\":\"入口\"}");
        server.setTutorialFinished(token, true);
        app = new AppDriver(Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        // The screen fetches its values asynchronously, so the test polls up to 5000 ms for the
        // field to show the server's name.
        assertTrue(app.runUntil(() -> name().getText().toString().equals("入口"), 5000));
    }

    private EditText name() {
        return app.current().findViewById(R.id.edit_camera_name_setting);
    }

    /** The host's soft keyboard: while shown, the window's visible frame loses its lower part. */
    private void keyboard(boolean shown) {
        View root = app.current().getWindow().getDecorView();
        // Keyboard shown means the display height is cut to a third of the decor view's, e.g. 1200
        // becomes 400; hidden restores the full height. requestLayout and 100 ms of run time let
        // the layout pass and any listeners react.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(shown ? root.getHeight() / 3 : root.getHeight());
        root.requestLayout();
        app.runFor(100);
    }

    private void rename(String text) {
        keyboard(true);
        // The text changes while the keyboard is up; only hiding it afterwards is expected to send
        // the rename.
        name().setText(text);
        keyboard(false);
    }

    @Test
    public void showsTheServersValuesAndRenamesWhenTheKeyboardCloses() throws Exception {
        settings();
        assertFalse(((Switch) app.current().findViewById(R.id.switch_report)).isChecked());
        rename("レジ前");
        // The rename is checked on the server first, then in the app's stored preference, so both
        // copies must agree.
        assertTrue(app.runUntil(() -> "レジ前".equals(server.account(token).cameraName()), 5000));
        assertEquals("レジ前", jp.co.telvezo.aicfm.util.UtilityKt.getStringPreference(app.current(), "PREFERENCE_KEY_DEVICE_NAME"));
    }

    @Test
    public void blankOrRefusedNamesRollBack() throws Exception {
        settings();
        // A name of spaces only is refused on the screen with the camera-name error.
        rename("  ");
        awaitDialog(app, string(R.string.setting_error_camera_name));
        press(string(R.string.btn_common_forward));
        // Pressing the dialog's forward button puts the last accepted name back in the field.
        assertEquals("入口", name().getText().toString());
        // One request answers 409 with errorCode 1300, which the screen shows as a duplicate name;
        // the server's copy stays 入口 because a faulted request never reaches the service.
        server.failNext(1, 409, 1300);
        rename("レジ前");
        awaitDialog(app, string(R.string.set_cameraname_err_duplicate));
        assertEquals("入口", name().getText().toString());
        assertEquals("入口", server.account(token).cameraName());
    }

    @Test
    public void reportSwitchPostsAndRollsBackOnError() throws Exception {
        settings();
        Switch report = app.current().findViewById(R.id.switch_report);
        report.setChecked(true);
        assertTrue(app.runUntil(() -> server.account(token).reportSendFlag(), 5000));
        // A 500 with error code 0 carries no errorCode, so the screen falls back to code 9999 in
        // its message.
        server.failNext(1, 500, 0);
        report.setChecked(false);
        awaitDialog(app, string(R.string.setting_err_change, "9999"));
        // After the failed post, the switch is turned back on to match the server.
        assertTrue(report.isChecked());
        assertTrue(server.account(token).reportSendFlag());

        // Back on the screen, the settings can't be fetched: the switch is cleared, the server's flag stays.
        press(string(R.string.btn_common_forward));
        // The next settings fetch, made when the screen comes back from the content row, is made
        // to fail.
        server.failNext(1, 500, 0);
        app.current().findViewById(R.id.setting_content_area).performClick();
        awaitScreen(app, ChangeContentActivity.class);
        app.current().finish();
        awaitDialog(app, string(R.string.setting_err_api, "9999"));
        // 300 ms for any follow-up request to run; the server's flag still being true shows that
        // clearing the switch sent nothing.
        app.runFor(300);
        assertTrue(server.account(token).reportSendFlag());
    }

    @Test
    public void leftForTheHomeScreenWhileLoadingShowsTheValuesOnReturn() throws Exception {
        token = storeToken();
        api("POST", "/api/v1/device/name", "{\"cameraName\":\"入口\"}");
        // hold() makes each request wait on a latch, so the settings fetch is still unanswered
        // when the activity is paused and stopped.
        server.hold();
        app = new AppDriver(Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        app.controller().pause().stop();
        // The answer arrives while the activity is stopped; after restart and resume the field
        // must still show it.
        server.release();
        app.runFor(300);
        app.controller().restart().resume();
        assertTrue(app.runUntil(() -> name().getText().toString().equals("入口"), 5000));
    }

    @Test
    public void rowsOpenTheContentAndAddressScreens() throws Exception {
        settings();
        app.current().findViewById(R.id.setting_content_area).performClick();
        awaitScreen(app, ChangeContentActivity.class);
        app.current().finish();
        awaitScreen(app, SettingActivity.class);
        app.current().findViewById(R.id.setting_address_area).performClick();
        awaitScreen(app, ChangeAddressActivity.class);
    }

    @Test
    public void refusedConnectionShowsTheNetworkMessageAndLocksTheSwitch() {
        storeToken();
        // With the server stopped, the connection is refused, which the screen reports with its
        // network message while keeping the report switch disabled.
        server.stop();
        app = new AppDriver(Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        awaitDialog(app, string(R.string.setting_err_network));
        assertFalse(app.current().findViewById(R.id.switch_report).isEnabled());
        // stop() discarded the server and its state; a fresh one is put back on port 18080 in the
        // shared server field.
        server = stub.api.ApiServer.start(18080);
    }
}
