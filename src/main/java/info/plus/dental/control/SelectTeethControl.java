/*
 * Shows two groups of seven on/off views, one per side, and keeps each side's selection as a 7-bit
 * mask. Construction inflates the layout, wires the three buttons and tags each view with a power
 * of two. A shared listener per side then adds or subtracts that tag as views toggle. The
 * select-all buttons overwrite a whole side, CF_setLeftValue and CF_setRightValue push a mask back
 * into the views, and the OK button only forwards to the registered listener.
 */
package info.plus.dental.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import info.plus.dental.R;

import java.util.ArrayList;

/**
 * 치아 시가에 대한 UI
 * @brief 치아 시가에 대한 UI
 */
public class SelectTeethControl extends LinearLayout implements View.OnClickListener {

    /**
     * Position i holds the view whose tag is 2^i, so list order matches bit order for
     * CF_setLeftValue and CF_setRightValue.
     */
    private ArrayList<CustomOnOffView> arrayLeftOnOff;
    private ArrayList<CustomOnOffView> arrayRightOnOff;
    /**
     * Bitmask of the selected views on this side, from 0 (none) to 127 (all seven).
     */
    private int leftValue;
    private int rightValue;
    private Button btn_lAll;
    private Button btn_rAll;

    private Button btn_ok;

    private OnClickedOkButtonEventListener onClickedButtonEventListener;

    /**
     * These flags change only through selectAllLeftTeeth/selectAllRightTeeth, so single-view
     * toggles do not change what the next select-all press does.
     */
    private boolean flagLeftAllSelected;
    private boolean flagRightAllSelected;

    // 왼쪽 전체 선택 및 해제
    // Choose and cancel all left
    @Override
    public void onClick(View p_view) {
        // Each select-all press inverts that side's flag, so repeated presses alternate between
        // selecting and clearing the whole side.
        if(p_view.getId()==R.id.btn_all_l) {
            this.selectAllLeftTeeth(!this.flagLeftAllSelected);
        }else if(p_view.getId()==R.id.btn_all_r) {
            this.selectAllRightTeeth(!this.flagRightAllSelected);
        }else if(p_view.getId()==R.id.btn_ok) {
            if(this.onClickedButtonEventListener!=null) {
                this.onClickedButtonEventListener.onClick();
            }
        }
    }
    public SelectTeethControl(Context context) {
        super(context);
        // setInit must run first because setUIControl appends to the lists it creates.
        this.setInit();
        this.setUIControl();
    }

