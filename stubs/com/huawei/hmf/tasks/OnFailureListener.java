/* Stand-in for Huawei's HMF OnFailureListener (see Task). */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
