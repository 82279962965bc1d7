// Stand-in for the Google Mobile Ads SDK, which loads no ads.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

	void onInitializationComplete(InitializationStatus initializationStatus);
}
