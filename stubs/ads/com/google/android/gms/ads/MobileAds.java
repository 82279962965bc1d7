// Stand-in for the Google Mobile Ads SDK, which loads no ads: initialization reports done at
// once, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
		}));
	}

	/**
	 * Ignored; the SDK applies it to later ad requests.
	 */
	public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
	}

	public static void setAppMuted(boolean muted) {
	}
}
