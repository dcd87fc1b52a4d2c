package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's entry point: there is no ad network here, so it only records
 * the app id it was started with.
 */
public class MobileAds {
	public static String appId;

	public static void initialize(Context context, String applicationId) {
		appId = applicationId;
	}
}
