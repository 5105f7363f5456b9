/*
 * Tests Permissions, which checks and requests runtime permissions for UnityPlayer.currentActivity
 * and reports the result to Unity. A PermissionFragment's onRequestPermissionsResult sends
 * StereoSetupCanvas.onRequestPermissionsResult with true only when results exist and all are
 * granted. It answers request code 12124 and ignores code 1. UnitySendMessage prints its message,
 * so printed captures System.out to see what Unity was sent.
 */
package com.evtetec.forcevision.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.beldetia.SdkTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class PermissionsTest extends SdkTestBase {
    /**
     * Result arrays in these tests line up with this order: CAMERA first, then RECORD_AUDIO.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * The exact line UnitySendMessage prints, with %s the boolean answer.
     */
    private static final String SENT = "UnitySendMessage StereoSetupCanvas.onRequestPermissionsResult(%s)\n";

    private Activity unityActivity() {
        // A fresh, set-up activity becomes the one Permissions works on.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    @Test
    public void checkPermissionIsTrueOnlyWhenAllAreGranted() {
        Activity activity = unityActivity();
        // With only CAMERA granted, CheckPermission stays false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(Permissions.CheckPermission(BOTH));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Permissions.CheckPermission(BOTH));
    }

    @Test
    public void requestPermissionAsksOnStartAndAnswersUnityOnce() {
        // The controller is kept so the activity can later be taken through pause, stop and
        // restart.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        UnityPlayer.currentActivity = activity;
        Permissions.RequestPermission(BOTH);
        // The request starts on the main looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow records the permission request as an activity started for result; its intent
        // carries the names asked for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(BOTH, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, BOTH)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{GRANTED, GRANTED});
        // An all-granted result prints exactly one true message.
        assertEquals(String.format(SENT, true), printed(() -> shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)));
        shadowOf(Looper.getMainLooper()).idle();

        // No new request appears after the restart, so the request is made once rather than on
        // every start.
        controller.pause().stop().restart().start().resume(); // the app leaves and comes back
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theAnswerIsTrueOnlyWhenAllAreGranted() {
        Activity activity = unityActivity();
        // Any denied entry, or an empty results array, answers false.
        assertEquals(String.format(SENT, false), answer(activity, 12124, new int[]{DENIED, GRANTED}));
        assertEquals(String.format(SENT, false), answer(activity, 12124, new int[0]));
        assertEquals(String.format(SENT, false), answer(activity, 12124, new int[]{GRANTED, DENIED}));
        // Request code 1 is not handled, so nothing is printed.
        assertEquals("", answer(activity, 1, new int[]{GRANTED}));
    }

    @Test
    public void gotoApplicationSettingsOpensThisAppsDetails() {
        Activity activity = unityActivity();
        // The started intent is checked for the app-details settings action and a package: URI
        // naming this app.
        Permissions.GotoApplicationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    /** Answers a request of a fragment added to the activity, as Android does. */
    private static String answer(Activity activity, int requestCode, int[] results) {
        Permissions.PermissionFragment fragment = new Permissions.PermissionFragment();
        // The fragment is added with container id 0 and committed at once, so it is attached
        // before its callback runs.
        activity.getFragmentManager().beginTransaction().add(0, fragment).commitNow();
        return printed(() -> fragment.onRequestPermissionsResult(requestCode, BOTH, results));
    }

    /** Runs the call and returns what it printed: what UnityPlayer was sent. */
    private static String printed(Runnable call) {
        // The old stream is restored in finally, so a throwing call does not leave System.out
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        // Line separators are normalized to \n to match the SENT format.
        return printed.toString().replace(System.lineSeparator(), "\n");
    }
}
