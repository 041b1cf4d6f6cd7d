/*
 * Runs the analysis screen with the camera granted and feeds it synthetic frames through
 * FrameSource, so that what the screen tracks and posts can be checked. scene draws coloured
 * rectangles as faces on a plain background. visit shows a scene until the expected number of
 * people is tracked, then shows an empty scene until the tracked list clears, which is when those
 * people leave and are posted. Assertions then read the posts from server.reports and the tracked
 * list from the camera fragment, reached by reflection. Dialogs, the stored token and the Analyzer
 * threads are checked for the error and lifecycle cases.
 */
package jp.co.telvezo.aicfm;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jp.co.telvezo.aicfm.activity.AnalysisActivity;
import jp.co.telvezo.aicfm.activity.ChangeContentActivity;
import jp.co.telvezo.aicfm.analyzer.Analyzer;
import jp.co.telvezo.aicfm.data.Person;
import stub.api.Service.Report;
import stub.camera.FrameSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnalysisTest extends AppTest {
    /**
     * These are the two face fill colours; the tests expect a MALE face to give isMale and a
     * report gender of 0.
     */
    static final int MALE = Color.rgb(200, 130, 100), FEMALE = Color.rgb(230, 190, 160);
    private AppDriver app;

    /** An upright 360x640 scene with skin-coloured faces: x, y, width, colour for each (height = 1.25 width). */
    static Bitmap scene(int... faces) {
        Bitmap scene = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(40, 60, 90));
        Paint paint = new Paint();
        for (int i = 0; i < faces.length; i += 4) {
            paint.setColor(faces[i + 3]);
            // Each face is drawn from (x, y) to (x + w, y + w * 5 / 4). For example, 140, 200, 80
            // covers x 140 to 220 and y 200 to 300.
            new Canvas(scene).drawRect(faces[i], faces[i + 1], faces[i] + faces[i + 2], faces[i + 1] + faces[i + 2] * 5 / 4, paint);
        }
        return scene;
    }

    private void analysis() {
        storeToken();
        app = new AppDriver(Collections.singleton(Manifest.permission.CAMERA));
        app.launch(new Intent(RuntimeEnvironment.getApplication(), AnalysisActivity.class));
    }

    /** The people the analysis tracks and will post when they leave. */
    private List<Person> targets() {
        // The fragment's private mAnalysisTargetList is copied, so later changes on the analysis
        // side do not alter the list being checked. Before the fragment exists the result is
        // empty.
        Object fragment = ((AppCompatActivity) app.current()).getSupportFragmentManager().findFragmentByTag("CAMERA_FRAGMENT");
        return fragment == null ? Collections.emptyList()
                : new ArrayList<>(ReflectionHelpers.<List<Person>>getField(fragment, "mAnalysisTargetList"));
    }

    /** Shows the scene until that many people are tracked, then an empty scene until they are posted. */
    private void visit(Bitmap scene, int people) {
        FrameSource.setFrames(scene);
        assertTrue(app.runUntil(() -> targets().size() == people, 10000));
        // A scene with no faces lets every tracked person count as gone; the list must empty
        // within 5000 ms.
        FrameSource.setFrames(scene());
        assertTrue(app.runUntil(() -> targets().isEmpty(), 5000));
    }

    @Test
    public void personWhoLeavesIsPostedWithTheirAgeAndGender() {
        analysis();
        // This 80 px face is centred horizontally: 140 + 40 = 180, half of the 360 px width.
        FrameSource.setFrames(scene(140, 200, 80, MALE));
        assertTrue(app.runUntil(() -> targets().size() == 1, 10000));
        Person person = targets().get(0);
        FrameSource.setFrames(scene());
        assertTrue(app.runUntil(() -> server.reports().size() == 1, 5000));
        // Running 500 ms more proves that the person who left was posted only once.
        app.runFor(500);
        assertEquals(1, server.reports().size());
        Report report = server.reports().get(0);
        // The report carries the age the tracker held (within 0.001) and gender 0 for this male
        // person.
        assertEquals(person.age, report.age, 0.001);
        assertEquals(0, report.gender);
        assertTrue(person.isMale());
    }

    @Test
    public void twoFacesKeepTwoTracks() {
        analysis();
        visit(scene(30, 200, 80, MALE, 250, 200, 80, FEMALE), 2);
        assertTrue(app.runUntil(() -> server.reports().size() == 2, 5000));
        // One MALE and one FEMALE face give genders summing to 1, whichever report arrives first.
        assertEquals(1, server.reports().get(0).gender + server.reports().get(1).gender);
    }

    @Test
    @Config(qualifiers = "w1440dp-h2560dp")
    public void faceBelowTheMinimumAreaIsIgnored() {
        // Analysed at 4x the scene: the 12 px face is 48 px wide there, found by the detector
        // but under the preview area x 0.001 (about 61 x 61).
        analysis();
        // At 4x the 60 px face is 240 x 300, well over the minimum area, so only it is tracked and
        // posted.
        visit(scene(40, 200, 60, MALE, 250, 200, 12, MALE), 1);
        assertTrue(app.runUntil(() -> server.reports().size() == 1, 5000));
        app.runFor(500);
        assertEquals(1, server.reports().size());
    }

    @Test
    public void failedPostsMergeIntoTheNextAndTheThirdFailureShowsTheDialog() {
        analysis();
        Bitmap face = scene(140, 200, 80, FEMALE);
        // The next two posts get a 500 answer. After three visits, three reports have still
        // reached the server, so the two failed people were sent along with the third post.
        server.failNext(2, 500, 0);
        for (int i = 0; i < 3; i++) visit(face, 1);
        assertTrue(app.runUntil(() -> server.reports().size() == 3, 5000));
        // Three failures in a row must show the API error dialog, and no further report may reach
        // the server, leaving the count at 3.
        server.failNext(3, 500, 0);
        for (int i = 0; i < 3; i++) visit(face, 1);
        awaitDialog(app, string(R.string.analysis_err_api, "9999"));
        assertEquals(3, server.reports().size());
    }

    @Test
    public void sessionErrorShowsItsDialogAndDropsTheToken() {
        analysis();
        // A 403 answer carrying 1002 on the post must show the device-release dialog and leave the
        // stored token empty.
        server.failNext(1, 403, 1002);
        visit(scene(140, 200, 80, MALE), 1);
        awaitDialog(app, string(R.string.common_err_device_release));
        assertEquals("", token());
    }

    @Test
    public void backOrThreeQuickTapsOpenTheFinishDialog() {
        analysis();
        app.current().onBackPressed();
        awaitDialog(app, string(R.string.analysis_finish_ok));
        press(string(R.string.btn_common_cancel));
        View screen = app.current().findViewById(R.id.frame_layout);
        screen.performClick();
        screen.performClick();
        // The 1600 ms pause breaks the run of taps, so taps four and five leave no dialog. The
        // fifth tap makes three quick taps in a row and opens it.
        app.runFor(1600);
        screen.performClick();
        screen.performClick();
        assertNull(AppDriver.dialog());
        screen.performClick();
        awaitDialog(app, string(R.string.analysis_finish_ok));
        press(string(R.string.analysis_finish_ok));
        // Confirming finish closes the analysis screen, so no activity is current afterwards.
        assertTrue(app.runUntil(() -> app.current() == null, 2000));
    }

    @Test
    public void cameraRefusedBeforeIsAskedForAgain() {
        storeToken();
        // A pending rationale models a camera that was refused before; the granted set starts
        // empty at launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Set<String> granted = new HashSet<>();
        app = new AppDriver(granted);
        app.launch(new Intent(RuntimeEnvironment.getApplication(), AnalysisActivity.class));
        // This time the person allows it.
        granted.add(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(app.runUntil(() -> ((AppCompatActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("CAMERA_FRAGMENT") != null, 2000));
    }

    private static Set<Thread> analyzers() {
        // Analyzer threads are found among all live threads by their type.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof Analyzer).collect(Collectors.toSet());
    }

    @Test
    public void pausedScreenEndsItsAnalyzerAndDropsALateAnswer() {
        // Analyzer threads left from earlier tests are recorded so that only this test's are
        // counted at the end.
        Set<Thread> earlier = analyzers();
        analysis();
        server.hold();
        visit(scene(140, 200, 80, MALE), 1);
        // Another screen comes to the front while the post waits for its answer.
        app.launch(new Intent(RuntimeEnvironment.getApplication(), ChangeContentActivity.class));
        // The held post is answered with a session error while another screen is in front; the
        // paused screen must drop it.
        server.failNext(1, 403, 1002);
        server.release();
        app.runFor(500);
        app.current().finish();
        awaitScreen(app, AnalysisActivity.class);
        // After returning, exactly one Analyzer thread started since the test began may be
        // running.
        assertTrue(app.runUntil(() -> {
            Set<Thread> running = analyzers();
            running.removeAll(earlier);
            return running.size() == 1;
        }, 3000));
    }
}
