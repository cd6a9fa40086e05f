// Stand-in for the Google Mobile Ads SDK, which these machines can't fetch: only what LWSettings calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when the user closes a shown ad. */
    public void onAdClosed() {
    }
}
