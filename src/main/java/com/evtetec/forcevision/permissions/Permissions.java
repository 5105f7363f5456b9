package com.evtetec.forcevision.permissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class Permissions
{
    public static class PermissionFragment extends Fragment
    {
        public String[] permissions;

        @Override
        public void onStart()
        {
            super.onStart();

            if (permissions != null) {
               ArrayList<String> reqPermissions = new ArrayList<>();

               for (int i = 0; i < permissions.length; i++)
                   reqPermissions.add(permissions[i]);

               // Runs on every onStart while the fragment is added; it is removed once answered, so
               // the request is not made again when the app comes back.
               if (reqPermissions.size() > 0)
                   requestPermissions(reqPermissions.toArray(new String[0]), 12124);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
        {
            Log.i("Unity", "onRequestPermissionsResult");

            switch (requestCode) {
            // Must match the request code used in onStart, or the reply to Unity is never sent.
            case 12124:
            {
               // Every permission of the request must be granted. An empty result array, as when
               // the request is interrupted, reports "false".
               boolean bGranted = grantResults.length > 0;
               for (int i = 0; i < grantResults.length; i++)
                   bGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
               if (bGranted) {
                  Log.i("Unity", "granted");
                  UnityPlayer.UnitySendMessage("StereoSetupCanvas", "onRequestPermissionsResult", "true");
               }
               else {
                   Log.i("Unity", "denied");
                   UnityPlayer.UnitySendMessage("StereoSetupCanvas", "onRequestPermissionsResult", "false");
               }
               getFragmentManager().beginTransaction().remove(this).commit();

               break;
            }

            default:
               break;
            }
        }
    }

    public static void GotoApplicationSettings()
    {
        // Always run this code on the UI Thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Check if the current android activity is fine. If somehow it's null then do nothing
                if (UnityPlayer.currentActivity != null) {
                    // Point the intent at the details page of this app, identified by its package name
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri uri = Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName());
                    intent.setData(uri);

                    // Opens system's android settings, from where you can explicitly activate the
                    // basic permissions given by Android
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Once left, the settings screen stays out of the back stack and the recents
                    // list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    UnityPlayer.currentActivity.startActivity(intent);
                }
            }
        });
    }

    public static void RequestPermission(String[] permissionList)
    {
        // An empty or null list throws here, before any fragment is added.
        Log.i("Unity", "permission0 = " + permissionList[0]);
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissionList;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Container id 0 attaches the fragment without a view. Commit is asynchronous, so the
        // request is made later, once the fragment starts.
        ft.add(0, fragment);
        ft.commit();
    }

    public static boolean CheckPermission(String[] permissionList)
    {
        // Returns false at the first permission not granted. An empty list returns true.
        for (int i = 0; i < permissionList.length; i++) {
            int permissionCheck =
                UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissionList[i]);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
