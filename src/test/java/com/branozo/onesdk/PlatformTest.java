/*
 * Checks Platform's static device getters, BIManager's analytics posts, and ScreenAdaptationUtil's
 * cutout helpers, mostly after TestSupport.launch() has run SplashActivity and Main. The OkHttp
 * client that TestSupport.reset() installs captures the posts. posted waits for that client's
 * dispatcher to drain before counting, and body and action parse the captured JSON. Tests drive
 * delays and retries by advancing the main looper clock with idle(ms). Two class-wide shadows
 * supply memory and per-uid storage figures, and tests set other device state through Robolectric
 * shadows or by writing Build and Environment fields through reflection.
 */
package com.branozo.onesdk;

import static com.branozo.onesdk.Platform.GetChannel;
import static com.branozo.onesdk.Platform.StartGoogleAdidRetrive;
import static com.branozo.onesdk.Platform.getAppDataSize;
import static com.branozo.onesdk.Platform.getEnterSUuid;
import static com.branozo.onesdk.Platform.getEnterTotalTime;
import static com.branozo.onesdk.Platform.getEnterUuid;
import static com.branozo.onesdk.Platform.getFcmToken;
import static com.branozo.onesdk.Platform.getGoogleAdid;
import static com.branozo.onesdk.Platform.getLanguage;
import static com.branozo.onesdk.Platform.getLocale;
import static com.branozo.onesdk.Platform.getMA;
import static com.branozo.onesdk.Platform.getMCC;
import static com.branozo.onesdk.Platform.getMNC;
import static com.branozo.onesdk.Platform.getMemoryUsed;
import static com.branozo.onesdk.Platform.getMetaValue;
import static com.branozo.onesdk.Platform.getRemainingDiskSpaceInBytes;
import static com.branozo.onesdk.Platform.getTotalDiskSpaceInBytes;
import static com.branozo.onesdk.Platform.getVersionName;
import static com.branozo.onesdk.Platform.hasNotch;
import static com.branozo.onesdk.Platform.isAppInstalled;
import static com.branozo.onesdk.Platform.openAppSettings;
import static com.branozo.onesdk.Platform.startCatappultPurchase;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.getBoundingRect;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.getBoundingRects;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.getHuaweiSafeInsets;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.getSafeInset;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.hasNotchXiaoMi;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.isDisplayNotchStatus;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.isHuaweiSupport;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.isLenovoSupport;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.isVivoRound;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.isVivoSupport;
import static com.branozo.onesdk.utils.ScreenAdaptationUtil.isZTESupport;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.branozo.Main;
import com.branozo.TestSupport;
import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.bi.OkhttpUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two nested shadows are registered for every test in this class, so Pss.kb and the fixed
 * storage figure apply throughout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformTest.Pss.class, PlatformTest.Stats.class})
