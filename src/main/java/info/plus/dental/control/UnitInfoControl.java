/*
 * A horizontal form row that shows one code as a label and lets the user edit its name, price and
 * memo, then reports them back as JSON. Values arrive either through CF_setCodeInfo, which fills
 * defaults, or through CF_setData, which also records the loaded text as the baseline that
 * CF_isChanged compares against. An inner watcher reformats the price field with grouping
 * separators on every edit, and CF_getPrice strips the commas again so callers get a plain digit
 * string.
 */
package info.plus.dental.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitInfoControl extends LinearLayout {

	private TextView textView_code;
	private EditText editText_codeName;
	private EditText editText_price;
	private EditText editText_memo;
	private String code;
	/**
	 * Baselines for CF_isChanged stay empty unless CF_setData loads the matching key, so after
	 * CF_setCodeInfo alone the price "1" already differs and the row reports changed.
	 */
	private String orginalCodeName = "";
	private String originalPrice = "";
	private String originalmemo = "";

	public UnitInfoControl(Context context) {
		super(context);
		setUIControl();
	}
	
	public UnitInfoControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUIControl();
	}

	private void setUIControl() {
		// Inflating with attachToRoot true makes the layout's children children of this view,
		// which is why findViewById below finds them.
		LayoutInflater mInflate = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflate.inflate(R.layout.unit_info_control, this, true);

		setOrientation(HORIZONTAL);
		
		textView_code = (TextView)findViewById(R.id.unit_info_control_textView_label);
		editText_codeName = (EditText)findViewById(R.id.unit_info_control_editText_codeName);
		editText_price = (EditText)findViewById(R.id.unit_info_control_editText_price);
		editText_memo = (EditText)findViewById(R.id.unit_info_control_editText_memo);

		// The watcher is attached once here, so every later setText on the price field, including
		// those in CF_setCodeInfo and CF_setData, passes through the formatter.
		editText_price.addTextChangedListener(new MoneyformatTextWatcher(editText_price));

	}
	
	/**
	 * Fills a fresh row: the label shows the upper-cased code with "-code" appended, the price
	 * starts at 1 and the memo defaults to the code itself; the baselines are not touched.
	 */
	public void CF_setCodeInfo(String p_code, String p_codeName) {
		code = p_code;
		textView_code.setText(code.toUpperCase(Locale.getDefault())+"-code");
		editText_codeName.setText(p_codeName);
		editText_price.setText("1");
		editText_memo.setText(p_code);
	}
	
	public JSONObject CF_getData() throws JSONException {
		JSONObject tmp_jsonObject = new JSONObject();
		
		tmp_jsonObject.put("code", code);
		tmp_jsonObject.put("codename", editText_codeName.getText().toString());
		// Price goes out as the comma-stripped string from CF_getPrice, so "12,500" becomes
		// "12500" and an empty field becomes "0".
		tmp_jsonObject.put("price", CF_getPrice());
		tmp_jsonObject.put("memo", editText_memo.getText().toString());
		
		return tmp_jsonObject;
	}
	
	/**
	 * Only keys present in the object are applied, so a missing key leaves that field and its
	 * baseline as they were. Each baseline is read back after setText, so it holds the
	 * watcher-formatted text (price 12000 is stored as "12,000" in an English locale), matching
	 * what CF_isChanged later reads.
	 */
	public void CF_setData(JSONObject p_jsonObject) throws JSONException {
		if( p_jsonObject.has("code") ) {
			code = p_jsonObject.getString("code");
			textView_code.setText(code.toUpperCase(Locale.getDefault())+"-code");
		}

		if( p_jsonObject.has("codename") ) {
			editText_codeName.setText(p_jsonObject.getString("codename"));
			orginalCodeName = editText_codeName.getText().toString();
		}

		if( p_jsonObject.has("price") ) {
			int tmp_price = p_jsonObject.getInt("price");
			editText_price.setText(""+tmp_price);
			originalPrice = editText_price.getText().toString();
		}

		if( p_jsonObject.has("memo") ) {
			editText_memo.setText(p_jsonObject.getString("memo"));
			originalmemo = editText_memo.getText().toString();
		}
	}

	public String CF_getCode() {
		return code;
	}
	public String CF_getCodeName() {
		return editText_codeName.getText().toString();
	}
	/**
	 * Only commas are removed; text that is blank after trimming is reported as "0", otherwise the
	 * untrimmed rest is returned.
	 */
	public String CF_getPrice() {
		String tmp_price = editText_price.getText().toString();
		tmp_price = tmp_price.replaceAll("[,]", "");
		if( tmp_price.trim().equals("") ) tmp_price = "0";
		
		return tmp_price;
	}
	public String CF_getMemo() {
		return editText_memo.getText().toString();
	}
	public void CF_setHint(String p_hintCodeName, String p_price, String p_memo) {
		editText_codeName.setHint(p_hintCodeName);
		editText_price.setHint(p_price);
		editText_memo.setHint(p_memo);
	}

	
	/**
	 * Memo may be empty; only name and price are required to be non-empty.
	 */
	public boolean CF_getFlagInputOk() {
		boolean tmp_flagOk = true;
		
		if( editText_codeName.getText().length() == 0
		|| editText_price.getText().length() == 0 ) {
			tmp_flagOk = false;
		}
		return tmp_flagOk;
	}
	
	/**
	 * Compares the current text of each field with the baselines from CF_setData and stops at the
	 * first difference.
	 */
	public boolean CF_isChanged() {
		boolean tmp_flagChanged = false;

		if( !editText_codeName.getText().toString().equals(orginalCodeName) ) tmp_flagChanged = true;
		else if( !editText_price.getText().toString().equals(originalPrice) ) tmp_flagChanged = true;
		else if( !editText_memo.getText().toString().equals(originalmemo) ) tmp_flagChanged = true;
		
		return tmp_flagChanged;
	}

	private class MoneyformatTextWatcher implements TextWatcher {
	    private final WeakReference<EditText> editTextWeakReference;
	    
	    public MoneyformatTextWatcher(EditText p_editText) {
	        // The field is held only weakly; once it has been collected, afterTextChanged does
	        // nothing.
	        editTextWeakReference = new WeakReference<EditText>(p_editText);
	    }
	    
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    
	    @Override
	    public void afterTextChanged(Editable s) {
	    	EditText tmp_editText = editTextWeakReference.get();
	    	
	    	if( tmp_editText != null ) {
	    		String tmp_str = s.toString();
	        	
	        	if( tmp_str.length() > 0 ) {
	        		try {
	        			// Commas and dots are both stripped before parsing, so editing "12,345"
	        			// into "12,3456" is reparsed as 123456 and shown as "123,456". Text that
	        			// still isn't a number makes BigDecimal throw, and the empty catch leaves
	        			// the text as typed.
	        			tmp_str = tmp_str.replaceAll("[,.]", "");
	        			
	        			BigDecimal tmp_bitDecimal = new BigDecimal(tmp_str).setScale(2,BigDecimal.ROUND_FLOOR);

	        			tmp_str = NumberFormat.getNumberInstance(Locale.getDefault()).format(tmp_bitDecimal);//to thousands
		        			
	        			// Detaching before setText stops this callback from firing again on its
	        			// own output; the cursor is then moved to the end because setText resets
	        			// it.
	        			tmp_editText.removeTextChangedListener(this);// Remove listener
	        			tmp_editText.setText(tmp_str);
	        			tmp_editText.setSelection(tmp_str.length());// Set Cursor
	        			tmp_editText.addTextChangedListener(this);// Add back the listener
	        		}
	        		catch(Exception e) { }
	        	}
	    	}
	    }
	}

}//class
