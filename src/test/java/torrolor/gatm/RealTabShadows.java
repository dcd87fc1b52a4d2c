/*
 * Replaces Robolectric's tab-related shadows with empty ones so the framework's own tab code runs.
 * It also gives ListActivity a getParent that reads the real parent field, and turns off the SDK
 * sandbox intent check. Like any custom shadow, these act only where a Robolectric configuration
 * names them.
 */
package torrolor.gatm;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows without methods in place of Robolectric's own tab shadows, so that the framework's
 * real TabHost starts each tab's activity as Android does.
 */
public class RealTabShadows {
	/**
	 * Shadow classes follow the shadowed hierarchy, so the group's shadow extends ShadowActivity
	 * and the tab activity's shadow extends the group's.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}

	/** A tab's activity answers getParent with the tab screen, as Android does. */
	@Implements(ListActivity.class)
	public static class RealTabChild extends ShadowActivity {
		/**
		 * Robolectric injects the shadowed activity here.
		 */
		@RealObject Activity realActivity;

		@Implementation
		protected Activity getParent() {
			// mParent is the private Activity field set when a tab host starts the activity inside
			// its group.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/**
	 * The framework class is hidden, hence isInAndroidSdk false; answering false treats no intent
	 * as a sandbox activity.
	 */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
