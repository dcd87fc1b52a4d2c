/*
 * Answers without any store: setup succeeds at once and synchronously, inventory queries return
 * the shared static store, and every purchase flow fails with response 3.
 */
package torrolor.gatm.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper and the store behind it. There is no store here: set-up
 * succeeds, the inventory holds no purchase unless a test puts one in (store.addPurchase), and a
 * purchase flow always fails, so the app stays unpaid.
 */
public class IabHelper {
	public static Inventory store = new Inventory();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	private boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabException extends Exception {
		public IabException(String message) {
			super(message);
		}
	}

	private void checkUsable() throws IabException {
		if (disposed) throw new IabException("Billing helper was disposed of");
		if (!setupDone) throw new IabException("Billing helper is not set up");
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(0, "Setup successful"));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabException {
		checkUsable();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), store);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String payload) throws IabException {
		checkUsable();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable: no store here"), null);
			}
		});
	}

	/**
	 * Always false, where the real helper handles results for its own request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() throws IabException {
		disposed = true;
	}
}
