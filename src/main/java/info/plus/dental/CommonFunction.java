/*
 * Provides stateless static helpers used across the app, covering time formatting, unit
 * conversion, system lookups, dialogs and view height animations. No method keeps fields, so they
 * are independent and can be called in any order. The expand and collapse helpers work as a pair:
 * expand measures a view's natural height and grows it from zero, while collapse shrinks the view
 * from its current measured height and then hides it.
 */
package info.plus.dental;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;

import info.plus.dental.control.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class CommonFunction
{
    /**
     * @Method Name		: convertTimeMilli
     * @Description		: TimeInMilli 값을 p_dateFormat 형식의 문자열로 변환
     *
     * @param p_milliSeconds
     * @param p_dateFormat
     * @return final String
     */
    public static final String convertTimeMilli(long p_milliSeconds, final String p_dateFormat)
    {
        // Formatting uses the default locale, and the Calendar uses the default time zone, so the
        // same milliseconds can give different text on different devices.
        SimpleDateFormat tmp_format = new SimpleDateFormat(p_dateFormat, Locale.getDefault());
        Calendar tmp_calendar = Calendar.getInstance();
        tmp_calendar.setTimeInMillis(p_milliSeconds);
        return tmp_format.format(tmp_calendar.getTime());
    }

    /**
     * @Method Name		: CF_convertDipToPixel
     * @Description		: dp to pixel
     *
     * @param p_context
     * @param p_dp
     * @return int
     */
    public static final int CF_convertDipToPixel( Context p_context, float p_dp )
    {
        Resources tmp_resource = p_context.getResources();
        DisplayMetrics tmp_metrics = tmp_resource.getDisplayMetrics();
        // The cast truncates rather than rounds. For example, 10 dp at density 2.75 gives 27.5,
        // which becomes 27 px.
        float tmp_px = p_dp * ( tmp_metrics.density );
        return (int)tmp_px;
    }

    /**
     * @Method Name		: CF_showCustomAlertDialog
     * @Description		: 커스텀 다이얼로그 보여주는 함수
     *
     * @param p_context
     * @param p_alertMessage
     * @param p_buttonText
     */
    public static void CF_showCustomAlertDialog( Context p_context, String p_alertMessage, String p_buttonText )
    {
        CustomDialog tmp_customDialog = new CustomDialog( p_context, p_alertMessage );
        tmp_customDialog.show();
        // The button text is set after show, so the dialog is already on screen when its text
        // changes.
        tmp_customDialog.CF_setSingleButtonText( p_buttonText );
    }


    /**
     * @Method Name		: CF_removeBOM
     * @Description		: string 의 마지막 BOM(Byte Order Mark) 까지 앞부분을 제거하는 함수
     * @param p_string
     */
    public static final String CF_removeBOM( String p_string )
    {
        int lastIndexBOM = p_string.lastIndexOf( '\uFEFF' );
        return p_string.substring( lastIndexBOM + 1 );
    }


    /**
     * @Method Name		: CF_getAppVersion
     * @Description		: 앱 버전 가져오기
     * @param p_context
     */
    public static final String CF_getAppVersion( Context p_context )
    {
        // An empty string is returned when the package lookup fails.
        String tmp_appVersion = "";
        PackageInfo tmp_packageInfo = null;
        try {
            tmp_packageInfo = p_context.getPackageManager().getPackageInfo( p_context.getPackageName(), 0 );
            tmp_appVersion = tmp_packageInfo.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        return tmp_appVersion;
    }

    /**
     * @Method Name		: CF_closeVirtualKeyboard
     * @Description		: 가상 키보드 닫기
     *
     * @param p_context
     * @param p_iBinder
     */
    public static void CF_closeVirtualKeyboard( Context p_context, IBinder p_iBinder )
    {
        // Returns without doing anything when either argument is null, so callers don't need to
        // check first.
        if( p_context == null || p_iBinder == null )
        {
            return;
        }
        InputMethodManager tmp_inputManager = (InputMethodManager)p_context.getSystemService( Context.INPUT_METHOD_SERVICE );
        tmp_inputManager.hideSoftInputFromWindow( p_iBinder, InputMethodManager.HIDE_NOT_ALWAYS );
    }

    /**
     * @Method Name		: CF_getCurrentDateTime
     * @Description		: 현재 시간 얻기 (오전/오후 -> AM/PM)
     */
    public static String CF_getCurrentDateTime()
    {
        Calendar tmp_calendar = Calendar.getInstance();
        // Uses a 12-hour clock with the default locale's AM/PM marker. Only the Korean markers are
        // replaced, and markers in other locales pass through unchanged.
        SimpleDateFormat tmp_dateFormat = new SimpleDateFormat("yyyy-MM-dd a hh:mm" );
        return tmp_dateFormat.format( tmp_calendar.getTime()).replace( "오전", "AM" ).replace( "오후", "PM" );
    }

    /**
     * @Method Name		: CF_getFileCacheName
     * @Description		: 파일 경로(url)에서 파일명을 만들어서 반환
     * @param p_imageUrl
     */
    public static String CF_getFileCacheName( String p_imageUrl )
    {
        String tmp_convertedName = p_imageUrl;
        // ".png" is removed anywhere in the string, not only at the end. If the URL is
        // HOSTNAME_PHOTO followed by "/user/12.png", the result is "_user_12".
        tmp_convertedName = tmp_convertedName.replace( EnvConfig.HOSTNAME_PHOTO, "" ).replace( ".png", "" );
        tmp_convertedName = tmp_convertedName.replace( "/", "_" );
        return tmp_convertedName;
    }

    /**
     * @Method Name		: CF_expand
     * @Description		: Expand animation
     * @param v
     * @param _listener
     */
    public static void CF_expand( final View v, Animation.AnimationListener _listener )
    {
        // Measures with the parent's exact width and an unlimited height to get the height the
        // content needs. This only works if the parent already has a width.
        v.measure( View.MeasureSpec.makeMeasureSpec( ((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
        final int targetHeight = v.getMeasuredHeight();

        // The height is set to zero before the view is made visible, so the animation starts fully
        // closed and doesn't flash at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility( View.VISIBLE );
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t)
            {
                // On the last frame the height changes to WRAP_CONTENT instead of staying fixed,
                // so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }
            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        if( _listener != null )
        {
            a.setAnimationListener( _listener );
        }
        // Duration is 2 ms per dp of height. For example, 300 px at density 3 is 100 dp, which
        // gives 200 ms.
        a.setDuration( (int)( targetHeight * 2 / v.getContext().getResources().getDisplayMetrics().density ));
        v.startAnimation( a );
    }

    /**
     * @Method Name		: CF_collapse
     * @Description		: Collapse animation
     * @param v
     * @param _listener
     */
    public static void CF_collapse( final View v, Animation.AnimationListener _listener )
    {
        // Starts from the last measured height, so the view must have been laid out; otherwise
        // this is 0 and nothing animates.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t)
            {
                if( interpolatedTime == 1 )
                {
                    // On the last frame the view is hidden with GONE, and its layout height is
                    // left at the last value set. CF_expand resets that height to zero before it
                    // grows the view again.
                    v.setVisibility( View.GONE );
                }
                else
                {
                    // The height shrinks in a straight line with time. For example, if
                    // initialHeight is 300 and interpolatedTime is 0.5, the height becomes 300 -
                    // 150 = 150.
                    v.getLayoutParams().height = initialHeight - (int)( initialHeight * interpolatedTime );
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        if( _listener != null )
        {
            a.setAnimationListener( _listener );
        }
        // Collapse 스피드 관련되어 있음.
        a.setDuration( (int)( initialHeight * 2 / v.getContext().getResources().getDisplayMetrics().density ) );
        v.startAnimation( a );
    }

    /**
     * @Method Name		: CF_checkPermission
     * @Description		: 퍼미션 체크
     * @param p_context
     * @param p_permission
     */
    public static boolean CF_checkPermission(Context p_context, String p_permission)
    {
        boolean tmp_flagHas = false;
        int permissionCheck = ContextCompat.checkSelfPermission(p_context, p_permission);
        // Only PERMISSION_GRANTED gives true; any other result gives false.
        if( permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            // 이미 허용된 상태
            tmp_flagHas = true;
        }
        return tmp_flagHas;
    }

    /**
     * @Method Name		: CF_getDeviceModel
     * @Description		: 기기 브랜드와 모델명 반환
     */
    public static final String CF_getDeviceModel()
    {
        String tmp_brand = android.os.Build.BRAND;
        String tmp_model = android.os.Build.MODEL;
        // Null fields become empty strings, so the result never contains the text "null". If both
        // are missing, the result is a single space.
        if( tmp_brand == null )
        {
            tmp_brand = "";
        }
        if( tmp_model == null )
        {
            tmp_model = "";
        }
        return tmp_brand + " " + tmp_model;
    }



}
