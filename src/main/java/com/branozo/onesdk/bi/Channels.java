/*
 * Pairs each constant with a fixed integer code that callers read through getBiInt.
 */
package com.branozo.onesdk.bi;

public enum Channels {

    GOOGLEPLAY(60),
    IOS_GLOBAL(61),
    MFP(100),
    AMAZON(501),
    CATAPPULT(511),
    APPGALLERY(509);

    private final int biInt;

    Channels(int biInt) {
        this.biInt = biInt;
    }

    public int getBiInt() {
        return biInt;
    }
}
