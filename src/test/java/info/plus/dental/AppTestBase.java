/*
 * Gives Robolectric test classes a shared harness: a stub server started once per class on the
 * port held in the http.proxyPort system property, and helpers that drive the app as a member
 * would. Tests usually call launchApp, then logIn, then type, click and waitFor, and read results
 * back through text and dialogText, while post and join set up server state directly without the
 * UI. Answers arrive on the server's thread, so every check that depends on a reply goes through
 * waitFor, which pumps the main looper between polls. withErrorPage swaps the proxy port for the
 * length of a block and puts it back afterwards, which makes that system property shared state
 * that each test must leave as it found it.
 */
package info.plus.dental;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import info.plus.dental.activity.Activity_Main;
import info.plus.dental.control.CustomViewPager;
import info.plus.dental.stub.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs each test class against the stub server, with helpers that act as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	/**
	 * Shared by every test class in the run, so newId never repeats a suffix within one JVM, even
	 * when two calls read the same nanoTime value.
	 */
	private static final AtomicInteger counter = new AtomicInteger();

	@BeforeClass
	public static void startServer()
	{
		// The port comes from the http.proxyPort property, so requests the app sends through the
		// proxy reach the stub; the property must be set before the class runs, or parseInt
		// throws.
		StubServer.start(Integer.parseInt(System.getProperty("http.proxyPort")));
	}

	@AfterClass
	public static void stopServer()
	{
		StubServer.stop();
	}

	/** A member id no other test uses. */
	protected static String newId(String p_prefix)
	{
		// The last five digits of nanoTime keep ids apart across runs, and the counter keeps them
		// apart within a run; e.g. prefix "case", nanoTime ending in 12345 and counter 3 give
		// "case123453".
		return p_prefix + System.nanoTime() % 100000 + counter.incrementAndGet();
	}

	/** Runs the main looper until the condition holds (answers arrive from the server's thread). */
	protected static void waitFor(BooleanSupplier p_condition)
	{
		// Gives up after 15 seconds of wall time, and the final assert then reports the timeout
		// instead of returning silently.
		long tmp_end = System.currentTimeMillis() + 15000;
		while(System.currentTimeMillis() < tmp_end)
		{
			// Running queued main-thread work first lets callbacks posted from the network thread
			// land before the condition is read.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if(p_condition.getAsBoolean())
				return;
			// The short sleep leaves time to the server and network threads between polls, and an
			// interruption becomes a failure instead of being swallowed.
			try { Thread.sleep(20); } catch(InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("timed out waiting", p_condition.getAsBoolean());
	}

	/** Lets posted work and short delays run. */
	protected static void idle()
	{
		// Advances the looper's clock by 1.5 seconds, so messages posted with delays up to that
		// length also run, not only those due now.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
	}

	/** Starts the app as the launcher does and taps the intro. */
	protected static Activity_Main launchApp()
	{
		Intent tmp_intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup drives the activity through create, start and resume, so its views exist before
		// the click.
		Activity_Main tmp_activity = Robolectric.buildActivity(Activity_Main.class, tmp_intent).setup().get();
		// Tapping the intro moves on to the login page, which logIn expects to find.
		tmp_activity.findViewById(R.id.activity_main_linearLayout_intro).performClick();
		idle();
		return tmp_activity;
	}

	/** Logs the member in with password "pw1234" on the login page; returns the root once the contents page shows. */
	protected static View logIn(Activity_Main p_main, String p_id)
	{
		View tmp_root = p_main.getWindow().getDecorView();
		type(tmp_root, R.id.fragment_login_edittext_id, p_id);
		type(tmp_root, R.id.fragment_login_edittexT_pw, "pw1234");
		click(tmp_root, R.id.fragment_login_button_login);
		CustomViewPager tmp_pager = p_main.findViewById(R.id.activity_main_customViewPager);
		// The pager reaching item 1 is taken as the contents page showing, which happens only
		// after the server has answered the login.
		waitFor(() -> tmp_pager.getCurrentItem() == 1);
		return tmp_root;
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity p_from, Class<T> p_class)
	{
		// getNextStartedActivity takes the recorded intent off the list, so a second call for the
		// same start returns null.
		Intent tmp_intent = Shadows.shadowOf(p_from).getNextStartedActivity();
		assertTrue("no activity started", tmp_intent != null);
		assertTrue("started " + tmp_intent.getComponent(), tmp_intent.getComponent().getClassName().equals(p_class.getName()));
		// Building from the recorded intent hands its extras to the new activity as the system
		// would.
		return Robolectric.buildActivity(p_class, tmp_intent).setup().get();
	}

	protected static void type(View p_root, int p_id, String p_text)
	{
		EditText tmp_editText = (EditText) p_root.findViewById(p_id);
		tmp_editText.requestFocus();
		tmp_editText.setText(p_text);
		// Robolectric's activity answers getCurrentFocus() only with what its shadow was told
		Context tmp_context = tmp_editText.getContext();
		// Views inflated with a themed or wrapped context hold a ContextWrapper, so the loop
		// unwraps until it reaches the Activity; if none is found, no focus is recorded.
		while(!(tmp_context instanceof Activity) && tmp_context instanceof ContextWrapper)
			tmp_context = ((ContextWrapper) tmp_context).getBaseContext();
		if(tmp_context instanceof Activity)
			Shadows.shadowOf((Activity) tmp_context).setCurrentFocus(tmp_editText);
	}

	protected static void click(View p_root, int p_id)
	{
		// performClick returns false when the view has no click listener, so a view that ignores
		// the tap fails the test here; an id that is not found fails with a NullPointerException
		// instead.
		assertTrue("no view to click", p_root.findViewById(p_id).performClick());
		idle();
	}

	protected static String text(View p_root, int p_id)
	{
		return ((TextView) p_root.findViewById(p_id)).getText().toString();
	}

	/** The text of the dialog shown last, or null. */
	protected static String dialogText()
	{
		// Only a dialog that is still showing counts, so a message the test has already dismissed
		// reads as null.
		Dialog tmp_dialog = ShadowDialog.getLatestDialog();
		if(tmp_dialog == null || !tmp_dialog.isShowing())
			return null;
		TextView tmp_text = tmp_dialog.findViewById(R.id.custom_dialog_contentText);
		// Dialogs that lack custom_dialog_contentText, such as progress dialogs, also give null.
		return tmp_text == null ? null : tmp_text.getText().toString();
	}

	/** Sends a request to the server as the app does, for setting up what a test starts from. */
	protected static JSONObject post(String p_subUrl, JSONObject p_data) throws Exception
	{
		// Uses the same host and the same proxy setting as the app, so the request reaches the
		// stub server.
		HttpURLConnection tmp_http = (HttpURLConnection) new URL(EnvConfig.HOSTNAME + p_subUrl).openConnection();
		tmp_http.setDoOutput(true);
		tmp_http.setRequestMethod("POST");
		try(OutputStream tmp_out = tmp_http.getOutputStream())
		{
			// The body is a single form field, data, carrying the JSON as URL-encoded text.
			tmp_out.write(("&data=" + URLEncoder.encode(p_data.toString(), "utf-8")).getBytes(StandardCharsets.UTF_8));
		}
		try(InputStream tmp_in = tmp_http.getInputStream())
		{
			// A reply that is not JSON makes the constructor throw, which fails the setup.
			return new JSONObject(new String(tmp_in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs the steps while every request is answered with an HTML error page in place of the server's JSON. */
	protected static void withErrorPage(Runnable p_steps) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer tmp_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tmp_server.createContext("/", p_exchange -> {
			byte[] tmp_page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
			p_exchange.getRequestBody().readAllBytes();
			// Status 200 with an HTML body means the failure shows up only when the app parses the
			// reply as JSON, not as an HTTP error.
			p_exchange.sendResponseHeaders(200, tmp_page.length);
			p_exchange.getResponseBody().write(tmp_page);
			p_exchange.close();
		});
		tmp_server.start();
		String tmp_port = System.getProperty("http.proxyPort");
		// Points the proxy property at this server, so every request made inside the steps gets
		// the page.
		System.setProperty("http.proxyPort", String.valueOf(tmp_server.getAddress().getPort()));
		try
		{
			p_steps.run();
		}
		finally
		{
			// Restored in finally, so a failing step does not leave later tests sending to a
			// server that is about to stop.
			System.setProperty("http.proxyPort", tmp_port);
			tmp_server.stop(0);
		}
	}

	/** Waits until the screen tells of a server error with its progress dialog gone, then closes the message. */
	protected static void waitForServerError()
	{
		// The text matched here is the message the app shows for a server error.
		waitFor(() -> "Internal server error.".equals(dialogText()));
		// Every dialog shown so far is checked, so a progress dialog left open by any earlier step
		// also fails the test.
		for(Dialog tmp_dialog : ShadowDialog.getShownDialogs())
			assertFalse("progress dialog still shown", tmp_dialog instanceof ProgressDialog && tmp_dialog.isShowing());
		// Dismissing the message leaves the screen ready for the next step.
		ShadowDialog.getLatestDialog().dismiss();
		idle();
	}

	/** A member on the server, joined with the given id and password "pw1234". */
	protected static void join(String p_id) throws Exception
	{
		// Only the id and the password matter to logIn; nationality is sent empty and the other
		// fields carry fixed sample values.
		JSONObject tmp_data = new JSONObject().put("memberId", p_id).put("memberPw", "pw1234").put("name", "Kim")
				.put("email", p_id + "@mail.example").put("nationality", "").put("pwQuestion", "Pet?").put("pwAnswer", "dog")
				.put("mobileType", "android").put("appVersion", "1.0");
		// Setup fails unless the server answers with flagOk true.
		assertTrue(post("/auth/submit_join.php", tmp_data).getBoolean("flagOk"));
	}
}
