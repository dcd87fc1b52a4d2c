/*
 * Downloads a meme's thumbnail and full image into the app's external files folder on a background
 * thread, then reports the outcome to the display or browse activity that started it. download
 * builds both addresses from the given file names and refuses names that would resolve outside the
 * files folder. It then checks connectivity and fetches the thumbnail first, unless
 * hasThumbResource is set. The original is fetched only if the thumbnail step did not fail, and a
 * fully successful run sets MainActivity's two list-changed flags. errorMessage carries the
 * outcome to onPostExecute, where null means success.
 */
package torrolor.gatm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MemeDownloadTask extends AsyncTask<Integer, Integer, Void> {
	
	/**
	 * Stays null unless a step fails. Its value when download returns is exactly what the activity
	 * receives.
	 */
	private String errorMessage;
	private Activity activity;
	
	/**
	 * Name to use for locally storing the file
	 */
	private String originalName;
	
	/**
	 * Name to use for locally storing the thumbnail
	 */
	private String thumbName;
	
	/**
	 * When set, the thumbnail is not downloaded and only the original is fetched
	 */
	private boolean hasThumbResource;
	
	/**
	 * ID to load the thumbnail to bitmap map with
	 */
	private long id;
	
	public MemeDownloadTask(Activity activity, long id, String downloadName, String thumbName, boolean hasThumbResource)
	{
		this.activity = activity;
		this.originalName = downloadName;
		this.thumbName = thumbName;
		this.hasThumbResource = hasThumbResource;
		this.id = id;
	}
	
	private void download()
	{
		URL urlDirect = null;
		URL urlThumb = null;
		
		// Prepare download URL
		try {
			// The names are appended as given, so the same strings serve both as remote paths and
			// as local file names.
			urlDirect = new URL("http://meme-server.example/memes/" + originalName);
			urlThumb = new URL("http://meme-server.example/memes/" + thumbName);
		} catch (MalformedURLException e) {
			errorMessage = activity.getString(R.string.errAddress);
			e.printStackTrace();
		}
		
		// Local file names must resolve inside the app's files folder
		if (!isInsideFilesDir(originalName) || !isInsideFilesDir(thumbName))
		{
			// Both names are checked even when hasThumbResource skips the thumbnail. Clearing both
			// addresses routes this case past all network work, like an address error. For
			// example, a name "../x" canonicalizes to the folder's parent and is refused.
			errorMessage = activity.getString(R.string.errAddress);
			urlDirect = null;
			urlThumb = null;
		}
		
		// Proceed only if URL was successfully assembled
		if (urlDirect != null && urlThumb != null)
		{
			// Download if network is available only
			if (isNetworkAvailable())
			{
				try
				{
					// Set only by a failed thumbnail transfer. It skips both the bitmap load and
					// the original download.
					boolean errorFlag = false;
					
					if (!hasThumbResource)
					{
						// Download thumbnail
						Log.d("DownloadMeme", "Downloading thumb");
						byte buffer[] = new byte[4096];
						// A failure here or in openOutput jumps to the outer catch, so the message
						// becomes errReading rather than downloadFailed.
						InputStream networkStream = ((HttpURLConnection) urlThumb.openConnection()).getInputStream();
						File downloadedImage = new File(activity.getExternalFilesDir(null), thumbName);
						
						// Any earlier copy stored under this name is removed before the new bytes
						// are written.
						if (downloadedImage.exists())
						{
							downloadedImage.delete();
							downloadedImage = new File(activity.getExternalFilesDir(null), thumbName);
						}
						
						OutputStream outputStream = openOutput(downloadedImage, networkStream);
						try
						{
							// Read
							int bytes = 0;
							// Copies until read returns -1. Each pass writes only the count just
							// read, so a short read of 1000 bytes writes those 1000 and not the
							// whole 4096-byte buffer.
							while ((bytes = networkStream.read(buffer, 0, buffer.length)) >= 0)
								outputStream.write(buffer, 0, bytes);
						}
						catch (IOException e)
						{
							// Record the failure
							errorMessage = activity.getString(R.string.downloadFailed);
							errorFlag = true;
							
							// Delete partial download file
							File downloadedThumbnail = new File(activity.getExternalFilesDir(null), thumbName);
							// Removing the partial file means no truncated thumbnail is left under
							// this name.
							if (downloadedThumbnail.exists())
								downloadedThumbnail.delete();
						}
						finally
						{
							// Closing in finally releases the file even after a failed copy.
							// Afterwards only a complete thumbnail is loaded into memory under
							// this entry's id.
							outputStream.close();
						}
						
						// Load the thumbnail and clean up
						if (!errorFlag)
							MemeList.loadExternalBitmap(activity, id, thumbName);
						networkStream.close();
					}
					
					// Download original file
					if (!errorFlag)
					{
						Log.d("DownloadMeme", "Downloading original");
						byte buffer[] = new byte[4096];
						InputStream networkStream = ((HttpURLConnection) urlDirect.openConnection()).getInputStream();
						File downloadedImage = new File(activity.getExternalFilesDir(null), originalName);
						
						if (downloadedImage.exists())
						{
							downloadedImage.delete();
							downloadedImage = new File(activity.getExternalFilesDir(null), originalName);
						}
						
						OutputStream outputStream = openOutput(downloadedImage, networkStream);
						try
						{
							int bytes = 0;
							while ((bytes = networkStream.read(buffer, 0, buffer.length)) >= 0)
								outputStream.write(buffer, 0, bytes);
						}
						catch (IOException e)
						{
							// A failed original does not set errorFlag. The message alone is
							// enough to keep the list-changed flags below from being set.
							errorMessage = activity.getString(R.string.downloadFailed);
							
							File downloadedOriginal = new File(activity.getExternalFilesDir(null), originalName);
							if (downloadedOriginal.exists())
								downloadedOriginal.delete();
						}
						finally
						{
							outputStream.close();
						}
						networkStream.close();
					}

				}
				catch (IOException e)
				{
					errorMessage = activity.getString(R.string.errReading);
					e.printStackTrace();
				}
			}
			else
				errorMessage = activity.getString(R.string.errNetwork);
			
			// Prepare job finishing
			if (errorMessage == null)
			{
				// Set flags for notifying that the downloaded meme list has been changed
				MainActivity.browseListChanged = true;
				// Both flags are set together, and only while errorMessage is still null, which
				// the no-network branch also prevents.
				MainActivity.createListChanged = true;
			}
		}
		
	}

	/**
	 * Checks that a file name resolves to a location inside the app's files folder
	 * @param name file name to check
	 * @return true if the resulting file lies inside the files folder
	 */
	private boolean isInsideFilesDir(String name)
	{
		File base = activity.getExternalFilesDir(null);
		try
		{
			// When getExternalFilesDir returns null, the check falls back to the process's current
			// directory. new File(null, name) then resolves name against that same directory.
			String basePath = (base != null ? base : new File("")).getCanonicalPath();
			String targetPath = new File(base, name).getCanonicalPath();
			// The added separator stops a sibling such as "/a/files2/x" from passing for base
			// "/a/files". A name that resolves to the folder itself, such as ".", fails too.
			return targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Opens the file that a download is written to; when that fails, the network stream is
	 * closed before the failure is passed on
	 */
	static OutputStream openOutput(File file, InputStream networkStream) throws IOException
	{
		try
		{
			return new FileOutputStream(file);
		}
		catch (IOException e)
		{
			// The network stream is opened before the file, so it is closed here when the file
			// cannot be created. The original exception is then rethrown unchanged.
			networkStream.close();
			throw e;
		}
	}
	
	/**
	 * Checks if the device is connected to a network
	 * @return true if a connected network is available
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		return ((networkInfo != null) && networkInfo.isConnected());
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected void onProgressUpdate(Integer... publish) {
		
	}

	@Override
	protected Void doInBackground(Integer... params) {
		// Runs off the UI thread, and the only result it leaves is errorMessage.
		download();
		return null;
	}

	/**
	 * Runs on the UI thread. IrregularBrowseActivity receives the message through loadImage
	 * instead of onImageLoaded, and any other activity gets no report.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Report back what happened
		if (activity instanceof RegularDisplayActivity)
			((RegularDisplayActivity) activity).onImageLoaded(errorMessage);
		else if (activity instanceof RegularBrowseActivity)
			((RegularBrowseActivity) activity).onImageLoaded(errorMessage);
		else if (activity instanceof IrregularDisplayActivity)
			((IrregularDisplayActivity) activity).onImageLoaded(errorMessage);
		else if (activity instanceof IrregularBrowseActivity)
			((IrregularBrowseActivity) activity).loadImage(errorMessage);
	}

}
