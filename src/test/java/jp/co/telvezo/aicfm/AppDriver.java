/*
 * Test helper: drives the app under Robolectric the way the Android host does. It keeps the main
 * looper running (with real time passing, so network answers arrive), starts each activity that
 * the app starts, delivers results and permission answers, and finishes what the app finishes.
 */
package jp.co.telvezo.aicfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
    private final Set<String> granted;
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The file a person picks when the app opens the system's document picker (null: the picker stays open). */
    public java.io.File picked;
    /** Intents the app started that no activity of the app answers (store, mailer, settings...). */
    public final List<Intent> externalIntents = new ArrayList<>();

    public AppDriver(Set<String> grantedPermissions) {
        granted = grantedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted.toArray(new String[0]));
    }

    public Activity launch(Intent intent) {
        start(new ShadowActivity.IntentForResult(intent, -1, null));
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The current screen's lifecycle: a person leaves for the home screen, comes back, turns the device. */
    public ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    /** The last shown dialog that is still showing, or null. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Runs the app for the given time of the app's clock, then returns. */
    public void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the app until the condition holds or the time (app clock and real) runs out. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        for (long step = 0; step < millis; step += 20) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = stack.size() - 1; i >= 0; i--) answerPermissions(stack.get(i).get());
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            start(next);
        }
        finishFinished();
    }

    private void answerPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || !answered.add(request)) return;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted.contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void start(ShadowActivity.IntentForResult start) {
        Intent intent = start.intent;
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            externalIntents.add(intent);
            if (picked != null && stub.media.Picker.isRequest(intent)) {
                ActivityController<? extends Activity> requester = stack.get(stack.size() - 1);
                requester.pause().stop();
                stub.media.Picker.answer(requester.get(), intent, picked);
                requester.restart().resume();
            }
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Finishes what stands above the screen's own entry (all of the task when it has none);
            // a single-top screen gets the intent itself.
            int found = stack.size() - 1;
            while (found >= 0 && !type.isInstance(stack.get(found).get())) found--;
            while (stack.size() > Math.max(found + 1, 0)) pop();
            if (found >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.get(found).newIntent(intent).restart().resume();
                return;
            }
            if (found >= 0) pop();
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        starts.add(start);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void finishFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult start = starts.remove(i);
            stack.remove(i).pause().stop().destroy();
            if (i == stack.size() && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(i - 1);
                if (start.requestCode >= 0) {
                    shadowOf(below.get()).receiveResult(start.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.restart().resume();
            }
        }
    }

    private void pop() {
        stack.remove(stack.size() - 1).pause().stop().destroy();
        starts.remove(starts.size() - 1);
    }

    /** The texts a person sees in a view tree: labels, fields, buttons, and a web view's address. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        } else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            texts.add("[web] " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static List<String> screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? Arrays.asList() : texts(dialog.getWindow().getDecorView());
    }
}
