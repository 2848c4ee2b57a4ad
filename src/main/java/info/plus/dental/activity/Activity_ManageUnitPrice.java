/*
 * Shows a member's unit prices for seven categories as rows of five cells, read from the local
 * SQLite database, and keeps that local copy in step with a server. On the first resume it either
 * downloads the full price set, if a flag asks for it, or first sends the locally stored update
 * count so the server can say whether the copy is stale. A stale answer leads to a download
 * through a dialog. Requests go through HttpConnection with a WeakReferenceHandler, and replies
 * come back to handleMessage, which passes them to the parsing methods by job code. Downloaded
 * arrays replace each category's stored rows, and then the table is redrawn from the database.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.CustomSQLLiteOpenHelper;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.control.CustomDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both button clicks and the handler messages for its own HTTP requests, so every network
 * result is processed on this activity.
 */
public class Activity_ManageUnitPrice extends Activity_Default implements View.OnClickListener, WeakReferenceHandler.ObjectHandlerMessage{

	/**
	 * Each category button opens the modify screen for that category, and btn_importExport opens
	 * the import/export screen.
	 */
	private Button btn_denture,btn_implant,btn_ceramic,btn_pontic,
	btn_gold,btn_coping,btn_attachment, btn_importExport;
	
	
	/**
	 * Downloads the server's price set directly, without the update-count check.
	 */
	private ImageButton btnRefresh;
	
	/**
	 * Also set from the launch intent and from the modify screen's result, and read once in
	 * onResume, which clears it before downloading.
	 */
	private boolean flagAutoRefresh; //importExport 페이지에서 불러오기가 동작 되어 완료되었음을 알리려 플래그
	
	private WeakReferenceHandler handler;
	/**
	 * Width in dp of each price cell: 100 by default, widened in onCreate on wide screens. Any
	 * value above 100 makes addUnitPriceView build the cells in code instead of inflating them.
	 */
	private int tableUnitWidthDp;
	/**
	 * One row per category, filled in this order: denture, implant, pontic, ceramic, gold, coping,
	 * attachment.
	 */
	private TableRow tableRow_1,tableRow_2,tableRow_3,tableRow_4,tableRow_5,tableRow_6,tableRow_7;
	/**
	 * Shown for each request and dismissed by the result or error path; it cannot be cancelled, so
	 * the screen is blocked until a reply arrives.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Both paths are appended to EnvConfig.HOSTNAME.
	 */
	private final String subUrl_getPrice = "/price/get_price.php";
	private final String subUrl_checkPriceUpdate = "/price/check_update.php";
	
	/**
	 * These four codes are passed to HttpConnection as the success and error message codes and are
	 * matched in handleMessage, so they must stay distinct.
	 */
	private final int HANDLERJOB_GET_PRICE = 0;
	private final int HANDLERJOB_ERROR_GET_PRICE = 1;
	private final int HANDLERJOB_CHECK_PRICE = 2;
	private final int HANDLERJOB_ERROR_CHECK_PRICE = 3;
	
	/**
	 * Only onCreate sets this to false, so the update check runs on the first resume of an
	 * instance only, and later resumes download only when flagAutoRefresh is set.
	 */
	private boolean flagReloadAlready; //페이지 refresh 여부 플래그, true면 이미 새로고침을 시작한 상태
	
