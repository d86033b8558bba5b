/*
 * Content provider whose only real operation is update. A "finish" value under finishSplashKey
 * finishes the current SplashActivity, if there is one, and then ends the process with
 * System.exit(0). Any other value makes update report one row changed. query, insert, getType and
 * delete return null or zero.
 */
package com.branozo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class CommonContentProvider extends ContentProvider {
    private final String TAG = "CommonContentProvider";
    public CommonContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update from CandyApp");
        // values must not be null, because getAsString is called on it directly.
        String finishSplashKey = values.getAsString("finishSplashKey");
        if("finish".equals(finishSplashKey)){
            Log.d(TAG, "update from CandyApp, finish");
            if(SplashActivity.currentActivity != null) {
                SplashActivity.currentActivity.finish();
            }
            // Exits even when no splash activity exists, so the return below is reached only for
            // other values.
            System.exit(0);
        }
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }
}
