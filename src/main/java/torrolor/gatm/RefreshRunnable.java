/*
 * Refreshes whichever of five activity types it was given, testing them in order and acting on the
 * first match. The regular display and irregular display activities refresh only when canRefresh
 * or isReady allows it. Any other activity is left alone.
 */
package torrolor.gatm;

import android.app.Activity;

public class RefreshRunnable implements Runnable {
	private Activity activity;
	
	public RefreshRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity instanceof RegularDisplayActivity) {
			RegularDisplayActivity act = (RegularDisplayActivity) activity;
			if (act.canRefresh()) act.refreshImage();
		} else if (activity instanceof CustomDisplayActivity) {
			CustomDisplayActivity act = (CustomDisplayActivity) activity;
			act.refreshPreview();
		} else if (activity instanceof IrregularDisplayActivity) {
			IrregularDisplayActivity act = (IrregularDisplayActivity) activity;
			if (act.isReady()) act.refreshPreview();
		} else if (activity instanceof RegularBrowseActivity) {
			RegularBrowseActivity act = (RegularBrowseActivity) activity;
			act.refreshImage();
		} else if (activity instanceof QuickCreateActivity) {
			QuickCreateActivity act = (QuickCreateActivity) activity;
			act.updateDisplay();
		}
	}
}
