/*
 * Exercises the settings page and the screens it opens (password change, coin history and coin
 * purchase) against the test server, plus the session timeout and the input rules those screens
 * check. Each test joins a fresh member and logs in through the app, then reads results from three
 * places: the screen's text views, the shared preferences file "atlas", and direct server calls.
 * The billing helper is switched between paying and not paying, and the HTTP proxy port can be
 * pointed at a closed socket to cut the network. Both are put back after every test, so a failing
 * test does not leak either setting into the next.
 */
package info.plus.dental;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.Predicate;

import info.plus.dental.activity.*;
import info.plus.dental.billing.IabHelper;
import info.plus.dental.control.CustomViewPager;

import static info.plus.dental.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 15: settings, change password, coin history, buy coins; the rules they rest on. */
public class SettingsJobsTest extends AppTestBase
{
	/**
	 * Read once at class load, so resetStandIns can restore the value after a test has changed it.
	 */
	private static final String PROXY_PORT = System.getProperty("http.proxyPort");

	@After
	public void resetStandIns()
	{
		IabHelper.setPayForTest(false);
		System.setProperty("http.proxyPort", PROXY_PORT);
	}

	@Test
	public void settingsShowsMemberAndOpensItsScreens() throws Exception
	{
		String tmp_id = member("set");
		// Buying coin_1000 on the server before login leaves a balance of 1, which the settings
		// page must show.
		buy(tmp_id, "coin_1000");
		Activity_Config tmp_config = openSettings(login(tmp_id));
		assertEquals("Kim", text(root(tmp_config), activity_config_textView_name));
		assertEquals("1", text(root(tmp_config), activity_config_textView_coin));

		assertStarts(tmp_config, activity_config_button_changePw, Activity_ChangePw.class);
		assertStarts(tmp_config, activity_config_button_coinUseHistory, Activity_History.class);
		assertStarts(tmp_config, activity_config_button_coinPurchase, Activity_PurchaseCoin.class);
		assertStarts(tmp_config, activity_config_button_manageUnitPrice, Activity_ManageUnitPrice.class);
		// The import/export screen is checked last, after storage permissions are granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertStarts(tmp_config, activity_config_button_importExport, Activity_ImportExport.class);
	}

	@Test
	public void changePasswordSavesTheNewOne() throws Exception
	{
		String tmp_id = member("cpw");
		Activity_ChangePw tmp_screen = openChangePw(tmp_id);
		fillChangePw(tmp_screen, "pw1234", "newpw_99", "newpw_99");
		waitFor(() -> "Your password has been changed.".equals(dialogText()));
		// Closing the success dialog finishes the screen.
		closeDialog();
		assertTrue(tmp_screen.isFinishing());
		// Both the saved password in preferences and the server's login must follow the change.
		assertEquals("newpw_99", prefs().getString("pw", null));
		assertTrue(serverLogin(tmp_id, "newpw_99"));
		assertFalse(serverLogin(tmp_id, "pw1234"));
	}

	@Test
	public void changePasswordRefusalsKeepTheOldOne() throws Exception
	{
		String tmp_id = member("cpx");
		Activity_ChangePw tmp_screen = openChangePw(tmp_id);
		String[][] tmp_cases = {
				{"pw1234", "newpw_99", "newpw_98", "The passwords do not match."},
				{"pw12", "newpw_99", "newpw_99", "Please enter a valid password."},
				{"pw1234", "new pw!", "new pw!", "Please enter a valid new password."}};
		for(String[] tmp_case : tmp_cases)
		{
			fillChangePw(tmp_screen, tmp_case[0], tmp_case[1], tmp_case[2]);
			assertEquals(tmp_case[3], dialogText()); // a request would show the progress dialog over it
			closeDialog();
		}
		// the server refuses a wrong current password
		fillChangePw(tmp_screen, "wrong_pw", "newpw_99", "newpw_99");
		// A well-formed but wrong current password passes the local checks, so only the server
		// answer ends this wait.
		waitFor(() -> "The current password is wrong.".equals(dialogText()));
		closeDialog();
		assertFalse(tmp_screen.isFinishing());
		assertEquals("pw1234", prefs().getString("pw", null));
		assertTrue(serverLogin(tmp_id, "pw1234"));
	}

