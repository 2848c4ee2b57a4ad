/*
 * Drives the unit price screens end to end, from the contents menu and the settings page, against
 * the test server, and checks the table, the local price database, the per-member update count and
 * the server copy after each step. Tests build a member, open the table and wait for its download.
 * Server state is changed behind the app's back with setOnServer, and the results are read back
 * through row, local, serverGold and count. Dialogs are answered by clicking their left or right
 * button and then letting the main looper run. Exported and imported price files live under
 * external storage.
 */
package info.plus.dental;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import info.plus.dental.activity.*;
import info.plus.dental.control.*;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 to 20: unit price table, edit a unit, export, import, send or delete a price file. */
public class PriceJobsTest extends AppTestBase
{
	/**
	 * ZEROS is a freshly filled unit row as the table prints it. SYNC is the dialog shown whenever
	 * the app's update count lags the server's.
	 */
	private static final String ZEROS = "[0, 0, 0, 0, 0]", SYNC = "Your unit price information needs to be updated.";
	/**
	 * Row indexes in the price table: the tests expect denture prices in row 0 and gold prices in
	 * row 4.
	 */
	private static final int DENTURE = 0, GOLD = 4;
	/**
	 * Every custom dialog is answered through these two buttons, left for OK and right for NO.
	 */
	private static final int OK = R.id.custom_dialog_leftButton, NO = R.id.custom_dialog_rightButton;

	@Test
	public void unitPriceTableSyncsWithNewerServerSet() throws Exception
	{
		// Each test makes its own member, so counts and prices on the shared server start from
		// zero.
		String id = newId("table");
		var config = settings(member(id));
		// The count sent is the member's current update count, which is 0 for a new member. After
		// the sync, the app's own count is expected to have caught up to 1.
		setOnServer(id, 0, "goldJson", 1000, 2000, 3000, 4000, 12000); // from another device
		tap(config, R.id.activity_config_button_manageUnitPrice);
		var table = next(config, Activity_ManageUnitPrice.class);
		// The first drawing comes from the local defaults, before the server's answer has been
		// compared.
		for(int i = 0; i < 7; i++)
			assertEquals(ZEROS, row(table, i));
		waitFor(() -> dialogText() != null);
		assertEquals(SYNC, dialogText());
		press(OK);
		// Prices are drawn with thousands grouping, so 12000 shows as "12,000".
		waitFor(() -> row(table, GOLD).equals("[1,000, 2,000, 3,000, 4,000, 12,000]"));
		assertEquals(12000, local("gold", id, 4));
		assertEquals(ZEROS, row(table, DENTURE)); // the server has no denture set: kept
		// A single sync lifts the member's count from 0 to 1. The second server save at count 1
		// takes it to 2.
		assertEquals(1, count(id));
		// The unit buttons and the price rows are separate sibling groups. Matching bottoms in
		// each of the 7 positions keeps a price row level with the button it belongs to.
		var buttons = (ViewGroup) table.findViewById(R.id.activity_manageUnitPrice_button_denture).getParent();
		var rows = (ViewGroup) table.findViewById(R.id.activity_manageUnitPrice_talbRow1).getParent();
		for(int i = 0; i < 7; i++) // each price row stands beside its unit button
			assertEquals(buttons.getChildAt(i).getBottom(), rows.getChildAt(i).getBottom());

		setOnServer(id, 1, "dentureJson", 5, 6, 7, 8, 9);
		// The refresh button pulls the newer set without going through the sync dialog.
		tap(table, R.id.activity_manage_unit_price_buton_refresh);
		waitFor(() -> row(table, DENTURE).equals("[5, 6, 7, 8, 9]"));
		assertEquals(2, count(id));
	}

