// Stand-in for the Google Mobile Ads SDK, which loads no ads: every load ends in one of these.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

	public LoadAdError(int code, String message, String domain) {
		super(code, message, domain);
	}
}
