/*
 * Shows the acceleration options of the current order as a custom view and lets the user pick or
 * enter a value before confirming it. initializeOnce fetches the crew's acceleration requirements
 * and copies them into RequirementsRepository as common requirements. It then classifies them as a
 * boolean list, a single number or a single number list, and restores the choice saved in the
 * order's route key JSON; showAlert then builds the matching editor. Edits land in the attr
 * working copy and reach the repository through applyIfChanged and applyToRequirements, or
 * directly through setAcceleration for the boolean list. valueChanged decides the footer: while
 * false it shows the order price and closes on tap, once true it starts acceleration through the
 * AccelerationListener, after which canAccelerate keeps the controls locked until
 * enableAcceleration.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.drararex.DraraRexManager;
import requirements.RequirementsRepository;
import app.dialogs4.AttrListDialog;
import app.ui.RequirementsAdapter2;
import app.ui.RequirementsAdapter3;
import app.ui.base.BaseCustomView;
import app.ui.base.ConfigurableDigitsFilter;
import app.ui.base.FixedSeparatorsFilter;
import app.ui.base.NumberTextWatcher;
import clientinfo.ClientInfoManager;
import ui.attributes.views.AttributeListView;
import ui.attributes.views.AttributeNumberView;
import logging.ErrorLogger;
import activity.BaseActivity2;
import io.reactivex.rxjava3.disposables.Disposable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.special_transport_attrs.AccelerationAttrNumber;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom view that hosts one of three acceleration editors and reports progress to an
 * AccelerationListener. initializeOnce must run before showAlert, because the editor built by
 * setupViewForType depends on the attrType and attr set there. The view is also the AttrListDialog
 * listener, so it receives the picks made in the list dialog it opens for a number-list attribute.
 */
public class AccelerationsView extends BaseCustomView implements AttrListDialog.AttrListListener {

    /**
     * Shared formatters used by showValueText and updateNameAndValue; showValueText reconfigures
     * decimalFormat in place.
     */
    public final DecimalFormat integerFormat = NumberUtils.getIntegerFormat();
    public final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();
    /**
     * Captures the first run of digits in a lowercased acceleration name, after any leading
     * non-digits; parseAmountFromName reads group 1.
     */
    public final Pattern numberPattern = Pattern.compile("^(?:\\D+)?(\\d+).*$");
    public FrameLayout attrsContainer;
    public RequirementsAdapter3 adapter;
    /**
     * Working copy of the first acceleration, made by getSingleAccelerationAttr; user edits go
     * here first and are copied into the repository's common requirements by applyToRequirements.
     */
    public Requirement attr;
    public RecyclerView accelerationsRecycler;
    public TextView attrNameView;
    public View minusButton;
    public View plusButton;
    public EditText valueEdit;
    public FooterButtonView footerButton;
    /**
     * Requirements fetched for the order's crew type; storeAccelerations places copies of them in
     * the repository.
     */
    public List<Requirement> accelerations;
    /**
     * Array parsed from the order's route key. BOOLEAN mode reads id and bool_value from every
     * object in it; the other modes read id and num_value from the first element only.
     */
    public JsonArray savedAccelerations;
    /**
     * Disposed by cancelRequest while it is still active, which happens before the list dialog
     * opens.
     */
    public Disposable pendingRequest;
    public AccelerationsView.AccelerationListener listener;
    public TextView titleView;
    public View listAttrView;
    public TextView valueView;
    public AccelerationsView.AttrType attrType;
    /**
     * Guards initializeOnce so it runs once; reloadState clears it to force a rerun.
     */
    public boolean initialized;
    /**
     * Set by startAcceleration once the listener has been told, cleared by resetAccelerating.
     */
    public boolean accelerating;
    public boolean listenOrderStateUpdate;
    /**
     * Marks that afterTextChanged replaced empty text with "0", so that call skips its own
     * parsing.
     */
    public boolean textReset;
    /**
     * Alternates in right-to-left mode so that the onTextChanged raised by the digit conversion's
     * own setText does not convert again.
     */
    public boolean selfTextChange;
    public AccelerationsView.DisplayState displayState;
    /**
     * True once the user changed a value; it turns the footer from price-and-close into
     * apply-and-start. It is cleared on attach, on detach and by resetValueChanged.
     */
    public boolean valueChanged;
    /**
     * When false, setAcceleration and openAttrDialog do nothing; setCanAccelerate keeps the views'
     * enabled state and opacity in step with it.
     */
    public boolean canAccelerate;
    /**
     * Last value written to the repository, or parsed from the chosen boolean option's name. It
     * starts at -1, so the first non-negative value always counts as a change in applyIfChanged.
     */
    public double lastAccelerationValue;

    /**
     * Defaults are set before init so its helpers see them; the acceleration data itself is only
     * loaded later by initializeOnce.
     */
    public AccelerationsView(Context context) {
        super(context);
        this.displayState = AccelerationsView.DisplayState.HIDDEN;
        this.canAccelerate = true;
        this.lastAccelerationValue = -1.0D;
        this.init();
    }

