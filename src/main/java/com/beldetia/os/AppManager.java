/*
 * Lists installed packages as AppInfo objects, using the PackageManager and external-storage data
 * path taken from the context given to the constructor. An optional AppInfoFilter screens each
 * PackageInfo before the costly AppInfo build, then accepts or disposes each built AppInfo.
 * getVrAppInfoList applies such a filter to the VR platform mask.
 */
package com.beldetia.os;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppManager {

    protected PackageManager mPackageManager;
    protected Context mContext;
    protected String mPersistentDataPath;

    private static final String TAG = AppManager.class.getSimpleName();

    public AppManager(Context appContext) {
        mContext = appContext;
        // With a null context every field stays null, and getAppInfoList returns its list without
        // adding anything.
        if (mContext != null) {
            mPackageManager = mContext.getPackageManager();
            // AppInfo.getBitmapPath saves icon PNG files under this directory.
            mPersistentDataPath = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + mContext.getPackageName() + "/files";
            Log.i(TAG, "AppManager is initialized successfully:mPersistentDataPath="+mPersistentDataPath);
        }
    }

    public List<AppInfo> getAppInfoList(int flags, final AppInfoFilter filter, List<AppInfo> list) {
        // Entries are appended to a list the caller passes in, which is not cleared first.
        if (list == null) {
            list = new ArrayList<AppInfo>();
        }
        if (mPackageManager != null) {
            List<PackageInfo> packageInfos = mPackageManager.getInstalledPackages(flags);
            if (filter == null) {
                for (PackageInfo packageInfo : packageInfos) {
                    AppInfo appInfo = new AppInfo(this, packageInfo);
                    list.add(appInfo);
                }
            } else {
                for (PackageInfo packageInfo : packageInfos) {
                    //Pre-process
                    if (!filter.onFilter(packageInfo)) { continue; }
                    //Prepare data
                    AppInfo appInfo = new AppInfo(this, packageInfo);
                    //Post-process
                    if (filter.onSubmit(appInfo)) {
                        list.add(appInfo);
                    } else { appInfo.dispose(); }
                }
            }

        }
        return list;
    }

    public List<AppInfo> getAppInfoList(final AppInfoFilter filter) {
        return getAppInfoList(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, filter, null);
    }

    public List<AppInfo> getVrAppInfoList(final int vrPlatformMask) {
        return getAppInfoList(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, new AppInfoFilter() {
            @Override public boolean onFilter(PackageInfo packageInfo) {
                return true;
            }

            @Override public boolean onSubmit(AppInfo appInfo) {
                // Keeps apps that share any bit with the mask: with CARDBOARD|DAYDREAM (5), a
                // GearVR app (2) gives 2 & 5 = 0 and is dropped, and a mask of 0 keeps none.
                return (appInfo.mVrPlatform & vrPlatformMask) != 0;
            }
        }, null);
    }

    public static interface AppInfoFilter {
        /**Callback method to filter out app info from all installed packages prior process.
         * @return True to fetch app info data, or ignore this app installed package.*/
        boolean onFilter(PackageInfo packageInfo);
        /**
         * Returns true to keep the built AppInfo; false makes getAppInfoList dispose it.
         */
        boolean onSubmit(AppInfo appInfo);
    }

}
