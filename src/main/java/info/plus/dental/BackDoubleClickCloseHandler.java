/*
 * Closes the activity only when back is pressed twice within 2000 ms. The first press records the
 * time and shows a hint toast; a second press inside that window finishes the activity and cancels
 * the toast.
 */
package info.plus.dental;

import android.app.Activity;
import android.widget.Toast;

public class BackDoubleClickCloseHandler
{
	private long				backKeypressedTime = 0;
	private Toast 				toast;
	private Activity			activity;

	public BackDoubleClickCloseHandler(Activity p_activity)
	{
		activity = p_activity;
	}

	public void CF_onBackPressed()
	{
		if ( System.currentTimeMillis() > backKeypressedTime + 2000)
		{
			backKeypressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}

		if ( System.currentTimeMillis() <= backKeypressedTime + 2000)
		{
			// toast is set by this point, because any press that reaches here comes after a press
			// that ran showGuide.
			activity.finish();
			toast.cancel();
		}
	}

	private void showGuide()
	{
		toast = Toast.makeText(activity, activity.getResources().getString(R.string.toast_finish), Toast.LENGTH_SHORT);
		toast.show();
	}
}
