/*
 * Wraps one installed package for an app list. The constructor reads the package's label and icon
 * through the owning AppManager's PackageManager, detects at most one VR platform from manifest
 * metadata and activities, and keeps bitmaps of the icons. The path getters write those bitmaps as
 * PNG files under the manager's persistent data path and return the bare file name. dispose
 * releases the bitmaps, and startActivity launches the package through the manager's context.
 */
package com.beldetia.os;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppInfo {

    protected PackageInfo mPackageInfo;
    protected Drawable mIcon;
    protected Bitmap mIconBm;

    protected String mName;
    protected String mPackageName;

    public static final int VR_PLATFORM_CARDBOARD = 1;
    public static final int VR_PLATFORM_GEARVR = 2;
    public static final int VR_PLATFORM_DAYDREAM = 4;

    /** Optional<br/>Can be 0 - none VR platform, or bitwise combination of <br/><i>VR_PLATFORM_CARDBOARD | VR_PLATFORM_GEARVR | VR_PLATFORM_DAYDREAM</i>*/
    protected int mVrPlatform;

    /**
     * Set only for Daydream apps, from the activity's vr.icon and vr.icon_background resources.
     */
    protected Drawable mFrontIcon;
    protected Bitmap mFrontIconBm;
    protected Drawable mBackIcon;
    protected Bitmap mBackIconBm;

    protected AppManager mManager;

    public AppInfo(AppManager ownerManager, PackageInfo packageInfo) {
        mManager = ownerManager;
        mPackageInfo = packageInfo;

        // With no PackageInfo, every other field stays null and mVrPlatform stays 0, so the path
        // getters return an empty string.
        if (mPackageInfo == null) return;
        // Null unless the package was fetched with PackageManager.GET_META_DATA; activities
        // likewise need GET_ACTIVITIES, and AppManager passes both.
        Bundle mainMetaData = mPackageInfo.applicationInfo.metaData;

        mPackageName = mPackageInfo.packageName;
        mName = mPackageInfo.applicationInfo.loadLabel(mManager.mPackageManager).toString();
        mIcon = mManager.mPackageManager.getApplicationIcon(mPackageInfo.applicationInfo);
        mIconBm = drawable2Bitmap(mIcon);

        //VR platform
        mVrPlatform = 0;
        //Check if GearVR supported
        if ((mVrPlatform == 0) && (mainMetaData != null)) {
            String supportedVrMode = mainMetaData.getString("com.samsung.android.vr.application.mode", "");
            if ("vr_only".equals(supportedVrMode)) {
                mVrPlatform |= VR_PLATFORM_GEARVR;
            }
        }
        //Check if Cardboard or Daydream supported
        if ((mVrPlatform == 0) && (mPackageInfo.activities != null) && (mPackageInfo.activities.length != 0)) {
            for (ActivityInfo activityInfo : mPackageInfo.activities) {
                // The first activity that matches either test decides: a GoogleUnityActivity name
                // means Cardboard, and a vr.icon metadata entry means Daydream.
                if ("com.google.unity.GoogleUnityActivity".equals(activityInfo.name)) {
                    mVrPlatform |= VR_PLATFORM_CARDBOARD;
                    break;
                }

                Bundle metaData = activityInfo.metaData;
                if (metaData == null) { continue; }
                if (metaData.get("com.google.android.vr.icon") != null) {
                    mVrPlatform |= VR_PLATFORM_DAYDREAM;
                    mFrontIcon = mManager.mPackageManager.getDrawable(mPackageName, metaData.getInt("com.google.android.vr.icon"), mPackageInfo.applicationInfo);
                    mFrontIconBm = drawable2Bitmap(mFrontIcon);
                    mBackIcon = mManager.mPackageManager.getDrawable(mPackageName, metaData.getInt("com.google.android.vr.icon_background"), mPackageInfo.applicationInfo);
                    mBackIconBm = drawable2Bitmap(mBackIcon);
                    break;
                }
            }
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap, shared with the drawable. A NinePatchDrawable is
     * drawn at its intrinsic size into a new bitmap, ARGB_8888 when not opaque and RGB_565 when
     * opaque. Any other type yields null, which makes the path getters return an empty string.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            bitmap = bd.getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {   //No supported drawable type.
        }
        return bitmap;
    }

    /**
     * Afterwards the path getters return "" because every bitmap field is null. Only bitmaps drawn
     * here are recycled: a BitmapDrawable's own bitmap may be shared with other users of the icon.
     */
    public void dispose() {
        if (mIconBm != null) { if (!(mIcon instanceof BitmapDrawable)) mIconBm.recycle(); mIconBm = null; }
        if (mFrontIconBm != null) { if (!(mFrontIcon instanceof BitmapDrawable)) mFrontIconBm.recycle(); mFrontIconBm = null; }
        if (mBackIconBm != null) { if (!(mBackIcon instanceof BitmapDrawable)) mBackIconBm.recycle(); mBackIconBm = null; }
    }

    public String getBackIconPath() {
        return getBitmapPath("BackIcon", mBackIconBm);
    }

    public String getBitmapPath(String iconSuffix, Bitmap iconBm) {
        if (iconBm == null) { return ""; }
        // For example, package com.example.app with label A/B and suffix Icon becomes
        // com.example.app_A_B_Icon.png; replacing slashes keeps a label from naming a
        // subdirectory.
        String fileName = mPackageName + "_" + mName + "_" + iconSuffix + ".png";
        fileName = fileName.replace("/", "_");
        try {
            // Saved without overwrite, so an existing file of that name is kept as it is. A failed
            // save is only printed, and the name, relative to mPersistentDataPath, is still
            // returned.
            saveBitmap(mManager.mPersistentDataPath, fileName, iconBm, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileName;
    }

    public String getFrontIconPath() {
        // Apps without a Daydream front icon fall back to the main icon file.
        return (mFrontIconBm == null) ? getIconPath() : getBitmapPath("FrontIcon", mFrontIconBm);
    }

    public String getIconPath() {
        return getBitmapPath("Icon", mIconBm);
    }

    public void saveBitmap(String path, String bitmapName, Bitmap bitmap, boolean overwrite) throws IOException {
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            // If the directory cannot be made, opening the file fails with FileNotFoundException,
            // which is caught and printed.
            if (! file.exists()) {
                file.mkdirs();
            }
            String saveFilePath = path + "/" + bitmapName;

            if (!overwrite && new File(saveFilePath).exists()) {
                return;
            }
            fos = new FileOutputStream(saveFilePath);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Flush and close are tried separately, so a failed flush still lets the stream close.
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startActivity() {

        // getLaunchIntentForPackage returns null for packages without a launcher entry, which
        // have nothing to start.
        Intent intent = mManager.mPackageManager.getLaunchIntentForPackage(mPackageName);

        if (intent != null) mManager.mContext.startActivity(intent);
    }

}
