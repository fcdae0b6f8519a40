/*
 * Auction price editor: a custom view with an editable amount field, plus and minus step buttons,
 * hints and an info line, backed by order, payment and crew-type singletons. The display mode
 * picks where the crew type, base cost and default amount come from, so setDisplayMode should be
 * called before showAlert. showAlert refreshes the whole view in a fixed order and validates last.
 * Each text change re-checks the amount against the min/max bounds, recolors the field and sends
 * validity to the listener. Programmatic writes turn off textWatcherEnabled so they do not
 * overwrite currentAmount, and applyAmount pushes the current amount to the listener and records
 * it for hasChanges.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import logging.ErrorLogger;

import java.text.DecimalFormat;
import java.text.ParseException;

public class AuctionAmountView extends BaseCustomView {

    /**
     * Grouped-digit format shared by every instance; the FractionFormatter calls use it to build
     * the amount text.
     */
    public static final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();
    /**
     * Static drawables are built lazily with the first instance's context and then reused by later
     * instances until clearDrawableCache runs.
     */
    public static Drawable subValueDrawable;
    public static Drawable addValueDrawable;
    /**
     * Stays UNKNOWN until setDisplayMode; in UNKNOWN getCurrentCrewType returns null, so
     * validation, stepping and hints do nothing.
     */
    public DisplayMode displayMode = DisplayMode.UNKNOWN;
    public TextView requestHint;
    public TextView basePriceHint;
    public EditText amountField;
    /**
     * Null until the first watched text change or set(); changeAmount treats null as 0 and
     * hasChanges reports no change while it is null.
     */
    public Double currentAmount;
    public TextView auctionInfo;
    public TextView title;
    public TextView backToTariffButton;
    public View minusButton;
    public View plusButton;
    public FrameLayout draggableContainer;
    public boolean textWatcherEnabled = true; //флаг разрешения реакции на изменения в EditText
    public AmountListener listener;
    /**
     * Written only by setErrorState; isValidOrEmpty still accepts an empty field even when this is
     * false.
     */
    public boolean valid = true;

    public AuctionAmountView(Context context) {
        super(context);
        initView();
    }

    /**
     * Drops the shared drawables so the next getSubValue/getAddValue builds them again.
     */
    public static void clearDrawableCache() {
        subValueDrawable = null;
        addValueDrawable = null;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    public View getEditView() {
        return amountField;
    }

    public final boolean isOrderCostAvailable() {
        return PaymentManager.getInstance().isAuctionOrder();
    }

    /**
     * Also true outside MAIN_SCREEN even when no auction applies; updateBackToTariffVisibility
     * shows the back link only when this is false.
     */
    public final boolean canChangeCost() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        return orderFacade != null && (orderFacade.isAuctionApplicable() || displayMode != DisplayMode.MAIN_SCREEN);
    }

    public boolean isValidOrEmpty() {
        return valid || isAmountEmpty();
    }

    /**
     * A null Editable counts as not empty here.
     */
    public final boolean isAmountEmpty() {
        return amountField.getText() != null
               && amountField.getText().toString().isEmpty();
    }

    /**
     * The watcher flag is turned off around setText so clearing the field leaves currentAmount at
     * its last value.
     */
    public void clearAmount() {
        textWatcherEnabled = false;
        amountField.setText(null);
        textWatcherEnabled = true;
    }

    /**
     * Views must be looked up before the listeners are wired, because the setup methods
     * dereference the fields that findViews fills.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_amnt_view, this, true);

        findViews();
        setUpTextWatcher();
        setUpButtons();
        setUpBackToTariffListener();
    }

    private void findViews() {
        title = findViewById(R.id.view_title);
        amountField = findViewById(R.id.request_view_amnt);
        requestHint = findViewById(R.id.request_view_hint);
        requestHint.setGravity(Gravity.CENTER_HORIZONTAL);
        basePriceHint = findViewById(R.id.base_price_hint);
        basePriceHint.setGravity(Gravity.CENTER_HORIZONTAL);
        minusButton = findViewById(R.id.auction_amount_minus);
        plusButton = findViewById(R.id.auction_amount_plus);
        auctionInfo = findViewById(R.id.auction_info);
        auctionInfo.setVisibility(GONE);
        draggableContainer = findViewById(R.id.draggable_container);
        backToTariffButton = findViewById(R.id.back_to_tariff);
        backToTariffButton.setText(R.string.auction_back_to_tariff);
        backToTariffButton.setPaintFlags(backToTariffButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Closes the keyboard and drops focus on the Done action.
     */
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountField.clearFocus();
            hideKeyboard(v);
        }
        // Returns true for every action id, so the editor action is always consumed, not only
        // Done.
        return true;
    }

    public final void setUpBackToTariffListener() {
        backToTariffButton.setOnClickListener((v) -> onBackToTariffClick(v));
    }

    /**
     * Acts only when no auction applies. The listener first gets the preliminary cost from
     * resetToPreliminaryCost, then 0, then onReset.
     */
    public final void onBackToTariffClick(View v) {
        if (!OrderFacade.getInstance().isAuctionApplicable()) {
            resetToPreliminaryCost();
            if (listener != null) {
                listener.onAmountChanged(0);
            }
            notifyReset();
        }
    }

    public final void notifyReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    /**
     * Uses the preliminary cost for the current crew type when both the info and the crew type
     * exist, and the default request amount otherwise.
     */
    public final void resetToPreliminaryCost() {
        OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance()
                .getPreliminaryInfo();
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();

        double preliminaryCost = orderPreliminaryInfo != null && crewType != null ?
                orderPreliminaryInfo.getCostForCrewGroup(crewType).getCost() : getDefaultRequestAmount();
        // A negative cost leaves the field untouched, but the listener below still gets that
        // value.
        if (preliminaryCost >= 0) {
            FractionFormatter formatter = new FractionFormatter(decimalFormat,
                                                                PaymentManager.getInstance().getHelperValue());
            String preliminaryCostStr = String.valueOf(preliminaryCost);
            formatter.formatWithDigitsOf(preliminaryCostStr, preliminaryCost);
            String formattedValueWithZeros = formatter.formatWithDigitsOf(preliminaryCostStr, preliminaryCost);
            amountField.setText(formattedValueWithZeros);
        }
        // The text was set with the watcher still on, so currentAmount is updated by the watcher
        // too whenever a listener is attached.
        if (listener != null) {
            listener.onAmountChanged(preliminaryCost);
        }
    }

    /**
     * Like resetToPreliminaryCost, but it uses only the default amount and does not notify the
     * listener.
     */
    public final void resetToDefaultAmount() {
        double defaultAmount = getDefaultRequestAmount();

        if (defaultAmount >= 0) {
            FractionFormatter formatter = new FractionFormatter(decimalFormat,
                                                                PaymentManager.getInstance().getHelperValue());
            String defaultAmountStr = String.valueOf(defaultAmount);
            formatter.formatWithDigitsOf(defaultAmountStr, defaultAmount);
            String formattedValueWithZeros = formatter.formatWithDigitsOf(defaultAmountStr, defaultAmount);
            amountField.setText(formattedValueWithZeros);
        }
    }

    /**
     * On MAIN_SCREEN this takes the auction cost and falls back to getMinValue when the cost is 0
     * or less. In other modes it takes the payment options' total sum, or the auction cost when
     * there are no options.
     */
    private double getDefaultRequestAmount() {
        double defaultAmount;
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            defaultAmount = PaymentManager.getInstance().getAuctionCost();
            if (defaultAmount <= 0) {
                defaultAmount = getMinValue();
            }
        } else {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            defaultAmount = options != null ? options.getTotalSum() : PaymentManager.getInstance().getAuctionCost();
        }
        return defaultAmount;
    }

    /**
     * Returns PaymentManager's getCrewName value, which formatAmountText and changeAmount pass to
     * String.format as the pattern; "%.2f" is used only when there is no manager.
     */
    private String getFloatFormatOrDefault() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager != null
               ? paymentManager.getCrewName()
               : "%.2f";
    }

    /**
     * Both buttons get the cached pressable drawables, so every instance shares the same Drawable
     * objects.
     */
    public final void setUpButtons() {
        minusButton.setBackground(getSubValue());
        minusButton.setOnClickListener(v -> onMinusClick(v));
        plusButton.setBackground(getAddValue());
        plusButton.setOnClickListener(v -> onPlusClick(v));
    }

    public void clearInputFocus() {
        hideKeyboard(amountField);
        amountField.clearFocus();
    }

    /**
     * Focus is cleared before stepping so the amount is not edited while it changes.
     */
    public final void onMinusClick(View v) {
        clearInputFocus();
        amountField.clearFocus();
        changeAmount(ChangeDirection.SUBTRACTION);
    }

    public final void onPlusClick(View v) {
        clearInputFocus();
        amountField.clearFocus();
        changeAmount(ChangeDirection.ADDITION);
    }

    public enum ChangeDirection {
        ADDITION,
        SUBTRACTION
    }

    /**
     * Steps the amount by the crew type's auction cost step and sets the field state from the
     * bounds before writing the new text. Example: currentAmount 100, step 10, SUBTRACTION gives
     * 90; with min 95 that counts as an error.
     */
    public final void changeAmount(ChangeDirection changeDirection) {
        CrewType currentCrewType = getCurrentCrewType();
        if (currentCrewType != null) {
            double minAuctionCost = computeMinCost(currentCrewType);
            double maxAuctionCost = computeMaxCost(currentCrewType);
            double auctionCostStep = getAuctionCostStep(currentCrewType);

            // A null amount starts the step from 0.
            Double lastAmount = currentAmount != null ? currentAmount : 0.0;
            // Clamped at 0, so subtracting a step of 10 from 5 yields 0, not -5.
            double newAmount = Math.max(0.0, changeDirection == ChangeDirection.ADDITION
                                             ? lastAmount + auctionCostStep : lastAmount - auctionCostStep);
            // At 0 the state is normal and the minus button is dimmed and disabled; in every other
            // branch it is enabled again.
            if (newAmount <= 0) {
                setErrorState(false);
                setInfo(false);
                setButtonEnabled(minusButton, true);
            } else if (newAmount < minAuctionCost) {
                setErrorState(true);
                setInfo(true);
                setButtonEnabled(minusButton, false);
            } else if (newAmount > maxAuctionCost) {
                setErrorState(true);
                setInfo(true);
                setButtonEnabled(minusButton, false);
            } else {
                setErrorState(false);
                setInfo(false);
                setButtonEnabled(minusButton, false);
            }
            // The text is written with the watcher on, so onTextChanged re-parses it into
            // currentAmount when a listener exists.
            String crewName = PaymentManager.getInstance().getCrewName();
            amountField.setText(String.format(crewName, newAmount));
        }
    }

    /**
     * Edits are re-validated in afterTextChanged, which uses the same bound rules as
     * updateValidation.
     */
    public final void setUpTextWatcher() {
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                title.setText(getHeader());

                // currentAmount follows typed text only when a listener is set and the change was
                // not made by set() or clearAmount().
                if (listener != null && textWatcherEnabled) {
                    currentAmount = getValue();
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Shrinks the font for long text. Example: 12 characters use the small size, 17 or
                // more use the extra-small size, and 10 or fewer use the normal size.
                int symbolCount = text.toString().length();
                int newSize;
                if (symbolCount > 16) {
                    newSize = (int) (getResources().getDimension(R.dimen.auction_amount_text_size_extra_small));
                } else if (symbolCount > 10) {
                    newSize = (int) (getResources().getDimension(R.dimen.auction_amount_text_size_small));
                } else {
                    newSize = (int) (getResources().getDimension(R.dimen.auction_amount_text_size));
                }
                amountField.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                CrewType currentCrewType = getCurrentCrewType();
                if (currentCrewType != null) {
                    double minAuctionCost = computeMinCost(currentCrewType);
                    double maxAuctionCost = computeMaxCost(currentCrewType);
                    double currentValue = getValue();
                    // A value of 0 or less, which includes empty or unparseable text, dims and
                    // disables the minus button.
                    setButtonEnabled(minusButton, currentValue <= 0);
                    boolean isError = false;
                    // A bound of 0 or less counts as no bound. Example: min 170, max 230, value
                    // 250 is an error; with max 0 the same value passes.
                    if (currentValue > maxAuctionCost && maxAuctionCost > 0) {
                        isError = true;
                    } else if (currentValue < minAuctionCost && minAuctionCost > 0) {
                        isError = true;
                    }
                    setErrorState(isError);
                    setInfo(isError);
                }
            }
        });
        amountField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    /**
     * Built once on first use and stored in the static field.
     */
    private Drawable getSubValue() {
        if (subValueDrawable == null) {
            subValueDrawable = BitmapUtils.createPressableDrawable(
                    getContext(),
                    R.drawable.ic_sub_value,
                    R.color.accent,
                    R.color.accent_darken);
        }
        return subValueDrawable;
    }

    private Drawable getAddValue() {
        if (addValueDrawable == null) {
            addValueDrawable = BitmapUtils.createPressableDrawable(
                    getContext(),
                    R.drawable.ic_add_value,
                    R.color.accent,
                    R.color.accent_darken);
        }
        return addValueDrawable;
    }

    /**
     * Updates the colors and the valid flag on every call, but the listener is only told while the
     * view is attached to a window.
     */
    private void setErrorState(boolean isError) {
        if (isError) {
            amountField.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_mark_color)));
            amountField.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
            valid = false;
        } else {
            amountField.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accent)));
            amountField.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            valid = true;
        }
        if (listener != null && isAttachedToWindow()) {
            // an empty field is not reported as invalid
            listener.onValidityChanged(isError && !isAmountEmpty());
        }
    }

    /**
     * The info line is made visible on every call, even though findViews hides it at first, so any
     * validation pass reveals it.
     */
    private void setInfo(boolean isError) {
        if (isError) {
            auctionInfo.setText(R.string.auction_cost_error_msg);
            auctionInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
        } else {
            auctionInfo.setText(R.string.auction_view_desc);
            auctionInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.auction_cost_error_msg_normal_color));
        }
        auctionInfo.setVisibility(VISIBLE);
    }

    /**
     * Treats doubles within 1e-9 of each other as equal, so small rounding differences do not
     * count as a change.
     */
    public final boolean isSameAmount(double first, double second) {
        return Math.abs(first - second) < 1e-09;
    }

    /**
     * The step buttons are shown only when this is true, that is, when a crew type resolves and
     * its step is greater than 0.
     */
    public final boolean hasAuctionCostStep() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && currentCrewType.getAuctionCostStep() > 0;
    }

    /**
     * Only SELECT_CREW prefers the payment options' total; MAIN_SCREEN and UNKNOWN both read
     * PaymentManager's auction cost.
     */
    private double getAuctionCost() {
        if (displayMode == DisplayMode.SELECT_CREW) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            return options != null ? options.getTotalSum() : PaymentManager.getInstance().getAuctionCost();
        }

        return PaymentManager.getInstance().getAuctionCost();
    }

    public final double getAuctionCostStep(CrewType crewType) {
        return crewType.getAuctionCostStep();
    }

    public boolean isAuctionSupported() {
        return true;
    }

    private String getHeader() {
        String c = getResources().getString(R.string.auction_your_price_msg);
        return TextHelper.capitalize(c);
    }

    /**
     * Always uses the globally current crew type, whatever the display mode, and hides the hint
     * when the base cost is 0 or less.
     */
    public final void updateBasePriceHint() {
        double baseCost = getBaseCost(DraraRexManager.getInstance().getCurrentCrewType(), OrderFacade.getInstance().getPreliminaryInfo());
        if (baseCost > 0) {
            basePriceHint.setText(String.format(getResources().getString(R.string.base_price_hint_msg),
                                                String.format(PaymentManager.getInstance().getFormatPattern(), baseCost)));
            basePriceHint.setVisibility(View.VISIBLE);
        } else {
            basePriceHint.setText(null);
            basePriceHint.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "min max" hint text, leaving out any bound that is 0 or less.
     */
    private String getHint() {
        CrewType currentCrewType = getCurrentCrewType();
        if (currentCrewType != null) {
            double minAuctionCost = computeMinCost(currentCrewType);
            double maxAuctionCost = computeMaxCost(currentCrewType);

            String format = PaymentManager.getInstance().getFormatPattern();
            String minHint = minAuctionCost > 0 ? String.format(getResources().getString(R.string.auction_min_hint), String.format(format, minAuctionCost)) : "";
            String maxHint = maxAuctionCost > 0 ? String.format(getResources().getString(R.string.auction_max_hint), String.format(format, maxAuctionCost)) : "";
            // Trimming removes the joining space when one side is empty; if both are empty the
            // result is null, which clears the hint text.
            String resultHint = String.format("%s %s", minHint, maxHint).trim();

            return !resultHint.isEmpty() ? resultHint : null;
        }

        return null;
    }

    /**
     * MAIN_SCREEN uses the globally selected crew type, and SELECT_CREW looks one up by the
     * created order's crew group id. Null is returned in UNKNOWN mode or when there is no created
     * order.
     */
    private CrewType getCurrentCrewType() {
        CrewType result = null;
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            result = DraraRexManager.getInstance().getCurrentCrewType();
        } else if (displayMode == DisplayMode.SELECT_CREW) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            if (order != null) {
                int crewGroupId = order.getCrewGroupId();
                result = DraraRexManager.getInstance().getCrewTypeById(crewGroupId);
            }
        }
        return result;
    }

    /**
     * Without preliminary info, or with a max percent of 0 or less, the crew type's fixed max
     * auction cost is used.
     */
    public final double computeMaxCost(CrewType crewType) {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null || crewType.getAuctionMaxPercent() <= 0) {
            return crewType.getMaxAuctionCost();
        }

        double cost;
        double percent;

        // base cost raised by the allowed percentage
        cost = getBaseCost(crewType, preliminaryInfo);
        // Example: base 200 and max percent 15 give 30, so the maximum is 230.
        percent = cost / 100 * crewType.getAuctionMaxPercent();

        return percent + cost;
    }

    /**
     * Without preliminary info, or with a min percent of 0 or less, the crew type's fixed min
     * auction cost is used.
     */
    public final double computeMinCost(CrewType crewType) {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null || crewType.getAuctionMinPercent() <= 0) {
            return crewType.getMinAuctionCost();
        }

        double cost;
        double percent;

        // base cost lowered by the allowed percentage, never below zero
        cost = getBaseCost(crewType, preliminaryInfo);
        // Example: base 200 and min percent 15 give 30, so the minimum is 170; a percent over 100
        // is clamped to 0.
        percent = cost / 100 * crewType.getAuctionMinPercent();

        return Math.max(0.0, cost - percent);
    }

    /**
     * In SELECT_CREW with an order this is the order's auction default cost, and in MAIN_SCREEN
     * with preliminary info it is that crew group's cost. Otherwise it is the current crew type's
     * min cost, or 0 when there is no crew type.
     */
    public final double getBaseCost(CrewType crewType, OrderPreliminaryInfo preliminaryInfo) {
        double cost;
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (displayMode == DisplayMode.SELECT_CREW && order != null) {
            cost = order.getAuctionDefaultCost();
        } else if (displayMode == DisplayMode.MAIN_SCREEN && preliminaryInfo != null) {
            cost = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
        } else {
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                cost = currentCrewType.getMinCost();
            } else {
                cost = 0;
            }
        }
        return cost;
    }

    /**
     * Returns 0 for null, empty, unparseable, zero or negative text, so callers cannot tell "no
     * amount" from an invalid one.
     */
    public double getValue() {
        double result = 0.0;
        if (amountField.getText() != null) {
            String s = amountField.getText().toString();
            if (!s.isEmpty()) {
                // The grouping and decimal characters come from NumberUtils2, so the parsing
                // follows the same separators the formatter uses.
                char decimalSeparator = NumberUtils2.getDecimalSeparator2().charAt(0);
                char groupingSeparator = NumberUtils2.getGroupingSeparator2().charAt(0);
                try {
                    Number number = NumberUtils2.parseWithSeparators(s, groupingSeparator, decimalSeparator);
                    if (number != null) {
                        double parsed = number.doubleValue();
                        if (parsed > 0) {
                            result = parsed;
                        }
                    }
                } catch (ParseException e) {
                    // Parse failures are logged and the result stays 0, so validation treats bad
                    // text the same as an empty field.
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        return result;
    }

    /**
     * The order cost when it is positive, otherwise 0.
     */
    public double getMinValue() {
        double minValue = 0.0;
        double orderCost = OrderFacade.getInstance().getOrderCost();
        if (orderCost > minValue) {
            minValue = orderCost;
        }
        return minValue;
    }

    /**
     * Passing true dims the button to 0.45 alpha and turns off enabled, focusable and clickable;
     * passing false restores full alpha and all three.
     */
    public final void setButtonEnabled(View button, boolean enabled) {
        if (button != null) {
            if (enabled) {
                button.setAlpha(0.45f);
                button.setEnabled(false);
                button.setFocusable(false);
                button.setClickable(false);
            } else {
                button.setAlpha(1.0f);
                button.setEnabled(true);
                button.setFocusable(true);
                button.setClickable(true);
            }
        }
    }

    public final void updateAmountToAuctionCost() {
        double currentValue = getValue();
        double auctionCost = getAuctionCost();
        // Overwrites the field only when the auction cost is positive and differs from the parsed
        // value, so an equal or zero cost keeps what the user typed.
        if (!isSameAmount(currentValue, auctionCost) && auctionCost > 1e-09) {
            set(auctionCost);
        }
    }

    /**
     * Writes the formatted value without triggering the watcher's parse and then sets
     * currentAmount directly, so it holds the exact double, not a re-parsed string.
     */
    private void set(double value) {
        textWatcherEnabled = false;
        int helperValue = PaymentManager.getInstance().getHelperValue();
        FractionFormatter formatter = new FractionFormatter(decimalFormat, helperValue);
        String str = String.valueOf(value);
        formatter.formatWithDigitsOf(str, value);
        String formattedValueWithZeros = formatter.formatWithDigitsOf(str, value);
        amountField.setText(formattedValueWithZeros);
        // This must happen before the flag is turned back on, otherwise currentAmount could be
        // left holding a stale parse.
        currentAmount = value;
        textWatcherEnabled = true;
    }

    /** The amount last handed to the listener by applyAmount. */
    public Double appliedAmount;

    /**
     * Double.equals compares by value; a null appliedAmount counts as changed once currentAmount
     * is set.
     */
    public boolean hasChanges() {
        return currentAmount != null && !currentAmount.equals(appliedAmount);
    }

    /**
     * appliedAmount is recorded even when there is no listener or the amount is null.
     */
    public void applyAmount() {
        appliedAmount = currentAmount;
        if (listener != null && currentAmount != null) {
            listener.onAmountChanged(currentAmount);
        }
    }

    /**
     * Receives validity after each validation pass, amounts from applyAmount and the reset paths,
     * and onReset from the back-to-tariff link.
     */
    public interface AmountListener {
        void onValidityChanged(boolean valid);

        void onAmountChanged(double requestAmount);

        void onReset();
    }

    /**
     * Fills in the default amount when the field is empty or the order is not an auction order,
     * which replaces any amount written earlier in showAlert.
     */
    public final void updateAmountIfNeeded() {
        if (isAmountEmpty() || !isOrderCostAvailable()) {
            resetToDefaultAmount();
        }
    }

    /**
     * Does nothing until findViews has filled the core views.
     */
    public void requestLayoutOfViews() {
        if (isViewNotReady()) {
            return;
        }

        requestHint.requestLayout();
        auctionInfo.requestLayout();
        basePriceHint.requestLayout();
    }

    /**
     * Refreshes the whole view in order: visibility, texts, the amount (auction cost first, then
     * the default fallback), formatting, buttons, base hint, and validation last, so that the
     * check reads the final text.
     */
    @Override
    public void showAlert() {
        if (isViewNotReady()) {
            return;
        }

        updateBackToTariffVisibility();
        updateDraggableVisibility();
        updateHeaderAndHint();
        // Must run before updateAmountIfNeeded, which may replace this value with the default.
        updateAmountToAuctionCost();
        updateAmountIfNeeded();
        formatAmountText();
        updateButtonsVisibility();
        updateBasePriceHint();

        // Run last so the error colors and the listener's validity match the text that
        // formatAmountText produced.
        updateValidation();
    }

    /**
     * Uses the same bound rules as the text watcher's afterTextChanged; nothing happens when no
     * crew type resolves.
     */
    public final void updateValidation() {
        CrewType currentCrewType = getCurrentCrewType();
        if (currentCrewType != null) {
            double minAuctionCost = computeMinCost(currentCrewType);
            double maxAuctionCost = computeMaxCost(currentCrewType);
            double currentValue = getValue();
            setButtonEnabled(minusButton, currentValue <= 0);
            boolean isError = false;
            if (currentValue > maxAuctionCost && maxAuctionCost > 0) {
                isError = true;
            } else if (currentValue < minAuctionCost && minAuctionCost > 0) {
                isError = true;
            }
            setErrorState(isError);
            setInfo(isError);
        }
    }

    /**
     * Checks only these five views; other views are not checked.
     */
    public final boolean isViewNotReady() {
        return amountField == null
               || minusButton == null
               || plusButton == null
               || title == null
               || requestHint == null;
    }

    /**
     * The back link is shown exactly when the cost cannot be changed.
     */
    public final void updateBackToTariffVisibility() {
        boolean canChange = canChangeCost();
        backToTariffButton.setVisibility(canChange ? GONE : VISIBLE);
    }

    public final void updateButtonsVisibility() {
        int visibility = hasAuctionCostStep() ? View.VISIBLE : View.GONE;
        if (minusButton != null) {
            minusButton.setVisibility(visibility);
        }
        if (plusButton != null) {
            plusButton.setVisibility(visibility);
        }
    }

    /**
     * The draggable container is visible only in SELECT_CREW.
     */
    public final void updateDraggableVisibility() {
        draggableContainer.setVisibility(displayMode == DisplayMode.SELECT_CREW ? View.VISIBLE : View.GONE);
    }

    /**
     * Reparses the field and writes it back with the pattern from getFloatFormatOrDefault, with
     * the watcher on.
     */
    public final void formatAmountText() {
        String amountFormat = amountField != null && amountField.getText() != null
                              ? amountField.getText().toString()
                              : "";
        String floatFormat = getFloatFormatOrDefault();
        // Only the exact text "0" is replaced by getMinValue; any other text goes through
        // getValue, so unparseable text becomes 0.
        double amount = "0".equals(amountFormat) ? getMinValue() : getValue();

        if (amountField != null) {
            amountField.setText(String.format(floatFormat, amount));
        }
    }

    public final void updateHeaderAndHint() {
        if (title != null) {
            title.setText(getHeader());
        }

        if (requestHint != null) {
            requestHint.setText(getHint());
        }
    }

    /**
     * Takes effect on the next showAlert or validation pass; nothing is refreshed here.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(AmountListener listener) {
        this.listener = listener;
    }

    /**
     * UNKNOWN is the initial value and disables everything that depends on a crew type.
     */
    public enum DisplayMode {
        MAIN_SCREEN,
        SELECT_CREW,
        UNKNOWN
    }
}
