/*
 * Pairs an hour picker (0 to 23) with a minute picker (0 to 59), both inflated from a layout.
 * setMaxTime and setMinTime narrow the hour range and install an hour listener. When the selected
 * hour equals a bound's hour, that listener narrows the minute range to the bound's minute. Each
 * setter stores its array in a field, so whichever listener is installed last applies both bounds.
 * The getters return two-digit zero-padded strings.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.obtezo.toptutor.R;

public class CustomTmePicker extends LinearLayout{

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private int[] maxTime;
    private int[] minTime;

    public CustomTmePicker(Context context) {
        super(context);
        initView(context);
    }

    public CustomTmePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomTmePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_time_picker, this);

        hourPicker = (NumberPicker) findViewById(R.id.time_picker_hour);
        minutePicker = (NumberPicker) findViewById(R.id.time_picker_min);

        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);

        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
    }


    /**
     * Caps the hour at time[0] (at most 23) and, at that hour, caps the minutes at time[1] (at
     * most 59); every other hour gets 59. For {18, 30}, hours run up to 18, and at 18 the minutes
     * stop at 30. A null array, or one whose length is not 2, is ignored.
     */
    public void setMaxTime(final int[] time) {
        if (time != null && time.length == 2) {
            maxTime = time;
            hourPicker.setMaxValue(time[0] <= 23 ? time[0] : 23);
            // NumberPicker holds one value-change listener, so this replaces the one set by
            // setMinTime; it also applies any minimum set there.
            hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    // Recomputes both minute bounds on every hour change: first the maximum here,
                    // then the minimum stored by setMinTime. Other hours reset the minimum to 0.
                    if (newValue == time[0]) {
                        minutePicker.setMaxValue(time[1] <= 59 ? time[1] : 59);
                    }
                    else {
                        minutePicker.setMaxValue(59);
                    }
                    if (minTime != null) {
                        minutePicker.setMinValue(newValue == minTime[0] ? (minTime[1] >= 0 ? minTime[1] : 0) : 0);
                    }
                }
            });

            // Applies the bound once now for the hour already selected, because the listener fires
            // only on later changes.
            if (hourPicker.getValue() == time[0]) {
                minutePicker.setMaxValue(time[1] > 59 ? 59 : time[1]);
            }
            else {
                minutePicker.setMaxValue(59);
            }

            hourPicker.invalidate();
            minutePicker.invalidate();
        }
    }

    /**
     * Works like setMaxTime but for the lower bound. Hours start at time[0] (never below 0), and
     * at that hour the minutes start at time[1]. For {8, 15}, hours start at 8, and at 8 the
     * minutes start at 15.
     */
    public void setMinTime(final int[] time) {
        if (time != null && time.length == 2) {
            minTime = time;
            hourPicker.setMinValue(time[0] < 0 ? 0 : time[0]);
            // Replaces any listener from setMaxTime and then reapplies the stored maximum, so both
            // bounds stay in force after this call.
            hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    if (newValue == time[0]) {
                        minutePicker.setMinValue(time[1] >= 0 ? time[1] : 0);
                    }
                    else {
                        minutePicker.setMinValue(0);
                    }
                    if (maxTime != null) {
                        minutePicker.setMaxValue(newValue == maxTime[0] ? (maxTime[1] <= 59 ? maxTime[1] : 59) : 59);
                    }
                }
            });

            if (hourPicker.getValue() == time[0]) {
                minutePicker.setMinValue(time[1] >= 0 ? time[1] : 0);
            }
            else {
                minutePicker.setMinValue(0);
            }

            hourPicker.invalidate();
            minutePicker.invalidate();
        }

    }

    /**
     * Hours outside 0 to 23 are ignored without an error.
     */
    public void setCurrentHour(int hour) {
        if (hour >= 0 && hour <= 23) {
            hourPicker.setValue(hour);
        }
    }

    /**
     * Minutes outside 0 to 59 are ignored without an error.
     */
    public void setCurrentMinute(int minute) {
        if (minute >= 0 && minute <= 59) {
            minutePicker.setValue(minute);
        }
    }

    /**
     * Zero-pads to two digits: 7 gives "07", and 12 gives "12".
     */
    public String getCurrentHour() {
        return hourPicker.getValue() < 10 ? ("0" + hourPicker.getValue()) : ("" + hourPicker.getValue());
    }

    public String getCurrentMinute() {
        return minutePicker.getValue() < 10 ? ("0" + minutePicker.getValue()) : ("" + minutePicker.getValue());
    }

}
