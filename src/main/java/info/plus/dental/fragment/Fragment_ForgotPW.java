/*
 * Runs a two-stage password recovery screen. The user enters an id and a name, and
 * requestFindPassword posts them to the find-password endpoint. The WeakReferenceHandler passes
 * the response or the error back to handleMessage. setResultOfFindPw then either reveals the
 * security question, keeping the expected answer as the answer field's tag, or shows the not-found
 * panel. On a later tap, onClick checks the typed answer against that tag, then passes the
 * confirmed id to the registered listener and resets the form; uiStep tracks the visible state so
 * it survives recreation.
 */
package info.plus.dental.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.EnvConfig;
import info.plus.dental.CommonFunction;
import info.plus.dental.HttpConnection;
import info.plus.dental.R;
import info.plus.dental.Regex;
import info.plus.dental.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ForgotPW extends Fragment implements WeakReferenceHandler.ObjectHandlerMessage, View.OnClickListener
{
	// Http
	private final String subUrl_find = "/auth/find_pw.php";

	// Handler Msg Job
	private final int HANDLERJOB_FIND = 0;
	private final int HANDLERJOB_ERROR_FIND = 1;

	// Etc
	private ProgressDialog progressDialog;
	/**
	 * Id and name captured when the question step opened; onClick compares them with the fields to
	 * tell whether the user edited either one since the last lookup.
	 */
	private String resultId = "";
	private String resultName = "";
	private WeakReferenceHandler handler;

	// UI
	private EditText editText_id;
	private EditText editText_name;
	private EditText editText_answer;
	private TextView textView_question;
	private Button btn_check;
	private View viewSplit;
	private FrameLayout frameLayout_result;
	private LinearLayout linearLayout_question;
	/**
	 * 0 means inputs only, 1 means the lookup found nothing, 2 means the question is shown, and 3
	 * means a wrong answer is shown; it is saved and restored across recreation.
	 */
	private int uiStep = 0;

	// Interface
	private OnRequestNewPasswordPageListener onRequestNewPasswordPageListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View tmp_view = inflater.inflate(R.layout.fragment_forgot_pw, null);
		return tmp_view;
	}

	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);

		setInit();
		setUIControl();
		// Hides every panel first, so a fresh start is step 0; a saved uiStep below rebuilds the
		// other states on top of this.
		setUIOfInitStep();

		if(bundle != null)
		{
			if(bundle.containsKey("id")) editText_id.setText(bundle.getString("id"));
			if(bundle.containsKey("name")) editText_name.setText(bundle.getString("name"));
			if(bundle.containsKey("question")) textView_question.setText(bundle.getString("question"));
			if(bundle.containsKey("answer")) editText_answer.setText(bundle.getString("answer"));
			if(bundle.containsKey("resultId")) resultId = bundle.getString("resultId");
			if(bundle.containsKey("resultName")) resultName = bundle.getString("resultName");
			// The expected answer lives in the tag, not the text, so it must be restored too, or
			// checkAnswer would always fail after rotation.
			if(bundle.containsKey("tag_answer")) editText_answer.setTag(bundle.getString("tag_answer"));

			if(bundle.containsKey("uiStep"))
			{
				uiStep = bundle.getInt("uiStep");

				// Steps 1 and 3 are rebuilt from their base step plus the result panel; uiStep is
				// reassigned because the setUIOf methods overwrite it with 0 or 2.
				if(uiStep == 0) setUIOfInitStep();
				else if(uiStep == 1)
				{
					setUIOfInitStep();
					uiStep = 1;

					viewSplit.setVisibility(View.VISIBLE);
					frameLayout_result.setVisibility(View.VISIBLE);
				}
				else if(uiStep == 2) setUIOfQuestionStep();
				else if(uiStep == 3)
				{
					setUIOfQuestionStep();
					uiStep = 3;

					viewSplit.setVisibility(View.VISIBLE);
					frameLayout_result.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void setInit()
	{
		handler = new WeakReferenceHandler(this);
	}

	private void setUIControl()
	{
		progressDialog = new ProgressDialog(getActivity(), R.style.customDialogTheme);
		progressDialog.setMessage(getResources().getString(R.string.progress_wait));
		// Not cancelable, so the screen stays blocked until setResultOfFindPw or
		// showDlgOfHttpError dismisses it.
		progressDialog.setCancelable(false);

		linearLayout_question = (LinearLayout)getView().findViewById(R.id.fragment_forgot_pw_linearLayout_question);
		frameLayout_result = (FrameLayout)getView().findViewById(R.id.fragment_forgot_pw_frameLayout_result);
		viewSplit = getView().findViewById(R.id.fragment_forgot_pw_view_split);

		editText_id = (EditText)getView().findViewById(R.id.fragment_forgot_pw_editText_id);
		editText_name = (EditText)getView().findViewById(R.id.fragment_forgot_pw_editText_name);
		editText_answer = (EditText)getView().findViewById(R.id.fragment_forgot_pw_editText_answer);
		textView_question = (TextView)getView().findViewById(R.id.fragment_forgot_pw_textView_question);
		btn_check = (Button)getView().findViewById(R.id.fragment_forgot_pw_button_check);

		btn_check.setOnClickListener(this);

		// An empty tag means no expected answer is known yet, which checkAnswer treats as a
		// failure.
		editText_answer.setTag("");
	}

	private void setUIOfInitStep()
	{
		uiStep = 0;

		linearLayout_question.setVisibility(View.GONE);
		viewSplit.setVisibility(View.GONE);
		frameLayout_result.setVisibility(View.GONE);
	}

	/**
	 * Snapshots the id and name this question belongs to, hides the result panel, and expands the
	 * question block, also marking it VISIBLE when the animation ends.
	 */
	private void setUIOfQuestionStep()
	{
		uiStep = 2;

		resultName = editText_name.getText().toString();
		resultId = editText_id.getText().toString();

		viewSplit.setVisibility(View.GONE);
		frameLayout_result.setVisibility(View.GONE);

		CommonFunction.CF_expand(linearLayout_question, new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				linearLayout_question.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
	}

	/**
	 * Shows the result panel shared by the not-found and wrong-answer cases; callers set uiStep to
	 * 1 or 3 to tell them apart.
	 */
	private void setUIOfNotFoundStep()
	{
		CommonFunction.CF_closeVirtualKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());

		viewSplit.setVisibility(View.VISIBLE);
		frameLayout_result.setVisibility(View.VISIBLE);
	}

	/**
	 * The id must pass Regex.CF_MacherId and the name must be 2 to 50 characters inclusive; only
	 * the first failure raises a dialog. For example, a valid id with a one-character name returns
	 * false with the name prompt.
	 */
	private boolean checkInput()
	{
		boolean tmp_flagOk = true;

		if(Regex.CF_MacherId(editText_id.getText().toString()) == false)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_enter_id), getResources().getString(R.string.btn_ok));
		}
		else if(editText_name.getText().length() < 2 || editText_name.getText().length() > 50)
		{
			tmp_flagOk = false;
			CommonFunction.CF_showCustomAlertDialog(getActivity(), getResources().getString(R.string.dlg_join_enter_name), getResources().getString(R.string.btn_ok));
		}

		return tmp_flagOk;
	}

	/**
	 * Requires a non-empty stored answer and an exact match, case and spaces included. For
	 * example, a tag of "Seoul" with the input "seoul " returns false.
	 */
	private boolean checkAnswer()
	{
		boolean tmp_flagOk = false;
		String tmp_answer = (String)editText_answer.getTag();
		if(tmp_answer != null && tmp_answer.equals("") == false && tmp_answer.equals(editText_answer.getText().toString())) tmp_flagOk = true;

		return tmp_flagOk;
	}

	/**
	 * Empties the fields, the snapshots and the answer tag, so the next tap starts a fresh lookup
	 * at step 0.
	 */
	private void clear()
	{
		resultId = "";
		resultName = "";
		editText_id.setText("");
		editText_name.setText("");
		textView_question.setText("");
		editText_answer.setText("");
		editText_answer.setTag("");

		setUIOfInitStep();
	}

	// CallBack - Interface
	public interface OnRequestNewPasswordPageListener
	{
		public void onRequest(String id);
	}

	/**
	 * If no listener is set, a correct answer only closes the keyboard and the form is never
	 * cleared.
	 */
	public void CE_setOnRequestNewPasswordPageListener(OnRequestNewPasswordPageListener listener)
	{
		onRequestNewPasswordPageListener = listener;
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.fragment_forgot_pw_button_check:
			{
				// While the question is open, an unchanged, non-empty id and name mean the tap is
				// an answer attempt; editing either field sends a new lookup instead.
				if(linearLayout_question.getVisibility() == View.VISIBLE)
				{
					if(resultId.equals(editText_id.getText().toString()) && resultName.equals(editText_name.getText().toString()) && resultId.equals("") == false && resultName.equals("") == false)
					{
						if(checkAnswer())
						{
							CommonFunction.CF_closeVirtualKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());

							if(onRequestNewPasswordPageListener != null)
							{
								// The id is passed to the listener before clear() empties
								// resultId, so the order inside run() matters.
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										onRequestNewPasswordPageListener.onRequest(resultId);
										clear();
									}
								}, 300L);
							}
						}
						else
						{
							uiStep = 3;
							setUIOfNotFoundStep();
						}
					}
					else
					{
						try
						{
							requestFindPassword();
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					try
					{
						requestFindPassword();
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}

	@Override
	public void handleMessage(Message message)
	{
		switch(message.what)
		{
			case HANDLERJOB_FIND:
			{
				try
				{
					// The success payload is the raw response string; if it is not valid JSON, the
					// user sees a generic server error.
					setResultOfFindPw(new JSONObject((String)message.obj));
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					showDlgOfHttpError("Internal server error.");
				}

				break;
			}
			case HANDLERJOB_ERROR_FIND:
			{
				showDlgOfHttpError((String)message.obj);
				break;
			}
		}
	}

	private void requestFindPassword() throws JSONException
	{
		if(checkInput())
		{
			// Collapses to step 0 before sending, so a stale question or result panel is not left
			// on screen while waiting.
			setUIOfInitStep();

			CommonFunction.CF_closeVirtualKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());

			progressDialog.show();

			String tmp_url = EnvConfig.HOSTNAME + subUrl_find;
			JSONObject tmp_jsonData = new JSONObject();
			tmp_jsonData.put("memberId", editText_id.getText().toString());
			tmp_jsonData.put("name", editText_name.getText().toString());
			StringBuffer tmp_strBuffer = new StringBuffer();
			try
			{
				// The request body is one form parameter named data, holding the URL-encoded JSON
				// of memberId and name, with a leading '&'.
				tmp_strBuffer.append("&").append("data").append("=").append(URLEncoder.encode(tmp_jsonData.toString(), "utf-8"));
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			HttpConnection.getHttpData(tmp_url, tmp_strBuffer, handler, HANDLERJOB_FIND, HANDLERJOB_ERROR_FIND);
		}
	}

	private void setResultOfFindPw(JSONObject jsonObject) throws JSONException
	{
		// The dialog is dismissed before any branch, so every parsed response, even an
		// unrecognised one, unblocks the screen.
		if(progressDialog != null)
		{
			if(progressDialog.isShowing()) progressDialog.dismiss();
		}

		if(jsonObject.has("flagOk"))
		{
			boolean tmp_flagOk = jsonObject.getBoolean("flagOk");

			if(tmp_flagOk == false)
			{
				// A dialog appears only when errorMsg, errorCode and errorNum are all present;
				// otherwise a failed response shows nothing.
				if(jsonObject.has("errorMsg") && jsonObject.has("errorCode") && jsonObject.has("errorNum"))
				{
					String tmp_errorMsg = jsonObject.getString("errorMsg");

					CommonFunction.CF_showCustomAlertDialog(getActivity(), tmp_errorMsg, getResources().getString(R.string.btn_ok));
				}
			}
			else
			{
				if(jsonObject.has("data"))
				{
					JSONObject tmp_jsonData = jsonObject.getJSONObject("data");

					boolean tmp_flagFind = false;
					// A missing flagFind is treated as not found.
					if(tmp_jsonData.has("flagFind")) tmp_flagFind = tmp_jsonData.getBoolean("flagFind");

					if(tmp_jsonData.has("pwQuestion"))
					{
						String tmp_pwQuestion = tmp_jsonData.getString("pwQuestion");
						textView_question.setText(tmp_pwQuestion);
					}

					if(tmp_jsonData.has("pwAnswer"))
					{
						String tmp_pwAnswer = tmp_jsonData.getString("pwAnswer");
						// Kept as a hidden tag rather than shown; checkAnswer compares the typed
						// text against it.
						editText_answer.setTag(tmp_pwAnswer);
					}

					// setUIOfQuestionStep snapshots the field values present when the response
					// arrives.
					if(tmp_flagFind) setUIOfQuestionStep();
					else
					{
						uiStep = 1;
						setUIOfNotFoundStep();
					}
				}
			}
		}
	}

	private void showDlgOfHttpError(String message)
	{
		if(progressDialog != null)
		{
			if(progressDialog.isShowing()) progressDialog.dismiss();
		}

		CommonFunction.CF_showCustomAlertDialog(getActivity(), message, getResources().getString(R.string.btn_ok));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// These keys must match the ones read back in onActivityCreated.
		bundle.putString("id", editText_id.getText().toString());
		bundle.putString("name", editText_name.getText().toString());
		bundle.putString("question", textView_question.getText().toString());
		bundle.putString("answer", editText_answer.getText().toString());

		bundle.putString("resultId", resultId);
		bundle.putString("resultName", resultName);
		bundle.putString("tag_answer", (String)editText_answer.getTag());

		bundle.putInt("uiStep", uiStep);
	}
}
