/*
 * Shows point-history rows parsed from a server JSON array. CF_setData empties four parallel lists
 * and then appends one entry to each list for every JSON object, so index i in each list describes
 * the same row. getCount uses the size of the date list. getView binds one row from the four
 * lists, reusing the row's cached TextViews through its tag.
 */
package info.plus.dental.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.plus.dental.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 회원 포인트 히스토리
 */
public class HistoryAdapter extends BaseAdapter {

    /**
     * Parameter
     */
    Context context;
    private int layoutResourceId;                       // View Layout
    ArrayList<String> arrayList_date;                   // Date 정보
    ArrayList<String> arrayList_flagUseValue;           // Type 정보
    ArrayList<String> arrayList_price;                  // 항목 비용 정보
    ArrayList<Integer> arrayList_point;                 // 항목 포인트 정보

    public HistoryAdapter(Context p_context, int p_layoutResourceId) {
        super();
        context = p_context;
        layoutResourceId = p_layoutResourceId;

        // The four lists are filled in lockstep, and getView reads all of them with the same
        // position. They must therefore stay the same length.
        arrayList_date = new ArrayList<String>();
        arrayList_flagUseValue = new ArrayList<String>();
        arrayList_price = new ArrayList<String>();
        arrayList_point = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return arrayList_date.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the row that was bound most recently. It is reassigned on every getView call, so it
     * only has meaning within that call.
     */
    private ViewHolder viewHolder;
    @Override
    public View getView(final int p_position, View p_convertView, ViewGroup p_viewGroup) {
        View row = p_convertView;

        if(row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(layoutResourceId, p_viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.textView_date = (TextView)row.findViewById(R.id.list_item_history_textView_date);
            viewHolder.textView_price = (TextView)row.findViewById(R.id.list_item_history_textView_price);
            viewHolder.textView_type = (TextView)row.findViewById(R.id.list_item_history_textView_flagUse);
            viewHolder.textView_point = (TextView)row.findViewById(R.id.list_item_history_textView_point);
            // Marks the price view as selected, which Android needs before a marquee ellipsis can
            // scroll, if the layout sets one.
            viewHolder.textView_price.setSelected(true);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)row.getTag();
        }

        viewHolder.textView_date.setText(arrayList_date.get(p_position));
        viewHolder.textView_type.setText(arrayList_flagUseValue.get(p_position));
        viewHolder.textView_price.setText(arrayList_price.get(p_position));

        // The type text is compared case-insensitively, so "Purchase" and "PURCHASE" both show the
        // price. Other rows use INVISIBLE rather than GONE, so the price keeps its space in the
        // layout.
        if(arrayList_flagUseValue.get(p_position).toLowerCase(Locale.getDefault()).equals("purchase")) {
            viewHolder.textView_price.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textView_price.setVisibility(View.INVISIBLE);
        }

        int tmp_point = arrayList_point.get(p_position).intValue();

        // Zero and positive values get a leading plus in light blue, e.g. 30 shows "+30". Negative
        // values already carry their minus sign, e.g. -30 shows "-30", in dark grey.
        if(tmp_point >= 0) {
            viewHolder.textView_point.setText("+" + tmp_point);
            viewHolder.textView_point.setTextColor(Color.rgb(139, 231, 254));
        } else {
            viewHolder.textView_point.setText("" + tmp_point);
            viewHolder.textView_point.setTextColor(Color.rgb(51, 51, 51));
        }

        return row;
    }

    class ViewHolder {
        TextView textView_date;
        TextView textView_price;
        TextView textView_type;
        TextView textView_point;
    }

    /** 데이터 삭제 **/
    private void clear() {
        arrayList_date.clear();
        arrayList_flagUseValue.clear();
        arrayList_point.clear();
        arrayList_price.clear();
    }

    /**
     * 서버로부터 응답 받은 JSON 정보중 필요한 데이터 저장
     * @param p_jsonArray - 서버로부터 응답받은 JSON Array 정보
     * @throws JSONException
     */
    public void CF_setData(JSONArray p_jsonArray) throws JSONException {
        // Replaces rather than appends, so earlier rows are dropped before parsing.
        clear();

        for(int i = 0; i < p_jsonArray.length(); i++) {
            // If an element is not an object, getJSONObject throws JSONException. The lists are
            // then left partly filled, because clear has already run, and notifyDataSetChanged is
            // skipped.
            JSONObject tmp_jsonData = p_jsonArray.getJSONObject(i);

            // Each missing key gets a placeholder, "" for text and 0 for points, so the four lists
            // stay the same length.
            if(tmp_jsonData.has("d")) {
                arrayList_date.add(tmp_jsonData.getString("d"));
            } else {
                arrayList_date.add("");
            }

            if(tmp_jsonData.has("t")) {
                arrayList_flagUseValue.add(tmp_jsonData.getString("t"));
            } else {
                arrayList_flagUseValue.add("");
            }

            if(tmp_jsonData.has("p")) {
                arrayList_price.add(tmp_jsonData.getString("p"));
            } else {
                arrayList_price.add("");
            }

            if(tmp_jsonData.has("c")) {
                // getInt accepts a number or a numeric string such as "12". Any other value throws
                // JSONException.
                arrayList_point.add(tmp_jsonData.getInt("c"));
            } else {
                arrayList_point.add(0);
            }
        }

        notifyDataSetChanged();
    }
}
