/*
 * Draws a track centred vertically in the view, with a rounded box as tall as the view sliding
 * along it and the progress text centred inside the box. Init derives the box width and corner
 * radius from the height when the attributes are left at -1. onDraw computes the box offset,
 * clamps it, paints the background and the fill as plain rounded rectangles, and then draws the
 * box over the end of the fill.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import io.welnerix.R;

public class LineCentreProView extends LineBaseProView {

    protected Paint m_cBoxPaint = new Paint();

    protected int                       m_iBoxWidth;
    protected int                       m_iBoxRadius;

    public LineCentreProView(Context context) {
        this(context, null);
    }

    public LineCentreProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineCentreProView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LineCentreProView);
        m_iBoxWidth = ta.getDimensionPixelOffset(R.styleable.LineCentreProView_box_width, -1);
        m_iBoxRadius = ta.getDimensionPixelOffset(R.styleable.LineCentreProView_box_radius, -1);
        ta.recycle();
    }

    @Override
    public void Init() {
        m_cBoxPaint.setAntiAlias(true);
        m_cBoxPaint.setColor(m_cProgressPaint.getColor());
        if (m_iBoxWidth == -1) {
            // The default width is one and a half times the height, and the default radius is half
            // the height, which gives a pill shape. A height of 40, for example, gives a 60-wide
            // box with fully round ends.
            m_iBoxWidth = m_iHeight * 3 / 2;
        }

        if (m_iBoxRadius == -1) {
            m_iBoxRadius = m_iHeight / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offset scales against the full width and is then clamped so the box never passes the
        // right edge. With width 300, box 60 and 90% progress, 270 becomes 240, so the box stands
        // still near the end.
        int offset = (int) (m_dProgress / m_dMaxProgress * m_iWidth);
        if (offset >= m_iWidth - m_iBoxWidth) {
            offset = m_iWidth - m_iBoxWidth;
        }

        int blank = (m_iHeight - m_iProgressSize) / 2;
        RectF rectIn = new RectF(0, blank, m_iWidth, blank + m_iProgressSize);
        // The fill stops at the box centre, so the box always covers the end of the fill.
        RectF rectOut = new RectF(0, blank, m_iBoxWidth / 2 + offset, blank + m_iProgressSize);
        // Both bars use m_fRadius directly; no path intersection is done here.
        canvas.drawRoundRect(rectIn, m_fRadius, m_fRadius, m_cProgressBgPaint);
        canvas.drawRoundRect(rectOut, m_fRadius, m_fRadius, m_cProgressPaint);
        DrawBox(canvas, offset);
        DrawText(canvas, offset);
    }

    public void DrawBox(Canvas canvas, int offset) {
        RectF rect = new RectF(offset, 0, offset + m_iBoxWidth, m_iHeight);
        canvas.drawRoundRect(rect, m_iBoxRadius, m_iBoxRadius, m_cBoxPaint);
    }

    public void DrawText(Canvas canvas, int offset) {
        // The text is centred on the box, and its baseline comes from the text paint alone.
        canvas.drawText(m_sText, offset + m_iBoxWidth / 2 - GetTextRect(m_sText).width() / 2, GetBaseline(m_cTextPaint), m_cTextPaint);
    }

    public Paint GetBoxPaint() {
        return m_cBoxPaint;
    }

    public void SetBoxPaint(Paint cBoxPaint) {
        m_cBoxPaint = cBoxPaint;
    }

    public int GetBoxWidth() {
        return m_iBoxWidth;
    }

    public void SetBoxWidth(int iBoxWidth) {
        m_iBoxWidth = iBoxWidth;
        invalidate();
    }

    public int GetBoxRadius() {
        return m_iBoxRadius;
    }

    public void SetBoxRadius(int iBoxRadius) {
        m_iBoxRadius = iBoxRadius;
        invalidate();
    }
}
