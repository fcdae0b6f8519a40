/*
 * Holds the result of a preliminary cost calculation, which Gson reads from JSON. It has one Cost
 * per crew group, a prize flag, and routes that each list the crew group ids they serve. Callers
 * pass a CrewType, and the lookup methods match its getCrewTypeId against Cost.crewGroupId or
 * against the ids of a Route. getCostForCrewGroup never returns null and falls back to an empty
 * Cost, while a missing route gives null or -1. equals compares only the cost lists, element by
 * element and in order, using Cost.equals. getCostForSelectedCrewGroup takes its crew type from
 * the DraraRexManager singleton.
 */
package com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.List;

import app.drararex.DraraRexManager;

@Keep
public class OrderPreliminaryInfo {
    @SerializedName("costs")
    private List<Cost> costItem;
    @SerializedName("is_prize")
    private boolean isPrize;
    @SerializedName("routes")
    private List<Route> routeItem;

    /**
     * Returns true only when both lists are non-null, have the same size, and are equal at every
     * index. Order matters, so [A, B] against [B, A] gives false. Two null lists also give false,
     * so two infos with no costs are equal only when they are the same instance.
     */
    private boolean compareTariffsList(List<Cost> costItem, List<Cost> tariffKinds) {
        if (costItem != null && tariffKinds != null) {
            if (costItem.size() != tariffKinds.size()) {
                return false;
            } else {
                int i = 0;
                for (int size = costItem.size(); i < size; i++) {
                    if (!costItem.get(i).equals(tariffKinds.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null route whose crew group ids, as checked by
     * ArrayUtils.containsItem, include the crew type's id. It returns null when the route list is
     * null or empty, when crewType is null, or when no route matches.
     */
    private Route getRouteObjectByCrewGroupId(CrewType crewType) {
        if (!ArrayUtils.isNullOrEmpty(routeItem) && crewType != null) {
            for (Route routeModel : routeItem) {
                if (routeModel != null && ArrayUtils.containsItem(Route.getCrewGroupIds(routeModel), crewType.getCrewTypeId())) {
                    return routeModel;
                }
            }
        }
        return null;
    }

    /**
     * Only the routes are dropped, and the costs stay. Afterwards getDurationMinByCrewGroup
     * returns -1 and getRouteByCrewGroup returns null for every crew type.
     */
    public void clearRoute() {
        routeItem = null;
    }

    /**
     * isPrize and the routes take no part in equality; only the cost lists are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            OrderPreliminaryInfo costInfo = (OrderPreliminaryInfo) o;
            return compareTariffsList(costItem, costInfo.costItem);
        }
        return false;
    }

    /**
     * Returns the first non-null cost whose crew group id equals the crew type's id. If none
     * matches and the crew type is a FakeCrewType, it returns the first cost when that cost is
     * non-null. Example: with costs for groups 3 and 5, a FakeCrewType with id 9 gets the cost for
     * group 3, while a plain CrewType with id 9 gets a new Cost with cost 0, group 0 and tariff
     * NORMAL.
     */
    @NonNull
    public Cost getCostForCrewGroup(CrewType crewType) {
        if (crewType == null) {
            return new Cost();
        }

        if (costItem != null) {
            for (Cost cost : costItem) {
                if (cost != null && Cost.readCrewGroupId(cost) == crewType.getCrewTypeId()) {
                    return cost;
                }
            }

            if (crewType instanceof FakeCrewType && !costItem.isEmpty()) {
                Cost cost = costItem.get(0);
                if (cost != null) {
                    return cost;
                }
            }
        }
        return new Cost();
    }

    @NonNull
    public Cost getCostForSelectedCrewGroup() {
        // This uses the crew type currently selected in DraraRexManager, so the result changes
        // with that selection.
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        return getCostForCrewGroup(currentCrewType);
    }

    public List<Cost> getCostItem() {
        return costItem;
    }

    /**
     * -1 means that no route matched this crew type, or that the routes were cleared.
     */
    public int getDurationMinByCrewGroup(CrewType crewType) {
        Route route = getRouteObjectByCrewGroupId(crewType);
        if (route != null) {
            return Route.getDurationMinutes(route);
        }
        return -1;
    }

    public MapGeoPosition[] getRouteByCrewGroup(CrewType crewType) {
        Route route = getRouteObjectByCrewGroupId(crewType);
        if (route != null) {
            return Route.getRoute(route);
        }
        return null;
    }

    public boolean isPrize() {
        return isPrize;
    }

    @Keep
    public static class Cost {
        @SerializedName("cost")
        private double cost;
        @SerializedName("crew_group_id")
        private int crewGroupId;
        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;
        @SerializedName("discount_info")
        private DiscountInfo discountInfo;
        @SerializedName("estimated_source_time")
        private String estimatedSourceTime;
        @SerializedName("combined_order_cost")
        private double combinedOrderCost;
        @SerializedName("tariff_comment")
        private String tariffComment;

        public static int readCrewGroupId(Cost cost) {
            return cost.crewGroupId;
        }

        /**
         * Compares only the crew group, the cost and the tariff kind, and ignores the discount,
         * times, comment and combined cost. Double.compare treats NaN as equal to NaN and 0.0 as
         * different from -0.0.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Cost cost = (Cost) obj;
            return crewGroupId == cost.crewGroupId
                    && Double.compare(cost.cost, this.cost) == 0
                    && tariffKind == cost.tariffKind;
        }

        public double getCombinedOrderCost() {
            return this.combinedOrderCost;
        }

        public double getCost() {
            return this.cost;
        }

        public int getCrewGroupId() {
            return this.crewGroupId;
        }

        /**
         * Returns 0 when there is no discount info; otherwise it returns the crossed-out sum,
         * which is never negative.
         */
        public double getCrossedSum() {
            return discountInfo != null ? discountInfo.getCrossedOutSum() : 0;
        }

        public DiscountInfo getDiscountInfo() {
            return discountInfo;
        }

        public String getEstimatedSourceTime() {
            return this.estimatedSourceTime;
        }

        public String getTariffComment() {
            return this.tariffComment;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        public boolean isCrossedSumExists() {
            return discountInfo != null && discountInfo.getCrossedOutSum() > 0;
        }
    }

    @Keep
    public static class DiscountInfo {
        @SerializedName("crossed_out_sum")
        private double crossedOutSum;
        @SerializedName("cashback_text")
        private String cashbackText;
        @SerializedName("discount_percent")
        private double discountPercent;

        public String getCashbackText() {
            return cashbackText;
        }

        public double getCrossedOutSum() {
            // A negative value from the server is clamped to 0.
            return Math.max(crossedOutSum, 0);
        }

        /**
         * The percent is hidden whenever a positive crossed-out sum exists, so only one of the two
         * is non-zero. Example: a sum of 120 with 10 percent gives 0, while a sum of 0 with -5
         * percent also gives 0 because of the clamp.
         */
        public double getDiscountPercent() {
            if (crossedOutSum > 0){
                return 0;
            }
            return Math.max(discountPercent, 0);
        }
    }

    @Keep
    public static class Route {
        @SerializedName("route")
        private MapGeoPosition[] route;
        @SerializedName("crew_groups_ids")
        private Integer[] crewGroupIds;
        @SerializedName("duration_minutes")
        private int durationMinutes;

        /**
         * Static accessors that read the given route's fields directly; a null route throws
         * NullPointerException.
         */
        public static Integer[] getCrewGroupIds(Route route) {
            return route.crewGroupIds;
        }

        public static int getDurationMinutes(Route route) {
            return route.durationMinutes;
        }

        public static MapGeoPosition[] getRoute(Route route) {
            return route.route;
        }
    }

    @Keep
    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,

        @SerializedName("increased")
        INCREASED,

        @SerializedName("reduced")
        REDUCED
    }
}
