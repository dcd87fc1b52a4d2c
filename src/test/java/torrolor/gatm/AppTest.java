/*
 * Base for the app's Robolectric tests. The first test starts the local MemeServer as the HTTP
 * proxy. Before every test, the base resets MainActivity's statics, the bitmap cache,
 * FileProvider's cache and the billing inventory, the way a new process would start. Its helpers
 * start activities, drain background work, and read or tap the meme lists. Every helper that
 * starts something ends with settle, so callers see the state after AsyncTask work and what it
 * posted have run. Tests must seed preferences or store contents before calling startApp.
 */
package torrolor.gatm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import memeserver.MemeServer;
import torrolor.gatm.billing.IabHelper;
import torrolor.gatm.billing.Inventory;

/**
 * Shared set-up: the meme server stand-in runs and the app is pointed at it; the app's static
 * state starts fresh for each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Kept static so the server starts once and later tests reuse it.
	 */
	static MemeServer server;
	/**
	 * The port startAsProxy left in the system properties. It is written back before every test so
	 * each test connects through the same server.
	 */
	static String serverPort;

	@Before
	public void freshApp() throws IOException {
		if (server == null) {
			server = MemeServer.startAsProxy(new File("stubs/memeserver/data"));
			serverPort = System.getProperty("http.proxyPort");
		}
		System.setProperty("http.proxyPort", serverPort);
		// Statics outlive activities, so without these resets one test's flags, lists and last
		// meme would carry into the next test.
		MainActivity.pickMode = 1;
		MainActivity.noAds = false;
		MainActivity.inventoryLoaded = false;
		MainActivity.browseListChanged = MainActivity.createListChanged = MainActivity.captionsViewed = false;
		MainActivity.browseFavoritesChanged = MainActivity.createFavoritesChanged = MainActivity.customFavoritesChanged = false;
		MainActivity.favoriteToggled = MainActivity.downloadingAll = false;
		MainActivity.lastMemeId = -1;
		MemeList.bitmaps.clear();
		// each test has storage folders of its own, which the file provider must not remember
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// Each test gets a new empty inventory, so purchases added in one test never reach the
		// next.
		IabHelper.store = new Inventory();
		// Storage starts mounted; a test that needs read-only storage sets it itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's clock shows the time of day, as a phone's does
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Runs the background tasks that are queued and then what they post to the main thread. */
	static void settle() {
		try {
			// Each round queues a marker behind whatever SERIAL_EXECUTOR already holds and waits
			// for it, so every earlier task has run. Idling the main looper then runs what those
			// tasks posted. Four rounds cover tasks that queue further tasks up to that depth.
			for (int i = 0; i < 4; i++) {
				FutureTask<Void> marker = new FutureTask<Void>(() -> null);
				AsyncTask.SERIAL_EXECUTOR.execute(marker);
				marker.get(20, TimeUnit.SECONDS);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			// A timeout after 20 seconds, an interruption or a failed marker becomes a test
			// failure.
			throw new AssertionError(e);
		}
	}

	static ActivityController<MainActivity> startApp(Intent intent) {
		// setup takes the activity through create, start and resume; settle then lets its start-up
		// loads finish.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("torrolor.gatm");
	}

	static MainActivity startApp() {
		return startApp(launcherIntent()).get();
	}

	static ListActivity showTab(MainActivity main, int tab) {
		// getCurrentActivity is cast to ListActivity, so only tabs that hold a meme list may be
		// passed.
		main.getTabHost().setCurrentTab(tab);
		settle();
		return (ListActivity) main.getCurrentActivity();
	}

	static AbsListView list(Activity listActivity) {
		// Each tab's layout uses one of three list ids; the first id found is used.
		for (int id : new int[] { R.id.memeList1, R.id.memeList2, R.id.memeList3 }) {
			View view = listActivity.findViewById(id);
			if (view != null) return (AbsListView) view;
		}
		throw new AssertionError("no meme list");
	}

	static List<String> names(Activity listActivity) {
		Adapter adapter = list(listActivity).getAdapter();
		List<String> names = new ArrayList<String>();
		// Names follow the adapter's current order, so items hidden by a filter are missing from
		// the result.
		for (int i = 0; i < adapter.getCount(); i++) names.add(((MemeInfo) adapter.getItem(i)).getName());
		return names;
	}

	static int position(Activity listActivity, String name) {
		// Fails here rather than returning -1, so a missing meme stops the test at the lookup.
		int position = names(listActivity).indexOf(name);
		if (position < 0) throw new AssertionError(name + " not listed");
		return position;
	}

	/**
	 * Taps the list item as the user does and returns the intent of the screen it asks to start,
	 * as that screen gets it: parceled, so its extras are copies.
	 */
	static Intent tap(Activity listActivity, String name) {
		AbsListView list = list(listActivity);
		int position = position(listActivity, name);
		// The view argument is null; the position and the adapter's id for it are what get passed
		// on.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// null when the tap started nothing.
		if (intent == null) return null;
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start before reading; without this, createFromParcel would read from the
		// end of the written data.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Works like startApp but for any activity type, with its background loads settled before
		// returning.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static File appFile(String name) {
		// Resolves a name in the app's external files directory, where custommemes and the memes'
		// picture files are checked.
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}
}
