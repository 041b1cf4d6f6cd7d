/*
 * The start: launches the manifest's launcher activity under Robolectric the way a launcher does,
 * keeps the app running, prints each screen and dialog that comes up with the texts it shows, and
 * saves a PNG of the last screen. Run through the README's start command (mvn exec:exec@start).
 * Options (system properties): start.seconds (how long the app runs, default 20), start.grant
 * (runtime permissions granted, comma-separated short names, default all), start.png (the PNG).
 */
package jp.co.telvezo.aicfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Set<String> granted = new HashSet<>();
        for (String name : System.getProperty("start.grant", "CAMERA,READ_PHONE_STATE,READ_EXTERNAL_STORAGE").split(",")) {
            if (!name.trim().isEmpty()) granted.add("android.permission." + name.trim());
        }
        AppDriver app = new AppDriver(granted);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        app.launch(launcher);
        long seconds = Long.parseLong(System.getProperty("start.seconds", "20"));
        String[] shown = {""};
        app.runUntil(() -> {
            report(app, shown);
            return false;
        }, seconds * 1000);
        report(app, shown);
        Activity last = app.current();
        if (last != null) save(last, System.getProperty("start.png", "target/last-screen.png"));
    }

    private static void report(AppDriver app, String[] shown) {
        Activity activity = app.current();
        Dialog dialog = AppDriver.dialog();
        String now = (activity == null ? "(no screen: the app finished)"
                : "screen " + activity.getClass().getSimpleName() + " " + AppDriver.screenTexts(activity))
                + (dialog == null ? "" : "\n  dialog " + AppDriver.dialogTexts());
        for (Intent intent : app.externalIntents) now += "\n  hands on to another app: " + intent;
        if (!now.equals(shown[0])) {
            System.out.println(now);
            shown[0] = now;
        }
    }

    private static void save(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen saved to " + path);
    }
}
