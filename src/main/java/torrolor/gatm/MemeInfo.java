/*
 * Shared view of a meme, implemented by Meme and CustomMeme, that MemeInfoComparator sorts and
 * ImageButtonTouchListener reads.
 */
package torrolor.gatm;

public interface MemeInfo {
	public String getName();
	
	public void setLastModified(long lastModified);
	public void setFavorite(boolean favorite);
	
	public int getViewCount();
	public void setLastSeen(long lastSeen);
	public long getLastModified();
	public long getLastSeen();
	
	public long getId();
	public int getImageResource();
	public boolean isFavorite();

}
