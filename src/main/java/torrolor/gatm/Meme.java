/*
 * Describes a meme with any number of text regions, each text paired by index with a Bounds, plus
 * font, case, colour, outline and alignment settings. It is built either from bundled picture
 * resources or from a source name and address. When upper case is on, the constructors and setText
 * upper-case the text. Equality and hashing use only the id, matching CustomMeme.
 */
package torrolor.gatm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Meme implements MemeInfo, Serializable {
	private int id;
	private String name;
	private String font;
	
	/**
	 * Indexed the same way as texts, so getRegion(n) is the area for getText(n).
	 */
	private Bounds[] regions;
	private String[] texts;
	/**
	 * Stored as given and never checked against the length of texts or regions.
	 */
	private int textCount;
	private boolean upperCase;
	private boolean blackText;
	private boolean outlined;
	private boolean favorite;
	private int alignment; // 1 left, 3 right, anything else centred
	private int viewCount; // view count
	
	private boolean captionsLoaded;
	private ArrayList<Caption> captions;
	
	private int imageResource; // the bundled picture, or -1
	private int thumbResource;
	
	public String sourceName;
	public String sourceUrl;
	
	public boolean ready;
	public long lastModified;
	public long lastSeen;

	public String getName() {
		return name;
	}
	
	public String getText(int num) {
		return texts[num];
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

	/**
	 * imageResource and thumbResource start at -1 and are then overwritten from the arguments. ready becomes
	 * true only after every field is set.
	 */
	public Meme(int id, String name, int imageResource, int thumbResource, int textCount, String[] texts, Bounds[] regions, String font, boolean upperCase, boolean blackText, boolean outlined, int alignment, int viewCount) {
		this.ready = false;
		this.lastModified = 0;
		this.lastSeen = -1;
		this.imageResource = -1;
		this.thumbResource = -1;
		this.viewCount = 0;
		this.captionsLoaded = false;
		
		this.name = name;
		this.id = id;
		this.imageResource = imageResource;
		this.thumbResource = thumbResource;

		this.textCount = textCount;
		// The array is kept by reference, so the upper-casing loop below rewrites the caller's own
		// array in place.
		this.texts = texts;
		if (upperCase) {
			// Loops over texts.length, not textCount. A null element throws NullPointerException
			// when upperCase is true.
			for (int i = 0; i < texts.length; i++) {
				// Uses the device's default locale, so the result can vary from device to device.
				this.texts[i] = texts[i].toUpperCase(Locale.getDefault());
			}
		}
		this.regions = regions;
		this.font = font;
		this.upperCase = upperCase;
		this.blackText = blackText;
		this.outlined = outlined;
		this.alignment = alignment;
		this.viewCount = viewCount;
		
		this.ready = true;
	}

	/**
	 * imageResource and thumbResource keep their -1 defaults here. ready is left false at the end, unlike the
	 * other constructor.
	 */
	public Meme(int id, String name, String sourceName, String sourceUrl, int textCount, String[] texts, Bounds[] regions, String font, boolean upperCase, boolean blackText, boolean outlined, int alignment, int viewCount) {
		this.ready = false;
		this.lastModified = 0;
		this.lastSeen = -1;
		this.imageResource = -1;
		this.thumbResource = -1;
		this.viewCount = 0;
		this.captionsLoaded = false;

		this.name = name;
		this.id = id;

		this.sourceName = sourceName;
		this.sourceUrl = sourceUrl;
		
		this.textCount = textCount;
		// Same sharing as the other constructor: the caller's array is stored and changed in
		// place.
		this.texts = texts;
		if (upperCase) {
			for (int i = 0; i < texts.length; i++) {
				this.texts[i] = texts[i].toUpperCase(Locale.getDefault());
			}
		}
		this.regions = regions;
		this.font = font;
		this.upperCase = upperCase;
		this.blackText = blackText;
		this.outlined = outlined;
		this.alignment = alignment;
		this.viewCount = viewCount;

		this.ready = false;
	}
	
	public void setText(int num, String text) {
		// Follows the upperCase flag set at construction. A num outside the array throws
		// ArrayIndexOutOfBoundsException.
		if (upperCase) {
			this.texts[num] = text.toUpperCase(Locale.getDefault());
		} else {
			this.texts[num] = text;
		}
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setCaptions(ArrayList<Caption> captions) {
		// Keeps the caller's list itself, not a copy.
		this.captions = captions;
		this.captionsLoaded = true;
	}
	
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public Bounds getRegion(int n) {
		// No range check, so n must be a valid index into the regions array.
		return regions[n];
	}
	
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public long getLastSeen() {
		return lastSeen;
	}
	
	public long getId() {
		// The int id is widened to long to match MemeInfo.
		return id;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any MemeInfo with the same id is equal, including a CustomMeme.
		if (obj instanceof MemeInfo) {
			MemeInfo meme = (MemeInfo) obj;
			if (getId() == meme.getId()) return true;
		}
		return false;
	}

	/** From the id alone, as equals compares ids. */
	@Override
	public int hashCode() {
		// Example: id 5 gives 5 ^ 0 = 5, and id -1 gives 0 after the cast, the same as in
		// CustomMeme.
		return (int) (getId() ^ (getId() >>> 32));
	}

	public int getTextCount() {
		return textCount;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	public String getFont() {
		return font;
	}

	public boolean isUpperCase() {
		return upperCase;
	}
	
	public boolean isBlackText() {
		return blackText;
	}
	
	public boolean isOutlined() {
		return outlined;
	}
	
	public int getAlignment() {
		return alignment;
	}
	
	public boolean isCaptionsLoaded() {
		return captionsLoaded;
	}
	
	public ArrayList<Caption> getCaptions() {
		return captions;
	}
}
