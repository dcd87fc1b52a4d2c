/*
 * Describes a meme with one top and one bottom text, built either from bundled picture resources
 * or from a source name and address. Both main constructors fill defaults first and then overwrite
 * them from the arguments. The shorter constructors pass -1 heights. Texts are stored upper-cased,
 * and equality and hashing use only the id, so this type and Meme compare by id alone.
 */
package torrolor.gatm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class CustomMeme implements MemeInfo, Serializable {
	private int id;
	private String name;
	
	private int topHeight; // the most the top text may take, or -1
	private int bottomHeight; // the same for the bottom text
	private boolean favorite;
	private String topText;
	private String bottomText;

	private int viewCount; // view count
	
	/**
	 * Set only by setCaptions, so it stays false until a list is given.
	 */
	private boolean captionsLoaded;
	private ArrayList<Caption> captions;
	
	private int imageResource; // the bundled picture, or -1
	/**
	 * Like imageResource, left at -1 by the source-based constructors.
	 */
	private int thumbResource;
	
	/**
	 * Set only by the source-based constructors, and null after the resource-based ones.
	 */
	public String sourceName;
	public String sourceUrl;
	
	/**
	 * True after the resource-based constructor and false after the source-based one. Nothing in
	 * this class changes it later.
	 */
	public boolean ready;	
	public long lastModified;
	/**
	 * Starts at -1, while lastModified starts at 0.
	 */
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
	
	public long getLastModified() {
		return lastModified;
	}
	
	public int getImageResource() {
		return imageResource;
	}

	public int getThumbResource() {
		return thumbResource;
	}

	public CustomMeme(int id, String name, int imageResource, int thumbResource, int topHeight, int bottomHeight, String topText, String bottomText, int viewCount) {
		this.ready = false;
		this.lastModified = 0;
		this.lastSeen = -1;
		// These defaults are overwritten below, except topText and bottomText when their arguments
		// are null.
		this.imageResource = -1;
		this.thumbResource = -1;
		this.topText = "";
		this.bottomText = "";
		this.viewCount = 0;
		this.captionsLoaded = false;
		
		this.name = name;
		this.id = id;
		this.imageResource = imageResource;
		this.thumbResource = thumbResource;

		this.topHeight = topHeight;
		this.bottomHeight = bottomHeight;		
		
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
	 * topHeight and bottomHeight of -1 mark them as unset.
	 */
	public CustomMeme(int id, String name, int imageResource, int thumbResource, String topText, String bottomText, int viewCount) {
		this(id, name, imageResource, thumbResource, -1, -1, topText, bottomText, viewCount);
	}
	
	/**
	 * imageResource and thumbResource keep their -1 defaults, and ready ends false.
	 */
	public CustomMeme(int id, String name, String sourceName, String sourceUrl, int topHeight, int bottomHeight, String topText, String bottomText, int viewCount) {
		this.ready = false;
		this.lastModified = 0;
		this.lastSeen = -1;
		this.imageResource = -1;
		this.thumbResource = -1;
		this.topText = "";
		this.bottomText = "";
		this.viewCount = 0;
		this.captionsLoaded = false;

		this.name = name;
		this.id = id;

		this.sourceName = sourceName;
		this.sourceUrl = sourceUrl;

		this.topHeight = topHeight;
		this.bottomHeight = bottomHeight;
		
		if (topText != null) {
			this.topText = topText.toUpperCase(Locale.getDefault());
		}
		if (bottomText != null) {
			this.bottomText = bottomText.toUpperCase(Locale.getDefault());
		}		
		this.viewCount = viewCount;

		this.ready = false;
	}

	/**
	 * Passes -1 for both heights.
	 */
	public CustomMeme(int id, String name, String sourceName, String sourceUrl, String topText, String bottomText, int viewCount) {
		this(id, name, sourceName, sourceUrl, -1, -1, topText, bottomText, viewCount);
	}
	
	public void setTopText(String topText) {
		// Unlike the constructors, this throws NullPointerException on null instead of keeping an
		// empty text.
		this.topText = topText.toUpperCase(Locale.getDefault());
	}
	
	public void setBottomText(String bottomText) {
		this.bottomText = bottomText.toUpperCase(Locale.getDefault());
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public long getLastSeen() {
		return lastSeen;
	}
	
	public void setCaptions(ArrayList<Caption> captions) {
		// Keeps the caller's list itself, so later changes to that list show up here.
		this.captions = captions;
		this.captionsLoaded = true;
	}
	
	public long getId() {
		// The int id is widened to long to match MemeInfo.
		return id;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any MemeInfo with the same id is equal, so a Meme and a CustomMeme sharing an id are
		// equal.
		if (obj instanceof MemeInfo) {
			MemeInfo meme = (MemeInfo) obj;
			if (getId() == meme.getId()) return true;
		}
		return false;
	}

	/** From the id alone, as equals compares ids. */
	@Override
	public int hashCode() {
		// Example: id 5 gives 5 ^ 0 = 5. Id -1 widens to all one bits, the two halves cancel, and
		// the cast gives 0.
		return (int) (getId() ^ (getId() >>> 32));
	}

	public int getTopHeight() {
		return topHeight;
	}	
	
	/**
	 * With the unset topHeight of -1, the result depends on the scale. Example: scale 0.5 gives 0, and
	 * scale 2 gives -2.
	 */
	public int scaledTopHeight(double scale) {
		return (int) (topHeight * scale);
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	/**
	 * The same truncation applies, so an unset bottomHeight of -1 scales to 0 or to a negative
	 * number.
	 */
	public int scaledBottomHeight(double scale) {
		return (int) (bottomHeight * scale);
	}
	
	public int getBottomHeight() {
		return bottomHeight;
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
