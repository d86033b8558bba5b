/*
 * Drives the age-signal managers and ASAAManager's verification flow under Robolectric and checks
 * what reaches the caller. Age answers are set up through AgeSignalsManagerFactory.ageData or
 * through UserAgeDataProvider rows, and the IUnityAgeData lambda collects them into got as "ok
 * lower data" strings. ASAA results are read back from the log tagged Unity, where each
 * OnResultFromNative message is parsed into "status|sessionId|verificationId|msg". Deep links go
 * through the manifest's filter into SplashActivity. Custom Tabs use a registered browser package
 * whose service is a proxy binder, and Robolectric's bound and unbound connection lists track
 * binding. Each test starts from TestSupport.reset().
 */
package com.branozo.onesdk;

import static com.branozo.TestSupport.idle;
import static com.branozo.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.amazon.appstore.UserAgeDataProvider;
import com.branozo.Main;
import com.branozo.SplashActivity;
import com.branozo.TestSupport;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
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
public class AgeAsaaTest {
    /**
     * The intent action a Custom Tabs browser's service answers; both the package lookup and the
     * bind in customTabsBrowser are keyed on it.
     */
    private static final String TABS = "android.support.customtabs.action.CustomTabsService";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    /**
     * Records each callback as "ok lower data". For example (1, 18, json) becomes "1 18 json", so
     * the whole sequence of answers can be compared as one list.
     */
    private final IUnityAgeData age = (ok, lower, data) -> got.add(ok + " " + lower + " " + data);

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * ageLower may be null, and in that case the column is stored as null.
     */
    private static ContentValues row(String response, String status, Integer lower) {
        ContentValues row = new ContentValues();
        row.put("responseStatus", response);
        row.put("userStatus", status);
        row.put("ageLower", lower);
        return row;
    }

