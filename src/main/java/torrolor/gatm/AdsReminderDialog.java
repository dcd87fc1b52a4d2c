/*
 * Asks the user about removing ads. Either button records the answer in the default shared
 * preferences before closing. The remove button then calls launchPurchaseFlow on the context, so
 * the dialog must be built with a MainActivity as its context or that cast throws
 * ClassCastException.
 */
package torrolor.gatm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class AdsReminderDialog extends Dialog {
	/**
	 * Kept for the MainActivity cast in the click handler and for reaching the default preferences
	 * in neverRemind.
	 */
	private Context context;

	public AdsReminderDialog(Context context) {
		super(context);
		this.context = context;

		setTitle(context.getString(R.string.adsReminderTitle));

		setContentView(LayoutInflater.from(context).inflate(R.layout.adsreminder, null));

		Button btnRemoveAds = (Button) findViewById(R.id.adsReminderNow);
		// Each button stores the answer first and then dismisses the dialog.
		btnRemoveAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				neverRemind();
				((MainActivity) AdsReminderDialog.this.context).launchPurchaseFlow();
				AdsReminderDialog.this.dismiss();
			}
		});

		Button btnNever = (Button) findViewById(R.id.adsReminderNever);
		btnNever.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				neverRemind();
				AdsReminderDialog.this.dismiss();
			}
		});
	}

	/**
	 * Sets "adsreminder", which MainActivity reads, so the reminder is not shown again.
	 */
	private void neverRemind() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("adsreminder", true);
		// commit writes synchronously before the dialog is dismissed, and its boolean result is
		// not checked.
		editor.commit();
	}
}
