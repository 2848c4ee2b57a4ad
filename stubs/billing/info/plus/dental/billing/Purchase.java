// A plain stand-in for the store's billing library, with no store behind it (see IabHelper).
package info.plus.dental.billing;

public class Purchase {

	private String sku;
	private String orderId;

	Purchase(String p_sku, String p_orderId) {

		sku = p_sku;
		orderId = p_orderId;
	}

	public String getSku() {

		return sku;
	}

	public String getOrderId() {

		return orderId;
	}
}
