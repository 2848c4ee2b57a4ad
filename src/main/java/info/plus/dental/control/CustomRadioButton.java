/*
 * A radio-style row that inflates R.layout.custom_radio_button into itself and pairs a
 * CustomOnOffView indicator with a text label. Tapping the label selects the indicator when it is
 * not yet selected, and both that tap and the indicator's own change to selected notify the single
 * OnSelectedEventListener. A change to unselected is not reported, and nothing in this class
 * deselects other buttons.
 */
package info.plus.dental.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.R;

public class CustomRadioButton extends LinearLayout 
{
	CustomOnOffView onOffView;
	View view_space;
	TextView textView;
	/** 自定義事件：onSelectedEvent() **/
	public OnSelectedEventListener onSelectedEventListener;
	
	public CustomRadioButton(Context context) 
	{
		super(context);
		
		setUIControl();
	}
	
	/**
	 * Only this constructor reads XML attributes. setAttribute must follow setUIControl because it
	 * writes into the inflated textView.
	 */
	public CustomRadioButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setUIControl();
		setAttribute(attrs);
	}
	
	/**
	 * Must run before any other method, since every accessor uses the views found here. The
	 * inflated layout has to contain the ids onOffView, space_view and textView.
	 */
	private void setUIControl()
	{				
		// 直接將外部的layout加入到元件之中
		((LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.custom_radio_button, this, true);
		// 設置預設為水平排列
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		// 取得onOffView物件
		onOffView = (CustomOnOffView)findViewById(R.id.onOffView);
		// 外圈到空格間的間隔
		view_space = findViewById(R.id.space_view);
		// 取得TextView物件 及 設置TextView的OnClickListener事件
		textView = (TextView)findViewById(R.id.textView);
		
		// 當使用者點擊Textview的觸發OnClickEvent事件
		textView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// 只在尚未選取時設為選取，不做選取狀態的交替
				if(onOffView.CF_getSelected() == false)
				{
					onOffView.CF_setSelected(true);
					if(onSelectedEventListener != null)
					{
						onSelectedEventListener.onSelectedEvent(CustomRadioButton.this);
					}
				}
			}
		});
		
		// Reports to onSelectedEventListener only when the indicator is selected after the change.
		// A change to unselected, such as one made through CF_setSelectedNone, reaches no
		// listener.
		onOffView.CE_setOnSelectedChangedEventListener(
			new info.plus.dental.control.CustomOnOffView.OnSelectedChangedEventListener()
			{
				@Override
				public void onSelectedChangedEvent(CustomOnOffView p_view) 
				{
					if(p_view.CF_getSelected())
					{
						if(onSelectedEventListener != null)
						{
							onSelectedEventListener.onSelectedEvent(CustomRadioButton.this);
						}
					}
				}
			});	
	}
	
	private void setAttribute(AttributeSet p_attr)
	{
		// If the label attribute is unset, getString returns null and the text is left empty.
		TypedArray tmp_typedArray = getContext().obtainStyledAttributes(p_attr, R.styleable.CustomCheckRadio);
		// 設置外部傳進來的button文字
		textView.setText(tmp_typedArray.getString(R.styleable.CustomCheckRadio_label));
		
		tmp_typedArray.recycle();
	}
		
	/**註冊自定義事件：OnSelectedEventListener**/
	public void CE_setOnSelectedEventListener(OnSelectedEventListener p_listener)
	{
		// Replaces any earlier listener. The field is also public, so it can be set directly.
		onSelectedEventListener = p_listener;
	}
		
	public boolean CF_getSelected()
	{
		return onOffView.CF_getSelected();
	}
	
	public void CF_setText(String p_text)
	{
		textView.setText(p_text);
	}
	
	public void CF_setSelected(boolean p_flagSelected)
	{
		onOffView.CF_setSelected(p_flagSelected);
	}
	
	/**
	 * Same effect as CF_setSelected(false).
	 */
	public void CF_setSelectedNone()
	{
		onOffView.CF_setSelected(false);
	}
		
	/**自定義事件：OnSelectedEventListener**/
	public interface OnSelectedEventListener
	{
		/**
		 * Receives the button that became selected.
		 */
		void onSelectedEvent(CustomRadioButton p_radioButton);
	}
}
