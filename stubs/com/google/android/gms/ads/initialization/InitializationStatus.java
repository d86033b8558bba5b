/* Stand-in for the Google Mobile Ads SDK's initialisation status; the stand-in has no adapters. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
