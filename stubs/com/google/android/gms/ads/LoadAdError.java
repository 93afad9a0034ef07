// Stand-in for the ad service's LoadAdError, which is not served here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
