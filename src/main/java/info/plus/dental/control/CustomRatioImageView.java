/*
 * Image view that keeps a width-to-height ratio, read from the RatioImageView attributes with a
 * default of 4:3, by forcing its measured size in onMeasure. It takes the full incoming width and
 * shrinks the width instead when the matching height would not fit.
 */
package info.plus.dental.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import info.plus.dental.R;

public class CustomRatioImageView extends ImageView
{
	int ratioWidth, ratioHeight;
	
	public CustomRatioImageView(Context context) 
	{
		super(context);
		setInit(context, null);
	}
	
	public CustomRatioImageView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        setInit(context, attrs);
    }

    public CustomRatioImageView(Context context, AttributeSet attrs, int defstyle) 
    {
        super(context, attrs, defstyle);
        setInit(context, attrs);
    }      	
    
    /**
     * Both ratios must be non-zero, since onMeasure divides by each of them. With attrs null, as
     * from the one-argument constructor, both defaults apply.
     */
    private void setInit(Context context, AttributeSet attrs)
    {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
    	// 寬度比例
		ratioWidth = a.getInt(R.styleable.RatioImageView_ratioWidth, 4);
		// 高度比例
		ratioHeight = a.getInt(R.styleable.RatioImageView_ratioHeight, 3);
		a.recycle();
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Only the sizes of the specs are used. Their modes are ignored, and the result is always
		// EXACTLY.
		final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int calculatedHeight = originalWidth * ratioHeight / ratioWidth;
		int finalWidth, finalHeight;
		
		// 如果高超過原本的範圍，就以原本的範圍為主
		if (calculatedHeight > originalHeight) 
		{
			finalWidth = originalHeight * ratioWidth / ratioHeight;
			finalHeight = originalHeight; 
		} 
		else 
		{
			finalWidth = originalWidth;
			finalHeight = calculatedHeight;
		}
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}	   
}
