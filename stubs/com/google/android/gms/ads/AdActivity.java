/*
 * Stand-in for the Google Mobile Ads SDK's full-screen ad screen. The ad that started it plays
 * when the screen comes up, a tap on it is a click, and closing the screen closes the ad. The
 * device (or a test) creates the started activity; until then nothing shows.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AdActivity extends Activity {
    /** What an ad does when its screen comes up, when the player taps it and when they close it. */
    public interface Presentation {
        void shown();

        void clicked();

        void closed();
    }

    private static Presentation next;
    private Presentation presentation;

    public static void start(Activity from, Presentation presentation) {
        next = presentation;
        from.startActivity(new Intent(from, AdActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presentation = next;
        next = null;
        View ad = new View(this);
        ad.setBackgroundColor(0xFF263238);
        ad.setOnClickListener(v -> presentation.clicked());
        setContentView(ad);
        if (presentation != null) {
            presentation.shown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presentation != null) {
            presentation.closed();
        }
    }
}
