/*
 * Robolectric tests that drive AdMobClient on a launched Main through the bound
 * CommonMessageService and the rewarded-ad classes, recording every callback the game receives
 * into got in arrival order. Each test compares the exact callback sequence, so an extra or
 * reordered callback fails it. started drains the recorded activity starts, after moves the main
 * looper's clock forward, and disconnect mimics the service's process dying. Tests cover the full
 * show cycle, failed shows, the show time-out, the return to Main after a close, Main's
 * destruction, rebinding, a missing Main and the two consent geographies.
 */
package com.branozo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdMobClientTest {
    /**
     * The network name that getLoadedNetwork and showAd are expected to return, and that the
     * loaded ResponseInfo text names.
     */
    static final String NET = RewardedAd.class.getName();
    /**
     * Keeps callbacks in the order they arrived; the asserts compare whole lists, so an extra
     * callback anywhere fails them.
     */
    final List<String> got = new ArrayList<>();
    final IUnityAds game = new IUnityAds() {
        public void OnAdInited() { got.add("inited"); }
        public void OnAdLoaded(boolean ok, String m) { got.add("loaded " + ok + " " + m); }
        public void OnAdClicked() { got.add("clicked"); }
        public void OnAdRewarded(String type, int n) { got.add("rewarded " + type + " " + n); }
        public void OnAdShowed() { got.add("showed"); }
        public void OnAdShowFailed(String m) { got.add("failed " + m); }
        public void OnAdClosed() { got.add("closed"); }
        public void OnAdEarned(String cur, double v, int p, String net) { got.add("earned " + cur + " " + v + " " + p + " " + net); }
    };
    ActivityController<Main> mc;
    Main main;
    AdMobClient ads;

    @Before
    public void setUp() {
        TestSupport.reset();
        mc = TestSupport.launch();
        main = mc.get();
        ads = new AdMobClient(main, game);
    }

    /**
     * The text a successful load produces, e.g. loaded("unit-A") gives "loaded true
     * ResponseInfo{adUnitId=unit-A, mediationAdapterClassName=" followed by NET and "}".
     */
    static String loaded(String unit) {
        return "loaded true ResponseInfo{adUnitId=" + unit + ", mediationAdapterClassName=" + NET + "}";
    }

    /** The next started activity of that class (others are passed over), or null. */
    static Intent started(Class<?> type) {
        // getNextStartedActivity consumes each intent, so any starts skipped while searching are
        // gone for later calls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    static void after(long ms) {
        // Moves the looper's clock and runs whatever falls due, so the 5-second time-out passes
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Android: the service's process died, Main's connection is lost. */
    void disconnect() {
        // Takes the first bound connection to be Main's connection to the service.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(main, CommonMessageService.class));
    }

    boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(msg));
    }

    @Test
    public void rewardedAdFromInitToCloseReachesTheGame() {
        RewardedAd.reward = new RewardItem("coins", 30);
        // An AdValue of 1500000 micros with precision 2 shows up as "earned USD 1.5 2" in got.
        RewardedAd.paidValue = new AdValue(2, "USD", 1500000);
        ads.init("app-1");
        ads.loadAd("unit-A");
        TestSupport.idle();
        assertEquals("app-1", ads.appKey);
        assertTrue(ads.isAdReady());
        assertEquals(NET, ads.getLoadedNetwork());
        assertEquals(NET, ads.showAd("menu"));
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, started(AdActivity.class)).setup();
        ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Destroying the ad activity closes the ad, which produces closed and empties the ready
        // state checked below.
        ad.pause().stop().destroy();
        TestSupport.idle();
        // Earned and rewarded both arrive after showed and before clicked and closed.
        assertEquals(asList("inited", loaded("unit-A"), "showed", "earned USD 1.5 2 " + NET, "rewarded coins 30",
                "clicked", "closed"), got);
        assertFalse(ads.isAdReady());
        assertEquals("", ads.getLoadedNetwork());
    }

    @Test
    public void failedShowsReachTheGameAsOwnAdAndALoadedAdIsKept() {
        ads.loadAd("");
        // With nothing loaded, showAd returns "" and the game gets "failed OwnAd" at once, while
        // the empty-unit load fails only after idling; that is why the failure is first in got.
        assertEquals("", ads.showAd("menu"));
        ads.loadAd("unit-A");
        TestSupport.idle();
        // A second load while unit-A is still ready adds no callback: the loaded ad is kept.
        ads.loadAd("unit-B");
        TestSupport.idle();
        // Finishing the splash activity makes the service report an ad progress error.
        SplashActivity.currentActivity.finish();
        assertEquals("true_adProgressError-true", ads.adProgressStatus());
        assertEquals(NET, ads.showAd("menu"));
        // The failed show cancels the time-out, so even 10 s later no SplashActivity is started.
        after(10000);
        assertFalse(ads.isAdReady());
        assertNull(started(SplashActivity.class));
        ads.loadAd("unit-C");
        TestSupport.idle();
        assertEquals(asList("failed OwnAd", "loaded false Invalid request: no ad unit id.", loaded("unit-A"),
                "failed OwnAd", loaded("unit-C")), got);
        assertTrue(logged("AdMobClient", "OnAdShowFailed:[Chocolate]Ad is not ready."));
    }

    @Test
    public void adThatDoesNotShowInTimeBringsSplashForwardASecondLater() {
        // No callback arrives for the time-out itself; got keeps only the load.
        ads.loadAd("unit-A");
        TestSupport.idle();
        ads.showAd("menu");
        assertNotNull(started(AdActivity.class));
        after(5999);
        assertNull(started(SplashActivity.class));
        // At 5999 ms nothing has started; at 6000 ms SplashActivity starts with no call_class,
        // unlike the intent that OnAdClosed sends.
        after(1);
        assertNull(started(SplashActivity.class).getStringExtra("call_class"));
        assertEquals(asList(loaded("unit-A")), got);
    }

    @Test
    public void closedAdReturnsThePlayerToMainWhichReRegistersAndInitsWithTheGamesKey() throws Exception {
        // With the connection lost before init, the status reports a null controller and this init
        // yields no inited callback.
        disconnect();
        ads.init("app-1");
        assertTrue(ads.adProgressStatus().startsWith("true_controller-null_"));
        TestSupport.idle();
        ads.loadAd("unit-A");
        TestSupport.idle();
        ads.showAd("menu");
        // The ad activity is closed without a click, so the service sends showed and closed.
        Robolectric.buildActivity(AdActivity.class, started(AdActivity.class)).setup().pause().stop().destroy();
        after(10000);
        Intent back = started(SplashActivity.class);
        assertEquals("call_from_ad", back.getStringExtra("call_class"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only one SplashActivity start happens: OnAdShowed cancelled the time-out.
        assertNull(started(SplashActivity.class));
        Robolectric.buildActivity(SplashActivity.class, back).setup();
        // The service loses the game's callback; the return registers it again.
        main.getISDKController().mainDestroy();
        // Splash handed the call_from_ad intent to Main; onNewIntent registers the callback again
        // and inits with the game's key.
        mc.newIntent(started(Main.class));
        // The init runs on real threads, so the loop polls for up to about 5 s of real time.
        for (int i = 0; i < 500 && !got.contains("inited"); i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertEquals(asList(loaded("unit-A"), "showed", "closed", "inited"), got);
        // A later return finds the ads already initialised.
        Bundle again = new Bundle();
        again.putString("call_class", "call_from_ad");
        again.putString("appKey", "app-1");
        // The service is already inited, so this return adds nothing and got stays at 4.
        main.getISDKController().callFunction(again);
        TestSupport.idle();
        assertEquals(4, got.size());
    }

    @Test
    public void destroyedMainDropsTheGamesCallback() {
        ads.loadAd("unit-A");
        // Destroying Main unbinds exactly its own serviceConnection; the load still finishes in
        // the ad SDK, but the game hears nothing.
        mc.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(List.of(TestSupport.get(main, "serviceConnection")),
                shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections());
        assertTrue(AdMobClientSDK.getInstance(null, null).isAdReady());
        assertTrue(got.isEmpty());
    }

    @Test
    public void lostServiceIsReboundAndTheGameGetsCallbacksAgain() {
        ads.init("app-1");
        TestSupport.idle();
        disconnect();
        // Clearing the SDK singleton and binding again mimics a fresh service process.
        TestSupport.set(AdMobClientSDK.class, "instance", null);
        TestSupport.bindAdService();
        // Made before the new connection is delivered: the key is kept, and the calls below return
        // "", "" and false.
        ads.init("app-2");
        assertEquals("app-2", ads.appKey);
        assertEquals("", ads.showAd("menu"));
        assertEquals("", ads.getLoadedNetwork());
        assertFalse(ads.isAdReady());
        assertTrue(ads.adProgressStatus().startsWith("true_controller-null_"));
        TestSupport.idle();
        assertEquals("true_adProgressError-false", ads.adProgressStatus());
        ads.init("app-3");
        TestSupport.idle();
        // Three inits yield two inited callbacks in all.
        assertEquals(asList("inited", "inited"), got);
    }

    @Test
    public void withoutMainTheKeyIsKeptAndStatusFindsMainLater() {
        TestSupport.set(UnityPlayer.class, "currentActivity", null);
        AdMobClient early = new AdMobClient(null, game);
        early.init("app-0");
        early.loadAd("unit-A");
        // With no activity anywhere, the load fails with a NullPointerException message, and the
        // key is still kept.
        assertTrue(got.remove(0).startsWith("loaded false java.lang.NullPointerException"));
        assertEquals("app-0", early.appKey);
        assertEquals("", early.getLoadedNetwork());
        TestSupport.set(UnityPlayer.class, "currentActivity", main);
        assertEquals("true_main-null_adProgressError-false", early.adProgressStatus());
        TestSupport.idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void consentInProductionGeography() {
        // Before initUMPManager, ads cannot be requested and the consent form call logs nothing.
        assertFalse(ads.canRequestAds());
        ads.loadAndShowConsentFormIfRequired();
        TestSupport.idle();
        assertTrue(ShadowLog.getLogsForTag("UMPManager").isEmpty());
        // An empty device id lets ads be requested with purpose one consented, and the privacy
        // form then logs a formError.
        ads.initUMPManager("");
        TestSupport.idle();
        assertTrue(ads.canRequestAds());
        assertTrue(ads.hasConsentForPurposeOne());
        ads.showPrivacyOptionsForm();
        TestSupport.idle();
        assertTrue(logged("UMPManager", "formError:"));
    }

    @Test
    public void consentInEeaDebugGeography() {
        // With this device id, ads cannot be requested until the consent form has been shown.
        ads.initUMPManager("hashed-device-1");
        TestSupport.idle();
        assertFalse(ads.canRequestAds());
        assertFalse(ads.hasConsentForPurposeOne());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putString("IABTCF_PurposeConsents", "01110").commit();
        // Only the first character of IABTCF_PurposeConsents decides: "01110" gives false, "10110"
        // gives true.
        assertFalse(ads.hasConsentForPurposeOne());
        prefs.edit().putString("IABTCF_PurposeConsents", "10110").commit();
        assertTrue(ads.hasConsentForPurposeOne());
        ads.loadAndShowConsentFormIfRequired();
        TestSupport.idle();
        assertTrue(ads.canRequestAds());
        ads.showPrivacyOptionsForm();
        TestSupport.idle();
        assertFalse(logged("UMPManager", "formError:"));
    }
}
