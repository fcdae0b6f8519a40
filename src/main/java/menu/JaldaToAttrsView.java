/*
 * A panel that lists the requirement attributes held by JaldaToRepository and lets the user edit
 * their values. The host activity picks the data source: work-type parameters, the order bundle's
 * status, or a history item. showAlert rebuilds the adapter and list each time. A tap then opens
 * an option-list dialog for list and enum values, or a date/time picker for date values. The
 * chosen value is written into the requirement's Value, and only that row is refreshed. When the
 * adapter reports a changed requirement, an input dialog is queued. Confirming it replaces that
 * entry in the adapter's list while keeping the scroll position.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;

import app.dialogs4.AttrListDialog;
import app.dialogs4.CardAuthDialog2;
import app.dialogs4.DateTimePickerDialog;
import app.map.descriptor.OrderState;
import requirements.RequirementsRepository;
import app.ui.RequirementsAdapter2;
import app.ui.base.BaseCustomView;
import jaldato.JaldaToRepository;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class JaldaToAttrsView extends BaseCustomView
        implements AttrListDialog.AttrListListener, RequirementsAdapter2.ChangeListener {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private RequirementsAdapter2 adapter;
    private TextView titleView;
    private OnSelectRequestListener listener;
    private Drawable divider;
    /**
     * Selects which repository object getRequirementsList reads from. It must be set before that
     * method runs, because a switch on a null enum throws; setupList sets it during construction.
     */
    private RequirementsAdapter2.Mode displayMode;

    public JaldaToAttrsView(Context context) {
        super(context);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);

        bindViews(view);

        setTitle();
        setupList();
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.list_empty);
        recyclerView = root.findViewById(R.id.recycler);
        titleView = root.findViewById(R.id.attrs_view_title);
    }

    /**
     * The adapter must exist before setDisplayMode, which pushes the mode into it. The click
     * handler installed here opens the option list for any tapped row. setupAdapter later replaces
     * it with onItemEdit.
     */
    private void setupList() {
        adapter = new RequirementsAdapter2(getContext());

        setDisplayMode(resolveDisplayMode());

        addDivider();

        adapter.setOnItemClickListener(this::onItemClick);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Maps the host activity type to a list mode: a BundlesStatusActivity gives STATUS, a
     * BundlesHistoryActivity gives HISTORY, and any other context gives PARAMS.
     */
    private RequirementsAdapter2.Mode resolveDisplayMode() {
        Context context = getContext();
        if (context instanceof BundlesStatusActivity) {
            return RequirementsAdapter2.Mode.STATUS;
        } else if (context instanceof BundlesHistoryActivity) {
            return RequirementsAdapter2.Mode.HISTORY;
        } else {
            return RequirementsAdapter2.Mode.PARAMS;
        }
    }

    /**
     * The divider decoration is added only if the drawable loads. Decorations belong to the
     * RecyclerView rather than the adapter, so later adapter swaps keep it.
     */
    private void addDivider() {
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        Drawable divider = getDivider();
        if (divider != null) {
            dividerItemDecoration.setDrawable(divider);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    private void onItemClick(int position) {
        List<Requirement> requirements = getRequirementsList();
        // Positions at or past the end of the current list are ignored, for example position 3
        // with three items.
        if (requirements == null || requirements.size() <= position) return;

        Requirement requirement = requirements.get(position);
        showAttributeList(requirement);
    }

    public boolean onBackRequested() {
        if (listener == null || !isAttachedAndLaidOut()) {
            return false;
        }

        // Going back returns the flow to the special-transport request selection state rather than
        // closing the panel.
        listener.onOrderStateSelected(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);

        return true;
    }

    @Override
    public void showAlert() {
        refreshList();
    }

    private void refreshList() {
        // A new adapter is built on every refresh, so item clicks afterwards go to onItemEdit, and
        // the adapter gets this view as its change listener.
        setupAdapter();

        List<Requirement> activeRequirements = getRequirementsList();

        // A missing source object or an empty list hides the list and shows the no-attributes
        // message instead.
        if (activeRequirements == null || activeRequirements.isEmpty()) {
            recyclerView.setVisibility(View.GONE);

            showEmptyMessage();

        } else {
            hideEmptyMessage();

            // The list returned by the repository model is sorted in place with the repository's
            // comparator before it is handed to the adapter.
            Collections.sort(activeRequirements, RequirementsRepository.getInstance().getComparator());
            adapter.setRequirements(activeRequirements);

            if (recyclerView.getVisibility() != VISIBLE) {
                recyclerView.setVisibility(VISIBLE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void showEmptyMessage() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    private void hideEmptyMessage() {
        emptyView.setVisibility(GONE);
    }

    /**
     * Creates a fresh adapter with the change listener, the mode for the current host and the edit
     * click handler, and attaches it with a new vertical layout manager.
     */
    public void setupAdapter() {
        adapter = new RequirementsAdapter2(getContext());

        adapter.setChangeListener(this);

        setDisplayMode(resolveDisplayMode());

        adapter.setOnItemClickListener(this::onItemEdit);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void onItemEdit(int position) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements == null || requirements.size() <= position) {
            return;
        }

        Requirement requirement = requirements.get(position);

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        // Option-list values (NUM_LIST, ENUM) open the option dialog, and date values (DATE,
        // DATE_TIME) open the picker. Any other value type does nothing on tap.
        if (value.getValueType() == Requirement.ValueType.NUM_LIST ||
                value.getValueType() == Requirement.ValueType.ENUM) {

            showAttributeList(requirement);

        } else if (value.getValueType() == Requirement.ValueType.DATE ||
                value.getValueType() == Requirement.ValueType.DATE_TIME) {

            showDatePicker(requirement, position);
        }
    }

    private void showAttributeList(Requirement requirement) {
        // Dialogs need a support fragment manager, so a host that is not an AppCompatActivity
        // makes this a silent no-op.
        if (!(getContext() instanceof AppCompatActivity)) return;

        AppCompatActivity activity = (AppCompatActivity) getContext();

        AttrListDialog dialog = new AttrListDialog();

        dialog.setRequirement(requirement);
        dialog.setListener(this);

        dialog.show(activity.getSupportFragmentManager(),
                "ATTRIBUTE_LIST_DIALOG_TAG");
    }

    private void showDatePicker(Requirement requirement, int position) {
        if (!(getContext() instanceof AppCompatActivity)) return;

        AppCompatActivity activity = (AppCompatActivity) getContext();

        DateTimePickerDialog dialog = new DateTimePickerDialog();

        // The picker gets its mode from the value type and offers a reset button, with no range
        // limit and no five-minute steps. It is enabled only if this view is currently shown.
        dialog.setMode(getPickerType(requirement));
        dialog.setShowResetButton(true);
        dialog.setLimitToRange(false);
        dialog.setFiveMinuteSteps(false);
        dialog.setInitialCalendar(getCalendarFor(requirement));
        dialog.setPickerEnabled(isShown());
        dialog.setListener(createDateListener(requirement, position));

        dialog.show(activity.getSupportFragmentManager(),
                "DATE_TIME_PICKER_DIALOG_TAG");
    }

    /**
     * Defaults to DATE_TIME, which also covers a null requirement, a null value or any non-date
     * type; only a DATE value switches it to DATE.
     */
    private DateTimePickerDialog.PickerMode getPickerType(Requirement requirement) {
        DateTimePickerDialog.PickerMode mode = DateTimePickerDialog.PickerMode.DATE_TIME;

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();

                if (valueType == Requirement.ValueType.DATE) {
                    mode = DateTimePickerDialog.PickerMode.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    mode = DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }

        return mode;
    }

    private Calendar getCalendarFor(Requirement requirement) {
        Calendar result = Calendar.getInstance();

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                // The numeric value is treated as epoch milliseconds. Zero or a negative number
                // means unset, so the picker opens at the current time.
                long dateValue = value.getNumberValue();

                if (dateValue > 0) {
                    Date date = new Date();
                    date.setTime(dateValue);
                    result.setTime(date);
                } else {
                    result.setTime(new Date());
                }
            }
        }

        return result;
    }

    private DateTimePickerDialog.Listener createDateListener(Requirement target, int position) {
        return new DateTimePickerDialog.Listener() {
            @Override
            public void onDateSelected(Date date) {
                // Every entry equal to the target that holds a date value is updated, because the
                // loop does not stop at the first match. The row at the original position is
                // refreshed even when the date is null.
                List<Requirement> requirementList = getAdapter().getRequirementList();

                if (requirementList != null && !requirementList.isEmpty()) {
                    int size = requirementList.size();

                    if (date != null) {
                        for (int i = 0; i < size; i++) {
                            Requirement req = requirementList.get(i);
                            if (req != null && req.equals(target)) {
                                Requirement.Value value = req.getValue();

                                if (value != null) {
                                    Requirement.ValueType type = value.getValueType();
                                    if (type == Requirement.ValueType.DATE ||
                                            type == Requirement.ValueType.DATE_TIME) {

                                        // The stored value is the adjusted date in epoch
                                        // milliseconds, truncated as adjustDate decides for the
                                        // value type.
                                        value.setCurrentValue(adjustDate(date, target).getTime());
                                    }
                                }
                            }
                        }
                    }
                }

                getAdapter().notifyItemChanged(position, false);
            }

            @Override
            public void onReset() {
                // Unlike date selection, reset stops at the first equal entry and restores that
                // value's default.
                List<Requirement> requirementList = getAdapter().getRequirementList();

                if (requirementList != null && !requirementList.isEmpty()) {
                    int size = requirementList.size();

                    for (int i = 0; i < size; i++) {
                        Requirement req = requirementList.get(i);
                        if (req != null && req.equals(target)) {
                            Requirement.Value value = req.getValue();
                            if (value != null) {
                                value.setCurrentValue(value.getDefaultValue());
                            }
                            break;
                        }
                    }
                }

                getAdapter().notifyItemChanged(position, false);
            }

            @Override
            public void onDismissed() {

            }
        };
    }

    /**
     * Truncates according to the value type; any other type, or a null argument, returns the date
     * unchanged. Example for 14:37:52.345: DATE gives 00:00:00.000 on the same local day.
     * DATE_TIME without seconds gives 14:37:00.000, and with seconds 14:37:52.000.
     */
    private Date adjustDate(Date date, Requirement requirement) {
        if (requirement == null || date == null) {
            return date;
        }

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return date;
        }

        Requirement.ValueType valueType = value.getValueType();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (valueType == Requirement.ValueType.DATE) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            date = calendar.getTime();

        } else if (valueType == Requirement.ValueType.DATE_TIME) {
            if (value.isUseSecondsForDateTime()) {
                calendar.set(Calendar.MILLISECOND, 0);

                date = calendar.getTime();
            } else {
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                date = calendar.getTime();
            }
        }

        return date;
    }

    @Override
    public void onValueSelected(Requirement req, int position) {
        List<Requirement> requirementList = getRequirementsList();

        if (requirementList != null && !requirementList.isEmpty()) {
            int size = requirementList.size();

            for (int i = 0; i < size; i++) {
                Requirement requirement = requirementList.get(i);
                if (requirement != null && requirement.equals(req)) {
                    Requirement.Value value = requirement.getValue();
                    if (value != null) {
                        Requirement.ValueType type = value.getValueType();

                        if (type == Requirement.ValueType.NUM_LIST) {
                            List<Double> list = value.getTypeNumListValues();

                            if (list != null && !list.isEmpty()) {
                                // Only emptiness is checked before indexing, so the caller must
                                // pass a position inside the option list.
                                value.setCurrentValue(list.get(position));
                            }
                        } else if (type == Requirement.ValueType.ENUM) {
                            List<String> list = value.getTypeStrListValues();

                            if (list != null && !list.isEmpty()) {
                                value.setCurrentValue(list.get(position));
                            }
                        } else if (type == Requirement.ValueType.STR) {
                            value.setCurrentValue(req.getValue());
                        } else if (type == Requirement.ValueType.NUM) {
                            value.setCurrentValue(req.getValue());
                        }

                        // Only the first matching entry with a non-null value is updated and its
                        // row refreshed; entries with a null value are skipped and the search
                        // continues.
                        adapter.notifyItemChanged(i, false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The drawable is loaded lazily once and cached; clearState drops it so the next call loads it
     * again.
     */
    private Drawable getDivider() {
        if (divider == null) {
            divider = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        }

        return divider;
    }

    private void setTitle() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
    }

    /**
     * Returns null when the source object for the current mode is missing. Callers treat that the
     * same as an empty list.
     */
    private List<Requirement> getRequirementsList() {
        List<Requirement> result = null;

        JaldaToRepository repository = JaldaToRepository.getInstance();

        switch (displayMode) {
            case PARAMS:
                WorkType workType = repository.getWorkType();
                if (workType != null) {
                    result = workType.getRequirements();
                }
                break;
            case STATUS:
                OrderBundle bundle = repository.getOrderBundle();
                if (bundle != null) {
                    result = bundle.getRequirements();
                }
                break;
            case HISTORY:
                BundlesHistoryItem bundlesHistoryItem = repository.getBundleHistoryItem();
                if (bundlesHistoryItem != null) {
                    result = bundlesHistoryItem.getRequirements();
                }
                break;
        }

        return result;
    }

    @Override
    public void onRequirementChanged(Requirement requirement, int index) {
        // Ignores indexes outside the adapter's list and views no longer attached to a window.
        if (index < 0
                || adapter.getRequirementList() == null
                || index >= adapter.getRequirementList().size()
                || !isAttachedToWindow()) {
            return;
        }

        CardAuthDialog2 authDialog = new CardAuthDialog2();
        // The dialog works on a new Requirement built from the changed one, and the result reaches
        // the list only through onRequirementConfirmed.
        authDialog.setRequirement(new Requirement(requirement));
        authDialog.setRequirementIndex(index);
        authDialog.setListener(new CardAuthDialog2.Listener() {
            @Override
            public void onRequirementConfirmed(Requirement r, int i) {
                // The layout manager state is saved before the list is reset and restored
                // afterwards, so replacing the entry does not make the list jump back to the top.
                RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
                Parcelable listState = null;

                if (layoutManager != null) {
                    listState = layoutManager.onSaveInstanceState();
                }

                List<Requirement> requirements = getAdapter().getRequirementList();
                // Writes the confirmed requirement into the adapter's own list at the index
                // reported by the dialog.
                requirements.set(i, r);

                getAdapter().setRequirements(requirements);
                getAdapter().notifyDataSetChanged();

                if (listState != null) {
                    getRecyclerView().getLayoutManager().onRestoreInstanceState(listState);
                }
            }

            @Override
            public void onDismiss() {
            }
        });
        // The host context must be a DialogsActivity, since the cast throws otherwise. showOrQueue
        // receives the activity so the dialog can wait its turn behind other dialogs.
        DialogsActivity dialogsActivity = (DialogsActivity) getContext();
        authDialog.setCancelable(true);
        authDialog.showOrQueue(dialogsActivity.getSupportFragmentManager(), "INPUT_ATTRIBUTE_DIALOG_TAG", dialogsActivity);
    }

    @Override
    public void onDetachedFromWindow() {
        // The RecyclerView supplies the window token for hiding any keyboard opened by the edit
        // dialogs before detaching.
        hideKeyboard(recyclerView);

        super.onDetachedFromWindow();
    }

    /**
     * Drops the cached divider and asks the adapter to clear its cache. The list itself is left as
     * is until the next refresh.
     */
    public void clearState() {
        divider = null;

        if (adapter != null) {
            adapter.clearCache();
        }
    }

    //region Setters
    public void setDisplayMode(RequirementsAdapter2.Mode mode) {
        // The adapter must already exist, since the mode is passed straight to it; the stored mode
        // also drives getRequirementsList.
        displayMode = mode;
        adapter.setMode(mode);
    }

    public void setListener(OnSelectRequestListener listener) {
        this.listener = listener;
    }
    //endregion

    //region Getters
    private RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private RequirementsAdapter2 getAdapter() {
        return adapter;
    }
    //endregion

    //region Listener
    public interface OnSelectRequestListener {
        void onOrderStateSelected(OrderState orderState);
    }
    //endregion
}
