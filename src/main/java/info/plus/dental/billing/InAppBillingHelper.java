/*
 * Wraps an IabHelper so a screen can set up in-app billing, load owned items, buy items and
 * consume them. A caller sets its listeners and calls CF_startSetup. That runs setup
 * asynchronously and, only on success, queries the inventory for the given SKUs, keeping it in the
 * shared inventory field. Purchases and consumes read and update that cached inventory, so they
 * need setup and the inventory query to have finished first. The host activity must pass its
 * onActivityResult calls to this class so the purchase flow can finish, and it should call dispose
 * when done.
 */
package info.plus.dental.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingHelper {

	/**
	 * Request code given to launchPurchaseFlow; the helper matches results forwarded through
	 * onActivityResult against it.
	 */
	public final static int REQUEST_CODE = 2015;

	// 인벤토리 정보
	private Inventory inventory;

	// 자원
	private ArrayList<String> arrayList_items = new ArrayList<String>();

	// 리스너들
	private ExhaustListener exhaustListener;
	private PurchaseListener purchaseListener;
	private SetupListener setupListener;

	// 개발자 정보
	private String publicKey;

	// 헬퍼
	private IabHelper helper;

	// 엑티비티
	private Activity activity;

	// 생성자
	public InAppBillingHelper(Activity p_activity) {

		activity = p_activity;
	}

	public InAppBillingHelper(Activity p_activity, String p_publicKey) {

		activity = p_activity;
		publicKey = p_publicKey;
	}

	public void CF_startSetup(ArrayList<String> p_arrItems) {

		arrayList_items = p_arrItems;

		// A new IabHelper is built on every call, so calling setup again replaces the previous
		// helper without disposing it.
		helper = new IabHelper(activity, publicKey);

		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {

				if (result.isSuccess()) {

					loadItemInventory();
				}
			}
		});
	}

	private void loadItemInventory() {

		// The true argument also asks for item details, limited to the SKUs passed to
		// CF_startSetup.
		helper.queryInventoryAsync(true, arrayList_items, new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				if (helper != null) {

					if (result.isSuccess()) {

						// Cached inventory that later purchase and consume calls check and update.
						inventory = inv;

						boolean tmp_flagHasOwnedItem = false;

						// 만료할 아이템이 있는지 체크
						for (String sku : arrayList_items) {

							// Stops at the first owned SKU; one owned item is enough to trigger
							// the exhaust request below.
							if (inv.hasPurchase(sku)) {

								tmp_flagHasOwnedItem = true;
								break;
							}
						}

						// 구매 아이템 조회 완료시
						if (setupListener != null) {

							setupListener.onSuccess(inv);
						}

						// 구매내역이 쌓여있을 경우
						if (tmp_flagHasOwnedItem && exhaustListener != null) {

							exhaustListener.requestExhaust(inv);
						}
					} else {

						// 설정 실패시
						if (setupListener != null) {

							setupListener.onFail();
						}
					}
				}
			}
		});
	}

	/**
	 * An item already in the inventory is not bought again; the exhaust listener is asked to
	 * consume it instead. The purchase listener must be set beforehand, because the purchase
	 * callback calls it without a null check.
	 */
	public void CF_purchaseItem(String sku, String p_payLoad) {

		// 거래내역에 있는지 체크
		if (!inventory.hasPurchase(sku)) {

			// While another asynchronous helper call is running the request is dropped, and no
			// listener is called.
			if (!helper.mAsyncInProgress) {

				helper.launchPurchaseFlow(activity, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {

					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

						if (result.isSuccess()) {

							// 구매 성공
							inventory.addPurchase(purchase);

							// 구매 완료 이벤트 실행
							purchaseListener.onSuccess(purchase);

						} else {

							purchaseListener.onFail();

							// 구매아이템이 쌓여있을 경우
							if (result.getResponse() == 0) {

								// 해당내역 지우기
								if (exhaustListener != null) {

									exhaustListener.requestExhaust(inventory);
								}
							}
						}
					}
				}, p_payLoad);
			}
		} else {

			if (exhaustListener != null) {

				exhaustListener.requestExhaust(inventory);
			}
		}
	}

	// 가지고 있는 아이템을 모두 소비한다.
	public void CF_consumeItems(final List<Purchase> p_listPurchase) {

		// Consumes every purchase in one asynchronous call; when it finishes, SKUs that were
		// consumed are removed from the cached inventory and the caller's list is emptied.
		helper.consumeAsync(p_listPurchase, new IabHelper.OnConsumeMultiFinishedListener() {

			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

				// Results and purchases are paired by index, so only entries whose own result
				// succeeded are erased.
				for (int i = 0; i < results.size(); i++) {

					if (results.get(i).isSuccess()) {

						inventory.erasePurchase(purchases.get(i).getSku());
					}
				}

				p_listPurchase.clear();
			}
		});
	}

	// 자원을 소비
	public void CF_consumeItem(String sku, Purchase purchase) {

		// Uses the given purchase or, if it is null, the cached purchase for the SKU; with
		// neither, nothing is consumed.
		if (purchase != null || inventory.hasPurchase(sku)) {

			if (purchase == null) {

				purchase = inventory.getPurchase(sku);
			}

			// 구매한 아이템을 소비한다.
			helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {

					if (result.isSuccess()) {

						inventory.erasePurchase(purchase.getSku());
					}
				}
			});
		}
	}

	// 액티비티 호출 결과
	public void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {

		// Results the helper reports as not its own go to onActivityResultError.
		if (!helper.handleActivityResult(p_requestCode, p_resultCode, p_data)) {

			onActivityResultError(p_requestCode, p_resultCode, p_data);
		}
	}

	// 헬퍼가 처리하지 않은 결과
	public void onActivityResultError(int p_requestCode, int p_resultCode, Intent p_Data) {

	}

	public void dispose() {

		if (helper != null) {

			helper.dispose();
		}
	}

	public void CE_setOnPurchaseListener(PurchaseListener p_listener) {

		purchaseListener = p_listener;
	}

	public void CE_setOnExhaustListener(ExhaustListener p_listener) {

		exhaustListener = p_listener;
	}

	// 아이템 설정 완료 리스너
	public void CE_setSetupListener(SetupListener p_listener) {

		setupListener = p_listener;
	}

	public interface SetupListener {

		public void onSuccess(Inventory inventory);

		public void onFail();
	}

	public interface PurchaseListener {

		public void onSuccess(Purchase purchase);

		public void onFail();
	}

	public interface ExhaustListener {

		public void requestExhaust(Inventory inventory);
	}
}
