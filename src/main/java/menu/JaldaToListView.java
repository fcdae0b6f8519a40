/*
 * Shows the list of special transport items for the order not yet created and lets the user pick a
 * time per item, remove items or jump to the nearest available time. Cars load from the
 * JaldaToRepository singleton on an IO thread, and results come back on the main thread through
 * onCarsLoaded or onLoadError. Those callbacks update the progress bar, the item list and the
 * availability group, and report to the Listener whether confirming is allowed. Shared state lives
 * in the repository's bundle and in OrderFacade's uncreated order; each departure change clears
 * stored transport times and triggers a reload. All subscriptions sit in one CompositeDisposable
 * that is cleared on detach.
 */
package menu;

import app.order.OrderFacade;

import app.ui.SpecTransportAdapter;

import app.ui.base.BaseCustomView;

import app.map.descriptor.OrderState;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;

import dialog.ObsavanBaseDialog;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import logging.ErrorLogger;

import clientinfo.ClientInfoManager;

import app.ordertime.OrderTimeManager;

import app.drararex.DraraRexManager;

import jaldato.JaldaToRepository;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Implements the adapter's listener so time clicks and item removals from the list rows come back
 * into this view.
 */
public class JaldaToListView extends BaseCustomView implements SpecTransportAdapter.SpecTransportListener {

    /**
     * Holds the car-load and event-bus subscriptions; clearing it on detach stops callbacks from
     * reaching views that have left the window while keeping the container reusable.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public ConstraintLayout rootView;
    public TextView          titleView;
    public TextView workTimeView;
    public Group    availableStatusGroup;
    public Button       techAvailabilityButton;
    public RecyclerView techListRecycler;
    public ProgressBar  progressBar;
    public SpecTransportAdapter techAdapter;
    /**
     * Optional callback target; every call site checks it for null first.
     */
    public Listener listener;
    /**
     * Kept apart from the container so a repeated subscribeToBundle can drop the previous
     * event-bus subscription instead of stacking a second one.
     */
    private Disposable bundleSubscription;

    public JaldaToListView(Context context) {
        super(context);
        initView();
    }

    private void initViews() {
        titleView = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);
        rootView = findViewById(R.id.root_view);
        techAvailabilityButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        techListRecycler = findViewById(R.id.tech_list_recycler);
        availableStatusGroup = findViewById(R.id.available_status_view_group);

