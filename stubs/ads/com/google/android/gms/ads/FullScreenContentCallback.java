// Stand-in for the Google Mobile Ads SDK, which loads no ads: no full-screen ad is ever shown,
// so these are never called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}
}
