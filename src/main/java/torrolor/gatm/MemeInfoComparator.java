/*
 * Orders memes by view count or last modified time, falling back to name, through the raw
 * Comparator interface.
 */
package torrolor.gatm;

import java.util.Comparator;

public class MemeInfoComparator implements Comparator {
	public int sortMode;

	public MemeInfoComparator(int sortMode) {
		this.sortMode = sortMode;
	}
	
	// Mode 2: most viewed first, mode 3: newest captions first; ties and other modes sort by name
	public int compareItems(MemeInfo o1, MemeInfo o2) {
		if (sortMode == 2) {
			if (o1.getViewCount() < o2.getViewCount()) return 1;
			if (o1.getViewCount() > o2.getViewCount()) return -1;
		} else if (sortMode == 3) {
			if (o1.getLastModified() > o2.getLastModified()) return -1;
			if (o1.getLastModified() < o2.getLastModified()) return 1;
		}
		
		// String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
		return o1.getName().compareTo(o2.getName());
	}
	
	public int compare(Object obj1, Object obj2) {
		// Anything that is not a MemeInfo throws ClassCastException here.
		MemeInfo o1 = (MemeInfo) obj1;
		MemeInfo o2 = (MemeInfo) obj2;
	
		return compareItems(o1, o2);
	}
}