    /** The device opens the link through the manifest's filter; returns what SplashActivity starts. */
    private Intent deepLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving VIEW with BROWSABLE against the manifest picks the activity that owns the
        // link's filter. Setting it explicitly makes the test fail if no filter matches, because
        // resolveActivity would return null.
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, view).setup();
        // Whatever SplashActivity passes on is returned, so callers can hand it to Main as a
        // launch or new intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** What ASAAManager.OnResultFromNative got in Unity: "status|sessionId|verificationId|msg". */
    private static List<String> unity() throws Exception {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Every Unity-tagged log line must be this callback; any other message sent to Unity
            // fails the test.
            assertTrue(item.msg.startsWith("ASAAManager.OnResultFromNative: {"));
            // 32 is the length of the prefix "ASAAManager.OnResultFromNative: ", so the rest is
            // the JSON object.
            JSONObject json = new JSONObject(item.msg.substring(32));
            // optString turns a missing field into an empty string, which is why a close report
            // reads "FAIL|||CustomTab Close".
            sent.add(json.optString("status") + "|" + json.optString("sessionId") + "|" + json.optString("verificationId")
                    + "|" + json.optString("msg"));
        }
        return sent;
    }

    private static long tabs(List<ServiceConnection> connections) {
        // Only Custom Tabs connections are counted, so Main's own ad-service binding does not
        // change the count.
        return connections.stream().filter(c -> c instanceof CustomTabsServiceConnection).count();
    }

    @Test
    public void googleAgeLiveAnswersFromPlay() {
        launch();
        // userStatus 0 with ageLower 18 comes back as ok 1, lower 18, statusName VERIFIED.
        AgeSignalsManagerFactory.ageData = AgeSignalsResult.builder().setUserStatus(0).setAgeLower(18).build();
        // With mode 0 the answer comes from the current ageData and arrives only after the main
        // looper runs, hence the idle.
        GoogleAgeManager.getInstance().getAgeData(age, 0);
        idle();
        assertEquals(List.of("1 18 {\"ageLower\":18,\"userStatus\":0,\"statusName\":\"VERIFIED\"}"), got);
    }

    @Test
    public void googleAgeWithoutContextLiveNullStatusAndFakeModes() {
        // No context exists yet, so this first call reports -1 -1 "init error.".
        GoogleAgeManager.getInstance().getAgeData(age, -1);
        // reset drops the manager singleton, so getInstance below builds a new one that sees the
        // context set next.
        TestSupport.reset();
        UnityPlayer.currentContext = app;
        GoogleAgeManager manager = GoogleAgeManager.getInstance();
        // ageData is still the empty result from reset, which yields ok 0, lower -2 and userStatus
        // -1 IS_NULL.
        manager.getAgeData(age, 0);
        AgeSignalsManagerFactory.ageData = AgeSignalsResult.builder().setUserStatus(7).setAgeLower(0).setAgeUpper(12).build();
        // Mode -3 also reads ageData, giving status 7 reported as NO_DEFINITION with ageLower 0
        // and ageUpper 12.
        manager.getAgeData(age, -3);
        // After initFakeResult the positive modes return canned results: with "us", 13 gives
        // SUPERVISED 13–15 and 8 gives UNKNOWN with lower -2; with "BR", 4 gives DECLARED 16–17.
        manager.initFakeResult("us");
        manager.getAgeData(age, 13);
        manager.getAgeData(age, 8);
        manager.initFakeResult("BR");
        manager.getAgeData(age, 4);
        idle();
        assertEquals(List.of("-1 -1 init error.",
                "0 -2 {\"userStatus\":-1,\"statusName\":\"IS_NULL\"}",
                "1 0 {\"ageLower\":0,\"ageUpper\":12,\"userStatus\":7,\"statusName\":\"NO_DEFINITION\"}",
                "1 13 {\"ageLower\":13,\"ageUpper\":15,\"userStatus\":1,\"statusName\":\"SUPERVISED\",\"installId\":\"fake_install_id2\"}",
                "1 -2 {\"userStatus\":4,\"statusName\":\"UNKNOWN\"}",
                "1 16 {\"ageLower\":16,\"ageUpper\":17,\"userStatus\":5,\"statusName\":\"DECLARED\"}"), got);
    }

    @Test
    public void amazonAgeAnswersFromTheAppstore() {
        launch();
        // Registers the provider under the authority the manager queries first; the test-store
        // authority is registered separately below.
        UserAgeDataProvider store = Robolectric.setupContentProvider(UserAgeDataProvider.class, "amzn_appstore");
        store.row = row("SUCCESS", "VERIFIED", 18);
        store.row.put("userId", "u1");
        // This call answers synchronously; the result is in got without any idle.
        AmazonAgeManager.getInstance().getAgeData(age, 0);
        assertEquals(List.of("1 18 {\"responseStatus\":\"SUCCESS\",\"userStatus\":\"VERIFIED\",\"ageLower\":18,\"userId\":\"u1\"}"), got);
    }

    @Test
    public void amazonAgeStatusesTestStoreAndFailures() {
        AmazonAgeManager manager = AmazonAgeManager.getInstance();
        // Called before UnityPlayer.currentContext is set, so it fails with that message.
        manager.getAgeData(age, 0);
        UnityPlayer.currentContext = app;
        UserAgeDataProvider store = Robolectric.setupContentProvider(UserAgeDataProvider.class, "amzn_appstore");
        UserAgeDataProvider testStore = Robolectric.setupContentProvider(UserAgeDataProvider.class, "amzn_test_appstore");
        // Both providers exist but hold no row yet, and the result is the RuntimeException "Query
        // failed".
        manager.getAgeData(age, 0);
        store.row = row("SUCCESS", "SUPERVISED", 13);
        testStore.row = row("SUCCESS", "CONSENT_NOT_GRANTED", 16);
        manager.getAgeData(age, 0);
        // Mode 0 reads the main store and mode 2 reads the test store; the differing rows (13
        // SUPERVISED against 16 CONSENT_NOT_GRANTED) show which one answered.
        manager.getAgeData(age, 2);
        // With userStatus UNKNOWN the lower age is reported as -1 even though the row holds 10,
        // while ok stays 1.
        store.row = row("SUCCESS", "UNKNOWN", 10);
        manager.getAgeData(age, 0);
        // A responseStatus other than SUCCESS turns the whole answer into -1 -1 with that status
        // as the message.
        store.row = row("APP_NOT_OWNED", "VERIFIED", 18);
        manager.getAgeData(age, 0);
        assertEquals(List.of("-1 -1 UnityPlayer.currentContext is null.",
                "-1 -1 java.lang.RuntimeException: Query failed",
                "1 13 {\"responseStatus\":\"SUCCESS\",\"userStatus\":\"SUPERVISED\",\"ageLower\":13}",
                "1 16 {\"responseStatus\":\"SUCCESS\",\"userStatus\":\"CONSENT_NOT_GRANTED\",\"ageLower\":16}",
                "1 -1 {\"responseStatus\":\"SUCCESS\",\"userStatus\":\"UNKNOWN\",\"ageLower\":10}",
                "-1 -1 APP_NOT_OWNED"), got);
    }

    @Test
    public void asaaDeepLinkAtLaunchReachesUnity() throws Exception {
        // These two steps replace launch(), so Main is started from the deep link's intent instead
        // of the launcher's.
        TestSupport.installPlayServices();
        TestSupport.bindAdService();
        String link = "com.mf.town://vpc-complete?status=SUCCESS&sessionId=s1&verificationId=v1";
        Robolectric.buildActivity(Main.class, deepLink(link)).setup();
        // The message field carries the full link, and sessionId and verificationId come from its
        // query.
        assertEquals(List.of("SUCCESS|s1|v1|" + link), unity());
    }

    /** A browser with a Custom Tabs service is installed. */
    private void customTabsBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "com.browser.test";
        // Makes the package manager report com.browser.test as offering a Custom Tabs service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TABS), browser);
        // Every boolean method of the service answers true and all others answer null, which is
        // enough for the session setup to go through.
        ICustomTabsService tabs = (ICustomTabsService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICustomTabsService.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        Binder binder = new Binder();
        binder.attachInterface(tabs, ICustomTabsService.DESCRIPTOR);
        // A bind to that package's Custom Tabs service receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(TABS).setPackage("com.browser.test"),
                new ComponentName("com.browser.test", "com.browser.test.Tabs"), binder);
    }

    @Test
    public void asaaCustomTabBindsUnbindsAndReportsCloseWithoutResult() throws Exception {
        ActivityController<Main> main = launch();
        customTabsBrowser();
        String url = "https://verify.example/widget?id=1";
        ASAAManager.Instance().openUrl(url);
        // The tab is opened only after posted work runs, so the looper is advanced 500 ms first.
        idleFor(500);
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(url, tab.getDataString());
        // The session binder in the extras shows the tab was opened as a Custom Tab and not as a
        // plain browser intent.
        assertNotNull(tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(1L, tabs(shadowOf(app).getBoundServiceConnections()));
        main.pause().stop();
        // onStop drops the Custom Tabs binding and onStart binds it again, as the unbound and
        // bound counts show.
        ASAAManager.Instance().onStop();
        assertEquals(1L, tabs(shadowOf(app).getUnboundServiceConnections()));
        ASAAManager.Instance().onStart();
        main.restart().resume();
        assertEquals(1L, tabs(shadowOf(app).getBoundServiceConnections()));
        // No result has come back; the close report is due exactly 3000 ms after this point, so at
        // 2999 ms nothing has been sent and 1 ms later FAIL "CustomTab Close" is sent.
        idleFor(2999);
        assertEquals(List.of(), unity());
        idleFor(1);
        assertEquals(List.of("FAIL|||CustomTab Close"), unity());
    }

    @Test
    public void asaaCustomTabThatDoesNotOpenReportsFailureAndUnbinds() throws Exception {
        launch();
        customTabsBrowser();
        // With checkActivities on, starting an activity that nothing resolves throws, so the tab
        // cannot open.
        shadowOf(app).checkActivities(true);
        ASAAManager.Instance().openUrl("https://verify.example/widget?id=3");
        idleFor(500);
        assertEquals(List.of("FAIL|||Fail to open CustomTab"), unity());
        // The failure path also unbinds the Custom Tabs service, leaving no bound connection.
        assertEquals(0L, tabs(shadowOf(app).getBoundServiceConnections()));
    }

    @Test
    public void asaaBrowserFallbackThenResultAsNewIntent() throws Exception {
        ActivityController<Main> main = launch();
        // An empty URL starts nothing.
        ASAAManager.Instance().openUrl("");
        assertNull(shadowOf(app).getNextStartedActivity());
        String url = "https://verify.example/widget?id=2";
        ASAAManager.Instance().openUrl(url);
        Intent view = shadowOf(app).getNextStartedActivity();
        // No Custom Tabs browser is registered in this test, so the URL opens as a plain VIEW
        // intent with no session extra.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertFalse(view.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        main.pause().resume();
        // A link with another path sends nothing to Unity; only the verification link below shows
        // up.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.mf.town://other?status=OK")));
        String link = "com.mf.town://verification-complete?result=OK&sessionId=s2";
        main.newIntent(deepLink(link));
        idleFor(3000);
        // The result parameter fills the status field and verificationId is empty. After 3000 ms
        // the result is still the only message, so no close report follows it.
        assertEquals(List.of("OK|s2||" + link), unity());
    }
}
