/*
 * Shows one meme image, lets the user type a top and bottom caption, and draws them as outlined
 * text onto a copy of the image that can be previewed, saved, shared or returned as an attachment.
 * onCreate decodes the source bitmap, makes a mutable copy and attaches text watchers that post a
 * delayed refresh through a shared Handler. renderMeme redraws that copy from the source on each
 * call, and the save, share and attach paths compress the same copy to JPEG in a "GATM Meme
 * Generator" folder on external storage. When the storage permission is missing, each action
 * returns early and onRequestPermissionsResult reruns it by request code. The caps and
 * same-font-size toggles come from the options menu and survive recreation through the saved
 * instance state.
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
import android.text.Layout;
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
 * One renderBitmap is reused for every render, so the preview, the saved file and the shared file
 * all come from the same pixels, each time freshly redrawn.
 */
public class CustomDisplayActivity extends Activity {
    /**
     * Read from the "meme" intent extra; its name sets the title, the default save-as name and the
     * share subject, and it is handed back on delete.
     */
    private MemeItem meme;
    /**
     * Looked up first in the external files directory, then among the app's private files.
     */
    private String imageFileName;
    /**
     * Captions are uppercased when set; defaults to true in onCreate.
     */
    private boolean capsLock;
    /**
     * String resource for menu item 10, always naming the action the item would perform next.
     */
    private int capsMenuLabel;
    /**
     * Left untouched and drawn first on every render, which wipes the previous captions off
     * renderBitmap.
     */
    private Bitmap sourceBitmap;
    private Bitmap renderBitmap;
    private ImageView previewView;
    /**
     * Created only once a bitmap has loaded; the text watchers depend on it.
     */
    private Handler handler;
    /**
     * Holds the single most recent delayed refresh, so it can be cancelled by the next edit or in
     * onDestroy.
     */
    private Runnable pendingRender;
    private boolean sameFontSize;
    private int sameFontSizeMenuLabel;
    /**
     * True for the whole of onCreate; onBackPressed ignores back presses while it is set.
     */
    private boolean loading;
    /**
     * Set only when the source image decoded; save, share and the toggles' refresh check it.
     */
    private boolean bitmapReady;
    private final int retryLimit = 3;

