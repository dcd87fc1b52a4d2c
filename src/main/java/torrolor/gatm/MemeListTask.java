/*
 * Fetches the captions of one meme by id on a background thread and hands them, with any error
 * message, to the browse activity that started it. fetchCaptions expects the reply's first line to
 * be the "Start memes" marker. It then turns every five following lines into one Caption: four
 * text lines and a time. Captions are numbered from 1 in the order received. onPostExecute
 * delivers the list and message on the UI thread; the list is empty rather than null when nothing
 * was fetched.
 */
package torrolor.gatm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MemeListTask extends AsyncTask<Integer, Integer, Void> {
	
	private Activity activity;
	/**
	 * Filled by doInBackground and read by onPostExecute, which AsyncTask always runs after it.
	 */
	private ArrayList<Caption> captions;
	private String errorMessage;
	private long memeId;
	
	public MemeListTask(Activity activity, long memeId)
	{
		this.activity = activity;
		this.memeId = memeId;
	}
	
	private ArrayList<Caption> fetchCaptions()
	{
		ArrayList<Caption> results = new ArrayList<Caption>();
		URL url = null;
		
		try
		{
			// The id is a long, so the query value is always plain digits, possibly with a leading
			// minus.
			url = new URL("http://meme-server.example/fetch3.php?id=" + memeId);
		}
		catch (MalformedURLException e)
		{
			errorMessage = activity.getString(R.string.errAddress);
			e.printStackTrace();
		}
		
		// Check if assembly of URL was successful
		if (url != null)
		{
			if (isNetworkAvailable())
			{
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new InputStreamReader(url.openStream()));
					
					// First line tells whether the server returned results
					String buffered = reader.readLine();
					// Counts from 1, so the third complete record received gets number 3.
					int number = 1;

					// Process results
					if ("Start memes".equalsIgnoreCase(buffered))
					{							
						while ( (buffered = reader.readLine()) != null)
						{
							Caption newCaption = new Caption();
							if (buffered != null)
								newCaption.lines.add(buffered);
								
							// Three more reads complete the four text lines. At end of stream a
							// missing line is simply skipped, so a caption can hold fewer than
							// four.
							for (int i=0; i<3; i++)
							{
								buffered = reader.readLine();
								if (buffered != null)
									newCaption.lines.add(buffered);
							}
							
							// Parse the time the caption was added
							buffered = reader.readLine();
							// The fifth line of each record must be a long. If the stream already
							// ended, parseLong receives null and throws NumberFormatException.
							try
							{
								newCaption.time = Long.parseLong(buffered);
							}
							catch (NumberFormatException e)
							{
								errorMessage = activity.getString(R.string.errInterpet);
								e.printStackTrace();
								// Parsing stops at the first bad time, but captions added before
								// it are still returned along with errInterpet.
								break;
							}
							
							// Number the caption and add it to the results
							newCaption.number = number;
							number++;
							results.add(newCaption);
						}
					}
					else
						if ("Could not connect".equalsIgnoreCase(buffered))
							errorMessage = activity.getString(R.string.errConnect);
						else
							if ("No results".equalsIgnoreCase(buffered))
								errorMessage = activity.getString(R.string.errNoResult);
							else
								errorMessage = activity.getString(R.string.errReading);
				}
				catch (IOException e)
				{
					errorMessage = activity.getString(R.string.errReading);
					e.printStackTrace();
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch (IOException e)
						{}
					}
				}
			}
			else
				errorMessage = activity.getString(R.string.errNetwork);
		}

		return results;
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
		// Do nothing
	}

	@Override
	protected Void doInBackground(Integer... params) {
		captions = fetchCaptions();
		return null;
	}
	
	/**
	 * Activities other than the two browse types receive neither the captions nor the message.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Hand the fetched captions to the browsing activity
		if (activity instanceof RegularBrowseActivity)
			((RegularBrowseActivity) activity).onCaptionsLoaded(captions, errorMessage);
		else if (activity instanceof IrregularBrowseActivity)
			((IrregularBrowseActivity) activity).onCaptionsLoaded(captions, errorMessage);
	}
	
}
