/*
 * Sets up a simulated device under Robolectric and clears static state between tests. The tests
 * call reset() from @Before. It nulls singleton fields by reflection, empties the libraries'
 * static state, and replaces OkhttpUtil's client with one whose interceptor records each request
 * and answers it without any network call. launch() installs the Play packages and registers the
 * ad service binder before it runs SplashActivity and the Main that SplashActivity starts, so
 * Main's bindService finds a binder waiting. get, set and setIfPresent wrap reflective field
 * access and turn reflection errors into AssertionError so the test fails.
 */
package com.branozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.amazon.device.iap.PurchasingService;
import com.branozo.onesdk.ASAAManager;
import com.branozo.onesdk.AmazonAgeManager;
import com.branozo.onesdk.AmazonBillingClient;
import com.branozo.onesdk.BillingManager;
import com.branozo.onesdk.GoogleAgeManager;
import com.branozo.onesdk.GoogleLoginClient;
import com.branozo.onesdk.GoogleReviewManager;
import com.branozo.onesdk.HuaweiBillingClient;
import com.branozo.onesdk.MFBillingClient;
import com.branozo.onesdk.Platform;
import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.bi.OkhttpUtil;
import com.branozo.onesdk.utils.SharedPreferencesUtil;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.PlayGames;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.firebase.FirebaseApp;
import com.huawei.hms.iap.IapClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the device and the system for the tests and the start example, and clears the static
 * state that lives on between tests in one Robolectric sandbox.
 */
public final class TestSupport {
    /** Requests that reached the analytics host; each answered with {@link #analyticsAnswer}. */
    public static final List<Request> analyticsRequests = new CopyOnWriteArrayList<>();
    /** HTTP code the analytics host answers with. */
    public static volatile int analyticsAnswer = 200;

    private TestSupport() {
    }

    public static void reset() {
        // Undoes any manager installed by trapExit, so a test that trapped System.exit does not
        // leave later tests unable to exit or exposed to its checks.
        System.setSecurityManager(null);
        set(SplashActivity.class, "currentActivity", null);
        set(UnityPlayer.class, "currentActivity", null);
        set(UnityPlayer.class, "currentContext", null);
        // Each of these classes keeps its singleton in a static field named either INSTANCE or
        // _instance, so both names are tried for every class.
        for (Class<?> singleton : new Class<?>[]{UMPManager.class, BillingManager.class,
                MFBillingClient.class, AmazonBillingClient.class, HuaweiBillingClient.class, BIManager.class,
                SharedPreferencesUtil.class, GoogleAgeManager.class, AmazonAgeManager.class, GoogleReviewManager.class}) {
            // setIfPresent skips the name a class lacks, so one list can cover classes with either
            // naming.
            for (String name : new String[]{"INSTANCE", "_instance"}) {
                setIfPresent(singleton, name, null);
            }
        }
        set(AdMobClient.class, "instance", null);
        set(AdMobClientSDK.class, "instance", null);
        set(ASAAManager.class, "s_instance", null);
        GoogleLoginClient.INSTANCE = null;
        set(FirebaseApp.class, "defaultApp", null);
        // These Platform fields hold values from the last run; resetting them to empty stops a
        // token or ad id from one test showing up in the next.
        Platform.FCM_TOKEN = "";
        set(Platform.class, "_googleAdid", "");
        Platform.setAutoRunMessage("", false);
        Platform.autoRunCallback = null;
        // Stand-ins' plain state: empty again.
        RewardedAd.reward = null;
        RewardedAd.paidValue = null;
        GoogleSignIn.deviceAccount = null;
        GoogleSignIn.lastSignedInAccount = null;
        PlayGames.playerId = null;
        PlayGames.achievements.clear();
        PlayGames.achievementStatus = 0;
        // An empty built result; AgeAsaaTest shows that an age query against it reports userStatus
        // -1 with statusName IS_NULL.
        AgeSignalsManagerFactory.ageData = AgeSignalsResult.builder().build();
        InstallReferrerClient.installReferrer = "";
        BillingClient.catalogue.clear();
        PurchasingService.catalogue.clear();
        PurchasingService.userId = null;
        IapClient.catalogue.clear();
        IapClient.owned.clear();
        // The analytics host is never called: this client answers in its place.
        analyticsRequests.clear();
        // Tests that raise this to 503 to force retries get a passing host back at the next reset.
        analyticsAnswer = 200;
        set(OkhttpUtil.class, "mOkHttpClient", new OkHttpClient.Builder().addInterceptor(chain -> {
            // The request is recorded before the response is built, so a failing answer still
            // counts as a post in analyticsRequests.
            analyticsRequests.add(chain.request());
            // The interceptor never calls chain.proceed, so it answers every call itself.
            // analyticsAnswer is read on each call, which lets a test switch between 200 and 503
            // while retries are pending. The body is always an empty JSON object.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(analyticsAnswer).message("test")
                    .body(ResponseBody.create("{}", MediaType.get("application/json"))).build();
        }).build());
    }

    /** Play services and the Play Store are installed, as on a phone with Google's apps. */
    public static void installPlayServices() {
        // Both packages get a minimal PackageInfo with an ApplicationInfo, which is enough for
        // package-manager lookups of these names to succeed.
        for (String pkg : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Android's part of Main.bindService: create CommonMessageService and hand on its binder. */
    public static CommonMessageService bindAdService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CommonMessageService.class);
        // create() runs the service's onCreate before onBind is asked for the binder.
        CommonMessageService service = Robolectric.buildService(CommonMessageService.class, intent).create().get();
        // From now on, a bindService call to this component gets this binder through Robolectric,
        // which is how Main's bind reaches the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommonMessageService.class), service.onBind(intent));
        return service;
    }

    /** Starts the app from the launcher: SplashActivity, then the Main that it starts. */
    public static ActivityController<Main> launch() {
        Application app = RuntimeEnvironment.getApplication();
        installPlayServices();
        bindAdService();
        // The launch intent comes from the manifest's launcher filter, so a change of launcher
        // activity shows up here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Main is built from the intent SplashActivity started, which keeps that intent's extras
        // and data for Main's onCreate.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
        // Runs main-looper work that the launch posted, such as the first analytics post or
        // delayed callbacks due now; it does not move the clock forward.
        idle();
        return main;
    }

    public static void idle() {
        // Runs only the tasks that are due at the current looper time; tests that need delays use
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops System.exit from ending the test JVM; the statuses asked for are collected. */
    public static List<Integer> trapExit() {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // Every permission check other than exit is allowed through, so the rest of the test runs
        // as normal.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                statuses.add(status);
                // Throwing makes the System.exit call abort in the code under test, where the
                // SecurityException can be caught or asserted on.
                throw new SecurityException("exit " + status);
            }
        });
        return statuses;
    }

    public static Object get(Object target, String name) {
        try {
            // A Class target selects a static field and any other object selects an instance
            // field. getDeclaredField only searches the exact runtime class, not its supertypes.
            Field field = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            // The null receiver means only static fields can be set through this method.
            field(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setIfPresent(Class<?> type, String name, Object value) {
        try {
            // An absent field is expected for one of the two singleton names; any other reflection
            // failure still fails the test.
            field(type, name).set(null, value);
        } catch (NoSuchFieldException e) {
            // not this singleton's name
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Needed because the singleton and client fields being reset are private.
        field.setAccessible(true);
        return field;
    }
}
