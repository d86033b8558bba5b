/*
 * Robolectric tests of the launch path: SplashActivity starts Main and hands on only some of its
 * extras and data. Main binds the service, asks for the notification permission and shows the
 * autotest button. The autotest round trip goes from the button through a restart to Platform's
 * auto-run state and callback. splashHandsOn builds a splash screen from an intent and returns the
 * Main intent it started, so each case checks exactly what crosses from Splash to Main.
 */
package com.branozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.branozo.onesdk.Platform;
import com.mf.reslibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** SplashActivity built with these extras and data; returns the intent it starts Main with. */
    private static Intent splashHandsOn(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        return toMain;
    }

    @Test
    public void launcherStartsSplashThenMainWithUnityViewAndBoundService() {
        Main main = TestSupport.launch().get();
        ViewGroup content = SplashActivity.currentActivity.findViewById(android.R.id.content);
        // The splash screen's first content child is drawn in the colour 0xFF1B5E20.
        assertEquals(0xFF1B5E20, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // By the time launch returns, Main holds the service's controller.
        assertNotNull(main.isdkController);
        assertTrue(main.findViewById(R.id.mf_autotest_btn) instanceof Button);
        // The text field exists only after the first button click.
        assertNull(main.findViewById(R.id.mf_autotest_et));
        assertSame(main, App.getInstance().getTopActivity());
    }

    @Test
    public void splashHandsOnCallClassDataAndOnlyStartAutoRunMessages() {
        Uri link = Uri.parse("com.mf.town://vpc-complete?sessionId=s1");
        Intent toMain = splashHandsOn(new Intent().setData(link).putExtra("call_class", "call_from_ad")
                .putExtra("call_from_auto_run", "case7 StartAutoRun"));
        // call_class, the deep link data and a StartAutoRun message all reach Main unchanged.
        assertEquals("call_from_ad", toMain.getStringExtra("call_class"));
        assertEquals(link, toMain.getData());
        assertEquals("case7 StartAutoRun", toMain.getStringExtra("call_from_auto_run"));

        toMain = splashHandsOn(new Intent().putExtra("call_class", "").putExtra("call_from_auto_run", "StopAutoRun"));
        // An empty call_class and a message without StartAutoRun are dropped, and no data is
        // passed.
        assertFalse(toMain.hasExtra("call_class"));
        assertFalse(toMain.hasExtra("call_from_auto_run"));
        assertNull(toMain.getData());

        // Only the splash screen the service still points at is let go when it is destroyed.
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        // Destroying a splash screen that is no longer currentActivity leaves the newer one in
        // place.
        first.pause().stop().destroy();
        assertSame(second.get(), SplashActivity.currentActivity);
        second.pause().stop().destroy();
        assertNull(SplashActivity.currentActivity);
    }

    @Test
    public void notificationPermissionIsAskedOnceOnly() {
        Main main = TestSupport.launch().get();
        assertNotNull(main.getISDKController());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        main.getISDKController();
        main.gameInit();
        // The same request object shows that later getISDKController and gameInit calls asked
        // nothing more.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void autotestButtonAddsTheFieldThenRestartsWithItsText() {
        Main main = TestSupport.launch().get();
        Button button = main.findViewById(R.id.mf_autotest_btn);
        // The first click adds the text field, and Platform.updateAutoRunStatus then writes into
        // it.
        button.performClick();
        EditText field = main.findViewById(R.id.mf_autotest_et);
        assertSame(main.editText, field);
        Platform.updateAutoRunStatus("running case 3");
        assertEquals("running case 3", field.getText().toString());

        field.setText("case3 StartAutoRun");
        // A second click with text finishes Main and restarts through SplashActivity.
        button.performClick();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        // The restart goes through SplashActivity into a new Main that shows the message at once.
        Main next = Robolectric.buildActivity(Main.class, splashHandsOn(restart)).setup().get();
        assertEquals("case3 StartAutoRun", ((EditText) next.findViewById(R.id.mf_autotest_et)).getText().toString());
        // The new Main shows the message and sets Platform's auto-run message and flag from it.
        assertEquals("case3 StartAutoRun", Platform.getAutoRunMessage());
        assertTrue(Platform.getAutoRunFlag());

        List<String> got = new ArrayList<>();
        // With no callback set, onAutoRunCallback returns false; once one is set, it returns true
        // and passes the JSON on unchanged.
        assertFalse(Platform.onAutoRunCallback("{}"));
        Platform.setAutoRunCallback(got::add);
        assertTrue(Platform.onAutoRunCallback("{\"case\":3}"));
        assertEquals(List.of("{\"case\":3}"), got);

        // Clearing the message also clears the flag.
        Platform.setAutoRunMessage("", false);
        assertFalse(Platform.getAutoRunFlag());
        assertEquals("", Platform.getAutoRunMessage());
    }
}
