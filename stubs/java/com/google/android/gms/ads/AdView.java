/*
 * A TextView bar whose loadAd only changes its label, while the real banner is a ViewGroup that
 * requests an ad over the network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner: a plain bar where the ad would be. loadAd only says on
 * the bar that an ad was asked for.
 */
public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xff, 0xd5, 0x4f));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
		setText("Ad (loaded)");
	}
}
