/*
 * Keeps a first-permission-request flag and a persisted UUID in one private preferences file
 * behind a lazily created singleton. Only the context from the first getInstance call opens the
 * file; later contexts are ignored.
 */
package com.branozo.onesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String SpName = "ChocolateSP";
    /**
     * Static and set by the constructor, so it is usable only after getInstance has run once.
     */
    private static SharedPreferences sp;
    private static SharedPreferencesUtil INSTANCE;
    private final String FirstRequestPermission = "FirstRequestPermission";
    private final String JavaCreateUuid = "JavaCreateUuid";

    private SharedPreferencesUtil(Context context, String prefFileName) {
        sp = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SharedPreferencesUtil(context, SpName);
        }
        return INSTANCE;
    }


    public void putFirstRequestPermissionFlag(boolean flag) {
        // apply updates memory at once and writes to disk in the background.
        sp.edit().putBoolean(FirstRequestPermission, flag).apply();
    }

    public boolean getFirstRequestPermissionFlag() {
        // Defaults to true until a flag has been stored.
        return sp.getBoolean(FirstRequestPermission, true);
    }

    public void putJavaCreateUuid(String uuid) {
        sp.edit().putString(JavaCreateUuid, uuid).apply();
    }

    public String getJavaCreateUuid() {
        return sp.getString(JavaCreateUuid, "");
    }

}
