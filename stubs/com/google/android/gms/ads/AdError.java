// Stand-in for the ad service's AdError, which is not served here.
package com.google.android.gms.ads;

public class AdError {
}