	@Test
	public void coinHistoryListsTheServerEntries() throws Exception
	{
		String tmp_id = member("his");
		// coin_2000 adds 2 coins, and the dental option call below takes 1, leaving 1.
		buy(tmp_id, "coin_2000");
		JSONObject tmp_case = new JSONObject().put("memberId", tmp_id).put("dentalArch", "upper").put("leftValue", 1).put("rightValue", 0);
		assertTrue(post("/dental/list_dentalOption_enc.php", tmp_case).getBoolean("flagOk")); // uses a coin
		// Dates are taken from the server's own list, since the screen shows them as sent.
		JSONArray tmp_entries = post("/coin/list_coinHistory.php", new JSONObject().put("memberId", tmp_id)).getJSONArray("data");

		Activity_History tmp_history = openHistory(login(tmp_id));
		assertEquals("1", text(root(tmp_history), activity_history_textView_coin));
		// newest first: the coin used (no price shown), then the purchase
		assertArrayEquals(new String[]{tmp_entries.getJSONObject(0).getString("d"), "use", null, "-1"}, row(tmp_history, 0));
		assertArrayEquals(new String[]{tmp_entries.getJSONObject(1).getString("d"), "purchase", "2000", "+2"}, row(tmp_history, 1));
	}

	@Test
	public void errorPageInPlaceOfAnswerEndsEachWaitWithServerError() throws Exception
	{
		String tmp_id = member("err");
		// Two logins: one for the password screen, and one whose settings page asks for the
		// history.
		Activity_ChangePw tmp_screen = openChangePw(tmp_id);
		Activity_Config tmp_config = openSettings(login(tmp_id));
		// The history start is requested before the error page is switched on. next inside the
		// block picks it up, so its download meets the error page.
		click(root(tmp_config), activity_config_button_coinUseHistory);
		withErrorPage(() -> {
			fillChangePw(tmp_screen, "pw1234", "newpw_99", "newpw_99");
			waitForServerError();
			next(tmp_config, Activity_History.class);
			waitForServerError();
		});
		assertFalse(tmp_screen.isFinishing());
		// The failed request left the server password as it was.
		assertTrue(serverLogin(tmp_id, "pw1234"));
	}

	@Test
	public void unpaidPurchaseFromContentsButtonLeavesBalanceAndNoHistory() throws Exception
	{
		String tmp_id = member("unp");
		Activity_Main tmp_main = login(tmp_id);
		assertEquals(View.VISIBLE, tmp_main.findViewById(fragment_contents_button_purchase).getVisibility());
		click(root(tmp_main), fragment_contents_button_purchase);
		Activity_PurchaseCoin tmp_shop = openShop(tmp_main);
		click(root(tmp_shop), activity_purchaseCoin_button_1);
		// With paying switched off, the store reports no payment and nothing reaches the server or
		// the consume flag.
		assertEquals("The purchase was not completed.", dialogText());
		assertEquals("0", text(root(tmp_shop), activity_purchaseCoin_textView_coin));
		assertEquals(0, serverCoins(tmp_id));
		assertFalse(prefs().getBoolean("flagNeedConsume", false));
		Activity_History tmp_history = openHistory(tmp_main);
		assertEquals("No history", text(root(tmp_history), activity_history_textView_empty));
		// With no entries, the empty text shows and the list is hidden.
		assertEquals(View.INVISIBLE, tmp_history.findViewById(activity_history_listView).getVisibility());
	}

	@Test
	public void paidPurchaseFromMyCoinIsCreditedConsumedAndInHistory() throws Exception
	{
		String tmp_id = member("pay");
		Activity_Main tmp_main = login(tmp_id);
		click(root(tmp_main), fragment_contents_buton_menu);
		click(root(tmp_main), fragment_contents_button_menu_myCoin);
		Activity_PurchaseCoin tmp_shop = openShop(tmp_main);
		// Paying is switched on only after the shop is ready, so only the button press below takes
		// a payment.
		IabHelper.setPayForTest(true);
		click(root(tmp_shop), activity_purchaseCoin_button_1);
		waitFor(() -> "1".equals(text(root(tmp_shop), activity_purchaseCoin_textView_coin)));
		// Lets the consume step that follows the credit finish before the store is queried.
		idle();
		assertEquals(1, serverCoins(tmp_id));
		assertEquals(1, prefs().getInt("coin", -1));
		assertFalse(prefs().getBoolean("flagNeedConsume", true));
		assertFalse(owned("coin_1000"));
		String[] tmp_row = row(openHistory(tmp_main), 0);
		// The date column is skipped, comparing only type, price and coin change.
		assertArrayEquals(new String[]{"purchase", "1000", "+1"}, Arrays.copyOfRange(tmp_row, 1, 4));
	}

