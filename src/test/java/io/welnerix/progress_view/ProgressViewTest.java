/*
 * Tests the progress views by building each one from a Robolectric attribute set, laying it out at
 * an exact size, and drawing it onto a canvas that records calls instead of pixels. Each test
 * compares the recorded texts, arc sweeps and shape bounds with numbers worked out from max, value
 * and size. The last test drives an Interlude by hand through onAnimationUpdate, then lets the
 * main looper run the interlude's own animation and the hide that follows Stop.
 */
package io.welnerix.progress_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import io.welnerix.Interlude;
import io.welnerix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The progress views laid out from their XML attributes, and the interlude that drives one. */
@RunWith(RobolectricTestRunner.class)
public class ProgressViewTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own activity that has been
   * set up through resume. It provides the context and the content view that the wave view is
   * attached to.
   */
  private final Activity m_cActivity = Robolectric.buildActivity(Activity.class).setup().get();

  /** A canvas that keeps what the view draws: texts, arc sweeps and the bounds of paths and rects. */
  private static class Drawn extends Canvas {
    /**
     * Each list keeps entries in draw order, so tests pick shapes by the order in which the view
     * drew them, for example track first and then fill.
     */
    final List<String> m_lsTexts = new ArrayList<>();
    final List<Float> m_lsSweeps = new ArrayList<>();
    final List<RectF> m_lsShapes = new ArrayList<>();

    Drawn() {
      // A real bitmap backs the canvas, so draw calls that are not overridden still have somewhere
      // to draw.
      super(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void drawText(String sText, float fX, float fY, Paint cPaint) {
      m_lsTexts.add(sText);
    }

    @Override
    public void drawArc(RectF cOval, float fStart, float fSweep, boolean bCenter, Paint cPaint) {
      // Only the sweep is recorded; the oval and the start angle are dropped.
      m_lsSweeps.add(fSweep);
    }

    @Override
    public void drawPath(Path cPath, Paint cPaint) {
      // Paths are reduced to their bounding box, which is enough to check how high the wave's
      // crests reach.
      RectF cBounds = new RectF();
      cPath.computeBounds(cBounds, true);
      m_lsShapes.add(cBounds);
    }

    @Override
    public void drawRoundRect(RectF cRect, float fRx, float fRy, Paint cPaint) {
      m_lsShapes.add(new RectF(cRect));
    }
  }

  /** XML attributes, given as name and value pairs. */
  private AttributeSet Attrs(Object... aPairs) {
    org.robolectric.android.AttributeSetBuilder cBuilder = Robolectric.buildAttributeSet();
    // aPairs must alternate Integer attribute ids and String values; any other type throws
    // ClassCastException in the casts.
    for (int i = 0; i < aPairs.length; i += 2)
      cBuilder.addAttribute((Integer) aPairs[i], (String) aPairs[i + 1]);
    return cBuilder.build();
  }

  private static Drawn Show(View cView, int iWidth, int iHeight) {
    // EXACTLY specs force the measured size to iWidth by iHeight, and layout places the view at
    // the origin, so the expected geometry depends only on these two numbers.
    cView.measure(View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.EXACTLY));
    cView.layout(0, 0, cView.getMeasuredWidth(), cView.getMeasuredHeight());
    Drawn cCanvas = new Drawn();
    cView.draw(cCanvas);
    return cCanvas;
  }

  @Test
  public void lineViewShowsTextAndFillFromItsAttributes() {
    Drawn cDrawn = Show(new LineProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "37",
        R.attr.progress_size, "10px", R.attr.text_show, "true")), 200, 40);
    // 37 of 200 is 18.5%. It shows as 18 when text_decimal_num is unset and as 18.5 with one
    // decimal below.
    assertEquals("[18%]", cDrawn.m_lsTexts.toString());
    // Track, then the fill, which covers 37/200 of the track inside the 15px margins.
    assertEquals(new RectF(15, 15, 185, 25), cDrawn.m_lsShapes.get(0));
    // The track runs from 15 to 185, 170px wide. The fill adds 170 * 37/200 = 31.45 to 15, and the
    // recorded edge is 46.
    assertEquals(new RectF(15, 15, 46, 25), cDrawn.m_lsShapes.get(1));

    cDrawn = Show(new LineProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "37",
        R.attr.text_decimal_num, "1", R.attr.text_show, "true")), 200, 40);
    assertEquals("[18.5%]", cDrawn.m_lsTexts.toString());
    cDrawn = Show(new LineProView(m_cActivity, Attrs(R.attr.progress_value, "37")), 200, 40);
    // Without text_show, no text is drawn at all.
    assertTrue(cDrawn.m_lsTexts.isEmpty());
  }

  @Test
  public void cornerRadiiApplyOnlyWhenAllFourAreGivenWithoutRadius() {
    // All four corner radii are given and radius is not. m_arrFloatsIn holds each corner twice, x
    // then y, in the order left top, right top, right bottom, left bottom.
    LineProView cCorners = new LineProView(m_cActivity, Attrs(R.attr.left_top_radius, "1px", R.attr.right_top_radius, "2px",
        R.attr.right_bottom_radius, "3px", R.attr.left_bottom_radius, "4px"));
    Show(cCorners, 200, 40);
    assertEquals("[1.0, 1.0, 2.0, 2.0, 3.0, 3.0, 4.0, 4.0]", java.util.Arrays.toString(cCorners.m_arrFloatsIn));

    // With one corner missing, the other three are ignored and every corner gets 5, half of the
    // 10px progress size.
    LineProView cThree = new LineProView(m_cActivity, Attrs(R.attr.progress_size, "10px", R.attr.left_top_radius, "1px",
        R.attr.right_top_radius, "2px", R.attr.right_bottom_radius, "3px"));
    Show(cThree, 200, 40);
    assertEquals("[5.0, 5.0, 5.0, 5.0, 5.0, 5.0, 5.0, 5.0]", java.util.Arrays.toString(cThree.m_arrFloatsIn));

    // A radius, when given, overrides all four corner values.
    LineProView cRadius = new LineProView(m_cActivity, Attrs(R.attr.radius, "6px", R.attr.left_top_radius, "1px",
        R.attr.right_top_radius, "2px", R.attr.right_bottom_radius, "3px", R.attr.left_bottom_radius, "4px"));
    Show(cRadius, 200, 40);
    assertEquals("[6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0]", java.util.Arrays.toString(cRadius.m_arrFloatsIn));
  }

  @Test
  public void centreViewRidesItsBoxOnTheFill() {
    Drawn cDrawn = Show(new LineCentreProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "37",
        R.attr.progress_size, "10px")), 200, 40);
    assertEquals("[18%]", cDrawn.m_lsTexts.toString());
    // Track, fill to the box's centre, then the 60px box at 37px.
    assertEquals(new RectF(0, 15, 67, 25), cDrawn.m_lsShapes.get(1));
    // The box's left edge sits at 200 * 37/200 = 37. The fill stops at 67, the centre of the 60px
    // box (37 + 30).
    assertEquals(new RectF(37, 0, 97, 40), cDrawn.m_lsShapes.get(2));
  }

  @Test
  public void bottomViewKeepsItsBoxAboveTheFillsEnd() {
    Drawn cDrawn = Show(new LineBottomProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "37",
        R.attr.box_width, "40px")), 200, 50);
    assertEquals("[18%]", cDrawn.m_lsTexts.toString());
    // With a 40px box, the line starts at 20, half the box, and covers 37/200 of the remaining
    // 160: 20 + 29.6, recorded as 49. The box centres on 49, spanning 29 to 69 in the top 20px,
    // while the line lies in the bottom 20px.
    assertEquals(new RectF(20, 30, 49, 50), cDrawn.m_lsShapes.get(1));
    assertEquals(new RectF(29, 0, 69, 20), cDrawn.m_lsShapes.get(2));
  }

  @Test
  public void arcSweepsItsShareOfTheDrawAngleAndIsClampedAboveTheMaximum() {
    Drawn cDrawn = Show(new ArcProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "37",
        R.attr.text_decimal_num, "1", R.attr.arc_draw_angle, "270")), 100, 100);
    assertEquals("[18.5%]", cDrawn.m_lsTexts.toString());
    // The full 270 track is drawn first, then 270 * 37/200 = 49.95, recorded as 49.
    assertEquals("[270.0, 49.0]", cDrawn.m_lsSweeps.toString());

    // A value of 300 over a max of 200 still prints 150%, but the sweep stops at the full draw
    // angle.
    cDrawn = Show(new ArcProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "300",
        R.attr.arc_draw_angle, "270")), 100, 100);
    assertEquals("[150%]", cDrawn.m_lsTexts.toString());
    assertEquals("[270.0, 270.0]", cDrawn.m_lsSweeps.toString());
  }

  @Test
  public void waterWaveRisesWithProgress() {
    Drawn cDrawn = Show(new WaterWaveProView(m_cActivity, Attrs(R.attr.progress_max, "200", R.attr.progress_value, "37",
        R.attr.water_wave_height, "4px")), 100, 100);
    assertEquals("[18%]", cDrawn.m_lsTexts.toString());
    // The wave rests at 100 * (1 - 37/200) = 81, and its crests reach 4px above.
    assertEquals(77f, cDrawn.m_lsShapes.get(0).top, 0.01f);
    // The wave path's bounds reach the view's bottom edge at 100.
    assertEquals(100f, cDrawn.m_lsShapes.get(0).bottom, 0.01f);

    // The endless wave stops when the view leaves its window and runs again when it is back.
    WaterWaveProView cWave = new WaterWaveProView(m_cActivity);
    Show(cWave, 100, 100);
    ViewGroup cContent = m_cActivity.findViewById(android.R.id.content);
    cContent.addView(cWave);
    assertTrue(cWave.m_cAnimator.isRunning());
    cContent.removeView(cWave);
    assertFalse(cWave.m_cAnimator.isRunning());
    cContent.addView(cWave);
    assertTrue(cWave.m_cAnimator.isRunning());
  }

  @Test
  public void interludeRunsThreeTimedStagesThenFillsAndHides() {
    Interlude cInterlude = new Interlude(m_cActivity);
    LineProView cProgress = new LineProView(m_cActivity);
    // Start with a 3000 ms duration shows the interlude and binds it to cProgress.
    cInterlude.Start(cProgress, 3000);
    assertEquals(View.VISIBLE, cInterlude.getVisibility());
    // Frames at 500, 1500 and 2500 ms of the 3000: one in each third.
    ValueAnimator cFrame = ValueAnimator.ofFloat(0, 3000);
    cFrame.setDuration(3000);
    cFrame.setInterpolator(null);
    cFrame.setCurrentPlayTime(500);
    cInterlude.onAnimationUpdate(cFrame);
    // The expected progress is 25 in the first third, 67.5 in the second and 92 in the last.
    assertEquals(25, cProgress.GetProgress(), 0.01);
    cFrame.setCurrentPlayTime(1500);
    cInterlude.onAnimationUpdate(cFrame);
    assertEquals(67.5, cProgress.GetProgress(), 0.01);
    cFrame.setCurrentPlayTime(2500);
    cInterlude.onAnimationUpdate(cFrame);
    assertEquals(92, cProgress.GetProgress(), 0.01);
    // Robolectric's frames run the interlude's own animation to its end: 99, 3 s later.
    long lStart = SystemClock.uptimeMillis();
    // Idling the paused looper advances its clock through the interlude's own animation. The
    // assertions require at least 3000 ms to pass and the progress to stop at 99, short of full.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(SystemClock.uptimeMillis() - lStart >= 3000);
    assertEquals(99, cProgress.GetProgress(), 0.01);

    // Stop brings progress to 100 once the looper runs, but the view stays visible until another
    // 500 ms of looper time has passed.
    cInterlude.Stop();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(100, cProgress.GetProgress(), 0.01);
    assertEquals(View.VISIBLE, cInterlude.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, cInterlude.getVisibility());
  }
}
