/*
 * Drives the account screens end to end under Robolectric. Each test checks both what the screens
 * show and what the server, the preferences and the local database hold afterwards. Each test
 * starts from an id made by newId. join creates a member, and post and serverLogin reach the
 * server without any screen. waitFor and idle let queued main-thread work finish before asserting.
 * Activity results are handed on by hand with returnResult, since each screen is a separate
 * Robolectric activity.
 */
package info.plus.dental;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import info.plus.dental.activity.Activity_AboutAuthor;
import info.plus.dental.activity.Activity_Forgot;
import info.plus.dental.activity.Activity_Join;
import info.plus.dental.activity.Activity_Main;
import info.plus.dental.activity.Activity_Terms;
import info.plus.dental.control.CustomViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 7: start, sign up, log in, auto login and logout, find id, find password, log out. */
public class AccountJobsTest extends AppTestBase
{
	@Test
	public void startShowsIntroThenLoginPage()
	{
		// Page 0 of the main pager is the login page, as page() reads it.
		Activity_Main tmp_activity = launchApp();
		assertEquals("ver 1.0", text(tmp_activity.getWindow().getDecorView(), R.id.activity_main_textView_version));
		assertEquals(0, ((info.plus.dental.control.CustomViewPager) tmp_activity.findViewById(R.id.activity_main_customViewPager)).getCurrentItem());
		assertEquals(View.VISIBLE, tmp_activity.findViewById(R.id.fragment_login_button_login).getVisibility());
	}

	@Test
	public void signUpStoresMemberAndFillsLoginPage() throws Exception
	{
		String tmp_id = newId("signup");
		Activity_Main tmp_main = launchApp();
		click(root(tmp_main), R.id.fragment_login_button_join);
		Activity_Terms tmp_terms = next(tmp_main, Activity_Terms.class);
		WebView tmp_web = tmp_terms.findViewById(R.id.activity_terms_webView);
		// The shadow WebView records the URL it was asked to load, and that URL is what is
		// checked.
		assertEquals(EnvConfig.HOSTNAME + "/webview/terms.html", shadowOf(tmp_web).getLastLoadedUrl());
		click(root(tmp_terms), R.id.activity_terms_button_agree);
		Activity_Join tmp_join = next(tmp_terms, Activity_Join.class);

		fillJoin(tmp_join, tmp_id, "secret1", "secret1");
		click(root(tmp_join), R.id.activity_join_button_join);
		// Sign-up is answered over the network, so the test waits for the welcome dialog instead
		// of asserting at once.
		waitFor(() -> str(R.string.dlg_welcome).equals(dialogText()));
		tapDialogOk();
		// Join's result goes to Terms, which passes it on unchanged to Main; both steps are needed
		// before Main fills the login fields.
		returnResult(tmp_join, tmp_terms);
		returnResult(tmp_terms, tmp_main);

		assertEquals(tmp_id, text(root(tmp_main), R.id.fragment_login_edittext_id));
		assertEquals("secret1", text(root(tmp_main), R.id.fragment_login_edittexT_pw));
		// Logging in straight against the server shows that the member was stored with the name
		// entered in the form.
		assertEquals("Sam Lee", serverLogin(tmp_id, "secret1").getJSONObject("data").getString("name"));
	}

	@Test
	public void signUpWithTakenIdShowsServerMessage() throws Exception
	{
		String tmp_id = newId("taken");
		// A member with this id already exists before the form is sent.
		join(tmp_id);
		Activity_Join tmp_join = openJoin(launchApp());
		fillJoin(tmp_join, tmp_id, "secret1", "secret1");
		click(root(tmp_join), R.id.activity_join_button_join);
		waitFor(() -> dialogText() != null);
		assertEquals("The id '" + tmp_id + "' is already taken.", dialogText());
		// The join screen stays open after the rejection, and the earlier member still logs in
		// with pw1234, so nothing was overwritten.
		assertFalse(tmp_join.isFinishing());
		assertTrue(serverLogin(tmp_id, "pw1234").getBoolean("flagOk"));
	}

	@Test
	public void joinChecksShowDialogAndSendNothing() throws Exception
	{
		String tmp_id = newId("checks");
		Activity_Join tmp_join = openJoin(launchApp());
		fillJoin(tmp_join, tmp_id, "secret1", "secret2");
		click(root(tmp_join), R.id.activity_join_button_join);
		// Mismatched passwords are caught on the device: the dialog is there at once, without
		// waiting.
		assertEquals(str(R.string.dlg_join_passwords_dont_match), dialogText());

		fillJoin(tmp_join, "abc", "secret1", "secret1");
		click(root(tmp_join), R.id.activity_join_button_join);
		// The id abc is rejected on the device with the enter-id dialog.
		assertEquals(str(R.string.dlg_join_enter_id), dialogText());

		assertFalse(tmp_join.isFinishing());
		// The server never saw the first id, so no request went out for either check.
		assertEquals("There is no member with the id '" + tmp_id + "'.", serverLogin(tmp_id, "secret1").getString("errorMsg"));
	}

