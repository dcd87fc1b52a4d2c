/*
 * Checks the About screen and the two reminder dialogs that MainActivity may show at start-up,
 * steering each case through preference values written before startApp. clicks seeds the default
 * preferences with a returning user's state, and that state decides which reminder appears. The
 * test then takes the dialog from ShadowDialog, clicks one of its buttons, and reads the result
 * back from the same preferences. The preferences stay in place across startApp calls within one
 * test, so each later step depends on what the earlier clicks stored.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AboutRemindersTest extends AppTest {
	static SharedPreferences prefs() {
		// Returns the application's default preferences, the same store the app keeps its reminder
		// state in, as the assertions below show.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A user who has used the app before, with this many item clicks counted. */
	static void clicks(int clicks, boolean rated) {
		// commit finishes writing before it returns, so the next startApp reads these values and
		// not stale ones.
		prefs().edit().putBoolean("upgrade5", true).putBoolean("upgrade14", true)
				.putInt("ratereminderclicks", clicks).putBoolean("ratereminder", rated).commit();
	}

	@Test
	public void aboutOpensFromTheMenuAndShowsTheName() {
		MainActivity main = startApp();
		// clickMenuItem returns true only when the options menu handled item 12; the activity that
		// click started is then built and settled with open.
		assertTrue(shadowOf((Activity) main).clickMenuItem(12));
		AboutActivity about = open(AboutActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The About screen's content frame holds a TextView as its first child, with name and
		// version on two lines.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("GATM Meme Generator\nVersion 1.0", text.getText().toString());
	}

	@Test
	public void rateReminderOpensTheStoreOrAsksAgainLater() {
		// Fifty counted clicks with the reminder not yet answered make start-up show the rate
		// reminder.
		clicks(50, false);
		startApp();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateReminderDialog);
		rate.findViewById(R.id.rateReminderNow).performClick();
		// Rate now starts a view of the store page for this package and records the reminder as
		// answered.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=torrolor.gatm", market.getDataString());
		assertTrue(prefs().getBoolean("ratereminder", false));

		// Starting again from 60 unanswered clicks, Later lowers the stored count to 25 and leaves
		// the reminder unanswered.
		clicks(60, false);
		startApp();
		ShadowDialog.getLatestDialog().findViewById(R.id.rateReminderLater).performClick();
		assertEquals(25, prefs().getInt("ratereminderclicks", 0));
		assertFalse(prefs().getBoolean("ratereminder", false));
	}

	@Test
	public void adsReminderShowsOnceAfterTheRateReminderWasAnswered() {
		// With the rate reminder answered and 100 clicks, start-up shows the ads reminder instead.
		clicks(100, true);
		startApp();
		Dialog ads = ShadowDialog.getLatestDialog();
		assertTrue(ads instanceof AdsReminderDialog);
		ads.findViewById(R.id.adsReminderNow).performClick();
		// settle lets the work the button started finish; the flag is stored even though noAds
		// stays false.
		settle();
		assertTrue(prefs().getBoolean("adsreminder", false));
		assertFalse(MainActivity.noAds);
		startApp();
		// A second start opens no new dialog, so the latest one is still the dialog already
		// answered.
		assertTrue(ShadowDialog.getLatestDialog() == ads);

		// Clearing the flag brings the reminder back as a new dialog, and Never stores the flag
		// again.
		prefs().edit().putBoolean("adsreminder", false).commit();
		startApp();
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(ads, again);
		again.findViewById(R.id.adsReminderNever).performClick();
		assertTrue(prefs().getBoolean("adsreminder", false));
	}
}
