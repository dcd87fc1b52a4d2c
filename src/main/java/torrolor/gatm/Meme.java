package torrolor.gatm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A meme template whose text lines are placed in matching regions. Equality is by id alone, so a
 * Meme and a CustomMeme with the same id compare equal.
 */
public class Meme implements MemeInfo, Serializable {
	private int id;
	private String name;
	private String title;
	
	private Bounds[] regions;
	private String[] texts;
	private int width;
	private boolean upperCase;
	private boolean locked;
	private boolean hidden;
	private boolean favorite;
	private int maxLength; // maximum text length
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

	public String getName() {
		return name;
	}
	
	/**
	 * num must be a valid index into texts.
	 */
	public String getText(int num) {
		return texts[num];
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
	 * rating and position start at -1 and are then overwritten from the arguments. ready becomes
	 * true only after every field is set.
	 */
	public Meme(int id, String name, int rating, int position, int width, String[] texts, Bounds[] regions, String title, boolean upperCase, boolean locked, boolean hidden, int maxLength, int viewCount) {
		this.ready = false;
		this.lastViewed = 0;
		this.lastSeen = -1;
		this.rating = -1;
		this.position = -1;
		this.viewCount = 0;
		this.captionsLoaded = false;
		
		this.name = name;
		this.id = id;
		this.rating = rating;
		this.position = position;

		this.width = width;
		this.texts = texts;
		// The caller's array is stored, not copied, so uppercasing rewrites the caller's strings
		// in place. Every element must be non-null when upperCase is set.
		if (upperCase) {
			for (int i = 0; i < texts.length; i++) {
				this.texts[i] = texts[i].toUpperCase(Locale.getDefault());
			}
		}
		this.regions = regions;
		this.title = title;
		this.upperCase = upperCase;
		this.locked = locked;
		this.hidden = hidden;
		this.maxLength = maxLength;
		this.viewCount = viewCount;
		
		this.ready = true;
	}

	/**
	 * Rating and position keep their -1 defaults here. ready is left false at the end, unlike the
	 * other constructor.
	 */
	public Meme(int id, String name, String sourceName, String sourceUrl, int width, String[] texts, Bounds[] regions, String title, boolean upperCase, boolean locked, boolean hidden, int maxLength, int viewCount) {
		this.ready = false;
		this.lastViewed = 0;
		this.lastSeen = -1;
		this.rating = -1;
		this.position = -1;
		this.viewCount = 0;
		this.captionsLoaded = false;

		this.name = name;
		this.id = id;

		this.sourceName = sourceName;
		this.sourceUrl = sourceUrl;
		
		this.width = width;
		this.texts = texts;
		if (upperCase) {
			for (int i = 0; i < texts.length; i++) {
				this.texts[i] = texts[i].toUpperCase(Locale.getDefault());
			}
		}
		this.regions = regions;
		this.title = title;
		this.upperCase = upperCase;
		this.locked = locked;
		this.hidden = hidden;
		this.maxLength = maxLength;
		this.viewCount = viewCount;

		this.ready = false;
	}
	
	/**
	 * The upperCase flag also applies to later edits. A null text throws only when upperCase is
	 * set.
	 */
	public void setText(int num, String text) {
		if (upperCase) {
			this.texts[num] = text.toUpperCase(Locale.getDefault());
		} else {
			this.texts[num] = text;
		}
	}
	
	public void setLastViewed(long lastViewed) {
		this.lastViewed = lastViewed;
	}
	
	public void setCaptions(ArrayList<Caption> captions) {
		this.captions = captions;
		this.captionsLoaded = true;
	}
	
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public Bounds getRegion(int n) {
		return regions[n];
	}
	
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public long getLastSeen() {
		return lastSeen;
	}
	
	/**
	 * The int id is widened to long to match MemeInfo.
	 */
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
	
	public boolean isFavorite() {
		return favorite;
	}
	
	public String getTitle() {
		return title;
	}

	public boolean isUpperCase() {
		return upperCase;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public boolean isCaptionsLoaded() {
		return captionsLoaded;
	}
	
	public ArrayList<Caption> getCaptions() {
		return captions;
	}
}
