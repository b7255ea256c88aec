// Stand-in for AVLoadingIndicatorView, which no registry serves here: three dots that pulse in
// turn while the indicator is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final long PULSE_MS = 900;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean shown = true;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub always paints white and passes the attributes only to View, unlike the
        // library, which reads the indicator's name and colour from them.
        paint.setColor(Color.WHITE);
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        shown = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shown) return;
        float step = getWidth() / 3f;
        float maxRadius = Math.min(step, getHeight()) / 2f * 0.8f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            float phase = ((now + i * PULSE_MS / 3) % PULSE_MS) / (float) PULSE_MS;
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * phase));
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, maxRadius * scale, paint);
        }
        postInvalidateOnAnimation();
    }
}
