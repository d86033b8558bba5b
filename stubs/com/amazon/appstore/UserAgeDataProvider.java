/*
 * Stand-in for the Amazon Appstore app's user age data provider (content://amzn_appstore and the
 * test store's content://amzn_test_appstore). Register it under the authority the device would
 * have, e.g. Robolectric.setupContentProvider(UserAgeDataProvider.class, "amzn_appstore"), and
 * fill row: the one row's values keyed by column name (missing keys are null). With row null the
 * query answers an empty cursor.
 */
package com.amazon.appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class UserAgeDataProvider extends ContentProvider {
    private static final String[] COLUMNS = {"responseStatus", "userStatus", "ageLower",
            "ageUpper", "userId", "mostRecentApprovalDate"};

    public ContentValues row;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"/getUserAgeData".equals(uri.getPath())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        ContentValues values = row;
        if (values != null) {
            Object[] rowValues = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                rowValues[i] = values.get(COLUMNS[i]);
            }
            cursor.addRow(rowValues);
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
