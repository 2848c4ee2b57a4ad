// A plain stand-in for the store's billing library, with no store behind it (see IabHelper).
package info.plus.dental.billing;

import java.util.HashMap;

// Owned purchases by SKU.
public class Inventory {

	private HashMap<String, Purchase> mapPurchase = new HashMap<String, Purchase>();

	Inventory() {

	}

	public boolean hasPurchase(String p_sku) {

		return mapPurchase.containsKey(p_sku);
	}

	public Purchase getPurchase(String p_sku) {

		return mapPurchase.get(p_sku);
	}

	public void addPurchase(Purchase p_purchase) {

		mapPurchase.put(p_purchase.getSku(), p_purchase);
	}

	public void erasePurchase(String p_sku) {

		mapPurchase.remove(p_sku);
	}
}
