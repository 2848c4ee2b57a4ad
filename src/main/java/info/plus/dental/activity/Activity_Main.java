/*
 * Shows an intro overlay above a two-page pager, with the login fragment on page 0 and the
 * contents fragment on page 1. Swiping is disabled, so only code changes the page. A saved
 * auto-login flag picks the starting page, and with it set, tapping the intro sends a background
 * login using the stored id and password. Login replies come back to handleMessage through a
 * WeakReferenceHandler. onStop records a stop time, and onResume uses it to log the user out and
 * return to page 0 when auto-login is off and more than EnvConfig.stopTimeMilli has passed.
 * Fragment listeners switch pages on login and logout.
 */
package info.plus.dental.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.BackDoubleClickCloseHandler;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;
import info.plus.dental.WeakReferenceHandler;
import info.plus.dental.adapter.MainPageAdapter;
import info.plus.dental.control.CustomDialog;
import info.plus.dental.control.CustomViewPager;
import info.plus.dental.control.SlideTextView;
import info.plus.dental.fragment.Fragment_Contents;
import info.plus.dental.fragment.Fragment_Login;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Main extends FragmentActivity implements WeakReferenceHandler.ObjectHandlerMessage
{
	//UI Controls
	LinearLayout linearLayout_intro;
	TextView textView_version;
	SlideTextView slideTextView;
	private CustomViewPager customViewPager;
	
	//fragments
	Fragment_Login fragmentLogin;
	Fragment_Contents fragmentContents;
	
	//pager
	private MainPageAdapter mainPagerAdapter;	
	
	//Handler
	private WeakReferenceHandler handler;
	private BackDoubleClickCloseHandler backButtonHandler;
	/**
	 * Message codes sent with the login request, and handleMessage switches on them.
	 */
	final int HANDLERJOB_LOGIN = 0;
	final int HANDLERJOB_ERROR_LOGIN = 1;
	
	//others
	final String subUrl_logIn = "/auth/login.php";
	/**
	 * Tracks whether the intro overlay is still up. It is saved in onSaveInstanceState, so a
	 * recreated activity does not show the intro again once it has been tapped away.
	 */
	boolean flagShowIntro = true;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//fragment restore from saved instance
        if(savedInstanceState != null)
        {
        	// After recreation, the fragment manager returns the instances stored under each class
        	// name in onSaveInstanceState. The adapter and listeners therefore attach to the live
        	// fragments rather than to new copies.
        	fragmentLogin = (Fragment_Login)getSupportFragmentManager().getFragment(savedInstanceState, Fragment_Login.class.getName());
    		fragmentContents = (Fragment_Contents)getSupportFragmentManager().getFragment(savedInstanceState, Fragment_Contents.class.getName());        	
        }
        else
        {
        	// On a fresh start both fragments are created here, because setInit passes them to
        	// MainPageAdapter.
        	fragmentLogin = (Fragment_Login) Fragment.instantiate(this, Fragment_Login.class.getName());    	
    		fragmentContents = (Fragment_Contents) Fragment.instantiate(this, Fragment_Contents.class.getName());    	
        }
		
		// The order matters. setInit builds the adapter from the fragments, setUIControl attaches
		// it and registers the listeners, and checkFlagAutoLogin then chooses the starting page.
		setInit();
		setUIControl();
		checkFlagAutoLogin();		
	}	
	
	@Override
	protected void onStart() 
	{
		super.onStart();		
	}

	@Override
	protected void onRestoreInstanceState(Bundle p_bundle)
	{
		super.onRestoreInstanceState(p_bundle);
		
		// onResume runs after this and hides the overlay when the restored flag is false.
		if(p_bundle.containsKey("flagShowIntro"))
			flagShowIntro = p_bundle.getBoolean("flagShowIntro");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// When the intro was already dismissed, the overlay is hidden without animation and the
		// coin text on the contents page is refreshed.
		if(!flagShowIntro)
		{
			linearLayout_intro.setVisibility(View.GONE);
			
			if(fragmentContents != null && customViewPager.getCurrentItem() == 1){
				fragmentContents.CF_setCoinText();
			}			
		}
		
		//check Flag AutoLogin, show login fragment
		if(!SharedPreferencesFunc.getFlagAutoLogin(this) && customViewPager.getCurrentItem() == 1)
		{
			// Reached only when auto-login is off and page 1 is showing. checkStopTime returns
			// false once the last onStop is older than EnvConfig.stopTimeMilli. The id and
			// remember-id flag are read before removeUserData so the login page can be filled in
			// with them.
			if(!checkStopTime())
			{
				String tmp_userid = SharedPreferencesFunc.getUserId(this);
				boolean tmp_flagRememberId = SharedPreferencesFunc.getFlagRememberId(this);
				removeUserData();
				
				showLoginFragment(tmp_userid, tmp_flagRememberId);
				CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_auto_log_out), getResources().getString(R.string.btn_ok));
			}
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();		
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
				
		// Written on every stop, replacing the 0 stored after a login, and checkStopTime measures
		// against it on the next resume.
		SharedPreferencesFunc.setStopTime(this, System.currentTimeMillis());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle p_bundle)
	{
		super.onSaveInstanceState(p_bundle);
		
		p_bundle.putBoolean("flagShowIntro", flagShowIntro);
		
		//fragment save to saved instance
        if(fragmentLogin != null)
            getSupportFragmentManager().putFragment(p_bundle, Fragment_Login.class.getName(), fragmentLogin);
        if(fragmentContents != null)
            getSupportFragmentManager().putFragment(p_bundle, Fragment_Contents.class.getName(), fragmentContents);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
	
	@Override
	public void onBackPressed()
	{
		// On page 0 back uses the default handling. On page 1 the contents fragment may consume
		// the press first, and otherwise BackDoubleClickCloseHandler handles it.
		if(customViewPager.getCurrentItem() == 0){
			super.onBackPressed();
		}
		else if(customViewPager.getCurrentItem() == 1){
			if(fragmentContents.CF_backPressed() == false){
				backButtonHandler.CF_onBackPressed();
			}
		}
	}
	
	@Override
	public void handleMessage(Message p_message) 
	{
		switch(p_message.what)
		{
		case HANDLERJOB_LOGIN: 
			try 
			{
				// A reply that is not valid JSON is only logged, so no dialog appears.
				setResultOfLogin(new JSONObject( (String)p_message.obj));
			} 
			catch (JSONException e) 
			{				
				e.printStackTrace();
			}
			break;
		case HANDLERJOB_ERROR_LOGIN:
			// A transport error shows a dialog that finishes the activity when dismissed, and
			// stored user data is kept.
			showDlgOfHttpError((String)p_message.obj, false);
			break;
		}
	}
	
	//for autologout	
	private boolean checkStopTime()
	{
		// Returns true while the stop window is still open. For example, with a stored stop time
		// T, a resume before T + EnvConfig.stopTimeMilli gives true, and a resume at or after it
		// gives false. A stored 0 always gives true.
		boolean result = false;	
		long tmp_stopTime = SharedPreferencesFunc.getStopTime(this);
		
		if(System.currentTimeMillis() < tmp_stopTime + EnvConfig.stopTimeMilli || tmp_stopTime == 0)
			result = true;
		
		return result;
	}	
	private void setInit()
	{
		backButtonHandler = new BackDoubleClickCloseHandler(this);
		handler = new WeakReferenceHandler(this);
		
		// The adapter gets the page count 2 and both fragments, which onCreate must already have
		// set.
		mainPagerAdapter = new MainPageAdapter(getSupportFragmentManager(), 2, fragmentLogin, fragmentContents);
	}
	
	private void setUIControl()
	{
		customViewPager = (CustomViewPager) findViewById(R.id.activity_main_customViewPager);
		linearLayout_intro = (LinearLayout) findViewById(R.id.activity_main_linearLayout_intro);
		slideTextView = (SlideTextView) findViewById(R.id.activity_main_slideTextView);
		textView_version = (TextView) findViewById(R.id.activity_main_textView_version);		
		
		textView_version.setText("ver " + CommonFunction.CF_getAppVersion(getApplicationContext()));
		slideTextView.CF_setText(getResources().getString(R.string.btn_tap_to_continue));
		slideTextView.CF_setTextSize(28, TypedValue.COMPLEX_UNIT_DIP);
		
		// With a limit of 1 and only two pages, both pages stay loaded. Paging is switched off on
		// the custom pager, so pages change only through setCurrentItem.
		customViewPager.setOffscreenPageLimit(1);
		customViewPager.setAdapter(mainPagerAdapter);
		customViewPager.CP_setPagingEnabled(false);
		
		//set event listener to fragments
		fragmentLogin.CE_setOnRequestLoginEventListener(new Fragment_Login.OnRequestLoginEventListener() {
			@Override
			public void onRequest() 
			{
				// A login resets the contents page, refreshes its coin text and calls
				// CF_checkFlagNeedConsume before moving to page 1.
				showContentsFragment();
			}
		});
		
		fragmentContents.CE_setOnRequestLogoutEventListener(new Fragment_Contents.OnRequestLogoutEventListener() {			
			@Override
			public void onRequestLogout() 
			{
				// The id and remember flag are captured before removeUserData so the login page
				// still shows them after logout.
				String tmp_userid = SharedPreferencesFunc.getUserId(Activity_Main.this);
				boolean tmp_flagRememberId = SharedPreferencesFunc.getFlagRememberId(Activity_Main.this);
				removeUserData();
				
				showLoginFragment(tmp_userid, tmp_flagRememberId);
			}
		});
		
		linearLayout_intro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				hideIntroView();
			}
		});
	}
	
	private void hideIntroView()
	{
		// The flag is cleared first so that onSaveInstanceState and onResume treat the intro as
		// gone. The overlay then slides left by its own width while fading to 0.3 alpha over 500
		// ms.
		flagShowIntro = false;
		linearLayout_intro.animate().setDuration(500);
		linearLayout_intro.animate().alpha(0.3f);
		linearLayout_intro.animate().x(-linearLayout_intro.getWidth()).y(0);
		
		// Auto-login is tried only here, after the intro is tapped, and only while page 1 is
		// showing.
		if(SharedPreferencesFunc.getFlagAutoLogin(getApplicationContext()) && customViewPager.getCurrentItem() == 1)
		{
			//attempt to login
			try 
			{
				requestLogin();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}		
	}
	
	private void checkFlagAutoLogin()
	{
		boolean tmp_flagAutoLogin = SharedPreferencesFunc.getFlagAutoLogin(this);
		
		// With auto-login saved, the activity starts on page 1 and relies on hideIntroView to log
		// in again. Otherwise it starts on the login page.
		if(tmp_flagAutoLogin)
			customViewPager.setCurrentItem(1);
		else
			customViewPager.setCurrentItem(0);		
	}
	
	private void showContentsFragment()
	{
		fragmentContents.CF_reset();
		fragmentContents.CF_setCoinText();
		fragmentContents.CF_checkFlagNeedConsume();
		customViewPager.setCurrentItem(1);
	}
	
	private void showLoginFragment(String p_userId, boolean p_flagRemember)
	{
		// CF_setUserData runs and the page switches before the id and remember flag are filled in.
		fragmentLogin.CF_setUserData();
		customViewPager.setCurrentItem(0);
		fragmentLogin.CF_setUserId(p_userId);
		fragmentLogin.CF_setFlagRememberId(p_flagRemember);
	}	
	
	private void removeUserData()
	{		
		//set user info to blank
		SharedPreferencesFunc.setUserInfo(this, SharedPreferencesFunc.getUserId(this), "", "", 0);
		SharedPreferencesFunc.setLoginInfo(this, false, SharedPreferencesFunc.getFlagRememberId(this));
	}
	
	private void requestLogin() throws JSONException
	{
		// The credentials come from stored preferences, not from the screen, and the device model
		// and OS release go with them. The JSON is URL-encoded as a single data form field.
		String tmp_url = EnvConfig.HOSTNAME + subUrl_logIn;
		
		//set json data
		JSONObject tmp_jsonData = new JSONObject();
		tmp_jsonData.put("memberId", SharedPreferencesFunc.getUserId(getApplicationContext()));
		tmp_jsonData.put("memberPw", SharedPreferencesFunc.getUserPw(getApplicationContext()));
		tmp_jsonData.put("mobileType", "android");
		tmp_jsonData.put("appVersion", CommonFunction.CF_getAppVersion(this));
		tmp_jsonData.put("model", CommonFunction.CF_getDeviceModel());
		tmp_jsonData.put("os", Build.VERSION.RELEASE);		
		
		StringBuffer tmp_strBuffer = new StringBuffer();
		
		try 
		{
			tmp_strBuffer.append("&").append("data").append("=").append( URLEncoder.encode(tmp_jsonData.toString(), "utf-8") );
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_LOGIN, HANDLERJOB_ERROR_LOGIN);
	}
	
	private void setResultOfLogin(JSONObject p_jsonObject) throws JSONException
	{
		// A failure reply with errorMsg, errorCode and errorNum clears stored user data and shows
		// a dialog that closes the activity. A reply without flagOk, or a failure missing those
		// keys, changes nothing.
		if(p_jsonObject.has("flagOk"))
		{
			boolean tmp_flagOk = p_jsonObject.getBoolean("flagOk");
			
			if(tmp_flagOk == false)
			{
				if(p_jsonObject.has("errorMsg") && p_jsonObject.has("errorCode") && p_jsonObject.has("errorNum"))
				{
					String tmp_errorMsg = p_jsonObject.getString("errorMsg");
					
					showDlgOfHttpError(tmp_errorMsg, true);
				}				
			}
			else
			{
				if(p_jsonObject.has("data"))
				{
					JSONObject tmp_jsonData = p_jsonObject.getJSONObject("data");
					
					if(tmp_jsonData.has("currCoin"))
						tmp_jsonData.getInt("currCoin");
					
					// A successful login with data resets the stored stop time to 0, which
					// checkStopTime treats as not expired.
					SharedPreferencesFunc.setStopTime(this, 0);
				}
			}
		}
	}
	
	private void showDlgOfHttpError(String p_message, boolean p_flagRemoveUserData)
	{
		if(p_flagRemoveUserData){
			removeUserData();
		}

		// The dialog is shown first and then configured. Dismissing it always finishes the
		// activity.
		CustomDialog tmp_dlg = new CustomDialog(this);
		tmp_dlg.show();

		tmp_dlg.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
		tmp_dlg.CF_setTextContent(p_message);
		tmp_dlg.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
		tmp_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
			}
		});
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {}
}
