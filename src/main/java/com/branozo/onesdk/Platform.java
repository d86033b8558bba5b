/*
 * Static helpers called from Unity that read device, locale, network, storage and package
 * information, fetch the advertising id, open system screens and store flows, pick the
 * distribution channel, and hold auto-run state. Most methods take the current Unity activity
 * through getActivity. Many catch every exception and return a default such as "", 0, false or
 * null instead of failing. The advertising id is filled in by StartGoogleAdidRetrive and read
 * later through getGoogleAdid. The auto-run message and flag are static, shared state set by
 * setAutoRunMessage and setAutoRunFlag.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.branozo.Main;
import com.branozo.SplashActivity;
import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.bi.Channels;
import com.branozo.onesdk.utils.ScreenAdaptationUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Locale;
import java.util.UUID;

public class Platform {
    /**
     * Intent extra key that setAutoRunMessage uses to pass the message into SplashActivity when it
     * restarts.
     */
    public final static String CALL_FROM_AUTO_RUN = "call_from_auto_run";
    private static String TAG = "Platform";
    /**
     * Request code used by startCatappultPurchase; the result comes back to the current Unity
     * activity under this code.
     */
    private static final int RC_APTOIDE_PURCHASE = 10003;
    public static String FCM_TOKEN = "";
    /**
     * Written by StartGoogleAdidRetrive, either directly or from its background thread. It stays
     * "" until that finishes, and getGoogleAdid maps null to "".
     */
    protected static String _googleAdid = "";
    /**
     * The message and flag are changed together by setAutoRunMessage; setAutoRunFlag can change
     * the flag alone.
     */
    private static String autoRunMessage = "";
    private static boolean autoRunFlag = false;
    public static IAutoRunCallback autoRunCallback;

    /**
     * Returns null when Unity has no current activity. Callers that use it inside try blocks then
     * fall back to their defaults.
     */
    private static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * The MCC: the first three characters of the SIM operator string. Strings shorter than three
     * characters give "".
     */
    public static String getMCC() {
        String simOperator = getSimOperator();
        return simOperator.length() > 2 ? simOperator.substring(0, 3) : "";
    }

    /**
     * The MNC: everything after the third character. For a six-character operator string this
     * returns the last three; a length of 3 or less gives "".
     */
    public static String getMNC() {
        String simOperator = getSimOperator();
        return simOperator.length() > 3 ? simOperator.substring(3) : "";
    }

    public static String getGoogleAdid() {
        return _googleAdid == null ? "" : _googleAdid;
    }

    public static String getFcmToken() {
        return FCM_TOKEN;
    }

    /**
     * Formats the hardware address as lowercase colon-separated hex, trying interface "eth1" first
     * and then "wlan0". With no such interface, or if reading the address throws, the result is
     * "".
     */
    public static String getMA()
    {
        String result = "";
        StringBuffer buf = new StringBuffer();
        try
        {
            NetworkInterface nic = NetworkInterface.getByName("eth1");

            if(nic == null)
                nic = NetworkInterface.getByName("wlan0");


            if(nic != null)
            {
                byte[] mac = nic.getHardwareAddress();

                // Each byte becomes two upper-case hex digits plus a colon, for example bytes
                // 0x0A, 0x1B give "0A:1B:". The trailing colon is removed next, and the result is
                // lowercased to "0a:1b".
                for (byte b : mac) {
                    buf.append(String.format("%02X:", b));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                result = buf.toString();
            }
        } catch (Exception ignored) {
        }

        if(!TextUtils.isEmpty(result))
            return result.toLowerCase();
        else
            return "";
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * For packages ending in ".amazon", the id is read right away from the secure setting
     * "advertising_id". Otherwise it is fetched only when Play services are available, on an
     * AsyncTask thread, so callers must read getGoogleAdid later.
     */
    public static void StartGoogleAdidRetrive(final Activity activity)
    {
        String packageName = activity.getPackageName();
        if (packageName.endsWith(".amazon"))
        {
            try {
                _googleAdid = Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
            } catch (Exception ignored) {

            }
            return;
        }

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS)
            return;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    // If this lookup fails, idInfo stays null. The NullPointerException on the
                    // next call is caught, and _googleAdid keeps its earlier value.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    _googleAdid = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return _googleAdid;
            }

            @Override
            protected void onPostExecute(String advertisingID) {

                Log.d(TAG, "get google advertiseid " + advertisingID);
            }
        }.execute();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSimOperator() {
        String simOperator = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            // The operator is read only when the SIM is ready. Any other state, a missing service, or
            // no activity leaves it as "".
            if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simOperator = telephonyManager.getSimOperator();
            }
        } catch (Exception ignored) {
        }

        return simOperator;
    }

    /**
     * Looks up the key first in the application's manifest meta-data and then, if the context is
     * an Activity, in that activity's meta-data. Any value type is returned via toString, so an
     * integer 5 gives "5". Returns null if the key is in neither or the lookup throws.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData;
        String metaValue = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
                if (null != metaData && null != metaData.get(metaKey)) {
                    metaValue = metaData.get(metaKey).toString();
                }
            }

            if (metaValue == null && context instanceof Activity) {
                Activity activity = (Activity) context;
                ActivityInfo aif = context.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (null != aif) {
                    metaData = aif.metaData;
                    if (null != metaData && null != metaData.get(metaKey)) {
                        metaValue = metaData.get(metaKey).toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaValue;
    }

    public static boolean hasNotch(){
        try {
            Activity activity = Platform.getActivity();
            // If a vendor-specific check reports a notch
            if (ScreenAdaptationUtil.isHuaweiSupport() || ScreenAdaptationUtil.isOppoSupport(activity) || ScreenAdaptationUtil.isVivoSupport() || ScreenAdaptationUtil.isLenovoSupport(activity) || ScreenAdaptationUtil.hasNotchXiaoMi(activity)) {
                return true;
            }

            // If is oneplus device
            if ("OnePlus".equals(Build.BRAND)) {
                return true;
            }

            // Otherwise check the top safe inset of the window
            if (ScreenAdaptationUtil.getSafeInset(activity.getWindow().getDecorView().getRootWindowInsets(), "top") > 0) {
                return true;
            }
        }
        catch (Exception ex){

        }
        // Reached when no check matched or any check threw, for example when there is no current
        // activity.
        return false;
    }

    /**
     * Opens this app's system details page. Failures, including a null activity, are silently
     * ignored.
     */
    public static void openAppSettings() {
        try {
            Activity activity = Platform.getActivity();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * getPackageInfo throws when the package is absent, so reaching the return means it exists. A
     * null activity also ends in false.
     */
    public static boolean isAppInstalled(String packageName){
        try {
            Activity activity = Platform.getActivity();
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e){

        }

        return false;
    }

    /**
     * getTotalPss is in kilobytes and is converted to bytes, for example 150000 gives 153,600,000.
     * A negative value or any failure gives 0.
     */
    public static long getMemoryUsed(){
        long result = 0;
        try{
            Activity activity = Platform.getActivity();
            ActivityManager activityManager = (ActivityManager)activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[]{Process.myPid()});
            if(memoryInfos.length > 0){
                int used =  memoryInfos[0].getTotalPss();
                if(used >= 0)
                    result = used * 1024L;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Usable space of the data partition for this app, or 0 if it cannot be read.
     */
    public static long getRemainingDiskSpaceInBytes(){
        long result = 0;
        try{
            result = Environment.getDataDirectory().getUsableSpace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Total size of the data partition, or 0 if it cannot be read.
     */
    public static long getTotalDiskSpaceInBytes(){
        long result = 0;
        try{
            result = Environment.getDataDirectory().getTotalSpace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static void launchReviewFLow(){
        GoogleReviewManager.getInstance().launchReviewFLow();
    }

    /**
     * Returns the app's data bytes on the first storage volume, using StorageStatsManager on
     * Android O and later. Older versions and any failure return 0. A volume with a null UUID is
     * mapped to the default internal storage UUID.
     */
    public static long getAppDataSize(){
        try{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return 0;

            Context context = Platform.getActivity();
            String pkg = context.getPackageName();
            StorageStatsManager sm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            // Only the first storage volume is queried
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                String uuidStr = volume.getUuid();
                UUID uuid = (uuidStr == null) ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                // getUid returns -1 when the package is not found, and that value is passed on to
                // the query.
                int uid = getUid(context, pkg);
                StorageStats stats = null;
                try {
                    // If the query throws IOException, stats stays null, so the next line throws
                    // and the outer catch returns 0.
                    stats = sm.queryStatsForUid(uuid, uid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return stats.getDataBytes();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }
    
    /**
     * Returns the installed package's uid, or -1 when the package is not found.
     */
    public static int getUid(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Opens the URL with a VIEW intent, pinned to the wallet app when it is installed and
     * otherwise left to any app that handles the URL. Exceptions are only printed.
     */
    public static void startCatappultPurchase(String url){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if(isAppInstalled("com.appcoins.wallet")){
                intent.setPackage("com.appcoins.wallet");
            }
            getActivity().startActivityForResult(intent, RC_APTOIDE_PURCHASE);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Falls back to "1.0.0" when the package info cannot be read.
     */
    public static String getVersionName() {
        String strVerName ;
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            strVerName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            strVerName = "1.0.0";
        }

        return strVerName;
    }

    /**
     * Order matters: the package suffix decides first (".amazon", then ".offical"). Only then is
     * the "merge.channel" meta-data checked for amazon, catappult or appgallery, and anything else
     * gives GOOGLEPLAY. For example, "x.y.amazon" returns AMAZON without reading meta-data.
     */
    public static int GetChannel() {
        String activityPackageName = getActivity().getPackageName();
        if (activityPackageName.endsWith(".amazon")) {
            return Channels.AMAZON.getBiInt();
        }

        if (activityPackageName.endsWith(".offical")) {
            return Channels.MFP.getBiInt();
        }

        try {
            String mergeChannel = Platform.getMetaValue(getActivity(), "merge.channel");
            if (!TextUtils.isEmpty(mergeChannel)) {
                 if (mergeChannel.equals("amazon")) {
                    return Channels.AMAZON.getBiInt();
                } else if (mergeChannel.equals("catappult")) {
                    return Channels.CATAPPULT.getBiInt();
                } else if (mergeChannel.equals("appgallery")) {
                    return Channels.APPGALLERY.getBiInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Channels.GOOGLEPLAY.getBiInt();
    }

    /**
     * This and the next two getters pass values straight from the BIManager singleton.
     */
    public static String getEnterUuid() {
        return BIManager.getInstance().getUuid();
    }

    public static String getEnterSUuid() {
        return BIManager.getInstance().getSUuid();
    }

    public static long getEnterTotalTime() {
        return BIManager.getInstance().getTotalTime();
    }

    public static void setAutoRunCallback(IAutoRunCallback callback) {
        autoRunCallback = callback;
    }

    /**
     * Returns whether a callback was registered and called; without one, the message is only
     * logged.
     */
    public static boolean onAutoRunCallback(String message) {
        Log.d(TAG,"onAutoRunCallback:" + message);
        if (autoRunCallback != null) {
            Log.d(TAG,"!onAutoRunCallback:" + message);
            autoRunCallback.onAutoRunCallback(message);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when Main.getMain() returns null.
     */
    public static void updateAutoRunStatus(String message) {
        Main main = Main.getMain();
        if (main == null) {
            return;
        }
        main.updateAutoRunStatus(message);
    }

    /**
     * An empty or null message clears both the message and the flag. With restartFlag, the message
     * goes into a new SplashActivity as the CALL_FROM_AUTO_RUN extra, the current activity is
     * finished, and the static state is left unchanged. Otherwise the message is stored here.
     */
    public static void setAutoRunMessage(String message, boolean restartFlag) {
        Log.d(TAG,"setAutoRunMessage:" + message + ",restartFlag:" + restartFlag);
        if (TextUtils.isEmpty(message)) {
            autoRunFlag = false;
            autoRunMessage = "";
            return;
        }
        if (restartFlag) {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.putExtra(CALL_FROM_AUTO_RUN, message);
            getActivity().startActivity(intent);
            getActivity().finish();
        } else {
            autoRunMessage = message;
            // The flag becomes true only if the message contains "StartAutoRun"; any other message
            // stores it with the flag false.
            autoRunFlag = autoRunMessage.contains("StartAutoRun");
        }
    }

    public static String getAutoRunMessage() {
        return autoRunMessage;
    }

    /**
     * Sets the flag on its own, leaving autoRunMessage unchanged.
     */
    public static void setAutoRunFlag(boolean flag) {
        autoRunFlag = flag;
    }
    public static boolean getAutoRunFlag() {
        return autoRunFlag;
    }
}
