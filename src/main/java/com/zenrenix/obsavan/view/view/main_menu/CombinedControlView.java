/*
 * Shows the combined-orders option on the main menu: a switch with an icon and title, a price
 * subtitle, and a struck-through original price that appears when a discount applies. updateView
 * reads the switch state and the current crew type from DraraRexManager, then updatePriceTexts
 * walks a long chain of checks across OrderFacade, PaymentManager and ClientInfoManager to decide
 * what price text to show, if any. showPlaceholders replaces the texts with pulsing placeholders
 * and sets placeholdersVisible, which makes updatePriceTexts return without changes until
 * hidePlaceholders clears that flag. Switch changes are passed to the CombinedControlListener.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.CrewTypeAdapter;
import app.ui.base.BaseCustomView;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.core.models.Translatable;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.ObsavanSwitchView;

import java.util.ArrayList;
import java.util.List;

public class CombinedControlView extends BaseCustomView {

    /**
     * Holds the original price, drawn with strikethrough beside the discounted subtitle.
     */
    public TextView fullPrice;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public View subtitlePlaceholder;
    public View fullPricePlaceholder;
    public ObsavanSwitchView checkbox;

    public CombinedControlListener listener;

    /**
     * While true, updatePriceTexts leaves every text untouched; showPlaceholders sets the flag and
     * hidePlaceholders clears it.
     */
    public boolean placeholdersVisible;

    /**
     * Pulse animations started by showPlaceholders. Each call adds more animators, and
     * hidePlaceholders cancels and clears all of them.
     */
    public final List<ValueAnimator> animators = new ArrayList<>();

    public CombinedControlView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_combined_control_view, this, true);

        findViews();

        setupViews();
    }

    private void findViews() {
        fullPrice = findViewById(R.id.combo_full_price);
        icon = findViewById(R.id.combo_icon);
        title = findViewById(R.id.combo_title);
        subtitle = findViewById(R.id.combo_subtitle);
        checkbox = findViewById(R.id.combo_checkbox_switch);
        subtitlePlaceholder = findViewById(R.id.combo_subtitle_placeholder);
        fullPricePlaceholder = findViewById(R.id.combo_full_price_placeholder);
    }

    /**
     * A null or empty string hides the view and clears its strikethrough flag with a bitmask. Any
     * other text is shown struck through, so this view only ever displays an original price that
     * has been replaced.
     */
    private void setCombinedFinalPriceText(String finalPriceText) {
        if (fullPrice != null) {
            if (finalPriceText == null || finalPriceText.isEmpty()) {
                fullPrice.setText(null);
                fullPrice.setVisibility(View.GONE);
                fullPrice.setPaintFlags(fullPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                fullPrice.setText(finalPriceText);
                fullPrice.setVisibility(View.VISIBLE);
                fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    private void setupViews() {
        if (icon != null) {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_combined);
            icon.setImageDrawable(drawable);
        }
        if (title != null) {
            title.setText(R.string.combo_controls_title);
        }
        if (checkbox != null) {
            checkbox.setOnCheckedChangeListener(this::notifyCheckedChanged);
        }

        float screenDpi = ScreenUtils.getScreenDpi();

        // Screens below 440 dpi get the small and medium text sizes, and denser screens get the
        // secondary and address-title sizes. Sizes are set in pixels because getDimension already
        // returns pixels.
        if (screenDpi < 440) {
            int size = (int) getResources().getDimension(R.dimen.small_text_size);
            if (title != null) {
                title.setTextSize(COMPLEX_UNIT_PX, size);
            }

            int med = (int) getResources().getDimension(R.dimen.medium_text_size);
            if (subtitle != null) {
                subtitle.setTextSize(COMPLEX_UNIT_PX, med);
            }
        } else {
            int secSize = (int) getResources().getDimension(R.dimen.secondary_text_size);
            if (title != null) {
                title.setTextSize(COMPLEX_UNIT_PX, secSize);
            }

            int addrSize = (int) getResources().getDimension(R.dimen.address_title_text_size);
            if (subtitle != null) {
                subtitle.setTextSize(COMPLEX_UNIT_PX, addrSize);

            }
        }
    }

    /**
     * Returns false as soon as any precondition fails: no stored phone, recent addresses disabled,
     * recommended crew disabled, or a partner or delivery crew type.
     */
    public final boolean isOrderEstimateAllowed(CrewType crewType) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return false;
        }

        OrderFacade orderManager = OrderFacade.getInstance();

        if (!orderManager.isRecentAddressesEnabled()) {
            return false;
        }

        if (!orderManager.isRecommendedCrewEnabled()) {
            return false;
        }

        if (crewType.isPartnerType() || crewType.isDeliveryType()) {
            return false;
        }

        boolean isAuctionOrder = PaymentManager.getInstance().isAuctionOrder() ||
                OrderFacade.getInstance().isApplicableAuction();

        // Pending changes only block an estimate for non-auction orders.
        boolean isPendingChanges = !isAuctionOrder &&
                orderManager.hasPendingChanges();

        AddressBeforeCreating destinationAddress = orderManager.getUncreatedOrder().getDestinationAddress();

        // Auction orders pass without a destination: a dummy address with a title stands in for it
        if (isAuctionOrder && destinationAddress == null) {
            destinationAddress = new AddressBeforeCreating();
            destinationAddress.setTitle("not empty");
        }
        // For example, a non-auction order with a titled destination and no pending changes
        // returns true, while an empty title or pending changes return false.
        return !(destinationAddress == null ||
                destinationAddress.isEmptyTitle() ||
                isPendingChanges);

    }

    /**
     * Chooses the subtitle text for the given crew type. Several early returns leave the current
     * text in place, and the final visibility step is skipped when those returns happen.
     */
    public final void updatePriceTexts(CrewType selectedType) {
        if (placeholdersVisible)
            return;

        // Bus types clear the subtitle and return before the visibility step, so the subtitle's
        // visibility is left as it was.
        if (selectedType != null && selectedType.isBusType()) {
            if (subtitle != null)
                subtitle.setText(null);
            return;
        }

        if (selectedType != null && selectedType.needToShowEstimate()) {
            // A JaldaTo type returns without changing the current text or its visibility.
            if (selectedType.isJaldaTo()) {
                return;
            }

            OrderFacade orderFacade = OrderFacade.getInstance();

            boolean shouldShowAll = selectedType.getCrewTypeId() == CrewType.SPECIAL_TRANSPORT_ITEM_ID;
            if (shouldShowAll) {
                if (subtitle != null)
                    subtitle.setText(null);
                return;
            }

            // Скрываем цену для группы "Партнеры"
            if (selectedType.isPartnerType()) {
                if (subtitle != null)
                    subtitle.setText(null);
                return;
            }

            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderPreliminaryInfo orderPreliminaryInfo = orderFacade.getPreliminaryInfo();
            boolean mayUseRecentAddresses = orderFacade.isRecentAddressesEnabled();
            boolean hasPendingChanges = orderFacade.hasPendingChanges();

            // Stops early when the preliminary info cannot be used (it is missing, recent
            // addresses are disabled, or changes are pending), the type is not allowed, and the
            // order does not combine a combinable type with an auction. In that case the subtitle
            // is cleared only when the display cost is zero or less.
            if ((orderPreliminaryInfo == null || !mayUseRecentAddresses || hasPendingChanges) &&
                    !orderFacade.isCrewTypeAllowed(selectedType) &&
                    !(orderFacade.isCrewTypeCombinable(selectedType) && paymentManager.isAuctionOrder())) {

                if (selectedType != null && getDisplayCost(selectedType) <= 0) {
                    if (subtitle != null)
                        subtitle.setText(null);
                }
                return;
            } else {
                // For a FakeCrewType, the finality of its estimate is taken from whether a crew
                // order is available right now.
                if (selectedType instanceof FakeCrewType) {
                    selectedType.setEstimateIsFinal(orderFacade.isCrewOrderAvailable());
                }
            }

            CrewType selectedCrewType = selectedType;
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

            if (orderPreliminaryInfo != null) {
                // For a super group, prices are taken from the current crew type, but only if its
                // matching all-crew entry has the same name as the selected group. A name mismatch
                // clears the subtitle, and a current type that needs no estimate leaves the text
                // unchanged.
                if (selectedType.isSuperGroup() &&
                        currentCrewType != null) {

                    if (!currentCrewType.needToShowEstimate())
                        return;

                    Translatable selectedNoSuperCrewType = DraraRexManager.getInstance().getMatchingAllCrewType(currentCrewType);

                    if (selectedNoSuperCrewType == null || !selectedType.getName().equals(selectedNoSuperCrewType.getName())) {
                        if (subtitle != null)
                            subtitle.setText(null);
                        return;
                    }

                    selectedCrewType = currentCrewType;
                }

                double auctionCost = paymentManager.getAuctionPrice(selectedCrewType);
                boolean isAuctionForCrew = paymentManager.isAuctionForCrew(selectedCrewType);
                boolean isSupportOn = orderFacade.isSupportOn();
                boolean isBontonOn = paymentManager.canShowDiscount();

                boolean isAuctionFlag = isAuctionForCrew && bothUseAuctionOrders(selectedCrewType);

                OrderPreliminaryInfo.Cost preliminary = orderPreliminaryInfo.getCostForCrewGroup(selectedCrewType);

                // Crew types that do not use combined orders get a cost of 0, and most branches
                // below then clear the subtitle.
                double combinedOrderCost = selectedCrewType.isUseCombinedOrders() ? preliminary.getCombinedOrderCost() : 0.0;

                if (isOrderEstimateAllowed(selectedCrewType)) {
                    double preliminaryCost = preliminary.getCost();
                    // For auction orders on a crew type that can use them, the preliminary cost is
                    // recalculated through calculateCrewPrice.
                    if (orderFacade.canCrewTypeUse(selectedCrewType) && paymentManager.isAuctionOrder()) {
                        preliminaryCost = orderFacade.calculateCrewPrice(preliminary.getCost(), selectedCrewType);
                    }

                    boolean isPreliminaryCostValid = preliminaryCost > 0.0;
                    // The tilde marks a price as approximate. For example, a cost of 250 on a type
                    // whose estimate is not final, is not usable, and is not used for an auction
                    // order gets "~" before the formatted amount; a final estimate or a cost of 0
                    // gets no prefix.
                    boolean shouldShowApproximately = !selectedCrewType.isEstimateIsFinal() && !orderFacade.isCrewTypeUsable(selectedCrewType) && !(orderFacade.canCrewTypeUse(selectedCrewType) && paymentManager.isAuctionOrder()) && isPreliminaryCostValid;
                    String approximately = shouldShowApproximately ? "~" : "";

                    // With support on, the sum format is used and no original price is shown.
                    if (isSupportOn) {
                        setCombinedFinalPriceText(null);
                        if (subtitle != null) {
                            if (combinedOrderCost > 0) {
                                subtitle.setText(String.format("%1$s%2$s", approximately, paymentManager.formatSum(combinedOrderCost)));
                            } else {
                                subtitle.setText(null);
                            }
                        }
                    } else {
                        // Passing the same cost twice asks PaymentManager for a final price. If
                        // that price differs from the cost and a discount may be shown, the
                        // subtitle shows the discounted combined price and the original combined
                        // price appears struck through.
                        double finalPrice = paymentManager.getFinalPriceForCrewType(preliminaryCost, preliminaryCost);
                        if ((finalPrice != preliminaryCost) && isBontonOn) {

                            if (subtitle != null) {
                                double finalPriceCombined = paymentManager.getCombinedPrice(combinedOrderCost, combinedOrderCost, currentCrewType);
                                String priceString = paymentManager.formatBonus(combinedOrderCost);
                                String finalPriceString = paymentManager.formatBonus(finalPriceCombined);
                                if (combinedOrderCost > 0) {
                                    subtitle.setText(String.format("%1$s%2$s", approximately, finalPriceString));
                                    setCombinedFinalPriceText(String.format("%1$s%2$s", approximately, priceString));
                                } else {
                                    subtitle.setText(null);
                                    setCombinedFinalPriceText(null);
                                }
                            }
                        } else {
                            if (subtitle != null) {
                                if (combinedOrderCost > 0) {
                                    subtitle.setText(String.format("%1$s%2$s", approximately, paymentManager.formatBonus(combinedOrderCost)));
                                    setCombinedFinalPriceText(null);
                                } else {
                                    subtitle.setText(null);
                                    setCombinedFinalPriceText(null);
                                }
                            }
                        }
                    }
                } else {
                    // Without an allowed estimate there is no original price, so the strikethrough
                    // text is cleared first.
                    setCombinedFinalPriceText(null);
                    int crewTypeId = selectedCrewType.getCrewTypeId();
                    double minCost = getDisplayCost(selectedCrewType);
                    double price = minCost;
                    boolean isAuctionAllowed = orderFacade.isAuctionEnabled();

                    // The display cost is recalculated through calculateCrewPrice when auction is
                    // enabled, when the type is allowed, or when the order is an auction on a type
                    // that can use auctions or can be combined.
                    if (isAuctionAllowed && selectedCrewType.getCrewTypeId() == crewTypeId
                            || orderFacade.isCrewTypeAllowed(selectedCrewType)
                            || ((orderFacade.canCrewTypeUse(selectedCrewType)) && paymentManager.isAuctionOrder())
                            || ((orderFacade.isCrewTypeCombinable(selectedCrewType)) && paymentManager.isAuctionOrder())) {
                        price = orderFacade.calculateCrewPrice(minCost, selectedCrewType);
                    }

                    boolean isOrderSyncEnabled = OrderFacade.getInstance().isOrderSyncEnabled();
                    boolean isUserRole = selectedCrewType.canUseAuctionOrders();
                    boolean isSeveralAddress = OrderFacade.getInstance().hasMultipleAddresses();

                    double minCostWithAddresses = preliminary.getCost();

                    // A price counts as confirmed if it is positive, or if the order has several
                    // addresses and a positive preliminary cost. For example, a price of 0 with
                    // two addresses and a preliminary cost of 300 is confirmed, while a price of 0
                    // with a single address is not. An unconfirmed price falls to the last branch
                    // only when the crew type has no auction.
                    boolean isUnableToConfirmPrice = !(price > 0) && !((minCostWithAddresses > 0) && isSeveralAddress);
                    boolean isNeedToShowPrice = isUnableToConfirmPrice && !paymentManager.isAuctionForCrew(selectedCrewType);

                    if (!isNeedToShowPrice) {
                        if (isSupportOn) {

                            if (subtitle != null) {
                                if (combinedOrderCost > 0) {
                                    subtitle.setText(String.format("%1$s%2$s", selectedCrewType.isEstimateIsFinal() || combinedOrderCost <= 0 ? "" : "~", paymentManager.formatSum(combinedOrderCost)));
                                } else {
                                    subtitle.setText(null);
                                }
                            }

                        } else {
                            // Outside support mode, this first group uses a plain price for usable
                            // or allowed types and CrewTypeAdapter.minCostFormat for the rest.
                            if ((!isOrderSyncEnabled && !isUserRole)
                                    || orderFacade.isAuctionEnabled()
                                    || orderFacade.isCrewTypeAllowed(selectedCrewType)) {
                                if (orderFacade.isCrewTypeUsable(selectedCrewType) || orderFacade.isCrewTypeAllowed(selectedCrewType)) {
                                    if (subtitle != null) {
                                        if (combinedOrderCost > 0) {
                                            subtitle.setText(paymentManager.formatBonus(combinedOrderCost));
                                        } else {
                                            subtitle.setText(null);
                                        }
                                    }
                                } else {
                                    if (subtitle != null) {
                                        if (combinedOrderCost > 0) {
                                            subtitle.setText(String.format(CrewTypeAdapter.minCostFormat, paymentManager.formatBonus(combinedOrderCost)));
                                        } else {
                                            subtitle.setText(null);
                                        }
                                    }
                                }
                            } else {
                                // Without an auction flag and a positive auction cost, the price
                                // uses the min-cost format; with both, it is shown as a plain
                                // amount.
                                if (!(isAuctionFlag && auctionCost > 0)) {
                                    if (subtitle != null) {
                                        if (combinedOrderCost > 0) {
                                            subtitle.setText(String.format(CrewTypeAdapter.minCostFormat, paymentManager.formatBonus(combinedOrderCost)));
                                        } else {
                                            subtitle.setText(null);
                                        }
                                    }
                                } else {
                                    if (subtitle != null) {
                                        if (combinedOrderCost > 0) {
                                            subtitle.setText(paymentManager.formatBonus((combinedOrderCost)));
                                        } else {
                                            subtitle.setText(null);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Fallback for unconfirmed prices: text is shown only for types that use
                        // combined orders and have a positive combined cost, and every other case
                        // clears the subtitle.
                        if (selectedCrewType.isUseCombinedOrders() && subtitle != null &&
                                (combinedOrderCost > 0)) {
                            String approximately = selectedCrewType.isEstimateIsFinal() || combinedOrderCost <= 0 ? "" : "~";
                            if (isOrderEstimateAllowed(selectedCrewType)) {
                                if (isSupportOn) {
                                    subtitle.setText(String.format("%1$s%2$s", approximately, paymentManager.formatSum(combinedOrderCost)));
                                } else {
                                    subtitle.setText(String.format("%1$s%2$s", approximately, paymentManager.formatBonus(combinedOrderCost)));
                                }
                            } else {
                                if (isSupportOn) {
                                    subtitle.setText(String.format(CrewTypeAdapter.minCostFormat, paymentManager.formatSum(combinedOrderCost)));
                                } else {
                                    subtitle.setText(String.format(CrewTypeAdapter.minCostFormat, paymentManager.formatBonus(combinedOrderCost)));
                                }
                            }
                        } else {
                            if (subtitle != null)
                                subtitle.setText(null);
                        }
                    }
                }
            } else {
                if (subtitle != null) {
                    subtitle.setText(null);
                }
            }
        } else {
            if (subtitle != null) {
                subtitle.setText(null);
            }
        }

        // The subtitle is shown only when it ends up with text, so every path above that clears it
        // also hides it.
        if (subtitle != null) {
            if (!TextUtils.isEmpty(subtitle.getText())) {
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }
        // The no-argument Handler posts to the calling thread's looper, which redraws the subtitle
        // 200 ms after the update.
        new Handler().postDelayed(this::invalidateSubtitle, 200);
    }

    public final void invalidateSubtitle() {
        if (subtitle != null) {
            subtitle.invalidate();
        }
    }


    /**
     * True only when both the current client and the crew type can use auction orders.
     */
    public final boolean bothUseAuctionOrders(CrewType selectedCrewType) {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        return currentClient != null && selectedCrewType != null &&
                selectedCrewType.canUseAuctionOrders() &&
                currentClient.canUseAuctionOrders();
    }

    /**
     * Returns 0 for a null type. When neither order sync nor an auction is available, it returns
     * the type's minimum cost clamped at 0, so a minimum of -5 becomes 0. Otherwise it returns the
     * preliminary cost for the crew group clamped at 0, or 0 when there is no preliminary info.
     */
    public final double getDisplayCost(CrewType crewType) {
        if (crewType == null  ) {
            return 0;
        }

        boolean needToShowPrice = OrderFacade.getInstance().isOrderSyncEnabled() || isAuctionAvailable(crewType);
        if (!needToShowPrice) {
            return Math.max(crewType.getMinCost(), 0);
        }

        double cost;
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo != null) {
            OrderPreliminaryInfo.Cost crewCost = preliminaryInfo.getCostForCrewGroup(crewType);
            cost = Math.max(crewCost.getCost(), 0);
        } else {
            cost = 0;
        }
        return cost;
    }

    public final boolean isAuctionAvailable(CrewType crewType) {

        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return crewType != null &&
                crewType.canUseAuctionOrders() &&
                clientInfo != null &&
                clientInfo.canUseAuctionOrders();
    }

    @Override
    public void showAlert() { updateView(); }

    /**
     * The switch state is refreshed on every call, but the price texts are only recalculated when
     * a current crew type exists.
     */
    public void updateView() {
        boolean isChecked = DraraRexManager.getInstance().isCombinedOrdersEnabled();

        if (checkbox != null) {
            checkbox.setChecked(isChecked);
        }
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        if (currentCrewType != null) {
            updatePriceTexts(currentCrewType);
        }
    }

    public final void notifyCheckedChanged(boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    public void setListener(CombinedControlListener listener) {
        this.listener = listener;
    }

    /**
     * All four views are required; if any is missing, the call does nothing and the flag is not
     * set.
     */
    public void showPlaceholders() {

        if (fullPrice == null || subtitle == null || subtitlePlaceholder == null || fullPricePlaceholder == null)
            return;

        // The full-price placeholder is used only when an original price is on screen. In that
        // case the price is made INVISIBLE, which keeps its layout space while the placeholder
        // pulses in its place.
        if (fullPrice.getVisibility() == View.GONE || TextUtils.isEmpty(fullPrice.getText())) {
            fullPricePlaceholder.setVisibility(View.GONE);
        } else {
            fullPrice.setVisibility(View.INVISIBLE);
            fullPricePlaceholder.setVisibility(View.VISIBLE);
            animators.add(ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientBackground(fullPricePlaceholder), R.color.placeholder_color));
        }
        placeholdersVisible = true;

        subtitle.setVisibility(View.GONE);
        subtitlePlaceholder.setVisibility(View.VISIBLE);
        animators.add(ViewAnimations.startColorPulse(getContext(),
                ViewAnimations.getGradientBackground(subtitlePlaceholder), R.color.placeholder_color));
    }

    /**
     * Cancels and clears every stored pulse animation and puts the full price back if it has text.
     * The subtitle stays GONE until the next updatePriceTexts call runs its visibility step.
     */
    public void hidePlaceholders() {

        if (fullPrice != null && subtitle != null && subtitlePlaceholder != null && fullPricePlaceholder != null) {

            if (!animators.isEmpty()) {
                for (ValueAnimator animator : animators) {
                    if (animator != null) {
                        animator.cancel();
                    }
                }
                animators.clear();
            }

            if (fullPrice.getVisibility() == View.GONE || TextUtils.isEmpty(fullPrice.getText())) {
                fullPrice.setVisibility(View.GONE);
            } else {
                fullPrice.setVisibility(View.VISIBLE);
            }
            fullPricePlaceholder.setVisibility(View.GONE);

            subtitlePlaceholder.setVisibility(View.GONE);
        }

        // Cleared even when views are missing, so later price updates are never blocked.
        placeholdersVisible = false;
    }

    public interface CombinedControlListener {
        void onCheckedChanged(boolean checked);
    }
}
