/*
 * Robolectric tests drive Google sign-in, Play Games login and achievements, the review flow and
 * the install referrer from the game's side. Every listener callback is recorded as one string in
 * a shared list, and each test compares the whole list, so both order and count are checked.
 * Before each test, TestSupport.reset() clears the static state that GoogleSignIn, PlayGames and
 * InstallReferrerClient answer from. launch() starts Main, and idle() runs pending main-looper
 * work, so asynchronous answers show up only after idle.
 */
package com.branozo.onesdk;

import static com.branozo.TestSupport.idle;
import static com.branozo.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.branozo.Main;
import com.branozo.TestSupport;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInGamesTest {
    private final List<String> got = new ArrayList<>();
    /**
     * The expected strings hold empty fields where the account had null, so the client passes
     * empty strings; plain concatenation of a null would print "null".
     */
    private final IUnityGoogleSignIn signIn = (ok, id, name, mail, msg) -> got.add(ok + "|" + id + "|" + name + "|" + mail + "|" + msg);
    /**
     * The "login" and "ach" prefixes let both callback kinds share one list while keeping their
     * relative order.
     */
    private final IUnityPgsListener pgs = new IUnityPgsListener() {
        public void onLogined(boolean ok, String msg) {
            got.add("login " + ok + " " + msg);
        }

        public void onAchievement(boolean ok, String data) {
            got.add("ach " + ok + " " + data);
        }
    };

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Plays the sign-in screen: it returns the Intent it was started with. */
    private static void signInScreen(Main main) {
        // The sign-in screen must be started for result with request code 9001.
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        // Each expected list has one entry per screen, so this call with the other request code
        // 9002 must produce no answer; only the receiveResult below, carrying 9001, is delivered.
        main.onActivityResult(9002, Activity.RESULT_OK, screen.intent);
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
    }

    /**
     * Advances the main looper's clock by exactly ms, so only delayed tasks due by then run; the
     * retry test relies on this to pin delays to the millisecond.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Init() runs here, but a manager built before launch() still answers "not initialized", so it
     * depends on a running Main.
     */
    private static MFPgsManager pgsManager() {
        MFPgsManager manager = new MFPgsManager();
        manager.Init();
        return manager;
    }

    @Test
    public void loginThroughSignInScreenAnswersTheAccount() {
        Main main = launch().get();
        GoogleSignIn.deviceAccount = new GoogleSignInAccount("g1", "Ann", "ann@mail.test");
        new GoogleLoginClient(main, signIn).login();
        // Login asks for the notification permission before the sign-in screen appears.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        signInScreen(main);
        assertEquals(List.of("true|g1|Ann|ann@mail.test|"), got);
    }

    @Test
    public void loginAnswersAtOnceWhenSignedInElseCancelOrEmptyFields() {
        Main main = launch().get();
        GoogleSignIn.lastSignedInAccount = new GoogleSignInAccount("g2", "Bob", null);
        GoogleLoginClient client = new GoogleLoginClient(main, signIn);
        client.login();
        assertEquals(1, got.size());
        // Login with an already signed-in account answers at once, yet it still starts an activity
        // for result with request 1225.
        assertEquals(1225, shadowOf(main).getNextStartedActivityForResult().requestCode);
        client.logout();
        // After logout, login goes through the screen, and with no device account set the screen
        // ends in status 12501.
        client.login();
        signInScreen(main);
        GoogleSignIn.deviceAccount = new GoogleSignInAccount("g3", "", null);
        client.login();
        signInScreen(main);
        assertEquals(List.of("true|g2|Bob||", "false||||Failed: 12501: Sign-in cancelled",
                "true|g3|||"), got);
    }

    @Test
    public void playGamesLoginAndAchievementsReachTheGame() {
        launch();
        PlayGames.playerId = "p1";
        // Arguments appear to be id, type, state, steps and total: a2's state 2, steps 3 and total
        // 10 come back as status, step and total. For a1, whose type is not incremental, step and
        // total are reported as 0 even though 4 and 9 were given.
        PlayGames.achievements.add(new Achievement("a1", 0, 1, 4, 9));
        PlayGames.achievements.add(new Achievement("a2", Achievement.TYPE_INCREMENTAL, 2, 3, 10));
        MFPgsManager manager = pgsManager();
        manager.login(pgs);
        idle();
        manager.getAchievementsData(true, pgs);
        idle();
        assertEquals(List.of("login true p1", "ach true {\"a1\":{\"id\":\"a1\",\"status\":1,\"type\":0,\"step\":0,\"total\":0},"
                + "\"a2\":{\"id\":\"a2\",\"status\":2,\"type\":1,\"step\":3,\"total\":10}}"), got);
        // Zero open buffers shows the client released the achievement buffer after reading it.
        assertEquals(0, AchievementBuffer.open);
    }

    @Test
    public void playGamesBeforeInitSignInStatesAndAchievementCalls() {
        MFPgsManager none = pgsManager();
        // Before launch, checkPgsLogined and login answer "not initialized"; getAchievementsData,
        // unlock, increase and show add nothing to the list.
        assertFalse(none.checkPgsLogined(pgs));
        none.login(pgs);
        none.getAchievementsData(false, pgs);
        none.unlock("a1");
        none.increase("a1", 1);
        none.show();
        Main main = launch().get();
        MFPgsManager manager = pgsManager();
        // With no player id set, the check and the login both fail with an empty message after
        // idle.
        manager.checkPgsLogined(pgs);
        manager.login(pgs);
        idle();
        PlayGames.playerId = "p2";
        manager.checkPgsLogined(pgs);
        idle();
        // No idle follows this call, so its own callback has not yet reached the list checked
        // below.
        assertTrue(manager.checkPgsLogined(pgs));
        assertEquals(List.of("login false MFPgsManager is not initialized!!!", "login false MFPgsManager is not initialized!!!",
                "login false checkPgsLogined failed:", "login false login failed:", "login true p2"), got);

        PlayGames.achievements.add(new Achievement("a4", Achievement.TYPE_INCREMENTAL, 1, 1, 5));
        // Steps go from 1 to 1+3=4.
        manager.increase("a4", 3);
        assertEquals(4, PlayGames.achievements.get(0).getCurrentSteps());
        manager.unlock("a4");
        assertEquals(Achievement.STATE_UNLOCKED, PlayGames.achievements.get(0).getState());
        manager.show();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        assertEquals(9003, screen.requestCode);
    }

    @Test
    public void achievementLoadRetriesOnlyReconnectErrorsSevenTimes() {
        launch();
        MFPgsManager manager = pgsManager();
        // Status 7 is reported at once with no retry.
        PlayGames.achievementStatus = 7;
        manager.getAchievementsData(false, pgs);
        idle();
        assertEquals(List.of("ach false 7: Achievements could not be loaded"), got);
        got.clear();
        // Status 22 is retried after 2000 ms. Setting the status to 0 before that delay runs out
        // makes the retry succeed with an empty achievement map.
        PlayGames.achievementStatus = 22;
        manager.getAchievementsData(false, pgs);
        idle();
        PlayGames.achievementStatus = 0;
        idleFor(1999);
        assertTrue(got.isEmpty());
        idleFor(1);
        assertEquals(List.of("ach true {}"), got);
        got.clear();
        // Status 26502 keeps failing, and the failure reaches the game only 280000 ms after the
        // first attempt.
        PlayGames.achievementStatus = 26502;
        manager.getAchievementsData(false, pgs);
        idle();
        idleFor(279_999);
        assertTrue(got.isEmpty());
        idleFor(1);
        assertEquals(List.of("ach false 26502: Achievements could not be loaded"), got);
    }

    @Test
    public void reviewFlowIsRequestedThenLaunchedOnUnitysActivity() {
        Main main = launch().get();
        Platform.launchReviewFLow();
        idle();
        List<String> review = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReviewManager")) {
            review.add(item.msg);
        }
        // The second log line carries the Main activity's toString, showing the flow is launched
        // on that activity.
        assertEquals(List.of("requestReviewFlow", "launchReviewFlow: " + main), review);
    }

    @Test
    public void installReferrerAnswersOnceAndEndsTheConnection() {
        Main main = launch().get();
        InstallReferrerClient.installReferrer = "utm_source=town&utm_medium=ad";
        CandyInstallReferrerClient client = new CandyInstallReferrerClient(main, (code, referrer) -> got.add(code + " " + referrer));
        client.start();
        // A client with a null listener must start without adding anything or failing.
        new CandyInstallReferrerClient(main, null).start();
        assertTrue(got.isEmpty());
        idle();
        assertEquals(List.of("0 utm_source=town&utm_medium=ad"), got);
        assertFalse(((InstallReferrerClient) TestSupport.get(client, "referrerClient")).isReady());

        InstallReferrerClient.installReferrer = null;
        client.start();
        idle();
        // With a null referrer, the restarted client answers code 1 and an empty referrer string,
        // and it ends its connection again.
        assertEquals("1 ", got.get(1));
        assertFalse(((InstallReferrerClient) TestSupport.get(client, "referrerClient")).isReady());
    }
}
