/*
 * Checks the pieces beneath the case flow one at a time, without launching the app: how
 * SelectTeethControl packs teeth into left and right masks, how Data_DentalOptionGroup reads the
 * server's option answer and how its photos decode, and how UnitPriceTable and UnitInfoControl
 * format and total prices. Only the option test talks to the stub server, joining a member and
 * buying coins first. The others build controls on the application context and feed them data
 * directly.
 */
package info.plus.dental;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;

import DraneRia.Crypt.GooslDec;
import info.plus.dental.control.SelectTeethControl;
import info.plus.dental.control.UnitInfoControl;
import info.plus.dental.control.UnitPriceTable;
import info.plus.dental.data.Data_DentalOptionGroup;

import static info.plus.dental.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

/** The rules jobs 9 and 10 rest on: teeth masks, the server's options and photos, price display. */
public class CaseRulesTest extends AppTestBase
{
	@Test
	public void selectTeethControlKeepsOneBitPerToothAndSide()
	{
		SelectTeethControl teeth = new SelectTeethControl(getApplication());
		for(int tooth : new int[] {onOffView_l_1, onOffView_l_3, onOffView_r_7, onOffView_l_3})
			teeth.findViewById(tooth).performClick();
		// Tooth n of a side is bit n-1, so l_1 alone gives 1 and r_7 gives 64; the second click on
		// l_3 clears it again.
		assertEquals("1/64", masks(teeth));
		teeth.findViewById(btn_all_l).performClick();
		teeth.findViewById(onOffView_l_2).performClick();
		// All-left sets bits 0 to 6, which is 127, and clicking l_2 then clears bit 1, leaving
		// 125.
		assertEquals("125/64", masks(teeth));
		teeth.findViewById(btn_all_l).performClick();
		teeth.findViewById(onOffView_r_1).performClick();
		// All-left a second time clears the left side, and r_1 adds 1 to the right side's 64.
		assertEquals("0/65", masks(teeth));
		teeth.findViewById(btn_all_r).performClick();
		// All-right turns on every right tooth, which is 127.
		assertEquals("0/127", masks(teeth));
		teeth.CF_reset();
		teeth.findViewById(onOffView_r_3).performClick();
		// Reset clears both masks, so r_3 alone gives 4.
		assertEquals("0/4", masks(teeth));
		teeth.CF_setLeftValue(5);
		teeth.findViewById(onOffView_l_1).performClick();
		// CF_setLeftValue(5) sets l_1 and l_3, and clicking l_1 clears bit 0, leaving 4.
		assertEquals("4/4", masks(teeth));
	}

	@Test
	public void serverOptionsAndPhotosAreReadAsSent() throws Exception
	{
		String id = newId("rule");
		join(id);
		post("/coin/purchase_coin.php", new JSONObject().put("memberId", id).put("productId", "coin_4000").put("orderId", newId("order")));
		// leftValue 5 asks for left teeth 1 and 3, the case the comment below describes.
		JSONObject answer = post("/dental/list_dentalOption_enc.php", new JSONObject().put("memberId", id).put("dentalArch", "upper")
				.put("leftValue", 5).put("rightValue", 0).put("patientName", "Lee").put("sex", "male").put("age", "42"));
		Data_DentalOptionGroup group = new Data_DentalOptionGroup();
		group.CF_setData(answer.getJSONObject("data"));
		assertEquals("U005000_0.png U005000 3 /z_app/photo/thumb/ 6", group.CF_getImgId() + " " + group.CF_getPrefixImgId() + " "
				+ group.CF_getRemain() + " " + group.CF_getThumbPath() + " " + group.CF_getOptionCount());
		// teeth 1 and 3 of the left side gone: option 3 bridges them with 2 pontics on 3 ceramic crowns
		assertEquals("U005000_3.png [pontic, ceramic] 2 3", group.CF_getOptionImgId(2) + " "
				+ group.CF_getDentalOption(2).CF_getUseUnitName() + " " + group.CF_getDentalOption(2).CF_getC() + " " + group.CF_getDentalOption(2).CF_getD());
		assertEquals("[denture, coping, attachment]", group.CF_getDentalOption(4).CF_getUseUnitName().toString());
		// With 6 options the indexes run from 0 to 5, so index 6 and index -1 give an empty image
		// id and an empty unit list instead of throwing.
		assertEquals("[]", group.CF_getOptionImgId(6) + group.CF_getDentalOption(-1).CF_getUseUnitName());

		// Photos are fetched from the photo host by joining the base path and the image id.
		byte[] raw = new URL(EnvConfig.HOSTNAME_PHOTO + group.CF_getBasePath() + group.CF_getOptionImgId(0)).openStream().readAllBytes();
		// Bytes 1 to 3 of a PNG file read "PNG", and the raw download must not, so what arrives is
		// encoded.
		assertNotEquals("PNG", new String(raw, 1, 3, "ISO-8859-1"));
		// Decoding yields the PNG bytes that BitmapFactory reads.
		byte[] png = new GooslDec().CF_decodeDataFromStream(new ByteArrayInputStream(raw));
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals("480x360", bitmap.getWidth() + "x" + bitmap.getHeight());
		assertEquals(0xFFE53935, bitmap.getPixel(240, 180)); // option 1's red shape
		assertEquals(0xFFFFFFFF, bitmap.getPixel(2, 2));
		// Input made only of zero bytes decodes to an empty array instead of throwing.
		assertEquals(0, new GooslDec().CF_decodeDataFromStream(new ByteArrayInputStream(new byte[30])).length);

		// Setting data again replaces the earlier options; with no option list, the group reports
		// no data and zero options.
		group.CF_setData(new JSONObject().put("remain", 2));
		assertFalse(group.CF_flagHasData());
		assertEquals(0, group.CF_getOptionCount());
	}

