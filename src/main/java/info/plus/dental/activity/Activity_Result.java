/*
 * Shows the result screen for one dental case. It reads the patient fields from the launching
 * intent or saved state and, in onResume, posts them to the server. From the dental-option reply
 * it draws a main photo and up to six thumbnails. Downloaded bitmaps are stored in a file cache
 * keyed by their URL, so later draws decode locally instead of downloading. Tapping a loaded
 * thumbnail selects it and fills the price table and unit selector; the first tap also shrinks the
 * thumbnail grid before the main photo loads. The overflow menu leads to other screens, logout,
 * and capturing the root view to storage or a share intent. selectedThumbIndex, flagThumbSmall,
 * flagIngThumbAnim and dataOption are the state the handlers share.
 */
package info.plus.dental.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.ImageCapture;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.control.CustomDialog;
import info.plus.dental.control.CustomPhotoDownLoadView;
import info.plus.dental.control.CustomRatioPhotoDownLoadView;
import info.plus.dental.control.SelectUnitTypeControl;
import info.plus.dental.control.UnitPriceTable;
import info.plus.dental.data.Data_DentalOptionGroup;
import info.plus.dental.filecache.ByteProviderUtil;
import info.plus.dental.filecache.FileCache;
import info.plus.dental.filecache.FileCacheFactory;
import info.plus.dental.filecache.FileEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the target of the WeakReferenceHandler that carries HTTP
 * results, and as the completion listener for all seven photo views registered in setUIControl.
 */
public class Activity_Result extends Activity_Default implements View.OnClickListener, WeakReferenceHandler.ObjectHandlerMessage, CustomPhotoDownLoadView.OnDrawPhotoCompletedEventListener {
    private ImageButton btn_capture, btn_menu;
    private ImageView imageView_thumb1;
    private LinearLayout linearLayoutMenuRoot, linearLayoutMenu, linearLayout_thumbBig, linearLayout_thumbSmall;
    private TextView textView_prefixId, textView_patientInfo, textView_patientInfoMirror, textView_arch, textView_remain;
    private FrameLayout frameLayout_basicInfo, frameLayout_captureEffect;
    private CustomRatioPhotoDownLoadView photo_main;
    private CustomRatioPhotoDownLoadView photo_1;
    private CustomRatioPhotoDownLoadView photo_2;
    private CustomRatioPhotoDownLoadView photo_3;
    private CustomRatioPhotoDownLoadView photo_4;
    private CustomRatioPhotoDownLoadView photo_5;
    private CustomRatioPhotoDownLoadView photo_6;
    /**
     * Holds photo_1 to photo_6 in that order, so a list index is also the option index passed to
     * dataOption.CF_getOptionImgId and stored as the view's tag. Each view may also carry a
     * SparseIntArray of unit choices under the tag key R.string.tag_hash.
     */
    private ArrayList<CustomRatioPhotoDownLoadView> arrayPhotoThumb;
    private UnitPriceTable unitPriceTable;
    private SelectUnitTypeControl selectUnitTypeControl;
    /**
     * Set to true when reduceThumb's animation ends; nothing in this class sets it back to false
     * after setInit. Once true, setSelectThumbNew always redraws the main photo for the tapped
     * thumbnail.
     */
    private boolean flagThumbSmall;
    /**
     * True from the start of reduceThumb until its last animation ends; thumbnail clicks are
     * ignored while it is set, so a second shrink cannot start mid-animation.
     */
    private boolean flagIngThumbAnim;
    /**
     * -1 means no thumbnail is selected yet; onResume range-checks it before indexing
     * arrayPhotoThumb.
     */
    private int selectedThumbIndex;
    /**
     * Milliseconds, used for the animated open and close of the overflow menu; a duration of 0 is
     * passed where the menu must close at once.
     */
    private final long menuAnimation_duration = 200;

    private String patient_age;
    private String patient_sex;
    private String patient_name;
    /**
     * Compared case-sensitively with "upper" and "lower" in setBasicData and sent unchanged in the
     * dental-option request.
     */
    private String dentalArch = "";
    private int leftValue;
    private int rightValue;
    /**
     * Obtained in onCreate; every key is CommonFunction.CF_getFileCacheName applied to a full
     * photo URL, so the draw and store paths must build identical URLs.
     */
    private FileCache fileCache;
    /**
     * Passed to HttpConnection.getHttpData; the replies come back through handleMessage on this
     * activity.
     */
    private WeakReferenceHandler handler;
    private ProgressDialog progressDialog;
    /**
     * Empty until setResultOfDentalOption fills it; onResume uses CF_flagHasData to decide whether
     * the server must be asked again.
     */
    private Data_DentalOptionGroup dataOption;

    /**
     * Appended to EnvConfig.HOSTNAME to form the request URL in requestDentalOption.
     */
    private final String subUrl_dentalOption = "/dental/list_dentalOption_enc.php";
    /**
     * Message codes given to HttpConnection; the success message carries the response body as a
     * String in obj, and the error message carries an error text.
     */
    private final int HANDLERJOB_DENTAL_OPTION = 0;
    private final int HANDLERJOB_ERROR_DENTAL_OPTION = 1;

    /**
     * Runs on the handler's thread, where the views can be touched. A reply that is not valid JSON
     * is reported as "Internal server error." through the same dialog as network errors, and that
     * dialog closes the activity when dismissed.
     */
    @Override
    public void handleMessage(Message p_message) {

        switch (p_message.what) {
            case HANDLERJOB_DENTAL_OPTION:
                try {
                    setResultOfDentalOption(new JSONObject((String) p_message.obj));
                } catch (JSONException p_e) {
                    p_e.printStackTrace();
                    showDlgOfHttpError("Internal server error.");
                }
                break;

            case HANDLERJOB_ERROR_DENTAL_OPTION:
                showDlgOfHttpError((String) p_message.obj);
                break;
        }
    }

