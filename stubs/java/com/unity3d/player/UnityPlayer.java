package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, the host engine that loads this plug-in. It holds the
 * members the plug-in uses: the current activity, and UnitySendMessage, which prints the message
 * it would hand to a game object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