	@Test
	public void unitPricesAreFormattedAndTotalledAsTheResultScreenShowsThem() throws Exception
	{
		Data_DentalOptionGroup group = new Data_DentalOptionGroup();
		// Three unit counts are given, so the table shows three unit rows.
		group.CF_setData(new JSONObject("{\"option\":[{\"imgId\":\"x\",\"b\":3,\"e\":2,\"g\":4}]}"));
		UnitPriceTable table = new UnitPriceTable(getApplication());
		table.CF_setData(group.CF_getDentalOption(0));
		// Prices are set by row index, here rows 0 and 2; row 1 has no price and shows empty
		// cells.
		table.CF_setPrice(0, 1250000);
		table.CF_setPrice(2, 1200000000);
		// 3 × 1,250,000 = 3,750,000 and 4 × 1,200,000,000 = 4,800,000,000, which is beyond the int
		// range; the total 4,803,750,000 adds the two, and the unpriced row adds nothing.
		assertEquals("Implant|3|1,250,000|3,750,000|Gold crown|2|||Attachment|4|1,200,000,000|4,800,000,000|Total|4,803,750,000|",
				texts(table).substring("Unit|Qty|Unit price|Amount|".length()));
		table.CF_setPrice(0, 1000);
		// Changing one price recomputes its amount and the total: 3 × 1,000 = 3,000, giving a
		// total of 4,800,003,000.
		assertTrue(texts(table).endsWith("Implant|3|1,000|3,000|Gold crown|2|||Attachment|4|1,200,000,000|4,800,000,000|Total|4,800,003,000|"));

		UnitInfoControl unit = new UnitInfoControl(getApplication());
		EditText price = unit.findViewById(unit_info_control_editText_price);
		price.setText("1250000");
		// The field shows grouping commas, while CF_getData returns only the digits.
		assertEquals("1,250,000 1250000", price.getText() + " " + unit.CF_getData().getString("price"));
		unit.CF_setData(new JSONObject().put("code", "b").put("codename", "Mini").put("price", "12345").put("memo", ""));
		assertEquals("12,345", price.getText().toString());
		// Loading data is not counted as a change made by the member.
		assertFalse(unit.CF_isChanged());
		price.setText("");
		// An empty field reads back as a price of 0.
		assertEquals("0", unit.CF_getData().getString("price"));
	}

	private static String masks(SelectTeethControl teeth)
	{
		return teeth.CP_getLeftValue() + "/" + teeth.CP_getReightValue();
	}

	private static String texts(View view)
	{
		if(view instanceof TextView)
			return ((TextView) view).getText() + "|";
		String all = "";
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all += texts(((ViewGroup) view).getChildAt(i));
		return all;
	}
}
