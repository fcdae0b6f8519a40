/*
 * Fills a crew-group detail page with the tariff banner and icon, the group name, a minimum price,
 * a current estimate with an optional struck-through old price, and a tariff description. The page
 * is inflated into this view at construction, so the child-view fields are set before any update
 * runs. `showAlert` is the entry point: it reads the `OrderFacade` and `PaymentManager` singletons
 * and the inherited `crewType`, and runs the update methods in a fixed order. After 250 ms it
 * resets the scroll position and reports to the optional listener whether the content can scroll,
 * which happens only while the view is attached to a window.
 */
package crew.ui;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import app.ui.base.CrewGroupPagerView;
import app.ui.base.CrewTypeAwareView;

import app.payment.PaymentManager;

import jaldato.JaldaToRepository;

import config.AuthManager;

import androidx.core.content.ContextCompat;

import app.drararex.DraraRexManager;

/**
 * Everything shown depends on the inherited `crewType`. Most update methods do nothing, or clear
 * their views, when it is null.
 */
public class CrewGroupIncrementInfoView extends CrewTypeAwareView {

    /**
     * `tariffMsg` and `incImage` are set together by `updateTariffInfo`. When the banner is
     * hidden, `incImage` keeps whatever drawable it had before.
     */
    public TextView tariffMsg;
    public ImageView incImage;

    public TextView crewGroupName;
    public TextView minPrice;
    public TextView currentPrice;
    public TextView priceWithDiscount;
    public NestedScrollView scrollView;
    public TextView tariffDesc;
    public WebView tariffHtmlDesc;

    /**
     * `attached` is true only between `onAttachedToWindow` and `onDetachedFromWindow`; scroll
     * reports to the listener are skipped while it is false.
     */
    public boolean attached = false;
    /**
     * `listener` may stay null; `updateScrollState` checks for it before each report.
     */
    public CrewGroupPagerView.CrewGroupListener listener;

    /**
     * `initView` runs here, so every child-view field is looked up once, at construction.
     */
    public CrewGroupIncrementInfoView(Context context) {
        super(context);
        initView();
    }

    /**
     * If there is no preliminary info, the banner keeps its previous state. Otherwise it is shown
     * when any of four flags holds: auction use, prize, increased tariff or reduced tariff. The
     * text is chosen in that priority order. For example, with auction use false, no prize and
     * kind `INCREASED`, the text and icon are `tariff_increased_dialog_title` and
     * `icon_tariff_increased`.
     */
    private void updateTariffInfo() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();

