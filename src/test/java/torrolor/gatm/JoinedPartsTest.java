/*
 * Drives the region-template browser and editor and the own-meme editor under Robolectric, then
 * checks counters, toasts, files and drawn bitmaps. The static helpers read the browser's counter,
 * answer the latest input dialog and take the bitmap out of an image view. Other tests in the
 * package reuse answerDialog and shown.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Native graphics mode makes bitmaps hold real drawn pixels, which the sameAs and size checks
 * below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinedPartsTest extends AppTest {
	static String count(IrregularBrowseActivity browse) {
		return ((TextView) browse.findViewById(R.id.browseAltTextView)).getText().toString();
	}

	/** Types into the dialog that the screen shows and presses OK. */
	static void answerDialog(String text) {
		// Assumes a dialog was just shown with an EditText as its custom view; any other view
		// fails the cast.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the OK click posted, so the caller can assert on the
		// result at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fails with a ClassCastException unless the view holds a BitmapDrawable.
	 */
	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void regionTemplateCaptionsPageJumpAndShuffle() {
		ListActivity browseTab = showTab(startApp(), 0);
		IrregularBrowseActivity browse = open(IrregularBrowseActivity.class, tap(browseTab, "Inception"));
		assertEquals("(1 of 4) added today", count(browse));
		browse.switchBrowseRButton(null);
		assertEquals("(2 of 4) added this week", count(browse));
		// Paging wraps both ways: two left steps from entry 2 reach 1 and then 4, and one right
		// step from 4 returns to 1.
		browse.switchBrowseLButton(null);
		browse.switchBrowseLButton(null);
		assertEquals("(4 of 4)", count(browse));
		browse.switchBrowseRButton(null);
		assertEquals("(1 of 4) added today", count(browse));

		// Jumps accept 1 to 4 only: 0 is out of range and an empty answer is not a number, and
		// each gets its own toast.
		browse.jumpToButton(null);
		answerDialog("0");
		assertEquals("Number out of range", lastToast());
		browse.jumpToButton(null);
		answerDialog("");
		assertEquals("Not a valid number", lastToast());
		browse.jumpToButton(null);
		answerDialog("3");
		assertEquals("(3 of 4) added this month", count(browse));

		// After menu item 10, a right step then a left step lands back on entry 3 with the same
		// label.
		assertTrue(shadowOf(browse).clickMenuItem(10));
		browse.switchBrowseRButton(null);
		browse.switchBrowseLButton(null);
		assertEquals("(3 of 4) added this month", count(browse));
	}

	@Test
	public void regionEditorDownloadsItsPictureThenShowsAFieldPerRegion() {
		ListActivity create = (ListActivity) startApp().getCurrentActivity();
		Intent intent = tap(create, "Three Panels");
		// The picture file is absent before the editor opens and present right after, with its
		// toast already shown, so the download ends within open.
		assertFalse(appFile("panels.png").exists());
		IrregularDisplayActivity editor = open(IrregularDisplayActivity.class, intent);
		assertEquals("Picture downloaded", lastToast());
		assertTrue(appFile("panels.png").exists());
		// A view with id 102 exists and none with 103, which fixes how many region fields this
		// template gets.
		assertNotNull(editor.findViewById(102));
		assertNull(editor.findViewById(103));
		assertEquals(560, shown((ImageView) editor.findViewById(R.id.displayAltMeme)).getWidth());
	}

	/** An own meme whose picture is in the app's files, as the own meme editor gets it. */
	static Intent ownMemeIntent() throws IOException {
		// Writes a 300 by 200 JPEG into the app's files.
		try (FileOutputStream out = new FileOutputStream(appFile("mine.jpg"))) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new Intent().putExtra("meme", new MemeItem(5000, "Mine", "mine.jpg", "mine.jpg", 0));
	}

	@Test
	public void ownMemeEditorRedrawsItsPreviewAfterTheDelay() throws IOException {
		CustomDisplayActivity editor = open(CustomDisplayActivity.class, ownMemeIntent());
		ImageView preview = (ImageView) editor.findViewById(R.id.displayCustomMeme);
		// Copied so that later redraws can't alter the snapshot being compared.
		Bitmap before = shown(preview).copy(Bitmap.Config.ARGB_8888, false);
		((EditText) editor.findViewById(R.id.topCustomText)).setText("hello");
		// The preview is unchanged 200 ms after typing but changed by 250 ms, so the redraw waits
		// between those two times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(before.sameAs(shown(preview)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertFalse(before.sameAs(shown(preview)));
	}
}
