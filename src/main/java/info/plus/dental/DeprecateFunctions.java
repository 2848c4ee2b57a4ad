/*
 * Wraps four Android calls that have a newer and an older form: setting an image's alpha, setting
 * a background drawable, and reading a file system's free block count and block size. Each method
 * checks SDK_INT and uses the newer call on devices at or above the API level that added it, and
 * the deprecated call below that level.
 */
package info.plus.dental;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.StatFs;
import android.view.View;
import android.widget.ImageView;

/**
 * NewApi lint is suppressed because each newer call sits behind a runtime SDK_INT check.
 */
@SuppressLint("NewApi")
public class DeprecateFunctions {
	
	/**
	 * ImageView Transparency 설정하기
	 * @param view view
	 * @param alpha alpha
	 */
	@SuppressWarnings("deprecation")
	public static void CF_setImageAlpha(ImageView view, int alpha) {
		// setImageAlpha was added in Jelly Bean; below that, ImageView.setAlpha(int) takes the
		// same 0 to 255 range.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageAlpha(alpha);
		} else {
			view.setAlpha(alpha);
		}
	}
	
	/**
	 * BackgroundDrawable 설정하기
	 * @param view view
	 * @param drawable drawable || getResources().getDrawable(resourceId)
	 */
	@SuppressWarnings("deprecation")
	public static void CF_setBackgroundDrawable(View view, Drawable drawable) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * StatFs.getAvailableBlocksLong()
	 * @param statFs statFs
	 * @return long
	 */
	@SuppressWarnings("deprecation")
	public static long CF_getAvailableBlocksLong(StatFs statFs) {
		// The long-returning calls exist from Jelly Bean MR2; before that the int result is
		// widened to long.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return statFs.getAvailableBlocksLong();
		} else {
			return statFs.getAvailableBlocks();
		}
	}
	
	/**
	 * StatFs.getBlockSizeLong()
	 * @param statFs statFs
	 * @return long
	 */
	@SuppressWarnings("deprecation")
	public static long CF_getBlockSizeLong(StatFs statFs) {
		// Multiplying by the available block count gives free bytes: 1000 blocks of 4096 bytes is
		// 4,096,000 bytes.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return statFs.getBlockSizeLong();
		} else {
			return statFs.getBlockSize();
		}
	}
}
