/*
 * Holds a remote meme entry's id, title, vote count and two file names behind the MemeInfo
 * interface. Values such entries do not track come back fixed: -1 for both times and the image
 * resource, and false for favorite. Their setters do nothing. Equality and hashing use only the
 * id, so an item equals any MemeInfo with the same id.
 */
package torrolor.gatm;

import java.io.Serializable;

/**
 * Meme entry holding a title, an id, a vote count
 * and the names of its thumbnail and full image files
 *
 */
public class MemeItem implements MemeInfo, Serializable {
	
	/**
	 * Primary meme info
	 */
	private int votes = 0;
	private String title;
	private String thumbFile;
	private String fullFile;
	
	private long id;
	
	public MemeItem(long id, String title, String thumbFile, String fullFile, int votes)
	{
		this.title = title;
		this.id = id;
		this.votes = votes;
		this.thumbFile = thumbFile;
		this.fullFile = fullFile;
	}


	@Override
	public String getName() {
		return title;
	}
	
	@Override
	public void setLastModified(long time) {
	}


	@Override
	public void setFavorite(boolean on) {
		
	}


	/**
	 * The vote count is what the interface reports as the view count.
	 */
	@Override
	public int getViewCount() {
		return votes;
	}


	@Override
	public void setLastSeen(long time) {
		
	}


	@Override
	public long getLastModified() {
		return -1;
	}
	
	@Override
	public long getLastSeen() {
		return -1;
	}
	
	@Override
	public long getId()
	{
		return id;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof MemeInfo)
		{
			MemeInfo m = (MemeInfo) o;
			if (this.getId() == m.getId())
				return true;
		}
		return false;
	}

	/** From the id alone, as equals compares ids. */
	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into 32 bits: for id 0x100000002, the high half 1 XOR the low half 2
		// gives 3.
		return (int) (getId() ^ (getId() >>> 32));
	}


	@Override
	public int getImageResource() {
		return -1;
	}


	public String getThumbFile() {
		return thumbFile;
	}
	

	public String getFullFile() {
		return fullFile;
	}


	@Override
	public boolean isFavorite() {
		return false;
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
}
