package info.plus.dental;

import android.view.View;

import org.junit.Test;

import info.plus.dental.activity.Activity_Main;

import static org.junit.Assert.assertEquals;

/** Jobs 1 to 7: start, sign up, log in, auto login and logout, find id, find password, log out. */
public class AccountJobsTest extends AppTestBase
{
	@Test
	public void startShowsIntroThenLoginPage()
	{
		Activity_Main tmp_activity = launchApp();
		assertEquals("ver 1.0", text(tmp_activity.getWindow().getDecorView(), R.id.activity_main_textView_version));
		assertEquals(0, ((info.plus.dental.control.CustomViewPager) tmp_activity.findViewById(R.id.activity_main_customViewPager)).getCurrentItem());
		assertEquals(View.VISIBLE, tmp_activity.findViewById(R.id.fragment_login_button_login).getVisibility());
	}
}
