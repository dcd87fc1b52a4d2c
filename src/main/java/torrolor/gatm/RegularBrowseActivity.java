/*
 * Pages through fetched captions drawn onto one template picture. onCreate gets the picture from a
 * bundled resource, from the app's files folder, or through MemeDownloadTask. It also starts
 * MemeListTask unless the meme already holds captions. The two tasks report back through
 * onImageLoaded and onCaptionsLoaded in whichever order they finish, and most actions wait until
 * both hasCaptions and imageLoaded are true. Each shown caption is written into the meme's top and
 * bottom text and rendered by RegularDisplayActivity.drawCaption onto canvasBitmap. Save, generate
 * and share first ask for write permission and resume from onRequestPermissionsResult with request
 * codes 50, 51 and 52.
 */
package torrolor.gatm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses the captions of a top/bottom template (CustomMeme): the twin of IrregularBrowseActivity.
 */
public class RegularBrowseActivity extends Activity
{
	/**
	 * Its top and bottom texts are overwritten with every caption shown. It is stored whole,
	 * captions included, in onSaveInstanceState.
	 */
	private CustomMeme							meme;
	/**
	 * Negative means there is no bundled image, so the picture must come from the files folder or
	 * a download.
	 */
	private int									resourceId;
	/**
	 * The decoded template, left unchanged. canvasBitmap is its mutable ARGB_8888 copy, and every
	 * render paints onto that copy.
	 */
	private Bitmap								memeBitmap;
	private Bitmap								canvasBitmap;
	private ImageView							memeView;
	private boolean								hasCaptions;
	private ArrayList<Caption>					captions;
	private MemeListTask						captionsTask;
	/**
	 * A position in captions, not a caption's number. toggleShuffle keeps it pointing at the same
	 * caption after a re-sort.
	 */
	private int									textsIndex;
	private TextView							countText;
	private MemeDownloadTask					imageTask;
	/**
	 * The string shown on the menu item, which names the opposite of the current shuffle state.
	 */
	private int									shuffleLabel;
	/**
	 * Its sortMode is set to 2 while shuffled and to 1 otherwise, and the list is re-sorted with
	 * it.
	 */
	private CaptionComparator					shuffleComparator;
	private boolean								hasThumbResource;
	/**
	 * True while a picture download runs. Back presses are ignored until onImageLoaded clears it.
	 */
	private boolean								loadingImage;
	private boolean								imageLoaded;
	private double								scale;
	/**
	 * True only while onCreate runs, so a back press during setup is ignored.
	 */
	private boolean								creating;
	private boolean								shuffled;

