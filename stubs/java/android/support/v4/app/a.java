package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's helper under its shrunk name: a(activity) makes the
 * activity rebuild its options menu, handing on to ActivityCompat.
 */
public class a {
	public static boolean a(Activity activity) {
		return ActivityCompat.invalidateOptionsMenu(activity);
	}
}