	@Test
	public void logInShowsCoinsAndSavesMemberData() throws Exception
	{
		String tmp_id = newId("login");
		join(tmp_id);
		// Credits coins through the server's purchase endpoint before login, with the member id
		// doubling as the order id.
		post("/coin/purchase_coin.php", new JSONObject().put("memberId", tmp_id).put("productId", "coin_2000").put("orderId", tmp_id));

		Activity_Main tmp_main = logIn(launchApp(), tmp_id, "pw1234");
		assertEquals(1, page(tmp_main));
		// The coin count shown after login reflects the purchase posted above.
		assertEquals("2", text(root(tmp_main), R.id.fragment_contents_textView_coin));
		Map<String, ?> tmp_prefs = prefs().getAll();
		assertEquals("Kim", tmp_prefs.get("name"));
		assertEquals(2, tmp_prefs.get("coin"));
		// Auto login was never ticked, and remember-id ends up true without the test touching its
		// checkbox.
		assertEquals(false, tmp_prefs.get("flagAutoLogin"));
		assertEquals(true, tmp_prefs.get("flagRememberId"));

		SQLiteDatabase tmp_db = new CustomSQLLiteOpenHelper(tmp_main).getReadableDatabase();
		// Each unit table must hold the codes a to e for this member. group_concat over the sorted
		// codes turns rows e, a, c, b, d into abcde.
		for(String tmp_unit : new String[] {"denture", "implant", "pontic", "ceramic", "gold", "coping", "attachment"})
			assertEquals(tmp_unit, "abcde", DatabaseUtils.stringForQuery(tmp_db, "SELECT group_concat(code, '') FROM (SELECT code FROM "
					+ tmp_unit + " WHERE memberId = ? ORDER BY code)", new String[] {tmp_id}));
		tmp_db.close();
	}

	@Test
	public void logInWithWrongPasswordShowsServerMessage() throws Exception
	{
		String tmp_id = newId("wrongpw");
		join(tmp_id);
		Activity_Main tmp_main = logIn(launchApp(), tmp_id, "notmine1");
		assertEquals("The password is wrong.", dialogText());
		// A failed login stays on page 0 and saves no name.
		assertEquals(0, page(tmp_main));
		assertEquals("", prefs().getString("name", ""));
	}

	@Test
	public void autoLoginLogsInAgainOnNextStart() throws Exception
	{
		String tmp_id = newId("autoin");
		join(tmp_id);
		Activity_Main tmp_first = launchApp();
		// Ticks auto login by clicking the text view inside the checkbox before logging in.
		click(tmp_first.findViewById(R.id.fragment_login_checkBox_autoLogin), R.id.textView);
		logIn(tmp_first, tmp_id, "pw1234");

		// The saved time is moved back one hour, 3600000 ms, before the second launch.
		prefs().edit().putLong("time", System.currentTimeMillis() - 3600000L).commit();
		Activity_Main tmp_again = launchApp();
		// With auto login on, the new launch goes straight to the contents page.
		assertEquals(1, page(tmp_again));
		// The wait ends only once the app has reset the saved time to 0.
		waitFor(() -> prefs().getLong("time", -1) == 0);
	}