	@Test
	public void unreportedPurchaseIsReportedAndConsumedOnNextLogin() throws Exception
	{
		String tmp_id = member("nc");
		Activity_Main tmp_main = login(tmp_id);
		click(root(tmp_main), fragment_contents_button_purchase);
		Activity_PurchaseCoin tmp_shop = openShop(tmp_main);
		IabHelper.setPayForTest(true);
		// the store takes the payment, then the network drops before the server hears of it
		try(ServerSocket tmp_closed = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(tmp_closed.getLocalPort()));
		}
		click(root(tmp_shop), activity_purchaseCoin_button_1);
		waitFor(() -> "Internet disconnected.".equals(dialogText()));
		// Restored before the next login so the recovery can reach the server.
		System.setProperty("http.proxyPort", PROXY_PORT);
		// The paid but unreported item stays owned, and the flag records that it still needs
		// reporting and consuming.
		assertTrue(prefs().getBoolean("flagNeedConsume", false));
		assertTrue(owned("coin_1000"));
		assertEquals(0, serverCoins(tmp_id));

		// next visit: the contents page sends the member to the purchase screen, which reports it
		Activity_Main tmp_again = login(tmp_id);
		assertEquals("A purchase has not been applied yet. Please open the coin page to finish it.", dialogText());
		closeDialog();
		// The contents page starts the purchase screen by itself once the dialog is closed.
		Activity_PurchaseCoin tmp_shop2 = next(tmp_again, Activity_PurchaseCoin.class);
		waitFor(() -> "1".equals(text(root(tmp_shop2), activity_purchaseCoin_textView_coin)));
		idle();
		assertEquals(1, serverCoins(tmp_id));
		assertFalse(prefs().getBoolean("flagNeedConsume", true));
		assertFalse(owned("coin_1000"));
	}

	@Test
	public void screensCloseAfterTwelveHoursStoppedUnlessAutoLogin()
	{
		// 13 hours is 46,800,000 ms before now, past the 12-hour limit; 11 hours is within it.
		long tmp_now = System.currentTimeMillis(), tmp_hour = 3600000L;
		assertTrue(startedScreenFinishes(tmp_now - 13 * tmp_hour, false));
		assertFalse(startedScreenFinishes(tmp_now - 11 * tmp_hour, false));
		// A stop time of 0 never closes the screen.
		assertFalse(startedScreenFinishes(0, false));
		// Auto-login keeps the screen open even after 13 hours.
		assertFalse(startedScreenFinishes(tmp_now - 13 * tmp_hour, true));
	}

	@Test
	public void idPasswordAndEmailRules()
	{
		// As the cases show, ids take letters, digits, '-' and '_': 5 characters are refused, 6
		// and 30 accepted, and 31 refused. Passwords follow the same character set, with 6 and 24
		// accepted and 5 and 25 refused.
		check(Regex::CF_MacherId, new String[]{"kim_01", "a-b_C9" + "x".repeat(24)}, "kim01", "x".repeat(31), "kim 01", "kim@01");
		check(Regex::CF_MacherPw, new String[]{"pw1234", "P-w_" + "9".repeat(20)}, "pw123", "p".repeat(25), "pw 1234", "pw1234!", "");
		// An email needs an '@', a dot in the domain and no comma or space. The two-letter local
		// part "ki" is refused while "kim" passes.
		check(Regex::CF_MacherEmail, new String[]{"kim@mail.example", "kim.lee@lab.co.kr"},
				"ki@mail.example", "kim.mail.example", "kim@mail", "kim@mail,example", "k m@mail.example");
	}

	/**
	 * Unlike the price tests, this only joins. Tests log in themselves, sometimes more than once.
	 */
	private static String member(String p_prefix) throws Exception
	{
		String tmp_id = newId(p_prefix);
		join(tmp_id);
		return tmp_id;
	}

	private static Activity_Main login(String p_id)
	{
		Activity_Main tmp_main = launchApp();
		logIn(tmp_main, p_id);
		return tmp_main;
	}

	/** Robolectric's getCurrentFocus() does not follow requestFocus(): hand it the focused field. */
	private static void focus(Activity p_activity)
	{
		shadowOf(p_activity).setCurrentFocus(root(p_activity).findFocus());
	}

	private static Activity_Config openSettings(Activity_Main p_main)
	{
		click(root(p_main), fragment_contents_button_setting);
		return next(p_main, Activity_Config.class);
	}

	private static Activity_ChangePw openChangePw(String p_id)
	{
		Activity_Config tmp_config = openSettings(login(p_id));
		click(root(tmp_config), activity_config_button_changePw);
		return next(tmp_config, Activity_ChangePw.class);
	}

	private static Activity_History openHistory(Activity_Main p_main)
	{
		Activity_Config tmp_config = openSettings(p_main);
		click(root(tmp_config), activity_config_button_coinUseHistory);
		Activity_History tmp_history = next(tmp_config, Activity_History.class);
		ListView tmp_list = tmp_history.findViewById(activity_history_listView);
		// Done when the list has rows or the empty text is shown, whichever way the server
		// answered.
		waitFor(() -> tmp_list.getAdapter().getCount() > 0 || tmp_history.findViewById(activity_history_textView_empty).isShown());
		return tmp_history;
	}

	private static Activity_PurchaseCoin openShop(Activity_Main p_main)
	{
		Activity_PurchaseCoin tmp_shop = next(p_main, Activity_PurchaseCoin.class);
		// The buy button is disabled until the shop is ready, so clicking earlier would do
		// nothing.
		waitFor(() -> tmp_shop.findViewById(activity_purchaseCoin_button_1).isEnabled());
		return tmp_shop;
	}

	private static void fillChangePw(Activity p_screen, String p_pw, String p_new, String p_check)
	{
		type(root(p_screen), activity_change_pw_editText_pw, p_pw);
		type(root(p_screen), activity_change_pw_editText_newPw, p_new);
		type(root(p_screen), activity_change_pw_editText_newPwCheck, p_check);
		// Must run after typing and before save, so the screen sees the focused field when
		// handling the click.
		focus(p_screen);
		click(root(p_screen), activity_change_pw_button_save);
	}

	/** A history row as shown: date, type, price (null when hidden), coin change. */
	private static String[] row(Activity_History p_history, int p_position)
	{
		ListView tmp_list = p_history.findViewById(activity_history_listView);
		// A null convertView makes the adapter inflate a fresh row, even for positions not laid
		// out on screen.
		View tmp_row = tmp_list.getAdapter().getView(p_position, null, tmp_list);
		boolean tmp_price = tmp_row.findViewById(list_item_history_textView_price).getVisibility() == View.VISIBLE;
		return new String[]{text(tmp_row, list_item_history_textView_date), text(tmp_row, list_item_history_textView_flagUse),
				tmp_price ? text(tmp_row, list_item_history_textView_price) : null, text(tmp_row, list_item_history_textView_point)};
	}

	private static boolean startedScreenFinishes(long p_stopTime, boolean p_autoLogin)
	{
		// commit writes synchronously, so the activity built next reads the new stop time and
		// flag.
		prefs().edit().putLong("time", p_stopTime).putBoolean("flagAutoLogin", p_autoLogin).commit();
		return Robolectric.buildActivity(Activity_Config.class).setup().get().isFinishing();
	}

	private static void assertStarts(Activity p_from, int p_button, Class<? extends Activity> p_class)
	{
		click(root(p_from), p_button);
		// getNextStartedActivity removes the intent it returns, so each check sees only the start
		// made by its own click.
		assertEquals(p_class.getName(), shadowOf(p_from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void check(Predicate<String> p_rule, String[] p_ok, String... p_bad)
	{
		for(String tmp_text : p_ok)
			assertTrue(tmp_text, p_rule.test(tmp_text));
		for(String tmp_text : p_bad)
			assertFalse(tmp_text, p_rule.test(tmp_text));
	}

	private static void closeDialog()
	{
		assertTrue(ShadowDialog.getLatestDialog().findViewById(custom_dialog_leftButton).performClick());
		idle();
	}

	/** Whether the billing stand-in still holds the item unconsumed. */
	private static boolean owned(String p_sku)
	{
		Boolean[] tmp_owned = {null};
		// The query reports through a callback, so the answer is held in a one-slot array until it
		// arrives.
		new IabHelper(RuntimeEnvironment.getApplication(), null).queryInventoryAsync(false, null, (r, inv) -> tmp_owned[0] = inv.hasPurchase(p_sku));
		waitFor(() -> tmp_owned[0] != null);
		return tmp_owned[0];
	}

	private static void buy(String p_id, String p_product) throws Exception
	{
		// The order id is unique per member, so each setup purchase is its own order.
		post("/coin/purchase_coin.php", new JSONObject().put("memberId", p_id).put("productId", p_product).put("orderId", "setup." + p_id));
	}

	private static int serverCoins(String p_id) throws Exception
	{
		return post("/member/get_currCoin.php", new JSONObject().put("memberId", p_id)).getJSONObject("data").getInt("currCoin");
	}

	private static boolean serverLogin(String p_id, String p_pw) throws Exception
	{
		return post("/auth/login.php", new JSONObject().put("memberId", p_id).put("memberPw", p_pw)).getBoolean("flagOk");
	}

	private static SharedPreferences prefs()
	{
		// The app keeps its login, coin and session values in the "atlas" preferences file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("atlas", Context.MODE_PRIVATE);
	}

	private static View root(Activity p_activity)
	{
		return p_activity.getWindow().getDecorView();
	}
}
