/*
 * Shows an auction price control. The hammer icon, title, arrow and strike-through styling are
 * bound once when the view is created. Each updateView reads PaymentManager and OrderFacade and
 * then either shows a by-tariff message or a price. When the final auction price differs from the
 * base price, the discounted price appears alongside the struck-through full price.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.payment.PaymentManager;

public class AuctionControlView extends BaseCustomView {
    public TextView titleView;
    public TextView subtitleView;
    public TextView fullPriceView;
    public View rootView;
    public ImageView hammerIcon;

    public AuctionControlView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_auction_control_view, this);

        hammerIcon = findViewById(R.id.auction_hammer);
        titleView = findViewById(R.id.auction_title);
        fullPriceView = findViewById(R.id.auction_full_price);
        // The strike-through flag is OR-ed onto the existing paint flags, so the full price always
        // reads as the crossed-out old price.
        fullPriceView.setPaintFlags(fullPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        subtitleView = findViewById(R.id.auction_subtitle);
        rootView = findViewById(R.id.auction_root);

        bindContent();
    }

    private void bindContent() {
        hammerIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_hammer));
        titleView.setText(R.string.auction_title);

        ImageView arrow = findViewById(R.id.auction_arrow);
        arrow.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_attrs_more));
    }

    private void updateState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        double orderCost = orderFacade.getOrderCost();
        String currencyFormat = paymentManager.getFormatPattern();
        boolean isAuctionOrder = orderFacade.isAuctionApplicable();
        // This is 0 whenever PaymentManager does not report an auction order.
        double auctionCost = resolveAuctionCost(paymentManager);

        // The tariff message appears only when auction is not applicable and the auction cost is
        // 0. Otherwise rawPrice is the auction cost if positive, else the order cost.
        if (isAuctionPriceUnset(isAuctionOrder, auctionCost)) {
            showTariffMessage();
        } else {
            showPrices(paymentManager, auctionCost > 0.0 ? auctionCost : orderCost,
                    currencyFormat, auctionCost);
        }

        updateSubtitleSize();
    }

    @Override
    public void showAlert() { updateView(); }

    public void updateView() {
        updateState();
    }

    public View getClickableView() {
        return rootView;
    }

    public final double resolveAuctionCost(PaymentManager paymentManager) {
        return paymentManager.isAuctionOrder()
                ? paymentManager.getAuctionCost()
                : 0D;
    }

    public final void updateSubtitleSize() {
        // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size without scaling
        // it again; the int cast drops any fractional pixel.
        int increasedSize = (int) getResources().getDimension(R.dimen.str_size_small);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, increasedSize);
    }

    public final boolean isAuctionPriceUnset(boolean isAuctionOrder, double auctionCost) {
        return !isAuctionOrder && auctionCost == 0.0;
    }

    public final void showTariffMessage() {
        subtitleView.setText(R.string.auction_control_by_tariff_msg);
        fullPriceView.setText(null);
        fullPriceView.setVisibility(View.GONE);
    }

    public final void showPrices(PaymentManager paymentManager, double rawPrice, String currencyFormat,
                            double auctionCost) {
        // For an auction order the base is the auction cost floored at zero and rawPrice is
        // ignored. Otherwise rawPrice is used, e.g. an applicable auction with cost 0 and an order
        // cost of 250 gives base 250.
        double basePrice = paymentManager.isAuctionOrder()
                ? Math.max(0.0, auctionCost)
                : rawPrice;

        double discountedPrice = paymentManager.getFinalAuctionPrice(basePrice);
        // This is an exact double comparison, so any difference counts, e.g. base 300 and final
        // 270 show 270 with a struck-through 300.
        boolean showDiscount = discountedPrice != basePrice;

        if (!showDiscount) {
            subtitleView.setText(String.format(currencyFormat, basePrice));
            fullPriceView.setText(null);
            fullPriceView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(String.format(currencyFormat, discountedPrice));
            fullPriceView.setText(String.format(currencyFormat, basePrice));
            fullPriceView.setVisibility(View.VISIBLE);
        }
    }
}
