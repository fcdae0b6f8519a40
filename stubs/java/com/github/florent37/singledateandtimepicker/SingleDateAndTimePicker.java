// Stand-in for the SingleDateAndTimePicker library (not served by the registries): a date and time
// picker made of three framework NumberPickers (day, hour, minute) within optional min/max dates.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SingleDateAndTimePicker extends LinearLayout {
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final NumberPicker days, hours, minutes;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private Date minDate, maxDate;
    private int stepMinutes = 1;
    private final Calendar dayZero = Calendar.getInstance();

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        days = add(0, 365);
        hours = add(0, 23);
        minutes = add(0, 59);
        setDayZero(new Date());
    }

    private NumberPicker add(int min, int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> onChanged());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private void setDayZero(Date date) {
        dayZero.setTime(date);
        dayZero.set(Calendar.HOUR_OF_DAY, 0);
        dayZero.set(Calendar.MINUTE, 0);
        dayZero.set(Calendar.SECOND, 0);
        dayZero.set(Calendar.MILLISECOND, 0);
    }

    public Date getDate() {
        Calendar c = (Calendar) dayZero.clone();
        c.add(Calendar.DAY_OF_YEAR, days.getValue());
        c.set(Calendar.HOUR_OF_DAY, hours.getValue());
        c.set(Calendar.MINUTE, minutes.getValue() * stepMinutes);
        return c.getTime();
    }

    public void selectDate(Calendar calendar) {
        Date date = calendar.getTime();
        if (minDate != null && date.before(minDate)) date = minDate;
        if (maxDate != null && date.after(maxDate)) date = maxDate;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long dayMs = 24L * 60 * 60 * 1000;
        days.setValue((int) Math.max(0, (c.getTimeInMillis() - dayZero.getTimeInMillis()) / dayMs));
        hours.setValue(c.get(Calendar.HOUR_OF_DAY));
        minutes.setValue(Math.min(minutes.getMaxValue(), c.get(Calendar.MINUTE) / stepMinutes));
        onChanged();
    }

    private void onChanged() {
        Date date = getDate();
        String shown = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        for (OnDateChangedListener l : new ArrayList<>(listeners)) l.onDateChanged(shown, date);
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    public void setMinDate(Date date) {
        minDate = date;
        setDayZero(date);
    }

    public void setMaxDate(Date date) {
        maxDate = date;
    }

    public void setStepSizeMinutes(int step) {
        stepMinutes = Math.max(1, step);
        minutes.setMaxValue(59 / stepMinutes);
    }

    public void setDisplayDays(boolean show) {
        days.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDisplayHours(boolean show) {
        hours.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDisplayMinutes(boolean show) {
        minutes.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        days.setEnabled(enabled);
        hours.setEnabled(enabled);
        minutes.setEnabled(enabled);
    }

    /**
     * Ignores the count, unlike the library, where it sets how many items each wheel shows.
     */
    public void setVisibleItemCount(int count) {
    }

    /**
     * Does nothing, unlike the library, where it colours the selection indicator.
     */
    public void setSelectorColor(int color) {
    }

    public void setTextColor(int color) {
        days.setTextColor(color);
        hours.setTextColor(color);
        minutes.setTextColor(color);
    }

    public void setSelectedTextColor(int color) {
        // Colours every value, not only the selected one as the library does.
        setTextColor(color);
    }

    public void setTextSize(int textSize) {
        days.setTextSize(textSize);
        hours.setTextSize(textSize);
        minutes.setTextSize(textSize);
    }
}