    private void setupScrollListener() {
        // Reports scroll ability on every scroll event: the result of canScrollVertically(1) goes
        // out as the down flag and canScrollVertically(-1) as the up flag.
        this.accelerationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean endReached = recyclerView.canScrollVertically(1);
                boolean startReached = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // A list that cannot scroll at all is reported as scrollable downwards
                    listener.onScrollState(endReached || startReached ? endReached : true, startReached);
                }

            }
        });
    }

    /**
     * Order matters here: the layout must be inflated before findViews, and findViews must run
     * before the scroll listener, footer and title helpers use the views it finds. The saved JSON
     * is read here and read again on attach and in reloadState.
     */
    private void init() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);
        loadSavedAccelerations();
        findViews();
        setupScrollListener();
        this.setupFooterButton();
        setTitle();
    }

    /**
     * Wires a plus or minus control to stepValue. When any argument or attr's value is null,
     * wiring is skipped and the button stays inert.
     */
    private void setupStepButton(View buttonView, EditText valueEdit, RequirementsAdapter2.StepDirection direction, Requirement attr, String decimalSeparator) {
        if (buttonView != null && valueEdit != null && direction != null && attr != null && attr.getValue() != null) {
            buttonView.setOnClickListener((view) -> {
                stepValue(attr, direction, valueEdit, decimalSeparator, view);
            });
        }
    }

    private void findViews() {
        titleView = this.findViewById(R.id.view_title);
        attrsContainer = this.findViewById(R.id.atts_container);
        accelerationsRecycler = this.findViewById(R.id.accelerations_recycler);
        footerButton = this.findViewById(R.id.accelerate_button);
    }

    /**
     * A null crew type falls back to the facade's isCrewOrderAvailable flag; when this returns
     * false, updateFooterPrice prefixes "~" to every price.
     */
    private boolean isEstimateFinal(CrewType crewType) {
        return crewType == null ? OrderFacade.getInstance().isCrewOrderAvailable() : crewType.isEstimateIsFinal();
    }

    /**
     * Uses the created order's crew group when its id is positive and the manager resolves it.
     * Otherwise, including when there is no order at all, it uses the current crew type.
     */
    public List<Requirement> getAccelerationsList() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        CrewType crewType = null;
        if (order != null) {
            int orderCrewId = order.getCrewGroupId();
            if (orderCrewId > 0) {
                crewType = DraraRexManager.getInstance().getCrewTypeById(orderCrewId);
            }
        }

        if (crewType != null) {
            return RequirementsRepository.getInstance().fetchRequirementsForCrew(crewType);
        } else {
            crewType = DraraRexManager.getInstance().getCurrentCrewType();
            return RequirementsRepository.getInstance().fetchRequirementsForCrew(crewType);
        }
    }

    /**
     * Clearing and then requesting focus makes the focus listener fire again, so a tap on an
     * already focused field also selects the whole text.
     */
    public static void selectAllOnClick(EditText valueEdit, View view) {
        if (valueEdit.getText() != null) {
            valueEdit.clearFocus();
            valueEdit.requestFocus();
            valueEdit.selectAll();
        }

    }

    public static void selectAllOnFocus(EditText valueEdit, View view, boolean hasFocus) {
        if (hasFocus && valueEdit.getText() != null) {
            valueEdit.selectAll();
        }

    }

    /**
     * Writes attr's value as text. Decimals use the float string; when the locale separator is not
     * "." the dot is swapped and the fraction padded with zeros up to getTypeNumFracLen. For
     * example, 2.5 with "," and a length of 2 becomes "2,5" and then "2,50". Integers are written
     * as plain digits.
     */
    private void showNumberText(Requirement attr, EditText valueEdit, String decimalSeparator) {
        Requirement.Value value = attr.getValue();
        if (value != null) {
            String strValue;
            if (value.isDecimalValue()) {
                strValue = String.valueOf((float) value.getDecimalValue());
                if (!TextUtils.isEmpty(strValue) && !strValue.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                    strValue = strValue.replaceAll("[.]", decimalSeparator);
                    int separatorIndex = strValue.indexOf(decimalSeparator);
                    int currentDecimalLength = strValue.substring(separatorIndex + 1).length();
                    int requiredDecimalLength = value.getTypeNumFracLen();
                    valueEdit.setText(currentDecimalLength < value.getTypeNumFracLen() ? strValue + TextHelper.repeat("0", requiredDecimalLength - currentDecimalLength) : strValue);
                } else {
                    valueEdit.setText(strValue);
                }
            } else {
                strValue = String.valueOf(value.getNumberValue());
                valueEdit.setText(strValue);
            }

        }
    }

    /**
     * Total sum from the current payment options, or 0 when there are none.
     */
    private double getCurrentOrderAmnt() {
        double amount = 0.0D;
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            amount = paymentOptions.getTotalSum();
        }

        return amount;
    }

    /**
     * Returns a fresh copy of the first acceleration so that edits never touch the fetched list;
     * returns null for a null or empty list.
     */
    private Requirement getSingleAccelerationAttr() {
        if (accelerations != null && !accelerations.isEmpty()) {
            return new Requirement(accelerations.get(0));
        } else {
            return null;
        }
    }

    private void setTitle() {
        titleView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Locks the controls even when there is no listener; only with a listener does it mark
     * accelerating, flag cancellation on the order facade and notify.
     */
    private void startAcceleration() {
        setCanAccelerate(false);
        if (listener != null) {
            accelerating = true;
            OrderFacade.getInstance().setCancelRequested(true);
            listener.onAccelerationStarted();
        }

    }

    /**
     * Handles a tap in the boolean list and is ignored while canAccelerate is false. Among the
     * repository's common requirements, every BOOL entry is set true only when its index equals
     * position, so exactly that one option is selected. position indexes the whole list, the same
     * list given to the adapter in setupBooleanList. The chosen entry's name supplies
     * lastAccelerationValue.
     */
    private void setAcceleration(int position) {
        if (canAccelerate) {
            valueChanged = true;
            updateFooterPrice();
            List<Requirement> requirements = RequirementsRepository.getInstance().getCommonRequirements(Boolean.FALSE);
            if (requirements != null && !requirements.isEmpty()) {
                int count = requirements.size();

                for (int i = 0; i < count; ++i) {
                    Requirement r = requirements.get(i);
                    if (r != null) {
                        Requirement.Value value = r.getValue();
                        if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                            boolean isTrue = i == position;
                            value.setCurrentValue(isTrue);
                            if (isTrue) {
                                lastAccelerationValue = parseAmountFromName(r);
                            }
                        }
                    }
                }
            }

            // Hands the updated list back to the adapter so the new selection is redrawn.
            adapter.setRequirements(requirements);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Caps the field at half the screen width minus two step controls and four small margins,
     * leaving room for the buttons beside it.
     */
    private void setNumberFieldMaxWidth(EditText v) {
        Context context = this.getContext();
        int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        v.setMaxWidth(ScreenUtils.getScreenWidth() / 2 - controlSize * 2 - (int) context.getResources().getDimension(R.dimen.small_margin) * 4);
    }

    /**
     * Parses every edit into attr. Only when the parsed value lies within the type's min and max
     * is it passed on to applyIfChanged; out-of-range values stay in attr but never reach the
     * repository.
     */
    private void setNumberFieldTextWatcher(EditText valueEdit) {
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable value) {
                textReset = false;
                String strValue = value.toString();
                // Empty text is replaced with "0"; that setText re-enters this watcher, and the
                // nested call parses the "0".
                if (strValue.equals("")) {
                    textReset = true;
                    valueEdit.setText("0");
                    valueEdit.setSelection(valueEdit.getText().length());
                }

                // Keeps the cursor at the end after every change.
                valueEdit.setSelection(valueEdit.getText().length());
                if (attr != null && attr.getValue() != null && !textReset) {
                    // Whitespace and grouping separators are removed, commas become dots and a
                    // trailing dot is cut, so the result suits parseDoubleSafe or parseLongSafe.
                    String normalizedStrValue = TextUtils.isEmpty(strValue) ? "0" : normalizeNumberText(value);
                    if (attr.getValue().isDecimalValue()) {
                        attr.getValue().setCurrentValue(NumberUtils2.parseDoubleSafe(normalizedStrValue));
                    } else {
                        attr.getValue().setCurrentValue(NumberUtils2.parseLongSafe(normalizedStrValue));
                    }

                    if (attr.getValue().isDecimalValue()) {
                        double doubleValue = attr.getValue().getDecimalValue();
                        double maxValue = attr.getValue().getTypeNumMaxValue();
                        double minValue = attr.getValue().getTypeNumMinValue();
                        if (doubleValue <= maxValue && doubleValue >= minValue) {
                            applyIfChanged();
                        }
                    } else {
                        long longValue = attr.getValue().getNumberValue();
                        long maxValue = (long) attr.getValue().getTypeNumMaxValue();
                        long minValue = (long) attr.getValue().getTypeNumMinValue();
                        if (longValue <= maxValue && longValue >= minValue) {
                            applyIfChanged();
                        }
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Right-to-left layouts show the text rewritten by latinToArabicDigits; the flag
                // alternates so that each user edit causes one rewrite.
                if (SystemUtils.isRightToLeft()) {
                    // Skip the change caused by our own setText below
                    if (selfTextChange) {
                        selfTextChange = false;
                    } else {
                        selfTextChange = true;
                        String arabicText = NumberUtils2.latinToArabicDigits(s.toString());
                        valueEdit.setText(arabicText);
                    }
                }

            }
        });
    }

    /**
     * Selects the whole value on tap and on focus, so typing replaces it instead of appending to
     * it.
     */
    private void setNumberFieldTouchHandlers(EditText valueEdit) {
        valueEdit.setOnClickListener((view) -> {
            selectAllOnClick(valueEdit, view);
        });
        valueEdit.setOnFocusChangeListener((view, hasFocus) -> {
            selectAllOnFocus(valueEdit, view, hasFocus);
        });
    }

    /**
     * Disposes the pending request only when one exists and is still active; a second call finds
     * it disposed and does nothing.
     */
    public final void cancelRequest() {
        if (pendingRequest != null && !pendingRequest.isDisposed()) {
            pendingRequest.dispose();
        }

    }

    /**
     * Clears AttributeNumberView's shared cache.
     */
    public void releaseResources() {
        AttributeNumberView.clearCache();
    }

    /**
     * Because && binds tighter than ||, the trailing-dot cut needs a length above 1, so a lone "."
     * is kept. For example, "1 250." becomes "1250." after whitespace removal and then "1250".
     */
    public final String normalizeNumberText(Editable value) {
        String number = value.toString().trim();
        number = number.replaceAll("[\\s]", "");
        number = number.replace(NumberUtils2.getGroupingSeparator2(), "");
        number = number.replaceAll("[,]", ".");
        return number.length() > 1 && number.endsWith(".") || number.endsWith(",") ? number.substring(0, number.length() - 1) : number;
    }

    /**
     * Builds the editor for attrType; a null attrType builds nothing and leaves the views as
     * inflated.
     */
    public final void setupViewForType() {
        if (attrType != null) {
            switch (attrType) {
                case NUMBER: {
                    setupNumberAttr();
                    return;
                }
                case NUM_LIST: {
                    setupNumListAttr();
                    return;
                }
                case BOOLEAN: {
                    setupBooleanList();
                    return;
                }
            }
        }

    }

    /**
     * Shows the repository's common requirements as a tappable list and hides the single-attribute
     * container; each tap goes to setAcceleration with the tapped position.
     */
    public final void setupBooleanList() {
        attrsContainer.setVisibility(View.GONE);
        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter3(this.getContext());
        adapter.setOnItemClickListener((position) -> setAcceleration(position));
        List<Requirement> commonRequirements = RequirementsRepository.getInstance().getCommonRequirements(Boolean.FALSE);
        adapter.setRequirements(commonRequirements);
        adapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(adapter);
        accelerationsRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks go to onFooterClicked, which chooses between starting acceleration and closing
     * according to valueChanged.
     */
    public final void setupFooterButton() {
        footerButton.setText(R.string.user_photo_select_dialog_negative);
        footerButton.setOnClickListener((view) -> {
            onFooterClicked(view);
        });
    }

    /**
     * Shows a tappable name-and-value row for a number-list attribute; tapping it opens
     * AttrListDialog through onAttrClicked. With no acceleration, the container is hidden and
     * nothing else changes.
     */
    public final void setupNumListAttr() {

        if (getSingleAccelerationAttr() != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            listAttrView = new AttributeListView(this.getContext());
            attrNameView = listAttrView.findViewById(R.id.attr_name);
            valueView = listAttrView.findViewById(R.id.attr_value);
            replaceViewInGroupById(attrsContainer.getId(), listAttrView);
            updateNameAndValue();
            listAttrView.setOnClickListener((view) -> onAttrClicked(view));
            attrsContainer.setVisibility(View.VISIBLE);
        } else {
            attrsContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the stepper editor for a single number attribute. The key listener admits only digits
     * from the keyboard, and the views are looked up after the editor is placed so that
     * setupNumberField can wire them.
     */
    public final void setupNumberAttr() {
        if (attr == null) {
            attrsContainer.setVisibility(View.GONE);
        } else {
            accelerationsRecycler.setVisibility(View.GONE);
            AccelerationAttrNumber v = new AccelerationAttrNumber(this.getContext());
            v.setAttrName(attr.getName());
            v.showAlert();
            v.getEditText().setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            replaceViewInGroupById(attrsContainer.getId(), v);
            attrNameView = v.findViewById(R.id.attr_name);
            minusButton = v.findViewById(R.id.value_minus);
            valueEdit = v.findViewById(R.id.number_value);
            plusButton = v.findViewById(R.id.value_plus);
            setupNumberField();
            attrsContainer.setVisibility(View.VISIBLE);
        }

    }

    public void resetAccelerating() {
        accelerating = false;
    }

    /**
     * For example, the name "Boost 150" lowercases to "boost 150" and yields 150.0. A null
     * requirement, an empty name, a name without digits or a logged parse failure all yield 1.0.
     */
    public final double parseAmountFromName(Requirement requirement) {
        if (requirement != null) {
            String name = requirement.getName();
            if (name != null && !name.isEmpty()) {
                Matcher m = numberPattern.matcher(name.toLowerCase());
                if (m.matches() && m.groupCount() != 0) {
                    String strValue = m.group(1);
                    if (strValue != null && !strValue.isEmpty()) {
                        try {
                            return Double.parseDouble(strValue);
                        } catch (NumberFormatException e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                    }
                }
            }
        }

        return 1.0D;
    }

    /**
     * attr is copied again from the new list, so any edits to the previous copy are dropped.
     */
    public final void loadAccelerations() {
        accelerations = getAccelerationsList();
        attr = getSingleAccelerationAttr();
    }

    /**
     * Builds the editor for the detected type, and unlocks the controls only when the facade's
     * isRecentAddressesEnabled flag is set; otherwise canAccelerate keeps its current value.
     */
    @Override
    public void showAlert() {
        setupViewForType();
        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
            enableAcceleration();
        }

    }

    /**
     * Callback from AttrListDialog; it acts only when the requirement equals attr. It takes the
     * entry at position from the type's list values, stores it in attr, refreshes the row,
     * forwards it through applyIfChanged and switches the footer to apply mode. position must be a
     * valid index of that list.
     */
    @Override
    public void onValueSelected(Requirement attr, int position) {
        if (attr != null && attr.equals(this.attr)) {
            valueChanged = true;
            Requirement.Value value = this.attr.getValue();
            List<Double> currentValues = attr.getValue().getTypeNumListValues();
            if (currentValues != null && !currentValues.isEmpty()) {
                Double selectedValue = currentValues.get(position);
                value.setCurrentValue(selectedValue);
                updateNameAndValue();
                applyIfChanged();
                updateFooterPrice();
            }

        }
    }

    /**
     * The steps must keep this order. The type has to be known, and the requirements stored in the
     * repository, before applySavedAccelerations runs, because it branches on attrType and in
     * BOOLEAN mode writes into the stored copies.
     */
    public void initializeOnce() {
        if (!initialized) {
            initialized = true;
            loadAccelerations();
            storeAccelerations();
            detectAttrType();
            applySavedAccelerations();
        }
    }

    /**
     * Reads the order's route key as a JSON array. When the key is null or empty, or parsing
     * throws a JsonParseException (which is logged), savedAccelerations keeps whatever it held
     * before.
     */
    public final void loadSavedAccelerations() {
        String raw = OrderFacade.getInstance().getOrderRouteKey();
        if (raw != null && !raw.isEmpty()) {
            try {
                savedAccelerations = JsonParser.parseString(raw).getAsJsonArray();
            } catch (JsonParseException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

    }

    /**
     * With several accelerations, the type is BOOLEAN only if every non-null entry reports
     * isAcceleration; the first one that does not sets attrType to null and stops the scan. With a
     * single acceleration, its value type picks NUMBER, NUM_LIST or BOOLEAN. When no rule applies
     * (an empty list, only null entries, a null value or another value type), attrType keeps its
     * previous value.
     */
    public final void detectAttrType() {
        if (accelerations != null && !accelerations.isEmpty()) {
            if (accelerations.size() > 1) {
                for (Requirement acceleration : accelerations) {
                    if (acceleration != null) {
                        if (acceleration.isAcceleration()) {
                            attrType = AttrType.BOOLEAN;
                        } else {
                            attrType = null;
                            return;
                        }
                    }
                }
            } else {
                Requirement.Value value = accelerations.get(0).getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.NUM) {
                        attrType = AttrType.NUMBER;
                    } else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                        attrType = AttrType.NUM_LIST;
                    } else if (value.getValueType() == Requirement.ValueType.BOOL) {
                        attrType = AttrType.BOOLEAN;
                    }
                }
            }
        }

    }

    public boolean isAccelerating() {
        return accelerating;
    }

    public boolean isListeningOrderState() {
        return listenOrderStateUpdate;
    }

    /**
     * With a pending change, the button is disabled and the controls locked before
     * startAcceleration; without one, the listener is asked to close.
     */
    public final void onFooterClicked(View view) {
        if (valueChanged) {
            footerButton.setEnabled(false);
            setCanAccelerate(false);
            startAcceleration();
        } else if (listener != null) {
            listener.onCloseRequested();
        }

    }

    public final void onAttrClicked(View view) {
        openAttrDialog();
    }

    /**
     * Adds or subtracts the type's increment, floors the result at 0, and keeps it if it lies
     * within min and max; otherwise it clamps to max when adding and to min when subtracting. For
     * example, value 4 with increment 2 and max 5 under ADD gives 6, clamped to 5. Value 1 with
     * increment 2 and min 0 under SUB gives -1, floored to 0. The decimal path computes in float.
     */
    public final void stepValue(Requirement attr, RequirementsAdapter2.StepDirection stepDirection, EditText valueEdit, String decimalSeparator, View button) {
        valueChanged = true;
        if (attr.getValue().isDecimalValue()) {
            double decimalCurrentValue = attr.getValue().getDecimalValue();
            double decimalMaxValue = attr.getValue().getTypeNumMaxValue();
            double decimalMinValue = attr.getValue().getTypeNumMinValue();
            double decimalIncrement = attr.getValue().getTypeNumIncrement();
            float newNumValue = Math.max(0.0F, (float) (stepDirection == RequirementsAdapter2.StepDirection.ADD ? decimalCurrentValue + decimalIncrement : decimalCurrentValue - decimalIncrement));
            double newDecimalValue = newNumValue;
            if (newDecimalValue <= decimalMaxValue && newDecimalValue >= decimalMinValue) {
                attr.getValue().setCurrentValue(newNumValue);
            } else if (stepDirection == RequirementsAdapter2.StepDirection.ADD) {
                attr.getValue().setCurrentValue(decimalMaxValue);
            } else {
                attr.getValue().setCurrentValue(decimalMinValue);
            }

            // Setting the new text fires the text watcher installed by setupNumberField, which
            // parses it and passes in-range values to applyIfChanged.
            showValueText(valueEdit, attr);
        } else {
            long currentValue = attr.getValue().getNumberValue();
            long maxValue = (long) attr.getValue().getTypeNumMaxValue();
            long minValue = (long) attr.getValue().getTypeNumMinValue();
            long increment = (long) attr.getValue().getTypeNumIncrement();
            long newNumValue = Math.max(0L, stepDirection == RequirementsAdapter2.StepDirection.ADD ? currentValue + increment : currentValue - increment);
            if (newNumValue <= maxValue && newNumValue >= minValue) {
                attr.getValue().setCurrentValue(newNumValue);
            } else if (stepDirection == RequirementsAdapter2.StepDirection.ADD) {
                attr.getValue().setCurrentValue(maxValue);
            } else {
                attr.getValue().setCurrentValue(minValue);
            }
            // Integer values are written as plain digits, and this text also goes through the
            // field's text watcher.
            showNumberText(attr, valueEdit, decimalSeparator);
        }
        updateFooterPrice();
    }

    /**
     * Returns the footer to price mode.
     */
    public void resetValueChanged() {
        valueChanged = false;
        updateFooterPrice();
    }

    /**
     * Logs the failure and asks the listener to show its error message resource.
     */
    public void onAccelerateError(Throwable t) {
        ErrorLogger.getInstance().logError(t);
        if (listener != null) {
            listener.onError(R.string.dialog_about_unable_to_cancel_order_title);
        }

    }

    /**
     * Forces a full reload: it rereads the saved JSON, then refetches, stores, reclassifies and
     * restores through initializeOnce.
     */
    public void reloadState() {
        initialized = false;
        loadSavedAccelerations();
        initializeOnce();
    }

    public void enableFooterButton() {
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }
    }

    /**
     * Restores the saved choice into the repository and the views; it needs saved data and attr.
     * In BOOLEAN mode, every saved object sets the matching common requirement. In the other
     * modes, only the first object is used, and only if its id equals attr's id.
     */
    public final void applySavedAccelerations() {
        if (savedAccelerations != null && savedAccelerations.size() > 0 && attr != null) {
            if (attrType == AttrType.BOOLEAN) {
                for (JsonElement el : savedAccelerations) {
                    if (el != null && el.isJsonObject()) {
                        JsonObject accelerationJson = el.getAsJsonObject();
                        if (accelerationJson != null) {
                            try {
                                // A missing id throws here; the catch below logs it and skips only
                                // this element.
                                long id = accelerationJson.get("id").getAsLong();
                                JsonElement boolElement = accelerationJson.get("bool_value");
                                // A missing or JSON-null bool_value counts as false.
                                boolean value = boolElement != null && !boolElement.isJsonNull() && boolElement.getAsBoolean();
                                List<Requirement> requirements = RequirementsRepository.getInstance().getCommonRequirements(Boolean.FALSE);
                                if (requirements != null && !requirements.isEmpty()) {
                                    for (Requirement r : requirements) {
                                        // Only the first common requirement with the matching id
                                        // is set.
                                        if (r != null && r.getRequirementId() == id) {
                                            Requirement.Value requirementValue = r.getValue();
                                            if (requirementValue != null) {
                                                requirementValue.setCurrentValue(value);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.getInstance().logError(e);
                            }
                        }
                    }
                }
            } else {
                JsonElement jAccelerations = savedAccelerations.get(0);
                if (jAccelerations != null && jAccelerations.isJsonObject()) {
                    JsonObject accelerationsObj = jAccelerations.getAsJsonObject();
                    if (accelerationsObj != null) {
                        try {
                            JsonElement jId = accelerationsObj.get("id");
                            JsonElement jValue = accelerationsObj.get("num_value");
                            // Both id and num_value must be present and not JSON null, otherwise
                            // nothing is restored.
                            if (jId != null && !jId.isJsonNull() && jValue != null && !jValue.isJsonNull()) {
                                long id = jId.getAsLong();
                                double value = jValue.getAsDouble();
                                if (attr.getRequirementId() == id) {
                                    Requirement.Value requirementValue = attr.getValue();
                                    if (requirementValue != null) {
                                        if (requirementValue.isDecimalValue()) {
                                            requirementValue.setCurrentValue(value);
                                        } else {
                                            // Integer attributes take the value truncated toward
                                            // zero, so 2.9 becomes 2.
                                            requirementValue.setCurrentValue((long) value);
                                        }

                                        // The restored value is shown in whichever view the
                                        // current mode uses.
                                        if (attrType == AttrType.NUMBER) {
                                            showValueText(valueEdit, attr);
                                        } else if (attrType == AttrType.NUM_LIST) {
                                            showValueText(valueView, attr);
                                        }

                                        // Returning skips the zero reset below, which otherwise
                                        // runs after the BOOLEAN branch and after any failed
                                        // match.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                    }
                }
            }
        }

        // Shows 0 when nothing was restored. Once setupNumberField has installed its watcher, this
        // text also passes through it and sets attr to 0.
        if (valueEdit != null) {
            valueEdit.setText(String.valueOf(0));
        }

        if (valueView != null) {
            valueView.setText(String.valueOf(0));
        }
    }

    /**
     * Forwards attr's value to applyToRequirements only when it is non-negative and differs from
     * lastAccelerationValue; attr must not be null. NUM_LIST compares whole values as doubles and
     * fractional ones by their truncated part, so 2.5 against a last value of 2.0 compares 2 with
     * 2 and is not forwarded. applyToRequirements records the value only for NUMBER, so NUM_LIST
     * values are compared against whatever was recorded last.
     */
    public final void applyIfChanged() {
        Requirement.Value value = attr.getValue();
        if (value != null) {
            if (attrType == AttrType.NUMBER) {
                if (value.isDecimalValue()) {
                    double doubleValue = value.getDecimalValue();
                    if (doubleValue != lastAccelerationValue && doubleValue >= 0.0D) {
                        applyToRequirements();
                    }
                } else {
                    long longValue = value.getNumberValue();
                    if (longValue != (long) lastAccelerationValue && longValue >= 0L) {
                        applyToRequirements();
                    }
                }
            } else if (attrType == AttrType.NUM_LIST) {
                double doubleValue = value.getDecimalValue();
                if (doubleValue - (double) ((int) doubleValue) == 0.0D) {
                    if (doubleValue != lastAccelerationValue && doubleValue >= 0.0D) {
                        applyToRequirements();
                    }
                } else {
                    long longValue = (long) doubleValue;
                    if (longValue != (long) lastAccelerationValue && doubleValue >= 0.0D) {
                        applyToRequirements();
                    }
                }
            }
        }
    }

    public AccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Never below 1, so the starting value of -1 reads as 1.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastAccelerationValue, 1.0D);
    }

    /**
     * Writes a value into a text view. The first branch tests the passed attr's value, and the
     * inner branches test this.attr's value. A decimal with reported decimal places goes through
     * FractionFormatter with grouped formatting; one with none is shown as its integer part in
     * integerFormat, so 3.0 shows as "3". Right-to-left layouts get their digits from
     * latinToArabicDigits. A null view or value does nothing.
     */
    public final void showValueText(TextView valueEdit, Requirement attr) {
        Requirement.Value value = attr.getValue();

        if (value != null && valueEdit != null) {
            String str;
            if (value.isDecimalValue()) {
                if (this.attr.getValue().isDecimalValue()) {
                    float floatValue = (float) value.getDecimalValue();
                    str = String.valueOf(floatValue);
                    int decimalPlaces = NumberUtils2.countDecimalPlaces(floatValue);
                    if (decimalPlaces > 0) {
                        // This changes the shared decimalFormat, which updateNameAndValue also
                        // uses.
                        decimalFormat.setMinimumFractionDigits(0);
                        FractionFormatter formatter = new FractionFormatter(decimalFormat, decimalPlaces);
                        String formattedNumber = formatter.formatWithDigitsOf(str, floatValue);
                        if (SystemUtils.isLeftToRight()) {
                            valueEdit.setText(formattedNumber);
                        } else {
                            valueEdit.setText(NumberUtils2.latinToArabicDigits(NumberUtils2.replaceArabicDecimalSeparator(formattedNumber)));
                        }
                    } else if (SystemUtils.isLeftToRight()) {
                        valueEdit.setText(integerFormat.format((int) floatValue));
                    } else {
                        valueEdit.setText(NumberUtils2.latinToArabicDigits(NumberUtils2.latinToArabicDigits(integerFormat.format((int) floatValue))));
                    }
                } else if (SystemUtils.isLeftToRight()) {
                    valueEdit.setText(String.valueOf(this.attr.getValue().getNumberValue()));
                } else {
                    valueEdit.setText(NumberUtils2.latinToArabicDigits(String.valueOf(this.attr.getValue().getNumberValue())));
                }
            } else {
                long longValue = value.getNumberValue();
                if (SystemUtils.isLeftToRight()) {
                    valueEdit.setText(String.valueOf(longValue));
                } else {
                    valueEdit.setText(NumberUtils2.latinToArabicDigits(String.valueOf(longValue)));
                }
            }
        }
    }

    /**
     * setFilters replaces the field's existing filters. Decimal attributes get
     * FixedSeparatorsFilter; integer ones get ConfigurableDigitsFilter, which allows the grouping
     * separator, plus "-" when negatives are allowed. Only left-to-right layouts add a
     * NumberTextWatcher, configured with the fraction length (0 for integers) and the bounds.
     */
    public final void setupInputFilters(EditText valueEdit, String decimalSeparator, String groupingSeparator) {
        if (attr.getValue().isDecimalValue()) {
            valueEdit.setFilters(new InputFilter[]{new FixedSeparatorsFilter()});
            if (SystemUtils.isLeftToRight()) {
                valueEdit.addTextChangedListener(new NumberTextWatcher(valueEdit, groupingSeparator, decimalSeparator, attr.getValue().getTypeNumFracLen(), attr.getValue().getTypeNumMaxValue(), attr.getValue().getTypeNumMinValue()));
            }
        } else {
            String allowedChars = attr.getValue().negativeValuesAllowed() ? "-" + groupingSeparator : groupingSeparator;

            ConfigurableDigitsFilter filter = new ConfigurableDigitsFilter();
            filter.setSeparators(allowedChars);
            valueEdit.setFilters(new InputFilter[]{filter});
            if (SystemUtils.isLeftToRight()) {
                valueEdit.addTextChangedListener(new NumberTextWatcher(valueEdit, groupingSeparator, decimalSeparator, 0, attr.getValue().getTypeNumMaxValue(), attr.getValue().getTypeNumMinValue()));
            }
        }
    }

    /**
     * A decimal value of exactly 0 falls back to the integer value, so decimal 0 with number 5
     * shows "5". Whole results use integerFormat; the others use FractionFormatter with the
     * counted decimals.
     */
    public final void updateNameAndValue() {
        if (attr != null) {
            if (attrNameView != null) {
                attrNameView.setText(attr.getName());
            }

            if (valueView != null) {
                Requirement.Value requirementValue = attr.getValue();
                if (requirementValue != null) {
                    double value = requirementValue.getDecimalValue() == 0.0D ? (double) requirementValue.getNumberValue() : requirementValue.getDecimalValue();
                    int intValue = (int) value;
                    if (value - (double) intValue == 0.0D) {
                        valueView.setText(integerFormat.format((long) intValue));
                    } else {
                        String strValue = String.valueOf(value);
                        if (!strValue.isEmpty()) {
                            int decimals = NumberUtils2.countDecimalPlaces((float) value);
                            FractionFormatter formatter = new FractionFormatter(decimalFormat, decimals);
                            String formatted = formatter.formatWithDigitsOf(strValue, value);
                            valueView.setText(formatted);
                        }
                    }
                }
            }
        }

    }

    /**
     * Step wiring needs attr and all three views. The text watcher is added last, so the initial
     * showValueText is not parsed and forwarded by it.
     */
    public final void setupNumberField() {
        if (attrNameView != null) {
            attrNameView.setText(attr.getName());
        }

        if (minusButton != null && valueEdit != null && plusButton != null && attr != null) {
            String decimalSeparator = NumberUtils2.getDecimalSeparator2();
            String groupingSeparator = NumberUtils2.getGroupingSeparator2();
            setupStepButton(minusButton, valueEdit, RequirementsAdapter2.StepDirection.SUB, attr, decimalSeparator);
            setupStepButton(plusButton, valueEdit, RequirementsAdapter2.StepDirection.ADD, attr, decimalSeparator);
            setNumberFieldTouchHandlers(valueEdit);
            setNumberFieldMaxWidth(valueEdit);
            setupInputFilters(valueEdit, decimalSeparator, groupingSeparator);
            showValueText(valueEdit, attr);
            setNumberFieldTextWatcher(valueEdit);
        }
    }

    /**
     * Stores copies of the non-null accelerations as the repository's common requirements, which
     * setAcceleration, applyToRequirements and applySavedAccelerations later edit. An empty or
     * all-null list stores nothing and leaves the previous entries in place.
     */
    public final void storeAccelerations() {
        if (accelerations != null && !accelerations.isEmpty()) {
            List<Requirement> inMemoryRepository = new ArrayList<>();

            for (Requirement a : accelerations) {
                if (a != null) {
                    inMemoryRepository.add(new Requirement(a));
                }
            }

            if (!inMemoryRepository.isEmpty()) {
                RequirementsRepository.getInstance().storeCommonRequirements(inMemoryRepository);
            }

        }
    }

    /**
     * Opens only when the view is hosted in a BaseActivity2, attr exists and editing is unlocked;
     * the dialog's result comes back through onValueSelected.
     */
    public final void openAttrDialog() {
        if (getContext() instanceof BaseActivity2 && attr != null && canAccelerate) {
            cancelRequest();
            FragmentActivity activity = (BaseActivity2) this.getContext();
            AttrListDialog dialog = new AttrListDialog();
            dialog.setRequirement(attr);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }

    }

    /**
     * Loads lazily when neither the list nor attr exists, reclassifies on every call, and
     * refreshes the footer as a side effect.
     */
    public boolean isNumericAttr() {
        if (accelerations == null && attr == null) {
            loadAccelerations();
        }

        detectAttrType();
        updateFooterPrice();
        return attrType == AttrType.NUM_LIST || attrType == AttrType.NUMBER;
    }

    /**
     * Each attach discards the pending-change flag and reapplies the saved JSON, so a view shown
     * again displays the stored choice.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        valueChanged = false;
        loadSavedAccelerations();
        applySavedAccelerations();
    }

    /**
     * Hides the keyboard from the number field and drops the pending-change flag before detaching.
     */
    @Override
    public void onDetachedFromWindow() {
        if (valueEdit != null) {
            hideKeyboard(valueEdit);
        }

        valueChanged = false;
        super.onDetachedFromWindow();
    }

    /**
     * With a pending change, the footer becomes the apply button. Otherwise it needs payment
     * options, a current client and a created order, and leaves the footer untouched when any is
     * missing. With bonuses, tracked orders subtract min(bonusSum, bonusMax) and untracked ones
     * the full bonusSum, floored at 0. For an amount of 500 with bonus 200 and max 150, that gives
     * 350 when tracked or 300 when untracked.
     */
    public void updateFooterPrice() {
        if (valueChanged) {
            if (footerButton != null) {
                footerButton.setWithoutDiscountPrice((String) null);
                footerButton.setTypedText(R.string.accelearation_button_applay_msg, FooterButtonView.ButtonType.SINGLE);
            }

        } else {
            PaymentManager paymentManager = PaymentManager.getInstance();
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
            ClientInfo profile = ClientInfoManager.getInstance().getCurrentClient();
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            if (paymentOptions != null && profile != null && order != null) {
                int orderCrewId = order.getCrewGroupId();
                CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(orderCrewId);
                boolean isOrderTracked = paymentManager.isOrderTracked();
                double bonusSum = paymentOptions.getBonusSum();
                double bonusMax = profile.getBonusMax();
                double currentOrderAmount = this.getCurrentOrderAmnt();
                currentOrderAmount = Math.max(currentOrderAmount, 0.0D);
                // The "~" prefix marks a price whose estimate is not final.
                String tilde = this.isEstimateFinal(crewType) ? "" : "~";
                String estimatePrice = String.format("%1$s%2$s", tilde, paymentManager.formatBonus(currentOrderAmount));
                if (bonusSum > 0.0D) {
                    if (isOrderTracked) {
                        double discountedCost = Math.max(currentOrderAmount - Math.min(bonusSum, bonusMax), 0.0D);
                        String discountPrice = String.format("%1$s%2$s", tilde, paymentManager.formatBonus(discountedCost));
                        // When isRecentAddressesEnabled is false, only the undiscounted price is
                        // set and the button text is left as it was.
                        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
                            footerButton.setTypedTextWithResource(discountPrice, R.string.user_photo_select_dialog_negative, FooterButtonView.ButtonType.DOUBLE_WORD);
                            footerButton.setWithoutDiscountPrice(estimatePrice);
                        } else {
                            footerButton.setWithoutDiscountPrice(estimatePrice);
                        }
                    } else {
                        double discountedCost = Math.max(currentOrderAmount - bonusSum, 0.0D);
                        String discountPrice = String.format("%1$s%2$s", tilde, paymentManager.formatBonus(discountedCost));
                        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
                            footerButton.setTypedTextWithResource(discountPrice, R.string.user_photo_select_dialog_negative, FooterButtonView.ButtonType.DOUBLE_WORD);
                            footerButton.setWithoutDiscountPrice(estimatePrice);
                        } else {
                            footerButton.setWithoutDiscountPrice(estimatePrice);
                        }
                    }
                } else if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
                    footerButton.setTypedTextWithResource(estimatePrice, R.string.user_photo_select_dialog_negative, FooterButtonView.ButtonType.DOUBLE_WORD);
                    footerButton.setWithoutDiscountPrice((String) null);
                } else {
                    footerButton.setWithoutDiscountPrice((String) null);
                    footerButton.setText(this.getContext().getString(R.string.user_photo_select_dialog_negative));
                }
            }

        }
    }

    /**
     * Unlocks the controls and recomputes the footer.
     */
    public void enableAcceleration() {
        setCanAccelerate(true);
        updateFooterPrice();
    }

    /**
     * Copies attr's value into every common requirement that has the same id. NUMBER also records
     * the value in lastAccelerationValue; NUM_LIST copies the raw current value without recording
     * it; other types change nothing.
     */
    public final void applyToRequirements() {
        Requirement.Value attrValue = attr.getValue();
        List<Requirement> requirements = RequirementsRepository.getInstance().getCommonRequirements(Boolean.FALSE);
        if (requirements != null && !requirements.isEmpty() && attrValue != null) {
            for (Requirement r : requirements) {
                if (r != null && r.getRequirementId() == attr.getRequirementId()) {
                    if (attrType != AttrType.NUMBER) {
                        if (attrType == AttrType.NUM_LIST) {
                            r.getValue().setCurrentValue(attrValue.getCurrentValue());
                        }
                    } else if (attrValue.isDecimalValue()) {
                        double doubleValue = attrValue.getDecimalValue();
                        r.getValue().setCurrentValue(doubleValue);
                        lastAccelerationValue = doubleValue;
                    } else {
                        long longValue = attrValue.getNumberValue();
                        r.getValue().setCurrentValue(longValue);
                        lastAccelerationValue = (double) longValue;
                    }
                }
            }

        }
    }

    public void setAccelerationCompletedListener(AccelerationsView.AccelerationListener listener) {
        this.listener = listener;
    }

    /**
     * Disabled controls are dimmed to 0.45 opacity. The recycler is only dimmed; its taps are
     * blocked by the canAccelerate check in setAcceleration.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        float opacity = canAccelerate ? 1.0F : 0.45F;
        if (valueEdit != null) {
            valueEdit.setEnabled(canAccelerate);
            valueEdit.setAlpha(opacity);
        }

        if (minusButton != null) {
            minusButton.setEnabled(canAccelerate);
            minusButton.setClickable(canAccelerate);
            minusButton.setAlpha(opacity);
        }

        if (plusButton != null) {
            plusButton.setEnabled(canAccelerate);
            plusButton.setClickable(canAccelerate);
            plusButton.setAlpha(opacity);
        }

        if (listAttrView != null) {
            listAttrView.setEnabled(canAccelerate);
            listAttrView.setClickable(canAccelerate);
            listAttrView.setAlpha(opacity);
        }

        if (accelerationsRecycler != null) {
            accelerationsRecycler.setAlpha(opacity);
        }

    }

    public void setDisplayState(AccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListenOrderStateUpdate(boolean listenOrderStateUpdate) {
        this.listenOrderStateUpdate = listenOrderStateUpdate;
    }

    /**
     * Editor chosen by detectAttrType: a list of boolean options, a numeric stepper, or a value
     * picked from a list dialog.
     */
    public enum AttrType {
        BOOLEAN,
        NUMBER,
        NUM_LIST;

    }

    /**
     * Events sent to the host: acceleration started, scroll ability, an error message resource,
     * and a close request.
     */
    public interface AccelerationListener {
        void onAccelerationStarted();

        void onScrollState(boolean canScrollDown, boolean canScrollUp);

        void onError(int messageRes);

        void onCloseRequested();
    }

    public interface Callback {
        void onCompleted();
    }

    /**
     * Stored and returned for the host through setDisplayState and getDisplayState; the
     * constructor sets HIDDEN.
     */
    public static enum DisplayState {
        VISIBLE,
        HIDDEN;

    }
}
