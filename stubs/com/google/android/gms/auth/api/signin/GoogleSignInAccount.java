/* Stand-in for Play services' GoogleSignInAccount: a Google account's id, name and email. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_NAME = "googleSignInAccount.displayName";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";

    private final String id;
    private final String displayName;
    private final String email;

    /**
     * Play services' own GoogleSignInAccount has no public constructor, and its accounts come only
     * from a sign-in result; this stub lets code build one directly.
     */
    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    void putInto(Intent intent, boolean withEmail) {
        intent.putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, displayName);
        if (withEmail) {
            intent.putExtra(EXTRA_EMAIL, email);
        }
    }

    /** The account an Intent carries, or null. */
    static GoogleSignInAccount from(Intent intent) {
        if (!intent.hasExtra(EXTRA_ID)) {
            return null;
        }
        return new GoogleSignInAccount(intent.getStringExtra(EXTRA_ID),
                intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_EMAIL));
    }
}
