/*
 * Checks the meme editors' save, share, attach and delete jobs and the storage permission they ask
 * for. The helpers grant the permission, build a shared-picture intent, copy the bitmap an
 * ImageView shows, and unwrap the share chooser's inner intent. In these tests a plain generate or
 * attach asks under request code 51, and a long-press save that asks for a file name asks under
 * 52. Deleting returns result 3 and attaching returns 100; the test passes these to the list tab's
 * onActivityResult itself. NATIVE graphics mode gives real pixels, so typed text and rotation
 * change the compared bitmaps.
 */
package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest extends AppTest {
	static void grantStorage() {
		// The grant is made on the application shadow, so every activity sees the permission from
		// then on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The user grants the storage permission that the editor asked for under the request code. */
	static void grantAsked(Activity editor, int requestCode) {
		// Checks that the editor asked under this code, then replays the user's answer by calling
		// the callback directly.
		assertEquals(requestCode, shadowOf(editor).getLastRequestedPermission().requestCode);
		grantStorage();
		editor.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	static Bitmap copyShown(Activity editor, int view) {
		// A copy keeps the pixels as they are now, so a later redraw into the same bitmap can't
		// change what is compared.
		return JoinedPartsTest.shown((ImageView) editor.findViewById(view)).copy(Bitmap.Config.ARGB_8888, false);
	}

	static Intent shareIntent(String pictureFile) throws IOException {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), pictureFile);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank 400x300 PNG, sent with ACTION_SEND and EXTRA_STREAM the way another app
			// shares a picture; the rotated width of 300 comes from this size.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
	}

	/** The shared picture's content URI from the chooser that the editor started. */
	static Uri sharedUri(Activity editor) {
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// The chooser wraps the real share intent in EXTRA_INTENT, and that share is typed as
		// JPEG.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		return share.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void quickCreateDrawsRotatesSavesAndShares() throws IOException {
		ActivityController<QuickCreateActivity> controller =
				Robolectric.buildActivity(QuickCreateActivity.class, shareIntent("shared.png")).setup();
		QuickCreateActivity quick = controller.get();
		Bitmap placeholder = copyShown(quick, R.id.displayMeme);
		RegularDisplayTest.type(quick, R.id.topText, "so");
		Bitmap typed = copyShown(quick, R.id.displayMeme);
		// The placeholder drawn before typing must differ from the drawing with top text, and menu
		// item 10 must change the drawing again.
		assertFalse(placeholder.sameAs(typed));
		assertTrue(shadowOf(quick).clickMenuItem(10));
		assertFalse(typed.sameAs(copyShown(quick, R.id.displayMeme)));

		// Rotating turns the 400x300 picture to 300 wide, and a recreate of the activity keeps
		// that width.
		quick.rotateButton(null);
		assertEquals(300, copyShown(quick, R.id.displayMeme).getWidth());
		quick = controller.recreate().get();
		assertEquals(300, copyShown(quick, R.id.displayMeme).getWidth());

		quick.generateButton(null);
		// Generate without the permission asks for it; a denial under code 51 shows the toast and
		// saves nothing.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(quick).getLastRequestedPermission().requestedPermissions[0]);
		quick.onRequestPermissionsResult(51, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Need access to external storage to save or share images.", lastToast());
		assertEquals(0, RegularDisplayTest.savedMemes().length);

		// A long press asks under code 52; once the permission is granted, the name dialog saves
		// party.jpg, and an empty name is refused with a toast.
		quick.findViewById(R.id.generateButton).performLongClick();
		grantAsked(quick, 52);
		JoinedPartsTest.answerDialog("party");
		assertEquals("party.jpg", RegularDisplayTest.savedMemes()[0].getName());
		quick.findViewById(R.id.generateButton).performLongClick();
		JoinedPartsTest.answerDialog("");
		assertEquals("Please enter a file name", lastToast());
		// A plain generate, now with the permission, saves a second file; party.jpg is found by
		// its folder, not by its index in the array.
		quick.generateButton(null);
		assertEquals(2, RegularDisplayTest.savedMemes().length);
		assertTrue(new File(RegularDisplayTest.savedMemes()[0].getParentFile(), "party.jpg").exists());

		quick.shareImageButton(null);
		Uri shared = sharedUri(quick);
		assertEquals("torrolor.gatm.provider", shared.getAuthority());
		// The share goes through the app's FileProvider authority, using a file named sharememe
		// followed by ten digits.
		assertTrue(shared.getPath().matches(".*/sharememe[0-9]{10}\\.jpg"));
	}

	@Test
	public void quickCreateRefusesAPictureItCannotDecode() throws IOException {
		File notAPicture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.png");
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notAPicture));
		open(QuickCreateActivity.class, send);
		// Text bytes under a .png name can't be decoded, and the activity reports this with a
		// toast.
		assertEquals("Unable to decode the picture", lastToast());
	}

	@Test
	public void ownMemeEditorSavesSharesAndDeletes() throws IOException {
		ListActivity customTab = showTab(startApp(), 2);
		// The custom list before adding, compared with the list after the delete.
		List<String> listedBefore = names(customTab);
		CreateActivity create = CreateTest.createWithPicture(customTab);
		((EditText) create.findViewById(R.id.createName)).setText("My Cat");
		create.addButton(null);
		customTab.onActivityResult(0, 1, shadowOf(create).getResultIntent());
		// The MemeItem in CreateActivity's result names the thumb and full files that deleting
		// must remove.
		MemeItem item = (MemeItem) shadowOf(create).getResultIntent().getSerializableExtra("meme");

		CustomDisplayActivity editor = open(CustomDisplayActivity.class, tap(customTab, "My Cat"));
		RegularDisplayTest.type(editor, R.id.bottomCustomText, "sleeps");
		editor.findViewById(R.id.generateCustomButton).performLongClick();
		grantAsked(editor, 52);
		JoinedPartsTest.answerDialog("cat");
		assertEquals("cat.jpg", RegularDisplayTest.savedMemes()[0].getName());
		editor.generateButton(null);
		assertEquals(2, RegularDisplayTest.savedMemes().length);
		editor.shareImageButton(null);
		assertEquals("torrolor.gatm.provider", sharedUri(editor).getAuthority());

		// Delete asks for confirmation; the positive button and settle run the removal, and result
		// code 3 makes the tab drop the row.
		editor.deleteMemeButton(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(3, shadowOf(editor).getResultCode());
		customTab.onActivityResult(2, 3, shadowOf(editor).getResultIntent());
		assertEquals(listedBefore, names(customTab));
		assertFalse(appFile(item.getThumbFile()).exists());
		assertFalse(appFile(item.getFullFile()).exists());
		// custommemes ends empty, so the deleted meme's entry is gone from it.
		assertEquals("", new String(Files.readAllBytes(appFile("custommemes").toPath())));
	}

	@Test
	public void attachModeReturnsTheSavedMemesContentUri() {
		// Seeds a returning user with 100 unanswered clicks, yet the pick start shows no dialog.
		AboutRemindersTest.clicks(100, false);
		ActivityController<MainActivity> app = startApp(pickIntent());
		assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
		ListActivity create = (ListActivity) app.get().getCurrentActivity();
		RegularDisplayActivity editor = open(RegularDisplayActivity.class, tap(create, "Success Kid"));
		// In pick mode the generate button reads Attach; a normal start later shows Generate
		// again.
		assertEquals("Attach", ((Button) editor.findViewById(R.id.generateButton)).getText().toString());
		editor.generateButton(null);
		// Without the permission nothing is attached; the grant under 51 completes the job and
		// finishes with result 100.
		assertFalse(editor.isFinishing());
		grantAsked(editor, 51);
		assertTrue(editor.isFinishing());
		assertEquals(100, shadowOf(editor).getResultCode());
		Intent attached = shadowOf(editor).getResultIntent();
		assertEquals("torrolor.gatm.provider", attached.getData().getAuthority());
		// The result is a FileProvider content URI with read permission granted, so the picking
		// app can open it.
		assertTrue((attached.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Passing result 100 to the list makes MainActivity finish with RESULT_OK and the same
		// URI.
		create.onActivityResult(2, 100, attached);
		assertTrue(app.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) app.get()).getResultCode());
		assertEquals(attached.getData(), shadowOf((Activity) app.get()).getResultIntent().getData());
		assertTrue(Arrays.asList(RegularDisplayTest.savedMemes()).get(0).getName().endsWith(".jpg"));

		ListActivity normalStart = (ListActivity) startApp().getCurrentActivity();
		editor = open(RegularDisplayActivity.class, tap(normalStart, "Success Kid"));
		assertEquals("Generate", ((Button) editor.findViewById(R.id.generateButton)).getText().toString());
	}

	static Intent pickIntent() {
		// ACTION_PICK for images, aimed at MainActivity, as another app asking for a picture would
		// send it.
		return new Intent(Intent.ACTION_PICK).setType("image/*").setClassName("torrolor.gatm", "torrolor.gatm.MainActivity");
	}

	@Test
	public void eachEditorAttachesOnceStorageIsGrantedAndNotWhatItCouldNotSave() throws IOException {
		ActivityController<MainActivity> app = startApp(pickIntent());
		// In pick mode, tapping Inception opens IrregularDisplayActivity.
		IrregularDisplayActivity region = open(IrregularDisplayActivity.class, tap(app.get().getCurrentActivity(), "Inception"));
		region.generateButton(null);
		grantAsked(region, 51);
		assertEquals(100, shadowOf(region).getResultCode());

		CustomDisplayActivity own = open(CustomDisplayActivity.class, JoinedPartsTest.ownMemeIntent());
		// The permission is revoked again, so the own-meme editor must ask as well.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		own.generateButton(null);
		grantAsked(own, 51);
		assertEquals(100, shadowOf(own).getResultCode());

		// The browse tab's Inception opens IrregularBrowseActivity; with storage read-only,
		// generate saves nothing and the activity stays open.
		IrregularBrowseActivity browse = open(IrregularBrowseActivity.class, tap(showTab(app.get(), 0), "Inception"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		browse.generateButton(null);
		assertFalse(browse.isFinishing());
	}
}
