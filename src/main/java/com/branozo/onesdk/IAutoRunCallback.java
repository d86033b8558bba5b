/*
 * Callback interface that hands its receiver one JSON string.
 */
package com.branozo.onesdk;

public interface IAutoRunCallback {
    void onAutoRunCallback(String jsonData);
}
