/*
 * Tests of the tutorial in TutorialBaseActivity, whose fragment_container shows one step at a
 * time: mail address and code, camera name, content, then PIN. view() and showing() both read the
 * driver's current activity, and showing() compares the container's fragment class exactly. Tests
 * that store PREFERENCE_KEY_REGISTER_ADDRESS before launch start at the camera-name step. Server
 * faults, a shortened PIN lifetime and hold/release drive the error paths and the answers that
 * arrive after a step was left.
 */
package jp.co.telvezo.aicfm;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.co.telvezo.aicfm.activity.TopActivity;
import jp.co.telvezo.aicfm.activity.TutorialBaseActivity;
import jp.co.telvezo.aicfm.fragment.SetAddressFragment;
import jp.co.telvezo.aicfm.fragment.SetCameraNameFragment;
import jp.co.telvezo.aicfm.fragment.SetContentFragment;
import jp.co.telvezo.aicfm.fragment.SetPinFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TutorialTest extends AppTest {
    /**
     * Assigned by tutorial() or directly by a test; every helper below reads it.
     */
    private AppDriver app;

    private AppDriver tutorial() {
        app = new AppDriver(Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), TutorialBaseActivity.class));
        // 100 ms for the first step's fragment to be attached before the test looks for its views.
        app.runFor(100);
        return app;
    }

    private <T extends android.view.View> T view(int id) {
        return app.current().findViewById(id);
    }

    private boolean showing(Class<?> fragment) {
        // An exact class match: a subclass of the expected step would not count.
        return ((TutorialBaseActivity) app.current()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getClass() == fragment;
    }

    @Test
    public void fromMailAddressToPinThenTop() {
        String token = storeToken();
        tutorial();
        ((EditText) view(R.id.edit_mail)).setText("owner@example.com");
        view(R.id.btn_send_mail).performClick();
        // Waits both for the server to record the mail code and for the code fields to appear.
        assertTrue(app.runUntil(() -> server.lastMailCode("owner@example.com") != null
                && app.current().findViewById(R.id.edit_first) != null, 5000));
        Button forward = view(R.id.btn_forward);
        // Forward stays disabled until a full code is typed.
        assertFalse(forward.isEnabled());
        typeCode(app, server.lastMailCode("owner@example.com"));
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertTrue(app.runUntil(() -> showing(SetCameraNameFragment.class), 5000));

        ((EditText) view(R.id.edit_camera_name)).setText("店頭カメラ");
        // The same forward button is used for every step, so the reference taken at the code step
        // is still valid here.
        forward.performClick();
        assertTrue(app.runUntil(() -> showing(SetContentFragment.class), 5000));
        forward.performClick();
        // The PIN step is ready only once the six-digit PIN is shown, which must equal the one on
        // the server.
        assertTrue(app.runUntil(() -> showing(SetPinFragment.class)
                && ((TextView) view(R.id.text_pin)).getText().length() == 6, 5000));
        assertEquals(server.account(token).pin(), ((TextView) view(R.id.text_pin)).getText().toString());

        forward.performClick();
        awaitScreen(app, TopActivity.class);
        // Finishing the tutorial leaves the address, the camera name and the finished flag on the
        // account.
        assertEquals("owner@example.com", server.account(token).mailAddress());
        assertEquals("店頭カメラ", server.account(token).cameraName());
        assertTrue(server.account(token).tutorialFinished());
    }

    private void sendAddress(String address) {
        ((EditText) view(R.id.edit_mail)).setText(address);
        view(R.id.btn_send_mail).performClick();
    }

    @Test
    public void addressStepNeedsTextAValidFormatAndAFreeAddress() {
        storeToken();
        tutorial();
        // Sending is disabled while the address field is empty.
        assertFalse(view(R.id.btn_send_mail).isEnabled());
        // "owner@" fails the format check on the screen, before any request.
        sendAddress("owner@");
        awaitDialog(app, string(R.string.set_address_err_format));
        AppDriver.dialog().dismiss();
        // The next request answers 409 with code 1200, shown as a taken address; no mail code is
        // recorded because the faulted request never reaches the service.
        server.failNext(1, 409, 1200);
        sendAddress("owner@example.com");
        awaitDialog(app, string(R.string.set_address_err_duplicate));
        assertEquals(null, server.lastMailCode("owner@example.com"));
    }

    @Test
    public void codeStepMovesFocusAndRefusesWrongOrExpiredCodes() {
        storeToken();
        tutorial();
        sendAddress("owner@example.com");
        assertTrue(app.runUntil(() -> app.current().findViewById(R.id.edit_first) != null, 5000));
        EditText first = view(R.id.edit_first);
        EditText second = view(R.id.edit_second);
        // The second code field starts with the "-" placeholder.
        assertEquals("-", second.getText().toString());
        first.requestFocus();
        // Typing a digit moves the focus to the next field; delete in the second field moves it
        // back.
        first.setText("1");
        assertTrue(second.hasFocus());
        second.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        assertTrue(first.hasFocus());

        String code = server.lastMailCode("owner@example.com");
        // A code sure to be wrong: if the real one is 0000, 1111 is typed, else 0000.
        typeCode(app, code.equals("0000") ? "1111" : "0000");
        view(R.id.btn_forward).performClick();
        awaitDialog(app, string(R.string.token_err_disagreement));
        AppDriver.dialog().dismiss();
        // 400 with code 1204, the server's expired mail code, is shown as an expired code even
        // though the code typed is right.
        server.failNext(1, 400, 1204);
        typeCode(app, code);
        view(R.id.btn_forward).performClick();
        awaitDialog(app, string(R.string.token_err_expired));
    }

    @Test
    public void cameraNameIsFilteredAndRefusedNamesShowTheirMessage() {
        storeToken();
        // A stored address makes the tutorial open at the camera-name step.
        jp.co.telvezo.aicfm.util.UtilityKt.putPreferenceSrting(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_REGISTER_ADDRESS", "owner@example.com");
        tutorial();
        assertTrue(showing(SetCameraNameFragment.class));
        EditText name = view(R.id.edit_camera_name);
        // Input containing an emoji is refused as a whole, leaving the field empty.
        name.setText("カメラ\uD83D\uDE00");
        assertEquals("", name.getText().toString());
        // 24 digits are cut to the first 20.
        name.setText("123456789012345678901234");
        assertEquals(20, name.length());
        name.setText("   ");
        view(R.id.btn_forward).performClick();
        awaitDialog(app, string(R.string.set_cameraname_err_blank));
        AppDriver.dialog().dismiss();
        // 409 with code 1300 is shown as a duplicate camera name.
        server.failNext(1, 409, 1300);
        name.setText("店頭");
        view(R.id.btn_forward).performClick();
        awaitDialog(app, string(R.string.set_cameraname_err_duplicate));
    }

    @Test
    public void pinCountsDownThenClearsAndOffersANewOneAndTheMailer() {
        storeToken();
        jp.co.telvezo.aicfm.util.UtilityKt.putPreferenceSrting(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_REGISTER_ADDRESS", "owner@example.com");
        // A two-second PIN lifetime, so the timer reads between 00:00 and 00:02 and the PIN
        // expires within the wait.
        server.settings().pinSeconds = 2;
        tutorial();
        ((EditText) view(R.id.edit_camera_name)).setText("店頭");
        view(R.id.btn_forward).performClick();
        assertTrue(app.runUntil(() -> showing(SetContentFragment.class), 5000));
        view(R.id.btn_forward).performClick();
        assertTrue(app.runUntil(() -> showing(SetPinFragment.class)
                && ((TextView) view(R.id.text_timer)).getText().toString().matches("00:0[0-2]"), 5000));
        // A new PIN can't be asked for while the current one is valid; once it expires, the PIN
        // shows six dashes and the button is enabled.
        assertFalse(view(R.id.btn_get_pin).isEnabled());
        assertTrue(app.runUntil(() -> ((TextView) view(R.id.text_pin)).getText().toString().equals("------"), 5000));
        assertTrue(view(R.id.btn_get_pin).isEnabled());
        view(R.id.text_mailer_link).performClick();
        app.runFor(100);
        // The mailer link opens an external mail intent addressed to the registered address.
        assertEquals("owner@example.com", lastExternal(app).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void contentStepShowsThePickedImage() throws Exception {
        storeToken();
        jp.co.telvezo.aicfm.util.UtilityKt.putPreferenceSrting(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_REGISTER_ADDRESS", "owner@example.com");
        app = new AppDriver(Collections.singleton("android.permission.READ_EXTERNAL_STORAGE"));
        java.io.File image = stub.media.Picker.sampleImage(java.nio.file.Files.createTempDirectory("pick").toFile(), 1);
        // The picked file is set before launch, together with the storage permission, so the
        // content step's picker has something to hand back.
        app.picked = image;
        app.launch(new Intent(RuntimeEnvironment.getApplication(), TutorialBaseActivity.class));
        ((EditText) view(R.id.edit_camera_name)).setText("店頭");
        view(R.id.btn_forward).performClick();
        assertTrue(app.runUntil(() -> showing(SetContentFragment.class), 5000));
        view(R.id.btn_select_content).performClick();
        assertTrue(app.runUntil(() -> view(R.id.image_layout_area).getVisibility() == android.view.View.VISIBLE, 3000));
        // The step stores the picked file's document URI as the content preference.
        assertEquals(stub.media.Picker.documentUri(image).toString(), jp.co.telvezo.aicfm.util.UtilityKt
                .getStringPreference(app.current(), "PREFERENCE_KEY_CONTENT"));
    }

    @Test
    public void sessionErrorInAStepShowsItsDialog() {
        storeToken();
        tutorial();
        // 403 with code 1001 means the token is no longer valid: its dialog shows and the stored
        // token is cleared.
        server.failNext(1, 403, 1001);
        sendAddress("owner@example.com");
        awaitDialog(app, string(R.string.common_err_accesstoken_unavailable));
        assertEquals("", token());
    }

    @Test
    public void turningTheDeviceKeepsTheStepWithoutAddingAnother() {
        storeToken();
        tutorial();
        // Recreating the activity, as turning the device does, must not leave a second step
        // fragment stacked on the first.
        app.controller().recreate();
        app.runFor(100);
        assertEquals(1, ((TutorialBaseActivity) app.current()).getSupportFragmentManager().getFragments().size());
    }

    /**
     * Forward sends the step's request; while it is in flight, back closes its progress dialog and
     * back again leaves the step. Then the answer comes.
     */
    private void leaveStepWhileForwardRuns() {
        // Held requests wait until release(), so the step's answer only arrives after the progress
        // dialog was cancelled and the step was left; the 300 ms after release let it be handled.
        server.hold();
        view(R.id.btn_forward).performClick();
        app.runFor(100);
        AppDriver.dialog().cancel();
        app.current().onBackPressed();
        app.runFor(100);
        server.release();
        app.runFor(300);
    }

    @Test
    public void stepsLeftWhileTheirRequestRunsIgnoreItsAnswer() {
        storeToken();
        tutorial();
        sendAddress("owner@example.com");
        assertTrue(app.runUntil(() -> app.current().findViewById(R.id.edit_first) != null, 5000));
        typeCode(app, server.lastMailCode("owner@example.com"));
        leaveStepWhileForwardRuns();
        // Leaving the code step returns to the address step, and the late answer to the code check
        // does not move the tutorial on.
        assertTrue(showing(SetAddressFragment.class));

        // A second tutorial starts at the camera-name step thanks to the stored address.
        jp.co.telvezo.aicfm.util.UtilityKt.putPreferenceSrting(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_REGISTER_ADDRESS", "owner@example.com");
        tutorial();
        ((EditText) view(R.id.edit_camera_name)).setText("店頭");
        view(R.id.btn_forward).performClick();
        assertTrue(app.runUntil(() -> showing(SetContentFragment.class), 5000));
        leaveStepWhileForwardRuns();
        // After leaving while the content step's request runs, the tutorial is still on the
        // content step, not the PIN step.
        assertTrue(showing(SetContentFragment.class));

        view(R.id.btn_forward).performClick();
        assertTrue(app.runUntil(() -> showing(SetPinFragment.class)
                && ((TextView) view(R.id.text_pin)).getText().length() == 6, 5000));
        // This time the held answer is a 500 failure.
        server.failNext(1, 500, 0);
        leaveStepWhileForwardRuns();
        // Leaving the PIN step ends on the content step, whatever the held failure would have
        // shown.
        assertTrue(showing(SetContentFragment.class));
    }
}
