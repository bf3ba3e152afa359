/*
 * Draws a horizontal progress track along the bottom edge of the view, with a rounded box and a
 * small downward-pointing triangle riding above it at the progress position and the text centred
 * in the box. The constructor reads the box size attributes, using -1 to mean "not set". Init then
 * fills in defaults from the view height and gives the box the progress colour. onDraw derives one
 * offset and shares it between the fill, the box and the text, so all three move together.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import io.welnerix.R;

public class LineBottomProView extends LineBaseProView {

    protected Paint m_cBoxPaint = new Paint();

    protected int                       m_iBoxWidth;
    protected int                       m_iBoxHeight;
    protected int                       m_iBoxRadius;

    public LineBottomProView(Context context) {
        this(context, null);
    }

    public LineBottomProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBottomProView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LineBottomProView);
        m_iBoxWidth = ta.getDimensionPixelOffset(R.styleable.LineBottomProView_box_width, -1);
        m_iBoxHeight = ta.getDimensionPixelOffset(R.styleable.LineBottomProView_box_height, -1);
        m_iBoxRadius = ta.getDimensionPixelOffset(R.styleable.LineBottomProView_box_radius, -1);
        ta.recycle();
    }

    @Override
    public void Init() {
        m_cBoxPaint.setAntiAlias(true);
        m_cBoxPaint.setColor(m_cProgressPaint.getColor());
        // When the track thickness equals the whole height, it is cut to two fifths to leave room
        // for the box above. The division runs first, so a height of 52 gives 52 / 5 * 2 = 20.
        if (m_iProgressSize == m_iHeight) {
            m_iProgressSize = m_iHeight / 5 * 2;
        }

        if (m_iBoxHeight == -1) {
            m_iBoxHeight = m_iHeight / 5 * 2;
        }

        if (m_iBoxWidth == -1) {
            // The default box is twice as wide as it is tall; with a height of 50 the box is 20
            // tall and 40 wide.
            m_iBoxWidth = m_iBoxHeight * 2;
        }

        if (m_iBoxRadius == -1) {
            m_iBoxRadius = DP2PX(5);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        m_cPathIn.reset();
        m_cPathOut.reset();
        // offset is the box's left edge and ranges from 0 to width minus box width, so the box
        // never leaves the view. For example, width 300, box 40 and half progress give 130.
        int offset = (int) (m_dProgress / m_dMaxProgress * (m_iWidth - m_iBoxWidth));
        // blank is the space above the track, so the track sits flush with the bottom edge.
        int blank = (m_iHeight - m_iProgressSize);
        // The track is inset by half a box width on each side, so the box centre lines up with the
        // track ends at 0% and 100%, and the fill ends at the box centre.
        RectF rectIn = new RectF(m_iBoxWidth / 2, blank, m_iWidth - m_iBoxWidth / 2, blank + m_iProgressSize);
        RectF rectOut = new RectF(m_iBoxWidth / 2, blank, m_iBoxWidth / 2 + offset, blank + m_iProgressSize);
        RefreshRadius();
        m_cPathIn.addRoundRect(rectIn, m_arrFloatsIn, Path.Direction.CW);
        m_cPathOut.addRoundRect(rectOut, m_arrFloatsOut, Path.Direction.CW);
        // Intersecting with the track clips the fill to the track's rounded outline, so the fill's
        // own corners cannot stick out past it.
        m_cPathOut.op(m_cPathIn, Path.Op.INTERSECT);
        canvas.drawPath(m_cPathIn, m_cProgressBgPaint);
        canvas.drawPath(m_cPathOut, m_cProgressPaint);
        DrawBox(canvas, offset);
        DrawText(canvas, offset);
    }

    public void DrawBox(Canvas canvas, int offset) {
        RectF rect = new RectF(offset, 0, offset + m_iBoxWidth, m_iBoxHeight);
        canvas.drawRoundRect(rect, m_iBoxRadius, m_iBoxRadius, m_cBoxPaint);
        Path path = new Path();
        path.moveTo(offset + m_iBoxWidth / 2 - SP2PX(4), m_iBoxHeight);
        path.lineTo(offset + m_iBoxWidth / 2 + SP2PX(4), m_iBoxHeight);
        // The triangle's base is 8sp wide along the box's bottom edge, and its tip stops 2 px
        // above the top of the track.
        path.lineTo(offset + m_iBoxWidth / 2, m_iHeight - m_iProgressSize - 2);
        path.close();
        canvas.drawPath(path, m_cBoxPaint);
    }

    public void DrawText(Canvas canvas, int offset) {
        // The text is centred horizontally on the box, and its baseline is computed from the box
        // height instead of the view height.
        canvas.drawText(m_sText, offset + m_iBoxWidth / 2 - GetTextRect(m_sText).width() / 2, GetBaseline(m_cTextPaint, m_iBoxHeight), m_cTextPaint);
    }

    public Paint GetBoxPaint() {
        return m_cBoxPaint;
    }

    /**
     * Unlike the size setters, this does not call invalidate, so a new paint shows only on the
     * next redraw.
     */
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
