/*
 * Before each test, four fake packages are installed into Robolectric's package manager, each with
 * its own mix of application metadata, activities and icons. The tests check how AppManager turns
 * them into AppInfo entries: the platform value each package gets, the PNG files its icons are
 * saved to, the order in which a filter rejects packages and built entries, and how startActivity
 * uses a launcher entry. apps and describe cut any result list down to the "com.t." packages
 * sorted by name, so assertions ignore whatever else is installed.
 */
package com.beldetia.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.beldetia.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AppManagerTest extends SdkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @Before
    public void installApps() {
        Bundle gear = new Bundle();
        // Application metadata plus the activity name gives this package platform value 2 in the
        // asserts below, with a 4-pixel icon.
        gear.putString("com.samsung.android.vr.application.mode", "vr_only");
        install("com.t.gear", "Gear", gear, activity("com.google.unity.GoogleUnityActivity", null));
        pm.setApplicationIcon("com.t.gear", icon(4));
        // Only the activity name marks this package, which gets platform value 1.
        install("com.t.board", "Board", null, activity("com.google.unity.GoogleUnityActivity", null));
        Bundle dream = new Bundle();
        dream.putInt("com.google.android.vr.icon", 0x7f020001);
        dream.putInt("com.google.android.vr.icon_background", 0x7f020002);
        // The second activity carries two icon resource ids, resolved below to 6-pixel and 8-pixel
        // drawables for the front and back icons; this package gets value 4.
        install("com.t.dream", "Dream", null, activity("com.t.dream.Main", null), activity("com.t.dream.Vr", dream));
        pm.addDrawableResolution("com.t.dream", 0x7f020001, icon(6));
        pm.addDrawableResolution("com.t.dream", 0x7f020002, icon(8));
        // No metadata and no activities, so this package is not a VR app and has no icon.
        install("com.t.flat", "Flat", null);
    }

    @Test
    public void vrAppsAreListedWithLabelsAndPlatforms() {
        AppManager manager = new AppManager(app);
        // Each printed number is the app's platform value; the combined mask returns the packages
        // with values 2 and 4, the single mask only the one with 1.
        assertEquals("com.t.dream=Dream 4;com.t.gear=Gear 2;", describe(manager.getVrAppInfoList(AppInfo.VR_PLATFORM_GEARVR | AppInfo.VR_PLATFORM_DAYDREAM)));
        assertEquals("com.t.board=Board 1;", describe(manager.getVrAppInfoList(AppInfo.VR_PLATFORM_CARDBOARD)));
    }

    @Test
    public void iconPathsSavePngFiles() {
        AppManager manager = new AppManager(app);
        // A null argument lists every installed package, VR or not.
        TreeMap<String, AppInfo> apps = apps(manager.getAppInfoList(null));
        AppInfo gear = apps.get("com.t.gear");
        // Icon files are named package_label_ followed by FrontIcon, BackIcon or Icon, with .png,
        // inside mPersistentDataPath.
        assertEquals("com.t.dream_Dream_FrontIcon.png", apps.get("com.t.dream").getFrontIconPath());
        assertEquals("com.t.dream_Dream_BackIcon.png", apps.get("com.t.dream").getBackIconPath());
        assertEquals("com.t.gear_Gear_Icon.png", gear.getIconPath());
        assertEquals("com.t.gear_Gear_Icon.png", gear.getFrontIconPath());
        String dir = manager.mPersistentDataPath + "/";
        // The decoded widths prove each file holds the matching drawable: 6 front and 8 back for
        // dream, 4 for gear.
        assertEquals(6, BitmapFactory.decodeFile(dir + "com.t.dream_Dream_FrontIcon.png").getWidth());
        assertEquals(8, BitmapFactory.decodeFile(dir + "com.t.dream_Dream_BackIcon.png").getWidth());
        assertEquals(4, BitmapFactory.decodeFile(dir + "com.t.gear_Gear_Icon.png").getWidth());
        // A missing icon gives an empty path rather than null.
        assertEquals("", gear.getBackIconPath());
        assertEquals("", apps.get("com.t.flat").getIconPath());
    }

    @Test
    public void filterSkipsBeforeBuildingAndDisposesRejected() throws Exception {
        List<AppInfo> list = new ArrayList<>();
        List<AppInfo> submitted = new ArrayList<>();
        AppManager.AppInfoFilter filter = new AppManager.AppInfoFilter() {
            @Override public boolean onFilter(PackageInfo packageInfo) {
                // onFilter sees only the PackageInfo, so board and flat are dropped before any
                // AppInfo is built, and onSubmit never sees them.
                return packageInfo.packageName.matches("com.t.(gear|dream)");
            }

            @Override public boolean onSubmit(AppInfo appInfo) {
                submitted.add(appInfo);
                // Only the entry whose platform equals VR_PLATFORM_DAYDREAM is kept; dream's 4
                // passes and gear's 2 is rejected.
                return appInfo.mVrPlatform == AppInfo.VR_PLATFORM_DAYDREAM;
            }
        };
        // The list passed in is the one filled and returned.
        assertSame(list, new AppManager(app).getAppInfoList(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, filter, list));
        assertEquals("com.t.dream=Dream 4;com.t.gear=Gear 2;", describe(submitted));
        assertEquals("com.t.dream=Dream 4;", describe(list));
        // The rejected gear entry saved no icon, and the package manager's own icon bitmap is not
        // recycled when that entry is disposed.
        assertEquals("", apps(submitted).get("com.t.gear").getIconPath());
        assertFalse(((BitmapDrawable) app.getPackageManager().getApplicationIcon("com.t.gear")).getBitmap().isRecycled());
    }

    @Test
    public void startActivityLaunchesThePackage() {
        // A MAIN/LAUNCHER filter on a flat activity gives that package a launch entry.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName("com.t.flat", "com.t.flat.Main");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
        TreeMap<String, AppInfo> apps = apps(new AppManager(app).getAppInfoList(null));
        apps.get("com.t.board").startActivity(); // no launcher entry: nothing to start
        assertNull(shadowOf(app).getNextStartedActivity());
        apps.get("com.t.flat").startActivity();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    private void install(String packageName, String label, Bundle metaData, ActivityInfo... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.metaData = metaData;
        info.activities = activities;
        pm.installPackage(info);
    }

    private static ActivityInfo activity(String name, Bundle metaData) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = name;
        activity.metaData = metaData;
        return activity;
    }

    private static BitmapDrawable icon(int size) {
        return new BitmapDrawable(null, Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    /** The test's apps by package. */
    private static TreeMap<String, AppInfo> apps(List<AppInfo> list) {
        TreeMap<String, AppInfo> apps = new TreeMap<>();
        for (AppInfo info : list) {
            if (info.mPackageName.startsWith("com.t.")) {
                apps.put(info.mPackageName, info);
            }
        }
        return apps;
    }

    /** The test's apps as {package=label platforms}. */
    private static String describe(List<AppInfo> list) {
        // Entries appear in package order because the TreeMap sorts them, e.g. "com.t.dream=Dream
        // 4;com.t.gear=Gear 2;".
        String text = "";
        for (AppInfo info : apps(list).values()) {
            text += info.mPackageName + "=" + info.mName + " " + info.mVrPlatform + ";";
        }
        return text;
    }
}
