/*
 * Collects a new member's sign-up details, checks them on the device, and posts them to the server
 * as one URL-encoded JSON form field. A click on the join button runs requestSubmitJoin. That
 * method validates the form through checkInput, shows a progress dialog the user cannot cancel,
 * and passes the request to HttpConnection together with a WeakReferenceHandler and two message
 * codes. The reply comes back through handleMessage. A response string is parsed into JSON and
 * handed to setResultOfSubmitJoin, while the error code shows the given text in an alert. On
 * success the activity returns the entered id and password to its caller with RESULT_OK once the
 * welcome dialog is dismissed.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.Regex;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.control.CustomDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Join extends Activity implements WeakReferenceHandler.ObjectHandlerMessage, View.OnClickListener 
{
	//UI Controls
	private EditText editText_id, editText_pw, editText_pwCheck, editText_name, editText_email, editText_question, editText_answer;
	private Spinner spinner_nationality;
	private Button btn_join;
	private ProgressDialog progressDialog;
	
	//Handler
	private WeakReferenceHandler handler;
	/**
	 * Message codes passed to HttpConnection, and handleMessage switches on them. Code 0 carries
	 * the server's response text and code 1 carries an error message, so the two values must stay
	 * distinct.
	 */
	private final int HANDLERJOB_JOIN = 0;
	private final int HANDLERJOB_ERROR_JOIN = 1;	
	
	//others
	private final String subUrl_join = "/auth/submit_join.php";	

	/**
	 * setContentView must run before setUIControl, which looks up views with findViewById. setInit
	 * creates the handler before any request can use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_join);
		setInit();
		setUIControl();
	}	
	
	@Override
	public void handleMessage(Message p_message) 
	{
		// Receives the outcome of HttpConnection.getHttpData. The what field selects one of the
		// two codes given in requestSubmitJoin, and any other value is ignored.
		switch(p_message.what)
		{
		case HANDLERJOB_JOIN: 
			try 
			{
				// The response body is expected as a String in obj. Text that is not valid JSON,
				// or a JSONException while reading fields in setResultOfSubmitJoin, falls to the
				// catch and shows a generic error, which also dismisses the progress dialog.
				setResultOfSubmitJoin(new JSONObject( (String)p_message.obj));
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
				showDlgOfHttpError("Internal server error.");
			}
			break;
		case HANDLERJOB_ERROR_JOIN:
			// obj holds the error text, and showDlgOfHttpError closes the progress dialog before
			// showing it.
			showDlgOfHttpError((String)p_message.obj);
			break;
		}		
	}
	
	@Override
	public void onClick(View p_view) 
	{
		if(p_view.getId() == R.id.activity_join_button_join)
		{
			try 
			{
				// A JSONException raised while building the request body is only logged.
				requestSubmitJoin();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}		
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle p_bundle)
	{
		super.onSaveInstanceState(p_bundle);
		
		// Saves each field's current text, and the spinner's selected position rather than its
		// label, under the keys that onRestoreInstanceState reads back.
		p_bundle.putString("id", editText_id.getText().toString());
		p_bundle.putString("pw", editText_pw.getText().toString());
		p_bundle.putString("pwCheck", editText_pwCheck.getText().toString());
		p_bundle.putString("name", editText_name.getText().toString());
		p_bundle.putString("email", editText_email.getText().toString());
		p_bundle.putInt("nationality", spinner_nationality.getSelectedItemPosition());
		p_bundle.putString("question", editText_question.getText().toString());
		p_bundle.putString("answer", editText_answer.getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle p_bundle)
	{
		super.onRestoreInstanceState(p_bundle);
		
		// This runs after onCreate, so restored values overwrite defaults such as spinner position
		// 0. Each key is checked on its own, so a missing key leaves that view as onCreate set it.
		if(p_bundle != null)
		{
			if(p_bundle.containsKey("id"))
				editText_id.setText(p_bundle.getString("id"));
			if(p_bundle.containsKey("pw"))
				editText_pw.setText(p_bundle.getString("pw"));
			if(p_bundle.containsKey("pwCheck"))
				editText_pwCheck.setText(p_bundle.getString("pwCheck"));
			if(p_bundle.containsKey("name"))
				editText_name.setText(p_bundle.getString("name"));
			if(p_bundle.containsKey("email"))
				editText_email.setText(p_bundle.getString("email"));
			if(p_bundle.containsKey("nationality"))
				spinner_nationality.setSelection(p_bundle.getInt("nationality"));
			if(p_bundle.containsKey("question"))
				editText_question.setText(p_bundle.getString("question"));
			if(p_bundle.containsKey("answer"))
				editText_answer.setText(p_bundle.getString("answer"));
		}		
	}	
	
	private void setInit()
	{		
		// The handler targets this activity's handleMessage. It must exist before
		// requestSubmitJoin passes it to HttpConnection.
		handler = new WeakReferenceHandler(this);
	}
	
	private void setUIControl()
	{
		// setCancelable(false) means the user cannot dismiss the dialog while a request is
		// pending. Only setResultOfSubmitJoin and showDlgOfHttpError close it.
		progressDialog = new ProgressDialog(this, R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		progressDialog.setCancelable(false);
		
		editText_id = (EditText) findViewById(R.id.activity_join_editText_id);
		editText_pw = (EditText) findViewById(R.id.activity_join_editText_pw);
		editText_pwCheck = (EditText) findViewById(R.id.activity_join_editText_pwCheck);
		editText_name = (EditText) findViewById(R.id.activity_join_editText_name);
		editText_email = (EditText) findViewById(R.id.activity_join_editText_email);
		editText_question = (EditText) findViewById(R.id.activity_join_editText_question);
		editText_answer = (EditText) findViewById(R.id.activity_join_editText_answer);
		btn_join = (Button) findViewById(R.id.activity_join_button_join);
		spinner_nationality = (Spinner) findViewById(R.id.activity_join_spinner_nationality);
		
		// Only the join button uses this listener, and onClick still checks the view id before
		// acting.
		btn_join.setOnClickListener(this);
		
		setCountrySpinner();
	}
	
	private void setCountrySpinner()
	{
		// Labels come from the string array resource in order, with position 0 selected by
		// default. requestSubmitJoin sends an empty nationality when the chosen label is None.
		String[] tmp_arrayCountry = getResources().getStringArray(R.array.spinner_country);
		ArrayAdapter<String> tmp_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, tmp_arrayCountry);
		spinner_nationality.setAdapter(tmp_adapter);
		spinner_nationality.setSelection(0);
	}
	
	/**
	 * Checks the fields in form order and stops at the first failure, showing one alert and
	 * returning false. For example, an invalid id together with mismatched passwords reports only
	 * the id. The id, password and email patterns are left to Regex, while the other fields use
	 * length bounds on the raw text.
	 */
	private boolean checkInput()
	{
		boolean tmp_flagOk = true;
		
		if(!Regex.CF_MacherId(editText_id.getText().toString())){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_id), getResources().getString(R.string.btn_ok));
		}
		else if(!Regex.CF_MacherPw(editText_pw.getText().toString())){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_pw), getResources().getString(R.string.btn_ok));
		}
		else if(!Regex.CF_MacherPw(editText_pwCheck.getText().toString())){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_pw_check), getResources().getString(R.string.btn_ok));
		}
		else if(!editText_pw.getText().toString().equals(editText_pwCheck.getText().toString())){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_passwords_dont_match), getResources().getString(R.string.btn_ok));
		}
		else if(editText_name.getText().length() < 2 || editText_name.getText().length() > 50){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_name), getResources().getString(R.string.btn_ok));
		}
		else if(!Regex.CF_MacherEmail(editText_email.getText().toString())){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_email), getResources().getString(R.string.btn_ok));
		}
		else if(editText_question.getText().length() < 1 || editText_question.getText().length() > 100){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_question), getResources().getString(R.string.btn_ok));
		}
		else if(editText_answer.getText().length() < 1 || editText_answer.getText().length() > 30){
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_answer), getResources().getString(R.string.btn_ok));
		}
		
		return tmp_flagOk;
	}
	
	private void requestSubmitJoin() throws JSONException
	{
		if(checkInput())
		{
			// Closes the keyboard using the focused view's window token before the progress dialog
			// appears.
			CommonFunction.CF_closeVirtualKeyboard(this, getCurrentFocus().getWindowToken());
			
			progressDialog.show();
			String tmp_url = EnvConfig.HOSTNAME + subUrl_join;
			
			// The spinner label is sent as it stands, except None, which becomes an empty string.
			String tmp_nationality = spinner_nationality.getSelectedItem().toString();
			if(tmp_nationality.equals("None"))
				tmp_nationality = "";
				
			//set json data
			JSONObject tmp_jsonData = new JSONObject();
			// These key names form the request the server reads. mobileType and appVersion are
			// sent along with the user's entries.
			tmp_jsonData.put("memberId", editText_id.getText().toString());
			tmp_jsonData.put("memberPw", editText_pw.getText().toString());
			tmp_jsonData.put("name", editText_name.getText().toString());
			tmp_jsonData.put("email", editText_email.getText().toString());			
			tmp_jsonData.put("nationality", tmp_nationality);
			tmp_jsonData.put("pwQuestion", editText_question.getText().toString());
			tmp_jsonData.put("pwAnswer", editText_answer.getText().toString());
			tmp_jsonData.put("mobileType", "android");
			tmp_jsonData.put("appVersion", CommonFunction.CF_getAppVersion(this));
			
			StringBuffer tmp_strBuffer = new StringBuffer();
			
			try 
			{
				// The whole JSON object becomes one form value. It is serialized, URL-encoded as
				// UTF-8 and appended as &data=..., so quotes, braces and non-ASCII text survive
				// form encoding. Java always supports UTF-8, so the catch is not expected to run.
				tmp_strBuffer.append("&").append("data").append("=").append( URLEncoder.encode(tmp_jsonData.toString(), "utf-8") );
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}			

			// Returns at once. The reply arrives later through handler as HANDLERJOB_JOIN or
			// HANDLERJOB_ERROR_JOIN.
			HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_JOIN, HANDLERJOB_ERROR_JOIN);
		}
	}
	
	private void setResultOfSubmitJoin(JSONObject p_jsonObject) throws JSONException
	{		
		// Dismissing first means the progress dialog never stays on screen behind the result
		// dialog.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();		
				
		// A reply without flagOk is dropped without any message. A failure reply shows errorMsg
		// only when errorMsg, errorCode and errorNum are all present.
		if(p_jsonObject.has("flagOk"))
		{			
			boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
			
			if(tmp_flagOk == false)
			{
				if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum"))
				{
					String tmp_errorMsg = p_jsonObject.getString("errorMsg");
					
					CommonFunction.CF_showCustomAlertDialog(this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
				}				
			}
			else
			{
				//show welcome dialog				
				CustomDialog tmp_dialog = new CustomDialog(this);				
				tmp_dialog.show();				
				// The welcome dialog is shown first and then configured, with its back-key mode
				// set to NOTUSE and a single OK button.
				tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
				tmp_dialog.CF_setTextContent(getResources().getString(R.string.dlg_welcome));
				tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
				
				// The activity returns only when the dialog is dismissed. The caller receives the
				// id and password as they stand in the fields at that moment, with RESULT_OK, and
				// the activity then finishes.
				tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						//return user info
						Intent tmp_intent = new Intent();						
						tmp_intent.putExtra("id", editText_id.getText().toString());
						tmp_intent.putExtra("pw", editText_pw.getText().toString());
						setResult(RESULT_OK, tmp_intent);
						finish();			
					}
				});
			}
		}			
	}
	
	private void showDlgOfHttpError(String p_message)
	{
		// Used for transport errors and for replies that cannot be parsed. Unlike the version in
		// Activity_Main, it leaves the activity open after the alert.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();		
		
		CommonFunction.CF_showCustomAlertDialog(this, p_message, getResources().getString(R.string.btn_ok));
	}
}