        if (preliminaryInfo != null) {
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
            boolean showTariffMsg = orderFacade.canCrewTypeUse(crewType);
            boolean showTariffPrize;
            // Inside `SelectCrewActivity` the prize flag comes from the facade's `isPrizeOrder`;
            // elsewhere it comes from the preliminary info. In both cases it applies only to
            // groups that `isNormalGroup` accepts.
            if (isNormalGroup(crewType) && getContext() instanceof SelectCrewActivity) {
                showTariffPrize = orderFacade.isPrizeOrder();
            } else {
                showTariffPrize = isNormalGroup(crewType) && preliminaryInfo.isPrize();
            }
            boolean isIncreasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isDecreasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            if (!isIncreasedTariff && !isDecreasedTariff && !showTariffPrize && !showTariffMsg) {
                tariffMsg.setVisibility(GONE);
                tariffMsg.setText(null);
            } else {
                tariffMsg.setVisibility(VISIBLE);

                if (showTariffMsg) {
                    tariffMsg.setText(R.string.auction_tariff_msg);
                } else if (preliminaryInfo.isPrize()) {
                    if (showTariffPrize) {
                        tariffMsg.setText(R.string.prize_trip_title);
                    } else if (isIncreasedTariff) {
                        tariffMsg.setText(R.string.tariff_increased_dialog_title);
                    } else if (isDecreasedTariff) {
                        tariffMsg.setText(R.string.tariff_decreased_dialog_title);
                    }
                } else if (isIncreasedTariff) {
                    tariffMsg.setText(R.string.tariff_increased_dialog_title);
                } else if (isDecreasedTariff) {
                    tariffMsg.setText(R.string.tariff_decreased_dialog_title);
                }

                // The icon priority matches the text priority: auction, then prize, then
                // increased, then reduced.
                if (orderFacade.canCrewTypeUse(crewType)) {
                    Drawable auctionTariffIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_auction);
                    incImage.setImageDrawable(auctionTariffIcon);
                } else if (showTariffPrize) {
                    Drawable prizeIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_tariff_prize);
                    incImage.setImageDrawable(prizeIcon);
                } else if (isIncreasedTariff) {
                    Drawable decreasedIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_tariff_increased);
                    incImage.setImageDrawable(decreasedIcon);
                } else if (isDecreasedTariff) {
                    Drawable decreasedIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_tariff_decreased);
                    incImage.setImageDrawable(decreasedIcon);
                } else {
                    incImage.setImageBitmap(null);
                }

            }
        }
    }

    /**
     * This runs 250 ms after `showAlert`. It forces a redraw, jumps back to the top, then
     * re-reports scrollability, because the new content may have changed the scrollable height.
     */
    private void invalidateViews() {
        currentPrice.invalidate();
        crewGroupName.invalidate();
        minPrice.invalidate();
        priceWithDiscount.invalidate();
        tariffMsg.invalidate();
        tariffDesc.invalidate();
        tariffHtmlDesc.invalidate();
        scrollView.scrollTo(0, 0);
        updateScrollState();
    }

    private void setupScrollListener() {
        // The cast picks `NestedScrollView`'s listener type. The method reference fits it because
        // `onScrollChanged` has the same five parameters.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
    }

    private void initView() {
        // Inflating with `attachToRoot` true adds the layout's children under this view, which
        // `findViews` then needs to look them up by id.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_group_detail_increment_info_view, this, true);
        findViews();
        setupScrollListener();
    }

    private void findViews() {
        tariffMsg = findViewById(R.id.tariff_inc_msg);
        incImage = findViewById(R.id.inc_image_view);

        crewGroupName = findViewById(R.id.crew_group_name);
        minPrice = findViewById(R.id.min_price);
        currentPrice = findViewById(R.id.current_price);
        priceWithDiscount = findViewById(R.id.price_with_discount);
        scrollView = findViewById(R.id.crew_group_scroll);
        tariffDesc = findViewById(R.id.tariff_desc);
        tariffHtmlDesc = findViewById(R.id.tariff_html_desc);
    }

    /**
     * The text is set in both branches, so a null or empty comment also clears old text while the
     * view is hidden.
     */
    public final void updateTariffDesc() {
        String tariffComment = getTariffComment();
        if (tariffComment != null && !tariffComment.isEmpty()) {
            tariffDesc.setText(tariffComment);
            tariffDesc.setVisibility(VISIBLE);
        } else {
            tariffDesc.setText(tariffComment);
            tariffDesc.setVisibility(GONE);
        }
    }

    /**
     * Each exit below clears the minimum price. The first two exits clear only the text and leave
     * visibility unchanged. The later exits also hide the view: when a positive preliminary cost
     * exists with recent addresses enabled, or when there is a valid destination.
     */
    public final void updateMinCost() {
        if (crewType != null && (crewType.isJaldaTo() || crewType.isBusType())) {
            minPrice.setText(null);
        } else if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
        } else {

            OrderFacade orderFacade = OrderFacade.getInstance();
            if (orderFacade.getUpdatedOrder() != null) {
                OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();

                if (preliminaryInfo != null && preliminaryInfo.getCostForCrewGroup(crewType).getCost() > 0 && orderFacade.isRecentAddressesEnabled()) {
                    minPrice.setText(null);
                    minPrice.setVisibility(View.GONE);
                    return;
                }
            }
            // The destination address is read only to check it for null. Together with the
            // multi-stop flag, it decides whether `hasValidDestination` is consulted at all.
            AddressBeforeCreating destinationAddress = orderFacade.getUncreatedOrder().getDestinationAddress();
            if (JaldaToRepository.getInstance().isMultiStopEnabled() || destinationAddress != null) {
                if (hasValidDestination()) {
                    minPrice.setText(null);
                    minPrice.setVisibility(GONE);
                    return;
                }
            }

            PaymentManager paymentManager = PaymentManager.getInstance();
            // This id is compared with `crewType`'s id unboxed through `intValue()`. The first
            // branch applies only when this page shows that current crew type.
            int currentCrewTypeId = DraraRexManager.getInstance().getCurrentCrewTypeId();
            double minPriceValue;
            // All four gated branches apply `calculateCrewPrice` to `getMinCost()`. Only the
            // condition differs. If none of them holds, the unadjusted `getMinCost()` is shown
            // instead.
            if (orderFacade.isAuctionEnabled() && canCreateOrder() && crewType != null &&
                    crewType.getCrewTypeId().intValue() == currentCrewTypeId) {
                minPriceValue = orderFacade.calculateCrewPrice(getMinCost(), crewType);
            } else if (orderFacade.isCrewTypeAllowed(crewType) && canCreateOrder()) {
                minPriceValue = orderFacade.calculateCrewPrice(getMinCost(), crewType);
            } else if (orderFacade.canCrewTypeUse(crewType) && paymentManager.isAuctionOrder() && canCreateOrder()) {
                minPriceValue = orderFacade.calculateCrewPrice(getMinCost(), crewType);
            } else if (orderFacade.isCrewTypeCombinable(crewType) && paymentManager.isAuctionOrder() && canCreateOrder()) {
                minPriceValue = orderFacade.calculateCrewPrice(getMinCost(), crewType);
            } else {
                minPriceValue = getMinCost();
            }

            boolean orderSyncEnabled = OrderFacade.getInstance().isOrderSyncEnabled();
            boolean auctionOrdersEnabled = crewType.canUseAuctionOrders();
            OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
            // `cost` stays 0 without preliminary info, so the fallback branch below can then
            // succeed only through the auction price.
            double cost = 0;
            if (preliminaryInfo != null)
                cost = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
            double auctionCost = paymentManager.getAuctionPrice(crewType);

            // In support mode the value is always shown with `formatSum`, even when it is 0. The
            // other branches use `formatBonus` and need a positive amount.
            if (orderFacade.isSupportOn()) {
                String formattedMinCostWithPrefix =
                        String.format(ObsavanApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                PaymentManager.getInstance().formatSum(minPriceValue));
                minPrice.setText(formattedMinCostWithPrefix);
                minPrice.setVisibility(VISIBLE);
            } else if (minPriceValue > 0) {
                String formattedMinCostWithPrefix =
                        String.format(ObsavanApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                paymentManager.formatBonus(minPriceValue));
                minPrice.setText(formattedMinCostWithPrefix);
                minPrice.setVisibility(VISIBLE);
            } else if ((canCreateOrder() && cost > 0) || (orderSyncEnabled && cost > 0) || (auctionOrdersEnabled && auctionCost > 0) ) {
                String formattedMinCostWithPrefix =
                        String.format(ObsavanApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                paymentManager.formatBonus(cost > 0 ? cost : auctionCost));
                minPrice.setText(formattedMinCostWithPrefix);
                minPrice.setVisibility(VISIBLE);
            } else {
                minPrice.setText(null);
                minPrice.setVisibility(GONE);
            }
        }
    }

    /**
     * The order matters. `updateEstimate` runs after `updateMinCost`, so its estimate methods can
     * hide the minimum price that `updateMinCost` just filled. The delayed `invalidateViews` runs
     * after every text has been set.
     */
    @Override
    public void showAlert() {
        if (crewType != null) {
            updateTariffInfo();
            updateName();
            updateMinCost();
            updateEstimate();
            updateTariffDesc();
            postDelayed(this::invalidateViews, 250);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * `attached` is cleared before `updateScrollState` runs, and that method only acts while
     * `attached` is true.
     */
    @Override
    public void onDetachedFromWindow() {
        attached = false;
        updateScrollState();
        super.onDetachedFromWindow();
    }

    public void setListener(CrewGroupPagerView.CrewGroupListener listener) {
        this.listener = listener;
    }

    /**
     * Scroll events are forwarded only while attached, so no listener calls happen during
     * teardown.
     */
    public final void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (attached) {
            updateScrollState();
        }
    }

    /**
     * Direction 1 asks whether the content can scroll further down and -1 whether it can scroll
     * up. For example, at the top of long content the report is (true, false), at the bottom it is
     * (false, true), and short content reports (true, false).
     */
    public final void updateScrollState() {
        if (attached) {
            boolean canScrollDown = scrollView.canScrollVertically(1);
            boolean canScrollUp = scrollView.canScrollVertically(-1);
            if (listener != null) {
                if (canScrollDown || canScrollUp) {
                    listener.onScrollStateChanged2(canScrollDown, canScrollUp);
                } else {
                    // content that does not scroll at all is reported as scrollable down
                    listener.onScrollStateChanged2(true, canScrollUp);
                }
            }
        }
    }

    /**
     * The name is left unchanged when `crewType` is null.
     */
    public final void updateName() {
        if (crewType != null) {
            crewGroupName.setText(crewType.getName());
        }
    }

    /**
     * `updateEstimate` calls this when the preliminary cost has a crossed sum. It first hides the
     * minimum price for the bus, no-estimate and valid-destination cases. It then fills
     * `currentPrice`, but only when preliminary info, a valid destination and the recommended-crew
     * flag are all present.
     */
    public final void updateCrossedSumPrice() {
        if (JaldaToRepository.getInstance().isMultiStopEnabled() || (crewType != null && crewType.isJaldaTo()) ) {
            if (hasValidDestination()) {
                minPrice.setText(null);
                minPrice.setVisibility(GONE);
                return;
            }
        }
        if (crewType != null && crewType.isBusType()) {
            minPrice.setText(null);
            minPrice.setVisibility(GONE);
            return;
        } else if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
            minPrice.setVisibility(GONE);
            return;
        } else if (JaldaToRepository.getInstance().isMultiStopEnabled() && hasValidDestination()) {
            minPrice.setText(null);
            minPrice.setVisibility(GONE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
        if (preliminaryInfo != null && hasValidDestination() && orderFacade.isRecommendedCrewEnabled()) {
            AuthManager authManager = AuthManager.getInstance();
            // Without a stored phone only `currentPrice` is cleared. The old-price view and the
            // text color keep their previous state.
            if (!authManager.hasStoredPhone()) {
                currentPrice.setText(null);
                return;
            }
            // For a `FakeCrewType` the final-estimate flag is refreshed from the facade first,
            // because the `~` prefix below depends on it.
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(orderFacade.isCrewOrderAvailable());
            }
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
            // The crossed sum wins when it is positive. For example, with crossed sum 500 and cost
            // 400, `preparedCost` is 500. The prefix is `~` only when the estimate is not final
            // and the price is positive.
            double preparedCost = cost.getCrossedSum() > 0.0 ? cost.getCrossedSum() : cost.getCost();
            String isFinalPrefix = (crewType == null || !crewType.isEstimateIsFinal()) && preparedCost > 0 ? "~" : "";

            // The strike-through flag is removed first so that a reused view does not keep it from
            // an earlier call. Only the discount branch sets it again.
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (orderFacade.isSupportOn()) {
                currentPrice.setText(String.format("%1$s%2$s", isFinalPrefix, paymentManager.formatSum(preparedCost)));
            } else {
                double finalCost = preparedCost;

                double minimalPrice = cost.getCost();
                // Both price arguments are `cost.getCost()`. The discount comparison below is
                // against `finalCost`, which may be the crossed sum.
                double finalCrossedPrice = paymentManager.getFinalCrossedPrice(minimalPrice, cost.getCost(), crewType);
                double calculatedPrice = paymentManager.getCalculatedPrice(crewType, preliminaryInfo, finalCrossedPrice);
                // When the calculated price differs and discounts may be shown, the old amount is
                // struck through and the calculated one becomes current. For example, 500 against
                // 450 with a non-final estimate shows a struck `~500` and a current `~450`.
                if (calculatedPrice != finalCost && paymentManager.canShowDiscount()) {
                    String croppedPrice = paymentManager.formatBonus(finalCost);
                    if (crewType.needToShowEstimate()) {
                        priceWithDiscount.setText(String.format("%1$s%2$s", isFinalPrefix, croppedPrice));
                        priceWithDiscount.setVisibility(View.VISIBLE);
                        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        // Here the old-price text is cleared but its visibility is left as it was.
                        priceWithDiscount.setText(null);
                    }
                    currentPrice.setText(String.format("%1$s%2$s", isFinalPrefix, paymentManager.formatBonus(calculatedPrice)));
                } else {
                    currentPrice.setText(String.format("%1$s%2$s", isFinalPrefix, paymentManager.formatBonus(finalCost)));
                    priceWithDiscount.setText(null);
                    priceWithDiscount.setVisibility(View.GONE);
                }
            }
            boolean isIncreasedPrice = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isDecreasedPrice = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
            // `paintState` marks a prize trip on a normal group that has no tariff change.
            boolean paintState = preliminaryInfo.isPrize() && isNormalGroup(crewType) && !isIncreasedPrice && !isDecreasedPrice;

            // The accent color is used only when the crew type is not usable and the price is a
            // prize, increased or reduced one. Otherwise the info text color is restored, so a
            // color from an earlier call does not stick.
            if (getContext() != null && !orderFacade.isCrewTypeUsable(crewType) && (paintState || isIncreasedPrice || isDecreasedPrice)) {
                currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            } else if (getContext() != null) {
                currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

        } else {
            currentPrice.setText(null);
        }
    }

    /**
     * Nothing changes without preliminary info or when `canCreateOrder` is false. A crossed sum
     * selects `updateCrossedSumPrice`; otherwise `updateEstimateText` is used.
     */
    public final void updateEstimate() {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo != null) {
            boolean crossedSumExists = preliminaryInfo.getCostForCrewGroup(crewType).isCrossedSumExists();
            if (canCreateOrder() && crossedSumExists)
                updateCrossedSumPrice();
            else
                if (canCreateOrder()) {
                    updateEstimateText();
                }
            }
    }

    /**
     * This works like `updateCrossedSumPrice`, except that it always uses the plain cost, never
     * the crossed sum. It also applies its own rules for the `~` prefix and prices the crew
     * through `getFinalPriceForCrew`.
     */
    public final void updateEstimateText() {
        if (crewType == null) {
            return;
        }
        // The outer test is true unless multi-stop or a `JaldaTo` type coincides with a valid
        // destination; that combination goes to the else branch, which hides the minimum price.
        // Inside the block, bus types and types that need no estimate also hide it before any
        // pricing runs.
        if (!(JaldaToRepository.getInstance().isMultiStopEnabled() || (crewType != null && crewType.isJaldaTo()) ) || !hasValidDestination()) {
            if (crewType != null && crewType.isBusType()) {
                minPrice.setText(null);
                minPrice.setVisibility(GONE);
                return;
            } else if (crewType != null && !crewType.needToShowEstimate()) {
                minPrice.setText(null);
                minPrice.setVisibility(GONE);
                return;
            } else if (JaldaToRepository.getInstance().isMultiStopEnabled() && hasValidDestination()) {
                minPrice.setText(null);
                minPrice.setVisibility(GONE);
                return;
            }
        } else {
            minPrice.setText(null);
            minPrice.setVisibility(GONE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
        if (preliminaryInfo != null && hasValidDestination() && orderFacade.isRecommendedCrewEnabled()) {
            AuthManager authManager = AuthManager.getInstance();
            if (!authManager.hasStoredPhone()) {
                currentPrice.setText(null);
                return;
            }
            if (crewType != null && crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(orderFacade.isCrewOrderAvailable());
            }
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(crewType);
            double preparedCost;
            preparedCost = cost.getCost();

            // The prefix is empty for a final estimate, for a usable crew type, and for auction
            // use with an auction order. For example, with a non-final estimate, an unusable type,
            // no auction and cost 300, the price shows as `~300`. At cost 0 there is no prefix.
            String isFinalPrefix;
            if (crewType.isEstimateIsFinal())
                isFinalPrefix = "";
            else if (orderFacade.isCrewTypeUsable(crewType) || (orderFacade.canCrewTypeUse(crewType) && paymentManager.isAuctionOrder()))
                isFinalPrefix = "";
            else if (preparedCost > 0)
                isFinalPrefix = "~";
            else
                isFinalPrefix = "";
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (orderFacade.isSupportOn()) {
                currentPrice.setText(String.format("%1$s%2$s", isFinalPrefix, paymentManager.formatSum(preparedCost)));
            } else {
                double finalCost = preparedCost;
                // The plain cost is passed as both price arguments, so `calculatedPrice` differs
                // from `finalCost` only through `PaymentManager`'s own adjustments.
                double finalCrossedPrice = paymentManager.getFinalPriceForCrew(preparedCost, preparedCost, crewType);

                double calculatedPrice = paymentManager.getCalculatedPrice(crewType, preliminaryInfo, finalCrossedPrice);
                // Shown prices differ only when discounts are allowed. The plain cost is then
                // struck through and the calculated price becomes current. Otherwise the old-price
                // view is cleared and hidden.
                if (calculatedPrice != finalCost && paymentManager.canShowDiscount()) {
                    String croppedPrice = paymentManager.formatBonus(finalCost);
                    if (crewType.needToShowEstimate()) {
                        priceWithDiscount.setText(String.format("%1$s%2$s", isFinalPrefix, croppedPrice));
                        priceWithDiscount.setVisibility(View.VISIBLE);
                        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        priceWithDiscount.setText(null);
                    }
                    currentPrice.setText(String.format("%1$s%2$s", isFinalPrefix, paymentManager.formatBonus(calculatedPrice)));
                } else {
                    currentPrice.setText(String.format("%1$s%2$s", isFinalPrefix, paymentManager.formatBonus(finalCost)));
                    priceWithDiscount.setText(null);
                    priceWithDiscount.setVisibility(View.GONE);
                }
            }
            boolean isIncreasedPrice = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isDecreasedPrice = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
            boolean paintState = preliminaryInfo.isPrize() && isNormalGroup(crewType) && !isIncreasedPrice && !isDecreasedPrice;

            // The coloring rule matches the crossed-sum path, so both estimate paths color
            // `currentPrice` the same way for the same cost.
            if (getContext() != null && !orderFacade.isCrewTypeUsable(crewType) && (paintState || isIncreasedPrice || isDecreasedPrice)) {
                currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            } else if (getContext() != null) {
                currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

        } else {
            currentPrice.setText(null);
        }
    }
}
