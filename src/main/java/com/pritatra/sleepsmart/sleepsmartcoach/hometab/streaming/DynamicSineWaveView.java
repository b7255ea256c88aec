package com.pritatra.sleepsmart.sleepsmartcoach.hometab.streaming;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Sine waves across the view, each with its own height, number of cycles, speed, colour and
 * stroke; all heights follow the base amplitude scale (the sound level), and the waves move
 * while animated.
 */
public class DynamicSineWaveView extends View {

    private static class Wave {
        final float amplitude;
        final float cycles;
        final float speed;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Wave(float amplitude, float cycles, float speed, int color, float strokeWidth) {
            this.amplitude = amplitude;
            this.cycles = cycles;
            this.speed = speed;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    private final List<Wave> waves = new ArrayList<>();
    private final Path path = new Path();
    private float baseWaveAmplitudeScale = 1f;
    private boolean animating;
    private long animationStart;

    public DynamicSineWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param amplitude height as a part of half the view's height; negative turns the wave over
     * @param cycles whole sine periods across the width
     * @param speed periods the wave moves by each second
     */
    public void addWave(float amplitude, float cycles, float speed, int color, float strokeWidth) {
        waves.add(new Wave(amplitude, cycles, speed, color, strokeWidth));
        invalidate();
    }

    public void setBaseWaveAmplitudeScale(float scale) {
        // Doesn't redraw; the next frame or refreshWave picks it up.
        baseWaveAmplitudeScale = scale;
    }

    public void refreshWave() {
        invalidate();
    }

    public void startAnimation() {
        if (!animating) {
            animating = true;
            // A repeated call keeps the first start time, so the waves don't jump.
            animationStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float middle = getHeight() / 2f;
        // When not animating the phase is 0 and the waves stand still.
        float seconds = animating ? (SystemClock.uptimeMillis() - animationStart) / 1000f : 0;
        for (Wave wave : waves) {
            // Example: amplitude 0.5, scale 1 and a view 200 px high give peaks 50 px from the
            // middle.
            float height = wave.amplitude * baseWaveAmplitudeScale * middle;
            // A speed of 0.5 moves the wave half a period, π, each second.
            double phase = 2 * Math.PI * wave.speed * seconds;
            path.reset();
            // A point every 4 px; the last one may fall short of the right edge by up to 3 px.
            for (int x = 0; x <= width; x += 4) {
                float y = middle + height * (float) Math.sin(2 * Math.PI * wave.cycles * x / width + phase);
                if (x == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, wave.paint);
        }
        if (animating) postInvalidateOnAnimation();
    }
}
