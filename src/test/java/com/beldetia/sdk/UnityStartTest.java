/*
 * Checks that initInUnity, once UnityPlayer.currentActivity is set, starts the SDK in UNITY_ENGINE
 * mode with two XCobra controllers at plugin handles 0 and 1, and that exit then clears the device
 * manager.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.beldetia.SdkTestBase;
import com.beldetia.hardware.DeviceConnection;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UnityStartTest extends SdkTestBase {
    @Test
    public void unityStartsTheSdkWithItsDevicesAndExits() {
        // initInUnity takes its activity from UnityPlayer.currentActivity, so that field is set
        // first; the lifecycle test shows initInUnity(2) returning -1 without it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(0, XDeviceApi.initInUnity());

        assertEquals(LaunchMode.UNITY_ENGINE, XDeviceApi.sLaunchMode);
        DeviceConnection[] devices = XDeviceApi.sDeviceManager.getDevices();
        assertEquals(2, devices.length);
        assertEquals("XCobra-0", devices[0].name);
        assertEquals(0, devices[0].pluginHandle);
        assertEquals("XCobra-1", devices[1].name);
        assertEquals(1, devices[1].pluginHandle);

        assertEquals(0, XDeviceApi.exit());
        assertNull(XDeviceApi.sDeviceManager);
    }
}
