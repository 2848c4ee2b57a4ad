/*
 * Displays one string in four text views laid over three frames (left, centre, right), each
 * started on its own animation when the view is built. The centre frame gets a horizontal mask
 * that is opaque at the edges and clear in the middle. The CF_ setters apply each change to all
 * four text views so the copies stay identical. CF_setBackgroundColor tints the side frames and
 * replaces the centre mask with a gradient in the given colour.
 */
package info.plus.dental.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.plus.dental.DeprecateFunctions;
import info.plus.dental.R;

public class SlideTextView extends FrameLayout {

    private FrameLayout frameLayoutLeft;
    private FrameLayout frameLayoutCenter;
    private FrameLayout frameLayoutRight;
    private TextView textView_text1;
    private TextView textView_text;
    private TextView textView_text2;
    private TextView textView_text3;

    public SlideTextView(Context context) { super(context); setInit(); }

    public SlideTextView(Context context, AttributeSet attrs) { super(context, attrs); setInit(); }

    /**
     * The centre frame must be found before setMaskBackground runs, because that method sets the
     * centre frame's background.
     */
    private void setInit() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(getContext());
        tmp_layoutInflater.inflate(R.layout.control_slidetextview,this);

        this.frameLayoutCenter = (FrameLayout)this.findViewById(R.id.control_slideTextView_layout_1);
        this.frameLayoutLeft = (FrameLayout)this.findViewById(R.id.control_slideTextView_layout_2);
        this.frameLayoutRight = (FrameLayout)this.findViewById(R.id.control_slideTextView_layout_3);

        this.setMaskBackground();
        // 화면 전환 애니메이션을 설정합니다.
        // 화면 전환 애니메이션을 쉽게 설정하기 위해 anim폴더에 xml파일 형태로 저장하고 AnimationUtils.loadAnimation()메소드로 읽어들입니다.
        Animation animCenter = AnimationUtils.loadAnimation(getContext(),R.anim.slide_text_2);
        Animation animLeft = AnimationUtils.loadAnimation(getContext(),R.anim.slide_text_1);
        Animation animRight = AnimationUtils.loadAnimation(getContext(),R.anim.slide_text_3);


        // Each animation starts as soon as the view is constructed, before it is attached or
        // measured.
        this.frameLayoutRight.startAnimation(animRight);
        this.frameLayoutCenter.startAnimation(animCenter);
        this.frameLayoutLeft.startAnimation(animLeft);

        this.textView_text = (TextView)this.findViewById(R.id.control_slideTextView_text);
        this.textView_text1 = (TextView)this.findViewById(R.id.control_slideTextView_text_1);
        this.textView_text2 = (TextView)this.findViewById(R.id.control_slideTextView_text_2);
        this.textView_text3 = (TextView)this.findViewById(R.id.control_slideTextView_text_3);
    }

    /**
     * The gradient runs across the width: black at alpha 204 from 0 to 0.3, alpha 180 at 0.4,
     * fully clear at 0.5, then back up symmetrically. resize gets the drawable's current size, so
     * the stops scale to any width.
     */
    private void setMaskBackground() {
        ShapeDrawable.ShaderFactory tmp_sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient lg = new LinearGradient(0, 0, width, 0,
                        new int[]{Color.argb(204, 0, 0, 0),
                                Color.argb(204, 0, 0, 0),
                                Color.argb(180, 0, 0, 0),
                                Color.argb(0, 0, 0, 0),
                                Color.argb(180, 0, 0, 0),
                                Color.argb(204, 0, 0, 0),
                                Color.argb(204, 0, 0, 0),
                        },
                        new float[]{0, 0.3f, 0.40f, 0.5f, 0.60f, 0.7f, 1},
                        Shader.TileMode.REPEAT);
                return lg;
            }
        };

        // A PaintDrawable with a RectShape uses the shader factory whenever its bounds change, so
        // the mask follows the frame's size.
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(tmp_sf);
        DeprecateFunctions.CF_setBackgroundDrawable(frameLayoutCenter,p);
    }

    public void CF_setText(String p_text) {
        this.textView_text.setText(p_text);
        this.textView_text1.setText(p_text);
        this.textView_text2.setText(p_text);
        this.textView_text3.setText(p_text);
    }

    /**
     * setTextSize takes the unit first, so the arguments are swapped on purpose; for example, (14,
     * TypedValue.COMPLEX_UNIT_DIP) gives 14dp text.
     */
    public void CF_setTextSize(int p_size, int p_typedValue) {
        this.textView_text.setTextSize(p_typedValue, p_size);
        this.textView_text1.setTextSize(p_typedValue, p_size);
        this.textView_text2.setTextSize(p_typedValue, p_size);
        this.textView_text3.setTextSize(p_typedValue, p_size);
    }

    public void CF_setTextColor(int p_color) {
        this.textView_text.setTextColor(p_color);
        this.textView_text1.setTextColor(p_color);
        this.textView_text2.setTextColor(p_color);
        this.textView_text3.setTextColor(p_color);
    }

    public void CF_setTypeface(Typeface p_typeFace) {
        this.textView_text.setTypeface(p_typeFace);
        this.textView_text1.setTypeface(p_typeFace);
        this.textView_text2.setTypeface(p_typeFace);
        this.textView_text3.setTypeface(p_typeFace);
    }

    /**
     * Passing each view's current typeface keeps its font family and only adds bold.
     */
    public void CF_setTextBold() {
        this.textView_text.setTypeface(this.textView_text.getTypeface(), Typeface.BOLD);
        this.textView_text1.setTypeface(this.textView_text1.getTypeface(), Typeface.BOLD);
        this.textView_text2.setTypeface(this.textView_text2.getTypeface(), Typeface.BOLD);
        this.textView_text3.setTypeface(this.textView_text3.getTypeface(), Typeface.BOLD);
    }

    /**
     * Expects six hex digits, with or without '#', and prefixes alpha AA; for example, "#3366CC"
     * gives #AA3366CC at the sides. Eight-digit input would yield ten digits, which
     * Color.parseColor rejects.
     */
    public void CF_setBackgroundColor(String p_strColor) {
        String tmp_color = p_strColor.replace("#","");
        this.frameLayoutLeft.setBackgroundColor(Color.parseColor("#AA"+tmp_color));
        this.frameLayoutRight.setBackgroundColor(Color.parseColor("#AA"+tmp_color));
        // The centre runs from AA at the left to 00 in the middle and back to AA, which replaces
        // the black mask set up during construction.
        int[] colors = {Color.parseColor("#AA"+tmp_color), Color.parseColor("#00"+tmp_color), Color.parseColor("#AA"+tmp_color)};
        GradientDrawable tmp_centerDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);
        DeprecateFunctions.CF_setBackgroundDrawable(this.frameLayoutCenter,tmp_centerDrawable);
    }
}
