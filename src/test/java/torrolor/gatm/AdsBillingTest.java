/*
 * Checks how the options menu and the ad bar follow MainActivity.noAds. Purchases go into
 * IabHelper.store, which AppTest renews for each test, before startApp, so the app's start-up
 * inventory query finds them. The menu is read from the activity's shadow after setup.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import org.junit.Test;

import torrolor.gatm.billing.IabHelper;
import torrolor.gatm.billing.Purchase;

public class AdsBillingTest extends AppTest {
	private static Menu menu(MainActivity main) {
		return shadowOf((Activity) main).getOptionsMenu();
	}

	@Test
	public void removeAdsFlowLeavesTheAppUnpaidWithItsAdBar() {
		MainActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		assertNotNull(menu(main).findItem(15));
		// Clicking item 15 and settling ends with no purchase, so noAds stays false and the bar
		// stays visible.
		assertTrue(shadowOf((Activity) main).clickMenuItem(15));
		settle();
		assertFalse(MainActivity.noAds);
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void onlyAPurchaseWithTheAppsPayloadHidesTheAds() {
		// A noads purchase whose payload differs from getDeveloperPayload leaves the ads on, so
		// the payload is checked and not just the product id.
		IabHelper.store.addPurchase(new Purchase("noads", 0, "another payload"));
		MainActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

		// Both purchases are now in the store; the matching one sets noAds, hides the bar and
		// removes item 15 from the menu.
		IabHelper.store.addPurchase(new Purchase("noads", 0, MainActivity.getDeveloperPayload()));
		main = startApp();
		assertTrue(MainActivity.noAds);
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		assertNull(menu(main).findItem(15));
	}

	@Test
	public void switchingTabsRebuildsTheMenuForTheNewTab() {
		MainActivity main = startApp();
		// At start the menu has no sort items; tab 0 adds them and tab 2 removes them again, so
		// the menu is rebuilt on every switch.
		assertNull(menu(main).findItem(R.id.menuSortNewest));
		showTab(main, 0);
		assertNotNull(menu(main).findItem(R.id.menuSortNewest));
		showTab(main, 2);
		assertNull(menu(main).findItem(R.id.menuSortNewest));
		assertNull(menu(main).findItem(R.id.menuSortPopularity));
	}
}
