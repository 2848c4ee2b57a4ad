/*
 * Builds one row per unit name: a label followed by one button for each option that the local
 * database returns for that unit and the current user. Each button carries its row index and price
 * as view tags. A click, or a row's initial choice, goes through selectedUnitEvent, which reports
 * the row, option position and price to the listener and highlights only that button in its row.
 * CF_setData rebuilds every row from scratch.
 */
package info.plus.dental.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.CommonFunction;
import info.plus.dental.CustomSQLLiteOpenHelper;
import info.plus.dental.R;
import info.plus.dental.SharedPreferencesFunc;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectUnitTypeControl extends LinearLayout {

    private OnSelectedUnitTypeEventListener listener;

    /**
     * The outer index is the row (unit) index, and each inner list holds that row's buttons in
     * JSON array order; selectedUnitEvent relies on this to turn a button into its position.
     */
    ArrayList<ArrayList<View>> arrSelectView = new ArrayList<ArrayList<View>>();
    public SelectUnitTypeControl(Context context) { super(context); setUIControl();}

    public SelectUnitTypeControl(Context context, AttributeSet attrs) { super(context, attrs); setUIControl(); }

    private void setUIControl() {
        this.setOrientation(VERTICAL);
    }

    /**
     * The label takes 0.2 of the row weight and each button 0.16. p_selectedIndex must be a valid
     * button position, so an empty JSON array makes the lookup at the end of this method throw.
     */
    private void addUnitTypeView(final int p_index, int p_selectedIndex, String p_unitName, JSONArray p_jsonArray) throws JSONException {
        final ArrayList<View> tmp_arrSelectContrl = new ArrayList<View>();

        LinearLayout tmp_layout = new LinearLayout(this.getContext());
        tmp_layout.setOrientation(HORIZONTAL);
        tmp_layout.setPadding(0, CommonFunction.CF_convertDipToPixel(this.getContext(),10),0,0);
        LinearLayout.LayoutParams tmp_lpLabel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tmp_lpLabel.weight = 0.2f;
        tmp_lpLabel.gravity = Gravity.CENTER_VERTICAL;
        TextView tmp_textView = new TextView(this.getContext());
        tmp_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f);
        tmp_textView.setTextColor(Color.WHITE);
        tmp_textView.setText(p_unitName);
        tmp_textView.setSingleLine();
        tmp_textView.setLayoutParams(tmp_lpLabel);

        tmp_layout.addView(tmp_textView);

        // A missing codename gives an empty label, and a missing price gives 0.
        for(int i=0;i<p_jsonArray.length();i++){
            JSONObject tmp_jsonObject = p_jsonArray.getJSONObject(i);
            String tmp_codename = "";
            int tmp_price = 0;
            if(tmp_jsonObject.has("codename")) {
                tmp_codename = tmp_jsonObject.getString("codename");
            }
            if(tmp_jsonObject.has("price")) {
                tmp_price = tmp_jsonObject.getInt("price");
            }
            Button tmp_btn = this.addUnitTypeControlButton(tmp_layout,p_index,tmp_codename,tmp_price);
            tmp_arrSelectContrl.add(tmp_btn);
        }
        // The row is added before the initial selection because selectedUnitEvent finds the row
        // through arrSelectView.get(p_index).
        this.arrSelectView.add(tmp_arrSelectContrl);
        this.addView(tmp_layout);
        this.selectedUnitEvent(tmp_arrSelectContrl.get(p_selectedIndex));
    }

    private Button addUnitTypeControlButton(LinearLayout p_layout, int p_unitIndex, String p_codeName, int p_price) {
        final LinearLayout.LayoutParams tmp_lpButton = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tmp_lpButton.weight = 0.16f;
        tmp_lpButton.leftMargin = CommonFunction.CF_convertDipToPixel(this.getContext(),2);
        tmp_lpButton.rightMargin = CommonFunction.CF_convertDipToPixel(this.getContext(),2);

        Button tmp_btn = new Button(this.getContext());
        tmp_btn.setLayoutParams(tmp_lpButton);
        tmp_btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        tmp_btn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tmp_btn.setText(p_codeName);
        tmp_btn.setSingleLine();
        tmp_btn.setBackgroundResource(R.drawable.btn_rectangle_sky_selector_2);
        tmp_btn.setPadding(
                CommonFunction.CF_convertDipToPixel(this.getContext(),5),CommonFunction.CF_convertDipToPixel(this.getContext(),10),
                CommonFunction.CF_convertDipToPixel(this.getContext(),5),CommonFunction.CF_convertDipToPixel(this.getContext(),10)
        );
        // The tags are keyed by string resource ids so that the two values do not overwrite each
        // other or the plain view tag.
        tmp_btn.setTag(R.string.tag_index, p_unitIndex);
        tmp_btn.setTag(R.string.tag_price, p_price);

        tmp_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedUnitEvent(v);
            }
        });
        p_layout.addView(tmp_btn);
        return tmp_btn;
    }

    private void selectedUnitEvent(View p_view) {
        Integer tmp_index = (Integer)p_view.getTag(R.string.tag_index);
        Integer tmp_price = (Integer)p_view.getTag(R.string.tag_price);
        // Views without both tags are ignored.
        if(tmp_index==null || tmp_price==null) { return; }
        // With no listener set, nothing is reported and no highlight changes, so the listener
        // should be set before CF_setData for the initial choices to show.
        if(this.listener!=null) {
            ArrayList<View> tmp_arr = this.arrSelectView.get(tmp_index);
            int tmp_selectedIndex = tmp_arr.indexOf(p_view);
            this.listener.onSelected(tmp_index, tmp_selectedIndex, tmp_price);

            // Only the clicked button in this row ends up selected; other rows are untouched.
            for(int i = 0; i<tmp_arr.size(); i++) {
                if (tmp_selectedIndex==i) {
                    tmp_arr.get(i).setSelected(true);
                }else {
                    tmp_arr.get(i).setSelected(false);
                }
            }
        }
    }

    /**
     * p_sparseIntSelectedIndex maps a row index to its initial option and defaults to 0 when it is
     * null or has no entry for that row.
     */
    public void CF_setData(ArrayList<String> p_arrUnitName, SparseIntArray p_sparseIntSelectedIndex) throws JSONException {

        // Both the list and the child views are cleared so that row indexes restart at 0 and stay
        // in line with arrSelectView.
        this.arrSelectView.clear();
        removeAllViews();
        CustomSQLLiteOpenHelper tmp_helper = new CustomSQLLiteOpenHelper(this.getContext().getApplicationContext());
        SQLiteDatabase tmp_sqliteDatabase = tmp_helper.getReadableDatabase();
        String tmp_memberId = SharedPreferencesFunc.getUserId(this.getContext());
        for(int i=0;i<p_arrUnitName.size();i++) {
            String tmp_unitName = p_arrUnitName.get(i);
            JSONArray tmp_jsonArray = tmp_helper.CF_getUnitInfo(tmp_sqliteDatabase, tmp_unitName, tmp_memberId, false);
            // Capitalises the first character for the label, so "crown" shows as "Crown"; an empty
            // unit name makes substring throw.
            String tmp_labelName = tmp_unitName.substring(0, 1).toUpperCase(Locale.getDefault()) + tmp_unitName.substring(1);
            int tmp_selectedItemIndex = 0;

            if(p_sparseIntSelectedIndex!=null) {
                tmp_selectedItemIndex = p_sparseIntSelectedIndex.get(i, 0);
            }
            this.addUnitTypeView(i, tmp_selectedItemIndex, tmp_labelName, tmp_jsonArray);
        }
        // The database and helper are opened and closed inside this call, so none are held between
        // rebuilds.
        tmp_sqliteDatabase.close();
        tmp_helper.close();
    }

    public void CE_setOnSelectedUnitTypeEventListener(OnSelectedUnitTypeEventListener p_listener) {
        this.listener = p_listener;
    }

    public interface OnSelectedUnitTypeEventListener {
        public void onSelected(int unitIndex, int selectedIndex, int price);
    }
}
