/*
 * A base view that loads payment and account icon drawables on demand, caches them, and answers
 * questions about the current client, payment options and order mode. Each icon getter loads its
 * drawable through BitmapUtils on first call and stores it in a public field. Later calls return
 * that same object until clearCachedIcons nulls the field, after which the next call loads it
 * again. Static helpers read the DraraRexManager, OrderFacade and PaymentManager singletons to
 * choose the order button's text and shape. Instance checks query ClientInfoManager and
 * PaymentManager for the current client and the selected card.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.view.BankCardIconView;
import com.zenrenix.obsavan.view.view.FooterButtonView;

import app.ui.base.BaseCustomView;

import app.payment.PaymentManager;

import java.util.List;

import clientinfo.ClientInfoManager;

import app.drararex.DraraRexManager;

public abstract class PaymentIconsView extends BaseCustomView {

    /**
     * These are icon caches where null means not loaded yet, and each is filled by its matching
     * getter. A plain-named field holds the icon from BitmapUtils.getDrawable. A field ending in
     * Back holds a version built from the same resource on the secondary accent colour.
     * googlePayBack is the exception and is built by getColoredBackDrawable instead.
     */
    public Drawable cashIconBack, cashIcon, noPaymentsBack, noPayments, requirementsPreIcon, requirementsIcon,
            requirementsPreIconBack, requirementsIconBack, cashBonusBack, cashBonus, googlePayBack, visaBack,
            backCard, qr, qrBack, qrBonus, qrBonusBack,
            bankCardBack, bankCardBonus,
            bankCardBonusBack, mastercardBack, sbpBack, sberPayBack, requirementsFull,
            requirementsFullBack, preOrderFull, preOrderFullBack,
            accBusinessLargeFullFull, accBusinessLargeFullFullBack,
            accIndividualFull, accIndividualFullBack;

    public PaymentIconsView(Context context) {
        super(context);
    }

    // Clear methods
    public void clearCachedIcons() {
        // Nulls every cache field declared in this class, including the ones declared after this
        // method. A getter called afterwards sees null and loads its drawable again, so callers
        // get new instances rather than the ones held before the clear.
        noPaymentsBack = null;
        noPayments = null;
        cashIcon = null;
        cashIconBack = null;
        requirementsPreIcon = null;
        requirementsIcon = null;
        requirementsPreIconBack = null;
        requirementsIconBack = null;
        cashBonusBack = null;
        cashBonus = null;
        backCard = null;
        bankCardBack = null;
        bankCardBonus = null;
        bankCardBonusBack = null;

        cachedBitmap = null;
        cachedDrawable1 = null;
        cachedDrawable2 = null;
        cachedBitmap2 = null;
        cachedDrawable3 = null;
        cachedDrawable4 = null;
        cachedBitmap3 = null;
        cachedDrawable5 = null;
        cachedDrawable6 = null;
        cachedBitmap4 = null;
        cachedDrawable7 = null;
        cachedDrawable8 = null;

        visaBack = null;
        sberPayBack = null;
        mastercardBack = null;
        sbpBack = null;
        googlePayBack = null;

        qr = null;
        qrBack = null;
        qrBonus = null;
        qrBonusBack = null;
        requirementsFull = null;
        requirementsFullBack = null;
        preOrderFull = null;
        preOrderFullBack = null;

        businessBonusFullFull = null;
        businessBonusFullFullBack = null;

        individualBonusFull = null;
        individualBonusFullBack = null;

        accBusinessLargeFullFull = null;
        accBusinessLargeFullFullBack = null;
        accIndividualFull = null;
        accIndividualFullBack = null;
    }

    /**
     * The individual and business bonus icon pairs follow the same null-means-unloaded rule as the
     * fields above, and their getters fill them.
     */
    public Drawable cachedDrawable7, cachedDrawable8, individualBonusFull, individualBonusFullBack;
    public Drawable cachedDrawable5, cachedDrawable6, businessBonusFullFull, businessBonusFullFullBack;
    public Drawable cachedDrawable3, cachedDrawable4;
    public Bitmap cachedBitmap2, cachedBitmap3, cachedBitmap4;
    public Drawable cachedDrawable1, cachedDrawable2;
    public Bitmap cachedBitmap;

    /**
     * Order-only mode is exactly the client-agreement-required flag. getOrderButtonType decides
     * through this method, while getOrderButtonText checks the same flag directly, so the two
     * always agree.
     */
    public static boolean isOrderOnlyMode() {
        return DraraRexManager.getInstance().isClientAgreementRequired();
    }

    /**
     * Returns a string resource id chosen in priority order, with the agreement flag overriding
     * combined orders. Example: agreement not required, combined orders enabled and crew sharing
     * on gives combined_footer_button_text. Combined orders enabled with sharing off, or combined
     * orders disabled, gives create_order_btn_text.
     */
    public static int getOrderButtonText(){
        if (DraraRexManager.getInstance().isClientAgreementRequired()) {
            return R.string.offer_dialog_negative_line_break;
        } else if (DraraRexManager.getInstance().isCombinedOrdersEnabled()) {
            boolean isCrewSharingOn = OrderFacade.getInstance().isCrewSharingOn();
            return isCrewSharingOn ? R.string.combined_footer_button_text : R.string.create_order_btn_text;
        } else {
            return R.string.create_order_btn_text;
        }
    }
    /**
     * Keeps the button shape in step with getOrderButtonText. The agreement case that picks the
     * offer text also picks LONG_DOUBLE_LINE, and every other case gets DOUBLE_WORD.
     */
    public static FooterButtonView.ButtonType getOrderButtonType(){
        return isOrderOnlyMode() ?
                FooterButtonView.ButtonType.LONG_DOUBLE_LINE :
                FooterButtonView.ButtonType.DOUBLE_WORD;
    }

    /**
     * Auction orders need both the current client and the current crew type to allow them. A
     * missing client or crew type yields false before any flag is read.
     */
    public static boolean canUseAuctionOrders(){
        final CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();

        return currentClient != null && currentClient.canUseAuctionOrders() &&
                currentCrewType != null && currentCrewType.canUseAuctionOrders();
    }

    /**
     * True only for an auction order whose auction cost is above zero. For example, an auction
     * order with cost 0 gives false, and so does any cost on a non-auction order.
     */
    public static boolean hasBonusBalance(){
        return (PaymentManager.getInstance().isAuctionOrder() && PaymentManager.getInstance().getAuctionCost() > 0);
    }

    /**
     * isFamilyAccountSuper fetches the current client a second time. A null client on either
     * fetch, or a client with no employees, gives false.
     */
    public boolean hasFamilyEmployees() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        return currentClient != null && isFamilyAccountSuper() && currentClient.hasEmployees();
    }

    /**
     * This is the lazy pattern every icon getter in this class follows: load on the first call,
     * store in the field, and return that instance until clearCachedIcons resets it.
     */
    public Drawable getAccBusinessLargeFullFull() {
        if (accBusinessLargeFullFull == null) {
            accBusinessLargeFullFull = BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large);
        }
        return accBusinessLargeFullFull;
    }

    /**
     * Builds the accent-backed form of the same ic_acc_business_large resource. It is cached in
     * its own field, so clearing or loading the plain icon does not affect it.
     */
    public Drawable getAccBusinessLargeFullFullBack() {
        if (accBusinessLargeFullFullBack == null) {
            accBusinessLargeFullFullBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.secondary_accent_color);
        }
        return accBusinessLargeFullFullBack;
    }

    /**
     * Loads the plain individual-account icon from ic_individual. The bonus version comes from
     * ic_individual_bonus through getIndividualBonusFull.
     */
    public Drawable getAccIndividualFull() {
        if (accIndividualFull == null) {
            accIndividualFull = BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
        }
        return accIndividualFull;
    }

    public Drawable getAccIndividualFullBack() {
        if (accIndividualFullBack == null) {
            accIndividualFullBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_individual, R.color.secondary_accent_color);
        }
        return accIndividualFullBack;
    }

    /**
     * This field holds the plain ic_bank_card icon. The accent-backed version of the same resource
     * is kept in bankCardBack.
     */
    public Drawable getBackCard() {
        if (backCard == null) {
            backCard = BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
        }
        return backCard;
    }

    public Drawable getBankCardBack() {
        if (bankCardBack == null) {
            bankCardBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color);
        }
        return bankCardBack;
    }

    /**
     * The bonus card icon uses its own resource, ic_bank_card_bonus, rather than decorating
     * ic_bank_card.
     */
    public Drawable getBankCardBonus() {
        if (bankCardBonus == null) {
            bankCardBonus = BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card_bonus);
        }
        return bankCardBonus;
    }

    public Drawable getBankCardBonusBack() {
        if (bankCardBonusBack == null) {
            bankCardBonusBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color);
        }
        return bankCardBonusBack;
    }

    /**
     * Loads ic_acc_business_bonus, a separate resource from the ic_acc_business_large used by
     * getAccBusinessLargeFullFull.
     */
    public Drawable getBusinessBonusFullFull() {
        if (businessBonusFullFull == null) {
            businessBonusFullFull = BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_bonus);
        }
        return businessBonusFullFull;
    }

    public Drawable getBusinessBonusFullFullBack() {
        if (businessBonusFullFullBack == null) {
            businessBonusFullFullBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color);
        }
        return businessBonusFullFullBack;
    }

    public Drawable getCashBonus() {
        if (cashBonus == null) {
            cashBonus = BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash_bonus);
        }
        return cashBonus;
    }

    public Drawable getCashBonusBack() {
        if (cashBonusBack == null) {
            cashBonusBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_cash_bonus, R.color.secondary_accent_color);
        }
        return cashBonusBack;
    }

    /**
     * The cash pair (cashIcon and cashIconBack) and the cash bonus pair are cached independently.
     * Each of the four is loaded only when its own getter is called.
     */
    public Drawable getCashIcon() {
        if (cashIcon == null) {
            cashIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
        }
        return cashIcon;
    }

    public Drawable getCashIconBack() {
        if (cashIconBack == null) {
            cashIconBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_cash, R.color.secondary_accent_color);
        }
        return cashIconBack;
    }

    /**
     * Unlike the other Back getters, this one calls getColoredBackDrawable without a context and
     * passes white, parsed from a hex string, as the third argument, alongside the gray Google Pay
     * mark and the accent colour.
     */
    public Drawable getGooglePayBack() {
        if (googlePayBack == null) {
            googlePayBack = BitmapUtils.getColoredBackDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
        }
        return googlePayBack;
    }

    public Drawable getIndividualBonusFull() {
        if (individualBonusFull == null) {
            individualBonusFull = BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual_bonus);
        }
        return individualBonusFull;
    }

    public Drawable getIndividualBonusFullBack() {
        if (individualBonusFullBack == null) {
            individualBonusFullBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_individual_bonus, R.color.secondary_accent_color);
        }
        return individualBonusFullBack;
    }

    /**
     * The Mastercard, Visa, SBP and SberPay icons exist here only as accent-backed variants; this
     * class has no plain getter for any of them.
     */
    public Drawable getMastercardBack() {
        if (mastercardBack == null) {
            mastercardBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_mastercard, R.color.secondary_accent_color);
        }
        return mastercardBack;
    }

    /**
     * The no-payments icon has both a plain and an accent-backed form, like the cash and QR icons.
     */
    public Drawable getNoPayments() {
        if (noPayments == null) {
            noPayments = BitmapUtils.getDrawable(getContext(), R.drawable.ic_no_payments);
        }
        return noPayments;
    }

    public Drawable getNoPaymentsBack() {
        if (noPaymentsBack == null) {
            noPaymentsBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_no_payments, R.color.secondary_accent_color);
        }
        return noPaymentsBack;
    }

    /**
     * The pre-order icon comes from ic_pre_order. The requirements-with-pre-order icon comes from
     * its own resource, ic_requirements_pre_order, through getRequirementsPreIcon.
     */
    public Drawable getPreOrderFull() {
        if (preOrderFull == null) {
            preOrderFull = BitmapUtils.getDrawable(getContext(), R.drawable.ic_pre_order);
        }
        return preOrderFull;
    }

    public Drawable getPreOrderFullBack() {
        if (preOrderFullBack == null) {
            preOrderFullBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_pre_order, R.color.secondary_accent_color);
        }
        return preOrderFullBack;
    }

    /**
     * The QR pair and the QR bonus pair load different resources (ic_qr and ic_qr_bonus) and are
     * cached in four separate fields.
     */
    public Drawable getQr() {
        if (qr == null) {
            qr = BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
        }
        return qr;
    }

    public Drawable getQrBack() {
        if (qrBack == null) {
            qrBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_qr, R.color.secondary_accent_color);
        }
        return qrBack;
    }

    public Drawable getQrBonus() {
        if (qrBonus == null) {
            qrBonus = BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr_bonus);
        }
        return qrBonus;
    }

    public Drawable getQrBonusBack() {
        if (qrBonusBack == null) {
            qrBonusBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_qr_bonus, R.color.secondary_accent_color);
        }
        return qrBonusBack;
    }

    /**
     * getRequirementsFull loads ic_requirements, whereas getRequirementsIcon loads
     * ic_requirement_fast. The two are distinct resources even though the names are close.
     */
    public Drawable getRequirementsFull() {
        if (requirementsFull == null) {
            requirementsFull = BitmapUtils.getDrawable(getContext(), R.drawable.ic_requirements);
        }
        return requirementsFull;
    }

    public Drawable getRequirementsFullBack() {
        if (requirementsFullBack == null) {
            requirementsFullBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_requirements, R.color.secondary_accent_color);
        }
        return requirementsFullBack;
    }

    /**
     * Loads ic_requirement_fast, not ic_requirements; that resource is used by getRequirementsFull
     * instead.
     */
    public Drawable getRequirementsIcon() {
        if (requirementsIcon == null) {
            requirementsIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_requirement_fast);
        }
        return requirementsIcon;
    }

    public Drawable getRequirementsIconBack() {
        if (requirementsIconBack == null) {
            requirementsIconBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_requirement_fast, R.color.secondary_accent_color);
        }
        return requirementsIconBack;
    }

    /**
     * Uses the ic_requirements_pre_order resource, which is shared with getRequirementsPreIconBack
     * but with no other getter.
     */
    public Drawable getRequirementsPreIcon() {
        if (requirementsPreIcon == null) {
            requirementsPreIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_requirements_pre_order);
        }
        return requirementsPreIcon;
    }

    public Drawable getRequirementsPreIconBack() {
        if (requirementsPreIconBack == null) {
            requirementsPreIconBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color);
        }
        return requirementsPreIconBack;
    }

    public Drawable getSberPayBack() {
        if (sberPayBack == null) {
            sberPayBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.secondary_accent_color);
        }
        return sberPayBack;
    }

    public Drawable getSbpBack() {
        if (sbpBack == null) {
            sbpBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_sbp, R.color.secondary_accent_color);
        }
        return sbpBack;
    }

    public Drawable getVisaBack() {
        if (visaBack == null) {
            visaBack = BitmapUtils.getBackDrawable(getContext(), R.drawable.ic_visa, R.color.secondary_accent_color);
        }
        return visaBack;
    }

    // Validation methods


    public boolean canUseAuctionOrdersFor(CrewType currentCrewType){
        // Applies the same rule as the static canUseAuctionOrders, but the crew type comes from
        // the caller rather than DraraRexManager. This lets a caller test a crew type other than
        // the current one.
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        return currentClient != null && currentClient.canUseAuctionOrders() &&
                currentCrewType != null && currentCrewType.canUseAuctionOrders();
    }

    public Bitmap createIconBitmap(int iconId, boolean colored) {
        // Creates a new BankCardIconView for each call, never attaches it to a parent, and renders
        // it through BitmapUtils.createBitmapFromView. Each call therefore returns a separate
        // bitmap that this method does not cache.
        BankCardIconView view = new BankCardIconView(getContext());
        view.setIcon(iconId);
        // adjustIconMargin runs only when colored is true.
        if (colored) {
            view.adjustIconMargin();
        }
        return BitmapUtils.createBitmapFromView(view);
    }

    public boolean hasMultipleCards() {
        // Counts entries in ClientInfoManager's client list, not stored cards. For example, 2
        // clients gives true, while 1 client or a null list gives false.
        List<?> clients = ClientInfoManager.getInstance().getClients();
        return clients != null && clients.size() > 1;
    }

    public boolean hasBonusPayment() {
        // True when payment options exist and either the bonus flag is set or the bonus sum is
        // positive. For example, useBonus false with bonusSum 0 gives false, and useBonus false
        // with bonusSum 50 gives true.
        PaymentOptions currentOptions = PaymentManager.getInstance().getPaymentOptions();
        return currentOptions != null && (currentOptions.useBonus() || currentOptions.getBonusSum() > 0);
    }

    public boolean isEntityClient() {
        // With no current client this returns false rather than asking the client type.
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient != null) {
            return currentClient.isEntityClientType();
        }
        return false;
    }

    /**
     * Both family-account checks return false when there is no current client. They differ only in
     * which ClientInfo flag they read.
     */
    public boolean isFamilyAccountSimple() {
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isFamilyAccountForSimpleUser();
    }

    public boolean isFamilyAccountSuper() {
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isFamilyAccountForSuperUser();
    }

    public boolean hasSbpCardForOwner(){
        // Restricts the search to cards of the current client's payment-gate owner. When there is
        // no client, getCardsForGate is called with a null owner id.
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        final String gateOwnerId = currentClient != null ? currentClient.getPaymentGateOwnerId() : null;

        List<CardForStorage> cards = PaymentManager.getInstance().getCardsForGate(gateOwnerId);
        if (cards != null && !cards.isEmpty()) {
            // The selected card id is read once before the loop. A null id never matches, because
            // equals with a null argument returns false. Only a card that both matches the id and
            // is marked SBP returns true.
            String useCard = PaymentManager.getInstance().getPaymentOptions().getUseCard();
            for (CardForStorage card : cards) {
                if (card != null && card.getCardId().equals(useCard) && card.isSbp()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isIndividualClient() {
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient != null) {
            return currentClient.isIndividualClientType();
        }
        return false;
    }

    public boolean hasSberPayCard() {
        // Uses the same search as hasSbpCard, over every stored card rather than one gate owner's,
        // but tests the SberPay flag of the selected card.
        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        if (cards != null && !cards.isEmpty()) {
            String useCard = PaymentManager.getInstance().getPaymentOptions().getUseCard();
            for (CardForStorage card : cards) {
                if (card != null && card.getCardId().equals(useCard) && card.isSberPayCard()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasSbpCard() {
        // Unlike hasSbpCardForOwner, this searches every card from getCards. An empty or null
        // list, or a selected card that is not SBP, gives false.
        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        if (cards != null && !cards.isEmpty()) {
            String useCard = PaymentManager.getInstance().getPaymentOptions().getUseCard();
            for (CardForStorage card : cards) {
                if (card != null && card.getCardId().equals(useCard) && card.isSbp()) {
                    return true;
                }
            }
        }

        return false;
    }

}
