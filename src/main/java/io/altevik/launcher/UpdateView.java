/*
 * Draws the update screen as a dashed circular progress ring with a centred title and a status
 * line underneath; UpdateManager reports all progress and completion through it. Each setter
 * stores a value and calls invalidate, and onDraw then repaints the background ring, the progress
 * arc, the title and the status text. Back defers the finishing callback to the end of the next
 * onDraw, so the last text and progress reach the screen before control returns to the caller.
 */
package io.altevik.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class UpdateView extends View {
    /**
     * The stroke width is in pixels and the text sizes are in sp. Init builds the Paints from
     * these values, so the setters also update the matching Paint.
     */
    private int m_iStrokeWidth = 30;
    private int m_iTextSize = 22;
    private int m_iTextSizeBelow = 15;
    private Paint       m_cPaintBack = null;
    private Paint       m_cPaint = null;
    private Paint       m_cPaintText = null;
    private Paint       m_cPaintTextLevel = null;

    /**
     * Progress is kept as a sweep angle in degrees, 0 to 360 for the fractions 0 to 1.
     */
    private int     m_iProgress = 0;
    private String  m_sText = "正在检查更新";

    /**
     * Pending finish callback, set by Back and consumed by onDraw.
     */
    private Runnable m_rBack = null;

    public void SetStrokeWidth(int iWidth) {
        this.m_iStrokeWidth = iWidth;
        m_cPaintBack.setStrokeWidth(iWidth);
        m_cPaint.setStrokeWidth(iWidth);
    }

    public void SetTextSize(int iSize) {
        this.m_iTextSize = iSize;
        m_cPaintText.setTextSize(Sp2Px(iSize));
    }

    public void SetTextSizeBelow(int iSize) {
        this.m_iTextSizeBelow = iSize;
        m_cPaintTextLevel.setTextSize(Sp2Px(iSize));
    }

    public void SetText(String sText) {
        this.m_sText = sText;
        invalidate();
    }

    /**
     * Converts a fraction to degrees, truncating. For example, 0.5 becomes 180 and 0.999 becomes
     * 359.
     */
    public void SetProgress(float fProgress) {
        this.m_iProgress = (int)(fProgress * 360);
        invalidate();
    }

    // 设置回调，在下一次绘制时执行
    public void Back(Runnable onUpdateFinish) {
        this.m_rBack = onUpdateFinish;
        invalidate();
    }

    /**
     * Called by every constructor, so the Paints exist before any setter or onDraw uses them.
     * Colours come from the updateBack and updateForward resources.
     */
    private void Init(){
        // 构造四个Paint的样式：背景圆弧、进度圆弧、标题文字、下方文字
        m_cPaintBack = new Paint();
        m_cPaintBack.setColor(getResources().getColor(R.color.updateBack));
        m_cPaintBack.setAntiAlias(true);
        m_cPaintBack.setStyle(Paint.Style.STROKE);
        m_cPaintBack.setStrokeWidth(m_iStrokeWidth);

        m_cPaint = new Paint();
        m_cPaint.setColor(getResources().getColor(R.color.updateForward));
        m_cPaint.setAntiAlias(true);
        m_cPaint.setStyle(Paint.Style.STROKE);
        m_cPaint.setStrokeWidth(m_iStrokeWidth);

        m_cPaintText = new Paint();
        m_cPaintText.setAntiAlias(true);
        m_cPaintText.setStyle(Paint.Style.FILL);
        m_cPaintText.setColor(getResources().getColor(R.color.updateForward));
        m_cPaintText.setTextSize(Sp2Px(m_iTextSize));

        m_cPaintTextLevel = new Paint();
        m_cPaintTextLevel.setAntiAlias(true);
        m_cPaintTextLevel.setStyle(Paint.Style.FILL);
        m_cPaintTextLevel.setColor(getResources().getColor(R.color.updateBack));
        m_cPaintTextLevel.setTextSize(Sp2Px(m_iTextSizeBelow));
    }

    public UpdateView(Context context) {
        super(context);
        Init();
    }

    // 为适配XML中的View
    public UpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    // defStyleAttr为构造方法提供默认的style属性
    public UpdateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DrawBack(canvas);
        DrawProgress(canvas);
        DrawText(canvas);
        DrawTextBelow(canvas);
        // The field is cleared before the callback runs, so it runs once even if it triggers
        // another redraw. A Back issued from inside the callback is kept for the following draw.
        if (null != m_rBack) {
            Runnable rBack = m_rBack;
            m_rBack = null;
            rBack.run();
        }
    }

    /**
     * The rectangle is inset by the stroke width on every side, so the thick stroke is not clipped
     * at the view's edges.
     */
    private void DrawBack(Canvas canvas) {
        // 使用RectF生成一个矩形，再用drawArc在其中绘制圆弧
        RectF rect = new RectF(m_iStrokeWidth, m_iStrokeWidth, getWidth() - m_iStrokeWidth, getHeight() - m_iStrokeWidth);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{8, 6}, 0f);
        m_cPaintBack.setPathEffect(dashPathEffect);   // 设置“短线、空、短线、空”
        canvas.drawArc(rect, 0, 360, false, m_cPaintBack);
    }

    private void DrawProgress(Canvas canvas) {
        // 使用RectF生成一个矩形，再用drawArc在其中绘制圆弧
        RectF rect = new RectF(m_iStrokeWidth, m_iStrokeWidth, getWidth() - m_iStrokeWidth, getHeight() - m_iStrokeWidth);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{8, 6}, 0f);
        m_cPaint.setPathEffect(dashPathEffect);   // 设置“短线、空、短线、空”
        // Sweeps clockwise from the 3 o'clock position by m_iProgress degrees, over the same
        // rectangle and dash pattern as the background ring.
        canvas.drawArc(rect, 0, m_iProgress, false, m_cPaint);
    }

    private void DrawText(Canvas canvas) {
        int iTextWidth = GetTextWidth();
        int iTextHeight = GetTextHeight();
        // Centres the title horizontally. The baseline sits a quarter of the font height below the
        // middle, which roughly centres the glyphs vertically.
        canvas.drawText("启动器", getWidth() / 2 - iTextWidth / 2, getHeight() / 2 + iTextHeight / 4, m_cPaintText);
    }

    private void DrawTextBelow(Canvas canvas) {
        int iTextWidth = GetTextWidthBelow();
        int iTextHeight = GetTextHeight();
        int iX = getWidth() / 2 - iTextWidth / 2;
        int iY = getHeight() / 2 + iTextHeight / 4 + 55;
        canvas.drawText(m_sText, iX, iY, m_cPaintTextLevel);
    }

    private int GetTextWidth() {
        return (int)m_cPaintText.measureText("启动器", 0, 3);
    }

    private int GetTextWidthBelow() {
        return (int)m_cPaintTextLevel.measureText(m_sText, 0, m_sText.length());
    }

    private int GetTextHeight() {
        Paint.FontMetrics cFM = m_cPaintText.getFontMetrics();
        return (int)Math.ceil(cFM.descent - cFM.ascent);
    }

    /**
     * Converts sp to pixels using the display's scaled density, truncating the result. For
     * example, 22 sp at a scale of 2.0 gives 44 pixels.
     */
    private int Sp2Px(int sp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

}
