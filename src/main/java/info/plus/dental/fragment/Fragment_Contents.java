/*
 * Runs the main patient-entry screen: it collects a patient's name, age, sex, dental arch and a
 * left/right tooth selection, asks the server whether a dental session may use a coin, and on
 * confirmation opens the result activity. Server calls go out through HttpConnection with a
 * WeakReferenceHandler bound to this fragment. Replies come back through handleMessage, which
 * routes each job code to a result method that updates the coin display or shows dialogs. Click
 * callbacks drive a scale-from-top menu, a rotate-and-enlarge animation of the tooth control, and
 * a screen capture that is saved and shared. These paths share the view fields bound in
 * setUIControl, the flagEnlarge flag and the progress dialog, so setUIControl must run before any
 * of them is touched.
 */
package info.plus.dental.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.ImageCapture;
import info.plus.dental.R;
import info.plus.dental.Regex;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.activity.Activity_Config;
import info.plus.dental.activity.Activity_Help;
import info.plus.dental.activity.Activity_ManageUnitPrice;
import info.plus.dental.activity.Activity_PurchaseCoin;
import info.plus.dental.activity.Activity_Result;
import info.plus.dental.control.CustomDialog;
import info.plus.dental.control.CustomRadioButton;
import info.plus.dental.control.SelectTeethControl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Contents extends Fragment implements View.OnClickListener, CustomRadioButton.OnSelectedEventListener, WeakReferenceHandler.ObjectHandlerMessage {

    // ***************************************************************************************************************************************************
    // Constant Area Start
    // ***************************************************************************************************************************************************
    private final String subUrl_checkCoin = "/member/get_currCoin.php";
    /**
     * Asks whether a dental session may go ahead with a coin; setResultOfCheckDentalCoin reads the
     * reply, which may instead require a price sync first.
     */
    private final String subUrl_dentalWithCoin = "/dental/check_dentalWithCoin_v2.php";

    /**
     * Job codes handed to HttpConnection.getHttpData and matched in handleMessage; each request
     * passes one success code and one error code, so 0/1 belong to the coin query and 2/3 to the
     * dental query.
     */
    private final int HANDLERJOB_CHECK_COIN = 0;
    private final int HANDLERJOB_ERROR_CHECK_COIN = 1;
    private final int HANDLERJOB_DENTAL_COIN = 2;
    private final int HANDLERJOB_ERROR_DENTAL_COIN = 3;

    /**
     * Menu show/hide animation length in milliseconds; hideMenuLayout is also called with 0 where
     * the menu must collapse without visible motion.
     */
    private final long menuAnimation_duration = 200;
    // ***************************************************************************************************************************************************
    // Constant Area End
    // ***************************************************************************************************************************************************

    // ***************************************************************************************************************************************************
    // Member Variable Area Start
    // ***************************************************************************************************************************************************
    boolean flagEnlarge = false;
    /**
     * Purchase button; setCoinText hides it while the coin balance parses as positive and shows it
     * at zero or below.
     */
    ImageButton btn_addPoint;
    ImageButton btn_menu;
    ImageButton btn_setting;
    /**
     * Tooth selection control whose left and right values are sent to the server; both values at 0
     * means nothing is selected, which validation rejects.
     */
    SelectTeethControl selectTeethControl;

    private Button btn_logout;
    private Button btn_reset;
    private Button btn_enlarge;
    private Button btnMenuUnitPrice;
    private Button btnMenuMyCoin;
    private Button btnMenuCaptureSend;
    private Button btnMenuHelp;
    private CustomRadioButton radioMale;
    private CustomRadioButton radioFemale;
    private CustomRadioButton radioUpper;
    private CustomRadioButton radioLower;

    private EditText editText_name;
    private EditText editText_age;
    private TextView textView_coin;

    /**
     * The menu panel that is scaled and faded. It sits inside linearLayoutMenuRoot, whose
     * visibility is what onClick and CF_backPressed test to know whether the menu is open.
     */
    private LinearLayout linearLayoutMenu;
    private LinearLayout linearLayoutMenuRoot;
    /**
     * Flash overlay that startCaptureEffect shows and fades out when a capture is taken.
     */
    private FrameLayout frameLayout_captureEffect;
    // ***************************************************************************************************************************************************
    // Member Variable Area End
    // ***************************************************************************************************************************************************


    // ***************************************************************************************************************************************************
    // Interface Variable Area Start
    // ***************************************************************************************************************************************************
    private OnRequestLogoutEventListener onRequestLogoutEventListener;
    // ***************************************************************************************************************************************************
    // Interface Variable Area End
    // ***************************************************************************************************************************************************

    // ***************************************************************************************************************************************************
    // Instance Variable Area Start
    // ***************************************************************************************************************************************************
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate and passed to every HttpConnection call; it is constructed with this
     * fragment, which implements its ObjectHandlerMessage callback handleMessage.
     */
    private WeakReferenceHandler handler;
    // ***************************************************************************************************************************************************
    // Instance Variable Area End
    // ***************************************************************************************************************************************************


    // ***************************************************************************************************************************************************
    // Override Method Area Start
    // ***************************************************************************************************************************************************

    ///**************************** Lifecycle Area Start ****************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The handler is built here, before onResume issues the first coin request that needs it.
        setInit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; view lookups wait for onActivityCreated, where getView()
        // returns this view.
        View tmp_view = inflater.inflate(R.layout.fragment_contents, null);


        return tmp_view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters below. setUIControl binds every view field first. hideMenuLayout with
        // duration 0 then collapses the menu and its end callback marks the root INVISIBLE, so the
        // first menu tap opens it. Only after that are saved values written back into the bound
        // views.
        super.onActivityCreated(savedInstanceState);

        // -------------------- UI Control Init Area Start --------------------
        setUIControl();
        // -------------------- UI Control Init Area End --------------------

        hideMenuLayout(0, false);

        // -------------------- Bundle Data Process Area Start --------------------
        setUIBundleData(savedInstanceState);
        // -------------------- Bundle Data Process Area End --------------------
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
    public void onResume() {
        super.onResume();

        // -----------------------------------------
        // 코인정보를 서버에 요청한다.
        // -----------------------------------------
        String tmp_userId = SharedPreferencesFunc.getUserId(getActivity());
        try {
            // Runs on every resume, so the balance refreshes after returning from another screen;
            // the reply lands in handleMessage under HANDLERJOB_CHECK_COIN. The JSONException
            // caught here comes from building the request body.
            requestCheckCoin(tmp_userId);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // -------------------- 자동로그인 상태를 검사한다. Start --------------------
        checkAutoLogin();
        // -------------------- 자동로그인 상태를 검사한다. End --------------------
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 입력한 화면 정보를 번들에 저장한다.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back under the same name in setUIBundleData, so renaming
        // one side alone silently drops that value on restore. Tooth values are stored as ints and
        // the radios as booleans.
        outState.putString("coin", textView_coin.getText().toString());
        outState.putString("name", editText_name.getText().toString());
        outState.putString("age", editText_age.getText().toString());
        outState.putBoolean("radioMale", radioMale.CF_getSelected());
        outState.putBoolean("radioFemale", radioFemale.CF_getSelected());
        outState.putBoolean("radioUpper", radioUpper.CF_getSelected());
        outState.putBoolean("radioLower", radioLower.CF_getSelected());
        outState.putInt("leftValue", selectTeethControl.CP_getLeftValue());
        outState.putInt("rightValue", selectTeethControl.CP_getReightValue());
    }

    ///**************************** Lifecycle Area End ****************************


    ///**************************** Component View Event Listener Area Start ****************************
    @Override
    public void onClick(View p_view) {
        
        // Dispatches by view id for the buttons wired in setUIControl; the menu items use
        // onClickListenerMenu instead.
        if(p_view.getId() == R.id.fragment_contents_button_logout) {
        
            showDlgOfLogout();
        
        }else if(p_view.getId() == R.id.fragment_contents_button_purchase) {
        
            startPurchaseCoinActivity();
        
        } else if (p_view.getId() == R.id.fragment_contents_button_setting) {

            startConfigActivity();

        } else if (p_view.getId() == R.id.fragment_contents_button_reset) {

            CF_reset();

        } else if (p_view.getId() == R.id.fragment_contents_buton_menu) {

            // INVISIBLE is the closed state set by hideMenuLayout's end callback; any other
            // visibility, including a menu still mid-animation, takes the hide branch.
            if(linearLayoutMenuRoot.getVisibility() == View.INVISIBLE) {
                // -------------------- Menu 보여준다. Start --------------------
                showMenuLayout();
                // -------------------- Menu 보여준다. End --------------------
            } else {
                // -------------------- Menu 감춘다. Start --------------------
                hideMenuLayout(menuAnimation_duration, false);
                // -------------------- Menu 감춘다. End --------------------
            }

        } else if (p_view.getId() == R.id.fragment_contents_button_enlarge) {

            // -------------------- Menu 가 보여지는 상태에서는 먼저 Menu 를 감춘다. Start --------------------
            if(linearLayoutMenuRoot.getVisibility() == View.VISIBLE) {
                // The menu is closed before the control is enlarged, and both animations then run
                // at the same time.
                hideMenuLayout(menuAnimation_duration, false);
            }
            // -------------------- Menu 가 보여지는 상태에서는 먼저 Menu 를 감춘다. End --------------------



            // -------------------- 치아선택 컨트롤의 확대 애니메션 처리 Start --------------------
            showEnlargeTeethControlAnim();
            // -------------------- 치아선택 컨트롤의 확대 애니메션 처리 End --------------------

        }
    }

    @Override
    public void onSelectedEvent(CustomRadioButton p_view) {
        
        // The radios form two exclusive pairs: selecting male clears female and vice versa, and
        // the same holds for the upper and lower jaw.
        if(p_view.getId() == R.id.fragment_contents_radio_male) {
            
            radioFemale.CF_setSelectedNone();
            
        }else if(p_view.getId() == R.id.fragment_contents_radio_female) {
            
            radioMale.CF_setSelectedNone();
            
        } else if (p_view.getId() == R.id.fragment_contents_radio_upper) {
            
            radioLower.CF_setSelectedNone();
            
        } else if (p_view.getId() == R.id.fragment_contents_radio_lower) {

            radioUpper.CF_setSelectedNone();

        }
    }
    ///**************************** Component View Event Listener Area End ****************************



    ///**************************** Activity Result Area Start ****************************
    @Override
    public void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
        super.onActivityResult(p_requestCode, p_resultCode, p_data);

        // -----------------------------------------
        // 로그아웃을 요청한 경우에 처리진행
        // -----------------------------------------
        if(p_resultCode == Activity.RESULT_CANCELED) {
            // A RESULT_CANCELED reply from any started activity that carries a flagLogout extra
            // triggers the logout listener after a 300 ms delay. Only the extra's presence is
            // tested, not its value, and the request code is not checked.
            if(p_data != null) {
                if(p_data.hasExtra("flagLogout")) {
                    // The null check happens when the delayed task runs, so a listener cleared in
                    // the meantime is skipped.
                    final Handler tmp_handler = new Handler();
                    tmp_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(onRequestLogoutEventListener != null) {
                                onRequestLogoutEventListener.onRequestLogout();
                            }
                        }
                    }, 300);
                }
            }
        }
    }
    ///**************************** Activity Result Area End ****************************



    ///**************************** Sub Thread Handler Method Setting Area Start ****************************
    @Override
    public void handleMessage(Message p_message) {

        // The reply's obj is cast to String and parsed as JSON before being handed to the matching
        // result method.
        switch (p_message.what) {
            case HANDLERJOB_CHECK_COIN:
                // Any exception while parsing or applying the coin reply is only logged, and the
                // displayed balance stays as it was.
                try {
                    JSONObject tmp_jsonObject = new JSONObject((String) p_message.obj);
                    setResultOfCheckCoin(tmp_jsonObject);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case HANDLERJOB_DENTAL_COIN:
                // A malformed dental reply, or one missing a field that setResultOfCheckDentalCoin
                // reads with a throwing getter, ends in the generic server-error dialog, which
                // also dismisses the progress dialog.
                try {
                    JSONObject tmp_jsonObject = new JSONObject((String) p_message.obj);
                    setResultOfCheckDentalCoin(tmp_jsonObject);
                }catch(JSONException e) {
                    e.printStackTrace();
                    showDlgOfHttpError("Internal server error.");
                }
                break;
            case HANDLERJOB_ERROR_DENTAL_COIN:
                // obj holds the error text to show; showDlgOfHttpError also closes the progress
                // dialog opened by requestCheckDentalCoint.
                String tmp_error = (String) p_message.obj;
                showDlgOfHttpError(tmp_error);
                break;

            // Failures of the background coin refresh show nothing, and the previous coin text
            // stays.
            case HANDLERJOB_ERROR_CHECK_COIN:
                break;
        }
    }
    ///**************************** Sub Thread Handler Method Setting Area End ****************************
    ///**************************** Override Method Area End ****************************




    // ***************************************************************************************************************************************************
    // In BackPressed Event Method Area Start
    // ***************************************************************************************************************************************************
    // ****************************************
    // TODO : BackPressed 이벤트 발생시 처리를 담당한다.
    //        Ex) 메뉴가 보여지는 경우 해당 메뉴를 감추도록 수행한다.
    // ****************************************
    public boolean CF_backPressed() {

        // Returns true when the back press was consumed. An enlarged tooth control takes priority:
        // it is shrunk back without sending a request. Otherwise an open menu is closed. If
        // neither applies, false lets the host handle back.
        boolean tmp_flagRet = false;

        if(flagEnlarge) {

            tmp_flagRet = true;

            showReduceTeethControlAnim(false);

        } else {
            if (linearLayoutMenuRoot.getVisibility() == View.VISIBLE) {

                tmp_flagRet = true;

                hideMenuLayout(menuAnimation_duration, false);

            }
        }

        return tmp_flagRet;
    }
    // ***************************************************************************************************************************************************
    // In BackPressed Event Method Area End
    // ***************************************************************************************************************************************************

    // ***************************************************************************************************************************************************
    // Interface Implement Method Area Start
    // ***************************************************************************************************************************************************
    public interface OnRequestLogoutEventListener {
        /**
         * Implemented by the host to perform the actual logout; it is called from the logout
         * dialog and from a flagLogout activity result.
         */
        void onRequestLogout();
    }
    // ***************************************************************************************************************************************************
    // Interface Implement Method Area End
    // ***************************************************************************************************************************************************



    // ***************************************************************************************************************************************************
    // User Method Area Start
    // ***************************************************************************************************************************************************
    // 자동로그인 상태인 경우 Consume 이 필요한 항목이 있는지 검사한다.
    private void checkAutoLogin() {


        // Runs on every resume. Only auto-login sessions are checked here for purchases that still
        // need consuming.
        boolean tmp_flagAutoLogin = SharedPreferencesFunc.getFlagAutoLogin(getActivity());
        if(tmp_flagAutoLogin) {
            CF_checkFlagNeedConsume();
        }
    }

    // 멤버변수들 초기화를 담당한다.
    private void setInit() {
        // Passing this fragment makes handleMessage the target for every reply the handler
        // delivers.
        handler = new WeakReferenceHandler(this);
    }

    // 번들데이터를 처리한다.
    private void setUIBundleData(Bundle p_savedInstanceState) {

        // This is null on first creation, so restore runs only after recreation, and each value is
        // applied only if its key is present. The coin goes through setCoinText so the purchase
        // button follows the restored value; for example, a saved "0" shows the button again.
        if(p_savedInstanceState != null) {

            // --------------------------------------------------
            // 코인
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("coin")) {
                setCoinText(p_savedInstanceState.getString("coin"));
            }

            // --------------------------------------------------
            // 환자 이름
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("name")) {
                editText_name.setText(p_savedInstanceState.getString("name"));
            }

            // --------------------------------------------------
            // 환자 나이
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("age")) {
                editText_age.setText(p_savedInstanceState.getString("age"));
            }

            // --------------------------------------------------
            // Male
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("radioMale")) {
                radioMale.CF_setSelected(p_savedInstanceState.getBoolean("radioMale"));
            }

            // --------------------------------------------------
            // Female
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("radioFemale")) {
                radioFemale.CF_setSelected(p_savedInstanceState.getBoolean("radioFemale"));
            }
            
            // --------------------------------------------------
            // Upper
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("radioUpper")) {
                radioUpper.CF_setSelected(p_savedInstanceState.getBoolean("radioUpper"));
            }
            
            // --------------------------------------------------
            // Lower
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("radioLower")) {
                radioLower.CF_setSelected(p_savedInstanceState.getBoolean("radioLower"));
            }

            // --------------------------------------------------
            // 선택 치아정보(왼쪽)
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("leftValue")) {
                selectTeethControl.CF_setLeftValue(p_savedInstanceState.getInt("leftValue"));
            }

            // --------------------------------------------------
            // 선택 치아정보(오른쪽)
            // --------------------------------------------------
            if(p_savedInstanceState.containsKey("rightValue")) {
                selectTeethControl.CF_setRightValue(p_savedInstanceState.getInt("rightValue"));
            }
            

        }
    }

    private void setUIControl() {

        // -----------------------------------------
        // ProgressDialog 초기화
        // -----------------------------------------
        progressDialog = new ProgressDialog(getActivity(), R.style.customDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.progress_wait));
        // Non-cancelable, so the user cannot dismiss the wait dialog while a dental-coin request
        // is pending; setResultOfCheckDentalCoin or showDlgOfHttpError closes it.
        progressDialog.setCancelable(false);

        // -----------------------------------------
        // 메뉴 및 캡쳐 효과 레이아웃
        // -----------------------------------------
        linearLayoutMenuRoot = (LinearLayout) getView().findViewById(R.id.fragment_contents_linearLayout_menuRoot);
        linearLayoutMenu = (LinearLayout) getView().findViewById(R.id.fragment_contents_linearLayout_menu);
        frameLayout_captureEffect = (FrameLayout) getView().findViewById(R.id.fragment_contents_caputre_effect);

        // -----------------------------------------
        // 컴포넌트 초기화
        // -----------------------------------------
        editText_name = (EditText) getView().findViewById(R.id.fragment_contents_editText_name);
        editText_age = (EditText) getView().findViewById(R.id.fragment_contents_editText_age);

        textView_coin = (TextView) getView().findViewById(R.id.fragment_contents_textView_coin);

        btn_setting = (ImageButton) getView().findViewById(R.id.fragment_contents_button_setting);
        btn_addPoint = (ImageButton) getView().findViewById(R.id.fragment_contents_button_purchase);
        btn_menu = (ImageButton) getView().findViewById(R.id.fragment_contents_buton_menu);

        btn_logout = (Button) getView().findViewById(R.id.fragment_contents_button_logout);
        btn_reset = (Button) getView().findViewById(R.id.fragment_contents_button_reset);
        btn_enlarge = (Button) getView().findViewById(R.id.fragment_contents_button_enlarge);
        btnMenuUnitPrice = (Button) getView().findViewById(R.id.fragment_contents_button_menu_unitPrice);
        btnMenuMyCoin = (Button) getView().findViewById(R.id.fragment_contents_button_menu_myCoin);
        btnMenuCaptureSend = (Button) getView().findViewById(R.id.fragment_contents_button_menu_captureSend);
        btnMenuHelp = (Button) getView().findViewById(R.id.fragment_contents_button_menu_help);

        radioMale = (CustomRadioButton) getView().findViewById(R.id.fragment_contents_radio_male);
        radioFemale = (CustomRadioButton) getView().findViewById(R.id.fragment_contents_radio_female);
        radioUpper = (CustomRadioButton) getView().findViewById(R.id.fragment_contents_radio_upper);
        radioLower = (CustomRadioButton) getView().findViewById(R.id.fragment_contents_radio_lower);

        selectTeethControl = (SelectTeethControl) getView().findViewById(R.id.fragment_contents_selectTeeth);

        // Radio callbacks go to onSelectedEvent, which enforces the exclusive pairs.
        radioMale.CE_setOnSelectedEventListener(this);
        radioFemale.CE_setOnSelectedEventListener(this);
        
        radioUpper.CE_setOnSelectedEventListener(this);
        radioLower.CE_setOnSelectedEventListener(this);

        btn_setting.setOnClickListener(this);
        btn_logout.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        btn_enlarge.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        btn_addPoint.setOnClickListener(this);
        
        // Tapping the menu root outside the menu buttons closes the menu with the normal
        // animation.
        linearLayoutMenuRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenuLayout(menuAnimation_duration, false);
            }
        });

        // The four menu buttons share one listener that dispatches on view id.
        btnMenuUnitPrice.setOnClickListener(onClickListenerMenu);
        btnMenuMyCoin.setOnClickListener(onClickListenerMenu);
        btnMenuCaptureSend.setOnClickListener(onClickListenerMenu);
        btnMenuHelp.setOnClickListener(onClickListenerMenu);


        // The control's OK button has two roles. While enlarged, it shrinks the control, then
        // validates silently and sends the request once that animation ends. Otherwise it
        // validates with a dialog for the first failed field and sends right away.
        selectTeethControl.CE_setOnClickedOkButtonEventListener(new SelectTeethControl.OnClickedOkButtonEventListener() {
            @Override
            public void onClick() {

                if(flagEnlarge) {

                    showReduceTeethControlAnim(true);
                }else {
                    // --------------------------------------------------
                    // 입력 검사
                    // --------------------------------------------------
                    boolean tmp_flagOk = checkInputData();
                    if (tmp_flagOk) {

                        // ------------------------------------------------------
                        // 코인 요청 및 작업진행
                        // ------------------------------------------------------
                        try {
                            // The arch is "upper" when the upper radio is set and "lower"
                            // otherwise; validation has already required one of the two.
                            requestCheckDentalCoint((radioUpper.CF_getSelected()) ? "upper" : "lower", selectTeethControl.CP_getLeftValue(), selectTeethControl.CP_getReightValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


    }


    /**
     * 메뉴 리스너 해당 View 의 ID 에 따라 처리한다.
     */
    private View.OnClickListener onClickListenerMenu = new View.OnClickListener() {
        @Override
        public void onClick(View p_view) {

            // For every item, the menu is first collapsed with no animation.
            hideMenuLayout(0, false);

            // -----------------------------------------
            // 단가관리
            // -----------------------------------------
            if(p_view.getId() == R.id.fragment_contents_button_menu_unitPrice) {

                startManageUnitPriceActivity(false);

            }
            // -----------------------------------------
            // My Coin
            // -----------------------------------------
            else if(p_view.getId() == R.id.fragment_contents_button_menu_myCoin) {

                startMycoinActivity();

            }
            // -----------------------------------------
            // Capture Send
            // -----------------------------------------
            else if(p_view.getId() == R.id.fragment_contents_button_menu_captureSend) {

                // The capture runs from the end callback of this second hide, so the menu root is
                // already INVISIBLE when the content view is drawn into the bitmap.
                hideMenuLayout(menuAnimation_duration, true);

            }
            // -----------------------------------------
            // Help
            // -----------------------------------------
            else if(p_view.getId() == R.id.fragment_contents_button_menu_help) {

                startHelpActivity();

            }
        }
    };

    /**
     * Menu 레이아웃을 보여준다.
     * 애니메이션 기본시간은 200ms 이다.
     */
    private void showMenuLayout() {

        // clearAnimation stops any view Animation, and the property animation set up through
        // animate() starts by itself on the next frame. setPivotY(0) makes the scaleY growth
        // expand downward from the top edge. Because setListener replaces the previous listener,
        // each call leaves only this one attached.
        linearLayoutMenu.clearAnimation();
        linearLayoutMenu.animate().scaleY(1.0f);
        linearLayoutMenu.animate().alpha(1.0f);
        linearLayoutMenu.animate().setDuration(menuAnimation_duration);
        linearLayoutMenu.setPivotY(0);
        linearLayoutMenu.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                // The root becomes visible only when the animation actually starts, and that
                // visibility is what the menu toggle in onClick tests.
                linearLayoutMenuRoot.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * 메뉴 레이아웃을 감춘다.
     * @param p_duration 애니메이션의 지속시간
     */
    private void hideMenuLayout(final long p_duration, final boolean p_flagCapture) {


        // Scales the menu to 10% height while fading it from full to half opacity. The end
        // callback, not the animation, hides it, so alpha stays at 0.5 and scaleY at 0.1 until
        // showMenuLayout restores both to 1.
        ObjectAnimator animScalY = ObjectAnimator.ofFloat(linearLayoutMenu, "scaleY", 0.1f).setDuration(p_duration);
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(linearLayoutMenu, "alpha", 1.0f, 0.5f).setDuration(p_duration);

        AnimatorSet tmp_animSet = new AnimatorSet();
        tmp_animSet.playTogether(animScalY, animAlpha);
        tmp_animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // --------------------------------------------------
                // 레이아웃을 감춘다.
                // --------------------------------------------------
                linearLayoutMenuRoot.setVisibility(View.INVISIBLE);

                // ----------------------
                // 캡쳐를 요청한 경우 처리한다.
                // ----------------------
                if(p_flagCapture) {

                    try {
                        // Both storage permissions must be granted for a capture. If either is
                        // missing, the permission flow starts instead and nothing is captured on
                        // this tap.
                        boolean tmp_flagReadGranted = CommonFunction.CF_checkPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        boolean tmp_flagWriteGranted = CommonFunction.CF_checkPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if(tmp_flagReadGranted && tmp_flagWriteGranted) {
                            // --------------------------------------------------
                            // Capture 처리한다.
                            // --------------------------------------------------
                            capture();
                        }else {
                            requestWRITE_EXTERNAL_STORAGE_Permission();
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }

                }


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        tmp_animSet.start();

    }


    // ****************************************
    // TODO : 확대된 치아선택 컨트롤을 원래 상태로 돌린다.
    //        p_flagRequestOption 이 true 이면 입력 검사 후 코인 요청을 진행한다.
    // ****************************************
    private void showReduceTeethControlAnim(final boolean p_flagRequestOption) {

        // The guard turns repeated calls into no-ops. The flag is cleared before the animation
        // starts, so a second back press during the 300 ms shrink does not restart it.
        if(flagEnlarge) {
            flagEnlarge = false;

            // Restores the y position that showEnlargeTeethControlAnim saved under tag_transY.
            // flagEnlarge is only set true there right before that tag is stored, so the tag
            // exists whenever this branch runs.
            float tmp_transY = (float) selectTeethControl.getTag(R.string.tag_transY);

            // All five properties return to the unrotated, unscaled state over 300 ms, mirroring
            // the enlarge animation, and alpha restarts from 0.5.
            ObjectAnimator animY = ObjectAnimator.ofFloat(selectTeethControl, "y", tmp_transY).setDuration(300);
            ObjectAnimator animRotate = ObjectAnimator.ofFloat(selectTeethControl, "rotation", 0).setDuration(300);
            ObjectAnimator animScalX = ObjectAnimator.ofFloat(selectTeethControl, "scaleX", 1).setDuration(300);
            ObjectAnimator animScalY = ObjectAnimator.ofFloat(selectTeethControl, "scaleY", 1).setDuration(300);
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(selectTeethControl, "alpha", 0.5f, 1).setDuration(300);

            AnimatorSet tmp_animSet = new AnimatorSet();
            tmp_animSet.playTogether(animY, animRotate, animScalX, animScalY, animAlpha);
            tmp_animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The request is sent only after the shrink has finished. The silent validator
                    // is used here, so an incomplete form leaves the control reduced with no
                    // dialog.
                    if(p_flagRequestOption) {
                        boolean flagOk = checkInputDataNoDlg();
                        if (flagOk) {
                            // ------------------------------------------------------
                            // 코인 요청 및 작업진행
                            // ------------------------------------------------------
                            try {
                                requestCheckDentalCoint((radioUpper.CF_getSelected()) ? "upper" : "lower", selectTeethControl.CP_getLeftValue(), selectTeethControl.CP_getReightValue());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            tmp_animSet.start();

        }

    }

    // ****************************************
    // TODO : 치아선택 컨트롤을 90도 회전 및 확대해서 화면에 보여준다.
    // ****************************************
    private void showEnlargeTeethControlAnim() {

        // ----------------------
        // 확대되지 않은 상태인 경우
        // ----------------------
        if(!flagEnlarge) {

            // -------------------- 이미지를 확대해서 보여준다. Start --------------------
            flagEnlarge = true;
            // The original y is saved on the view itself so showReduceTeethControlAnim can animate
            // back to it.
            selectTeethControl.setTag(R.string.tag_transY, selectTeethControl.getY());
            DisplayMetrics tmp_displayMetrics = getActivity().getResources().getDisplayMetrics();
            int tmp_width  = tmp_displayMetrics.widthPixels;
            int tmp_height = tmp_displayMetrics.heightPixels;
            // Centers the control vertically after the 90-degree turn. With heightPixels 1920 and
            // y 1200: 1920/2 in integer division is 960, minus (1920 − 1200)/2 = 360, which gives
            // a target y of 600.
            float tmp_transY = (float) (tmp_height / 2) - (tmp_height - selectTeethControl.getY()) / 2.0f;

            // Because the control is rotated 90 degrees, its width is scaled to the screen height
            // and its height to the screen width. Example: height 1920 over width 1000 gives 1.92,
            // floored to one decimal as 1.9; width 1080 over height 400 gives a scaleY of 2.7,
            // which is not rounded.
            float tmp_scalX = (float)tmp_height / selectTeethControl.getWidth();
            tmp_scalX = (float) Math.floor(tmp_scalX * 10) / 10.0f;
            float tmp_scalY = (float)tmp_width / selectTeethControl.getHeight();


            ObjectAnimator animY = ObjectAnimator.ofFloat(selectTeethControl, "y", tmp_transY).setDuration(300);
            ObjectAnimator animRotate = ObjectAnimator.ofFloat(selectTeethControl, "rotation", 90).setDuration(300);
            ObjectAnimator animScalX = ObjectAnimator.ofFloat(selectTeethControl, "scaleX", tmp_scalX).setDuration(300);
            ObjectAnimator animScalY = ObjectAnimator.ofFloat(selectTeethControl, "scaleY", tmp_scalY).setDuration(300);
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(selectTeethControl, "alpha", 0.5f, 1).setDuration(300);

            AnimatorSet tmp_animSet = new AnimatorSet();
            tmp_animSet.playTogether(animY, animRotate, animScalX, animScalY, animAlpha);
            tmp_animSet.start();
            // -------------------- 이미지를 확대해서 보여준다. End --------------------

        }


    }


    private void showDlgOfLogout() {


        CustomDialog tmp_dlg = new CustomDialog(getActivity());
        tmp_dlg.show();
        // Back cancels the dialog; only a dismissal that the dialog does not report as cancelled
        // asks the host to log out.
        tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
        tmp_dlg.CF_setTextContent(getResources().getString(R.string.dlg_logout));
        tmp_dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_cancel));
        tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                if(!((CustomDialog)dialogInterface).CF_getCanceled()) {
                    if(onRequestLogoutEventListener != null) {
                        onRequestLogoutEventListener.onRequestLogout();
                    }
                }

            }
        });

    }


    // -----------------------------------------
    // 입력한 환자 진료 정보들을 모두 초기화한다.
    // -----------------------------------------
    public void CF_reset() {

        // Clears only the patient input and the tooth selection; the coin display, the menu and
        // the enlarged state are left as they are.
        editText_name.setText("");
        editText_age.setText("");

        radioMale.CF_setSelectedNone();
        radioFemale.CF_setSelectedNone();
        
        radioUpper.CF_setSelectedNone();
        radioLower.CF_setSelectedNone();

        selectTeethControl.CF_reset();
    }

    /**
     * Runs the same checks in the same order as checkInputData but shows no dialogs. The first
     * failing check ends the chain: the name must be non-blank after trimming, the age must pass
     * Regex.CF_MacherAge, a sex and an arch must each be chosen, and at least one tooth value must
     * be non-zero.
     */
    private boolean checkInputDataNoDlg() {

        boolean flagOk = true;

        // -------------------- 환자 이름 체크 Start --------------------
        if(editText_name.getText().toString().trim().length() < 1) {

            flagOk = false;

        }else {

            // -------------------- 환자 나이 체크 Start --------------------
            boolean tmp_flagCheck = Regex.CF_MacherAge(editText_age.getText().toString());
            if(!tmp_flagCheck) {

                flagOk = false;

            }else {

                // -------------------- Male/Female 체크 Start --------------------
                if(!radioMale.CF_getSelected() && !radioFemale.CF_getSelected()) {

                    flagOk = false;

                }else {

                    // -------------------- 상/하악 체크 Start --------------------
                    if(!radioUpper.CF_getSelected() && !radioLower.CF_getSelected()) {

                        flagOk = false;

                    }else {

                        if((selectTeethControl.CP_getLeftValue() == 0) && (selectTeethControl.CP_getReightValue() == 0)) {

                            flagOk = false;

                        }
                    }

                    // -------------------- 상/하악 체크 End --------------------
                }

                // -------------------- Male/Female 체크 End --------------------
            }
            // -------------------- 환자 나이 체크 End --------------------
        }
        // -------------------- 환자 이름 체크 End --------------------

        return flagOk;
    }

    /**
     * The checks run as a nested chain, so at most one alert appears, for the first failed field.
     * Example: a blank name together with a missing sex produces only the enter-name dialog.
     */
    private boolean checkInputData() {
        boolean flagOk = true;

        // -------------------- 환자 이름 체크 Start --------------------
        if(editText_name.getText().toString().trim().length() < 1) {
            flagOk = false;

            CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_enter_patient_name), getResources().getString(R.string.btn_ok));

        }else {

            // -------------------- 환자 나이 체크 Start --------------------
            boolean tmp_flagCheck = Regex.CF_MacherAge(editText_age.getText().toString());
            if(!tmp_flagCheck) {
                flagOk = false;

                CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_enter_patient_age), getResources().getString(R.string.btn_ok));

            }else {

                // -------------------- Male/Female 체크 Start --------------------
                if(!radioMale.CF_getSelected() && !radioFemale.CF_getSelected()) {
                    flagOk = false;

                    CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_select_patient_sex), getResources().getString(R.string.btn_ok));

                }else {

                    // -------------------- 상/하악 체크 Start --------------------
                    if(!radioUpper.CF_getSelected() && !radioLower.CF_getSelected()) {
                        flagOk = false;

                        CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_select_patient_dentararch), getResources().getString(R.string.btn_ok));

                    }else {

                        if((selectTeethControl.CP_getLeftValue() == 0) && (selectTeethControl.CP_getReightValue() == 0)) {
                            flagOk = false;

                            CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_select_teeth), getResources().getString(R.string.btn_ok));

                        }
                    }

                    // -------------------- 상/하악 체크 End --------------------
                }

                // -------------------- Male/Female 체크 End --------------------
            }
            // -------------------- 환자 나이 체크 End --------------------
        }
        // -------------------- 환자 이름 체크 End --------------------


        return flagOk;
    }


    private void setCoinText(String p_coin) {

        // The text is set before parsing, so a non-numeric value still displays while the purchase
        // button keeps its current visibility. Example: "0" or "-2" shows the purchase button, and
        // "5" hides it.
        textView_coin.setText(p_coin);

        try {
            int tmp_coin = Integer.parseInt(p_coin);
            if (tmp_coin > 0) {
                btn_addPoint.setVisibility(View.GONE);
            } else {
                btn_addPoint.setVisibility(View.VISIBLE);
            }
        }catch(Exception e) {}
    }

    // -----------------------------------------
    // 로그아웃 이벤트 리스너 등록
    // -----------------------------------------
    public void CE_setOnRequestLogoutEventListener(OnRequestLogoutEventListener p_listener) {
        // Only one listener is kept. A later call replaces it, and null makes every logout request
        // a no-op.
        onRequestLogoutEventListener = p_listener;
    }

    // -----------------------------------------
    // 코인정보 설정
    // -----------------------------------------
    public void CF_setCoinText() {
        // The guard lets the host call this before the view is bound. The value comes from
        // SharedPreferences, where setResultOfCheckCoin stores the server's balance.
        if(textView_coin != null) {
            int tmp_coin = SharedPreferencesFunc.getUserCoin(getActivity());
            setCoinText(tmp_coin + "");
        }
    }

    // -----------------------------------------
    // 로그인 후 Consume 작업을 아직 하지 않은 항목이 있는지 체크
    // -----------------------------------------
    public void CF_checkFlagNeedConsume() {
        // When a purchase still needs consuming, the notice opens the purchase screen on
        // dismissal, however the dismissal happens.
        boolean tmp_flagNeedConsume = SharedPreferencesFunc.getFlagNeedConsume(getActivity());
        if(tmp_flagNeedConsume) {
            CustomDialog tmp_customDialog = new CustomDialog(getActivity());
            tmp_customDialog.show();
            tmp_customDialog.CF_setTextContent(getResources().getString(R.string.dlg_need_item_consume));
            tmp_customDialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
            tmp_customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    startPurchaseCoinActivity();
                }
            });
        }
    }



    private void startManageUnitPriceActivity(boolean p_flagAutoRefresh) {
        Intent intent = new Intent(getActivity(), Activity_ManageUnitPrice.class);
        // SINGLE_TOP reuses the activity if it is already on top. flagAutoRefresh is true only on
        // the path where the server reply says prices must be synced.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("flagAutoRefresh", p_flagAutoRefresh);
        startActivity(intent);
    }

    private void startPurchaseCoinActivity() {
        Intent intent = new Intent(getActivity(), Activity_PurchaseCoin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    private void startDentalOptionActivity() {

        // Passes the validated form to the result screen. Sex and arch fall back to "female" and
        // "lower" when the male or upper radio is unset, relying on validation having required one
        // of each pair. It uses request code 0, and the result comes back in onActivityResult.
        Intent intent = new Intent(getActivity(), Activity_Result.class);
        intent.putExtra("age", editText_age.getText().toString().trim());
        intent.putExtra("name", editText_name.getText().toString().trim());
        intent.putExtra("dentalArch", (radioUpper.CF_getSelected()) ? "upper" : "lower");
        intent.putExtra("leftValue", selectTeethControl.CP_getLeftValue());
        intent.putExtra("rightValue", selectTeethControl.CP_getReightValue());
        intent.putExtra("sex", radioMale.CF_getSelected() ? "male" : "female");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 0);
    }

    private void startConfigActivity() {
        Intent intent = new Intent(getActivity(), Activity_Config.class);
        startActivity(intent);
    }

    /**
     * Opens the same purchase activity as startPurchaseCoinActivity.
     */
    private void startMycoinActivity() {
        Intent intent = new Intent(getActivity(), Activity_PurchaseCoin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void startHelpActivity() {
        Intent intent = new Intent(getActivity(), Activity_Help.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** 선택한 앱으로 파일을 전송한다. */
    private void sendMail(String p_filePath) {

        File file = new File(p_filePath);
        Uri path = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".picture", file);
        }else {
            path = Uri.fromFile(file);
        }

        Intent it = new Intent(Intent.ACTION_SEND);

        // The chooser lists any app that accepts a JPEG stream, not only mail apps.
        it.setType("image/jpeg");

        it.putExtra(Intent.EXTRA_STREAM, path);
        this.startActivity(Intent.createChooser(it, "Send Email"));
    }



    private void startCaptureEffect() {

        // -------------------- 캡쳐 시 카메라 Shutter 소리 넣기 Start --------------------
        MediaPlayer mp= new MediaPlayer();
        // Plays the shutter sound on the ring stream from a raw resource, and the player releases
        // itself when playback completes.
        mp.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mp.setDataSource(getActivity(), Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.capture_effect));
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
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        // -------------------- 캡쳐 시 카메라 Shutter 소리 넣기 End --------------------

        // -------------------- 캡쳐 시 Custom Fade out 화면 처리 Start --------------------
        frameLayout_captureEffect.setVisibility(View.VISIBLE);
        // The overlay is shown, faded from opaque to transparent over 200 ms, then set GONE so it
        // no longer covers the content.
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
        // -------------------- 캡쳐 시 Custom Fade out 화면 처리 End --------------------
    }


    private void capture() throws JSONException {


        // -------------------- 캡쳐 시 사운드/Fade out 처리 Start --------------------
        startCaptureEffect();
        // -------------------- 캡쳐 시 사운드/Fade out 처리 End --------------------


        // -------------------- 컨트롤 캡쳐 시작 Start --------------------
        final View tmp_rootView = getView().findViewById(R.id.fragment_contents_linearLayout_contents);
        // Renders the contents layout into its drawing cache and hands that bitmap to
        // ImageCapture.CF_capture2. Its JSON result carries flagOk, with filePath on success or
        // error text on failure, and the cache is released afterward.
        tmp_rootView.buildDrawingCache();
        JSONObject tmp_jsonObject = ImageCapture.CF_capture2(getActivity(), tmp_rootView.getDrawingCache());
        tmp_rootView.destroyDrawingCache();
        // On success, the saved file goes straight to the share chooser. getString throws a
        // JSONException if the expected key is absent, and it propagates to the caller.
        if(tmp_jsonObject.getBoolean("flagOk")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.dlg_save_successfully), Toast.LENGTH_SHORT).show();
            String tmp_filePath = tmp_jsonObject.getString("filePath");
            sendMail(tmp_filePath);
        }else {
            String tmp_errorMsg = tmp_jsonObject.getString("error");
            CommonFunction.CF_showCustomAlertDialog(getActivity(), tmp_errorMsg, getResources().getString(R.string.btn_ok));
        }
        // -------------------- 컨트롤 캡쳐 시작 End --------------------


    }


    // ****************************************
    // TODO : Runtime Permission 처리를 담당한다.
    // ****************************************
    private void requestWRITE_EXTERNAL_STORAGE_Permission() {

        boolean tmp_flagRationaleWrite = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean tmp_flagRationaleRead = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user chose not to be asked again, so the stored flag tells the two apart. If asked
        // before, a dialog appears whose confirm button opens the app's settings screen. If never
        // asked, the request is remembered and then made. If either rationale is true, the system
        // prompt is shown again directly.
        if(!tmp_flagRationaleWrite && !tmp_flagRationaleRead) {

            boolean tmp_flagRequestedBefore = SharedPreferencesFunc.getReqPermissionStorage(getActivity());
            if(tmp_flagRequestedBefore) {

                CustomDialog tmp_dlg = new CustomDialog(getActivity());
                tmp_dlg.show();
                tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                tmp_dlg.CF_setTextContent(getResources().getString(R.string.dlg_p_w_storage_denied_2));
                tmp_dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_setting), getResources().getString(R.string.btn_cancel));
                tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(!((CustomDialog)dialogInterface).CF_getCanceled()) {
                            startAppSettingActivity();
                        }
                    }
                });

            }else {
                // The flag is stored before requesting, so the next no-rationale case goes to the
                // settings dialog instead of a new prompt.
                SharedPreferencesFunc.setReqPermissionStorage(getActivity().getApplicationContext(), true);
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

        }else {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }
    private void startAppSettingActivity() {
        // Opens the system app-details screen for this package, where storage permission can be
        // granted by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    // -----------------------------------------
    // 현재 코인 정보를 서버에 요청한다.
    // -----------------------------------------
    private void requestCheckCoin(String p_memberId) throws JSONException {
        final String tmp_url = EnvConfig.HOSTNAME + subUrl_checkCoin;
        // -----------------------------------------
        // 파라미터로 JSON 형태의 값을 보낸다.
        // -----------------------------------------
        JSONObject tmp_jsonData = new JSONObject();
        tmp_jsonData.put("memberId", p_memberId);
        // The body is form-style: "&data=" followed by URL-encoded JSON. Example: memberId m1
        // gives &data=%7B%22memberId%22%3A%22m1%22%7D.
        StringBuffer tmp_strBuffer = new StringBuffer();
        try {
            tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The reply is routed to handleMessage under HANDLERJOB_CHECK_COIN or
        // HANDLERJOB_ERROR_CHECK_COIN.
        HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_CHECK_COIN, HANDLERJOB_ERROR_CHECK_COIN);
    }

    // -----------------------------------------
    // 코인 정보 요청의 결과를 처리한다.
    // -----------------------------------------
    private void setResultOfCheckCoin(JSONObject p_jsonObject) throws JSONException {
        // Updates only when flagOk is true and data.currCoin exists; any other shape leaves the
        // stored and shown balances untouched. Example: {"flagOk":true,"data":{"currCoin":3}}
        // stores 3, shows "3" and hides the purchase button.
        if(p_jsonObject.has("flagOk")) {
            boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
            // -----------------------------------------
            // 코인정보
            // -----------------------------------------
            if(tmp_flagOk) {
                if (p_jsonObject.has("data")) {
                    JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
                    if (tmp_jsonData.has("currCoin")) {
                        int tmp_coin = tmp_jsonData.getInt("currCoin");
                        // The value is stored first because CF_setCoinText reads the balance back
                        // from SharedPreferences rather than taking it as an argument.
                        SharedPreferencesFunc.setUserCoin(getActivity(), tmp_coin);
                        CF_setCoinText();
                    }
                }
            }
        }
    }

    // -----------------------------------------
    // 치과진료 코인 가능 유무를 서버에 요청한다.
    // -----------------------------------------
    private void requestCheckDentalCoint(String p_dentalArch, int p_leftValue, int p_rightVlaue) throws JSONException {

        // -----------------------------------------
        // 대기창 보여주기 처리
        // -----------------------------------------
        if(!progressDialog.isShowing()) {
            // The wait dialog opens before sending and is dismissed when the reply or error is
            // handled; the isShowing check avoids showing it a second time.
            progressDialog.show();
        }
        final String tmp_url = EnvConfig.HOSTNAME + subUrl_dentalWithCoin;
        // -----------------------------------------
        // 파라미터로 JSON 형태의 값을 보낸다.
        // -----------------------------------------
        JSONObject tmp_jsonData = new JSONObject();
        tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(getActivity()));
        tmp_jsonData.put("dentalArch", p_dentalArch);
        tmp_jsonData.put("leftValue", p_leftValue);
        tmp_jsonData.put("rightValue", p_rightVlaue);
        // Along with the tooth selection, the stored price-update count for this member is sent;
        // the reply's flagUpdatePrice decides whether a price sync is required before going on.
        tmp_jsonData.put("cntUpdatePrice", SharedPreferencesFunc.getCntPriceUpdate(getActivity(), SharedPreferencesFunc.getUserId(getActivity())));
        StringBuffer tmp_strBuffer = new StringBuffer();
        try {
            tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_DENTAL_COIN, HANDLERJOB_ERROR_DENTAL_COIN);
    }
    // -----------------------------------------
    // 치과진료 코인 가능 유무를 요청에 대한 결과를 처리한다.
    // -----------------------------------------
    private void setResultOfCheckDentalCoin(JSONObject p_jsonObject) throws JSONException {
        // -----------------------------------------
        // 대기창 사라지게 처리함.
        // -----------------------------------------
        if((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(p_jsonObject.has("flagOk")) {
            boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
            if(!tmp_flagOk) {
                // A failure reply shows errorMsg only when errorMsg, errorCode and errorNum are
                // all present; otherwise nothing is shown.
                if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum")) {
                    String tmp_errorMsg = p_jsonObject.getString("errorMsg");

                    CommonFunction.CF_showCustomAlertDialog(getActivity(), tmp_errorMsg, getResources().getString(R.string.btn_ok));
                }
            }else {
                if (p_jsonObject.has("data")) {
                    JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
                    // getBoolean throws when flagUpdatePrice is missing, and handleMessage turns
                    // that into the generic server-error dialog.
                    boolean tmp_flagUpdatePrice = tmp_jsonData.getBoolean("flagUpdatePrice");
                    // -----------------------------------------
                    // 단가 가져오기 해야 할 경우
                    // -----------------------------------------
                    if(tmp_flagUpdatePrice) {

                        if((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        CustomDialog tmp_dialog = new CustomDialog(getActivity());
                        tmp_dialog.show();
                        // Back does nothing on this dialog (NOTUSE). Any dismissal opens the
                        // unit-price screen with auto refresh, and the dental session is not
                        // started from this path.
                        tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
                        tmp_dialog.CF_setTextContent(getResources().getString(R.string.dlg_need_sync_price_info));
                        tmp_dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
                        tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                                startManageUnitPriceActivity(true);

                            }
                        });
                    }
                    // -----------------------------------------
                    // 진료 선택 화면으로 넘어가기 위한 코인 사용 처리 관련
                    // -----------------------------------------
                    else if (tmp_jsonData.has("flagUseCoin") && tmp_jsonData.has("showMsg")) {
                        // Both keys must be present for the confirmation. Its message is the
                        // server's showMsg, and confirming opens the result screen with the
                        // current form. When neither branch applies, nothing is shown.
                        boolean tmp_flagUseCoin = tmp_jsonData.getBoolean("flagUseCoin");
                        final String tmp_showMsg = tmp_jsonData.getString("showMsg");

                        CustomDialog tmp_dialog = new CustomDialog(getActivity());
                        tmp_dialog.show();
                        tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                        tmp_dialog.CF_setTextContent(tmp_showMsg);
                        tmp_dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_cancel));
                        tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                                // Cancel or back leaves the form as it is, and no further request
                                // is made.
                                if(!((CustomDialog)dialogInterface).CF_getCanceled()) {
                                    startDentalOptionActivity();
                                }

                            }
                        });
                    }
                }
            }
        }
    }
    // -----------------------------------------
    // Http 연결 관련 오류 처리 및 대기창 해제 처리함.
    // -----------------------------------------
    private void showDlgOfHttpError(String p_message) {
        // -----------------------------------------
        // 대기창 사라지게 처리함.
        // -----------------------------------------
        if((progressDialog != null) && progressDialog.isShowing()) {
            // Closes the wait dialog before the alert appears.
            progressDialog.dismiss();
        }
        CommonFunction.CF_showCustomAlertDialog(getActivity(), p_message, getResources().getString(R.string.btn_ok));
    }
    // ***************************************************************************************************************************************************
    // User Method Area End
    // ***************************************************************************************************************************************************


}
