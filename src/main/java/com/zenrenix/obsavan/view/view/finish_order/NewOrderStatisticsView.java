/*
 * Shows the cost breakdown of a finished order in a collapsible panel: a header with the amount to
 * pay and a payment icon, and a detail section with total cost, payment split lines, card
 * commission, bonus, trip time and distance. Every value is recomputed on demand from the
 * PaymentOptions returned by getPaymentOptions and from the order and client of the host activity,
 * FinishOrderActivity or DralaRixActivity. initView wires the views, the visibility, a one-shot
 * size measurement, the collapsed start state and the history click. showAlert re-renders through
 * updateViews and updateAll, so the setters only take effect after it runs. The hidden flag is
 * fixed at construction and hides the cost content.
 */
package com.zenrenix.obsavan.view.view.finish_order;

import app.order.OrderFacade;

import app.ui.base.BaseCustomView;

import app.payment.PaymentManager;

import app.sharing.DralaRixOrderManager;

import app.orders2.OrderInfo;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import logging.ErrorLogger;

import history.provider.OrdersHistoryManager;

import androidx.appcompat.content.res.AppCompatResources;

import androidx.core.content.ContextCompat;

import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;

import java.util.List;

/**
 * Кастомная вью для отображения статистики заказа
 */
public class NewOrderStatisticsView extends BaseCustomView {

    /**
     * Callback used by onHistoryClick when there is no current history item to open.
     */
    public interface StatisticsListener {

        void onHistoryUnavailable();
    }

    /**
     * Evaluated once, in the field initializer, after super(...) returns and before initView runs,
     * so applyVisibility and the show methods can rely on it. It never changes afterwards, so a
     * later change in SMS availability is not reflected in this instance.
     */
    public final boolean hidden = !OrderFacade.getInstance().isSmsAvailable();

    public @Nullable View rootView;

    public @Nullable ConstraintLayout detailContainer;
    public @Nullable FrameLayout draggableContainer;

    public @Nullable TextView titleView;
    public @Nullable TextView costView;
    public @Nullable TextView fullCostView;
    public @Nullable TextView totalCostLabel;
    public @Nullable TextView totalCostValue;

    public @Nullable TextView bonusCostLabel;
    public @Nullable TextView bonusCostValue;

    public @Nullable TextView paymentTypeLabel;
    public @Nullable TextView paymentTypeValue;
    public @Nullable TextView paymentType2LineLabel;
    public @Nullable TextView paymentType2LineValue;

    public @Nullable TextView commissionLabel;
    public @Nullable TextView commissionValue;

    public @Nullable TextView paymentTypeNameLabel;

    public @Nullable TextView timeLabel;
    public @Nullable TextView timeValue;

    public @Nullable TextView distanceLabel;
    public @Nullable TextView distanceValue;

    public @Nullable ImageView infoIcon;
    public @Nullable ImageView primaryIcon;
    public @Nullable ImageView secondaryIcon;

    /**
     * Set to true by setupAnimation after the detail container is collapsed; setCollapsed only
     * stores the flag and does not animate.
     */
    public boolean collapsed;

    /**
     * Full height of the detail container, filled in by the layout listener. It is 0 until the
     * first global layout pass, and getMaxSize returns it for the drag animation.
     */
    public int maxSize;

    /**
     * Top of the draggable container relative to its parent, captured in the same one-shot layout
     * pass as maxSize.
     */
    public int draggableTop;

    /**
     * When non-null, the history button opens this item; when null, the click goes to listener
     * instead.
     */
    public OrdersHistoryItem currentHistoryItem;

    public StatisticsListener listener;

    /**
     * Takes priority over PaymentManager's options in getPaymentOptions whenever it is non-null.
     */
    public PaymentOptions lastLoadedPaymentOptions;

