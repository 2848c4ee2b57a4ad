/*
 * Lets a user recover an account id by entering a name, an email and a nationality from a spinner.
 * The check button validates the input, builds a JSON payload and sends it through HttpConnection
 * together with a WeakReferenceHandler. The result arrives back in handleMessage, which parses the
 * response and switches the result panel between a found state and a not-found state, or shows an
 * error dialog. The join, find-password and login buttons only pass their clicks to callbacks set
 * by the host. setInit, setUIControl and setUIOfInit must run in that order, because requests need
 * the handler and every view.
 */
package info.plus.dental.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.Regex;
import info.plus.dental.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ObjectHandlerMessage lets the WeakReferenceHandler deliver HTTP results to
 * handleMessage.
 */
public class Fragment_ForgotID extends Fragment implements View.OnClickListener, WeakReferenceHandler.ObjectHandlerMessage{
	
	private Button btn_findPw, btn_login, btn_join, btn_check;
	private EditText editText_name, editText_email;
	private Spinner spinner;
	private LinearLayout linearLayout_findResult, linearLayout_id;
	private View viewSplit;
	private TextView textView_id, textView_noId;
	private ProgressDialog progressDialog;
	private WeakReferenceHandler handler;
	
	private OnClickedFindPasswordButtonListener onClickedFindPasswordButtonListener;
	private OnClickedLoginButtonListener onClickedLoginButtonListener;
	private OnClickedJoinButtonListener onClickedJoinButtonListener;
	
	/**
	 * Appended to EnvConfig.HOSTNAME to form the request URL.
	 */
	private final String subUrl_find = "/auth/find_id.php";
	
	/**
	 * Given to HttpConnection as the success and error message codes, so handleMessage can tell a
	 * response body from error text.
	 */
	private final int HANDLERJOB_FIND = 0;
	private final int HANDLERJOB_ERROR_FIND = 1;
	
	public interface OnClickedJoinButtonListener{
		public void onClick();
	}
	
	public interface OnClickedLoginButtonListener{
		public void onClick();
	}
	
	public interface OnClickedFindPasswordButtonListener{
		public void onClick();
	}

	@Override
	public void handleMessage(Message p_message) {
		switch(p_message.what){
			case HANDLERJOB_FIND:{
				try {
					// obj holds the response text here; a body that does not parse as JSON is
					// reported as a server error.
					setResultOfFindId(new JSONObject((String)p_message.obj));
				} catch (JSONException e) {
					e.printStackTrace();
					showDlgOfHttpError("Internal server error.");
				}
				break;
			}
			case HANDLERJOB_ERROR_FIND:{
				// For this code, obj is the error text and is shown as it is.
				showDlgOfHttpError((String)p_message.obj);
				break;
			}
			default:{
				break;
			}
		}
	}

