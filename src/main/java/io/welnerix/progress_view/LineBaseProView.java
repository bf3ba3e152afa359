/*
 * Base for bar-shaped progress views with rounded corners. Attributes choose either one radius for
 * every corner or four separate ones. BeforeInit fills in a default radius once the bar thickness
 * is known, and RefreshRadius turns the choice into two eight-value arrays: one for the whole
 * track and one for the filled part. SetOutGradient posts a linear shader for the progress paint,
 * either along the bar or across its thickness. The two paths are held as fields for subclasses;
 * nothing here draws.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;

import io.welnerix.R;

public abstract class LineBaseProView extends BaseProView {
    //是否统一圆角
    protected boolean m_bIsRadius = true;
    //圆角弧度, 左上 , 左下, 右上，右下, 进度区
    protected float m_fRadius, m_fLeftTopRadius, m_fLeftBottomRadius, m_fRightTopRadius, m_fRightBottomRadius, m_fProgressRadius;
    //渐变圆角
    protected float[] m_arrFloatsIn, m_arrFloatsOut;
    protected Path m_cPathIn = new Path(), m_cPathOut = new Path();

    public LineBaseProView(Context context) {
        this(context, null);
    }

    public LineBaseProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBaseProView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LineBaseProView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LineBaseProView);
        InitAttrs(attributes);
        attributes.recycle();
    }


    private void InitAttrs(TypedArray attributes) {
        // -1 marks "no radius given". Then the four corner radii apply when all of them are
        // given; otherwise BeforeInit replaces it with half the bar thickness.
        m_fRadius = attributes.getDimension(R.styleable.LineBaseProView_radius, -1);
        m_fLeftTopRadius = attributes.getDimension(R.styleable.LineBaseProView_left_top_radius, 0);
        m_fLeftBottomRadius = attributes.getDimension(R.styleable.LineBaseProView_left_bottom_radius, 0);
        m_fRightTopRadius = attributes.getDimension(R.styleable.LineBaseProView_right_top_radius, 0);
        m_fRightBottomRadius = attributes.getDimension(R.styleable.LineBaseProView_right_bottom_radius, 0);
        m_fProgressRadius = attributes.getDimension(R.styleable.LineBaseProView_progress_radius, 0);
        if(m_fRadius == -1) {
            m_bIsRadius = false;
        }
        if( m_fLeftTopRadius  == 0
                || m_fLeftBottomRadius  == 0
                || m_fRightTopRadius  == 0
                || m_fRightBottomRadius  == 0) {
            m_bIsRadius = true;
        }
    }

    /**
     * 画布初始化之前
     */
    @Override
    public void BeforeInit() {
        // Runs after onSizeChanged settles the bar size. Integer division halves it, so a 15px bar
        // gets radius 7. In per-corner mode m_fRadius stays -1.
        if(m_bIsRadius && m_fRadius == -1) {
            m_fRadius = m_iProgressSize/2;
        }
    }

    protected void RefreshRadius(){
        if (m_bIsRadius) {
            // An x and y radius for each corner in the order top-left, top-right, bottom-right,
            // bottom-left, which is the order of the radii array Path.addRoundRect takes.
            m_arrFloatsIn = new float[]{
                    m_fRadius, m_fRadius,
                    m_fRadius, m_fRadius,
                    m_fRadius, m_fRadius,
                    m_fRadius, m_fRadius
            };
            // The filled part keeps the track's left corners but uses m_fProgressRadius on its
            // right, leading end; with the default 0 that end is square.
            m_arrFloatsOut = new float[]{
                    m_fRadius, m_fRadius,
                    m_fProgressRadius, m_fProgressRadius,
                    m_fProgressRadius, m_fProgressRadius,
                    m_fRadius, m_fRadius
            };
        } else {
            m_arrFloatsIn = new float[]{
                    m_fLeftTopRadius, m_fLeftTopRadius,
                    m_fRightTopRadius, m_fRightTopRadius,
                    m_fRightBottomRadius, m_fRightBottomRadius,
                    m_fLeftBottomRadius, m_fLeftBottomRadius
            };
            // The same split in per-corner mode: the right-hand corner radii apply only to the
            // track.
            m_arrFloatsOut = new float[]{
                    m_fLeftTopRadius, m_fLeftTopRadius,
                    m_fProgressRadius, m_fProgressRadius,
                    m_fProgressRadius, m_fProgressRadius,
                    m_fLeftBottomRadius, m_fLeftBottomRadius
            };
        }
    }

    /**
     * 设置进度条渐变色
     *
     * @param colors 渐变色数组
     */
    @Override
    public void SetOutGradient(final boolean isProDirection, final int... colors) {
        // Posted so that the width and height used below are the ones set by layout.
        post(new Runnable() {
            @Override
            public void run() {
                // Copies the colors when the task runs.
                int[] colorList = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    colorList[i] = colors[i];
                }

                LinearGradient linearGradient = null;
                // Top edge of the bar inside the view, centered like the base margin: height 30
                // with size 10 gives 10.
                int halfSubtract = (m_iHeight - m_iProgressSize)/2;
                if(isProDirection) {
                    // Along the bar across the full view width; CLAMP extends the end colors
                    // beyond the given span.
                    linearGradient = new LinearGradient(0, 0, m_iWidth, 0, colorList, null, Shader.TileMode.CLAMP);
                }else{
                    // Across the thickness, from the bar's top edge at halfSubtract to its bottom
                    // edge.
                    linearGradient = new LinearGradient(0, halfSubtract, 0, halfSubtract + m_iProgressSize, colorList, null, Shader.TileMode.CLAMP);
                }
                m_cProgressPaint.setShader(linearGradient);
            }
        });
    }

    /**
     * 设置进度条渐变色
     *
     * @param colors 渐变色数组资源
     */
    public void SetOutGradientArray(final boolean isProDirection, final int colors) {
        // colors is an integer-array resource id, resolved here and passed on.
        SetOutGradient(isProDirection, getResources().getIntArray(colors));
    }


    //================get/set===========================================

    public float GetLeftTopRadius() {
        return m_fLeftTopRadius;
    }

    /**
     * The corner setters only store the value; RefreshRadius reads the corner fields when it next
     * runs.
     */
    public void SetLeftTopRadius(float mLeftTopRadius) {
        this.m_fLeftTopRadius = mLeftTopRadius;
    }

    public float GetLeftBottomRadius() {
        return m_fLeftBottomRadius;
    }

    public void SetLeftBottomRadius(float mLeftBottomRadius) {
        this.m_fLeftBottomRadius = mLeftBottomRadius;
    }

    public float GetRightTopRadius() {
        return m_fRightTopRadius;
    }

    public void SetRightTopRadius(float mRightTopRadius) {
        this.m_fRightTopRadius = mRightTopRadius;
    }

    public float GetRightBottomRadius() {
        return m_fRightBottomRadius;
    }

    public void SetRightBottomRadius(float mRightBottomRadius) {
        this.m_fRightBottomRadius = mRightBottomRadius;
    }

    public float GetProgressRadius() {
        return m_fProgressRadius;
    }

    public void SetProgressRadius(float mProgressRadius) {
        this.m_fProgressRadius = mProgressRadius;
    }

    public boolean IsRadius() {
        return m_bIsRadius;
    }

    /**
     * Overloads SetRadius(float); this one only switches RefreshRadius between uniform and
     * per-corner mode.
     */
    public void SetRadius(boolean mIsRadius) {
        this.m_bIsRadius = mIsRadius;
    }

    public float GetRadius() {
        return m_fRadius;
    }

    public void SetRadius(float mRadius) {
        this.m_fRadius = mRadius;
    }
}
