/*
 * Settings hub that shows the user's name and coin balance from shared preferences. A single
 * onClick sends each button to a screen for password change, unit prices, coin history, coin
 * purchase or import/export. The labels are refreshed in onResume, so they reflect changes made in
 * those screens when the user returns. Import/export also needs both storage permissions. Without
 * them, the tap starts the permission flow instead of opening the screen.
 */
package info.plus.dental.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import info.plus.dental.CommonFunction;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.control.CustomDialog;

public class Activity_Config extends Activity_Default implements View.OnClickListener {

    private TextView textView_name, textView_coin;
    private ImageButton btn_home;
    private Button btn_pwChange, btn_manageUnit, btn_coinHistory, btn_coinPurchase, btn_importExport;

    @Override
    public void onClick(View p_view) {
        // Buttons are told apart by view id. The home button only closes this screen, which
        // returns to whatever started it.
        if(p_view.getId() == R.id.activity_config_button_home) {
            finish();
        } else if(p_view.getId() == R.id.activity_config_button_changePw) {
            startChangePwActivity();
        } else if(p_view.getId() == R.id.activity_config_button_manageUnitPrice) {
            startUnitPriceManageActivity();
        } else if(p_view.getId() == R.id.activity_config_button_coinUseHistory) {
            startHistoryActivity();
        } else if(p_view.getId() == R.id.activity_config_button_coinPurchase) {
            startPurchaseCoinActivity();
        } else if(p_view.getId() == R.id.activity_config_button_importExport) {
            // Both read and write storage permissions must already be granted. If either is
            // missing, this tap asks for permission and does not open the screen.
            if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startImportExportActivity();
            } else {
                requestWRITE_EXTERNAL_STORAGE_Permission();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);
        setUIControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume rather than onCreate updates the name and balance every time the
        // user comes back from one of the child screens.
        setData();
    }

    private void setUIControl() {
        textView_name = (TextView) findViewById(R.id.activity_config_textView_name);
        textView_coin = (TextView) findViewById(R.id.activity_config_textView_coin);
        btn_home = (ImageButton) findViewById(R.id.activity_config_button_home);
        btn_pwChange = (Button) findViewById(R.id.activity_config_button_changePw);
        btn_manageUnit = (Button) findViewById(R.id.activity_config_button_manageUnitPrice);
        btn_coinHistory = (Button) findViewById(R.id.activity_config_button_coinUseHistory);
        btn_coinPurchase = (Button) findViewById(R.id.activity_config_button_coinPurchase);
        btn_importExport = (Button) findViewById(R.id.activity_config_button_importExport);
        //btn 리스너
        btn_coinHistory.setOnClickListener(this);
        btn_coinPurchase.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        btn_manageUnit.setOnClickListener(this);
        btn_pwChange.setOnClickListener(this);
        btn_importExport.setOnClickListener(this);
    }

    private void setData() {
        textView_name.setText(SharedPreferencesFunc.getUserName(this));
        // Concatenating "" makes the argument a String, so the CharSequence overload of setText is
        // used, not the one that takes a resource id.
        textView_coin.setText(SharedPreferencesFunc.getUserCoin(this) + "");
    }

    private void startUnitPriceManageActivity() {
        Intent tmp_intent = new Intent(this, Activity_ManageUnitPrice.class);
        // SINGLE_TOP stops a repeated tap from stacking a second copy when that screen is already
        // on top. Every start method here uses the same flag.
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void startChangePwActivity() {
        Intent tmp_intent = new Intent(this, Activity_ChangePw.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void startHistoryActivity() {
        Intent tmp_intent = new Intent(this, Activity_History.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void startPurchaseCoinActivity() {
        Intent tmp_intent = new Intent(this, Activity_PurchaseCoin.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void startImportExportActivity() {
        Intent tmp_intent = new Intent(this, Activity_ImportExport.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void requestWRITE_EXTERNAL_STORAGE_Permission() {

        // When neither permission calls for a rationale, the user has either never been asked or
        // has chosen not to be asked again, and the stored flag tells these apart. On the first
        // tap the flag is false, so it is set and the system prompt appears. After a permanent
        // denial the flag is true, so a dialog offers the app settings instead.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if(SharedPreferencesFunc.getReqPermissionStorage(this)) {
                CustomDialog tmp_dlg = new CustomDialog(this);
                tmp_dlg.show();
                tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                tmp_dlg.CF_setTextContent(getResources().getString(R.string.dlg_p_w_storage_denied_2));
                tmp_dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_setting), getResources().getString(R.string.btn_cancel));
                tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The settings screen opens only when the dialog reports that it wasn't
                        // cancelled.
                        if (! ((CustomDialog)dialogInterface).CF_getCanceled()) {
                            startAppSettingActivity();
                        }
                    }
                });
            } else {
                // The flag is written before the prompt, so the next time no rationale is shown,
                // the settings dialog path is taken.
                SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } else {
            // When a rationale applies, both permissions are simply requested again with the same
            // request code 0.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    private void startAppSettingActivity() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details screen for this app, where storage access can be
        // granted by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

}
