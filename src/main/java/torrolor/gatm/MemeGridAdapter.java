/*
 * Adapts a list of MemeInfo entries to grid or list cells, drawing each entry's thumbnail plus a
 * "new" star and a favorite or not-downloaded badge. The constructor sorts the given list in place
 * and decodes four indicator bitmaps that all instances share. getView picks the cell layout from
 * the parent view's type and looks the thumbnail up in MemeList.bitmaps by id. It chooses the
 * badges from the fields of Meme or CustomMeme entries.
 */
package torrolor.gatm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MemeGridAdapter extends BaseAdapter {
	
	/**
	 * Static and replaced by every constructor call, so all instances inflate with the inflater
	 * from the activity of the most recently created adapter.
	 */
	private static LayoutInflater inflater;
	private Activity activity;	
	private ArrayList<MemeInfo> items;
	
	// Make it static so they are loaded only once
	private static Bitmap heartBitmap;
	private static Bitmap downloadIndicatorBitmap;
	private static Bitmap starBitmap;
	private static Bitmap notDownloadedBitmap;
	
	private boolean showStars;
	
	public MemeGridAdapter(Activity activity, ArrayList<MemeInfo> loadedItems, Comparator<MemeInfo> c, boolean showStars)
	{
		this.activity = activity;
		items = loadedItems;
		this.showStars = showStars;
		// items is the caller's own list, so the caller sees this reordering and every later add,
		// clear or sort.
		Collections.sort(items, c);
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Load indicator bitmaps if not available
		if (heartBitmap == null || downloadIndicatorBitmap == null || starBitmap == null || notDownloadedBitmap == null)
		{
			// If any one of the four bitmaps is missing, all four are decoded again.
			heartBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.heart);
			downloadIndicatorBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.downloadindicator);
			starBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star);
			notDownloadedBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.notdownloaded);
		}

	}
	
	/**
	 * Unlike add, this does not notify observers, and neither does sort. The view refreshes only
	 * on a later notification.
	 */
	public void clear()
	{
		items.clear();
	}
	
	public void add(MemeInfo info)
	{
		items.add(info);
		notifyDataSetChanged();
	}
	
	public void sort(Comparator<MemeInfo> c)
	{
		Collections.sort(items, c);
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return items.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A recycled cell is reused as it is. That is why every image view below is set on each
		// call, even to null, to clear badges left over from the cell's previous entry.
		if (convertView == null)
		{
			// Any parent other than a GridView gets the text layout, but the title is filled in
			// only when the parent is a ListView.
			if (parent instanceof GridView)
				v = inflater.inflate(R.layout.imageitem, null);
			else
				v = inflater.inflate(R.layout.imagetextitem, null);
		}
		
		ImageView img = (ImageView)v.findViewById(R.id.imagetextimage);
		ImageView imgStar = (ImageView) v.findViewById(R.id.imagetextimagenew);
		ImageView imgIndicator = (ImageView) v.findViewById(R.id.imagetextimagefavorite);
		
		if (parent instanceof ListView)
		{
			TextView textView = (TextView) v.findViewById(R.id.imagetexttext);
			textView.setText(((MemeInfo)getItem(position)).getName());
		}
		
		// Load heart bitmap, which is shown at all times if favorite
		Bitmap indicator;
		Bitmap folder;
		Bitmap star;
		
		indicator = heartBitmap;
		folder = downloadIndicatorBitmap;
		
		// Show indicator if meme has not been downloaded and
		// the meme has not been manually added to device by user
		boolean showDownloadIndicator = false;
		
		// Only Meme and CustomMeme entries can get a star or a download badge. Any other type gets
		// neither.
		if (getItem(position) instanceof CustomMeme)
		{
			CustomMeme c = (CustomMeme) getItem(position);
			// The download badge is chosen only when the entry is not marked ready and its source
			// file is also absent from the external files folder.
			if ((!c.ready) && (!new File(activity.getExternalFilesDir(null), c.sourceName).exists()))
			{
					showDownloadIndicator = true;
			}
			// The star marks an entry changed since it was last seen: lastSeen 100 with
			// lastModified 150 shows it, while equal times count as seen.
			if (c.lastSeen >= c.lastModified)
				star = null;
			else
				star = starBitmap;
		}
		else if (getItem(position) instanceof Meme)
		{
			Meme m = (Meme) getItem(position);
			if ((!m.ready) && (!new File(activity.getExternalFilesDir(null), m.sourceName).exists()))
			{
				showDownloadIndicator = true;
			}
			if (m.lastSeen >= m.lastModified)
				star = null;
			else
				star = starBitmap;
		}
		else
			star = null;

		Bitmap actualBitmap = MemeList.bitmaps.get(((MemeInfo) getItem(position)).getId());
		if (actualBitmap == null)
		{
			// An entry with no bitmap stored under its id shows the not-downloaded placeholder
			// instead.
			img.setImageBitmap(notDownloadedBitmap);
		}
		else
			img.setImageBitmap(actualBitmap);

		if (showStars && (star != null))
			imgStar.setImageBitmap(star);
		else
			imgStar.setImageBitmap(null);
		// The heart takes the badge slot ahead of the download badge, so a favorite that is not
		// downloaded shows only the heart.
		if (((MemeInfo) getItem(position)).isFavorite())
			imgIndicator.setImageBitmap(indicator);
		else if (showDownloadIndicator)
			imgIndicator.setImageBitmap(folder);
		else
			imgIndicator.setImageBitmap(null);

	    return v;
	}

}
