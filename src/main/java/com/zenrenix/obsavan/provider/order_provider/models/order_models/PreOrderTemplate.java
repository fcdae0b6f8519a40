/*
 * Represents one selectable pre-order offset in minutes together with a selection flag that equals
 * and hashCode ignore. getTimeString turns the minutes into a localized label, and isCorrect
 * checks them against the order facade's current minimum, which is read on each call.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import app.order.OrderFacade;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

@Keep
public class PreOrderTemplate {

    private static final int MINUTES_IN_DAY = 60 * 24;
    private static final int MINUTES_IN_HOUR = 60;

    private final int time;
    private boolean selected;

    public PreOrderTemplate(int startOrderTime) {
        time = startOrderTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PreOrderTemplate that = (PreOrderTemplate) o;

        return time == that.time;
    }

    public int getTime() {
        return time;
    }

    /**
     * The minimum order time is checked first, so it always gets the nearest-time label whatever
     * its size.
     */
    public String getTimeString() {
        Context context = ObsavanApplication.getApplication();
        final int minOrderTime = OrderFacade.getInstance().getOrderMinTime();
        final int currentOrderTime = time;

        if (currentOrderTime == minOrderTime) {
            return context.getString(R.string.pre_order_time_template_nearest);
        } else if (currentOrderTime > MINUTES_IN_DAY) {
            final int days = currentOrderTime / MINUTES_IN_DAY;
            final int daysToMinutes = days * MINUTES_IN_DAY;
            final int hours = (currentOrderTime - daysToMinutes) / MINUTES_IN_HOUR;
            final int minutes = (currentOrderTime - daysToMinutes) - (hours * MINUTES_IN_HOUR);

            // Commas, dots, colons, semicolons and hyphens are stripped from the formatted label.
            return String.format(context.getString(R.string.time_day_hours_minutes_abbr), days, hours, minutes).replaceAll("[,.:;-]", "");
        } else if (currentOrderTime > MINUTES_IN_HOUR) {
            final int hours = currentOrderTime / MINUTES_IN_HOUR;
            final int minutes = currentOrderTime - (hours * MINUTES_IN_HOUR);

            return String.format(context.getString(R.string.time_hours_minutes_abbr), hours, minutes).replaceAll("[,.:;-]", "");
        } else {
            return String.format(context.getString(R.string.time_minutes_abbr), currentOrderTime).replaceAll("[,.:;-]", "");
        }
    }

    @Override
    public int hashCode() {
        // Hash equals the minutes, consistent with equals, which compares only time.
        return time;
    }

    public boolean isCorrect() {
        // Depends on the facade's current minimum, so the same template can become incorrect
        // later.
        return time >= OrderFacade.getInstance().getOrderMinTime();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @NonNull
    @Override
    public String toString() {
        return "PreOrderTemplate{" +
                "time=" + time +
                ", selected=" + selected +
                '}';
    }

}