	@Override
	public void onClick(View p_view) {
		if(p_view.getId() == R.id.activity_manageUnitPrice_button_attachment){
			startModifyUnitPriceActivity("attachment", "Attachment");
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_improtExport){
			startImportExportUnitPriceActivity();
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_ceramic){
			startModifyUnitPriceActivity("ceramic", "Ceramic");
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_coping){
			startModifyUnitPriceActivity("coping", "Coping");
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_denture){
			startModifyUnitPriceActivity("denture", "Denture");
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_gold){
			startModifyUnitPriceActivity("gold", "Gold");
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_implant){
			startModifyUnitPriceActivity("implant", "Implant");
		}else if(p_view.getId() == R.id.activity_manageUnitPrice_button_pontic){
			startModifyUnitPriceActivity("pontic", "Pontic-i");
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_unit_price);

		flagAutoRefresh = false;
		flagReloadAlready = false;
		tableUnitWidthDp = 100;
		// The handler must exist before onResume, because both request methods hand it to
		// HttpConnection.
		handler = new WeakReferenceHandler(this);
		
		Configuration tmp_configuration = getResources().getConfiguration();
		// Example: a 730 dp wide screen gives 730-130 = 600 > 500, so the width becomes
		// (730-131)/5 = 119 dp by integer division. The five cells then fit beside the 130 dp, and
		// the scroll bar is hidden.
		if(tmp_configuration.screenWidthDp-130>tableUnitWidthDp*5){
			tableUnitWidthDp = (tmp_configuration.screenWidthDp-131)/5;
			 HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.activity_manage_unit_price_horizontalScroll);
			 scroll.setHorizontalScrollBarEnabled(false);
		}
		// setUIControl must run before setUnitPrice, which needs the table rows. The first request
		// is left to onResume, after the progress dialog exists.
		setIntentData();
		setUIControl();
		setUnitPrice();
	}
	@Override
	protected void onResume() {
		super.onResume();
		try{
			if(flagAutoRefresh){
				flagAutoRefresh = false; //플래그 dismiss
				flagReloadAlready = true; //페이지 리로드 플래그 온
				requestGetPrice();
			}else if(flagReloadAlready==false) {
				flagReloadAlready = true; //페이지 리로드 플래그 온
				requestCheckPriceUpdate(); //갱신이 필요하면 안내 후 다시 불러옴
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int p_requestCode, int p_resultCode,
			Intent p_data) {
		super.onActivityResult(p_requestCode, p_resultCode, p_data);
		// Request code 0 is the modify screen, whose edits are already in the local database, so
		// only a redraw is needed, unless it found the local set stale (flagReload): then the
		// server's set is downloaded in onResume. Request code 1 is import/export and is handled
		// regardless of result code.
		if(p_resultCode == Activity.RESULT_OK && p_requestCode == 0){
			// The modify screen returns OK with its changes already stored locally, so a redraw
			// from the database is enough.
			setUnitPrice();
		}else if(p_requestCode==0 && p_data!=null){
			// A missing extra counts as false, which leaves onResume to do nothing for this
			// return.
			flagAutoRefresh = p_data.getBooleanExtra("flagReload", false);
		}else if(p_requestCode==1 && p_data!=null){
			if(p_data.hasExtra("flagImport")){
				// Set only when the extra is present; otherwise any earlier flag value stays.
				flagAutoRefresh = p_data.getExtras().getBoolean("flagImport");
			}
		}
	}
	
	private void setIntentData(){
		if(getIntent()!=null){
			// Only the presence of the extra matters, not its value.
			if(getIntent().hasExtra("flagAutoRefresh")){
				flagAutoRefresh = true;
			}
		}
	}
	
	private void setUIControl(){
		
		progressDialog = new ProgressDialog(Activity_ManageUnitPrice.this, R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		progressDialog.setCancelable(false);
		
		tableRow_1 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow1);
		tableRow_2 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow2);
		tableRow_3 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow3);
		tableRow_4 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow4);
		tableRow_5 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow5);
		tableRow_6 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow6);
		tableRow_7 = (TableRow)findViewById(R.id.activity_manageUnitPrice_talbRow7);
		
		btnRefresh = (ImageButton)findViewById(R.id.activity_manage_unit_price_buton_refresh);
		
		btn_denture = (Button)findViewById(R.id.activity_manageUnitPrice_button_denture);
		btn_implant = (Button)findViewById(R.id.activity_manageUnitPrice_button_implant);
		btn_pontic = (Button)findViewById(R.id.activity_manageUnitPrice_button_pontic);
		btn_ceramic = (Button)findViewById(R.id.activity_manageUnitPrice_button_ceramic);
		btn_gold = (Button)findViewById(R.id.activity_manageUnitPrice_button_gold);
		btn_coping = (Button)findViewById(R.id.activity_manageUnitPrice_button_coping);
		btn_attachment = (Button)findViewById(R.id.activity_manageUnitPrice_button_attachment);
		btn_importExport = (Button)findViewById(R.id.activity_manageUnitPrice_button_improtExport);
		
		// Bypasses both flags, so a user can force a download at any time.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p_view) {
				try {
					requestGetPrice();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		
		btn_denture.setOnClickListener(this);
		btn_ceramic.setOnClickListener(this);
		btn_importExport.setOnClickListener(this);
		btn_coping.setOnClickListener(this);
		btn_attachment.setOnClickListener(this);
		btn_gold.setOnClickListener(this);
		btn_implant.setOnClickListener(this);
		btn_pontic.setOnClickListener(this);
		
	}
	
	/**
	 * Clears all rows first, so calling this again replaces the cells instead of adding a second
	 * set. The lists are read into memory, so the helper can be closed before any views are built.
	 * The last argument to CF_getUnitPrice is true only for attachment.
	 */
	private void setUnitPrice(){
		
		tableRow_1.removeAllViews();
		tableRow_2.removeAllViews();
		tableRow_3.removeAllViews();
		tableRow_4.removeAllViews();
		tableRow_5.removeAllViews();
		tableRow_6.removeAllViews();
		tableRow_7.removeAllViews();
		
		String tmp_memberId = SharedPreferencesFunc.getUserId(Activity_ManageUnitPrice.this);
		
		CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(Activity_ManageUnitPrice.this);
		SQLiteDatabase tmp_sqliteDataBase = tmp_helper.getReadableDatabase();
		
		ArrayList<Integer> tmp_arrDenturePrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "denture", tmp_memberId, false);
		ArrayList<Integer> tmp_arrImplantPrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "implant", tmp_memberId, false);
		ArrayList<Integer> tmp_arrPonticPrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "pontic", tmp_memberId, false);
		ArrayList<Integer> tmp_arrCeramicPrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "ceramic", tmp_memberId, false);
		ArrayList<Integer> tmp_arrGoldPrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "gold", tmp_memberId, false);
		ArrayList<Integer> tmp_arrCopingPrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "coping", tmp_memberId, false);
		ArrayList<Integer> tmp_arrAttachmentPrice = tmp_helper.CF_getUnitPrice(tmp_sqliteDataBase, "attachment", tmp_memberId, true);
		
		tmp_helper.close();
		
		addUnitPriceView(tableRow_1,tmp_arrDenturePrice);
		addUnitPriceView(tableRow_2,tmp_arrImplantPrice);
		addUnitPriceView(tableRow_3,tmp_arrPonticPrice);
		addUnitPriceView(tableRow_4,tmp_arrCeramicPrice);
		addUnitPriceView(tableRow_5,tmp_arrGoldPrice);
		addUnitPriceView(tableRow_6,tmp_arrCopingPrice);
		addUnitPriceView(tableRow_7,tmp_arrAttachmentPrice);
		
	}
	
	
	/**
	 * Always adds exactly five cells. Missing entries show "0", and entries past the fifth are not
	 * shown. Example: [12000, 8000] in an English locale shows "12,000", "8,000", "0", "0", "0";
	 * the grouping follows the device's default locale.
	 */
	private void addUnitPriceView(TableRow p_tableRow,ArrayList<Integer> p_data){
		for(int i=0; i<5; i++){
			TextView tmp_textView = null;
			// Above the default width, a cell is sized to the computed dp width. At the default
			// width, the fixed unit_item layout is used.
			if(tableUnitWidthDp>100) {
				TableRow.LayoutParams tmp_lpTextview = new TableRow.LayoutParams(CommonFunction.CF_convertDipToPixel(this, tableUnitWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
				tmp_lpTextview.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				
				tmp_textView = new TextView(this);
				tmp_textView.setLayoutParams(tmp_lpTextview);
				tmp_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tmp_textView.setTextColor(Color.rgb(51, 51, 51));
				
				tmp_textView.setPadding(
						CommonFunction.CF_convertDipToPixel(getApplicationContext(), 5),
						CommonFunction.CF_convertDipToPixel(getApplicationContext(), 10),
						CommonFunction.CF_convertDipToPixel(getApplicationContext(), 5),
						CommonFunction.CF_convertDipToPixel(getApplicationContext(), 10));
			}else{
				tmp_textView = (TextView)getLayoutInflater().inflate(R.layout.unit_item, null);
			}
			
			if(p_data.size()>i) tmp_textView.setText(""+NumberFormat.getNumberInstance().format(p_data.get(i)));
			else tmp_textView.setText("0");
			p_tableRow.addView(tmp_textView); 
		}
	}
	
	private void startModifyUnitPriceActivity(String p_unitName, String p_unitName2){
		// unitName is the lowercase database key, and unitName2 is the display name.
		Intent tmp_intent = new Intent(Activity_ManageUnitPrice.this, Activity_ModifyUnitPrice.class);
		tmp_intent.putExtra("unitName", p_unitName);
		tmp_intent.putExtra("unitName2", p_unitName2);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 tells onActivityResult this is the modify screen.
		startActivityForResult(tmp_intent, 0);
	}
	
	private void startImportExportUnitPriceActivity(){
		Intent tmp_intent = new Intent(Activity_ManageUnitPrice.this, Activity_ImportExport.class);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 1 tells onActivityResult this is import/export, where only the flagImport
		// extra is read.
		startActivityForResult(tmp_intent, 1);
	}
	

	/**
	 * Shows the progress dialog, then posts the member id as a form field. The reply arrives in
	 * handleMessage as HANDLERJOB_GET_PRICE or HANDLERJOB_ERROR_GET_PRICE.
	 */
	private void requestGetPrice() throws JSONException{
		progressDialog.show();
		
		String tmp_url = EnvConfig.HOSTNAME + subUrl_getPrice;
		JSONObject tmp_jsonData = new JSONObject();
		tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(Activity_ManageUnitPrice.this));
		
		StringBuffer tmp_strBuffer = new StringBuffer();
		try{
			// Builds the body "&data=" plus the URL-encoded JSON; for example, memberId "abc"
			// gives &data=%7B%22memberId%22%3A%22abc%22%7D.
			tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_GET_PRICE, HANDLERJOB_ERROR_GET_PRICE);
	}
	
	/**
	 * Saves and redraws only when flagOk is true and data is present. When flagOk is false, the
	 * server's message is shown only if errorMsg, errorCode and errorNum are all present. A reply
	 * without flagOk just dismisses the progress dialog.
	 */
	private void setResultOfGetPrice(JSONObject p_jsonObject) throws JSONException{
		progressDialog.dismiss();
		if(p_jsonObject.has("flagOk")){
			boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
			if(tmp_flagOk){
				if(p_jsonObject.has("data")){
					JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
					saveServerUnitPrice(tmp_jsonData);
					setUnitPrice();
				}
			}else{
				if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum")){
					String tmp_errorMsg = p_jsonObject.getString("errorMsg");
					CommonFunction.CF_showCustomAlertDialog(this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
				}
			}
		}
	}
	
	/**
	 * Stores cntUpdatePrice per user, and requestCheckPriceUpdate later sends it back for
	 * comparison. Each category arrives as a JSON string that is parsed into an array, and an
	 * absent or null key skips that category. If parsing fails partway, the categories already
	 * saved stay saved, and handleMessage shows its generic error.
	 */
	private void saveServerUnitPrice(JSONObject p_jsonObject) throws JSONException{
		
		if(p_jsonObject.has("cntUpdatePrice")){
			SharedPreferencesFunc.setCntPriceUpdate(this
					, SharedPreferencesFunc.getUserId(this)
					, p_jsonObject.getInt("cntUpdatePrice"));
		}
		
		if(p_jsonObject.isNull("ceramicJson")==false){
			JSONArray tmp_jsonCeramic = new JSONArray(p_jsonObject.getString("ceramicJson"));
			saveUnitPrice(tmp_jsonCeramic,"ceramic");
		}
		
		if(p_jsonObject.isNull("implantJson")==false){
			JSONArray tmp_jsonImplant = new JSONArray(p_jsonObject.getString("implantJson"));
			saveUnitPrice(tmp_jsonImplant,"implant");
		}
		
		if( p_jsonObject.isNull("goldJson")==false){
			JSONArray tmp_jsonGold = new JSONArray(p_jsonObject.getString("goldJson"));
			saveUnitPrice(tmp_jsonGold,"gold");
		}
		
		if(p_jsonObject.isNull("attachmentJson")==false){
			JSONArray tmp_jsonAttachment = new JSONArray(p_jsonObject.getString("attachmentJson"));
			saveUnitPrice(tmp_jsonAttachment,"attachment");
		}
		
		if(p_jsonObject.isNull("ponticJson")==false){
			JSONArray tmp_jsonPontic = new JSONArray(p_jsonObject.getString("ponticJson"));
			saveUnitPrice(tmp_jsonPontic,"pontic");
		}
		
		if(p_jsonObject.isNull("dentureJson")==false){
			JSONArray tmp_jsonDenture = new JSONArray(p_jsonObject.getString("dentureJson"));
			saveUnitPrice(tmp_jsonDenture,"denture");
		}
		
		if(p_jsonObject.isNull("copingJson")==false){
			JSONArray tmp_jsonCoping = new JSONArray(p_jsonObject.getString("copingJson"));
			saveUnitPrice(tmp_jsonCoping,"coping");
		}
		
	}
	
	/**
	 * An empty array leaves the stored rows unchanged. A non-empty array replaces all of this
	 * member's rows for the category. Each price is read as an int and stored as its decimal
	 * string.
	 */
	private void saveUnitPrice(JSONArray p_jsonArray,String p_unitName) throws JSONException{
		
		CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(this);
		SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getWritableDatabase();
		
		String tmp_memberId = SharedPreferencesFunc.getUserId(Activity_ManageUnitPrice.this);
		if(p_jsonArray.length()>0){
			// Deleting before inserting makes a repeat download replace the rows instead of
			// duplicating them.
			tmp_helper.CF_deleteUnitInfo(tmp_sqliteDatabase, p_unitName, tmp_memberId, false);
			for(int i=0; i<p_jsonArray.length(); i++){
				JSONObject tmp_jsonUnit = p_jsonArray.getJSONObject(i);
				String tmp_code = tmp_jsonUnit.getString("code");
				String tmp_codeName = tmp_jsonUnit.getString("codename");
				Integer tmp_price = tmp_jsonUnit.getInt("price");
				String tmp_memo = tmp_jsonUnit.getString("memo");
				tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, p_unitName, tmp_memberId, tmp_code, tmp_codeName, ""+tmp_price, tmp_memo, false);
			}
		}
		
		tmp_sqliteDatabase.close();
		tmp_helper.close();
	}
	
	/**
	 * Sends the stored update count with the member id. The server's reply, in
	 * data.flagUpdatePrice, says whether the local copy is out of date.
	 */
	private void requestCheckPriceUpdate() throws JSONException{
		
		int tmp_cnt = SharedPreferencesFunc.getCntPriceUpdate(getApplicationContext(), SharedPreferencesFunc.getUserId(getApplicationContext()));
		
		progressDialog.show();
		String tmp_url = EnvConfig.HOSTNAME + subUrl_checkPriceUpdate;
		JSONObject tmp_jsonData = new JSONObject();
		tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(Activity_ManageUnitPrice.this));
		tmp_jsonData.put("cntUpdatePrice", tmp_cnt);
		
		StringBuffer tmp_strBuffer = new StringBuffer();
		try{
			tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_CHECK_PRICE, HANDLERJOB_ERROR_CHECK_PRICE);
	}
	
	/**
	 * When flagUpdatePrice is false or data is absent, nothing else happens and the local prices
	 * stay as they are.
	 */
	private void setResultOfCheckPriceUpdate(JSONObject p_jsonObject) throws JSONException{
		progressDialog.dismiss();
		
		if(p_jsonObject.has("flagOk")){
			boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
			if(tmp_flagOk){
				if(p_jsonObject.has("data")){
					boolean tmp_flagUpdatePrice = p_jsonObject.getJSONObject("data").getBoolean("flagUpdatePrice");
					if(tmp_flagUpdatePrice){
						//개수에 문제가 있는것이니 불러오는 동안 백 단추와 화면 터치를 방지해야 함
						final CustomDialog tmp_dialog = new CustomDialog(Activity_ManageUnitPrice.this);
						tmp_dialog.show();
						// Disables the back key on this dialog, so it closes only through its
						// button, and closing it starts the download.
						tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
						tmp_dialog.CF_setTextContent(getResources().getString(R.string.dlg_need_sync_price_info));
						tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
						// The download starts on dismissal rather than at once, so the user sees
						// the sync notice first.
						tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								try {
									requestGetPrice();
								}catch(JSONException e){
									e.printStackTrace();
								}
							}
						});
					}
					
				}
			}else{
				if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum")){
					String tmp_errorMsg = p_jsonObject.getString("errorMsg");
					CommonFunction.CF_showCustomAlertDialog(Activity_ManageUnitPrice.this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
				}
			}
		}
	}
	
	
	@Override
	public void handleMessage(Message p_message) {
		switch (p_message.what) {
		case HANDLERJOB_GET_PRICE: {
			try {
				setResultOfGetPrice( new JSONObject(((String)p_message.obj)));
			}catch(Exception e){
				e.printStackTrace();
				showDlgOfHttpError("Internal server error.");
			}
			break;
		}
		case HANDLERJOB_ERROR_GET_PRICE: {
			showDlgOfHttpError((String)p_message.obj);
			break;
		}
		case HANDLERJOB_CHECK_PRICE: {
			try {
				setResultOfCheckPriceUpdate( new JSONObject(((String)p_message.obj)));
			}catch(Exception e){
				e.printStackTrace();
				showDlgOfHttpError("Internal server error.");
			}
			break;
		}
		case HANDLERJOB_ERROR_CHECK_PRICE: {
			showDlgOfHttpError((String)p_message.obj);
			break;
		}
		
		}
	}
	
	private void showDlgOfHttpError(String p_message){
		// The progress dialog may already be dismissed, for example when a result method dismissed
		// it before a JSON exception was thrown, so it is dismissed only while it is showing.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		CommonFunction.CF_showCustomAlertDialog(this, p_message, getResources().getString(R.string.btn_ok));
	}
}