    /**
     * Method for garbage collection that gets all the views out of a RelativeLayout and removes
     * everything that should unallocate memory.
     * @param view
     *      This should be a top level view that has all the other views that need to be cleared.
     */
    private void releaseViews(View view)
    {
        //release views by remove references that prevent garbage collection.
        if( view.getBackground() != null )
            view.getBackground().setCallback(null);

        // Children are released depth-first before removeAllViews detaches them from this group.
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ((ViewGroup)view).getChildCount(); i++ )
                releaseViews(((ViewGroup)view).getChildAt(i));
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * Returns true only once the JPEG is written; returns false with no bitmap, on read-only or
     * unmounted storage, or on any exception, with a toast in all cases but the first.
     */
    private boolean saveMemeFile(String fileName) {
        if (!bitmapReady) {
            return false;
        }
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(this, getString(R.string.msgStorageNotWritable), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.msgStorageUnavailable), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Rendering here, rather than reusing the preview, makes the file match the current text
        // and toggles.
        Bitmap saveThis = renderMeme();
        try {
            if( MainActivity.pickMode == 2 )
            {

            }

            File dir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
            // The mkdirs result is not checked; if the folder is missing, FileOutputStream throws
            // and the catch shows the toast.
            dir.mkdirs();

            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", fileName );
            // FileOutputStream truncates an existing file, so a repeated name overwrites the
            // earlier meme.
            FileOutputStream output = new FileOutputStream(file);
            // JPEG at quality 90; an IO failure is reported below and nothing is attached.
            saveThis.compress(Bitmap.CompressFormat.JPEG, 90, output);

            // In attach mode no toast is shown, since generateButton returns the file and
            // finishes.
            if( MainActivity.pickMode != 2 )
                Toast.makeText(this, getString(R.string.msgMemeSavedTo) + " " + file.toString() + " \n(" + getString(R.string.msgMemeSaveAsHint) + ")", Toast.LENGTH_SHORT).show();
            output.close();
            // The media scan makes the new image visible to gallery apps.
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Request permissions to WRITE_EXTERNAL_STORAGE
     * @param reqCode
     *      Uniquely identify the request.
     * @return
     *      True if permissions have already been granted so does not need to request again.
     *      False if the permission had to be requested.
     */
    private boolean requestStoragePermission(int reqCode)
    {
        // Request code 50 means share, 51 means generate and 52 save as; onRequestPermissionsResult
        // retries the matching action once granted.
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                     == PackageManager.PERMISSION_GRANTED )
        {
            return true;
        }
        else
        {
            // The result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    reqCode);
        }

        // False tells the caller to stop now; the action is run again from
        // onRequestPermissionsResult once the user answers.
        return false;
    }

    /**
     * Both fields share pendingRender, so an edit in either cancels any refresh still waiting and
     * schedules a new one; only 250 ms of quiet triggers a render. For example, typing three
     * characters 100 ms apart yields one render, 250 ms after the last. Must run after handler is
     * created.
     */
    private void addTextWatchers() {
        EditText text = (EditText) findViewById(R.id.topCustomText);
        text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Without removing the old runnable first, every keystroke would still cause its
                // own render.
                handler.removeCallbacks(pendingRender);
                pendingRender = new RefreshRunnable(CustomDisplayActivity.this);
                handler.postDelayed(pendingRender, 250L);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        EditText bottomText = (EditText) findViewById(R.id.bottomCustomText);
        bottomText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(pendingRender);
                pendingRender = new RefreshRunnable(CustomDisplayActivity.this);
                handler.postDelayed(pendingRender, 250L);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Initializes and displays the save as dialog. When positive button pushed, calls saveMemeFile
     * to save the file.
     */
    private void showSaveAsDialog() {
        // With no permission yet, the dialog is shown later from onRequestPermissionsResult under
        // code 52.
        if (!requestStoragePermission(52)) {
            return;
        }
        final EditText editText = new EditText(this);
        // Prefilled with the meme's name; the extension is added when OK is pressed.
        editText.setText(meme.getName());
        new AlertDialog.Builder(CustomDisplayActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.saveAs)
                .setMessage(getString(R.string.saveAsDescription) + ":")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String filename = editText.getText().toString();
                        // Only an empty name is rejected; a name of spaces is passed on.
                        if (filename.length() == 0) {
                            Toast.makeText(CustomDisplayActivity.this, getString(R.string.saveAsFilenameError), Toast.LENGTH_SHORT).show();
                        } else {
                            // The check is case-sensitive: "cat" becomes "cat.jpg", "cat.jpg"
                            // stays, and "cat.JPG" becomes "cat.JPG.jpg".
                            if (!filename.endsWith(".jpg")) {
                                filename = filename + ".jpg";
                            }
                            // The result is ignored because saveMemeFile reports its own outcome
                            // by toast.
                            saveMemeFile(filename);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(editText).show();
    }

    /**
     * Calls GenericFileProvider to get URI of the generated memeimage and prepares the simple send intent.
     */
    private void shareMeme() {
        // Permission is checked before bitmapReady, so a denied request returns without looking at
        // the image.
        if (!requestStoragePermission(50)) {
            return;
        }
        if (!bitmapReady) {
            return;
        }
        final Intent shareMeme = new Intent(Intent.ACTION_SEND);
        shareMeme.setType("image/jpeg");
        final Bitmap shareThis = renderMeme();

        // Gives names such as "sharememe0473829156.jpg"; every share writes a new file into the
        // same folder as saved memes.
        String fileName = "sharememe" + randomDigits() + ".jpg";

        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "GATM Meme Generator");
            dir.mkdirs();

            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", fileName );
            FileOutputStream output = new FileOutputStream(file);
            shareThis.compress(Bitmap.CompressFormat.JPEG, 90, output);
            // The stream is closed before the URI is handed out, so the receiving app reads a
            // complete file.
            output.close();

            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, null);

            // The authority must match the one GenericFileProvider is declared under, or
            // getUriForFile throws and the share is dropped in the catch, with a toast.
            Uri toBeSharedUri = GenericFileProvider.getUriForFile(getApplicationContext(), "torrolor.gatm.provider", file);

            shareMeme.putExtra(Intent.EXTRA_SUBJECT, "GATM Meme Generator: " + meme.getName());
            shareMeme.putExtra(Intent.EXTRA_STREAM, toBeSharedUri);

            // The chooser asks the user for a target every time, even when a default app exists.
            startActivity(Intent.createChooser(shareMeme, getString(R.string.shareVia)));
        }
        catch( Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds ten decimal digits, each Math.random() times 10 truncated to 0 through 9; as a
     * string, leading zeros are kept, giving 10^10 possible names.
     */
    private String randomDigits()
    {
        String result = "";
        for(int i = 0; i < 10; i++)
        {
            result = result + (int)(Math.random()*10);
        }
        return result;
    }

    /**
     * Toggle between using regular meme mode or caps.
     */
    private void toggleCaps() {
        // Flips capsLock and sets the label to the opposite action, so the menu reads "disable"
        // while caps are on.
        if (capsLock) {
            capsLock = false;
            capsMenuLabel = R.string.capsEnable;
        } else {
            capsLock = true;
            capsMenuLabel = R.string.capsDisable;
        }
        if (bitmapReady) {   // Don't appear to change while loading the strings.
            refreshPreview();
        }
    }

    /**
     * Toggle between allowing different font size for different text or using a uniform font size.
     */
    private void toggleSameFontSize() {
        // Same pattern as toggleCaps, for the uniform font size option.
        if (sameFontSize) {
            sameFontSize = false;
            sameFontSizeMenuLabel = R.string.sameFontSizeEnable;
        } else {
            sameFontSize = true;
            sameFontSizeMenuLabel = R.string.sameFontSizeDisable;
        }
        if (bitmapReady) {   // Don't appear to change while loading the strings.
            refreshPreview();
        }
    }

    /**
     * Fits each caption into its band by lowering the font size one unit at a time until the
     * wrapped layout is short enough, optionally brings both to the smaller size, then draws each
     * line twice, black stroke then white fill, to give outlined text. Returns the shared
     * renderBitmap, not a new bitmap.
     */
    private Bitmap renderMeme() {
        Canvas canvas = new Canvas(renderBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        // .23 allow freedom for the top height
        int maxTopTextHeight = (int) (sourceBitmap.getHeight() * 0.23);
        // .20 allows freedom for the bottom height
        int maxBottomTextHeight = (int) (sourceBitmap.getHeight() * 0.2);

        // The typeface is loaded from the asset on every render.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "impact.ttf");

        // paint is the black 5-pixel outline and is also used for every layout measurement.
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setARGB(0xff, 0x00, 0x00, 0x00);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(maxTopTextHeight);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        // paint2 is the white fill and is kept at the same size as paint throughout.
        TextPaint paint2 = new TextPaint();
        paint2.setAntiAlias(true);
        paint2.setARGB(0xff, 0xff, 0xff, 0xff);
        paint2.setTextAlign(Paint.Align.CENTER);
        paint2.setTextSize(maxTopTextHeight);
        paint2.setTypeface(typeface);

        String topText = ((EditText) findViewById(R.id.topCustomText)).getText().toString().trim();
        String bottomText = ((EditText) findViewById(R.id.bottomCustomText)).getText().toString().trim();
        if (capsLock) {
            // Uppercasing uses the device's default locale.
            topText = topText.toUpperCase(Locale.getDefault());
            bottomText = bottomText.toUpperCase(Locale.getDefault());
        }

        StaticLayout topStaticlayout;
        StaticLayout bottomStaticlayout;
        float topTextSize = paint.getTextSize();
        // Shrink the top text until it fits in its area.
        do {
            // The do-while lowers the size before the first layout, so for the 1000-pixel image
            // the first size tried is 229.
            paint.setTextSize(paint.getTextSize() - 1);
            paint2.setTextSize(paint2.getTextSize() - 1);
            // Wrapping width is the bitmap width minus 10; the layout is used only for line breaks
            // and heights, since drawing centers each line itself.
            topStaticlayout = new StaticLayout(topText, paint, renderBitmap.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            topTextSize = paint.getTextSize();
        } while (topStaticlayout.getHeight() > maxTopTextHeight);
        // The bottom search restarts from its own band height, independent of the top result.
        paint.setTextSize(maxBottomTextHeight);
        paint2.setTextSize(maxBottomTextHeight);
        float bottomTextSize = paint.getTextSize();
        // Shrink the bottom text until it fits in its area.
        do {
            paint.setTextSize(paint.getTextSize() - 1);
            paint2.setTextSize(paint2.getTextSize() - 1);
            bottomStaticlayout = new StaticLayout(bottomText, paint, renderBitmap.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            bottomTextSize = paint.getTextSize();
        } while (bottomStaticlayout.getHeight() > maxBottomTextHeight);

        // Applies only when both captions are non-empty and their fitted sizes differ; if top fits
        // at 150 and bottom at 120, the top is laid out again at 120.
        if (sameFontSize && topTextSize != bottomTextSize && !topText.trim().equals("")
                && !bottomText.trim().equals("")) {
            // Relayout the larger text at the smaller size.
            paint.setTextSize(Math.min(topTextSize, bottomTextSize));
            paint2.setTextSize(Math.min(topTextSize, bottomTextSize));
            if (topTextSize < bottomTextSize) {
                bottomStaticlayout = new StaticLayout(bottomText, paint, renderBitmap.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                bottomTextSize = topTextSize;
            } else {
                topStaticlayout = new StaticLayout(topText, paint, renderBitmap.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                topTextSize = bottomTextSize;
            }
        }
        // Both paints are set to the size chosen for the top before its lines are drawn.
        paint.setTextSize(topTextSize);
        paint2.setTextSize(topTextSize);
        // start is the character offset where the current line begins; each substring is trimmed
        // to drop the space or newline at the wrap point.
        int start = 0;
        for (int i = 0; i < topStaticlayout.getLineCount(); i++) {
            float x;
            // Baseline is the line's bottom minus half the text size plus 5; a first line ending
            // at 140 with size 120 is drawn at y = 85.
            float y = topStaticlayout.getLineBottom(i) - paint2.getTextSize() / 2;
            y += 5;
            x = canvas.getWidth() / 2;
            // The stroke is drawn first and the fill over it, leaving only an outer black edge
            // visible.
            canvas.drawText(topText.substring(start, topStaticlayout.getLineEnd(i)).trim(), x, y, paint);
            canvas.drawText(topText.substring(start, topStaticlayout.getLineEnd(i)).trim(), x, y, paint2);
            start = topStaticlayout.getLineEnd(i);
        }
        paint.setTextSize(bottomTextSize);
        paint2.setTextSize(bottomTextSize);
        start = 0;
        for (int i = 0; i < bottomStaticlayout.getLineCount(); i++) {
            float x;
            // The bottom block is anchored to the image's lower edge: with canvas height 1000,
            // layout height 180, line bottom 90 and size 80, y = 1000 - 180 + 90 - 40 = 870.
            float y = canvas.getHeight() - bottomStaticlayout.getHeight() + bottomStaticlayout.getLineBottom(i) - paint2.getTextSize() / 2;
            x = canvas.getWidth() / 2;
            canvas.drawText(bottomText.substring(start, bottomStaticlayout.getLineEnd(i)).trim(), x, y, paint);
            canvas.drawText(bottomText.substring(start, bottomStaticlayout.getLineEnd(i)).trim(), x, y, paint2);
            start = bottomStaticlayout.getLineEnd(i);
        }

        return renderBitmap;
    }

    /**
     * Does nothing until renderBitmap exists; called from onCreate and both toggles.
     */
    public void refreshPreview() {
        if (renderBitmap != null) {
            previewView.setImageBitmap(renderMeme());
        }
    }

    /**
     * Deletes nothing here; confirming only returns result code 3 with the meme and closes the
     * activity.
     */
    public void deleteMemeButton(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(CustomDisplayActivity.this);
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle(R.string.deleteMemeQuestionTitle);
        adb.setMessage(R.string.deleteMemeQuestion);
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("meme", meme);
                setResult(3, intent);
                finish();
            }
        });
        adb.setNegativeButton(R.string.no, null);
        adb.show();
    }


    /**
     * Also called with null from onRequestPermissionsResult; the view is not used.
     */
    public void generateButton(View view) {
        if (!requestStoragePermission(51)) {
            return;
        }
        // A random name, so each generate writes a new file instead of overwriting.
        String fileName = "meme" + randomDigits() + ".jpg";
        if (!saveMemeFile(fileName)) {
            return;
        }
        // In attach mode the saved file is returned to the caller instead of staying only on
        // storage.
        if(MainActivity.pickMode == 2)
        {
            // Rebuilds the same path saveMemeFile wrote, so the URI points at the file just saved.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GATM Meme Generator", fileName );
            Uri newMeme = GenericFileProvider.getUriForFile(getApplicationContext(), "torrolor.gatm.provider", file);
            Intent attachIntent = new Intent();
            attachIntent.setData(newMeme);
            // The read grant lets the receiving app open the content URI.
            attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(100, attachIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!loading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before anything else so back presses are ignored until loading ends.
        loading = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customdisplay);

        // Caps are on by default unless a saved state says otherwise.
        capsLock = true;  // Change default.
        capsMenuLabel = R.string.capsDisable;
        sameFontSize = false;
        sameFontSizeMenuLabel = R.string.sameFontSizeEnable;
        if (savedInstanceState != null && savedInstanceState.containsKey("caps")) {
            capsLock = savedInstanceState.getBoolean("caps");
            // Labels are recomputed from the restored values so the menu stays consistent with the
            // state.
            capsMenuLabel = (!capsLock) ? R.string.capsEnable : R.string.capsDisable;
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("sameFontSize")) {
            sameFontSize = savedInstanceState.getBoolean("sameFontSize");
            sameFontSizeMenuLabel = (sameFontSize) ? R.string.sameFontSizeDisable : R.string.sameFontSizeEnable;
        }

        previewView = (ImageView) findViewById(R.id.displayCustomMeme);

        ImageView image = (ImageView) findViewById(R.id.shareCustomImage);
        ImageButtonTouchListener listener = new ImageButtonTouchListener();
        // Holo-style icons are used on Honeycomb and later; older versions keep the icons from the
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            image.setImageResource(R.drawable.shareholo);
        }
        image.setOnTouchListener(listener);

        image = (ImageView) findViewById(R.id.deleteMemeButton);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            image.setImageResource(R.drawable.deleteholo);
        }
        image.setOnTouchListener(listener);

        Button gen = (Button) findViewById(R.id.generateCustomButton);
        // Attach mode relabels the button and has no long-press save-as.
        if (MainActivity.pickMode == 2) {
            gen.setText(getString(R.string.attach));
        }
        else {
            gen.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    showSaveAsDialog();
                    return true;
                }
            });
        }

        Bundle extras = getIntent().getExtras();
        // The launching intent has to carry a serialized MemeItem under "meme".
        meme = (MemeItem) extras.getSerializable("meme");

        setTitle(meme.getName());

        imageFileName = meme.getThumbFile();

        if (imageFileName != null) {
            try {
                // The thumbnail is looked up first in the app's external files directory.
                final File thumbFile = new File(getExternalFilesDir(null), imageFileName);

                if(thumbFile.exists())
                {
                    InputStream input = getContentResolver().openInputStream(Uri.fromFile(thumbFile));
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // inScaled false decodes at the file's own pixel size rather than scaling for
                    // screen density.
                    opt.inScaled = false;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    sourceBitmap = BitmapFactory.decodeStream(input, null, opt);
                    input.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when the external file is absent or failed to decode.
            if(sourceBitmap == null)
            {
                try {
                    // Fall back to the app's private files.
                    FileInputStream in = this.openFileInput(imageFileName);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inScaled = false;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    sourceBitmap = BitmapFactory.decodeStream(in, null, opt);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (sourceBitmap != null) {
            // Canvas needs a mutable bitmap, so captions are drawn onto this ARGB_8888 copy while
            // the decoded source stays unchanged.
            renderBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmapReady = true;
            // The handler must exist before addTextWatchers, since the watchers post to it.
            handler = new Handler();
            addTextWatchers();
            refreshPreview();
        } else {
            // On failure no watchers are added and bitmapReady stays false, so save and share
            // later return without doing anything.
            Toast.makeText(this, getString(R.string.msgUnableToLoad), Toast.LENGTH_SHORT).show();
        }
        loading = false;
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing the pending refresh keeps it from rendering into bitmaps recycled just
            // below.
            handler.removeCallbacks(pendingRender);
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        if (renderBitmap != null) {
            renderBitmap.recycle();
        }
        renderBitmap = null;
        super.onDestroy();

        //The layout item is what it is, the primary view of this activity.
        View topLevelView = findViewById(R.id.displayCustomLayout);

        // Detaches the view tree after the bitmaps are released.
        releaseViews(topLevelView);
        System.gc(); //call garbage collector and then we should be good.

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item ids 10 and 11 match those added in onPrepareOptionsMenu.
            case 10:
                toggleCaps();
                return true;

            case 11:
                toggleSameFontSize();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt before each display so the labels follow the current toggle states.
        menu.clear();
        menu.add(Menu.NONE, 10, Menu.NONE, capsMenuLabel);
        menu.add(Menu.NONE, 11, Menu.NONE, sameFontSizeMenuLabel);
        return true;
    }

    /**
     * Handles the result of the storage permission request.
     * @param requestCode
     *      The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions
     *      The requested permissions. Never null.
     * @param grantResults
     *      The grant results for the corresponding permissions
     *      which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match those passed to requestStoragePermission: 50 share, 51 generate, 52 save
        // as.
        switch (requestCode) {
            case 50: {
                // When permission is denied, case 50 falls through the case 51 and 52 checks into
                // default, so any request ends with the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareMeme();
                    break;
                }
            }
            case 51: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passing null is accepted because generateButton never uses its view.
                    generateButton(null);
                    break;
                }
            }
            case 52: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSaveAsDialog();
                    break;
                }
            }
            default: {
                Toast.makeText(this, "Need access to external storage to save or share images.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate.
        outState.putBoolean("caps", capsLock);
        outState.putBoolean("sameFontSize", sameFontSize);
    }

    /**
     * Takes a View so it can act as a click handler; it opens the same menu as the menu key.
     */
    public void openMenu(View view) {
        openOptionsMenu();
    }

    public void shareImageButton(View view) {
        // Runs the permission check and share flow in shareMeme.
        shareMeme();
    }
}
