/*
 * Lists a stop's times per day in a RecyclerView, one row per StopTimeViewModel, with the day as
 * an underlined title and the time beneath it. The adapter reads whatever list setItems last
 * stored, and StopTimeViewHolder.bind fills each row. StopTimeViewModel holds a day label, a time
 * and a day number. ofDay builds labels for days 1 to 7 from string resources, and createSpecial
 * tags other entries with 8. Two models count as equal when their day labels match, ignoring case.
 */
package app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import java.util.List;

import adapters.BaseAdapter;

public class StopTimeAdapter extends BaseAdapter {

    public List<StopTimeViewModel> items = null;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Does nothing when no list is set, matching the zero count that getItemCount reports then.
     */
    public void bindStopTime(StopTimeViewHolder holder, int position) {
        if(items != null){
            holder.bind(items.get(position));
        }
    }

    @Override
    public StopTimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_detail, parent, false);
        return new StopTimeViewHolder(view);
    }

    public void setItems(List<StopTimeViewModel> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStopTime((StopTimeViewHolder) holder, position);
    }

    public static class StopTimeViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView content;

        public StopTimeViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.stop_detail_title);
            // The underline is set once, when the row is created, so every later bind of this
            // reused row keeps it.
            title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            content = itemView.findViewById(R.id.stop_detail_content);
        }

        public void bind(StopTimeViewModel vm){
            // A null model, such as ofDay returns for a number outside 1 to 7, leaves the row's
            // previous text in place.
            if(vm != null){
                title.setText(vm.getDay());
                content.setText(vm.getTime());
            }
        }
    }

    public static class StopTimeViewModel {
        public final String day;
        public final int dayNumber;
        public String time;

        public StopTimeViewModel(String day, String time, int dayNumber){
            // Day and time are trimmed on construction, but setTime stores its value as given.
            this.day = day != null ? day.trim() : null;
            this.time = time != null ? time.trim() : null;
            this.dayNumber = dayNumber;
        }

        // Day numbers run from 1 (Monday) to 7 (Sunday)
        public static StopTimeViewModel ofDay(int dayNumber, String time){
            // Labels are read from string resources through the application-wide context, so
            // callers need not supply a context.
            Context context = ObsavanApplication.getApplication();
            switch (dayNumber){
                case 1:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_monday), time, dayNumber);
                case 2:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_tuesday), time, dayNumber);
                case 3:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_wednesday), time, dayNumber);
                case 4:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_thursday), time, dayNumber);
                case 5:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_friday), time, dayNumber);
                case 6:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_saturday), time, dayNumber);
                case 7:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_sunday), time, dayNumber);
            }
            // Any number outside 1 to 7, including 8, yields null.
            return null;
        }

        // Entries that are not a weekday use day number 8
        public static StopTimeViewModel createSpecial(String day, String time){
            return new StopTimeViewModel(day, time, 8);
        }

        public String getDay() {
            return day;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time){
            this.time = time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StopTimeViewModel that = (StopTimeViewModel) o;
            // Only the day label counts; time and day number are ignored, so 'Monday' and 'MONDAY'
            // with different times are equal.
            return day == null ? that.day == null : day.equalsIgnoreCase(that.day);
        }

        @Override
        public int hashCode() {
            return day != null ? foldedHash(day) : 0;
        }

        /**
         * Hashes each character after upper- then lower-casing it, the same folding that
         * equalsIgnoreCase uses, so equal labels hash alike. 'Mon' and 'MON' both fold to 'mon'
         * and give 109, then 31*109+111 = 3490, then 31*3490+110 = 108300.
         */
        private static int foldedHash(String s) {
            int h = 0;
            for (int i = 0; i < s.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
            return h;
        }

        @NonNull
        @Override
        public String toString() {
            return "StopTimeViwModel{" +
                    "day='" + day + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }
}
