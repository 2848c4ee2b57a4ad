/*
 * A single Robolectric test used as a run of the app. It starts the stub server, drives
 * Activity_Main through create, start, resume and visible, and draws its window into PNG files.
 */
package info.plus.dental;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import info.plus.dental.activity.Activity_Main;
import info.plus.dental.stub.StubServer;

/**
 * The start: launches Activity_Main under Robolectric as the launcher intent would, with the stub
 * server running, and writes pictures of the screen to target/start-intro.png and, after a tap
 * on the intro, target/start-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The http.proxyPort system property must be set; without it parseInt fails before the
		// server starts.
		StubServer.start(Integer.parseInt(System.getProperty("http.proxyPort")));
		try
		{
			Intent tmp_intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity_Main tmp_activity = Robolectric.buildActivity(Activity_Main.class, tmp_intent).setup().get();
			View tmp_decor = tmp_activity.getWindow().getDecorView();
			saveScreen(tmp_decor, "start-intro.png");

			tmp_activity.findViewById(R.id.activity_main_linearLayout_intro).performClick();
			// Runs main-looper work due within one second, so what the tap posted has run before
			// the second picture is taken.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			saveScreen(tmp_decor, "start-login.png");
		}
		finally
		{
			// Stopped even when a step fails, so a failure does not leave the server running.
			StubServer.stop();
		}
	}

	private static void saveScreen(View p_view, String p_name) throws Exception
	{
		// The bitmap is sized from the laid-out decor view, and a zero width or height makes
		// createBitmap throw, so the activity must be visible first.
		Bitmap tmp_bitmap = Bitmap.createBitmap(p_view.getWidth(), p_view.getHeight(), Bitmap.Config.ARGB_8888);
		p_view.draw(new Canvas(tmp_bitmap));
		// The target folder must already exist, or opening the stream fails.
		File tmp_file = new File("target", p_name);
		try (FileOutputStream tmp_out = new FileOutputStream(tmp_file))
		{
			tmp_bitmap.compress(Bitmap.CompressFormat.PNG, 100, tmp_out);
		}
		System.out.println("Screen written to " + tmp_file.getAbsolutePath());
	}
}
