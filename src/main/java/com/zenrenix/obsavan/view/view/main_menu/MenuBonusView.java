/*
 * A payment-screen control that lets the user switch bonus payment on or off and pick either the
 * largest allowed bonus or a typed amount, in three modes: an order not yet created, a created
 * order, or an order being edited. In the first two modes values are read from and written to the
 * PaymentManager singleton, while edit mode works on the PaymentOptionsForEdit object passed to
 * setPaymentOptions, so setDisplayMode and setPaymentOptions must be called before showAlert binds
 * the views. bindBonusViews reads the stored state with listeners detached, then the switch, the
 * two radio items and the text watcher all route the chosen amount through setBonusCurrent, which
 * notifies the BonusChangeListener. The upper bound comes from getComputedBonusMaxValue, which
 * combines the client's absolute and relative limits, caps them by the order cost and rounds down
 * to the client's bonus step.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.PaymentOptionsActivity;
import com.zenrenix.obsavan.view.view.CustomRadioButtonItemView;

import app.ui.base.BaseCustomView;

import app.payment.PaymentManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bonus.BonusCalculator;

import clientinfo.ClientInfoManager;

import app.drararex.DraraRexManager;

import app.analytics.AnalyticsManager;

import language.LanguageManager;

import logging.ErrorLogger;

import io.reactivex.rxjava3.disposables.Disposable;

public class MenuBonusView extends BaseCustomView {

    /**
     * Read once when the class loads and shared by all instances; it feeds the left-to-right key
     * listener and the normalisation to '.' in afterTextChanged.
     */
    public static final String decimalSeparator = NumberUtils2.getDecimalSeparator2();

    /**
     * Used with matches(), so the whole string must fit: it matches only when a second dot ends
     * the text, and group 1 keeps everything before that last dot, for example "12.5." gives
     * "12.5" while "12.5.3" does not match.
     */
    public static final Pattern duplicateDotPattern = Pattern.compile("^(.+?\\..+)\\.");

    /**
     * Matches text made only of two or more zeros, such as "00" or "000"; "0" and "007" do not
     * match.
     */
    public static final Pattern leadingZerosPattern = Pattern.compile("^0{2,}$");

    /**
     * Chooses where every read and write goes; the checks below compare against it on each call,
     * so changing it later redirects subsequent calls.
     */
    public DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;

    public ConstraintLayout rootView;

    public TextView titleView;

    public ImageView iconView;

    public TextView titleTextView;

    public TextView countView;

    public SwitchCompat switchView;

    public EditText selectedValueEdit;

    public TextView stepHintView;

    public TextView maxHintView;

    public TextView minLimitMsgView;

    public TextView minLimitValueView;

    public CustomRadioButtonItemView maxUsageView;

    public CustomRadioButtonItemView customUsageView;

    /**
     * One instance is created by ensureTextWatcher and is removed and re-added around programmatic
     * text changes; removal only works when the same object is passed back.
     */
    public TextWatcher valueTextWatcher;


    /**
     * Only consulted in EDIT_ORDER mode; while it is null, isEditingOrder is false even in that
     * mode, so edit-mode branches are skipped.
     */
    public PaymentOptionsForEdit editPaymentOptions;

    /**
     * Disposed and cleared in onDetachedFromWindow.
     */
    public Disposable subscription;

    /**
     * Receives onBonusChanged after stored amounts change and onBonusConfirmed from handleBack;
     * every call site checks it for null.
     */
    public BonusChangeListener listener;

    /**
     * Guards onBonusInputChanged so the typed-input analytics event is sent at most once per view
     * instance.
     */
    public boolean firstInput = true;

    /**
     * Both constructors delegate to initViews, so the layout and listeners are wired the same way
     * regardless of how the view is created.
     */
    public MenuBonusView(Context context) {
        super(context);
        initViews();
    }

    public MenuBonusView(@NonNull Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    /**
     * Inflation must precede findViews, and the watcher is created here but only attached later in
     * bindBonusViews, so typing has no effect on stored values until the view is bound.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);

        findViews();

        ensureTextWatcher();

        setupTitleClick();
        setupMaxUsage();
        setupCustomUsage();
        setupInput();
    }

    private void findViews() {
        rootView = findViewById(R.id.bonus_root_view);
        titleView = findViewById(R.id.view_title);
        iconView = findViewById(R.id.bonus_icon);
        titleTextView = findViewById(R.id.bonus_title);
        countView = findViewById(R.id.bonus_count);
        switchView = findViewById(R.id.bonus_switch);
        selectedValueEdit = findViewById(R.id.bonus_selected_value);
        stepHintView = findViewById(R.id.bonus_step_hint);
        maxHintView = findViewById(R.id.bonus_max_hint);
        minLimitMsgView = findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = findViewById(R.id.bonus_min_limit_value);
        maxUsageView = findViewById(R.id.bonus_view_max_usage);
        customUsageView = findViewById(R.id.bonus_view_custom_usage);
    }

    /**
     * The null check keeps a single watcher instance across repeated calls, which the remove/add
     * pairs elsewhere depend on.
     */
    public final void ensureTextWatcher() {
        if (valueTextWatcher == null) {
            valueTextWatcher = getCurrentValueTextWatcher();
        }
    }

    public final void setupTitleClick() {
        // Tapping the title flips the switch, which in turn runs onBonusToggled through the
        // checked-change listener installed by bindBonusViews.
        titleTextView.setOnClickListener(v -> toggleSwitch(v));
    }

    /**
     * Both radio items start unchecked and disabled; bindBonusViews enables them only when bonus
     * use is on.
     */
    public final void setupMaxUsage() {
        maxUsageView.setTitle(R.string.bonus_max_usage_title);
        maxUsageView.setChecked(false);
        maxUsageView.setEnabled(false);
        maxUsageView.setListener(this::selectMaxUsage);
    }

    public final void setupCustomUsage() {
        customUsageView.setTitle(R.string.bonus_custom_usage_title);
        customUsageView.setChecked(false);
        customUsageView.setEnabled(false);
        customUsageView.setListener(this::selectCustomUsage);
    }

    public final void setupInput() {
        // Long-press is disabled so the text selection menu does not appear for this field.
        selectedValueEdit.setLongClickable(false);

        // Left-to-right layouts accept digits and the locale separator only; right-to-left layouts
        // accept both '.' and ',', which afterTextChanged later turns into '.'.
        if (SystemUtils.isLeftToRight()) {
            selectedValueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        } else {
            selectedValueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        }

        selectedValueEdit.setOnEditorActionListener(getKeActionListener());

        // The amount field stays hidden until the custom-usage item is selected.
        selectedValueEdit.setVisibility(GONE);
    }

    @Override
    public void showAlert() {
        // Views are rebound only while visible; the layout refresh below is posted after 200 ms in
        // either case, on the looper of the calling thread.
        if (getVisibility() == VISIBLE) {
            bindBonusViews();
            updateTitle();
        }

        new Handler().postDelayed(this::requestLayoutAll, 200);
    }

    /**
     * Each view is null-checked before use; the radio items have their titles invalidated before
     * the layout request so the text is redrawn with the new size.
     */
    public final void requestLayoutAll() {
        if (titleTextView != null)
            titleTextView.requestLayout();

        if (maxHintView != null)
            maxHintView.requestLayout();

        if (stepHintView != null)
            stepHintView.requestLayout();

        if (maxUsageView != null) {
            maxUsageView.invalidateTitle();
            maxUsageView.requestLayout();
        }

        if (customUsageView != null) {
            customUsageView.invalidateTitle();
            customUsageView.requestLayout();
        }
        if (minLimitMsgView != null) minLimitMsgView.requestLayout();
        if (minLimitValueView != null) minLimitValueView.requestLayout();
        if (countView != null) countView.requestLayout();
        if (stepHintView != null) stepHintView.requestLayout();
    }

    private void updateTitle() {
        titleView.setText(R.string.select_payment_options_bonus);

        // The check matches the context itself, so the section heading is hidden only when the
        // view was inflated directly with one of these two activities.
        if (getContext() instanceof PaymentOptionsActivity || getContext() instanceof FinishOrderActivity) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Resets the icon and count colour first because showMinLimit can switch them to other
     * colours, then takes one of two paths depending on whether the client may use bonuses at all.
     */
    public final void bindBonusViews() {
        Drawable iconDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(iconDrawable);

        titleTextView.setText(R.string.main_menu_bonus_title);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (canWorkWithBonuses()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            // Without a work mode (EDIT_ORDER with no edit options) nothing past the icon and
            // title is bound.
            if (paymentOptions == null) return;

            // A positive stored sum counts as in use even when the flag is off, for example
            // useBonus false with bonusSum 15 still turns the switch on.
            boolean isUseBonus = paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0;

            switchView.setVisibility(VISIBLE);
            // Both listeners are detached so that setChecked and refreshBonusText's setText below
            // do not run onBonusToggled or the watcher and write values back into the store.
            switchView.setOnCheckedChangeListener(null);
            selectedValueEdit.removeTextChangedListener(valueTextWatcher);

            switchView.setChecked(isUseBonus);

            titleTextView.setVisibility(VISIBLE);
            selectedValueEdit.setEnabled(isUseBonus);
            maxUsageView.setEnabled(isUseBonus);
            customUsageView.setEnabled(isUseBonus);

            refreshBonusText();
            if (isUseBonus) {
                updateHints();
            }

            // Listeners are reattached only after the switch and text reflect stored state, so
            // later user actions are the first to trigger them.
            switchView.setOnCheckedChangeListener(getOnCheckedChangeListener());
            selectedValueEdit.addTextChangedListener(valueTextWatcher);

            updateUsageVisibility();
            // The minimum-limit texts belong to the no-bonus path only, so they are hidden
            // whenever bonuses can be used.
            hideMinLimitViews();

            // For a created order, max usage is restored only after PaymentManager reports the
            // order refreshed and the options carry the max flag; otherwise custom usage is
            // chosen. Both select methods also write the amount back to PaymentManager.
            if (isCreatedOrder()) {
                if (PaymentManager.getInstance().isOrderRefreshed()) {
                    if (paymentOptions.isUseBonusMax()) {
                        maxUsageView.setChecked(true);
                        selectMaxUsage();
                    } else {
                        customUsageView.setChecked(true);
                        selectCustomUsage();
                    }
                } else {
                    customUsageView.setChecked(true);
                    selectCustomUsage();
                }
            } else if (isUncreatedOrder()) {
                // For a new order, a zero sum with bonus on means max usage, which matches
                // selectMaxUsage storing 0.0 in this mode, and a non-zero sum means a custom
                // amount. Only checks and visibility change here; nothing is written back.
                if (OrderFacade.getInstance().isRecentAddressesEnabled() && canWorkWithBonuses()) {
                    if (isUseBonus && paymentOptions.getBonusSum() == 0) {
                        maxUsageView.setChecked(true);
                        customUsageView.setChecked(false);
                        selectedValueEdit.setVisibility(GONE);
                    } else if (isUseBonus && paymentOptions.getBonusSum() != 0) {
                        customUsageView.setChecked(true);
                        maxUsageView.setChecked(false);
                        selectedValueEdit.setVisibility(VISIBLE);
                    }
                } else {
                    // With the feature off both items are unchecked and every usage control is
                    // hidden.
                    maxUsageView.setChecked(false);
                    customUsageView.setChecked(false);

                    selectedValueEdit.setVisibility(GONE);
                    customUsageView.setVisibility(GONE);
                    maxUsageView.setVisibility(GONE);
                    selectedValueEdit.setVisibility(GONE);
                }
            } else if (isEditingOrder()) {
                if (canWorkWithBonuses()) {
                    // In edit mode the max item follows the stored max flag; a custom sum with the
                    // flag off selects the custom item, and any other state leaves the items as
                    // they were.
                    if (isUseBonus && paymentOptions.isUseBonusMax()) {
                        maxUsageView.setChecked(true);
                        customUsageView.setChecked(false);
                        selectedValueEdit.setVisibility(GONE);
                    } else if (isUseBonus && paymentOptions.getBonusSum() != 0) {
                        customUsageView.setChecked(true);
                        maxUsageView.setChecked(false);
                        selectedValueEdit.setVisibility(VISIBLE);
                    }
                }
            }

            // The radio items are refreshed only when bonus use is on, so their look matches the
            // checks set above.
            if (isUseBonus) {
                maxUsageView.showAlert();
                customUsageView.showAlert();
            }
        } else {
            // The client cannot use bonuses, so every control is hidden and showMinLimit explains
            // the state instead.
            titleTextView.setVisibility(GONE);
            switchView.setVisibility(GONE);
            customUsageView.setVisibility(GONE);
            maxUsageView.setVisibility(GONE);
            selectedValueEdit.setVisibility(GONE);
            maxHintView.setVisibility(GONE);
            stepHintView.setVisibility(GONE);

            showMinLimit();
        }

        // The balance line depends only on canViewBalance and is handled after both paths.
        if (canViewBalance()) {
            updateCountText();
            countView.setVisibility(VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(GONE);
        }
    }

    /**
     * Chooses between showing and hiding the usage controls based on whether the work options
     * currently carry a bonus.
     */
    public final void updateUsageVisibility() {
        if (hasBonusUsage()) {
            showUsageViews();
        } else {
            hideBonusViews();
        }
    }

    /**
     * When the balance may be shown but isRecentAddressesEnabled is false, nothing changes and the
     * views keep their previous visibility; the amount field appears only while the custom item is
     * checked.
     */
    public final void showUsageViews() {
        if (canViewBalance()) {
            if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
                if (customUsageView.isChecked()) {
                    selectedValueEdit.setVisibility(VISIBLE);
                }
                maxUsageView.setVisibility(VISIBLE);
                customUsageView.setVisibility(VISIBLE);

                stepHintView.setVisibility(VISIBLE);
            }
        } else {
            selectedValueEdit.setVisibility(GONE);
            maxUsageView.setVisibility(GONE);
            customUsageView.setVisibility(GONE);

            stepHintView.setVisibility(GONE);
        }
    }

    /**
     * Hides the usage controls and both hints but leaves the switch, title and balance count
     * untouched.
     */
    public final void hideBonusViews() {
        selectedValueEdit.setVisibility(GONE);
        maxUsageView.setVisibility(GONE);
        customUsageView.setVisibility(GONE);
        stepHintView.setVisibility(GONE);
        maxHintView.setVisibility(GONE);

        stepHintView.setVisibility(GONE);
    }

    /**
     * Returns with nothing changed when no client is found. With no bonus left or no bonus balance
     * it shows the no-bonus text; otherwise it shows the difference between the two values, for
     * example bonusValue 80 and bonusLeftValue 50 gives 30, and when bonusValue does not exceed
     * bonusLeftValue it also shows a max hint with the left value highlighted.
     */
    public final void showMinLimit() {
        ClientInfo clientInfo = getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo == null) return;

        double bonusLeftValue = clientInfo.getBonusLeftValue();
        double bonusValue = clientInfo.getBonusValue();

        if (bonusLeftValue == 0.0 || bonusValue <= 0) {
            minLimitValueView.setText(R.string.no_bonus_str);
            minLimitValueView.setVisibility(VISIBLE);
            minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
            // INVISIBLE rather than GONE keeps the message's space in the layout.
            minLimitMsgView.setVisibility(INVISIBLE);
            minLimitMsgView.setVisibility(INVISIBLE);
            maxHintView.setVisibility(GONE);
        } else {
            minLimitMsgView.setText(R.string.bonus_min_limit_msg);
            minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

            if (bonusValue > bonusLeftValue) {
                // Values are formatted with the pattern returned by PaymentManager's getCrewName,
                // the same pattern used for all bonus amounts in this view.
                String minLimitStr = String.format(getResources().getString(R.string.bonus_min_limit_value), String.format(paymentManager.getCrewName(), bonusValue - bonusLeftValue));
                minLimitValueView.setText(minLimitStr);
            } else {
                String minLimitStr = String.format(getResources().getString(R.string.bonus_min_limit_value), String.format(paymentManager.getCrewName(), bonusLeftValue - bonusValue));
                minLimitValueView.setText(minLimitStr);

                String bonusLeft = String.format(paymentManager.getCrewName(), bonusLeftValue);
                String formattedText = String.format(getResources().getString(R.string.bonus_left_msg), bonusLeft);
                // The bold colour span covers the first occurrence of the formatted value inside
                // the full message.
                int start = formattedText.indexOf(bonusLeft);
                int end = start + bonusLeft.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHintView.setText(TextHelper.makeBoldColoredSpan(formattedText, start, end, color));
                maxHintView.setVisibility(VISIBLE);

                // Anchors the max hint below the minimum-limit value; updateHints anchors it below
                // the amount field instead, so the last of the two to run decides the position.
                ConstraintSet set = new ConstraintSet();
                set.clone(rootView);
                set.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                set.applyTo(rootView);
            }

            minLimitMsgView.setVisibility(VISIBLE);
            minLimitValueView.setVisibility(VISIBLE);

            // In the non-empty case the icon and count switch to the muted history colours, which
            // bindBonusViews resets at its next call.
            Drawable iconDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.order_history_text_color);
            iconView.setImageDrawable(iconDrawable);
            countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
    }

    public final void hideMinLimitViews() {
        minLimitMsgView.setVisibility(GONE);
        minLimitValueView.setVisibility(GONE);
    }

    /**
     * Rounds the client's bonus balance to two decimals before formatting, so a balance of 12.345
     * is passed as 12.35 or 12.34 depending on NumberUtils2.round.
     */
    public final void updateCountText() {
        double bonusTotalCount = getBonusTotalCount();
        countView.setText(
                String.format(
                        PaymentManager.getInstance().getCrewName(),
                        NumberUtils2.round(bonusTotalCount, 2)
                )
        );
    }

    /**
     * Does nothing until client data is loaded, leaving the field text as it was. Edit mode also
     * shows a positive stored sum while the use flag is off; other cases clear the field.
     */
    public final void refreshBonusText() {
        if (ClientInfoManager.getInstance().hasClientsLoaded()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) return;

            if (paymentOptions.useBonus()) {
                double currentBonusValue = NumberUtils2.round(getCurrentBonusValue(), 2);
                selectedValueEdit.setText(formatBonus(currentBonusValue));
            } else if (isEditingOrder() && paymentOptions.getBonusSum() > 0) {
                double currentBonusValue = NumberUtils2.round(getCurrentBonusValue(), 2);
                selectedValueEdit.setText(formatBonus(currentBonusValue));
            } else {
                selectedValueEdit.setText(null);
            }
        }
    }

    /**
     * Both hints require a client and permission to view the balance; otherwise both are cleared
     * and hidden.
     */
    public final void updateHints() {
        ClientInfo clientInfo = getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null && canViewBalance()) {
            double step = clientInfo.getBonusSumRounding();
            String formattedStep = String.format(paymentManager.getCrewName(), step);
            String stepHint = String.format(getResources().getString(R.string.bonus_slider_step_hint), formattedStep);

            // The step hint appears only when the step is positive and the client has rounding
            // enabled; a step of 0 or a disabled flag hides it.
            if (step > 0 && clientInfo.isUseBonusSumRounding()) {
                int start = stepHint.indexOf(formattedStep);
                int end = start + formattedStep.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                stepHintView.setText(TextHelper.makeBoldColoredSpan(stepHint, start, end, color));
                stepHintView.setVisibility(VISIBLE);
            } else {
                stepHintView.setText(null);
                stepHintView.setVisibility(GONE);
            }

            double bonusMaxValue = getBonusMaxValue();
            // The max hint needs a positive limit and either the absolute or the percentage limit
            // flag on the client.
            boolean isUseBonusMax = bonusMaxValue > 0 && (clientInfo.useBonusMax() || clientInfo.isUseBonusMaxPercent());
            if (isUseBonusMax) {
                String maxFormatted = String.format(paymentManager.getCrewName(), bonusMaxValue);
                String maxHint = String.format(getResources().getString(R.string.activity_balance_bonus_max), maxFormatted);
                int start = maxHint.indexOf(maxFormatted);
                int end = start + maxFormatted.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHintView.setText(TextHelper.makeBoldColoredSpan(maxHint, start, end, color));
                maxHintView.setVisibility(VISIBLE);

                // Places the max hint under the amount field; see showMinLimit for the other
                // anchor.
                ConstraintSet set = new ConstraintSet();
                set.clone(rootView);
                set.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                set.applyTo(rootView);
            } else {
                maxHintView.setText(null);
                maxHintView.setVisibility(GONE);
            }
        } else {
            maxHintView.setVisibility(GONE);
            maxHintView.setText(null);

            stepHintView.setVisibility(GONE);
            stepHintView.setText(null);
        }
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this::onBonusToggled;
    }

    /**
     * The use flag is written first. Turning off clears the PaymentManager flags, the text, the
     * stored amount and the max flag; turning on preloads the computed maximum and always ends in
     * max usage through selectMaxUsage. The listener can receive several onBonusChanged calls for
     * one toggle, since setBonusCurrent and selectMaxUsage notify too in some modes.
     */
    public final void onBonusToggled(CompoundButton buttonView, boolean isChecked) {
        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) return;

        paymentOptions.setUseBonus(isChecked);

        if (!isChecked) {
            PaymentManager.getInstance().setSbpFlag(false);
            PaymentManager.getInstance().setBonusApplied(false);

            // The watcher is attached at this point, so clearing the text runs afterTextChanged,
            // which in edit mode also stores 0.0.
            selectedValueEdit.setText(null);

            setBonusCurrent(0.0);

            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0.0);

            hideBonusViews();
        } else {
            PaymentManager.getInstance().setSbpFlag(true);
            setBonusCurrent(getComputedBonusMaxValue());

            // Without permission to view the balance, only the stored amount is set; the usage
            // views, hints and field text are left as they are.
            if (canViewBalance()) {
                setupBonusState();
                showUsageViews();
                updateHints();
            }
            notifyBonusChecked();
            selectMaxUsage();
        }

        // Enabled states are synced only when the balance is visible, matching when the controls
        // are shown at all.
        if (canViewBalance()) {
            selectedValueEdit.setEnabled(isChecked);
            maxUsageView.setEnabled(isChecked);
            customUsageView.setEnabled(isChecked);
        }

        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    /**
     * Hides and disables the amount field, then stores the choice per mode: a new order stores use
     * on with amount 0.0, which bindBonusViews reads back as max usage; a created order stores the
     * computed maximum as the corrected bonus and asks PaymentManager to update the order; edit
     * mode stores the maximum and the max flag.
     */
    public void selectMaxUsage() {
        maxUsageView.setChecked(true);
        customUsageView.setChecked(false);
        customUsageView.showAlert();
        maxUsageView.showAlert();

        selectedValueEdit.setVisibility(GONE);
        selectedValueEdit.setEnabled(false);
        hideKeyboard(selectedValueEdit);

        if (isUncreatedOrder()) {
            PaymentManager.getInstance().setUseBonus(true);
            PaymentManager.getInstance().setBonusSumAmount(0.0);
            if (listener != null) {
                listener.onBonusChanged();
            }
        } else if (isCreatedOrder()) {
            PaymentManager.getInstance().setUseBonus(true);
            PaymentManager.getInstance().setCorrectedBonus(getComputedBonusMaxValue());
            PaymentManager.getInstance().updateOrderBonus(true);
            PaymentManager.getInstance().setOrderCardFlag(true);
        } else if (isEditingOrder()) {
            editPaymentOptions.setUseBonus(true);
            editPaymentOptions.setBonusSum(getComputedBonusMaxValue());
            editPaymentOptions.setUseBonusMax(true);

            if (listener != null) {
                listener.onBonusChanged();
            }
        }
    }

    /**
     * Shows the amount field (when the balance may be shown) and prefills it with either a stored
     * corrected value or the computed maximum; when the watcher is attached that text is clamped
     * and stored by afterTextChanged.
     */
    public final void selectCustomUsage() {
        customUsageView.setChecked(true);
        maxUsageView.setChecked(false);
        maxUsageView.showAlert();
        customUsageView.showAlert();

        selectedValueEdit.setVisibility(canViewBalance() ? VISIBLE : GONE);
        selectedValueEdit.setEnabled(true);

        double preBonus = getComputedBonusMaxValue();

        if (isUncreatedOrder()) {
            selectedValueEdit.setText(formatBonus(preBonus));

            if (listener != null) {
                listener.onBonusChanged();
            }
        } else if (isCreatedOrder()) {
            double correctedBonus = PaymentManager.getInstance().getCorrectedBonusSum();

            // A corrected sum greater than -1 is used; -1 or lower falls back to the computed
            // maximum.
            if (correctedBonus > -1) {
                selectedValueEdit.setText(formatBonus(correctedBonus));
            } else {
                selectedValueEdit.setText(formatBonus(preBonus));
            }
        } else if (isEditingOrder()) {
            // In edit mode the options move to a custom sum, equal to the maximum for now, and
            // updatePaymentSums marks the sums as changed before the field is filled.
            editPaymentOptions.setUseBonus(false);
            editPaymentOptions.setBonusSum(preBonus);
            editPaymentOptions.setUseBonusMax(false);
            updatePaymentSums();

            double correctedBonus = PaymentManager.getInstance().getCorrectedBonusSum();

            if (correctedBonus > -1) {
                selectedValueEdit.setText(formatBonus(correctedBonus));
            } else {
                selectedValueEdit.setText(formatBonus(preBonus));
            }

            if (listener != null) {
                listener.onBonusChanged();
            }
        }


        // Runs after the field text is set, so the order update sees the amount stored by the
        // watcher.
        if (isCreatedOrder()) {
            PaymentManager.getInstance().updateOrderBonus(false);
            PaymentManager.getInstance().setOrderCardFlag(false);
        }
    }

    /**
     * Marks the bonus sum as changed on PaymentManager's options and also the cashless or cash
     * sum, depending on the edit options; without edit options nothing is marked.
     */
    public final void updatePaymentSums() {
        if (editPaymentOptions != null) {
            PaymentManager.getInstance().getPaymentOptions().setBonusSumChanged();
            if (editPaymentOptions.useCashless()) {
                PaymentManager.getInstance().getPaymentOptions().setCashlessSumChanged();
            } else {
                PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();
            }
        }
    }

    /**
     * For a new order the cap is min(order cost, bonus limit) rounded down to the step, for
     * example cost 347, limit 230, step 50: 230 minus 230 mod 50 (30) gives 200. For created or
     * edited orders the limit is capped by the total first, for example total 125.5, limit 300,
     * step 10 gives 120. BigDecimal.valueOf works on the decimal text of each double, so
     * remainders such as 0.3 mod 0.1 come out exactly 0.
     */
    public double getComputedBonusMaxValue() {
        if (isUncreatedOrder()) {
            boolean isAuction = PaymentManager.getInstance().isAuctionOrder();
            double auctionCost = PaymentManager.getInstance().getAuctionCost();

            // An auction order uses the auction cost; otherwise the preliminary cost, which is 0
            // when unavailable and so makes the result 0.
            BigDecimal computingCost = BigDecimal.valueOf(Math.min(
                    BigDecimal.valueOf(!isAuction ? getPreCost() : auctionCost).doubleValue(),
                    getBonusMaxValue()
            ));
            // getBonusSumRounding falls back to 1.0 without a client, so amounts are rounded down
            // to whole units in that case.
            BigDecimal bonusSumRounding = BigDecimal.valueOf(getBonusSumRounding());

            if (bonusSumRounding.doubleValue() > 0) {
                return computingCost.subtract(computingCost.remainder(bonusSumRounding)).doubleValue();
            } else {
                return BigDecimal.valueOf(computingCost.doubleValue()).doubleValue();
            }
        } else if (isCreatedOrder() || isEditingOrder()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) return 0;

            ClientInfo clientInfo = OrderFacade.getInstance().getActiveClientInfo();
            // Without an active client the created and edit paths return 0.
            if (clientInfo != null) {
                BigDecimal bonusSumRounding = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
                BigDecimal totalSum = BigDecimal.valueOf(paymentOptions.getTotalSum());
                BigDecimal bonusMaxValue = BigDecimal.valueOf(Math.min(getBonusMaxValue(), paymentOptions.getTotalSum()));

                if (bonusSumRounding.doubleValue() > 0) {
                    BigDecimal remainder = bonusMaxValue.remainder(bonusSumRounding);
                    return Math.min(
                            totalSum.doubleValue(),
                            bonusMaxValue.subtract(remainder).doubleValue());
                } else {
                    return BigDecimal.valueOf(Math.min(totalSum.doubleValue(), bonusMaxValue.doubleValue())).doubleValue();
                }
            }
        }

        return 0;
    }

    /**
     * Reads the amount from the same place each mode writes it in setBonusCurrent.
     */
    public double getCurrentBonusValue() {
        if (isUncreatedOrder()) {
            return PaymentManager.getInstance().getBonusSum();
        } else if (isCreatedOrder()) {
            return PaymentManager.getInstance().getCorrectedBonusSum();
        } else if (isEditingOrder()) {
            return editPaymentOptions.getBonusSum();
        } else
            return 0;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return editPaymentOptions;
    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        EDIT_ORDER
    }

    /**
     * onBonusChanged follows stored amount changes; onBonusConfirmed is sent only from handleBack.
     */
    public interface BonusChangeListener {
        void onBonusChanged();

        void onBonusConfirmed();
    }

    public final boolean isUncreatedOrder() {
        return displayMode == DisplayMode.UNCREATED_ORDER;
    }

    public final boolean isCreatedOrder() {
        return displayMode == DisplayMode.CREATED_ORDER;
    }

    /**
     * EDIT_ORDER without edit options behaves like no mode at all: getWorkPaymentOptions returns
     * null and most methods return early.
     */
    private boolean isEditingOrder() {
        return editPaymentOptions != null && displayMode == DisplayMode.EDIT_ORDER;
    }

    /**
     * New and created orders share PaymentManager's options; edit mode uses its own copy.
     */
    private PaymentOptions getWorkPaymentOptions() {
        if (isUncreatedOrder() || isCreatedOrder()) {
            return PaymentManager.getInstance().getPaymentOptions();
        } else if (isEditingOrder()) {
            return editPaymentOptions;
        } else return null;
    }

    /**
     * For a new order only the flag counts, since selectMaxUsage stores a zero amount there; the
     * other modes also count a positive sum.
     */
    public final boolean hasBonusUsage() {
        PaymentOptions options = getWorkPaymentOptions();
        if (options == null) return false;

        if (isUncreatedOrder()) {
            return options.useBonus();
        } else if (isCreatedOrder()) {
            return options.useBonus() || options.getBonusSum() > 0;
        } else if (isEditingOrder()) {
            return editPaymentOptions.useBonus() || editPaymentOptions.getBonusSum() > 0;
        }

        return false;
    }

    /**
     * No client means no bonus use.
     */
    public final boolean canWorkWithBonuses() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.canWorkWithBonuses() : false;
    }

    public final boolean canViewBalance() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.isObsavanCanViewBalance() : false;
    }

    /**
     * Only a new order uses the current client; both created and edit modes look the client up
     * through the created order's id, returning null when there is no order or the id is not
     * positive.
     */
    private ClientInfo getClientInfo() {
        ClientInfo clientInfo;

        if (isUncreatedOrder()) {
            clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        } else {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null && createdOrder.getClientId() > 0) {
                clientInfo = ClientInfoManager.getInstance().findClientById(createdOrder.getClientId());
            } else {
                clientInfo = null;
            }
        }

        return clientInfo;
    }

    /**
     * Uses the current language locale, so the decimal separator matches the locale, for example
     * 12.5 may be formatted as "12,5".
     */
    public final String formatBonus(double value) {
        return String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), value);
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getBonusValue() : 0.0;
    }

    /**
     * The absolute limit is capped by the balance, for example balance 80 and absolute max 100
     * give 80.
     */
    private double getMinAbsoluteValue() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? Math.min(clientInfo.getBonusValue(), clientInfo.getAbsoluteBonusMaxValue()) : 0;
    }

    /**
     * An auction order is limited by the auction cost, a regular new order by the current crew
     * type, and created or edited orders by their payment options.
     */
    private double getMinRelativeValue() {
        if (isUncreatedOrder()) {
            if (PaymentManager.getInstance().isAuctionOrder()) {
                return BonusCalculator.getMaxBonusForCost(getClientInfo(), PaymentManager.getInstance().getAuctionCost());
            } else {
                return getMinRelativeValueForUncreatedOrder();
            }
        } else if (isCreatedOrder() || isEditingOrder()) {
            return getMinRelativeValueForCreatedOrder();
        }

        return 0;
    }

    private double getMinRelativeValueForCreatedOrder() {
        return BonusCalculator.getBonusLimitForPayment(getClientInfo(), getWorkPaymentOptions());
    }

    private double getMinRelativeValueForUncreatedOrder() {
        return BonusCalculator.getBonusLimitByCost(getClientInfo(), DraraRexManager.getInstance().getCurrentCrewType());
    }

    /**
     * A zero on one side means that limit is absent, so the other wins: absolute 80 with relative
     * 0 gives 80, absolute 80 with relative 50 gives 50, and both 0 give 0.
     */
    private double getBonusMaxValue() {
        double absoluteMax = getMinAbsoluteValue();
        double relativeMax = getMinRelativeValue();

        if (absoluteMax > 0 && relativeMax == 0) {
            return absoluteMax;
        } else if (absoluteMax == 0 && relativeMax > 0) {
            return relativeMax;
        } else {
            return Math.min(absoluteMax, relativeMax);
        }
    }

    /**
     * Preliminary cost of the current crew group, or 0 when the feature is off or the preliminary
     * info or crew type is missing.
     */
    private double getPreCost() {
        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
            OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            CrewType currentCrew = DraraRexManager.getInstance().getCurrentCrewType();
            return preliminaryInfo != null && currentCrew != null ? preliminaryInfo.getCostForCrewGroup(currentCrew).getCost() : 0;
        }

        return 0;
    }

    private double getBonusSumRounding() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getBonusSumRounding() : 1.0;
    }

    /**
     * Stores the amount for the current mode. New orders and edit mode notify the listener; a
     * created order only stores the corrected bonus.
     */
    public void setBonusCurrent(double value) {
        if (isUncreatedOrder()) {
            PaymentManager.getInstance().setBonusSumAmount(value);
            if (listener != null) {
                listener.onBonusChanged();
            }
        } else if (isCreatedOrder()) {
            PaymentManager.getInstance().setCorrectedBonus(value);
        } else if (isEditingOrder()) {
            editPaymentOptions.setBonusSum(value);
            updatePaymentSums();

            // Choosing max usage keeps the use flag on whatever value is written.
            if (maxUsageView.isChecked()) {
                editPaymentOptions.setUseBonus(true);
            }

            if (listener != null) {
                listener.onBonusChanged();
            }

            // Nothing is paid yet: put the whole sum on the client's default payment type.
            if (!editPaymentOptions.useBonus() && editPaymentOptions.getBonusSum() == 0) {
                if (editPaymentOptions.getCashSum() == 0 && editPaymentOptions.getCashlessSum() == 0 && editPaymentOptions.getCardSum() == 0) {
                    if (editPaymentOptions.isClientUseCashless()) {
                        editPaymentOptions.setCashlessSum(editPaymentOptions.getTotalSum());
                    } else {
                        editPaymentOptions.setCashSum(editPaymentOptions.getTotalSum());
                    }
                }
            }

            // Exact equality with the total means the bonus covers everything, for example total
            // 120 and value 120 zero the cash, cashless and card sums. This check runs after the
            // listener was notified.
            if (value == editPaymentOptions.getTotalSum()) {
                editPaymentOptions.setCashSum(0.0);
                editPaymentOptions.setCashlessSum(0.0);
                editPaymentOptions.setCardSum(0.0);
            }
        }
    }

    /**
     * Recomputes the stored amount for the current choice: the maximum when the max item is
     * checked, otherwise the rounded typed value. Edit mode with the switch off and options
     * without the use flag leave everything unchanged.
     */
    public void syncBonusCurrent() {
        if (isEditingOrder() && !switchView.isChecked()) return;

        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null || !paymentOptions.useBonus()) return;

        if (maxUsageView.isChecked()) {
            setBonusCurrent(getComputedBonusMaxValue());
        } else {
            setBonusCurrent(getRoundedBonusValue());
        }
    }

    // Rounds the current bonus to the client's rounding step without exceeding the computed maximum.
    private double getRoundedBonusValue() {
        // Besides returning a value, this can turn the use flag off when it returns 0 while custom
        // usage is selected, so callers change state by calling it.
        ClientInfo clientInfo = getClientInfo();
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (clientInfo == null || paymentOptions == null) return 0;

        boolean isAvailableBonusUse = paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0;

        if (!isAvailableBonusUse) return 0;

        BigDecimal value = BigDecimal.valueOf(getCurrentBonusValue());
        BigDecimal rounding = BigDecimal.valueOf(clientInfo.getBonusSumRounding());

        if (rounding.doubleValue() > 0)  {
            BigDecimal maxBonus = BigDecimal.valueOf(getComputedBonusMaxValue());
            // divide keeps the scale of value, and intValue drops the fraction, so 37.0 with step
            // 10.0 gives 3.7 and a count of 3.
            int count = value.divide(rounding, RoundingMode.HALF_UP).intValue();
            BigDecimal roundedBonusValue = value.remainder(rounding);

            // With remainder 7 from 37 and half-step 5.0, the value rounds up to 40 if the maximum
            // allows it.
            if (roundedBonusValue.doubleValue() != 0) {
                if (roundedBonusValue.doubleValue() >= (rounding.divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP)).doubleValue()) {
                    BigDecimal preCorrectedBonus = rounding.multiply(BigDecimal.valueOf(count + 1));

                    if (preCorrectedBonus.doubleValue() <= maxBonus.doubleValue()) {
                        return preCorrectedBonus.doubleValue();
                    }

                    // If rounding up would exceed the maximum, count steps are tried, never
                    // fewer than one step.
                    preCorrectedBonus = rounding.multiply(BigDecimal.valueOf(Math.max(count, 1)));
                    if (preCorrectedBonus.doubleValue() <= maxBonus.doubleValue()) {
                        return preCorrectedBonus.doubleValue();
                    } else {
                        if (!maxUsageView.isChecked()) {
                            paymentOptions.setUseBonus(false);
                        }
                        return 0;
                    }
                } else {
                    // Below half a step the value rounds down, but to at least one step: 33 gives
                    // 30, while 4 gives 10 because Math.max lifts a count of 0 to 1.
                    BigDecimal preCorrectedBonus = rounding.multiply(BigDecimal.valueOf(Math.max(count, 1)));

                    if (preCorrectedBonus.doubleValue() <= maxBonus.doubleValue()) {
                        return preCorrectedBonus.doubleValue();
                    } else {
                        if (!maxUsageView.isChecked()) {
                            paymentOptions.setUseBonus(false);
                        }
                        return 0;
                    }
                }
            } else {
                // An exact multiple returns the value as is, and zero returns 0.
                if (count == 0) {
                    if (!maxUsageView.isChecked()) {
                        paymentOptions.setUseBonus(false);
                    }
                } else if (count > 0) {
                    if (roundedBonusValue.doubleValue() == 0) {
                        return value.doubleValue();
                    }
                }
            }
        } else {
            // Without a step the value is only capped by the computed maximum, and zero returns 0.
            if (value.doubleValue() != 0.0) {
                return Math.min(value.doubleValue(), getComputedBonusMaxValue());
            } else {
                if (!maxUsageView.isChecked()) {
                    paymentOptions.setUseBonus(false);
                }
            }
        }

        return 0;
    }


    /**
     * Runs on the keyboard's Done action. The watcher is detached so writing the rounded text does
     * not re-run clamping, then the rounded amount is stored and the field loses focus.
     */
    public void applyRoundedBonus() {
        if (isEditingOrder() && !switchView.isChecked()) return;

        selectedValueEdit.removeTextChangedListener(valueTextWatcher);

        double computedBonus = getRoundedBonusValue();
        selectedValueEdit.setText(String.format(PaymentManager.getInstance().getCrewName(), computedBonus));
        setBonusCurrent(computedBonus);

        hideKeyboard(selectedValueEdit);
        selectedValueEdit.clearFocus();

        selectedValueEdit.addTextChangedListener(valueTextWatcher);
    }

    public final boolean onEditorAction(TextView v,
                                        int actionId,
                                        KeyEvent event) {
        // Only Done is consumed; other actions fall through to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyRoundedBonus();
            return true;
        }

        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // After 500 ms the field is focused, through the base class's toggleKeyboard, only if it
        // is shown by then.
        new Handler().postDelayed(this::focusInputIfShown, 500);
    }

    @Override
    public void onDetachedFromWindow() {
        // Commits the rounded amount before the view goes away, so a half-typed value is stored in
        // the same rounded form as after Done.
        hideKeyboard(selectedValueEdit);
        setBonusCurrent(getRoundedBonusValue());

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * The anonymous watcher is the same object stored in valueTextWatcher, so
     * getTextWatcher(MenuBonusView.this) inside it refers to itself.
     */
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
                String input = s.toString();

                // Collapses an all-zero entry such as "000" to "0" with the watcher detached, so
                // the replacement is not processed twice.
                if (leadingZerosPattern.matcher(input).matches()) {
                    selectedValueEdit.removeTextChangedListener(getTextWatcher(MenuBonusView.this));
                    selectedValueEdit.setText("0");
                    selectedValueEdit.addTextChangedListener(getTextWatcher(MenuBonusView.this));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Normalises the text, parses it, clamps it to 0..computed maximum, stores it
                // through setBonusCurrent and writes it back in display form, all with the watcher
                // detached.
                String bonusValueStr = s.toString();

                if (!bonusValueStr.isEmpty()) {
                    double maxValue = getComputedBonusMaxValue();
                    double minValue = 0;

                    // The number of fraction digits allowed; the dot branch below enforces it.
                    int helperCents = PaymentManager.getInstance().getHelperCents();

                    selectedValueEdit.removeTextChangedListener(getTextWatcher(MenuBonusView.this));

                    // Normalise the locale decimal separator to '.' before parsing.
                    if (!getDecimalSeparator().equals(".")) {
                        if (SystemUtils.isLeftToRight()) {
                            bonusValueStr = bonusValueStr.replaceAll(getDecimalSeparator(), ".");
                        } else {
                            // In right-to-left layouts the key listener admits both '.' and ','.
                            // Every character other than a decimal digit or '.' therefore becomes
                            // '.', so "12,5" becomes "12.5".
                            bonusValueStr = bonusValueStr.replaceAll("[^\\p{Nd}.]", ".");
                        }
                    }


                    // For example "1..5" becomes "1.5" and "12.5." becomes "12.5". With
                    // helperCents 0 a trailing dot is dropped; with helperCents 2, "12.345" loses
                    // its last character and becomes "12.34". A trailing dot kept under positive
                    // helperCents still parses, since "12." gives 12.0.
                    if (bonusValueStr.contains(".")) {
                        try {
                            if(bonusValueStr.contains("..")) {
                                bonusValueStr = (bonusValueStr.replace("..", "."));
                            }

                            if (helperCents == 0) {
                                if (bonusValueStr.endsWith(".")) {
                                    bonusValueStr = bonusValueStr.substring(0, bonusValueStr.length() - 1);
                                }
                            }

                            if (helperCents > 0) {
                                int dotPosition = bonusValueStr.indexOf(".");
                                if (bonusValueStr.substring(dotPosition + 1).length() >= helperCents + 1) {
                                    bonusValueStr = bonusValueStr.substring(0, bonusValueStr.length() - 1);
                                }
                            }

                            Matcher matcher = duplicateDotPattern.matcher(bonusValueStr);
                            if (matcher.matches()) {
                                if (matcher.groupCount() == 1) {
                                    bonusValueStr = matcher.group(1);
                                }
                            }

                            if (bonusValueStr == null) {
                                bonusValueStr = "";
                            }

                            // Arabic-Indic digits are turned into Latin digits before parsing, and
                            // the result is rounded to two places.
                            double value = Double.parseDouble(NumberUtils2.arabicToLatinDigits(bonusValueStr));
                            value = NumberUtils2.round(value, 2);

                            // A value above the maximum is replaced by the formatted maximum; the
                            // stored amount matches the text.
                            if (value > maxValue) {
                                selectedValueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), maxValue));
                                setBonusCurrent(maxValue);
                            } else if (value < minValue) {
                                selectedValueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), minValue));
                                setBonusCurrent(0.0);
                            } else {
                                setBonusCurrent(value);

                                // In range, the typed text is written back with the locale
                                // separator, and in right-to-left layouts with Arabic-Indic
                                // digits, so the field keeps the user's form rather than a
                                // reformatted number.
                                if (SystemUtils.isRightToLeft()) {
                                    bonusValueStr = NumberUtils2.latinToArabicDigits(bonusValueStr);
                                    selectedValueEdit.setText(bonusValueStr.replaceAll("\\.", getDecimalSeparator()));
                                } else {
                                    if (!getDecimalSeparator().equals(".")) {
                                        selectedValueEdit.setText(bonusValueStr.replaceAll("\\.", getDecimalSeparator()));
                                    } else {
                                        selectedValueEdit.setText(bonusValueStr);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any parse failure is logged and the field is emptied, which is
                            // handled once the watcher is reattached.
                            ErrorLogger.getInstance().log(ex);
                            selectedValueEdit.setText("");
                        }

                    } else {
                        try {
                            // Whole numbers are reformatted with "%d", so "05" becomes "5"; text
                            // beyond the int range throws and empties the field.
                            int value = Integer.parseInt(bonusValueStr);

                            if (value > maxValue) {
                                selectedValueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), maxValue));
                                setBonusCurrent(maxValue);
                            } else if (value < minValue) {
                                selectedValueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), minValue));
                                setBonusCurrent(0.0);
                            } else {
                                String formattedValue = String.format(LanguageManager.getInstance().getCurrentLocale(), "%d", value);
                                selectedValueEdit.setText(formattedValue);
                                setBonusCurrent(value);
                            }

                            // setText moves the cursor, so it is put back at the end and the
                            // keyboard is requested again after 500 ms.
                            if (isAttachedToWindow()) {
                                selectedValueEdit.setSelection(selectedValueEdit.getText().length());
                                selectedValueEdit.postDelayed(this::showInputKeyboard, 500);
                            }
                        } catch (NumberFormatException ex) {
                            selectedValueEdit.setText("");
                        }
                    }

                    // Reattached only after all writes above, so none of them re-entered this
                    // method.
                    selectedValueEdit.addTextChangedListener(getTextWatcher(MenuBonusView.this));

                    // The analytics event counts only changes made while the field has focus, so
                    // programmatic text does not count.
                    if (selectedValueEdit.hasFocus()) {
                        onBonusInputChanged();
                    }
                } else if (isEditingOrder()) {
                    setBonusCurrent(0.0);
                }

                // Non-empty visible text gets the cursor at the end and, after 500 ms, the
                // keyboard toggled and focus requested.
                if (selectedValueEdit.getText() != null && !selectedValueEdit.getText().toString().isEmpty()) {
                    if (isAttachedToWindow() && selectedValueEdit.getVisibility() == VISIBLE) {
                        selectedValueEdit.setSelection(selectedValueEdit.getText().length());

                        selectedValueEdit.postDelayed(this::refocusInput, 500);
                    }
                }
            }

            // Posted from afterTextChanged so the keyboard opens after the text settles.
            public final void showInputKeyboard() {
                scheduleEditSelection(MenuBonusView.this, selectedValueEdit);
            }

            // Toggles the keyboard through the base class, then puts the cursor at the end and
            // requests focus.
            public final void refocusInput() {
                applyInputValue(MenuBonusView.this);

                selectedValueEdit.setSelection(selectedValueEdit.getText().length());
                selectedValueEdit.requestFocus();
            }
        };
    }

    public static Pattern getDuplicateDotPattern() {
        return duplicateDotPattern;
    }

    public final void onBonusInputChanged() {
        if (firstInput) {
            firstInput = false;
            AnalyticsManager.getInstance().logEventWithBundle("on_bonus_change_by_input", new Bundle());
        }
    }

    /**
     * Sent each time the switch is turned on, unlike the input event, which is sent once.
     */
    public final void notifyBonusChecked() {
        AnalyticsManager.getInstance().logEventWithBundle("on_bonus_checked", new Bundle());
    }

    /**
     * Only a visible, enabled switch is flipped, so the title tap is ignored while the switch is
     * hidden.
     */
    public final void toggleSwitch(View view) {
        if (switchView.getVisibility() == VISIBLE && switchView.isEnabled()) {
            switchView.setChecked(!switchView.isChecked());
        }
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return this::onEditorAction;
    }

    /**
     * With clients loaded and the balance visible, both the store and the field get the computed
     * maximum; the watcher is attached in the toggle path, so that text is also clamped by
     * afterTextChanged. Otherwise the count is blanked but keeps its space, and the stored amount
     * becomes zero.
     */
    public final void setupBonusState() {
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (ClientInfoManager.getInstance().hasClientsLoaded() && canViewBalance()) {
            updateCountText();
            countView.setVisibility(VISIBLE);

            if (paymentOptions != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                selectedValueEdit.setText(formatBonus(getComputedBonusMaxValue()));
            }
        } else {
            countView.setText(null);
            countView.setVisibility(INVISIBLE);
            selectedValueEdit.setText(null);

            if (paymentOptions != null) {
                setBonusCurrent(0.0);
            }
        }
    }

    /**
     * Static bridges used from inside the anonymous watcher to reach this view's keyboard and
     * analytics methods.
     */
    public static void scheduleEditSelection(MenuBonusView menuBonusView, View view) {
        menuBonusView.showKeyboard(view);
    }

    public static void applyInputValue(MenuBonusView menuBonusView) {
        menuBonusView.toggleKeyboard();
    }

    public static boolean isEditMode(MenuBonusView menuBonusView) {
        return menuBonusView.isEditingOrder();
    }

    public static void reportBonusInput(MenuBonusView menuBonusView) {
        menuBonusView.onBonusInputChanged();
    }

    /**
     * Hides the keyboard for the amount field 500 ms after the caller signals layout is ready.
     */
    public void onLayoutReady() {
        selectedValueEdit.postDelayed(this::hideKeyboardForInput, 500);
    }

    private void focusInputIfShown() {
        if (selectedValueEdit != null && selectedValueEdit.isShown()) {
            toggleKeyboard();
            selectedValueEdit.requestFocus();
        }
    }

    /**
     * Returns true, meaning the back press is consumed, only when a listener is set and the base
     * class reports the view attached and laid out.
     */
    public boolean handleBack() {
        if (listener != null && isAttachedAndLaidOut()) {
            listener.onBonusConfirmed();
            return true;
        }

        return false;
    }

    public static String getDecimalSeparator() {
        return decimalSeparator;
    }

    public static Pattern getLeadingZerosPattern() {
        return leadingZerosPattern;
    }

    public void setListener(BonusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set for EDIT_ORDER mode to take effect; see isEditingOrder.
     */
    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        this.editPaymentOptions = paymentOptions;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Non-null for any constructed view, since both constructors run ensureTextWatcher.
     */
    public static TextWatcher getTextWatcher(MenuBonusView menuBonusView) {
        return menuBonusView.valueTextWatcher;
    }

    public static EditText getEditText(MenuBonusView menuBonusView) {
        return menuBonusView.selectedValueEdit;
    }

    public final void hideKeyboardForInput() {
        hideKeyboard(selectedValueEdit);
    }
}
