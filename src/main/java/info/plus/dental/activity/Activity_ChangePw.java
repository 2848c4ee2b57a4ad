/*
 * Lets the signed-in user change their password. Tapping save validates the three fields, shows a
 * progress dialog and posts the stored user id, current password and new password through
 * HttpConnection.getHttpData. The reply comes back to handleMessage through the
 * WeakReferenceHandler, tagged with one of the two job codes passed to that call. Both the success
 * and error paths dismiss the progress dialog before showing anything else. On success, the new
 * password is saved to preferences only after the user closes the confirmation dialog, and then
 * the screen finishes.
 */
package info.plus.dental.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.Regex;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.control.CustomDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ChangePw extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage {


    private EditText editText_pw, editText_newPw, editText_newPwCheck;
    private ProgressDialog progressDialog;
    private Button btn_save;

    private final String subUrl_change = "/auth/change_pw.php";

    private  WeakReferenceHandler handler;
    /**
     * These two codes are passed to getHttpData and come back as Message.what, so they must stay
     * distinct. The success message carries the response body as a String in obj.
     */
    private final int  HANDLERJOB_CHANGE = 0;
    private final int HANDLERJOB_ERROR_CHANGE = 1;

    @Override
    public void handleMessage(Message p_message) {

        switch(p_message.what) {
            case HANDLERJOB_CHANGE:
                try {
                    // A body that isn't valid JSON is reported as an internal server error instead
                    // of crashing the activity.
                    setResultOfSaveNewPassword(new JSONObject((String)p_message.obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDlgOfHttpError("Internal server error.");
                }

                break;
            case HANDLERJOB_ERROR_CHANGE:
                showDlgOfHttpError((String)p_message.obj);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw);
        setInit();
        setUIControl();
    }

    @Override
    protected void onSaveInstanceState(Bundle p_bundle) {
        super.onSaveInstanceState(p_bundle);
        // The typed fields are saved so a recreated activity, for example after rotation, shows
        // them again. The super call lets the base class save its stop-time flags.
        p_bundle.putString("pw", editText_pw.getText().toString());
        p_bundle.putString("newPw", editText_newPw.getText().toString());
        p_bundle.putString("newPwCheck", editText_newPwCheck.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle p_bundle) {
        super.onRestoreInstanceState(p_bundle);
        // onRestoreInstanceState runs after onCreate, so the EditTexts bound in setUIControl
        // already exist here.
        if(p_bundle.containsKey("pw")) {
            editText_pw.setText(p_bundle.getString("pw"));
        }
        if(p_bundle.containsKey("newPw")) {
            editText_newPw.setText(p_bundle.getString("newPw"));
        }
        if(p_bundle.containsKey("newPwCheck")) {
            editText_newPwCheck.setText(p_bundle.getString("newPwCheck"));
        }
    }

    private void setInit() {
        // The handler must exist before any request, because getHttpData uses it to deliver the
        // reply.
        handler = new WeakReferenceHandler(this);
    }

    private void setUIControl() {

        progressDialog = new ProgressDialog(this, R.style.customDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.progress_wait));
        // Because this dialog can't be cancelled, the user can't press back and send a second
        // request while one is pending. It is dismissed when handleMessage delivers a reply or an
        // error.
        progressDialog.setCancelable(false);

        editText_pw = (EditText) findViewById(R.id.activity_change_pw_editText_pw);
        editText_newPw = (EditText) findViewById(R.id.activity_change_pw_editText_newPw);
        editText_newPwCheck = (EditText) findViewById(R.id.activity_change_pw_editText_newPwCheck);
        btn_save = (Button) findViewById(R.id.activity_change_pw_button_save);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A JSONException from building the request body is only logged.
                    requestSaveNewPassword();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so the user sees one dialog at a
     * time. They test the current password against Regex.CF_MacherPw, then the new password, then
     * whether the confirmation matches the new password exactly, without trimming.
     */
    private boolean checkInput() {
        boolean tmp_flagOk = true;
        if(!Regex.CF_MacherPw(editText_pw.getText().toString())) {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_join_enter_pw), getResources().getString(R.string.btn_ok));
        } else if(!Regex.CF_MacherPw(editText_newPw.getText().toString())) {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_enter_new_pw), getResources().getString(R.string.btn_ok));
        } else if(!editText_newPw.getText().toString().equals(editText_newPwCheck.getText().toString())) {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_passwords_dont_math), getResources().getString(R.string.btn_ok));
        }
        return tmp_flagOk;
    }

    private void requestSaveNewPassword() throws JSONException {

        if(checkInput()) {
            CommonFunction.CF_closeVirtualKeyboard(this, getCurrentFocus().getWindowToken());


            progressDialog.show();

            String tmp_url = EnvConfig.HOSTNAME + subUrl_change;

            JSONObject tmp_jsonData = new JSONObject();
            tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(this));
            tmp_jsonData.put("memberPw", editText_pw.getText().toString());
            tmp_jsonData.put("memberPwNew", editText_newPw.getText().toString());

            StringBuffer tmp_strBuffer = new StringBuffer();
            try {
                // The JSON is URL-encoded and sent as a single form field named data, giving a
                // body like "&data=%7B%22memberId%22...". Every Java platform must support UTF-8,
                // so the catch below is not expected to run.
                tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_CHANGE, HANDLERJOB_ERROR_CHANGE);
        }
    }

    private void setResultOfSaveNewPassword(JSONObject p_jsonObject) throws JSONException {


        // The non-cancelable progress dialog has to be closed here, or the screen would stay
        // blocked behind it.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(p_jsonObject.has("flagOk")) {
            boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
            if(!tmp_flagOk) {
                // An error dialog appears only when the reply has errorMsg, errorCode and errorNum
                // together. Otherwise, as with a reply that has no flagOk, the only effect is that
                // the progress dialog closes.
                if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode")
                        && p_jsonObject.has("errorNum")) {
                    String tmp_errorMsg = p_jsonObject.getString("errorMsg");
                    CommonFunction.CF_showCustomAlertDialog(this, tmp_errorMsg, this.getResources().getString(R.string.btn_ok));
                }
            } else {
                CustomDialog tmp_dialog = new CustomDialog(this);
                tmp_dialog.show();
                tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
                tmp_dialog.CF_setTextContent(this.getResources().getString(R.string.dlg_change_pw));
                tmp_dialog.CF_setSingleButtonText(this.getResources().getString(R.string.btn_ok));
                tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The stored password is updated only once this dialog closes, using the
                        // new-password field as it is at that moment, and then the activity
                        // finishes.
                        SharedPreferencesFunc.setUserPw(Activity_ChangePw.this, editText_newPw.getText().toString());
                        finish();
                    }
                });
            }
        }

    }

    private void showDlgOfHttpError(String p_message) {

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        CommonFunction.CF_showCustomAlertDialog(this, p_message, getResources().getString(R.string.btn_ok));
    }

}
