/*
 * Shows a two-button screen and passes each button's click to a callback that the host supplies.
 * onCreateView inflates the layout, and onActivityCreated then finds both buttons and registers
 * the fragment as their click listener. onClick looks at the clicked view's id and calls either
 * the find-id or the find-password callback. The CE_ setters store those callbacks, and they can
 * be set before or after the view exists.
 */
package info.plus.dental.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.plus.dental.R;

public class Fragment_Forgot extends Fragment implements View.OnClickListener {

	/**
	 * Assigned only in setUIControl, so both stay null until onActivityCreated has run.
	 */
	Button btn_findId, btn_findPw;

	private OnClickedFindIdButtonListener onClickedFindIdButtonListener;
	private OnClickedFindPwButtonListener onClickedFindPwButtonListener;
	
	public interface OnClickedFindIdButtonListener{
		public void onClick();
	}
	
	public interface OnClickedFindPwButtonListener{
		public void onClick();
	}

	@Override
	public void onClick(View p_view) {
		// A callback that was never set is skipped, so the click does nothing rather than
		// throwing.
		if (p_view.getId() == R.id.fragment_forgot_button_id) {
			if(onClickedFindIdButtonListener!=null){
				onClickedFindIdButtonListener.onClick();
			}
		} else if (p_view.getId() == R.id.fragment_forgot_button_pw) {
			if(onClickedFindPwButtonListener!=null){
				onClickedFindPwButtonListener.onClick();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the inflated view keeps none of the container's layout parameters; the
		// framework attaches the returned view itself.
		View tmp_view = inflater
				.inflate(R.layout.fragment_forgot, null);
		return tmp_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Has to run here, not in onCreateView, because getView() returns null until onCreateView
		// has returned.
		setUIControl();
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

	private void setUIControl() {
		btn_findId = (Button) getView().findViewById(
				R.id.fragment_forgot_button_id);
		btn_findPw = (Button) getView().findViewById(
				R.id.fragment_forgot_button_pw);

		btn_findId.setOnClickListener(this);
		btn_findPw.setOnClickListener(this);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * onClick reads the field at click time, so replacing or clearing a callback takes effect on
	 * the next click.
	 */
	public void CE_setOnClickedFindIdButtonListener(OnClickedFindIdButtonListener p_listener){
		onClickedFindIdButtonListener = p_listener;
	}
	
	public void CE_setOnClickedFindPwButtonListener(OnClickedFindPwButtonListener p_listener){
		onClickedFindPwButtonListener = p_listener;
	}
}
