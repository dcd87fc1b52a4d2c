/*
 * Downloads the newest-entries list on a background thread. When the first line is the expected
 * marker, the full reply is saved to a file named "newest" in the app's external files folder.
 * doInBackground runs fetchNewest, which leaves resultMessage null on success or sets one
 * localized error string. onPostExecute then passes that message to the activity through
 * onNewestReady, if it is a ListActivity.
 */
package torrolor.gatm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class for handling fetching files from the website
 *
 */
public class NewestListTask extends AsyncTask<Integer, Integer, Void> {
	
	/**
	 * Resulting message
	 */
	private String resultMessage;
	
	/**
	 * The activity to notify about the ready list
	 */
	private Activity activity;
	
	public NewestListTask(Activity activity)
	{
		this.activity = activity;
	}
	
	private void fetchNewest()
	{
		URL url = null;
		
		// Prepare download URL
		try {
			url = new URL("http://meme-server.example/newest.php");
		} catch (MalformedURLException e) {
			// url stays null, so the rest of the method is skipped with only this message set.
			resultMessage = activity.getString(R.string.errAddress);
			e.printStackTrace();
		}
		
		// Proceed only if URL was successfully assembled
		if (url != null)
		{
			// Download if network is available only
			if (isNetworkAvailable())
			{
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new InputStreamReader(url.openStream()));
					
					// First line tells whether the server returned results
					String buffered = reader.readLine();
					String newline = "\n";
					// The marker line is saved as the file's first line. All lines are rejoined
					// with "\n", because readLine drops the original line endings.
					String dataset = buffered + newline;
					
					// The comparisons ignore case. A reply with no lines gives null here, which
					// matches none of the known replies and is reported as errReading.
					if ("Start memes".equalsIgnoreCase(buffered))
					{
						// Read results
						while ( (buffered = reader.readLine()) != null)
							dataset = dataset + buffered + newline;
						
						File savePath = new File(activity.getExternalFilesDir(null), "newest");
						// An existing "newest" file is overwritten rather than appended to.
						BufferedWriter writer = new BufferedWriter(new FileWriter(savePath));
						try
						{
							writer.write(dataset);
						}
						finally
						{
							writer.close();
						}
					}
					else
						if ("Could not connect".equalsIgnoreCase(buffered))
							resultMessage = activity.getString(R.string.errConnect);
						else
							if ("No results".equalsIgnoreCase(buffered))
								resultMessage = activity.getString(R.string.errNoResult);
							else
								resultMessage = activity.getString(R.string.errReading);
				}
				catch (IOException e)
				{
					// Opening the stream, reading and writing the file all share this one message.
					resultMessage = activity.getString(R.string.errReading);
					e.printStackTrace();
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							// A failure to close is ignored, since the outcome is already
							// recorded.
							reader.close();
						}
						catch (IOException e)
						{}
					}
				}
			}
			else
				resultMessage = activity.getString(R.string.errNetwork);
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
		fetchNewest();
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground. Any other activity type is not notified.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Notify the intended activity about success/failure
		if (activity instanceof ListActivity)
			((ListActivity) activity).onNewestReady(resultMessage);
		
	}

}
