/*
 * Static one-line helpers that build Android notification channels, channel groups and
 * notification builders, and set a window's display-cutout mode. Each one takes its values as
 * parameters and either returns the new object or writes the field directly, and noOp does
 * nothing. Notification channels need Android 8.0 and the cutout field needs Android 9, so callers
 * must check the SDK level first.
 */
package com.branozo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.view.WindowManager;

public final class App$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ NotificationChannelGroup createNotificationChannelGroup(String str, CharSequence name) {
        return new NotificationChannelGroup(str, name);
    }

    public static /* synthetic */ NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    public static /* synthetic */ Notification.Builder createNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }
}
