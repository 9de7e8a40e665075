/*
 * Draws a two-state switch itself and keeps its state in one flag. performClick flips the flag,
 * redraws, and reports the new state to the listener before the base click handling. turnOn and
 * turnOff only set the flag and redraw, so code can show a stored state without triggering the
 * listener.
 */
package wl.smartled.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import wl.smartled.rgb.alitove.R;

/**
 * An on/off switch: a rounded track, green with the knob on the right when on, grey with the knob
 * on the left when off. A tap toggles it and tells the listener; turnOn() and turnOff() do not.
 */
public class SwitchButton extends View {

    public interface OnSwitchListener {
        void onSwitchToggled(View view, boolean isOn);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    private OnSwitchListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view clickable so that taps reach performClick.
        setClickable(true);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    public boolean isOn() {
        return on;
    }

    public void turnOn() {
        on = true;
        invalidate();
    }

    public void turnOff() {
        on = false;
        invalidate();
    }

    @Override
    public boolean performClick() {
        on = !on;
        invalidate();
        if (listener != null)
            listener.onSwitchToggled(this, on);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height rounds the track ends fully. For example, a view 40 px high gives radius
        // 20, so the knob centre sits at 20 or at width - 20, with a knob radius of 16.
        float radius = getHeight() / 2f;
        paint.setColor(getContext().getColor(on ? R.color.color_on : R.color.color_off));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(getContext().getColor(R.color.color_foreground));
        canvas.drawCircle(on ? getWidth() - radius : radius, radius, radius * 0.8f, paint);
    }
}
