/*
 * Shows the order requirements for one crew type as a RecyclerView list in a menu panel and edits
 * them through dialogs. refreshView builds a new adapter and loads the requirements: for an
 * uncreated order it uses the crew from DraraRexManager, and for a created order it uses
 * updatedOrder's crew. Requirements whose ids appear in the order id list are hidden while the
 * order has no stops. An item click opens a list dialog, a date picker or a card dialog, depending
 * on the value type. Each pick writes into the matching Requirement, redraws its row and goes
 * through onRequirementSelected, which stores it in RequirementsRepository and tells the callback.
 * workMode and updatedOrder must be set before refreshView, because loading reads both, and VTM or
 * order-time events re-arm collection of the hidden requirements.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;

import app.drararex.DraraRexManager;
import app.ordertime.OrderTimeManager;
import requirements.RequirementsRepository;
import app.ui.RequirementsAdapter;
import app.ui.RequirementsAdapter2;
import app.dialogs4.AttrListDialog;
import app.dialogs4.CardAuthDialog2;
import app.dialogs4.DateTimePickerDialog;
import app.vtm.selection.VtmCityManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class MenuSelectRequirementsListView extends MenuPanel implements AttrListDialog.AttrListListener, RequirementsAdapter.RequirementActionListener {
    /**
     * Gates every scroll-state report to the callback; setActive sets it and detaching clears it.
     */
    public boolean active;

    /**
     * Null until setupAdapter runs, and each refreshView replaces it with a new instance. Most
     * handlers dereference it without a check, so setupAdapter must run before clicks or picks
     * arrive.
     */
    public RequirementsAdapter adapter;

    public RecyclerView recyclerView;

    public TextView titleView;

    /**
     * Holds the order-time subscription and is handed to each adapter. Detaching clears it rather
     * than disposing it, so the container can still take new subscriptions.
     */
    @NonNull
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Non-null blocks a second subscription in subscribeVtmChanges; onUpdate disposes it and sets
     * it back to null.
     */
    public Disposable vtmDisposable;

    /**
     * UNCREATED_ORDER reads the crew and stop state from OrderFacade and DraraRexManager;
     * CREATED_ORDER reads them from updatedOrder and records each change on it.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Events the hosting view receives: scroll reach, value changes and the two non-requirement
     * row actions.
     */
    public interface RequirementsCallback {
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
        void onRequirementsChanged();
        void onPrimaryAction();
        void onSecondaryAction();
    }

    /** A host of the page in a menu: it hears the scroll state and closes the menu on either action. */
    public interface RequirementsListener extends RequirementsCallback {
        void onCloseRequested();
        default void onRequirementsChanged() {}
        default void onPrimaryAction() { onCloseRequested(); }
        default void onSecondaryAction() { onCloseRequested(); }
    }

    /**
     * While null, picked values are neither stored in the repository nor reported, because
     * onRequirementSelected does nothing without it.
     */
    @Nullable
    public RequirementsCallback callback;

    /**
     * Read only in CREATED_ORDER mode; if it is null in that mode, no requirements are loaded and
     * no states are saved.
     */
    @Nullable
    public UpdatedOrder updatedOrder = null;

    /**
     * Requirements that filterSkippedRequirements removed because their id is in the order id
     * list. applyRequirements puts them back once the order has stops, and a VTM selection empties
     * the list.
     */
    @NonNull
    public final List<Requirement> skippedRequirements = new ArrayList<>();

    @NonNull
    public WorkMode workMode = WorkMode.UNCREATED_ORDER;

    /**
     * When true, the next filter pass adds the removed rows to skippedRequirements. Every pass
     * ends with it false; VTM selection and time changes set it back to true.
     */
    public boolean collectSkipped = true;

    /**
     * Both constructors run init, so inflation and subscriptions happen however the view is
     * created.
     */
    public MenuSelectRequirementsListView(Context context) {
        super(context);
        init();
    }

    public MenuSelectRequirementsListView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Binds one requirement and its adapter position. The picked value is written to the row found
     * by equals, while the redraw uses the position captured when the picker opened.
     */
    private DateTimePickerDialog.Listener createDatePickerListener(
            final Requirement referenceRequirement,
            int selectedPosition
    ) {
        return new DateTimePickerDialog.Listener() {
            @Override
            public void onDateSelected(Date date) {
                // With a null date or an empty list, nothing is written, but the row is still
                // redrawn and reported as selected.
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty() && date != null) {
                    final int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        final Requirement requirement = requirements.get(i);
                        if (requirement != null && requirement.equals(referenceRequirement)) {
                            final Requirement.Value value = requirement.getValue();
                            if (value != null) {
                                final Requirement.ValueType valueType = value.getValueType();
                                if (valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) {
                                    // Stored as epoch milliseconds from the normalized date; value
                                    // types other than DATE and DATE_TIME keep their value.
                                    value.setCurrentValue(normalizeDate(date, referenceRequirement).getTime());
                                }
                            }
                            break;
                        }
                    }
                }
                // Runs even when no row matched, so the callback sees a selection on every
                // confirm.
                adapter.notifyItemChanged(selectedPosition, false);
                onRequirementSelected(referenceRequirement);
            }

            @Override
            public void onReset() {
                List<Requirement> requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    final int size = requirements.size();
                    for (int i = 0; i < size; i++) {
                        final Requirement requirement = requirements.get(i);
                        if (requirement != null && requirement.equals(referenceRequirement)) {
                            final Requirement.Value value = requirement.getValue();
                            if (value != null) {
                                // Zero marks an empty date; getInitialCalendar then opens the
                                // picker at the current time.
                                value.setCurrentValue(0);
                            }
                            break;
                        }
                    }
                }
                adapter.notifyItemChanged(selectedPosition, false);
                onRequirementSelected(referenceRequirement);
            }

            // Dismissing leaves the value and the list unchanged.
            @Override
            public void onDismissed() {
            }
        };
    }

    /**
     * Only a DATE value gets the date-only picker. A DATE_TIME value, any other type, or a null
     * requirement or value all get DATE_TIME.
     */
    private DateTimePickerDialog.PickerMode resolvePickerMode(Requirement requirement) {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType type = value.getValueType();
                if (type == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.PickerMode.DATE;
                }
                if (type == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }
        return DateTimePickerDialog.PickerMode.DATE_TIME;
    }

    /**
     * Opens at the stored timestamp when it is positive. Zero, negative, a null value or a null
     * requirement all give the current time, since Calendar.getInstance already holds now.
     */
    private Calendar getInitialCalendar(Requirement requirement) {
        Calendar cal = Calendar.getInstance();
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                long timestamp = value.getNumberValue();
                if (timestamp > 0) {
                    Date date = new Date();
                    date.setTime(timestamp);
                    cal.setTime(date);
                } else {
                    cal.setTime(new Date());
                }
            }
        }
        return cal;
    }

    /**
     * Truncates the picked date in the default time zone. A DATE_TIME pick at 14:37:52.318 without
     * seconds becomes 14:37:00.000, and with seconds becomes 14:37:52.000. A DATE pick becomes
     * 00:00:00.000 of the same day. Any other type returns the date from
     * OrderTimeManager.toLocalTime instead.
     */
    private Date normalizeDate(Date date, Requirement requirement) {
        if (requirement != null && date != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType type = value.getValueType();
                Calendar target = Calendar.getInstance();
                target.setTime(date);
                date = OrderTimeManager.getInstance().toLocalTime(date);
                if (type == Requirement.ValueType.DATE) {
                    target.set(Calendar.HOUR_OF_DAY, 0);
                    target.set(Calendar.MINUTE, 0);
                    target.set(Calendar.SECOND, 0);
                    target.set(Calendar.MILLISECOND, 0);
                    return target.getTime();
                }
                if (type == Requirement.ValueType.DATE_TIME) {
                    boolean useSeconds = value.isUseSecondsForDateTime();
                    if (useSeconds) {
                        target.set(Calendar.MILLISECOND, 0);
                    } else {
                        target.set(Calendar.SECOND, 0);
                        target.set(Calendar.MILLISECOND, 0);
                    }
                    return target.getTime();
                }
            }
        }
        return date;
    }

    /**
     * Inflation must come first, because findViewById, the divider and the scroll listener all
     * need the inflated RecyclerView. The adapter is created later, by refreshView.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);
        recyclerView = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);
        setupDivider();
        subscribeVtmChanges();
        subscribeOrderUpdates();
        addScrollListener();
        disableOverScroll(recyclerView);
    }

    /**
     * The divider is added only if the drawable resolves; otherwise rows have no separator.
     */
    private void setupDivider() {
        final Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        if (dividerDrawable != null) {
            DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            decoration.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(decoration);
        }
    }

    /**
     * Posted from refreshView, so it runs after the current main-loop work; a hidden panel is
     * skipped.
     */
    private void requestLayoutIfShown() {
        if (isShown()) {
            recyclerView.requestLayout();
            recyclerView.invalidate();
            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    /**
     * The title is hidden only when the pre-order template is off and the mode is not
     * CREATED_ORDER, so a created order always shows it.
     */
    private void updateTitleVisibility() {
        if (!OrderFacade.getInstance().isPreOrderTemplateOn() && workMode != WorkMode.CREATED_ORDER) {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Nothing is shown unless the context is a AppCompatActivity. The picker is enabled only while this panel
     * is shown.
     */
    private void showDatePicker(Requirement requirement, int position) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity baseActivity = (AppCompatActivity) (getContext());
            DateTimePickerDialog pickerDialog = new DateTimePickerDialog();
            pickerDialog.setMode(resolvePickerMode(requirement));
            pickerDialog.setLimitToRange(false);
            pickerDialog.setFiveMinuteSteps(false);
            pickerDialog.setShowResetButton(true);
            pickerDialog.setInitialCalendar(getInitialCalendar(requirement));
            pickerDialog.setPickerEnabled(isShown());
            pickerDialog.setListener(createDatePickerListener(requirement, position));
            pickerDialog.show(baseActivity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * This view is the dialog's listener, so the chosen index comes back through onValueSelected.
     * Without an AppCompatActivity context nothing is shown.
     */
    private void showAttrListDialog(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity baseActivity = (AppCompatActivity) (getContext());
            AttrListDialog attrListDialog = new AttrListDialog();
            attrListDialog.setRequirement(requirement);
            attrListDialog.setListener(this);
            attrListDialog.show(baseActivity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Events are handled on the main thread. Under RxJava rules, an error is logged and ends the
     * subscription, so later VTM events are no longer seen.
     */
    private void subscribeVtmChanges() {
        if (vtmDisposable != null) {
            return;
        }
        vtmDisposable = VtmCityManager.getInstance().getEventBus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        vtmInfo -> onVtmSelected((VtmInfo) vtmInfo),
                        error -> ErrorLogger.getInstance().log((Throwable) error)
                );
    }

    /**
     * The VtmInfo itself is not used. The hidden list is emptied and collection re-armed for the
     * next load, but no refresh happens here.
     */
    public final void onVtmSelected(VtmInfo vtmInfo) {
        collectSkipped = true;
        skippedRequirements.clear();
    }

    /**
     * True only when the order for the current mode exists and reports no stops; a null order
     * counts as having stops.
     */
    public final boolean isWithoutStops() {
        boolean withoutStops = false;
        if (workMode == WorkMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            withoutStops = (uncreatedOrder != null && !uncreatedOrder.isStopsExists());
        } else if (workMode == WorkMode.CREATED_ORDER) {
            withoutStops = (updatedOrder != null && !updatedOrder.isStopsExists());
        }
        return withoutStops;
    }

    // Hides the listed requirements while the order has no stops; the first pass after a reset remembers them
    public final List<Requirement> filterSkippedRequirements(List<Requirement> requirements) {
        // With stops present, or an empty list, nothing is filtered and collection ends for this
        // round.
        if (!isWithoutStops() || requirements == null || requirements.isEmpty()) {
            collectSkipped = false;
            return requirements;
        }
        List<Requirement> returnRequirements = new ArrayList<>();
        final boolean isPhoneInList = OrderFacade.getInstance().isPhoneRequired();
        final List<Long> phoneList = OrderFacade.getInstance().parseOrderIdList();
        // Example: with a phone required and an id list of 5 and 9, requirements with ids 3, 5 and
        // 9 return just id 3. Ids 5 and 9 are kept only if collectSkipped is true.
        if (!isPhoneInList || phoneList == null || phoneList.isEmpty()) {
            collectSkipped = false;
            return requirements;
        }
        for (Requirement it : requirements) {
            if (!phoneList.contains(it.getRequirementId())) {
                returnRequirements.add(it);
            } else if (collectSkipped) {
                skippedRequirements.add(it);
            }
        }
        collectSkipped = false;
        return returnRequirements;
    }

    /**
     * In CREATED_ORDER mode with no updatedOrder nothing is applied, so the freshly built adapter
     * stays empty.
     */
    public final void loadRequirementsForCurrentCrew() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            applyRequirements(currentCrewType);
        } else if (workMode == WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                CrewType updateOrderCrewTypeType = updatedOrder.getUsedCrewType();
                applyRequirements(updateOrderCrewTypeType);
            }
        }
    }

    /**
     * Copies and filters the crew's requirements. Once the order has stops, any hidden rows go
     * back with their defaults; while it still has none, they are cached under the crew type. The
     * list then goes to both the repository and the adapter. A null crew type changes nothing.
     */
    public final void applyRequirements(CrewType crewType) {
        if (crewType == null) {
            return;
        }
        List<Requirement> cachedValidRequirements = loadRequirementsFor(crewType);
        List<Requirement> requirements = filterSkippedRequirements(cachedValidRequirements);
        final boolean isPhoneInList = OrderFacade.getInstance().isPhoneRequired();
        final List<Long> phoneList = OrderFacade.getInstance().parseOrderIdList();
        if (isPhoneInList && phoneList != null && !phoneList.isEmpty() && skippedRequirements != null && !skippedRequirements.isEmpty()) {
            if (!isWithoutStops()) {
                for (Requirement it : skippedRequirements) {
                    // Membership uses Requirement.equals, so a row already present is not added
                    // twice.
                    if (it != null && !requirements.contains(it)) {
                        it.restoreDefault();
                        requirements.add(it);
                    }
                }
                // Re-added rows would otherwise sit at the end; the repository's comparator puts
                // them back in their usual place.
                Collections.sort(requirements, RequirementsRepository.getInstance().getComparator());
            } else {
                RequirementsRepository.getInstance().cacheRequirements(crewType, skippedRequirements);
            }
        }
        // The repository gets its own list object, taken before the adapter adds its comment and
        // phone rows to the list. The Requirement objects themselves are still shared.
        RequirementsRepository.getInstance().addRequirements(crewType, new ArrayList<>(requirements));
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes the repository's filtered list and falls back to a copy of its full list when that is
     * empty. It fills stored values in CREATED_ORDER mode only, then copies each non-null item, so
     * the returned list and its elements are new objects.
     */
    public final List<Requirement> loadRequirementsFor(CrewType crewType) {
        List<Requirement> requirements = RequirementsRepository.getInstance().getRequirementsFiltered(
                crewType,
                false,
                true
        );
        if (!ArrayUtils.isNullOrEmpty(requirements)) {
            fillRequirementValues(requirements);
        } else {
            requirements = copyRequirements(
                    RequirementsRepository.getInstance().getRequirementsOrEmpty(crewType)
            );
            fillRequirementValues(requirements);
        }
        List<Requirement> newReqs = new ArrayList<>();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement == null) continue;
                newReqs.add(new Requirement(requirement));
            }
        }
        return newReqs;
    }

    /**
     * Each time-subject emission reaches onTimeChanged on the main thread. Keeping the
     * subscription in disposables lets detaching end it; only init calls this method.
     */
    public final void subscribeOrderUpdates() {
        Disposable disposable = OrderFacade.getInstance()
                .getTimeSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onTimeChanged,
                        ErrorLogger.getInstance()::log
                );

        disposables.add(disposable);
    }

    /**
     * The Boolean is not used. Collection is re-armed in both modes, but only an uncreated order
     * rebuilds the list.
     */
    public final void onTimeChanged(Boolean useWorkingTime) {
        collectSkipped = true;
        if (workMode == WorkMode.UNCREATED_ORDER) {
            refreshView();
        }
    }

    /**
     * Showing the alert rebuilds the whole list through refreshView.
     */
    @Override
    public void showAlert() { refreshView(); }

    /**
     * setupAdapter must come before loading, because applyRequirements hands the list to the
     * adapter. The scroll state is reported at once, while the layout pass is posted for later.
     */
    public void refreshView() {
        setupAdapter();
        loadRequirementsForCurrentCrew();
        updateTitleVisibility();
        new Handler(Looper.getMainLooper()).post(this::requestLayoutIfShown);
        notifyScrollState();
    }

    /**
     * A position inside the list opens an editor by value type. NUM_LIST and ENUM open the list
     * dialog, DATE and DATE_TIME open the picker, and other types do nothing. Position -100 calls
     * onPrimaryAction only if comments are allowed, -200 calls onSecondaryAction only for
     * isNotFriendOrder, and any other position is ignored.
     */
    public final void onItemClick(int pos) {
        final List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null) return;
        if (pos >= 0 && requirements.size() > pos) {
            Requirement requirement = requirements.get(pos);
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.getValueType() == Requirement.ValueType.NUM_LIST
                        || value.getValueType() == Requirement.ValueType.ENUM) {
                    showAttrListDialog(requirement);
                } else if (value.getValueType() == Requirement.ValueType.DATE
                        || value.getValueType() == Requirement.ValueType.DATE_TIME) {
                    showDatePicker(requirement, pos);
                }
            }
        } else if (pos == -100) {
            if (OrderFacade.getInstance().isCommentAllowed() && callback!=null){
                callback.onPrimaryAction();
            }
        } else if (pos == -200) {
            if (OrderFacade.getInstance().isNotFriendOrder() && callback!=null){
                callback.onSecondaryAction();
            }
        }
    }

    /**
     * The index refers to the value's number list or string list. For example, for choices A, B
     * and C, index 1 stores "B". The index must fall within that list, because List.get throws
     * otherwise. The row is redrawn at the position where it was found.
     */
    @Override
    public void onValueSelected(Requirement referenceRequirement, int index) {
        List<Requirement> requirements = adapter.getRequirements();
        if (requirements != null && !requirements.isEmpty()) {
            final int size = requirements.size();
            for (int i = 0; i < size; i++) {
                final Requirement requirement = requirements.get(i);
                if (requirement != null && requirement.equals(referenceRequirement)) {
                    final Requirement.Value value = requirement.getValue();
                    if (value != null) {
                        Requirement.ValueType valueType = value.getValueType();
                        if (valueType == Requirement.ValueType.NUM_LIST) {
                            final List<Double> numericValues = value.getTypeNumListValues();
                            if (numericValues != null && !numericValues.isEmpty()) {
                                value.setCurrentValue(numericValues.get(index));
                            }
                        } else if (valueType == Requirement.ValueType.ENUM) {
                            final List<String> choiceValues = value.getTypeStrListValues();
                            if (choiceValues != null && !choiceValues.isEmpty()) {
                                value.setCurrentValue(choiceValues.get(index));
                            }
                        }
                        adapter.notifyItemChanged(i,false);
                        onRequirementSelected(requirement);
                        break;
                    }
                }
            }
        }
    }

    /**
     * An uncreated order stores the value under the current crew. A created order looks the crew
     * up by the order's crew group id, using 0 when that id is null, and also records the change
     * as a temp attribute. The callback hears of every selection.
     */
    @Override
    public void onRequirementSelected(Requirement requirement) {
        if (callback != null) {
            if (workMode == WorkMode.UNCREATED_ORDER) {
                CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
                RequirementsRepository.getInstance().addRequirement(currentCrewType, requirement);
            } else if (workMode == WorkMode.CREATED_ORDER && updatedOrder != null) {
                int typeId = updatedOrder.getCrewGroupId() != null ? updatedOrder.getCrewGroupId() : 0;
                CrewType currentCrewType = DraraRexManager.getInstance().getCrewTypeById(typeId);
                RequirementsRepository.getInstance().addRequirement(currentCrewType, requirement);
                saveRequirementState(requirement);
            }
            callback.onRequirementsChanged();
        }
    }

    /**
     * A value that differs from its default is recorded as added. One back at its default is
     * recorded as removed and dropped from the added list. A null value records nothing.
     */
    public final void saveRequirementState(Requirement requirement) {
        if (requirement == null || updatedOrder == null) return;
        RequirementState state = new RequirementState(requirement);
        Requirement.Value requirementValue = requirement.getValue();
        if (requirementValue != null) {
            if (requirementValue.isValueChanged()) {
                updatedOrder.addAddedTempAttr(state);
            } else {
                updatedOrder.addRemovedTempAttr(state);
                updatedOrder.removeAddedTempAttr(state);
            }
        }
    }

    /**
     * A null or empty source is returned as the same object; otherwise each element goes through
     * the copy constructor.
     */
    public final List<Requirement> copyRequirements(List<Requirement> source) {
        if (source == null || source.isEmpty()) return source;
        List<Requirement> dest = new ArrayList<>();
        for (Requirement it : source) {
            dest.add(new Requirement(it));
        }
        return dest;
    }

    /**
     * Runs only for a created order with a non-empty list and an updatedOrder. Every value is
     * reset to its default first, and each stored state then overwrites its matching requirement
     * according to the value type. Without states, defaults are all that is applied.
     */
    public final void fillRequirementValues(List<Requirement> requirements) {
        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        if (updatedOrder == null) return;
        List<RequirementState> requirementStates = updatedOrder.getRequirementsStates();
        if (requirementStates == null || requirementStates.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    Requirement.Value value = requirement.getValue();
                    if (value != null) {
                        value.setCurrentValue(value.getDefaultValue());
                    }
                }
            }
            return;
        }
        for (Requirement requirement : requirements) {
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    value.setCurrentValue(value.getDefaultValue());
                }
            }
        }

        for (RequirementState state : requirementStates) {
            if (state == null) continue;

            for (Requirement requirement : requirements) {
                if (requirement != null && state.isTheSameRequirement(requirement)) {
                    Requirement.Value value = requirement.getValue();
                    if (value != null) {
                        // Value types not named in the switch keep the default set above.
                        switch (value.getValueType()) {
                            case NUM:
                            case NUM_LIST:
                                value.setCurrentValue(state.getNumberValue());
                                break;
                            case STR:
                                value.setCurrentValue(state.getStringValue());
                                break;
                            case BOOL:
                                value.setCurrentValue(state.getBooleanValue());
                                break;
                            case DATE:
                            case DATE_TIME:
                                // stored in seconds with the offset applied; the value keeps milliseconds
                                if (state.getNumberValue() != null) {
                                    // Example: a stored 3600 with a device offset of 600 gives
                                    // (3600 - 600) * 1000 = 3,000,000 ms. A missing number leaves
                                    // the default.
                                    value.setCurrentValue((state.getNumberValue().longValue() - OrderTimeManager.getInstance()
                                            .getDeviceOffsetSeconds()) * 1000L);
                                }
                                break;
                            case ENUM:
                                List<Requirement.EnumValue> items = value.getTypeEnumValues();
                                if (items != null && !items.isEmpty()) {
                                    // Stored as an integer and matched on EnumValue.value, with a
                                    // missing number taken as 0. The matching name becomes the
                                    // value, and with no match the default stays.
                                    int rawValue = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                    Requirement.EnumValue selected = null;
                                    for (Requirement.EnumValue enumValue : items) {
                                        if (enumValue != null && enumValue.value == rawValue) {
                                            selected = enumValue;
                                            break;
                                        }
                                    }
                                    if (selected != null) {
                                        value.setCurrentValue(selected.getName());
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call drops the previous adapter and its rows and sets a new layout manager. The new
     * adapter shares disposables and takes its sort order from the work mode.
     */
    public final void setupAdapter() {
        adapter = new RequirementsAdapter(getContext());
        adapter.setSubscriptions(disposables);
        adapter.setSortOrder(workMode == null ? WorkMode.UNCREATED_ORDER : workMode);
        adapter.setMode(RequirementsAdapter2.Mode.PARAMS);
        adapter.setListener(this);
        adapter.setItemClickListener(this::onItemClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stops the VTM subscription. Only init calls subscribeVtmChanges, so no method here
     * subscribes again and later VTM selections no longer reset the hidden list.
     */
    @Override
    public void onUpdate() {
        if (vtmDisposable != null && !vtmDisposable.isDisposed()) {
            vtmDisposable.dispose();
            vtmDisposable = null;
        }
    }

    /**
     * Only the adapter's cache is cleared; the rows and hidden requirements stay.
     */
    @Override
    public void onClear() {
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    /**
     * The cast throws for any context that is not a AppCompatActivity.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = ((AppCompatActivity) (getContext())).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Like attaching, the cast throws for a context that is not an AppCompatActivity. Clearing
     * disposables ends the order-time subscription, and deactivating stops scroll reports before
     * super runs.
     */
    @Override
    public void onDetachedFromWindow() {
        final Window window = ((AppCompatActivity) (getContext())).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        hideKeyboard(recyclerView);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        setActive(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Runs only when JaldaToRepository.canCreateBundle is true. Unlike onScrolled, it passes the
     * raw values, so a list that cannot scroll either way reports false for both.
     */
    public final void notifyScrollState() {
        if (JaldaToRepository.getInstance().canCreateBundle()) {
            boolean canScrollDown = recyclerView.canScrollVertically(1);
            boolean canScrollUp = recyclerView.canScrollVertically(-1);
            if (callback != null && active) {
                callback.onScrollStateChanged(canScrollDown, canScrollUp);
            }
        }
    }

    /**
     * canScrollVertically(1) tests downward and -1 tests upward; the adapted values reach the
     * callback only while active.
     */
    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (callback != null && active) {
                    // a list that cannot scroll either way is reported as scrollable down
                    callback.onScrollStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    /**
     * A RequirementsListener also fits here; its defaults turn both row actions into
     * onCloseRequested.
     */
    public void setListener(@Nullable RequirementsCallback callback) {
        this.callback = callback;
    }

    /**
     * Read on the next load and by saveRequirementState; setting it does not reload the list.
     */
    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Takes effect on the next refreshView; the current adapter keeps the sort order it was built
     * with.
     */
    public void setWorkMode(@NonNull WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Runs only for an index inside the adapter's list and while attached. The dialog edits a
     * copy, so the row changes only on confirm. The context must be a DialogsActivity, because the
     * cast throws otherwise.
     */
    @Override
    public void onValueStep(Requirement requirement, int index) {
        if (index >= 0 && adapter.getRequirements() != null && index < adapter.getRequirements().size() && isAttachedToWindow()) {
            CardAuthDialog2 cardAuthDialog = new CardAuthDialog2();
            cardAuthDialog.setRequirement(new Requirement(requirement));
            cardAuthDialog.setRequirementIndex(index);
            cardAuthDialog.setListener(new CardAuthDialog2.Listener() {
                @Override
                public void onRequirementConfirmed(Requirement requirement, int index) {
                    Parcelable recyclerViewState;
                    if (recyclerView.getLayoutManager() != null) {
                        recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                    } else {
                        recyclerViewState = null;
                    }
                    List<Requirement> requirements = adapter.getRequirements();
                    // Replaces the object in the adapter's own list; the list given to the
                    // repository in applyRequirements is a separate list and keeps the old object.
                    requirements.set(index, requirement);
                    adapter.setRequirements(requirements);
                    adapter.notifyDataSetChanged();
                    // The layout manager's state is saved before notifyDataSetChanged and restored
                    // after it, so the list keeps its scroll position.
                    if (recyclerViewState != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                    }
                    onRequirementSelected(requirement);
                }

                @Override
                public void onDismiss() {

                }
            });
            FragmentActivity activity = (DialogsActivity) getContext();
            cardAuthDialog.setCancelable(true);
            cardAuthDialog.showOrQueue(activity.getSupportFragmentManager(), "INPUT_ATTRIBUTE_DIALOG_TAG", (DialogsActivity) activity);
        }
    }
}
