/*
 * Pairs each constant with a lowercase label read through getBiString, for example ENTER with
 * "enter".
 */
package com.branozo.onesdk.bi;

public enum BIDefine {

    ENTER("enter"),
    INIT("init"),
    STOP("stop"),
    DONE("done");

    private final String biString;

    BIDefine(String biString) {
        this.biString = biString;
    }

    public String getBiString() {
        return biString;
    }
}
