/*
 * Checks the first screen: three tabs with Browse first, and the create tab shown. Also checks
 * that the upgrade steps at start run once: the first start drops an old downloaded list and
 * lowers the rate reminder count, and a second start does neither.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;

public class StartTest extends AppTest {
	@Test
	public void startsIntoThreeTabsListingTheBuiltInTemplates() {
		MainActivity main = startApp();
		assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("Browse", ((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0)
				.findViewById(R.id.tabsText)).getText().toString());
		ListActivity create = (ListActivity) main.getCurrentActivity();
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(AppTest.names(create).contains("Success Kid"));
		assertTrue(AppTest.names(create).contains("Inception"));
	}

	@Test
	public void startUpUpgradesRunOnce() throws IOException {
		// an old downloaded list, with one template
		byte[] stale = "Start memes\n400\nStale\ns.png\nst.png\n1\n1\nA\nB\n\n\n1\n".getBytes();
		Files.write(appFile("downloadable").toPath(), stale);
		AboutRemindersTest.prefs().edit().putInt("ratereminderclicks", 80).putBoolean("ratereminder", true).commit();
		// With the server unreachable, the stale list can't be replaced by a fresh download, so
		// its absence shows that the upgrade removed it.
		System.setProperty("http.proxyPort", "1");
		assertFalse(AppTest.names(startApp().getCurrentActivity()).contains("Stale"));
		// The count of 80 comes down to 50 on the upgrading start.
		assertEquals(50, AboutRemindersTest.prefs().getInt("ratereminderclicks", 0));

		Files.write(appFile("downloadable").toPath(), stale);
		AboutRemindersTest.prefs().edit().putInt("ratereminderclicks", 80).commit();
		// Same file and count again: the second start keeps both, so the upgrade doesn't repeat.
		assertTrue(AppTest.names(startApp().getCurrentActivity()).contains("Stale"));
		assertEquals(80, AboutRemindersTest.prefs().getInt("ratereminderclicks", 0));
	}
}
