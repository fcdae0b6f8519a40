/*
 * Wraps a wheel-style SingleDateAndTimePicker in a dialog for choosing a date, or a date and time,
 * and reports the choice through a Listener. Callers configure it with the setters before showing.
 * onCreateView builds the header and buttons, then setupPicker applies the step size, columns and
 * range and posts refreshPicker, which selects the initial calendar clamped to the range. OK
 * passes selectedDate to the listener, Reset calls onReset, and onDismiss notifies onDismissed;
 * the window width scales with the system font scale.
 */
package app.dialogs4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;

import java.util.Calendar;
import java.util.Date;

import dialog.DialogFragmentBase;

public class DateTimePickerDialog extends DialogFragmentBase {

    /**
     * Base share of the screen width; getWidthRatio multiplies it by the font scale.
     */
    public final float fontScaleFactor = 0.85f;

    public SingleDateAndTimePicker picker;

    public PickerMode mode = PickerMode.DATE_TIME;
    public boolean limitToRange = true;
    public boolean useFiveMinuteSteps = true;
    /**
     * Defaults to false, so the picker is disabled unless setPickerEnabled(true) is called.
     */
    public boolean enabled;
    public boolean showResetButton;

    @StringRes
    public int headerResId;

    @Nullable
    public Listener listener;

    @Nullable
    public Calendar initialCalendar;
    @Nullable
    public Date selectedDate;

    public enum PickerMode {

        DATE,

        DATE_TIME
    }

    public interface Listener {

        void onDateSelected(@Nullable Date value);

        void onReset();

        void onDismissed();
    }

    /**
     * The picker calls this on each wheel change with the new date; the display string is not
     * used.
     */
    private void applyPickedDate(String displayString, Date date) {
        Date now = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
        Date until = getMaxCalendar().getTime();

        if (date.compareTo(now) > 0 || date.compareTo(until) < 0) {
            selectedDate = date;
        }
    }

