/*
 * Lets the user edit the five price rows (a to e) of one unit category. It loads them from the
 * local SQLite store for the current user, sends any changes to the server, and saves them locally
 * only after the server accepts them. onCreate reads the intent extras, binds the five
 * UnitInfoControl views in a fixed order, then fills them from the database or with default codes.
 * Pressing save with nothing changed cancels the screen. Otherwise every row is validated, the
 * rows go to the server as JSON together with the stored update count, and the reply comes back
 * through the WeakReferenceHandler to handleMessage.
 */
package info.plus.dental.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.CustomSQLLiteOpenHelper;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.control.CustomDialog;
import info.plus.dental.control.UnitInfoControl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ModifyUnitPrice extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage
{

    /**
     * Path appended to EnvConfig.HOSTNAME to build the request URL in requestUpdatePrice.
     */
    private final String subUrl_updatePrice = "/price/update_price.php";

    /**
     * These values are the Message.what codes given to HttpConnection.getHttpData, and
     * handleMessage switches on them, so the two must stay distinct.
     */
    private final int HANDLERJOB_UPDATE = 0;
    private final int HANDLERJOB_ERROR_UPDATE = 1;

    private WeakReferenceHandler handler;
    private ProgressDialog progressDialog;

    private TextView textView_unitName;
    private UnitInfoControl unit_a;
    private UnitInfoControl unit_b;
    private UnitInfoControl unit_c;
    private UnitInfoControl unit_d;
    private UnitInfoControl unit_e;
    private Button btn_save;

    /**
     * unitName is the key for the local database rows, while unitName2 is the label shown on
     * screen and also picks the server field name in getUnitJsonName.
     */
    private String unitName;
    private String unitName2;

    /**
     * Holds the controls in the order a, b, c, d, e, so list index i matches database row i in
     * setUnitData and default code i in getDefaultCode.
     */
    private ArrayList<UnitInfoControl> arrayUnitInfoControl;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_unit_price);

        unitName = "";
        arrayUnitInfoControl = new ArrayList<UnitInfoControl>();

        // The handler is created before any request can be sent, so HTTP replies always have a
        // target.
        handler = new WeakReferenceHandler(this);

        // The order matters: the intent extras must be read before setUIControl shows unitName2
        // and before setUnitData queries by unitName, and setUIControl must fill
        // arrayUnitInfoControl before setUnitData indexes into it.
        setIntentData();
        setUIControl();
        try
        {
            setUnitData();
        }
        catch (JSONException e)
        {
            // A JSON error is only logged, so the controls keep whatever data they held when it
            // occurred.
            e.printStackTrace();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle p_bundle)
    {
        super.onSaveInstanceState(p_bundle);

        // Only the two names are saved here; the edited row values are not stored in the bundle.
        p_bundle.putString("unitName", unitName);
        p_bundle.putString("unitName2", unitName2);

    }


    @Override
    protected void onRestoreInstanceState(Bundle p_bundle)
    {
        super.onRestoreInstanceState(p_bundle);

        if(p_bundle.containsKey("unitName"))
            unitName = p_bundle.getString("unitName");

        if(p_bundle.containsKey("unitName2"))
        {
            unitName2 = p_bundle.getString("unitName2");
            // textView_unitName is bound in onCreate, which runs before this restore, so it is not
            // null here.
            textView_unitName.setText(unitName2);
        }
    }


    private void setIntentData()
    {
        // A missing extra leaves unitName as the empty string set in onCreate and leaves unitName2
        // unset.
        if(getIntent() != null)
        {
            if(getIntent().hasExtra("unitName"))
                unitName = getIntent().getExtras().getString("unitName");

            if(getIntent().hasExtra("unitName2"))
                unitName2 = getIntent().getExtras().getString("unitName2");
        }
    }


    private void setUIControl()
    {
        progressDialog = new ProgressDialog(this, R.style.customDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.progress_wait));
        // The dialog cannot be cancelled, so the user cannot act while a request is in flight. It
        // is dismissed in setResultOfUpdatePrice or showDlgOfHttpError.
        progressDialog.setCancelable(false);

        textView_unitName = (TextView) findViewById(R.id.activity_modifyUnitPrice_textview_unitName);
        unit_a = (UnitInfoControl) findViewById(R.id.activity_modifyUnitPrice_unitInfoControl_a);
        unit_b = (UnitInfoControl) findViewById(R.id.activity_modifyUnitPrice_unitInfoControl_b);
        unit_c = (UnitInfoControl) findViewById(R.id.activity_modifyUnitPrice_unitInfoControl_c);
        unit_d = (UnitInfoControl) findViewById(R.id.activity_modifyUnitPrice_unitInfoControl_d);
        unit_e = (UnitInfoControl) findViewById(R.id.activity_modifyUnitPrice_unitInfoControl_e);
        btn_save = (Button) findViewById(R.id.activity_modifyUnitPrice_button_save);

        textView_unitName.setText(unitName2);

        btn_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // If no row changed, the screen closes with RESULT_CANCELED and the server is
                // never contacted.
                if(checkModify())
                {
                    try
                    {
                        requestUpdatePrice();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });


        // The order of these calls sets the list indexes that the rest of the activity relies on.
        arrayUnitInfoControl.add(unit_a);
        arrayUnitInfoControl.add(unit_b);
        arrayUnitInfoControl.add(unit_c);
        arrayUnitInfoControl.add(unit_d);
        arrayUnitInfoControl.add(unit_e);


        // Only row a gets sample hints.
        unit_a.CF_setHint("Code Name", "1,700,000", "Enter Memo");
    }


    private void setUnitData() throws JSONException
    {
        CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(this);
        SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getReadableDatabase();

        // Fetches the stored rows for this unitName and the current user id.
        JSONArray tmp_jsonData = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, unitName, SharedPreferencesFunc.getUserId(this), true);

        // Row i fills control i. Fewer than five rows leave the later controls as they were
        // inflated.
        if(tmp_jsonData.length() > 0)
        {
            for(int i = 0; i < tmp_jsonData.length(); i++)
            {
                JSONObject tmp_jsonUnit = tmp_jsonData.getJSONObject(i);

                arrayUnitInfoControl.get(i).CF_setData(tmp_jsonUnit);
            }
        }
        else
        {
            for(int i = 0; i < arrayUnitInfoControl.size(); i++)
            {
                // With no stored rows, each control gets a lowercase code and an uppercase code
                // name. For example, index 2 gives "c" and "C".
                arrayUnitInfoControl.get(i).CF_setCodeInfo(getDefaultCode(i), getDefaultCode(i).toUpperCase(Locale.getDefault()));
            }
        }
    }


    /**
     * Maps indexes 0 to 4 to "a" through "e"; any other index returns "".
     */
    private String getDefaultCode(int p_index)
    {
        String tmp_code = "";

        switch(p_index)
        {
            case 0:
                tmp_code = "a";
                break;

            case 1:
                tmp_code = "b";
                break;

            case 2:
                tmp_code = "c";
                break;

            case 3:
                tmp_code = "d";
                break;

            case 4:
                tmp_code = "e";
                break;
        }

        return tmp_code;
    }


    private boolean checkModify()
    {
        boolean tmp_flagChanged = false;

        // Stops at the first changed control, so the result is true as soon as any one row
        // differs.
        for(int i = 0; i < arrayUnitInfoControl.size(); i++)
        {
            if(arrayUnitInfoControl.get(i).CF_isChanged())
            {
                tmp_flagChanged = true;
                break;
            }
        }

        return tmp_flagChanged;
    }


    /**
     * Checks the rows in order a to e and alerts only on the first row whose input is not OK, so
     * at most one dialog appears per save.
     */
    private boolean checkUnitInfo()
    {
        boolean tmp_flagOk = true;

        if(!unit_a.CF_getFlagInputOk())
        {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_input_a_unit), getResources().getString(R.string.btn_ok));
        }
        else if(!unit_b.CF_getFlagInputOk())
        {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_input_b_unit), getResources().getString(R.string.btn_ok));
        }
        else if(!unit_c.CF_getFlagInputOk())
        {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_input_c_unit), getResources().getString(R.string.btn_ok));
        }
        else if(!unit_d.CF_getFlagInputOk())
        {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_input_d_unit), getResources().getString(R.string.btn_ok));
        }
        else if(!unit_e.CF_getFlagInputOk())
        {
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_input_e_unit), getResources().getString(R.string.btn_ok));
        }

        return tmp_flagOk;
    }


    /**
     * Collects each control's data in list order, so the server receives the rows as a to e.
     */
    private JSONArray getUnitInfo() throws JSONException
    {
        JSONArray tmp_jsonArray = new JSONArray();

        for(int i = 0; i < arrayUnitInfoControl.size(); i++)
        {
            tmp_jsonArray.put(arrayUnitInfoControl.get(i).CF_getData());
        }

        return tmp_jsonArray;
    }


    /**
     * Turns the display label into the server's JSON field name. For example, "Pontic-i" gives
     * "ponticJson", and any label not listed gives "".
     */
    private String getUnitJsonName()
    {
        String tmp_unitJsonName = "";

        if(unitName2.equals("Denture"))
        {
            tmp_unitJsonName = "dentureJson";
        }
        else if(unitName2.equals("Attachment"))
        {
            tmp_unitJsonName = "attachmentJson";
        }
        else if(unitName2.equals("Ceramic"))
        {
            tmp_unitJsonName = "ceramicJson";
        }
        else if(unitName2.equals("Coping"))
        {
            tmp_unitJsonName = "copingJson";
        }
        else if(unitName2.equals("Gold"))
        {
            tmp_unitJsonName = "goldJson";
        }
        else if(unitName2.equals("Implant"))
        {
            tmp_unitJsonName = "implantJson";
        }
        else if(unitName2.equals("Pontic-i"))
        {
            tmp_unitJsonName = "ponticJson";
        }

        return tmp_unitJsonName;
    }


    /**
     * Runs only after the server returns a new cntUpdatePrice. It replaces the local rows by
     * deleting every row for unitName and the user, then inserting the five current rows.
     */
    private void saveUnitInfo()
    {
        String tmp_memberId = SharedPreferencesFunc.getUserId(this);

        CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(this);
        SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getWritableDatabase();

        tmp_helper.CF_deleteUnitInfo(tmp_sqliteDatabase, unitName, tmp_memberId, false);
        tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, unitName, tmp_memberId, unit_a.CF_getCode(), unit_a.CF_getCodeName(), unit_a.CF_getPrice(), unit_a.CF_getMemo(), false);
        tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, unitName, tmp_memberId, unit_b.CF_getCode(), unit_b.CF_getCodeName(), unit_b.CF_getPrice(), unit_b.CF_getMemo(), false);
        tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, unitName, tmp_memberId, unit_c.CF_getCode(), unit_c.CF_getCodeName(), unit_c.CF_getPrice(), unit_c.CF_getMemo(), false);
        tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, unitName, tmp_memberId, unit_d.CF_getCode(), unit_d.CF_getCodeName(), unit_d.CF_getPrice(), unit_d.CF_getMemo(), false);
        tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, unitName, tmp_memberId, unit_e.CF_getCode(), unit_e.CF_getCodeName(), unit_e.CF_getPrice(), unit_e.CF_getMemo(), true);
        // The helper is closed before the confirmation dialog is shown, so the database is
        // released whatever the user does next.
        tmp_helper.close();

        CustomDialog tmp_dialog = new CustomDialog(this);
        tmp_dialog.show();
        // With the back key disabled, the dialog can only close through its button, which triggers
        // the dismiss listener and finishes with RESULT_OK.
        tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
        tmp_dialog.CF_setTextContent(getResources().getString(R.string.dlg_save_successfully));
        tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
        tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                setResult(RESULT_OK);
                finish();
            }
        });
    }


    private void requestUpdatePrice() throws JSONException
    {
        // If validation fails, checkUnitInfo has already shown an alert, and no progress dialog or
        // request is started.
        if(checkUnitInfo())
        {
            progressDialog.show();

            String tmp_url = EnvConfig.HOSTNAME + subUrl_updatePrice;

            JSONObject tmp_jsonData = new JSONObject();
            tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(this));
            // Sends the last count stored for this user. A successful reply replaces it in
            // setResultOfUpdatePrice.
            tmp_jsonData.put("cntUpdatePrice", SharedPreferencesFunc.getCntPriceUpdate(this, SharedPreferencesFunc.getUserId(this)));
            tmp_jsonData.put("unitJsonValue", getUnitInfo().toString());
            tmp_jsonData.put("unitJsonName", getUnitJsonName());

            StringBuffer tmp_strBuffer = new StringBuffer();

            try
            {
                // The whole JSON object is URL-encoded into a single form parameter named "data",
                // preceded by "&".
                tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // The response body or error text is posted back to handler under one of the two job
            // codes.
            HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_UPDATE, HANDLERJOB_ERROR_UPDATE);
        }
    }


    private void setResultOfUpdatePrice(JSONObject p_jsonObject) throws JSONException
    {
        // The progress dialog is dismissed first on every path, including replies that trigger no
        // other action.
        progressDialog.dismiss();

        if(p_jsonObject.has("flagOk"))
        {
            boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
            if(!tmp_flagOk)
            {
                // The server's message is shown only when all three error keys are present;
                // otherwise a failed reply ends silently.
                if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum"))
                {
                    String tmp_errorMsg = p_jsonObject.getString("errorMsg");

                    CommonFunction.CF_showCustomAlertDialog(this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
                }
            }
            else
            {
                if(p_jsonObject.has("data"))
                {
                    JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
                    // Only the presence of flagNeedUpdate is checked, not its value, and it takes
                    // precedence over cntUpdatePrice. In that case nothing is saved locally, and
                    // the screen finishes with RESULT_CANCELED and a flagReload extra.
                    if(tmp_jsonData.has("flagNeedUpdate"))
                    {
                        CustomDialog tmp_dialog = new CustomDialog(this);
                        tmp_dialog.show();
                        tmp_dialog.CF_setTextContent(getResources().getString(R.string.dlg_need_sync_price_info));
                        tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
                        tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                Intent tmp_intent = new Intent();
                                tmp_intent.putExtra("flagReload", true);
                                setResult(RESULT_CANCELED, tmp_intent);
                                finish();
                            }
                        });
                    }
                    else if(tmp_jsonData.has("cntUpdatePrice"))
                    {
                        int tmp_cnt = tmp_jsonData.getInt("cntUpdatePrice");

                        // The new count is stored before the rows are saved, so the next request
                        // sends the count from this reply.
                        SharedPreferencesFunc.setCntPriceUpdate(this, SharedPreferencesFunc.getUserId(this), tmp_cnt);

                        saveUnitInfo();
                    }
                }
            }
        }
    }


    private void showDlgOfHttpError(String p_message)
    {
        // The isShowing check is needed because an error can arrive after the progress dialog has
        // already closed.
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }

        CommonFunction.CF_showCustomAlertDialog(this,p_message, getResources().getString(R.string.btn_ok));
    }


    @Override
    public void handleMessage(Message p_message)
    {
        switch(p_message.what)
        {
            case HANDLERJOB_UPDATE:
                try
                {
                    // p_message.obj is treated as the response body string. A body that is not
                    // valid JSON shows a generic error in place of the server reply.
                    setResultOfUpdatePrice(new JSONObject((String) p_message.obj));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    showDlgOfHttpError("Internal server error.");
                }
                break;

            case HANDLERJOB_ERROR_UPDATE:
                // For this code, obj holds the error text passed back by HttpConnection.
                showDlgOfHttpError((String)p_message.obj);
                break;
        }
    }

}
