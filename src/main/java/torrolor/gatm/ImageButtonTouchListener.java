/*
 * Swaps a touched image button's picture to its pressed version on press and back to the normal
 * one on release. It finds the button by matching the view id against groups of ids. For most
 * groups it uses the holo pictures on Honeycomb and later. For the favourite button it also reads
 * the meme's favourite state to choose the add or the remove pictures. It always returns false, so
 * it never consumes the touch and the view's own click handling still runs.
 */
package torrolor.gatm;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageButtonTouchListener implements View.OnTouchListener {
	/**
	 * Read only for the favourite button, and left null by the no-argument constructor.
	 */
	private MemeInfo meme;
	
	public ImageButtonTouchListener() {}
	
	public ImageButtonTouchListener(MemeInfo meme) {
		this.meme = meme;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		ImageView img;
		int resId = -1;
		int intAction;
		
		// Down maps to 0 and up to 1. Every other action, such as move or cancel, maps to 2, which
		// leaves the picture unchanged.
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				intAction = 0;
				break;
			case MotionEvent.ACTION_UP:
				intAction = 1;
				break;
			default:
				intAction = 2;
		}

		if (intAction == 0 || intAction == 1) {
			boolean change = false;
			
			if (v instanceof ImageView) {
				img = (ImageView) v;
			} else {
				// Views that are not ImageViews are passed on untouched.
				return false;
			}
			
			if (img.getId() == R.id.jumpTo || img.getId() == R.id.jumpToAlt) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					resId = (intAction == 0) ? R.drawable.jumptoholo_down : R.drawable.jumptoholo; 
				} else {
					resId = (intAction == 0) ? R.drawable.jumpto_down : R.drawable.jumpto;
				}
				change = true;				
			} else if (img.getId() == R.id.shareAltBrowseImage || img.getId() == R.id.shareAltImage || img.getId() == R.id.shareBrowseImage || img.getId() == R.id.shareCustomImage || img.getId() == R.id.shareImage) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					resId = (intAction == 0) ? R.drawable.shareholo_down : R.drawable.shareholo; 
				} else {
					resId = (intAction == 0) ? R.drawable.share_down : R.drawable.share;
				}
				change = true;
			} else if (img.getId() == R.id.browseLeft || img.getId() == R.id.browseAltLeft) {
				resId = (intAction == 0) ? R.drawable.arrow_left_down : R.drawable.arrow_left;
				change = true;
			} else if (img.getId() == R.id.browseRight || img.getId() == R.id.browseAltRight) {
				resId = (intAction == 0) ? R.drawable.arrow_right_down : R.drawable.arrow_right;
				change = true;
			} else if (img.getId() == R.id.rotateButton) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					resId = (intAction == 0) ? R.drawable.rotateholo_down : R.drawable.rotateholo; 
				} else {
					resId = (intAction == 0) ? R.drawable.rotate_down : R.drawable.rotate;
				}
				change = true;
			} else if (img.getId() == R.id.favoriteImage) {
				// An existing favourite shows the remove pictures. Otherwise the add pictures are
				// shown.
				if (meme.isFavorite()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						resId = (intAction == 0) ? R.drawable.favoriteremoveholo_down : R.drawable.favoriteremoveholo; 
					} else {
						resId = (intAction == 0) ? R.drawable.favoriteremove_down : R.drawable.favoriteremove;
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						resId = (intAction == 0) ? R.drawable.favoriteaddholo_down : R.drawable.favoriteaddholo; 
					} else {
						resId = (intAction == 0) ? R.drawable.favoriteadd_down : R.drawable.favoriteadd;
					}
				}
				change = true;
			} else if (img.getId() == R.id.deleteMemeButton) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					resId = (intAction == 0) ? R.drawable.deleteholo_down : R.drawable.deleteholo; 
				} else {
					resId = (intAction == 0) ? R.drawable.delete_down : R.drawable.delete;
				}
				change = true;
			}
			
			// Ids outside every group leave change false and resId at -1, so no picture is set.
			if (change) {
				img.setImageResource(resId);
			}
		}
		
		// Returning false lets the event reach the view's other handlers, such as its click
		// listener.
		return false;
	}
}
