package com.branozo;

import android.os.Bundle;
import com.branozo.ISDKState;

/** The ad calls that Main makes on CommonMessageService. */
interface ISDKController {
    void registerSDKCallBack(ISDKState callback);
    void init(String key);
    void loadAd(String key);
    String getLoadedNetwork();
    boolean isAdReady();
    boolean isAdProgressError();
    String showAd(String id);
    void callFunction(in Bundle bundle);
    void mainDestroy();
}