public class PlatformTest {
    /** Answers Robolectric leaves empty: our process's PSS, storage stats for our uid. */
    @Implements(ActivityManager.class)
    public static class Pss extends ShadowActivityManager {
        /**
         * Set by a test before reading memory. It is static, so the last value stays in place for
         * the rest of the run.
         */
        static int kb;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo m = new Debug.MemoryInfo();
            // Only otherPss is filled and getMemoryUsed comes out as kb × 1024, so kb 150000 reads
            // as 153600000.
            m.otherPss = kb;
            return new Debug.MemoryInfo[]{m};
        }
    }

    @Implements(StorageStatsManager.class)
    public static class Stats extends ShadowStorageStatsManager {
        @Implementation
        protected StorageStats queryStatsForUid(UUID vol, int uid) {
            StorageStats s = new StorageStats();
            // Fixed figure that getAppDataSize returns once a volume maps to this query.
            s.dataBytes = 7340032;
            // Only the default storage UUID with this app's uid gets stats; any other volume or
            // uid gets null.
            return StorageManager.UUID_DEFAULT.equals(vol) && uid == RuntimeEnvironment.getApplication().getApplicationInfo().uid ? s : null;
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for OkHttp's calls and callbacks to end, then counts the posts. */
    static void posted(int n) throws Exception {
        // Reads the client that TestSupport.reset installed, so the wait covers the same
        // dispatcher that records posts.
        Dispatcher d = ((OkHttpClient) TestSupport.get(OkhttpUtil.class, "mOkHttpClient")).dispatcher();
        // Polls every 10 ms for up to 500 rounds (about 5 s) until no call is running or queued.
        // This matters because OkHttp runs calls on its own threads, outside the looper.
        for (int i = 0; i < 500 && d.runningCallsCount() + d.queuedCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        // An exact count, so an extra or missing post, including a retry, fails the test.
        assertEquals(n, TestSupport.analyticsRequests.size());
    }

    static JSONObject body(int i) throws Exception {
        Buffer b = new Buffer();
        // Writes the captured request body into a buffer so it can be read back as UTF-8 JSON.
        TestSupport.analyticsRequests.get(i).body().writeTo(b);
        return new JSONObject(b.readUtf8());
    }

    static JSONObject action(int i) throws Exception {
        // The action field is itself a JSON string inside the first data element, so it is parsed
        // a second time.
        return new JSONObject(body(i).getJSONArray("data").getJSONObject(0).getString("action"));
    }

    static WindowInsets cut(int l, int t, Rect left, Rect top) {
        // l and t become the left and top safe insets, with right 20 and bottom 30 fixed. Rects
        // are given only for the left and top sides.
        return new WindowInsets.Builder().setDisplayCutout(new DisplayCutout(Insets.of(l, t, 20, 30), left, top, null, null)).build();
    }

    static Activity as(String pkg) {
        // The activity uses the application as its base context but reports the given package
        // name, so code that reads the package name sees pkg.
        return new Activity() {
            { attachBaseContext(RuntimeEnvironment.getApplication()); }

            public String getPackageName() {
                return pkg;
            }
        };
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void mainCreatePostsEnterEventWithClientHeader() throws Exception {
        // The release string appears as the last device field of the Candy-Client header.
        ShadowBuild.setVersionRelease("14");
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService("phone"));
        // With this SIM state the operator is readable, and 310260 ends up in the header's system
        // field.
        tm.setSimState(5);
        tm.setSimOperator("310260");
        TestSupport.launch();
        posted(1);
        Request r = TestSupport.analyticsRequests.get(0);
        assertEquals("POST https://analytics.example/dotJSON application/json;charset=utf-8", r.method() + " " + r.url() + " " + r.body().contentType());
        // The header joins the app version, a game block, device fields (OS, model, build type,
        // release 14) and system fields (country CA from the fr-rCA qualifier, SIM operator,
        // language fr).
        assertEquals("ver(1.0);game(chocolate#C60#1.0#abroad);device(Android#robolectric#stock#14);system(CA#310260#fr)", r.header("Candy-Client"));
        assertEquals("application/json application/json", r.header("Content-Type") + " " + r.header("Accept"));
        JSONObject all = body(0), d = all.getJSONArray("data").getJSONObject(0), a = action(0);
        // The top-level c_time and the event's client_time are taken at nearly the same moment, at
        // most 1 apart.
        assertTrue(Math.abs(all.getLong("c_time") - d.getLong("client_time")) <= 1);
        // Each entry is checked as prefix plus value. For "token=GAME_TOKEN_PLACEHOLDER",
        // replaceAll gives "token=" and the key "token", and d.getString("token") must complete
        // the original string.
        for (String kv : "token=GAME_TOKEN_PLACEHOLDER env=1 cs_time=0 app_version=1.0 country=CA os_name=Android channelid=60 event=project scene=enter".split(" ")) {
            assertEquals(kv, kv.replaceAll("=.*", "=") + d.getString(kv.replaceAll("=.*", "")));
        }
        assertEquals("GAME_TOKEN_PLACEHOLDER java 0", all.getString("token") + " " + a.getString("stage") + " " + a.getInt("dur"));
        // The did and sid in the action must equal Platform's enter UUIDs.
        assertEquals(getEnterUuid() + getEnterSUuid(), a.getString("did") + a.getString("sid"));
        // A minute later there is still one post and no Firebase event, because the first post
        // succeeded and needs no retry or fallback.
        idle(60000);
        posted(1);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void failedPostIsRetriedThreeTimesThenLoggedToFirebase() throws Exception {
        TestSupport.launch();
        posted(1);
        TestSupport.analyticsAnswer = 503;
        // With the host answering 503, this second event fails and starts the retry schedule.
        BIManager.getInstance().logMainCreateTime();
        posted(2);
        for (int i = 1; i <= 3; i++) {
            // Retries follow 2000 × n ms after the previous attempt. The first comes at 2000 ms,
            // so at 1999 ms the count is unchanged and 1 ms later it rises; the second comes 4000
            // ms later and the third 6000 ms later.
            idle(2000 * i - 1);
            posted(i + 1);
            idle(1);
            posted(i + 2);
        }
        // After three failed retries no fourth attempt comes within a minute.
        idle(60000);
        posted(5);
        List<ShadowLog.LogItem> ev = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The event that gave up falls back to exactly one Firebase logEvent named java_bi_event,
        // and its bundle includes stage=enter.
        assertTrue(ev.size() == 1 && ev.get(0).msg.matches("logEvent: java_bi_event Bundle\\[\\{.*stage=enter.*"));

        // A later event has its three retries again, also after one that a retry delivered.
        BIManager.getInstance().logMainCreateTime();
        posted(6);
        idle(2000);
        posted(7);
        TestSupport.analyticsAnswer = 200;
        // This second retry succeeds after 4000 ms, and the next failing event still gets its
        // first retry 2000 ms later, so an earlier success does not change the schedule.
        idle(4000);
        posted(8);
        TestSupport.analyticsAnswer = 503;
        BIManager.getInstance().logMainCreateTime();
        posted(9);
        idle(2000);
        posted(10);
    }

    @Test
    public void deviceIdSurvivesRelaunchSessionIdDoesNot() throws Exception {
        TestSupport.launch();
        posted(1);
        JSONObject first = action(0);
        // reset clears the static singletons but not the app's stored data, so an equal did must
        // come from storage, while sid is made new at each launch.
        TestSupport.reset();
        TestSupport.launch();
        posted(1);
        assertEquals(first.getString("did"), action(0).getString("did"));
        assertNotEquals(first.getString("sid"), action(0).getString("sid"));
    }

    @Test
    @Config(instrumentedPackages = "com.branozo.onesdk.bi")
    public void totalTimeLeavesOutUnfocusedTime() {
        ActivityController<?> main = TestSupport.launch();
        long start = getEnterTotalTime();
        // Focus alternates starting with true, so the focused spans are 2000 + 1000 + 9000 = 12000
        // ms, and the 1000 and 2000 ms unfocused spans are left out.
        int[] steps = {2000, 1000, 1000, 2000, 9000};
        for (int i = 0; i < steps.length; i++) {
            main.windowFocusChanged(i % 2 == 0);
            idle(steps[i]);
        }
        assertEquals(start + 12000, getEnterTotalTime());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void gameReadsDeviceInfoBeforeAndAfterLaunch() throws Exception {
        // With no activity running, the getters return empty MCC and MNC, false, zero memory and
        // data size, and a version name of 1.0.0.
        assertEquals("[, , false, false, 0, 0, 1.0.0]", "" + asList(getMCC(), getMNC(), hasNotch(), isAppInstalled("com.mf.town"),
                getMemoryUsed(), getAppDataSize(), getVersionName()));
        TestSupport.launch();
        // The ad id is filled in on another thread, so the test sleeps instead of idling, for up
        // to 3 s (300 × 10 ms).
        for (int i = 0; i < 300 && getGoogleAdid().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The ad id and FCM token must match what is stored in these preferences files after
        // launch.
        assertEquals(app.getSharedPreferences("advertising_id", 0).getString("id", "-"), getGoogleAdid());
        assertEquals(app.getSharedPreferences("firebase_messaging", 0).getString("token", "-"), getFcmToken());
        assertEquals("[fr_CA, fr, true, false]", "" + asList(getLocale(), getLanguage(), isAppInstalled("com.google.android.gms"), hasNotch()));
        // MAC-style text of colon-separated lowercase hex pairs, or an empty string.
        assertTrue(getMA().matches("(([0-9a-f]{2}:)*[0-9a-f]{2})?"));
    }

    @Test
    public void simOperatorIsMccThenMnc() {
        TestSupport.launch();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService("phone"));
        tm.setSimState(5);
        String got = "";
        // The first three digits are the MCC and the rest the MNC, so 23415 gives 234/15. The
        // two-digit "31" gives both empty, and so does SIM state 1.
        for (String op : new String[]{"310260", "23415", "31"}) {
            tm.setSimOperator(op);
            got += getMCC() + "/" + getMNC() + " ";
        }
        tm.setSimState(1);
        assertEquals("310/260 234/15 / /", got + getMCC() + "/" + getMNC());
    }

    @Test
    public void metaDataAndChannel() {
        Main main = TestSupport.launch().get();
        // The mutable info lets the test change the installed package's metadata in place.
        PackageInfo info = pm.getInternalMutablePackageInfo(app.getPackageName());
        // am is the application's metadata and om is Main's activity metadata. Every other
        // activity's metadata is cleared below.
        Bundle am = info.applicationInfo.metaData = new Bundle(), om = new Bundle();
        am.putInt("num", 42);
        am.putString("both", "app");
        om.putString("both", "main");
        om.putString("act", "main");
        for (ActivityInfo a : info.activities) {
            a.metaData = a.name.equals(Main.class.getName()) ? om : null;
        }
        // An int comes back as text ("42"), Main's value wins over the application's for "both",
        // and the application context has no "act". Unknown keys give null.
        assertEquals(asList("42", "app", "main", null, null), asList(getMetaValue(main, "num"), getMetaValue(main, "both"),
                getMetaValue(main, "act"), getMetaValue(app, "act"), getMetaValue(main, "absent")));
        String got = "" + GetChannel();
        // With no merge.channel the result is 60. The tested values map to 501, 511 and 509, and
        // the last maps to 60 again.
        for (String ch : new String[]{"amazon", "catappult", "appgallery", "huawei"}) {
            am.putString("merge.channel", ch);
            got += " " + GetChannel();
        }
        // With merge.channel left at that last value, the Unity activity's package decides: the
        // first two tested suffixes give 501 and 100, and a plain package gives 60.
        for (String pkg : new String[]{"x.amazon", "x.offical", "x"}) {
            UnityPlayer.currentActivity = as(pkg);
            got += " " + GetChannel();
        }
        assertEquals("60 501 511 509 60 501 100 60", got);
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amzn-7");
        // For this package the id is read from Settings.Secure advertising_id, and it is available
        // right after the call without waiting.
        StartGoogleAdidRetrive(as("x.amazon"));
        assertEquals("amzn-7", getGoogleAdid());
    }

    @Test
    public void notchFromVendorBrandOrTopInset() {
        Object root = TestSupport.launch().get().getWindow().getDecorView().getViewRootImpl();
        // hasNotch follows the insets stored on Main's ViewRootImpl, so each accept changes what
        // it sees next.
        Consumer<WindowInsets> insets = w -> ReflectionHelpers.setField(root, "mLastWindowInsets", w);
        // A cutout only on the left with top inset 0 gives no notch; the top cutout of 80 below
        // does.
        insets.accept(cut(40, 0, new Rect(0, 500, 40, 600), null));
        assertFalse(hasNotch());
        insets.accept(cut(0, 80, null, new Rect(400, 0, 680, 80)));
        assertTrue(hasNotch());
        insets.accept(new WindowInsets.Builder().build());
        // With no cutout insets, the vendor system feature alone or the device brand alone is
        // enough for true.
        pm.setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(hasNotch());
        pm.setSystemFeature("com.oppo.feature.screen.heteromorphism", false);
        ShadowBuild.setBrand("OnePlus");
        assertTrue(hasNotch());
    }

    @Test
    public void settingsAndWalletIntents() {
        ShadowActivity main = shadowOf(TestSupport.launch().get());
        openAppSettings();
        // Opens this app's details page in system settings from the current activity.
        assertEquals("package:com.mf.town#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end", main.getNextStartedActivity().toUri(0));
        PackageInfo w = new PackageInfo();
        w.packageName = "com.appcoins.wallet";
        String url = "https://wallet.example/pay?sku=gems", got = "";
        // The loop's update installs the wallet after the first pass, so the first purchase runs
        // without it and the second with it.
        for (int k = 0; k < 2; k++, pm.installPackage(w)) {
            startCatappultPurchase(url);
            ShadowActivity.IntentForResult r = main.getNextStartedActivityForResult();
            got += r.requestCode + " " + r.intent.getData() + " " + r.intent.getPackage() + " " + isAppInstalled(w.packageName) + ", ";
        }
        // Both passes use request code 10003 with the URL as data. Only when the wallet is
        // installed is the intent restricted to its package.
        assertEquals("10003 " + url + " null false, 10003 " + url + " com.appcoins.wallet true, ", got);
        assertFalse(isAppInstalled(""));
    }

    @Test
    public void memoryDiskAndDataSize() {
        TestSupport.launch();
        Pss.kb = 150000;
        long small = getMemoryUsed();
        Pss.kb = 3000000;
        // 3000000 × 1024 = 3072000000 is beyond int range, so the result must be computed as a
        // long.
        assertEquals("153600000 3072000000", small + " " + getMemoryUsed());
        File data = Environment.getDataDirectory(), dir = app.getFilesDir();
        // Points the data directory at the app's files dir so disk figures come from a real
        // directory, then restores it at once so later code sees the original.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dir);
        long total = getTotalDiskSpaceInBytes(), free = getRemainingDiskSpaceInBytes();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        assertTrue(total == dir.getTotalSpace() && free > 0 && free <= total);
        // With no storage volume registered the app data size is 0.
        assertEquals(0, getAppDataSize());
        // A volume with a null fsUuid is queried as the default UUID, which the Stats shadow
        // answers with its fixed figure.
        shadowOf((StorageManager) app.getSystemService("storage")).addStorageVolume(
                new StorageVolumeBuilder("a", new File("/data"), "A", UserHandle.of(0), "mounted").setFsUuid(null).build());
        assertEquals(7340032, getAppDataSize());
    }

    @Test
    public void cutoutInsetsAndRectsPerSide() {
        Rect l = new Rect(0, 500, 10, 600), t = new Rect(400, 0, 680, 80);
        WindowInsets w = cut(10, 80, l, t), none = new WindowInsets.Builder().build();
        // Side names are matched regardless of case. An unknown side, insets without a cutout, or
        // null insets give -1.
        assertEquals("[10, 80, 20, 30, -1, -1, -1]", "" + asList(getSafeInset(w, "left"), getSafeInset(w, "TOP"),
                getSafeInset(w, "Right"), getSafeInset(w, "bottom"), getSafeInset(w, "middle"), getSafeInset(none, "top"), getSafeInset(null, "top")));
        // A side with no rect gives an empty Rect, an unknown side name gives null, and missing or
        // null insets also give null.
        assertEquals(asList(l, t, new Rect(), null, null, null), asList(getBoundingRect(w, "LEFT"), getBoundingRect(w, "top"),
                getBoundingRect(w, "bottom"), getBoundingRect(w, "middle"), getBoundingRect(none, "top"), getBoundingRect(null, "top")));
        // Only the sides that have a rect are listed, so the result is [l, t].
        assertEquals(asList(asList(l, t), null, null), asList(getBoundingRects(w), getBoundingRects(none), getBoundingRects(null)));
        // None of these vendor checks is true on Robolectric's default device, and the Huawei
        // inset lookup returns null.
        assertFalse(isHuaweiSupport() || isVivoSupport() || isVivoRound() || isZTESupport(app) || isLenovoSupport(app)
                || hasNotchXiaoMi(null) || isDisplayNotchStatus(app) || getHuaweiSafeInsets(w) != null);
        int sdk = Build.VERSION.SDK_INT;
        IntConsumer api = n -> ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", n);
        // At API 28 the safe inset still reads 80 but the per-side rect is null. At 27 the inset
        // is -1 and the rect list is null.
        api.accept(28);
        String old = getSafeInset(w, "top") + " " + getBoundingRect(w, "top");
        api.accept(27);
        old += " " + getSafeInset(w, "top") + " " + getBoundingRects(w);
        // Restores the real SDK level so later tests are not affected.
        api.accept(sdk);
        assertEquals("80 null -1 null", old);
    }
}
