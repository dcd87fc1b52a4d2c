package torrolor.gatm;

/**
 * Common view of Meme and CustomMeme used for sorting, equality and favorites.
 */
public interface MemeInfo {
	public String getName();
	
	public void setLastViewed(long lastViewed);
	public void setFavorite(boolean favorite);
	
	public int getViewCount();
	public void setLastSeen(long lastSeen);
	public long getLastViewed();
	public long getLastSeen();
	
	public long getId();
	public int getRating();
	public boolean isFavorite();

}
