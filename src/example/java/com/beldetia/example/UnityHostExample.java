/*
 * Runs the SDK's Unity start-up path under Robolectric and prints what each call returns. A test
 * activity is built and placed in UnityPlayer.currentActivity first. Then a permission check,
 * XDeviceApi.initInUnity, a look at the version, launch mode and devices, a pause and resume, and
 * finally exit run in that order.
 */
package com.beldetia.example;

import android.app.Activity;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.sdk.XDeviceApi;
import com.evtetec.forcevision.permissions.Permissions;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the SDK as its Unity host does, under Robolectric:
 * mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any SDK call, in the static field a Unity host uses for its activity.
        UnityPlayer.currentActivity = activity;
        System.out.println("CheckPermission(WAKE_LOCK) = "
                + Permissions.CheckPermission(new String[]{"android.permission.WAKE_LOCK"}));
        System.out.println("initInUnity() = " + XDeviceApi.initInUnity());
        System.out.println("DeviceVersion = " + XDeviceApi.sDeviceVersion + ", LaunchMode = " + XDeviceApi.sLaunchMode);
        // Lists the device connections the device manager holds after init; an empty list prints
        // nothing.
        for (DeviceConnection device : XDeviceApi.sDeviceManager.getDevices()) {
            System.out.println("device " + device.name + " handle = " + device.pluginHandle);
        }
        XDeviceApi.onPause();
        System.out.println("onPause() done");
        XDeviceApi.onResume();
        System.out.println("onResume() done");
        System.out.println("exit() = " + XDeviceApi.exit());
    }
}
