// Stand-in for a third-party ripple pulse view that no registry here serves: while pulsing it
// draws one plain solid circle behind its children, its reach in percent of the layout's size.
package com.kuassivi.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RipplePulseRelativeLayout extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pulsing;
    private float rippleEndRadiusPercent = 100;

    public RipplePulseRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x552196F3);
    }

    public void startPulse() {
        pulsing = true;
        invalidate();
    }

    public void stopPulse() {
        pulsing = false;
        invalidate();
    }

    public void setRippleEndRadiusPercent(float percent) {
        rippleEndRadiusPercent = percent;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (pulsing) {
            float radius = Math.min(getWidth(), getHeight()) / 2f * rippleEndRadiusPercent / 100f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
        super.dispatchDraw(canvas);
    }
}
