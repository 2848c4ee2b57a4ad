/*
 * Lets a member buy coin items through InAppBillingHelper and has the server credit them. A
 * successful setup enables the buy buttons. A new purchase and an owned item found at setup both
 * go into one queue, and the head of that queue is posted to the server. The reply comes back on
 * the main thread through WeakReferenceHandler to handleMessage. A good reply updates the shown
 * coins, consumes the item and posts the next one; any failure empties the queue instead.
 */
package info.plus.dental.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.billing.InAppBillingHelper;
import info.plus.dental.billing.Inventory;
import info.plus.dental.billing.Purchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the member's coins and buys coin items. Each paid purchase, and each owned one that setup
 * finds, is reported to the server and then consumed, one at a time. The need-consume flag stays
 * set until all of them are reported.
 */
public class Activity_PurchaseCoin extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage, View.OnClickListener{
	private ProgressDialog progressDialog;
	private WeakReferenceHandler handler;
	private InAppBillingHelper billingHelper;
	
	private TextView textView_coin;
	/**
	 * The button at index i buys EnvConfig.arrItemIds[i].
	 */
	private Button[] arrButtonItem;
	
	// purchases waiting to be reported; the first one is being reported
	private ArrayList<Purchase> arrPurchaseToReport = new ArrayList<Purchase>();
	
	private final String subUrl_purchaseCoin = "/coin/purchase_coin.php";
	
