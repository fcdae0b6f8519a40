/*
 * Shows the requirements of a crew type as an editable list and sends each edit back to a shared
 * requirements repository. For a created order, edits also go to that order's pending requirement
 * states. In uncreated-order mode the crew type is the current one. In created-order mode it is
 * resolved from the order, and the order's stored states are laid over the values. showAlert
 * rebuilds everything in sequence: a new adapter, loading, filtering against the order id list,
 * the hint and the scroll state. Edits build up in editedRequirements until
 * saveRequirementsToOrder flushes them or detaching discards them. Order-state and VTM events set
 * pendingReload so the next filtering pass gathers restoredRequirements again.
 */
package menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.main_menu.MenuPanel;

import requirements.RequirementsRepository;
import app.drararex.DraraRexManager;
import app.vtm.selection.VtmCityManager;
import app.ordertime.OrderTimeManager;
import app.ui.RequirementsAdapter2;
import app.ui.RequirementsAdapter4;
import app.dialogs4.AttrListDialog;
import app.dialogs4.DateTimePickerDialog;
import app.dialogs4.CardAuthDialog2;
import jaldato.JaldaToRepository;
import logging.ErrorLogger;
import androidx.recyclerview.widget.DividerItemDecoration;
import activity.BaseActivity2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Picks from the attribute list come back through onValueSelected. Row edits and row clicks from
 * the adapter come back through onRequirementUpdated and onRequirementClick.
 */
