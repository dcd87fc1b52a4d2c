/*
 * Checks the top-and-bottom text editor. Typing redraws the preview, and saving writes a 560 by
 * 800 JPEG to the GATM Meme Generator folder on external storage. A server template's picture is
 * fetched on open, and a failed fetch leaves an empty editor. type waits long enough for the
 * delayed redraw.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegularDisplayTest extends AppTest {
	static void type(android.app.Activity editor, int field, String text) {
		((EditText) editor.findViewById(field)).setText(text);
		// 250 ms covers the preview's redraw delay, which falls between 200 and 250 ms after
		// typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	static File[] savedMemes() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator").listFiles();
		// listFiles gives null when the folder doesn't exist, which is turned here into an empty
		// array.
		return files == null ? new File[0] : files;
	}

	@Test
	public void topBottomTemplateDrawsTheTypedTextAndSavesAJpeg() {
		ListActivity create = (ListActivity) startApp().getCurrentActivity();
		RegularDisplayActivity editor = open(RegularDisplayActivity.class, tap(create, "Success Kid"));
		ImageView preview = (ImageView) editor.findViewById(R.id.displayMeme);
		// Copies freeze each preview state, since the view's bitmap may be redrawn later.
		Bitmap example = JoinedPartsTest.shown(preview).copy(Bitmap.Config.ARGB_8888, false);
		type(editor, R.id.topText, "top words");
		Bitmap top = JoinedPartsTest.shown(preview).copy(Bitmap.Config.ARGB_8888, false);
		assertFalse(example.sameAs(top));
		type(editor, R.id.bottomText, "bottom words");
		assertFalse(top.sameAs(JoinedPartsTest.shown(preview)));

		// Write permission is granted first, since the save goes to external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		editor.generateButton(null);
		File[] saved = savedMemes();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("meme[0-9]{10}\\.jpg"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decoding bounds only reads the size without loading the pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), size);
		assertEquals(560, size.outWidth);
		assertEquals(800, size.outHeight);
	}

	@Test
	public void downloadedTemplateFetchesItsPictureAndAFailedDownloadLeavesTheEditorEmpty() {
		ListActivity create = (ListActivity) startApp().getCurrentActivity();
		// Happy Robot's picture comes from the server on open, as the region editor's does.
		RegularDisplayActivity editor = open(RegularDisplayActivity.class, tap(create, "Happy Robot"));
		assertEquals("Picture downloaded", lastToast());
		assertTrue(appFile("robot.png").exists());
		assertEquals(800, JoinedPartsTest.shown((ImageView) editor.findViewById(R.id.displayMeme)).getHeight());

		CustomMeme missing = new CustomMeme(999, "Missing", "missing.png", "missing_thumb.png", "A", "B", 0);
		editor = open(RegularDisplayActivity.class, new Intent().putExtra("meme", missing));
		// The editor survives a failed fetch: it toasts, shows no picture and reports that it
		// can't refresh.
		assertEquals("Error reading data", lastToast());
		assertNull(((ImageView) editor.findViewById(R.id.displayMeme)).getDrawable());
		assertFalse(editor.canRefresh());
	}
}
