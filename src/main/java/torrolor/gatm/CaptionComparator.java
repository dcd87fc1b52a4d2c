package torrolor.gatm;

import java.util.Comparator;

public class CaptionComparator implements Comparator {
	public int sortMode;
	
	public CaptionComparator(int sortMode) {
		this.sortMode = sortMode;
	}
	
	/**
	 * Mode 2 sorts ascending by the random sequence. Other modes put the higher score first, then
	 * the fewer votes. Example: with equal score 5, a caption with 1 vote comes before one with 3.
	 */
	public int compareCaptions(Caption o1, Caption o2) {		
		if (sortMode == 2) {
			if (o1.sequence > o2.sequence) return 1;
			if (o1.sequence < o2.sequence) return -1;
			return 0;
		}
		
		if (o1.score < o2.score) return 1;
		if (o1.score > o2.score) return -1;
		if (o1.votes > o2.votes) return 1;
		if (o1.votes < o2.votes) return -1;
		
		return 0;
	}
	
	public int compare(Object obj1, Object obj2) {
		Caption o1 = (Caption) obj1;
		Caption o2 = (Caption) obj2;
	
		return compareCaptions(o1, o2);
	}
}
