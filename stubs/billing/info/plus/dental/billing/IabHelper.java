// A plain stand-in for the store's billing library, with no store behind it. It answers as an
// unpaid store by default: setup succeeds, nothing is owned and every purchase fails as billing
// unavailable. Only a test's own call to setPayForTest(true) makes purchases go through.
package info.plus.dental.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class IabHelper {

	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	// Test-only: while false every purchase fails.
	private static boolean flagPayForTest = false;

	// Purchases made and not consumed yet, by SKU. Kept for one application instance, so that a
	// later screen's setup still finds them.
	private static final LinkedHashMap<String, Purchase> mapOwnedPurchase = new LinkedHashMap<String, Purchase>();
	private static WeakReference<Context> ownerApplication;

	// True from launchPurchaseFlow until its listener is called.
	boolean mAsyncInProgress = false;

	private boolean flagDisposed = false;

	// Every listener is called later on the main thread.
	private final Handler handler = new Handler(Looper.getMainLooper());

	// The key is not used: nothing here is signed.
	public IabHelper(Context p_context, String p_publicKey) {

		Context tmp_application = p_context.getApplicationContext();

		synchronized (IabHelper.class) {

			if (ownerApplication == null || ownerApplication.get() != tmp_application) {

				mapOwnedPurchase.clear();
				ownerApplication = new WeakReference<Context>(tmp_application);
			}
		}
	}

	/**
	 * For tests only. true: each purchase succeeds with a new order id and stays owned until
	 * consumed. false (the default): each purchase fails. The setting is static: set it back.
	 */
	public static void setPayForTest(boolean p_flagPay) {

		flagPayForTest = p_flagPay;
	}

	public void startSetup(final OnIabSetupFinishedListener p_listener) {

		post(new Runnable() {

			@Override
			public void run() {

				p_listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	// Every owned purchase is listed, whatever SKUs are asked about.
	public void queryInventoryAsync(boolean p_querySkuDetails, List<String> p_moreSkus, final QueryInventoryFinishedListener p_listener) {

		post(new Runnable() {

			@Override
			public void run() {

				Inventory tmp_inventory = new Inventory();

				synchronized (IabHelper.class) {

					for (Purchase tmp_purchase : mapOwnedPurchase.values()) {

						tmp_inventory.addPurchase(tmp_purchase);
					}
				}

				p_listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), tmp_inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity p_activity, String p_sku, int p_requestCode, final OnIabPurchaseFinishedListener p_listener, String p_extraData) {

		mAsyncInProgress = true;

		final IabResult tmp_result;
		final Purchase tmp_purchase;

		if (flagPayForTest) {

			tmp_purchase = new Purchase(p_sku, "standin." + UUID.randomUUID().toString());
			tmp_result = new IabResult(RESPONSE_OK, "Purchase successful.");

			synchronized (IabHelper.class) {

				mapOwnedPurchase.put(p_sku, tmp_purchase);
			}
		} else {

			tmp_purchase = null;
			tmp_result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable: no store behind this stand-in.");
		}

		post(new Runnable() {

			@Override
			public void run() {

				mAsyncInProgress = false;
				p_listener.onIabPurchaseFinished(tmp_result, tmp_purchase);
			}
		});
	}

	public void consumeAsync(final Purchase p_purchase, final OnConsumeFinishedListener p_listener) {

		final IabResult tmp_result = consume(p_purchase);

		post(new Runnable() {

			@Override
			public void run() {

				p_listener.onConsumeFinished(p_purchase, tmp_result);
			}
		});
	}

	public void consumeAsync(List<Purchase> p_listPurchase, final OnConsumeMultiFinishedListener p_listener) {

		final List<Purchase> tmp_listPurchase = new ArrayList<Purchase>(p_listPurchase);
		final List<IabResult> tmp_listResult = new ArrayList<IabResult>();

		for (Purchase tmp_purchase : tmp_listPurchase) {

			tmp_listResult.add(consume(tmp_purchase));
		}

		post(new Runnable() {

			@Override
			public void run() {

				p_listener.onConsumeMultiFinished(tmp_listPurchase, tmp_listResult);
			}
		});
	}

	private IabResult consume(Purchase p_purchase) {

		synchronized (IabHelper.class) {

			Purchase tmp_owned = mapOwnedPurchase.get(p_purchase.getSku());

			if (tmp_owned != null && tmp_owned.getOrderId().equals(p_purchase.getOrderId())) {

				mapOwnedPurchase.remove(p_purchase.getSku());

				return new IabResult(RESPONSE_OK, "Successful consume of sku " + p_purchase.getSku());
			}
		}

		return new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + p_purchase.getSku());
	}

	// No purchase screen is ever started, so no activity result belongs to this helper.
	public boolean handleActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {

		return false;
	}

	// Listeners not called yet are dropped.
	public void dispose() {

		flagDisposed = true;
		mAsyncInProgress = false;
		handler.removeCallbacksAndMessages(null);
	}

	private void post(final Runnable p_runnable) {

		handler.post(new Runnable() {

			@Override
			public void run() {

				if (!flagDisposed) {

					p_runnable.run();
				}
			}
		});
	}

	public interface OnIabSetupFinishedListener {

		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {

		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {

		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {

		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {

		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