    /**
     * PhotoDownLoad 이미지 생성시 호출
     *
     * @param p_view      - 호출자 element
     * @param p_uniqueKey - 구분자
     */
    @Override
    public void onDrawPhotoCompletedEvent(CustomPhotoDownLoadView p_view, int p_uniqueKey) {
        // For thumbnails, the cache key comes from the view's own download path. For the main
        // view, the key is rebuilt from basePath and the image id (the main image for key 99,
        // otherwise the option image). This makes it the same key that drawPhoto and the thumbnail
        // click handler compute, so the stored bitmap is found on the next selection.
        String tmp_imgPath = p_view.CF_getImagePath();

        if (p_view.getId() == R.id.activity_result_photoView) {
            if (p_uniqueKey == 99) {
                tmp_imgPath = EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getImgId();
            } else {
                tmp_imgPath = EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getOptionImgId(p_uniqueKey);
            }
        }
        // Converts the URL into the name the file cache stores it under.
        tmp_imgPath = CommonFunction.CF_getFileCacheName(tmp_imgPath);
        Bitmap tmp_bitmap = p_view.CF_getPhotoBitmap();

        //region 이미지 캐쉬 생성

        ByteArrayOutputStream tmp_byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect; the full bitmap is
        // re-encoded and wrapped in an in-memory stream for the cache.
        tmp_bitmap.compress(Bitmap.CompressFormat.PNG, 100, tmp_byteArrayOutputStream);
        byte[] tmp_bitmapData = tmp_byteArrayOutputStream.toByteArray();
        InputStream tmp_inputStream = new ByteArrayInputStream(tmp_bitmapData);

        // A failed write is only logged; the photo stays on screen, but the next drawPhoto for
        // that URL misses the cache and downloads again.
        try {
            fileCache.CP_put(tmp_imgPath, ByteProviderUtil.CP_create(tmp_inputStream));
        } catch (IOException p_e) {
            p_e.printStackTrace();
        }
        //endregion

        if (tmp_bitmap != null) {
            // Only the first three thumbnails affect imageView_thumb1; for the main view and the
            // other thumbnails this call does nothing.
            setSmallThumbShadow(p_view.getId(), tmp_bitmap);
        }
        // Handles a finished main-photo download that no longer matches the selection. Example:
        // thumbnail 2 is tapped and its download starts, then thumbnail 4 is tapped; when 2
        // completes, selectedThumbIndex is 4, so the main view is retagged 4 and drawn again for
        // option 4. Key 99, the initial main image, is skipped.
        if (p_view.getId() == R.id.activity_result_photoView && p_uniqueKey != 99) {
            if (selectedThumbIndex != p_uniqueKey) {
                photo_main.setTag(selectedThumbIndex);
                drawPhoto(photo_main, EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getOptionImgId(selectedThumbIndex), selectedThumbIndex, false);
            }
        }
    }

    @Override
    public void onClick(View p_view) {
        // Capture needs both storage permissions; otherwise the permission flow in
        // requestWRITE_EXTERNAL_STORAGE_Permission runs instead of the capture.
        if (p_view.getId() == R.id.activity_result_button_capture) {
            if (CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                capture();
            } else {
                requestWRITE_EXTERNAL_STORAGE_Permission();
            }
        } else if (p_view.getId() == R.id.activity_result_button_overflow) {
            // The root's visibility decides the toggle: hideMenuLayout leaves the root INVISIBLE
            // when it ends, and showMenuLayout makes it VISIBLE when it starts.
            if (linearLayoutMenuRoot.getVisibility() == View.INVISIBLE) {
                showMenuLayout();
            } else {
                hideMenuLayout(menuAnimation_duration, 0);
            }
        }
    }

    //region OVERRIDE FUNCTION

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        // The factory must be initialised with a context before CP_getInstance is used. The cache
        // is created only when the name is absent, so images cached in earlier sessions are kept.
        FileCacheFactory.CP_initialize(this);

