/*
 * A custom view for building a special transport request: it shows the chosen work type, its
 * requirement rows, the departure date and time, a work duration in hours and the order comment.
 * It keeps little state of its own and reads shared singletons instead: the uncreated order in
 * OrderFacade holds the departure time and note, JaldaToRepository holds the work type and cars
 * bundle, and OrderTimeManager resolves time zones. Attaching to a window loads the cars bundle,
 * and a successful load runs refresh(), which rebinds every section from those singletons;
 * detaching cancels pending subscriptions. Selection screens are opened through OnActionListener
 * with an OrderState. Duration edits pass through a TextWatcher that reformats the text and writes
 * the hours back into the work type.
 */
package menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;

import app.ui.base.BaseCustomView;

import clientinfo.ClientInfoManager;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;

import app.drararex.DraraRexManager;

import app.dialogs4.DateTimePickerDialog;

import logging.ErrorLogger;

import app.order.OrderFacade;

import jaldato.JaldaToRepository;

import app.map.descriptor.OrderState;

import app.ordertime.OrderTimeManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

public class JaldaToRequestView extends BaseCustomView implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.Listener {

    /**
     * Callback to the host: the first method is called on back press, and the second asks the host
     * to switch to the screen for the given OrderState (work type, attributes or comment).
     */
    public interface OnActionListener {
        void onEntranceCleared();
        void onCrewGroupSelected(OrderState orderState);
    }

    /**
     * Holds the timezone and bundle subscriptions so onDetachedFromWindow can cancel them
     * together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public OnActionListener listener;

    // false while the duration is set from code, so the watcher does not store it into the work type
    public boolean handleDurationInput = true;

    public TextView commentText;
    public TextView workTypeHint;
    public TextView attrsHint;
    public TextView commentHint;
    public TextView dateTimeText;
    public TextView dateTimeLabel;
    public TextView durationLabel;
    public LinearLayout attrsList;
    public EditText durationInput;
    public TextView titleView;
    public ImageView workTypeHintSelectIcon;
    public ImageView workAttrsHintSelectIcon;
    public ImageView commentHintIcon;
    public ImageView dateTimeHintSelectIcon;
    public View workAttrsHintClickable;
    public View commentHintClickable;
    public View dateTimeClickableArea;
    public Group attrsGroup;
    public Group durationGroup;
    public ProgressBar loadProgressBar;
    public TextWatcher durationWatcher;
    /**
     * False while the departure time zone is loading; showDatePicker passes it to the dialog as
     * its enabled flag, so the picker is disabled until the zone arrives or fails.
     */
    public boolean loaded;

    private static final String DATE_TIME_PICKER_DIALOG_TAG = "DATE_TIME_PICKER_DIALOG_TAG";

    public JaldaToRequestView(Context context) {
        super(context);
        init();
    }

