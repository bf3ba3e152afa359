/*
 * Draws progress as an arc: onDraw turns the progress/maximum ratio kept in BaseProView into a
 * sweep angle, draws the full background arc, then the progress arc over it, and then calls
 * DrawText. Init runs from the base onSizeChanged once the size is known and makes both progress
 * paints round-capped strokes. SetOutGradient posts a sweep shader for the progress paint. The arc
 * starts at m_iStartAngle, measured clockwise from the canvas x axis, and spans at most
 * m_iDrawAngle degrees; both can come from XML.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import io.welnerix.R;

public class ArcProView extends SquareProView {

    //起始角度 默认0度（注意：canvas的初始x轴正方向为0度）
    protected int m_iStartAngle = 0;
    //绘制角度, 默认360度为一个整圆
    protected int m_iDrawAngle = 360;
    //当前出现进度角度
    protected int m_iCurrentAngle = 0;

    public ArcProView(Context context) {
        this(context,null);
    }

    public ArcProView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ArcProView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public ArcProView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ArcProView);
        m_iStartAngle =  attributes.getInteger(R.styleable.ArcProView_arc_start_angle, 0);
        m_iDrawAngle =  attributes.getInteger(R.styleable.ArcProView_arc_draw_angle, 360);
        attributes.recycle();

    }


    /**
     * 初始化画布
     */
    @Override
    public void Init() {
        // The base onSizeChanged sets the bar size to the full height when none was given, and
        // here that case is replaced by 10dp. The margin is then fixed at 4dp instead of the base
        // value, and RefreshLight runs again so its blur radius uses this margin.
        if (m_iProgressSize == m_iHeight) {
            m_iProgressSize = DP2PX(10);
        }
        m_iBlankSpace = DP2PX(4);
        RefreshLight();
        //设置进度条画笔
        m_cProgressPaint.setStrokeWidth(m_iProgressSize);
        m_cProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        m_cProgressPaint.setStyle(Paint.Style.STROKE);

        m_cProgressBgPaint.setStrokeWidth(m_iProgressSize);
        m_cProgressBgPaint.setStrokeCap(Paint.Cap.ROUND);
        m_cProgressBgPaint.setStyle(Paint.Style.STROKE);
    }


    /**
     * 设置进度条渐变色（环形扫描渐变）
     *
     * @param colors 渐变色数组
     */
    @Override
    public void SetOutGradient(final boolean isProDirection, final int... colors) {
        post(new Runnable() {
            @Override
            public void run() {
                int[] colorList = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    colorList[i] = colors[i];
                }
                // Posted so it runs after layout, when m_iWidth and m_iHeight hold the real size.
                // The gradient is centered there, spreads the colors over a full turn and does not
                // use isProDirection.
                SweepGradient sweepGradient = new SweepGradient(m_iWidth / 2, m_iHeight/2, colorList, null);
                m_cProgressPaint.setShader(sweepGradient);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Whole degrees, truncated: progress 25 of 100 on a 270 degree arc gives 67.
        m_iCurrentAngle = (int) (m_dProgress * m_iDrawAngle / m_dMaxProgress);
        int progressHalfSize = m_iProgressSize / 2;
        // Inset by half the stroke plus the margin so the stroke stays inside the view: with width
        // 200, stroke 20 and margin 8 the box runs from 18 to 182.
        RectF rectF = new RectF(
                progressHalfSize + m_iBlankSpace, progressHalfSize + m_iBlankSpace,
                m_iWidth - progressHalfSize - m_iBlankSpace, m_iHeight - progressHalfSize - m_iBlankSpace
        );

        // Background first, so the progress arc paints over it.
        DrawInCircle(canvas, rectF);
        DrawOutCircle(canvas, rectF);
        DrawText(canvas);
    }

    /**
     * 绘制曲线发光
     * @param canvas
     * @param rectF
     */
    private void DrawLightCircle(Canvas canvas, RectF rectF) {
        canvas.drawArc(rectF, m_iStartAngle, m_iDrawAngle, false, m_cLightPaint);
    }

    /**
     * 绘制内圆背景
     *
     * @param canvas
     * @param rectF
     */
    protected void DrawInCircle(Canvas canvas, RectF rectF) {
        canvas.drawArc(rectF, m_iStartAngle, m_iDrawAngle, false, m_cProgressBgPaint);
    }

    /**
     * 绘制外圆前景
     */
    protected void DrawOutCircle(Canvas canvas , RectF rectF ) {
        // Only the upper bound is clamped, so progress above the maximum draws the whole arc.
        if(m_iCurrentAngle > m_iDrawAngle ) {
            m_iCurrentAngle = m_iDrawAngle;
        }
        canvas.drawArc(rectF, m_iStartAngle, m_iCurrentAngle, false , m_cProgressPaint);
    }


    public int GetStartAngle() {
        return m_iStartAngle;
    }

    /**
     * Does not invalidate, so the new start shows at the next redraw.
     */
    public void SetStartAngle(int mStartAngle) {
        this.m_iStartAngle = mStartAngle;
    }

    public int GetDrawAngle() {
        return m_iDrawAngle;
    }

    public void SetDrawAngle(int mDrawAngle) {
        this.m_iDrawAngle = mDrawAngle;
        invalidate();
    }

    public int GetCurrentAngle() {
        return m_iCurrentAngle;
    }

    /**
     * onDraw recomputes this from the progress before drawing, so a value set here is overwritten
     * at the next draw.
     */
    public void SetCurrentAngle(int iCurrentAngle) {
        this.m_iCurrentAngle = iCurrentAngle;
    }

    public int GetDefaultWidth() {
        return m_iDefaultWidth;
    }

    public void SetDefaultWidth(int iDefaultWidth) {
        this.m_iDefaultWidth = iDefaultWidth;
    }
}