	@Test
	public void editUnitPricesSavesOnServerAndRedrawsTable() throws Exception
	{
		String id = newId("edit");
		var table = tableFromMenu(member(id)).get();
		var modify = editGoldB(table, "12500");
		tap(modify, R.id.activity_modifyUnitPrice_button_save);
		waitFor(() -> dialogText() != null);
		assertEquals("Saved successfully.", dialogText());
		press(OK);
		// The modify screen finishes with a result, and the table redraws only once that result is
		// handed back to it.
		shadowOf(table).callOnActivityResult(0, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		// Typing into control b changes the second cell, so "12500" lands in position 1 as
		// "12,500".
		assertEquals("[0, 12,500, 0, 0, 0]", row(table, GOLD));
		assertEquals(12500, local("gold", id, 1));
		assertEquals(12500, serverGold(id, 1));
		assertEquals(1, count(id));
	}

	@Test
	public void editWithStalePriceCountSavesNothingThenTableReloadsServerSet() throws Exception
	{
		String id = newId("stale");
		var controller = tableFromMenu(member(id));
		var table = controller.get();
		// The server's count moves to 1 while the app still holds 0, so the save below goes out
		// with an out-of-date count.
		setOnServer(id, 0, "goldJson", 7, 7, 7, 7, 7); // another device saved first
		var modify = editGoldB(table, "500");
		// The table goes to the background as it would while the modify screen is in front, so the
		// later resume reproduces coming back to it.
		controller.pause();
		tap(modify, R.id.activity_modifyUnitPrice_button_save);
		waitFor(() -> dialogText() != null);
		assertEquals(SYNC, dialogText());
		// The refusal leaves everything untouched: the local price, the server price and the count
		// stay at 0, 7 and 0.
		assertEquals(0, local("gold", id, 1));
		assertEquals(7, serverGold(id, 1));
		assertEquals(0, count(id));

		press(OK);
		shadowOf(table).callOnActivityResult(0, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		controller.resume(); // no tap on refresh
		// The reload is driven by the resume alone, and it also lifts the count to 1.
		waitFor(() -> row(table, GOLD).equals("[7, 7, 7, 7, 7]"));
		assertEquals(1, count(id));
	}

	@Test
	public void exportWritesDentplanFileAndAsksBeforeOverwriting() throws Exception
	{
		String id = newId("export");
		var main = member(id);
		setOnServer(id, 0, "goldJson", 100, 200, 300, 400, 500);
		var table = tableFromMenu(main).get(); // gets the gold prices
		tap(table, R.id.activity_manageUnitPrice_button_improtExport);
		var io = next(table, Activity_ImportExport.class);
		tap(io, R.id.activity_import_button_export);
		// A name that climbs out of the storage root is refused, and no file is created outside
		// it.
		exportAs(io, "../prices");
		assertEquals("Please enter a valid file name.", dialogText());
		assertFalse(external("../prices.dentplan").exists());
		press(OK);

		// The export appends ".dentplan" to the typed name.
		var file = external("prices_kim.dentplan");
		exportAs(io, "prices_kim");
		assertEquals("Exported successfully.\r\n(path : root/prices_kim.dentplan)", dialogText());
		var json = new JSONObject(read(file));
		// One key per unit: 7 unit arrays.
		assertEquals(7, json.length());
		// The exported gold entry b carries the server's second price, 200, in the same shape that
		// prices builds.
		assertEquals("{\"code\":\"b\",\"codename\":\"B\",\"price\":200,\"memo\":\"\"}", json.getJSONArray("gold").getString(1));
		press(OK);

		// An existing file with the target name makes the next export ask before writing.
		write(file.getName(), "old");
		tap(io, R.id.activity_import_button_export);
		exportAs(io, "prices_kim");
		assertEquals("prices_kim.dentplan exists.\r\nDo you wish to overwrite?", dialogText());
		press(NO);
		assertEquals("old", read(file));
		// The name field still holds "prices_kim", so pressing export again brings back the
		// overwrite question. OK then replaces "old" with the same JSON as the first export.
		tap(io, R.id.activity_import_button_export2);
		press(OK);
		assertEquals(json.toString(), read(file));
	}

	@Test
	public void importReplacesPricesAndTableReloads() throws Exception
	{
		String id = newId("import");
		var main = member(id);
		// For example, gold (4 letters) gets 400 and denture (7 letters) gets 700, so both can be
		// told apart after the reload.
		var content = new JSONObject(); // each unit's first price is 100 times its name's length
		for(String unit : new String[]{"denture", "implant", "pontic", "ceramic", "gold", "coping", "attachment"})
			content.put(unit, new JSONArray(prices(unit.length() * 100, 2, 3, 4, 5)));
		// Files.write does not create parent folders, so the Download folder is made first.
		assertTrue(external("Download").mkdirs());
		write("Download/clinic.dentplan", content.toString());

		var controller = tableFromMenu(main);
		var table = controller.get();
		tap(table, R.id.activity_manageUnitPrice_button_improtExport);
		// The table is paused and stopped as it would be while the import screen covers it, and
		// later restarted to reload.
		controller.pause().stop();
		var io = next(table, Activity_ImportExport.class);
		// The import list must show exactly one file, which is why each test writes only one.
		var list = listed(io);
		list.performItemClick(list.getChildAt(0), 0, 0);
		tap(io, R.id.activity_import_button_import);
		assertEquals("It's changing your unit price data by the file, 'clinic'.", dialogText());
		press(OK);
		waitFor(() -> "The unit prices have been updated.".equals(dialogText()));
		assertEquals(400, local("gold", id, 0));
		assertEquals(400, serverGold(id, 0));
		assertEquals(1, count(id));

		press(OK);
		io.onBackPressed();
		// The table opened the import screen with request code 1, and the result is routed back
		// under that code.
		shadowOf(table).callOnActivityResult(1, shadowOf(io).getResultCode(), shadowOf(io).getResultIntent());
		controller.restart().resume();
		waitFor(() -> row(table, GOLD).equals("[400, 2, 3, 4, 5]"));
		assertEquals("[700, 2, 3, 4, 5]", row(table, DENTURE));
	}

	@Test
	public void errorPageInPlaceOfAnswerEndsEachWaitWithServerError() throws Exception
	{
		String id = newId("errpage");
		var main = member(id);
		// Inside withErrorPage the server answers with an error page. Each wait must end with the
		// server-error handling rather than hang on the progress dialog.
		withErrorPage(() -> {
			tableFromMenu(main); // downloads the prices
			waitForServerError();
			table(); // checks the update count
			waitForServerError();
		});
		var table = tableFromMenu(main).get();
		var modify = editGoldB(table, "12500");
		withErrorPage(() -> {
			tap(modify, R.id.activity_modifyUnitPrice_button_save);
			waitForServerError();
		});
		// A failed save keeps the modify screen open.
		assertFalse(modify.isFinishing());

		var content = new JSONObject();
		for(String unit : new String[]{"denture", "implant", "pontic", "ceramic", "gold", "coping", "attachment"})
			content.put(unit, new JSONArray(prices(1, 2, 3, 4, 5)));
		assertTrue(external("Download").mkdirs());
		write("Download/clinic.dentplan", content.toString());
		tap(table, R.id.activity_manageUnitPrice_button_improtExport);
		var io = next(table, Activity_ImportExport.class);
		var list = listed(io);
		list.performItemClick(list.getChildAt(0), 0, 0);
		tap(io, R.id.activity_import_button_import);
		withErrorPage(() -> {
			press(OK);
			waitForServerError();
		});
		// A failed import changes neither the local gold price nor the count.
		assertEquals(0, local("gold", id, 0));
		assertEquals(0, count(id));
	}

	@Test
	public void sendOrDeletePriceFile() throws Exception
	{
		var main = member(newId("send"));
		var file = write("prices_a.dentplan", "{}");
		// Storage permissions are granted before the import/export screen starts, as the settings
		// test does for the same button.
		shadowOf(getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		var config = settings(main);
		tap(config, R.id.activity_config_button_importExport);
		var io = next(config, Activity_ImportExport.class);
		var list = listed(io);
		list.performItemClick(list.getChildAt(0), 0, 0);
		tap(io, R.id.activity_import_button_sendEmail);
		assertEquals("It will send this email attatched the file, 'prices_a'.", dialogText());
		press(OK);
		// The started activity is a chooser. The actual send intent is wrapped inside it under
		// EXTRA_INTENT.
		Intent send = shadowOf(io).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // the chooser's
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("content://info.plus.dental.picture/external/prices_a.dentplan", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		click(list.getChildAt(0), R.id.list_item_import_button_delete);
		assertEquals("Delete this file?\r\n(prices_a.dentplan)", dialogText());
		press(OK);
		// After deleting the only file, the list's empty text is shown.
		assertFalse(file.exists());
		assertEquals(View.VISIBLE, io.findViewById(R.id.activity_import_textView_empty).getVisibility());
	}

	@Test
	public void unitTablesKeepEachMembersPricesApart() throws Exception
	{
		// Works on the database helper directly, with two members in one database.
		var helper = new CustomSQLLiteOpenHelper(getApplication());
		var db = helper.getWritableDatabase();
		helper.CF_setDefaultUnitData(db, "kim001", false);
		helper.CF_setDefaultUnitData(db, "lee001", false);
		// Filling defaults marks kim001's unit info as saved.
		assertTrue(helper.CF_getFlagUnitInfoSaved(db, "kim001", false));

		helper.CF_deleteUnitInfo(db, "gold", "kim001", false); // replaced, written out of code order
		// The price is 100 per letter position: c gives 300, a gives 100, b gives 200. Reading
		// back in code order yields [100, 200, 300].
		for(String code : new String[]{"c", "a", "b"})
			helper.CF_insertUnitInfo(db, "gold", "kim001", code, code.toUpperCase(), (code.charAt(0) - 'a' + 1) * 100 + "", "", false);
		assertEquals("[100, 200, 300]", helper.CF_getUnitPrice(db, "gold", "kim001", false).toString());
		// Replacing kim001's gold rows leaves lee001's gold row at zeros.
		assertEquals(ZEROS, helper.CF_getUnitPrice(db, "gold", "lee001", false).toString());

		helper.CF_deleteUnitInfo(db, "coping", "lee001", false);
		// Removing one unit from lee001 clears lee001's saved flag, while kim001's stays set.
		assertFalse(helper.CF_getFlagUnitInfoSaved(db, "lee001", false));
		assertTrue(helper.CF_getFlagUnitInfoSaved(db, "kim001", true));
	}

	@Test
	public void upToDateTableDoesNotSyncAndCountIsKeptPerMember() throws Exception
	{
		String a = newId("cnta"), b = newId("cntb");
		// b joins but does not log in yet, so its count and prices stay at their start values.
		join(b);
		member(a);
		setOnServer(a, 0, "goldJson", 9, 9, 9, 9, 9);
		var table = table();
		waitFor(() -> dialogText() != null); // a's copy is stale: synced
		press(OK);
		waitFor(() -> row(table, GOLD).startsWith("[9"));

		login(b); // b's copy is up to date
		var tableB = table();
		answered();
		// No dialog for b: its count matches the server's, so the table makes no sync offer.
		assertNull(dialogText());
		assertEquals(ZEROS, row(tableB, GOLD));
		// Syncing a's table raised only a's count.
		assertEquals(1, count(a));
	}

	@Test
	public void priceFieldGroupsDigitsAndReadsBackPlainNumbers() throws Exception
	{
		var control = new UnitInfoControl(getApplication());
		EditText price = control.findViewById(R.id.unit_info_control_editText_price);
		// The field shows the price grouped with commas.
		control.CF_setData(new JSONObject().put("code", "b").put("price", "1234567"));
		assertEquals("1,234,567", price.getText().toString());
		price.setText("1234567"); // the same value typed again
		// A change is judged on the plain number, so retyping 1234567 without commas is not a
		// change.
		assertFalse(control.CF_isChanged());
		price.setText("1234568");
		assertTrue(control.CF_isChanged());
		assertEquals("1234568", control.CF_getData().getString("price"));
		price.setText("");
		// An empty field reads back as "0".
		assertEquals("0", control.CF_getPrice());
	}

	/**
	 * Joins and logs in, returning the main screen on the contents page.
	 */
	private static Activity_Main member(String id) throws Exception
	{
		join(id);
		return login(id);
	}

	private static Activity_Main login(String id)
	{
		Activity_Main main = launchApp();
		logIn(main, id);
		return main;
	}

	private static Activity_Config settings(Activity_Main main)
	{
		tap(main, R.id.fragment_contents_button_setting);
		return next(main, Activity_Config.class);
	}

	/** The unit price table opened from the contents menu, after its download. */
	private static ActivityController<Activity_ManageUnitPrice> tableFromMenu(Activity_Main main)
	{
		tap(main, R.id.fragment_contents_buton_menu);
		tap(main, R.id.fragment_contents_button_menu_unitPrice);
		// Robolectric only records the start request, so the table is built from that intent and
		// taken through create, start and resume here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_ManageUnitPrice.class.getName(), intent.getComponent().getClassName());
		var controller = Robolectric.buildActivity(Activity_ManageUnitPrice.class, intent).setup();
		// Waits for the download's progress dialog to close before handing the table back.
		answered();
		return controller;
	}

	private static Activity_ModifyUnitPrice editGoldB(Activity_ManageUnitPrice table, String price)
	{
		tap(table, R.id.activity_manageUnitPrice_button_gold);
		var modify = next(table, Activity_ModifyUnitPrice.class);
		// Types into the price field of the unit b control on the gold modify screen.
		type(modify.findViewById(R.id.activity_modifyUnitPrice_unitInfoControl_b), R.id.unit_info_control_editText_price, price);
		return modify;
	}

	private static void exportAs(Activity_ImportExport io, String name)
	{
		// The name field is looked up from the window's decor view rather than the activity's
		// content view.
		type(io.getWindow().getDecorView(), R.id.activity_import_editText_exportName, name);
		tap(io, R.id.activity_import_button_export2);
	}

	private static void tap(Activity activity, int id)
	{
		click(activity.getWindow().getDecorView(), id);
	}

	/** Waits until the progress dialog is gone (the server answered). */
	private static void answered()
	{
		// Done when the newest dialog is not a progress dialog, or is one that has been hidden.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void press(int button)
	{
		// performClick returns true only when the button has a click listener, so this also checks
		// the dialog wired it. Running idle afterwards lets posted work complete.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(button).performClick());
		idle();
	}

	private static ListView listed(Activity_ImportExport io)
	{
		ListView list = io.findViewById(R.id.activity_import_listView);
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		return list;
	}

	private static String row(Activity table, int index)
	{
		// Price rows are the children of the group holding talbRow1. Each row's cell texts are
		// joined by ArrayList.toString as "[a, b, ...]".
		var row = (ViewGroup) ((ViewGroup) table.findViewById(R.id.activity_manageUnitPrice_talbRow1).getParent()).getChildAt(index);
		var cells = new ArrayList<CharSequence>();
		for(int i = 0; i < row.getChildCount(); i++)
			cells.add(((TextView) row.getChildAt(i)).getText());
		return cells.toString();
	}

	private static int local(String unit, String id, int index) throws Exception
	{
		var helper = new CustomSQLLiteOpenHelper(getApplication());
		// Reads the stored price at that position of the unit's list for the member.
		return helper.CF_getUnitInfo(helper.getReadableDatabase(), unit, id, true).getJSONObject(index).getInt("price");
	}

	private static int count(String id)
	{
		// The per-member price update count kept in shared preferences.
		return SharedPreferencesFunc.getCntPriceUpdate(getApplication(), id);
	}

	/**
	 * Builds a JSON array string with codes a, b, c… and code names A, B, C…. For example,
	 * prices(100, 200) gives
	 * [{"code":"a","codename":"A","price":100,"memo":""},{"code":"b","codename":"B","price":200,"memo":""}].
	 */
	private static String prices(int... prices) throws Exception
	{
		JSONArray set = new JSONArray();
		for(int i = 0; i < prices.length; i++)
			set.put(new JSONObject().put("code", "" + (char) ('a' + i)).put("codename", "" + (char) ('A' + i)).put("price", prices[i]).put("memo", ""));
		return set.toString();
	}

	/** Saves one unit's prices on the server as another device of the member would. */
	private static void setOnServer(String id, int count, String unitJsonName, int... prices) throws Exception
	{
		post("/price/update_price.php", new JSONObject().put("memberId", id).put("cntUpdatePrice", count)
				.put("unitJsonName", unitJsonName).put("unitJsonValue", prices(prices)));
	}

	private static int serverGold(String id, int index) throws Exception
	{
		// The server returns each unit's list as a JSON string field, so goldJson is parsed a
		// second time.
		var data = post("/price/get_price.php", new JSONObject().put("memberId", id)).getJSONObject("data");
		return new JSONArray(data.getString("goldJson")).getJSONObject(index).getInt("price");
	}

	/** The unit price table as the settings page opens it. */
	private static Activity_ManageUnitPrice table()
	{
		// Built without an intent, as the settings page starts it, and returned once resumed.
		// Nothing here waits for the server.
		return Robolectric.buildActivity(Activity_ManageUnitPrice.class).setup().get();
	}

	private static String read(File file) throws Exception
	{
		// Decoded with the platform default charset, matching write's getBytes.
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static File external(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private static File write(String name, String text) throws Exception
	{
		// Returns the written file so tests can check whether it still exists.
		return Files.write(external(name).toPath(), text.getBytes()).toFile();
	}
}
