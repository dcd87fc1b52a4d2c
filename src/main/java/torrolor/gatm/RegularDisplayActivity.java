/*
 * Lets the user type top and bottom text onto a template picture and then save, share or attach
 * the result. onCreate obtains the source bitmap from a bundled resource, from files already in
 * the app's external files folder, or through MemeDownloadTask, whose completion calls
 * onImageLoaded. Either way setupEditor then makes the mutable copy, sets ready and attaches the
 * text watchers. Typing schedules a RefreshRunnable through the handler, and refreshImage redraws
 * through renderMeme and the static drawCaption. RegularBrowseActivity also uses drawCaption,
 * decodeOptions, memeFile and randomDigits. Save, generate and share obtain write permission first
 * and are re-run from onRequestPermissionsResult.
 */
package torrolor.gatm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Editor for a top/bottom template (CustomMeme): the twin of IrregularDisplayActivity.
 */
public class RegularDisplayActivity extends Activity {

	private CustomMeme meme;
	private ImageView memeView;
	/**
	 * sourceBitmap is the untouched picture. editableBitmap is its mutable copy, and each render
	 * paints over it.
	 */
	private Bitmap sourceBitmap, editableBitmap;
	/**
	 * Negative means there is no bundled image, so the picture comes from the files folder or a
	 * download.
	 */
	private int memeResId;
	/**
	 * loading is true only inside onCreate, and ready becomes true in setupEditor. textEdited
	 * turns true once either field holds text and is saved as "hasChanged". imageLoading covers a
	 * running download.
	 */
	private boolean loading, ready, textEdited, uppercase, sameFontSize, hasThumbResource, imageLoading;
	private Handler handler;
	/**
	 * The last scheduled refresh. It is removed before the next one is posted and again in
	 * onDestroy.
	 */
	private Runnable pendingRefresh;
	/**
	 * Menu texts that name the action the item will take, so each is the opposite of the current
	 * setting.
	 */
	private int capsMenuLabel, sameFontSizeMenuLabel;
	/**
	 * Set to 1.0 wherever a picture is decoded, and passed to the meme's scaled box heights.
	 */
	private double scale;
	private MemeDownloadTask loadTask;

