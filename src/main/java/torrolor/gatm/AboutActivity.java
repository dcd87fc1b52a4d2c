/*
 * Builds the About screen in code as one centred TextView showing the app name and the installed
 * version name, read from the package manager; when that lookup fails the version part stays empty
 * and the name is still shown.
 */
package torrolor.gatm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	// The app's package name, for the store link (RateReminderDialog)
	public static String packageName = AboutActivity.class.getPackage().getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Left empty if the lookup below throws, so the label then ends with a trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.version) + " " + version);
		setContentView(text);
		setTitle(R.string.about);
	}
}
