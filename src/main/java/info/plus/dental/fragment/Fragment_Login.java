/*
 * Runs the sign-in screen. It reads the id and password fields and two linked check boxes,
 * validates them, and posts a JSON login request. On a positive reply it stores the user data and
 * login flags, then notifies the host through OnRequestLoginEventListener. onCreate builds the
 * handler and onActivityCreated binds the views before filling them from saved preferences, so
 * setUIControl must run before CF_setUserData. The network reply arrives through handleMessage,
 * which switches on the two job codes given to HttpConnection and goes either to setResultOfLogin
 * or to an error dialog; results from the terms and forgot-password screens refill the fields
 * through onActivityResult.
 */
package info.plus.dental.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.CustomSQLLiteOpenHelper;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.activity.Activity_AboutAuthor;
import info.plus.dental.activity.Activity_AppDescription;
import info.plus.dental.activity.Activity_Disclaimer;
import info.plus.dental.activity.Activity_Forgot;
import info.plus.dental.activity.Activity_Terms;
import info.plus.dental.control.CustomCheckBox;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Login extends Fragment implements View.OnClickListener, WeakReferenceHandler.ObjectHandlerMessage {

	/**
	 * Appended to EnvConfig.HOSTNAME to build the login request URL.
	 */
	final String subUrl_logIn = "/auth/login.php";


	/**
	 * Message codes handed to HttpConnection along with the request; handleMessage switches on
	 * them, so the two values must stay distinct.
	 */
	final int HANDLERJOB_LOGIN = 0;
	final int HANDLERJOB_ERROR_LOGIN = 1;


	/** Custom Handler **/
	private WeakReferenceHandler handler;

	private ProgressDialog progressDialog;

	/** Handler Interface Method **/
	@Override
	public void handleMessage(Message p_message) {

		// A reply that is not valid JSON, or that lacks a typed value setResultOfLogin asks for,
		// is caught below and shown as a generic error, which also closes the progress dialog
		// opened by requestLogin.
		switch(p_message.what)
		{
		case HANDLERJOB_LOGIN:
			try {
				setResultOfLogin(new JSONObject((String) p_message.obj));
			} catch (JSONException e) {
				e.printStackTrace();
				showDlgOfHttpError("Internal server error.");
			}
			break;
		case HANDLERJOB_ERROR_LOGIN:
			// On this path obj carries a String message, shown as it is.
			showDlgOfHttpError((String) p_message.obj);
			break;
		}
	}

	/* UI */
	private LinearLayout linearLayout_appDescription;
	private LinearLayout linearLayout_aboutAuthor;
	private LinearLayout linearLayout_disclaimer;
	private EditText editText_id;
	private EditText editText_pw;
	private Button btn_login;
	private Button btn_forgot;
	private Button btn_join;
	
	private CustomCheckBox checkBoxRememberId; 
	private CustomCheckBox checkBoxAutoLogin; 

	/** Interface **/
	private OnRequestLoginEventListener requestLoginListener;
	/**
	 * Implemented by the host; onRequest fires only after a successful login has been written to
	 * preferences.
	 */
	public interface OnRequestLoginEventListener {
		void onRequest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View tmp_view = inflater.inflate(R.layout.fragment_login, null);

		return tmp_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be bound first because CF_setUserData writes to the check boxes and text
		// fields.
		setUIControl();

		/* READ AUTO LOGIN DATA FROM SHARED PREFERENCES */
		CF_setUserData();			
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler exists from onCreate on, before any click can send a request.
		setInit();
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

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
		super.onActivityResult(p_requestCode, p_resultCode, p_data);

		// Request code 0 comes from startTermsActivity and 1 from startForgotActivity; either
		// screen may hand back an id and password to prefill.
		if(p_resultCode == Activity.RESULT_OK)
		{
			if(p_requestCode == 0)
			{
				if(p_data.hasExtra("id"))
					editText_id.setText(p_data.getExtras().getString("id"));
				if(p_data.hasExtra("pw"))
					editText_pw.setText(p_data.getExtras().getString("pw"));

			}
			else if(p_requestCode == 1)
			{
				if(p_data != null)
				{
					// For the forgot screen the "type" extra picks between going on to sign-up
					// ("join") and filling the login fields ("login"); any other value is ignored.
					String tmp_type = p_data.getExtras().getString("type");
					if(tmp_type.equals("join"))
					{
						// This reopens the terms screen, whose result later returns here under
						// request code 0.
						startTermsActivity();
					}
					else if(tmp_type.equals("login"))
					{

						if(p_data.hasExtra("id"))
							editText_id.setText(p_data.getExtras().getString("id"));
						if(p_data.hasExtra("pw"))
							editText_pw.setText(p_data.getExtras().getString("pw"));

					}


				}

			}


		}
	}

	/* USER FUCNTION */
	private void setInit()
	{
		handler = new WeakReferenceHandler(this);
	}


	private void setUIControl()
	{
		/* PROGRESS DIALOG*/
		progressDialog = new ProgressDialog( getActivity(), R.style.customDialogTheme);
		// Not cancelable, so it stays up until setResultOfLogin or showDlgOfHttpError closes it.
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		progressDialog.setCancelable(false);

		linearLayout_appDescription = (LinearLayout) getView().findViewById(R.id.fragment_login_linearLayout_appDescription);
		linearLayout_aboutAuthor = (LinearLayout) getView().findViewById(R.id.fragment_login_linearLayout_aboutAuthor);
		linearLayout_disclaimer = (LinearLayout) getView().findViewById(R.id.fragment_login_linearLayout_disclaimer);

		editText_id = (EditText) getView().findViewById(R.id.fragment_login_edittext_id);
		editText_pw = (EditText) getView().findViewById(R.id.fragment_login_edittexT_pw);

		btn_login = (Button) getView().findViewById(R.id.fragment_login_button_login);
		btn_forgot = (Button) getView().findViewById(R.id.fragment_login_button_fotgot);
		btn_join = (Button) getView().findViewById(R.id.fragment_login_button_join);


		checkBoxRememberId = (CustomCheckBox) getView().findViewById(R.id.fragment_login_checkBox_rememberId);
		checkBoxAutoLogin = (CustomCheckBox) getView().findViewById(R.id.fragment_login_checkBox_autoLogin);

		/* UNCHECKING REMEMBER ID ALSO UNCHECKS AUTO LOGIN */
		checkBoxRememberId.CE_setOnSelectedChangeEventListener( new CustomCheckBox.OnSelectedChangeEventListener() {
			@Override
			public void onSelectedChange(boolean p_flagSelect) {

				// Together with the auto-login listener below, this keeps the pair in one of three
				// states: neither checked, remember id only, or both.
				if( p_flagSelect == false)
				{
					checkBoxAutoLogin.CF_setChecked(false);
				}

			}
		});
		
		/* CHECKING AUTO LOGIN ALSO CHECKS REMEMBER ID */
		checkBoxAutoLogin.CE_setOnSelectedChangeEventListener( new CustomCheckBox.OnSelectedChangeEventListener() {
			@Override
			public void onSelectedChange(boolean p_flagSelect) {

				if( p_flagSelect == true)
				{
					checkBoxRememberId.CF_setChecked(true);
				}
			}
		});	
		


		// All six views share this fragment's onClick, which tells them apart by view id.
		btn_login.setOnClickListener(this);
		btn_join.setOnClickListener(this);
		btn_forgot.setOnClickListener(this);
		linearLayout_appDescription.setOnClickListener(this);
		linearLayout_aboutAuthor.setOnClickListener(this);
		linearLayout_disclaimer.setOnClickListener(this);

	}



	@Override
	public void onClick(View p_view) {

		if(p_view.getId()==R.id.fragment_login_button_login)
		{
			// checkLoginData shows its own alert on failure, so nothing more happens here when it
			// returns false.
			if(checkLoginData())
			{

				try {
					this.requestLogin();
				} catch (JSONException e) {
					e.printStackTrace();
				}                    

			}
		}
		else if(p_view.getId() == R.id.fragment_login_button_join)
		{
			startTermsActivity();
		}
		else if(p_view.getId() == R.id.fragment_login_button_fotgot)
		{
			startForgotActivity();
		}
		else if(p_view.getId() == R.id.fragment_login_linearLayout_appDescription)
		{
			startAppDescriptionActivity();

		}
		else if(p_view.getId() == R.id.fragment_login_linearLayout_aboutAuthor)
		{
			startAboutAuthorActivity();
		}
		else if(p_view.getId() == R.id.fragment_login_linearLayout_disclaimer)
		{
			startDisclaimer();
		}


	}

	/* USER FUNCTION */
	private boolean checkLoginData()
	{
		boolean tmp_flagOk = true; 

		// Trimmed, so a field of only spaces counts as empty; the id is checked first, so at most
		// one alert appears per tap.
		if(editText_id.getText().toString().trim().length() == 0)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_enter_id), getResources().getString(R.string.btn_ok));

		}
		else if(editText_pw.getText().toString().trim().length() == 0)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_enter_pw), getResources().getString(R.string.btn_ok));

		}

		return tmp_flagOk;
	}
	
	private void startTermsActivity()
	{
		Intent tmp_intent = new Intent( getActivity(), Activity_Terms.class);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 routes the result to the first branch of onActivityResult.
		startActivityForResult(tmp_intent, 0);
	}
	
	private void startForgotActivity()
	{
		Intent tmp_intent = new Intent( getActivity(), Activity_Forgot.class);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 1 routes the result to the "type" branch of onActivityResult.
		startActivityForResult(tmp_intent, 1);
	}

	private void startAppDescriptionActivity()
	{
		Intent tmp_intent = new Intent( getActivity(), Activity_AppDescription.class);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Started without a result, so onActivityResult is not involved.
		startActivity(tmp_intent);
	}

	private void startAboutAuthorActivity()
	{
		Intent tmp_intent = new Intent( getActivity(), Activity_AboutAuthor.class);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(tmp_intent);
	}
	
	
	private void startDisclaimer()
	{
		Intent tmp_intent = new Intent( getActivity(), Activity_Disclaimer.class);
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(tmp_intent);
	}

	/** PUBLIC FUNCTION **/
	public void CF_setUserData()
	{

		/* AUTO LOGIN */
		checkBoxAutoLogin.CF_setChecked( SharedPreferencesFunc.getFlagAutoLogin( getActivity()) );
		checkBoxRememberId.CF_setChecked( SharedPreferencesFunc.getFlagRememberId( getActivity()) );

		// The id is shown when either flag is set and the password only when auto login is set;
		// for example, remember id on with auto login off fills the id and clears the password.
		if(checkBoxRememberId.CF_getSelected() == false && checkBoxAutoLogin.CF_getSelected() == false)
		{
			editText_id.setText("");
		}
		else
		{
			editText_id.setText( SharedPreferencesFunc.getUserId( getActivity()) );
		}

		if(checkBoxAutoLogin.CF_getSelected())
		{
			editText_pw.setText( SharedPreferencesFunc.getUserPw( getActivity()) );
		}
		else
		{
			editText_pw.setText("");
		}
		
	}

	/**
	 * Public setters for the host; they need the views bound in onActivityCreated.
	 */
	public void CF_setUserId(String p_userId)
	{
		editText_id.setText(p_userId);
	}

	public void CF_setFlagRememberId(boolean p_flagRemember)
	{
		checkBoxRememberId.CF_setChecked(p_flagRemember);
	}

	public void CF_clear()
	{
		/* AUTO LOGIN */
		editText_id.setText("");
		editText_pw.setText("");
		checkBoxAutoLogin.CF_setChecked( SharedPreferencesFunc.getFlagAutoLogin( getActivity()) );
		checkBoxRememberId.CF_setChecked( SharedPreferencesFunc.getFlagRememberId( getActivity()) );

	}

	/* STORE DEFAULT UNIT DATA FOR THE USER IF NONE IS SAVED YET */
	private void checkUnitPriceInfo()
	{
		CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(getActivity().getApplicationContext());
		SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getReadableDatabase();

		// Keyed by the user id read back from preferences, so this must run after setUserInfo in
		// setResultOfLogin.
		boolean tmp_flagSaved = tmp_helper.CF_getFlagUnitInfoSaved(tmp_sqliteDatabase, 
				SharedPreferencesFunc.getUserId(getActivity()), 
				false);

		if( tmp_flagSaved == false)
		{
			tmp_helper.CF_setDefaultUnitData(tmp_sqliteDatabase,
					SharedPreferencesFunc.getUserId(getActivity()), 
					false);
		}

		// The lookup and the default write share one database handle, closed together with the
		// helper at the end of each call.
		tmp_sqliteDatabase.close();
		tmp_helper.close();
	}

	/** REQUEST LOGIN **/
	public void CE_setOnRequestLoginEventListener( OnRequestLoginEventListener p_listener )
	{
		requestLoginListener = p_listener;
	}

	private void requestLogin() throws JSONException
	{

		CommonFunction.CF_closeVirtualKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());

		// The dialog stays up until the handler delivers either a reply or an error.
		progressDialog.show();

		String tmp_url = EnvConfig.HOSTNAME + subUrl_logIn;
		JSONObject tmp_jsonData = new JSONObject();


		// The raw field text is sent, not the trimmed value checked by checkLoginData.
		tmp_jsonData.put("memberId", editText_id.getText().toString() );
		tmp_jsonData.put("memberPw", editText_pw.getText().toString());
		tmp_jsonData.put("mobileType", "android");
		tmp_jsonData.put("appVersion", CommonFunction.CF_getAppVersion(getActivity()));
		tmp_jsonData.put("model",CommonFunction.CF_getDeviceModel());
		tmp_jsonData.put("os", Build.VERSION.RELEASE);


		StringBuffer tmp_strBuffer = new StringBuffer();
		try {
			// The JSON text is URL-encoded as UTF-8 and sent as a single form field named data;
			// for example, {"a":1} becomes &data=%7B%22a%22%3A1%7D.
			tmp_strBuffer.append("&").append("data").append("=").append( URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Returns at once; the result comes back later through the handler under one of the two
		// job codes.
		HttpConnection.getHttpData( tmp_url, tmp_strBuffer, handler, HANDLERJOB_LOGIN, HANDLERJOB_ERROR_LOGIN);

	}

	private void setResultOfLogin(JSONObject p_jsonObject) throws JSONException
	{
		// Dismissed first, so the dialog closes whatever shape the reply has.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss(); 

		// A reply without flagOk, a failure missing any of errorMsg, errorCode or errorNum, or a
		// success without data ends here after closing the dialog, with nothing else shown.
		if(p_jsonObject.has("flagOk"))
		{
			boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");

			// THE CASE OF FALSE
			if(tmp_flagOk == false)
			{
				if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum"))
				{
					String tmp_errorMsg = p_jsonObject.getString("errorMsg");
					CommonFunction.CF_showCustomAlertDialog(getActivity(), tmp_errorMsg, getResources().getString(R.string.btn_ok));


				}

			}
			// THE CASE OF TRUE
			else
			{
				if(p_jsonObject.has("data"))
				{
					JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
					String tmp_name = "";
					// Defaults used when the data object has no name or no currCoin.
					int tmp_coin = 0;

					if(tmp_jsonData.has("name"))
						tmp_name = tmp_jsonData.getString("name");

					if(tmp_jsonData.has("currCoin"))
						tmp_coin = tmp_jsonData.getInt("currCoin");

					/* SAVE USER INFORMATION INTO SHARED PREFERENCES */
					SharedPreferencesFunc.setUserInfo(getActivity(), 
							editText_id.getText().toString(),
							editText_pw.getText().toString(),
							tmp_name,
							tmp_coin );

					// Stores the current check box states, which CF_setUserData reads back next
					// time to decide what to prefill.
					SharedPreferencesFunc.setLoginInfo(getActivity(), 
							checkBoxAutoLogin.CF_getSelected(), 
							checkBoxRememberId.CF_getSelected());

					SharedPreferencesFunc.setStopTime( getActivity(), 0L);


					// Placed after setUserInfo because it reads the stored user id.
					checkUnitPriceInfo();


					// The host is told last, after all state has been saved.
					if(requestLoginListener != null)
						requestLoginListener.onRequest();

				}
			}

		}

	}

	private void showDlgOfHttpError(String p_message)
	{
		// Shared by transport errors and unparsable replies, so both close the progress dialog
		// before alerting.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();   

		CommonFunction.CF_showCustomAlertDialog(getActivity(), p_message, getResources().getString(R.string.btn_ok));
	}

}
