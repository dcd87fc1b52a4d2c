/*
 * Holds a caption's lines, time and number, plus a random sequence used for one sort order. Two
 * captions count as equal when they have the same number of lines and each pair matches after
 * trimming and lower-casing.
 */
package torrolor.gatm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A candidate caption made of text lines, with the time it was added (seconds) and its number.
 */
public class Caption implements Serializable, Comparable {
	public ArrayList<String> lines;
	public long time;
	public int number;
	public int sequence;
	
	public Caption() {
		lines = new ArrayList<String>();
		time = 0;
		number = 0;
		// Math.random is below 1, so this is 0 to 9999 and two captions can draw the same value.
		sequence = (int) (Math.random() * 10000);
	}
	
	public int compareWith(Caption o2) {
		return 0;
	}
	
	@Override
	public int compareTo(Object item2) {
		// Passing anything that is not a Caption throws ClassCastException here.
		Caption o2 = (Caption) item2;
		
		return compareWith(o2);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Caption) {
			Caption caption = (Caption) o;
			if (this.lines.size() == caption.lines.size()) {
				for (int i = 0; i < this.lines.size(); i++) {
					String text1 = this.lines.get(i);
					String text2 = caption.lines.get(i);
					
					// Example: " Hello " and "hello" both become "hello" and match.
					text1 = text1.trim().toLowerCase(Locale.getDefault());
					text2 = text2.trim().toLowerCase(Locale.getDefault());
					
					if (!text1.equals(text2)) return false;
				}
				
				return true;
			}
		}
		
		return false;
	}
}
