/*
 * Follows the plain template browser from the browse tab. It pages through a template's captions
 * with wrap-around, jumps, checks that the star clears once the template was viewed, and checks
 * that a template with no captions shows its own text. topText reads the browser's private meme
 * field by reflection, so renaming that field breaks these tests.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class RegularBrowseTest extends AppTest {
	static String count(RegularBrowseActivity browse) {
		return ((TextView) browse.findViewById(R.id.browseTextView)).getText().toString();
	}

	static String topText(RegularBrowseActivity browse) {
		return ((CustomMeme) ReflectionHelpers.getField(browse, "meme")).getTopText();
	}

	@Test
	public void browsesTheServersCaptionsAndMarksTheTemplateSeenOnReturn() {
		ActivityController<MainActivity> app = startApp(launcherIntent());
		ListActivity browseTab = showTab(app.get(), 0);
		// Success Kid starts with a new-caption star.
		assertNotNull(MemeServerTest.star(browseTab, position(browseTab, "Success Kid")));

		RegularBrowseActivity browse = open(RegularBrowseActivity.class, tap(browseTab, "Success Kid"));
		assertEquals("(1 of 4) added today", count(browse));
		assertEquals("FINALLY FIXED THE BUG", topText(browse));
		assertEquals(View.VISIBLE, browse.findViewById(R.id.browseRight).getVisibility());
		browse.switchBrowseRButton(null);
		assertEquals("(2 of 4) added yesterday", count(browse));
		assertEquals("CAUGHT THE BUS", topText(browse));
		// Two left steps from entry 2 wrap round to entry 4.
		browse.switchBrowseLButton(null);
		browse.switchBrowseLButton(null);
		assertEquals("(4 of 4)", count(browse));
		assertEquals("BOSS WALKS BY", topText(browse));
		browse.jumpToButton(null);
		JoinedPartsTest.answerDialog("3");
		assertEquals("(3 of 4) added this week", count(browse));
		browse.jumpToButton(null);
		// With four entries, 5 is out of range.
		JoinedPartsTest.answerDialog("5");
		assertEquals("Number out of range", lastToast());

		// Finishing the browser and resuming the app stands for returning to the list. Afterwards
		// only Success Kid's star is gone, while Inception's stays.
		browse.finish();
		app.pause().resume();
		settle();
		assertNull(MemeServerTest.star(browseTab, position(browseTab, "Success Kid")));
		assertNotNull(MemeServerTest.star(browseTab, position(browseTab, "Inception")));
	}

	@Test
	public void templateWithoutCaptionsShowsItsOwnAlone() {
		ListActivity browseTab = showTab(startApp(), 0);
		RegularBrowseActivity browse = open(RegularBrowseActivity.class, tap(browseTab, "Futurama Fry"));
		// The server answers an empty list with the text No results, which arrives as the toast;
		// the browser then shows the template's own text as its single entry.
		assertEquals("No results", lastToast());
		assertEquals("(1 of 1)", count(browse));
		assertEquals("NOT SURE IF I'M UGLY", topText(browse));
		// With one entry, the right arrow is hidden.
		assertEquals(View.GONE, browse.findViewById(R.id.browseRight).getVisibility());
	}
}
