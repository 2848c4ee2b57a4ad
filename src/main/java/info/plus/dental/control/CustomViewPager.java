/*
 * A ViewPager whose swiping can be switched off, and whose check for scrollable children can be
 * forced to say no. With paging disabled, both touch handling and interception return false, so
 * swipes neither change pages nor get taken from children. With compulsion on, canScroll reports
 * that no child can scroll, so the pager may claim horizontal drags that a child would otherwise
 * keep.
 */
package info.plus.dental.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {

    private boolean flag_isPagingEnabled = true;
    private boolean flag_canScrollcompulsion = false;
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.flag_isPagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.flag_isPagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void CP_setPagingEnabled(boolean p_flagIsPagingEnable) {
        this.flag_isPagingEnabled = p_flagIsPagingEnable;
    }

    public void CP_setCanScrollCompulsion(boolean p_flagCanScrollCompulsion) {
        this.flag_canScrollcompulsion = p_flagCanScrollCompulsion;
    }
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning false here tells ViewPager's drag logic that nothing under the touch point
        // scrolls horizontally.
        return this.flag_canScrollcompulsion ? false : super.canScroll(v, checkV, dx, x, y);
    }
}
