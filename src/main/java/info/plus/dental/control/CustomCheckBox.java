/*
 * Compound view made of an on/off image, a spacer and a label that behaves like a checkbox. The
 * layout is inflated into this LinearLayout and the image's selection drives the label's text and
 * color from XML attributes. Taps on the label and taps on the image both toggle the state and
 * report the new value to one outer listener, but by different paths.
 */
package info.plus.dental.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.R;

public class CustomCheckBox extends LinearLayout {

	// 컨트롤
	CustomOnOffView onOffView;
	TextView textView;
	View view_space;

	// 기본 선언문
	private String textOn = "";
	private String textOff = "";

	// 색상
	private int onTextColor = Color.BLACK;
	private int offTextColor = Color.BLACK;

	// 이벤트 리스너
	OnSelectedChangeEventListener onSelectedChangeEventListener;

	/***********************************************************************************************
	 * 들어와야 할것들 1. 온 오프 이미지 2. 온 일때 글씨색상 3. 오프 일때 글씨색상 4. 온 글씨 5. 오프 글씨
	 ***********************************************************************************************/
	public CustomCheckBox(Context context) {

		super(context);
		setUIControl();
	}

	/**
	 * Only this constructor reads XML attributes; with the context-only constructor the texts stay
	 * empty and the label text never changes.
	 */
	public CustomCheckBox(Context context, AttributeSet attrs) {

		super(context, attrs);

		setUIControl();
		setAttribute(attrs);
	}

	// ui 설정
	private void setUIControl() {

		// 불러오기
		LayoutInflater tmp_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation must come before the findViewById calls below, which look up views inside the
		// inflated layout.
		tmp_inflater.inflate(R.layout.custom_check_box, this, true);

		setOrientation(LinearLayout.HORIZONTAL);

		onOffView = (CustomOnOffView) findViewById(R.id.onOffView);
		view_space = findViewById(R.id.space_view);
		textView = (TextView) findViewById(R.id.textView);

		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 온 오프를 전환 시킨다.
				CF_setChecked(!onOffView.CF_getSelected());

				// 선택값 변경 이벤트
				if (onSelectedChangeEventListener != null)
					onSelectedChangeEventListener.onSelectedChange(onOffView.CF_getSelected());
			}
		});

		// Runs when the image is tapped; it updates the label and notifies the outer listener for
		// that path.
		onOffView.CE_setOnSelectedChangedEventListener(new CustomOnOffView.OnSelectedChangedEventListener() {

			@Override
			public void onSelectedChangedEvent(CustomOnOffView p_view) {

				// 온오프 뷰가 선택되어 있다면.
				if (p_view.CF_getSelected()) {

					if (!textOn.equals("")) {

						textView.setText(textOn);
						textView.setTextColor(onTextColor);
					}
				} else {

					if (!textOff.equals("")) {

						textView.setText(textOff);
						textView.setTextColor(offTextColor);
					}
				}

				// 선택값 변경 이벤트
				if (onSelectedChangeEventListener != null)
					onSelectedChangeEventListener.onSelectedChange(p_view.CF_getSelected());
			}
		});
	}

	// attribute 설정
	private void setAttribute(AttributeSet p_attr) {

		// Attribute 생성
		TypedArray tmp_typedArray = getContext().obtainStyledAttributes(p_attr, R.styleable.CustomCheckRadio);
		// A missing attribute yields an empty text, so that state keeps whatever the label shows;
		// colors default to black.
		textOn = tmp_typedArray.hasValue(R.styleable.CustomCheckRadio_onText) ? tmp_typedArray.getString(R.styleable.CustomCheckRadio_onText) : "";
		textOff = tmp_typedArray.hasValue(R.styleable.CustomCheckRadio_offText) ? tmp_typedArray.getString(R.styleable.CustomCheckRadio_offText) : "";
		onTextColor = tmp_typedArray.getColor(R.styleable.CustomCheckRadio_onTextColor, Color.BLACK);
		offTextColor = tmp_typedArray.getColor(R.styleable.CustomCheckRadio_offTextColor, Color.BLACK);

		// 텍스트 설정
		textView.setText(textOff);
		textView.setTextColor(offTextColor);

		tmp_typedArray.recycle();
	}

	// 선택 여부를 물어본다.
	public boolean CF_getSelected() {

		return onOffView.CF_getSelected();

	}

	// 체크되어 있는지 아닌지 설정한다.
	public void CF_setChecked(boolean p_flagCheck) {

		// 온오프 설정
		onOffView.CF_setSelected(p_flagCheck);

		// 텍스트 설정
		if (p_flagCheck) {

			// 켜져있는 텍스트가 있다면...
			if (!textOn.equals("")) {

				textView.setText(textOn);
				textView.setTextColor(onTextColor);
			}
		} else {

			if (!textOff.equals("")) {

				textView.setText(textOff);
				textView.setTextColor(offTextColor);
			}
		}
	}

	// 선택 여부가 변경됐을때 이벤트
	public void CE_setOnSelectedChangeEventListener(OnSelectedChangeEventListener p_listener) {

		onSelectedChangeEventListener = p_listener;
	}

	// 비활성화 시킨다
	public void CF_setDisabledClicked() {

		// Removing both click listeners stops taps from toggling the state; CF_setChecked still
		// works from code.
		textView.setOnClickListener(null);
		onOffView.setOnClickListener(null);
	}

	public interface OnSelectedChangeEventListener {

		public void onSelectedChange(boolean p_flag);
	}
}