        if (!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME))
            FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);

        fileCache = FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME);

        // setInit must run first: setIntentData overwrites its defaults, and setUIControl fills
        // arrayPhotoThumb and reads the patient fields in setBasicData.
        setInit();
        setIntentData();

        setUIControl();
        // A zero-length close makes the menu start collapsed and leaves the root INVISIBLE, the
        // state onClick and onBackPressed test.
        hideMenuLayout(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The server is asked only while no option data is held, so returning from the unit-price,
        // coin or help screens does not reload the photos.
        if (!dataOption.CF_flagHasData()) {
            try {
                requestDentalOption();
            } catch (JSONException p_e) {
                p_e.printStackTrace();
            }
        }

        // Redraws the selection border on the chosen thumbnail after returning to the screen; the
        // range check skips the -1 "nothing selected" state.
        if (selectedThumbIndex >= 0 && selectedThumbIndex < arrayPhotoThumb.size()) {
            arrayPhotoThumb.get(selectedThumbIndex).setBackgroundResource(R.drawable.bg_thumb_selected);
            arrayPhotoThumb.get(selectedThumbIndex).setPadding(
                    CommonFunction.CF_convertDipToPixel(this, 2.f),
                    CommonFunction.CF_convertDipToPixel(this, 2.f),
                    CommonFunction.CF_convertDipToPixel(this, 2.f),
                    CommonFunction.CF_convertDipToPixel(this, 2.f)
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle p_bundle) {
        // Only the patient fields are saved. dataOption, the selection and the shrunken layout are
        // not saved, so a recreated activity starts from setInit and fetches the options again in
        // onResume.
        super.onSaveInstanceState(p_bundle);
        p_bundle.putInt("leftValue", leftValue);
        p_bundle.putInt("rightValue", rightValue);
        p_bundle.putString("age", patient_age);
        p_bundle.putString("sex", patient_sex);
        p_bundle.putString("name", patient_name);
        p_bundle.putString("arch", dentalArch);
    }

    @Override
    protected void onRestoreInstanceState(Bundle p_bundle) {
        // Runs after onCreate, so setBasicData has already filled the text views from the intent;
        // the restored values are what requestDentalOption sends from onResume. The arch is saved
        // and restored under "arch", while the intent uses "dentalArch".
        super.onRestoreInstanceState(p_bundle);
        if (p_bundle.containsKey("age"))
            patient_age = p_bundle.getString("age");
        if (p_bundle.containsKey("leftValue"))
            leftValue = p_bundle.getInt("leftValue");
        if (p_bundle.containsKey("rightValue"))
            rightValue = p_bundle.getInt("rightValue");
        if (p_bundle.containsKey("sex"))
            patient_sex = p_bundle.getString("sex");
        if (p_bundle.containsKey("name"))
            patient_name = p_bundle.getString("name");
        if (p_bundle.containsKey("arch"))
            dentalArch = p_bundle.getString("arch");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; only when the menu is hidden does it ask whether to
        // leave.
        if (linearLayoutMenuRoot.getVisibility() == View.VISIBLE)
            hideMenuLayout(menuAnimation_duration, 0);
        else
            showFinishDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the unit-price screen started by startUnitPriceActivity; the result
        // code is ignored. basicInfo is GONE only after a thumbnail has been selected, and in that
        // case the price table and unit selector are rebuilt for the current thumbnail.
        if (requestCode == 0) {
            if (frameLayout_basicInfo.getVisibility() == View.GONE) {
                String tmp_imgUrl = EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getOptionImgId(selectedThumbIndex);
                String tmp_cacheId = CommonFunction.CF_getFileCacheName(tmp_imgUrl);
                boolean tmp_flagHasFileCache = getFlagHasFileCache(tmp_cacheId);
                setSelectThumbNew(selectedThumbIndex, tmp_flagHasFileCache);
            }
        }
    }
    //endregion

    //region DEFINE FUNCTION

    private void showFinishDialog() {
        // Closes the activity only when the dialog reports it was not canceled, so the cancel
        // button leaves the result screen open.
        CustomDialog tmp_dlg = new CustomDialog(this);
        tmp_dlg.show();
        tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);

        tmp_dlg.CF_setTextContent(getResources().getString(R.string.dlg_go_to_option_page));
        tmp_dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_cancel));
        tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!((CustomDialog) dialog).CF_getCanceled())
                    finish();
            }
        });
    }

    /**
     * Empty strings rather than null let setBasicData call toLowerCase and equals even when the
     * intent lacks those extras.
     */
    private void setInit() {
        arrayPhotoThumb = new ArrayList<>();
        handler = new WeakReferenceHandler(this);
        dataOption = new Data_DentalOptionGroup();
        flagThumbSmall = false;
        flagIngThumbAnim = false;
        selectedThumbIndex = -1;

        patient_age = "";
        patient_name = "";
        patient_sex = "";
        dentalArch = "";
        leftValue = 0;
        rightValue = 0;
    }

    /**
     * Each field is replaced only when its extra is present, so missing extras keep the defaults
     * from setInit.
     */
    private void setIntentData() {
        if (getIntent() == null) return;
        if (getIntent().hasExtra("age")) patient_age = getIntent().getExtras().getString("age");
        if (getIntent().hasExtra("sex")) patient_sex = getIntent().getExtras().getString("sex");
        if (getIntent().hasExtra("name")) patient_name = getIntent().getExtras().getString("name");
        if (getIntent().hasExtra("leftValue")) leftValue = getIntent().getExtras().getInt("leftValue");
        if (getIntent().hasExtra("rightValue")) rightValue = getIntent().getExtras().getInt("rightValue");
        if (getIntent().hasExtra("dentalArch")) dentalArch = getIntent().getExtras().getString("dentalArch");
    }

    private void setUIControl() {
        // Not cancelable, so the user waits for the option request; requestDentalOption shows it,
        // and setResultOfDentalOption or showDlgOfHttpError dismisses it.
        progressDialog = new ProgressDialog(Activity_Result.this, R.style.customDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.progress_wait));
        progressDialog.setCancelable(false);

        unitPriceTable = findViewById(R.id.activity_result_unitPriceTable);
        selectUnitTypeControl = findViewById(R.id.selectUnitTypeControl);
        linearLayoutMenuRoot = findViewById(R.id.activity_result_linearLayout_menuRoot);
        linearLayoutMenu = findViewById(R.id.activity_result_linearLayout_menu);
        frameLayout_basicInfo = findViewById(R.id.activity_result_frameLayout_basicInfo);

        linearLayout_thumbBig = findViewById(R.id.activity_result_linearLayout_thumb_big);
        linearLayout_thumbSmall = findViewById(R.id.activity_result_linearLayout_thumb_small);
        imageView_thumb1 = findViewById(R.id.thumb1);
        textView_prefixId = findViewById(R.id.activity_result_textView_prefixImgId);
        textView_patientInfo = findViewById(R.id.activity_result_textView_patientInfo);
        textView_patientInfoMirror = findViewById(R.id.activity_result_textView_patientInfo2);
        textView_remain = findViewById(R.id.activity_result_textview_count);
        textView_arch = findViewById(R.id.activity_result_textview_arch);
        btn_capture = findViewById(R.id.activity_result_button_capture);
        btn_menu = findViewById(R.id.activity_result_button_overflow);
        frameLayout_captureEffect = findViewById(R.id.activity_result_caputre_effect);

        photo_main = findViewById(R.id.activity_result_photoView);

        photo_1 = findViewById(R.id.photo_sample_1);
        photo_2 = findViewById(R.id.photo_sample_2);
        photo_3 = findViewById(R.id.photo_sample_3);
        photo_4 = findViewById(R.id.photo_sample_4);
        photo_5 = findViewById(R.id.photo_sample_5);
        photo_6 = findViewById(R.id.photo_sample_6);

        // All seven views report finished downloads to onDrawPhotoCompletedEvent, which stores the
        // bitmaps in the file cache.
        photo_main.CE_OnDrawPhotoCompletedEventListener(this);
        photo_1.CE_OnDrawPhotoCompletedEventListener(this);
        photo_2.CE_OnDrawPhotoCompletedEventListener(this);
        photo_3.CE_OnDrawPhotoCompletedEventListener(this);
        photo_4.CE_OnDrawPhotoCompletedEventListener(this);
        photo_5.CE_OnDrawPhotoCompletedEventListener(this);
        photo_6.CE_OnDrawPhotoCompletedEventListener(this);

        photo_1.CF_setTextSize(14, TypedValue.COMPLEX_UNIT_DIP);
        photo_2.CF_setTextSize(14, TypedValue.COMPLEX_UNIT_DIP);
        photo_3.CF_setTextSize(14, TypedValue.COMPLEX_UNIT_DIP);
        photo_4.CF_setTextSize(14, TypedValue.COMPLEX_UNIT_DIP);
        photo_5.CF_setTextSize(14, TypedValue.COMPLEX_UNIT_DIP);
        photo_6.CF_setTextSize(14, TypedValue.COMPLEX_UNIT_DIP);

        // The insertion order fixes the mapping from list index to option index used by every loop
        // below.
        arrayPhotoThumb.add(photo_1);
        arrayPhotoThumb.add(photo_2);
        arrayPhotoThumb.add(photo_3);
        arrayPhotoThumb.add(photo_4);
        arrayPhotoThumb.add(photo_5);
        arrayPhotoThumb.add(photo_6);

        imageView_thumb1.setOnClickListener(this);
        // The click sound is turned off because startCaptureEffect plays its own capture sound.
        btn_capture.setSoundEffectsEnabled(false);
        btn_capture.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        // Tapping the dimmed area around the menu closes the menu.
        linearLayoutMenuRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuLayout(menuAnimation_duration, 0);
            }
        });

        // Records the chosen item for this unit on the selected thumbnail and shows its price.
        // saveSelectedUnitIndex indexes arrayPhotoThumb with selectedThumbIndex, so a thumbnail
        // must be selected before a choice arrives.
        selectUnitTypeControl.CE_setOnSelectedUnitTypeEventListener(new SelectUnitTypeControl.OnSelectedUnitTypeEventListener() {
            @Override
            public void onSelected(int p_index, int p_itemIndex, int p_price) {
                saveSelectedUnitIndex(p_index, p_itemIndex);
                unitPriceTable.CF_setPrice(p_index, p_price);
            }
        });

        // Runs after the text views are bound above, because setBasicData writes into them.
        setBasicData();
        setMenuButtons();
    }

    private void setMenuButtons() {
        Button tmp_menuNewCase, tmp_menuUnitPrice, tmp_menuMycoin, tmp_menuCapture, tmp_menuHelp, tmp_menuLogout;

        tmp_menuNewCase = findViewById(R.id.activity_result_button_menu_newCase);
        tmp_menuUnitPrice = findViewById(R.id.activity_result_button_menu_unitPrice);
        tmp_menuMycoin = findViewById(R.id.activity_result_button_menu_myCoin);
        tmp_menuCapture = findViewById(R.id.activity_result_button_menu_captureSend);
        tmp_menuHelp = findViewById(R.id.activity_result_button_menu_help);
        tmp_menuLogout = findViewById(R.id.activity_result_button_menu_logout);

        tmp_menuNewCase.setOnClickListener(onClickMenuListener);
        tmp_menuUnitPrice.setOnClickListener(onClickMenuListener);
        tmp_menuMycoin.setOnClickListener(onClickMenuListener);
        tmp_menuCapture.setOnClickListener(onClickMenuListener);
        tmp_menuCapture.setOnClickListener(onClickMenuListener);
        tmp_menuLogout.setOnClickListener(onClickMenuListener);
        tmp_menuHelp.setOnClickListener(onClickMenuListener);
    }

    /**
     * Keeps each thumbnail's unit choices as a map from unit index to item index, created the
     * first time a choice is made. A repeated unit index overwrites the earlier item. Example:
     * picking item 3 for unit 1 while thumbnail 2 is selected stores {1:3} on photo_3, and
     * setSelectThumbNew hands that map back to the selector when thumbnail 2 is chosen again.
     */
    private void saveSelectedUnitIndex(Integer p_unitIndex, Integer p_itemIndex) {
        SparseIntArray tmp_intArray = (SparseIntArray) arrayPhotoThumb.get(selectedThumbIndex).getTag(R.string.tag_hash);

        if (tmp_intArray == null)
            tmp_intArray = new SparseIntArray();

        tmp_intArray.put(p_unitIndex, p_itemIndex);

        arrayPhotoThumb.get(selectedThumbIndex).setTag(R.string.tag_hash, tmp_intArray);
    }

    private void setBasicData() {
        String tmp_age = "" + patient_age;
        String tmp_sex = patient_sex;
        String tmp_name = patient_name;
        String tmp_date = CommonFunction.CF_getCurrentDateTime();

        // Case-insensitive match: "Male" becomes "M" and "FEMALE" becomes "F"; any other value is
        // shown unchanged.
        if (tmp_sex.toLowerCase(Locale.getDefault()).equals("male")) tmp_sex = "M";
        else if (tmp_sex.toLowerCase(Locale.getDefault()).equals("female")) tmp_sex = "F";

        // Both views get the same two-line text: age / sex / name, then the current date and time.
        textView_patientInfo.setText(tmp_age + " / " + tmp_sex + " / " + tmp_name + "\r\n" + tmp_date);
        textView_patientInfoMirror.setText(tmp_age + " / " + tmp_sex + " / " + tmp_name + "\r\n" + tmp_date);

        String tmp_dentarArch = dentalArch;

        // Only exact lowercase values are capitalised; "Upper" or an empty string pass through as
        // they are.
        if (tmp_dentarArch.equals("upper"))
            tmp_dentarArch = "Upper";
        else if (tmp_dentarArch.equals("lower"))
            tmp_dentarArch = "Lower";

        textView_arch.setText(tmp_dentarArch);
    }

    /**
     * Starts the flash and sound first, then renders the root layout's drawing cache and hands
     * that bitmap to ImageCapture.CF_capture. An empty return string means success and shows a
     * toast; any other text is shown as an alert. The cache is destroyed right afterwards so the
     * bitmap is not held.
     */
    private void capture() {
        startCaptureEffect();

        View tmp_rootView = findViewById(R.id.activity_result_linearLayout_root);
        tmp_rootView.buildDrawingCache();

        String tmp_msg = ImageCapture.CF_capture(this, tmp_rootView.getDrawingCache());
        tmp_rootView.destroyDrawingCache();

        if (tmp_msg.equals(""))
            Toast.makeText(this, getResources().getString(R.string.dlg_save_successfully), Toast.LENGTH_SHORT).show();
        else
            CommonFunction.CF_showCustomAlertDialog(this, tmp_msg, getResources().getString(R.string.btn_ok));
    }

    /**
     * CF_capture2 returns a JSON result. When flagOk is true, the saved file's path goes to
     * sendMail; otherwise the "error" text is shown. A missing key throws JSONException, which
     * hideMenuLayout catches and only logs.
     */
    private void captureForSend() throws JSONException {
        startCaptureEffect();

        View tmp_rootView = findViewById(R.id.activity_result_linearLayout_root);
        tmp_rootView.buildDrawingCache();

        JSONObject tmp_jsonObject = ImageCapture.CF_capture2(this, tmp_rootView.getDrawingCache());
        tmp_rootView.destroyDrawingCache();

        if (tmp_jsonObject.getBoolean("flagOk")) {
            Toast.makeText(this, getResources().getString(R.string.dlg_save_successfully), Toast.LENGTH_SHORT).show();

            String tmp_filePath = tmp_jsonObject.getString("filePath");
            sendMail(tmp_filePath);
        } else {
            String tmp_errorMsg = tmp_jsonObject.getString("error");
            CommonFunction.CF_showCustomAlertDialog(this, tmp_errorMsg, getResources().getString(R.string.btn_ok));
        }
    }

    /**
     * Plays the bundled capture sound on the ring stream and flashes a full overlay that fades
     * from opaque to clear over 200 ms and is then hidden. Preparation errors are only logged.
     */
    private void startCaptureEffect() {
        MediaPlayer mp = new MediaPlayer();

        mp.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.capture_effect));
            mp.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Releasing the player in its completion callback frees each per-capture MediaPlayer once
        // the sound has played.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();

        frameLayout_captureEffect.setVisibility(View.VISIBLE);

        AlphaAnimation tmp_fade = new AlphaAnimation(1.0f, 0.0f);
        tmp_fade.setDuration(200);
        tmp_fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                frameLayout_captureEffect.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        frameLayout_captureEffect.startAnimation(tmp_fade);
    }

    /**
     * Request code 0 is the value onActivityResult checks to refresh the selected thumbnail's
     * price data.
     */
    private void startUnitPriceActivity() {
        Intent tmp_intent = new Intent(Activity_Result.this, Activity_ManageUnitPrice.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(tmp_intent, 0);
    }

    private void startMycoinActivity() {
        Intent tmp_intent = new Intent(Activity_Result.this, Activity_PurchaseCoin.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void startHelpActivity() {
        Intent tmp_intent = new Intent(Activity_Result.this, Activity_Help.class);
        tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(tmp_intent);
    }

    private void showDlgOfLogout() {
        CustomDialog tmp_dlg = new CustomDialog(Activity_Result.this);
        tmp_dlg.show();
        tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);

        tmp_dlg.CF_setTextContent(getResources().getString(R.string.dlg_logout));
        tmp_dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_cancel));
        tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On confirmation, returns RESULT_CANCELED with flagLogout=true in the result
                // intent for the activity that started this one, then closes. The cancel button
                // does nothing.
                if (!((CustomDialog) dialog).CF_getCanceled()) {
                    Intent tmp_intent = new Intent();
                    tmp_intent.putExtra("flagLogout", true);
                    setResult(Activity_Result.RESULT_CANCELED, tmp_intent);
                    finish();
                }
            }
        });
    }

    private void sendMail(String p_filePath) {
        File tmp_file = new File(p_filePath);
        Uri tmp_uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tmp_uri = FileProvider.getUriForFile(this, getPackageName() + ".picture", tmp_file);
        else
            tmp_uri = Uri.fromFile(tmp_file);

        Intent tmp_intent = new Intent(Intent.ACTION_SEND);
        tmp_intent.setType("image/jpeg");
        tmp_intent.putExtra(Intent.EXTRA_STREAM, tmp_uri);

        startActivity(Intent.createChooser(tmp_intent, "Send Email"));
    }

    /**
     * Fills the remaining count and prefix, then draws the main image under key 99 from basePath.
     * Thumbnails are drawn from thumbPath, a different path from the full-size basePath images.
     * Only the first CF_getOptionCount thumbnails are shown: with 4 options, indexes 0 to 3 are
     * drawn and tagged, and 4 and 5 become INVISIBLE.
     */
    private void setDentalOptionData() {
        textView_remain.setText("" + dataOption.CF_getRemain());
        textView_prefixId.setText(dataOption.CF_getPrefixImgId());

        // 99: main image key
        photo_main.setTag(99);

        drawPhoto(photo_main, EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getImgId(), 99, false);

        for (int i = 0; i < arrayPhotoThumb.size(); i++) {
            if (dataOption.CF_getOptionCount() > i) {
                drawPhoto(arrayPhotoThumb.get(i), EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getThumbPath() + dataOption.CF_getOptionImgId(i), i, false);
                arrayPhotoThumb.get(i).setVisibility(View.VISIBLE);
                arrayPhotoThumb.get(i).setTag(i);

                arrayPhotoThumb.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A thumbnail reacts only after its own image has loaded, while it is
                        // visible and while no shrink animation is running.
                        if (((CustomRatioPhotoDownLoadView) v).CF_getPhotoBitmap() != null) {
                            Integer tmp_index = (Integer) v.getTag();
                            if (tmp_index != null && v.getVisibility() == View.VISIBLE && !flagIngThumbAnim) {
                                selectedThumbIndex = tmp_index;

                                // Looks up the full-size basePath image, not the thumbnail, to
                                // learn whether the main photo can be drawn from cache right away.
                                String tmp_imgUrl = EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getOptionImgId(tmp_index);
                                String tmp_cacheId = CommonFunction.CF_getFileCacheName(tmp_imgUrl);
                                boolean tmp_flagHasFileCache = getFlagHasFileCache(tmp_cacheId);

                                // If the image is cached, setSelectThumbNew draws the main photo
                                // immediately; it also draws it when the grid is already small.
                                setSelectThumbNew(tmp_index, tmp_flagHasFileCache);

                                // On the first selection the main photo is dimmed to alpha 220 and
                                // the grid shrinks. reduceThumb downloads the main photo after the
                                // animation only when it was not cached (hence the negation), so a
                                // cached image is not drawn twice.
                                if (!flagThumbSmall) {
                                    photo_main.CF_setImageAlpha(220);

                                    reduceThumb(tmp_index, !tmp_flagHasFileCache);
                                }
                            }
                        }
                    }
                });
            } else {
                arrayPhotoThumb.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shrinks the 2x3 thumbnail grid in a staggered animation and, when p_flagDrawMainPhoto is
     * true, loads the main photo afterwards. Callers must ensure flagIngThumbAnim is false, which
     * the click handler checks.
     */
    private void reduceThumb(final int p_selectedIndex, final boolean p_flagDrawMainPhoto) {
        flagIngThumbAnim = true;

        // Hides the main photo layout while a new image will be downloaded, so the old picture is
        // not shown during the animation.
        if (p_flagDrawMainPhoto) photo_main.CF_showPhotoLayout(false);

        for (int i = 0; i < arrayPhotoThumb.size(); i++) {
            final int tmp_index = i;
            Handler tmp_handler = new Handler();
            tmp_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    arrayPhotoThumb.get(tmp_index).setPivotX(0);
                    arrayPhotoThumb.get(tmp_index).setPivotY(0);

                    // Thumbnail i starts i*100 ms after the call. Its pivot is the top-left
                    // corner, it scales to half size, and it moves left by half its width times
                    // its column (i % 3), which closes the gaps in the row. Example with 300 px
                    // width: columns 0, 1 and 2 move 0, -150 and -300 px. The width is halved with
                    // integer division.
                    ObjectAnimator animTransX = ObjectAnimator.ofFloat(arrayPhotoThumb.get(tmp_index), "translationX", -(arrayPhotoThumb.get(tmp_index).getWidth() / 2) * (tmp_index % 3));
                    ObjectAnimator animScalX = ObjectAnimator.ofFloat(arrayPhotoThumb.get(tmp_index), "scaleX", .5f).setDuration(300);
                    ObjectAnimator animScalY = ObjectAnimator.ofFloat(arrayPhotoThumb.get(tmp_index), "scaleY", .5f).setDuration(300);
                    ObjectAnimator animAlpha = ObjectAnimator.ofFloat(arrayPhotoThumb.get(tmp_index), "alpha", .9f, 1.f).setDuration(300);

                    AnimatorSet tmp_animSet = new AnimatorSet();
                    tmp_animSet.playTogether(animScalX, animScalY, animTransX, animAlpha);
                    tmp_animSet.start();
                }
            }, i * 100);

            // The second-row container is animated once, after the last thumbnail's loop step. Its
            // delay of (5 - 2) * 100 = 300 ms starts it while the last thumbnails are still
            // scaling.
            if (i == arrayPhotoThumb.size() - 1) {
                Handler tmp_handler2 = new Handler();
                tmp_handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout tmp_linearLayout = findViewById(R.id.activity_result_linearLayout_thumb_big_2);
                        // The second row moves right by half its width and up by its full height,
                        // placing it beside the first row. Both translations use ObjectAnimator's
                        // default duration, because only alpha sets one explicitly.
                        ObjectAnimator animTransX = ObjectAnimator.ofFloat(tmp_linearLayout, "translationX", (tmp_linearLayout.getWidth() / 2));
                        ObjectAnimator animTransY = ObjectAnimator.ofFloat(tmp_linearLayout, "translationY", -tmp_linearLayout.getHeight());
                        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(tmp_linearLayout, "alpha", .9f, 1.f).setDuration(300);

                        AnimatorSet tmp_animSet = new AnimatorSet();
                        tmp_animSet.playTogether(animTransX, animTransY, animAlpha);
                        tmp_animSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The grid is now small, so thumbnail clicks work again and the
                                // small-thumb strip appears.
                                flagThumbSmall = true;
                                flagIngThumbAnim = false;

                                linearLayout_thumbSmall.setVisibility(View.VISIBLE);

                                Handler tmp_handler = new Handler();
                                tmp_handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 200 ms after the layout settles, the main photo is
                                        // downloaded with the bitmap animation. Its tag is set to
                                        // the option index, so onDrawPhotoCompletedEvent stores
                                        // the result under the option image key.
                                        if (p_flagDrawMainPhoto) {
                                            photo_main.setTag(p_selectedIndex);
                                            drawPhoto(photo_main, EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getOptionImgId(p_selectedIndex), p_selectedIndex, true);
                                        }
                                    }
                                }, 200);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        tmp_animSet.start();

                    }
                }, (i - 2) * 100);
            }
        }
    }

    /**
     * Checks the cache first. The URL is turned into a cache key; on a hit the stored bytes are
     * decoded and drawn directly, optionally animated, and the small-thumb image is updated. On a
     * miss, or when decoding fails or yields null, the view downloads from the URL with
     * p_uniqueKey, and onDrawPhotoCompletedEvent later writes the downloaded bitmap to the cache.
     */
    private void drawPhoto(CustomRatioPhotoDownLoadView p_view, String p_url, int p_uniqueKey, boolean p_flagUseSetBitmapAnim) {
        String tmp_url = CommonFunction.CF_getFileCacheName(p_url);

        Bitmap tmp_bitmap = null;
        FileEntry tmp_fileEntry = fileCache.CP_get(tmp_url);
        if (tmp_fileEntry != null) {
            try {
                InputStream tmp_inputStream = tmp_fileEntry.CP_getInputStream();
                tmp_bitmap = BitmapFactory.decodeStream(tmp_inputStream);
                tmp_inputStream.close();
            } catch (IOException p_e) {
                p_e.printStackTrace();
            }
        }
        if (tmp_bitmap != null) {
            p_view.CF_drawPhoto(tmp_bitmap, p_flagUseSetBitmapAnim);
            setSmallThumbShadow(p_view.getId(), tmp_bitmap);
        } else {
            p_view.CF_drawPhoto(p_url, p_uniqueKey);
        }
    }

    /**
     * imageView_thumb1 takes the first bitmap that arrives for any of the first three thumbnails.
     * Because it is set only while it has no drawable, later bitmaps never replace it.
     */
    private void setSmallThumbShadow(int p_viewId, Bitmap p_bitmap) {

        if (p_viewId == R.id.photo_sample_1) {
            if (imageView_thumb1.getDrawable() == null) imageView_thumb1.setImageBitmap(p_bitmap);
        } else if (p_viewId == R.id.photo_sample_2) {
            if (imageView_thumb1.getDrawable() == null) imageView_thumb1.setImageBitmap(p_bitmap);
        } else if (p_viewId == R.id.photo_sample_3) {
            if (imageView_thumb1.getDrawable() == null) imageView_thumb1.setImageBitmap(p_bitmap);
        }
    }

    /**
     * Hides the basic-info panel and shows the price table for option p_index. The selected
     * thumbnail gets the border background and alpha 178; the others go back to alpha 255. Every
     * thumbnail gets the same 2 dp padding, so selecting a thumbnail does not change its size.
     */
    private void setSelectThumbNew(int p_index, boolean p_flagDrawMainPhoto) {
        frameLayout_basicInfo.setVisibility(View.GONE);
        unitPriceTable.setVisibility(View.VISIBLE);
        unitPriceTable.CF_setData(dataOption.CF_getDentalOption(p_index));

        for (int i = 0; i < arrayPhotoThumb.size(); i++) {
            if (p_index == i) {
                arrayPhotoThumb.get(i).setBackgroundResource(R.drawable.bg_thumb_selected);
                arrayPhotoThumb.get(i).CF_setImageAlpha(178);

                arrayPhotoThumb.get(i).setPadding(
                        CommonFunction.CF_convertDipToPixel(this, 2.f),
                        CommonFunction.CF_convertDipToPixel(this, 2.f),
                        CommonFunction.CF_convertDipToPixel(this, 2.f),
                        CommonFunction.CF_convertDipToPixel(this, 2.f));

                // The main photo is drawn here when it is cached or the grid is already small;
                // otherwise reduceThumb draws it after the shrink animation.
                if (p_flagDrawMainPhoto || flagThumbSmall) {
                    photo_main.setTag(i);
                    drawPhoto(photo_main, EnvConfig.HOSTNAME_PHOTO + dataOption.CF_getBasePath() + dataOption.CF_getOptionImgId(i), i, false);
                }
            } else {
                // Only loaded thumbnails lose their background, so thumbnails still downloading
                // keep whatever background they already had.
                if (arrayPhotoThumb.get(i).CF_getPhotoBitmap() != null) {
                    arrayPhotoThumb.get(i).setBackgroundColor(Color.TRANSPARENT);
                }

                arrayPhotoThumb.get(i).CF_setImageAlpha(255);

                arrayPhotoThumb.get(i).setPadding(
                        CommonFunction.CF_convertDipToPixel(this, 2.f),
                        CommonFunction.CF_convertDipToPixel(this, 2.f),
                        CommonFunction.CF_convertDipToPixel(this, 2.f),
                        CommonFunction.CF_convertDipToPixel(this, 2.f));
            }
        }

        try {
            // Gives the selector this option's unit names and the choices saved on the thumbnail;
            // the map is null when no unit has been chosen for it yet. A JSONException from the
            // option data is only logged, and the selector then keeps its previous data.
            selectUnitTypeControl.CF_setData(dataOption.CF_getDentalOption(p_index).CF_getUseUnitName(), (SparseIntArray) arrayPhotoThumb.get(p_index).getTag(R.string.tag_hash));
        } catch (JSONException p_e) {
            p_e.printStackTrace();
        }
    }

    /**
     * Only tests whether an entry exists for the key; a true result can still produce a download
     * in drawPhoto if the stored bytes fail to decode.
     */
    private boolean getFlagHasFileCache(String p_cacheID) {
        boolean tmp_result = false;

        FileEntry tmp_fileEntry = fileCache.CP_get(p_cacheID);
        if (tmp_fileEntry != null) tmp_result = true;

        return tmp_result;
    }

    private void showMenuLayout() {
        // The pivot at the top makes the menu grow downward from its anchor. The root is made
        // visible only when the animation starts, because onClick and onBackPressed use that
        // visibility as the open/closed state.
        linearLayoutMenu.clearAnimation();
        linearLayoutMenu.animate().scaleY(1.f);
        linearLayoutMenu.animate().alpha(1.f);
        linearLayoutMenu.animate().setDuration(menuAnimation_duration);
        linearLayoutMenu.setPivotY(0);
        linearLayoutMenu.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                linearLayoutMenuRoot.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Shrinks the menu to 10% height at half alpha, then hides the root. p_captureType selects
     * what runs after the menu is gone: 1 runs captureForSend, 2 runs capture, and anything else
     * does nothing. Running the capture at the end keeps the menu out of the snapshot. With a zero
     * duration the end callback fires almost at once.
     */
    private void hideMenuLayout(long p_duration, final int p_captureType) {
        ObjectAnimator animScalY = ObjectAnimator.ofFloat(linearLayoutMenu, "scaleY", .1f).setDuration(p_duration);
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(linearLayoutMenu, "alpha", 1.f, 0.5f).setDuration(p_duration);
        AnimatorSet tmp_animSet = new AnimatorSet();
        tmp_animSet.playTogether(animScalY, animAlpha);
        tmp_animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                linearLayoutMenuRoot.setVisibility(View.INVISIBLE);

                if (p_captureType == 1) {
                    try {
                        captureForSend();
                    } catch (JSONException p_e) {
                        p_e.printStackTrace();
                    }
                } else if (p_captureType == 2)
                    capture();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        tmp_animSet.start();
    }

    private void requestWRITE_EXTERNAL_STORAGE_Permission() {
        // Follows the usual runtime-permission pattern. If Android says a rationale should be
        // shown, the permission was denied before, so it is simply requested again. If no
        // rationale is due but the preference records an earlier request, the user chose "don't
        // ask again", and a dialog offers the app settings instead. Example: first tap → flag
        // false, set to true, system prompt; after "don't ask again" → rationale false and flag
        // true → settings dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        } else {
            if (SharedPreferencesFunc.getReqPermissionStorage(this)) {
                CustomDialog tmp_dlg = new CustomDialog(this);
                tmp_dlg.show();
                tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);

                tmp_dlg.CF_setTextContent(getResources().getString(R.string.dlg_p_w_storage_denied_2));
                tmp_dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_setting), getResources().getString(R.string.btn_cancel));
                tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!((CustomDialog) dialogInterface).CF_getCanceled()) {
                            startAppSettingActivity();
                        }
                    }
                });
            } else {
                // Sets the flag before the first request, so a later false rationale can be told
                // apart from the never-asked state.
                SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    private void startAppSettingActivity() {
        // Opens this package's system details page, where the user can grant the storage
        // permissions by hand.
        Intent tmp_intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri tmp_uri = Uri.fromParts("package", getPackageName(), null);
        tmp_intent.setData(tmp_uri);
        startActivity(tmp_intent);
    }

    //endregion

    //region HTTP

    private void requestDentalOption() throws JSONException {

        // The progress dialog blocks interaction until the reply arrives through handleMessage.
        if (progressDialog != null) progressDialog.show();

        String tmp_url = EnvConfig.HOSTNAME + subUrl_dentalOption;

        JSONObject tmp_jsonData = new JSONObject();

        // The case parameters are gathered into one JSON object that the server receives as a
        // single form field.
        tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(this));
        tmp_jsonData.put("dentalArch", dentalArch);
        tmp_jsonData.put("leftValue", leftValue);
        tmp_jsonData.put("rightValue", rightValue);
        tmp_jsonData.put("patientName", patient_name);
        tmp_jsonData.put("sex", patient_sex);
        tmp_jsonData.put("age", patient_age);

        StringBuffer tmp_strBuffer = new StringBuffer();
        try {
            // The body is form-encoded as "&data=" followed by the URL-encoded JSON. UTF-8 support
            // is required on every Java platform, so the catch is not expected to run.
            tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
        } catch (UnsupportedEncodingException p_e) {
            p_e.printStackTrace();
        }

        // The request runs outside this method; HttpConnection posts HANDLERJOB_DENTAL_OPTION with
        // the body, or HANDLERJOB_ERROR_DENTAL_OPTION with a message, to the handler.
        HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_DENTAL_OPTION, HANDLERJOB_ERROR_DENTAL_OPTION);
    }

    private void setResultOfDentalOption(JSONObject p_jsonObject) throws JSONException {
        // The progress dialog is dismissed whatever the reply contains.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // A reply without flagOk is otherwise ignored. With flagOk false, the server's message is
        // shown and the activity closes on dismiss, but only when errorMsg, errorCode and errorNum
        // are all present. With flagOk true and a data object, the options are stored and the
        // photos drawn.
        if (p_jsonObject.has("flagOk")) {

            boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
            if (!tmp_flagOk) {
                if (p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum")) {
                    String tmp_errorMsg = p_jsonObject.getString("errorMsg");

                    CustomDialog tmp_dialog = new CustomDialog(Activity_Result.this);
                    tmp_dialog.show();
                    tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
                    tmp_dialog.CF_setTextContent(tmp_errorMsg);
                    tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
                    tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            } else {
                if (p_jsonObject.has("data")) {
                    JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
                    dataOption.CF_setData(tmp_jsonData);

                    setDentalOptionData();
                }
            }
        }
    }

    private void showDlgOfHttpError(String p_message) {
        // Used both for transport errors and for JSON parse failures. The back key is set to
        // NOTUSE, and dismissing the dialog always closes the activity, because the screen cannot
        // work without option data.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        CustomDialog tmp_dialog = new CustomDialog(Activity_Result.this);
        tmp_dialog.show();
        tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
        tmp_dialog.CF_setTextContent(p_message);
        tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
        tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                finish();
            }
        });
    }

    //endregion

    private View.OnClickListener onClickMenuListener = new View.OnClickListener() {
        // Every menu button first collapses the menu at once. Capture-and-send then calls
        // hideMenuLayout again with type 1, so captureForSend runs only after that animation ends
        // and the menu is not in the image. Without storage permission it starts the permission
        // flow instead.
        @Override
        public void onClick(View p_view) {
            hideMenuLayout(0, 0);
            if (p_view.getId() == R.id.activity_result_button_menu_newCase)
                showFinishDialog();
            else if (p_view.getId() == R.id.activity_result_button_menu_unitPrice)
                startUnitPriceActivity();
            else if (p_view.getId() == R.id.activity_result_button_menu_myCoin)
                startMycoinActivity();
            else if (p_view.getId() == R.id.activity_result_button_menu_captureSend) {
                if (CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    hideMenuLayout(menuAnimation_duration, 1);
                } else {
                    requestWRITE_EXTERNAL_STORAGE_Permission();
                }
            } else if (p_view.getId() == R.id.activity_result_button_menu_help)
                startHelpActivity();
            else if (p_view.getId() == R.id.activity_result_button_menu_logout)
                showDlgOfLogout();
        }
    };
}
