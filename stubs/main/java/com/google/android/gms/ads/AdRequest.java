// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, not served here).
package com.google.android.gms.ads;

/**
 * An ad request for AdView.loadAd; it holds nothing.
 */
public class AdRequest {
	private AdRequest() {}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