        // Starts hidden; only bindBundle makes the availability group visible.
        availableStatusGroup.setVisibility(View.GONE);
    }

    private void updateWorkTimeText() {
        workTimeView.setText(DateTimeHelper.formatTechWorkTime(getDateTimeString()));
    }

    private void refreshWorkTime() {
        updateWorkTimeText();
    }

    /**
     * Returns an empty string when the order has no departure time or the repository has no work
     * type. Otherwise it converts the departure time into a calendar in the order's departure
     * timezone and formats it with the work duration, passing true where formatNearestTime passes
     * false.
     */
    private String getDateTimeString() {
        Date orderTime = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimeInDateFormat();
        if (orderTime == null) {
            return "";
        }
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        if (workType == null) {
            return "";
        }

        ObsavanTimeZone timeZone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();
        int duration = workType.getDuration();

        Date formattedTime = OrderTimeManager.getInstance().calendarInZone(orderTime, timeZone)
                .getTime();

        return DateTimeHelper.formatJaldaToTime(formattedTime, duration, true);
    }

    /**
     * Inflation must come first so the findViewById calls in initViews find their views, and the
     * adapter must exist before initRecycler attaches it.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_list_view, this, true);

        initViews();
        setTitle();
        setupTechAdapter();
        initRecycler();
    }

    private void setupTechAdapter() {
        techAdapter = new SpecTransportAdapter(getContext());
        techAdapter.setListener(this);
    }

    /**
     * beginDelayedTransition records the current bounds and animates the next layout change, so it
     * has to run before the list and group change; it is skipped while the view is not shown.
     */
    private void animateLayoutChange() {
        if (isShown()) {
            Transition transition = new ChangeBounds();
            transition.setDuration(getContext().getResources()
                    .getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            // Start the animation
            TransitionManager.beginDelayedTransition(rootView, transition);
        }
    }

    private void setTitle() {
        titleView.setText(R.string.special_transport_create_order_header_title);
    }

    public final void showOrderBundle(CarsForOrderBundle bundle) {
        animateLayoutChange();
        setTechItems(bundle.getTransportItems());
        bindBundle(bundle);
    }

    /**
     * The nearest time is applied only if it falls within the picker's min and limit dates, both
     * inclusive by compareTo; otherwise the click does nothing. An IllegalArgumentException from
     * the date lookups is logged and swallowed.
     */
    public final void onTechAvailabilityClicked(CarsForOrderBundle bundle, View view) {
        try {
            Calendar departureTime = getNearestCalendar(bundle);
            Calendar minDate = MenuSelectPreOrderView.PickerDates.getMinDate();
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            Calendar maxDate = MenuSelectPreOrderView.PickerDates.getLimitDate(false,
                    DraraRexManager.getInstance().getJaldaToCrewType(clientInfo));

            if (departureTime != null && departureTime.compareTo(minDate) >= 0 && departureTime.compareTo(maxDate) <= 0) {
                OrderFacade.getInstance().getUncreatedOrder()
                        .setDepartureTime(departureTime.getTime());

                // After the departure time moves, the shown work time, the stored transport times
                // and the car list all depend on it, so they are refreshed in that order.
                updateWorkTimeText();
                JaldaToRepository.getInstance().clearTransportTimes();
                reloadCars();
            }
        } catch (IllegalArgumentException ex) {
            logError(ex);
        }
    }

    public final void onCarsLoaded(CarsForOrderBundle avBundle) {
        updateState(avBundle);
        showOrderBundle(avBundle);
    }

    /**
     * A blocked-account error from a DialogsActivity context triggers that activity's onMapReady.
     * Passing null to updateState only hides the progress bar; the listener is not told anything.
     */
    public final void onLoadError(Throwable throwable) {
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException
                && getContext() instanceof DialogsActivity) {
            ((DialogsActivity) getContext()).onMapReady();
        }
        logError(throwable);
        updateState(null);
        logError(throwable);
    }

    /**
     * The event's bundle content is ignored; every event from the repository bus opens the
     * params-changed dialog.
     */
    public final void onBundleChanged(CarsForOrderBundle bundle) {
        showParamsChangedDialog();
    }

    /**
     * With items to load, the async request runs and the progress bar stays as the caller left it
     * until updateState hides it. Without items, the list and stored bundle are emptied and
     * confirming is reported as allowed.
     */
    public final void reloadCars() {
        if (hasTransportItems()) {
            availableStatusGroup.setVisibility(View.GONE);

            // Loading runs on the IO scheduler and results are observed on the main thread,
            // because onCarsLoaded and onLoadError touch views.
            Disposable disposable = JaldaToRepository.getInstance()
                    .loadCarsAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCarsLoaded, this::onLoadError);
            disposables.add(disposable);
        } else {
            availableStatusGroup.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            setTechItems(null);
            // This branch is reached only when hasTransportItems is false, which needs a non-null
            // bundle, so resetBundle always finds one here.
            resetBundle();
            if (listener != null) {
                listener.onStateChanged(true);
            }
        }
    }

    /**
     * Returns true when there is no bundle or the repository's order-created flag is false. Only
     * with a bundle and the flag set does it look at the items: for example, a bundle with zero
     * items gives false, so reloadCars clears instead of loading.
     */
    public final boolean hasTransportItems() {
        JaldaToRepository prefs = JaldaToRepository.getInstance();
        CarsForOrderBundle bundle = prefs.getBundle();
        boolean orderCreated = bundle == null || !prefs.isOrderCreatedFlag();
        if (orderCreated) {
            return true;
        }
        return !bundle.getTransportItems().isEmpty();
    }

    /**
     * Consumes the back press only when a listener is set and the view is attached and laid out,
     * and returns to the special transport request state.
     */
    public boolean onBackPressed() {
        if (listener != null && isAttachedAndLaidOut()) {
            listener.selectState(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Runs from the OK button of the params-changed dialog: copies the bundle's start time and
     * duration back into the order and work type, then redraws the work time.
     */
    public void resetParams() {
        applyBundleToDeparture();
        refreshWorkTime();
    }

    /**
     * A null bundle (load error) skips the listener, but the progress bar is hidden in both cases.
     */
    public final void updateState(CarsForOrderBundle bundle) {
        if (listener != null && bundle != null) {
            listener.onStateChanged(bundle.isSuccess());
        }
        progressBar.setVisibility(GONE);
    }

    public final void logError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    public final void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    public void reload() {
        showProgress();
        reloadCars();
    }

    /**
     * Starts an async reload, then reports a state from the bundle already stored in the
     * repository, before the new result arrives. With no items to load, reloadCars has already
     * reported true, so the listener gets true twice.
     */
    @Override
    public void showAlert() {
        subscribeToBundle();
        showProgress();
        reloadCars();
        updateWorkTimeText();
        if (listener != null) {
            if (!hasTransportItems()) {
                listener.onStateChanged(true);
                return;
            }
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
            if (bundle != null) {
                List<TransportItem> transportItems = bundle.getTransportItems();
                listener.onStateChanged(bundle.isSuccess() && !transportItems.isEmpty());
            } else {
                listener.onStateChanged(false);
            }
        }
    }

    /**
     * Turns the stored bundle into an empty success, which makes bindBundle hide the availability
     * group. It expects the repository to hold a bundle.
     */
    public final void resetBundle() {
        CarsForOrderBundle avBundle = JaldaToRepository.getInstance().getBundle();
        avBundle.setSuccess(true);
        avBundle.setTransportItems(new ArrayList<>());
        avBundle.clearNearestAvailableTime();
    }

    /**
     * The dialog appears only when the context is a BaseActivity; in any other context the change
     * goes unnoticed.
     */
    public final void showParamsChangedDialog() {
        if (getContext() instanceof BaseActivity) {
            new ObsavanBaseDialog.DialogBuilder((BaseActivity) getContext()).setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.special_transport_params_changed_msg)
                    .setButton0Res(R.string.app_ok, this::resetParams)
                    .setCancelable(true)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    /**
     * showAlert calls this each time it runs. Removing the previous subscription from the
     * container also disposes it, so one bus event opens one dialog. Stream errors only get
     * logged.
     */
    public final void subscribeToBundle() {
        Observable<CarsForOrderBundle> bundleObservable = JaldaToRepository.getInstance()
                .getEventBus()
                .observeOn(AndroidSchedulers.mainThread());

        if (bundleSubscription != null) {
            disposables.remove(bundleSubscription);
        }
        bundleSubscription = bundleObservable.subscribe(this::onBundleChanged,
                ErrorLogger.getInstance()::logError);
        disposables.add(bundleSubscription);
    }

    /**
     * A null start time leaves the departure unchanged. A duration of 0 counts as absent: a bundle
     * duration of 0 keeps the work type's own value, while 120 overwrites it with 120.
     */
    public final void applyBundleToDeparture() {
        JaldaToRepository pref = JaldaToRepository.getInstance();
        CarsForOrderBundle bundle = pref.getBundle();

        if (bundle == null) {
            return;
        }
        Calendar startTimeFromTM = bundle.getStartTimeFromTM() != null
                ? DateTimeHelper.parseIsoCalendar(bundle.getStartTimeFromTM()) : null;
        Integer duration = bundle.getDuration() != 0 ? bundle.getDuration() : null;

        if (startTimeFromTM != null) {
            OrderFacade.getInstance()
                    .getUncreatedOrder()
                    .setDepartureTime(startTimeFromTM.getTime());
        }

        if (duration != null) {
            pref.getWorkType().setDuration(duration);
        }
    }

    /* SpecTransportAdapter.SpecTransportListener */
    @Override
    public void onTimeClick(TransportItem item) {
        if (listener != null) {
            listener.onTransportTimeSelected(item);
            listener.selectState(OrderState.SELECTING_WORK_TIME);
        }
    }

    @Override
    public void onRemoveTech(TransportItem item) {
        JaldaToRepository prefs = JaldaToRepository.getInstance();
        prefs.setPaid(true);
        CarsForOrderBundle bundle = prefs.getBundle();
        if (bundle != null
                && !bundle.getTransportItems().isEmpty()
                && item != null) {
            prefs.removeTransportItem(item);

            showProgress();
            reloadCars();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        disposables.clear();
        setTechItems(new ArrayList<>());
        Glide.get(getContext()).clearMemory();
        if (listener != null) {
            listener.onStateChanged(true);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
            if (bundle == null || listener == null) {
                return;
            }

            List<TransportItem> items = bundle.getTransportItems();
            listener.onStateChanged(bundle.isSuccess());
        }
    }

    /**
     * Any of a null bundle, a missing work type or an IllegalArgumentException gives an empty
     * string, so the button shows no text.
     */
    public final String formatNearestTime(CarsForOrderBundle bundle) {
        if (bundle == null) {
            return "";
        }
        try {
            Calendar nearestCalendar = getNearestCalendar(bundle);
            WorkType workType = JaldaToRepository.getInstance().getWorkType();
            if (workType == null) {
                return "";
            }
            int duration = workType.getDuration();
            return DateTimeHelper.formatJaldaToTime(nearestCalendar.getTime(), duration, false);
        } catch (IllegalArgumentException ex) {
            logError(ex);
            return "";
        }
    }

    /**
     * Moves the bundle's nearest time into the departure timezone by the offset difference in
     * minutes. For example, departure offset 180 and bundle offset 120 add 60 minutes. Both the
     * bundle and the departure timezone must be non-null.
     */
    public final Calendar getNearestCalendar(CarsForOrderBundle bundle) {
        Calendar calendar = bundle.getNearestAvailableCalendar();
        ObsavanTimeZone tz = bundle.getObsavanTimeZone();
        ObsavanTimeZone deptrTimeZone = OrderFacade.getInstance()
                .getUncreatedOrder()
                .getDepartureTimezone();
        if (!deptrTimeZone.equals(tz)) {
            calendar.add(Calendar.MINUTE, deptrTimeZone.getOffset() - tz.getOffset());
        }
        return calendar;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void showTechAvailabilityMessage() {
        ((TextView) findViewById(R.id.tech_availability_msg)).setText(R.string.special_transport_create_order_tech_availability_msg);
        ((TextView) findViewById(R.id.tech_availability_comment)).setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    /**
     * The click handler captures this bundle, and each rebind replaces the previous handler.
     */
    public final void bindAvailability(CarsForOrderBundle bundle) {
        techAvailabilityButton.setText(formatNearestTime(bundle));
        techAvailabilityButton.setOnClickListener(view -> onTechAvailabilityClicked(bundle, view));
    }

    public final void initRecycler() {
        techListRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        techListRecycler.setAdapter(techAdapter);
    }

    /**
     * reloadCars passes null here to clear the list. The whole list is redrawn each time.
     */
    public final void setTechItems(List<TransportItem> items) {
        techAdapter.setItems(items);
        techAdapter.notifyDataSetChanged();
    }

    /**
     * The group shows only for a failed bundle that carries a nearest available time. A failed
     * bundle without one leaves visibility unchanged, so the group stays hidden from reloadCars. A
     * null or successful bundle hides it.
     */
    public final void bindBundle(CarsForOrderBundle bundle) {
        if (bundle != null && !bundle.isSuccess()) {
            if (!TextUtils.isEmpty(bundle.getNearestAvailableTime())) {
                availableStatusGroup.setVisibility(View.VISIBLE);
                showTechAvailabilityMessage();
                bindAvailability(bundle);
            }
        } else {
            availableStatusGroup.setVisibility(View.GONE);
        }
    }


    /**
     * canConfirm tells the host whether the order may proceed; selectState asks it to switch order
     * states.
     */
    public interface Listener {
        void onTransportTimeSelected(TransportItem item);

        void onStateChanged(boolean canConfirm);

        void selectState(OrderState state);
    }
}