    private void setupPicker() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        picker.addOnDateChangedListener(this::applyPickedDate);
        picker.setEnabled(enabled);
        picker.setSelectorColor(ContextCompat.getColor(context, R.color.accent));
        // Steps are five minutes by default, and each wheel shows five items.
        int intervalValue = useFiveMinuteSteps ? 5 : 1;
        picker.setStepSizeMinutes(intervalValue);
        picker.setDisplayDays(true);
        picker.setVisibleItemCount(5);
        // With the range turned off, the picker keeps its own bounds and setPickerCalendar does no
        // clamping.
        if (limitToRange) {
            picker.setMinDate(MenuSelectPreOrderView.PickerDates.getMinDate().getTime());
            picker.setMaxDate(getMaxCalendar().getTime());
        }
        // Hour and minute wheels appear only in DATE_TIME mode; DATE mode shows days alone.
        picker.setDisplayHours(mode == PickerMode.DATE_TIME);
        picker.setDisplayMinutes(mode == PickerMode.DATE_TIME);
        // Posted so the initial date is applied on a later pass of the main thread, after the view
        // has been returned and attached.
        picker.post(this::refreshPicker);
    }

    public final void refreshPicker() {
        // Without an initial calendar, the current moment is used.
        Calendar calendar = initialCalendar == null ? Calendar.getInstance() : initialCalendar;
        setPickerCalendar(calendar);
        picker.invalidate();
    }

    private void setupButtons(View view) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        TextView headerView = view.findViewById(R.id.header);

        if (headerResId != 0) {
            String headerText = context.getString(headerResId);
            // replace removes every colon in the string, not just the trailing one; "Time:"
            // becomes "Time".
            if (headerText.endsWith(":")){
                headerText = headerText.replace(":", "");
            }
            headerView.setText(headerText);
        } else {
            if (mode == PickerMode.DATE_TIME) {
                headerView.setText(R.string.special_transport_request_time_label);
            } else {
                headerView.setText(R.string.date_time_dialog_date_title);
            }
        }

        headerView.setClickable(false);
        headerView.setFocusable(false);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        headerView.setTypeface(null, Typeface.BOLD);

        TextView resetButton = view.findViewById(R.id.reset_button);
        if (showResetButton) {
            resetButton.setText(R.string.date_time_dialog_reset_button);
            resetButton.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            resetButton.setTypeface(null, Typeface.BOLD);
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setOnClickListener(this::onResetClicked);
        } else {
            resetButton.setVisibility(View.GONE);
        }

        TextView cancelButton = view.findViewById(R.id.cancel_button);
        // The only confirm button is labeled OK and wired to onOkClicked, despite its cancel id.
        cancelButton.setText(R.string.app_ok);
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setOnClickListener(this::onOkClicked);
    }

    public void setHeaderResId(@StringRes int stringResId) {
        headerResId = stringResId;
    }

    public void setInitialCalendar(@Nullable Calendar calendarValue) {
        initialCalendar = calendarValue;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setPickerEnabled(boolean enabled) {
        this.enabled = enabled;
        if (picker != null) {
            picker.setEnabled(enabled);
        }
    }

    public void setMode(@NonNull PickerMode mode) {
        this.mode = mode;
    }

    public void setLimitToRange(boolean limitToRange) {
        this.limitToRange = limitToRange;
    }

    public void setFiveMinuteSteps(boolean fiveMinuteSteps) {
        this.useFiveMinuteSteps = fiveMinuteSteps;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    public final void onResetClicked(View view) {
        if (listener != null) {
            listener.onReset();
        }
        dismiss();
    }

    public final void onOkClicked(View view) {
        if (listener != null) {
            listener.onDateSelected(selectedDate);
        }
        dismiss();
    }

    /**
     * Both handlers close the fragment whenever the dialog window itself is dismissed or
     * cancelled, for example by a back press or an outside touch.
     */
    public final void onDialogDismissed(DialogInterface dialogInterface) {
        dismiss();
    }

    public final void onDialogCancelled(DialogInterface dialogInterface) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog currentDialog = getDialog();
        // Returns no view when the fragment is not shown as a dialog or has no window yet.
        if (currentDialog == null) {
            return null;
        }
        Window window = currentDialog.getWindow();
        if (window == null) {
            return null;
        }
        // The no-title feature must be requested before any content is set, so it comes before
        // inflation.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View customView = inflater.inflate(R.layout.layout_date_time_picker_dialog, container, false);
        picker = customView.findViewById(R.id.works_datetime);
        if (getContext() != null) {
            picker.setTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_text_color));
            picker.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_selected_text_color));
        }
        setupButtons(customView);
        setupPicker();
        currentDialog.setOnDismissListener(this::onDialogDismissed);
        currentDialog.setOnCancelListener(this::onDialogCancelled);
        return customView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the listener after the fragment's own dismissal handling.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // For example, a font scale of 1.0 gives 0.85 of the screen width. A scale of 1.3 gives
        // 1.105, which is capped at 1, so the dialog is full width.
        layoutParams.width = (int) ((double) ScreenUtils.getScreenWidth() * getWidthRatio());
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    public final void setPickerCalendar(@Nullable Calendar calendarValue) {
        if (picker == null || calendarValue == null) {
            return;
        }

        Calendar value = calendarValue;

        if (limitToRange) {
            Calendar now = MenuSelectPreOrderView.PickerDates.getMinDate();
            Calendar until = getMaxCalendar();

            // Clamps into the allowed range: a date before the minimum becomes the minimum, and
            // one after the maximum becomes the maximum.
            if (value.compareTo(now) < 0) {
                value = now;
            } else if (value.compareTo(until) > 0) {
                value = until;
            }
        }

        picker.selectDate(value);
        selectedDate = value.getTime();
    }

    /**
     * A thousand years from now, which in practice leaves no upper limit.
     */
    public final Calendar getMaxCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1000);
        return calendar;
    }

    public final float getWidthRatio() {
        Context context = getContext();
        if (context == null) {
            // Without a context, the unscaled 0.85 ratio is used.
            return fontScaleFactor;
        }
        Configuration configuration = context.getResources().getConfiguration();
        float fontScale = configuration.fontScale;
        return Math.min(1f, fontScale * fontScaleFactor);
    }
}
