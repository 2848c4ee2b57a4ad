/*
 * Runs a four-page account-recovery flow inside a CustomViewPager, one fragment per page. onCreate
 * gets the four fragments, either restored from the saved bundle or newly instantiated. setInit
 * builds the ForgotAdapter from them, and setUIControl wires each fragment's callbacks to
 * setCurrentItem jumps or to finish(). Two exits first set RESULT_OK with a "type" extra for the
 * caller: "join", or "login" together with id and pw.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import info.plus.dental.R;
import info.plus.dental.adapter.ForgotAdapter;
import info.plus.dental.control.CustomViewPager;
import info.plus.dental.fragment.Fragment_Forgot;
import info.plus.dental.fragment.Fragment_ForgotID;
import info.plus.dental.fragment.Fragment_ForgotPW;
import info.plus.dental.fragment.Fragment_NewPW;

public class Activity_Forgot extends FragmentActivity{
	private TextView textView_title;
	private CustomViewPager customViewPager;
	private ForgotAdapter adapter;
	
	/**
	 * Held as fields so that onSaveInstanceState can store them and the listeners can reach the
	 * same instances the adapter was built with.
	 */
	private Fragment_Forgot fragmentForgot;
	private Fragment_ForgotID fragmentID;
	private Fragment_ForgotPW fragmentPW;
	private Fragment_NewPW fragmentNewPW;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);
		
		// After recreation, super.onCreate has already rebuilt the fragments. Fetching them by the
		// class-name keys written in onSaveInstanceState binds the adapter and listeners to those
		// restored instances rather than to new copies.
		if(savedInstanceState != null){
			fragmentForgot = (Fragment_Forgot)getSupportFragmentManager().getFragment(savedInstanceState, Fragment_Forgot.class.getName());
			fragmentID = (Fragment_ForgotID)getSupportFragmentManager().getFragment(savedInstanceState, Fragment_ForgotID.class.getName());
			fragmentPW = (Fragment_ForgotPW)getSupportFragmentManager().getFragment(savedInstanceState, Fragment_ForgotPW.class.getName());
			fragmentNewPW = (Fragment_NewPW)getSupportFragmentManager().getFragment(savedInstanceState, Fragment_NewPW.class.getName());
		}else{
			fragmentForgot = (Fragment_Forgot)Fragment_Forgot.instantiate(this, Fragment_Forgot.class.getName());
			fragmentID = (Fragment_ForgotID)Fragment_ForgotID.instantiate(this, Fragment_ForgotID.class.getName());
			fragmentPW = (Fragment_ForgotPW)Fragment_ForgotPW.instantiate(this, Fragment_ForgotPW.class.getName());
			fragmentNewPW = (Fragment_NewPW)Fragment_NewPW.instantiate(this, Fragment_NewPW.class.getName());
		}
		
		// setInit must run first, because setUIControl hands adapter to the view pager.
		setInit();
		setUIControl();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle p_bundle) {
	    super.onSaveInstanceState(p_bundle);
	    // Each fragment is stored under its class name, the same key onCreate reads back.
	    if(fragmentForgot != null)
	    	getSupportFragmentManager().putFragment(p_bundle, Fragment_Forgot.class.getName(), fragmentForgot);
	    if(fragmentID != null)
	    	getSupportFragmentManager().putFragment(p_bundle, Fragment_ForgotID.class.getName(), fragmentID);
	    if(fragmentPW != null)
	    	getSupportFragmentManager().putFragment(p_bundle, Fragment_ForgotPW.class.getName(), fragmentPW);
	    if(fragmentNewPW != null)
	    	getSupportFragmentManager().putFragment(p_bundle, Fragment_NewPW.class.getName(), fragmentNewPW);
	}
	
	@Override
	public void onBackPressed() {
		// Back returns from any other page to page 2 and leaves the activity only from page 2.
		// Example: on page 0, reached from page 1, back goes to page 2, not page 1.
		int tmp_currentItem = customViewPager.getCurrentItem();
		
		if(tmp_currentItem == 2){
			super.onBackPressed();
			
		}else if(tmp_currentItem == 1 || tmp_currentItem == 3){
			customViewPager.setCurrentItem(2);
			
		}else if(tmp_currentItem == 0){
			customViewPager.setCurrentItem(2);
		}
	}
	
	private void setInit() {
		// 4 is the page count passed along with the four fragments; ForgotAdapter decides which
		// index shows which fragment.
		adapter = new ForgotAdapter(getSupportFragmentManager(), 4, fragmentForgot, fragmentID, fragmentPW, fragmentNewPW);
	}
	
	private void setUIControl() {
		setEventFragmentForgotEvent();
		setEventFragmentForgotIDEvent();
		setEventFragmentForgotPwEvent();
		setEventFragmentNewPwEvent();
		
		textView_title = (TextView)findViewById(R.id.activity_forgot_textView_title);
		customViewPager = (CustomViewPager)findViewById(R.id.activity_forgot_customViewPager);
		
		// With a limit of 2, pages 0, 1 and 3 all stay within the retained range while page 2 is
		// current.
		customViewPager.setOffscreenPageLimit(2);
		customViewPager.setAdapter(adapter);
		customViewPager.CP_setPagingEnabled(false);
		// Only selection is handled. It retitles the header by index: 2 title_forgot, 3
		// title_find_id, 1 title_find_pw, 0 title_new_pw.
		customViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int p_index) {
				if(p_index == 2){
					textView_title.setText(getResources().getString(R.string.title_forgot));
				
				}else if(p_index == 3){
					textView_title.setText(getResources().getString(R.string.title_find_id));
					
				}else if(p_index == 1){
					textView_title.setText(getResources().getString(R.string.title_find_pw));
					
				}else if(p_index == 0){
					textView_title.setText(getResources().getString(R.string.title_new_pw));
				}
			}
		});
		
		customViewPager.setCurrentItem(2);
	}
	
	/**
	 * The find-ID button goes to page 3 and the find-password button to page 1, the indices whose
	 * titles onPageSelected sets to title_find_id and title_find_pw.
	 */
	private void setEventFragmentForgotEvent(){
		//[+]아이디/비밀번호 찾기 페이지형식 변경에 대한 이벤트 처리
		fragmentForgot.CE_setOnClickedFindIdButtonListener(new Fragment_Forgot.OnClickedFindIdButtonListener() {
			@Override
			public void onClick() {
				customViewPager.setCurrentItem(3);
			}
		});
		
		fragmentForgot.CE_setOnClickedFindPwButtonListener(new Fragment_Forgot.OnClickedFindPwButtonListener() {
			@Override
			public void onClick() {
				customViewPager.setCurrentItem(1);
			}
		});
		//[-]아이디/비밀번호 찾기 페이지형식 변경에 대한 이벤트 처리
	}
	
	/**
	 * Login finishes without calling setResult, so the caller gets the default cancelled result.
	 * Join returns RESULT_OK with type "join".
	 */
	private void setEventFragmentForgotIDEvent(){
		//[+]아이디 찾기페이지 선택 이벤트 처리
		fragmentID.CE_setOnClickedFindPasswordButtonListener(new Fragment_ForgotID.OnClickedFindPasswordButtonListener() {
			@Override
			public void onClick() {
				customViewPager.setCurrentItem(1);
			}
		});
		
		fragmentID.CE_setOnClickedLoginButtonListener(new Fragment_ForgotID.OnClickedLoginButtonListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		
		fragmentID.CE_setOnClickedJoinButtonListener(new Fragment_ForgotID.OnClickedJoinButtonListener() {
			@Override
			public void onClick() {
				Intent tmp_intent = new Intent();
				tmp_intent.putExtra("type", "join");
				setResult(Activity.RESULT_OK, tmp_intent);
				finish();
			}
		});
		//[-]아이디 찾기페이지 선택 이벤트 처리
	}
	
	/**
	 * The id is handed to fragmentNewPW before switching to page 0, so that page already holds it
	 * when it becomes current.
	 */
	private void setEventFragmentForgotPwEvent(){
		fragmentPW.CE_setOnRequestNewPasswordPageListener(new Fragment_ForgotPW.OnRequestNewPasswordPageListener() {
			@Override
			public void onRequest(String p_id) {
				fragmentNewPW.CF_setId(p_id);
				customViewPager.setCurrentItem(0);
			}
		});
	}
	
	/**
	 * Ends the flow with RESULT_OK and the extras type "login", id and pw, all taken from the
	 * callback arguments.
	 */
	private void setEventFragmentNewPwEvent(){
		fragmentNewPW.CE_setOnSavedNewPasswordEventListener(new Fragment_NewPW.OnSavedNewPasswordEventListener() {
			@Override
			public void onSave(String p_id, String p_pw) {
				Intent tmp_intent = new Intent();
				tmp_intent.putExtra("type", "login");
				tmp_intent.putExtra("id", p_id);
				tmp_intent.putExtra("pw", p_pw);
				
				setResult(Activity.RESULT_OK, tmp_intent);
				finish();
			}
		});
	}
}
