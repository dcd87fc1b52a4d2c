/*
 * Holds a rectangle as left, top, width and height, and returns each value multiplied by a scale
 * and cast to int.
 */
package torrolor.gatm;

import java.io.Serializable;

public class Bounds implements Serializable {
	private int left;
	private int top;
	private int width;
	private int height;

	public Bounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public int scaledWidth(double scale) {
		// The cast truncates toward zero, so width 101 at scale 0.5 gives 50, not 51.
		return (int) (width * scale);
	}
	
	public int scaledHeight(double scale) {
		return (int) (height * scale);
	}

	public int scaledLeft(double scale) {
		return (int) (left * scale);
	}
	
	public int scaledTop(double scale) {
		return (int) (top * scale);
	}
	
}
