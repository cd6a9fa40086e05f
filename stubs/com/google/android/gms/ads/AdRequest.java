// Stand-in for the Google Mobile Ads SDK, which these machines can't fetch: only what LWSettings calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";
}