	/**
	 * These are the message codes given to HttpConnection.getHttpData. The first carries the
	 * response body and the second an error text; handleMessage reads both as String.
	 */
	private final int HANDLERJOB_PURCHASE_COIN = 0;
	private final int HANDLERJOB_ERROR_PURCHASE_COIN = 1;
	//[+]WeakReferenceHandler Process
	@Override
	public void handleMessage(Message p_message) {
		switch (p_message.what) {
		case HANDLERJOB_PURCHASE_COIN:
			// A body that is not JSON is handled like a failed request: the dialog is dismissed,
			// the queue is emptied and the report-failure text is shown.
			try {setResultOfPurchaseCoin(new JSONObject((String)p_message.obj));}
			catch (JSONException e){
				e.printStackTrace();
				showDlgOfHttpError(getResources().getString(R.string.purchaseCoin_dlg_report_fail));
			}
			break;
			
		case HANDLERJOB_ERROR_PURCHASE_COIN:
			showDlgOfHttpError((String)p_message.obj);
			break;
		}
	}
	//[-]WeakReferenceHandler Process

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_coin);
		
		// The handler is created before setBilling, because a purchase found during setup can
		// start a request that needs it.
		handler = new WeakReferenceHandler(this);
		setUIControl();
		setBilling();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(billingHelper != null)
			billingHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		if(billingHelper != null){
			billingHelper.dispose();
			// Nulled so that onClick and setResultOfPurchaseCoin, which check it, stop using a
			// disposed helper.
			billingHelper = null;
		}
		
		// Dismissed so the dialog's window is not left on a destroyed activity.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View p_view) {
		for(int i = 0; i < arrButtonItem.length; i++){
			// Buttons map to item ids by position, so EnvConfig.arrItemIds needs at least as many
			// entries as there are buttons. The member id goes along with each purchase.
			if(p_view == arrButtonItem[i] && billingHelper != null)
				billingHelper.CF_purchaseItem(EnvConfig.arrItemIds[i], SharedPreferencesFunc.getUserId(this));
		}
	}
	
	private void setUIControl() {
		progressDialog = new ProgressDialog(this, R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		progressDialog.setCancelable(false);
		
		textView_coin = (TextView)findViewById(R.id.activity_purchaseCoin_textView_coin);
		
		arrButtonItem = new Button[]{
				(Button)findViewById(R.id.activity_purchaseCoin_button_1),
				(Button)findViewById(R.id.activity_purchaseCoin_button_2),
				(Button)findViewById(R.id.activity_purchaseCoin_button_3)};
		
		// enabled once billing setup has read the owned items
		for(Button tmp_button : arrButtonItem){
			tmp_button.setOnClickListener(this);
			tmp_button.setEnabled(false);
		}
		
		textView_coin.setText(SharedPreferencesFunc.getUserCoin(this)+"");
	}
	
	private void setBilling() {
		billingHelper = new InAppBillingHelper(this);
		
		billingHelper.CE_setSetupListener(new InAppBillingHelper.SetupListener() {
			@Override
			public void onSuccess(Inventory inventory) {
				for(Button tmp_button : arrButtonItem)
					tmp_button.setEnabled(true);
			}
			
			@Override
			public void onFail() {
				// When setup fails the buttons stay disabled, so nothing can be bought on this
				// screen.
				CommonFunction.CF_showCustomAlertDialog(Activity_PurchaseCoin.this, getResources().getString(R.string.purchaseCoin_dlg_billing_fail), getResources().getString(R.string.btn_ok));
			}
		});
		
		billingHelper.CE_setOnPurchaseListener(new InAppBillingHelper.PurchaseListener() {
			@Override
			public void onSuccess(Purchase purchase) {
				addPurchaseToReport(purchase);
			}
			
			@Override
			public void onFail() {
				CommonFunction.CF_showCustomAlertDialog(Activity_PurchaseCoin.this, getResources().getString(R.string.purchaseCoin_dlg_purchase_fail), getResources().getString(R.string.btn_ok));
			}
		});
		
		// owned items not consumed yet, e.g. paid while the report failed
		billingHelper.CE_setOnExhaustListener(new InAppBillingHelper.ExhaustListener() {
			@Override
			public void requestExhaust(Inventory inventory) {
				// Owned items are checked, and so reported, in the order of EnvConfig.arrItemIds.
				// For example, with the second and third ids owned, the second is posted first.
				for(String tmp_sku : EnvConfig.arrItemIds){
					if(inventory.hasPurchase(tmp_sku))
						addPurchaseToReport(inventory.getPurchase(tmp_sku));
				}
			}
		});
		
		// Setup starts only after all three listeners are set, so no setup callback can find its
		// listener missing.
		billingHelper.CF_startSetup(new ArrayList<String>(Arrays.asList(EnvConfig.arrItemIds)));
	}
	
	private void addPurchaseToReport(Purchase p_purchase) {
		// A repeated order id is ignored, so a purchase delivered both by the purchase callback
		// and by a later setup is queued and credited only once.
		for(Purchase tmp_purchase : arrPurchaseToReport){
			if(tmp_purchase.getOrderId().equals(p_purchase.getOrderId()))
				return;
		}
		
		// Set before any request goes out, so if the app ends mid-report the saved flag still
		// shows that something is unconsumed.
		SharedPreferencesFunc.setFlagNeedConsume(this, true);
		
		arrPurchaseToReport.add(p_purchase);
		
		// Only an add into an empty queue starts a request. For example, adding B while A is in
		// flight makes the size 2, and B is posted from setResultOfPurchaseCoin after A succeeds.
		if(arrPurchaseToReport.size() == 1)
			try {requestPurchaseCoin(p_purchase);}
			catch (JSONException e) {e.printStackTrace();}
	}
	
	private void requestPurchaseCoin(Purchase p_purchase) throws JSONException{
		// The dialog cannot be cancelled, so it stays up until the reply handler or the error
		// handler dismisses it.
		progressDialog.show();
		
		String tmp_url = EnvConfig.HOSTNAME + subUrl_purchaseCoin;
		
		JSONObject tmp_jsonData = new JSONObject();
		tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(this));
		tmp_jsonData.put("productId", p_purchase.getSku());
		tmp_jsonData.put("orderId", p_purchase.getOrderId());
		
		StringBuffer tmp_strBuffer = new StringBuffer();
		// The body is a single form field, data, holding URL-encoded JSON; without the encoding,
		// braces, quotes and colons would break the form. For example, {"a":1} becomes
		// %7B%22a%22%3A1%7D.
		try {tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));} 
		catch (UnsupportedEncodingException e) {e.printStackTrace();}

		// Returns before the reply arrives; the outcome comes later through handleMessage with one
		// of the two codes.
		HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_PURCHASE_COIN, HANDLERJOB_ERROR_PURCHASE_COIN);
	}
	
	private void setResultOfPurchaseCoin(JSONObject p_jsonObject) throws JSONException {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// An empty queue means a failure already cleared it, so a late reply only closes the
		// dialog.
		if(arrPurchaseToReport.isEmpty())
			return;
		
		// A missing flagOk counts as a failure. The server's errorMsg, when present, replaces the
		// default text.
		if(!p_jsonObject.has("flagOk") || !p_jsonObject.getBoolean("flagOk")){
			// not consumed: setup finds it again next time
			arrPurchaseToReport.clear();
			
			String tmp_errorMsg = getResources().getString(R.string.purchaseCoin_dlg_report_fail);
			if(p_jsonObject.has("errorMsg"))
				tmp_errorMsg = p_jsonObject.getString("errorMsg");
			
			CommonFunction.CF_showCustomAlertDialog(Activity_PurchaseCoin.this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
			return;
		}
		
		// The head leaves the queue only after the server has confirmed it.
		Purchase tmp_purchase = arrPurchaseToReport.remove(0);
		
		// The coins on screen and in preferences change only when the reply carries data.currCoin.
		if(p_jsonObject.has("data")){
			JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
			if(tmp_jsonData.has("currCoin")){
				int tmp_coin = tmp_jsonData.getInt("currCoin");
				SharedPreferencesFunc.setUserCoin(this, tmp_coin);
				textView_coin.setText(tmp_coin+"");
			}
		}
		
		// After onDestroy nothing is consumed and the rest of the queue is not posted, so the
		// need-consume flag stays set.
		if(billingHelper == null)
			return;
		
		// The item is consumed only after the server has credited it, so a failed report leaves
		// the item owned.
		billingHelper.CF_consumeItem(tmp_purchase.getSku(), tmp_purchase);
		
		// The flag is cleared only when the last queued purchase has succeeded; otherwise the new
		// head is posted.
		if(arrPurchaseToReport.isEmpty())
			SharedPreferencesFunc.setFlagNeedConsume(this, false);
		else
			requestPurchaseCoin(arrPurchaseToReport.get(0));
	}
	
	private void showDlgOfHttpError(String p_message) {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// not consumed: setup finds it again next time
		arrPurchaseToReport.clear();
		
		CommonFunction.CF_showCustomAlertDialog(Activity_PurchaseCoin.this, p_message, getResources().getString(R.string.btn_ok));
	}
}