    public SelectTeethControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInit();
        this.setUIControl();
    }

    private void setInit() {
        this.arrayLeftOnOff = new ArrayList<>();
        this.arrayRightOnOff = new ArrayList<>();
        this.leftValue = 0;
        this.rightValue = 0;
        this.flagLeftAllSelected = false;
        this.flagRightAllSelected = false;
    }

    private void setUIControl() {
        LayoutInflater tmp_layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached directly to this LinearLayout, so the findViewById calls below
        // search the inflated children.
        tmp_layoutInflater.inflate(R.layout.select_teeth_control,this,true);
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(Color.rgb(185,205,229));
        this.setClickable(true);

        this.btn_lAll = (Button)this.findViewById(R.id.btn_all_l);
        this.btn_rAll = (Button)this.findViewById(R.id.btn_all_r);
        this.btn_ok = (Button)this.findViewById(R.id.btn_ok);
        this.btn_lAll.setOnClickListener(this);
        this.btn_rAll.setOnClickListener(this);
        this.btn_ok.setOnClickListener(this);

        // 왼쪽 컨트롤
        // Left contorl
        this.setLeftTeethView(R.id.onOffView_l_1,0);
        // The second argument is the bit index, so onOffView_l_1 maps to bit value 1 and
        // onOffView_l_7 maps to 64.
        this.setLeftTeethView(R.id.onOffView_l_2,1);
        this.setLeftTeethView(R.id.onOffView_l_3,2);
        this.setLeftTeethView(R.id.onOffView_l_4,3);
        this.setLeftTeethView(R.id.onOffView_l_5,4);
        this.setLeftTeethView(R.id.onOffView_l_6,5);
        this.setLeftTeethView(R.id.onOffView_l_7,6);

        // 오른쪽 컨트롤
        // Roghit control
        this.setRightTeethView(R.id.onOffView_r_1,0);
        this.setRightTeethView(R.id.onOffView_r_2,1);
        this.setRightTeethView(R.id.onOffView_r_3,2);
        this.setRightTeethView(R.id.onOffView_r_4,3);
        this.setRightTeethView(R.id.onOffView_r_5,4);
        this.setRightTeethView(R.id.onOffView_r_6,5);
        this.setRightTeethView(R.id.onOffView_r_7,6);
    }

    /**
     * Adding or subtracting the tag sets or clears that view's bit only when the event reports a
     * real flip; for example, selecting the views tagged 1 and 4 gives leftValue 5, and
     * deselecting the 4 brings it back to 1.
     */
    private CustomOnOffView.OnSelectedChangedEventListener leftListener = new CustomOnOffView.OnSelectedChangedEventListener() {
        @Override
        public void onSelectedChangedEvent(CustomOnOffView p_view) {
            int tmp_teethValue = (int) p_view.getTag();
            if (p_view.CF_getSelected()) {
                leftValue = leftValue + tmp_teethValue;
            } else {
                leftValue = leftValue - tmp_teethValue;
            }
        }
    };

    private CustomOnOffView.OnSelectedChangedEventListener rightListener = new CustomOnOffView.OnSelectedChangedEventListener() {
        @Override
        public void onSelectedChangedEvent(CustomOnOffView p_view) {
            int tmp_teethValue = (int) p_view.getTag();
            if (p_view.CF_getSelected()) {
                rightValue = rightValue + tmp_teethValue;
            } else {
                rightValue = rightValue - tmp_teethValue;
            }
        }
    };

    private void setLeftTeethView(int p_id, int p_teethIndex) {
        final CustomOnOffView tmp_view = (CustomOnOffView)this.findViewById(p_id);
        // Math.pow returns a double, so it is cast to an int; index 6 gives 64. The boxed Integer
        // tag is later unboxed by the listeners.
        tmp_view.setTag((int)Math.pow(2,p_teethIndex));
        tmp_view.CE_setOnSelectedChangedEventListener(this.leftListener);
        this.arrayLeftOnOff.add(tmp_view);

    }

    private void setRightTeethView(int p_id, int p_teethIndex) {
        final CustomOnOffView tmp_view = (CustomOnOffView)this.findViewById(p_id);
        tmp_view.setTag((int)Math.pow(2, p_teethIndex));
        tmp_view.CE_setOnSelectedChangedEventListener(this.rightListener);
        this.arrayRightOnOff.add(tmp_view);
    }

    /**
     * The mask is set after the loop, so it ends at exactly 127 (1+2+4+...+64) or 0, whatever
     * listener calls CF_setSelected may have made.
     */
    private void selectAllLeftTeeth(boolean p_flagSelect) {
        for(int i=0;i<this.arrayLeftOnOff.size();i++) {
            this.arrayLeftOnOff.get(i).CF_setSelected(p_flagSelect);
        }
        if(p_flagSelect) {
            this.leftValue = 127;
            this.flagLeftAllSelected = true;
        }else{
            this.leftValue = 0;
            this.flagLeftAllSelected = false;
        }
    }

    private void selectAllRightTeeth(boolean p_flagSelect) {
        for(int i=0;i<this.arrayRightOnOff.size();i++) {
            this.arrayRightOnOff.get(i).CF_setSelected(p_flagSelect);
        }

        if(p_flagSelect) {
            this.rightValue = 127;
            this.flagRightAllSelected = true;
        }else{
            this.rightValue = 0;
            this.flagRightAllSelected = false;
        }
    }

    public void CE_setOnClickedOkButtonEventListener(OnClickedOkButtonEventListener p_listener) {
        onClickedButtonEventListener = p_listener;
    }

    public int CP_getLeftValue() {
        return this.leftValue;
    }

    public int CP_getReightValue() {
        return this.rightValue;
    }

    /**
     * Clears both sides and both select-all flags, so the next select-all press on either side
     * selects everything.
     */
    public void CF_reset() {
        this.selectAllLeftTeeth(false);
        this.selectAllRightTeeth(false);
    }

    /**
     * Stores the raw value, then sets each of the seven views from its own bit; for example, 5
     * selects views 0 and 2 and clears the rest. Bits above 64 stay in leftValue but match no
     * view, and flagLeftAllSelected is left unchanged.
     */
    public void CF_setLeftValue(int p_value) {
        this.leftValue = p_value;
        if((p_value&1) == 1) { this.arrayLeftOnOff.get(0).CF_setSelected(true); }else { this.arrayLeftOnOff.get(0).CF_setSelected(false); }
        if((p_value&2) == 2) { this.arrayLeftOnOff.get(1).CF_setSelected(true);}else { this.arrayLeftOnOff.get(1).CF_setSelected(false); }
        if((p_value&4) == 4) { this.arrayLeftOnOff.get(2).CF_setSelected(true);}else { this.arrayLeftOnOff.get(2).CF_setSelected(false); }
        if((p_value&8) == 8) { this.arrayLeftOnOff.get(3).CF_setSelected(true);}else { this.arrayLeftOnOff.get(3).CF_setSelected(false); }
        if((p_value&16) == 16) { this.arrayLeftOnOff.get(4).CF_setSelected(true);}else { this.arrayLeftOnOff.get(4).CF_setSelected(false); }
        if((p_value&32) == 32) { this.arrayLeftOnOff.get(5).CF_setSelected(true);}else { this.arrayLeftOnOff.get(5).CF_setSelected(false); }
        if((p_value&64) == 64) { this.arrayLeftOnOff.get(6).CF_setSelected(true);}else { this.arrayLeftOnOff.get(6).CF_setSelected(false); }
    }

    /**
     * Works like CF_setLeftValue, but for the right-hand views and rightValue.
     */
    public void CF_setRightValue(int p_value) {
        this.rightValue = p_value;
        if((p_value&1) == 1) { this.arrayRightOnOff.get(0).CF_setSelected(true); }else { this.arrayRightOnOff.get(0).CF_setSelected(false); }
        if((p_value&2) == 2) { this.arrayRightOnOff.get(1).CF_setSelected(true); }else { this.arrayRightOnOff.get(1).CF_setSelected(false); }
        if((p_value&4) == 4) { this.arrayRightOnOff.get(2).CF_setSelected(true); }else { this.arrayRightOnOff.get(2).CF_setSelected(false); }
        if((p_value&8) == 8) { this.arrayRightOnOff.get(3).CF_setSelected(true); }else { this.arrayRightOnOff.get(3).CF_setSelected(false); }
        if((p_value&16) == 16) { this.arrayRightOnOff.get(4).CF_setSelected(true); }else { this.arrayRightOnOff.get(4).CF_setSelected(false); }
        if((p_value&32) == 32) { this.arrayRightOnOff.get(5).CF_setSelected(true); }else { this.arrayRightOnOff.get(5).CF_setSelected(false); }
        if((p_value&64) == 64) { this.arrayRightOnOff.get(6).CF_setSelected(true); }else { this.arrayRightOnOff.get(6).CF_setSelected(false); }
    }

    /**
     * Called with no arguments when the OK button is clicked; the caller reads the masks through
     * CP_getLeftValue and CP_getReightValue.
     */
    public interface OnClickedOkButtonEventListener {
        public void onClick();
    }
}
