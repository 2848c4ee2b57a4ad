/*
 * Lets the user export the signed-in member's unit prices to a JSON file at the root of external
 * storage, import such a file, or email one as an attachment. On creation, a background task scans
 * external storage for files ending in the configured extension and lists them. Import is
 * two-phase: the file contents go to the server first, and its reply returns through the
 * weak-reference handler into handleMessage. Only a successful reply re-reads the same selected
 * file and replaces the local SQLite rows. Whether any import succeeded travels back to the
 * calling screen in flagImport.
 */
package info.plus.dental.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.CustomSQLLiteOpenHelper;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.Regex;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.adapter.ImportFileAdapter;
import info.plus.dental.control.CustomDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Activity_ImportExport extends Activity_Default implements View.OnClickListener, WeakReferenceHandler.ObjectHandlerMessage {

    /**
     * Becomes true once the server confirms an import; kept across instance-state recreation and
     * returned to the caller in the finish intent.
     */
    private boolean flagImport;
    /**
     * Path appended to EnvConfig.HOSTNAME to form the import endpoint URL.
     */
    final private String subUrl_import = "/price/import_price.php";

    /**
     * Receives the HTTP results; the two job codes below are passed to HttpConnection so that
     * success and failure arrive as distinct message.what values.
     */
    private WeakReferenceHandler handler;
    final private int HANDLERJOB_IMPORT = 0;
    final private int HANDLERJOB_ERROR_IMPORT = 1;

    private TextView textViewEmpty;
    private LinearLayout linearLayoutProgress;
    private ListView listView;
    private ProgressDialog progressDialog;
    private Button buttonSendEmail;
    private Button buttonImport;
    private Button buttonExport;
    private Button buttonExport2;
    private Button buttonCancel;
    private ImportFileAdapter adapter;
    /**
     * Filled by FileSearchAsyncTask during the scan; the adapter gets a copy of it, not this list
     * itself.
     */
    private ArrayList<File> arrayListFiles = new ArrayList<>();
    private FrameLayout frameLayoutExport;
    private EditText editText_export;

    @Override
    public void handleMessage(Message p_message) {
        // Both cases expect p_message.obj to be a String: the raw response body for success, an
        // error message for failure.
        switch (p_message.what){
            default:
                break;

            case HANDLERJOB_IMPORT:
                try {
                    // setResultOfImportPrice also throws JSONException when the local re-import
                    // finds a category key missing from the file, so that case lands in the catch
                    // below too.
                    setResultOfImportPrice(new JSONObject((String) p_message.obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object, or a file that lacks a category, ends
                    // here; showDlgOfHttpError dismisses the progress dialog only if it is still
                    // showing.
                    showDlgOfHttpError("Internal server error.");
                }
                break;

            case HANDLERJOB_ERROR_IMPORT:
                // A transport-level failure reported by HttpConnection; its message is shown as
                // is.
                showDlgOfHttpError((String) p_message.obj);
                break;
        }
    }

    @Override
    public void onClick(View p_view) {
        // export_button only opens the file-name panel; the write itself starts from export2 after
        // the name is checked.
        if(p_view.getId() == R.id.activity_import_button_export){
            showExportLayout();
        }
        else if(p_view.getId() == R.id.activity_import_button_import){
            importUnitPriceData();
        }
        else if(p_view.getId() == R.id.activity_import_button_sendEmail){
            sendMail();
        }
        else if(p_view.getId() == R.id.activity_import_button_export2){
            exportUnitPriceData();
        }
        else if(p_view.getId() == R.id.activity_import_button_cancel){
            // Cancel just hides the export panel, leaving the typed name in the field;
            // showExportLayout overwrites it the next time the panel opens.
            frameLayoutExport.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_export);

        setInit();
        setUIControl();

        // The file list starts empty; the task shows the progress view until the scan of external
        // storage finishes.
        FileSearchAsyncTask tmp_fileSearchAsync = new FileSearchAsyncTask();
        tmp_fileSearchAsync.execute();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open export panel; only a second press leaves the screen, always
        // with RESULT_CANCELED plus the flagImport extra.
        if(frameLayoutExport.getVisibility() == View.VISIBLE){
            frameLayoutExport.setVisibility(View.GONE);
        }
        else{
            setResult(RESULT_CANCELED, getFinishIntent());
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle p_bundle) {
        super.onSaveInstanceState(p_bundle);

        // Only flagImport is saved; the file list and selection are rebuilt by the scan that
        // onCreate starts.
        p_bundle.putBoolean("flagImport", flagImport);
    }

    @Override
    protected void onRestoreInstanceState(Bundle p_bundle) {
        super.onRestoreInstanceState(p_bundle);

        // onRestoreInstanceState runs after onCreate, so this value replaces the false that
        // setInit assigned.
        if(p_bundle.containsKey("flagImport"))
            flagImport = p_bundle.getBoolean("flagImport");
    }

    /**
     * The caller reads "flagImport" from this intent to learn whether prices changed on this
     * screen.
     */
    private Intent getFinishIntent(){
        Intent tmp_intent = new Intent();
        tmp_intent.putExtra("flagImport", flagImport);
        return tmp_intent;
    }

    private void setInit(){
        flagImport = false;
        // The handler must exist before requestImportPrice passes it to HttpConnection.
        handler = new WeakReferenceHandler(this);
    }

    private void setUIControl(){
        // Not cancelable, so the user cannot dismiss it while the import request is pending; it is
        // shown in requestImportPrice and closed in setResultOfImportPrice or showDlgOfHttpError.
        progressDialog = new ProgressDialog(this, R.style.customDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.progress_wait));
        progressDialog.setCancelable(false);

        this.textViewEmpty = (TextView)findViewById(R.id.activity_import_textView_empty);
        this.linearLayoutProgress = (LinearLayout)findViewById(R.id.activity_import_linearLayout_progress);
        this.listView = (ListView)findViewById(R.id.activity_import_listView);
        this.buttonImport = (Button)findViewById(R.id.activity_import_button_import);
        this.buttonExport = (Button) findViewById(R.id.activity_import_button_export);
        this.buttonSendEmail = (Button) findViewById(R.id.activity_import_button_sendEmail);
        this.buttonExport2 = (Button)findViewById(R.id.activity_import_button_export2);
        this.buttonCancel = (Button)findViewById(R.id.activity_import_button_cancel);
        this.frameLayoutExport = (FrameLayout)findViewById(R.id.activity_import_frameLayout_export);
        this.editText_export = (EditText)findViewById(R.id.activity_import_editText_exportName);

        this.adapter = new ImportFileAdapter(this, R.layout.list_item_import);

        this.listView.setEmptyView(this.textViewEmpty);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only records the position in the adapter; import and email later read the
                // file back through CF_getSelectedIndex.
                adapter.CF_setSelectedIndex(position);
            }
        });

        this.buttonSendEmail.setOnClickListener(this);
        this.buttonImport.setOnClickListener(this);
        this.buttonExport.setOnClickListener(this);
        this.buttonExport2.setOnClickListener(this);
        this.buttonCancel.setOnClickListener(this);
    }

    private void showExportLayout(){
        frameLayoutExport.setVisibility(View.VISIBLE);
        // Pre-fills a default name built from today's date and the user id; the extension is added
        // later.
        editText_export.setText(getExportFileName());
    }

    /**
     * The three views below are mutually exclusive: exactly one of empty text, list or progress is
     * visible at a time.
     */
    private void showEmptyLayout(){
        this.textViewEmpty.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.INVISIBLE);
        this.linearLayoutProgress.setVisibility(View.INVISIBLE);
    }

    private void showList(){
        this.textViewEmpty.setVisibility(View.INVISIBLE);
        this.listView.setVisibility(View.VISIBLE);
        this.linearLayoutProgress.setVisibility(View.INVISIBLE);
    }

    private void showProgress(){
        this.textViewEmpty.setVisibility(View.INVISIBLE);
        this.listView.setVisibility(View.INVISIBLE);
        this.linearLayoutProgress.setVisibility(View.VISIBLE);
    }

    private boolean checkFileExist(){

        // Builds the same "<typed name>.<extension>" name that exportUnitPriceData writes, so the
        // existence check and the write target one path.
        String tmp_fileName = editText_export.getText().toString() + "." + EnvConfig.unitPriceInfoFileExtention;
        boolean tmp_flagExist = false;
        File tmp_file = new File(Environment.getExternalStorageDirectory(), tmp_fileName);

        if(tmp_file.exists()) tmp_flagExist = true;

        return tmp_flagExist;
    }

    private boolean checkFileName(){

        boolean tmp_flagOk = true;
        String tmp_fileName = editText_export.getText().toString();

        // Names rejected by Regex.CF_MacherFileName stop the export before any file is touched,
        // with an alert asking for a file name.
        if(!Regex.CF_MacherFileName(tmp_fileName)){
            tmp_flagOk = false;
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_enter_filename), getResources().getString(R.string.btn_ok));
        }

        return tmp_flagOk;
    }

    private void exportUnitPriceData(){

        // Validation happens first, so an invalid name never reaches the overwrite prompt.
        if(!checkFileName()) return;

        // final so the dismiss listener below can capture it.
        final String tmp_fileName = editText_export.getText().toString() + "." + EnvConfig.unitPriceInfoFileExtention;

        // An existing file triggers a yes/no prompt; export runs only if the dialog was not closed
        // as cancelled, and the back key is set to count as cancelled.
        if(checkFileExist()){
            CustomDialog tmp_dialog = new CustomDialog(this);
            tmp_dialog.show();
            tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
            tmp_dialog.CF_setTextContent(tmp_fileName + " exists.\r\nDo you wish to overwrite?");
            tmp_dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_yes), getResources().getString(R.string.btn_no));
            tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dismiss listener fires for both buttons, so the cancelled flag is what
                    // separates "yes" from "no".
                    if(!((CustomDialog)dialog).CF_getCanceled()){
                        try {
                            export(tmp_fileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else{
            export(tmp_fileName);
        }
    }

    private void export(String p_fileName){
        // All seven categories are read for the currently signed-in member only.
        final String tmp_memberId = SharedPreferencesFunc.getUserId(this);
        boolean tmp_flagOk = true;

        try{
            CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(this);
            SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getReadableDatabase();

            // The last argument is false for every category except attachment.
            JSONArray tmp_denture = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "denture", tmp_memberId, false);
            JSONArray tmp_implant = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "implant", tmp_memberId, false);
            JSONArray tmp_pontic = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "pontic", tmp_memberId, false);
            JSONArray tmp_ceramic = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "ceramic", tmp_memberId, false);
            JSONArray tmp_gold = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "gold", tmp_memberId, false);
            JSONArray tmp_coping = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "coping", tmp_memberId, false);
            JSONArray tmp_attachment = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, "attachment", tmp_memberId, true);

            // The file layout is one object with seven keys, each holding that category's array;
            // saveUnitPrice and requestImportPrice read the same keys back.
            JSONObject tmp_jsonObject = new JSONObject();

            tmp_jsonObject.put("denture", tmp_denture);
            tmp_jsonObject.put("implant", tmp_implant);
            tmp_jsonObject.put("pontic", tmp_pontic);
            tmp_jsonObject.put("ceramic", tmp_ceramic);
            tmp_jsonObject.put("gold", tmp_gold);
            tmp_jsonObject.put("coping", tmp_coping);
            tmp_jsonObject.put("attachment", tmp_attachment);

            // Write the json text to the file in external storage
            File tmp_file = new File(Environment.getExternalStorageDirectory(), p_fileName);
            // try-with-resources closes the writer; FileOutputStream truncates an existing file,
            // which is what the overwrite prompt allows.
            try(OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tmp_file))){
                outputStreamWriter.write(tmp_jsonObject.toString());
            }
        }
        catch(Exception e){
            // Any failure (database, JSON or I/O) is reported the same way, with the export-failed
            // alert below.
            tmp_flagOk = false;
        }

        // The success message shows the path relative to the external storage root.
        if(tmp_flagOk){
            CustomDialog tmp_dialog = new CustomDialog(this);
            tmp_dialog.show();
            tmp_dialog.CF_setTextContent(getResources().getString(R.string.toast_export_success) + "\r\n(path : root/" + p_fileName + ")");
            tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
            tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After the user closes the success dialog, the panel closes and the storage
                    // scan runs again so the new file appears in the list.
                    frameLayoutExport.setVisibility(View.GONE);
                    FileSearchAsyncTask tmp_fileSearchAsync = new FileSearchAsyncTask();
                    tmp_fileSearchAsync.execute();
                }
            });
        }
        else{
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_export_failed), getResources().getString(R.string.btn_ok));
        }
    }

    private String getExportFileName(){

        String tmp_fileName = "";
        // Produces "<year><month><day>_<userId>"; Calendar.MONTH is zero-based, hence the +1.
        Calendar tmp_calendar = Calendar.getInstance();
        tmp_fileName += tmp_calendar.get(Calendar.YEAR);
        // %02d pads to two digits, so month index 2 becomes 3 and is written as "03".
        tmp_fileName += String.format("%02d", tmp_calendar.get(Calendar.MONTH) + 1);
        tmp_fileName += String.format("%02d", tmp_calendar.get(Calendar.DAY_OF_MONTH));

        tmp_fileName += "_" + SharedPreferencesFunc.getUserId(this);
        return tmp_fileName;
    }

    private void importUnitPriceData(){

        // Counts the ListView's child views, so zero means no rows are on screen.
        if(this.listView.getChildCount() == 0){
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_no_match_found), getResources().getString(R.string.btn_ok));
        }
        else{
            // A negative index means no row has been tapped yet.
            if(this.adapter.CF_getSelectedIndex() < 0){
                CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_select_file_for_import), getResources().getString(R.string.btn_ok));
            }
            else{
                final File tmp_file = this.adapter.CF_getFile(this.adapter.CF_getSelectedIndex());
                // Removes "." plus the extension from the name for display only; the File object
                // keeps the full path.
                String tmp_fileName = tmp_file.getName().replace("." + EnvConfig.unitPriceInfoFileExtention, "");

                CustomDialog tmp_dialog = new CustomDialog(this);
                tmp_dialog.show();
                tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                tmp_dialog.CF_setTextContent("It's changing your unit price data by the file, '" + tmp_fileName + "'.");
                tmp_dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_cancel));
                tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only confirmation starts the network request; the local database is not
                        // touched until the server replies with success.
                        if(!((CustomDialog)dialog).CF_getCanceled()){
                            try {
                                requestImportPrice();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    private void sendMail(){

        if(this.listView.getChildCount() == 0){
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_no_match_found), getResources().getString(R.string.btn_ok));
        }
        else{
            if(this.adapter.CF_getSelectedIndex() < 0){
                CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_select_file_for_send_email), getResources().getString(R.string.btn_ok));
            }
            else{
                final File tmp_file = this.adapter.CF_getFile(this.adapter.CF_getSelectedIndex());
                String tmp_fileName = tmp_file.getName().replace("." + EnvConfig.unitPriceInfoFileExtention, "");

                final Uri tmp_uri;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    // The authority package name + ".picture" must match a FileProvider declared
                    // in the app, or getUriForFile throws IllegalArgumentException.
                    tmp_uri = FileProvider.getUriForFile(this, getPackageName() + ".picture", tmp_file);
                }
                else{
                    tmp_uri = Uri.fromFile(tmp_file);
                }

                CustomDialog tmp_dialog = new CustomDialog(this);
                tmp_dialog.show();
                tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                tmp_dialog.CF_setTextContent("It will send this email attatched the file, '" + tmp_fileName + "'.");
                tmp_dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_send), getResources().getString(R.string.btn_cancel_small));
                tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The chooser opens only after the user confirms; the URI was built before
                        // the dialog so the listener can capture it.
                        if(!((CustomDialog)dialog).CF_getCanceled()){
                            Intent tmp_intent = new Intent(Intent.ACTION_SEND);
                            // The message/rfc822 type narrows the chooser toward email apps.
                            tmp_intent.setType("message/rfc822");
                            tmp_intent.putExtra(Intent.EXTRA_STREAM, tmp_uri);
                            startActivity(Intent.createChooser(tmp_intent, "Send Email"));
                        }
                    }
                });
            }
        }
    }

    private String readFile(File p_file) {
        String tmp_text = "";

        try (InputStream tmp_fileStream = new FileInputStream(p_file)) {

            if ( tmp_fileStream != null ) {
                // The stream is opened inside the try-with-resources, so it is never null here; it
                // is closed there as well.
                InputStreamReader tmp_reader = new InputStreamReader(tmp_fileStream);
                BufferedReader tmp_bufferedReader = new BufferedReader(tmp_reader);
                String tmp_readString;
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined with no separator; newlines are only whitespace in JSON, so
                // parsing is unaffected.
                while (( tmp_readString = tmp_bufferedReader.readLine()) != null ) {
                    stringBuilder.append(tmp_readString);
                }

                tmp_fileStream.close();
                tmp_text = stringBuilder.toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // On any read error the user sees the import-failed alert and the method returns the
            // empty text it started with.
            CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_import_failed), getResources().getString(R.string.btn_ok));
        }
        return tmp_text;
    }

    private void saveUnitPrice() throws JSONException {

        // Uses whatever row is selected when the server reply arrives; this is meant to be the
        // same file that requestImportPrice sent.
        File tmp_file = this.adapter.CF_getFile(this.adapter.CF_getSelectedIndex());
        String tmp_jsonStr = readFile(tmp_file);
        // All seven arrays are fetched before any write, so a missing key throws JSONException
        // before any category is changed.
        JSONObject tmp_jsonObject = new JSONObject(tmp_jsonStr);

        JSONArray tmp_jsonDenture = tmp_jsonObject.getJSONArray("denture");
        JSONArray tmp_jsonImplant = tmp_jsonObject.getJSONArray("implant");
        JSONArray tmp_jsonPontice = tmp_jsonObject.getJSONArray("pontic");
        JSONArray tmp_jsonCeramic = tmp_jsonObject.getJSONArray("ceramic");
        JSONArray tmp_jsonGold = tmp_jsonObject.getJSONArray("gold");
        JSONArray tmp_jsonCoping = tmp_jsonObject.getJSONArray("coping");
        JSONArray tmp_jsonAttachment = tmp_jsonObject.getJSONArray("attachment");

        // 틀니
        saveUnit("denture", tmp_jsonDenture);

        // 임플란트
        saveUnit("implant", tmp_jsonImplant);

        saveUnit("pontic", tmp_jsonPontice);

        saveUnit("ceramic", tmp_jsonCeramic);

        saveUnit("gold", tmp_jsonGold);

        // 코핑
        saveUnit("coping", tmp_jsonCoping);

        // 어테치먼트
        saveUnit("attachment", tmp_jsonAttachment);

        // This alert is shown even for categories that saveUnit skipped because their arrays were
        // empty or malformed.
        CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_changed_unit_price), getResources().getString(R.string.btn_ok));
    }

    private void saveUnit(String p_unitName, JSONArray p_jsonArray){

        final String tmp_memberId = SharedPreferencesFunc.getUserId(this);
        // Four parallel lists; index j in each belongs to the same JSON entry.
        ArrayList<String> tmp_arrCode = new ArrayList<>();
        ArrayList<String> tmp_arrCodeName = new ArrayList<>();
        ArrayList<String> tmp_arrPrice = new ArrayList<>();
        ArrayList<String> tmp_arrMemo = new ArrayList<>();
        JSONObject tmp_jsonData;

        CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(this);
        SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getWritableDatabase();

        try{
            // Every entry must have code, codename, price and memo; getInt also accepts a numeric
            // string such as "1500".
            for(int j = 0; j<p_jsonArray.length(); j++){
                tmp_jsonData = p_jsonArray.getJSONObject(j);
                tmp_arrCode.add(tmp_jsonData.getString("code"));
                tmp_arrCodeName.add(tmp_jsonData.getString("codename"));
                // The price is stored as the text of its integer, e.g. 1500 becomes "1500".
                tmp_arrPrice.add(tmp_jsonData.getInt("price") + "");
                tmp_arrMemo.add(tmp_jsonData.getString("memo"));
            }
        }
        catch(Exception e){
            // One bad entry discards the whole category, so a partial set is never written.
            tmp_arrCode.clear();
            tmp_arrCodeName.clear();
            tmp_arrPrice.clear();
            tmp_arrMemo.clear();
        }

        // An empty or rejected array leaves the member's existing rows for this category
        // untouched; otherwise they are deleted and replaced.
        if(tmp_arrCode.size() > 0){
            // Delete-then-insert means entries in the database but absent from the file are
            // removed.
            tmp_helper.CF_deleteUnitInfo(tmp_sqliteDatabase, p_unitName, tmp_memberId, false);

            for(int j = 0; j<tmp_arrCode.size(); j++){
                tmp_helper.CF_insertUnitInfo(tmp_sqliteDatabase, p_unitName,
                        tmp_memberId,
                        tmp_arrCode.get(j),
                        tmp_arrCodeName.get(j),
                        tmp_arrPrice.get(j), tmp_arrMemo.get(j),
                        false);
            }
        }
        // Each saveUnit call opens and closes its own helper and database.
        tmp_sqliteDatabase.close();
        tmp_helper.close();
    }

    private void requestImportPrice() throws JSONException {

        // The selected file is read again later in saveUnitPrice, so the server and the local
        // database get the same contents only if the selection and the file do not change in
        // between.
        File tmp_file = this.adapter.CF_getFile(this.adapter.CF_getSelectedIndex());
        String tmp_jsonStr = readFile(tmp_file);
        JSONObject tmp_jsonObject = new JSONObject(tmp_jsonStr);

        // Shown before the request starts and dismissed by whichever handler message comes back.
        this.progressDialog.show();

        String tmp_url = EnvConfig.HOSTNAME + subUrl_import;

        JSONObject tmp_jsonData = new JSONObject();

        tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(this));
        // getString on an array value returns its JSON text, so each category is sent as a string
        // nested inside the outer object.
        tmp_jsonData.put("dentureJson", tmp_jsonObject.getString("denture"));
        tmp_jsonData.put("implantJson", tmp_jsonObject.getString("implant"));
        tmp_jsonData.put("ponticJson", tmp_jsonObject.getString("pontic"));
        tmp_jsonData.put("ceramicJson", tmp_jsonObject.getString("ceramic"));
        tmp_jsonData.put("goldJson", tmp_jsonObject.getString("gold"));
        tmp_jsonData.put("copingJson", tmp_jsonObject.getString("coping"));
        tmp_jsonData.put("attachmentJson", tmp_jsonObject.getString("attachment"));

        StringBuffer tmp_strBuffer = new StringBuffer();

        try {
            // The form body is "&data=" followed by the URL-encoded JSON text.
            tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The call returns immediately; the result arrives later in handleMessage as
        // HANDLERJOB_IMPORT or HANDLERJOB_ERROR_IMPORT.
        HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_IMPORT, HANDLERJOB_ERROR_IMPORT);
    }

    private void setResultOfImportPrice(JSONObject p_jsonObject) throws JSONException {

        // Dismissed first so that every path below, including an exception from saveUnitPrice,
        // leaves no spinner.
        this.progressDialog.dismiss();

        if(p_jsonObject.has("flagOk")){
            boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");

            if(!tmp_flagOk){
                // An error message is shown only when errorMsg, errorCode and errorNum are all
                // present; otherwise a false flagOk ends silently.
                if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum")){
                    String tmp_errorMsg = p_jsonObject.getString("errorMsg");
                    CommonFunction.CF_showCustomAlertDialog(this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
                }
            }
            else{
                if(p_jsonObject.has("data")){
                    JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");

                    if(tmp_jsonData.has("cntUpdatePrice")){
                        // Set before the local save, so the caller is told of an import even if
                        // saveUnitPrice later throws.
                        flagImport = true;
                        final int tmp_cnt = tmp_jsonData.getInt("cntUpdatePrice");
                        // Stores the server's update count for the current user.
                        SharedPreferencesFunc.setCntPriceUpdate(this, SharedPreferencesFunc.getUserId(this), tmp_cnt);

                        // Only here is the local database changed, after the server has accepted
                        // the same file.
                        saveUnitPrice();
                    }
                }
            }
        }
    }

    private void showDlgOfHttpError(String p_message) {

        // The null and isShowing checks make this safe to call when setResultOfImportPrice has
        // already dismissed the dialog.
        if(this.progressDialog != null && this.progressDialog.isShowing()){
            this.progressDialog.dismiss();
        }

        CommonFunction.CF_showCustomAlertDialog(this, p_message, getResources().getString(R.string.btn_ok));
    }

    /**
     * Clears the list and shows progress on the UI thread, walks external storage on a worker
     * thread, then fills the adapter or shows the empty view on the UI thread.
     */
    private class FileSearchAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            searchFilesInDirectory(Environment.getExternalStorageDirectory());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here, on the UI thread before each scan, stops a rescan after export from
            // duplicating entries.
            arrayListFiles.clear();
            showProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                if(arrayListFiles.size() > 0){
                    showList();
                    // The adapter gets a copy, so a later scan clearing arrayListFiles does not
                    // empty the list on screen.
                    adapter.CF_setData(new ArrayList<>(arrayListFiles));
                }
                else{
                    showEmptyLayout();
                }
            }
            catch(Exception e){}
        }

        private void searchFilesInDirectory(File p_dir){

            // Guards the recursion; a path that is not a directory adds nothing.
            if(!p_dir.isDirectory()) return;

            File[] tmp_fileInDir = p_dir.listFiles(
                    new FileFilter() {
                        public boolean accept(File pathname) {
                            // Matches by suffix only, so the extension text must end the name;
                            // directories whose names match are excluded.
                            return pathname.getName().endsWith(EnvConfig.unitPriceInfoFileExtention) && pathname.isFile();
                        }
                    }
            );
            // listFiles returns null for directories that cannot be read
            if(tmp_fileInDir != null){
                arrayListFiles.addAll(new ArrayList<>(Arrays.asList(tmp_fileInDir)));
            }

            // Files are added for a directory before its subdirectories are searched, so the list
            // is in depth-first order.
            File[] tmp_subDirs = p_dir.listFiles(
                    new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    }
            );

            if(tmp_subDirs == null) return;

            // Recurses into every readable subdirectory of external storage with no depth limit.
            for(File file : tmp_subDirs){
                searchFilesInDirectory(file);
            }
        }
    }
}
