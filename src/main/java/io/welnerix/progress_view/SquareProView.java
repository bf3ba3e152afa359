/*
 * Abstract base for progress views that must be square, plus a helper that draws the label centred
 * horizontally. onMeasure starts from a default size in sp and takes a measured size only when the
 * parent sets that side exactly. It then shrinks both sides to the smaller one and stores them in
 * m_iWidth and m_iHeight for subclasses to draw with.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public abstract class SquareProView extends BaseProView {

    protected int m_iDefaultWidth = 100;

    public SquareProView(Context context) {
        super(context);
    }

    public SquareProView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareProView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareProView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The default of m_iDefaultWidth sp applies to any side whose mode is not EXACTLY, so the
        // size offered by AT_MOST or UNSPECIFIED is ignored.
        m_iWidth = SP2PX(m_iDefaultWidth);
        m_iHeight = SP2PX(m_iDefaultWidth);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            m_iWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            m_iHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        // The smaller side wins: an exact 400 by 300 becomes 300 by 300.
        m_iWidth = m_iWidth > m_iHeight ? m_iHeight : m_iWidth;
        m_iHeight = m_iWidth;
        setMeasuredDimension(m_iWidth, m_iHeight);
    }

    //绘制文字
    protected void DrawText(Canvas canvas) {
        // The text is centred horizontally, and the vertical placement comes from GetBaseline.
        canvas.drawText(m_sText, m_iWidth / 2 - GetTextRect(m_sText).width() / 2, GetBaseline(m_cTextPaint), m_cTextPaint);
    }
}
