/*
 * Checks what the lists show from the meme server's data: downloaded templates beside the
 * built-ins, the browse tab limited to templates with captions and sorted by newest, and the
 * built-ins alone when the server can't be reached. star, also used by other tests, returns the
 * new-caption marker of a row.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;

public class MemeServerTest extends AppTest {
	/** The new-caption star that the list shows on an item, or null. */
	static Bitmap star(ListActivity tab, int position) {
		AbsListView list = list(tab);
		// A fresh row view is built from the adapter with no view to reuse, so it reflects the
		// adapter's current state.
		ImageView star = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.imagetextimagenew);
		// An empty image means no star; a drawable that isn't a bitmap would fail the cast.
		return star.getDrawable() == null ? null : ((BitmapDrawable) star.getDrawable()).getBitmap();
	}

	@Test
	public void createTabListsDownloadedTemplatesBesideTheBuiltIns() {
		MainActivity main = startApp();
		ListActivity create = (ListActivity) main.getCurrentActivity();
		assertTrue(names(create).contains("Success Kid"));
		assertTrue(names(create).contains("Thinking Bear"));
		assertTrue(names(create).contains("Three Panels"));
		// The fetched template list is also written to the app's downloadable file.
		assertTrue(appFile("downloadable").exists());
	}

	@Test
	public void browseTabListsOnlyDownloadedTemplatesWithCaptionsAndSortsByNewest() throws IOException {
		// the owl was last seen before its newest caption, the penguin since
		long now = System.currentTimeMillis() / 1000;
		// Each line is a template id and a last-seen time in seconds.
		Files.write(appFile("viewed").toPath(), ("18 " + (now - 3600) + "\n2 " + now + "\n").getBytes());
		MainActivity main = startApp();
		ListActivity browse = showTab(main, 0);
		assertTrue(names(browse).contains("Surprised Owl"));
		assertTrue(names(browse).contains("Two Doors"));
		assertFalse(names(browse).contains("Thinking Bear"));
		assertFalse(names(browse).contains("Three Panels"));

		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menuSortNewest));
		assertEquals("Surprised Owl", names(browse).get(0));
		assertTrue(main.getTitle().toString().endsWith("(newest)"));
		assertNotNull(star(browse, 0));
		assertNull(star(browse, names(browse).indexOf("Socially Awkward Penguin")));
	}

	@Test
	public void withTheServerDownTheListsKeepTheBuiltIns() {
		// Sends HTTP through port 1, where no server answers, so every fetch fails.
		System.setProperty("http.proxyPort", "1");
		MainActivity main = startApp();
		ListActivity create = (ListActivity) main.getCurrentActivity();
		assertTrue(names(create).contains("Success Kid"));
		assertFalse(names(create).contains("Thinking Bear"));
		// Only 99 entries remain, without any downloaded template.
		assertEquals(99, names(create).size());
	}
}