public class RequirementsView extends MenuPanel
        implements AttrListDialog.AttrListListener,
        RequirementsAdapter4.RequirementListener {

    // region Constants

    private static final String REQUIREMENT_INPUT_ATTRIBUTE_DIALOG_TAG = "INPUT_ATTRIBUTE_DIALOG_TAG";

    /**
     * Fragment tags for the dialogs shown from this panel; the input-attribute tag above is used
     * by onRequirementClick.
     */
    private static final String REQUIREMENT_DATE_TIME_PICKER_DIALOG_TAG = "DATE_TIME_PICKER_DIALOG_TAG";
    private static final String REQUIREMENT_ATTRIBUTE_LIST_DIALOG_TAG = "ATTRIBUTE_LIST_DIALOG_TAG";
    /**
     * Turns the second-based values in order requirement states into milliseconds in
     * applyOrderStates; 900 seconds become 900000 ms.
     */
    private static final long MULTIPLIER = 1000L;

    // endregion

    // region Variables

    public RecyclerView recyclerView;
    public TextView titleView;
    public RequirementsAdapter4 adapter;

    /**
     * Holds the order-state subscription and is handed to the adapter. It is disposed on detach,
     * and RxJava disposes anything added to a disposed CompositeDisposable at once.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Every use is null-checked; without a listener, onRequirementUpdated records nothing at all.
     */
    public RequirementsListener listener;
    public JaldaToOrder2 order;
    /**
     * Read by every branch and by setupAdapter, so set it before showAlert builds the list.
     */
    public WorkMode workMode = WorkMode.UNCREATED_ORDER;
    /**
     * Created in initViews, before any subscription can call back. Entries are matched by equals,
     * so one entry is kept per requirement.
     */
    public CopyOnWriteArrayList<Requirement> editedRequirements;
    /**
     * Scroll reports go to the listener only while this is true; detaching sets it to false.
     */
    public boolean active;
    /**
     * filterRequirements fills restoredRequirements only while this is true, and every one of its
     * return paths resets it. Collection therefore happens once per reload trigger.
     */
    public boolean pendingReload = true;
    /**
     * Requirements that filterRequirements removed because their id is in the order id list.
     * applyRequirements either caches them or adds them back, and a VTM change clears them.
     */
    public final List<Requirement> restoredRequirements = new ArrayList<>();
    /**
     * Kept apart from disposables; onUpdate disposes and nulls it, and subscribeVtmInfo subscribes
     * only while it is null.
     */
    public Disposable vtmSubscription;

    // endregion

    // region Constructors

    public RequirementsView(Context context) {
        super(context);

        // Inflates the layout and subscribes once per instance; later showAlert calls only rebuild
        // the adapter and its content.
        initViews();
    }

    // endregion

    // region Public Logics

    @Override
    public void onDetachedFromWindow() {
        // The host context must be a BaseActivity2, or this cast throws.
        Window window = ((BaseActivity2) getContext()).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Detach order: hide the keyboard, end subscriptions, stop scroll reports, then drop
        // unsaved edits.
        hideKeyboard(recyclerView);
        // Ends the order-state subscription together with any subscriptions the adapter added to
        // the shared container.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        setActive(false);
        // Edits not saved through saveRequirementsToOrder before detaching are lost here.
        editedRequirements.clear();

        super.onDetachedFromWindow();
    }

    public void setOrder(JaldaToOrder2 order) {
        this.order = order;

        if (order != null) {
            // A null order is stored as is; only a real order is marked as an attribute change.
            order.setChangeType(JaldaToOrder2.ChangeType.ATTRIBUTES);
        }
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    public boolean handleBackPressed() {
        // Consumes back only when a listener exists and isAttachedAndLaidOut holds; a false return
        // leaves back handling to the caller.
        if (listener != null && isAttachedAndLaidOut()) {
            listener.onBackRequested();
            return true;
        }

        return false;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public JaldaToOrder2 getOrder() {
        return order;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = ((BaseActivity2) getContext()).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onRequirementUpdated(Requirement requirement) {
        if (listener != null) {
            // In uncreated mode the edit is only recorded; repository writes wait for
            // saveRequirementsToOrder.
            if (workMode == WorkMode.UNCREATED_ORDER) {
                addOrReplaceEdited(requirement);
            } else if (workMode == WorkMode.CREATED_ORDER) {
                // In created mode with no order, nothing is recorded, yet onContentChanged below
                // still fires.
                if (order != null) {
                    addOrReplaceEdited(requirement);

                    int crewTypeNumber = 0;
                    if (order.getCrewTypeNumber() != 0) {
                        crewTypeNumber = order.getCrewTypeNumber();
                    }

                    // Writes this single requirement into the repository under the order's crew
                    // type at once, instead of waiting for a batch save.
                    CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeNumber);
                    RequirementsRepository.getInstance().addRequirement(crewType, requirement);

                    // Also records the change on the order as a pending state, or removes it when
                    // the value is back to its original.
                    saveOrderRequirement(requirement);
                }
            }

            // Fires after every update that reaches this point, whatever the mode.
            listener.onContentChanged();
        }
    }

    /**
     * Replaces the entry equal to the given requirement in place. A new entry is appended when
     * the list is empty or holds no equal entry.
     */
    public final void addOrReplaceEdited(Requirement requirement) {
        if (requirement != null) {
            // The index loop stops at the first equal entry. With [A, B] and a requirement equal
            // to B, i stops at 1 and B is replaced; with one equal to neither, i reaches 2, which
            // equals size, and it is appended.
            if (!ArrayUtils.isNullOrEmpty(editedRequirements)) {
                int size = editedRequirements.size();
                int i = 0;

                for (; i < size; i++) {
                    Requirement req = editedRequirements.get(i);
                    if (req != null && req.equals(requirement)) {
                        break;
                    }
                }

                if (i < size) {
                    editedRequirements.set(i, requirement);
                } else {
                    editedRequirements.add(requirement);
                }
            } else {
                editedRequirements.add(requirement);
            }
        }
    }

    public void clearEdited() {
        editedRequirements.clear();
    }

    /**
     * position indexes the requirement's value list from the attribute dialog, not an adapter row.
     * Only the first adapter entry equal to the requirement is changed.
     */
    @Override
    public void onValueSelected(Requirement requirement, int position) {
        List<Requirement> requirements = adapter.getRequirements();

        if (requirements != null && !requirements.isEmpty()) {
            int size = requirements.size();
            for (int i = 0; i < size; i++) {
                Requirement req = requirements.get(i);
                if (req != null && req.equals(requirement)) {
                    Requirement.Value value = req.getValue();
                    if (value != null) {
                        // Example: NUM_LIST values [1.0, 2.5] with position 1 set 2.5 as the
                        // current value. position must lie inside the list, or get throws.
                        if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                            List<Double> listValues = value.getTypeNumListValues();
                            if (listValues != null && !listValues.isEmpty()) {
                                value.setCurrentValue(listValues.get(position));
                            }
                        } else if (value.getValueType() == Requirement.ValueType.ENUM) {
                            List<String> listValues = value.getTypeStrListValues();
                            if (listValues != null && !listValues.isEmpty()) {
                                value.setCurrentValue(listValues.get(position));
                            }
                        }

                        // Row i is refreshed with a false payload even when the type is neither
                        // NUM_LIST nor ENUM and nothing was set.
                        adapter.notifyItemChanged(i, false);

                        // Passes the adapter's own entry, so the edited instance is what gets
                        // recorded.
                        onRequirementUpdated(req);

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sends new Requirement instances, so the repository does not get the objects still held in
     * editedRequirements.
     */
    public void saveRequirementsToOrder() {
        if (!ArrayUtils.isNullOrEmpty(editedRequirements)) {
            if (workMode == WorkMode.UNCREATED_ORDER) {
                CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();

                RequirementsRepository.getInstance().addRequirements(crewType, copyList(editedRequirements));
            } else if (workMode == WorkMode.CREATED_ORDER) {
                // With no order in created mode, nothing is saved, but the edits are still cleared
                // below.
                if (order != null) {
                    int crewTypeNumber = 0;
                    if (order.getCrewTypeNumber() != 0) {
                        crewTypeNumber = order.getCrewTypeNumber();
                    }

                    CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeNumber);
                    RequirementsRepository.getInstance().addRequirements(crewType, copyList(editedRequirements));
                }
            }
        }

        // Clears on every path, so a second call with no new edits writes nothing.
        editedRequirements.clear();
    }

    @Override
    public void onUpdate() {
        // subscribeVtmInfo runs only from initViews, so once disposed here, this instance stops
        // getting VTM events.
        if (vtmSubscription != null && !vtmSubscription.isDisposed()) {
            vtmSubscription.dispose();
            vtmSubscription = null;
        }
    }

    @Override
    public void onClear() {
    }

    // endregion

    // region Private Logics

    private void initViews() {
        // Must exist before the subscriptions below, since their callbacks reach showAlert, which
        // fills this list.
        editedRequirements = new CopyOnWriteArrayList<>();

        // The layout is attached to this panel, so the findViewById lookups below search its
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);

        recyclerView = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);

        // Runs after recyclerView is found, because the divider, scroll listener and over-scroll
        // setting all use it.
        addDivider();
        subscribeVtmInfo();
        subscribeOrderState();

        setupScrollListener();
        disableOverScroll(recyclerView);
    }

    private void addDivider() {
        // The divider is added only when the drawable resolves; otherwise rows are drawn without
        // separators.
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        if (dividerDrawable != null) {
            DividerItemDecoration dividerDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            dividerDecoration.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(dividerDecoration);
        }
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // Direction 1 asks about scrolling down, -1 about scrolling up.
                boolean canScrollDown = view.canScrollVertically(1);
                boolean canScrollUp = view.canScrollVertically(-1);

                if (listener != null && active) {
                    // a list that fits entirely is reported as scrollable down
                    boolean scrollDown = canScrollDown || !canScrollUp;
                    // At the bottom of a long list, down is false and up is true, so (false, true)
                    // is sent; a list that fits sends (true, false).
                    listener.onScrollStateChanged2(scrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * Non-negative positions open a picker for the row. Negative positions are special codes: -100
     * and -200 call the listener when their OrderFacade check passes. Any other negative position
     * is ignored.
     */
    private void onItemClicked(int position) {
        List<Requirement> requirements = adapter.getRequirements();

        if (requirements != null) {

            if (position >= 0) {

                if (requirements.size() > position) {
                    Requirement requirement = requirements.get(position);
                    // The entry at a valid position is dereferenced without a null check.
                    Requirement.Value value = requirement.getValue();

                    if (value != null) {
                        // Only list-valued and date-valued requirements open a dialog here; other
                        // types do nothing on this click.
                        if (value.getValueType() == Requirement.ValueType.NUM_LIST ||
                                value.getValueType() == Requirement.ValueType.ENUM) {
                            showAttributeList(requirement);

                        } else if (value.getValueType() == Requirement.ValueType.DATE ||
                                value.getValueType() == Requirement.ValueType.DATE_TIME) {
                            showDateTimePicker(requirement, position);
                        }
                    }
                }
            } else if (position == -100) {
                if (OrderFacade.getInstance().isCommentAllowed()) {
                    if (listener != null) {
                        listener.onPause3();
                    }
                }
            } else if (position == -200) {
                if (OrderFacade.getInstance().isNotFriendOrder()) {
                    if (listener != null) {
                        listener.onResume2();
                    }
                }
            }

        }
    }

    /**
     * Unlike the scroll listener, this sends the raw flags without the fit rule, so a list that
     * fits sends (false, false). Nothing is sent unless canCreateBundle holds.
     */
    private void dispatchScrollState() {
        if (JaldaToRepository.getInstance().canCreateBundle()) {
            boolean canScrollDown = recyclerView.canScrollVertically(1);
            boolean canScrollUp = recyclerView.canScrollVertically(-1);

            if (listener != null && active) {
                listener.onScrollStateChanged2(canScrollDown, canScrollUp);
            }
        }
    }

    private void refreshLayout() {
        // Skipped while the panel is not shown; showAlert posts it so it runs after the current
        // main-thread message.
        if (isShown()) {
            recyclerView.requestLayout();
            recyclerView.invalidate();

            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    // endregion

    // region In-Order Requirements Provider

    @SuppressWarnings("ConstantConditions")
    private boolean isEditAllowed() {
        // True only when the mode's order exists and has a single route: an uncreated order
        // without stops, or a created order without multiple addresses. Otherwise, including with
        // no order, false.
        if (workMode == WorkMode.UNCREATED_ORDER) {

            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                return !uncreatedOrder.isStopsExists();
            }

        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (order != null) {
                return !order.hasMultipleAddresses();
            }

        }

        return false;
    }

    private void loadCrewRequirements() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            applyRequirements(DraraRexManager.getInstance().getCurrentCrewType());
        } else if (workMode == WorkMode.CREATED_ORDER) {
            // In created mode with no order nothing is loaded, and the new adapter from
            // setupAdapter stays empty.
            if (order != null) {
                applyRequirements(order.resolveCrewType());
            }
        }
    }

    private void applyRequirements(CrewType crewType) {
        // Nothing happens before the view is attached, so showAlert called earlier leaves the list
        // empty.
        if (crewType != null && isAttachedToWindow()) {
            // Order of steps: load with order states, strip ids found in the order id list, then
            // deal with the stripped ones below.
            List<Requirement> orderRequirementList = filterRequirements(loadRequirements(crewType));

            boolean phoneRequired = OrderFacade.getInstance().isPhoneRequired();
            List<String> orderIds = OrderFacade.getInstance().parseOrderIdList();

            if (phoneRequired && orderIds != null && !orderIds.isEmpty()) {
                // restoredRequirements may hold entries from an earlier pass in which editing was
                // allowed.
                if (restoredRequirements != null && !restoredRequirements.isEmpty()) {

                    if (isEditAllowed()) {
                        // When editing is allowed, the stripped requirements stay off the list and
                        // are only cached in the repository.
                        RequirementsRepository.getInstance().cacheRequirements(crewType, restoredRequirements);
                    } else {
                        // Otherwise each stripped requirement missing from the list is reset to
                        // its default and added back. The list is then sorted with the repository
                        // comparator, so added items land in repository order.
                        for (Requirement requirement : restoredRequirements) {
                            if (requirement != null && !orderRequirementList.contains(requirement)) {
                                requirement.restoreDefault();
                                orderRequirementList.add(requirement);
                            }
                        }

                        Collections.sort(orderRequirementList, RequirementsRepository.getInstance().getComparator());
                    }

                }
            }

            adapter.setRequirements(orderRequirementList);
            adapter.notifyDataSetChanged();

            // The repository gets copies, so later edits to adapter entries reach it only through
            // the update paths.
            RequirementsRepository.getInstance().addRequirements(crewType, copyList(orderRequirementList));

            // The whole displayed list becomes the edit baseline; later edits replace these
            // entries by equals. loadRequirements never returns null, so addAll always gets a
            // list.
            editedRequirements.clear();
            editedRequirements.addAll(copyList(orderRequirementList));

        }
    }

    @SuppressWarnings("ConstantConditions")
    private List<Requirement> loadRequirements(CrewType crewType) {
        // When the filtered lookup gives nothing, the full list for the crew type is copied
        // instead. In both cases created-order states are laid over the values.
        List<Requirement> requirements = RequirementsRepository.getInstance().getRequirementsFiltered(crewType, false, true);

        if (ArrayUtils.isNullOrEmpty(requirements)) {
            requirements = copyRequirements(RequirementsRepository.getInstance().getRequirementsOrEmpty(crewType));
            applyOrderStates(requirements);
        } else {
            applyOrderStates(requirements);
        }

        // Returns new instances and skips null entries, so the list handed on never holds nulls.
        List<Requirement> requirementsCopy = new ArrayList<>();

        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    requirementsCopy.add(new Requirement(requirement));
                }
            }
        }

        return requirementsCopy;
    }

    private List<Requirement> copyRequirements(List<Requirement> requirements) {
        // A null or empty input is returned as the same reference, not as a new list.
        if (!(requirements != null && !requirements.isEmpty())) {
            return requirements;
        }

        List<Requirement> requirementsCopy = new ArrayList<>();

        for (Requirement requirement : requirements) {
            requirementsCopy.add(new Requirement(requirement));
        }

        return requirementsCopy;
    }

    private List<Requirement> filterRequirements(List<Requirement> requirements) {
        // The list is returned unchanged when editing is not allowed, the list is empty, no phone
        // is required or there are no order ids. pendingReload is still reset on each of these
        // paths.
        if (!(isEditAllowed() && requirements != null && !requirements.isEmpty())) {
            pendingReload = false;
            return requirements;
        }

        List<Requirement> orderRequirementList = new ArrayList<>();

        boolean phoneRequired = OrderFacade.getInstance().isPhoneRequired();
        List<String> orderIds = OrderFacade.getInstance().parseOrderIdList();

        if (!phoneRequired || orderIds == null || orderIds.isEmpty()) {
            pendingReload = false;
            return requirements;
        }

        // With an id list holding B's id, [A, B] gives [A]. B goes into restoredRequirements only
        // while pendingReload is true.
        for (Requirement requirement : requirements) {
            if (!orderIds.contains(requirement.getRequirementId())) {
                orderRequirementList.add(requirement);
            } else {
                if (pendingReload) {
                    restoredRequirements.add(requirement);
                }
            }
        }

        pendingReload = false;
        return orderRequirementList;
    }

    public final List<Requirement> copyList(List<Requirement> requirements) {
        // A null or empty input comes back as the same reference, so callers must not count on a
        // separate list in that case.
        if (!ArrayUtils.isNullOrEmpty(requirements)) {
            List<Requirement> copy = new ArrayList<>(requirements.size());
            for (Requirement requirement : requirements) {
                copy.add(new Requirement(requirement));
            }

            return copy;
        }
        return requirements;
    }

    private void showHint() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
        titleView.setVisibility(VISIBLE);
    }

    // endregion

    // region Show Picker/List Dialog

    private void showDateTimePicker(Requirement requirement, int position) {
        // Opens nothing unless the context is a BaseActivity2.
        if (getContext() instanceof BaseActivity2 && getContext() instanceof BaseActivity2) {
            BaseActivity2 activity = (BaseActivity2) getContext();

            DateTimePickerDialog dialog = new DateTimePickerDialog();

            dialog.setMode(pickerModeFor(requirement));
            // No range limit, no five-minute steps, and a reset button that leads to onReset in
            // createDateListener.
            dialog.setLimitToRange(false);
            dialog.setFiveMinuteSteps(false);
            dialog.setShowResetButton(true);
            dialog.setInitialCalendar(defaultCalendarFor(requirement));

            // The picker can be used only while this panel is shown.
            dialog.setPickerEnabled(isShown());

            dialog.setListener(createDateListener(requirement, position));
            dialog.show(activity.getSupportFragmentManager(), REQUIREMENT_DATE_TIME_PICKER_DIALOG_TAG);
        }
    }

    private DateTimePickerDialog.PickerMode pickerModeFor(Requirement requirement) {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();

                if (valueType == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.PickerMode.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }

        // Null requirements, null values and non-date types all fall back to date-and-time mode.
        return DateTimePickerDialog.PickerMode.DATE_TIME;
    }

    private Calendar defaultCalendarFor(Requirement requirement) {
        Calendar calendar = Calendar.getInstance();

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                long currentValueLong = value.getNumberValue();
                // The value counts as epoch milliseconds only when positive. Zero, as set by
                // onReset, opens the picker at the current time, and so do a null requirement or
                // value.
                if (currentValueLong > 0) {
                    Date currentValueDate = new Date();
                    currentValueDate.setTime(currentValueLong);
                    calendar.setTime(currentValueDate);
                } else {
                    calendar.setTime(new Date());
                }
            }
        }

        return calendar;
    }

    private DateTimePickerDialog.Listener createDateListener(Requirement requirement, int position) {
        return new DateTimePickerDialog.Listener() {
            @Override
            public void onDateSelected(Date date) {
                // The captured position and requirement are those of the row when the dialog
                // opened.
                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    if (date != null) {
                        int size = requirements.size();
                        for (int i = 0; i < size; i++) {
                            Requirement curRequirement = requirements.get(i);
                            if (curRequirement != null && curRequirement.equals(requirement)) {
                                Requirement.Value value = curRequirement.getValue();
                                if (value != null) {
                                    Requirement.ValueType valueType = value.getValueType();
                                    if (valueType == Requirement.ValueType.DATE ||
                                            valueType == Requirement.ValueType.DATE_TIME) {
                                        // Stores the truncated time as epoch milliseconds;
                                        // adjustDateValue uses the captured requirement's type.
                                        value.setCurrentValue(adjustDateValue(date, requirement).getTime());
                                        break;
                                    }
                                }
                                // Stops at the first equal entry even when its type is not a date
                                // type.
                                break;
                            }
                        }
                    }
                }

                // The row refresh and update run even when the date is null or no entry matched.
                adapter.notifyItemChanged(position, false);
                onRequirementUpdated(requirement);
            }

            @Override
            public void onReset() {
                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        Requirement curRequirement = requirements.get(i);
                        if (curRequirement != null && curRequirement.equals(requirement)) {
                            Requirement.Value value = curRequirement.getValue();
                            if (value != null) {
                                // Zero marks the value as unset, and defaultCalendarFor reads it
                                // as no value.
                                value.setCurrentValue(0);
                            }
                            break;
                        }
                    }
                }

                adapter.notifyItemChanged(position, false);
                onRequirementUpdated(requirement);
            }

            @Override
            public void onDismissed() {

            }
        };
    }

    private Date adjustDateValue(Date date, Requirement requirement) {
        // A null date or requirement is returned as given.
        if (!(requirement != null && date != null)) {
            return date;
        }

        Requirement.Value value = requirement.getValue();

        if (value != null) {
            Requirement.ValueType type = value.getValueType();

            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            date = OrderTimeManager.getInstance().toLocalTime(date);

            // Example for 14:37:25.300: DATE gives 00:00:00.000 the same day. DATE_TIME gives
            // 14:37:25.000 with seconds and 14:37:00.000 without.
            if (type == Requirement.ValueType.DATE) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTime();
            } else if (type == Requirement.ValueType.DATE_TIME) {
                if (value.isUseSecondsForDateTime()) {
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                } else {

                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    return cal.getTime();
                }
            }
        }

        // With no value the input date comes back unchanged; for other types, the toLocalTime
        // result comes back.
        return date;
    }

    private void showAttributeList(Requirement requirement) {
        if (getContext() instanceof BaseActivity2) {
            BaseActivity2 activity = (BaseActivity2) getContext();

            AttrListDialog dialog = new AttrListDialog();
            dialog.setRequirement(requirement);

            // Passing this routes the picked index to onValueSelected.
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), REQUIREMENT_ATTRIBUTE_LIST_DIALOG_TAG);
        }
    }

    // endregion

    @Override
    public void showAlert() {
        // Steps in order: the adapter must exist before loading, since applyRequirements fills it.
        // Each call builds a new adapter, so earlier adapter state is dropped.
        setupAdapter();
        loadCrewRequirements();
        showHint();

        new Handler(Looper.getMainLooper())
                .post(this::refreshLayout);

        // Runs at once, not in the posted task.
        dispatchScrollState();
    }

    private void setupAdapter() {
        adapter = new RequirementsAdapter4(getContext());
        adapter.setDisposables(disposables);
        // A null workMode is passed to the adapter as UNCREATED_ORDER; other branches here treat
        // null as neither mode.
        adapter.setOrderState(workMode == null ?
                WorkMode.UNCREATED_ORDER : workMode);
        adapter.setMode(RequirementsAdapter2.Mode.PARAMS);
        adapter.setListener(this);

        // Row clicks go to onItemClicked; value edits and input clicks come through the listener
        // set above.
        adapter.setItemClickListener(this::onItemClicked);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void onOrderStateLoaded(Boolean orderStateFilled) {
        // The emitted flag is not read; each emission re-arms restored-requirement collection.
        pendingReload = true;

        // Only uncreated mode rebuilds the list at once; created mode waits for the next
        // showAlert.
        if (workMode == WorkMode.UNCREATED_ORDER) {
            showAlert();
        }
    }

    private void onVtmInfoChanged(VtmInfo vtmInfo) {
        pendingReload = true;
        // Requests a new collection but does not rebuild the visible list.
        restoredRequirements.clear();
    }

    @SuppressWarnings("ConstantConditions")
    private void applyOrderStates(List<Requirement> requirementList) {
        // Runs only in created mode with a non-empty list and an order that holds states;
        // otherwise values stay as loaded.
        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }

        if (requirementList == null || requirementList.isEmpty()) {
            return;
        }

        if (order == null) {
            return;
        }

        List<RequirementState> stateList = order.getRequirements();
        if (stateList == null || stateList.isEmpty()) {
            return;
        }

        for (RequirementState requirementState : stateList) {

            if (requirementState != null) {

                for (Requirement requirement : requirementList) {

                    // Every matching requirement receives the state value, and later states
                    // overwrite earlier ones for the same requirement.
                    if (requirement != null && requirementState.isTheSameRequirement(requirement)) {

                        Requirement.Value value = requirement.getValue();
                        if (value != null) {

                            switch (value.getValueType()) {

                                case NUM:
                                case NUM_LIST:
                                    value.setCurrentValue(requirementState.getNumberValue());
                                    break;

                                case STR:
                                    value.setCurrentValue(requirementState.getStringValue());
                                    break;

                                case BOOL:
                                    value.setCurrentValue(requirementState.getBooleanValue());
                                    break;

                                case ENUM:
                                    List<Requirement.EnumValue> enumValuesList = value.getTypeEnumValues();
                                    if (enumValuesList != null && !enumValuesList.isEmpty()) {
                                        // A null state number is looked up as 0. Example: state 2
                                        // picks the enum entry whose value is 2 and stores its
                                        // name; with no such entry the value is left as it was.
                                        int stateValue = 0;

                                        if (requirementState.getNumberValue() != null) {
                                            stateValue = requirementState.getNumberValue().intValue();
                                        }

                                        Requirement.EnumValue valueToSet = null;
                                        for (Requirement.EnumValue enumValue : enumValuesList) {
                                            if (enumValue != null && enumValue.value == stateValue) {
                                                valueToSet = enumValue;
                                                break;
                                            }
                                        }

                                        if (valueToSet != null) {
                                            value.setCurrentValue(valueToSet.getName());
                                        }
                                    }
                                    break;

                                case DATE:
                                case DATE_TIME:
                                    if (requirementState.getNumberValue() != null) {
                                        // seconds shifted by the time offset, stored as milliseconds
                                        value.setCurrentValue((requirementState.getNumberValue().longValue() - OrderTimeManager.getInstance().getDeviceOffsetSeconds()) * MULTIPLIER);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Emissions arrive on the main thread; an error is logged and, by RxJava rules, ends this
     * subscription.
     */
    private void subscribeOrderState() {
        Disposable disposable = OrderFacade.getInstance()
                .getTimeSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStateLoaded,
                        ErrorLogger.getInstance()::logError);

        disposables.add(disposable);
    }

    private void subscribeVtmInfo() {
        if (vtmSubscription == null) {
            // Events are cast to VtmInfo before handling; errors go to the shared logger.
            vtmSubscription = VtmCityManager.getInstance().getEventBus()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(vtmInfo -> onVtmInfoChanged((VtmInfo) vtmInfo), error -> ErrorLogger.getInstance().logError((Throwable) error));
        }
    }

    private void saveOrderRequirement(Requirement requirement) {
        if (requirement != null && order != null) {
            // The state is built before the value check and is used only when a value exists.
            RequirementState state = new RequirementState(requirement);

            Requirement.Value value = requirement.getValue();
            if (value != null) {
                // A changed value is added as pending; an unchanged one is excluded and removed
                // from pending, so returning to the original value takes it off the order.
                if (value.isValueChanged()) {
                    order.addPendingRequirement(state);
                } else {
                    order.excludeRequirement(state);
                    order.dropPendingRequirement(state);
                }
            }
        }
    }

    @Override
    public void onRequirementClick(Requirement requirement, int position) {
        // Acts only for an index inside the adapter's list while attached; other clicks do
        // nothing.
        if (position >= 0 &&
                adapter.getRequirements() != null &&
                position < adapter.getRequirements().size() &&
                isAttachedToWindow()) {
            CardAuthDialog2 inputAttributeDialog = new CardAuthDialog2();

            // The dialog edits a copy, so cancelling leaves the adapter entry untouched.
            Requirement copy = new Requirement(requirement);

            inputAttributeDialog.setRequirement(copy);
            inputAttributeDialog.setRequirementIndex(position);

            inputAttributeDialog.setListener(new CardAuthDialog2.Listener() {
                @Override
                public void onRequirementConfirmed(Requirement requirement, int position) {

                    // The layout manager state is saved before notifyDataSetChanged and restored
                    // after it, keeping the scroll position.
                    Parcelable recyclerViewState = null;

                    RecyclerView.LayoutManager initialLayoutManager = recyclerView.getLayoutManager();
                    if (initialLayoutManager != null) {
                        recyclerViewState = initialLayoutManager.onSaveInstanceState();
                    }

                    List<Requirement> requirements = adapter.getRequirements();

                    // Writes into the adapter's own list in place, then hands the same list back.
                    requirements.set(position, requirement);
                    addOrReplaceEdited(requirement);
                    adapter.setRequirements(requirements);
                    adapter.notifyDataSetChanged();

                    if (recyclerViewState != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                    }

                    // Unlike onRequirementUpdated, this ignores workMode and the listener and
                    // never calls onContentChanged; the order path runs whenever an order is set.
                    if (order != null) {

                        // Finds the entry stored just above and replaces it, so the edit list does
                        // not grow.
                        addOrReplaceEdited(requirement);

                        int crewTypeNumber = 0;
                        if (order.getCrewTypeNumber() != 0) {
                            crewTypeNumber = order.getCrewTypeNumber();
                        }

                        CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeNumber);
                        RequirementsRepository.getInstance().addRequirement(crewType, requirement);

                        saveOrderRequirement(requirement);
                    }
                }

                @Override
                public void onDismiss() {

                }
            });

            // The host must be a DialogsActivity here, a stricter rule than the BaseActivity2
            // casts elsewhere.
            DialogsActivity context = (DialogsActivity) getContext();
            inputAttributeDialog.setCancelable(true);
            inputAttributeDialog.showOrQueue(context.getSupportFragmentManager(), REQUIREMENT_INPUT_ATTRIBUTE_DIALOG_TAG, context);
        }
    }

    // region Nested Types

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * onResume2 and onPause3 come from the -200 and -100 click codes, onBackRequested from
     * handleBackPressed, onContentChanged after edits, and onScrollStateChanged2 from scroll
     * reports.
     */
    public interface RequirementsListener {
        void onResume2();

        void onPause3();

        void onBackRequested();

        void onContentChanged();

        void onScrollStateChanged2(boolean canScrollDown, boolean canScrollUp);
    }

    // endregion
}
