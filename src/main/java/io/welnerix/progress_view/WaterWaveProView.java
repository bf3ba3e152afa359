/*
 * Draws a circle filled up to the progress level with water whose wavy surface scrolls sideways
 * without end. Each frame, a wave path is drawn with the progress paint, and then a bitmap of the
 * background circle is composited over it using that same paint, now set to DST_ATOP. This keeps
 * the water only inside the circle and shows the circle colour above the water line. An animator
 * sweeps the wave's start x and invalidates on every update. Leaving the window cancels it, and
 * attaching again restarts it.
 */
package io.welnerix.progress_view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import io.welnerix.R;

public class WaterWaveProView extends SquareProView {

    protected Path m_cPath                          = new Path();

    protected int             m_iWaveWidth;
    protected int             m_iWaveHeight;
    protected int             m_iWaveSpeed;
    protected float           m_fStartX                       = 0f;

    ValueAnimator m_cAnimator;

    public WaterWaveProView(Context context) {
        this(context, null);
    }

    public WaterWaveProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterWaveProView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Drawing runs in a software layer for the compositing done in onDraw.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaterWaveProView);
        m_iWaveWidth = ta.getDimensionPixelOffset(R.styleable.WaterWaveProView_water_wave_width, -1);
        m_iWaveHeight = ta.getDimensionPixelOffset(R.styleable.WaterWaveProView_water_wave_height, -1);
        m_iWaveSpeed = ta.getInteger(R.styleable.WaterWaveProView_water_wave_speed, 5);
        ta.recycle();
        // Speeds outside 1 to 10 fall back to 5.
        if (m_iWaveSpeed <= 0 || m_iWaveSpeed > 10) {
            m_iWaveSpeed = 5;
        }
    }

    @Override
    public void Init() {
        // With the glow on, a 10dp margin is reserved, and any mask filter is cleared from the
        // progress paint so the water itself is not blurred.
        if (m_bLightShow) {
            m_iBlankSpace = DP2PX(10);
            RefreshLight();
            m_cProgressPaint.setMaskFilter(null);
        }
        m_cProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        if (m_iWaveWidth == -1) {
            // The default wave width is a quarter of the view width, so one crest and one trough
            // span the whole width.
            m_iWaveWidth = m_iWidth / 4;
        }
        if (m_iWaveHeight == -1) {
            m_iWaveHeight = SP2PX(5);
        }
        // Init starts a new animator each time it runs.
        StartAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The water line sits at height times the unfilled share: with height 200 and 25% progress
        // it lies at y 150.
        DrawBezier(m_iWidth, m_fStartX, (int) (m_iHeight * (1 - m_dProgress / m_dMaxProgress)), m_iWaveWidth, m_iWaveHeight, m_cPath);
        canvas.drawPath(m_cPath, m_cProgressPaint);
        // A new circle bitmap is built on every frame. Its radius leaves room for the blank margin
        // and the stroke.
        Bitmap bitmap = CreateCircleBitmap(m_iWidth / 2 - m_iBlankSpace - m_iStrokeWidth);
        // DST_ATOP keeps the wave only where the circle is opaque and shows the circle's colour
        // where no wave was drawn. Everything outside the circle is left empty.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, m_iWidth, m_iHeight), m_cProgressPaint);
        if (m_bLightShow) {
            canvas.drawCircle(m_iWidth / 2, m_iWidth / 2, m_iWidth / 2 - m_iBlankSpace - m_iStrokeWidth, m_cLightPaint);
        }
        if (m_bStrokeShow) {
            canvas.drawCircle(m_iWidth / 2, m_iWidth / 2, m_iWidth / 2 - m_iBlankSpace - m_iStrokeWidth, m_cStrokePaint);
        }
        DrawText(canvas);
    }

    // 画贝塞尔曲线
    private void DrawBezier(float width, float startX, float startHeight, float waveWidth, float waveHeight, Path path) {
        path.reset();
        /*初始起点*/
        path.moveTo(startX, startHeight);
        // Each pass appends a crest and a trough, advancing 4 × waveWidth, while x only steps 2 ×
        // waveWidth, so the path runs well past the right edge even from a start of -4 ×
        // waveWidth. The waveWidth > 0 check stops the loop from running forever on a zero or
        // negative width. With width 400 and waveWidth 100, there are 5 passes.
        for (int x = 0; x <= width + 4 * waveWidth && waveWidth > 0; x += 2 * waveWidth) {
            path.rQuadTo(waveWidth, -waveHeight, 2 * waveWidth, 0f);
            path.rQuadTo(waveWidth, waveHeight, 2 * waveWidth, 0f);
        }
        // Dropping to the bottom corners and closing the path fills everything below the wave.
        path.lineTo(getWidth() + 4 * waveWidth, getHeight());
        path.lineTo(0f, getHeight());
        path.close();
    }

    //创建背景圆形
    private Bitmap CreateCircleBitmap(int radius) {
        Bitmap alphaBitmap =  Bitmap.createBitmap(m_iWidth, m_iHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alphaBitmap);
        canvas.drawColor(0x00000000);
        canvas.drawCircle(m_iWidth/ 2, m_iHeight/ 2, radius, m_cProgressBgPaint);
        return alphaBitmap;
    }

    //启动动画
    private void StartAnimator() {
        // Sweeping from -4 × waveWidth to 0 moves the wave by exactly one crest plus one trough,
        // so each repeat joins up seamlessly.
        m_cAnimator = ValueAnimator.ofFloat(0 - m_iWaveWidth * 4, 0f);
        m_cAnimator.setInterpolator(new LinearInterpolator());
        int duration = 1000;
        if (m_iWaveSpeed > 0) {
            // Duration is 12000 / speed, clamped to the range 1000 to 12000 ms: speed 5 gives 2400
            // ms, and speed 13 gives 923, which is raised to 1000. A speed of zero or below gives
            // 200 ms.
            duration = 12000 / m_iWaveSpeed;
            if (duration > 12000){
                duration = 12000;
            }else if ( duration < 1000){
                duration = 1000;
            }
        }else {
            duration = 200;
        }
        m_cAnimator.setDuration(duration);
        m_cAnimator.setRepeatCount(ValueAnimator.INFINITE);
        m_cAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each animation frame moves the wave's start and requests a redraw.
                SetStartX((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        m_cAnimator.start();
    }

    // The endless wave stops when the view leaves its window and goes on when it comes back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator restarts only if one was already created and it is not running.
        if (m_cAnimator != null && !m_cAnimator.isRunning()) {
            m_cAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Replace();
        super.onDetachedFromWindow();
    }

    public void Replace() {
        if (m_cAnimator != null && m_cAnimator.isRunning()) {
            m_cAnimator.cancel();
        }
    }

    //动态刷新
    public void Invalidates() {
        // The animator is rebuilt so that a new wave width or speed changes the sweep range and
        // the duration.
        Replace();
        StartAnimator();
        invalidate();
    }

    public int GetWaveWidth() {
        return m_iWaveWidth;
    }

    public void SetWaveWidth(int iWaveWidth) {
        m_iWaveWidth = iWaveWidth;
        Invalidates();
    }

    public int GetWaveHeight() {
        return m_iWaveHeight;
    }

    public void SetWaveHeight(int iWaveHeight) {
        m_iWaveHeight = iWaveHeight;
        Invalidates();
    }

    public int GetWaveSpeed() {
        return m_iWaveSpeed;
    }

    public void SetWaveSpeed(int waveProSpeed) {
        // This setter skips the 1 to 10 check made in the constructor; StartAnimator handles
        // whatever value is set.
        this.m_iWaveSpeed = waveProSpeed;
        Invalidates();
    }

    public float GetStartX() {
        return m_fStartX;
    }

    public void SetStartX(float startX) {
        this.m_fStartX = startX;
    }
}
