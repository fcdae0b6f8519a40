/*
 * Draws a trip summary card with a title, a time/distance/cost header and up to five label/value
 * invoice rows, all chosen by displayType ("payment", "completion" or "history"). Callers set the
 * mode with setCurrentDisplayType and then call refreshContent, or call setCurrentHistoryItem,
 * which refreshes on its own. refreshContent fills the header, calls showInvoice and then
 * updateBackground. Payment and completion modes read live totals from the PaymentManager and
 * OrderFacade singletons, while history mode reads the stored OrdersHistoryItem. showInvoice packs
 * the sums into an InvoiceParams and passes them to InvoiceRenderer, which sets row visibility,
 * text, heights and margins; rows that a branch does not touch keep the state an earlier render
 * left.
 */
package com.zenrenix.obsavan.view.view.finish_order;

import app.order.OrderFacade;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import app.payment.PaymentManager;

import java.util.List;

import clientinfo.ClientInfoManager;

/**
 * The layout is inflated into this view in the constructor and every row view is looked up once,
 * so all the fields below are set before any public method runs.
 */
public class OrderStatisticsView extends BaseCustomView
{
    /**
     * These mode keys are compared by equals in refreshContent, updateBackground and
     * getInvoiceParams. Any other value reaches the default branches, which leave the title alone,
     * hide the first three rows and use zero sums.
     */
    public static final  String  STATISTICS_TYPE_PAYMENT                 = "payment";
    public static final  String  STATISTICS_TYPE_COMPLETION             = "completion";
    public static final  String  STATISTICS_TYPE_HISTORY                = "history";
    /**
     * This must not be null, because refreshContent and updateBackground switch on it and a Java
     * string switch throws on null.
     */
    public               String  displayType                             = STATISTICS_TYPE_PAYMENT;
    /**
     * The item is read for the header and invoice only in history mode. getClientTypeTitle and
     * findHistoryClientInfo, however, prefer it over the current order whenever it is non-null, in
     * any mode.
     */
    public               OrdersHistoryItem historyItem;

    public View     rootView;
    public TextView titleView;
    public TextView timeView;
    public TextView costView;
    public TextView distanceView;
    /**
     * Invoice rows are label/value pairs: firstLineText goes with firstLineValue, and so on
     * through the fifth row.
     */
    public TextView firstLineText;
    public TextView secondLineText;
    public TextView thirdLineText;
    public TextView fourLineText;
    public TextView fifthLineText;
    public TextView firstLineValue;
    public TextView secondLineValue;
    public TextView thirdLineValue;
    public TextView fourLineValue;
    public TextView fifthLineValue;
    /**
     * These are alternative value cells for the grouped card layouts. setLineGroup writes the
     * amount into paymentLine23Value and setLineGroupWithCommission writes it into
     * paymentLine12Value, while the ordinary value cells of those rows are hidden.
     */
    public TextView paymentLine12Value;
    public TextView paymentLine23Value;

    /**
     * The only constructor is the XML one. It inflates and binds right away, so setters and
     * refreshContent can rely on the view fields.
     */
    public OrderStatisticsView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout()
    {
        // With attachToRoot true, the layout's children are added to this view and inflate returns
        // this view. The findViewById calls therefore search the freshly inflated hierarchy.
        View view =
                LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        bindViews(view);
    }

    private void bindViews(View view)
    {
        rootView = view.findViewById(R.id.statistics_root);
        titleView = view.findViewById(R.id.order_statistics_title);
        timeView = view.findViewById(R.id.order_statistics_time);
        costView = view.findViewById(R.id.order_statistics_cost);
        distanceView = view.findViewById(R.id.order_statistics_distance);

        paymentLine12Value =
                view.findViewById(R.id.payment_1_2_line_value);
        paymentLine23Value =
                view.findViewById(R.id.payment_2_3_line_value);

        firstLineText = view.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = view.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = view.findViewById(R.id.order_statistics_third_line_text);
        fourLineText = view.findViewById(R.id.order_statistics_four_line_text);
        fifthLineText = view.findViewById(R.id.order_statistics_five_line_text);

        firstLineValue = view.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = view.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = view.findViewById(R.id.order_statistics_third_line_value);
        fourLineValue = view.findViewById(R.id.order_statistics_four_line_value);
        fifthLineValue = view.findViewById(R.id.order_statistics_five_line_value);

    }

