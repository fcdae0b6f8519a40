/*
 * Lets the user choose between ordering now and pre-ordering for a chosen time, and edits the
 * pending uncreated order held by OrderFacade or, in CREATED_ORDER mode, a separate UpdatedOrder.
 * showAlert drives the flow: it waits for the departure time zone if it is not yet known, then
 * sets the picker bounds from PickerDates, restores the switch, measures the picker, expands or
 * collapses it, and posts the order's stored date into it. Picker scrolls, template clicks and the
 * switch write the departure time back into the active order and notify the OnChangeListener.
 * Template chips are offsets in minutes from the current time and are filtered to the picker's
 * range. Times move between the user's zone and the departure zone by the difference of their
 * minute offsets.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.ordertime.OrderTimeManager;
import app.ui.PreOrderTemplateAdapter;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.PreOrderTemplate;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.HeightAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.main_menu.MenuCommentView.WorkMode;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class MenuSelectPreOrderView extends MenuPanel implements SingleDateAndTimePicker.OnDateChangedListener
{
    //region Properties

    private final static Class pickerClass = SingleDateAndTimePicker.class;
    /**
     * Full expanded height of the picker, cached on the first measure so that later collapses to
     * zero height cannot overwrite it; it stays 0 until onPickerMeasured has run.
     */
    private int pickerHeight;

    /**
     * Holds the time-zone subscriptions made in showAlert; onDetachedFromWindow empties it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A single animator drives both expanding and collapsing the picker height, with a callback
     * when each animation ends.
     */
    private final HeightAnimator animator = new HeightAnimator();


    private TextView           titleView;
    private LinearLayout       flightNumberLayout;
    private ProgressBar        timeZoneLoadProgress;
    private SingleDateAndTimePicker    dateTimePicker;
    private SwitchCompat       preOrderSwitch;
    private EditText           flightNumberEdit;
    private TextView           warningView;
    private RecyclerView       templateList;
    private View               divider;
    private View               dividerTop;
    private View               divider2;
    private View               divider3;


    private final PreOrderTemplateAdapter templateAdapter;

    private OnChangeListener   listener;
    /**
     * Edited copy of an existing order, used only in CREATED_ORDER mode; while it is null, reads
     * fall back to the facade's orders and writes do nothing.
     */
    private UpdatedOrder       updatedOrder;
    private WorkMode     workMode = WorkMode.UNCREATED_ORDER;

    /**
     * While false, onPreOrderCheckedChanged returns at once; resetPreOrder clears it briefly so
     * that unchecking the switch from code skips the handler.
     */
    private boolean            ignoreSwitchChanges     = true;
    /**
     * Passed to updateTemplates as its reset flag: onDateChanged clears it and a template click
     * sets it, so after a manual scroll no default template is auto-selected.
     */
    private boolean            templateSelectionAllowed = true;

    //endregion

    //region Lifecycle

    public MenuSelectPreOrderView(Context context)
    {
        super(context);
        // Assigned before init because setupTemplateList attaches this adapter to the list.
        templateAdapter = new PreOrderTemplateAdapter();

        init();
    }

    public MenuSelectPreOrderView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
        templateAdapter = new PreOrderTemplateAdapter();

        init();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Each attach puts the picker back on the current time; showAlert later applies the
        // order's real date.
        dateTimePicker.selectDate(
                Calendar.getInstance()
        );
    }

    @Override
    public void onDetachedFromWindow()
    {
        // clear rather than dispose, so the composite still accepts new subscriptions if the view
        // is attached and shown again.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    private void init()
    {

        // Inflation must come first, because bindViews looks up the inflated children and
        // setupViews works on the bound fields.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);

        bindViews();

        setupViews();

        dateTimePicker.setTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_text_color));
        dateTimePicker.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_selected_text_color));

        setupTemplateList();
        setupTemplateClicks();
    }

    private void bindViews()
    {
        titleView        = findViewById(R.id.view_title);
        timeZoneLoadProgress = findViewById(R.id.time_zone_load_progress);
        dateTimePicker   = findViewById(R.id.requirements_datetime);
        preOrderSwitch   = findViewById(R.id.requirements_switch);

        preOrderSwitch.setText(R.string.requirements_views_pre_order_title);

        flightNumberEdit = findViewById(R.id.flight_number);
        divider          = findViewById(R.id.divider);
        dividerTop       = findViewById(R.id.divider_top);
        warningView      = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
        templateList     = findViewById(R.id.recycler);
        divider2         = findViewById(R.id.divider_2);
        divider3         = findViewById(R.id.divider_3);

        // Applied to the horizontal template strip.
        disableOverScroll(templateList);
    }

    @Override
    public void setActive(boolean isActive) {}

    public void setUpdatedOrder(UpdatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }

    public UpdatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }

    public void setWorkMode(WorkMode workMode)
    {
        this.workMode = workMode;
    }

    public void setListener(OnChangeListener listener)
    {
        this.listener = listener;
    }

    //endregion

    //region Input

    private String getFlightNumberText()
    {
        // Returns the number from the order the current mode edits. CREATED_ORDER tries the
        // updated order, then the facade's created order, then the uncreated order. It returns
        // null when none of them exists or the mode is neither value.
        if (workMode == WorkMode.UNCREATED_ORDER)
        {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null)
            {
                return uncreatedOrder.getFlightNumber();
            }
        }
        else if (workMode == WorkMode.CREATED_ORDER)
        {
            if (updatedOrder != null)
            {
                return updatedOrder.getFlightNumber();
            }
            else
            {
                CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
                if (createdOrder != null)
                {
                    return createdOrder.getFlightNumber();
                }

                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null)
                {
                    return uncreatedOrder.getFlightNumber();
                }
            }
        }
        return null;
    }

    private void setFlightNumberText(String number)
    {
        // Writes only to the uncreated order, whatever the mode, and silently does nothing when
        // there is none.
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null)
        {
            uncreatedOrder.setFlightNumber(number);
        }
    }

    private TextWatcher getFlightNumberTextWatcher()
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Uncreated mode stores the trimmed, upper-cased text (an empty field gives "")
                // and notifies the listener. Created mode stores null for an empty field and does
                // not notify. Any other mode ignores the edit.
                if (workMode == WorkMode.UNCREATED_ORDER)
                {
                    setFlightNumberText(s.toString().trim().toUpperCase());
                    if (listener != null)
                    {
                        listener.onChanged();
                    }
                }
                else if (workMode == WorkMode.CREATED_ORDER && updatedOrder != null)
                {
                    String flightNumber = s.toString().trim().toUpperCase();
                    updatedOrder.setFlightNumber(flightNumber.isEmpty() ? null : flightNumber);
                }
            }
        };
    }

    //endregion

    //region Date

    @NonNull
    private Calendar getPreOrderDate()
    {
        // Every mode other than UNCREATED_ORDER, including null, takes the created-order path,
        // which itself falls back to the uncreated one.
        if (workMode == WorkMode.UNCREATED_ORDER)
        {
            return getPreOrderDateForUncreatedOrder();
        }
        else
        {
            return getPreOrderDateForCreatedOrder();
        }
    }

    @NonNull
    private Calendar getPreOrderDateForCreatedOrder()
    {
        try {
            OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
            // Starts from the normalized current time, so a missing or "now" source time still
            // yields a usable calendar.
            Calendar calendar = orderTimeManager.getCalendar(isCreatedOrderMode());
            calendar = orderTimeManager.normalizeCalendar(calendar);

            // Uses the stored departure only when the order explicitly says it was not "now"; a
            // null flag counts as "use the uncreated path".
            if (updatedOrder != null
                    && updatedOrder.getSourceTimeIsNow() != null
                    && !updatedOrder.getSourceTimeIsNow())
            {
                calendar.setTime(updatedOrder.getDepartureTimeInDateFormat());

                ObsavanTimeZone departureTimeZone = updatedOrder.getDepartureTimezone();
                ObsavanTimeZone myTimeZone        = OrderTimeManager.getInstance().getTimeZone();
                if (departureTimeZone != null &&
                    myTimeZone        != null) {
                    // Moves the stored instant into the departure zone for display. For example, a
                    // departure offset of 180 and a user offset of 120 add 60 minutes;
                    // setCreatedOrderDateTime subtracts the same 60 minutes when saving.
                    calendar.add(Calendar.MINUTE, departureTimeZone.getOffset() - myTimeZone.getOffset());
                }

                return calendar;
            }
        } catch (NullPointerException ignored) {

        }
        return getPreOrderDateForUncreatedOrder();
    }

    @NonNull
    private Calendar getPreOrderDateForUncreatedOrder()
    {
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
        Calendar calendar = orderTimeManager.getCalendar(isCreatedOrderMode());
        calendar          = orderTimeManager.normalizeCalendar(calendar);

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // A "now" order, or one without a stored date, keeps the normalized current time;
        // setCurrentPickerDate later raises that time to the minimum.
        if (order != null && !order.isDepartureTimeNow())
        {
            Date orderDate = order.getDepartureTimeInDateFormat();
            if (orderDate != null)
            {
                calendar.setTime(orderDate);
            }
        }

        DateLogger.logOrderDate(
                calendar
        );

        return calendar;
    }

    private Calendar getInitialCalendar()
    {
        // Undoes the order minimum delay that getMinDate adds. This gives the current time,
        // shifted into the departure zone, as the base for template offsets: with a minimum delay
        // of 20, a min date of 10:20 gives 10:00.
        Calendar calendar = PickerDates.getMinDate();
        calendar.add(Calendar.MINUTE, -OrderFacade.getInstance().getOrderMinTime());

        return calendar;
    }



    private void setCurrentPickerDate(Calendar calendar)
    {

        // Before init has bound the picker, or for a null date, nothing is selected or written.
        if (dateTimePicker == null ||
            calendar       == null)
        {
            return;
        }

        Calendar minDate = PickerDates.getMinDate();
        Calendar maxDate = PickerDates.getLimitDate(true, getSelectedCrewType());

        // Clamps into the picker's range. With a min of 10:20 and a max of 18th 00:00, a request
        // for 10:05 becomes 10:20 and one for the 19th becomes the 18th. The clamped value is what
        // both the picker and the order receive.
        if      (calendar.compareTo(minDate) < 0) {
            calendar = minDate;
        }
        else if (calendar.compareTo(maxDate) > 0) {
            calendar = maxDate;
        }


        dateTimePicker.selectDate(calendar);
        setDepartureTime(calendar.getTime());
    }

    private void setDepartureTime(Date date)
    {
        // A null mode writes nothing.
        if (workMode == WorkMode.UNCREATED_ORDER)
        {
            setUncreatedOrderDateTime(date);
        }
        else if (workMode == WorkMode.CREATED_ORDER)
        {
            setCreatedOrderDateTime(date);
        }
    }

    private void setCreatedOrderDateTime(Date date)
    {
        // Without an updated order there is nothing to write to; a null date is ignored.
        if (updatedOrder == null || date == null) {
            return;
        }

        ObsavanTimeZone remoteTimeZone = updatedOrder.getDepartureTimezone();
        ObsavanTimeZone localTimeZone  = OrderTimeManager.getInstance().getTimeZone();


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (remoteTimeZone != null &&
            localTimeZone  != null) {
            // Reverses the display shift in getPreOrderDateForCreatedOrder: with a local offset of
            // 120 and a remote offset of 180, it adds -60 minutes, turning the picker's
            // departure-zone time back into the user's instant.
            int minutesToAdd = localTimeZone.getOffset() - remoteTimeZone.getOffset();
            calendar.add(Calendar.MINUTE, minutesToAdd);

            date = calendar.getTime();
        }

        // The ISO string is saved only when the order has a departure zone, and formatted in the
        // local zone (or ObsavanTimeZone.CURRENT). An empty result leaves the order and the
        // listener untouched.
        if (remoteTimeZone != null) {
            String isoString = DateTimeHelper.formatIsoDate(date, localTimeZone != null ? localTimeZone : ObsavanTimeZone.CURRENT);
            if (!isoString.isEmpty())
            {
                updatedOrder.setSourceTimeIso(isoString);

                if (listener != null) {
                    listener.onChanged();
                }
            }

        }
    }

    private void setUncreatedOrderDateTime(Date date)
    {
        // With no uncreated order, neither the date nor the listener is touched.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order != null)
        {
            order.setDepartureTime(date);
            DateLogger.logSetOrderDate(
                    date
            );

            if (listener != null)
            {
                listener.onChanged();
            }
        }
    }

    private boolean isSameDayAsNow() {

        // Compares only the day-of-month of the minimum picker date with the facade's departure
        // time. For example, a min date on the 14th and a departure on the 14th match, and
        // templates can show.
        Date currentCalendar = PickerDates.getMinDate().getTime();

        Calendar currentCalendar2 = Calendar.getInstance();
        currentCalendar2.setTime(currentCalendar);
        int day = currentCalendar2.get(Calendar.DAY_OF_MONTH);


        Date departureTime = OrderFacade.getInstance().getDepartureTime();

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(departureTime);
        int fDay = dateCalendar.get(Calendar.DAY_OF_MONTH);

        return  fDay == day;
    }

    @Override
    public void onUpdate() {}

    @Override
    public void onDateChanged(String date, Date pickerDate) {

        // A scroll withdraws permission to auto-select a default template until a template is
        // clicked or the picker is reset.
        templateSelectionAllowed = false;

        Date currentCalendar = PickerDates.getMinDate().getTime();

        Date maxDate = PickerDates.getLimitDate(true, getSelectedCrewType()).getTime();

        // Only an in-range date is written to the order; an out-of-range scroll leaves the order's
        // previous time in place but still refreshes templates below.
        if (pickerDate.compareTo(currentCalendar) >= 0 && pickerDate.compareTo(maxDate) <= 0)
        {
            setDepartureTime(pickerDate);
        }

        Calendar currentCalendar2 = Calendar.getInstance();
        currentCalendar2.setTime(currentCalendar);
        int day = currentCalendar2.get(Calendar.DAY_OF_MONTH);


        Calendar selectedDate  = Calendar.getInstance();
        selectedDate.setTime(pickerDate);
        int fDay = selectedDate.get(Calendar.DAY_OF_MONTH);


        List<PreOrderTemplate> templates = OrderFacade.getInstance().getPreOrderTemplates();

        // Day-of-month comparison. A pick on the 15th against a min date on the 14th counts as a
        // later day, and the list is refreshed only while the strip is visible. A pick on the same
        // day refreshes it whenever templates exist.
        boolean differentDay =  fDay > day;

        if (differentDay) {
            if (templates != null) {
                if (!templates.isEmpty() && templateList.getVisibility() == View.VISIBLE)
                {
                    // The facade's template-call state is reset before each rebuild from its
                    // cached list.
                    OrderFacade.getInstance().resetPreOrderTemplatesCall();
                    updateTemplates(false);
                }
            }
        }
        else if (fDay == day)
        {

            if (templates != null && !templates.isEmpty())
            {

                if (templateList.getVisibility() != View.VISIBLE) {
                    OrderFacade.getInstance().resetPreOrderTemplatesCall();
                    updateTemplates(false);
                }
                else {
                    OrderFacade.getInstance().resetPreOrderTemplatesCall();
                    updateTemplates(false);
                }

            }

        }

    }

    @Override
    public void onClear() {}

    //endregion

    // region Template list

    private void setupTemplateList()
    {
        // Templates scroll horizontally in one row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        templateList.setLayoutManager(layoutManager);
        templateList.setAdapter(templateAdapter);
    }

    private void updateTemplates(boolean reset)
    {
        // The facade's list is narrowed to templates whose time falls between the current time and
        // the limit date; an empty result hides the strip.
        List<PreOrderTemplate> list = OrderFacade.getInstance().getPreOrderTemplates();

        list = filterByMinDate(list);
        list = filterByMaxDate(list);

        if (list != null && !list.isEmpty())
        {
            // hasSelectedTemplate treats an empty list as selected. So a default (the first
            // surviving template) is chosen only for a non-empty list with no selection, and only
            // when the caller allows a reset.
            if (!hasSelectedTemplate(list) && reset)
            {
                list.get(0).setSelected(true);
                OrderFacade.getInstance().setOrderTemplates(list);
            }
            templateAdapter.setItems(list);
            templateAdapter.notifyDataSetChanged();
            // In created mode the adapter is refreshed but the strip's visibility is left as it
            // is.
            if (!isCreatedOrderMode())
            {
                templateList.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            templateList.setVisibility(View.GONE);
        }
    }

    private boolean isCreatedOrderMode()
    {
        // The null check is redundant with the equality test but harmless; a null mode reads as
        // not created.
        return workMode != null && workMode == WorkMode.CREATED_ORDER;
    }

    private List<PreOrderTemplate> filterByMinDate(List<PreOrderTemplate> list)
    {
        if (list == null || list.isEmpty())
        {
            return list;
        }

        // Each template time is added to the base from getInitialCalendar, and the template is
        // kept if the result is not before that base. In effect this drops negative offsets: 30 is
        // kept and -10 is dropped. Null entries are skipped.
        Calendar defaultCalendar = getInitialCalendar();
        long offset = defaultCalendar.getTimeInMillis();

        List<PreOrderTemplate> filteredList = new ArrayList<>();
        for (PreOrderTemplate template : list)
        {
            if (template == null)
            {
                continue;
            }

            Calendar templateTime = Calendar.getInstance();
            templateTime.setTime(defaultCalendar.getTime());

            templateTime.add(Calendar.MINUTE, template.getTime());

            if (templateTime.getTimeInMillis() >= offset)
            {
                filteredList.add(template);
            }
        }

        // The input is non-empty here, so the filtered copy is what gets returned.
        return list.isEmpty() ? list : filteredList;
    }

    private List<PreOrderTemplate> filterByMaxDate(List<PreOrderTemplate> list)
    {
        if (list == null || list.isEmpty())
        {
            return list;
        }

        // The limit is the min date plus the crew type's prior-order days, without the end-of-day
        // rounding the picker uses. With a base of 10:00, a limit 3 days later and a template of
        // 5000 minutes (about 3.5 days), the template is dropped.
        Calendar maxCalendar = PickerDates.getLimitDate(false, getSelectedCrewType());
        long limit = maxCalendar.getTimeInMillis();

        List<PreOrderTemplate> filteredList = new ArrayList<>();
        for (PreOrderTemplate template : list)
        {
            if (template == null)
            {
                continue;
            }

            Calendar templateTime = getInitialCalendar();
            templateTime.add(Calendar.MINUTE, template.getTime());

            if (templateTime.getTimeInMillis() <= limit)
            {
                filteredList.add(template);
            }
        }

        return list.isEmpty() ? list : filteredList;
    }

    private boolean hasSelectedTemplate(List<PreOrderTemplate> list)
    {
        if (list == null || list.isEmpty())
        {
            // An empty list counts as already having a selection, so updateTemplates never tries
            // to select from it.
            return true;
        }

        for (PreOrderTemplate template : list)
        {
            if (template != null && template.isSelected())
            {
                return true;
            }
        }

        return false;
    }

    private void setupTemplateClicks()
    {
        templateAdapter.setOnItemClickListener(this::onTemplateClicked);
    }

    private void onTemplateClicked(int position)
    {
        (new Handler()).postDelayed(() -> onTemplateSelected(position), 250);
    }

    private void onTemplateSelected(int position)
    {

        templateSelectionAllowed = true;

        List<PreOrderTemplate> rawData = OrderFacade.getInstance().getPreOrderTemplates();
        // The position indexes the facade's unfiltered template list, not the adapter's filtered
        // one; an out-of-range index does nothing.
        if (rawData == null || position < 0 || position >= rawData.size())
        {
            return;
        }

        // Only one template stays selected: every flag is cleared before the clicked one is set
        // and the list is stored back in the facade.
        for (PreOrderTemplate template : rawData)
        {
            if (template != null)
            {
                template.setSelected(false);
            }
        }

        PreOrderTemplate template = rawData.get(position);
        if (template != null)
        {
            template.setSelected(true);
        }

        OrderFacade.getInstance().setOrderTemplates(rawData);
        updateTemplates(true);

        if (template != null)
        {
            // Moves the picker to the base time plus the template's minutes. For example, a base
            // of 10:00 and a template of 90 give 11:30, clamped into the picker range and written
            // to the order.
            Calendar calendar = getInitialCalendar();
            calendar.add(Calendar.MINUTE, template.getTime());
            setCurrentPickerDate(calendar);
        }
    }

    // endregion

    //region Per-view load

    @Override
    public void showAlert()
    {
        // May complete synchronously or start a subscription that shows the picker later.
        loadTimeZone();

        updateTimeTitle();

        // Created orders never show templates. isPreOrderEnabled is false outside uncreated mode,
        // so in created mode the flight number layout and its divider end up hidden.
        if (workMode == WorkMode.CREATED_ORDER) {
            templateList.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);

            hideFlightNumberLayout();

            if (isPreOrderEnabled()) {
                flightNumberLayout.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.VISIBLE);
            } else {
                flightNumberLayout.setVisibility(View.GONE);
                divider3.setVisibility(View.GONE);
            }
        }



        // Posted to the main looper so the title is relaid out after the visibility changes above
        // have been processed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::refreshTitleLayout);
    }

    private void refreshTitleLayout()
    {
        // Skips the relayout when the panel is no longer on screen by the time the post runs.
        if (!isShown())
        {
            return;
        }

        titleView.requestLayout();
        titleView.invalidate();
    }

    private void loadTimeZone()
    {
        if      (workMode == WorkMode.UNCREATED_ORDER) { loadUncreatedOrderTimeZone(); }
        else if (workMode == WorkMode.CREATED_ORDER  ) { loadCreatedOrderTimeZone  (); }
    }

    private void loadCreatedOrderTimeZone()
    {
        // With no updated order, or a zone already present, the picker is shown immediately;
        // otherwise a spinner shows until the zone observable emits or fails.
        if (updatedOrder == null || updatedOrder.getDepartureTimezone() != null) {
            showLoadedPicker();
            return;
        }

        showTimeZoneLoading();

        // Converted to a Maybe, so at most one zone is taken; the result is delivered on the main
        // thread because the handlers touch views.
        Disposable d = OrderTimeManager.getInstance().observeUpdatedOrderZone()
                .toMaybe().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> onCreatedZoneReady((ObsavanTimeZone) zone), this::onTimeZoneError);

        disposables.add(d);
    }

    private void loadUncreatedOrderTimeZone()
    {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // Same short-circuit as the created path, using the facade's uncreated order.
        if (order == null || order.getDepartureTimezone() != null)
        {
            showLoadedPicker();
            return;
        }

       showTimeZoneLoading();

       Disposable d = OrderTimeManager.getInstance().observeUncreatedOrderZone()
               .toMaybe().subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(zone -> onUncreatedZoneReady((ObsavanTimeZone) zone), this::onTimeZoneError);

        disposables.add(d);
    }

    private void onCreatedZoneReady(ObsavanTimeZone zone)
    {
        showLoadedPicker();

        // showLoadedPicker has just installed the switch listener, so checking an unchecked switch
        // here runs onPreOrderCheckedChanged. The switch and its dividers are then hidden, because
        // a created order is always timed.
        preOrderSwitch.setChecked(true);
        preOrderSwitch.setVisibility(View.GONE);
        divider       .setVisibility(View.GONE);
        dividerTop    .setVisibility(View.GONE);
    }

    private void onUncreatedZoneReady(ObsavanTimeZone zone)
    {
        showLoadedPicker();
    }

    private void onTimeZoneError(Throwable error)
    {
        // A failed lookup still unblocks the picker, which then works without the departure zone
        // offset.
        showLoadedPicker();
        ErrorLogger.getInstance().logException(error);
    }

    private void showLoadedPicker()
    {
        timeZoneLoadProgress.setVisibility(View.GONE);
        dateTimePicker.setVisibility(View.VISIBLE);
        dateTimePicker.setEnabled(true);

        // Bounds, listener and measuring are set in setupPicker; the switch state comes from the
        // uncreated order.
        setupPicker();
        setupPreOrderCheckbox();
        showWarningText();
        dateTimePicker.invalidate();
    }

    private void showTimeZoneLoading()
    {
        // INVISIBLE rather than GONE keeps the picker's space in the layout while the spinner
        // shows.
        dateTimePicker.setVisibility(View.INVISIBLE);
        dateTimePicker.setEnabled(false);
        timeZoneLoadProgress.setVisibility(View.VISIBLE);
    }

    //endregion

    //region UI

    public void setupViews()
    {
        // The compact style applies only on small screens and only when a pre-order is already
        // enabled at construction time.
        if (ScreenUtils.isSmallScreen() && isPreOrderEnabled())
        {
            applyPickerStyle();
        }

        hideFlightNumberLayout();
        setupFlightNumberField();

        setupFlightNumberTitle();
    }

    private void setupPicker()
    {
        OrderFacade orderFacade = OrderFacade.getInstance();

        dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        // Five-minute steps with five visible rows. The bounds use the end-of-day-rounded limit,
        // so the last allowed day can be scrolled fully.
        dateTimePicker.setStepSizeMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setVisibleItemCount(5);
        dateTimePicker.setMinDate(PickerDates.getMinDate().getTime());
        dateTimePicker.setMaxDate(PickerDates.getLimitDate(true, getSelectedCrewType()).getTime());
        // Removing before adding keeps repeated showAlert calls from registering this view twice.
        dateTimePicker.removeOnDateChangedListener(this);
        dateTimePicker.addOnDateChangedListener(this);

        // Posted so that measuring happens after the current layout pass.
        dateTimePicker.post(() -> onPickerMeasured(orderFacade));
    }

    private void onPickerMeasured(OrderFacade orderFacade)
    {
        // Measures with unspecified width and height to get the picker's natural height, which is
        // cached the first time only.
        dateTimePicker.measure(0, 0);

        if (pickerHeight == 0)
        {
            pickerHeight = dateTimePicker.getMeasuredHeight();
        }

        // For a "now" uncreated order the picker is collapsed without animation, hiding templates
        // and flight input, and then made VISIBLE at zero height so that a later expand can show
        // it. This reads the uncreated order without a null check, so one must exist here.
        if (orderFacade.getUncreatedOrder().isDepartureTimeNow() && workMode == WorkMode.UNCREATED_ORDER)
        {
            dateTimePicker.setVisibility(View.GONE);
            ViewAnimations.collapseHeight(dateTimePicker);
            hidePicker(false);
            dateTimePicker.setVisibility(View.VISIBLE);
        }
        else
        {
            showPicker();
        }

        // The order's date is applied in a further post, after the expand or collapse has started.
        postApplyPreOrderDate();
    }
    private void setupFlightNumberField()
    {
        // Filled before the watcher is added, so restoring the saved number does not write back or
        // notify the listener.
        flightNumberEdit.setText(getFlightNumberText());

        flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
    }

    private void setupFlightNumberTitle()
    {
        TextView flightNumberTitle = findViewById(R.id.flight_number_title);
        flightNumberTitle.setText(R.string.menu_select_flight_number_title);
    }

    private void setupPreOrderCheckbox()
    {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // Set before the listener is installed, so on first setup restoring the state from the
        // order does not run the handler. This requires an uncreated order to exist.
        preOrderSwitch.setChecked(!order.isDepartureTimeNow());

        // The switch is offered only when editing an uncreated order.
        preOrderSwitch.setVisibility(workMode == WorkMode.UNCREATED_ORDER ? View.VISIBLE : View.GONE);

        preOrderSwitch.setOnCheckedChangeListener(this::onPreOrderCheckedChanged);
    }

    private void showPicker()
    {
        // The warning shows only when the facade reports a saved route; hidePicker applies the
        // same test when hiding it.
        if (OrderFacade.getInstance().isRouteSaved())
        {
            warningView.setVisibility(View.VISIBLE);
        }

        // Expands to the cached height; templates and flight input are shown only when the
        // expansion ends.
        animator.animateHeight(dateTimePicker, pickerHeight, true, this::updateTemplatesVisibility);
        divider.setVisibility(View.VISIBLE);
        dividerTop.setVisibility(View.VISIBLE);
    }

    private void updateTemplatesVisibility()
    {

        // Templates appear only outside created mode and when the departure falls on the min
        // date's day of month. The current templateSelectionAllowed decides whether a default
        // template may be selected.
        if (!isCreatedOrderMode() && isSameDayAsNow()) {
            templateList.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            updateTemplates(templateSelectionAllowed);
        }
        if (isPreOrderEnabled())
        {
            showFlightNumberInput();
        }
    }

    // Applies the order's date once the picker has been laid out.
    private void postApplyPreOrderDate()
    {
        dateTimePicker.post(this::applyPreOrderDate);
    }

    private void applyPreOrderDate()
    {
        setCurrentPickerDate(getPreOrderDate());
    }

    private void updateTimeTitle()
    {

        // The title is hidden only when templates are off and the order is not a created one.
        if (!OrderFacade.getInstance().isPreOrderTemplateOn() && !isCreatedOrderMode() )
        {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
        else
        {
            titleView.setText(R.string.requirements_views_pre_order_time);
            titleView.setVisibility(View.VISIBLE);
        }
    }



    private void applyPickerStyle()
    {
        dateTimePicker.setPadding(0, 0, 0, 0);
        // Dimensions are in pixels and are truncated to int before use as text size and padding.
        int pickerFontSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(pickerFontSize);

        int verticalMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
        int horizontalMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        preOrderSwitch.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
    }

    /**
     * True only in uncreated mode, with announcements on and an uncreated order that is not "now";
     * every other mode gives false.
     */
    private boolean isPreOrderEnabled()
    {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (workMode == WorkMode.UNCREATED_ORDER)
        {
            UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
            return orderFacade.isAnnouncementOn() && uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow();
        }
        else
        {
            return false;
        }
    }

    private void onPreOrderCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Returns early while resetPreOrder unchecks the switch from code.
        if (!ignoreSwitchChanges)
        {
            return;
        }

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (isChecked)
        {
            // Passes the uncreated order unchecked; a null order here would fail inside these
            // helpers.
            setPreOrdersAllowed(uncreatedOrder);

            AnalyticsManager.getInstance().logEventWithBundle("on_pre_order_check", new Bundle());
        }
        else
        {
            setPreOrdersNotAllowed(uncreatedOrder);
        }

        if (listener != null)
        {
            listener.onChanged();
        }
    }



    private void setPreOrdersAllowed(UncreatedOrder uncreatedOrder)
    {
        // The departure starts at the normalized current time. The posted applyPreOrderDate then
        // raises it to the picker minimum: with a minimum delay of 20 and a current time of 10:00,
        // it becomes 10:20.
        uncreatedOrder.setDepartureTimeNow(false);

        Calendar calendar = OrderTimeManager.getInstance().getCalendar(isCreatedOrderMode());
        calendar = OrderTimeManager.getInstance().normalizeCalendar(calendar);
        uncreatedOrder.setDepartureTime(calendar.getTime());

        postApplyPreOrderDate();
        showPicker();

        // The modified order is handed back to the facade before the flight number input is shown.
        OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);

        if (isPreOrderEnabled()) {
            showFlightNumberInput();
        }
    }

    private void setPreOrdersNotAllowed(UncreatedOrder uncreatedOrder)
    {
        uncreatedOrder.setDepartureTimeNow(true);

        Calendar calendar = OrderTimeManager.getInstance().getCalendar(isCreatedOrderMode());
        calendar = OrderTimeManager.getInstance().normalizeCalendar(calendar);
        uncreatedOrder.setDepartureTime(calendar.getTime());

        hidePicker(true);
        // Clearing the field also runs the flight number watcher, which in uncreated mode stores
        // "" and notifies the listener before the explicit null below.
        flightNumberEdit.setText(null);
        hideFlightNumberInput();
        uncreatedOrder.setFlightNumber(null);

        OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
        OrderFacade.getInstance().resetPreOrderTemplatesCall();
    }

    private void showFlightNumberInput()
    {
        ScreenSwitchAnimations.setVisibilityAnimated(flightNumberLayout, true, this::showDivider3);
        // Copies the facade's flight number into the uncreated order; the text field itself is not
        // updated here.
        setFlightNumberText(OrderFacade.getInstance().getFlightNumber());
    }

    /**
     * Hides without animation or listener notice, unlike hideFlightNumberInput.
     */
    private void hideFlightNumberLayout() {
        flightNumberLayout.setVisibility(View.GONE);
        divider3.setVisibility(View.GONE);
    }

    private void hideFlightNumberInput()
    {
        ScreenSwitchAnimations.setVisibilityAnimated(flightNumberLayout, false, this::hideDivider3);
        // Clearing the number and notifying lets the host re-evaluate the order.
        setFlightNumberText(null);
        if (listener != null)
        {
            listener.onChanged();
        }
    }

    private void showDivider3()
    {
        divider3.setVisibility(View.VISIBLE);
    }

    private void hideDivider3()
    {
        divider3.setVisibility(View.GONE);
    }

    public void checkSwitchLater()
    {
        // After 500 ms the switch is checked if it is not already; when the listener is installed,
        // that runs the full pre-order enable path.
        preOrderSwitch.postDelayed(this::checkPreOrderSwitch, 500);
    }
    private void checkPreOrderSwitch()
    {
        if (!preOrderSwitch.isChecked())
        {
            preOrderSwitch.setChecked(true);
        }
    }

    public void resetPicker()
    {
        // Collapses with animation and resets the switch and templates only once the collapse
        // ends.
        animator.animateHeight(dateTimePicker, 0, false, this::resetPreOrder);
    }

    private void hideTemplates()
    {
        templateList.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);

        hideFlightNumberInput();
    }

    private void resetPreOrder()
    {

        templateList.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);

        // Clearing the flag makes the handler return early, so unchecking from code does not mark
        // the order as "now" or notify the listener.
        ignoreSwitchChanges = false;
        preOrderSwitch.setChecked(false);
        ignoreSwitchChanges = true;

        hideFlightNumberInput();

        // After a reset the next expansion may again auto-select a default template.
        templateSelectionAllowed = true;
    }
    private void hidePicker(boolean animate)
    {
        if (OrderFacade.getInstance().isRouteSaved())
        {
            warningView.setVisibility(View.GONE);
        }

        // When the collapse finishes, hideTemplates also hides the flight number input, notifying
        // the listener again.
        animator.animateHeight(dateTimePicker, 0, animate, this::hideTemplates);
        divider.setVisibility(View.GONE);
        dividerTop.setVisibility(View.GONE);
    }

    public final void showWarningText()
    {
        if (warningView != null) {
            warningView.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    //endregion

    private CrewType getSelectedCrewType()
    {
        // An updated order with a crew group decides the limits; otherwise the current crew type
        // does.
        if (updatedOrder != null && updatedOrder.getCrewGroupId() != null)
        {
            return DraraRexManager.getInstance().getCrewTypeById(updatedOrder.getCrewGroupId());
        }
        return DraraRexManager.getInstance().getCurrentCrewType();
    }

    /**
     * Static date bounds shared by the picker, the template filters and date clamping; every bound
     * is computed from the current time on each call.
     */
    public abstract static class PickerDates
    {
        public static int getPriorOrderDays(CrewType crewType)
        {
            // Without a crew type, the limit is 365 days after the min date.
            int days = 365;
            if (crewType != null)
            {
                days = crewType.getPriorOrderDaysBeforeLimit();
            }
            return days;
        }

        public static Calendar getLimitDate(boolean addSingleDay, CrewType crewType)
        {

            final int MAX_DAYS_INCREMENT = getPriorOrderDays(crewType);


            Calendar limitDefaultDate = getMinDate();

            // Setting the seconds to 60 rolls a lenient Calendar over to midnight starting the
            // next day. For example, a min date on the 14th at 10:20 with 3 prior days becomes the
            // 15th at 00:00 and then the 18th at 00:00. Without the flag the limit keeps the min
            // date's time: the 17th at 10:20.
            if (addSingleDay)
            {
                limitDefaultDate.set(Calendar.HOUR_OF_DAY, 23);
                limitDefaultDate.set(Calendar.MINUTE, 59);
                limitDefaultDate.set(Calendar.SECOND, 60);
            }

            limitDefaultDate.add(Calendar.DATE, MAX_DAYS_INCREMENT);

            DateLogger.logMaxDate(
                    limitDefaultDate
            );

            return limitDefaultDate;
        }

        public static Calendar getMinDate()
        {

            // Dereferences the facade's uncreated order directly, so one must be set before any
            // bound is computed.
            ObsavanTimeZone rideTimeZone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();

            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar = OrderTimeManager.getInstance().normalizeCalendar(nowCalendar);
            Date nowTime = nowCalendar.getTime();

            Calendar timeZoneCalendar = Calendar.getInstance();
            timeZoneCalendar.setTime(nowTime);
            // Both offsets are in minutes. With a ride offset of 180 and a user offset of 120, the
            // result is shifted by +60 minutes; a matching offset or a missing ride zone leaves
            // the shift at 0.
            int userTimeZoneOffset = OrderTimeManager.getInstance().getCalendarOffset(timeZoneCalendar);

            // Shift to the departure time zone when it differs from the user's one.
            int offset = 0;
            if (rideTimeZone != null) {
                int rideTimeZoneOffset = rideTimeZone.getOffset();
                if (rideTimeZoneOffset != userTimeZoneOffset)
                {
                    offset = rideTimeZoneOffset - userTimeZoneOffset;
                    timeZoneCalendar.add(Calendar.MINUTE, offset);
                }
            }

            // The order minimum delay is added after the zone shift. With a delay of 20 and a
            // shifted time of 10:00, the min date is 10:20; getInitialCalendar subtracts the same
            // delay again.
            int minDelay = OrderFacade.getInstance().getOrderMinTime();

            timeZoneCalendar.add(Calendar.MINUTE, minDelay);

            DateLogger.logMinDate(
                    timeZoneCalendar,
                    offset
            );

            return timeZoneCalendar;
        }
    }

    //region Logging

    public static abstract class DateLogger
    {
        public static void logMinDate(Calendar minDate, int offset)
        {
            // Locale.US keeps the number formatting of the offset independent of the device
            // locale.
            ErrorLogger.getInstance().logDebug(pickerClass, String.format(Locale.US, "Min date: %1$s offset: %2$d mins", minDate.getTime(), offset));
        }

        public static void logMaxDate(Calendar maxDate)
        {
            ErrorLogger.getInstance().logDebug(pickerClass, String.format("Max date: %s", maxDate.getTime()));
        }

        public static void logSetOrderDate(Date date)
        {
            ErrorLogger.getInstance().logDebug(pickerClass, String.format("Set order date: %s", date));
        }

        public static void logOrderDate(Calendar calendar)
        {
            ErrorLogger.getInstance().logDebug(pickerClass, String.format("Get order date: %s", calendar.getTime()));
        }
    }

    //endregion

    public interface OnChangeListener
    {
        void onChanged();
    }

    /** A host of the page in a menu; a change of time needs nothing from it but the dismiss request. */
    public interface PreOrderListener extends OnChangeListener
    {
        /**
         * Called by the host that handles the panel's dismissal.
         */
        void onDismissRequested();
        /**
         * Implementers get a no-op onChanged and need supply only onDismissRequested.
         */
        default void onChanged() {}
    }
}
