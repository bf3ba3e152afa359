/*
 * Draws a horizontal progress bar inset by a blank margin, with an optional glow, an optional
 * stroke outline, and a label that trails the end of the fill. onDraw runs the parent's drawing
 * first, then rebuilds four paths on every frame from shared rectangles: track, fill, glow and
 * stroke. The fill is intersected with the track before painting, and the glow goes underneath so
 * the bar covers it.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class LineProView extends LineBaseProView {

    protected Path m_cPathLight =                new Path();
    protected Path m_cPathStroke =                new Path();

    protected int   m_iOffTextX;

    public LineProView(Context context) {
        this(context, null);
    }

    public LineProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineProView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void Init() {
        m_iOffTextX = DP2PX(10);
        // When rounding is on and no radius was given, the ends become semicircles; a thickness of
        // 20 gives a radius of 10.
        if (m_bIsRadius && m_fRadius == -1 ) {
            m_fRadius = m_iProgressSize / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        m_cPathIn.reset();
        m_cPathOut.reset();
        m_cPathLight.reset();
        m_cPathStroke.reset();
        // offset is the fill's right edge: the blank space plus the progress share of the track,
        // so full progress ends exactly at the track's right edge.
        double offset = m_iBlankSpace + m_dProgress / m_dMaxProgress * (m_iWidth - 2 * m_iBlankSpace);
        // blank centres the track vertically.
        int blank = (m_iHeight - m_iProgressSize) / 2;
        RectF rectIn = new RectF(m_iBlankSpace, blank, m_iWidth - m_iBlankSpace, blank + m_iProgressSize);
        RectF rectOut = new RectF(m_iBlankSpace, blank, (int) offset, blank + m_iProgressSize);
        // The stroke rectangle is inset by half the stroke width, so a stroke centred on the path
        // stays inside the track's bounds.
        RectF rectStroke = new RectF(m_iBlankSpace + m_iStrokeWidth / 2, blank + m_iStrokeWidth / 2, m_iWidth - m_iBlankSpace - m_iStrokeWidth / 2, blank + m_iProgressSize - m_iStrokeWidth / 2);
        RefreshRadius();
        m_cPathIn.addRoundRect(rectIn, m_arrFloatsIn, Path.Direction.CW);
        m_cPathOut.addRoundRect(rectOut, m_arrFloatsOut, Path.Direction.CW);
        m_cPathLight.addRoundRect(rectIn, m_arrFloatsIn, Path.Direction.CW);
        m_cPathStroke.addRoundRect(rectStroke, m_arrFloatsOut, Path.Direction.CW);
        m_cPathOut.op(m_cPathIn, Path.Op.INTERSECT);
        // The glow is drawn first, so the track and the fill paint over it.
        if (m_bLightShow) {
            canvas.drawPath(m_cPathLight, m_cLightPaint);
        }
        canvas.drawPath(m_cPathIn, m_cProgressBgPaint);
        canvas.drawPath(m_cPathOut, m_cProgressPaint);
        if (m_bStrokeShow) {
            canvas.drawPath(m_cPathStroke, m_cStrokePaint);
        }
        DrawText(canvas, offset);
    }

    protected void DrawText(Canvas canvas, double offset) {
        if (m_bTextShow) {
            // The label stays 10dp into the track until the fill outgrows it, and then it keeps a
            // gap of m_iOffTextX before the fill end. With x 40, text 60 and a gap of 30, it
            // starts to follow once offset passes 130, at offset minus 90.
            int x = DP2PX(10) + m_iBlankSpace;
            if (x + GetTextRect(m_sText).width() + m_iOffTextX < offset) {
                x = (int) offset - GetTextRect(m_sText).width() - m_iOffTextX;
            }
            canvas.drawText(m_sText, x, GetBaseline(m_cTextPaint), m_cTextPaint);
        }
    }

    public int GetOffTextX() {
        return m_iOffTextX;
    }

    public void SetOffTextX(int iOffTextX) {
        // The new gap is used from the next redraw, since this setter does not invalidate.
        m_iOffTextX = iOffTextX;
    }
}
