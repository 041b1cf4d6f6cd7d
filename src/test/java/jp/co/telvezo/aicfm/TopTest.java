/*
 * Tests of the top screen with stubbed cameras. FrameSource feeds a synthetic scene, Cameras
 * reports which camera ids were opened and are streaming, and the driver grants only the camera
 * permission. The overlay test reads the overlay's private people list by reflection and checks
 * that the box centre lies over the face, found as the green pixels of the drawn preview. Other
 * tests switch cameras and open the analysis screen through the start dialog.
 */
package jp.co.telvezo.aicfm;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import jp.co.telvezo.aicfm.activity.AnalysisActivity;
import jp.co.telvezo.aicfm.activity.TopActivity;
import jp.co.telvezo.aicfm.data.Person;
import stub.camera.Cameras;
import stub.camera.FrameSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TopTest extends AppTest {
    private AppDriver top() {
        AppDriver app = new AppDriver(Collections.singleton(Manifest.permission.CAMERA));
        app.launch(new Intent(RuntimeEnvironment.getApplication(), TopActivity.class));
        return app;
    }

    @Test
    public void overlayBoxesTheTrackedPersonWhereThePreviewShowsThem() {
        FrameSource.setFrames(AnalysisTest.scene(40, 200, 80, AnalysisTest.MALE));
        AppDriver app = top();
        View overlay = app.current().findViewById(R.id.view_face_overlay);
        View preview = app.current().findViewById(R.id.texture_view);
        // Up to 10 s for the overlay to hold exactly one tracked person.
        assertTrue(app.runUntil(() -> ReflectionHelpers.<List<Person>>getField(overlay, "people").size() == 1, 10000));
        // A further 100 ms runs before the person is read from the list.
        app.runFor(100);
        Person person = ReflectionHelpers.<List<Person>>getField(overlay, "people").get(0);
        // The person's age must have an estimate, not NaN.
        assertFalse(Float.isNaN(person.age));
        // The box (in preview pixels, drawn 1:1) must sit on the face the preview shows (skin: green above 100).
        Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shot));
        // Sums the x of every pixel whose green exceeds 100 to get the face's mean column; for
        // green pixels at x 100 to 139 the mean is 119.5. If none were found, count is 0 and the
        // mean is NaN, which fails the assertion.
        int sum = 0, count = 0;
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                if (Color.green(shot.getPixel(x, y)) > 100) {
                    sum += x;
                    count++;
                }
            }
        }
        // Both sides are shifted by their views' left edges, so the face centre and the box centre
        // (x plus half of w) are compared in the same parent coordinates, within 4 pixels.
        assertEquals(preview.getLeft() + sum / (float) count, overlay.getLeft() + person.x + person.w / 2f, 4);
    }

    @Test
    public void switchCameraOpensTheOtherCamera() {
        AppDriver app = top();
        assertTrue(app.runUntil(() -> Cameras.streamingCameraId() != null, 5000));
        // The target is whichever of front and back was not opened last.
        String other = Cameras.lastOpenedCameraId().equals(Cameras.BACK) ? Cameras.FRONT : Cameras.BACK;
        app.current().findViewById(R.id.btn_switch_camera).performClick();
        assertTrue(app.runUntil(() -> other.equals(Cameras.streamingCameraId()), 5000));
    }

    @Test
    public void startDialogOpensTheAnalysis() {
        storeToken();
        AppDriver app = top();
        app.current().findViewById(R.id.btn_start_analysis).performClick();
        // The start button asks first; the dialog's analysis_start_ok button must lead to
        // AnalysisActivity.
        awaitDialog(app, string(R.string.analysis_start_ok));
        press(string(R.string.analysis_start_ok));
        awaitScreen(app, AnalysisActivity.class);
    }
}