    /**
     * Keeps only the digits, drops leading zeros and puts the rest into the hours abbreviation
     * format string. For example "02h" becomes "02" and then "2", which is formatted; "00" or text
     * with no digits returns an empty string.
     */
    private String formatHours(CharSequence value) {
        if (!TextUtils.isEmpty(value)) {
            String numbers = value.toString().replaceAll("\\D", "");
            numbers = numbers.replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(numbers)) {
                return String.format(getContext().getString(R.string.special_transport_request_hours_abbr), numbers);
            }
        }
        return "";
    }

    /**
     * Order matters here: the attribute hint is inflated before setupAttrsHint uses it, and
     * bindViews must run before any setup step touches a view. setupDateTime does nothing at this
     * point, because a view under construction is not yet attached; refresh() applies it later.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);

        attrsHint = inflateAttrHint(inflater);

        bindViews();
        tintProgressBar();
        setupWorkTypeHint();
        setupAttrsHint();
        setupTitle();
        setupDateTime();
        setupDateTimeClick();
        setupDuration();
        setupComment();
        applyArrowIcons();
        setupDurationLabel();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        workTypeHint = findViewById(R.id.work_type_hint);
        dateTimeText = findViewById(R.id.date_time);
        durationInput = findViewById(R.id.duration);
        durationLabel = findViewById(R.id.duration_label);
        loadProgressBar = findViewById(R.id.load_progressbar);
        attrsList = findViewById(R.id.attrs_list);
        commentHint = findViewById(R.id.comment_hint);
        commentText = findViewById(R.id.comment);
        durationGroup = findViewById(R.id.duration_group);
        workAttrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
        attrsGroup = findViewById(R.id.attrs_group);
        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
        commentHintClickable = findViewById(R.id.comment_hint_clickable);
        commentHintIcon = findViewById(R.id.comment_hint_icon);

        workTypeHintSelectIcon = findViewById(R.id.work_type_hint_select_icon);
        workAttrsHintSelectIcon = findViewById(R.id.work_attrs_hint_select_icon);
        dateTimeHintSelectIcon = findViewById(R.id.date_time_hint_select_icon);
    }

    /**
     * When the uncreated order has no departure time zone yet, this shows the progress bar and
     * waits for OrderTimeManager to supply one. Either result hides the progress again. With no
     * order, or with a zone already set, loading is hidden at once.
     */
    private void refreshDepartureTime() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && uncreatedOrder.getDepartureTimezone() == null) {
            showLoading();
            Disposable disposable = OrderTimeManager.getInstance().observeUncreatedOrderZone()
                    .toMaybe().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(timezone -> onTimezoneLoaded((ObsavanTimeZone) timezone), this::onTimezoneError);
            disposables.add(disposable);
        } else {
            hideLoading();
        }
    }

    /**
     * Returns the scheduled departure converted into its own time zone, or null when there is no
     * uncreated order or it departs "now".
     */
    private Date getBundleTime() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            Date time = OrderTimeManager.getInstance().calendarInZone(uncreatedOrder.getDepartureTimeInDateFormat(),
                    uncreatedOrder.getDepartureTimezone()).getTime();
            return time;
        }
        return null;
    }

    /**
     * Starts from the normalized current calendar and swaps in the order's scheduled departure
     * when one exists. It then converts the result into the departure time zone, which may be null
     * if there is no order. This becomes the dialog's starting value.
     */
    @NonNull
    private Calendar getPreOrderDate() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        Calendar calendar = OrderTimeManager.getInstance().normalizeCalendar(OrderTimeManager.getInstance().getCalendar(false));

        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            Date date = uncreatedOrder.getDepartureTimeInDateFormat();
            if (date != null) {
                calendar.setTime(date);
            }
        }

        ObsavanTimeZone tz = uncreatedOrder != null ? uncreatedOrder.getDepartureTimezone() : null;
        calendar = OrderTimeManager.getInstance().calendarInZone(calendar.getTime(), tz);
        return calendar;
    }

    /**
     * One drawable instance is shared by all four arrow views. In right-to-left layouts each arrow
     * is turned 180 degrees so it points the mirrored way.
     */
    private void applyArrowIcons() {
        Drawable arrowIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrow_default_v);
        workTypeHintSelectIcon.setImageDrawable(arrowIcon);
        workAttrsHintSelectIcon.setImageDrawable(arrowIcon);
        commentHintIcon.setImageDrawable(arrowIcon);
        dateTimeHintSelectIcon.setImageDrawable(arrowIcon);

        if (SystemUtils.isRightToLeft()) {
            workTypeHintSelectIcon.setRotation(180f);
            workAttrsHintSelectIcon.setRotation(180f);
            commentHintIcon.setRotation(180f);
            dateTimeHintSelectIcon.setRotation(180f);
        }
    }

    private void hideLoading() {
        loaded = true;
        loadProgressBar.setVisibility(GONE);
    }

    private void onTimezoneError(Throwable ex) {
        hideLoading();
        ErrorLogger.getInstance().log(ex);
    }

    private void showLoading() {
        loaded = false;
        loadProgressBar.setVisibility(VISIBLE);
    }

    /**
     * Clearing the flag makes the watcher's afterTextChanged skip writing into the work type and
     * clearing transport times, because this value came from the work type itself. onTextChanged
     * still reformats it; for example, 3 is shown as formatHours("3").
     */
    private void setDurationValue(int duration) {
        handleDurationInput = false;
        durationInput.setText(formatHours(String.valueOf(duration)));
        handleDurationInput = true;
    }

    /**
     * A null time is ignored. Otherwise the order becomes a scheduled order and is no longer
     * "now", and the label shows the new time.
     */
    private void setDepartureTime(Date time) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            if (time != null) {
                uncreatedOrder.setDepartureTime(time);
                uncreatedOrder.setDepartureTimeNow(false);
                dateTimeText.setText(DateTimeHelper.formatDateTime(time));
            }
        }
    }

    /**
     * With no work type, the attribute row stays visible but in the disabled color. With a work
     * type, the row is hidden when it has no requirements and shown in the accent color when it
     * does.
     */
    public final void updateAttrsHint() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        if (workType == null) {
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color));
            attrsGroup.setVisibility(VISIBLE);
        } else {
            List<Requirement> requirements = workType.getRequirements();
            boolean hasAttrs = requirements != null && !requirements.isEmpty();
            attrsGroup.setVisibility(hasAttrs ? VISIBLE : GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), (hasAttrs) ? R.color.secondary_accent_color : R.color.track_item_disable_text_color));
        }
    }

    /**
     * Adds a RequirementView only for requirements whose value asks to be shown; boolean
     * requirements are added only when true. For example, a false boolean and a shown numeric
     * requirement produce one row. If no row is added, the list falls back to the hint text.
     */
    public final void fillAttrs() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        List<Requirement> requirements = workType != null ? workType.getRequirements() : null;
        if (workType == null || requirements == null || requirements.isEmpty()) {
            // The list is emptied before the shared hint view is added again, because a view that
            // is already a child of the list cannot be added twice.
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        } else {
            attrsList.removeAllViews();
            boolean addedAttr = false;
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.getValue() != null && requirement.getValue().isNeedToShowAttr()) {
                    if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL){
                        if (!requirement.getValue().getBooleanValue()) {
                            continue;
                        }

                        RequirementView tv = new RequirementView(getContext());
                        tv.setRequirement(requirement);
                        attrsList.addView(tv);
                    } else {
                        RequirementView tv = new RequirementView(getContext());
                        tv.setRequirement(requirement);
                        attrsList.addView(tv);
                    }
                    addedAttr = true;
                }
            }

            if (!addedAttr) {
                attrsList.removeAllViews();
                attrsList.addView(attrsHint);
                attrsHint.setText(R.string.special_transport_request_attrs_hint);
            }
        }
    }

    public final TextView inflateAttrHint(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_attr_hint, null);
        if (view instanceof TextView) {
            return (TextView) view;
        }
        return null;
    }

    /**
     * Shows the order note limited to two lines, or hides the text view when the note is empty.
     */
    public final void refreshComment() {
        String orderNote = OrderFacade.getInstance().getOrderNote();
        commentText.setText(orderNote);

        if (!TextUtils.isEmpty(orderNote)) {
            commentText.setVisibility(VISIBLE);
            ellipsizeLines(commentText, 2);
        } else {
            commentText.setVisibility(GONE);
        }
    }

    /**
     * Removes every ellipsis character from the comment hint before showing it, then makes the
     * hint, its icon and its click area visible.
     */
    public final void setupComment() {
        String hintStr = getResources().getString(R.string.finish_order_comment_hint);
        if (hintStr.contains("…")) {
            hintStr = hintStr.replaceAll("…", "");
        }
        commentHint.setText(hintStr);
        commentHintClickable.setOnClickListener(this::onCommentClick);
        commentHintIcon.setVisibility(VISIBLE);
        commentHintClickable.setVisibility(VISIBLE);
        commentHint.setVisibility(VISIBLE);
    }

    /**
     * Applies only when multi-stop is enabled, the view is attached and the new flow is off. With
     * no scheduled time, it falls back to the earliest pre-order picker date and writes that date
     * into the order as well.
     */
    public void setupDateTime() {
        if (JaldaToRepository.getInstance().isMultiStopEnabled() && isAttachedToWindow()) {
            if (!JaldaToRepository.getInstance().isNewFlowEnabled()) {
                dateTimeLabel.setText(R.string.special_transport_request_time_label);
                Date bundleTime = getBundleTime();

                if (bundleTime != null) {
                    setDepartureTime(bundleTime);
                } else {
                    Date now = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
                    bundleTime = now;
                    setDepartureTime(now);
                }
                dateTimeText.setText(DateTimeHelper.formatDateTime(bundleTime));
            }
        }
    }

    public final void setupDuration() {
        durationLabel.setText(R.string.special_transport_request_work_duration);
        durationInput.setOnClickListener(this::onDurationClick);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChange);
        durationInput.setHint(formatHours("1"));
        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    public final void setupDurationLabel() {
        durationLabel.setOnClickListener(this::onDurationLabelClick);
    }

    /**
     * onTextChanged removes the watcher before calling setText and adds it back afterwards, so the
     * reformatting write does not call this watcher again. afterTextChanged stores user edits and
     * invalidates transport times, then puts the cursor back at the unit.
     */
    public final void createDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence source, int textStart, int textEnd, int textEnd2) {
            }

            @Override
            public void onTextChanged(CharSequence source, int textStart, int textEnd, int textEnd2) {
                durationInput.removeTextChangedListener(durationWatcher);
                durationInput.setText(formatHours(source));
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable source) {
                if (handleDurationInput) {
                    applyDurationToType();
                    JaldaToRepository.getInstance().clearTransportTimes();
                }
                placeCursorAtUnit();
            }
        };
    }

    @Override
    public void showAlert() { refresh(); }

    /**
     * Rebinds every section from the shared state. The work type is bound before the attribute
     * hint and list because they read the same work type; the keyboard is closed at the end.
     */
    public void refresh() {
        refreshDepartureTime();
        bindWorkType();
        updateAttrsHint();
        fillAttrs();
        refreshComment();
        setupDateTime();
        hideKeyboard(this);
    }

    /**
     * Runs once, after the next layout pass, when the line count is known; the listener removes
     * itself first. If the text needs more than maxLines lines, it is cut at the end of the last
     * allowed line and ends with "...".
     */
    public final void ellipsizeLines(final TextView tv, final int maxLines) {
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (tv.getLineCount() > maxLines) {
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLines - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex - maxLines) + "...";
                    tv.setText(text);
                }
            }
        });
    }

    public final void setupDateTimeClick() {
        dateTimeClickableArea.setOnClickListener(this::onDateTimeClick);
    }

    public final void setupTitle() {
        titleView.setText(R.string.special_transport_request_title);
    }

    public final void setupAttrsHint() {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        workAttrsHintClickable.setOnClickListener(this::onAttrsClick);
    }

    public final void setupWorkTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClick);
    }

    public final void onCommentClick(View v) {
        if (listener != null) {
            listener.onCrewGroupSelected(OrderState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    /**
     * Clearing and then requesting focus makes the focus listener fire again, so tapping an
     * already focused field still selects the whole value.
     */
    public final void onDurationClick(View v) {
        if (durationInput.getText() != null) {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    public final void onDurationFocusChange(View view, boolean focused) {
        if (focused && durationInput.getText() != null) {
            durationInput.selectAll();
        }
    }

    public final void onDurationLabelClick(View view) {
        durationInput.requestFocus();
        showKeyboard(durationInput);
    }

    /**
     * Hides the keyboard before the picker dialog opens, so the dialog is not covered by it.
     */
    public final void onDateTimeClick(View view) {
        hideKeyboard(durationInput);
        showDatePicker();
    }

    /**
     * Opens the attribute screen only when a work type with at least one requirement is selected
     * and a listener is set; otherwise the tap does nothing.
     */
    public final void onAttrsClick(View v) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            WorkType workType = JaldaToRepository.getInstance().getWorkType();
            if (workType != null) {
                if (workType.getRequirements() != null && !workType.getRequirements().isEmpty()) {
                    listener.onCrewGroupSelected(OrderState.SELECTING_WORK_ATTRS);
                }
            }
        }
    }

    public final void onWorkTypeClick(View v) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            listener.onCrewGroupSelected(OrderState.SELECTING_WORK_TYPE);
        }
    }

    public final void onBundleLoaded(CarsForOrderBundle bundle) {
        refresh();
    }

    /**
     * When the account is blocked and the host is a DialogsActivity, the error is handed to that
     * activity through onMapReady. Every error is logged.
     */
    public final void onBundleError(Throwable e) {
        if (e instanceof AuthCooldownHelper.AccountBlockedException && getContext() instanceof DialogsActivity) {
            ((DialogsActivity) getContext()).onMapReady();
        }
        ErrorLogger.getInstance().log(e);
    }

    public final void onTimezoneLoaded(ObsavanTimeZone obsavanTimeZone) {
        hideLoading();
    }

    /**
     * Does nothing without a work type. The load runs on the io scheduler, its result arrives on
     * the main thread and triggers refresh(), and the subscription is tracked so that detaching
     * cancels it.
     */
    public final void loadCarsBundle() {
        if (JaldaToRepository.getInstance().getWorkType() != null) {
            Disposable disposable = JaldaToRepository.getInstance().loadCarsAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bundle -> onBundleLoaded(bundle), this::onBundleError);
            disposables.add(disposable);
        }
    }

    /**
     * Returns true only when the press was handled, that is, when a listener is set and the view
     * is attached and laid out; the caller should then stop its own back handling.
     */
    public boolean handleBackPress() {
        if (listener != null && isAttachedAndLaidOut()) {
            hideKeyboard(durationInput);
            listener.onEntranceCleared();
            return true;
        }
        return false;
    }

    /**
     * With a work type, a stored duration of 0 is replaced by the default duration and saved. The
     * duration section is hidden only when editing is not allowed and the bundle has neither
     * offers nor manual selection. For example, a fixed duration with no bundle hides it, while a
     * fixed duration with offers shows it but disabled.
     */
    public final void bindWorkType() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
        if (workType != null) {
            workTypeHint.setText(workType.getName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.sp_transport_param_value_color));

            if (workType.getDuration() != 0) {
                setDurationValue(workType.getDuration());
            } else {
                workType.setDuration(workType.getDefaultDuration());
                setDurationValue(workType.getDefaultDuration());
            }

            boolean hasOffers = (bundle != null && !bundle.getTransportItems().isEmpty());
            boolean hasManual = (bundle != null && bundle.isCanUseManualSelectMode());
            boolean editingAllowed = workType.isCanChangeDuration();
            boolean hideDurationGroup = !editingAllowed && !hasOffers && !hasManual;
            durationInput.setEnabled(editingAllowed);
            durationGroup.setVisibility(hideDurationGroup ? GONE : VISIBLE);
            workAttrsHintClickable.setEnabled(true);
        } else {
            durationGroup.setVisibility(GONE);
            workAttrsHintClickable.setEnabled(false);
            durationInput.setEnabled(false);
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));

            // The watcher is detached while the field is cleared, so clearing does not set a
            // duration of 0 or clear transport times.
            if (durationWatcher != null) {
                durationInput.removeTextChangedListener(durationWatcher);
            }
            durationInput.setText("");
            if (durationWatcher != null) {
                durationInput.addTextChangedListener(durationWatcher);
            }
        }
    }

    @Override
    public void onDateSelected(Date date) {
        setDepartureTime(date);
        loadCarsBundle();
        JaldaToRepository.getInstance().clearTransportTimes();
    }

    /**
     * Puts the cursor at the first space, which keeps typing among the digits and before the unit
     * text.
     */
    public final void placeCursorAtUnit() {
        if (durationInput.getText() != null) {
            String value = durationInput.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                int selection = value.indexOf(" ");
                durationInput.setSelection(selection);
            }
        }
    }

    /**
     * Reads the digits from the field into the work type; for example "12 h" becomes 12, and an
     * empty field or one without digits stores 0. A digit string too large for an int leaves the
     * previous duration. The same work type instance is stored back into the repository first.
     */
    public final void applyDurationToType() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        JaldaToRepository.getInstance().setWorkType(workType);
        String durationStr = durationInput.getText().toString();

        if (!TextUtils.isEmpty(durationStr)) {
            String numbers = durationStr.replaceAll("\\D", "");
            if (!TextUtils.isEmpty(numbers)) {
                if (workType != null) {
                    try {
                        workType.setDuration(Integer.parseInt(numbers));
                    } catch (NumberFormatException ignore) {
                    }
                }
            } else {
                if (workType != null) {
                    workType.setDuration(0);
                }
            }
        } else {
            if (workType != null) {
                workType.setDuration(0);
            }
        }
    }

    /**
     * Opens the dialog only when the context is an AppCompatActivity, starting from the pre-order
     * date. The dialog is disabled while the time zone is still loading.
     */
    public final void showDatePicker() {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog pickerDialog = new DateTimePickerDialog();
            pickerDialog.setInitialCalendar(getPreOrderDate());
            pickerDialog.setPickerEnabled(loaded);
            pickerDialog.setListener(this);

            pickerDialog.show(activity.getSupportFragmentManager(), DATE_TIME_PICKER_DIALOG_TAG);
        }
    }


    @Override
    public void onDateChanged(String selectedDate, Date date) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        CrewType crewType = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
        Date prepareDate = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
        Date limitDate = MenuSelectPreOrderView.PickerDates.getLimitDate(false, crewType).getTime();

        if (date.compareTo(prepareDate) > 0 && date.compareTo(limitDate) < 0) {
            setDepartureTime(date);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCarsBundle();
    }

    @Override
    public void onDetachedFromWindow() {
        // clear() cancels the subscriptions but keeps the container usable, so loads started after
        // a later reattach are tracked again.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onDismissed() {
    }

    public final void tintProgressBar() {
        Drawable indeterminateDrawable = loadProgressBar.getIndeterminateDrawable();
        if (indeterminateDrawable != null) {
            indeterminateDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns -1 when the request is valid. A missing work type is reported before a zero
     * duration.
     */
    public int getValidationErrorRes() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        if (workType == null) {
            return R.string.special_transport_request_type_not_selected;
        } else if (workType.getDuration() == 0) {
            return R.string.special_transport_request_duration_not_selected;
        }
        return -1;
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }
}
