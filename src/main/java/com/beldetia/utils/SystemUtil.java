/*
 * Wraps PackageManager and permission lookups for the running app. A package that cannot be found
 * becomes null or false instead of an exception.
 */
package com.beldetia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SystemUtil {
    /**
     * The meta-data of the application's manifest, or null when it has none or there is no context.
     */
    public static Bundle getApplicationMetaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Without GET_META_DATA the returned ApplicationInfo would not carry the manifest
            // meta-data.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks only for the basic info; the call matters only for whether it throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either the IPC caller or this process holds the
        // permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
