/*
 * Computes how many bonus points the current client may spend on an order. It combines the
 * client's balance and limits from ClientInfoManager, the preliminary cost per crew group from
 * OrderFacade, and the current crew type from DraraRexManager. Limit methods take the smallest of
 * the balance, an absolute cap and a percentage of order cost, and rounding down keeps sums to the
 * client's bonus step. canSpendBonus validates a requested amount, and updateBonusSum writes the
 * checked or recomputed sum back into PaymentManager's payment options.
 */
package bonus;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;

import java.math.BigDecimal;

import clientinfo.ClientInfoManager;

import app.drararex.DraraRexManager;

/**
 * Класс для работы с параметрами бонусной системы
 */
public abstract class BonusCalculator {

    //Проверяет, можно ли списать указанное количество бонусов
    public static boolean canSpendBonus(double value) {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient != null) {
            boolean useBonus = currentClient.useBonus();
            // The cap is the client's bonus maximum when useBonusMax is set, otherwise the whole
            // balance. It is further limited by the current crew group's cost once preliminary
            // info exists.
            double bonusMaxSum = currentClient.useBonusMax() ? currentClient.getBonusMax() : currentClient.getBonusValue();

            OrderPreliminaryInfo prelInfo = OrderFacade.getInstance().getPreliminaryInfo();
            if (prelInfo != null) {
                CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
                OrderPreliminaryInfo.Cost costInfo = prelInfo.getCostForCrewGroup(currentCrewType);
                bonusMaxSum = Math.min(bonusMaxSum, costInfo.getCost());
            }

            // BigDecimal.valueOf uses each double's decimal string form, so a remainder such as
            // 0.3 by 0.1 comes out exactly zero instead of a binary leftover.
            BigDecimal maxRounding = BigDecimal.valueOf(currentClient.getBonusSumRounding());
            BigDecimal valueForCheck = BigDecimal.valueOf(value);

            if (!useBonus)
                return false;
            else if (value > bonusMaxSum)
                return false;
            else {
                // With a positive rounding step, the amount must be an exact multiple: step 10
                // accepts 50 but rejects 55. A step of zero or less accepts any amount within the
                // cap, and a null client always gives false.
                if (maxRounding.doubleValue() > 0) {
                    return valueForCheck.remainder(maxRounding).doubleValue() == 0;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return максимально возможное значение доступных бонусов при текущем количестве бонусов на счете и
     * возможностью спиывания из-за предварительной стоимости заказа.
     */
    public static double getMaxBonus() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();

        if (currentClient != null) {
            // Takes the smallest of the balance, the absolute per-order cap and the current crew's
            // percentage limit. With no preliminary info or no crew that last term is 0, so the
            // result is 0.
            return Math.min(Math.min(currentClient.getBonusValue(), currentClient.getAbsoluteBonusMaxValue()), getMaxBonusForCurrentCrew(currentClient));
        }

        return 0;
    }

    public static double getBonusRounding() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        // Defaults to a step of 1 when no client is known.
        return currentClient != null ? currentClient.getBonusSumRounding() : 1;
    }

    /**
     * Получаем максимально возможное количество бонусов при текущем количестве бонусов на счете и стоимости заказа в
     * переданной группе экипажей в зависимости от настроек процена использования на каждый заказ.
     *
     * @return миниальное значение | минимальный размер бонусов | процент цены заказа | процент от суммы цены комбинированных заказов
     */
    public static double getMaxBonusForCrew(ClientInfo currentClient, CrewType crewType) {
        OrderPreliminaryInfo prelInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (currentClient != null && prelInfo != null && crewType != null) {
            OrderPreliminaryInfo.Cost costForCrewGroup = prelInfo.getCostForCrewGroup(crewType);
            // The combined-order cost is used only when both the crew type and the client enable
            // combined orders.
            double orderCost = crewType.isUseCombinedOrders() && currentClient.isUseCombinedOrders() ? costForCrewGroup.getCombinedOrderCost() : costForCrewGroup.getCost();
            double percentMaxBonus = currentClient.getRelativeBonusMaxValue();
            // A relative maximum of 0 means no percentage limit, so cost 400 caps at 400. With 25
            // percent the cap is 100, and a balance of 80 then wins.
            if (percentMaxBonus == 0)
                return Math.min(currentClient.getBonusValue(), orderCost);
            else return Math.min(currentClient.getBonusValue(), (orderCost / 100) * percentMaxBonus);
        } else {
            return 0.0;
        }
    }

    /**
     * Rounds min(current crew cost, getMaxBonus()) down to a multiple of the rounding step: 137
     * with step 10 gives 130. Because getCurrentCrewCost is 0 unless recent addresses are enabled,
     * the result is then 0. A step of zero or less leaves the value unrounded.
     */
    public static double getRoundedMaxBonus() {
        double currentCrewCost = getCurrentCrewCost();
        BigDecimal costValue = BigDecimal.valueOf(Math.min(BigDecimal.valueOf(currentCrewCost).doubleValue(), getMaxBonus()));
        BigDecimal roundingValue = BigDecimal.valueOf(getBonusRounding());

        if (roundingValue.doubleValue() > 0) {
            return costValue.subtract(costValue.remainder(roundingValue)).doubleValue();
        } else return BigDecimal.valueOf(costValue.doubleValue()).doubleValue();

    }

    /**
     * Получаем максимально возможное количество бонусов при текущем количестве бонусов на счете и стоимости заказа
     * в текущей группе экипажей в зависимости от настроек процена использования на каждый заказ.
     *
     * @return миниальное значение | минимальный размер бонусов | процент цены заказа | процент от суммы цены комбинированных заказов
     */
    public static double getMaxBonusForCurrentCrew(ClientInfo currentClient) {
        OrderPreliminaryInfo prelInfo = OrderFacade.getInstance().getPreliminaryInfo();
        CrewType currentCrew = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentClient != null && prelInfo != null && currentCrew != null) {
            OrderPreliminaryInfo.Cost costForCrewGroup = prelInfo.getCostForCrewGroup(currentCrew);
            // Unlike getMaxBonusForCrew, the combined flag comes from DraraRexManager instead of
            // the crew type.
            double orderCost = DraraRexManager.getInstance().isCombinedOrdersEnabled() && currentClient.isUseCombinedOrders() ? costForCrewGroup.getCombinedOrderCost() : costForCrewGroup.getCost();
            // Same percentage rule as getMaxBonusForCrew: a relative maximum of 0 lets the whole
            // cost be covered, up to the balance.
            double percentMaxBonus = currentClient.getRelativeBonusMaxValue();
            if (percentMaxBonus == 0)
                return Math.min(currentClient.getBonusValue(), orderCost);
            else return Math.min(currentClient.getBonusValue(), (orderCost / 100) * percentMaxBonus);
        } else {
            return 0;
        }
    }

