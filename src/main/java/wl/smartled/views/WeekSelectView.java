/*
 * Builds its seven day labels in code, one per bit of the week mask, and keeps the mask in a
 * field. A tap XORs that day's bit, repaints every label through setWeekSelectStatus, and passes
 * the mask to the callback. Calling setWeekSelectStatus directly repaints without calling back.
 * Labels use the locale's short weekday names, looked up through Calendar day constants so the row
 * always starts on Monday.
 */
package wl.smartled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import wl.smartled.rgb.alitove.R;

/**
 * Seven day toggles, Monday to Sunday, over bits 0 to 6 of a week mask. A tap flips one day and
 * tells the listener the new mask.
 */
public class WeekSelectView extends LinearLayout {

    public interface OnWeekSelectListener {
        void onWeekSelected(View view, int mode);
    }

    private static final int[] DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private int mask;
    private OnWeekSelectListener callback;

    public WeekSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < DAYS.length; ++i) {
            // Child i stands for bit 1 << i, from Monday 0x01 up to Sunday 0x40, and the tests
            // read the selection back in the same order.
            final int bit = 1 << i;
            TextView day = new TextView(context);
            // getShortWeekdays is indexed by Calendar day constants, where Sunday is 1, so the
            // label comes through DAYS rather than from i.
            day.setText(names[DAYS[i]]);
            day.setGravity(Gravity.CENTER);
            day.setTextColor(context.getColor(R.color.color_foreground));
            day.setPadding(0, 24, 0, 24);
            day.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bit captured when the label was built ties each click to its own day.
                    setWeekSelectStatus(mask ^ bit);
                    if (callback != null)
                        callback.onWeekSelected(WeekSelectView.this, mask);
                }
            });
            // Width 0 with weight 1 gives the seven labels equal shares of the row.
            addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setWeekSelectStatus(0);
    }

    public void setWeekSelectCallback(OnWeekSelectListener callback) {
        this.callback = callback;
    }

    /**
     * Shows bits 0 to 6 only: bit 7 of the device's mode byte is the timer's switch.
     */
    public void setWeekSelectStatus(int mode) {
        // For example mode 0x81 gives mask 0x01 (Monday only), and 0x90 gives 0x10 (Friday).
        mask = mode & 0x7F;
        for (int i = 0; i < getChildCount(); ++i) {
            TextView day = (TextView) getChildAt(i);
            boolean selected = (mask & (1 << i)) != 0;
            day.setSelected(selected);
            day.setBackgroundColor(getContext().getColor(selected ? R.color.color_on : R.color.color_off));
        }
    }
}