	@Override
	public void onClick(View p_view) {
		if(p_view.getId() == R.id.fragment_forgot_button_join){
			if(onClickedJoinButtonListener!=null){
				onClickedJoinButtonListener.onClick();
			}
		}else if(p_view.getId() == R.id.fragment_forgot_button_check){
			// A JSONException while building the request is only logged, and the user sees no
			// dialog.
			try {
				requestFindId();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(p_view.getId() == R.id.fragment_forgot_button_find_pw){
			if(onClickedFindPasswordButtonListener!=null){
				onClickedFindPasswordButtonListener.onClick();
			}
		}else if(p_view.getId() == R.id.fragment_forgot_button_login){
			if(onClickedLoginButtonListener!=null){
				onClickedLoginButtonListener.onClick();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View tmp_view = inflater
				.inflate(R.layout.fragment_forgot_id, null);
		return tmp_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setInit();
		setUIControl();
		setUIOfInit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void setInit(){
		handler = new WeakReferenceHandler(this);
	}
	
	private void setUIControl() {
		// Not cancelable, so it stays on screen until setResultOfFindId or showDlgOfHttpError
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity(), R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		progressDialog.setCancelable(false);
		
		editText_email = (EditText) getView().findViewById(
				R.id.fragment_forgot_editText_email);
		editText_name = (EditText) getView().findViewById(
				R.id.fragment_forgot_editText_name);
		spinner = (Spinner) getView().findViewById(
				R.id.fragment_forgot_spinner_nationality);
		btn_check = (Button) getView().findViewById(
				R.id.fragment_forgot_button_check);
		btn_join = (Button) getView().findViewById(
				R.id.fragment_forgot_button_join);
		btn_findPw = (Button) getView().findViewById(
				R.id.fragment_forgot_button_find_pw);
		btn_login = (Button) getView().findViewById(
				R.id.fragment_forgot_button_login);
		
		textView_id= (TextView) getView().findViewById(
				R.id.fragment_forgot_textView_id);
		textView_noId= (TextView) getView().findViewById(
				R.id.fragment_forgot_textView_noId);
		
		linearLayout_findResult = (LinearLayout) getView().findViewById(
				R.id.fragment_forgot_linearLayout_result);
		linearLayout_id = (LinearLayout) getView().findViewById(
				R.id.fragment_forgot_linearLayout_id);
		
		viewSplit = getView().findViewById(
				R.id.fragment_forgot_view_split);
		
		btn_check.setOnClickListener(this);
		btn_findPw.setOnClickListener(this);
		btn_join.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		
		setCountrySpinner();
	}
	
	private void setCountrySpinner(){
		String[] tmp_arrayCountry = getResources().getStringArray(R.array.spinner_country);
		ArrayAdapter<String> tmp_adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, tmp_arrayCountry);
		
		spinner.setAdapter(tmp_adapter);
		// Index 0 is the default choice; requestFindId turns a "None" selection into an empty
		// nationality.
		spinner.setSelection(0);
	}
	
	private void setUIOfInit(){
		// Start state: the result area is hidden and all three action buttons are GONE, so they
		// take no space.
		viewSplit.setVisibility(View.INVISIBLE);
		linearLayout_findResult.setVisibility(View.INVISIBLE);
		btn_join.setVisibility(View.GONE);
		btn_findPw.setVisibility(View.GONE);
		btn_login.setVisibility(View.GONE);
	}
	
	private void setUIOfFoundID(String p_id){
		// Found state: shows the ids and offers find-password and login, but not join.
		textView_id.setText(p_id);
		viewSplit.setVisibility(View.VISIBLE);
		linearLayout_findResult.setVisibility(View.VISIBLE);
		linearLayout_id.setVisibility(View.VISIBLE);
		textView_noId.setVisibility(View.INVISIBLE);
		btn_findPw.setVisibility(View.VISIBLE);
		btn_login.setVisibility(View.VISIBLE);
		btn_join.setVisibility(View.GONE);
	}
	
	private void setUIOfNotFoundID(){
		// Not-found state: hides the id row, shows the no-id message and offers only join.
		viewSplit.setVisibility(View.VISIBLE);
		linearLayout_findResult.setVisibility(View.VISIBLE);
		linearLayout_id.setVisibility(View.INVISIBLE);
		textView_noId.setVisibility(View.VISIBLE);
		btn_join.setVisibility(View.VISIBLE);
		btn_findPw.setVisibility(View.GONE);
		btn_login.setVisibility(View.GONE);
	}
	
	private boolean checkInput(){
		boolean tmp_flagOk = true;
		
		// The name must be 2 to 50 characters inclusive, so "A" fails and "Al" passes. The email
		// is checked only when the name passes, so at most one alert appears.
		if(editText_name.getText().length() < 2 || editText_name.getText().length() > 50){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_enter_name), getResources().getString(R.string.btn_ok));
		}else if(Regex.CF_MacherEmail(editText_email.getText().toString()) == false){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_enter_email), getResources().getString(R.string.btn_ok));
		}
		
		return tmp_flagOk;
	}
	
	public void CE_setOnClickedFindPasswordButtonListener(OnClickedFindPasswordButtonListener p_listener){
		onClickedFindPasswordButtonListener = p_listener;
	}
	
	public void CE_setOnClickedLoginButtonListener(OnClickedLoginButtonListener p_listener){
		onClickedLoginButtonListener = p_listener;
	}
	
