/*
 * Shows a dialog with a month grid of days and reports either a chosen day or null to a listener.
 * The host sets the selected, minimum and maximum dates, today marking and the highlighted days
 * before the view is created. bindCalendarViews then sets currentMonth to the first day of the
 * selected month, or of the current month, and copies those settings into a CalendarAdapter. The
 * previous and next buttons shift currentMonth by one month, rebuild the day list and re-check
 * both bounds. Grid taps update the adapter's selection after a short delay; OK reads that
 * selection back, while the other button reports null.
 */
package app.dialogs4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;
import androidx.core.content.ContextCompat;

import app.ui.CalendarAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Month-grid date picker. refreshCalendar and bindDialogButtons use monthNames and context, which
 * the two-argument constructor sets, or onCreateView when the fragment was recreated without them.
 */
public class DatePickerDialog2 extends DialogFragmentBase implements CalendarAdapter.OnDateSelectedListener {
    /**
     * Base width factor for the dialog, also used as the result of computeFontScale when no
     * context is attached.
     */
    private static final float DEFAULT_FONT_SCALE = 0.85f;

    /**
     * Filled only by the two-argument constructor, which copies the caller's set; the Calendar
     * objects themselves are shared. The set is passed unchanged to the adapter on every refresh.
     */
    public final Set<Calendar> highlightedDates = new HashSet<>();
    public final float fontScaleFactor = DEFAULT_FONT_SCALE;

    public TextView monthYearTextView;
    public CalendarAdapter adapter;
    /**
     * The displayed month, held as its first day and truncated to the day. Navigation mutates this
     * single instance in place.
     */
    public Calendar currentMonth;
    /**
     * The bounds are truncated to the day by their setters, while selectedDate is stored as given.
     * A null bound leaves navigation in that direction unlimited.
     */
    public Calendar minDate, maxDate, selectedDate;
    /**
     * Null after the no-argument constructor until onCreateView fills it from getContext().
     */
    public Context context = null;
    public OnDateSelectedListener listener;
    public String[] monthNames = null;
    public boolean markToday;
    public ProgressBar progressBar;
    public View flap;

    /**
     * Used when the fragment is recreated. Context and month names are restored later in
     * onCreateView, but the highlighted dates stay empty.
     */
    public DatePickerDialog2() {
    }

    public DatePickerDialog2(Context context, Set<Calendar> highlightedDates) {
        this.context = context;
        this.monthNames = loadMonthNames();
        this.highlightedDates.clear();
        if (highlightedDates != null && !highlightedDates.isEmpty()) {
            this.highlightedDates.addAll(highlightedDates);
        }
    }

    /**
     * Computes the width factor as the system font scale times 0.85, capped at 1. A font scale of
     * 1.0 gives 0.85; a font scale of 1.3 gives 1.105, which is capped to 1.0. Larger text
     * therefore widens the dialog up to the full screen width.
     */
    private float computeFontScale() {
        Context ctx = this.getContext();
        return (ctx != null)
                ? Math.min(1.0f, ctx.getResources().getConfiguration().fontScale * fontScaleFactor)
                : DEFAULT_FONT_SCALE;
    }

    /**
     * Dismiss and cancel on the underlying dialog both route to the fragment's dismiss.
     */
    private void onDismissEvent(DialogInterface dialogInterface) {
        dismiss();
    }

