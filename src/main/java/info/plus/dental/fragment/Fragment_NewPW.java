/*
 * Sets a new password for an id supplied by the host. The two password fields are checked against
 * Regex.CF_MacherPw and against each other, then sent as JSON to the server. The reply comes back
 * through handleMessage, keyed by the two job codes passed to HttpConnection. On success a
 * confirmation dialog is shown, and dismissing it hands the id and new password to
 * OnSavedNewPasswordEventListener. Field text and the id are saved in onSaveInstanceState and
 * restored in onActivityCreated once the views exist.
 */
package info.plus.dental.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

public class Fragment_NewPW extends Fragment implements WeakReferenceHandler.ObjectHandlerMessage{


	/**
	 * Appended to EnvConfig.HOSTNAME to build the request URL.
	 */
	private final String subUrl_newPw = "/auth/set_new_pw.php";


	/**
	 * Codes given to HttpConnection and switched on in handleMessage; they must stay distinct.
	 */
	private final int HANDLERJOB_NEW_PW = 0;
	private final int HANDLERJOB_ERROR_NEW_PW = 1;	

	/** Custom Handler **/
	private WeakReferenceHandler handler;

	private ProgressDialog progressDialog;

	/** Handler Interface Method **/
	@Override
	public void handleMessage(Message p_message) {

		switch(p_message.what)
		{
		case HANDLERJOB_NEW_PW:
			try {
				// An unparsable reply falls through to a generic error, which also closes the
				// progress dialog.
				setResultOfSaveNewPassword(new JSONObject((String) p_message.obj));
			} catch (JSONException e) {
				e.printStackTrace();
				showDlgOfHttpError("Internal server error.");
			}

			break;
		case HANDLERJOB_ERROR_NEW_PW:
			showDlgOfHttpError((String) p_message.obj);
			break;

		}

	}

	/** INTERFACE **/
	private OnSavedNewPasswordEventListener onSavedNewPasswordEventListener;
	public interface OnSavedNewPasswordEventListener {
		/**
		 * Receives the id set through CF_setId or restored from state, and the password as typed.
		 */
		void onSave(String id, String pw );
	}


	/* UI */
	private EditText editText_pw;
	private EditText editText_pwCheck;
	private Button btn_save;

	/* USER FUNCTION */
	private String id = "";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View tmp_view = inflater.inflate(R.layout.fragment_new_pw, null);

		return tmp_view;

	}

	@Override
	public void onActivityCreated(Bundle p_bundle) {
		super.onActivityCreated(p_bundle);

		// The handler is created here rather than in onCreate; both steps finish before the save
		// button can be tapped.
		setInit();
		setUIControl();

		// The restore runs after setUIControl so the fields exist; p_bundle is null on first
		// creation, which leaves the id as set by CF_setId or empty.
		if( p_bundle != null)
		{

			if( p_bundle.containsKey("pw"))
				editText_pw.setText(p_bundle.getString("pw"));

			if( p_bundle.containsKey("pwCheck"))
				editText_pwCheck.setText(p_bundle.getString("pwCheck"));

			if( p_bundle.containsKey("id"))
				id = p_bundle.getString("id");

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a dialog still showing if the fragment is destroyed while a request is pending.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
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
	public void onSaveInstanceState(Bundle p_bundle) {

		super.onSaveInstanceState(p_bundle);

		// These keys match the ones read back in onActivityCreated.
		p_bundle.putString("pw", editText_pw.getText().toString());
		p_bundle.putString("pwCheck", editText_pwCheck.getText().toString());
		p_bundle.putString("id", id);


	}

	/* USER FUNCTION */

	private void setInit()
	{
		handler = new WeakReferenceHandler(this);
	}


	private void setUIControl()
	{
		/* PROGRESS DIALOG*/
		progressDialog = new ProgressDialog( getActivity(), R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		// Not cancelable; it is closed only when a reply or an error arrives, or in onDestroy.
		progressDialog.setCancelable(false);

		editText_pw = (EditText) getView().findViewById(R.id.fragment_newPw_editText_pw);
		editText_pwCheck = (EditText) getView().findViewById(R.id.fragment_newPw_editText_pwCheck);
		btn_save = (Button) getView().findViewById(R.id.fragment_newPw_button_save);

		btn_save.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					requestSaveNewPassword();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});


	}

	private boolean checkInput()
	{
		boolean tmp_flagOk = true;

		// Checks stop at the first failure with one alert, in this order: format of the first
		// field, format of the second, then equality; for example, two valid but different values
		// reach only the third alert.
		if( Regex.CF_MacherPw(editText_pw.getText().toString()) == false)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_enter_pw), getResources().getString(R.string.btn_ok));
		}
		else if( Regex.CF_MacherPw(editText_pwCheck.getText().toString()) == false)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_enter_pw_check), getResources().getString(R.string.btn_ok));
		}
		else if(editText_pw.getText().toString().equals(editText_pwCheck.getText().toString()) == false)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_passwords_dont_match),  getResources().getString(R.string.btn_ok));
		}


		return tmp_flagOk;
	}

	/* PUBLIC FUNCTION */
	public void CF_setId( String p_id)
	{
		// Must be set before saving, or the request sends the empty default.
		this.id = p_id;

	}


	/* OTHER PUBLIC FUNCTION*/
	public void CE_setOnSavedNewPasswordEventListener(OnSavedNewPasswordEventListener p_listener)
	{
		onSavedNewPasswordEventListener = p_listener;
	}

	/** REQUEST **/
	private void requestSaveNewPassword() throws JSONException
	{
		// Nothing is sent when validation fails; checkInput has already shown the reason.
		if(checkInput() == true)
		{
			CommonFunction.CF_closeVirtualKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());
			progressDialog.show();


			String tmp_url = EnvConfig.HOSTNAME + subUrl_newPw;
			JSONObject tmp_jsonData = new JSONObject();				

			// The password is sent as typed, without trimming.
			tmp_jsonData.put("memberId", id );
			tmp_jsonData.put("memberPw", editText_pw.getText().toString() );


			StringBuffer tmp_strBuffer = new StringBuffer();
			try {
				// URL-encoded as UTF-8 into a single form field named data.
				tmp_strBuffer.append("&").append("data").append("=").append( URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// Returns at once; the reply arrives later through the handler.
			HttpConnection.getHttpData( tmp_url, tmp_strBuffer, handler, HANDLERJOB_NEW_PW, HANDLERJOB_ERROR_NEW_PW);

		}
	}


	private void setResultOfSaveNewPassword(JSONObject p_jsonObject) throws JSONException
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss(); 

		// A reply without flagOk, or a failure missing any of the three error keys, ends after
		// closing the dialog, with nothing else shown.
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
				CustomDialog tmp_dialog = new CustomDialog(getActivity());
				tmp_dialog.show();
				tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
				tmp_dialog.CF_setTextContent(getResources().getString(R.string.dlg_save_new_pw));
				tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
				// The host hears of the saved password only when the user closes the confirmation
				// dialog, and the field is read again at that moment.
				tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

						if(onSavedNewPasswordEventListener != null)
							onSavedNewPasswordEventListener.onSave(id, editText_pw.getText().toString());
					}
				});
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