    /**
     * Applies the percentage rule to a caller-supplied cost. The preliminary info and current crew
     * are only checked for presence, and their absence gives 0.
     */
    public static double getMaxBonusForCost(ClientInfo currentClient, double orderCost) {
        OrderPreliminaryInfo prelInfo = OrderFacade.getInstance().getPreliminaryInfo();
        CrewType currentCrew = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentClient != null && prelInfo != null && currentCrew != null) {
            double percentMaxBonus = currentClient.getRelativeBonusMaxValue();
            if (percentMaxBonus == 0)
                return Math.min(currentClient.getBonusValue(), orderCost);
            else
                return Math.min(currentClient.getBonusValue(), (orderCost / 100) * percentMaxBonus);
        } else {
            return 0;
        }
    }

    /**
     * Uses the plain group cost, never the combined-order cost, with the same percentage rule.
     */
    public static double getBonusLimitByCost(ClientInfo client, CrewType crewType) {
        OrderPreliminaryInfo prelInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (client != null && prelInfo != null && crewType != null) {
            double cost = prelInfo.getCostForCrewGroup(crewType).getCost();
            double percentMaxBonus = client.getRelativeBonusMaxValue();
            if (percentMaxBonus == 0)
                return Math.min(client.getBonusValue(), cost);
            else
                return Math.min(client.getBonusValue(), (cost / 100) * percentMaxBonus);
        } else {
            return 0;
        }
    }

    /**
     * Получаем минимальное значение среди количества бонусов и максимально возможного количества бонусов
     * за один заказ.
     *
     * @return минимальное значение для списания бонусов
     */
    public static double getAbsoluteBonusLimit() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient != null) {

            return Math.min(currentClient.getBonusValue(), currentClient.getAbsoluteBonusMaxValue());
        } else {
            return 0;
        }
    }

    /**
     * Получаем минимальное значение на цены заказа и доступное количество бонусов
     *
     * @return минимальное значение, либо стоимость заказа, либо доступное количество бонусов
     */
    public static double getBonusLimitForPayment(ClientInfo client, PaymentOptions paymentOptions) {
        if (client != null && paymentOptions != null) {
            // The base is the payment options' total sum rather than a preliminary cost; a
            // relative maximum of 0 leaves only the balance as a limit.
            double totalSum = paymentOptions.getTotalSum();
            double percentMaxBonus = client.getRelativeBonusMaxValue();
            if (percentMaxBonus == 0)
                return Math.min(client.getBonusValue(), totalSum);
            else
                return Math.min(client.getBonusValue(), (totalSum / 100) * percentMaxBonus);
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 unless recent addresses are enabled on the facade and both preliminary info and a
     * current crew exist. That 0 in turn zeroes getRoundedMaxBonus and getAppliedBonusSum.
     */
    public static double getCurrentCrewCost() {
        double currentCrewCost = 0;
        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
            OrderPreliminaryInfo prelInfo = OrderFacade.getInstance().getPreliminaryInfo();
            CrewType currentCrew = DraraRexManager.getInstance().getCurrentCrewType();
            if (prelInfo != null && currentCrew != null) {
                currentCrewCost = prelInfo.getCostForCrewGroup(currentCrew).getCost();
            }
        }
        return currentCrewCost;
    }

    /**
     * Reduces the cost by the crew group's discount percent when it is above 0 and at most 100:
     * 200 with 15 percent gives 170, and 100 percent gives 0. Null inputs, a non-positive cost or
     * a percent outside that range return the cost unchanged.
     */
    public static double applyDiscount(CrewType crewType, OrderPreliminaryInfo prelInfo, double actualCost) {
        if (crewType != null && prelInfo != null && actualCost > 0) {
            OrderPreliminaryInfo.DiscountInfo discountInfo = prelInfo.getCostForCrewGroup(crewType).getDiscountInfo();
            if (discountInfo != null) {
                double discountPercent = discountInfo.getDiscountPercent();
                if (discountPercent <= 100 && discountPercent > 0) {
                    actualCost -= Math.max(0, (actualCost / 100) * discountPercent);
                }
            }
        }
        return actualCost;
    }

    /**
     * Same as applyDiscount, but no discount is taken while combined orders are enabled in
     * DraraRexManager.
     */
    public static double applyDiscountIfNotCombined(CrewType crewType, OrderPreliminaryInfo prelInfo, double actualCost) {
        if (crewType != null && prelInfo != null && actualCost > 0) {
            OrderPreliminaryInfo.DiscountInfo discountInfo = prelInfo.getCostForCrewGroup(crewType).getDiscountInfo();
            boolean combinedOrdersEnabled = DraraRexManager.getInstance().isCombinedOrdersEnabled();
            if (discountInfo != null && !combinedOrdersEnabled) {
                double discountPercent = discountInfo.getDiscountPercent();
                if (discountPercent <= 100 && discountPercent > 0) {
                    actualCost -= Math.max(0, (actualCost / 100) * discountPercent);
                }
            }
        }
        return actualCost;
    }

    /**
     * Gives the bonus sum to apply when the requested one cannot be used. It returns 0 without a
     * client or payment options, when the client disallows bonuses, or when the options neither
     * use bonuses nor hold a positive sum.
     */
    public static double getAppliedBonusSum() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (currentClient == null || paymentOptions == null) {
            return 0;
        }

        if (!currentClient.useBonus()) {
            return 0;
        }

        if (!paymentOptions.useBonus() && paymentOptions.getBonusSum() <= 0) {
            return 0;
        }

        //Bonus summary calculation
        double costDouble = Math.min(getCurrentCrewCost(), getMaxBonus());
        BigDecimal cost = BigDecimal.valueOf(costDouble);
        BigDecimal rounding = BigDecimal.valueOf(currentClient.getBonusSumRounding());

        //Округление бонусов в меньшую сторону
        if (rounding.doubleValue() > 0) {
            return BigDecimal.valueOf(getRoundedMaxBonus()).doubleValue();
        } else {
            if (cost.doubleValue() == 0)
                return 0;
            else
                return cost.doubleValue();
        }
    }

    /**
     * Does nothing when PaymentManager reports a bonus parameter. A positive requested sum that
     * canSpendBonus accepts is kept. A rejected positive request from a client allowing bonuses is
     * replaced by getAppliedBonusSum, and such a client without a positive request leaves the
     * options as they are. With no client, or one that disallows bonuses, bonuses are switched off
     * and the sum is set to 0.
     */
    public static void updateBonusSum() {
        if (PaymentManager.getInstance().isBonusParamExists())
            return;
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();

            boolean options_useBonus = paymentOptions.useBonus();
            double options_bonusValue = paymentOptions.getBonusSum();

            if (options_useBonus && options_bonusValue > 0 && canSpendBonus(options_bonusValue)) {
                paymentOptions.setBonusSum(options_bonusValue);
            } else if (currentClient != null && currentClient.useBonus()) {
                if (options_useBonus && options_bonusValue > 0) {
                    paymentOptions.setBonusSum(getAppliedBonusSum());
                }
            } else {
                paymentOptions.setUseBonus(false);
                paymentOptions.setBonusSum(0);
            }
        }
    }
}
