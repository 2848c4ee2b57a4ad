/*
 * Photo download view whose height follows its width at a fixed ratio, 4:3 unless the
 * RatioImageView attributes say otherwise. Unlike CustomRatioImageView, it never checks the
 * available height, so the measured height can exceed what the parent offers.
 */
package info.plus.dental.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import info.plus.dental.R;

public class CustomRatioPhotoDownLoadView extends CustomPhotoDownLoadView
{
	int ratioWidth, ratioHeight;
	
	public CustomRatioPhotoDownLoadView(Context context)
	{
		super(context);
		
		this.ratioWidth = 4;
		this.ratioHeight = 3;
	}
	
	public CustomRatioPhotoDownLoadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setInit(context, attrs);
	}
	
	/**
	 * Reads the same styleable as CustomRatioImageView. It runs after the parent constructor has
	 * already built the child views.
	 */
	private void setInit(Context context, AttributeSet attrs)
    {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
    	// 寬度比例
		this.ratioWidth = a.getInt(R.styleable.RatioImageView_ratioWidth, 4);
		// 高度比例
		this.ratioHeight = a.getInt(R.styleable.RatioImageView_ratioHeight, 3);
		a.recycle();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		int calculatedHeight = 0;
		final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);		
		// A zero width skips the division and measures as 0x0. Otherwise, for example, width 720
		// at 4:3 gives 540. ratioWidth must be non-zero.
		if(originalWidth > 0)
		{		
			calculatedHeight = originalWidth * ratioHeight / ratioWidth;
		}
		
		int finalWidth, finalHeight;
		finalWidth = originalWidth;
		finalHeight = calculatedHeight; 		
		
		// Both sizes are forced to EXACTLY, so the photo and loading children are measured against
		// this fixed box.
		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}	
}
