package torrolor.gatm;

import java.util.Comparator;

public class CaptionComparator implements Comparator {
	public int sortMode;
	
	public CaptionComparator(int sortMode) {
		this.sortMode = sortMode;
	}
	
	/**
	 * Mode 2 sorts ascending by the random sequence. Other modes put the later time first, then
	 * the lower number. Example: with equal time 5, caption number 1 comes before number 3.
	 */
	public int compareCaptions(Caption o1, Caption o2) {		
		if (sortMode == 2) {
			if (o1.sequence > o2.sequence) return 1;
			if (o1.sequence < o2.sequence) return -1;
			return 0;
		}
		
		if (o1.time < o2.time) return 1;
		if (o1.time > o2.time) return -1;
		if (o1.number > o2.number) return 1;
		if (o1.number < o2.number) return -1;
		
		return 0;
	}
	
	public int compare(Object obj1, Object obj2) {
		Caption o1 = (Caption) obj1;
		Caption o2 = (Caption) obj2;
	
		return compareCaptions(o1, o2);
	}
}
