/*
 * Renders one order's route card: departure, optional intermediate stops, arrival, times, the
 * driver-move row, a combined-trip badge, a cancel label and the price. Data comes from an
 * OrdersHistoryItem or an UpdatedOrder set beforehand, and the history item takes precedence
 * wherever both are read. The DisplayType decides which blocks appear and how background, margins
 * and icons are styled. Callers set the display type and data, then call showAlert, which runs the
 * bind steps in a fixed order. Time strings are parsed as ISO, shifted through
 * OrderTimeManager.toServerTime and formatted. Icon drawables live in static fields shared by
 * every instance until clearIconCache resets them.
 */
package com.zenrenix.obsavan.view.view;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;
import app.ordertime.OrderTimeManager;
import history.provider.OrdersHistoryManager;
import language.LanguageManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * showAlert is the one overridable entry point; the other public methods are final, so subclasses
 * can trigger a redraw but cannot change any bind step.
 */
public class OrdersHistoryAddressView extends BaseCustomView {

    /**
     * Looked up once in findViews after inflation; most helpers null-check these before touching
     * them.
     */
    public TextView cancelLabel, employeeName, totalAmount, orderItemHeader, orderItemId, departureTitle, departureSubtitle, departurePlaceholder,
                     arrivalTitle, arrivalSubtitle, arrivalPlaceholder, departureTime, arrivalTime, driverMoveTitle,
                     driverMoveTime, combinedOrderMsg;

    /**
     * The departure and destination icons get their drawables from the shared static fields
     * through getDeparture and getArrival.
     */
    public ImageView departureIcon, destinationIcon, driverMoveIcon, combinedOrderIcon;

    /**
     * Shown or hidden together with combinedOrderIcon and combinedOrderMsg, only through
     * showCombinedOrder and hideCombinedOrder.
     */
    public View combinedOrderBackground;

    /**
     * Emptied and refilled on every bind, with one inflated row per non-null stop.
     */
    public LinearLayout stopsBlock;

    public ConstraintLayout rootLayout;

    /**
     * Static, so every instance shares the same Drawable objects. They are created lazily by the
     * getters with whichever view's context asks first, and are reset only by clearIconCache.
     */
    public static Drawable departureDrawable, arrivalDrawable, combinedDrawable; // это кэш иконок

    /**
     * When set, this wins over updatedOrder in every address getter and in bindArrival; header,
     * employee, times, driver move, price and the combined badge are bound only from it.
     */
    public OrdersHistoryItem ordersHistoryItem;

    /**
     * Read only when ordersHistoryItem is null, for departure, stops and arrival; while it is
     * non-null, stop markers also get padding and CENTER_INSIDE.
     */
    public UpdatedOrder updatedOrder;

    /**
     * Null until setDisplayType is called; a null type matches none of the LIST, DETAIL or STATUS
     * checks, so for example applyBackground leaves the background alone and updateTotalPrice
     * takes its non-LIST branch.
     */
    public DisplayType displayType;

    /**
     * LIST enables the header, order id, employee, price and combined badge. LIST and DETAIL show
     * the driver-move row and may collapse the arrival block. STATUS gets a white background with
     * top padding and uses refreshIcons.
     */
    public enum DisplayType {
        LIST, DETAIL, STATUS;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static DisplayType[] getAll() {
            return new DisplayType[] {LIST, DETAIL, STATUS};
        }
    }

    /**
     * Both constructors inflate at once, so every child view exists before any setter runs;
     * setUpdatedOrder relies on this for rootLayout.
     */
    public OrdersHistoryAddressView(Context context) {
        super(context);
        inflateLayout();
    }

