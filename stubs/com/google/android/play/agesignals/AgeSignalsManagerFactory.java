/*
 * Stand-in for Play Age Signals' AgeSignalsManagerFactory. Plain state: ageData, the age data
 * Play holds for the device's user, which the live manager answers with. By default every field
 * is null: the user is not in an applicable jurisdiction.
 */
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManagerFactory {
    public static AgeSignalsResult ageData = AgeSignalsResult.builder().build();

    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return request -> Tasks.forResult(ageData);
    }
}
