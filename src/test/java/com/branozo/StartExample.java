package com.branozo;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host: Robolectric plays the device and the system (Play services and
 * the Play Store installed, the service binding that Android makes, the launcher intent from the
 * manifest to SplashActivity, then the activity it starts). The app does the rest. Run it by name
 * (see README); it prints the app's log and where the app ended up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Main main = TestSupport.launch().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        Activity top = App.getInstance().getTopActivity();
        System.out.println("Ended up in: " + top.getClass().getName() + " (Unity's activity: "
                + UnityPlayer.currentActivity.getClass().getSimpleName() + "), ad service bound: "
                + (main.getISDKController() != null));
    }
}
