/*
 * Exercises the main screen's options menu and list behaviour: filtering, sort order kept across
 * starts, the list-grid switch, mark-all-read, download-all, offline errors, template equality
 * after serialization, and favorites. offline cuts the network the app sees while the server keeps
 * running. menu returns the options menu re-prepared, so items whose presence depends on state are
 * up to date.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

public class ListJobsTest extends AppTest {
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app's connectivity checks see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static Menu menu(MainActivity main) {
		Menu menu = shadowOf((Activity) main).getOptionsMenu();
		// Re-preparing is needed because items 11 and 14 are dropped once their job is done, as
		// the tests below check.
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void filterKeepsMatchingNamesAndClearShowsAllAgain() {
		ListActivity create = (ListActivity) startApp().getCurrentActivity();
		// Taken first so that Clear can be checked against the unfiltered count.
		int all = names(create).size();
		((EditText) create.findViewById(R.id.filterText2)).setText(" sUCCESS ");
		// The filter " sUCCESS " still matches three names, so surrounding spaces and letter case
		// are ignored.
		List<String> shown = names(create);
		assertEquals(3, shown.size());
		for (String name : shown) assertTrue(name.toLowerCase().contains("success"));
		create.filterClearButton(null);
		assertEquals(all, names(create).size());
	}

	@Test
	public void sortByPopularityIsKeptForTheNextStart() {
		MainActivity main = startApp();
		// Popular order puts First World Problems first and marks the title; alphabetical order
		// then puts 10 Guy first.
		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menuSortPopularity));
		assertEquals("First World Problems", names(main.getCurrentActivity()).get(0));
		assertTrue(main.getTitle().toString().endsWith("(popular)"));
		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menuSortAlphabetically));
		assertEquals("10 Guy", names(main.getCurrentActivity()).get(0));
		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menuSortPopularity));
		// Popular is chosen last, so a fresh start must come up in popular order.
		main = startApp();
		assertEquals("First World Problems", names(main.getCurrentActivity()).get(0));
	}

	@Test
	public void viewModeSwitchesToTheGridAndRestartsTheTabs() {
		MainActivity main = startApp();
		// Item 13 finishes this screen and starts a new one; Robolectric doesn't launch it, so the
		// test takes the started intent and starts it itself.
		assertTrue(shadowOf((Activity) main).clickMenuItem(13));
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MainActivity grid = startApp(restart).get();
		assertTrue(list(grid.getCurrentActivity()) instanceof GridView);
		// In grid mode the same item offers the way back.
		assertEquals("List view", menu(grid).findItem(13).getTitle().toString());
	}

	@Test
	public void markAllReadClearsTheStars() throws Exception {
		MainActivity main = startApp();
		ListActivity browse = showTab(main, 0);
		// Item 11 is present while a starred template exists; clicking it removes the owl's star
		// and the item itself.
		assertNotNull(menu(main).findItem(11));
		assertNotNull(MemeServerTest.star(browse, position(browse, "Surprised Owl")));
		assertTrue(shadowOf((Activity) main).clickMenuItem(11));
		assertNull(MemeServerTest.star(browse, position(browse, "Surprised Owl")));
		assertNull(menu(main).findItem(11));
		for (String line : Files.readAllLines(appFile("viewed").toPath())) {
			// Each line of the viewed file is an id and a time in seconds, here required to lie
			// within a minute of now.
			long seen = Long.parseLong(line.split(" ")[1]);
			assertTrue(line, Math.abs(System.currentTimeMillis() / 1000 - seen) < 60);
		}
	}

	@Test
	public void downloadAllFetchesEveryMissingPicture() throws InterruptedException {
		MainActivity main = startApp();
		assertNotNull(menu(main).findItem(14));
		assertTrue(shadowOf((Activity) main).clickMenuItem(14));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The download job dismisses its progress dialog when done. The loop waits up to 200 polls
		// of 50 ms, 10 seconds in all, idling the main looper so posted updates and the dismissal
		// run.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		for (String picture : new String[] { "owl.png", "bear.png", "doors.png", "panels.png", "robot.png", "corners.png" }) {
			assertTrue(picture, appFile(picture).exists());
		}
		assertTrue(appFile("panels_thumb.png").exists());
		assertFalse(appFile("owl_thumb.png").exists());
		// With every picture present, the download item is gone from the menu.
		assertNull(menu(main).findItem(14));
	}

	@Test
	public void offlineTheNetworkErrorsShow() {
		MainActivity main = startApp();
		offline();
		// Offline, the download item only shows a toast.
		assertTrue(shadowOf((Activity) main).clickMenuItem(14));
		assertEquals("No network connection", lastToast());
		ListActivity create = (ListActivity) main.getCurrentActivity();
		// tap gives null where no screen opens: the owl's picture isn't downloaded, while Success
		// Kid still opens offline.
		assertNull(tap(create, "Surprised Owl"));
		assertEquals("This meme hasn't been downloaded yet. Go online to download it.", lastToast());
		assertNotNull(tap(create, "Success Kid"));
		ListActivity browse = showTab(main, 0);
		// The browse tab refuses taps offline, even for Success Kid, which opens from the create
		// tab.
		assertNull(tap(browse, "Success Kid"));
		assertEquals("You must be online to browse captions", lastToast());
		browse.onBackPressed();
		assertTrue(browse.isFinishing());
	}

	@Test
	public void aTappedTemplateAndTheListedOneHashAlike() {
		ListActivity create = (ListActivity) startApp().getCurrentActivity();
		// For a Success Kid item and an Inception item, compares the item as listed with the copy
		// passed through the intent extra, checking equals and then hashCode through a HashSet
		// lookup.
		for (String name : new String[] { "Success Kid", "Inception" }) {
			Object listed = list(create).getAdapter().getItem(position(create, name));
			Object tapped = tap(create, name).getSerializableExtra("meme");
			assertEquals(listed, tapped);
			assertTrue(name, new HashSet<Object>(List.of(listed)).contains(tapped));
		}
	}

	@Test
	public void favoritesToggledInTheEditorsShowInTheCustomTab() {
		// A controller is kept, not just the activity, so the app can be paused and resumed after
		// each editor, as returning from it would do.
		ActivityController<MainActivity> app = startApp(launcherIntent());
		ListActivity create = (ListActivity) app.get().getCurrentActivity();
		open(IrregularDisplayActivity.class, tap(create, "Inception")).favoriteImageButton(null);
		assertEquals("Added to favorites", lastToast());
		app.pause().resume();
		open(RegularDisplayActivity.class, tap(create, "Success Kid")).favoriteImageButton(null);
		app.pause().resume();
		// Tab 2 lists just the two favorites.
		ListActivity custom = showTab(app.get(), 2);
		assertEquals(List.of("Inception", "Success Kid"), names(custom));

		// A new start's current tab lists the same two favorites.
		ListActivity restarted = (ListActivity) startApp().getCurrentActivity();
		assertEquals(List.of("Inception", "Success Kid"), names(restarted));
		open(IrregularDisplayActivity.class, tap(restarted, "Inception")).favoriteImageButton(null);
		assertEquals("Removed from favorites", lastToast());
		// onResume is called by hand so the list reloads after the removal.
		restarted.onResume();
		assertEquals(List.of("Success Kid"), names(restarted));
	}
}
