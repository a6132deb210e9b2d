// Plain stand-in of play-services-ads (com.google.android.gms.ads.AdListener) for this build: the real
// library is not served here. It holds only the callback that the free MainActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}
}
