package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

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
        assertEquals(2, wheel.getSelectedItem());
        final int[] reported = {-1};
        wheel.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                reported[0] = index;
            }
        });

        float step = wheel.itemHeight;
        long down = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
        wheel.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 200, 300 - step, 0));
        wheel.onTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, 200, 300 - 1.6f * step, 0));
        Thread.sleep(150);
        wheel.onTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 200, 300 - 1.6f * step, 0));

        // One frame at a time, as on a device: the wheel is drawn at its final offset before the
        // delayed report runs.
        for (int i = 0; i < 1000 && reported[0] == -1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            wheel.draw(canvas);
        }
        assertEquals(2 * step, wheel.scrollOffset, 1.5f);
        assertEquals(4, wheel.getSelectedItem());
        assertEquals(4, reported[0]);
    }
}
