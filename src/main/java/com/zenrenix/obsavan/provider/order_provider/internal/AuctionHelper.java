/*
 * Decides whether auction pricing may be offered, sent or preselected for a crew type, and which
 * auction price to use. Each check combines three sources: the current client's permission from
 * ClientInfoManager, the crew type's own auction flag, and order and payment state held in the
 * OrderFacade and PaymentManager singletons. Nothing is cached in the helper, so every call reads
 * that shared state afresh. isAuctionPossible builds on isAuctionPriceSet and isAuctionCrew.
 * getAuctionPrice falls back from a stored auction price to the preliminary cost, and then to the
 * caller's default.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import app.payment.PaymentManager;
import app.drararex.DraraRexManager;
import clientinfo.ClientInfoManager;

public class AuctionHelper {

    /**
     * Можно ли использовать аукцион в заявке
     */
    public boolean isAuctionCapable(CrewType crewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // False when there is no current client, when the client may not use auctions, or when
        // crewType is null; only then does the crew type's own flag decide. The null test must
        // come first so that canUseAuctionOrders is never called on null.
        return !(clientInfo == null || !clientInfo.canUseAuctionOrders() || crewType == null) && crewType.canUseAuctionOrders();
    }

    public boolean isAuctionApplicableFor(CrewType finalCrewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // Same conditions as isAuctionCapable, plus the order facade must currently be in auction
        // mode.
        return finalCrewType != null && clientInfo != null && clientInfo.canUseAuctionOrders() && finalCrewType.canUseAuctionOrders() && OrderFacade.getInstance().isAuctionMode();
    }

    /**
     * Следует ли отправлять сумму аукциона при вызове клиентом на определенный экипаж
     */
    public boolean isAuctionPossible(CrewType crewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

        // A fresh OrderPreliminaryInfo stands in for a missing one, so that isPrize below can be
        // called without a null check.
        orderPreliminaryInfo = orderPreliminaryInfo == null ? new OrderPreliminaryInfo() : orderPreliminaryInfo;

        // Past the client and crew checks, any one of these is enough: an auction price is already
        // set, the crew is in auction mode, or the preliminary info is not a prize.
        return !(clientInfo == null || !clientInfo.canUseAuctionOrders() || crewType == null)
                && crewType.canUseAuctionOrders()
                && (isAuctionPriceSet() || isAuctionCrew(crewType) || !orderPreliminaryInfo.isPrize());
    }

    /**
     * Сумма аукциона для типа экипажа или значение по умолчанию.
     */
    public double getAuctionPrice(double defaultValue, CrewType finalCrewType) {
        if (finalCrewType != null) {
            double auctionPriceInRubles = PaymentManager.getInstance().getAuctionPrice(finalCrewType);

            // A stored price of zero or more wins, including 0. A negative value such as -1 sends
            // the lookup to the preliminary cost for the crew group instead.
            if (auctionPriceInRubles >= 0) {
                return auctionPriceInRubles;
            } else {
                OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

                // Without preliminary info, control falls through to the PaymentManager check
                // below.
                if (orderPreliminaryInfo != null) {
                    return orderPreliminaryInfo.getCostForCrewGroup(finalCrewType).getCost();
                }
            }
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // Reached when the crew type is null, or when the stored price was negative and there is
        // no preliminary info. The stored price is used only if one exists and is above 0;
        // otherwise defaultValue is returned.
        return paymentManager.hasAuctionPrice() && paymentManager.getAuctionPrice(finalCrewType) > 0 ? paymentManager.getAuctionPrice(finalCrewType) : defaultValue;
    }

    public boolean isCrewAuctionAllowed(CrewType selectedCrewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        if (clientInfo == null || !clientInfo.canUseAuctionOrders() || selectedCrewType == null) {
            return false;
        }

        int currentCrewType = DraraRexManager.getInstance().getCurrentCrewTypeId();

        OrderFacade orderFacade = OrderFacade.getInstance();

        // && binds tighter than ||, so there are three alternatives. The facade treats the type as
        // an auction crew type. Or auction is selected and the type's id equals the current crew
        // type id from DraraRexManager. Or auction is selected and the type supports auctions.
        return orderFacade.isAuctionCrewType(selectedCrewType)
                || orderFacade.isAuctionSelected() && selectedCrewType.getCrewTypeId().intValue() == currentCrewType
                || orderFacade.isAuctionSelected() && selectedCrewType.canUseAuctionOrders();
    }

    public boolean isAuctionPriceSet() {
        // True if a price was entered in the order facade, or if PaymentManager holds a last
        // auction price greater than 0.
        return OrderFacade.getInstance().isAuctionPriceEntered() ||
                PaymentManager.getInstance().hasAuctionPrice() && PaymentManager.getInstance().getLastAuctionPrice() > 0;
    }

    public boolean isAuctionCrew(CrewType crewType) {
        return crewType != null && crewType.canUseAuctionOrders() && OrderFacade.getInstance().isAuctionMode();
    }
}
