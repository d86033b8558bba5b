/*
 * Static pass-through helpers. Each one either builds a platform object or forwards a single call
 * to the instance it is given, passing the arguments through unchanged. They keep no state, so
 * callers may use them in any order.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.foreground.SystemForegroundService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
   public static TracingConfig.Builder createTracingConfigBuilder() {
      return new TracingConfig.Builder();
   }

   /**
    * The flags value goes straight to the platform constructor; it is expected to be a
    * TriggerContentUri flag such as FLAG_NOTIFY_FOR_DESCENDANTS, or zero.
    */
   public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int flags) {
      return new JobInfo.TriggerContentUri(uri, flags);
   }

   /**
    * The body is empty, so calling it has no effect.
    */
   public static void noOp() {
   }

   public static void saveAttributeDataForStyleable(RecyclerView instance, Context context, int[] data, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
      instance.saveAttributeDataForStyleable(context, data, attributeSet, typedArray, defStyleAttr, defStyleRes);
   }

   public static void saveAttributeDataForStyleable(ViewPager2 instance, Context context, int[] data, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
      instance.saveAttributeDataForStyleable(context, data, attributeSet, typedArray, defStyleAttr, defStyleRes);
   }

   /**
    * Uses the three-argument platform overload, which also declares the foreground service type to
    * the system.
    */
   public static void startForeground(SystemForegroundService instance, int notificationId, Notification notification, int foregroundServiceType) {
      instance.startForeground(notificationId, notification, foregroundServiceType);
   }
}
