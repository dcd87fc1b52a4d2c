/*
 * Lets the user caption a meme image. The base bitmap comes from a bundled resource, a local file
 * or a background download, and the screen gets one text field per text region. Once onCreate, or
 * onImageLoaded after a download, has decoded sourceBitmap, it copies it into the mutable
 * editableBitmap, sets ready, then builds the fields and watchers and draws the first preview.
 * renderMeme repaints editableBitmap on every call, and the preview, save and share all use its
 * result. Save, save-as and share first ask for storage permission and resume from
 * onRequestPermissionsResult.
 */
package torrolor.gatm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class IrregularDisplayActivity extends Activity {

	/**
	 * Taken from the launching intent's "meme" extra; supplies the text count, regions, alignment,
	 * colours, font and file names used by every step below.
	 */
	private Meme meme;
	private ImageView memeView;
	/**
	 * sourceBitmap holds the decoded image untouched; editableBitmap is its mutable ARGB_8888
	 * copy, which renderMeme overwrites and returns on every call.
	 */
	private Bitmap sourceBitmap, editableBitmap;
	private int memeResId;
	private EditText[] textFields;
	/**
	 * loading covers onCreate and imageLoading covers the download, and both block back presses.
	 * ready turns true only once both bitmaps exist. textEdited keeps the meme's sample texts in
	 * use until the user types something non-empty.
	 */
	private boolean loading, ready, textEdited, uppercase, sameFontSize, hasThumbResource, imageLoading;
	private Handler handler;
	/**
	 * The one delayed refresh currently queued; each edit replaces it, and onDestroy removes it.
	 */
	private Runnable pendingRefresh;
	/**
	 * String resource ids for the two menu items, each naming the action the next tap performs, so
	 * they flip whenever uppercase or sameFontSize flips.
	 */
	private int capsMenuLabel, sameFontSizeMenuLabel;
	/**
	 * Factor passed to the region's scaled getters; every decode path in this class sets it to
	 * 1.0.
	 */
	private double scale;
	/**
	 * Started only when no local image decoded; it reports back through onImageLoaded.
	 */
	private MemeDownloadTask loadTask;

	@Override
	public void onBackPressed() {
		// ignore back while the activity or the image is still loading
		if (loading || imageLoading) return;
		// Once back is accepted, any download still running is cancelled.
		super.onBackPressed();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Stays true until the last line of onCreate, so back presses are ignored while the screen
		// is still being built.
		loading = true;
		// default not edited
		textEdited = false;

		// Restoring textEdited keeps a recreated activity from drawing the sample texts again
		// after the user has typed.
		if (savedInstanceState != null && savedInstanceState.containsKey("hasChanged")) {
			textEdited = savedInstanceState.getBoolean("hasChanged");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altdisplay);
		memeView = (ImageView) findViewById(R.id.displayAltMeme);
		// in pick mode the generate button attaches the meme
		Button btnGenerate = (Button) findViewById(R.id.generateAltButton);
		// When MainActivity.pickMode is 2, the button is relabelled and gets no long-press
		// listener, so save-as is reachable only outside that mode.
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
		// Requires the intent to carry extras holding a "meme" entry.
		meme = (Meme) getIntent().getExtras().getSerializable("meme");
		setTitle(meme.getName());
		hasThumbResource = getIntent().getExtras().getBoolean("hasThumbResource", false);
		memeResId = meme.getImageResource();
		textFields = new EditText[meme.getTextCount()];
		uppercase = meme.isUpperCase();
		capsMenuLabel = (uppercase ? R.string.capsDisable : R.string.capsEnable);
		sameFontSize = false;
		sameFontSizeMenuLabel = R.string.sameFontSizeEnable;

		// Saved caps and equal-size choices override the meme's own defaults after recreation, and
		// each menu label is recomputed to match.
		if (savedInstanceState != null && savedInstanceState.containsKey("caps")) {
			uppercase = savedInstanceState.getBoolean("caps");
			capsMenuLabel = (uppercase ? R.string.capsDisable : R.string.capsEnable);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("sameFontSize")) {
			sameFontSize = savedInstanceState.getBoolean("sameFontSize");
			sameFontSizeMenuLabel = (sameFontSize ? R.string.sameFontSizeDisable : R.string.sameFontSizeEnable);
		}
		// first, try to decode the bundled resource image (if exists)
		if (memeResId >= 0) {
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			// inScaled false keeps the decoded size independent of screen density, so region
			// coordinates apply at scale 1.0.
			bmpOptions.inScaled = false;
			bmpOptions.inPurgeable = true;
			bmpOptions.inInputShareable = true;
			sourceBitmap = BitmapFactory.decodeResource(getResources(), memeResId, bmpOptions);
			scale = 1.0;
		} else {
			// second, check if has original image
			try {
				if (!hasThumbResource) {
					File f = new File(getExternalFilesDir(null), meme.sourceUrl);
					if (f.exists()) {
						InputStream is = getContentResolver().openInputStream(Uri.fromFile(f));
						BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
						bmpOptions.inScaled = false;
						bmpOptions.inPurgeable = true;
						bmpOptions.inInputShareable = true;
						sourceBitmap = BitmapFactory.decodeStream(is, null, bmpOptions);
						scale = 1.0;
						is.close();
					}
				}
				// third, replace it with the downloaded full size image
				if (hasThumbResource || sourceBitmap != null) {
					if (sourceBitmap != null) sourceBitmap.recycle();
					sourceBitmap = null;
					File f = new File(getExternalFilesDir(null), meme.sourceName);
					if (f.exists()) {
						InputStream is = getContentResolver().openInputStream(Uri.fromFile(f));
						BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
						bmpOptions.inScaled = false;
						bmpOptions.inPurgeable = true;
						bmpOptions.inInputShareable = true;
						sourceBitmap = BitmapFactory.decodeStream(is, null, bmpOptions);
						scale = 1.0;
						is.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// bitmap still null after checking both, then download!
			if (sourceBitmap == null) {
				// Cleared again by onImageLoaded.
				imageLoading = true;
				loadTask = new MemeDownloadTask(this, meme.getId(), meme.sourceName, meme.sourceUrl, hasThumbResource);
				loadTask.execute();
			}
		}
		// Skipped when a download started; onImageLoaded repeats these steps later. The order
		// matters: the handler must exist before the watchers post to it, and the fields must
		// exist before renderMeme reads them.
		if (sourceBitmap != null) {
			editableBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			ready = true;
			handler = new Handler();
			setupTextFields();
			addTextWatchers();
			refreshPreview();
		}
		// One listener instance serves both the share and favorite images.
		ImageButtonTouchListener onTouchListener = new ImageButtonTouchListener(meme);
		ImageView shareImage = (ImageView) findViewById(R.id.shareAltImage);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) shareImage.setImageResource(R.drawable.shareholo);
		shareImage.setOnTouchListener(onTouchListener);
		ImageView favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
		favoriteImage.setImageResource(meme.isFavorite() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.drawable.favoriteremoveholo :
				R.drawable.favoriteremove) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.drawable.favoriteaddholo :
				R.drawable.favoriteadd));
		favoriteImage.setOnTouchListener(onTouchListener);
		loading = false;
	}

	// need to release views to clear leaks
	private void releaseViews(View v) {
		// Recurses depth-first, detaching each background drawable's callback before a group's
		// children are removed.
		if (v.getBackground() != null) v.getBackground().setCallback(null);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) releaseViews(((ViewGroup) v).getChildAt(i));
			((ViewGroup) v).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		// The handler is null when no image ever loaded, so there is no queued refresh to remove.
		if (handler != null) {
			handler.removeCallbacks(pendingRefresh);
		}
		if (sourceBitmap != null) sourceBitmap.recycle();
		sourceBitmap = null;
		if (editableBitmap != null) editableBitmap.recycle();
		editableBitmap = null;
		if (loadTask != null) loadTask.cancel(true);
		editableBitmap = null;
		super.onDestroy();
		releaseViews(findViewById(R.id.displayAltLayout));
		System.gc();
	}

	/* storage permission check */
	private boolean requestStoragePermission(int requestCode) {
		// Returns true only if the permission is already granted. Otherwise it requests it under
		// the given code and returns false, and onRequestPermissionsResult maps 50 to share, 51 to
		// generate and 52 to save-as.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return false;
		}
		return true;
	}

	private boolean saveMeme(final String filename) {
		/* check that external storage is mounted and writable */
		if (!ready) return false;
		// Zero means storage is usable; a read-only mount and any other unmounted state get
		// different messages.
		int toastMsg = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) toastMsg = R.string.msgStorageNotWritable;
		else if (!Environment.MEDIA_MOUNTED.equals(state)) toastMsg = R.string.msgStorageUnavailable;
		if (toastMsg != 0) {
			Toast.makeText(this, getString(toastMsg), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Rendering here makes the saved file match the current text fields and menu toggles.
		Bitmap b = renderMeme();
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
			dir.mkdirs();
			// FileOutputStream replaces any existing file of the same name, so save-as with a
			// reused name overwrites it.
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", filename);
			FileOutputStream fileOut = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, fileOut);
			if (MainActivity.pickMode != 2) Toast.makeText(this, getString(R.string.msgMemeSavedTo) + " " + f.toString
					() + " \n(" + getString(R.string.msgMemeSaveAsHint)
					+ ")", Toast.LENGTH_LONG).show();
			fileOut.close();
			// Registers the new JPEG with the media store so gallery apps can list it.
			MediaScannerConnection.scanFile(this, new String[] {f.toString()}, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	// save the meme under a random name; in pick mode, return it to the caller
	public void generateButton(View v) {
		// Without permission this only asks for it. onRequestPermissionsResult calls this again
		// once it is granted.
		if (!requestStoragePermission(51)) return;
		// Ten random digits give names such as meme0427193856.jpg.
		String filename = "meme" + randomDigits() + ".jpg";
		// In pick mode, a successful save is returned to the caller as a provider URI with read
		// permission and result code 100, and the activity finishes; outside it, the screen stays
		// open.
		if (saveMeme(filename) && MainActivity.pickMode == 2) {
			// Rebuilds the same path that saveMeme wrote to.
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", filename);
			Uri uri = GenericFileProvider.getUriForFile(getApplicationContext(), "torrolor.gatm.provider", f);
			Intent result = new Intent();
			result.setData(uri);
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			setResult(100, result);
			finish();
		}
	}

	// share meme
	public void shareImageButton(View v) {
		shareMeme();
	}

	private void shareMeme() {
		// The permission check comes before the ready check, so a granted retry through
		// onRequestPermissionsResult still does nothing if the image has not loaded.
		if (!requestStoragePermission(50)) return;
		if (!ready) return;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		Bitmap b = renderMeme();
		// Shared images use their own sharememe prefix in the same folder as saved memes.
		String filename = "sharememe" + randomDigits() + ".jpg";
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
			dir.mkdirs();
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", filename);
			FileOutputStream fileOut = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, fileOut);
			fileOut.close();
			MediaScannerConnection.scanFile(this, new String[]{f.toString()}, null, null);
			// call generic file provider
			share.putExtra(Intent.EXTRA_SUBJECT, "GATM Meme Generator: " + meme.getName());
			share.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(getApplicationContext(), "torrolor.gatm.provider", f));
			startActivity(Intent.createChooser(share, getString(R.string.shareVia)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
		}
	}

	// toggle the meme's favorite flag
	public void favoriteImageButton(View v) {
		// Each tab rebuilds its list on resume, and an odd number of toggles flips the favorite of
		// lastMemeId there.
		MainActivity.browseFavoritesChanged = true;
		MainActivity.createFavoritesChanged = true;
		MainActivity.customFavoritesChanged = true;
		MainActivity.favoriteToggled = !MainActivity.favoriteToggled;
		// Flips the flag on the meme held by this activity; the toast and icon below read the new
		// value.
		meme.setFavorite(!meme.isFavorite());
		MainActivity.lastMemeId = meme.getId();
		Toast.makeText(this, getString(meme.isFavorite() ? R.string.msgAddedFavorite : R.string.msgRemoveFavorite), Toast
				.LENGTH_SHORT).show();
		ImageView favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
		favoriteImage.setImageResource(meme.isFavorite() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.drawable
				.favoriteremoveholo : R.drawable.favoriteremove) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.drawable
				.favoriteaddholo : R.drawable.favoriteadd));
	}

	private void showSaveAsDialog() {
		// Without permission this only asks for it; the dialog opens again once it is granted.
		if (!requestStoragePermission(52)) return;
		final EditText input = new EditText(this);
		// The dialog starts with the meme's name as the suggested file name.
		input.setText(meme.getName());
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.saveAs)
				.setMessage(getString(R.string.saveAsDescription) + ":").setPositiveButton(R.string
						.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String userFilename = input.getText().toString();
						// An empty name only shows an error toast, and the dialog has already
						// closed.
						if (userFilename.length() == 0) {
							Toast.makeText(IrregularDisplayActivity.this, getString(R.string.saveAsFilenameError), Toast
									.LENGTH_SHORT).show();
							return;
						}
						// endsWith is case-sensitive, so "cat" becomes "cat.jpg" while "cat.JPG"
						// becomes "cat.JPG.jpg".
						if (!userFilename.endsWith(".jpg")) userFilename += ".jpg";
						// The result is ignored because saveMeme shows its own success or failure
						// toast.
						saveMeme(userFilename);
					}
				}).setNegativeButton(R.string.cancel, null).setView(input).show();
	}

	private String randomDigits() {
		String x = "";
		// Each pass appends one digit from 0 to 9, so the result always has exactly ten
		// characters.
		for (int i = 0; i < 10; i++) x += (int) (Math.random() * 10);
		return x;
	}

	private void toggleCaps() {
		if (uppercase) {
			uppercase = false;
			capsMenuLabel = R.string.capsEnable;
		} else {
			uppercase = true;
			capsMenuLabel = R.string.capsDisable;
		}
		// Before the image loads, only the flag and label change; the first preview later picks up
		// the new value.
		if (ready) refreshPreview();
	}

	private void toggleSameFontSize() {
		if (sameFontSize) {
			sameFontSize = false;
			sameFontSizeMenuLabel = R.string.sameFontSizeEnable;
		} else {
			sameFontSize = true;
			sameFontSizeMenuLabel = R.string.sameFontSizeDisable;
		}
		if (ready) refreshPreview();
	}

	/* setup the text fields when first loaded */
	private void setupTextFields() {
		memeView.setAdjustViewBounds(true);
		RelativeLayout altLayout = (RelativeLayout) findViewById(R.id.displayAltLayout);
		// create the text field on the fly!
		for (int i = 0; i < textFields.length; i++) {
			EditText e = new EditText(this);
			// Ids start at 100 so RelativeLayout rules can refer to each field. Field 0 goes below
			// the image and each later field below the one before it.
			e.setId(i + 100);
			e.setHint(getString(R.string.text) + " " + (i + 1));
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
					.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.addRule(RelativeLayout.BELOW, i == 0 ? memeView.getId() : textFields[i - 1].getId());
			// -1 is the value of RelativeLayout.TRUE, which turns the rule on.
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			altLayout.addView(e, textLayoutParams);
			textFields[i] = e;
		}
		ImageView favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
		RelativeLayout.LayoutParams favoriteLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
				.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Uses the last field, so at least one text region is required. The three controls share
		// one bottom row below it: favorite on the left, share on the right and generate between
		// them.
		favoriteLayoutParams.addRule(RelativeLayout.BELOW, textFields[textFields.length - 1].getId());
		favoriteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		favoriteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		favoriteImage.setLayoutParams(favoriteLayoutParams);
		Button generateButton = (Button) findViewById(R.id.generateAltButton);
		RelativeLayout.LayoutParams generateLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
				.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		generateLayoutParams.addRule(RelativeLayout.BELOW, textFields[textFields.length - 1].getId());
		generateLayoutParams.addRule(RelativeLayout.RIGHT_OF, favoriteImage.getId());
		generateLayoutParams.addRule(RelativeLayout.LEFT_OF, ((ImageView) findViewById(R.id.shareAltImage)).getId());
		generateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		// middle justification
		generateButton.setLayoutParams(generateLayoutParams);
		ImageView shareImage = (ImageView) findViewById(R.id.shareAltImage);
		RelativeLayout.LayoutParams shareLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		shareLayoutParams.addRule(RelativeLayout.BELOW, textFields[textFields.length - 1].getId());
		shareLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		shareLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		shareImage.setLayoutParams(shareLayoutParams);
	}

	/* add text listeners to text fields */
	/* refresh the meme 250ms after text editing - only once text has been entered */
	private void addTextWatchers() {
		for (int i = 0; i < textFields.length; i++) {
			final EditText source = textFields[i];
			source.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// Clearing a field never resets textEdited, so once text is typed the sample
					// texts do not come back.
					if (!s.toString().equals("")) textEdited = true;
					// delay the refresh, to allow rapid modifying of text field before refreshing
					if (textEdited) {
						// Each change cancels the previous runnable and posts a new one, so typing
						// "abc" quickly gives one refresh 250 ms after the last key.
						handler.removeCallbacks(pendingRefresh);
						pendingRefresh = new RefreshRunnable(IrregularDisplayActivity.this);
						handler.postDelayed(pendingRefresh, 250);
					}
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}
	}

	/* render the meme on a canvas and return the resulting bitmap */
	private Bitmap renderMeme() {
		Canvas c = new Canvas(editableBitmap);
		// Copying the source over the editable bitmap first wipes the text drawn by the previous
		// call.
		c.drawBitmap(sourceBitmap, 0, 0, null);
		String texts[] = new String[meme.getTextCount()];
		float textSize[] = new float[meme.getTextCount()];
		StaticLayout layouts[] = new StaticLayout[meme.getTextCount()];
		Align textAlignment;
		int totalText = 0;
		for (int i = 0; i < meme.getTextCount(); i++) {
			texts[i] = textFields[i].getText().toString();
			if (!texts[i].equals("")) totalText++;
		}
		// When nothing has been typed and every field is empty, the meme's own texts are used in
		// lowercase as sample captions; uppercase mode may raise them again below.
		if (!textEdited && totalText == 0) for (int i = 0; i < meme.getTextCount(); i++) texts[i] = meme.getText(i)
				.toLowerCase(Locale.getDefault());
		// Alignment 1 is left, 3 is right and any other value is centre; ox further down uses the
		// same mapping.
		if (meme.getAlignment() == 1) textAlignment = Align.LEFT;
		else if (meme.getAlignment() == 3) textAlignment = Align.RIGHT;
		else textAlignment = Align.CENTER;
		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(textAlignment);
		// Stays null unless the meme is outlined, and every use below is guarded by isOutlined.
		TextPaint strokePaint = null;
		if (meme.isOutlined()) {
			strokePaint = new TextPaint();
			strokePaint.setAntiAlias(true);
			strokePaint.setTextAlign(textAlignment);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(5.0f);
		}
		// Black-text memes get a white outline, others white text with a black outline. The
		// outline is used only for outlined memes.
		if (meme.isBlackText()) {
			mTextPaint.setARGB(0xff, 0x00, 0x00, 0x00);
			if (meme.isOutlined()) strokePaint.setARGB(0xff, 0xff, 0xff, 0xff);
		} else {
			mTextPaint.setARGB(0xff, 0xff, 0xff, 0xff);
			if (meme.isOutlined()) strokePaint.setARGB(0xff, 0x00, 0x00, 0x00);
		}
		Typeface tf;
		// The font comes from assets as its name plus ".ttf", or impact.ttf when there is no
		// font name.
		if (meme.getFont() != null) {
			tf = Typeface.createFromAsset(getAssets(), meme.getFont() + ".ttf");
			mTextPaint.setTypeface(tf);
			if (meme.isOutlined()) strokePaint.setTypeface(tf);
		} else {
			tf = Typeface.createFromAsset(getAssets(), "impact.ttf");
			mTextPaint.setTypeface(tf);
			if (meme.isOutlined()) strokePaint.setTypeface(tf);
		}
		// Starting at Float.MAX_VALUE makes the first region's size the first minimum.
		float minTextSize = Float.MAX_VALUE;
		for (int i = 0; i < meme.getTextCount(); i++) {
			// optimize text size for max text
			mTextPaint.setTextSize(meme.getRegion(i).scaledHeight(scale));
			if (meme.isOutlined()) strokePaint.setTextSize(meme.getRegion(i).scaledHeight(scale));
			String originalText = texts[i];
			if (uppercase) originalText = originalText.toUpperCase(Locale.getDefault());
			originalText = originalText.trim();
			while (true) {
				mTextPaint.setTextSize(mTextPaint.getTextSize() - 1);
				if (meme.isOutlined()) strokePaint.setTextSize(strokePaint.getTextSize() - 1);
				StaticLayout sl = new StaticLayout(originalText, mTextPaint, meme.getRegion(i).scaledWidth(scale),
						Alignment.ALIGN_NORMAL, 1.0f, 0, true);
				// save text size
				textSize[i] = mTextPaint.getTextSize() - 1;
				minTextSize = Math.min(minTextSize, textSize[i]);
				// exit conditions
				if (sl.getHeight() <= meme.getRegion(i).scaledHeight(scale)) {
					layouts[i] = sl; // save layout for below
					break;
				}
			}
		}
		// With equal sizes on, every region is laid out again at the smallest size found, so all
		// captions match the tightest fit.
		if (sameFontSize) {
			for (int i = 0; i < meme.getTextCount(); i++) {
				textSize[i] = minTextSize;
				mTextPaint.setTextSize(minTextSize);
				if (meme.isOutlined()) strokePaint.setTextSize(minTextSize);
				String originalText = texts[i];
				if (uppercase) originalText = originalText.toUpperCase(Locale.getDefault());
				originalText = originalText.trim();
				layouts[i] = new StaticLayout(originalText, mTextPaint, meme.getRegion(i).scaledWidth(scale),
						Alignment.ALIGN_NORMAL, 1.0f, 0, true);
			}
		}
		// then draw the text of each region
		for (int i = 0; i < meme.getTextCount(); i++) {
			mTextPaint.setTextSize(textSize[i]);
			if (meme.isOutlined()) strokePaint.setTextSize(textSize[i]);
			String originalText = texts[i];
			if (uppercase) originalText = originalText.toUpperCase(Locale.getDefault());
			originalText = originalText.trim();
			int ox;
			if (meme.getAlignment() == 1) ox = 0;
			else if (meme.getAlignment() == 3) ox = meme.getRegion(i).scaledWidth(scale);
			else ox = meme.getRegion(i).scaledWidth(scale) / 2;
			// wrap lines, and do line by line drawing
			int ls = 0;
			// The StaticLayout supplies only line breaks and line tops. ls marks where the next
			// line starts, and trimming drops the spaces at wrap points. Each baseline is the
			// region top plus the text size plus the line top.
			for (int j = 0; j < layouts[i].getLineCount(); j++) {
				// The outline is drawn first so the fill is painted over its inner half.
				if (meme.isOutlined()) {
					c.drawText(originalText.substring(ls, layouts[i].getLineEnd(j)).trim(), meme.getRegion(i).scaledLeft
							(scale)
							+ ox, meme.getRegion(i).scaledTop(scale) + mTextPaint.getTextSize() + layouts[i].getLineTop
							(j), strokePaint);
				}
				c.drawText(originalText.substring(ls, layouts[i].getLineEnd(j)).trim(), meme.getRegion(i).scaledLeft(scale)
						+ ox, meme.getRegion(i).scaledTop(scale) + mTextPaint.getTextSize() + layouts[i].getLineTop(j),
						mTextPaint);
				ls = layouts[i].getLineEnd(j);
			}
		}
		// The same editableBitmap object is returned every time, so a later render changes what
		// earlier callers hold.
		return editableBitmap;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys match the ones onCreate reads back.
		savedInstanceState.putBoolean("hasChanged", textEdited);
		savedInstanceState.putBoolean("caps", uppercase);
		savedInstanceState.putBoolean("sameFontSize", sameFontSize);
	}

	/**
	 * Click hook that opens the same menu as the menu key.
	 */
	public void openMenu(View v) {
		openOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time so the labels follow the current toggles; ids 10 and 11
		// are matched in onOptionsItemSelected.
		menu.clear();
		menu.add(Menu.NONE, 10, Menu.NONE, capsMenuLabel);
		menu.add(Menu.NONE, 11, Menu.NONE, sameFontSizeMenuLabel);
		return true;
	}

	@Override
	/* handle menu selection */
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
		// A non-null error is shown as the toast text.
		if (isFinishing() || error != null) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Reads the sourceName file, the same name onCreate checks before downloading.
				File f = new File(getExternalFilesDir(null), meme.sourceName);
				if (f.exists()) {
					FileInputStream is = new FileInputStream(f);
					BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
					bmpOptions.inScaled = false;
					bmpOptions.inPurgeable = true;
					bmpOptions.inInputShareable = true;
					sourceBitmap = BitmapFactory.decodeStream(is, null, bmpOptions);
					scale = 1.0;
					is.close();
					// check null since the image may not have been decoded
					if (sourceBitmap != null) {
						Toast.makeText(this, getString(R.string.msgImagesFetched), Toast.LENGTH_SHORT).show();
						editableBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
						ready = true;
						// Same setup order as in onCreate: handler first, then fields, watchers
						// and the first preview.
						handler = new Handler();
						setupTextFields();
						addTextWatchers();
						refreshPreview();
					} else {
						Toast.makeText(this, getString(R.string.downloadFailed), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.errReading), Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Cleared on every path, including errors, so back works again.
		imageLoading = false;
	}

	/**
	 * Lets code outside this class check whether the bitmaps exist before rendering.
	 */
	public boolean isReady() {
		return ready;
	}

	public void refreshPreview() {
		// The null check skips calls made before the image loads.
		if (editableBitmap != null) memeView.setImageBitmap(renderMeme());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A denied request 50 falls through to cases 51 and 52. There the same denied result
			// fails again, and the default toast is shown.
			case 50:
				// grantResults can be empty when the request was interrupted, which counts as a
				// refusal. Each granted branch reruns the original action, whose permission check
				// now passes.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					shareMeme();
					return;
				}
			case 51:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					generateButton(null);
					return;
				}
			case 52:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showSaveAsDialog();
					return;
				}
			default:
				Toast.makeText(this, "Need access to external storage to save or share images.", Toast.LENGTH_LONG).show();
		}
	}

}
