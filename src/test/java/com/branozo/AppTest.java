/*
 * Robolectric tests of App's startup and activity handling, CommonContentProvider's exit path,
 * Main's shutdown and the debug switch. Exits are caught through TestSupport.trapExit, which
 * records each exit code; an exit shows up as a SecurityException. Work that runs on the code's
 * own threads is awaited with waitFor, which lets real time pass while the main looper's clock
 * runs on. Private Main methods are reached through reflection.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebViewFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the main looper's clock on until the condition holds; the code's own threads take real time. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms real sleep, each moving the looper by 500 ms: about 5 s real
        // and 50 s of looper time before the final assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void appStartsFirebaseAndGivesOnlyOtherProcessesAWebViewSuffix() {
        assertTrue(logged("FirebaseApp", "initializeApp: com.mf.town"));
        // The default process gets no WebView data directory suffix.
        assertNull(TestSupport.get(WebViewFactory.class, "sDataDirectorySuffix"));

        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.mf.town:Ads", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(game));
        // When a process with this pid is listed under a name, that name becomes the suffix.
        App.initWebViewDataDirectory(app);
        assertEquals("com.mf.town:Ads", TestSupport.get(WebViewFactory.class, "sDataDirectorySuffix"));

        game.pid = Process.myPid() + 1;
        // When no listed process has this pid, the suffix falls back to the ":Game" name.
        App.initWebViewDataDirectory(app);
        assertEquals("com.mf.town:Game", TestSupport.get(WebViewFactory.class, "sDataDirectorySuffix"));
    }

    @Test
    public void closeTopActivityFinishesTheResumedActivityButNeverCandyMain() {
        ActivityController<candy.Main> candyMain = Robolectric.buildActivity(candy.Main.class).setup();
        // candy.Main is the resumed activity here, yet it is not finished.
        App.closeTopActivity();
        assertFalse(candyMain.get().isFinishing());

        Main main = TestSupport.launch().get();
        App.closeTopActivity();
        assertTrue(main.isFinishing());
    }

    @Test
    public void providerFinishesSplashAndExitsOnlyForFinish() {
        Robolectric.setupContentProvider(CommonContentProvider.class, "com.mf.town.provider");
        Uri uri = Uri.parse("content://com.mf.town.provider");
        ContentValues other = new ContentValues();
        other.put("finishSplashKey", "finished");
        // Any value other than "finish" still returns 1 row and neither exits nor finishes
        // anything.
        assertEquals(1, app.getContentResolver().update(uri, other, null, null));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<Integer> exits = TestSupport.trapExit();
        ContentValues finish = new ContentValues();
        finish.put("finishSplashKey", "finish");
        try {
            // "finish" finishes the splash activity and exits with code 0, which surfaces here as
            // a SecurityException.
            app.getContentResolver().update(uri, finish, null, null);
            fail("the process should exit");
        } catch (SecurityException expected) {
            assertEquals(List.of(0), exits);
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void mainFinishingCallsLuaExitThenSignalsSplashAndExits() throws Exception {
        ActivityController<Main> main = TestSupport.launch();
        List<Integer> exits = TestSupport.trapExit();
        main.get().finish();
        try {
            // Pausing a finishing Main records an exception through Crashlytics, makes the
            // provider finish the splash and exit with 0, then Main exits again 500 ms later.
            main.pause();
            fail("the splash process should exit");
        } catch (SecurityException expected) {
            // CommonContentProvider ended the splash process; Main's own exit follows 500 ms later.
        }
        assertTrue(logged("FirebaseCrashlytics", "recordException"));
        assertTrue(SplashActivity.currentActivity.isFinishing());
        assertEquals(List.of(0), exits);
        // Main's own exit runs on real time, so it is awaited until two exits are recorded.
        waitFor(() -> exits.size() == 2);
    }

    @Test
    public void debugAgentIsOffWithoutAConfigAnswerAndWritesTheSwitchWhenOn() throws Exception {
        File config = new File(app.getApplicationInfo().dataDir, DebuggingAgent.CONFIG_FILE);
        // A stale file with switch=1 exists before launch; Main then applies the switch as off and
        // deletes it.
        Files.writeString(config.toPath(), "version=1.0\nswitch=1\n");
        Main main = TestSupport.launch().get();
        waitFor(() -> !config.exists());

        main.getApplicationInfo().nativeLibraryDir = "/data/app/com.mf.town/lib/arm64";
        // Private startDebugAgent(version, flag) is called directly; a flag of 1 writes the file.
        java.lang.reflect.Method start = Main.class.getDeclaredMethod("startDebugAgent", String.class, int.class);
        start.setAccessible(true);
        start.invoke(main, "2.4", 1);
        // The file is written on DebuggingAgent's own thread, so the test waits for content.
        waitFor(() -> config.length() > 0);
        String text = Files.readString(config.toPath());
        assertTrue(text, text.contains("version=2.4") && text.contains("switch=1")
                && text.contains("nativeLibraryDir=/data/app/com.mf.town/lib/arm64"));
    }

    @Test
    public void debugSwitchFollowsFlagIncludesAndExcludes() throws Exception {
        Main main = TestSupport.launch().get();
        java.lang.reflect.Method isDebugOn = Main.class.getDeclaredMethod("isDebugOn", JSONObject.class);
        isDebugOn.setAccessible(true);
        // Flag 0, 3 or missing gives false and 1 gives true. With flag 2 the lists decide: an
        // empty includes list gives false even with empty excludes, while no includes list with
        // empty or unmatched excludes gives true; "Robolectric" in excludes alone gives false, yet
        // "robolectric" in excludes does not block the includes match.
        String[][] cases = {
                {"{\"flag\":0}", "false"}, {"{\"flag\":1}", "true"}, {"{\"flag\":3}", "false"}, {"{}", "false"},
                {"{\"flag\":2,\"includes\":[\"Pixel\",\"ROBOLECTRIC\"],\"excludes\":[\"robolectric\"]}", "true"},
                {"{\"flag\":2,\"includes\":[],\"excludes\":[]}", "false"},
                {"{\"flag\":2,\"excludes\":[\"Robolectric\"]}", "false"},
                {"{\"flag\":2,\"excludes\":[\"pixel 7\"]}", "true"},
                {"{\"flag\":2,\"excludes\":[]}", "true"}};
        for (String[] c : cases) {
            assertEquals(c[0], Boolean.valueOf(c[1]), isDebugOn.invoke(main, new JSONObject(c[0])));
        }
    }
}
