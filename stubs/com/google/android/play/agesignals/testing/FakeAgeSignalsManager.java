/*
 * Stand-in for Play Age Signals' FakeAgeSignalsManager: it answers the next check with the result
 * queued by setNextAgeSignalsResult, and fails a check when nothing is queued.
 */
package com.google.android.play.agesignals.testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class FakeAgeSignalsManager implements AgeSignalsManager {
    private AgeSignalsResult next;

    public void setNextAgeSignalsResult(AgeSignalsResult result) {
        next = result;
    }

    @Override
    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        AgeSignalsResult result = next;
        next = null;
        return result == null
                ? Tasks.forException(new IllegalStateException("No age signals result queued"))
                : Tasks.forResult(result);
    }
}
