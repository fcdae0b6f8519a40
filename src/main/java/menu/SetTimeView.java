/*
 * Shows and edits the start and finish times of one special-transport item. showAlert fills the
 * title and both values from the item. When the item has no times, it uses the pending order's
 * departure time and the current work type's duration in hours, and colours each value by whether
 * it equals that default. Tapping a row records which end is being picked in pickerTarget and
 * opens a date-time picker. The picker calls back onDateSelected, which checks the value against
 * the work window, stores it in startDate or finishDate and refreshes the labels; applyTimes later
 * copies both held dates onto the item.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import dialog.ObsavanBaseDialog;

import app.order.OrderFacade;

import app.ordertime.OrderTimeManager;

import app.dialogs4.DateTimePickerDialog;

import jaldato.JaldaToRepository;

import app.map.descriptor.OrderState;

import app.ui.base.BaseCustomView;

import java.util.Calendar;
import java.util.Date;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SetTimeView extends BaseCustomView implements DateTimePickerDialog.Listener {

    public TimeListener listener;

    public TextView titleView;
    public TextView startTimeView;
    public TextView endTimeView;

    public TransportItem transportItem;
    /**
     * startDate and finishDate are the values shown in the labels; they reach the item only
     * through applyTimes.
     */
    public Date startDate;
    public Date finishDate;
    /**
     * Which end the picker is editing; isDefaultTime, isValidTime and the picker header branch on
     * it, and with any other value the checks return false and no header is set.
     */
    public TimePoint pickerTarget;

    public SetTimeView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void showAlert() {
        updateCrewType();
        loadTimes();

        // isDefaultTime compares against the start or finish default according to pickerTarget, so
        // it is set before each check; the method leaves it at FINISH.
        pickerTarget = TimePoint.START;
        setValueColor(startTimeView, isDefaultTime(startDate)
                ? R.color.secondary_accent_color
                : R.color.toolbar_title_text_color);

        pickerTarget = TimePoint.FINISH;
        setValueColor(endTimeView, isDefaultTime(finishDate)
                ? R.color.secondary_accent_color
                : R.color.toolbar_title_text_color);
    }

    public void applyTimes() {
        // Start is applied first, so a finish that applyStartTime may fill in is then overwritten
        // by finishDate.
        applyStartTime(startDate);
        applyFinishTime(finishDate);
    }

    @Override
    public void onDateSelected(Date date) {
        // Picker results are ignored when no item is bound.
        if (transportItem == null || date == null) return;

        date = fromUserZone(date);
        // An accepted value marks the repository paid and gets the default-or-custom colour; a
        // rejected one leaves the held date unchanged, colours the row like a default and shows a
        // hint dialog.
        if (pickerTarget == TimePoint.START) {
            if (isValidTime(date)) {
                setStartDate(date);
                JaldaToRepository.getInstance().setPaid(true);
                setValueColor(startTimeView, isDefaultTime(date)
                        ? R.color.secondary_accent_color
                        : R.color.toolbar_title_text_color);
                updateTimeLabels();
            } else {
                setValueColor(startTimeView, R.color.secondary_accent_color);
                showIncorrectTimeDialog();
            }
        } else if (pickerTarget == TimePoint.FINISH) {
            if (isValidTime(date)) {
                setFinishDate(date);
                JaldaToRepository.getInstance().setPaid(true);
                setValueColor(endTimeView, isDefaultTime(date)
                        ? R.color.secondary_accent_color
                        : R.color.toolbar_title_text_color);
                updateTimeLabels();
            } else {
                setValueColor(endTimeView, R.color.secondary_accent_color);
                showIncorrectTimeDialog();
            }
        }
    }

    /**
     * True when date equals the work start for START or the computed work finish for FINISH; false
     * with no item or no target. date must not be null.
     */
    public final boolean isDefaultTime(Date date) {
        if (transportItem == null) return false;

        if (pickerTarget == TimePoint.START) {
            return date.compareTo(getWorkStartDate()) == 0;
        } else if (pickerTarget == TimePoint.FINISH) {
            return date.compareTo(getWorkFinishDate()) == 0;
        }
        return false;
    }

    /**
     * Initial picker value for the start: the item's start time, else the order's departure time,
     * each shifted by toOrderZone; with no order the calendar stays at the current time.
     */
    private Calendar getStartCalendar() {
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();
            if (transportItem.startTime != null) {
                calendar.setTime(toOrderZone(transportItem.startTime));
            } else {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    calendar.setTime(toOrderZone(uncreatedOrder.getDepartureTimeInDateFormat()));
                }
            }

            return calendar;
        } else {
            return Calendar.getInstance();
        }
    }

    /**
     * Like getStartCalendar but for the finish; the default is departure plus the work type's
     * duration in hours, e.g. departure 09:00 and duration 4 gives 13:00. Without both an order
     * and a work type it stays at the current time.
     */
    private Calendar getFinishCalendar() {
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();
            if (transportItem.finishTime != null) {
                calendar.setTime(toOrderZone(transportItem.finishTime));
            } else {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                WorkType workType = JaldaToRepository.getInstance().getWorkType();
                if (uncreatedOrder != null && workType != null) {
                    calendar.setTime(toOrderZone(uncreatedOrder.getDepartureTimeInDateFormat()));
                    calendar.add(Calendar.HOUR, workType.getDuration());
                }
            }

            return calendar;
        } else {
            return Calendar.getInstance();
        }
    }

    /**
     * Both held dates must already be set, as loadTimes does; they are displayed shifted into the
     * order's zone.
     */
    public final void updateTimeLabels() {
        startTimeView.setText(DateTimeHelper.formatDateTime(toOrderZone(startDate)));
        endTimeView.setText(DateTimeHelper.formatDateTime(toOrderZone(finishDate)));
    }

    @Override
    public void onDismissed() {}

    @Override
    public void onReset() {}

    /**
     * A start must lie in [work start, work finish) and a finish in (work start, work finish].
     * With departure 10:00 and a 3-hour work type, 10:00 is a valid start but not a valid finish,
     * and 13:00 the reverse. Without a work type both bounds are equal, so no value passes.
     */
    public final boolean isValidTime(Date date) {
        if (transportItem == null) return false;

        if (pickerTarget == TimePoint.START) {
            return date.compareTo(getWorkStartDate()) >= 0
                    && date.compareTo(getWorkFinishDate()) < 0;
        } else if (pickerTarget == TimePoint.FINISH) {
            return date.compareTo(getWorkFinishDate()) <= 0
                    && date.compareTo(getWorkStartDate()) > 0;
        }
        return false;
    }

    private Date getWorkStartDate() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // With no pending order this is the current time, so separate calls can return different
        // values.
        return uncreatedOrder != null ? uncreatedOrder.getDepartureTimeInDateFormat() : new Date();
    }

    /**
     * Work start plus the work type's duration in hours; with no work type it equals the work
     * start.
     */
    private Date getWorkFinishDate() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        if (workType != null) {
            Date startDate = getWorkStartDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.HOUR, workType.getDuration());
            return calendar.getTime();
        } else {
            return getWorkStartDate();
        }
    }

    /**
     * Returns false, leaving back handling to the caller, when no listener is set or the view is
     * not attached and laid out; otherwise asks the listener to move to the available-transport
     * selection state.
     */
    public boolean handleBack() {
        if (listener == null || !isAttachedAndLaidOut()) return false;
        listener.onCrewGroupSelected(OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        return true;
    }

    public final void initLabels() {
        TextView startTimeLabel = findViewById(R.id.start_time_label);
        startTimeLabel.setText(R.string.sp_trans_time_group_start_time);
        TextView endTimeLabel = findViewById(R.id.end_time_label);
        endTimeLabel.setText(R.string.sp_trans_time_group_finish_time);
    }

    private void initIcons() {
        // One tinted drawable instance is set on both icons.
        Drawable moreIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_options_more, R.color.accent);

        ImageView startTimeIconHolder = findViewById(R.id.start_time_icon);
        startTimeIconHolder.setImageDrawable(moreIcon);

        ImageView endTimeIconHolder = findViewById(R.id.end_time_icon);
        endTimeIconHolder.setImageDrawable(moreIcon);
    }

    private void initViews() {
        // Inflates into this view itself, so the findViewById calls below must follow it.
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_set_time, this, true);

        titleView = findViewById(R.id.view_title);

        startTimeView = findViewById(R.id.start_time_value);
        endTimeView = findViewById(R.id.end_time_value);

        initIcons();
        initLabels();
        setClickListeners();
    }

    private void setClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClicked);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onEndTimeClicked);
    }

    public final void updateCrewType() {
        // The title keeps its previous text when no item is bound.
        if (transportItem != null) {
            titleView.setText(transportItem.crewType.getName());
        }
    }

    public final void loadTimes() {
        // Held dates are loaded before the labels are drawn from them; nothing happens without an
        // item.
        if (transportItem != null) {
            loadStartTime();
            loadFinishTime();
            updateTimeLabels();
        }
    }

    public final void loadFinishTime() {
        // Prefers the item's stored finish, else the computed work finish; the item must not be
        // null.
        finishDate = transportItem.finishTime != null
                ? transportItem.finishTime
                : getWorkFinishDate();
    }

    public final void loadStartTime() {
        startDate = transportItem.startTime != null
                ? transportItem.startTime
                : getWorkStartDate();
    }

    private void onStartTimeClicked(View view) {
        if (transportItem != null) {
            pickerTarget = TimePoint.START;
            showDatePicker(getStartCalendar());
        }
    }

    private void onEndTimeClicked(View view) {
        if (transportItem != null) {
            pickerTarget = TimePoint.FINISH;
            showDatePicker(getFinishCalendar());
        }
    }

    public final void showDatePicker(Calendar calendar) {
        // Nothing is shown unless the context is a AppCompatActivity. The result returns through
        // onDateSelected, with pickerTarget still set by the click.
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog pickerDialog = new DateTimePickerDialog();
            if (pickerTarget == TimePoint.START) {
                pickerDialog.setHeaderResId(R.string.sp_trans_time_group_start_time);
            } else if (pickerTarget == TimePoint.FINISH) {
                pickerDialog.setHeaderResId(R.string.sp_trans_time_group_finish_time);
            }
            pickerDialog.setListener(this);
            pickerDialog.setInitialCalendar(calendar);
            pickerDialog.setPickerEnabled(true);
            pickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    public final void showIncorrectTimeDialog() {
        // Shows nothing outside an AppCompatActivity; the single button has no action and the
        // dialog can also be cancelled.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            new ObsavanBaseDialog.DialogBuilder(activity)
                    .setTitleRes(R.string.dialog_confirmation_title)
                    .setMessageRes(R.string.sp_trans_incorrect_time_hint)
                    .setButton0Res(R.string.sp_trans_incorrect_time_hint_btn_msg, null)
                    .setCancelable(true)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    public final void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public final void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public final void applyFinishTime(Date finishTime) {
        // After this call the item always has a start too, since a missing one is filled with the
        // work start.
        transportItem.finishTime = finishTime;
        if (transportItem.startTime == null) {
            transportItem.startTime = getWorkStartDate();
        }
    }

    public final void applyStartTime(Date startTime) {
        // After this call the item always has a finish too, since a missing one is filled with the
        // computed work finish.
        transportItem.startTime = startTime;
        if (transportItem.finishTime == null) {
            transportItem.finishTime = getWorkFinishDate();
        }
    }

    public final void setValueColor(TextView textView, int color) {
        textView.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Returns date converted by OrderTimeManager into the pending order's departure time zone, or
     * unchanged when there is no order.
     */
    public final Date toOrderZone(Date date) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            Calendar calendar = OrderTimeManager.getInstance().calendarInZone(date, uncreatedOrder.getDepartureTimezone());
            return calendar.getTime();
        }

        return date;
    }

    /**
     * Returns OrderTimeManager's startOfDay result for the picked date; onDateSelected validates
     * and stores that returned value.
     */
    public final Date fromUserZone(Date date) {
        return OrderTimeManager.getInstance().startOfDay(date);
    }

    public void setListener(TimeListener listener) {
        this.listener = listener;
    }

    public void setTransportItem(TransportItem transportItem) {
        this.transportItem = transportItem;
    }

    public enum TimePoint {
        START, FINISH
    }

    /**
     * Implemented by the host to switch the order state when back is pressed.
     */
    public interface TimeListener {
        void onCrewGroupSelected(OrderState state);
    }
}
