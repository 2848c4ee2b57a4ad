/*
 * Full-screen translucent dialog with one text and one or two buttons, whose content can be set
 * before showing. onCreate inflates the layout and looks up the views, so the CF_ setters that
 * touch views only work after the dialog is created and before it stops, when clearMemory drops
 * the references. Two flags record how it closed: flag_canceled is set by cancel, and
 * flag_dismissProcessing is cleared only when the back key closes it in NOTHING mode. Callers read
 * them through CF_getCanceled and CF_getProcessing.
 */
package info.plus.dental.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import info.plus.dental.R;

public class CustomDialog extends Dialog {

	// 컨텐츠
	private TextView textView_content;

	// 내용
	private String contentText = "";
	/**
	 * Set only by cancel, so a plain dismiss leaves it false.
	 */
	private boolean flag_canceled = false;

	// 버튼
	private Button button_left;
	private Button button_right;

	// 뒤로가기 버튼 순서
	private BackMode backMode = BackMode.CANCELED;

	// 구분선
	private View viewLine_v;

	// 다이얼로그 닫힘 처리
	private boolean flag_dismissProcessing = true;

	// 생성자
	public CustomDialog(Context context) {

		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public CustomDialog(Context p_context, String p_strContent) {

		super(p_context, android.R.style.Theme_Translucent_NoTitleBar);

		contentText = p_strContent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 배경 어둡게 처리
		WindowManager.LayoutParams windowManagerLayoutParam = new WindowManager.LayoutParams();
		windowManagerLayoutParam.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		windowManagerLayoutParam.dimAmount = 0.8f;

		getWindow().setAttributes(windowManagerLayoutParam);

		setContentView(R.layout.custom_dialog_new);

		// Views are looked up only after setContentView, and the text passed to the constructor is
		// applied once they exist.
		setLayoutVariable();

		CF_setTextContent(contentText);
	}

	@Override
	public void onBackPressed() {

		if (backMode == BackMode.CANCELED) {

			// 뒤로가기 누를시 취소로 간주한다.
			super.onBackPressed();

		} else if (backMode == BackMode.NOTHING) {

			// 처리 없이 닫는다.
			flag_dismissProcessing = false;
			dismiss();

		} else if (backMode == BackMode.NOTUSE) {

		}
	}

	@Override
	public void cancel() {

		super.cancel();

		// The flag is set after super.cancel, so a cancel listener run during that call may still
		// read false.
		flag_canceled = true;
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Drops view and text references once the dialog is no longer visible; the view setters
		// must not be called after this.
		clearMemory();
	}

	private void setLayoutVariable() {

		// 버튼
		button_left = (Button) findViewById(R.id.custom_dialog_leftButton);

		// 버튼
		button_right = (Button) findViewById(R.id.custom_dialog_rightButton);

		// 컨텐츠
		textView_content = ((TextView) findViewById(R.id.custom_dialog_contentText));

		// 구분선
		viewLine_v = findViewById(R.id.custom_dialog_vertical_line);
	}

	// 취소 여부를 반환한다.
	public boolean CF_getCanceled() {

		return flag_canceled;
	}

	// 다이얼로그 해체 처리 중인지 알아낸다.
	public boolean CF_getProcessing() {

		return flag_dismissProcessing;
	}

	// 타이틀 이미지 설정
	public void CF_setTitleImage(int p_iTitleImgResourceId) {

	}

	// 글씨를 넣는다
	public void CF_setTextContent(String p_strTextContent) {

		textView_content.setText(p_strTextContent);
	}

	// 버튼을 하나 설정한다.
	public void CF_setSingleButtonText(String p_strButtonText) {

		viewLine_v.setVisibility(View.GONE);
		button_left.setText(p_strButtonText);
		button_left.setVisibility(Button.VISIBLE);

		button_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});
	}

	// 버튼을 하나 설정한다.
	public void CF_setSingleButtonText(String p_strButtonText, View.OnClickListener p_onClickListener) {

		viewLine_v.setVisibility(View.GONE);
		button_left.setText(p_strButtonText);
		button_left.setVisibility(Button.VISIBLE);

		button_left.setOnClickListener(p_onClickListener);

		button_right.setVisibility(View.GONE);
	}

	// 버튼을 두개 설정한다.
	public void CF_setDoubleButtonText(String p_strButton_left, String p_strButton_right) {

		viewLine_v.setVisibility(View.VISIBLE);
		button_left.setText(p_strButton_left);
		button_left.setVisibility(Button.VISIBLE);

		button_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p_view) {

				// Each button turns itself unclickable before closing, so a fast double tap cannot
				// run its action twice.
				button_left.setClickable(false);
				dismiss();
			}
		});

		button_right.setText(p_strButton_right);
		button_right.setVisibility(Button.VISIBLE);

		button_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p_view) {

				button_right.setClickable(false);
				// In this default pair the right button cancels and the left one only dismisses,
				// so CF_getCanceled tells which one was pressed.
				cancel();
			}
		});
	}

	// 버튼을 두개 설정한다.
	public void CF_setDoubleButtonText(String p_strButton_left, String p_strButton_right,
			View.OnClickListener p_onClickListener_left, View.OnClickListener p_onClickListener_right) {

		viewLine_v.setVisibility(View.VISIBLE);

		button_left.setText(p_strButton_left);
		button_left.setVisibility(Button.VISIBLE);
		// The caller's listeners replace the default close behavior, so they must close the dialog
		// themselves if needed.
		button_left.setOnClickListener(p_onClickListener_left);

		button_right.setText(p_strButton_right);
		button_right.setVisibility(Button.VISIBLE);
		button_right.setOnClickListener(p_onClickListener_right);
	}

	// 메모리를 청소한다.
	private void clearMemory() {

		contentText = null;
		button_left = null;
		button_right = null;
		textView_content = null;
	}

	// 다이얼로그 버튼 활성화 비활성화
	public void CF_setButtonClickable(boolean p_flagEnabled) {

		// 버튼
		button_right.setClickable(p_flagEnabled);
		button_left.setClickable(p_flagEnabled);
	}

	// 뒤로가기 버튼 루틴 설정
	public void CF_setBackKeyMode(BackMode p_backMode) {

		backMode = p_backMode;
	}

	// 백노드 모드
	public enum BackMode {

		NOTUSE,
		CANCELED,
		NOTHING
	};
}
