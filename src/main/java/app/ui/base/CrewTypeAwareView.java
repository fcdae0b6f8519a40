/*
 * Base view tied to one crew type that answers pricing and ordering questions from the shared
 * order facade and related singletons: the minimum cost to show, the tariff comment if there is
 * one, whether an order can be created, and whether a usable destination exists. Each answer is
 * read fresh on every call, so results follow the facade's current state. crewType may be null,
 * which gives a cost of 0 and skips the type checks.
 */
package app.ui.base;

import app.order.OrderFacade;

import android.content.Context;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import jaldato.JaldaToRepository;

import config.AuthManager;

import app.drararex.DraraRexManager;

public abstract class CrewTypeAwareView extends BaseCustomView {
    public CrewType crewType;

    public CrewTypeAwareView(Context context) {
        super(context);
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    /**
     * With no crew type the result is 0. When order sync is off, the type's own minimum is used.
     * Otherwise the preliminary info's cost for this group is used, or 0 if that info is absent.
     * Negative values clamp to 0, so a minimum of -5 shows as 0.
     */
    public double getMinCost() {
        double minCost = 0;

        if (crewType != null) {
            if (!OrderFacade.getInstance().isOrderSyncEnabled()) {
                return Math.max(crewType.getMinCost(), 0);
            }
            
            final OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            if (preliminaryInfo != null) {
                minCost = Math.max(preliminaryInfo.getCostForCrewGroup(crewType).getCost(), 0);
            }
        }

        return minCost;
    }

    @Nullable
    public String getTariffComment() {
        final OrderFacade orderProvider = OrderFacade.getInstance();
        final OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();
        final boolean preliminaryInfoProvided = preliminaryInfo != null;

        // A crew type that the order can use never gets a comment, even when preliminary info
        // exists.
        if (orderProvider.canCrewTypeUse(crewType)) return null;
        if (preliminaryInfoProvided) {
            // The ternary binds after &&. So a normal group in a SelectCrewActivity context takes
            // the order's prize flag, and every other case takes normal group and the preliminary
            // prize flag. As a result, a group that is not normal never shows a prize.
            final boolean showPrize =
                    isNormalGroup(crewType) && getContext() instanceof SelectCrewActivity
                            ? orderProvider.isPrizeOrder()
                            : isNormalGroup(crewType) && preliminaryInfo.isPrize();

            if (showPrize) return null;
            final String comment = preliminaryInfo.getCostForCrewGroup(crewType).getTariffComment();

            // An empty comment is treated the same as a missing one.
            return (comment != null && !comment.isEmpty()) ? comment : null;
        }
        return null;
    }

    public boolean canCreateOrder() {
        final OrderFacade orderCallback = OrderFacade.getInstance();
        final UncreatedOrder unsaved = orderCallback.getUncreatedOrder();

        // For an existing updated order that has online payment and can open its detail, the
        // address checks below are skipped and only the recent-addresses flag decides.
        if (orderCallback.getUpdatedOrder() != null && orderCallback.isOnlinePayment() && orderCallback.canOpenOrderDetail()) {
            return orderCallback.isRecentAddressesEnabled();
        }

        final AddressBeforeCreating from = orderCallback.getDepartureAddress();
        // getUncreatedOrder must return an order on this path, because its destination is read
        // without a check.
        final AddressBeforeCreating destination = unsaved.getDestinationAddress();

        final boolean onlyRecommendedCrew = OrderFacade.getInstance().isRecommendedCrewEnabled();
        // A missing or untitled destination blocks creation only when recommended crew is enabled,
        // while a missing or untitled departure always blocks it.
        final boolean noDestination = onlyRecommendedCrew && (destination == null || destination.isEmptyTitle());
        final boolean noSource = from == null || from.isEmptyTitle();

        final boolean hasExtraDestination = JaldaToRepository.getInstance().isMultiStopEnabled();
        final boolean isMultiType = DraraRexManager.getInstance().isBusesGroup();
        final boolean canShowAddress = orderCallback.hasPendingChanges();

        // All six conditions must hold. For example, one pending change makes the result false
        // even when both addresses are set.
        return orderCallback.isRecentAddressesEnabled()
                && !hasExtraDestination
                && !noSource
                && !noDestination
                && !isMultiType
                && !canShowAddress;
    }

    public boolean hasValidDestination() {
        // Returns false at the first guard that fails: no stored phone, either facade flag off, or
        // a partner or delivery crew type.
        if (!AuthManager.getInstance().hasStoredPhone()) return false;

        final OrderFacade orderCallback = OrderFacade.getInstance();
        if (!orderCallback.isRecentAddressesEnabled()) return false;
        if (!orderCallback.isRecommendedCrewEnabled()) return false;
        if (crewType != null && (crewType.isPartnerType() || crewType.isDeliveryType())) return false;

        final boolean canShowAddress = orderCallback.hasPendingChanges();
        final AddressBeforeCreating destination = orderCallback.getUncreatedOrder().getDestinationAddress();
        final boolean hasDestinationTitle = destination != null && !destination.isEmptyTitle();

        // After the guards pass, the result needs a titled destination and no pending changes.
        return hasDestinationTitle && !canShowAddress;
    }

    public boolean isNormalGroup(CrewType type) {
        if (type == null) return false;
        // Normal groups and super groups count; any other property value does not.
        return type.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                || type.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
    }
}