    /**
     * Only the (Context, AttributeSet) constructor exists, so the view is built from XML. The host
     * activity type, read later through getContext(), selects the data sources.
     */
    public NewOrderStatisticsView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The order matters: findViews must run first because every later step dereferences the fields
     * it fills. applyVisibility runs before setupAnimation so that the hidden state is applied
     * before texts are filled in.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);

        findViews();
        applyVisibility();
        addLayoutListener();
        setupAnimation();
        setupClickListeners();
        updateTopPadding();
    }

    private void findViews() {
        rootView = findViewById(R.id.statistics_root);
        titleView = findViewById(R.id.statistics_title);
        infoIcon = findViewById(R.id.statistics_info);
        primaryIcon = findViewById(R.id.statistics_icon);
        secondaryIcon = findViewById(R.id.statistics_icon_2);
        costView = findViewById(R.id.statistics_cost);
        fullCostView = findViewById(R.id.statistics_full_cost);
        // Adds strike-through to the existing paint flags with a bitwise OR, so other flags are
        // kept. This view shows the full price crossed out when a bonus reduces the amount due.
        fullCostView.setPaintFlags(fullCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        detailContainer = findViewById(R.id.statistics_detail_container);
        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = findViewById(R.id.statistics_total_cost_value);

        bonusCostLabel = findViewById(R.id.statistics_bonus_cost_lable);
        bonusCostValue = findViewById(R.id.statistics_bonus_cost_value);

        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);

        paymentType2LineLabel = findViewById(R.id.statistics_payment_type_2_line_lable);
        paymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);
        // The second payment line starts hidden and is not covered by applyVisibility; only
        // showCardDetail turns it on.
        paymentType2LineLabel.setVisibility(View.GONE);
        paymentType2LineValue.setVisibility(View.GONE);

        paymentTypeNameLabel = findViewById(R.id.statistics_payment_type_name_lable);
        paymentTypeNameLabel.setVisibility(View.GONE);

        timeLabel = findViewById(R.id.statistics_time_lable);
        timeValue = findViewById(R.id.statistics_time_value);

        distanceLabel = findViewById(R.id.statistics_dist_lable);
        distanceValue = findViewById(R.id.statistics_dist_value);

        draggableContainer = findViewById(R.id.statistics_draggable_container);
        commissionLabel = findViewById(R.id.statistics_payment_comm_lable);
        commissionValue = findViewById(R.id.statistics_comm_value);
    }

    /**
     * Toggles the cost-related views between GONE and VISIBLE based on hidden. The title and info
     * icon are not in the list, so they stay visible. In the hidden state the root also gets a
     * white background.
     */
    public final void applyVisibility() {
        primaryIcon.setVisibility(hidden ? GONE : VISIBLE);
        secondaryIcon.setVisibility(hidden ? GONE : VISIBLE);
        costView.setVisibility(hidden ? GONE : VISIBLE);
        fullCostView.setVisibility(hidden ? GONE : VISIBLE);
        detailContainer.setVisibility(hidden ? GONE : VISIBLE);
        totalCostLabel.setVisibility(hidden ? GONE : VISIBLE);
        totalCostValue.setVisibility(hidden ? GONE : VISIBLE);
        bonusCostLabel.setVisibility(hidden ? GONE : VISIBLE);
        bonusCostValue.setVisibility(hidden ? GONE : VISIBLE);

        paymentTypeLabel.setVisibility(hidden ? GONE : VISIBLE);
        paymentTypeValue.setVisibility(hidden ? GONE : VISIBLE);
        paymentTypeNameLabel.setVisibility(hidden ? GONE : VISIBLE);

        timeLabel.setVisibility(hidden ? GONE : VISIBLE);
        timeValue.setVisibility(hidden ? GONE : VISIBLE);

        distanceLabel.setVisibility(hidden ? GONE : VISIBLE);
        distanceValue.setVisibility(hidden ? GONE : VISIBLE);

        draggableContainer.setVisibility(hidden ? GONE : VISIBLE);

        if (hidden) {
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Registers a global layout listener so that the sizes are read only after the first layout,
     * when the views have real dimensions.
     */
    public final void addLayoutListener() {
        // Просчитаем размеры изменяющихся секций для расчета анимации сворачивания до изменяемой части списка
        // Высота контейнера статистики
        // Позиция верха контейнера скрола
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the measurement runs once; later layouts
                // do not overwrite maxSize or draggableTop.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Uses ViewAnimations.measureHeight instead of getHeight, because setupAnimation
                // has already collapsed this container by the time the layout runs.
                maxSize = ViewAnimations.measureHeight(detailContainer);
                draggableTop = draggableContainer.getTop();
                // On API level 36 and above inside DralaRixActivity, the expandable height
                // grows by octa_3_margin; other hosts and older levels use the measured height as
                // is.
                if (Build.VERSION.SDK_INT >= 36 && getContext() instanceof DralaRixActivity) {
                    maxSize += (int) getContext().getResources().getDimension(R.dimen.octa_3_margin);
                }
            }
        });
    }

    /**
     * Starts the panel collapsed and fills every text and icon, so the view is complete right
     * after construction.
     */
    public final void setupAnimation() {
        ViewAnimations.collapseHeight(detailContainer);
        collapsed = true;
        updateViews();
        updateAll();
    }

    public final void setupClickListeners() {
        infoIcon.setOnClickListener(this::onHistoryClick);
    }

    /**
     * Applies the top padding only on API 36 and above, only in the two known host activities, and
     * only when the root was found. Example: the padding is large_margin on its own, or
     * large_margin plus medium_margin when any of the SystemUtils device checks matches. The
     * start, end and bottom padding keep their current values.
     */
    private void updateTopPadding() {
        if (Build.VERSION.SDK_INT < 36) {
            return;
        }
        if (!(getContext() instanceof DralaRixActivity || getContext() instanceof FinishOrderActivity)) {
            return;
        }
        if (rootView == null) {
            return;
        }
        int topPadding = (int) getContext().getResources().getDimension(R.dimen.large_margin);

        if (SystemUtils.hasMiuiAutoStart() || SystemUtils.isVivo()
                || SystemUtils.isPixel9Pro()) {
            topPadding += (int) getContext().getResources().getDimension(R.dimen.medium_margin);
        }
        rootView.setPaddingRelative(
                rootView.getPaddingStart(),
                topPadding,
                rootView.getPaddingEnd(),
                rootView.getPaddingBottom());
    }

    //**** scroll ****//

    public View getDraggableView() {
        // Scroll contract: the drag helper moves the detail container between getMinSize (0, fully
        // collapsed) and getMaxSize.
        return draggableContainer;
    }

    public View getDetailView() {
        return detailContainer;
    }

    public int getMinSize() {
        return 0;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getDraggableTop() {
        return draggableTop;
    }

    //**** public ****//

    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        // Only stores the options; call showAlert afterwards to re-render with them.
        lastLoadedPaymentOptions = paymentOptions;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Refreshes the whole view: the header through updateViews, then the detail rows through
     * updateAll.
     */
    @Override
    public void showAlert() {
        updateViews();
        updateAll();
    }

    public void setCurrentHistoryItem(@Nullable OrdersHistoryItem orderHistory) {
        this.currentHistoryItem = orderHistory;
    }

    public void setListener(@Nullable StatisticsListener listener) {
        this.listener = listener;
    }

    /**
     * Always resets the info icon and title. Cost and icon logic runs only when not hidden.
     */
    public final void updateViews() {
        infoIcon.setImageResource(R.drawable.tariff_info_selector);
        titleView.setText(R.string.statistics_title_text);
        if (!hidden) {
            String tripTotalCost = getWithBonusCost();
            String tripCost = getTripCost();

            // With a bonus, costView shows the amount left after the bonus and fullCostView shows
            // the crossed-out trip cost. Example: total 200, card 150, bonus 50, commission 5
            // gives 155 in costView and 205 struck through. Without a bonus, only costView is
            // shown, with getTotalOrderCost.
            if (hasBonus()) {
                costView.setText(tripTotalCost);
                fullCostView.setText(tripCost);
                fullCostView.setVisibility(View.VISIBLE);
            } else {
                fullCostView.setText(null);
                costView.setText(getTotalOrderCost());
                fullCostView.setVisibility(View.GONE);
            }

            // The two icon slots swap roles. When isGooglePay is true, the icon goes to
            // secondaryIcon and primaryIcon becomes INVISIBLE, so it still takes up space.
            // Otherwise primaryIcon shows it and secondaryIcon is GONE.
            if (isGooglePay()) {
                secondaryIcon.setImageDrawable(getPaymentOptionImageRes());
                secondaryIcon.setVisibility(View.VISIBLE);
                primaryIcon.setVisibility(View.INVISIBLE);
            } else {
                primaryIcon.setImageDrawable(getPaymentOptionImageRes());
                primaryIcon.setVisibility(View.VISIBLE);
                secondaryIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the amount actually charged when a bonus applies: the first positive sum in the
     * order cash, cashless, card, plus the card commission. With no options or no positive bonus
     * it formats 0, unlike getTripCost, which returns an empty string for missing options.
     */
    private String getWithBonusCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null) {
            return formatMoney(0);
        }

        // Written as !(x > 0) so that a zero or negative bonus both fall into the zero result.
        if (!(paymentOptions.getBonusSum() > 0)) {
            return formatMoney(0);
        }

        double cashSum = paymentOptions.getCashSum();
        double cashlessSum = paymentOptions.getCashlessSum();
        double cardSum = paymentOptions.getCardSum();
        double cardCommission = paymentOptions.getCardCommission();

        if (cashSum > 0) {
            return formatMoney(cashSum + cardCommission);
        }
        if (cashlessSum > 0) {
            return formatMoney(cashlessSum + cardCommission);
        }
        if (cardSum > 0) {
            return formatMoney(cardSum + cardCommission);
        }
        return formatMoney(0);
    }

    /**
     * Full trip price as total sum plus card commission, for example 200 + 5 = 205. It feeds both
     * the crossed-out header price and the total cost row.
     */
    private String getTripCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null) {
            return "";
        }
        double totalSum = paymentOptions.getTotalSum();
        double cardCommission = paymentOptions.getCardCommission();
        return formatMoney(totalSum + cardCommission);
    }

    /**
     * Amount shown in the header when there is no bonus.
     */
    private @NonNull String getTotalOrderCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null) {
            return "";
        }
        double totalSum = paymentOptions.getTotalSum();
        double cardSum = paymentOptions.getCardSum();
        double cashSum = paymentOptions.getCashSum();
        double cashlessSum = paymentOptions.getCashlessSum();
        double cardCommission = paymentOptions.getCardCommission();

        // With mixed cash and non-cash payment, the card sum is left out. Example: cash 100,
        // cashless 0, card 50, commission 5 gives 105. In every other case, including cash only,
        // the result is total sum plus commission.
        if (cashSum > 0 && (cashlessSum > 0 || cardSum > 0)) {
            return formatMoney(cashSum + cashlessSum + cardCommission);
        } else {
            return formatMoney(totalSum + cardCommission);
        }
    }

    /**
     * Shows the commission row only when options exist and the commission is strictly positive;
     * otherwise it clears and hides both views. The value is formatted with PaymentManager's
     * format pattern, not formatMoney.
     */
    public final void updateCommissionRow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null || !(paymentOptions.getCardCommission() > 0.0)) {
            commissionLabel.setText(null);
            commissionValue.setText(null);
            commissionLabel.setVisibility(View.GONE);
            commissionValue.setVisibility(View.GONE);
        } else {
            commissionLabel.setText(R.string.order_statistics_card_commission);
            // String.format uses the default locale here, so the decimal separator follows the
            // device settings.
            commissionValue.setText(String.format(paymentManager.getFormatPattern(), paymentOptions.getCardCommission()));
            commissionLabel.setVisibility(View.VISIBLE);
            commissionValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same show and hide rule as the commission row, keyed on a positive bonus sum. The value is
     * formatted with the pattern returned by PaymentManager.getCrewName.
     */
    public final void updateBonusRow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null || !(paymentOptions.getBonusSum() > 0.0)) {
            bonusCostLabel.setText(null);
            bonusCostValue.setText(null);
            bonusCostLabel.setVisibility(View.GONE);
            bonusCostValue.setVisibility(View.GONE);
        } else {
            bonusCostLabel.setText(R.string.select_payment_options_bonus);
            bonusCostValue.setText(String.format(paymentManager.getCrewName(), paymentOptions.getBonusSum()));
            bonusCostLabel.setVisibility(View.VISIBLE);
            bonusCostValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the payment summary by priority: cashless first, then cash, then card, else the rows
     * are cleared. Example: cash 100 and card 50 go to showCardSummary, with cash on the first
     * line and card on the second line. With no options, both first-line rows are hidden.
     */
    public final void updatePaymentRows() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null) {
            hideEmptySummary();
            return;
        }
        double cashSum = paymentOptions.getCashSum();
        double cashlessSum = paymentOptions.getCashlessSum();
        double cardSum = paymentOptions.getCardSum();

        // A positive cashless sum wins even when cash or card is also positive;
        // showCashAndCashless then adds cash as the second line.
        if (hasCashlessSum(cashlessSum)) {
            showCashAndCashless(cashlessSum, cashSum);
        } else if (hasCashSum(cashSum)) {
            showCardSummary(cashSum, cashlessSum, cardSum);
        } else if (hasCardSum(cardSum)) {
            // Reached only when cash is not positive, so the cashSum passed on here never produces
            // a second cash line.
            showCardOnlySummary(cardSum, cashSum, cashlessSum); // Card only
        } else {
            hideCashSummary();
        }
    }

    /**
     * First line shows the title, subtitle and cashless amount. The second line is set only when
     * cash is positive; otherwise it keeps its previous state.
     */
    public final void showCashAndCashless(double mainSum, double cashSum) {
        String paymentTypeName = getTitle();
        String clientName = getSubtitle();
        showTitles(paymentTypeName, clientName, mainSum);
        if (hasCashSum(cashSum)) {
            String cashText = getResources().getString(R.string.statistics_cash_text);
            showCardDetail(cashText, cashSum);
        }
    }

    /**
     * First line carries the cash amount. The second line shows the cashless part labelled by
     * client type or, failing that, the card part labelled by getCardTitle. Cashless takes
     * precedence over card.
     */
    public final void showCardSummary(double cashSum, double cashlessSum, double cardSum) {
        String paymentTypeName = getTitle();
        String clientName = getSubtitle();
        showTitles(paymentTypeName, clientName, cashSum);
        if (hasCashlessSum(cashlessSum)) {
            String clientType = getClientTypeName(getClientInfoFromOrder());
            showCardDetail(clientType, cashlessSum);
        } else if (hasCardSum(cardSum)) {
            String cardText = getCardTitle();
            showCardDetail(cardText, cardSum);
        }
    }

    /**
     * The card-specific summaries are picked before the generic one. showCashOnlySummary receives
     * cardSum as the first-line value.
     */
    public final void showCardOnlySummary(double cardSum, double cashSum, double cashlessSum) {
        if (isSberPayment()) {
            showSberPaySummary(cardSum);
        } else if (isSbpPayment()) {
            showSbpSummary(cardSum);
        } else {
            showCashOnlySummary(cardSum, cashSum);
        }
    }

    public final boolean hasCashlessSum(double sum) {
        return sum > 0;
    }

    public final boolean hasCashSum(double sum) {
        return sum > 0;
    }

    /**
     * Uses the same rule as getWithBonusCost: a missing options object or a bonus that is not
     * positive counts as no bonus.
     */
    public final boolean hasBonus() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.getBonusSum() > 0;
    }

    public final boolean hasCardSum(double sum) {
        return sum > 0;
    }

    /**
     * Passing (null, 0) to showCashSummary always takes its hide branch, so both first-line rows
     * and the subtitle become GONE.
     */
    public final void hideCashSummary() {
        showCashSummary(null, 0);
        paymentTypeNameLabel.setVisibility(View.GONE);
    }

    public final void hideEmptySummary() {
        showCashSummary(null, 0);
        paymentTypeNameLabel.setVisibility(View.GONE);
    }

    //***** payment from storage *****//

    private @Nullable String getSelectedCardId() {
        // Returns null when no Vtm key is selected, even if a card is stored for the order.
        // Otherwise it tries the lookup by order id string and Vtm key, and falls back to
        // getOrderCardId when that gives null or an empty string.
        PaymentManager paymentManager = PaymentManager.getInstance();
        VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        String selectedVtmKey = vtmCityManager.getSelectedVtmKey();
        if (selectedVtmKey == null || selectedVtmKey.isEmpty()) {
            return null;
        }
        String cardId = paymentManager.getCardIdByOrder(String.valueOf(getOrderId()), selectedVtmKey);
        if (cardId != null && !cardId.isEmpty()) {
            return cardId;
        }
        return paymentManager.getOrderCardId(getOrderId());
    }

    /**
     * Delegates to PaymentManager with the current order id, which is 0 when no order is
     * available.
     */
    public final boolean isGooglePay() {
        return PaymentManager.getInstance().isOrderEligible(getOrderId());
    }

    /**
     * The QR, Sber and Sbp checks all require both the matching payment-system flag and a positive
     * card sum, so a flag with no card part counts as false.
     */
    public final boolean isQrPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.isQrPaymentSystem() && paymentOptions.getCardSum() > 0;
    }

    public final boolean isSberPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.isSberPaymentSystem() && paymentOptions.getCardSum() > 0;
    }

    public final boolean isSbpPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.isSbpPaymentSystem() && paymentOptions.getCardSum() > 0;
    }

    /**
     * Icon for the card part, checked in a fixed order: isGooglePay, QR, Sber, Sbp, then the
     * stored card found by id in the general card list and then in the client's gateway cards. The
     * final fallback is a generic bank card.
     */
    public final Drawable getPaymentMethodIcon(PaymentOptions paymentOptions) {
        if (isGooglePay()) {
            return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
        }

        if (isQrPayment()) {
            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);

        } else if (isSberPayment()) {
            return getDrawableRes(R.drawable.ic_sberpay_logo_04);
        } else if (isSbpPayment()) {
            return getDrawableRes(R.drawable.ic_sbp);
        }

        // getSelectedCardId is evaluated again for the gateway lookup, so both lookups use the
        // same inputs.
        CardForStorage selectedCard = findCardById(getSelectedCardId());
        if (selectedCard == null) {
            selectedCard = findCardInClientGateway(getSelectedCardId(), getClientInfoFromOrder());
        }
        if (selectedCard != null) {
            return getStorageCardIcon(selectedCard);
        }

        if (isQrPayment()) {
            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
        }

        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
    }

    /**
     * Picks the icon by which sum is positive, in the order cash, cashless, card. It returns null
     * when none is positive. paymentOptions must be non-null; getPaymentOptionImageRes checks this
     * before calling.
     */
    public final Drawable getPaymentIcon(PaymentOptions paymentOptions) {
        if (paymentOptions.getCashSum() > 0) {
            return isQrPayment()
                    ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr)
                    : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
        } else if (paymentOptions.getCashlessSum() > 0) {
            return getCashlessClientIcon(paymentOptions);
        } else if (paymentOptions.getCardSum() > 0) {
            return getPaymentMethodIcon(paymentOptions);
        } else {
            return null;
        }
    }

    /**
     * Used for the bonus case when there is no cashless or card part. QR wins, then a card icon if
     * the options use a card (stored card by id, otherwise generic), then a client-type icon for
     * implicit cashless. It returns null when there is no client, and the plain cash icon
     * otherwise.
     */
    public final Drawable getCashIcon(PaymentOptions paymentOptions) {
        if (isQrPayment()) {
            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
        } else if (paymentOptions.useCard()) {
            CardForStorage cardForStorage = findCardById(getSelectedCardId());
            if (cardForStorage != null) {
                return getStorageCardIcon(cardForStorage);
            }
            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
        } else {
            if (paymentOptions.isCashlessImplicit()) {
                ClientInfo clientInfo = getClientInfoFromOrder();
                if (clientInfo != null) {
                    return clientInfo.isEntityClientType()
                            ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large)
                            : BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                }
                return null;
            }
            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
        }
    }

    /**
     * Like the stored-card part of getPaymentMethodIcon but without the wallet checks. When no
     * stored card matches, it returns the QR icon if isQrPayment holds and the bank card icon
     * otherwise.
     */
    public final Drawable getCardPaymentIcon(PaymentOptions paymentOptions) {
        CardForStorage cardForStorage = findCardById(getSelectedCardId());
        if (cardForStorage == null) {
            cardForStorage = findCardInClientGateway(getSelectedCardId(), getClientInfoFromOrder());
        }

        if (cardForStorage != null) {
            return getStorageCardIcon(cardForStorage);
        }
        return isQrPayment()
                ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr)
                : BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
    }

    /**
     * For entity clients and for individual ones (personal or either family role), it shows the
     * client icon only when cash is exactly 0, and the cash icon otherwise. Any other client type,
     * and a null client, get the individual icon.
     */
    public final Drawable getCashlessClientIcon(PaymentOptions paymentOptions) {
        ClientInfo clientInfo = getClientInfoFromOrder();
        if (clientInfo != null) {
            if (clientInfo.isEntityClientType()) {
                return paymentOptions.getCashSum() == 0
                        ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large)
                        : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            } else if (isIndividualClient(clientInfo)) {
                return paymentOptions.getCashSum() == 0
                        ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual)
                        : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            }
        }
        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
    }

    public final Drawable getCashlessIcon(PaymentOptions paymentOptions) {
        ClientInfo clientInfo = getClientInfoFromOrder();
        if (clientInfo != null) {
            if (clientInfo.isEntityClientType()) {
                return paymentOptions.getCashSum() == 0
                        ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large)
                        : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            } else if (isIndividualClient(clientInfo)) {
                return paymentOptions.getCashSum() == 0
                        ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual)
                        : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            }
        }
        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
    }

    /**
     * Icon used when a bonus is present, chosen by the remaining payment part: cashless, then
     * card, then the Google payment-system flag, then the cash or implicit-cashless logic.
     */
    public final Drawable getBonusPaymentIcon(PaymentOptions paymentOptions) {
        if (paymentOptions.getCashlessSum() > 0) {
            return getCashlessIcon(paymentOptions);
        } else if (paymentOptions.getCardSum() > 0) {
            return getCardPaymentIcon(paymentOptions);
        } else if (paymentOptions.isGooglePaymentSystem()) {
            return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
        } else {
            return getCashIcon(paymentOptions);
        }
    }

    /**
     * Returns null both for resource id 0 and for a missing resource; the lookup error is logged
     * through ErrorLogger rather than thrown.
     */
    public final Drawable getDrawableRes(@DrawableRes int resId) {
        try {
            if (resId == 0) {
                return null;
            } else {
                return ResourcesCompat.getDrawable(getContext().getResources(), resId, null);
            }
        } catch (Resources.NotFoundException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Entry point for the header icon: null without options, the bonus icon path when a bonus is
     * positive, and otherwise getPaymentIcon.
     */
    private Drawable getPaymentOptionImageRes() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions == null) {
            return null;
        }
        if (paymentOptions.getBonusSum() > 0) {
            return getBonusPaymentIcon(paymentOptions);
        }
        return getPaymentIcon(paymentOptions);
    }

    /**
     * The card brand checks come first. A stored card of another brand falls back to the
     * payment-system icons, and then to a generic bank card.
     */
    public final Drawable getStorageCardIcon(CardForStorage cardForStorage) {
        if (cardForStorage.isBrandVisa()) {
            return getDrawableRes(R.drawable.ic_visa);
        } else if (cardForStorage.isBrandMasterCard()) {
            return getDrawableRes(R.drawable.ic_mastercard);
        } else if (isSberPayment()) {
            return getDrawableRes(R.drawable.ic_sberpay_logo_04);
        } else if (isSbpPayment()) {
            return getDrawableRes(R.drawable.ic_sbp);
        } else {
            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
        }
    }

    /**
     * Matches the id case-insensitively against PaymentManager's card list. It returns null for a
     * null or empty id, for an empty list, or when nothing matches; null entries in the list are
     * skipped.
     */
    public final CardForStorage findCardById(String cardId) {
        if (cardId == null || cardId.isEmpty()) {
            return null;
        }

        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        if (cards == null || cards.isEmpty()) {
            return null;
        }

        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Same case-insensitive search, over the cards of the client's payment gate owner. It needs
     * both a non-empty id and a client.
     */
    public final CardForStorage findCardInClientGateway(String cardId, ClientInfo client) {
        if (cardId == null || cardId.isEmpty()) {
            return null;
        }
        if (client == null) {
            return null;
        }

        List<CardForStorage> cards = PaymentManager.getInstance().getCardsForGate(client.getPaymentGateOwnerId());
        if (cards == null || cards.isEmpty()) {
            return null;
        }

        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * The order source depends on the host activity. A missing order gives false, while any other
     * host gives true. isFamilyMemberOrder and isFamilyOwnerOrder follow the same pattern.
     */
    public final boolean isNormalOrder() {
        if (getContext() instanceof FinishOrderActivity) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            return order != null && order.isNormalOrder();
        } else if (getContext() instanceof DralaRixActivity) {
            OrderInfo orderInfo = DralaRixOrderManager.getInstance().getSelectedOrder();
            return orderInfo != null && orderInfo.isNormalOwnership();
        } else {
            return true;
        }
    }

    public final boolean isFamilyMemberOrder() {
        if (getContext() instanceof FinishOrderActivity) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            return order != null && order.isFamilyMemberOrder();
        } else if (getContext() instanceof DralaRixActivity) {
            OrderInfo orderInfo = DralaRixOrderManager.getInstance().getSelectedOrder();
            return orderInfo != null && orderInfo.isFamilyMember();
        } else {
            return true;
        }
    }

    public final boolean isFamilyOwnerOrder() {
        if (getContext() instanceof FinishOrderActivity) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            return order != null && order.isFamilyOwnerOrder();
        } else if (getContext() instanceof DralaRixActivity) {
            OrderInfo orderInfo = DralaRixOrderManager.getInstance().getSelectedOrder();
            return orderInfo != null && orderInfo.isFamilyOwner();
        } else {
            return true;
        }
    }

    /**
     * The time row's top margin depends on whether the subtitle under the payment type is visible:
     * medium_margin when it is, octa_2_margin when it is not. It therefore has to run after
     * updatePaymentRows, which updateAll guarantees.
     */
    public final void updateTime() {
        ViewGroup.MarginLayoutParams paramsTimeLabel = (ViewGroup.MarginLayoutParams)timeLabel.getLayoutParams();
        if (paymentTypeNameLabel.getVisibility() == View.VISIBLE) {
            if (paramsTimeLabel != null) {
                paramsTimeLabel.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
                timeLabel.setLayoutParams(paramsTimeLabel);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            }
        } else {
            if (paramsTimeLabel != null) {
                paramsTimeLabel.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
                timeLabel.setLayoutParams(paramsTimeLabel);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            }
        }

        // Only FinishOrderActivity and DralaRixActivity supply a value; in any other host
        // timeValue keeps its old text.
        timeLabel.setText(R.string.requirements_views_pre_order_time);
        // Only FinishOrderActivity and DralaRixActivity supply a value; in any other host
        // timeValue keeps its old text.
        if (getContext() instanceof FinishOrderActivity) {
            timeValue.setText(OrderFacade.getInstance().getTripTimeText());
        } else if (getContext() instanceof DralaRixActivity) {
            timeValue.setText(DralaRixOrderManager.getInstance().getFormattedDuration());
        }
    }

    /**
     * Same host rule as the time value: distanceValue is only set inside the two known activities.
     */
    public final void updateDistance() {
        distanceLabel.setText(R.string.statistics_dist_text);
        if (getContext() instanceof FinishOrderActivity) {
            distanceValue.setText(OrderFacade.getInstance().getTripDistanceText());
        } else if (getContext() instanceof DralaRixActivity) {
            distanceValue.setText(DralaRixOrderManager.getInstance().getFormattedDistance());
        }
    }

    /**
     * Shows the full trip cost (total plus commission), not the amount due after the bonus.
     */
    public final void updateTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    /**
     * updatePaymentRows must come before updateTime, because it decides whether
     * paymentTypeNameLabel is visible and updateTime reads that visibility to set its margin.
     */
    public final void updateAll() {
        updateTotalCost();
        updatePaymentRows();
        updateCommissionRow();
        updateBonusRow();
        updateTime();
        updateDistance();
    }

    /**
     * Fills the first payment line, or hides it when hidden is set or when the label is null and
     * the value is exactly 0. A null label with a nonzero value is still shown.
     */
    public final void showCashSummary(String label, double value) {
        if (!hidden && (label != null || value != 0)) {
            paymentTypeLabel.setText(label);
            paymentTypeValue.setText(formatMoney(value));
            paymentTypeLabel.setVisibility(View.VISIBLE);
            paymentTypeValue.setVisibility(View.VISIBLE);

        } else {
            paymentTypeLabel.setVisibility(View.GONE);
            paymentTypeValue.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as showCashSummary, but for the second payment line.
     */
    public final void showCardDetail(String label, double value) {
        if (!hidden && (label != null || value != 0)) {
            paymentType2LineLabel.setText(label);
            paymentType2LineValue.setText(formatMoney(value));
            paymentType2LineLabel.setVisibility(View.VISIBLE);
            paymentType2LineValue.setVisibility(View.VISIBLE);

        } else {
            paymentType2LineLabel.setVisibility(View.GONE);
            paymentType2LineValue.setVisibility(View.GONE);
        }
    }

    /**
     * When hidden, only the subtitle is cleared and paymentTypeLabel is left untouched. An empty
     * title makes the label INVISIBLE, which keeps its space, while an empty subtitle makes its
     * label GONE, which also changes the time row margin in updateTime. The amount is always
     * shown.
     */
    public final void showTitles(String typeLabel, String subtitle, double value) {
        if (hidden) {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(typeLabel)) {
            paymentTypeLabel.setText(typeLabel);
            paymentTypeLabel.setVisibility(View.VISIBLE);
        } else {
            paymentTypeLabel.setText(null);
            paymentTypeLabel.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            paymentTypeNameLabel.setText(subtitle);
            paymentTypeNameLabel.setVisibility(View.VISIBLE);
        } else {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(View.GONE);
        }
        paymentTypeValue.setText(formatMoney(value));
        paymentTypeValue.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the first line and puts the whole card amount on the second line with a fixed label.
     */
    public final void showSberPaySummary(double value) {
        hideCardRows();
        showCardDetail("SberPay", value);
    }

    /**
     * Builds the label from the sbp_payment_option_title resource with the selected card number,
     * or an empty string when no card is found. It then trims surrounding whitespace and shows it
     * on the second line.
     */
    public final void showSbpSummary(double value) {
        hideCardRows();
        String sbpString = getContext().getString(R.string.sbp_payment_option_title);
        CardForStorage selectedCard = findCardById(getSelectedCardId());
        String cardNumber = selectedCard != null ? selectedCard.getNumber() : "";
        sbpString = String.format(sbpString, cardNumber).trim();
        showCardDetail(sbpString, value);
    }

    /**
     * Hides only the first payment line; the subtitle label is left in its current state.
     */
    public final void hideCardRows() {
        paymentTypeLabel.setVisibility(View.GONE);
        paymentTypeValue.setVisibility(View.GONE);
    }

    /**
     * Generic card-only case: the first line shows the title, subtitle and card amount. The cash
     * second line appears only when cashSum is positive.
     */
    public final void showCashOnlySummary(double value, double cashSum) {
        String cashlessLabel = getTitle();
        String cashlessName = getSubtitle();
        showTitles(cashlessLabel, cashlessName, value); // cashless or cards
        if (hasCashSum(cashSum)) {
            String cashText = getResources().getString(R.string.statistics_cash_text);
            showCardDetail(cashText, cashSum);
        }
    }

    /**
     * Returns null when options or client are missing. Without a positive cashless or card part
     * the title is the cash label. For non-QR payments it depends on the client type, with a
     * family super user getting the individual label. QR payments get the QR label.
     */
    private @Nullable String getTitle() {
        PaymentOptions paymentOptions = getPaymentOptions();
        ClientInfo clientInfo = getClientInfoFromOrder();

        if (paymentOptions == null || clientInfo == null) {
            return null;
        }

        if (!(paymentOptions.getCashlessSum() > 0) && !(paymentOptions.getCardSum() > 0)) {
            return getResources().getString(R.string.statistics_cash_text);
        } else if (!paymentOptions.isQrPaymentSystem()) {
            if (clientInfo.isEntityClientType()) {
                return getResources().getString(R.string.activity_balance_item_client_type_entity);
            } else if (clientInfo.isFamilyAccountForSuperUser()) {
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                return getResources().getString(R.string.nav_item_favorites_family_msg);
            } else {
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
        } else {
            return getResources().getString(R.string.select_payment_options_qr);
        }
    }

    /**
     * For each client type, a positive card part that is not QR gives the card label, and
     * otherwise a positive cashless part gives a name. Example: a family simple user paying
     * cashless on a family-member order gets the order's client and customer names from
     * getClientName; otherwise the client's own name.
     */
    private @Nullable String getSubtitle() {
        ClientInfo clientInfo = getClientInfoFromOrder();
        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions == null || clientInfo == null) {
            return null;
        }

        if (clientInfo.isEntityClientType()) {
            if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (paymentOptions.getCashlessSum() > 0) {
                return clientInfo.getName();
            } else {
                return null;
            }
        } else if (clientInfo.isFamilyAccountForSuperUser()) {
            if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (paymentOptions.getCashlessSum() > 0) {
                // A family super user sees their own account name on normal or owner orders, and
                // the order's names otherwise.
                return isNormalOrder() || isFamilyOwnerOrder() ? clientInfo.getName() : getClientName();
            } else {
                return null;
            }
        } else if (clientInfo.isFamilyAccountForSimpleUser()) {
            if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (paymentOptions.getCashlessSum() > 0) {
                return isFamilyMemberOrder() ? getClientName() : clientInfo.getName();
            } else {
                return null;
            }
        } else {
            if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (paymentOptions.getCashlessSum() > 0) {
                return clientInfo.getName();
            } else {
                return null;
            }
        }
    }

    /**
     * Second-line label for the card part in showCardSummary, checked in the order isGooglePay,
     * QR, plain card.
     */
    private String getCardTitle() {
        if (isGooglePay()) {
            return "Google Pay:";
        } else if (isQrPayment()) {
            return getResources().getString(R.string.select_payment_options_qr);
        } else {
            return getResources().getString(R.string.order_statistics_card);
        }
    }

    /**
     * Looks up the client whose id equals the order's client id in ClientInfoManager's list, using
     * the host activity's order. Any other host, a missing order, or no match falls back to the
     * current client, so the result is null only when that is null too.
     */
    private ClientInfo getClientInfoFromOrder() {
        ClientInfo result = null;
        if (getContext() instanceof FinishOrderActivity) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                int treeId = createdOrder.getClientId();
                List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
                if (clients != null && !clients.isEmpty()) {
                    for (ClientInfo c : clients) {
                        if (c != null && c.getId() == treeId) {
                            result = c;
                            break;
                        } // if client found
                    } // loop clients
                } // if has clients
            } // if order found
        } else if (getContext() instanceof DralaRixActivity) {
            OrderInfo orderInfo = DralaRixOrderManager.getInstance().getSelectedOrder();
            if (orderInfo != null) {
                int treeId = orderInfo.getClientId();
                List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
                if (clients != null && !clients.isEmpty()) {
                    for (ClientInfo c : clients) {
                        if (c != null && c.getId() == treeId) {
                            result = c;
                            break;
                        } // if client found
                    } // loop clients
                } // if has clients
            } // if order found
        }

        if (result == null) {
            result = ClientInfoManager.getInstance().getCurrentClient();
        }
        return result;
    }

    /**
     * Read again on every call, with no caching. Until setLastLoadedPaymentOptions gets a non-null
     * value, the view shows whatever PaymentManager currently holds.
     */
    private @Nullable PaymentOptions getPaymentOptions() {
        PaymentOptions result;
        if (lastLoadedPaymentOptions != null) {
            result = lastLoadedPaymentOptions;
        } else {
            PaymentManager paymentManager = PaymentManager.getInstance();
            result = paymentManager.getPaymentOptions();
        }
        return result;
    }

    /**
     * In the host activities it joins the order's client name and customer with a single space.
     * For example, "A" and "B" give "A B". Without an order it returns "" and does not fall back
     * to the current client, which it uses only in other hosts.
     */
    private String getClientName() {
        if (getContext() instanceof FinishOrderActivity) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                return String.format("%1$s %2$s", createdOrder.getClientName(), createdOrder.getCustomer());
            }
        } else if (getContext() instanceof DralaRixActivity) {
            OrderInfo order = DralaRixOrderManager.getInstance().getSelectedOrder();
            if (order != null) {
                return String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
            }
        } else {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (clientInfo != null) {
                return clientInfo.getName();
            }
        }
        return "";
    }

    /**
     * Unlike getTitle, this does not check the family super user, so such a client gets the
     * individual label through the else branch. A null client gives "".
     */
    public final String getClientTypeName(ClientInfo clientInfo) {
        if (clientInfo != null) {
            String clientName;
            if (clientInfo.isEntityClientType()) {
                clientName = getResources().getString(R.string.activity_balance_item_client_type_entity);
            } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                clientName = getResources().getString(R.string.nav_item_favorites_family_msg);
            } else {
                clientName = getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
            return clientName;
        }
        return "";
    }

    /**
     * clientInfo must be non-null; callers check this before calling.
     */
    public final boolean isIndividualClient(ClientInfo clientInfo) {
        return clientInfo.isPersonalAccount()
                || clientInfo.isFamilyAccountForSimpleUser()
                || clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * Returns 0 when no order is available or the host is another activity; the card and wallet
     * lookups then run with 0.
     */
    private long getOrderId() {
        if (getContext() instanceof FinishOrderActivity) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                return createdOrder.getOrderId();
            }
        } else if (getContext() instanceof DralaRixActivity) {
            OrderInfo order = DralaRixOrderManager.getInstance().getSelectedOrder();
            if (order != null) {
                return order.getOrderId();
            }
        }
        return 0;
    }

    public final void enableHistoryButton() {
        setHistoryButtonEnabled(true);
    }

    /**
     * The clickable, focusable and enabled states are changed together so that the icon neither
     * reacts nor takes focus while disabled.
     */
    public void setHistoryButtonEnabled(Boolean enable) {
        infoIcon.setClickable(enable);
        infoIcon.setFocusable(enable);
        infoIcon.setEnabled(enable);
    }

    /**
     * The formatter is chosen by OrderFacade.isSupportOn: formatSum when it is on, formatBonus
     * otherwise. Every amount in this view goes through this method except the commission and
     * bonus rows.
     */
    public final @Nullable String formatMoney(double value) {
        if (OrderFacade.getInstance().isSupportOn()) {
            return PaymentManager.getInstance().formatSum(value);
        } else {
            return PaymentManager.getInstance().formatBonus(value);
        }
    }

    //*** user interaction ***//
    public final void onHistoryClick(View view) {
        // Disabled first to block repeated taps. On the history path it is re-enabled after 1000
        // ms; on the listener path it stays disabled until enableHistoryButton or
        // setHistoryButtonEnabled(true) is called.
        setHistoryButtonEnabled(false);
        // With neither a history item nor a listener the click does nothing, and the button stays
        // disabled.
        if (listener == null && currentHistoryItem == null) {
            return;
        }
        if (currentHistoryItem != null) {
            OrdersHistoryManager.getInstance().setSelectedItem(currentHistoryItem);
            // The selected item is stored in OrdersHistoryManager before the activity opens. The
            // second argument is true here, because this branch runs only when the item is
            // non-null.
            OrdersHistoryActivity.open(getContext(), currentHistoryItem != null, null);
            Handler handler = new Handler();
            // The Handler is created on the calling thread's looper, which is the main thread for
            // a click callback, so the re-enable runs on the UI thread.
            handler.postDelayed(this::enableHistoryButton, 1000);
        } else {
            // listener is non-null here, because the earlier check returned when both it and the
            // item were null.
            listener.onHistoryUnavailable();
        }
    }
}