    /**
     * This builds the header cost text from live payment state. If the hold is insufficient, the
     * total sum is formatted as a bonus amount whatever the mode. Otherwise, with support on, the
     * total goes through formatSum, and with support off the choice passes to
     * getNonHoldCostAmountValue. Example: completion mode, hold sufficient, support off, card
     * chosen gives the total with commission, formatted as a bonus amount.
     */
    private String getAmountString()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (displayType.equals(STATISTICS_TYPE_COMPLETION))
        {
            if (paymentManager.getPaymentOptions().isHoldInsufficient()) {
            return paymentManager.formatBonus(paymentManager.getTotalSum());
            }
        }
        else
        {
            if (paymentManager.getPaymentOptions().isHoldInsufficient()) {
                return paymentManager.formatBonus(paymentManager.getTotalSum());
            }
        }

        if (OrderFacade.getInstance().isSupportOn())
        {
            return paymentManager.formatSum(paymentManager.getTotalSum());
        } else
        {
            return getNonHoldCostAmountValue();
        }
    }

    /**
     * Payment and completion modes use the total with commission when the card is chosen or the
     * card sum is positive. For example, cardSum 150 with useCard false still takes the commission
     * total. Cash-only payments, and any other mode reaching here through the default branch, use
     * the plain total.
     */
    private String getNonHoldCostAmountValue()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if ((displayType.equals(STATISTICS_TYPE_COMPLETION) || displayType.equals(STATISTICS_TYPE_PAYMENT)) &&
                (paymentManager.getPaymentOptions().useCard() ||
                        paymentManager.getPaymentOptions().getCardSum() > 0d))
        {
            return paymentManager.formatBonus(paymentManager.getTotalWithCommission());
        }

        return paymentManager.formatBonus(paymentManager.getTotalSum());
    }

    /**
     * The base class hook is answered by redrawing the whole card from current state.
     */
    @Override
    public void showAlert() { refreshContent(); }

    /**
     * Everything is read again on each call; only displayType and historyItem persist between
     * calls. updateBackground runs last because its history padding depends on thirdLineValue's
     * visibility and text, which showInvoice has just set.
     */
    public void refreshContent()
    {
        OrderFacade order = OrderFacade.getInstance();

        switch (displayType)
        {
            // Payment and completion modes differ only in the title string. Both use the larger
            // text size, the live trip header and the live invoice.
            case STATISTICS_TYPE_PAYMENT:
                titleView.setVisibility(VISIBLE);
                titleView.setText(R.string.finish_order_payment_options_title);
                setTextSizes(false);
                setTripInfo(order.getTripTimeText(), order.getTripDistanceText(), getAmountString());
                showInvoice();
                break;

            case STATISTICS_TYPE_COMPLETION:
                titleView.setVisibility(VISIBLE);
                titleView.setText(R.string.order_state_finished_desc);
                setTextSizes(false);
                setTripInfo(order.getTripTimeText(), order.getTripDistanceText(), getAmountString());
                showInvoice();
                break;

            // The title is hidden and the text shrinks. The header and invoice are filled only
            // when the item's details are loaded and it carries payment options; otherwise the
            // header and rows keep what an earlier call left.
            case STATISTICS_TYPE_HISTORY:
                titleView.setVisibility(GONE);
                titleView.setText(null);
                setTextSizes(true);

                if (historyItem != null && historyItem.isDetailsLoaded()) {
                    OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();

                    if (paymentOptions != null) {
                        String amountText;
                        // The history total comes from the item's own payment options, not from
                        // the live manager. Support on formats it with formatSum and support off
                        // with formatBonus, the same split getAmountString makes for live totals.
                        double sum = paymentOptions.getTotalSum();
                        PaymentManager paymentManager = PaymentManager.getInstance();

                        if (OrderFacade.getInstance().isSupportOn()) {
                            amountText = PaymentManager.getInstance().formatSum(sum);
                            setTripInfo(paymentOptions.getTripTimeText(), paymentOptions.getTripDistanceText(),
                                    amountText);
                        } else {

                            setTripInfo(paymentOptions.getTripTimeText(), paymentOptions.getTripDistanceText(),
                                    paymentManager.formatBonus(sum));

                        }

                        showInvoice();
                    }
                }

                break;
            // An unknown mode still shows the live trip header but hides the first three invoice
            // rows, and it leaves the title and text sizes as they were.
            default:
                setTripInfo(order.getTripTimeText(), order.getTripDistanceText(), getAmountString());
                hideInvoiceLines();
                break;
        }

        updateBackground();
    }

    /**
     * History mode uses a rounded background with large_icon_size side padding. The bottom padding
     * is medium_margin when the third value row is visible with text, and small_margin otherwise.
     * Payment and completion use the shadowed background with normal_margin sides. getDimension
     * returns pixels as a float, which the casts truncate for setPadding.
     */
    public final void updateBackground()
    {
        switch (displayType)
        {
            case STATISTICS_TYPE_HISTORY:
                rootView
                        .setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_corners_background));
                rootView.setPadding((int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) getResources().getDimension(R.dimen.small_margin),
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        thirdLineValue.getVisibility() == VISIBLE && !thirdLineValue.getText().equals("") ?
                                (int) getResources().getDimension(R.dimen.medium_margin) : (int) getResources().getDimension(R.dimen.small_margin));
                break;

            case STATISTICS_TYPE_PAYMENT:
            case STATISTICS_TYPE_COMPLETION:
                rootView
                        .setBackground(ContextCompat
                                .getDrawable(getContext(), R.drawable.bottom_sided_rect_shadow_background));
                rootView.setPadding((int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.smallest_margin),
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.small_margin));
                break;
            default:
                // do nothing
        }
    }

    /**
     * Time and distance are always written. The cost is shown only while isSmsAvailable holds, and
     * is cleared otherwise; the same flag decides in showInvoice whether any invoice rows appear.
     */
    public final void setTripInfo(String timeText, String distanceText, String amountValue)
    {
        timeView.setText(timeText);
        
        if (OrderFacade.getInstance().isSmsAvailable()) {
            costView.setText(amountValue);
        } else {
            costView.setText(null);
        }
        
        distanceView.setText(distanceText);
    }

    /**
     * Only rows one to three are hidden. Rows four and five and the paymentLine cells keep their
     * current state.
     */
    public final void hideInvoiceLines()
    {
        setVisibilityPair(firstLineText, firstLineValue, GONE);
        setVisibilityPair(secondLineText, secondLineValue, GONE);
        setVisibilityPair(thirdLineText, thirdLineValue, GONE);
    }

    /**
     * The costView parameter shadows the header field of the same name, so only the passed value
     * cell is changed.
     */
    public final void setVisibilityPair(TextView textView, TextView costView, int visibility)
    {
        textView.setVisibility(visibility);
        costView.setVisibility(visibility);
    }

    /**
     * A non-empty label gets a trailing colon, so "Payer" becomes "Payer:". A null or empty label
     * is replaced by the generic cashless string without any colon being added.
     */
    public final String formatOrderLabel(String payTypeText)
    {
        if (!TextUtils.isEmpty(payTypeText))
        {
            return  payTypeText + ":";
        }
        else
        {
            return getResources().getString(R.string.order_statistics_cashless);
        }
    }

    /**
     * getInvoiceParams returns null only in history mode with no item. Rows one to three are made
     * visible before rendering so that each renderer branch hides only what it does not use. The
     * renderer keeps no state of its own and works directly on this view's fields.
     */
    public final void showInvoice()
    {
        InvoiceParams invoiceParams = getInvoiceParams();

        if (invoiceParams == null || !OrderFacade.getInstance().isSmsAvailable()) {
            hideInvoiceLines();
            return;
        }

        setVisibilityPair(firstLineText, firstLineValue, VISIBLE);
        setVisibilityPair(secondLineText, secondLineValue, VISIBLE);
        setVisibilityPair(thirdLineText, thirdLineValue, VISIBLE);

        InvoiceRenderer renderer = new InvoiceRenderer();
        renderer.bindInvoice(invoiceParams);
    }

    /**
     * Возвращает соответствующие параметры
     * отображения данных для чека в зависимости от типа
     * */
    private InvoiceParams getInvoiceParams()
    {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;
        double cardCommission;
        String clientName;
        // paySystem stays null when no flag matches, and the renderers then treat the payment like
        // a plain card.
        OrdersHistoryItem.PaySystem paySystem = null;
        PaymentManager paymentManager = PaymentManager.getInstance();

        // In live modes the sums and card commission come from the current payment options, and
        // the client name comes from the created order (null if there is none). The pay-system
        // flags are tested in a fixed order, and the first match wins. There is no APPLE_PAY check
        // here.
        if (displayType.equals(STATISTICS_TYPE_COMPLETION) || displayType.equals(STATISTICS_TYPE_PAYMENT)) {
            PaymentOptions options = paymentManager.getPaymentOptions();

            bonusSum = options.getBonusSum();
            cashSum = options.getCashSum();
            cashlessSum = options.getCashlessSum();
            cardSum = options.getCardSum();
            cardCommission = options.getCardCommission();

            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            clientName = createdOrder != null ? createdOrder.getClientName() : null;

            if (options.isSberPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (options.isCardPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (options.isGooglePaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (options.isQrPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            } else if (options.isSbpPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.SBP_PAY;
            }
        } else if (displayType.equals(STATISTICS_TYPE_HISTORY)) {
            if (historyItem == null) {
                return null;
            }

            OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();

            if (paymentOptions != null) {
                bonusSum = paymentOptions.getBonusSum();
                cashSum = paymentOptions.getCashSum();
                cashlessSum = paymentOptions.getCashlessSum();
                cardSum = paymentOptions.getCardSum();
            } else {
                bonusSum = cashSum = cashlessSum = cardSum = 0d;
            }

            cardCommission = 0d;
            clientName = historyItem.getClientName();

            if (historyItem.isSberPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (historyItem.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (historyItem.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (historyItem.isApplePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            } else if (historyItem.isQrPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            } else if (historyItem.isSbpPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.SBP_PAY;
            }
        } else {
            clientName = null;
            paySystem = null;
            bonusSum = cashSum = cashlessSum = cardSum = 0d;
            cardCommission = 0d;
        }

        return new InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, cardCommission, clientName, paySystem);
    }

    /**
     * Dimensions are resolved to pixels and applied with COMPLEX_UNIT_PX, so they are not scaled a
     * second time. Only time, distance and the five row pairs change size; the title and cost
     * views keep their layout sizes.
     */
    public final void setTextSizes(boolean smallTextSize)
    {
        int textSize;

        if (smallTextSize) {
            textSize = (int) getResources().getDimension(R.dimen.secondary_text_size);
        } else {
            textSize = (int) getResources().getDimension(R.dimen.medium_text_size);
        }

        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        distanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        firstLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fourLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fifthLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        firstLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fourLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fifthLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Установка текущего типа отображения (способ и сумма оплаты, детали и статистика по поездке).
     *
     * @param statisticsType Тип отображения.
     */
    public void setCurrentDisplayType(String statisticsType)
    {
        // This does not redraw; call refreshContent, or setCurrentHistoryItem, afterwards.
        this.displayType = statisticsType;
    }

    /**
     * The item is stored and drawn immediately, so set the display type first; otherwise the item
     * is drawn in the previous mode.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem historyItem)
    {
        this.historyItem = historyItem;
        refreshContent();
    }

    /**
     * A plain value holder filled by getInvoiceParams. A positive bonusSum selects the bonus
     * layout, and the other sums pick a branch within each layout.
     */
    public static class InvoiceParams
    {
        public double bonusSum;
        public double cashSum;
        public double cashlessSum;
        public double cardSum;
        public double cardCommission;

        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(double bonusSum, double cashSum, double cashlessSum, double cardSum, double cardCommission,
                             String clientName, OrdersHistoryItem.PaySystem paySystem)
        {
            this.bonusSum = bonusSum;
            this.cashSum = cashSum;
            this.cashlessSum = cashlessSum;
            this.cardSum = cardSum;
            this.cardCommission = cardCommission;
            this.clientName = clientName;
            this.paySystem = paySystem;
        }
    }

    /**
     * Класс, инкапсулирующий логику заполнения
     * строк в зависимости от типа данных (оплата картой, бонусами, наличными).
     * */
    public class InvoiceRenderer
    {
        /**
         * Any positive bonus takes the bonus layout, and everything else takes the card layout.
         * For example, bonus 0 with cash 200 goes to renderCardInvoice, which shows one cash row.
         */
        public void bindInvoice(InvoiceParams params)
        {
            if (params == null) { return; }

            if (params.bonusSum > 0) {
                renderBonusInvoice(params);
            } else {
                renderCardInvoice(params);
            }
        }

        /**
         * In this layout, bonuses go in the fifth row and the first row is collapsed, so the
         * remaining payment is shown in rows two to four. The bonus amount is formatted through
         * the pattern returned by getCrewName.
         */
        public final void renderBonusInvoice(InvoiceParams params)
        {
            PaymentManager paymentManager = PaymentManager.getInstance();

            String title = getResources().getString(R.string.order_statistics_bonuses);
            String bonuses = String.format(paymentManager.getCrewName(), params.bonusSum);

            setFifthLine(title, bonuses);

            firstLineText.setVisibility(VISIBLE);

            firstLineValue.setVisibility(VISIBLE);
            // Height 0 collapses the first row while leaving it visible. renderCardInvoice later
            // replaces this height.
            firstLineValue.setHeight(0);
            firstLineText.setHeight(0);

            fifthLineText.setVisibility(VISIBLE);
            fifthLineValue.setVisibility(VISIBLE);

            // Branches are tried in order: any card sum, then mixed cash plus cashless, then
            // cashless only, and last cash only or nothing.
            if (params.cardSum > 0.0)
            {
                // SBER_PAY and SBP_PAY use a single second row with a plain title and amount, and
                // hide the third row and paymentLine23Value.
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY)
                {
                    paymentLine23Value.setVisibility(GONE);
                    thirdLineValue.setVisibility(GONE);
                    thirdLineText.setVisibility(GONE);

                    setSecondLine("SberPay", paymentManager.formatBonus(params.cardSum));
                }
                else if (params.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY)
                {
                    String paymentTitle = OrderStatisticsView.this.getContext()
                            .getString(R.string.sbp_payment_option_title);

                    // The title pattern is filled with the stored payment card number, or an empty
                    // string when there is no card. trim drops whitespace left around an empty
                    // number.
                    CardForStorage sbpPaymentCard = paymentManager.getPaymentOptions().getSbpCard();
                    String paymentCardNumber = sbpPaymentCard != null ? sbpPaymentCard.getNumber() : "";
                    String sbpTitle = String.format(paymentTitle, paymentCardNumber).trim();

                    paymentLine23Value.setVisibility(GONE);
                    thirdLineText.setVisibility(GONE);
                    thirdLineValue.setVisibility(GONE);

                    setSecondLine(sbpTitle, paymentManager.formatBonus(params.cardSum));
                }
                else
                {
                    thirdLineText.setVisibility(View.VISIBLE);
                    paymentLine12Value.setVisibility(GONE);
                    paymentLine23Value.setVisibility(VISIBLE);

                    setLineGroup(secondLineText, thirdLineText, paymentLine23Value,
                            getClientTypeTitle(), getCardPaymentTitle(params),
                            paymentManager.formatBonus(params.cardSum));
                }

                // A positive commission appears in row four with a small top margin. Without one,
                // the row is hidden and its margin reset, so no gap is left behind.
                if (params.cardCommission > 0.0)
                {
                    fourLineText.setVisibility(View.VISIBLE);
                    fourLineValue.setVisibility(View.VISIBLE);
                    setFourthLine(getResources().getString(R.string.order_statistics_card_commission),
                            paymentManager.formatBonus(params.cardCommission));

                    setTopMargin(fourLineText, (int) getResources().getDimension(R.dimen.smallest_margin));
                }
                else
                {
                    fourLineText.setVisibility(View.GONE);
                    fourLineValue.setVisibility(View.GONE);
                    setTopMargin(fourLineText, 0);
                }
            }
            else if (params.cashSum > 0.0 && params.cashlessSum > 0.0)
            {
                setSecondLineFromResource(R.string.order_statistics_cash, paymentManager.formatBonus(params.cashSum));
                setThirdLine(formatOrderLabel(params.clientName), paymentManager.formatBonus(params.cashlessSum));

                fourLineText.setText(null);
                fourLineValue.setText(null);
                fourLineText.setVisibility(GONE);
                fourLineValue.setVisibility(GONE);
                setTopMargin(fourLineText, 0);
            }
            else if (params.cashlessSum > 0.0)
            {
                setSecondLine(formatOrderLabel(params.clientName), paymentManager.formatBonus(params.cashlessSum));
                paymentLine12Value.setVisibility(View.GONE);

                thirdLineValue.setText(null);
                thirdLineText.setText(null);

                thirdLineValue.setVisibility(GONE);
                thirdLineText.setVisibility(GONE);
                paymentLine23Value.setText(null);
                fourLineText.setText(null);
                fourLineValue.setText(null);
                fourLineText.setVisibility(GONE);
                fourLineValue.setVisibility(GONE);
                setTopMargin(fourLineText, 0);
            }
            else
            {
                // The QR system gets its own title for the cash amount. With no cash either, the
                // second row is blanked.
                if (params.cashSum > 0.0)
                {
                    if (params.paySystem == OrdersHistoryItem.PaySystem.QR)
                    {
                        setSecondLineFromResource(R.string.select_payment_options_qr,
                                paymentManager.formatBonus(params.cashSum));
                    }
                    else
                    {
                        setSecondLineFromResource(R.string.order_statistics_cash, paymentManager.formatBonus(params.cashSum));
                    }
                }
                else
                {
                    setSecondLine(null, null);
                    setVisibilityPair(thirdLineText, thirdLineValue, View.INVISIBLE);
                }

                // In both cash sub-cases, rows three and four and paymentLine23Value are cleared
                // and hidden.
                thirdLineText.setText(null);
                thirdLineValue.setText(null);
                thirdLineText.setVisibility(GONE);
                thirdLineValue.setVisibility(GONE);
                paymentLine23Value.setText(null);
                fourLineText.setText(null);
                fourLineValue.setText(null);
                fourLineText.setVisibility(GONE);
                fourLineValue.setVisibility(GONE);
                setTopMargin(fourLineText, 0);
            }
        }

        /**
         * In this layout the first row carries the main payment. It first clears row five and both
         * extra value cells, which a bonus render may have filled. It then replaces the zero
         * height of the first row with normal_margin and passes both cells to
         * ViewAnimations.wrapContentHeight.
         */
        public final void renderCardInvoice(InvoiceParams params)
        {
            PaymentManager paymentManager = PaymentManager.getInstance();

            setTopMargin(secondLineText, 0);

            fifthLineText.setVisibility(GONE);
            fifthLineValue.setVisibility(GONE);
            fifthLineText.setText(null);
            fifthLineValue.setText(null);
            paymentLine12Value.setText(null);
            paymentLine23Value.setText(null);
            firstLineText.setHeight((int) getResources().getDimension(R.dimen.normal_margin));
            firstLineValue.setHeight((int) getResources().getDimension(R.dimen.normal_margin));

            ViewAnimations.wrapContentHeight(firstLineText);
            ViewAnimations.wrapContentHeight(firstLineValue);

            // For SBER_PAY and SBP_PAY with support on, the amount shown is cashlessSum via
            // formatSum; with support off, it is cardSum via formatBonus. Row two becomes
            // INVISIBLE, which keeps its space, and row three is hidden.
            if (params.cardSum > 0.0)
            {
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY)
                {
                    if (OrderFacade.getInstance().isSupportOn())
                    {
                        String sberPayTitle = "SberPay";
                        setFirstLine(sberPayTitle, paymentManager.formatSum(params.cashlessSum));
                    }
                    else
                    {
                        String title = "SberPay";
                        setFirstLine(title, paymentManager.formatBonus(params.cardSum));
                    }

                    secondLineText.setVisibility(View.INVISIBLE);
                    secondLineValue.setVisibility(View.INVISIBLE);

                    thirdLineText.setVisibility(GONE);
                    thirdLineValue.setVisibility(GONE);
                }
                else if (params.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY)
                {
                    String paymentTitle = OrderStatisticsView.this.getContext()
                            .getString(R.string.sbp_payment_option_title);

                    CardForStorage sbpPaymentCard = paymentManager.getPaymentOptions().getSbpCard();
                    String paymentCardNumber = sbpPaymentCard != null ? sbpPaymentCard.getNumber() : "";
                    String sbpTitle = String.format(paymentTitle, paymentCardNumber).trim();

                    if (OrderFacade.getInstance().isSupportOn())
                    {
                        setFirstLine(sbpTitle, paymentManager.formatSum(params.cashlessSum));
                    }
                    else
                    {
                        setFirstLine(sbpTitle, paymentManager.formatBonus(params.cardSum));
                    }

                    secondLineText.setVisibility(View.INVISIBLE);
                    secondLineValue.setVisibility(View.INVISIBLE);

                    thirdLineText.setVisibility(GONE);
                    thirdLineValue.setVisibility(GONE);
                }
                else
                {
                    setLineGroupWithCommission(firstLineText, secondLineText, paymentLine12Value, getClientTypeTitle(),
                            getCardPaymentTitle(params), paymentManager.formatBonus(params.cardSum),
                            params.cardCommission);
                }

                // The commission is written into the third row. setLineGroupWithCommission leaves
                // that row's visibility alone when the commission is non-zero.
                if (params.cardCommission > 0.0)
                {
                    setThirdLineFromResource(R.string.order_statistics_card_commission,
                            paymentManager.formatBonus(params.cardCommission));
                }
            }
            else if (params.cashSum > 0.0 && params.cashlessSum > 0.0) // смешанная оплата
            {
                // With support on, both amounts use formatSum; with it off, both use formatBonus.
                // Cash goes in row one and the labelled cashless part in row two.
                if (OrderFacade.getInstance().isSupportOn())
                {
                    // cash payment
                    String cashTitle = getResources().getString(R.string.order_statistics_cash);
                    String cashValue = paymentManager.formatSum(params.cashSum);
                    setFirstLine(cashTitle, cashValue);

                    // cashless payment
                    String cashlessTitle = formatOrderLabel(params.clientName);
                    String cashlessValue = paymentManager.formatSum(params.cashlessSum);
                    setSecondLine(cashlessTitle, cashlessValue);
                }
                else
                {
                    setFirstLineFromResource(R.string.order_statistics_cash, paymentManager.formatBonus(params.cashSum));

                    setSecondLine(formatOrderLabel(params.clientName),
                            paymentManager.formatBonus(params.cashlessSum));
                }
            }
            else if (params.cashlessSum > 0.0) // безналичная оплата
            {
                // client info
                ClientInfo clientInfo = findHistoryClientInfo();

                // When the order's client is found, the grouped layout shows the client type and
                // the raw client name, with no colon, and the amount in paymentLine12Value.
                // Without a client, row one shows the colon-suffixed label and the amount.
                if (clientInfo != null)
                {
                    String cashlessFinalValue;

                    if (OrderFacade.getInstance().isSupportOn())
                    {
                        cashlessFinalValue = paymentManager.formatSum(params.cashlessSum);
                    }
                    else
                    {
                        cashlessFinalValue = paymentManager.formatBonus(params.cashlessSum);
                    }

                    setLineGroupWithCommission(firstLineText, secondLineText, paymentLine12Value, getClientTypeName(clientInfo),
                            params.clientName, cashlessFinalValue, params.cardCommission);
                }
                else
                {
                    if (OrderFacade.getInstance().isSupportOn())
                    {
                        setFirstLine(formatOrderLabel(params.clientName), paymentManager.formatSum(params.cashlessSum));
                    }
                    else
                    {
                        setFirstLine(formatOrderLabel(params.clientName), paymentManager.formatBonus(params.cashlessSum));
                    }
                }
            }
            else // только оплата наличыми
            {
                // QR payments get their own title. Row two becomes INVISIBLE, keeping its space,
                // and row three is hidden. When cashSum is zero as well, no row text is written
                // here.
                paymentLine12Value.setVisibility(GONE);

                if (params.cashSum > 0.0)
                {
                    if (params.paySystem == OrdersHistoryItem.PaySystem.QR)
                    {
                        setFirstLineFromResource(R.string.select_payment_options_qr,
                                paymentManager.formatBonus(params.cashSum));
                    }
                    else
                    {
                        setFirstLineFromResource(R.string.order_statistics_cash,
                                paymentManager.formatBonus(params.cashSum));
                    }

                    setVisibilityPair(secondLineText, secondLineValue, View.INVISIBLE);
                    setVisibilityPair(thirdLineText, thirdLineValue, GONE);
                }
            }
        }

        /**
         * With no card sum the title is empty, so a grouped layout hides that cell. GOOGLE_PAY and
         * APPLE_PAY get fixed literal titles ending in a colon, QR gets its resource string, and
         * CARD, SBER_PAY, SBP_PAY or null get the generic card string.
         */
        public final String getCardPaymentTitle(InvoiceParams params)
        {
            if (params.cardSum > 0.0)
            {
                if (params.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY)
                {
                    return "Google Pay:";
                }
                else if (params.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY)
                {
                    return "Apple Pay:";
                }
                else if (params.paySystem == OrdersHistoryItem.PaySystem.QR)
                {
                    return getResources().getString(R.string.select_payment_options_qr);
                }
                else
                {
                    return getResources().getString(R.string.order_statistics_card);
                }
            }
            else
            {
                return "";
            }
        }

        /** Получение информации по клиенту заказа из истории или текущего заказа **/
        public final ClientInfo findHistoryClientInfo()
        {
            List<ClientInfo> clients = null;
            int clientId = -1;

            // A set historyItem takes precedence even outside history mode. A history item with no
            // details returns null instead of falling back to the created order. Ids of zero or
            // below count as no client and also give null.
            if (historyItem != null)
            {
                OrderDetails historyItemDetails = historyItem.getHistoryItemDetails();

                if (historyItemDetails != null)
                {
                    clientId = historyItemDetails.getClientId();

                    if (clientId > 0)
                    {
                        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
                        clients = clientInfoManager.getClients();
                        return findClientInfo(clients, clientId);
                    }
                }
            }
            else
            {
                CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

                if (createdOrder != null)
                {
                    clientId = createdOrder.getClientId();

                    if (clientId > 0)
                    {
                        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
                        clients = clientInfoManager.getClients();
                        return findClientInfo(clients, clientId);
                    }
                }
            }

            return null;
        }

        /** Получение заголовка типа клиента для строки оплаты **/
        public final String getClientTypeTitle()
        {
            // For a history item the title comes only from its family flags: owner and member both
            // map to the family title, and anything else maps to individual. No client lookup is
            // done, so the entity title never appears here.
            if (historyItem != null) {
                if (historyItem.isFamilyOwnerOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else if (historyItem.isFamilyMemberOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            }

            // In live orders the client is looked up by id. An order that is missing, has an id of
            // zero or below, or has an unknown client yields "", and the grouped layouts then hide
            // that text cell.
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

            if (createdOrder != null)
            {
                int clientId = createdOrder.getClientId();
                List<ClientInfo> clients;

                if (clientId > 0)
                {
                    clients = ClientInfoManager.getInstance().getClients();
                    ClientInfo clientInfo = findClientInfo(clients, clientId);
                    return getClientTypeName(clientInfo);
                }
            }

            return "";
        }

        /**
         * The entity type is checked first and the family flag second, with individual as the
         * fallback. A null client gives "".
         */
        public final String getClientTypeName(ClientInfo clientInfo)
        {
            String title = "";

            if (clientInfo != null)
            {
                if (clientInfo.isEntityClientType())
                {
                    title = getResources().getString(R.string.activity_balance_item_client_type_entity);
                }
                else
                {
                    if (clientInfo.isFamilyAccountForSimpleUser())
                    {
                        title = getResources().getString(R.string.nav_item_favorites_family_msg);
                    }
                    else
                    {
                        title = getResources().getString(R.string.activity_balance_item_client_type_individual);
                    }
                }
            }

            return title;
        }

        /**
         * A linear scan that returns the first match, so with duplicate ids the earlier entry
         * wins. Null entries are skipped, and a null or empty list gives null.
         */
        public final ClientInfo findClientInfo(List<ClientInfo> clients, int clientId) {

            if (clients == null || clients.isEmpty()) { return null; }

            for (ClientInfo client : clients)
            {
                if (client != null && client.getId() == clientId)
                {
                    return client;
                }
            }

            return null;
        }

        /**
         * Each of the three given views is hidden when its text is empty. Whatever views are
         * passed, the ordinary second and third value cells are always hidden, because the amount
         * lives in the extra value cell.
         */
        public final void setLineGroup(TextView first, TextView second, TextView third, String firstText, String secondText,
                                  String thirdText)
        {
            first.setVisibility(TextUtils.isEmpty(firstText) ? GONE : VISIBLE);
            second.setVisibility(TextUtils.isEmpty(secondText) ? GONE : VISIBLE);
            third.setVisibility(TextUtils.isEmpty(thirdText) ? GONE : VISIBLE);

            first.setText(firstText);
            second.setText(secondText);
            third.setText(thirdText);
            secondLineValue.setVisibility(GONE);
            thirdLineValue.setVisibility(GONE);
        }

        /**
         * The first and second value cells are always hidden. The third row's cells are hidden
         * only when the commission is exactly 0.0, leaving them for the commission written
         * afterwards. Example: 0.0 hides them, while 12.5 keeps them as showInvoice left them.
         */
        public final void setLineGroupWithCommission(TextView first, TextView second, TextView third, String firstText,
                                                String secondText, String thirdText, double cardCommission)
        {
            first.setVisibility(TextUtils.isEmpty(firstText) ? GONE : VISIBLE);
            second.setVisibility(TextUtils.isEmpty(secondText) ? GONE : VISIBLE);
            third.setVisibility(TextUtils.isEmpty(thirdText) ? GONE : VISIBLE);

            first.setText(firstText);
            second.setText(secondText);
            third.setText(thirdText);

            if (cardCommission == 0.0)
            {
                thirdLineText.setVisibility(GONE);
            }

            firstLineValue.setVisibility(GONE);
            secondLineValue.setVisibility(GONE);

            if (cardCommission == 0.0)
            {
                thirdLineValue.setVisibility(GONE);
            }
        }

        /**
         * These line setters only write text; visibility stays with the caller, so a row hidden
         * earlier stays hidden even when new text is written to it.
         */
        public final void setFirstLine(String title, String value)
        {
            setTextPair(firstLineText, firstLineValue, title, value);
        }

        public final void setFirstLineFromResource(int titleResId, String value)
        {
            String title = getResources().getString(titleResId);
            setTextPair(firstLineText, firstLineValue, title, value);
        }

        public final void setSecondLine(String title, String value)
        {
            setTextPair(secondLineText, secondLineValue, title, value);
        }

        public final void setSecondLineFromResource(int titleResId, String value)
        {
            String title = getResources().getString(titleResId);
            setTextPair(secondLineText, secondLineValue, title, value);
        }

        public final void setThirdLine(String title, String value)
        {
            setTextPair(thirdLineText, thirdLineValue, title, value);
        }

        public final void setFourthLine(String title, String value)
        {
            setTextPair(fourLineText, fourLineValue, title, value);
        }

        public final void setThirdLineFromResource(int titleResId, String value)
        {
            String title = getResources().getString(titleResId);
            setTextPair(thirdLineText, thirdLineValue, title, value);
        }

        public final void setFifthLine(String title, String value)
        {
            setTextPair(fifthLineText, fifthLineValue, title, value);
        }

        /**
         * The costView parameter shadows the header field of the same name, so the header cost is
         * never touched here.
         */
        public final void setTextPair(TextView textView, TextView costView, String title, String value)
        {
            textView.setText(title);
            costView.setText(value);
        }

        /**
         * The view's layout params must be MarginLayoutParams, or the cast throws. Passing them
         * back through setLayoutParams and requesting layout is what makes the changed margin take
         * effect.
         */
        public final void setTopMargin(View view, int topMargin)
        {
            if (view != null)
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                if (params != null)
                {
                    params.topMargin = topMargin;
                }

                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }
}
