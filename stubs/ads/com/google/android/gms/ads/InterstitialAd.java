// Stand-in for the ad service's full-screen ad, which can't be had here: no ad ever loads, so it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void show() {
	}

	public void setAdListener(AdListener adListener) {
	}
}