	@Test
	public void stoppedOverTwelveHoursWithoutAutoLoginLogsOut() throws Exception
	{
		String tmp_id = newId("autoout");
		join(tmp_id);
		// Keeps the controller so the same activity can be stopped and restarted; the intro is
		// tapped by hand to reach the login page.
		ActivityController<Activity_Main> tmp_controller = Robolectric.buildActivity(Activity_Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		click(root(tmp_controller.get()), R.id.activity_main_linearLayout_intro);
		Activity_Main tmp_main = logIn(tmp_controller.get(), tmp_id, "pw1234");
		assertEquals(1, page(tmp_main));

		tmp_controller.pause().stop();
		// While the activity is stopped, the saved time is moved back 13 hours, 46800000 ms, one
		// hour past twelve.
		prefs().edit().putLong("time", System.currentTimeMillis() - 13 * 3600000L).commit();
		tmp_controller.restart().resume();
		// Lets the work from restart and resume finish before the dialog is checked.
		idle();

		assertEquals(str(R.string.dlg_auto_log_out), dialogText());
		assertEquals(0, page(tmp_main));
		assertEquals(tmp_id, text(root(tmp_main), R.id.fragment_login_edittext_id));
		// The id stays on the login page, but the saved password becomes empty.
		assertEquals("", prefs().getString("pw", null));
	}

	@Test
	public void findIdShowsIdsOrNotFoundWithJoin() throws Exception
	{
		String tmp_id = newId("findid");
		join(tmp_id);
		Activity_Main tmp_main = launchApp();
		Activity_Forgot tmp_forgot = openForgot(tmp_main, R.id.fragment_forgot_button_id);
		findId(tmp_forgot, "Kim", tmp_id + "@mail.example");
		// Waits for the id the server found to appear in the result view.
		waitFor(() -> tmp_id.equals(text(root(tmp_forgot), R.id.fragment_forgot_textView_id)));
		assertEquals(View.VISIBLE, tmp_forgot.findViewById(R.id.fragment_forgot_linearLayout_id).getVisibility());

		// An email that matches no member shows the no-id view and a join button.
		findId(tmp_forgot, "Kim", "nobody" + tmp_id + "@mail.example");
		waitFor(() -> tmp_forgot.findViewById(R.id.fragment_forgot_textView_noId).getVisibility() == View.VISIBLE);
		click(root(tmp_forgot), R.id.fragment_forgot_button_join);
		returnResult(tmp_forgot, tmp_main);
		// Tapping join there closes Forgot with a result that makes Main open Terms.
		next(tmp_main, Activity_Terms.class);
	}

	@Test
	public void findPasswordThenSetNewOne() throws Exception
	{
		String tmp_id = newId("findpw");
		join(tmp_id);
		Activity_Main tmp_main = launchApp();
		Activity_Forgot tmp_forgot = openForgot(tmp_main, R.id.fragment_forgot_button_pw);
		View tmp_root = root(tmp_forgot);
		askQuestion(tmp_root, tmp_id);

		type(tmp_root, R.id.fragment_forgot_pw_editText_answer, "cat");
		// A wrong answer shows the result frame and keeps the find-password page, 1.
		click(tmp_root, R.id.fragment_forgot_pw_button_check);
		assertEquals(View.VISIBLE, tmp_forgot.findViewById(R.id.fragment_forgot_pw_frameLayout_result).getVisibility());
		assertEquals(1, page(tmp_forgot));

		type(tmp_root, R.id.fragment_forgot_pw_editText_answer, "dog");
		click(tmp_root, R.id.fragment_forgot_pw_button_check);
		// The right answer moves to page 0, the new-password form.
		assertEquals(0, page(tmp_forgot));
		type(tmp_root, R.id.fragment_newPw_editText_pw, "fresh22");
		type(tmp_root, R.id.fragment_newPw_editText_pwCheck, "fresh22");
		click(tmp_root, R.id.fragment_newPw_button_save);
		waitFor(() -> str(R.string.dlg_save_new_pw).equals(dialogText()));
		tapDialogOk();
		returnResult(tmp_forgot, tmp_main);

		assertEquals(tmp_id, text(root(tmp_main), R.id.fragment_login_edittext_id));
		assertEquals("fresh22", text(root(tmp_main), R.id.fragment_login_edittexT_pw));
		// The server now accepts the new password.
		assertTrue(serverLogin(tmp_id, "fresh22").getBoolean("flagOk"));
	}

	@Test
	public void errorPageInPlaceOfAnswerEndsEachWaitWithServerError() throws Exception
	{
		String tmp_id = newId("errpage");
		join(tmp_id);
		Activity_Main tmp_main = launchApp();
		Activity_Join tmp_join = openJoin(tmp_main);
		fillJoin(tmp_join, newId("errjoin"), "secret1", "secret1");
		type(root(tmp_main), R.id.fragment_login_edittext_id, tmp_id);
		type(root(tmp_main), R.id.fragment_login_edittexT_pw, "pw1234");
		// Each request inside withErrorPage must end in the server-error dialog. The fields are
		// filled beforehand, so only the taps run against the error page.
		withErrorPage(() -> {
			click(root(tmp_join), R.id.activity_join_button_join);
			waitForServerError();
			click(root(tmp_main), R.id.fragment_login_button_login);
			waitForServerError();
		});
		// The failed login leaves Main on the login page.
		assertEquals(0, page(tmp_main));

		Activity_Forgot tmp_forgotId = openForgot(tmp_main, R.id.fragment_forgot_button_id);
		withErrorPage(() -> {
			findId(tmp_forgotId, "Kim", tmp_id + "@mail.example");
			waitForServerError();
		});
		Activity_Forgot tmp_forgot = openForgot(tmp_main, R.id.fragment_forgot_button_pw);
		View tmp_root = root(tmp_forgot);
		type(tmp_root, R.id.fragment_forgot_pw_editText_id, tmp_id);
		type(tmp_root, R.id.fragment_forgot_pw_editText_name, "Kim");
		withErrorPage(() -> {
			click(tmp_root, R.id.fragment_forgot_pw_button_check);
			waitForServerError();
		});
		// With the server answering normally again, the flow is repeated up to the new-password
		// form so that its save can fail too.
		askQuestion(tmp_root, tmp_id);
		type(tmp_root, R.id.fragment_forgot_pw_editText_answer, "dog");
		click(tmp_root, R.id.fragment_forgot_pw_button_check);
		type(tmp_root, R.id.fragment_newPw_editText_pw, "fresh22");
		type(tmp_root, R.id.fragment_newPw_editText_pwCheck, "fresh22");
		withErrorPage(() -> {
			click(tmp_root, R.id.fragment_newPw_button_save);
			waitForServerError();
		});
		// The old password still works, so the failed save changed nothing.
		assertTrue(serverLogin(tmp_id, "pw1234").getBoolean("flagOk"));
	}

	@Test
	public void logInConnectsAgainWhenFirstConnectFails() throws Exception
	{
		String tmp_id = newId("retry");
		join(tmp_id);
		Activity_Main tmp_main = launchApp();
		int tmp_closedPort;
		// The port is bound and released at once, so nothing listens on it when the first login
		// connects.
		try(ServerSocket tmp_socket = new ServerSocket(0))
		{
			tmp_closedPort = tmp_socket.getLocalPort();
		}
		// An array, so the anonymous selector can count login requests.
		int[] tmp_logins = {0};
		ProxySelector tmp_default = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI p_uri)
			{
				// the first connect of the login finds nobody listening; the next ones reach the server
				boolean tmp_first = p_uri.getPath().endsWith("/login.php") && tmp_logins[0]++ == 0;
				// For example, the first login finds the counter at 0, moves it to 1 and gets the
				// closed port. The second finds 1, moves it to 2 and gets the server port. Because
				// of &&, other paths never touch the count.
				int tmp_port = tmp_first ? tmp_closedPort : Integer.parseInt(System.getProperty("http.proxyPort"));
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tmp_port)));
			}

			// Nothing is recorded here; the failure is left to the connection code.
			@Override
			public void connectFailed(URI p_uri, SocketAddress p_address, IOException p_e)
			{
			}
		});
		try
		{
			logIn(tmp_main, tmp_id, "pw1234");
		}
		finally
		{
			// Restored even if the login fails, so later tests use the default proxy selection.
			ProxySelector.setDefault(tmp_default);
		}
		assertNull(dialogText());
		assertEquals(1, page(tmp_main));
		// Exactly two login connections: the refused one and the retry.
		assertEquals(2, tmp_logins[0]);
	}

	@Test
	public void logOutRemembersIdAndBackTwiceExits() throws Exception
	{
		String tmp_id = newId("logout");
		join(tmp_id);
		Activity_Main tmp_main = logIn(launchApp(), tmp_id, "pw1234");
		click(root(tmp_main), R.id.fragment_contents_button_logout);
		// Logout asks first, and the OK button confirms it.
		assertEquals(str(R.string.dlg_logout), dialogText());
		tapDialogOk();
		assertEquals(0, page(tmp_main));
		assertEquals(tmp_id, text(root(tmp_main), R.id.fragment_login_edittext_id));
		assertEquals("", prefs().getString("pw", null));

		logIn(tmp_main, tmp_id, "pw1234");
		assertEquals(1, page(tmp_main));
		// The first back press on the contents page only shows the finish toast; the second
		// finishes Main.
		tmp_main.onBackPressed();
		assertFalse(tmp_main.isFinishing());
		assertEquals(str(R.string.toast_finish), ShadowToast.getTextOfLatestToast());
		tmp_main.onBackPressed();
		assertTrue(tmp_main.isFinishing());
	}

	@Test
	public void aboutAuthorLinkLoadsItsPage()
	{
		Activity_Main tmp_main = launchApp();
		click(root(tmp_main), R.id.fragment_login_linearLayout_aboutAuthor);
		Activity_AboutAuthor tmp_about = next(tmp_main, Activity_AboutAuthor.class);
		WebView tmp_web = tmp_about.findViewById(R.id.activity_aboutAuthor_webView);
		assertEquals(EnvConfig.HOSTNAME + "/webview/about_author.html", shadowOf(tmp_web).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- helpers

	private static View root(Activity p_activity)
	{
		return p_activity.getWindow().getDecorView();
	}

	/** Main: 0 login, 1 contents. Forgot: 0 new password, 1 find password, 3 find id. */
	private static int page(Activity p_activity)
	{
		// Main and Forgot each have one pager, and its current index is the page.
		View tmp_pager = p_activity.findViewById(p_activity instanceof Activity_Main ? R.id.activity_main_customViewPager : R.id.activity_forgot_customViewPager);
		return ((CustomViewPager) tmp_pager).getCurrentItem();
	}

	private static SharedPreferences prefs()
	{
		// Reads the preferences file the app saves member data to, without going through the app.
		return RuntimeEnvironment.getApplication().getSharedPreferences("atlas", Activity.MODE_PRIVATE);
	}

	private static String str(int p_id)
	{
		return RuntimeEnvironment.getApplication().getString(p_id);
	}

	/** Types id and password on the login page, taps Log in and waits for the contents page or a dialog. */
	private static Activity_Main logIn(Activity_Main p_main, String p_id, String p_pw)
	{
		type(root(p_main), R.id.fragment_login_edittext_id, p_id);
		type(root(p_main), R.id.fragment_login_edittexT_pw, p_pw);
		click(root(p_main), R.id.fragment_login_button_login);
		// Returns on success and on failure alike; callers check which one happened through page
		// or dialogText.
		waitFor(() -> page(p_main) == 1 || dialogText() != null);
		return p_main;
	}

	private static Activity_Join openJoin(Activity_Main p_main)
	{
		click(root(p_main), R.id.fragment_login_button_join);
		Activity_Terms tmp_terms = next(p_main, Activity_Terms.class);
		click(root(tmp_terms), R.id.activity_terms_button_agree);
		return next(tmp_terms, Activity_Join.class);
	}

	private static void fillJoin(Activity_Join p_join, String p_id, String p_pw, String p_pwCheck)
	{
		View tmp_root = root(p_join);
		type(tmp_root, R.id.activity_join_editText_id, p_id);
		type(tmp_root, R.id.activity_join_editText_pw, p_pw);
		type(tmp_root, R.id.activity_join_editText_pwCheck, p_pwCheck);
		type(tmp_root, R.id.activity_join_editText_name, "Sam Lee");
		type(tmp_root, R.id.activity_join_editText_email, p_id + "@mail.example");
		type(tmp_root, R.id.activity_join_editText_question, "Town?");
		type(tmp_root, R.id.activity_join_editText_answer, "Busan");
	}

	private static Activity_Forgot openForgot(Activity_Main p_main, int p_button)
	{
		click(root(p_main), R.id.fragment_login_button_fotgot);
		Activity_Forgot tmp_forgot = next(p_main, Activity_Forgot.class);
		click(root(tmp_forgot), p_button);
		return tmp_forgot;
	}

	private static void findId(Activity_Forgot p_forgot, String p_name, String p_email)
	{
		type(root(p_forgot), R.id.fragment_forgot_editText_name, p_name);
		type(root(p_forgot), R.id.fragment_forgot_editText_email, p_email);
		click(root(p_forgot), R.id.fragment_forgot_button_check);
	}

	/** Asks for the password question of the member named Kim with the given id, and waits for it. */
	private static void askQuestion(View p_root, String p_id)
	{
		type(p_root, R.id.fragment_forgot_pw_editText_id, p_id);
		type(p_root, R.id.fragment_forgot_pw_editText_name, "Kim");
		click(p_root, R.id.fragment_forgot_pw_button_check);
		waitFor(() -> "Pet?".equals(text(p_root, R.id.fragment_forgot_pw_textView_question)));
	}

	private static void tapDialogOk()
	{
		// performClick returns true only when a click listener ran, so this also checks that OK is
		// wired; idle then runs what the tap posted.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_leftButton).performClick());
		idle();
	}

	/** Hands the finished activity's result to the one that started it, as the system does. */
	private static void returnResult(Activity p_finished, Activity p_caller)
	{
		assertTrue(p_finished.isFinishing());
		// receiveResult finds the request code from the finished activity's intent, so the
		// caller's onActivityResult sees the code it started with.
		shadowOf(p_caller).receiveResult(p_finished.getIntent(), shadowOf(p_finished).getResultCode(), shadowOf(p_finished).getResultIntent());
		idle();
	}

	private static JSONObject serverLogin(String p_id, String p_pw) throws Exception
	{
		// Logs in through the server endpoint without any screen, to check the server's state.
		return post("/auth/login.php", new JSONObject().put("memberId", p_id).put("memberPw", p_pw));
	}
}
