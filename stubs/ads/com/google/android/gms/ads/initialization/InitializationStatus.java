// Stand-in for the Google Mobile Ads SDK, which loads no ads: initialization has no adapters to
// report on.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
