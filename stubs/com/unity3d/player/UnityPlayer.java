/*
 * Stand-in for the Unity engine's player view. The engine is a host program and is not rebuilt
 * here: this view only records the activity and context the engine would expose and logs the
 * messages that Java sends to the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static Context currentContext;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        currentContext = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