    public OrdersHistoryAddressView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * attachToRoot is true, so the layout's children become children of this view; findViews must
     * follow, because the ids can be resolved only after inflation.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view, this, true);

        findViews();
    }

    /**
     * Each id is looked up once. A missing id leaves its field null, which the null-checking
     * helpers tolerate.
     */
    private void findViews() {
        rootLayout = findViewById(R.id.root);
        employeeName = findViewById(R.id.order_consumer);
        driverMoveTitle = findViewById(R.id.driver_move_title);
        orderItemId = findViewById(R.id.order_item_id);
        orderItemHeader = findViewById(R.id.order_item_header);
        departureTitle = findViewById(R.id.departure_title);
        departureSubtitle = findViewById(R.id.departure_subtitle);
        departurePlaceholder = findViewById(R.id.departure_placeholder);
        arrivalTitle = findViewById(R.id.arrival_title);
        arrivalSubtitle = findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = findViewById(R.id.arrival_placeholder);
        totalAmount = findViewById(R.id.total_amount);
        stopsBlock = findViewById(R.id.stops_block);
        driverMoveTime = findViewById(R.id.driver_move_time);
        departureTime = findViewById(R.id.departure_time);
        arrivalTime = findViewById(R.id.arrival_time);
        departureIcon = findViewById(R.id.departure_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        driverMoveIcon = findViewById(R.id.driver_move_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        cancelLabel = findViewById(R.id.cancel_label);
        combinedOrderBackground = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderMsg = findViewById(R.id.combined_order_msg);
    }

    /**
     * Order matters here. bindArrivalBlock sets the destination icon's visibility before
     * updateIcons, whose STATUS path may post a later hide or show. updateTotalPrice runs last and
     * resets the departure title's end margin after the departure text is bound.
     */
    @Override
    public void showAlert() {
        // Nothing is bound until the view is attached and laid out, so a caller that invokes this
        // too early must invoke it again later.
        if (!isAttachedAndLaidOut()) return;
        // With no data source, every view keeps whatever it showed before.
        if (ordersHistoryItem == null && updatedOrder == null) return;

        updateCombinedVisibility();

        applyBackground();
        bindOrderInfo();
        bindDriverMoveBlock();
        bindTimes();
        bindDepartureBlock();
        bindStops();
        bindArrivalBlock();
        updateIcons();
        updateTotalPrice();
    }

    /**
     * Stores the type only; nothing redraws until showAlert is called.
     */
    public void setDisplayType(DisplayType type) {
        this.displayType = type;
    }

    /**
     * Does not clear updatedOrder; because the history item is checked first, it wins while both
     * are set.
     */
    public void setOrdersHistoryItem(OrdersHistoryItem orderResult) {
        this.ordersHistoryItem = orderResult;
    }

    /**
     * Besides storing the order, paints the root white at once, even before showAlert runs.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
        this.rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * Clears the text as well as collapsing the view, so stale ids are not left in hidden views.
     */
    public final void hideOrderItemId() {
        if (orderItemId != null) {
            orderItemId.setText(null);
            orderItemId.setVisibility(View.GONE);
        }
    }

    public final void hideOrderHeader() {
        if (orderItemHeader != null) {
            orderItemHeader.setText(null);
            orderItemHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike most hide helpers, there are no null checks here; the layout must provide all three
     * combined-order views.
     */
    private void hideCombinedOrder() {
        combinedOrderBackground.setVisibility(View.GONE);
        combinedOrderIcon.setVisibility(View.GONE);
        combinedOrderMsg.setVisibility(View.GONE);
        combinedOrderIcon.setImageDrawable(null);
        combinedOrderMsg.setText(null);
    }

    /**
     * Each of the three driver-move views is cleared and collapsed independently, so a layout
     * missing one of them still works.
     */
    public final void hideDriverMove() {
        if (driverMoveTime != null) {
            driverMoveTime.setText(null);
            driverMoveTime.setVisibility(View.GONE);
        }
        if (driverMoveTitle != null) {
            driverMoveTitle.setText(null);
            driverMoveTitle.setVisibility(View.GONE);
        }
        if (driverMoveIcon != null) {
            driverMoveIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the three LIST-only header views: employee name, creation time and order id.
     */
    public final void hideOrderInfo() {
        if (employeeName != null) {
            employeeName.setText(null);
            employeeName.setVisibility(View.GONE);
        }
        if (orderItemHeader != null) {
            orderItemHeader.setText(null);
            orderItemHeader.setVisibility(View.GONE);
        }
        if (orderItemId != null) {
            orderItemId.setText(null);
            orderItemId.setVisibility(View.GONE);
        }
    }

    /**
     * setTextOrHide only sets text, so the explicit GONE calls below are what actually hide the
     * views.
     */
    public final void hideArrival() {
        setTextOrHide(arrivalPlaceholder, null);
        setTextOrHide(arrivalTitle, null);
        setTextOrHide(arrivalSubtitle, null);

        if (arrivalPlaceholder != null) {
            arrivalPlaceholder.setVisibility(View.GONE);
        }
        if (arrivalTitle != null) {
            arrivalTitle.setVisibility(View.GONE);
        }
        if (arrivalSubtitle != null) {
            arrivalSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Removing the rows here means the next showStops starts from an empty container.
     */
    public final void hideStops() {
        if (stopsBlock != null) {
            stopsBlock.setVisibility(View.GONE);
            stopsBlock.removeAllViews();
        }
    }

    public final void hideCancelLabel() {
        if (cancelLabel != null) {
            cancelLabel.setText(null);
            cancelLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The visibility check skips setting a value that is already GONE.
     */
    public final void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(View.GONE);
        }
    }

    public final void showDestinationIcon() {
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon comes from the shared tinted drawable, so every badge shows the same Drawable
     * object.
     */
    private void showCombinedOrder() {
        combinedOrderBackground.setVisibility(View.VISIBLE);
        combinedOrderIcon.setVisibility(View.VISIBLE);
        combinedOrderMsg.setVisibility(View.VISIBLE);
        combinedOrderIcon.setImageDrawable(getCombined());
        combinedOrderMsg.setText(R.string.combined_trip_view_title);
    }

    public final void showCanceledLabel() {
        if (cancelLabel != null) {
            cancelLabel.setText(R.string.order_history_item_canceled_label);
            cancelLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Old rows are removed before addStopViews appends new ones; without this, repeated binds
     * would duplicate the stops.
     */
    public final void showStops() {
        if (stopsBlock == null) return;
        stopsBlock.setVisibility(View.VISIBLE);
        if (stopsBlock.getChildCount() > 0) stopsBlock.removeAllViews();
    }

    /**
     * The time string is shown exactly as given; the caller formats it beforehand.
     */
    public final void showDriverMove(String time) {
        if (driverMoveTime != null) {
            driverMoveTime.setText(time);
            driverMoveTime.setVisibility(View.VISIBLE);
        }
        if (driverMoveTitle != null) {
            driverMoveTitle.setText(R.string.driver_move_title);
            driverMoveTitle.setVisibility(View.VISIBLE);
        }
        if (driverMoveIcon != null) {
            driverMoveIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Padding of small_margin with CENTER_INSIDE shrinks the arrival drawable inside its bounds.
     * The view becomes visible only when the posted runnable runs on the UI thread's queue, after
     * the current showAlert has returned.
     */
    public final void showArrivalIcon() {
        if (getContext() == null) return;

        this.destinationIcon.setImageDrawable(getArrival());

        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        destinationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        destinationIcon.setPaddingRelative(padding,padding,padding,padding);

        destinationIcon.post(this::showDestinationIcon);
    }

    /**
     * Runs only for a history item in LIST mode; otherwise all three header views are hidden.
     */
    public final void bindOrderInfo() {
        if (this.ordersHistoryItem == null || this.displayType != OrdersHistoryAddressView.DisplayType.LIST) {
            hideOrderInfo();
            return;
        }
        final OrdersHistoryManager historyManager = OrdersHistoryManager.getInstance();
        final OrderTimeManager serverTimeManager = OrderTimeManager.getInstance();

        bindCreateTime(historyManager, serverTimeManager);
        bindOrderId(historyManager);
        bindEmployee();
    }

    /**
     * Steps: parse with the history manager, shift to server time, then format. A null at any step
     * hides the header instead of showing raw text, so an unparsable createTime leaves the header
     * collapsed.
     */
    public final void bindCreateTime(OrdersHistoryManager historyManager, OrderTimeManager serverTimeManager) {
        if (this.ordersHistoryItem == null) {
            hideOrderHeader();
            return;
        }
        String createTime = this.ordersHistoryItem.getCreateTime();
        if (createTime == null) {
            hideOrderHeader();
            return;
        }
        final Date create = historyManager.parseDate(createTime);
        if (create == null) {
            hideOrderHeader();
            return;
        }
        final Date createServer = serverTimeManager.toServerTime(create);
        if (createServer == null) {
            hideOrderHeader();
            return;
        }
        String displayTime = historyManager.formatDate(createServer);
        if (displayTime != null && orderItemHeader != null) {
            orderItemHeader.setText(displayTime);
            orderItemHeader.setVisibility(View.VISIBLE);
        } else {
            hideOrderHeader();
        }
    }

    /**
     * The id is shown only after the history manager reports isLoaded; before that it stays
     * hidden, so a later showAlert is needed to reveal it.
     */
    public final void bindOrderId(OrdersHistoryManager historyManager) {
        if (this.ordersHistoryItem == null || orderItemId == null) {
            hideOrderItemId();
            return;
        }
        if (historyManager.isLoaded()) {
            String orderId = historyManager.formatItem(this.ordersHistoryItem);
            if (orderId != null) {
                orderItemId.setText(orderId);
                orderItemId.setVisibility(View.VISIBLE);
                return;
            }
        }
        hideOrderItemId();
    }

    /**
     * All four conditions must hold. For example, an item that is part of a combined trip but has
     * a total sum of 0 gets no badge, because getOrderCost must be above zero.
     */
    public final void updateCombinedVisibility() {
        if (displayType == DisplayType.LIST && ordersHistoryItem != null && ordersHistoryItem.isPartOfCombined() && getOrderCost() > 0) {
            showCombinedOrder();
        } else {
            hideCombinedOrder();
        }
    }

    /**
     * Shown only when the name is non-empty and the id is positive; an id of 0 hides the row even
     * when a name is present.
     */
    public final void bindEmployee() {
        if (ordersHistoryItem == null) {
            if (employeeName != null) {
                employeeName.setText(null);
                employeeName.setVisibility(View.GONE);
            }
            return;
        }
        if (employeeName != null) {
            String name = ordersHistoryItem.getEmployeeName();
            int id = ordersHistoryItem.getEmployeeId();

            if (TextUtils.isEmpty(name) || id <= 0) {
                employeeName.setText(null);
                employeeName.setVisibility(View.GONE);
            } else {
                employeeName.setText(name);
                employeeName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A finished order puts the client-inside time into departureTime and hides the cancel label.
     * An aborted order puts the finish time there and shows the label. In any other state both
     * views keep their earlier text.
     */
    public final void bindTimes() {
        if (this.ordersHistoryItem == null) return;

        OrderTimeManager serverTimeManager = OrderTimeManager.getInstance();
        if (ordersHistoryItem.isFinished()) {
            bindTime(ordersHistoryItem.getClientInsideTime(), serverTimeManager);
            hideCancelLabel();
        } else if (ordersHistoryItem.isAborted()) {
            bindTime(ordersHistoryItem.getFinishTimeIso(), serverTimeManager);
            showCanceledLabel();
        }
    }

    /**
     * Shown only in LIST or DETAIL for a history item with a non-empty moving time. The time is
     * parsed, shifted to server time and formatted, and any null along the way hides the whole
     * row.
     */
    public final void bindDriverMoveBlock() {
        if (this.ordersHistoryItem == null
                || (displayType != DisplayType.LIST && displayType != DisplayType.DETAIL)) {
            hideDriverMove();
        } else {
            final String time = ordersHistoryItem.getMovingSourceAddressTime();
            if (TextUtils.isEmpty(time)) {
                hideDriverMove();
            } else {
                OrderTimeManager serverTimeManager = OrderTimeManager.getInstance();
                final Calendar calendarTime = DateTimeHelper.parseIsoCalendar(time);
                if (calendarTime == null) {
                    hideDriverMove();
                    return;
                }
                final Date dateServerAddr = serverTimeManager.toServerTime(calendarTime.getTime());
                if (dateServerAddr == null) {
                    hideDriverMove();
                    return;
                }
                // Reuses the parsed Calendar, which keeps its time zone, so formatTime renders the
                // shifted instant.
                calendarTime.setTime(dateServerAddr);
                final String formattedTime = DateTimeHelper.formatTime(calendarTime);
                if (formattedTime != null && !formattedTime.isEmpty()) {
                    showDriverMove(formattedTime);
                } else {
                    hideDriverMove();
                }
            }
        }
    }

    /**
     * Writes into departureTime. setTextOrHide only sets text, so on any failure the view is
     * emptied but keeps its visibility.
     */
    public final void bindTime(String timeStr, OrderTimeManager serverTimeManager) {
        if (TextUtils.isEmpty(timeStr) || departureTime == null) {
            setTextOrHide(departureTime, null);
            return;
        }
        // преобразуем время
        final Calendar date = DateTimeHelper.parseIsoCalendar(timeStr);
        if (date == null) {
            setTextOrHide(departureTime, null);
            return;
        }
        final Date dateServer = serverTimeManager.toServerTime(date.getTime());
        if (dateServer == null) {
            setTextOrHide(departureTime, null);
            return;
        }
        date.setTime(dateServer);
        final String formattedTime = DateTimeHelper.formatTime(date);
        setTextOrHide(departureTime, formattedTime);
    }

    /**
     * When neither source has a departure address, the departure views keep their previous text.
     */
    public final void bindDepartureBlock() {
        final AddressAfterCreating dep = getDepartureAddressForDisplay();
        if (dep != null) bindDeparture(dep);
    }

    /**
     * A LIST or DETAIL history item with a null or empty arrival collapses all five arrival views
     * and binds nothing. Every other case makes all five visible first, then fills them through
     * bindFinishTime and bindArrival.
     */
    public final void bindArrivalBlock() {
        if (this.ordersHistoryItem != null && (this.displayType == DisplayType.LIST || this.displayType == DisplayType.DETAIL)) {
            final AddressAfterCreating arrival = this.ordersHistoryItem.getArrivalAddress();
            if (arrival == null || arrival.isEmptyAddress()) {
                destinationIcon.setVisibility(View.GONE);
                arrivalTime.setVisibility(View.GONE);
                arrivalTitle.setVisibility(View.GONE);
                arrivalSubtitle.setVisibility(View.GONE);
                arrivalPlaceholder.setVisibility(View.GONE);
                return;
            }
        }
        destinationIcon.setVisibility(View.VISIBLE);
        arrivalTime.setVisibility(View.VISIBLE);
        arrivalTitle.setVisibility(View.VISIBLE);
        arrivalSubtitle.setVisibility(View.VISIBLE);
        arrivalPlaceholder.setVisibility(View.VISIBLE);

        bindFinishTime();
        bindArrival();
    }

    /**
     * Only finished history orders show an arrival time; in every other case arrivalTime is
     * emptied.
     */
    public final void bindFinishTime() {
        if (this.ordersHistoryItem == null || !(this.ordersHistoryItem.isFinished())) {
            setTextOrHide(arrivalTime, null);
            return;
        }
        final String finishTimeStr = this.ordersHistoryItem.getFinishTimeIso();
        if (TextUtils.isEmpty(finishTimeStr) || arrivalTime == null) {
            setTextOrHide(arrivalTime, null);
            return;
        }
        // преобразуем время
        final OrderTimeManager serverTimeManager = OrderTimeManager.getInstance();
        final Calendar date = DateTimeHelper.parseIsoCalendar(finishTimeStr);
        if (date == null) {
            setTextOrHide(arrivalTime, null);
            return;
        }
        final Date dateServer = serverTimeManager.toServerTime(date.getTime());
        if (dateServer == null) {
            setTextOrHide(arrivalTime, null);
            return;
        }
        date.setTime(dateServer);
        final String formattedTime = DateTimeHelper.formatTime(date);
        setTextOrHide(arrivalTime, formattedTime);
    }

    /**
     * The history-item path and the updated-order path lay out title, subtitle and placeholder
     * differently.
     */
    public final void bindArrival() {
        final AddressAfterCreating arrival = getArrivalAddressForDisplay();
        if (arrival == null) {
            hideArrival();
            return;
        }

        if (this.ordersHistoryItem != null) {
            bindArrivalWithSubtitle(arrival);
        } else if (this.updatedOrder != null) {
            bindUpdatedArrival(arrival);
        }
    }

    /**
     * With a subtitle, the title and subtitle views carry the text and the placeholder is empty.
     * Without one, the placeholder alone shows the title. For example, an empty subtitle puts the
     * full title text into arrivalPlaceholder.
     */
    public final void bindArrivalWithSubtitle(AddressAfterCreating arrival) {
        final String addressSubtitle = arrival.getAddressSubtitle();
        final String addressTitle = getAddressTitleText(arrival, " ");

        if (!TextUtils.isEmpty(addressSubtitle)) {
            setTextOrHide(arrivalPlaceholder, null);
            setTextOrHide(arrivalTitle, addressTitle);
            setTextOrHide(arrivalSubtitle, addressSubtitle);
        } else {
            setTextOrHide(arrivalTitle, null);
            setTextOrHide(arrivalSubtitle, null);
            setTextOrHide(arrivalPlaceholder, addressTitle);
        }
    }

    /**
     * An empty getTitle hides the whole arrival. Otherwise visibility is set explicitly: INVISIBLE
     * keeps the title and subtitle space in the layout while the placeholder shows, and GONE
     * removes the placeholder's space when both lines are used.
     */
    public final void bindUpdatedArrival(AddressAfterCreating arrival) {
        if (TextUtils.isEmpty(arrival.getTitle())) {
            hideArrival();
            return;
        }
        final String addressSubtitle = arrival.getAddressSubtitle();
        final String addressTitle = getAddressTitleText(arrival, " ");

        if (TextUtils.isEmpty(addressSubtitle)) {
            setTextOrHide(arrivalTitle, null);
            setTextOrHide(arrivalSubtitle, null);
            setTextOrHide(arrivalPlaceholder, addressTitle);

            arrivalPlaceholder.setVisibility(View.VISIBLE);
            arrivalTitle.setVisibility(View.INVISIBLE);
            arrivalSubtitle.setVisibility(View.INVISIBLE);
        } else {
            setTextOrHide(arrivalPlaceholder, null);
            arrivalPlaceholder.setVisibility(View.GONE);

            setTextOrHide(arrivalTitle, addressTitle);
            setTextOrHide(arrivalSubtitle, addressSubtitle);
            arrivalTitle.setVisibility(View.VISIBLE);
            arrivalSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Departure titles are joined with ", ", while arrival titles use " ". When getAddressTitle
     * gives an empty string, getStrangeAddress supplies the text instead.
     */
    public final void bindDeparture(AddressAfterCreating departureAddress) {
        final String addressSubtitle = departureAddress.getAddressSubtitle();
        String addressTitle = departureAddress.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ");
        if (TextUtils.isEmpty(addressTitle)) {
            addressTitle = AddressAfterCreating.getStrangeAddress(departureAddress, AddressAfterCreating.TripPointType.DEPARTURE, ", ");
        }

        if (!TextUtils.isEmpty(addressSubtitle)) {
            setTextOrHide(departurePlaceholder, null);
            setTextOrHide(departureTitle, addressTitle);
            setTextOrHide(departureSubtitle, addressSubtitle);
        } else {
            setTextOrHide(departureTitle, null);
            setTextOrHide(departureSubtitle, null);
            setTextOrHide(departurePlaceholder, addressTitle);
        }
    }

    /**
     * In LIST, the departure title's end margin is 0. The price appears only when isSmsAvailable
     * is true and a history item exists, and isSupportOn chooses between PaymentManager.formatSum
     * and the local formatPrice. When isSmsAvailable is false, the amount is INVISIBLE, so it
     * keeps its space. In every other mode the amount is GONE, the title gets medium_margin and
     * the root gets a bottom margin.
     */
    public final void updateTotalPrice() {
        if (this.displayType == OrdersHistoryAddressView.DisplayType.LIST) {
            setEndMargin(departureTitle, 0);
            if (OrderFacade.getInstance().isSmsAvailable()) {
                if (ordersHistoryItem != null) {
                    String sum;
                    if (OrderFacade.getInstance().isSupportOn()) {
                        sum = PaymentManager.getInstance().formatSum(ordersHistoryItem.getTotalSum());
                        totalAmount.setText(sum);
                    } else {
                        totalAmount.setText(formatPrice(ordersHistoryItem.getTotalSum()));
                    }
                    totalAmount.setVisibility(View.VISIBLE);
                }
            } else {
                totalAmount.setText(null);
                totalAmount.setVisibility(View.INVISIBLE);
            }
        } else {
            int departureMargin = (int)getContext().getResources().getDimension(R.dimen.medium_margin);

            setEndMargin(departureTitle, departureMargin);
            totalAmount.setText(null);
            totalAmount.setVisibility(View.GONE);
            applyBottomMargin();
        }
    }

    /**
     * In right-to-left layouts the end side is on the left, so leftMargin is set instead of
     * rightMargin. The cast assumes the view's parent provides MarginLayoutParams.
     */
    public final void setEndMargin(View v, int val) {
        if (v != null) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            if (SystemUtils.isRightToLeft()) {
                lp.leftMargin = val;
            } else {
                lp.rightMargin = val;
            }
            v.setLayoutParams(lp);
            v.requestLayout();
        }
    }

    /**
     * setMargins also zeroes the left, top and right margins, replacing any that the layout
     * declared.
     */
    public final void applyBottomMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)rootLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.order_history_blocks_margin));
            rootLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * LIST and a null type change nothing, so those rows keep the background from the layout.
     * STATUS gets a white fill with small_margin of top padding, and DETAIL gets the
     * rounded-corner drawable.
     */
    public final void applyBackground() {
        if (this.displayType == DisplayType.STATUS) {
            rootLayout.setPaddingRelative(0, (int)getResources().getDimension(R.dimen.small_margin), 0, 0);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (this.displayType == DisplayType.DETAIL) {
            rootLayout.setBackgroundResource(R.drawable.round_corners_background);
        }
    }

    /**
     * getStopsForDisplay returns null for an empty list, so both checks lead to hideStops.
     */
    public final void bindStops() {
        final List<AddressAfterCreating> stops = getStopsForDisplay();
        if (stops == null || stops.isEmpty()) {
            hideStops();
        } else {
            showStops();
            addStopViews(stops);
        }
    }

    /**
     * Null entries are skipped. Each row receives its index and the full list size, which
     * applyStopMargin uses to spot the last row.
     */
    public final void addStopViews(List<AddressAfterCreating> stops) {
        int stopsCount = stops.size();
        View stopView;
        for (int j = 0; j < stopsCount; j++) {
            final AddressAfterCreating stop = stops.get(j);
            if (stop == null) continue;
            stopView = createStopView(stop, j, stopsCount);
            if (stopView != null) {
                stopsBlock.addView(stopView);
            }
        }
    }

    /**
     * Returns null only when getSingleAddressView cannot obtain an inflater; addStopViews then
     * skips that stop.
     */
    public final View createStopView(AddressAfterCreating stop, int j, int stopsCount) {
        final View stopView = getSingleAddressView();
        if (stopView == null) return null;

        final TextView stopPlaceholderView = stopView.findViewById(R.id.address_placeholder);
        final TextView stopTitleView = stopView.findViewById(R.id.address_title);
        final TextView stopSubTitleView = stopView.findViewById(R.id.address_subtitle);
        final TextView stopStartTimeView = stopView.findViewById(R.id.stop_time_start);
        final TextView stopEndTimeView = stopView.findViewById(R.id.stop_time_end);

        bindStopTitles(stop, stopPlaceholderView, stopTitleView, stopSubTitleView);
        bindStopTimes(stop, stopStartTimeView, stopEndTimeView);
        applyStopMargin(stopView, j, stopsCount);
        return stopView;
    }

    /**
     * Trims the text and drops one trailing comma; for example "Main St 5, " becomes "Main St 5".
     * The length check keeps a lone "," unchanged. An empty result falls back to getStrangeAddress
     * in both branches.
     */
    public final void bindStopTitles(AddressAfterCreating stop, TextView stopPlaceholderView, TextView stopTitleView, TextView stopSubTitleView) {
        String adrTitle = stop.getAddressTitle(AddressAfterCreating.TripPointType.ARRIVAL, " ");
        adrTitle = adrTitle.trim();
        if (adrTitle.length() > 1 && adrTitle.endsWith(",")) {
            adrTitle = adrTitle.substring(0, adrTitle.length() - 1);
        }
        final String addressSubtitle = stop.getAddressSubtitle();
        if (!TextUtils.isEmpty(addressSubtitle)) {
            String addressTitle = adrTitle;
            if (adrTitle.isEmpty()) {
                addressTitle = AddressAfterCreating.getStrangeAddress(stop, AddressAfterCreating.TripPointType.ARRIVAL, ", ");
            }
            setTextOrHide(stopPlaceholderView, null);
            setTextOrHide(stopTitleView, addressTitle);
            setTextOrHide(stopSubTitleView, addressSubtitle);
        } else {
            String addressTitle = adrTitle;
            if (adrTitle.isEmpty()) {
                addressTitle = AddressAfterCreating.getStrangeAddress(stop, AddressAfterCreating.TripPointType.ARRIVAL, ", ");
            }
            setTextOrHide(stopTitleView, null);
            setTextOrHide(stopSubTitleView, null);
            setTextOrHide(stopPlaceholderView, addressTitle);
        }
    }

    /**
     * The end time is the start plus getStopDuration seconds; for example, a start of 14:05 with
     * 900 seconds gives 14:20. A missing or unparsable time writes "00:00" into both views but
     * hides them through setTimesVisibility.
     */
    public final void bindStopTimes(AddressAfterCreating stop, TextView stopStartTimeView, TextView stopEndTimeView) {
        String timeStr = stop.getStopTimeIso8601();
        if (TextUtils.isEmpty(timeStr)) {
            setTextOrHide(stopStartTimeView, "00:00");
            setTextOrHide(stopEndTimeView, "00:00");
            setTimesVisibility(stopStartTimeView, stopEndTimeView);
            return;
        }
        final Calendar timeStop = DateTimeHelper.parseIsoCalendar(timeStr);
        if (timeStop == null) {
            setTextOrHide(stopStartTimeView, "00:00");
            setTextOrHide(stopEndTimeView, "00:00");
            setTimesVisibility(stopStartTimeView, stopEndTimeView);
            return;
        }
        final int duration = stop.getStopDuration();
        // The clone keeps the start Calendar unchanged while the duration is added to the end
        // time.
        final Calendar timeEndStop = ((Calendar)timeStop.clone());
        timeEndStop.add(Calendar.SECOND, duration);
        final String timeStopStr = DateTimeHelper.formatTime(timeStop);
        final String timeEndStopStr = DateTimeHelper.formatTime(timeEndStop);
        setTextOrHide(stopStartTimeView, timeStopStr);
        setTextOrHide(stopEndTimeView, timeEndStopStr);
        if (stopStartTimeView != null) {
            stopStartTimeView.setVisibility(View.VISIBLE);
        }
        if (stopEndTimeView != null) {
            stopEndTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflated against stopsBlock without attaching, so it gets its layout params. When an
     * updated order is shown, the marker gets padding and CENTER_INSIDE, which shrinks the icon
     * inside its bounds.
     */
    private View getSingleAddressView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            final View result = inflater.inflate(R.layout.layout_order_history_detail_single_address, stopsBlock, false);
            final ImageView markerImage = result.findViewById(R.id.address_icon);

            // Every marker gets a start margin of small_margin; the padding below applies only to
            // updated orders.
            ViewAnimations.setMargin(
                    markerImage,
                    (int)getResources().getDimension(R.dimen.small_margin),
                    ViewAnimations.MarginSide.START);

            if (this.updatedOrder != null) {
                final int padding = (int)getResources().getDimension(R.dimen.smallest_margin);
                markerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                markerImage.setPaddingRelative(padding, padding, padding, padding);
            }
            return result;
        }
        return null;
    }

    /**
     * Every row except the last gets a bottom margin of smallest_margin; with three stops, rows 0
     * and 1 get it and row 2 does not.
     */
    public final void applyStopMargin(View addressItem, int addrNumber, int stopsCount) {
        // if it is the last item in list, do not apply anything
        if (addrNumber >= stopsCount - 1) {
            return;
        }
        final ViewGroup.LayoutParams layoutParams = addressItem.getLayoutParams();

        // Rows inflated against stopsBlock normally carry LinearLayout params; any other type is
        // left unchanged.
        if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutParams;

        params.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.smallest_margin));
        addressItem.setLayoutParams(params);
    }

    /**
     * Always builds the title as an ARRIVAL point, falls back to getStrangeAddress, and returns ""
     * instead of null, so callers can pass the result straight to a TextView.
     */
    public final String getAddressTitleText(AddressAfterCreating address, String value) {
        String addressText = address.getAddressTitle(AddressAfterCreating.TripPointType.ARRIVAL, value);
        if (TextUtils.isEmpty(addressText)) {
            addressText = AddressAfterCreating.getStrangeAddress(address, AddressAfterCreating.TripPointType.ARRIVAL, ", ");
        }
        return (addressText == null) ? "" : addressText;
    }

    /**
     * Despite the name, this only sets text and never changes visibility; a null TextView is
     * ignored.
     */
    public final void setTextOrHide(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public final void setTimesVisibility(TextView stopStartTimeView, TextView stopEndTimeView) {
        // STATUS collapses the time column. Other modes use INVISIBLE, which keeps the column's
        // width so the stop rows stay aligned.
        int visibility = (this.displayType == DisplayType.STATUS) ? View.GONE : View.INVISIBLE;
        if (stopStartTimeView != null) {
            stopStartTimeView.setVisibility(visibility);
        }
        if (stopEndTimeView != null) {
            stopEndTimeView.setVisibility(visibility);
        }
    }

    /**
     * A history item with a null arrival returns false without consulting updatedOrder, because
     * the branches are exclusive. Its arrival is wrapped in an AddressBeforeCreating to use that
     * type's isEmptyAddress.
     */
    public final boolean hasArrival() {
        if (this.ordersHistoryItem != null) {
            AddressAfterCreating arrivalAddress = this.ordersHistoryItem.getArrivalAddress();
            if (arrivalAddress != null) {
                AddressBeforeCreating arrivalAddressBeforeCreating = new AddressBeforeCreating(arrivalAddress);
                return !arrivalAddressBeforeCreating.isEmptyAddress();
            }
        } else if (this.updatedOrder != null) {
            AddressBeforeCreating arrivalAddress = this.updatedOrder.getDestinationAddress();
            return (arrivalAddress != null && !arrivalAddress.isEmptyAddress());
        }
        return false;
    }

    /**
     * The history item's list is returned as getStopsAddress gives it. Updated-order stops are
     * converted one by one with null entries dropped. An empty result becomes null, and
     * updatedOrder is not consulted once a history item is set.
     */
    public final List<AddressAfterCreating> getStopsForDisplay() {
        if (this.ordersHistoryItem != null) {
            List<AddressAfterCreating> stops = this.ordersHistoryItem.getStopsAddress();
            return (stops == null || stops.isEmpty()) ? null : stops;
        }

        if (this.updatedOrder != null) {
            List<AddressBeforeCreating> stops = this.updatedOrder.getStopsAddress();
            if (stops == null || stops.isEmpty()) {
                return null;
            }
            List<AddressAfterCreating> result = new ArrayList<>();
            for (AddressBeforeCreating stop : stops) {
                if (stop != null) result.add(new AddressAfterCreating(stop, true));
            }
            return (!result.isEmpty() ? result : null);
        }

        return null;
    }

    /**
     * Both sources are wrapped through the AddressAfterCreating constructor with the flag true, so
     * callers always get the same kind of object; the history address first goes through
     * AddressBeforeCreating.
     */
    public final AddressAfterCreating getArrivalAddressForDisplay() {
        if (this.ordersHistoryItem != null && this.ordersHistoryItem.getArrivalAddress() != null) {
            AddressBeforeCreating arrivalAddress = new AddressBeforeCreating(this.ordersHistoryItem.getArrivalAddress());
            return (new AddressAfterCreating(arrivalAddress, true));
        }
        if (this.updatedOrder != null && this.updatedOrder.getDestinationAddress() != null) {
            return (new AddressAfterCreating(this.updatedOrder.getDestinationAddress(), true));
        }
        return null;
    }

    /**
     * Built the same way as the arrival address, from the departure fields.
     */
    public final AddressAfterCreating getDepartureAddressForDisplay() {
        if (this.ordersHistoryItem != null && this.ordersHistoryItem.getDepartureAddress() != null) {
            AddressBeforeCreating dep = new AddressBeforeCreating(this.ordersHistoryItem.getDepartureAddress());
            return (new AddressAfterCreating(dep, true));
        }
        if (this.updatedOrder != null && this.updatedOrder.getDepartureAddress() != null) {
            return (new AddressAfterCreating(this.updatedOrder.getDepartureAddress(), true));
        }
        return null;
    }

    /**
     * LIST and DETAIL always set both drawables. STATUS shows or hides the destination icon
     * through refreshIcons. A null type falls to the last branch and sets both drawables as well.
     */
    private void updateIcons() {
        if (departureIcon == null) return;
        if (this.displayType == DisplayType.LIST || this.displayType == DisplayType.DETAIL) {
            resetIcons();
        } else if (this.displayType == DisplayType.STATUS) {
            refreshIcons();
        } else {
            updateDepartureIcon();
            updateArrivalIcon();
        }
    }

    public final void updateDepartureIcon() {
        if (getContext() == null || departureIcon == null) return;

        final Drawable departureIconDrawable = getDeparture();
        this.departureIcon.setImageDrawable(departureIconDrawable);
    }

    /**
     * Only refreshIcons, the STATUS path, calls this, so only STATUS ties the destination icon's
     * visibility to hasArrival.
     */
    public final void updateDestinationIcon() {
        if (destinationIcon == null) return;

        if (!hasArrival()) {
            hideDestinationIconLater();
        } else {
            showArrivalIcon();
        }
    }

    /**
     * The drawable is cleared at once, but the GONE is deferred through post. It therefore runs
     * after the VISIBLE that bindArrivalBlock set earlier in the same showAlert call.
     */
    public final void hideDestinationIconLater() {
        this.destinationIcon.setImageDrawable(null);
        this.destinationIcon.post(this::hideDestinationIcon);
    }

    public final void updateArrivalIcon() {
        if (getContext() == null || destinationIcon == null) return;

        final Drawable arrivalIconDrawable = getArrival();

        this.destinationIcon.setImageDrawable(arrivalIconDrawable);
    }

    /**
     * Unlike showArrivalIcon, this sets no padding or scale type on the destination icon.
     */
    public final void resetIcons() {
        if (getContext() == null) return;

        final Drawable departureIconDrawable = getDeparture();
        final Drawable arrivalIconDrawable = getArrival();
        if (departureIcon != null) {
            this.departureIcon.setImageDrawable(departureIconDrawable);
        }
        if (destinationIcon != null) {
            this.destinationIcon.setImageDrawable(arrivalIconDrawable);
        }
    }

    public final void refreshIcons() {
        updateDepartureIcon();
        updateDestinationIcon();
    }

    /**
     * Each of the three getters loads its drawable once, using the context of the first view that
     * asks.
     */
    private Drawable getDeparture() {
        if (OrdersHistoryAddressView.departureDrawable == null) {
            OrdersHistoryAddressView.departureDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
        }
        return OrdersHistoryAddressView.departureDrawable;
    }

    private Drawable getArrival() {
        if (OrdersHistoryAddressView.arrivalDrawable == null) {
            OrdersHistoryAddressView.arrivalDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
        }
        return OrdersHistoryAddressView.arrivalDrawable;
    }

    private Drawable getCombined() {
        if (OrdersHistoryAddressView.combinedDrawable == null) {
            // The combined icon is tinted with accent_button_text_color once; every later badge
            // reuses the tinted instance.
            OrdersHistoryAddressView.combinedDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_combined, R.color.accent_button_text_color);
        }
        return OrdersHistoryAddressView.combinedDrawable;
    }

    /**
     * Without a history item the cost is 0, which keeps the combined badge hidden.
     */
    private double getOrderCost() {
        if (ordersHistoryItem != null) {
            return ordersHistoryItem.getTotalSum();
        } else {
            return 0;
        }
    }

    public final String formatPrice(double price) {
        Locale locale = LanguageManager.getInstance().getSystemLocale();
        String pattern = PaymentManager.getInstance().getFormatPattern();
        // The system locale decides the decimal separator; for a pattern such as %.2f, the value
        // 12.5 gives 12.50 or 12,50.
        return String.format(locale, pattern, price);
    }

    public static void clearIconCache() {
        // чистим кэш иконок
        OrdersHistoryAddressView.departureDrawable = null;
        OrdersHistoryAddressView.arrivalDrawable = null;
        OrdersHistoryAddressView.combinedDrawable = null;
    }

}
