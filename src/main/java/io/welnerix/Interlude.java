/*
 * Shows a timed progress bar on a BaseProView and then hides itself. Start resets the bar, cancels
 * any earlier animator and animates a float from 0 to iTime over iTime milliseconds. Each frame
 * maps that float onto a three-stage curve that stops at 99. Stop posts a close message to the
 * main-looper handler, which jumps the bar to 100, cancels the animator and hides the layout 500
 * ms later.
 */
package io.welnerix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.welnerix.progress_view.BaseProView;

public class Interlude extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener {

    private static final int MSG_CLOSE = 0x1235;
    private static final int MSG_INVISIBLE = 0x1236;

    private BaseProView m_cProgress = null;
    private ValueAnimator m_cAnimator = null;
    private float m_fAllTime = 0;

    /**
     * Bound to the main looper, so Stop can be called from any thread while the view changes still
     * run on the UI thread.
     */
    protected final Handler m_cHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_CLOSE) {

                if (m_cProgress != null)
                    m_cProgress.SetProgress(100);

                if (m_cAnimator != null && m_cAnimator.isRunning())
                {
                    // Listeners are removed first so no later frame callback overwrites the 100
                    // just set.
                    m_cAnimator.removeAllUpdateListeners();
                    try {
                        m_cAnimator.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    m_cAnimator = null;
                }
                // The delay keeps the full bar on screen for half a second before hiding. A Start
                // in between removes this pending message.
                m_cHandler.sendEmptyMessageDelayed(MSG_INVISIBLE, 500);

            } else if (msg.what == MSG_INVISIBLE) {
                try {
                    setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    });

    public Interlude(@NonNull Context context) {
        super(context);
    }

    public Interlude(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Interlude(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void Start(BaseProView cProgress, int iTime)
    {
        // A close or hide still queued from an earlier Stop must not end this run.
        m_cHandler.removeMessages(MSG_CLOSE);
        m_cHandler.removeMessages(MSG_INVISIBLE);
        this.setVisibility(View.VISIBLE);
        m_cProgress = cProgress;
        // Detaches and cancels the previous run so its frames stop driving the new progress view.
        if (m_cAnimator != null) {
            m_cAnimator.removeAllUpdateListeners();
            m_cAnimator.cancel();
        }
        // With a null progress view no animator starts, so the layout stays visible until Stop is
        // called.
        if (m_cProgress != null) {
            m_cProgress.SetProgress(0);
            m_cAnimator = ValueAnimator.ofFloat(0, iTime);
            m_cAnimator.setDuration(iTime);
            m_cAnimator.addUpdateListener(this);
            m_fAllTime = iTime;
            m_cAnimator.start();
        }
    }

    public void Stop()
    {
        m_cHandler.sendEmptyMessage(MSG_CLOSE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float fValue = (Float)animation.getAnimatedValue();
        // Each third of the run fills a stage. With iTime 3000, fNow is 1000: a value of 500 gives
        // 25, 1500 gives 67.5, and 3000 gives 99.
        float fNow = m_fAllTime / 3.0f;
        // 三段进度: 0-50, 50-85, 85-99
        if (fValue <= fNow)
        {
            m_cProgress.SetProgress(fValue / fNow * 50.0f);
        }
        else if (fValue <= fNow * 2.0)
        {
            m_cProgress.SetProgress((fValue - fNow) / fNow * 35.0f + 50.0f);
        }
        else
        {
            m_cProgress.SetProgress((fValue - fNow - fNow) / fNow * 14.0f + 85.0f);
        }
    }
}
