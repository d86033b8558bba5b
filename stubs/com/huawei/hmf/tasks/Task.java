/*
 * Stand-in for Huawei's HMF Task (HMS Core is not served): a thin wrapper over the Play services
 * Task stand-in, so results arrive the same way, posted to the main thread after completion.
 */
package com.huawei.hmf.tasks;

public class Task<TResult> {
    private final com.google.android.gms.tasks.Task<TResult> task;

    /** For the other stand-ins, which complete their results as Play services tasks. */
    public Task(com.google.android.gms.tasks.Task<TResult> task) {
        this.task = task;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        task.addOnSuccessListener(listener::onSuccess);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener::onFailure);
        return this;
    }
}
