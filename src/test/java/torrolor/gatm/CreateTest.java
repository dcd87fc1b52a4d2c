/*
 * Checks CreateActivity as opened from the custom tab (tab 2): picking a picture, naming it and
 * adding it. createWithPicture drives the flow up to the chosen picture. Each test then calls
 * addButton and hands the result to the tab by calling its onActivityResult directly. The
 * custommemes file and a restarted app show that the meme is kept. NATIVE graphics mode gives real
 * bitmaps, so their sizes can be checked.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTest extends AppTest {
	/** The custom tab asks for CreateActivity, and the user picks a picture in it. */
	static CreateActivity createWithPicture(ListActivity customTab) throws IOException {
		// The custom tab's button starts CreateActivity; the test takes the started intent and
		// builds the activity from it.
		customTab.findViewById(R.id.customMemeButton3).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CreateActivity create = open(CreateActivity.class, start);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 1200x900 PNG in the cache dir is the picture the user picks; the editor preview
			// later shows it 600 wide.
			Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The button first starts ACTION_GET_CONTENT; the test then delivers RESULT_OK with the
		// file URI as the chosen picture.
		create.choosePictureButton(null);
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return create;
	}

	@Test
	public void addsAnOwnMemeThatStaysAfterARestartAndOpensInItsEditor() throws IOException {
		ListActivity customTab = showTab(startApp(), 2);
		CreateActivity create = createWithPicture(customTab);
		((EditText) create.findViewById(R.id.createName)).setText("My Cat");
		create.addButton(null);
		assertTrue(create.isFinishing());
		// Adding finishes with result code 1 and an intent that the tab uses to list the new meme.
		assertEquals(1, shadowOf(create).getResultCode());
		customTab.onActivityResult(0, 1, shadowOf(create).getResultIntent());
		assertTrue(names(customTab).contains("My Cat"));
		// custommemes stores the name between " ### " separators.
		assertTrue(new String(Files.readAllBytes(appFile("custommemes").toPath())).contains(" ### My Cat ### "));

		CustomDisplayActivity editor = open(CustomDisplayActivity.class, tap(customTab, "My Cat"));
		ImageView preview = (ImageView) editor.findViewById(R.id.displayCustomMeme);
		// The preview shows the 1200-wide picture at a width of 600.
		assertEquals(600, JoinedPartsTest.shown(preview).getWidth());

		// A fresh start reads custommemes again, and the current list still contains the meme.
		ListActivity restarted = (ListActivity) startApp().getCurrentActivity();
		assertTrue(names(restarted).contains("My Cat"));
	}

	@Test
	public void anOwnMemeAddedWhileTheFilterHidesItIsStillKept() throws IOException {
		ListActivity customTab = showTab(startApp(), 2);
		((EditText) customTab.findViewById(R.id.filterText3)).setText("dog");
		CreateActivity create = createWithPicture(customTab);
		((EditText) create.findViewById(R.id.createName)).setText("My Cat");
		create.addButton(null);
		customTab.onActivityResult(0, 1, shadowOf(create).getResultIntent());
		assertFalse(names(customTab).contains("My Cat"));
		assertTrue(new String(Files.readAllBytes(appFile("custommemes").toPath())).contains(" ### My Cat ### "));
	}

	@Test
	public void anEmptyNameIsRefused() throws IOException {
		CreateActivity create = createWithPicture(showTab(startApp(), 2));
		// With no name typed, adding shows a toast and the activity stays open.
		create.addButton(null);
		assertEquals("Please enter a name", lastToast());
		assertFalse(create.isFinishing());
	}
}
