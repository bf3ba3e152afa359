/*
 * Shared base for the progress views. The constructor reads the BaseProgressView attributes into
 * fields and configures the five paints once. Each size change then stores the size, derives bar
 * thickness and margin, applies the glow filters, and calls BeforeInit and then Init so subclasses
 * can set up their paints for that size. Progress and maximum are held as doubles, and SetProgress
 * and SetMaxProgress rebuild the percentage text and request a redraw through RefreshText. Drawing
 * is left to subclasses, which read the shared fields and paints; the helpers here measure text
 * and convert sp and dp to pixels.
 */
package io.welnerix.progress_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.welnerix.R;

import java.text.DecimalFormat;

public abstract class BaseProView extends View {

    //画布宽度 , 画布高度
    protected int m_iWidth , m_iHeight ;
    //空间高度, 填充空间
    protected int m_iProgressSize, m_iBlankSpace;
    //进度条背景色, 进度条颜色
    protected int m_iProgressColorBackground, m_iProgressColor;
    //文字大小, 文字颜色,文字是否显示
    protected int m_iTextSize, m_iTextColor;
    protected boolean m_bTextShow;
    //显示文字小数位数
    protected int m_iTextDecimalNum;
    //发光颜色
    protected int m_iLightColor;
    //发光周围的描边色, 描边宽度
    protected int m_iStrokeColor, m_iStrokeWidth;
    //发光, 描边, 是否显示
    protected boolean m_bLightShow, m_bStrokeShow;
    protected Context m_cContext;
    //完成的进度, 默认100的百分比, 完成进度描述
    protected double m_dProgress , m_dMaxProgress;
    /**
     * Rebuilt by RefreshText as a percentage string; SetText can replace it until the next
     * progress or maximum change.
     */
    protected String m_sText = "";

    //进度条背景画笔, 进度条画笔, 文字画笔, 发光画笔, 描边画笔
    protected Paint m_cProgressBgPaint = new Paint(), m_cProgressPaint = new Paint(), m_cTextPaint = new Paint(), m_cLightPaint = new Paint(),  m_cStrokePaint = new Paint();

    public BaseProView(Context context) {
        this(context, null);
    }

