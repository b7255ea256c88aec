/*
 * Robolectric tests of the LoopView wheel at mdpi, where one dp is one pixel, in a 400 by 604
 * pixel view. The first test drags the wheel with touch events and then pumps frames until the
 * settled item is reported. The second stores two identical demo nights and checks that drawing
 * them produces no path with NaN bounds.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pritatra.sleepsmart.sleepsmartcoach.DemoNights;
import com.pritatra.sleepsmart.sleepsmartcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class LoopViewTest {

    @Test
    public void aDragMovesTheWheelAndItSettlesOnAnotherItem() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LoopView wheel = new LoopView(activity, null);
        activity.setContentView(wheel, new ViewGroup.LayoutParams(400, 604));
        ShadowLooper.idleMainLooper();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 604, Bitmap.Config.ARGB_8888));
        wheel.draw(canvas);
        // After its first draw, the wheel starts on item 2.
        assertEquals(2, wheel.getSelectedItem());
        final int[] reported = {-1};
        wheel.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                reported[0] = index;
            }
        });

        // itemHeight and scrollOffset are read straight from the view's fields, both in pixels.
        float step = wheel.itemHeight;
        long down = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // The two moves drag upward by 1.6 item heights in total, 100 ms apart in event time.
        wheel.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 200, 300 - step, 0));
        wheel.onTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, 200, 300 - 1.6f * step, 0));
        Thread.sleep(150);
        wheel.onTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 200, 300 - 1.6f * step, 0));

        // One frame at a time, as on a device: the wheel is drawn at its final offset before the
        // delayed report runs.
        for (int i = 0; i < 1000 && reported[0] == -1; i++) {
            // Each round sleeps 10 ms of real time, runs 16 ms of looper time and draws one frame,
            // for at most 1000 rounds.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            wheel.draw(canvas);
        }
        // A drag of 1.6 items rounds to 2, so the offset must settle at two item heights within
        // 1.5 px, and item 2 + 2 = 4 must be both selected and reported.
        assertEquals(2 * step, wheel.scrollOffset, 1.5f);
        assertEquals(4, wheel.getSelectedItem());
        assertEquals(4, reported[0]);
    }

    /** Two nights alike give each trend a flat line, with no point at an undefined height. */
    @Test
    public void equalNightsDrawAFlatTrendLine() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DemoNights.storeProfile(activity, 8, 7);
        // The same night stored on two consecutive days gives every trend equal values.
        DemoNights.store(activity, R.raw.nights_1, 3);
        DemoNights.store(activity, R.raw.nights_1, 2);
        LoopView wheel = new LoopView(activity, null);
        activity.setContentView(wheel, new ViewGroup.LayoutParams(400, 604));
        ShadowLooper.idleMainLooper();
        final boolean[] nan = {false};
        wheel.draw(new Canvas(Bitmap.createBitmap(400, 604, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                // The |= keeps the flag set once any path's top or bottom is NaN.
                nan[0] |= Float.isNaN(bounds.top) || Float.isNaN(bounds.bottom);
                super.drawPath(path, paint);
            }
        });
        assertFalse(nan[0]);
    }
}
