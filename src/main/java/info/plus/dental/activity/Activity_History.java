/*
 * Shows the signed-in member's coin balance and loads their coin history from the server into a
 * ListView. onResume calls requestHistory while the adapter is empty, and requestHistory sends the
 * request through HttpConnection.getHttpData with a WeakReferenceHandler built on this activity.
 * handleMessage then routes the job code to setResultOfHistory or showDlgOfHttpError. Both routes
 * dismiss the progress dialog that requestHistory opened.
 */
package info.plus.dental.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.adapter.HistoryAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_History extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage{
	private ProgressDialog progressDialog;
	private WeakReferenceHandler handler;
	private HistoryAdapter adapter;
	
	private ListView listView;
	
	private TextView textView_coin;
	private TextView textView_empty;
	
	private final String subUrl_history = "/coin/list_coinHistory.php";
	
	/**
	 * Job codes passed to getHttpData for the success and error outcomes; handleMessage switches
	 * on them through Message.what.
	 */
	private final int HANDLERJOB_HISTORY = 0;
	private final int HANDLERJOB_ERROR_HISTORY = 1;
	//[+]WeakReferenceHandler Process
	@Override
	public void handleMessage(Message p_message) {
		switch (p_message.what) {
		case HANDLERJOB_HISTORY:
			// A success message carries the raw response body as a String. A body that is not a
			// JSON object is reported with the fixed text "Internal server error.".
			try {setResultOfHistory(new JSONObject((String)p_message.obj));}
			catch (JSONException e){e.printStackTrace(); showDlgOfHttpError("Internal server error.");}
			break;
			
		case HANDLERJOB_ERROR_HISTORY:
			showDlgOfHttpError((String)p_message.obj);
			break;
		}
	}
	//[-]WeakReferenceHandler Process

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		handler = new WeakReferenceHandler(this);
		setUIControl();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Loads only while the list has no rows, so returning to a filled list does not refetch.
		// The JSONException can only come from building the request body.
		if(adapter.getCount() == 0)
			try {requestHistory();} 
			catch (JSONException e) {e.printStackTrace();}
	}
	
	private void setUIControl() {
		progressDialog = new ProgressDialog(this, R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		// The dialog is not cancelable, so it stays up until a handler message reaches one of the
		// dismiss paths.
		progressDialog.setCancelable(false);
		
		textView_coin = (TextView)findViewById(R.id.activity_history_textView_coin);
		textView_empty = (TextView)findViewById(R.id.activity_history_textView_empty);
		listView = (ListView)findViewById(R.id.activity_history_listView);
		
		adapter = new HistoryAdapter(this,R.layout.list_item_history);
		listView.setAdapter(adapter);
		
		// The balance is read from preferences once, at creation; the history response never
		// updates it.
		textView_coin.setText(SharedPreferencesFunc.getUserCoin(this)+"");
	}
	
	private void requestHistory() throws JSONException{
		progressDialog.show();
		
		String tmp_url = EnvConfig.HOSTNAME + subUrl_history;
		
		JSONObject tmp_jsonData = new JSONObject();
		tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(this));
		
		// The body is "&data=" followed by the URL-encoded JSON. Example: memberId "abc" gives
		// &data=%7B%22memberId%22%3A%22abc%22%7D.
		StringBuffer tmp_strBuffer = new StringBuffer();
		// Every Java platform must support UTF-8, so this catch is not expected to run.
		try {tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));} 
		catch (UnsupportedEncodingException e) {e.printStackTrace();}

		HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_HISTORY, HANDLERJOB_ERROR_HISTORY);
	}
	
	private void setResultOfHistory(JSONObject p_jsonObject) throws JSONException {
		if(progressDialog != null)
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		
		// A response without flagOk gets nothing beyond the dialog dismissal. A false flag shows
		// errorMsg only when errorMsg, errorCode and errorNum are all present.
		if(p_jsonObject.has("flagOk")){
			boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
			
			if(tmp_flagOk == false){
				if(p_jsonObject.has("errorMsg")&&p_jsonObject.has("errorCode")&&p_jsonObject.has("errorNum")){
					String tmp_errorMsg = p_jsonObject.getString("errorMsg");
					
					CommonFunction.CF_showCustomAlertDialog(Activity_History.this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
				}
				
			}else{
				if(p_jsonObject.has("data")){
					JSONArray tmp_jsonArrayData = p_jsonObject.getJSONArray("data");
					// A non-empty array fills the adapter and shows the list. An empty array shows
					// the empty-state text and leaves the adapter untouched, so onResume asks
					// again next time.
					if(tmp_jsonArrayData.length() > 0){
						listView.setVisibility(View.VISIBLE);
						textView_empty.setVisibility(View.INVISIBLE);
						
						adapter.CF_setData(tmp_jsonArrayData);
					}else{
						textView_empty.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Handles transport errors and unparsable bodies: it closes the progress dialog if it is
	 * showing, then shows the message with an OK button.
	 */
	private void showDlgOfHttpError(String p_message) {
		if(progressDialog != null)
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		
		CommonFunction.CF_showCustomAlertDialog(Activity_History.this, p_message, getResources().getString(R.string.btn_ok));
	}
}
