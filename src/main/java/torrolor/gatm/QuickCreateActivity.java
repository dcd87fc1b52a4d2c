/*
 * Lets the user put top and bottom caption text over a shared image and then save or share the
 * result as a JPEG on external storage. onCreate loads the image from an ACTION_SEND stream into a
 * downsampled originalBitmap and a mutable workingBitmap. From then on, text edits, rotation and
 * the two menu toggles redraw the captions through updateDisplay and drawMeme. Saving and sharing
 * first check the storage permission; when it has to be requested, onRequestPermissionsResult
 * picks up the interrupted action by its request code. Rotation, caps, font-size sync and the
 * text-changed flag survive recreation through the instance-state bundle.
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
import android.graphics.Matrix;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class QuickCreateActivity extends Activity {

    /**
     * Decoded, downsampled source image without captions; drawMeme paints it again on every
     * redraw, and rotation replaces it with a rotated copy.
     */
    private Bitmap originalBitmap; // Initial image chosen.
    /**
     * Mutable ARGB_8888 copy of originalBitmap that drawMeme paints captions onto; it is recreated
     * whenever originalBitmap changes, so the two always have the same size.
     */
    private Bitmap workingBitmap; // Copy of initial image.

    /**
     * Total rotation in degrees, kept in the range 0 to 359, e.g. three 90 degree turns give 270;
     * it is restored in onCreate by one rotateBitmap call.
     */
    private int rotation; // Rotation to restore if app is re-launched.
    private boolean imageLoaded; // If file was found and loaded.

    /**
     * When true, drawMeme upper-cases both captions in the default locale before laying them out.
     */
    private boolean allCaps;
    private boolean sameFontSize;

    /**
     * String resource ids for the option menu titles; each one names the action the next tap
     * performs, so it holds the opposite of the current flag.
     */
    private int capsMenuLabel;
    private int sameFontSizeMenuLabel;

    /**
     * Created in loadImage only after a bitmap decodes, so text watchers and onDestroy depend on
     * it being set there; pendingUpdate is the single delayed refresh currently queued.
     */
    private Handler handler;
    private Runnable pendingUpdate;

    /**
     * Once set to true by non-empty input it stays true, even if both fields are cleared later,
     * which stops drawMeme from showing placeholder captions again.
     */
    private boolean textChanged; // Keep track if EditText fields have changed.

    private ImageView memeImage;

    /**
     * True only while onCreate runs, so onBackPressed ignores back presses during that time.
     */
    private boolean initializing;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        initializing = true;

        textChanged = false;

        // If activity previously destroyed:
        if (savedInstanceState != null) {
            // Restored before loadImage runs, because loadImage draws immediately and drawMeme
            // reads this flag to decide whether to show placeholder text.
            if (savedInstanceState.containsKey("hasChanged")) {
                textChanged = savedInstanceState.getBoolean("hasChanged");
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.quickcreate);

        // Default check states:
        allCaps = true;
        // Defaults: caps on, font sizes independent; the labels start on the opposite actions.
        capsMenuLabel = R.string.capsDisable;
        sameFontSize = false;
        sameFontSizeMenuLabel = R.string.sameFontSizeEnable;

        // If activity previously destroyed:
        if (savedInstanceState != null) {

            // Each saved flag also resets its menu label, so the menu keeps matching the restored
            // state.
            if (savedInstanceState.containsKey("caps")) {
                allCaps = savedInstanceState.getBoolean("caps");
                capsMenuLabel = (allCaps) ? R.string.capsDisable : R.string.capsEnable;
            }

            if (savedInstanceState.containsKey("sameFontSize")) {
                sameFontSize = savedInstanceState.getBoolean("sameFontSize");
                sameFontSizeMenuLabel = (sameFontSize) ? R.string.sameFontSizeDisable : R.string.sameFontSizeEnable;
            }

        }

        memeImage = (ImageView) findViewById(R.id.displayMeme);

        ImageButtonTouchListener imageButtonTouchListener =
                new ImageButtonTouchListener();

        ImageView shareButton = (ImageView) findViewById(R.id.shareImage);

        // On Honeycomb and newer the holo-styled share and rotate icons replace the default
        // images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            shareButton.setImageResource(R.drawable.shareholo);

        shareButton.setOnTouchListener(imageButtonTouchListener);

        ImageView rotateButton = (ImageView) findViewById(R.id.rotateButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            rotateButton.setImageResource(R.drawable.rotateholo);

        rotateButton.setOnTouchListener(imageButtonTouchListener);

        // Long press for file save dialog:
        Button generate = (Button) findViewById(R.id.generateButton);
        // Returning true consumes the long press, so only the save-as dialog runs and the button's
        // normal click action does not.
        generate.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                showSaveAsDialog();
                return true;
            }
        });

        // --- GET INTENTS ---

        // Get image with which we were called:
        Intent startingIntent = getIntent();
        Bundle startingIntentExtras = startingIntent.getExtras();

        // An image is loaded only when the activity was started with ACTION_SEND carrying an
        // EXTRA_STREAM URI; otherwise no bitmap exists and drawing, saving and sharing stay
        // inactive.
        if (Intent.ACTION_SEND.equals(startingIntent.getAction())
                && startingIntentExtras.containsKey(Intent.EXTRA_STREAM)) {

            Uri streamUri =
                    startingIntentExtras.getParcelable(Intent.EXTRA_STREAM);

            loadImage(streamUri);

            // Rotation is replayed after loadImage, because rotateBitmap does nothing until
            // originalBitmap exists.
            if (savedInstanceState != null) {
                int restoredRotation = savedInstanceState.getInt("rotation", 0);
                rotateBitmap(restoredRotation);
            }

        }

        initializing = false;

    } // End onCreate().

    @Override
    public void onBackPressed() {
        // Ignore the back button while the activity is still initializing.
        if (! initializing) {
            super.onBackPressed();
        }
    }

    /**
     * Loads initial image.
     */
    private void loadImage(Uri uri) {
        // Reads the image twice from the content URI, once for its size and once for the pixels.
        // It then builds workingBitmap, registers the text watchers and draws the first preview.
        // Decode failure shows a toast, and a missing file only prints the stack trace.
        try {

            InputStream inputStream = getContentResolver().openInputStream(uri);

            // Free any pre-existing bitmap:
            if (originalBitmap != null) {
                originalBitmap.recycle();
                originalBitmap = null;
                System.gc();
            }

            // Decode image size:
            BitmapFactory.Options optionsA = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
            // allocated; a stream that cannot be decoded leaves them at -1, which the next check
            // catches.
            optionsA.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, optionsA);

            if (optionsA.outWidth != -1 && optionsA.outHeight != -1) {

                int finalWidth = optionsA.outWidth;
                int finalHeight = optionsA.outHeight;

                int sampleSize = 1;

                // Find the smallest sample size that keeps the image within 600 x 600 pixels:
                if (finalWidth * finalHeight > (600 * 600)) {
                    int inWidth = finalWidth;
                    int inHeight = finalHeight;
                    sampleSize = 1;
                    // Raises the sample size by one until the divided dimensions fit in 360000
                    // pixels, e.g. 1200 x 900 is 1080000 at size 1 and 600 x 450 = 270000 at size
                    // 2, so the loop stops at 2.
                    while (true) {

                        int desWidth = inWidth / sampleSize;
                        int desHeight = inHeight / sampleSize;

                        if (desWidth * desHeight > (600 * 600))
                            sampleSize++;
                        else
                            break;

                    } // End while loop.

                } // End if resizing needed.

                // Load at sample size:
                inputStream.close();
                // The bounds pass consumed the first stream, so the pixel decode needs a freshly
                // opened one.
                inputStream = getContentResolver().openInputStream(uri);

                // Decode the memory efficient downsampled meme image:
                BitmapFactory.Options optionsB =
                        new BitmapFactory.Options();

                // Decode without density scaling:
                optionsB.inScaled = false;

                // The sample size found above divides each dimension when decoding, which keeps
                // the bitmap near the 600 x 600 pixel budget.
                optionsB.inSampleSize = sampleSize;

                optionsB.inPurgeable = true;
                optionsB.inInputShareable = true;

                // Decode down-sampled bitmap from source:
                originalBitmap =
                        BitmapFactory.decodeStream(inputStream, null, optionsB);

                // Everything that depends on a bitmap, including the handler and the watchers, is
                // set up only after a successful decode, so imageLoaded and handler stay unset if
                // decoding returns null.
                if (originalBitmap != null) {

                    // Create mutable copy of original on which to apply
                    // meme:
                    workingBitmap =
                            originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

                    imageLoaded = true;

                    // Both text watchers post delayed refreshes through this handler, so it must
                    // exist before registerTextWatchers runs.
                    handler = new Handler();

                    registerTextWatchers();
                    updateDisplay();

                }

            } else {
                Toast.makeText(QuickCreateActivity.this,
                        getString(R.string.unableToDecode), Toast.LENGTH_SHORT).show();
            }

            inputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(QuickCreateActivity.this,
                    getString(R.string.msgUnableToLoad), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    } // End loadImage.

    /**
     * Any queued text refresh is removed first, so none is still waiting when both bitmaps are
     * recycled and cleared below.
     */
    @Override
    protected void onDestroy() {

        // Release meme-updating handler if instantiated:
        if (handler != null)
            handler.removeCallbacks(pendingUpdate);

        // Release bitmap(s) that were instantiated:
        if (originalBitmap != null)
            originalBitmap.recycle();
        originalBitmap = null;

        if (workingBitmap != null)
            workingBitmap.recycle();
        workingBitmap = null;

        super.onDestroy();

        // Drawables:
        releaseViews(findViewById(R.id.quickCreateLayout));

        System.gc();

    } // End onDestroy().


    /**
     * Walks the view tree depth first, detaches each background drawable's callback, and then
     * empties every ViewGroup once its children have been handled.
     */
    private void releaseViews(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseViews(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();

        }

    }


    /**
     * Writes the current meme as a JPEG at quality 90 into the GATM Meme Generator folder on
     * external storage, overwriting any file of the same name. Read-only and unavailable storage
     * each get their own toast. Nothing happens at all when no image is loaded.
     */
    private void saveMemeToFile(String fileName) {

        if (imageLoaded) {

            String state = Environment.getExternalStorageState();

            // Read-only media is tested first, because it is also not equal to MEDIA_MOUNTED and
            // would otherwise get the less specific unavailable message.
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

                Toast.makeText(QuickCreateActivity.this,
                        getString(R.string.msgStorageNotWritable), Toast.LENGTH_SHORT).show();

            } else if (!Environment.MEDIA_MOUNTED.equals(state)) {

                Toast.makeText(QuickCreateActivity.this,
                        getString(R.string.msgStorageUnavailable), Toast.LENGTH_SHORT).show();

            } else {

                Bitmap theMeme = drawMeme();

                try {

                    // Ensure path for directory exists:
                    File path = new File(Environment.getExternalStorageDirectory(),
                                 "GATM Meme Generator");
                    // The folder is created on first use; when it already exists this call does
                    // nothing.
                    path.mkdirs();

                    File file = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "GATM Meme Generator", fileName);

                    FileOutputStream fOut = new FileOutputStream(file);

                    // drawMeme redraws workingBitmap from the current fields, so the file holds
                    // exactly what the preview would show.
                    theMeme.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

                    Toast.makeText(QuickCreateActivity.this,
                            getString(R.string.msgMemeSavedTo) + " " + file.toString() +
                                    " \n(" +
                            getString(R.string.msgMemeSaveAsHint) + ")", Toast.LENGTH_LONG).show();

                    fOut.close();

                    // So that the image appears in the gallery immediately:
                    MediaScannerConnection.scanFile(QuickCreateActivity.this,
                            new String[]{file.toString()},null, null);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(QuickCreateActivity.this,
                            getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
                }
            }

        }

    } // End saveMemeToFile(String fileName).


    /**
     * Returns true only when the write permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, and the caller stops. The result then arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private boolean ensureStoragePermission(int requestCode) {
        // Verifies external storage permission is granted.  If not, requests
        // permission with specified request code.  Have each
        // calling method define it's own request code so that
        // onRequestPermissionsResult() can parse appropriately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    QuickCreateActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            // If requesting permission, return:
            return false;

        } else {
            // Permission was already granted.
            return true;
        }

    }



    /**
     * Both fields share the same debounce logic: each edit cancels the queued refresh and queues a
     * new one 250 ms later. A burst of typing therefore leads to one refresh 250 ms after the last
     * keystroke.
     */
    private void registerTextWatchers() {

        EditText topEditText = (EditText) findViewById(R.id.topText);
        TextWatcher topEditTextWatcher =
            new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence cs, int a, int b, int c) { }

                @Override
                public void onTextChanged(CharSequence cs, int a, int b, int c) { }

                @Override
                public void afterTextChanged(Editable ed) {

                    // An empty field does not set the flag, so clearing text before anything was
                    // typed leaves the placeholders in place and triggers no refresh.
                    if (!ed.toString().equals(""))
                        textChanged = true;

                    if (textChanged) {
                        // Removing the previous runnable before replacing pendingUpdate keeps at
                        // most one refresh queued.
                        handler.removeCallbacks(pendingUpdate);
                        pendingUpdate = new RefreshRunnable(QuickCreateActivity.this);
                        handler.postDelayed(pendingUpdate, 250);
                    }

                } // End afterTextChanged(Editable ed).

            }; // End topEditTextWathcer.

        topEditText.addTextChangedListener(topEditTextWatcher);

        EditText bottomEditText = (EditText) findViewById(R.id.bottomText);
        TextWatcher bottomEditTextWatcher =
            new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence cs, int a, int b, int c) { }

                @Override
                public void onTextChanged(CharSequence cs, int a, int b, int c) { }

                @Override
                public void afterTextChanged(Editable ed) {

                    if (!ed.toString().equals(""))
                        textChanged = true;

                    if (textChanged) {
                        handler.removeCallbacks(pendingUpdate);
                        pendingUpdate = new RefreshRunnable(QuickCreateActivity.this);
                        handler.postDelayed(pendingUpdate, 250);
                    }

                } // End afterTextChanged(Editable ed).

            }; // End bottomEditTextWatcher.

        bottomEditText.addTextChangedListener(bottomEditTextWatcher);

    }  // End registerTextWatchers()


    /**
     * Rotates originalBitmap by the given degrees, rebuilds workingBitmap from it, redraws, and
     * adds the turn to the stored rotation. Zero, or no loaded image, leaves everything unchanged.
     */
    private void rotateBitmap(int amount) {

        if (originalBitmap != null) {

            if (amount != 0) {

                // Multiples of 360 reduce to 0 here, e.g. 450 becomes 90.
                int finalRotation = amount % 360;

                Matrix rotater = new Matrix();
                // 90, 180, 270 (-90), 360 (0).
                rotater.postRotate(finalRotation);

                // The rotated copy swaps width and height for 90 and 270 degrees, which is why
                // workingBitmap must be recreated from it rather than reused.
                originalBitmap = Bitmap.createBitmap(originalBitmap,
                        0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(),
                        rotater, true);

                // Create mutable copy of original:
                workingBitmap =
                        originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

                // The rotation total is updated only after the redraw, and is kept modulo 360 so
                // that four quarter turns return it to 0.
                updateDisplay();

                // Store what we've already rotated it so far
                // in case activity is destroyed prior to saving meme.
                rotation = (rotation + finalRotation) % 360;

            }

        }

    } // End rotateBitmap(int amount).


    /**
     * Each press adds a quarter turn clockwise; the angle is not taken from the view argument.
     */
    public void rotateButton(View button) {
        // 90, 180, 270 (-90), 360 (0).
        rotateBitmap(90);
    }


    /**
     * Asks for a file name and saves the meme under it, adding .jpg when missing. An empty name
     * shows an error toast and nothing is saved.
     */
    private void showSaveAsDialog() {

        // Without permission this only asks for it; the dialog opens again once it is granted.
        if (!ensureStoragePermission(52))
            return;

        final EditText input = new EditText(QuickCreateActivity.this);

        new AlertDialog.Builder(QuickCreateActivity.this).setIcon(
                        android.R.drawable.ic_dialog_alert).setTitle(R.string.saveAs)
                        .setMessage(getString(R.string.saveAsDescription) + ":")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                String filename = input.getText().toString();

                                // Empty filename:
                                if (filename.length() == 0) {
                                    Toast.makeText(QuickCreateActivity.this,
                                            getString(R.string.saveAsFilenameError), Toast.LENGTH_SHORT).show();
                                } else {

                                    // The suffix test is case-sensitive, e.g. photo.JPG is saved
                                    // as photo.JPG.jpg, while photo.jpg is kept as typed.
                                    if (!filename.endsWith(".jpg"))
                                        saveMemeToFile(filename + ".jpg");
                                    else
                                        saveMemeToFile(filename);

                                }

                            }

                        }).setNegativeButton(R.string.cancel, null)
                        .setView(input).show();

    } // End showSaveAsDialog().


    /**
     * Writes the meme to a uniquely named JPEG in the app folder and registers it with the media
     * scanner. It then opens a chooser for an ACTION_SEND intent carrying the file's content URI.
     * Without the permission it only requests it with code 50, and any write or URI error ends in
     * a toast.
     */
    private void shareMeme() {

        boolean granted = ensureStoragePermission(50);

        if (granted) {

            if (imageLoaded) {

                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);

                shareIntent.setType("image/jpeg");

                Bitmap theMeme = drawMeme();

                // A fresh ten-digit suffix per share keeps earlier shared files from being
                // overwritten, e.g. sharememe4830172956.jpg.
                String uniqueID = "sharememe" + randomSuffix() + ".jpg";

                try {

                    // Ensure path for directory exists:
                    File path = new File(Environment.getExternalStorageDirectory(),
                            "GATM Meme Generator");
                    path.mkdirs();

                    File file = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "GATM Meme Generator", uniqueID);

                    // Write the file:
                    FileOutputStream fOut = new FileOutputStream(file);

                    theMeme.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

                    fOut.close();

                    // So that the image appears in the gallery:
                    MediaScannerConnection.scanFile(QuickCreateActivity.this,
                            new String[]{file.toString()}, null, null);

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "GATM Meme Generator");

                    // Content URI for the file from the app's file provider:
                    Uri uri = GenericFileProvider.
                                getUriForFile(getApplicationContext(),
                                "torrolor.gatm.provider", file);

                    // The stream extra carries the content URI from the file provider instead of a
                    // raw file path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    startActivity(Intent.createChooser(shareIntent,
                            getString(R.string.shareVia)));

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(QuickCreateActivity.this,
                            getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
                }

            }

        }

    } // End shareMeme().


    /**
     * Saves directly under a random name such as meme0193847562.jpg; if permission must first be
     * requested, code 51 resumes the save in onRequestPermissionsResult.
     */
    public void generateButton(View generateButton) {

        final boolean granted = ensureStoragePermission(51);

        if (granted)
            saveMemeToFile("meme" + randomSuffix() + ".jpg");

    }


    /**
     * Builds ten decimal digits, each from Math.random() * 10 truncated to 0 through 9, so the
     * result always has exactly ten characters and may start with zeros.
     */
    private String randomSuffix() {

        String suffix = "";

        for (int i=0;i < 10;i++)
            suffix += (int)(Math.random() * 10);

        return suffix;

    }


    /**
     * Request codes 50, 51 and 52 resume sharing, saving and the save-as dialog. When permission
     * is denied, each later case repeats the same check on the same result array and fails too.
     * Execution therefore reaches default and its toast, which also handles unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Callback for the result from requesting permissions.
        // A denied request falls through to the message below.

        switch (requestCode) {

        // If request code is as specified per caller:
        case 50:
            // Check if a result comes back (could be empty if user interrupts request):
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                shareMeme();
                break;
            }

        // Each granted branch breaks inside its if, so a granted result runs exactly one action.
        case 51:
            // Check if a result comes back:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                saveMemeToFile("meme" + randomSuffix() + ".jpg");
                break;
            }

        case 52:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                showSaveAsDialog();
                break;
            }

        default:
            Toast.makeText(QuickCreateActivity.this, "Need access to external storage to save or share images.",
                    Toast.LENGTH_LONG).show();
            break;

        }

    }


    /**
     * Flips caps mode and its menu label together; the preview is redrawn only when an image is
     * loaded, because drawMeme needs both bitmaps.
     */
    private void toggleCaps() {

        if (allCaps) {
            allCaps = false;
            capsMenuLabel = R.string.capsEnable;
        } else {
            allCaps = true;
            capsMenuLabel = R.string.capsDisable;
        }

        if (imageLoaded)
            updateDisplay();

    } // End toggleCaps().


    private void toggleSameFontSize() {

        if (sameFontSize) {
            sameFontSize = false;
            sameFontSizeMenuLabel = R.string.sameFontSizeEnable;
        } else {
            sameFontSize = true;
            sameFontSizeMenuLabel = R.string.sameFontSizeDisable;
        }

        if (imageLoaded)
            updateDisplay();

    } // End toggleSameFontSize().


    /**
     * Called each time the menu is shown, so clearing and re-adding picks up label changes made by
     * the toggles; item ids 10 and 11 must match onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always clear the existing menu and re-create new menu
        // in case title of checkbox needs to change.
        menu.clear();
        menu.add(Menu.NONE, 10, Menu.NONE, capsMenuLabel);
        menu.add(Menu.NONE, 11, Menu.NONE, sameFontSizeMenuLabel);
        return true;
    }


    /**
     * Unknown ids go to the superclass so other menu handling still works.
     */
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


    /**
     * Lets an on-screen view open the same options menu as the menu key.
     */
    public void openMenu(View openMenuButton) {
        this.openOptionsMenu();
    }


    public void shareImageButton(View shareImageButton) {
        shareMeme();
    }


    /**
     * Repaints workingBitmap from originalBitmap, then fits the top caption into 23% and the
     * bottom one into 20% of the image height. It shrinks the font one unit at a time until each
     * wrapped layout fits, optionally matches the two sizes, and draws each line centred with a
     * black outline under white fill. The returned bitmap is workingBitmap itself, not a copy.
     */
    private Bitmap drawMeme() {

        Bitmap meme = null;

        // Drawing the original over the whole working bitmap first erases the captions from the
        // previous redraw.
        Canvas myCanvas = new Canvas(workingBitmap);

        // Copy original onto the working bitmap:
        myCanvas.drawBitmap(originalBitmap, 0, 0, null);

        // Calculate bounding box for top and bottom text:
        int topMaxTextHeight = (int)(originalBitmap.getHeight() * 0.23);
        // Example: a 500 pixel tall image gives 115 pixels for the top box and 100 for the bottom,
        // and these values also serve as the starting font sizes.
        int bottomMaxTextHeight = (int)(originalBitmap.getHeight() * 0.20);

        // Create ultimate font:
        Typeface memeFont = Typeface.createFromAsset(getAssets(), "impact.ttf");

        // Text is measured with the outline paint, so the stroke is part of every layout height
        // compared against the box limits.
        TextPaint outlinePaint = new TextPaint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setARGB(255, 0, 0, 0);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setTextSize(topMaxTextHeight);
        outlinePaint.setTypeface(memeFont);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // A 5 pixel stroke is centred on the glyph edges, so drawing the white fill afterwards
        // leaves an outer black border that keeps text readable on any background.
        outlinePaint.setStrokeWidth(5);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(topMaxTextHeight);
        textPaint.setTypeface(memeFont);

        // Strings from text input boxes:
        EditText topInput = (EditText) findViewById(R.id.topText);
        String topText = topInput.getText().toString().trim();

        EditText bottomInput = (EditText) findViewById(R.id.bottomText);
        String bottomText = bottomInput.getText().toString().trim();

        // Placeholders appear only before any text has been entered, which gives a fresh preview
        // visible captions; later empty fields stay blank.
        if ((!textChanged) && topText.equals("") && bottomText.equals("")) {
            topText = "top text";
            bottomText = "bottom text";
        }

        if (allCaps) {
            topText = topText.toUpperCase(Locale.getDefault());
            bottomText = bottomText.toUpperCase(Locale.getDefault());
        }

        // Repeat loop until TextPaint's height is less than bounding box max.
        int topHeightTooHigh;
        int bottomHeightTooHigh;
        StaticLayout tempLayout;
        StaticLayout topSL = null;
        StaticLayout bottomSL = null;
        float topFinalFontSize;
        float bottomFinalFontSize;

        outlinePaint.getTextSize();

        // The size drops before the first layout, so the first try is one below the maximum, e.g.
        // 114 for a 115 pixel box, and the loop ends at the first size whose wrapped height fits;
        // the wrap width leaves about 5 pixels on each side.
        do {

            textPaint.setTextSize(textPaint.getTextSize() - 1);
            outlinePaint.setTextSize(outlinePaint.getTextSize() - 1);

            topSL = new StaticLayout(topText, outlinePaint, workingBitmap.getWidth() - 10,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            topFinalFontSize = outlinePaint.getTextSize();

            topHeightTooHigh = topSL.getHeight();

        } while (topHeightTooHigh > topMaxTextHeight);

        // Both paints start over at the bottom box height, because the top loop left them at the
        // top caption's size.
        textPaint.setTextSize(bottomMaxTextHeight);
        outlinePaint.setTextSize(bottomMaxTextHeight);

        outlinePaint.getTextSize();

        do {

            textPaint.setTextSize(textPaint.getTextSize() - 1);
            outlinePaint.setTextSize(outlinePaint.getTextSize() - 1);

            bottomSL = new StaticLayout(bottomText, outlinePaint, workingBitmap.getWidth() - 10,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            bottomFinalFontSize = outlinePaint.getTextSize();

            bottomHeightTooHigh = bottomSL.getHeight();

        } while (bottomHeightTooHigh > bottomMaxTextHeight);

        // If top or bottom has no text, we will change fonts.
        // So there is no reason to sync them.  Test that they are
        // different values first.
        if ((sameFontSize) && (topFinalFontSize != bottomFinalFontSize) && !topText.trim().equals("") && !bottomText.trim().equals("")) {

            // The smaller of the two fitted sizes wins, e.g. top 80 and bottom 60 both become 60,
            // and only the caption that had the larger size needs a new layout.
            textPaint.setTextSize(Math.min(topFinalFontSize, bottomFinalFontSize));
            outlinePaint.setTextSize(Math.min(topFinalFontSize, bottomFinalFontSize));

            // Re-layout the text that had the larger font at the smaller size:
            tempLayout = new StaticLayout((topFinalFontSize < bottomFinalFontSize)
                    ? bottomText : topText, outlinePaint,
                    workingBitmap.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            // The caption that was re-laid out takes the shared size, so the drawing steps below
            // use matching sizes and layouts.
            if (topFinalFontSize < bottomFinalFontSize) {
                bottomSL = tempLayout;
                bottomFinalFontSize = topFinalFontSize;
            } else {
                topSL = tempLayout;
                topFinalFontSize = bottomFinalFontSize;
            }

        }

        //   >> First draw *outline* text onto canvas, then draw *filling* text. <<

        // Reset both mins to top fontsize:
        textPaint.setTextSize(topFinalFontSize);
        outlinePaint.setTextSize(topFinalFontSize);

        // Find bottom of top text + textPaint.getTextSize()*1/2:
        int pos = 0;
        // Each line is cut from the caption between the previous and the current line end, then
        // trimmed so trailing spaces at the wrap point do not shift the centred text.
        for (int i = 0;i < topSL.getLineCount();i++) {
            // Each line's baseline sits half a font size above its layout bottom and 5 pixels
            // lower, which places the top caption near the upper edge.
            float textY = topSL.getLineBottom(i) - (textPaint.getTextSize() / 2) + 5;
            myCanvas.drawText(topText.substring(pos, topSL.getLineEnd(i)).trim(),
                    myCanvas.getWidth() / 2, textY, outlinePaint);
            myCanvas.drawText(topText.substring(pos, topSL.getLineEnd(i)).trim(),
                    myCanvas.getWidth() / 2, textY, textPaint);
            pos = topSL.getLineEnd(i);
        }

        // Reset both mins to bottom fontsize:
        textPaint.setTextSize(bottomFinalFontSize);
        outlinePaint.setTextSize(bottomFinalFontSize);

        pos = 0;
        for (int j = 0;j < bottomSL.getLineCount();j++) {
            // Shifting by canvas height minus layout height puts the bottom caption's last line
            // near the lower edge, e.g. on a 500 pixel canvas a 90 pixel layout starts at 410.
            float textY = (myCanvas.getHeight()-bottomSL.getHeight()) +
                    bottomSL.getLineBottom(j) - (textPaint.getTextSize() / 2);
            myCanvas.drawText(bottomText.substring(pos, bottomSL.getLineEnd(j)).trim(),
                    myCanvas.getWidth() / 2, textY, outlinePaint);
            myCanvas.drawText(bottomText.substring(pos, bottomSL.getLineEnd(j)).trim(),
                    myCanvas.getWidth() / 2, textY, textPaint);
            pos = bottomSL.getLineEnd(j);
        }

        // Callers get workingBitmap itself, so the next redraw changes the bitmap already shown or
        // being compressed.
        meme = workingBitmap;
        return meme;

    } // End drawMeme().


    /**
     * Draws only when workingBitmap exists, which makes calls before a successful image load do
     * nothing.
     */
    public void updateDisplay() {

        Bitmap meme;

        if (workingBitmap != null) {
            meme = drawMeme();
            memeImage.setImageBitmap(meme);
        }

    } // End updateDisplay().


    /**
     * The keys written here must match those read in onCreate; rotation is saved as a total and
     * replayed with one rotateBitmap call.
     */
    @Override
    protected void onSaveInstanceState(Bundle instanceState) {

        super.onSaveInstanceState(instanceState);
        instanceState.putBoolean("hasChanged", textChanged);
        instanceState.putInt("rotation", rotation);
        instanceState.putBoolean("caps", allCaps);
        instanceState.putBoolean("sameFontSize", sameFontSize);

    }


} // End class QuickCreateActivity.
