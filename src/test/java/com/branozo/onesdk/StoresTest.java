/*
 * Tests how BillingManager picks a store client and how the Play, Amazon and Huawei clients report
 * products, purchases, restores and consumption to the game through IUnityPurchase. The choice
 * comes from the "merge.channel" meta-data or an Amazon package name. Static catalogues and
 * owned-purchase maps on the store classes set what each store answers. Each callback becomes one
 * string in got. take() idles the looper and then drains that list, so every assertion sees only
 * what arrived since the previous take().
 */
package com.branozo.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.branozo.Main;
import com.branozo.TestSupport;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * Expected answer when a Play purchase flow ends without payment: code 1 with only the message
     * field filled.
     */
    private static final String CANCEL = "purchase 1||onPurchasesUpdated: The purchase flow ended without payment.(1).||";
    private final List<String> got = new ArrayList<>();
    /**
     * In the expected strings, the four fields after the code hold the product ids, the Amazon
     * user id, the raw purchase data and the signature or receipt id.
     */
    private final IUnityPurchase rec = new IUnityPurchase() {
        public void updateProducts(String json) {
            got.add("products " + json);
        }

        public void purchaseComplete(int code, String a, String b, String c, String d) {
            got.add("purchase " + code + "|" + a + "|" + b + "|" + c + "|" + d);
        }

        public void purchaseFinish(String msg) {
            got.add("finish " + msg);
        }

        public void restoreComplete(int code, String a, String b, String c, String d) {
            got.add("restore " + code + "|" + a + "|" + b + "|" + c + "|" + d);
        }
    };

    @Before
    public void setUp() {
        // BillingManager.getInstance keeps its client between calls, so reset is needed for a new
        // channel to take effect.
        TestSupport.reset();
    }

    /**
     * Writes the channel into the application's meta-data through Robolectric's package manager,
     * where the store choice reads it; a null value stores a null entry.
     */
    private static void channel(String value) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("merge.channel", value);
    }

    private List<String> take() {
        // Idling first lets queued asynchronous callbacks land before the list is copied and
        // cleared.
        TestSupport.idle();
        List<String> all = new ArrayList<>(got);
        got.clear();
        return all;
    }

    /**
     * Requires exactly one updateProducts call. Each item's JSON goes into a TreeSet, so the
     * store's product order does not matter; Android's JSONObject keeps key insertion order, so
     * toString matches the strings built by item().
     */
    private Set<String> products() throws Exception {
        List<String> all = take();
        assertEquals(1, all.size());
        JSONArray items = new JSONArray(all.get(0).substring("products ".length()));
        Set<String> sorted = new TreeSet<>();
        for (int i = 0; i < items.length(); i++) {
            sorted.add(items.getJSONObject(i).toString());
        }
        return sorted;
    }

    private static String play(String id, long micros) {
        // For example, 990000 micros / 1e6 gives "$0.99".
        String price = "$" + micros / 1e6;
        com.android.billingclient.api.BillingClient.catalogue.put(id, new ProductDetails(id, price, micros, "USD"));
        return item(id, price, micros, "USD");
    }

    private static String item(String id, String price, long micros, String currency) {
        return "{\"productId\":\"" + id + "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"" + currency + "\"}";
    }

    private static List<String> logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(start)).toList();
    }

    /**
     * Starts Main through setup() after binding the ad service, without TestSupport.launch(); the
     * Amazon tests use it.
     */
    private static ActivityController<Main> mainWithoutPlayServices() {
        TestSupport.bindAdService();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        TestSupport.idle();
        return main;
    }

    private static void resume(ActivityController<Main> main) {
        // Pausing and resuming runs the clients' resume-time work, and the idle lets its callbacks
        // arrive.
        main.pause().resume();
        TestSupport.idle();
    }

    @Test
    public void channelOrAmazonPackagePicksTheStoreClient() {
        Activity plain = Robolectric.buildActivity(Activity.class).create().get();
        // Both a null channel and "catappult" fall back to the Play client; the first element
        // doubles as the assertion message.
        String[][] cases = {{null, "MFBillingClient"}, {"catappult", "MFBillingClient"},
                {"amazon", "AmazonBillingClient"}, {"AppGallery", "HuaweiBillingClient"}};
        for (String[] c : cases) {
            TestSupport.reset();
            channel(c[0]);
            assertEquals(c[0], c[1], BillingManager.getInstance(plain).getClient().getClass().getSimpleName());
        }
        TestSupport.reset();
        channel("appgallery");
        // A package name of the Amazon build picks the Amazon client even though the channel says
        // appgallery.
        Activity amazonBuild = new Activity() {
            @Override
            public String getPackageName() {
                return "com.mf.town.amazon";
            }
        };
        assertTrue(BillingManager.getInstance(amazonBuild).getClient() instanceof AmazonBillingClient);
    }

    @Test
    public void playStoreProductsPurchaseRestoreAndConsumeFromTheGame() throws Exception {
        Set<String> both = Set.of(play("gem_1", 990000), play("gem_2", 1990000));
        Main main = TestSupport.launch().get();
        MFBillingClient client = (MFBillingClient) BillingManager.getInstance(main).getClient();
        // The empty entry and the repeated gem_1 are dropped, so one product update lists two
        // items.
        client.init("gem_1,,gem_2,gem_1", rec);
        assertEquals(both, products());
        client.purchase("gem_1", "player-1");
        assertEquals(List.of(CANCEL), take());
        client.queryPurchases(true);
        // With no owned purchases, a restore query reports -100.
        assertEquals(List.of("restore -100||queryPurchases: purchase result empty or null.||"), take());
        String paid = "{\"productId\":\"gem_1\",\"purchaseToken\":\"tok-1\"}";
        client.onPurchasesUpdated(new BillingResult(0, ""), List.of(new Purchase(paid, "sig-1")));
        // The consume answers code 8 because gem_1 is not owned by the user.
        client.finish("gem_1");
        assertEquals(List.of("purchase 0|gem_1||" + paid + "|sig-1",
                "finish finish:code:8,message:Item is not owned by the user."), take());
    }

    @Test
    public void playResultsFollowProductBeingBoughtAndFinishRules() throws Exception {
        play("gem_1", 990000);
        ActivityController<Main> main = TestSupport.launch();
        MFBillingClient client = (MFBillingClient) BillingManager.getInstance(main.get()).getClient();
        client.init("gem_1,nope", rec);
        take();
        // The unknown id "nope" gives one diagnostic log line when products load.
        assertEquals(1, logs("FirebaseCrashlytics", "log: mf_iap_detail: code=10, msg=nope=3,").size());
        client.purchase("nope", "p");
        // Buying an id without product details fails at once with -98.
        assertEquals(List.of("purchase -98|nope|product details list is empty.||"), take());
        client.purchase("gem_1", "p");
        assertEquals(List.of(CANCEL), take());
        String upper = "{\"productId\":\"GEM_1\",\"purchaseToken\":\"t1\"}";
        String both = "{\"productIds\":[\"gem_1\",\"gem_2\"],\"purchaseToken\":\"t2\"}";
        String other = "{\"productId\":\"gem_2\",\"purchaseToken\":\"t3\"}";
        // gem_1 is the product being bought, so the first purchase is matched to it ignoring case
        // and reported as a purchase. The others are reported as restores, and a purchase with
        // several ids lists them joined by commas.
        client.onPurchasesUpdated(new BillingResult(0, ""),
                List.of(new Purchase(upper, "s1"), new Purchase(both, "s2"), new Purchase(other, "s3")));
        assertEquals(List.of("purchase 0|GEM_1||" + upper + "|s1", "restore 0|gem_1,gem_2||" + both + "|s2",
                "restore 0|gem_2||" + other + "|s3"), take());

        // finish gem_2 removes only t2, the first kept purchase containing gem_2, and its consume
        // answer arrives asynchronously. The answers for gem_9 (no purchase) and "" come first,
        // which explains the order in the list below.
        client.finish("gem_2");
        client.finish("gem_9");
        client.finish("");
        List<String> tokens = new ArrayList<>();
        for (Object p : (List<?>) TestSupport.get(client, "_purchaseList")) {
            tokens.add(((Purchase) p).getPurchaseToken());
        }
        assertEquals(List.of("t1", "t3"), tokens);
        assertEquals(List.of("finish finish:no sku found", "finish finish:,billingClient.isReady=true",
                "finish finish:code:8,message:Item is not owned by the user."), take());

        // Once the Play services package is removed, a purchase reports code 99.
        shadowOf(main.get().getPackageManager()).deletePackage("com.google.android.gms");
        client.purchase("gem_1", "p");
        assertEquals(List.of("purchase 99|gem_1|Google Play services is not available(1).||"), take());
        main.pause().stop().destroy();
        // After Main is destroyed the billing connection is closed, so finish reports
        // isReady=false.
        client.finish("gem_2");
        assertEquals(List.of("finish finish:gem_2,billingClient.isReady=false"), take());
    }

    @Test
    public void playResumeQueriesNothingWhileTheFlowIsOpen() throws Exception {
        play("gem_1", 990000);
        ActivityController<Main> main = TestSupport.launch();
        MFBillingClient client = (MFBillingClient) BillingManager.getInstance(main.get()).getClient();
        client.init("gem_1,gem_2", rec);
        products();
        String gem2 = play("gem_2", 1990000);
        client.purchase("gem_1", "p");
        assertEquals(List.of(CANCEL), take());
        // A resume within a second of the purchase flow queries nothing.
        resume(main);
        assertEquals(List.of(), take());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        resume(main);
        // After a second, a resume refreshes products, listing only gem_2, which had no details at
        // init and was added to the catalogue afterwards.
        assertEquals(Set.of(gem2), products());
    }

    @Test
    public void amazonProductsPurchaseRestoreAndFulfilFromTheGame() throws Exception {
        channel("amazon");
        PurchasingService.userId = "amzn-7";
        PurchasingService.catalogue.put("coin_1", new Product("coin_1", "$0.99"));
        PurchasingService.catalogue.put("coin_2", new Product("coin_2", "$1.99"));
        Main main = mainWithoutPlayServices().get();
        AmazonBillingClient client = (AmazonBillingClient) BillingManager.getInstance(main).getClient();
        // With no ad id set, getGoogleAdid returns the Amazon user id.
        assertEquals("amzn-7", Platform.getGoogleAdid());
        client.init("coin_1,,coin_2,coin_9", rec);
        // Amazon product JSON carries only productId and price, and coin_9, absent from the
        // catalogue, is left out.
        assertEquals(Set.of("{\"productId\":\"coin_1\",\"price\":\"$0.99\"}", "{\"productId\":\"coin_2\",\"price\":\"$1.99\"}"),
                products());
        client.purchase("coin_1", "");
        client.queryPurchases(true);
        // The purchase request answers FAILED as code 20, and the empty restore query answers
        // -100.
        assertEquals(List.of("purchase 20||FAILED||", "restore -100||queryPurchases: purchase result empty||"), take());
        PurchaseResponse paid = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL,
                new UserData("amzn-7"), new Receipt("r-1", "coin_1", false));
        client.onPurchaseResponse(paid);
        // A successful response reports the SKU, the user id, the response's toString and the
        // receipt id.
        assertEquals(List.of("purchase 0|coin_1|amzn-7|" + paid + "|r-1"), take());
        client.finish("coin_1");
        // The second finish finds no receipt left, so Amazon is notified only once.
        client.finish("coin_1");
        assertEquals(List.of("notifyFulfillment r-1: FULFILLED"), logs("PurchasingService", "notifyFulfillment"));
    }

    @Test
    public void amazonBatchesIdsAndRestoresOnlyLiveReceipts() throws Exception {
        channel("amazon");
        ActivityController<Main> main = mainWithoutPlayServices();
        AmazonBillingClient client = (AmazonBillingClient) BillingManager.getInstance(main.get()).getClient();
        assertEquals("", Platform.getGoogleAdid());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            ids.append("p").append(i).append(',');
        }
        for (String sku : new String[]{"p0", "p50", "p119"}) {
            PurchasingService.catalogue.put(sku, new Product(sku, "$1"));
        }
        client.init(ids.toString(), rec);
        // All 120 ids are requested, after which 70 remain in _skuList. Products from the start,
        // middle and end of the range still arrive in one update.
        assertEquals(70, ((List<?>) TestSupport.get(client, "_skuList")).size());
        assertEquals(Set.of("{\"productId\":\"p0\",\"price\":\"$1\"}", "{\"productId\":\"p119\",\"price\":\"$1\"}",
                "{\"productId\":\"p50\",\"price\":\"$1\"}"), products());

        client.queryPurchases(false);
        // queryPurchases(false) adds nothing until an updates response arrives.
        assertEquals(List.of(), take());
        client.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new UserData("u-2"), List.of(new Receipt("r-2", "p0", false), new Receipt("r-3", "p50", true)), false));
        client.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED,
                null, null, false));
        // The canceled receipt r-3 is skipped, r-2 comes back as JSON with its user id, and a
        // FAILED response reports code 20.
        assertEquals(List.of("restore 0|p0||{\"receiptId\":\"r-2\",\"sku\":\"p0\",\"canceled\":false,\"userId\":\"u-2\"}|r-2",
                "restore 20||FAILED||"), take());
        client.finish("p50");
        client.finish("p0");
        // p50 was never restored, so only r-2 is fulfilled.
        assertEquals(List.of("notifyFulfillment r-2: FULFILLED"), logs("PurchasingService", "notifyFulfillment"));

        PurchasingService.userId = "amzn-8";
        // A stored ad id wins over the Amazon user id. Once it is emptied, the next resume falls
        // back to the current Amazon user.
        TestSupport.set(Platform.class, "_googleAdid", "ad-1");
        resume(main);
        assertEquals("ad-1", Platform.getGoogleAdid());
        TestSupport.set(Platform.class, "_googleAdid", "");
        resume(main);
        assertEquals("amzn-8", Platform.getGoogleAdid());
    }

    private static Intent cashier(Integer code, String data) {
        Intent result = new Intent().putExtra(IapClient.EXTRA_PURCHASE_DATA, data).putExtra(IapClient.EXTRA_SIGNATURE, "hs")
                .putExtra(IapClient.EXTRA_ERR_MSG, "already owned");
        // The return code extra is added only when code is given, so a null code builds a result
        // with no code.
        return code == null ? result : result.putExtra(IapClient.EXTRA_RETURN_CODE, code);
    }

    private static String hwData(String id, String token, int state) {
        return "{\"productId\":\"" + id + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}";
    }

    @Test
    public void huaweiProductsPurchaseRestoreAndConsumeFromTheGame() throws Exception {
        channel("appgallery");
        IapClient.catalogue.put("g1", new ProductInfo("g1", "¥6", 6000000, "CNY"));
        IapClient.catalogue.put("g2", new ProductInfo("g2", "¥12", 12000000, "CNY"));
        Main main = TestSupport.launch().get();
        HuaweiBillingClient client = (HuaweiBillingClient) BillingManager.getInstance(main).getClient();
        client.init("g1,,g2,g9", rec);
        assertEquals(Set.of(item("g1", "¥6", 6000000, "CNY"), item("g2", "¥12", 12000000, "CNY")), products());
        client.purchase("g1");
        TestSupport.idle();
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        // Buying opens the cashier for result, with the product id as an extra.
        assertEquals(HuaweiBillingClient.REQ_CODE_BUY, screen.requestCode);
        assertEquals("g1", screen.intent.getStringExtra(IapClient.EXTRA_PRODUCT_ID));
        String data = hwData("g1", "ht-1", 0);
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, cashier(0, data));
        IapClient.owned.put(data, "hs");
        client.queryPurchases(true);
        // The owned g1 purchase is reported again by the query, and Huawei reports it as a
        // purchase, not as a restore.
        assertEquals(List.of("purchase 0|g1||" + data + "|hs", "purchase 0|g1||" + data + "|hs"), take());
        client.finish("g1");
        client.queryPurchases(true);
        // After consuming, an empty query is reported through purchaseComplete with -100.
        assertEquals(List.of("purchase -100||queryPurchases: purchase result empty or null.||"), take());
    }

    @Test
    public void huaweiCashierResultsReachTheGame() {
        channel("appgallery");
        Main main = TestSupport.launch().get();
        HuaweiBillingClient client = (HuaweiBillingClient) BillingManager.getInstance(main).getClient();
        client.init("", rec);
        take();
        // A canceled result answers code 1, and a non-zero code passes the store's error message
        // through. Purchase state 2, a null intent and request 9001 produce no answer. Unparsable
        // data gives -99 with the raw data and signature.
        main.onActivityResult(4002, Activity.RESULT_CANCELED, cashier(null, null));
        main.onActivityResult(4002, Activity.RESULT_OK, cashier(60051, null));
        main.onActivityResult(4002, Activity.RESULT_OK, cashier(0, hwData("g1", "ht-1", 2)));
        main.onActivityResult(4002, Activity.RESULT_OK, null);
        main.onActivityResult(9001, Activity.RESULT_OK, cashier(0, hwData("g1", "ht-1", 0)));
        main.onActivityResult(4002, Activity.RESULT_OK, cashier(0, "{bad"));
        List<String> all = take();
        assertEquals(List.of("purchase 1||Order has been canceled!||", "purchase 60051||already owned||"), all.subList(0, 2));
        assertEquals(3, all.size());
        assertTrue(all.get(2), all.get(2).startsWith("purchase -99||") && all.get(2).endsWith("|{bad|hs"));
    }

    @Test
    public void huaweiOwnedPurchasesComeBackOnEachResumeUntilConsumed() {
        channel("appgallery");
        ActivityController<Main> main = TestSupport.launch();
        HuaweiBillingClient client = (HuaweiBillingClient) BillingManager.getInstance(main.get()).getClient();
        String g1 = hwData("g1", "ht-1", 0);
        String g2 = hwData("g2", "ht-2", 0);
        IapClient.owned.put(g1, "s1");
        // Only purchases in state 0 are reported, so g3 (state 1) and "{bad" are skipped, and the
        // rest keep their insertion order.
        IapClient.owned.put(hwData("g3", "ht-3", 1), "s3");
        IapClient.owned.put("{bad", "s4");
        IapClient.owned.put(g2, "s2");
        client.init("", rec);
        List<String> owned = List.of("purchase 0|g1||" + g1 + "|s1", "purchase 0|g2||" + g2 + "|s2");
        assertEquals(owned, take());
        resume(main);
        assertEquals(owned, take());
        // g3 was never reported, so finishing it leaves it owned; finishing g2 consumes it, and
        // later resumes report only g1.
        client.finish("g3");
        client.finish("g2");
        TestSupport.idle();
        assertEquals(Set.of(g1, hwData("g3", "ht-3", 1), "{bad"), IapClient.owned.keySet());
        resume(main);
        assertEquals(List.of("purchase 0|g1||" + g1 + "|s1"), take());
    }
}
