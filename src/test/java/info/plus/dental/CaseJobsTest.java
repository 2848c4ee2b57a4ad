/*
 * Drives whole member journeys through the UI against the stub server: the coin count on the
 * contents page, entering a dental case and reading the priced treatment options, the photo file
 * cache, capture and share, and the help pages. Most tests follow member, launchApp, logIn, then
 * fillCase or openResult, and read screens back with text, texts and centre. Setup that needs no
 * UI, such as joining and buying coins, goes straight to the server through post. Tests that stop
 * the stub or move the proxy port restore them in finally, so later tests in the class still reach
 * the server.
 */
package info.plus.dental;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import info.plus.dental.activity.*;
import info.plus.dental.control.*;
import info.plus.dental.stub.StubServer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static info.plus.dental.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 11: coin balance, dental case to treatment options (and its file cache), capture and send, help pages. */
public class CaseJobsTest extends AppTestBase
{
	/**
	 * Listed in the order the app requests them, because the permission test compares the arrays
	 * element by element.
	 */
	private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

	@Test
	public void coinBalanceIsFetchedWhenContentsPageResumes() throws Exception
	{
		// A member with no coins, so the balance starts at 0 and the purchase button shows.
		String id = member(false);
		// Built by hand rather than through launchApp, so the controller stays at hand for pause
		// and resume below.
		ActivityController<Activity_Main> app = Robolectric.buildActivity(Activity_Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		app.get().findViewById(activity_main_linearLayout_intro).performClick();
		View root = logIn(app.get(), id);
		assertEquals("0", text(root, fragment_contents_textView_coin));
		assertEquals(View.VISIBLE, root.findViewById(fragment_contents_button_purchase).getVisibility());

		// The purchase is made on the server only; nothing on screen changes until the page asks
		// again.
		buyCoins(id);
		// Pausing and resuming is what makes the contents page fetch the balance again; the wait
		// below is for the 4 coins that coin_4000 leaves.
		app.pause().resume();
		waitFor(() -> text(root, fragment_contents_textView_coin).equals("4"));
		// With coins in hand, the purchase button is removed from the layout, not just disabled.
		assertEquals(View.GONE, root.findViewById(fragment_contents_button_purchase).getVisibility());
	}

	@Test
	public void dentalCaseShowsPricedTreatmentOptions() throws Exception
	{
		String id = member(true);
		Activity_Main main = launchApp();
		View contents = logIn(main, id);
		// Prices are written straight into the local implant table before the result screen opens,
		// so the price table below shows them.
		SQLiteDatabase db = new CustomSQLLiteOpenHelper(main).getWritableDatabase(); // the member's implant prices
		// Row a gets both a name and a price; row b gets only a price and keeps its name.
		db.execSQL("UPDATE implant SET codename = ?, price = ? WHERE code = ?", new Object[] {"Fixture", 1250000, "a"});
		db.execSQL("UPDATE implant SET price = ? WHERE code = ?", new Object[] {900000, "b"});
		db.close();
		Activity_Result result = openResult(main);
		View root = result.getWindow().getDecorView();
		assertEquals("3", text(root, activity_result_textview_count));
		assertTrue(text(root, activity_result_textView_patientInfo).startsWith("42 / M / Lee\r\n"));
		// Tests tell photos apart by the colour of the centre pixel, since the main photo and each
		// option's thumbnail have their own fill.
		assertEquals(0xFF9E9E9E, centre(photo(result, activity_result_photoView)));
		assertEquals(0xFF00ACC1, centre(photo(result, photo_sample_4))); // option 4 of 4: a denture alone
		// Only four options come back for this case, so the fifth slot stays invisible while
		// keeping its place in the layout.
		assertEquals(View.INVISIBLE, result.findViewById(photo_sample_5).getVisibility());

		click(root, photo_sample_1);
		View table = result.findViewById(activity_result_unitPriceTable);
		// With 7 teeth and row a at 1,250,000, the implant amount is 7 × 1,250,000 = 8,750,000;
		// the crown has no price, so the total is the implant amount alone.
		assertEquals("Unit|Qty|Unit price|Amount|Implant|7|1,250,000|8,750,000|Ceramic crown|7|0|0|Total|8,750,000|", texts(table));
		ViewGroup units = result.findViewById(selectUnitTypeControl);
		// The first implant button shows the codename set above, and the stars mark the unit types
		// that are selected.
		assertEquals("Implant|Fixture*|B|C|D|E|Ceramic|A*|B|C|D|E|", texts(units));
		// Child 0 of the implant row is its label, so child 2 is the B button.
		assertTrue(((ViewGroup) units.getChildAt(0)).getChildAt(2).performClick());
		// Choosing B brings in its price of 900,000, giving 7 × 900,000 = 6,300,000.
		assertEquals("Unit|Qty|Unit price|Amount|Implant|7|900,000|6,300,000|Ceramic crown|7|0|0|Total|6,300,000|", texts(table));

		// Reset clears the case form on the contents page, which opening the result screen left
		// filled.
		click(contents, fragment_contents_button_reset);
		// An empty name, an empty age and a left mask of 0 give "/0".
		assertEquals("/0", text(contents, fragment_contents_editText_name) + text(contents, fragment_contents_editText_age) + "/"
				+ ((SelectTeethControl) contents.findViewById(fragment_contents_selectTeeth)).CP_getLeftValue());
		assertFalse(((CustomRadioButton) contents.findViewById(fragment_contents_radio_male)).CF_getSelected());
	}

	@Test
	public void dentalCaseWithoutCoinShowsServerMessage() throws Exception
	{
		Activity_Main main = launchApp();
		logIn(main, member(false));
		fillCase(main);
		// The check fails before any activity starts, and the message comes from the server.
		waitFor(() -> "You have no coin left. Please buy coins first.".equals(dialogText()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void photoShownOnceIsDrawnFromFileCacheWithoutServer() throws Exception
	{
		Activity_Main main = launchApp();
		logIn(main, member(true));
		Activity_Result result = openResult(main);
		View root = result.getWindow().getDecorView();
		CustomPhotoDownLoadView photo = result.findViewById(activity_result_photoView);
		click(root, photo_sample_1);
		// The cache file is named after the photo's path, with slashes turned into underscores and
		// the extension dropped.
		File cached = new File(result.getCacheDir(), "atlas_imagecache/_z_app_photo_L127000_1"); // option 1's photo
		// The download writes the file on another thread, so the test waits for it.
		waitFor(cached::isFile);

		// With the server gone, only photos already on disk can be drawn.
		StubServer.stop();
		try
		{
			click(root, photo_sample_2);
			// Option 2 was never downloaded, so no bitmap is shown.
			assertNull(photo.CF_getPhotoBitmap());
			click(root, photo_sample_1);
			// Option 1 comes back from the cache with its red fill.
			assertEquals(0xFFE53935, centre(photo.CF_getPhotoBitmap()));
		}
		finally
		{
			// Restarted on the same port, so later tests in the class still reach it.
			StubServer.start(Integer.parseInt(System.getProperty("http.proxyPort")));
		}
	}

	@Test
	public void photoViewDrawsTheLastPhotoAskedFor() throws Exception
	{
		// Built bare on the application context and given a size by layout, so no activity is
		// needed.
		CustomPhotoDownLoadView view = new CustomPhotoDownLoadView(getApplication());
		view.layout(0, 0, 480, 360);
		String photos = EnvConfig.HOSTNAME_PHOTO + "/z_app/photo/L127000_", port = System.getProperty("http.proxyPort");
		// A socket that accepts connections and never answers holds the first download open.
		try(ServerSocket silent = new ServerSocket(0))
		{
			// Keeps accept from blocking the test forever if the view never connects.
			silent.setSoTimeout(15000);
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			view.CF_drawPhoto(photos + "1.png", 1); // option 1's photo hangs on a slow network
			// Waiting for the connection makes sure the first download has started before the
			// second is asked for.
			Socket stuck = silent.accept();
			// Restoring the port sends the second request to the stub server.
			System.setProperty("http.proxyPort", port);
			view.CF_drawPhoto(photos + "2.png", 2); // the member taps option 2
			waitFor(() -> view.CF_getPhotoBitmap() != null);
			// The late answer to option 1 must not replace what the view shows for option 2.
			stuck.close(); // option 1's download tries again and gets its photo late
			// Gives the late download time to arrive and post its result before the looper runs.
			Thread.sleep(1000);
			idle();
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
		// The orange centre is option 2's photo, and the stored path must be option 2's as well.
		assertEquals(0xFFFB8C00, centre(view.CF_getPhotoBitmap()));
		assertEquals(photos + "2.png", view.CF_getImagePath());
	}

	@Test
	public void errorPageInPlaceOfAnswerEndsEachWaitWithServerError() throws Exception
	{
		Activity_Main main = launchApp();
		logIn(main, member(true));
		withErrorPage(() -> {
			fillCase(main); // the coin check
			waitForServerError();
		});
		// Outside the error page, the same OK reaches the real server and asks to spend a coin.
		click(main.getWindow().getDecorView(), btn_ok);
		waitFor(() -> dialogText() != null && dialogText().startsWith("Use 1 coin"));
		withErrorPage(() -> {
			// Confirming the coin inside the block makes the result screen's own request get the
			// error page.
			ShadowDialog.getLatestDialog().findViewById(custom_dialog_leftButton).performClick();
			idle();
			Activity_Result result = next(main, Activity_Result.class); // the treatment options
			waitForServerError();
			// After the error the result screen closes itself instead of staying empty.
			assertTrue(result.isFinishing());
		});
	}

	@Test
	public void captureAsksForStorageThenSavesAndSharesJpeg() throws Exception
	{
		Activity_Main main = launchApp();
		View root = logIn(main, member(true));
		prepareCapture();
		// Denied first, so the capture must ask for both storage permissions and save nothing.
		shadowOf(getApplication()).denyPermissions(STORAGE);
		click(root, fragment_contents_buton_menu);
		click(root, fragment_contents_button_menu_captureSend);
		assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		assertEquals(0, captureDir().listFiles().length);
		// Drops any start the denied attempt recorded, so shared below reads the next one.
		shadowOf(main).getNextStartedActivity();

		shadowOf(getApplication()).grantPermissions(STORAGE);
		click(root, fragment_contents_buton_menu);
		click(root, fragment_contents_button_menu_captureSend);
		// With permission granted, the capture is saved and handed to a share chooser.
		assertJpeg(shared(main));

		Activity_Result result = openResult(main);
		View resultRoot = result.getWindow().getDecorView();
		click(resultRoot, activity_result_button_capture);
		// The result screen's capture button saves a second file without sharing it.
		assertEquals(2, captureDir().listFiles().length);
		click(resultRoot, activity_result_button_overflow);
		click(resultRoot, activity_result_button_menu_captureSend);
		assertJpeg(shared(result));
		for(File file : captureDir().listFiles())
			assertJpeg(file);
	}

	@Test
	public void helpTopicsAndLoginLinksLoadServerPages() throws Exception
	{
		Activity_Main main = launchApp();
		View root = main.getWindow().getDecorView();
		// The links on the login page work before any login.
		click(root, fragment_login_linearLayout_appDescription);
		assertEquals(page("app_desc"), loadedUrl(next(main, Activity_AppDescription.class), activity_appDescription_webView));
		click(root, fragment_login_linearLayout_disclaimer);
		assertEquals(page("disclaimer"), loadedUrl(next(main, Activity_Disclaimer.class), activity_disclaimer_webView));

		logIn(main, member(false));
		click(root, fragment_contents_buton_menu);
		click(root, fragment_contents_button_menu_help);
		Activity_Help help = next(main, Activity_Help.class);
		ViewGroup topics = (ViewGroup) help.findViewById(activity_help_textView_1).getParent();
		// The twelve topics sit in order under one parent, and topic i opens page i.
		for(int i = 1; i <= 12; i++)
		{
			assertTrue(topics.getChildAt(i - 1).performClick());
			assertEquals(page("" + i), loadedUrl(next(help, Activity_AppDescription.class), activity_appDescription_webView));
		}
	}

	/**
	 * Joins a fresh member and, when asked, buys coins for it on the server.
	 */
	private static String member(boolean coins) throws Exception
	{
		String id = newId("case");
		join(id);
		if(coins)
			buyCoins(id);
		return id;
	}

	private static void buyCoins(String id) throws Exception
	{
		// Each purchase gets its own order id.
		post("/coin/purchase_coin.php", new JSONObject().put("memberId", id).put("productId", "coin_4000").put("orderId", newId("order")));
	}

	/** Patient Lee, 42, male, lower arch, every left tooth; then OK. */
	private static void fillCase(Activity_Main main)
	{
		View root = main.getWindow().getDecorView();
		type(root, fragment_contents_editText_name, "Lee");
		type(root, fragment_contents_editText_age, "42");
		// The radio controls take the click on their inner textView, not on themselves.
		click(root.findViewById(fragment_contents_radio_male), R.id.textView);
		click(root.findViewById(fragment_contents_radio_lower), R.id.textView);
		// btn_all_l selects every tooth on the left side.
		click(root, btn_all_l);
		click(root, btn_ok);
	}

	/** Confirms the coin; the result screen once its photos are drawn. */
	private static Activity_Result openResult(Activity_Main main)
	{
		fillCase(main);
		// The coin confirmation appears once the server agrees that the member has a coin.
		waitFor(() -> dialogText() != null && dialogText().startsWith("Use 1 coin"));
		// The left button of the custom dialog is the one that confirms.
		ShadowDialog.getLatestDialog().findViewById(custom_dialog_leftButton).performClick();
		idle();
		Activity_Result result = next(main, Activity_Result.class);
		// Waits for the main photo and the last option thumbnail, so tests can read pixels
		// straight away.
		waitFor(() -> photo(result, activity_result_photoView) != null && photo(result, photo_sample_4) != null);
		return result;
	}

	private static Bitmap photo(Activity activity, int id)
	{
		return ((CustomPhotoDownLoadView) activity.findViewById(id)).CF_getPhotoBitmap();
	}

	private static int centre(Bitmap bitmap)
	{
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The texts of a view tree in order, selected buttons marked *. */
	private static String texts(View view)
	{
		// Button extends TextView, so buttons also end the recursion here, and only Buttons that
		// are selected get a star.
		if(view instanceof TextView)
			return ((TextView) view).getText() + (view instanceof Button && view.isSelected() ? "*|" : "|");
		String all = "";
		// Views that are neither a TextView nor a ViewGroup give an empty string.
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all += texts(((ViewGroup) view).getChildAt(i));
		return all;
	}

	/** Storage as on a device, and the shutter sound known to the player. */
	private static void prepareCapture() throws Exception
	{
		// Emptying the cache makes the provider resolve its roots again against this test's
		// storage.
		Field roots = FileProvider.class.getDeclaredField("sCache"); // static, while each test has new folders
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Public directories then resolve under the external storage root, which is where
		// captureDir looks.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Gives the storage root block counts, so StatFs queries on it return figures.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Uri sound = Uri.parse("android.resource://info.plus.dental/" + R.raw.capture_effect);
		// Registering the sound with a duration lets the media player prepare and play it without
		// an error.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getApplication(), sound), new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	private static File captureDir()
	{
		return Environment.getExternalStoragePublicDirectory("AtlasCapture");
	}

	/** The file that the chooser started last shares through the FileProvider. */
	private static File shared(Activity activity)
	{
		// The chooser carries the real send intent as an extra.
		Intent chooser = shadowOf(activity).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Joining both actions checks the chooser and the send intent in one assert.
		assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, chooser.getAction() + send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI must use the provider's authority and the external/AtlasCapture path that lead
		// back into captureDir.
		assertEquals("content://info.plus.dental.picture/external/AtlasCapture/" + uri.getLastPathSegment(), uri.toString());
		return new File(captureDir(), uri.getLastPathSegment());
	}

	/** A JPEG file handed to the media scanner. */
	private static void assertJpeg(File file) throws Exception
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, checked together with the extension.
		assertTrue(file.getName().endsWith(".jpg") && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
		// The path must have been passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
	}

	private static String page(String name)
	{
		return EnvConfig.HOSTNAME + "/webview/" + name + ".html";
	}

	private static String loadedUrl(Activity activity, int webView)
	{
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
	}
}
