/*
 * Built straight from fields, where the real record parses the store's JSON data and signature.
 */
package torrolor.gatm.billing;

/**
 * Stand-in for the billing helper's purchase record.
 */
public class Purchase {
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String sku, int purchaseState, String developerPayload) {
		this.sku = sku;
		this.purchaseState = purchaseState;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku + " (state " + purchaseState + ")";
	}
}