	@Override
	public void onBackPressed() {
		// ignore back while the activity or the image is still loading
		if (loading || imageLoading) return;
		super.onBackPressed();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		loading = true;
		textEdited = false;
		// Restored so that a screen rotation does not bring back the example caption after the
		// user has typed.
		if (savedInstanceState != null && savedInstanceState.containsKey("hasChanged")) {
			textEdited = savedInstanceState.getBoolean("hasChanged");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display);
		memeView = (ImageView) findViewById(R.id.displayMeme);
		// in pick mode the generate button attaches the meme
		Button btnGenerate = (Button) findViewById(R.id.generateButton);
		if (MainActivity.pickMode == 2) btnGenerate.setText(getString(R.string.attach));
		else {
			btnGenerate.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showSaveAsDialog();
					return true;
				}
			});
		}
		meme = (CustomMeme) getIntent().getExtras().getSerializable("meme");
		setTitle(meme.getName());
		hasThumbResource = getIntent().getExtras().getBoolean("hasThumbResource", false);
		memeResId = meme.getImageResource();
		// Capitals are on by default. Restored values below override both defaults.
		uppercase = true;
		capsMenuLabel = R.string.capsDisable;
		sameFontSize = false;
		sameFontSizeMenuLabel = R.string.sameFontSizeEnable;
		if (savedInstanceState != null && savedInstanceState.containsKey("caps")) {
			uppercase = savedInstanceState.getBoolean("caps");
			capsMenuLabel = (uppercase ? R.string.capsDisable : R.string.capsEnable);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("sameFontSize")) {
			sameFontSize = savedInstanceState.getBoolean("sameFontSize");
			sameFontSizeMenuLabel = (sameFontSize ? R.string.sameFontSizeDisable : R.string.sameFontSizeEnable);
		}
		// first, the bundled resource image; then the downloaded files; else download
		if (memeResId >= 0) {
			sourceBitmap = BitmapFactory.decodeResource(getResources(), memeResId, decodeOptions());
			scale = 1.0;
		} else {
			// Without a thumb resource, a file named by sourceUrl is decoded only as proof of an
			// earlier download; it is recycled and replaced by the sourceName file. With a thumb
			// resource, sourceName is tried directly. A missing file leaves sourceBitmap null.
			try {
				if (!hasThumbResource) sourceBitmap = decodeFile(meme.sourceUrl);
				if (hasThumbResource || sourceBitmap != null) {
					if (sourceBitmap != null) sourceBitmap.recycle();
					sourceBitmap = decodeFile(meme.sourceName);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (sourceBitmap == null) {
				imageLoading = true;
				loadTask = new MemeDownloadTask(this, meme.getId(), meme.sourceName, meme.sourceUrl, hasThumbResource);
				loadTask.execute();
			}
		}
		// When a download is pending, setupEditor runs later from onImageLoaded instead.
		if (sourceBitmap != null) setupEditor();
		// The share and favorite buttons share one listener that is given this meme.
		ImageButtonTouchListener onTouchListener = new ImageButtonTouchListener(meme);
		ImageView shareImage = (ImageView) findViewById(R.id.shareImage);
		shareImage.setImageResource(R.drawable.shareholo);
		shareImage.setOnTouchListener(onTouchListener);
		ImageView favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
		favoriteImage.setImageResource(meme.isFavorite() ? R.drawable.favoriteremoveholo : R.drawable.favoriteaddholo);
		favoriteImage.setOnTouchListener(onTouchListener);
		loading = false;
	}

	/**
	 * inScaled false keeps pixel sizes as stored rather than scaled to the screen density, so
	 * bundled and downloaded pictures are measured the same way.
	 */
	static BitmapFactory.Options decodeOptions() {
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inScaled = false;
		return bmpOptions;
	}

	/** The picture stored under name in the external files folder, or null when there is none. */
	private Bitmap decodeFile(String name) throws IOException {
		File f = new File(getExternalFilesDir(null), name);
		if (!f.exists()) return null;
		InputStream is = getContentResolver().openInputStream(Uri.fromFile(f));
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions());
		// Files are used at their stored size, so the box heights need no scaling.
		scale = 1.0;
		is.close();
		return bitmap;
	}

	/**
	 * The order matters: the copy and the handler must exist before the watchers can post
	 * refreshes and before the first render.
	 */
	private void setupEditor() {
		// Canvas needs a mutable bitmap, so the text is drawn on a copy
		editableBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		ready = true;
		handler = new Handler();
		addTextWatchers();
		refreshImage();
	}

	// need to release views to clear leaks
	private void releaseViews(View v) {
		if (v.getBackground() != null) v.getBackground().setCallback(null);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) releaseViews(((ViewGroup) v).getChildAt(i));
			((ViewGroup) v).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		// The pending refresh is removed first so it cannot render onto the bitmaps recycled
		// below.
		if (handler != null) handler.removeCallbacks(pendingRefresh);
		if (sourceBitmap != null) sourceBitmap.recycle();
		sourceBitmap = null;
		if (editableBitmap != null) editableBitmap.recycle();
		editableBitmap = null;
		if (loadTask != null) loadTask.cancel(true);
		super.onDestroy();
		releaseViews(findViewById(R.id.displayLayout));
	}

	/* storage permission check */
	private boolean requestStoragePermission(int requestCode) {
		// Returns true when the permission is held. Otherwise it requests it and returns false,
		// and onRequestPermissionsResult re-runs the action for requestCode.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return false;
		}
		return true;
	}

	/** The folder of external storage where memes are saved. */
	static File memeFile(String filename) {
		// A fixed folder at the top of shared external storage, which is why saving and sharing
		// ask for write permission. mkdirs changes nothing when the folder already exists.
		File dir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
		dir.mkdirs();
		return new File(dir, filename);
	}

	/**
	 * Returns true only after the file has been written and queued for scanning. It returns false
	 * before setupEditor, when storage is not mounted writable, or on an I/O error.
	 */
	private boolean saveMeme(final String filename) {
		if (!ready) return false;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
					? R.string.msgStorageNotWritable : R.string.msgStorageUnavailable), Toast.LENGTH_SHORT).show();
			return false;
		}
		Bitmap b = renderMeme();
		try {
			File f = memeFile(filename);
			FileOutputStream fileOut = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, fileOut);
			if (MainActivity.pickMode != 2) Toast.makeText(this, getString(R.string.msgMemeSavedTo) + " " + f
					+ " \n(" + getString(R.string.msgMemeSaveAsHint) + ")", Toast.LENGTH_LONG).show();
			fileOut.close();
			// Scanning lets gallery apps list the new file.
			MediaScannerConnection.scanFile(this, new String[] {f.toString()}, null, null);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	// save the meme under a random name; in pick mode, return it to the caller
	public void generateButton(View v) {
		if (!requestStoragePermission(51)) return;
		String filename = "meme" + randomDigits() + ".jpg";
		// In pick mode a successful save is handed back as a content URI with read permission and
		// result code 100.
		if (saveMeme(filename) && MainActivity.pickMode == 2) {
			Uri uri = GenericFileProvider.getUriForFile(getApplicationContext(), "torrolor.gatm.provider", memeFile(filename));
			Intent result = new Intent();
			result.setData(uri);
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			setResult(100, result);
			finish();
		}
	}

	public void shareImageButton(View v) {
		shareMeme();
	}

	private void shareMeme() {
		// The permission is checked before ready, so a grant made during a download re-runs the
		// share but then does nothing.
		if (!requestStoragePermission(50)) return;
		if (!ready) return;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		Bitmap b = renderMeme();
		try {
			// Each share writes a new randomly named file instead of reusing one.
			File f = memeFile("sharememe" + randomDigits() + ".jpg");
			FileOutputStream fileOut = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, fileOut);
			fileOut.close();
			MediaScannerConnection.scanFile(this, new String[]{f.toString()}, null, null);
			share.putExtra(Intent.EXTRA_SUBJECT, "GATM Meme Generator: " + meme.getName());
			// A content URI rather than a file path lets the chosen app read the image.
			share.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(getApplicationContext(), "torrolor.gatm.provider", f));
			startActivity(Intent.createChooser(share, getString(R.string.shareVia)));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
		}
	}

	// toggle the meme's favorite flag, as IrregularDisplayActivity does
	public void favoriteImageButton(View v) {
		// The three flags tell MainActivity's lists to reload their favorites.
		MainActivity.browseFavoritesChanged = true;
		MainActivity.createFavoritesChanged = true;
		MainActivity.customFavoritesChanged = true;
		// Flipped on each press, so two presses in a row cancel out.
		MainActivity.favoriteToggled = !MainActivity.favoriteToggled;
		meme.setFavorite(!meme.isFavorite());
		MainActivity.lastMemeId = meme.getId();
		Toast.makeText(this, getString(meme.isFavorite() ? R.string.msgAddedFavorite : R.string.msgRemoveFavorite),
				Toast.LENGTH_SHORT).show();
		ImageView favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
		favoriteImage.setImageResource(meme.isFavorite() ? R.drawable.favoriteremoveholo : R.drawable.favoriteaddholo);
	}

	private void showSaveAsDialog() {
		if (!requestStoragePermission(52)) return;
		final EditText input = new EditText(this);
		// Prefilled with the template name. "cat" is saved as "cat.jpg", and "cat.jpg" stays
		// unchanged.
		input.setText(meme.getName());
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.saveAs)
				.setMessage(getString(R.string.saveAsDescription) + ":").setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String userFilename = input.getText().toString();
						if (userFilename.length() == 0) {
							Toast.makeText(RegularDisplayActivity.this, getString(R.string.saveAsFilenameError),
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (!userFilename.endsWith(".jpg")) userFilename += ".jpg";
						saveMeme(userFilename);
					}
				}).setNegativeButton(R.string.cancel, null).setView(input).show();
	}

	/**
	 * Ten characters, each from 0 to 9. Leading zeros are kept because the result is a string, for
	 * example "0382719465".
	 */
	static String randomDigits() {
		String x = "";
		for (int i = 0; i < 10; i++) x += (int) (Math.random() * 10);
		return x;
	}

	private void toggleCaps() {
		uppercase = !uppercase;
		capsMenuLabel = uppercase ? R.string.capsDisable : R.string.capsEnable;
		// The picture is redrawn only after setupEditor, so a toggle during a download takes
		// effect on the first render.
		if (ready) refreshImage();
	}

	private void toggleSameFontSize() {
		sameFontSize = !sameFontSize;
		sameFontSizeMenuLabel = sameFontSize ? R.string.sameFontSizeDisable : R.string.sameFontSizeEnable;
		if (ready) refreshImage();
	}

	/* refresh the meme 250ms after text editing - only once text has been entered */
	private void addTextWatchers() {
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Once set, the flag stays set. After clearing both fields the picture then shows
				// no text instead of the example.
				if (!s.toString().equals("")) textEdited = true;
				if (textEdited) {
					// Each keystroke cancels the waiting refresh, so a burst of typing produces
					// one redraw 250 ms after the last change.
					handler.removeCallbacks(pendingRefresh);
					pendingRefresh = new RefreshRunnable(RegularDisplayActivity.this);
					handler.postDelayed(pendingRefresh, 250);
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		((EditText) findViewById(R.id.topText)).addTextChangedListener(watcher);
		((EditText) findViewById(R.id.bottomText)).addTextChangedListener(watcher);
	}

	private Bitmap renderMeme() {
		// Surrounding spaces are trimmed, so a field holding only spaces counts as empty.
		String topText = ((EditText) findViewById(R.id.topText)).getText().toString().trim();
		String bottomText = ((EditText) findViewById(R.id.bottomText)).getText().toString().trim();
		// the template's own caption is the example until the user has typed
		if (!textEdited && topText.equals("") && bottomText.equals("")) {
			// Lowercased first, so with capitals off the example caption shows in lower case. With
			// capitals on, the next step raises it again.
			topText = meme.getTopText().toLowerCase(Locale.getDefault());
			bottomText = meme.getBottomText().toLowerCase(Locale.getDefault());
		}
		if (uppercase) {
			topText = topText.toUpperCase(Locale.getDefault());
			bottomText = bottomText.toUpperCase(Locale.getDefault());
		}
		return drawCaption(this, editableBitmap, sourceBitmap, meme, scale, topText, bottomText, sameFontSize);
	}

	/**
	 * Draws the top and bottom text on a copy of source, as CustomDisplayActivity.renderMeme does:
	 * impact.ttf, white with a black outline, each text shrunk until it fits its box. The boxes are
	 * the template's own heights where it sets them, else 23% and 20% of the picture's height.
	 */
	static Bitmap drawCaption(Context context, Bitmap target, Bitmap source, CustomMeme meme, double scale,
			String topText, String bottomText, boolean sameFontSize) {
		Canvas canvas = new Canvas(target);
		// The clean source is copied over the target first, which erases the previous render's
		// text.
		canvas.drawBitmap(source, 0, 0, null);
		// Example with a 500 px tall picture and no heights of its own: the top box is 115 px and
		// the bottom box is 100 px.
		int maxTopTextHeight = meme.getTopHeight() > 0 ? meme.scaledTopHeight(scale) : (int) (source.getHeight() * 0.23);
		int maxBottomTextHeight = meme.getBottomHeight() > 0 ? meme.scaledBottomHeight(scale) : (int) (source.getHeight() * 0.2);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "impact.ttf");
		TextPaint outline = new TextPaint();
		outline.setAntiAlias(true);
		outline.setARGB(0xff, 0x00, 0x00, 0x00);
		outline.setTextAlign(Paint.Align.CENTER);
		outline.setTypeface(typeface);
		outline.setStyle(Paint.Style.STROKE);
		// The outline is a 5 px black stroke, and the fill paint below copies its font, alignment
		// and antialiasing.
		outline.setStrokeWidth(5);
		TextPaint fill = new TextPaint(outline);
		fill.setARGB(0xff, 0xff, 0xff, 0xff);
		fill.setStyle(Paint.Style.FILL);
		// Leaves 10 px of the width free for line wrapping, so lines stay clear of the edges.
		int width = target.getWidth() - 10;
		StaticLayout top = fit(topText, outline, width, maxTopTextHeight);
		StaticLayout bottom = fit(bottomText, outline, width, maxBottomTextHeight);
		float topSize = top.getPaint().getTextSize();
		float bottomSize = bottom.getPaint().getTextSize();
		// the larger text is laid out again at the smaller size when both have text
		if (sameFontSize && topSize != bottomSize && !topText.equals("") && !bottomText.equals("")) {
			if (topSize < bottomSize) bottom = layout(bottomText, outline, width, topSize);
			else top = layout(topText, outline, width, bottomSize);
		}
		// The top block starts 5 px down. The bottom block is placed so that it ends at the
		// picture's bottom edge.
		drawLines(canvas, top, topText, 5, outline, fill);
		drawLines(canvas, bottom, bottomText, canvas.getHeight() - bottom.getHeight(), outline, fill);
		return target;
	}

	/** A layout of text whose size shrinks one point at a time from maxHeight until it fits. */
	private static StaticLayout fit(String text, TextPaint paint, int width, int maxHeight) {
		// The size is decremented before each layout, so the first try is maxHeight minus one. A
		// 115 px box is tried at 114, then 113, and so on until the laid-out height is at most
		// 115.
		float size = maxHeight;
		StaticLayout layout;
		do {
			layout = layout(text, paint, width, --size);
		} while (layout.getHeight() > maxHeight);
		return layout;
	}

	private static StaticLayout layout(String text, TextPaint paint, int width, float size) {
		// Sized on a copy so the shared outline paint keeps its own size between calls.
		TextPaint sized = new TextPaint(paint);
		sized.setTextSize(size);
		// Lines wrap to width. includepad true counts font padding in the height that fit
		// compares.
		return new StaticLayout(text, sized, width, Alignment.ALIGN_NORMAL, 1.0f, 0, true);
	}

	/** Each wrapped line, outline first and fill on top, centred, from the block's top y. */
	private static void drawLines(Canvas canvas, StaticLayout layout, String text, float top, TextPaint outline,
			TextPaint fill) {
		float size = layout.getPaint().getTextSize();
		// The layout holds a sized copy of the paint, so both drawing paints are set to its size
		// here.
		outline.setTextSize(size);
		fill.setTextSize(size);
		int start = 0;
		for (int i = 0; i < layout.getLineCount(); i++) {
			// Each line's text is cut from the string by the layout's line ends, then trimmed so
			// wrapped spaces do not push the centring.
			String line = text.substring(start, layout.getLineEnd(i)).trim();
			// Example: size 40, a line bottom at 50 and a block top at 5 put the baseline at 5 +
			// 50 - 20 = 35. Drawing at half the width with center alignment centres the line.
			float y = top + layout.getLineBottom(i) - size / 2;
			canvas.drawText(line, canvas.getWidth() / 2, y, outline);
			canvas.drawText(line, canvas.getWidth() / 2, y, fill);
			start = layout.getLineEnd(i);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys must match those read back in onCreate.
		savedInstanceState.putBoolean("hasChanged", textEdited);
		savedInstanceState.putBoolean("caps", uppercase);
		savedInstanceState.putBoolean("sameFontSize", sameFontSize);
	}

	public void openMenu(View v) {
		openOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every opening so the labels follow the current toggles.
		menu.clear();
		menu.add(Menu.NONE, 10, Menu.NONE, capsMenuLabel);
		menu.add(Menu.NONE, 11, Menu.NONE, sameFontSizeMenuLabel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10:
				toggleCaps();
				return true;
			case 11:
				toggleSameFontSize();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onImageLoaded(String error) {
		// Any error text from the download is shown as is, and the editor stays empty.
		if (isFinishing() || error != null) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// The download stores the picture under sourceName, so that file is decoded here.
				sourceBitmap = decodeFile(meme.sourceName);
				if (sourceBitmap != null) {
					Toast.makeText(this, getString(R.string.msgImagesFetched), Toast.LENGTH_SHORT).show();
					setupEditor();
				} else {
					Toast.makeText(this, getString(R.string.downloadFailed), Toast.LENGTH_SHORT).show();
				}
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.errReading), Toast.LENGTH_SHORT).show();
			}
		}
		// Cleared on every path so the back button works again.
		imageLoading = false;
	}

	public boolean canRefresh() {
		// False until setupEditor has created the mutable copy, so a refresh before then has
		// nothing to draw on.
		return ready;
	}

	public void refreshImage() {
		// Draws nothing before setupEditor or after onDestroy, when editableBitmap is null.
		if (editableBitmap != null) memeView.setImageBitmap(renderMeme());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 50, 51 and 52 re-run share, generate and save-as. A denial or an unknown code only
		// shows the message.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (granted && requestCode == 50) shareMeme();
		else if (granted && requestCode == 51) generateButton(null);
		else if (granted && requestCode == 52) showSaveAsDialog();
		else Toast.makeText(this, "Need access to external storage to save or share images.", Toast.LENGTH_LONG).show();
	}
}
