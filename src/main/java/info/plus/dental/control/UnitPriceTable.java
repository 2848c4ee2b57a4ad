/*
 * Builds a table of dental unit rows, one for each option whose count is positive, and keeps a
 * grand total as unit prices are entered. CF_setData must run first: it rebuilds the rows and the
 * two parallel lists of price and row-total views, in the fixed order A through G. CF_setPrice
 * then finds a row by its position in those lists, multiplies the stored count by the price and
 * re-sums every priced row into the total cost view.
 */
package info.plus.dental.control;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.CommonFunction;
import info.plus.dental.R;
import info.plus.dental.data.Data_DentalOption;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class UnitPriceTable extends LinearLayout {
	private LinearLayout linearLayout_contents;
	private TextView textView_totlaCost;
	
	/**
	 * These parallel lists are filled in the same step by unitTableRow, so index i in both refers
	 * to the same row.
	 */
	private ArrayList<TextView> arrPriceTextView = new ArrayList<TextView>();
	private ArrayList<TextView> arrPriceTotleTextView = new ArrayList<TextView>();
	
	public UnitPriceTable(Context context) {
		super(context);
		setUIControl();
	}
	
	public UnitPriceTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUIControl();
	}

	private void setUIControl() {
		LayoutInflater mInflate = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflate.inflate(R.layout.unit_price_table, this, true);
		
		setOrientation(VERTICAL);
		// Five dip is converted to pixels for the padding on each side.
		setPadding(CommonFunction.CF_convertDipToPixel(getContext(), 5), CommonFunction.CF_convertDipToPixel(getContext(), 5)
				, CommonFunction.CF_convertDipToPixel(getContext(), 5), CommonFunction.CF_convertDipToPixel(getContext(), 5));
		
		linearLayout_contents = (LinearLayout)findViewById(R.id.unitPriceTable_linearLayout_unit_price_info);
		textView_totlaCost = (TextView)findViewById(R.id.unitPriceTable_textView_totalCost);
	}
	
	/**
	 * The views and both lists are cleared first, so a second call replaces the rows rather than
	 * appending, and prices set earlier are dropped. Counts of zero or less add no row, so an
	 * index is a position among the added rows, not an option letter: with A at 0 and B at 2,
	 * index 0 is the Implant row.
	 */
	public void CF_setData(Data_DentalOption p_data) {
		linearLayout_contents.removeAllViews();
		arrPriceTextView.clear();
		arrPriceTotleTextView.clear();
		
		if( p_data.CF_getA() > 0 )	unitTableRow("Denture", p_data.CF_getA());
		if( p_data.CF_getB() > 0 )	unitTableRow("Implant", p_data.CF_getB());
		if( p_data.CF_getC() > 0 )	unitTableRow("Pontic(implant)", p_data.CF_getC());
		if( p_data.CF_getD() > 0 )	unitTableRow("Ceramic crown", p_data.CF_getD());
		if( p_data.CF_getE() > 0 )	unitTableRow("Gold crown", p_data.CF_getE());
		if( p_data.CF_getF() > 0 )	unitTableRow("Coping", p_data.CF_getF());
		if( p_data.CF_getG() > 0 )	unitTableRow("Attachment", p_data.CF_getG());
		
	}
	
	/**
	 * p_index must be below the number of rows built by the last CF_setData, or ArrayList.get
	 * throws. The count comes from the plain tag set by unitTableRow, and the product is taken in
	 * long so large values do not wrap: count 3 at price 1,500,000 gives 4,500,000.
	 */
	public void CF_setPrice(int p_index, int p_price) {
		int count = (int)arrPriceTotleTextView.get(p_index).getTag();
		long total_price = (long)count * (long)p_price;
		arrPriceTextView.get(p_index).setText(""+NumberFormat.getNumberInstance(Locale.getDefault()).format(p_price));
		// The row total goes under a keyed tag so the count in the plain tag survives repeated
		// calls on the same row; a keyed setTag needs a resource id, which R.string.tag_price
		// supplies.
		arrPriceTotleTextView.get(p_index).setTag(R.string.tag_price, total_price);
		arrPriceTotleTextView.get(p_index).setText(""+NumberFormat.getNumberInstance(Locale.getDefault()).format(total_price));
		
		// Rows not yet priced have no keyed tag and are skipped, so with rows priced 2 × 100 and 1
		// × 50 and a third left unpriced, the total shows 250.
		long tmp_totalPrice = 0L;
		for( int i = 0; i < arrPriceTotleTextView.size(); i++) {
			Long tmp_price = (Long)arrPriceTotleTextView.get(i).getTag(R.string.tag_price);
			if( tmp_price != null )
			tmp_totalPrice += tmp_price;
		}
		textView_totlaCost.setText(""+NumberFormat.getNumberInstance(Locale.getDefault()).format(tmp_totalPrice));
	}
	
	/**
	 * Builds one horizontal row of four text views and appends its price and total views to the
	 * lists in the same call, keeping their indices aligned.
	 */
	private void unitTableRow(String p_unitName, int p_count) {
		LinearLayout tmp_linearLayout = new LinearLayout(getContext());
		tmp_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Zero width with weights makes the four columns split the row by weight: 29.5%, 10%,
		// 29.5% and 31%, which together fill the whole width.
		LinearLayout.LayoutParams tmp_lpName = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		tmp_lpName.weight = 0.295f;
		LinearLayout.LayoutParams tmp_lpCount = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		tmp_lpCount.weight = 0.1f;
		LinearLayout.LayoutParams tmp_lpPrice = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		tmp_lpPrice.weight = 0.295f;
		LinearLayout.LayoutParams tmp_lpPriceTotal = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		tmp_lpPriceTotal.weight = 0.31f;
		
		TextView tmp_textViewName = new TextView(getContext());
		tmp_textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tmp_textViewName.setTextColor(Color.WHITE);
		tmp_textViewName.setLayoutParams(tmp_lpName);
		tmp_textViewName.setSingleLine();
		tmp_textViewName.setText(p_unitName);
		TextView tmp_textViewCount = new TextView(getContext());
		tmp_textViewCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tmp_textViewCount.setTextColor(Color.rgb(253, 255, 0));
		tmp_textViewCount.setLayoutParams(tmp_lpCount);
		tmp_textViewCount.setSingleLine();
		tmp_textViewCount.setText(""+p_count);
		tmp_textViewCount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		TextView tmp_textViewPrice = new TextView(getContext());
		tmp_textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tmp_textViewPrice.setTextColor(Color.rgb(253, 255, 0));
		tmp_textViewPrice.setLayoutParams(tmp_lpPrice);
		tmp_textViewPrice.setSingleLine();
		tmp_textViewPrice.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		tmp_textViewPrice.setTag(p_count);
		tmp_textViewPrice.setSingleLine();
		// A marquee only scrolls while its view is selected, so setSelected(true) lets a long
		// number scroll instead of being cut off.
		tmp_textViewPrice.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tmp_textViewPrice.setSelected(true);
		TextView tmp_textViewTotalPrice = new TextView(getContext());
		tmp_textViewTotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tmp_textViewTotalPrice.setTextColor(Color.rgb(253, 255, 0));
		tmp_textViewTotalPrice.setLayoutParams(tmp_lpPriceTotal);
		tmp_textViewTotalPrice.setSingleLine();
		tmp_textViewTotalPrice.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// the count is kept as tag so CF_setPrice can compute the row total
		tmp_textViewTotalPrice.setTag(p_count);
		tmp_textViewTotalPrice.setSingleLine();
		tmp_textViewTotalPrice.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tmp_textViewTotalPrice.setSelected(true);
		
		tmp_linearLayout.addView(tmp_textViewName);
		tmp_linearLayout.addView(tmp_textViewCount);
		tmp_linearLayout.addView(tmp_textViewPrice);
		tmp_linearLayout.addView(tmp_textViewTotalPrice);
		
		arrPriceTextView.add(tmp_textViewPrice);
		arrPriceTotleTextView.add(tmp_textViewTotalPrice);

		
		// Rows go into the inner contents layout from unit_price_table rather than into this view,
		// so removeAllViews in CF_setData clears only the rows and keeps the total line.
		linearLayout_contents.addView(tmp_linearLayout);
		
	}

}
