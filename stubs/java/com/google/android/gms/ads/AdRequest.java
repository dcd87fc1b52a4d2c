/*
 * Builds an empty request; addTestDevice ignores its id, which the real builder records as a test
 * device.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request; with no ad network here it carries nothing.
 */
public class AdRequest {
	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