	/**
	 * Walks the tree depth first, detaching each background drawable's callback and emptying every
	 * ViewGroup, so the destroyed tree is not held through those references.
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
	 * Returns true when the permission is already held. Otherwise it requests the permission and
	 * returns false, and the caller's action is retried from onRequestPermissionsResult under the
	 * same request code.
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

	/** Looks up by displayed number, not list index, so jumps work in shuffled order too. */
	private void showCaptionNumber(int number)
	{
		// When no caption carries the number, nothing changes.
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
	 * Returns true only after the JPEG has been written and queued for media scanning. It returns
	 * false when not ready, when storage is not mounted writable, or on an I/O error;
	 * generateButton relies on that result.
	 */
	private boolean saveMeme(String fileName)
	{
		if(!hasCaptions || !imageLoaded)
			return false;
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, this.getString(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
					? R.string.msgStorageNotWritable : R.string.msgStorageUnavailable), Toast.LENGTH_SHORT).show();
			return false;
		}
		Bitmap saveMe = renderMeme();
		try
		{
			File outputFile = RegularDisplayActivity.memeFile(fileName);
			FileOutputStream saveout = new FileOutputStream(outputFile);
			saveMe.compress(Bitmap.CompressFormat.JPEG, 90, saveout);
			if(MainActivity.pickMode != 2)
				Toast.makeText(this, this.getString(R.string.msgMemeSavedTo) + " " + outputFile + " \n(" + this.getString(R.string.msgMemeSaveAsHint) + ")", Toast.LENGTH_LONG).show();
			saveout.close();
			// Scanning makes the new file visible to gallery apps without waiting for a rescan.
			MediaScannerConnection.scanFile(this, new String[] { outputFile.toString() }, null, null);
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, this.getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void shareMeme()
	{
		// The permission is checked first so a grant can re-run the share even before the picture
		// or captions have loaded.
		if(!this.requestStoragePermission(50))
			return;
		if(!hasCaptions || !imageLoaded)
			return;
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		Bitmap saveMe = renderMeme();
		try
		{
			// Every share writes a fresh file with a random ten-digit name, so earlier shared
			// files stay as they are.
			File outputFile = RegularDisplayActivity.memeFile("sharememe" + RegularDisplayActivity.randomDigits() + ".jpg");
			FileOutputStream saveout = new FileOutputStream(outputFile);
			saveMe.compress(Bitmap.CompressFormat.JPEG, 90, saveout);
			saveout.close();
			MediaScannerConnection.scanFile(this, new String[] { outputFile.toString() }, null, null);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "GATM Meme Generator: " + this.meme.getName());
			// A content URI is passed rather than a file path so the receiving app can open the
			// file.
			sharingIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(this.getApplicationContext(), "torrolor.gatm.provider", outputFile));
			startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.shareVia)));
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, this.getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Example with 5 captions: showCaption(-1) shows index 4 and showCaption(5) shows index 0. It
	 * needs a non-empty list whose captions have at least two lines each.
	 */
	private void showCaption(int index)
	{
		// Out-of-range indexes wrap, so paging is endless
		if(index < 0)
			index = captions.size() - 1;
		else if(index > captions.size() - 1)
			index = 0;

		this.textsIndex = index;
		this.updateArrowButtons();

		Caption caption = this.captions.get(this.textsIndex);
		// Written into the meme itself so that renderMeme and a saved instance state both see the
		// caption on screen.
		meme.setTopText(caption.lines.get(0));
		meme.setBottomText(caption.lines.get(1));
		this.refreshImage();
		this.countText.setText(IrregularBrowseActivity.countMessage(this, caption, this.captions.size()));
	}

	private void showSaveDialog()
	{
		if(!this.requestStoragePermission(52))
			return;
		// Prefilled with the template's name. ".jpg" is appended unless it is already present, so
		// "cat" saves as "cat.jpg".
		final EditText input = new EditText(this);
		input.setText(meme.getName());
		new AlertDialog.Builder(RegularBrowseActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.saveAs).setMessage(this.getString(R.string.saveAsDescription) + ":").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String name = input.getText().toString();
				if(name.length() == 0)
					Toast.makeText(RegularBrowseActivity.this, getString(R.string.saveAsFilenameError), Toast.LENGTH_SHORT).show();
				else
					RegularBrowseActivity.this.saveMeme(name.endsWith(".jpg") ? name : name + ".jpg");
			}
		}).setNegativeButton(R.string.cancel, null).setView(input).show();
	}

	private void updateArrowButtons()
	{
		// Until both loads finish, the arrows keep the GONE state set in onCreate. After that they
		// show only when there is more than one caption.
		if(hasCaptions && imageLoaded)
		{
			int visibility = this.captions.size() <= 1 ? ImageView.GONE : ImageView.VISIBLE;
			this.findViewById(R.id.browseRight).setVisibility(visibility);
			this.findViewById(R.id.browseLeft).setVisibility(visibility);
		}
	}

	/**
	 * Unlike the editor, this passes the caption text unchanged in case and never forces equal
	 * font sizes.
	 */
	private Bitmap renderMeme()
	{
		return RegularDisplayActivity.drawCaption(this, canvasBitmap, memeBitmap, meme, scale, meme.getTopText(), meme.getBottomText(), false);
	}

	/**
	 * Example: the caption at index 6 is shown, and after the sort it sits at index 2. textsIndex
	 * becomes 2, so the picture needs no redraw.
	 */
	public void toggleShuffle()
	{
		// The shown caption is kept so that textsIndex still points to it after the re-sort.
		Caption s = captions.get(textsIndex);
		shuffled = !shuffled;
		shuffleLabel = shuffled ? R.string.shuffleDisable : R.string.shuffleEnable;
		shuffleComparator.sortMode = shuffled ? 2 : 1;
		Collections.sort(captions, shuffleComparator);
		textsIndex = captions.indexOf(s);
	}

	/**
	 * Called when MemeDownloadTask finishes. On success it decodes the downloaded file named by
	 * sourceName and then shows the first caption.
	 */
	public void onImageLoaded(String errorMessage)
	{
		if(!this.isFinishing() && errorMessage == null)
		{
			File inputFile = new File(this.getExternalFilesDir(null), meme.sourceName);
			memeBitmap = BitmapFactory.decodeFile(inputFile.getPath(), RegularDisplayActivity.decodeOptions());
			this.scale = 1.0;
			if(memeBitmap != null)
			{
				Toast.makeText(this, this.getString(R.string.msgImagesFetched), Toast.LENGTH_SHORT).show();
				// Canvas drawing needs a mutable bitmap, so the captions are painted on a copy.
				canvasBitmap = memeBitmap.copy(Bitmap.Config.ARGB_8888, true);
				this.imageLoaded = true;
				// If captions have not arrived yet, the list holds only the template's own
				// caption, so that caption is what appears.
				this.showCaption(0);
			}
			else
				Toast.makeText(this, this.getString(inputFile.exists() ? R.string.downloadFailed : R.string.errReading), Toast.LENGTH_SHORT).show();
		}
		else
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		// Cleared on every path so the back button works again.
		this.loadingImage = false;
	}

	/**
	 * Replaces the placeholder list. Example: with 20 fetched captions, the template's caption is
	 * numbered 21 and the count reads "(1 of 21)".
	 */
	public void onCaptionsLoaded(ArrayList<Caption> captions, String errorMessage)
	{
		this.captions = captions;
		// The template's own caption comes last, numbered after the fetched ones.
		this.captions.add(ownCaption(this.captions.size() + 1));
		countText.setText("(1 " + this.getString(R.string.of) + " " + this.captions.size() + ")");
		if(errorMessage == null)
		{
			// Static flags in MainActivity record which template was last viewed.
			MainActivity.captionsViewed = true;
			MainActivity.lastMemeId = meme.getId();
			hasCaptions = true;
			Toast.makeText(this, this.getString(R.string.msgMemesFetched), Toast.LENGTH_SHORT).show();
			this.updateArrowButtons();
			// Stored in the meme so a restore through onSaveInstanceState gets them back from
			// getCaptions in onCreate.
			meme.setCaptions(this.captions);
			// A fetched list is sorted right away when shuffle was already on, for example after a
			// restore.
			if(this.shuffled)
				Collections.sort(this.captions, shuffleComparator);
			// If the picture is still downloading, onImageLoaded shows caption 0 once it arrives.
			if(this.imageLoaded)
				this.showCaption(0);
		}
		else
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a two-line caption from the meme's current top and bottom text. Lines are read in
	 * that order, as showCaption expects.
	 */
	private Caption ownCaption(int number)
	{
		Caption caption = new Caption();
		caption.lines.add(meme.getTopText());
		caption.lines.add(meme.getBottomText());
		caption.number = number;
		return caption;
	}

	public void refreshImage()
	{
		if(canvasBitmap != null)
			memeView.setImageBitmap(renderMeme());
	}

	/**
	 * In pick mode a successful save is returned to the caller as a content URI with read
	 * permission and result code 100, and the screen closes.
	 */
	public void generateButton(View view)
	{
		if(!this.requestStoragePermission(51))
			return;
		String file = "meme" + RegularDisplayActivity.randomDigits() + ".jpg";
		if(this.saveMeme(file) && MainActivity.pickMode == 2)
		{
			Uri uri = GenericFileProvider.getUriForFile(this.getApplicationContext(), "torrolor.gatm.provider", RegularDisplayActivity.memeFile(file));
			Intent data = new Intent();
			data.setData(uri);
			data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			this.setResult(100, data);
			this.finish();
		}
	}

	/**
	 * Numbers are checked against 1 to captions.size and then matched to Caption.number, not to a
	 * list position.
	 */
	public void jumpToButton(View view)
	{
		if(!hasCaptions || !imageLoaded)
			return;
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(RegularBrowseActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.jumpToTitle).setMessage(this.getString(R.string.jumpToNumber) + " (1 " + this.getString(R.string.to) + " " + this.captions.size() + "):").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					int n = Integer.parseInt(input.getText().toString());
					if(n < 1 || n > captions.size())
						Toast.makeText(RegularBrowseActivity.this, getString(R.string.msgNumberOutOfRange), Toast.LENGTH_SHORT).show();
					else
						RegularBrowseActivity.this.showCaptionNumber(n);
				}
				catch(NumberFormatException e)
				{
					Toast.makeText(RegularBrowseActivity.this, getString(R.string.msgNotValidNumber), Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(R.string.cancel, null).setView(input).show();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored during setup or a download. Leaving otherwise cancels any running
		// download.
		if(this.creating || this.loadingImage)
			return;
		super.onBackPressed();
		if(imageTask != null)
			imageTask.cancel(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Reset before super.onCreate so a back press cannot slip through during setup.
		creating = true;
		hasCaptions = false;
		textsIndex = 0;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.browse);

		// Read before the list is built so that the comparator and menu label match the restored
		// state.
		shuffled = savedInstanceState != null && savedInstanceState.getBoolean("shuffle");
		shuffleLabel = shuffled ? R.string.shuffleDisable : R.string.shuffleEnable;
		shuffleComparator = new CaptionComparator(shuffled ? 2 : 1);

		memeView = (ImageView)this.findViewById(R.id.browseMeme);
		ImageButtonTouchListener touchListener = new ImageButtonTouchListener();
		ImageView jumpToButton = ((ImageView)this.findViewById(R.id.jumpTo));
		jumpToButton.setImageResource(R.drawable.jumptoholo);
		jumpToButton.setOnTouchListener(touchListener);
		ImageView shareButton = (ImageView)this.findViewById(R.id.shareBrowseImage);
		shareButton.setImageResource(R.drawable.shareholo);
		shareButton.setOnTouchListener(touchListener);

		Button genButton = (Button)this.findViewById(R.id.generateBrowseButton);
		// In pick mode the button attaches instead of saving, and the long-press save-as is not
		// offered.
		if(MainActivity.pickMode == 2)
			genButton.setText(this.getString(R.string.attach));
		else
		{
			genButton.setOnLongClickListener(new Button.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					RegularBrowseActivity.this.showSaveDialog();
					return true;
				}
			});
		}

		// The restore path takes captions and position from the serialized meme and does not fetch
		// again if the captions were loaded.
		if(savedInstanceState != null && savedInstanceState.containsKey("meme"))
		{
			meme = (CustomMeme)savedInstanceState.getSerializable("meme");
			hasCaptions = savedInstanceState.getBoolean("hasGottenMemes");
			textsIndex = savedInstanceState.getInt("textsIndex");
			captions = meme.getCaptions();
		}
		else
		{
			meme = (CustomMeme)this.getIntent().getExtras().getSerializable("meme");
			// Until the captions arrive, the template's own caption is the one shown.
			captions = new ArrayList<Caption>();
			// Numbered 0 as a placeholder. onCaptionsLoaded discards this list.
			captions.add(ownCaption(0));
		}

		this.setTitle(meme.getName());
		resourceId = this.meme.getImageResource();
		hasThumbResource = this.getIntent().getExtras().getBoolean("hasThumbResource", false);

		// hasCaptions is set here only when the meme already holds its captions.
		if(!meme.isCaptionsLoaded())
		{
			captionsTask = new MemeListTask(this, meme.getId());
			captionsTask.execute();
		}
		else
			hasCaptions = true;

		countText = ((TextView)this.findViewById(R.id.browseTextView));

		ImageView rightButton = ((ImageView)this.findViewById(R.id.browseRight));
		rightButton.setOnTouchListener(touchListener);
		rightButton.setVisibility(ImageView.GONE);
		ImageView leftButton = ((ImageView)this.findViewById(R.id.browseLeft));
		leftButton.setOnTouchListener(touchListener);
		leftButton.setVisibility(ImageView.GONE);

		scale = 1.0;
		// A bundled template decodes synchronously, so no download is needed.
		if(resourceId >= 0)
			this.memeBitmap = BitmapFactory.decodeResource(this.getResources(), resourceId, RegularDisplayActivity.decodeOptions());
		else
		{
			try
			{
				// The thumbnail file only tells that the picture was downloaded; the full one is used.
				if(this.hasThumbResource || new File(this.getExternalFilesDir(null), meme.sourceUrl).exists())
				{
					File inputFile = new File(this.getExternalFilesDir(null), meme.sourceName);
					if(inputFile.exists())
					{
						InputStream in = this.getContentResolver().openInputStream(Uri.fromFile(inputFile));
						this.memeBitmap = BitmapFactory.decodeStream(in, null, RegularDisplayActivity.decodeOptions());
						in.close();
					}
				}
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			// Neither a bundled image nor a stored file gave a picture, so the download starts.
			// onImageLoaded finishes the setup.
			if(this.memeBitmap == null)
			{
				this.loadingImage = true;
				imageTask = new MemeDownloadTask(this, this.meme.getId(), this.meme.sourceName, this.meme.sourceUrl, this.hasThumbResource);
				imageTask.execute();
			}
		}

		if(memeBitmap != null)
		{
			canvasBitmap = memeBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.imageLoaded = true;
			// A restored position is shown again when captions are known. Otherwise the template
			// is drawn without a fetched caption.
			if(hasCaptions)
				showCaption(textsIndex);
			else
				refreshImage();
		}

		creating = false;
	}

	@Override
	protected void onDestroy()
	{
		// Bitmaps are recycled and the fields nulled, so refreshImage, which checks canvasBitmap,
		// draws nothing afterwards.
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
		this.recycleViews(this.findViewById(R.id.browseLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Id 10 is the single shuffle item added in onPrepareOptionsMenu.
		if(item.getItemId() == 10)
		{
			this.toggleShuffle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on each opening so its label follows shuffleLabel.
		menu.clear();
		menu.add(Menu.NONE, 10, Menu.NONE, this.shuffleLabel);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 50, 51 and 52 re-run share, generate and save-as respectively. A denial or
		// an unknown code only shows the message.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if(granted && requestCode == 50)
			this.shareMeme();
		else if(granted && requestCode == 51)
			this.generateButton(null);
		else if(granted && requestCode == 52)
			this.showSaveDialog();
		else
			Toast.makeText(this, "Need access to external storage to save or share images.", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The key "hasGottenMemes" and the others must match the names read back in onCreate.
		outState.putSerializable("meme", meme);
		outState.putBoolean("hasGottenMemes", hasCaptions);
		outState.putInt("textsIndex", textsIndex);
		outState.putBoolean("shuffle", shuffled);
	}

	public void openMenu(View view)
	{
		this.openOptionsMenu();
	}

	public void shareImageButton(View view)
	{
		this.shareMeme();
	}

	public void switchBrowseLButton(View view)
	{
		this.showCaption(this.textsIndex - 1);
	}

	public void switchBrowseRButton(View view)
	{
		this.showCaption(this.textsIndex + 1);
	}
}
