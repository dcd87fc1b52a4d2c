package torrolor.gatm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A meme with a single top and bottom text. Equality is by id alone, across any MemeInfo.
 */
public class CustomMeme implements MemeInfo, Serializable {
	private int id;
	private String name;
	
	private int width;
	private int maxLength; // maximum text length
	private boolean favorite;
	private String topText;
	private String bottomText;

	private int viewCount; // view count
	
	private boolean captionsLoaded;
	private ArrayList<Caption> captions;
	
	private int rating; // rating
	private int position;
	
	public String sourceName;
	public String sourceUrl;
	
	public boolean ready;	
	public long lastViewed;
	public long lastSeen;

	public String toString() {
		return getName();
	}
	
	public String getName() {
		return name;
	}
	
	public int getViewCount() {
		return viewCount;
	}
	
	public long getLastViewed() {
		return lastViewed;
	}
	
	public int getRating() {
		return rating;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Texts default to "" and stay "" when null is passed. Otherwise they are always uppercased,
	 * whatever the text.
	 */
	public CustomMeme(int id, String name, int rating, int position, int totalWidth, int maxLength, String topText, String bottomText, int viewCount) {
		this.ready = false;
		this.lastViewed = 0;
		this.lastSeen = -1;
		this.rating = -1;
		this.position = -1;
		this.topText = "";
		this.bottomText = "";
		this.viewCount = 0;
		this.captionsLoaded = false;
		
		this.name = name;
		this.id = id;
		this.rating = rating;
		this.position = position;

		this.width = totalWidth;
		this.maxLength = maxLength;		
		
		if (topText != null) {
			this.topText = topText.toUpperCase(Locale.getDefault());
		}
		if (bottomText != null) {
			this.bottomText = bottomText.toUpperCase(Locale.getDefault());
		}		
		this.viewCount = viewCount;
		
		this.ready = true;
	}

	/**
	 * Width and maxLength of -1 mark them as unset.
	 */
	public CustomMeme(int id, String name, int rating, int position, String topText, String bottomText, int viewCount) {
		this(id, name, rating, position, -1, -1, topText, bottomText, viewCount);
	}
	
	/**
	 * Rating and position keep their -1 defaults, and ready ends false.
	 */
	public CustomMeme(int id, String name, String sourceName, String sourceUrl, int totalWidth, int maxLength, String topText, String bottomText, int viewCount) {
		this.ready = false;
		this.lastViewed = 0;
		this.lastSeen = -1;
		this.rating = -1;
		this.position = -1;
		this.topText = "";
		this.bottomText = "";
		this.viewCount = 0;
		this.captionsLoaded = false;

		this.name = name;
		this.id = id;

		this.sourceName = sourceName;
		this.sourceUrl = sourceUrl;

		this.width = totalWidth;
		this.maxLength = maxLength;
		
		if (topText != null) {
			this.topText = topText.toUpperCase(Locale.getDefault());
		}
		if (bottomText != null) {
			this.bottomText = bottomText.toUpperCase(Locale.getDefault());
		}		
		this.viewCount = viewCount;

		this.ready = false;
	}

	public CustomMeme(int id, String name, String sourceName, String sourceUrl, String topText, String bottomText, int viewCount) {
		this(id, name, sourceName, sourceUrl, -1, -1, topText, bottomText, viewCount);
	}
	
	/**
	 * Unlike the constructors, a null text throws here instead of becoming "".
	 */
	public void setTopText(String topText) {
		this.topText = topText.toUpperCase(Locale.getDefault());
	}
	
	public void setBottomText(String bottomText) {
		this.bottomText = bottomText.toUpperCase(Locale.getDefault());
	}
	
	public void setLastViewed(long lastViewed) {
		this.lastViewed = lastViewed;
	}
	
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public long getLastSeen() {
		return lastSeen;
	}
	
	public void setCaptions(ArrayList<Caption> captions) {
		this.captions = captions;
		this.captionsLoaded = true;
	}
	
	public long getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MemeInfo) {
			MemeInfo meme = (MemeInfo) obj;
			if (getId() == meme.getId()) return true;
		}
		return false;
	}

	/** From the id alone, as equals compares ids. */
	@Override
	public int hashCode() {
		return (int) (getId() ^ (getId() >>> 32));
	}

	public int getWidth() {
		return width;
	}	
	
	/**
	 * With the unset width of -1, the result depends on the scale. Example: scale 0.5 gives 0, and
	 * scale 2 gives -2.
	 */
	public int scaledWidth(double scale) {
		return (int) (width * scale);
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	/**
	 * The same truncation applies, so an unset maxLength of -1 scales to 0 or to a negative
	 * number.
	 */
	public int scaledMaxLength(double scale) {
		return (int) (maxLength * scale);
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public String getTopText() {
		return topText;
	}
	
	public String getBottomText() {
		return bottomText;
	}
	
	public boolean isCaptionsLoaded() {
		return captionsLoaded;
	}
	
	public ArrayList<Caption> getCaptions() {
		return captions;
	}
}
