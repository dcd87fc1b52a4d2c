/*
 * Shows a dialog offering to open the store page, to be reminded later, or never to be reminded.
 * Each button runs its action and then dismisses the dialog. Every action writes to the default
 * shared preferences. The store and never choices both set the ratereminder flag to true, and the
 * later choice stores 25 under ratereminderclicks.
 */
package torrolor.gatm;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class RateReminderDialog extends Dialog {
	private Context context;
	
	public RateReminderDialog(Context context) {
		super(context);
		this.context = context;
		
		setTitle(context.getString(R.string.rateReminderTitle));
		
		// The inflated layout must contain the three button ids used below. Otherwise findViewById
		// returns null and setting a listener throws.
		setContentView(LayoutInflater.from(context).inflate(R.layout.ratereminder, null));
		
		Button btnOk = (Button) findViewById(R.id.rateReminderNow);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMarket();
				RateReminderDialog.this.dismiss();
			}
		});

		Button btnRemindLater = (Button) findViewById(R.id.rateReminderLater);
		btnRemindLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remindLater();
				RateReminderDialog.this.dismiss();
			}
		});
		
		Button btnNever = (Button) findViewById(R.id.rateReminderNever);
		btnNever.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				neverRemind();
				RateReminderDialog.this.dismiss();
			}
		});
	}
	
	private void openMarket() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// If no installed app handles the market scheme, ActivityNotFoundException is caught
			// and a short toast is shown instead.
			i.setData(Uri.parse("market://details?id=" + AboutActivity.packageName));
			context.startActivity(i);
		} catch (ActivityNotFoundException err) {
			Toast.makeText(context, context.getString(R.string.errMarketNotFound), Toast.LENGTH_SHORT).show();
		}
		
		// The flag is stored even when the store could not be opened.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ratereminder", true);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	private void remindLater() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Overwrites any earlier value under this key with 25.
		editor.putInt("ratereminderclicks", 25);
		editor.commit();
	}
	
	private void neverRemind() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Same key and value as openMarket, so both choices leave the same stored state.
		editor.putBoolean("ratereminder", true);
		editor.commit();
	}
}
