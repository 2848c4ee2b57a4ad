/*
 * Image view that acts as a two-state switch, showing one drawable when selected and another when
 * not. A tap inverts the state and notifies a change listener. When set to select-only, like a
 * radio button, a tap can only turn it on. Setting the state from code with CF_setSelected changes
 * the image but never fires the listener.
 */
package info.plus.dental.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import info.plus.dental.R;

public class CustomOnOffView extends ImageView implements View.OnClickListener {

	// 이미지
	private Drawable drawable_on;
	private Drawable drawable_off;

	// 선언문
	private boolean flagSelect;

	// 선언문
	private boolean flagUseSelectOnly;

	// 변경 이벤트 리스너
	private OnSelectedChangedEventListener onSelectedChangedEventListener;

	// 생성자
	public CustomOnOffView(Context context) {

		super(context);

		setDefaultSettings();
	}

	public CustomOnOffView(Context context, AttributeSet attrs) {

		super(context, attrs);

		setDefaultSettings();
		setAttribute(attrs);
		// The XML selected state is drawn right away; the context-only constructor draws nothing
		// until drawables are supplied.
		setCheckImageDrawable(flagSelect);
	}

	private void setDefaultSettings() {

		flagSelect = false;
		flagUseSelectOnly = false;

		setClickable(true);
		// The view handles its own clicks via onClick below.
		setOnClickListener(this);
	}

	private void setAttribute(AttributeSet p_attr) {

		TypedArray tmp_typedArray = getContext().obtainStyledAttributes(p_attr, R.styleable.CustomOnOffView);

		drawable_on = tmp_typedArray.getDrawable(R.styleable.CustomOnOffView_drawableOn);
		drawable_off = tmp_typedArray.getDrawable(R.styleable.CustomOnOffView_drawableOff);

		flagSelect = tmp_typedArray.getBoolean(R.styleable.CustomOnOffView_selectedOn, false);
		flagUseSelectOnly = tmp_typedArray.getBoolean(R.styleable.CustomOnOffView_useSelectOnly, false);

		tmp_typedArray.recycle();
	}

	private void setCheckImageDrawable(boolean p_flagSelected) {

		if (p_flagSelected) {

			// A missing drawable leaves the current image in place rather than clearing it.
			if (drawable_on != null)
				setImageDrawable(drawable_on);
		} else {

			if (drawable_off != null)
				setImageDrawable(drawable_off);
		}
	}

	public void CF_setImageDrawable(Drawable p_drawableOn, Drawable p_drawableOff) {

		drawable_on = p_drawableOn;
		drawable_off = p_drawableOff;

		if (flagSelect)
			setCheckImageDrawable(true);
		else
			setCheckImageDrawable(false);
	}

	// 선택 사항을 변경한다.
	public void CF_setSelected(boolean p_flagSelected) {

		flagSelect = p_flagSelected;
		setCheckImageDrawable(flagSelect);
	}

	// 선택여부 반환 함수
	public boolean CF_getSelected() {

		return flagSelect;
	}

	// 선택여부 반전 함수
	public void CF_chageSelected(boolean p_flagCallSelectedChangeEvent) {

		// 다르게 한다.
		if (flagSelect)
			setCheckImageDrawable(false);
		else
			setCheckImageDrawable(true);

		flagSelect = !flagSelect;

		// 온오프 체인지 이벤트 호출
		if (p_flagCallSelectedChangeEvent && onSelectedChangedEventListener != null)
			onSelectedChangedEventListener.onSelectedChangedEvent(this);
	}

	// 선택여부 변경 이벤트 설정
	public void CE_setOnSelectedChangedEventListener(OnSelectedChangedEventListener p_listener) {

		onSelectedChangedEventListener = p_listener;
	}

	@Override
	public void onClick(View p_view) {

		// In select-only mode a tap on a selected view does nothing, so no change event is fired.
		if (flagUseSelectOnly) {

			if (!flagSelect) {

				CF_chageSelected(true);
			}
		} else {

			CF_chageSelected(true);
		}

	}

	public interface OnSelectedChangedEventListener {

		void onSelectedChangedEvent(CustomOnOffView p_view);
	}
}
