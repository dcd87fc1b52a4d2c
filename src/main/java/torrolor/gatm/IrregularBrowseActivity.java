/*
 * Lets the user page through captions for one meme template, renders the current caption onto the
 * template image, and saves, shares or returns the result as a JPEG. onCreate restores or reads
 * the template, starts MemeListTask when captions are not loaded yet, and loads the image from a
 * bundled resource or app files, starting MemeDownloadTask when neither gives a bitmap.
 * onCaptionsLoaded and loadImage then set hasCaptions and imageLoaded, and most actions do nothing
 * until both are true. Every caption change copies its lines into the template's texts and redraws
 * through renderMeme onto the one shared canvasBitmap. Storage actions first ask for write
 * permission and resume through onRequestPermissionsResult.
 */
package torrolor.gatm;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class IrregularBrowseActivity extends Activity
{
	private Meme						meme;
	private int									resourceId;
	private Bitmap								memeBitmap;
	/**
	 * Mutable ARGB_8888 copy of memeBitmap that renderMeme draws into on every call; the view,
	 * saved files and shared files all come from this one bitmap.
	 */
	private Bitmap								canvasBitmap;
	private ImageView							memeView;
	private boolean								hasCaptions;
	private ArrayList<Caption>					captions;
	private MemeListTask						captionsTask;
	/**
	 * Position in captions of the caption on screen, not its displayed number; the two differ once
	 * the list is sorted for shuffle.
	 */
	private int									textsIndex;
	private TextView							countText;
	private MemeDownloadTask					imageTask;
	/**
	 * String resource for the single menu item; it tracks shuffled so the item offers the opposite
	 * of the current state.
	 */
	private int									shuffleLabel;
	private CaptionComparator					shuffleComparator;
	private boolean								hasThumbResource;
	/**
	 * True while MemeDownloadTask runs; together with creating it makes onBackPressed ignore the
	 * back key.
	 */
	private boolean								loadingImage;
	private boolean								imageLoaded;
	/**
	 * Passed to every region's scaled getters; each load path sets it to 1.0 because decoding uses
	 * inScaled = false.
	 */
	private double								scale;
	private boolean								creating;
	private boolean								shuffled;

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * removing the children of each group, so the detached views are no longer held by their
	 * drawables.
	 */
	private void recycleViews(View v)
	{
		if(v.getBackground() != null)
			v.getBackground().setCallback(null);
		if(v instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				this.recycleViews(((ViewGroup)v).getChildAt(i));
			((ViewGroup)v).removeAllViews();
		}
	}

	/**
	 * Steps one caption either way; showCaption wraps the result, so stepping back from 0 goes to
	 * the last caption and forward from the last goes to 0.
	 */
	private void shiftPage(boolean forward)
	{
		int target = this.textsIndex;
		if(forward)
			target++;
		else
			target--;
		this.showCaption(target);
	}

	/**
	 * Returns true only if the permission is already held. Otherwise the request runs
	 * asynchronously and the result returns to onRequestPermissionsResult under the same code (50
	 * share, 51 save, 52 save as).
	 */
	private boolean requestStoragePermission(int requestCode)
	{
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return false;
		}
		return true;
	}

	/**
	 * Finds a caption by its displayed number rather than its position, because sorting reorders
	 * the list. If no caption carries the number, nothing changes.
	 */
	private void showCaptionNumber(int number)
	{
		for(int i = 0; i < captions.size(); i++)
		{
			if(captions.get(i).number == number)
			{
				showCaption(i);
				break;
			}
		}
	}

	/**
	 * Writes the rendered meme as a JPEG at quality 90 into the "GATM Meme Generator" folder of
	 * external storage, creating the folder first. Returns true only when the write completes;
	 * every other path shows a toast and returns false. generateButton rebuilds this same path for
	 * pick mode, so the two must stay in step.
	 */
	private boolean saveMeme(String fileName)
	{
		if(!hasCaptions || !imageLoaded)
			return false;
		String state = Environment.getExternalStorageState();
		int errStringID = R.string.msgStorageNotWritable;
		// Only a MEDIA_MOUNTED state reaches the write. MEDIA_MOUNTED_READ_ONLY shows
		// msgStorageNotWritable, any other state msgStorageUnavailable.
		if(!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			errStringID = R.string.msgStorageUnavailable;
		else if(!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			Bitmap saveMe = renderMeme();
			try
			{
				if(MainActivity.pickMode == 2)
				{}
				File outputDir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
				outputDir.mkdirs();
				File outputFile = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", fileName);
				FileOutputStream saveout = new FileOutputStream(outputFile);
				// Write or compress errors are reported below, and nothing is attached.
				saveMe.compress(Bitmap.CompressFormat.JPEG, 90, saveout);
				// No toast in pick mode
				if(MainActivity.pickMode != 2)
					Toast.makeText(this, this.getString(R.string.msgMemeSavedTo) + " " + outputFile.toString() + " \n(" + this.getString(R.string.msgMemeSaveAsHint) + ")", Toast.LENGTH_LONG).show();
				saveout.close();

				// Let the media scanner index the new file
				MediaScannerConnection.scanFile(this, new String[] { outputFile.toString() }, null, null);
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				errStringID = R.string.msgUnableToWrite;
			}
		}

		Toast.makeText(this, this.getString(errStringID), Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Callers must hold write permission; without it this returns at once and
	 * onRequestPermissionsResult calls it again under code 50 once granted. The image goes to a
	 * random "sharememe" file, and the chooser receives a content URI from GenericFileProvider
	 * under the "torrolor.gatm.provider" authority, with the template's name as subject.
	 */
	private void shareMeme()
	{
		if(!this.requestStoragePermission(50))
			return;
		if(!hasCaptions || !imageLoaded)
			return;

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		Bitmap saveMe = renderMeme();

		String file = "sharememe" + this.randomDigits() + ".jpg";
		try
		{
			File outputDir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
			outputDir.mkdirs();
			File outputFile = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", file);
			FileOutputStream saveout = new FileOutputStream(outputFile);
			saveMe.compress(Bitmap.CompressFormat.JPEG, 90, saveout);
			saveout.close();

			// Let the media scanner index the new file
			MediaScannerConnection.scanFile(this, new String[] { outputFile.toString() }, null, null);

			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "GATM Meme Generator: " + this.meme.getName());
			sharingIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(this.getApplicationContext(), "torrolor.gatm.provider", outputFile));
			startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.shareVia)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, this.getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Wraps out-of-range indexes, so -1 becomes the last caption and captions.size() becomes 0,
	 * then copies the caption's lines into the template's text slots and redraws. Each caption
	 * needs at least meme.getTextCount() lines, or get(x) throws.
	 */
	private void showCaption(int index)
	{
		if(index < 0)
			index = captions.size() - 1;
		else if(index > captions.size() - 1)
			index = 0;

		this.textsIndex = index;
		this.updateArrowButtons();

		for(int x = 0; x < meme.getTextCount(); x++)
			meme.setText(x, this.captions.get(this.textsIndex).lines.get(x));
		this.updateImageView();

		this.countText.setText(countMessage(this, this.captions.get(this.textsIndex), this.captions.size()));
	}

	/**
	 * "(n of N)", with "added today / yesterday / ..." from the caption's time where it has one.
	 */
	static String countMessage(android.content.Context context, Caption caption, int count)
	{
		String countMsg;
		// A time of zero or less means the caption carries no date, so only the count is shown.
		if(caption.time > 0)
		{
			// Calculate relative timestamp
			Calendar today = Calendar.getInstance();
			long todayTime = today.getTimeInMillis();
			// caption.time is in seconds and is converted to milliseconds here; todayTimeL is the
			// age of the caption. For example, a caption added 30 hours ago is 108,000,000 ms old,
			// which is past one day (86,400,000) but under two days (172,800,000), so
			// dateYesterday is chosen. Ages of a year or more keep dateLongTime.
			today.setTimeInMillis(caption.time * 1000L);
			long todayTimeL = todayTime - today.getTimeInMillis();
			int longID = R.string.dateLongTime;
			if(todayTimeL < 24 * 3600 * 1000L)
				longID = R.string.dateToday;
			else if(todayTimeL < 48 * 3600 * 1000L)
				longID = R.string.dateYesterday;
			else if(todayTimeL < 7 * 24 * 3600 * 1000L)
				longID = R.string.dateWeek;
			else if(todayTimeL < 30 * 24 * 3600 * 1000L)
				longID = R.string.dateMonth;
			else if(todayTimeL < (365 * 24 * 3600 * 1000L))
				longID = R.string.dateYear;
			// number is the one displayed and can differ from the list index once the list is
			// shuffled.
			countMsg = "(" + caption.number + " " + context.getString(R.string.of) + " " + count + ") " + context.getString(R.string.added) + " " + context.getString(longID);
		}
		else
			countMsg = "(" + caption.number + " " + context.getString(R.string.of) + " " + count + ")";
		return countMsg;
	}

	/**
	 * Requests permission under code 52 and returns if it is not held yet. The dialog is prefilled
	 * with the template name and appends ".jpg" when missing, so "cat" is saved as "cat.jpg"; the
	 * check is case-sensitive, so "cat.JPG" becomes "cat.JPG.jpg". An empty name only shows an
	 * error.
	 */
	private void showSaveDialog()
	{
		if(!this.requestStoragePermission(52))
			return;
		final EditText input = new EditText(this);
		input.setText(meme.getName());
		new AlertDialog.Builder(IrregularBrowseActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.saveAs).setMessage(this.getString(R.string.saveAsDescription) + ":").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String name = input.getText().toString();
				if(name.length() == 0)
					Toast.makeText(IrregularBrowseActivity.this, getString(R.string.saveAsFilenameError), Toast.LENGTH_SHORT).show();
				else
				{
					if(!name.endsWith(".jpg"))
						name += ".jpg";
					IrregularBrowseActivity.this.saveMeme(name);
				}
			}
		}).setNegativeButton(R.string.cancel, null).setView(input).show();
	}

	/**
	 * Builds ten random decimal digits, each 0 to 9, as a file-name suffix, giving names such as
	 * "meme0482915736.jpg".
	 */
	private String randomDigits()
	{
		String s = "";
		for(int i = 0; i < 10; i++)
			s += (int)(Math.random() * 10);
		return s;
	}

	/**
	 * Does nothing until both captions and image are ready, so the arrows stay hidden as onCreate
	 * left them. After that they show only when there is more than one caption to step through.
	 */
	private void updateArrowButtons()
	{
		if(hasCaptions && imageLoaded)
		{
			((ImageView)this.findViewById(R.id.browseAltRight)).setVisibility(this.captions.size() <= 1 ? ImageView.GONE : ImageView.VISIBLE);
			((ImageView)this.findViewById(R.id.browseAltLeft)).setVisibility(this.captions.size() <= 1 ? ImageView.GONE : ImageView.VISIBLE);
		}
	}

	/**
	 * Always starts from a fresh copy of memeBitmap, so text from the previous caption does not
	 * remain. With hasCaptions false it returns the bare image.
	 */
	private Bitmap renderMeme()
	{
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawBitmap(memeBitmap, 0, 0, null);

		if(this.hasCaptions)
		{
			// Set up text align
			Paint.Align align = Paint.Align.CENTER;
			// getAlignment picks the alignment: 1 is left, 3 is right, anything else centred. The
			// offset below must follow the same mapping, because text is drawn at the region's
			// left edge, right edge or middle.
			if(meme.getAlignment() == 1)
				align = Paint.Align.LEFT;
			else if(meme.getAlignment() == 3)
				align = Paint.Align.RIGHT;

			TextPaint paint = new TextPaint();
			paint.setAntiAlias(true);
			paint.setTextAlign(align);

			TextPaint shadow = null;
			// With outlining on, a 5-pixel stroke in the opposite colour is drawn under each fill,
			// giving white text a black edge and black text a white edge.
			if(meme.isOutlined())
			{
				shadow = new TextPaint();
				shadow.setAntiAlias(true);
				shadow.setTextAlign(align);
				shadow.setStyle(Paint.Style.STROKE);
				shadow.setStrokeWidth(5.0f);
			}

			Typeface tf;
			if(meme.isBlackText())
			{
				paint.setARGB(255, 0, 0, 0);
				if(meme.isOutlined())
					shadow.setARGB(255, 255, 255, 255);
			}
			else
			{
				paint.setARGB(255, 255, 255, 255);
				if(meme.isOutlined())
					shadow.setARGB(255, 0, 0, 0);
			}

			// The font is read from assets as the template's font name plus ".ttf", and impact.ttf
			// is used when the template names none.
			if(meme.getFont() != null)
			{
				tf = Typeface.createFromAsset(getAssets(), meme.getFont() + ".ttf");
				paint.setTypeface(tf);
				if(meme.isOutlined())
					shadow.setTypeface(tf);
			}
			else
			{
				tf = Typeface.createFromAsset(getAssets(), "impact.ttf");
				paint.setTypeface(tf);
				if(meme.isOutlined())
					shadow.setTypeface(tf);
			}

			for(int i = 0; i < meme.getTextCount(); i++)
			{
				paint.setTextSize(meme.getRegion(i).scaledHeight(scale));
				if(meme.isOutlined())
					shadow.setTextSize(meme.getRegion(i).scaledHeight(scale));

				String text;
				if(meme.isUpperCase())
					text = meme.getText(i).toUpperCase(Locale.getDefault());
				else
					text = meme.getText(i);
				text = text.trim();

				// Shrinks the text one unit at a time, starting one below the region's scaled
				// height, until the wrapped layout is no taller than the region. For a region 40
				// pixels high the first layout uses size 39; if that wraps to three lines taller
				// than 40 it tries 38, and so on. Both paints shrink together so the outline keeps
				// matching the fill.
				StaticLayout sl;
				do
				{
					paint.setTextSize(paint.getTextSize() - 1);
					if(meme.isOutlined())
						shadow.setTextSize(shadow.getTextSize() - 1);
					sl = new StaticLayout(text, paint, meme.getRegion(i).scaledWidth(scale), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				} while(sl.getHeight() > meme.getRegion(i).scaledHeight(scale));

				int offset;
				if(meme.getAlignment() == 1)
					offset = 0;
				else if(meme.getAlignment() == 3)
					offset = meme.getRegion(i).scaledWidth(scale);
				else
					offset = meme.getRegion(i).scaledWidth(scale) / 2;
				// y is where the current line starts in text; each line runs from the end of the
				// previous line to getLineEnd(l). The baseline sits one text size below the region
				// top plus the line's top within the layout.
				int y = 0;
				for(int l = 0; l < sl.getLineCount(); l++)
				{
					// Draw one line at a time so the alignment offset applies to each line
					if(this.meme.isOutlined())
						canvas.drawText(text.substring(y, sl.getLineEnd(l)), meme.getRegion(i).scaledLeft(scale) + offset, meme.getRegion(i).scaledTop(scale) + paint.getTextSize() + sl.getLineTop(l), shadow);
					canvas.drawText(text.substring(y, sl.getLineEnd(l)), meme.getRegion(i).scaledLeft(scale) + offset, meme.getRegion(i).scaledTop(scale) + paint.getTextSize() + sl.getLineTop(l), paint);
					y = sl.getLineEnd(l);
				}
			}
		}
		return canvasBitmap;
	}

	/**
	 * Flips shuffled, sets the comparator's sortMode to 2 when turning shuffle on and 1 when
	 * turning it off, and re-sorts in place. The caption on screen is looked up again afterwards
	 * so textsIndex follows it to its new position; the view itself is not redrawn here.
	 */
	public void toggleShuffle()
	{
		Caption s = captions.get(textsIndex);
		if(shuffled)
		{
			shuffled = false;
			shuffleLabel = R.string.shuffleEnable;
			shuffleComparator.sortMode = 1;
		}
		else
		{
			shuffled = true;
			shuffleLabel = R.string.shuffleDisable;
			shuffleComparator.sortMode = 2;
		}
		Collections.sort(captions, shuffleComparator);

		textsIndex = captions.indexOf(s);
	}

	/**
	 * A null errorMessage means the fetch succeeded, and the image is then decoded from sourceName
	 * in the app's external files directory, the same place onCreate looks. A successful decode
	 * creates the mutable canvas copy and shows the first caption. loadingImage is cleared on
	 * every path so the back key works again.
	 */
	public void loadImage(String errorMessage)
	{
		// successful fetch
		if(!this.isFinishing() && errorMessage == null)
		{
			try
			{
				File dir = this.getExternalFilesDir(null);
				File inputFile = new File(dir, meme.sourceName);
				if(!inputFile.exists())
				{
					Toast.makeText(this, this.getString(R.string.errReading), Toast.LENGTH_SHORT).show();
				}
				else
				{
					FileInputStream in = new FileInputStream(inputFile);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					options.inPurgeable = true;
					options.inInputShareable = true;
					memeBitmap = BitmapFactory.decodeStream(in, null, options);
					this.scale = 1.0;
					in.close();

					if(memeBitmap != null)
					{
						Toast.makeText(this, this.getString(R.string.msgImagesFetched), Toast.LENGTH_SHORT).show();
						canvasBitmap = memeBitmap.copy(Bitmap.Config.ARGB_8888, true);
						this.imageLoaded = true;
						this.showCaption(0);
						this.updateArrowButtons();
					}
					else
					{
						Toast.makeText(this, this.getString(R.string.downloadFailed), Toast.LENGTH_SHORT).show();
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				fnfe.printStackTrace();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		else
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		this.loadingImage = false;
	}

	/**
	 * The list passed in replaces the one built in onCreate, and a caption made from the
	 * template's current texts is appended with the next number. For example, 12 fetched captions
	 * gain a 13th slot numbered 13, and the label reads "(1 of 13)". The slot is appended even
	 * when errorMessage reports a failure, but hasCaptions stays false then.
	 */
	public void onCaptionsLoaded(ArrayList<Caption> captions, String errorMessage)
	{
		this.captions = captions;
		Caption defaultSlot = new Caption();
		for(int i = 0; i < meme.getTextCount(); i++)
			defaultSlot.lines.add(meme.getText(i));
		defaultSlot.number = this.captions.size() + 1;
		this.captions.add(this.captions.size(), defaultSlot);
		countText.setText("(1 of " + this.captions.size() + ")");
		if(errorMessage == null)
		{
			MainActivity.captionsViewed = true;
			MainActivity.lastMemeId = meme.getId();
			hasCaptions = true;
			Toast.makeText(this, this.getString(R.string.msgMemesFetched), Toast.LENGTH_SHORT).show();
			this.updateArrowButtons();
			// Storing the captions in the template lets onSaveInstanceState carry them in "meme",
			// and onCreate restores captions from it.
			meme.setCaptions(this.captions);
			if(this.shuffled)
				Collections.sort(this.captions, shuffleComparator);

			// Without the image the caption is shown later by loadImage, which calls
			// showCaption(0) itself.
			if(this.imageLoaded)
				this.showCaption(0);
		}
		else
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Redraws the current texts; the view gets canvasBitmap itself, so later renders change what
	 * it shows.
	 */
	public void updateImageView()
	{
		memeView.setImageBitmap(renderMeme());
	}

	/**
	 * Requests permission under code 51 and returns if it is not held yet. When
	 * MainActivity.pickMode is 2 the saved file is returned to the caller as a readable content
	 * URI with result code 100 and this activity closes; otherwise saving, with its toast, is the
	 * whole action.
	 */
	public void generateButton(View view)
	{
		if(!this.requestStoragePermission(51))
			return;
		String file = "meme" + this.randomDigits() + ".jpg";
		boolean saved = this.saveMeme(file);

		if(saved && MainActivity.pickMode == 2)
		{
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", file);
			Uri uri = GenericFileProvider.getUriForFile(this.getApplicationContext(), "torrolor.gatm.provider", f);
			Intent data = new Intent();
			data.setData(uri);
			data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			this.setResult(100, data);
			this.finish();
		}
	}

	/**
	 * The numeric keyboard limits entry to digits, but an empty or too-long entry still fails
	 * parseInt and shows msgNotValidNumber. The accepted range is 1 to the caption count, which
	 * matches the displayed numbers when they run 1 to N.
	 */
	public void jumpToButton(View view)
	{
		if(!hasCaptions || !imageLoaded)
			return;
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(IrregularBrowseActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.jumpToTitle).setMessage(this.getString(R.string.jumpToNumber) + " (1 " + this.getString(R.string.to) + " " + this.captions.size() + "):").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String sn = input.getText().toString();
				try
				{
					int n = Integer.parseInt(sn);
					if(n < 1 || n > captions.size())
						Toast.makeText(IrregularBrowseActivity.this, IrregularBrowseActivity.this.getString(R.string.msgNumberOutOfRange), Toast.LENGTH_SHORT).show();
					else
						IrregularBrowseActivity.this.showCaptionNumber(n);
				}
				catch(NumberFormatException e)
				{
					Toast.makeText(IrregularBrowseActivity.this, IrregularBrowseActivity.this.getString(R.string.msgNotValidNumber), Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(R.string.cancel, null).setView(input).show();
	}

	/**
	 * Back is ignored while onCreate runs or while the image download is pending; otherwise the
	 * activity finishes and any download task is cancelled.
	 */
	@Override
	public void onBackPressed()
	{
		if(this.creating || this.loadingImage)
			return;
		super.onBackPressed();
		if(imageTask != null)
			imageTask.cancel(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// creating is set before anything else so onBackPressed ignores the key until the end of
		// this method clears it.
		creating = true;
		hasCaptions = false;
		captions = new ArrayList<Caption>();
		textsIndex = 0;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.altbrowse);

		shuffled = false;
		shuffleLabel = R.string.shuffleEnable;
		shuffleComparator = new CaptionComparator(1);
		// Shuffle state is restored before the template, so the comparator already has the right
		// mode when captions arrive.
		if(savedInstanceState != null && savedInstanceState.containsKey("shuffle"))
		{
			shuffled = savedInstanceState.getBoolean("shuffle");
			shuffleLabel = shuffled ? R.string.shuffleDisable : R.string.shuffleEnable;
			if(shuffled)
				shuffleComparator.sortMode = 2;
		}

		memeView = (ImageView)this.findViewById(R.id.browseAltMeme);

		ImageButtonTouchListener touchListener = new ImageButtonTouchListener();

		ImageView jumpToButton = ((ImageView)this.findViewById(R.id.jumpToAlt));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			jumpToButton.setImageResource(R.drawable.jumptoholo);
		jumpToButton.setOnTouchListener(touchListener);
		ImageView shareButton = (ImageView)this.findViewById(R.id.shareAltBrowseImage);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			shareButton.setImageResource(R.drawable.shareholo);
		shareButton.setOnTouchListener(touchListener);

		Button genButton = (Button)this.findViewById(R.id.generateAltBrowseButton);
		// In pick mode the main button reads "attach" and has no long-press; otherwise a long
		// press opens the save-as dialog.
		if(MainActivity.pickMode == 2)
			genButton.setText(this.getString(R.string.attach));
		else
		{
			genButton.setOnLongClickListener(new Button.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					IrregularBrowseActivity.this.showSaveDialog();
					return true;
				}
			});
		}

		// A saved state carries the whole template with its captions, written by
		// onSaveInstanceState. A first start reads the template from the intent and shows a single
		// caption made from its own texts until the fetched list arrives.
		if(savedInstanceState != null && savedInstanceState.containsKey("meme"))
		{
			meme = (Meme)savedInstanceState.getSerializable("meme");
			hasCaptions = savedInstanceState.getBoolean("hasGottenMemes");
			textsIndex = savedInstanceState.getInt("textsIndex");
			captions = meme.getCaptions();
		}
		else
		{
			meme = (Meme)this.getIntent().getExtras().getSerializable("meme");
			captions = new ArrayList<Caption>();
			Caption defaultSlot = new Caption();
			for(int i = 0; i < meme.getTextCount(); i++)
				defaultSlot.lines.add(meme.getText(i));
			captions.add(defaultSlot);
		}

		this.setTitle(meme.getName());
		resourceId = this.meme.getImageResource();
		hasThumbResource = this.getIntent().getExtras().getBoolean("hasThumbResource", false);

		// Captions are fetched only when the template does not already hold them; otherwise
		// browsing can start at once.
		if(!meme.isCaptionsLoaded())
		{
			captionsTask = new MemeListTask(this, meme.getId());
			captionsTask.execute();
		}
		else
			hasCaptions = true;

		countText = ((TextView)this.findViewById(R.id.browseAltTextView));

		ImageView rightButton = ((ImageView)this.findViewById(R.id.browseAltRight));
		rightButton.setOnTouchListener(touchListener);
		rightButton.setVisibility(ImageView.GONE);
		ImageView leftButton = ((ImageView)this.findViewById(R.id.browseAltLeft));
		leftButton.setOnTouchListener(touchListener);
		leftButton.setVisibility(ImageView.GONE);

		// A non-negative resourceId means the image ships with the app. Otherwise a file named
		// after sourceUrl is tried first, and when that exists, or the intent flags a thumbnail
		// resource, any decoded bitmap is recycled and the sourceName file is tried instead.
		if(resourceId >= 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			this.memeBitmap = BitmapFactory.decodeResource(this.getResources(), resourceId, options);
			this.scale = 1.0;
		}
		else
		{
			try
			{
				if(!this.hasThumbResource)
				{
					File inputFile = new File(this.getExternalFilesDir(null), meme.sourceUrl);
					if(inputFile.exists())
					{
						InputStream in = this.getContentResolver().openInputStream(android.net.Uri.fromFile(inputFile));
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						options.inPurgeable = true;
						options.inInputShareable = true;
						this.memeBitmap = BitmapFactory.decodeStream(in, null, options);
						this.scale = 1.0;
						in.close();
					}
				}

				if(this.hasThumbResource || this.memeBitmap != null)
				{
					if(this.memeBitmap != null)
						this.memeBitmap.recycle();
					this.memeBitmap = null;
					File inputFile = new File(this.getExternalFilesDir(null), meme.sourceName);
					if(inputFile.exists())
					{
						InputStream in = this.getContentResolver().openInputStream(android.net.Uri.fromFile(inputFile));
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						options.inPurgeable = true;
						options.inInputShareable = true;
						this.memeBitmap = BitmapFactory.decodeStream(in, null, options);
						this.scale = 1.0;
						in.close();
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				fnfe.printStackTrace();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}

			// When no file gave a bitmap, the download task is started and loadImage finishes the
			// setup later.
			if(this.memeBitmap == null)
			{
				this.loadingImage = true;
				imageTask = new MemeDownloadTask(this, this.meme.getId(), this.meme.sourceName, this.meme.sourceUrl, this.hasThumbResource);
				imageTask.execute();
			}
			else
				this.imageLoaded = true;
		}

		if(memeBitmap != null)
		{
			// Canvas needs a mutable bitmap and a decoded one may be immutable, so renderMeme
			// draws into this ARGB_8888 copy.
			canvasBitmap = memeBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.imageLoaded = true;
			if(hasCaptions)
				showCaption(textsIndex);
			else
				updateImageView();
		}

		creating = false;
	}

	@Override
	protected void onDestroy()
	{
		// Both bitmaps are recycled and both tasks cancelled before the views are torn down, so no
		// task keeps working for this activity after it is destroyed.
		if(memeBitmap != null)
			memeBitmap.recycle();
		memeBitmap = null;
		if(canvasBitmap != null)
			canvasBitmap.recycle();
		canvasBitmap = null;
		if(captionsTask != null)
			captionsTask.cancel(true);
		if(imageTask != null)
			imageTask.cancel(true);
		super.onDestroy();
		this.recycleViews(this.findViewById(R.id.browseAltLayout));
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case 10:
			this.toggleShuffle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt each time it opens so its single item, id 10, shows the current
		// shuffleLabel; onOptionsItemSelected handles the same id.
		menu.clear();
		menu.add(Menu.NONE, 10, Menu.NONE, this.shuffleLabel);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Falls through to the warning when the permission was not granted
		switch(requestCode)
		{
		case 50:
			// Each granted case retries the action that asked, under the codes from
			// requestStoragePermission: 50 share, 51 save, 52 save as. A denial in any case drops
			// through to default, since only a grant reaches a break.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.shareMeme();
				break;
			}
		case 51:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.generateButton(null);
				break;
			}
		case 52:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.showSaveDialog();
				break;
			}
		default:
			Toast.makeText(this, "Need access to external storage to save or share images.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The keys must match the ones onCreate reads; captions travel inside "meme" because
		// onCaptionsLoaded stored them there.
		super.onSaveInstanceState(outState);
		outState.putSerializable("meme", meme);
		outState.putBoolean("hasGottenMemes", hasCaptions);
		outState.putInt("textsIndex", textsIndex);
		outState.putBoolean("shuffle", shuffled);
	}

	/**
	 * Lets a layout button open the same options menu as the menu key.
	 */
	public void openMenu(View view)
	{
		this.openOptionsMenu();
	}

	public void shareImageButton(View view)
	{
		this.shareMeme();
	}

	/**
	 * The left arrow steps back and wraps from the first caption to the last.
	 */
	public void switchBrowseLButton(View view)
	{
		this.shiftPage(false);
	}

	public void switchBrowseRButton(View view)
	{
		this.shiftPage(true);
	}
}