	public void CE_setOnClickedJoinButtonListener(OnClickedJoinButtonListener p_listener){
		onClickedJoinButtonListener = p_listener;
	}
	
	private void requestFindId() throws JSONException{
		if(checkInput()){
			// The keyboard is closed before the progress dialog appears.
			CommonFunction.CF_closeVirtualKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());
			
			progressDialog.show();
			
			String tmp_url = EnvConfig.HOSTNAME + subUrl_find;
			String tmp_nationality = spinner.getSelectedItem().toString();
			// A "None" selection is sent as an empty string, so the payload carries nationality
			// "".
			if(tmp_nationality.equals("None")){
				tmp_nationality = "";
			}
			JSONObject tmp_jsonData = new JSONObject();
			tmp_jsonData.put("name", editText_name.getText().toString());
			tmp_jsonData.put("email", editText_email.getText().toString());
			tmp_jsonData.put("nationality" , tmp_nationality);

			// The body has a single form field, data, holding the URL-encoded JSON text. A leading
			// "&" comes before it.
			StringBuffer tmp_strBuffer = new StringBuffer();
			try {
				tmp_strBuffer.append("&")
							 .append("data")
							 .append("=")
							 .append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Returns without waiting; the outcome arrives later in handleMessage with
			// HANDLERJOB_FIND or HANDLERJOB_ERROR_FIND.
			HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_FIND, HANDLERJOB_ERROR_FIND);
		}
	}
	
	private void setResultOfFindId(JSONObject p_jsonObject) throws JSONException{
		// The dialog is dismissed first, so every outcome clears it, even a response with no
		// flagOk, which shows nothing else.
		if(progressDialog != null && progressDialog.isShowing() == true){
			progressDialog.dismiss();
		}
		
		boolean tmp_flagOk = false;
		JSONObject tmp_jsonData = null;
		String tmp_errorMsg = null;
		
		if(p_jsonObject.has("flagOk") == true){
			tmp_flagOk = p_jsonObject.getBoolean("flagOk");
			if(tmp_flagOk == false){
				// The server message is shown only when errorMsg, errorCode and errorNum are all
				// present; otherwise the failure passes without a dialog.
				if(p_jsonObject.has("errorMsg") == true && p_jsonObject.has("errorCode") == true && p_jsonObject.has("errorNum") == true){
					tmp_errorMsg = p_jsonObject.getString("errorMsg");
					
					CommonFunction.CF_showCustomAlertDialog(getActivity(), tmp_errorMsg, getResources().getString(R.string.btn_ok));
				}
			}else{
				if(p_jsonObject.has("data") == true){
					tmp_jsonData = p_jsonObject.getJSONObject("data");
					
					boolean tmp_flagFind = false;
					ArrayList<String> tmp_arrId = new ArrayList<String>();
					
					if(tmp_jsonData.has("flagFind") == true){
						tmp_flagFind = tmp_jsonData.getBoolean("flagFind");
					}
					// Each id is collected and then joined with commas, so ["abc","def"] is shown
					// as "abc,def".
					if(tmp_jsonData.has("arr_id") == true){
						JSONArray tmp_jsonArrayId = tmp_jsonData.getJSONArray("arr_id");
						for(int i = 0;i<tmp_jsonArrayId.length();i++){
							tmp_arrId.add(tmp_jsonArrayId.getString(i));
						}
					}
					// flagFind alone picks the state. A true flagFind with an empty or missing
					// arr_id shows the found layout with empty id text.
					if(tmp_flagFind){
						setUIOfFoundID(TextUtils.join(",", tmp_arrId));
					}else{
						setUIOfNotFoundID();
					}
				}
			}
		}
	}
	
	private void showDlgOfHttpError(String p_message){
		// The progress dialog is dismissed before the alert, so the two never stay on screen
		// together.
		if(progressDialog != null && progressDialog.isShowing() == true){
			progressDialog.dismiss();
		}
		
		CommonFunction.CF_showCustomAlertDialog(getActivity(), p_message, getResources().getString(R.string.btn_ok));
	}
}