    public BaseProView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseProView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseProView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        m_cContext = context;
        // Attributes must be read first, because InitBaseView copies the color, size and stroke
        // fields into the paints.
        InitBaseAttrs(attrs);
        InitBaseView();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        m_iWidth = w;
        m_iHeight = h;
        // A bar size of 0, from a missing progress_size attribute, makes the bar fill the whole
        // height. The margin then centers it vertically: height 30 with size 10 leaves 10 above
        // and 10 below.
        if(m_iProgressSize == 0) {
            m_iProgressSize = m_iHeight;
        }
        m_iBlankSpace = (m_iHeight - m_iProgressSize)/2;
        // The glow uses the margin just computed. BeforeInit runs before Init so that subclass
        // values derived from the settled bar size are ready when Init configures the paints.
        RefreshLight();
        BeforeInit();
        Init();
    }

    /**
     * 先初始化自动属性
     */
    public void BeforeInit() {}
    /**
     * 开始初始化画布
     */
    public abstract void Init();


    /**
     * 初始化外部属性
     * @param attrs 属性标签
     */
    private void InitBaseAttrs(AttributeSet attrs) {
        TypedArray attributes = m_cContext.obtainStyledAttributes(attrs, R.styleable.BaseProgressView);
        // Read as integers and stored as doubles, so XML gives whole values while SetProgress
        // accepts fractions.
        m_dMaxProgress =  attributes.getInteger(R.styleable.BaseProgressView_progress_max, 100);
        m_dProgress =  attributes.getInteger(R.styleable.BaseProgressView_progress_value, 0);
        m_iProgressSize =  attributes.getDimensionPixelOffset(R.styleable.BaseProgressView_progress_size, 0);
        m_iProgressColorBackground =  attributes.getColor(R.styleable.BaseProgressView_progress_color_background, Color.GRAY);
        m_iProgressColor =  attributes.getColor(R.styleable.BaseProgressView_progress_color, Color.YELLOW);
        m_iTextSize =  attributes.getDimensionPixelSize(R.styleable.BaseProgressView_text_size, SP2PX(10));
        m_iTextColor =  attributes.getColor(R.styleable.BaseProgressView_text_color, Color.WHITE);
        m_bTextShow =  attributes.getBoolean(R.styleable.BaseProgressView_text_show, false);
        m_iTextDecimalNum =  attributes.getInt(R.styleable.BaseProgressView_text_decimal_num, 0);
        m_iLightColor = attributes.getColor(R.styleable.BaseProgressView_light_color, Color.WHITE);
        m_bLightShow = attributes.getBoolean(R.styleable.BaseProgressView_light_show, false);
        m_iStrokeColor = attributes.getColor(R.styleable.BaseProgressView_stroke_color, Color.WHITE);
        m_iStrokeWidth = attributes.getDimensionPixelOffset(R.styleable.BaseProgressView_stroke_width, DP2PX(1));
        m_bStrokeShow = attributes.getBoolean(R.styleable.BaseProgressView_stroke_show, false);
        //回收TypedArray
        attributes.recycle();

        // Builds the first percentage text from the values just read; the decimal count it needs
        // is already set above.
        RefreshText();
    }

    /**
     * 初始化画布属性
     */
    private void InitBaseView() {

        //设置画笔颜色
        m_cProgressBgPaint.setAntiAlias(true);
        // The paints take the color, text size and stroke fields only here, so the matching
        // setters later change the fields but not these paints.
        m_cProgressBgPaint.setColor(m_iProgressColorBackground);

        m_cProgressPaint.setAntiAlias(true);
        m_cProgressPaint.setColor(m_iProgressColor);

        m_cTextPaint.setAntiAlias(true);
        m_cTextPaint.setColor(m_iTextColor);
        m_cTextPaint.setTextSize(m_iTextSize);

        //外部发光颜色
        m_cLightPaint.setAntiAlias(true);
        m_cLightPaint.setColor(m_iLightColor);

        //设置描边属性
        m_cStrokePaint.setStrokeWidth(m_iStrokeWidth);
        m_cStrokePaint.setAntiAlias(true);
        m_cStrokePaint.setColor(m_iStrokeColor);
        m_cStrokePaint.setStyle(Paint.Style.STROKE);
    }


    /**
     * 在空间大小初始化后，刷新属性
     */
    protected void RefreshLight() {
        // With glow off or no margin, nothing is set. The blur radius equals the margin, so the
        // halo fits the space around the bar: SOLID keeps the progress stroke and adds a halo,
        // while OUTER gives the light paint only the halo. The view then switches to a software
        // layer.
        if (m_bLightShow && m_iBlankSpace > 0) {
            //发光滤镜
            BlurMaskFilter cProgressLight = new BlurMaskFilter(m_iBlankSpace, BlurMaskFilter.Blur.SOLID);
            BlurMaskFilter cLightFilter = new BlurMaskFilter(m_iBlankSpace, BlurMaskFilter.Blur.OUTER);
            m_cLightPaint.setMaskFilter(cLightFilter);
            m_cProgressPaint.setMaskFilter(cProgressLight);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * 设置进度条渐变色,请重写
     * @param colors 渐变色数组
     */
    public void SetOutGradient(final boolean isProDirection, final int... colors) {}

    /**
     * 设置进度条渐变色（默认从左到右）
     * @param colors 渐变色数组
     */
    public void SetOutGradient(final  int... colors) {
        // Defaults to the progress direction; each subclass decides what that direction means.
        SetOutGradient(true, colors);
    }



    //========================Common==============================

    /**
     * 获得文字区域
     * @param value 文字
     * @return Rect
     */
    protected Rect GetTextRect(String value) {
        //文字区域
        Rect rect = new Rect();
        // Bounds are measured from the drawing origin on the baseline, so top is usually negative.
        m_cTextPaint.getTextBounds(value,0,value.length(),rect);
        return rect;
    }

    /**
     * 获得文字基线
     * @param paint
     * @return
     */
    protected int GetBaseline(Paint paint) {
        // Uses the measured height, so the result means something only after measuring.
        return GetBaseline(paint , getMeasuredHeight());
    }

    /**
     * 获得文字基线
     * @param paint
     * @param viewHeight
     * @return
     */
    protected int GetBaseline(Paint paint ,int viewHeight) {
        //文字居中显示 需要查看文字在y轴的基线距离
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Traced with top -30, bottom 8 and a view height of 100: dy is 19 - 8 = 11, and the
        // result is (100 + 38) / 2 - 11 = 58.
        int dy = (fontMetricsInt.bottom - fontMetricsInt.top)/2 - fontMetricsInt.bottom;
        return (viewHeight + (fontMetricsInt.bottom - fontMetricsInt.top))/2 - dy;
    }

    /**
     * 手动设置Progress
     * @param value
     */
    public void SetProgress(double value) {
        // No clamping: a value above the maximum yields text over 100%.
        this.m_dProgress = value;
        RefreshText();
    }

    /**
     * 设置最大进度
     * @param value
     */
    public void SetMaxProgress(double value) {
        this.m_dMaxProgress = value;
        RefreshText();
    }


    /**
     * 刷新显示进度文字
     */
    protected void RefreshText() {
        // Progress 1 of 3 with two decimals gives 33.33%. A zero maximum makes the double division
        // Infinity or NaN rather than throwing. postInvalidate lets this be called from any
        // thread.
        m_sText = KeepDecimals(m_dProgress / m_dMaxProgress * 100.0) + "%";
        //刷新view
        postInvalidate();
    }

    /**
     * 保留小数
     * @param value 参数
     * @return
     */
    protected String KeepDecimals(double value){
        // With no decimals the value is truncated toward zero, so 99.9 shows as 99.
        if(m_iTextDecimalNum == 0) {
            return "" + (int) value;
        }

        //拼接小数点pattern
        String pattern = "";
        // One zero before the point and one per decimal: 1 gives 0.0, and 3 gives 0.000.
        for(int index = 0 ; index < m_iTextDecimalNum ; ++index) {
            if(index == 0) {
                pattern = "0.0";
            }else{
                pattern += "0";
            }
        }
        //保留小数
        DecimalFormat df=new DecimalFormat(pattern);
        return df.format(value);
    }


    /**
     * sp转成px
     * @param val
     * @return
     */
    public int SP2PX(float val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,val,getResources().getDisplayMetrics());
    }

    /**
     * dp转成px
     * @param val
     * @return
     */
    public int DP2PX(float val) {
        // Truncated: 10dp at density 2.625 is 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,val,getResources().getDisplayMetrics());
    }

    //==================get/set===================

    public int GetProgressSize() {
        return m_iProgressSize;
    }

    /**
     * Init reads this on the next size change; until then the paints keep their old stroke width.
     */
    public void SetProgressSize(int mProgressSize) {
        this.m_iProgressSize = mProgressSize;
    }

    public int GetProgressColorBackground() {
        return m_iProgressColorBackground;
    }

    public void SetProgressColorBackground(int mProgressColorBackground) {
        this.m_iProgressColorBackground = mProgressColorBackground;
    }

    public int GetProgressColor() {
        return m_iProgressColor;
    }

    public void setProgressColor(int mProgressColor) {
        this.m_iProgressColor = mProgressColor;
    }

    public String GetText() {
        return m_sText;
    }

    /**
     * Overwritten by the next RefreshText, which SetProgress and SetMaxProgress trigger.
     */
    public void SetText(String mText) {
        this.m_sText = mText;
    }

    public int GetTextSize() {
        return m_iTextSize;
    }

    public void SetTextSize(int mTextSize) {
        this.m_iTextSize = mTextSize;
    }

    public int GetTextColor() {
        return m_iTextColor;
    }

    public void SetTextColor(int mTextColor) {
        this.m_iTextColor = mTextColor;
    }

    public boolean IsTextShow() {
        return m_bTextShow;
    }

    public void SetTextShow(boolean mTextShow) {
        this.m_bTextShow = mTextShow;
    }

    public int GetTextDecimalNum() {
        return m_iTextDecimalNum;
    }

    /**
     * Takes effect at the next RefreshText.
     */
    public void SetTextDecimalNum(int mTextDecimalNum) {
        this.m_iTextDecimalNum = mTextDecimalNum;
    }

    public int GetLightColor() {
        return m_iLightColor;
    }

    public void SetLightColor(int mLightColor) {
        this.m_iLightColor = mLightColor;
    }

    public boolean IsLightShow() {
        return m_bLightShow;
    }

    /**
     * RefreshLight reads this on size changes; turning it off later does not remove filters
     * already set.
     */
    public void SetLightShow(boolean mLightShow) {
        this.m_bLightShow = mLightShow;
    }

    public int GetStrokeWidth() {
        return m_iStrokeWidth;
    }

    public void SetStrokeWidth(int mStrokeWidth) {
        this.m_iStrokeWidth = mStrokeWidth;
    }

    public int GetStrokeColor() {
        return m_iStrokeColor;
    }

    public void SetStrokeColor(int mStrokeColor) {
        this.m_iStrokeColor = mStrokeColor;
    }

    public boolean IsStrokeShow() {
        return m_bStrokeShow;
    }

    public void SetStrokeShow(boolean mStrokeShow) {
        this.m_bStrokeShow = mStrokeShow;
    }

    public double GetMaxProgress() {
        return m_dMaxProgress;
    }

    public double GetProgress() {
        return m_dProgress;
    }

    public Paint GetProgressBgPaint() {
        return m_cProgressBgPaint;
    }

    /**
     * Replaces the paint object. Init configures whichever paint the field holds when it runs, and
     * a posted SetOutGradient puts its shader on the paint held when the post runs.
     */
    public void SetProgressBgPaint(Paint mProgressBgPaint) {
        this.m_cProgressBgPaint = mProgressBgPaint;
    }

    public Paint GetProgressPaint() {
        return m_cProgressPaint;
    }

    public void SetProgressPaint(Paint mProgressPaint) {
        this.m_cProgressPaint = mProgressPaint;
    }

    public Paint GetTextPaint() {
        return m_cTextPaint;
    }

    public void SetTextPaint(Paint mTextPaint) {
        this.m_cTextPaint = mTextPaint;
    }

    public Paint GetLightPaint() {
        return m_cLightPaint;
    }

    public void SetLightPaint(Paint mLightPaint) {
        this.m_cLightPaint = mLightPaint;
    }

    public Paint GetStrokePaint() {
        return m_cStrokePaint;
    }

    public void SetStrokePaint(Paint mStrokePaint) {
        this.m_cStrokePaint = mStrokePaint;
    }
}
