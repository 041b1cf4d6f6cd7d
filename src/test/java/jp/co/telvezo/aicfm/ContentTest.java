/*
 * Tests how a person picks content (an image or a video) through the system's document picker and
 * how other screens show an earlier choice, all against the API server replacement. changeContent
 * opens the content screen with the given permissions and sets the file that AppDriver hands back
 * when the app opens the picker. It then presses the select button and runs the app so the
 * permission answer and the picker reply arrive. stored() reads the preference the app keeps the
 * choice in, and openWithAChosenImage fills that preference before a screen opens.
 */
package jp.co.telvezo.aicfm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import jp.co.telvezo.aicfm.activity.AnalysisActivity;
import jp.co.telvezo.aicfm.activity.ChangeContentActivity;
import jp.co.telvezo.aicfm.activity.SettingActivity;
import stub.media.Picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContentTest extends AppTest {
    /**
     * Granting this lets the app read the picked file; a test that leaves it out gets it denied by
     * AppDriver.
     */
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by changeContent or openWithAChosenImage, then read by the test that called them.
     */
    private AppDriver app;

    /**
     * picked must be set before the button is pressed, because AppDriver answers the picker only
     * when picked is non-null at the moment the app starts the picker intent. runFor(200) is ten
     * 20 ms steps, enough for the permission answer and the picker reply.
     */
    private void changeContent(File picked, String... granted) {
        app = new AppDriver(new java.util.HashSet<>(java.util.Arrays.asList(granted)));
        app.picked = picked;
        app.launch(new Intent(RuntimeEnvironment.getApplication(), ChangeContentActivity.class));
        app.current().findViewById(R.id.btn_select_content).performClick();
        app.runFor(200);
    }

    private static String stored() {
        return jp.co.telvezo.aicfm.util.UtilityKt.getStringPreference(RuntimeEnvironment.getApplication(), "PREFERENCE_KEY_CONTENT");
    }

    @Test
    public void pickedImageIsTurnedUprightKeptAndDeletedAfterConfirming() throws Exception {
        // The sample is 80x60, and tagged with a 90-degree turn, so the upright preview is 60
        // pixels wide, as the next assertions check.
        File image = Picker.sampleImage(folder.getRoot(), ExifInterface.ORIENTATION_ROTATE_90);
        changeContent(image, STORAGE);
        ImageView preview = app.current().findViewById(R.id.image_view);
        assertEquals(60, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // The app keeps the picker's document URI, not the file's path.
        assertEquals(Picker.documentUri(image).toString(), stored());

        app.current().findViewById(R.id.image_delete).performClick();
        awaitDialog(app, string(R.string.set_content_delete_confirm));
        // Confirming the delete hides the image area and empties the stored choice.
        press(string(R.string.btn_common_forward));
        assertEquals(View.GONE, app.current().findViewById(R.id.image_layout_area).getVisibility());
        assertEquals("", stored());
    }

    @Test
    public void pickedVideoShowsItsFrameThenLoopsOnTheAnalysisScreen() throws Exception {
        // A token is stored first, so the analysis screen opened later finds this device logged
        // in.
        storeToken();
        File video = Picker.sampleVideo(folder.getRoot());
        changeContent(video, STORAGE, "android.permission.CAMERA");
        ImageView preview = app.current().findViewById(R.id.image_view);
        assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // AppDriver puts the analysis screen on top of the content screen, which it pauses and
        // stops.
        app.launch(new Intent(RuntimeEnvironment.getApplication(), AnalysisActivity.class));
        VideoView player = app.current().findViewById(R.id.video_content);
        assertTrue(app.runUntil(player::isPlaying, 3000));
        // The video still playing 2.5 seconds after it started shows that it loops.
        app.runFor(2500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void deniedStorageOffersTheSettings() throws Exception {
        // No permission is granted, so the storage request is denied and the app offers the
        // settings instead of the picker.
        changeContent(Picker.sampleImage(folder.getRoot(), ExifInterface.ORIENTATION_NORMAL));
        awaitDialog(app, string(R.string.set_content_permission));
        press(string(R.string.btn_common_setting));
        app.runFor(100);
        // No activity of the app answers the settings intent, so AppDriver only records it in
        // externalIntents.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastExternal(app).getAction());
        assertEquals("", stored());
    }

    /** Opens the screen after an earlier session chose an 80x60 image. */
    private void openWithAChosenImage(Class<?> screen) throws Exception {
        storeToken();
        File image = Picker.sampleImage(folder.getRoot(), ExifInterface.ORIENTATION_NORMAL);
        jp.co.telvezo.aicfm.util.UtilityKt.putPreferenceSrting(RuntimeEnvironment.getApplication(),
                "PREFERENCE_KEY_CONTENT", Picker.documentUri(image).toString());
        // The preference is filled before launch, so the screen finds the earlier choice when it
        // is created.
        app = new AppDriver(Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void settingsShowTheChosenImagesThumbnail() throws Exception {
        openWithAChosenImage(SettingActivity.class);
        ImageView thumbnail = app.current().findViewById(R.id.image_content);
        assertEquals(80, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void topShowsTheChosenImageInARoundButton() throws Exception {
        openWithAChosenImage(jp.co.telvezo.aicfm.activity.TopActivity.class);
        ImageView button = app.current().findViewById(R.id.btn_select_content);
        // The round image is set some time after the screen opens, so the test polls for up to two
        // seconds.
        assertTrue(app.runUntil(() -> button.getDrawable() instanceof BitmapDrawable, 2000));
        android.graphics.Bitmap round = ((BitmapDrawable) button.getDrawable()).getBitmap();
        // A circle cut to the button's width leaves the corner pixel fully transparent and the
        // centre pixel opaque.
        assertEquals(button.getWidth(), round.getWidth());
        assertEquals(0, android.graphics.Color.alpha(round.getPixel(0, 0)));
        assertEquals(255, android.graphics.Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));
    }
}
