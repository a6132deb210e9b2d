// Plain stand-in of play-services-ads (com.google.android.gms.ads.AdRequest) for this build: the real
// library is not served here. It holds only the members that the free MainActivity calls.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
