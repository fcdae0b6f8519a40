/*
 * Renders a month-style grid from a list of Calendar values, where a null entry is a blank,
 * non-clickable cell. Each bound day is checked against optional inclusive minDate/maxDate bounds
 * to decide clickability and text colour, against selectedDays to show an event dot, and against
 * selectedDate and today to pick a highlight background. Clicks on selectable days go to the
 * OnDateSelectedListener. Only setDays triggers a rebind; the other setters just store values that
 * apply on the next bind.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class CalendarAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final CalendarAdapter.OnDateSelectedListener listener;

    /**
     * Days that get an event dot; isMarked iterates it, so it must be non-null (set through
     * setDays) before any non-empty cell is bound.
     */
    public Set<Calendar> selectedDays;
    /**
     * One entry per grid cell, including null padding cells; getItemCount reports 0 until setDays
     * supplies it.
     */
    public List<Calendar> days;

    /**
     * Starts as midnight today from createToday; setSelectedDate does not refresh, so the caller
     * must notify the adapter to show a new selection.
     */
    public Calendar selectedDate;
    /**
     * Inclusive lower bound for selectable days; null means no lower limit, and the same holds for
     * maxDate as the upper bound.
     */
    public Calendar minDate;
    public Calendar maxDate;
    public boolean highlightToday;

    public CalendarAdapter(Context context, CalendarAdapter.OnDateSelectedListener listener) {
        this.context = context;
        this.listener = listener;

        // createToday is final, so calling it from the constructor cannot reach a subclass
        // override.
        this.selectedDate = createToday();
    }

    @Override
    public int getItemCount() {
        return days != null ? days.size() : 0;
    }

    @NonNull
    @Override
    public CalendarAdapter.DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new CalendarAdapter.DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DayViewHolder instances.
        bindDay((DayViewHolder) holder, position);
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    public void setDays(List<Calendar> days, Set<Calendar> selectedDays) {
        this.days = days;
        this.selectedDays = selectedDays;
        // Rebinds every cell, because the day list and the marked set may both have changed.
        notifyDataSetChanged();
    }

    /**
     * This setter and the min/max setters do not notify the adapter; their values apply only to
     * cells bound afterwards.
     */
    public void setHighlightToday(boolean highlightToday) {
        this.highlightToday = highlightToday;
    }

    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    /**
     * Takes the current moment in the default time zone and zeroes the time of day, e.g.
     * 15:42:10.500 becomes 00:00:00.000 on the same date, so it can equal midnight-based day
     * entries.
     */
    public final Calendar createToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * Linear scan with Calendar.equals, which compares the exact instant and calendar settings
     * such as time zone, so a day at any time other than the stored one does not match.
     */
    public final boolean isMarked(Calendar date) {
        for (Calendar day : selectedDays) {
            if (date.equals(day)) {
                return true;
            }
        }

        return false;
    }

    /**
     * All bounds are inclusive. With minDate the 10th and maxDate the 20th, the 10th and the 20th
     * are selectable and the 21st is not; with neither bound set, every non-null day is.
     */
    public final boolean isSelectable(Calendar day) {
        if (day == null) return false;

        if (minDate != null && maxDate != null) {
            return (day.after(minDate) || day.equals(minDate)) &&
                    (day.before(maxDate) || day.equals(maxDate));
        }

        if (minDate != null) {
            return day.after(minDate) || day.equals(minDate);
        }

        if (maxDate != null) {
            return day.before(maxDate) || day.equals(maxDate);
        }

        return true;
    }

    public final void onDayClicked(boolean selectable, Calendar date, View view) {
        // Unselectable cells are already made non-clickable in bindDay; this check also stops a
        // stale listener from firing for them.
        if (selectable && listener != null) {
            listener.onDateSelected(date);
        }
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public View eventDotView;
        public View backView;

        public DayViewHolder(View itemView) {
            super(itemView);
            backView = itemView.findViewById(R.id.day_back_view);
            dayText = itemView.findViewById(R.id.day_text_view);
            eventDotView =  itemView.findViewById(R.id.event_dot_view);
        }
    }

    /**
     * Steps run in a fixed order: base style from selectability, then highlight overrides of
     * background and text colour, then the event dot. Holders are recycled, so each property set
     * for one cell state must also be set for the others.
     */
    public void bindDay(CalendarAdapter.DayViewHolder holder, int position){
        Calendar date = days.get(position);
        //Если клетка календаря не содержит дня, то очищаем все поля
        if (date == null) {
            holder.dayText.setText("");
            // ID_NULL removes any background left from a previously bound day.
            holder.dayText.setBackgroundResource(Resources.ID_NULL);
            holder.dayText.setTextColor(Color.TRANSPARENT);
            holder.eventDotView.setVisibility(View.INVISIBLE);
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
            return;
        }

        // Calendar.DATE is the day of the month, so the cell shows e.g. "7".
        holder.dayText.setText(String.valueOf(date.get(Calendar.DATE)));

        final boolean selectable = isSelectable(date);
        holder.itemView.setClickable(selectable);
        holder.itemView.setFocusable(selectable);

        //если день активный, то задаем стилизацию, иначе одну для всех неактивных
        if (selectable) {
            holder.dayText.setBackgroundResource(R.drawable.day_circle_background);
            holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.day_text_view_text_color));
            holder.backView.setEnabled(true);
        } else {
            holder.dayText.setBackgroundResource(R.drawable.day_circle_background);
            holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.day_inactive_text_view_text_color));
            holder.backView.setEnabled(false);
        }

        //Если текущая клетка calendar соответствует сегодняшней дате и включили highlightToday, то подсвечиваем её
        Calendar today = DateTimeHelper.truncateToDay(Calendar.getInstance());
        boolean isToday = date.equals(today);
        // The combined today-and-selected case is tested first so the two single cases cannot
        // shadow it. With highlightToday off, today looks like any other day, but selectedDate
        // still gets the selected background.
        if(highlightToday ) {
            if(date.equals(today) && date.equals(selectedDate)){
                holder.dayText.setBackgroundResource(R.drawable.today_selected_background);
                holder.dayText.setTextColor(Color.WHITE);
            } else if(date.equals(selectedDate)){
                holder.dayText.setBackgroundResource(R.drawable.selected_background);
                holder.dayText.setTextColor(Color.WHITE);
            } else if(date.equals(today)){
                // Only the background changes here, so today keeps the text colour chosen from its
                // selectability.
                holder.dayText.setBackgroundResource(R.drawable.today_background);
            }
        }else if(date.equals(selectedDate)) {
            holder.dayText.setBackgroundResource(R.drawable.selected_background);
            holder.dayText.setTextColor(Color.WHITE);
        }

        //Если на день есть события, то ставит точку
        if (isMarked(date)) {
            holder.eventDotView.setVisibility(View.VISIBLE);
        } else {
            holder.eventDotView.setVisibility(View.INVISIBLE);
        }

        //Устанавливаем обработчик нажатия на элемент календаря, обрабатываем нажатие
        holder.itemView.setOnClickListener(view -> onDayClicked(selectable, date, view));
    }

    /**
     * Receives the clicked date, and only for cells that passed isSelectable.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Calendar date);
    }
}