    private void onCancelEvent(DialogInterface dialogInterface) {
        dismiss();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout. The button is also
     * disabled, so it cannot be pressed while hidden.
     */
    public final void updatePrevButton(ImageButton prevMonthButton) {
        boolean enablePrev = canGoPrev();
        prevMonthButton.setVisibility(enablePrev ? View.VISIBLE : View.INVISIBLE);
        prevMonthButton.setEnabled(enablePrev);
    }

    public final void updateNextButton(ImageButton nextMonthButton) {
        boolean enableNext = canGoNext();
        nextMonthButton.setVisibility(enableNext ? View.VISIBLE : View.INVISIBLE);
        nextMonthButton.setEnabled(enableNext);
    }

    /**
     * The view with id reset_button is labelled with the cancel string and reports null through
     * onResetClick. The view with id cancel_button is labelled OK and reports the adapter's
     * selection. Both need a non-null context for the accent colour.
     */
    public final void bindDialogButtons(View view) {
        View reset = view.findViewById(R.id.reset_button);
        TextView resetTextView = (TextView) reset;
        resetTextView.setText(R.string.app_cancel);
        resetTextView.setTextColor(ContextCompat.getColor(context, R.color.accent));
        resetTextView.setTypeface(null, Typeface.BOLD);
        resetTextView.setOnClickListener(this::onResetClick);

        View cancel = view.findViewById(R.id.cancel_button);
        TextView cancelTextView = (TextView) cancel;
        cancelTextView.setText(R.string.app_ok);
        cancelTextView.setTextColor(ContextCompat.getColor(context, R.color.accent));
        cancelTextView.setTypeface(null, Typeface.BOLD);
        cancelTextView.setOnClickListener(this::onOkClick);
    }

    /**
     * The displayed month starts from the selected date or from today, moved to day 1 and
     * truncated. The adapter must exist before refreshCalendar, which hands it the day list. The
     * click lambdas capture both buttons, so each press can update the pair.
     */
    public final void bindCalendarViews(View view) {
        monthYearTextView = view.findViewById(R.id.month_year_textview);
        RecyclerView calendarRecyclerView = view.findViewById(R.id.calendar_recycler_view);
        ImageButton prevMonthButton = view.findViewById(R.id.prev_month_button);
        ImageButton nextMonthButton = view.findViewById(R.id.next_month_button);

        currentMonth = getBaseCalendar();
        currentMonth.set(Calendar.DAY_OF_MONTH, 1);
        currentMonth = DateTimeHelper.truncateToDay(currentMonth);

        calendarRecyclerView.setLayoutManager(new GridLayoutManager(context, 7));
        adapter = new CalendarAdapter(context, this);
        adapter.setSelectedDate(selectedDate);
        adapter.setMinDate(minDate);
        adapter.setMaxDate(maxDate);
        adapter.setHighlightToday(markToday);
        calendarRecyclerView.setAdapter(adapter);

        refreshCalendar();

        boolean canPrev = canGoPrev();
        prevMonthButton.setVisibility(canPrev ? View.VISIBLE : View.INVISIBLE);
        prevMonthButton.setEnabled(canPrev);
        prevMonthButton.setOnClickListener(v -> onPrevMonthClick(nextMonthButton, prevMonthButton, v));

        boolean canNext = canGoNext();
        nextMonthButton.setVisibility(canNext ? View.VISIBLE : View.INVISIBLE);
        nextMonthButton.setEnabled(canNext);
        nextMonthButton.setOnClickListener(v -> onNextMonthClick(nextMonthButton, prevMonthButton, v));
    }

    public final void bindProgressViews(View view) {
        progressBar = view.findViewById(R.id.load_progress);
        flap = view.findViewById(R.id.white_flap);
    }

    /**
     * Returns a new Calendar each time, so callers can mutate it without changing selectedDate.
     */
    @NonNull
    public final Calendar getBaseCalendar() {
        if (selectedDate != null) {
            Calendar copy = Calendar.getInstance();
            copy.setTime(selectedDate.getTime());
            return copy;
        }
        return Calendar.getInstance();
    }

    /**
     * Index 0 holds January, matching Calendar.MONTH, which refreshCalendar uses as the array
     * index. Requires context to be non-null.
     */
    public final String[] loadMonthNames() {
        String[] result = new String[12];
        Resources res = context.getResources();
        result[0] = res.getString(R.string.date_picker_th_january);
        result[1] = res.getString(R.string.date_picker_th_february);
        result[2] = res.getString(R.string.date_picker_th_march);
        result[3] = res.getString(R.string.date_picker_th_april);
        result[4] = res.getString(R.string.date_picker_th_may);
        result[5] = res.getString(R.string.date_picker_th_june);
        result[6] = res.getString(R.string.date_picker_th_july);
        result[7] = res.getString(R.string.date_picker_th_august);
        result[8] = res.getString(R.string.date_picker_th_september);
        result[9] = res.getString(R.string.date_picker_th_october);
        result[10] = res.getString(R.string.date_picker_th_november);
        result[11] = res.getString(R.string.date_picker_th_december);
        return result;
    }

    /**
     * Reports null, meaning no date, and then dismisses.
     */
    public final void onResetClick(@Nullable View view) {
        if (listener != null) {
            listener.onDateSelected(null);
        }
        this.dismiss();
    }

    /**
     * Reports whatever the adapter holds as selected. Grid taps reach the adapter only through
     * updateSelectedDate.
     */
    public final void onOkClick(@Nullable View view) {
        if (listener != null) {
            listener.onDateSelected(adapter.getSelectedDate());
        }
        this.dismiss();
    }

    /**
     * Re-checks the bound before moving. It then refreshes the grid and both buttons, because
     * leaving a boundary month can re-enable the button on the opposite side.
     */
    public final void onPrevMonthClick(ImageButton nextMonthButton, ImageButton prevMonthButton, View view) {
        if (canGoPrev()) {
            currentMonth.add(Calendar.MONTH, -1);
            refreshCalendar();
            updateNextButton(nextMonthButton);
            updatePrevButton(prevMonthButton);
        }
    }

    public final void onNextMonthClick(ImageButton nextMonthButton, ImageButton prevMonthButton, View view) {
        if (canGoNext()) {
            currentMonth.add(Calendar.MONTH, 1);
            refreshCalendar();
            updateNextButton(nextMonthButton);
            updatePrevButton(prevMonthButton);
        }
    }

    /**
     * A null date leaves the adapter untouched.
     */
    public final void updateSelectedDate(Calendar calendar) {
        if (calendar != null) {
            adapter.setSelectedDate(calendar);
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectedDate(Calendar date) {
        this.selectedDate = date;
    }

    public void setMarkToday(boolean markToday) {
        this.markToday = markToday;
    }

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Truncating to the day makes canGoNext compare dates rather than times. This setter and the
     * other setters take effect only if called before the view is created, because
     * bindCalendarViews copies the values into the adapter once.
     */
    public void setMaxDate(Calendar calendar) {
        this.maxDate = DateTimeHelper.truncateToDay(calendar);
    }

    public void setMinDate(Calendar calendar) {
        this.minDate = DateTimeHelper.truncateToDay(calendar);
    }

    /**
     * Builds the first day of the displayed month, truncated, and allows moving back only when
     * minDate lies strictly before it. With minDate on the 1st of the shown month, the 1st is not
     * before itself, so the button hides. With minDate on the last day of the previous month, the
     * button stays visible.
     */
    public final boolean canGoPrev() {
        if (minDate != null) {
            Calendar currentCopy = Calendar.getInstance();
            currentCopy.setTime(currentMonth.getTime());
            Calendar truncated = DateTimeHelper.truncateToDay(currentCopy);
            truncated.set(Calendar.DAY_OF_MONTH, currentMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
            return minDate.before(truncated);
        }
        return true;
    }

    /**
     * Mirrors canGoPrev on the last day of the month. In a 30-day month shown with maxDate on the
     * 30th, next is disabled. With maxDate on the 1st of the following month, next is enabled.
     */
    public final boolean canGoNext() {
        if (maxDate != null) {
            Calendar currentCopy = Calendar.getInstance();
            currentCopy.setTime(currentMonth.getTime());
            Calendar truncated = DateTimeHelper.truncateToDay(currentCopy);
            truncated.set(Calendar.DAY_OF_MONTH, currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
            return maxDate.after(truncated);
        }
        return true;
    }

    /**
     * The header is the localized month name followed by the four-digit year from %tY. The list
     * holds leading nulls for blank cells, then one Calendar per day set to midnight.
     */
    public final void refreshCalendar() {
        String monthYear = String.format(Locale.getDefault(), "%s %tY", this.monthNames[currentMonth.get(Calendar.MONTH)], currentMonth);
        monthYearTextView.setText(monthYear);

        List<Calendar> dates = new ArrayList<>();
        Calendar startDay = (Calendar) currentMonth.clone();
        startDay.set(Calendar.DAY_OF_MONTH, 1);
        // Empty cells before the first day, weeks start on Monday
        int startOffset = (startDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (value + 5) % 7 gives 0 for Monday
        // and 6 for Sunday. For example, a month starting on a Wednesday (4) gets 2 leading
        // blanks.
        for (int i = 0; i < startOffset; i++) {
            dates.add(null);
        }

        // getActualMaximum accounts for month length, for example 29 for February in a leap year.
        int maxDay = currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= maxDay; day++) {
            Calendar date = (Calendar) currentMonth.clone();
            date.set(Calendar.DAY_OF_MONTH, day);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            dates.add(date);
        }

        adapter.setDays(dates, highlightedDates);
    }

    /**
     * Adapter callback. The selection update is posted 200 ms later on a Handler bound to the
     * current thread's looper.
     */
    @Override
    public void onDateSelected(Calendar date) {
        new Handler().postDelayed(() -> updateSelectedDate(date), 200);
    }

    /**
     * Returns null, showing no content, when there is no dialog or window. The no-title feature
     * has to be requested before content is added, so it comes before inflation. Context and month
     * names are restored for a recreated fragment before the binding steps that need them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (context == null || monthNames == null) {
            context = getContext();
            monthNames = loadMonthNames();
        }

        final View contentView = inflater.inflate(R.layout.date_time_picker, container, false);
        bindCalendarViews(contentView);
        bindDialogButtons(contentView);
        bindProgressViews(contentView);

        // Replaces the dialog's own dismiss and cancel listeners so both route through the
        // fragment's dismiss.
        dialog.setOnDismissListener(this::onDismissEvent);
        dialog.setOnCancelListener(this::onCancelEvent);

        return contentView;
    }

    /**
     * The width follows computeFontScale, for example 1080 px × 0.85 = 918 px at normal font size.
     * The height wraps the content.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        final WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (((double) ScreenUtils.getScreenWidth()) * computeFontScale());
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /**
     * Receives the chosen day, or null when the left button is pressed.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Calendar selectedDate);
    }
}
