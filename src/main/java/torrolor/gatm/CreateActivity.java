/*
 * Creates a custom meme entry from a picture the user chooses. choosePictureButton opens a content
 * chooser with request code 1, and onActivityResult decodes the chosen image, downsampled, into
 * the picture field and previews it. addButton then checks that a name and a picture are present
 * and writes the same bitmap as JPEG under two names. It returns a MemeItem in the "meme" extra
 * and closes.
 */
package torrolor.gatm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds an own meme: the user picks a picture and names it. The picture is stored in the external
 * files folder and a MemeItem goes back to the custom tab with result code 1.
 */
public class CreateActivity extends Activity {
	/**
	 * Null until a picture decodes. A failed decode sets it back to null, and addButton refuses to
	 * save while it is null.
	 */
	private Bitmap picture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		setTitle(R.string.customMeme);
	}

	public void choosePictureButton(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			picture = loadPicture(data.getData());
			if (picture == null) {
				Toast.makeText(this, getString(R.string.unableToDecode), Toast.LENGTH_SHORT).show();
			}
			((ImageView) findViewById(R.id.createPicture)).setImageBitmap(picture);
		}
	}

	/** The picture, sampled down as QuickCreateActivity does to keep it within 600 x 600 pixels. */
	private Bitmap loadPicture(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This first pass reads only the dimensions, so a very large image is never allocated
			// in full just to measure it.
			bounds.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			// Content that is not a decodable image leaves the bounds at zero or below, and that
			// counts as a failed load.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
			BitmapFactory.Options options = RegularDisplayActivity.decodeOptions();
			options.inSampleSize = 1;
			// Raises the sample size until the sampled pixel count is at most 360000. Example,
			// 2000 x 1500: size 1 gives 3000000, size 2 gives 1000 * 750 = 750000, size 3 gives
			// 666 * 500 = 333000, so the loop stops at 3.
			while ((bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) > 600 * 600) {
				options.inSampleSize++;
			}
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void addButton(View view) {
		String name = ((EditText) findViewById(R.id.createName)).getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, getString(R.string.errNoName), Toast.LENGTH_SHORT).show();
			return;
		}
		if (picture == null) {
			Toast.makeText(this, getString(R.string.errNoPicture), Toast.LENGTH_SHORT).show();
			return;
		}
		// Template ids are small numbers, so the time in milliseconds is an id that none uses.
		long id = System.currentTimeMillis();
		// Both file names come from the same id. For example, id 42 gives "custom42.jpg" and
		// "custom42thumb.jpg".
		MemeItem item = new MemeItem(id, name, "custom" + id + ".jpg", "custom" + id + "thumb.jpg", 0);
		try {
			// The thumbnail and the full file get the identical bitmap at quality 90. Nothing is
			// scaled further here.
			savePicture(item.getThumbFile());
			savePicture(item.getFullFile());
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.msgUnableToWrite), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra("meme", item);
		setResult(1, result);
		finish();
	}

	private void savePicture(String fileName) throws IOException {
		// Written to the app-specific external files folder, the same place the browse and display
		// screens read template pictures from.
		FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), fileName));
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
