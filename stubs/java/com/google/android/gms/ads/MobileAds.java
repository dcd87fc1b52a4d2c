package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's entry point: there is no ad network here, so there is nothing to
 * start.
 */
public class MobileAds {
	/**
	 * Does nothing here, unlike the real call, which starts the ad SDK.
	 */
	public static void initialize(Context context, String applicationId) {
	}
}
