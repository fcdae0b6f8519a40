/*
 * Keeps one shared payment manager, created lazily by getInstance. It holds the current payment
 * selection in a PaymentOptions object, a set of screen flags and a short-lived discount cache,
 * and fronts the card, cashless, tips, invoice and wallet calls of CardManager,
 * CardPaymentManager, GooglePaymentManager and InvoiceSender. The static methods make those
 * blocking calls directly and throw IOException; most instance methods wrap them in RxJava Single,
 * Flowable, Observable or Completable so the request is made on subscription, and the polling
 * forms repeat it every 3 seconds. Per-client and per-order choices live in PaymentPrefs, keyed by
 * client id, order id and often the selected city key, while server switches are read from
 * PaymentSettings and PaymentAvailability on each call. Card loads and card removal run on the io
 * scheduler and report through ReplaySubjects that screens fetch afterwards.
 */
package app.payment;

import app.order.OrderFacade;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.internal.card.AgreementTextLoader;
import com.zenrenix.obsavan.provider.payment_provider.internal.card.CardManager;
import com.zenrenix.obsavan.provider.payment_provider.internal.helpers.PaymentHelper;
import com.zenrenix.obsavan.provider.payment_provider.internal.payment.CardPaymentManager;
import com.zenrenix.obsavan.provider.payment_provider.internal.payment.GooglePaymentManager;
import com.zenrenix.obsavan.provider.payment_provider.internal.payment.PaymentRequestHelper;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.CardPayment;
import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.obsavan.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.Discount;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.obsavan.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;

import app.payment3.PaymentAvailability;
import app.payment3.PaymentPrefs;
import app.payment3.PaymentSettings;
import app.payment3.SavedCards;

import app.payment4.GatewayConfig;
import app.payment4.PaymentRequestFactory;

import bonus.BonusCalculator;
import clientinfo.ClientInfoManager;
import invoice.InvoiceSender;
import language.LanguageManager;
import app.drararex.DraraRexManager;
import app.promotion.PromoCodeController;
import app.vtm.selection.VtmCityManager;
import logging.ErrorLogger;
import settings.AppSettings;
import tips.TipsSettings;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.reactivestreams.Publisher;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Completable;

public class PaymentManager {
    /**
     * Static, so reset() leaves it as it is and every instance shares it; setPaymentActive and
     * isPaymentActive are its accessors here, and isEligibleForPayment requires it to be true.
     */
    public static boolean paymentActive;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    public static volatile PaymentManager instance;
    /**
     * The code, URL and description are only stored through their setters and nulled by reset();
     * no other method in this class reads them.
     */
    public String paymentCode;
    public String paymentUrl;
    public String paymentDescription;
    /**
     * Set to true when refreshCards starts a load and back to false by processCardsResult once the
     * gate answers; reset() clears it as well.
     */
    public boolean loading;
    /**
     * Written only through setCardsLoaded; reset() does not clear it.
     */
    public boolean cardsLoaded;
    // Each operation's own subject; it replays the result to a screen that subscribes after the gate answered.
    public ReplaySubject statusSubject;
    /**
     * True while removeCard's delete request is running; onCardRemoved sets it back to false
     * before it looks at the result.
     */
    public boolean cardBinding;
    /**
     * Replaced by a fresh subject on each removeCard call, so a screen must fetch it through
     * getCardSubject after starting the removal.
     */
    public ReplaySubject cardSubject;
    /**
     * When set, prepareCards skips its empty-list fallback to cashless or cash and goes on to the
     * card-selection branches instead.
     */
    public boolean cashOnly;
    public boolean cardPaymentFlag;
    /**
     * Read by isDeeplinkOrPush and createCommonCard to decide whether a card binding asks for the
     * SberPay option.
     */
    public boolean sberPayFlag;
    /**
     * createCommonCard passes the SBP option to the binding only when this is set and
     * isPaymentSystemAvailable() holds.
     */
    public boolean sbpFlag;
    /**
     * Set by setPromoName and nulled by setBonusApplied; the payment calls do not read it but take
     * the promo name from paymentOptions through getPromoNameValue.
     */
    public String promoName;
    public boolean bonusFlag;
    public boolean cardFlag;
    public boolean bonusApplied;
    /**
     * Card id mapped to a pair of the time it was stored in milliseconds and the discount list as
     * JSON; created on the first write and checked for a five-minute age on each read by
     * getCachedDiscount.
     */
    public HashMap<String, Pair<Long, String>> discountCache;
    /**
     * Not replayed: a subscriber sees only later events, and reset() swaps in a new subject, so
     * holders of the old one hear nothing more.
     */
    public PublishSubject paymentSubject = PublishSubject.create();
    public final PaymentHelper paymentHelper = new PaymentHelper();
    /**
     * The current payment selection and sums; reset() and resetPaymentOptions() replace it with a
     * fresh object, and most readers here null-check it first.
     */
    public PaymentOptions paymentOptions = new PaymentOptions();
    /**
     * The gateway client and the Google Pay client are built together, in the constructor and
     * again in reset(), because the payments client is created from the factory only after its
     * config is set.
     */
    public PaymentRequestFactory gatewayClient;
    public PaymentsClient googlePayClient;

    /**
     * The config is read from PaymentSettings once, here; changed gateway settings reach the two
     * clients only through reset().
     */
    public PaymentManager() {
        gatewayClient = new PaymentRequestFactory();
        gatewayClient.setCallback(createGatewayConfig());
        googlePayClient = gatewayClient.createPaymentsClient();
    }

    /**
     * Interval emits its first tick at once and then every 3 seconds on RxJava's computation
     * scheduler; each tick makes a fresh blocking transaction request, and the tick number is
     * passed on but not used. The stream never completes by itself, so the caller must stop it,
     * and an IOException from any request ends it with an error.
     */
    public static Publisher pollCashlessTransaction(final String transactionId) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> getCashlessTransaction(transactionId, tick));
    }

    public static CashlessTransaction createCashlessRefill(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.refillBalance(params);
    }

    /**
     * The blocking wait runs when this method is called, not when the result is subscribed;
     * getCardPaymentDelayed wraps it in defer so it runs only after its delay.
     */
    public static ObservableSource getCardPaymentSource(String paymentId) throws IOException {
        return Observable.just(CardPaymentManager.waitForCardPayment(paymentId));
    }

    /**
     * Fake transactions leave the stored state alone. A real success stores its payment id under
     * the order id; a failure removes both the in-progress mark and the stored payment id, so
     * isOrderPaymentStarted turns false and the next attempt starts clean. The same transaction is
     * returned so the method can sit in a map step.
     */
    public static CardPayment handlePaymentResult(CreatedOrder order, CardPayment transaction) {
        if (!transaction.isFake()) {
            if (!transaction.isFailed()) {
                PaymentPrefs.saveCachedPaymentId(order.getOrderId(), transaction.getPaymentId());
            } else {
                PaymentPrefs.removeCardPaymentInProgress(order.getOrderId());
                PaymentPrefs.removeCachedPaymentId(order.getOrderId());
            }
        }
        return transaction;
    }

    /**
     * Passes the card id and promo name to CardPaymentManager.confirmPayment; createCardPaymentRx
     * then checks the resulting payment asynchronously.
     */
    public static CardPayment createCardPayment(String cardId, String promoName) throws IOException {
        return CardPaymentManager.confirmPayment(cardId, promoName);
    }

    /**
     * The same refill call as createSberPayRefill, but with no payment id.
     */
    public static CashlessTransaction createGpayRefill(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.payTipsByOrder(params, null);
    }

    /**
     * The true argument selects the Google Pay variant; createSberPayTransaction makes the same
     * call with false.
     */
    public static GpayTransaction createGpayTransaction(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createGpayTransaction(params, true);
    }

    public static Boolean createInvoice(CreateInvoiceParam invoice) throws Exception {
        return InvoiceSender.sendInvoice(invoice);
    }

    public static CashlessTransaction createSberPayRefill(GpayRefillTransactionParams params, String paymentId) throws IOException {
        return GooglePaymentManager.payTipsByOrder(params, paymentId);
    }

    public static GpayTransaction createSberPayTransaction(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createGpayTransaction(params, false);
    }

    public static TipsTransaction createTipsTransaction(String cardId, double sum, long orderId) throws IOException {
        return CardPaymentManager.createTipsTransaction(cardId, sum, orderId);
    }

    /**
     * Asks CardManager to delete the card by its id and returns the gate's answer; removeCard
     * hands that answer to onCardRemoved.
     */
    public static Boolean validateCard(CardForStorage card) {
        return CardManager.deleteCard(card.getCardId());
    }

    public static Boolean updateGpayTransaction(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.updateGpayTransactionOrder(params);
    }

    public static DeviceInfo getDeviceInfo(String cardId) {
        return CardPaymentManager.getDeviceInfo(cardId);
    }

    /**
     * Confirms the card's authorization with the gate under the given label; addCardObservable
     * then passes the result to requireCard.
     */
    public static CardForStorage addCard(CardForGate gate, String label) throws IOException {
        return CardManager.confirmCardAuthorization(gate, label);
    }

    /**
     * A null card becomes an IOException without a message, so the Single built by
     * addCardObservable fails; a non-null card is added to SavedCards before it is returned.
     */
    public static CardForStorage requireCard(CardForStorage card) throws IOException {
        if (card == null) {
            throw new IOException();
        }
        SavedCards.addCard(card);
        return card;
    }

    /**
     * The second argument only carries the polling tick and is not used.
     */
    public static TipsTransaction getTipsTransaction(String tipId, Long flag) throws IOException {
        return CardPaymentManager.getTipsTransaction(tipId);
    }

    public static Publisher pollTipsTransaction(final String tipId) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> getTipsTransaction(tipId, tick));
    }

    /**
     * Asks for the client's cards with the middle flag fixed to true; loadCardsOrDefault passes
     * the SBP flag as true or null, never false.
     */
    public static List loadCards(final boolean isFamily, final Boolean isSbpPaymentAvailable) throws IOException {
        return CardManager.getCards(isFamily, true, isSbpPaymentAvailable);
    }

    /**
     * The first argument is what refreshCards gets from SavedCards.getCardCount(), and the fixed
     * 40000L value goes to pollCards unchanged. The pair's first part is the card list and its
     * second a Boolean, which processCardsResult reads.
     */
    public static androidx.core.util.Pair loadClientCards(int crewTypeId, Boolean isSbpPaymentAvailable) throws IOException {
        return CardManager.pollCards(crewTypeId, 40000L, isSbpPaymentAvailable);
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps later calls cheap, and the
     * second test under the class lock stops two threads that both saw null from creating two
     * managers.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null)
                    instance = new PaymentManager();
            }
        }
        return instance;
    }

    /**
     * Returns the Discount list for one card; loadCardsByCardId and loadCachedCards turn a
     * non-empty list into a cached JSON entry.
     */
    public static List loadCardsForClient(String cardId, boolean isFamily) throws IOException {
        return CardManager.getCardDiscounts(cardId, isFamily);
    }

    /**
     * Loads the cards bound through a payment gate owner's uid, with the third flag fixed to
     * false; refreshClientCards then processes the list.
     */
    public static List loadFamilyCards(final boolean flagCheck, final String uid, final Boolean isSbp) throws IOException {
        return CardManager.getCardsForUser(flagCheck, uid, false, isSbp);
    }

    public static CashlessTransaction createCashlessPayment(String cardId, double sum) throws IOException {
        return CardPaymentManager.refillBalance(cardId, sum);
    }

    /**
     * Blocking; sends the four parts of the payment and the flags in one request. The Completable
     * overload of submitPaymentSums computes the parts and calls this.
     */
    public static void submitPaymentSums(final double bonus, final double cash, final double cashless, final double card, final boolean isCardPayment, final boolean isTransfer, final String paymentOption) throws IOException {
        PaymentRequestHelper.sendPayment(bonus, cash, cashless, card, isCardPayment, isTransfer, paymentOption);
    }

    /**
     * The same request with the transfer flag fixed to true; submitSums uses this form.
     */
    public static void submitPaymentSumsSimple(final double bonus, final double cash, final double cashless, final double card, final boolean isCardPayment, final String paymentOption) throws IOException {
        PaymentRequestHelper.sendPayment(bonus, cash, cashless, card, isCardPayment, true, paymentOption);
    }

    public static CommonCard requireCommonCard(CommonCard result) throws IOException {
        if (result == null)
            throw new IOException();
        return result;
    }

    /**
     * Updates the card on the gate and returns its Boolean answer; checkCardOwnership changes the
     * local card only when that answer is true.
     */
    public static Boolean checkCardStatus(final String cardId, final boolean isFamilyCard) throws IOException {
        return CardManager.updateCard(cardId, isFamilyCard);
    }

    /**
     * Calls the gate's delete of the wallet transaction with the update params;
     * createGpayUpdateObservable wraps it.
     */
    public static Boolean confirmGpayUpdate(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.deleteGpayTransaction(params);
    }

    public static CashlessTransaction getCashlessTransaction(String transactionId, Long flag) throws IOException {
        return CardPaymentManager.getRefillTransaction(transactionId);
    }

    /**
     * Device info is removed under the raw string before parsing, so it goes even when the id is
     * not numeric. For "42" the cached payment id, the order's card and the in-progress mark under
     * 42 are removed as well; for "abc" the parse throws, the error is logged and those three
     * removals are skipped.
     */
    public void setClientIdentifier(String clientId) {
        PaymentPrefs.removeDeviceInfo(clientId);
        try {
            long clientLongId = Long.parseLong(clientId);
            setPaymentId(clientLongId);
            setOrderId(clientLongId);
            setTransactionId(clientLongId);
        } catch (Throwable err) {
            ErrorLogger.getInstance().log(err);
        }
    }

    /**
     * Never returns null: when nothing is saved the caller gets a new empty list, not a stored
     * one.
     */
    public List getCards() {
        List<CardForStorage> cards = SavedCards.getCards();
        return cards == null ? new ArrayList<CardForStorage>() : cards;
    }

    /**
     * Applies the currency format pattern from PaymentSettings to the additional commission
     * amount; zero or a negative amount gives an empty string, which getDiscountText treats as no
     * amount part.
     */
    public final String getCashbackPercentText() {
        double amount = PaymentSettings.getAdditionalCommission();
        if (amount > 0.0) {
            return String.format(getInstance().getFormatPattern(), Double.valueOf(amount));
        }
        return "";
    }

    /**
     * The SBP flag is true when SBP is enabled and null otherwise. Nothing is loaded until
     * subscription; the loaded list then passes through prepareCards, which updates the payment
     * selection and SavedCards.
     */
    public Single loadCardsOrDefault(final boolean isFamily) {
        Boolean isSbpPaymentAvailable = null;
        if (isPaymentSystemAvailable()) {
            isSbpPaymentAvailable = true;
        }
        final Boolean isSbp = isSbpPaymentAvailable;
        return Single.fromCallable(() -> loadCards(isFamily, isSbp))
                .map(cards -> prepareCards(cards));
    }

    /**
     * A null or empty card id or a null discount is ignored. A new entry replaces any old one and
     * restarts its five-minute age at the current time.
     */
    public void cacheDiscount(String cardId, String discount) {
        if (cardId != null && !cardId.isEmpty() && discount != null) {
            long now = System.currentTimeMillis();
            Pair<Long, String> discountCounter = new Pair<>(now, discount);
            if (discountCache == null)
                discountCache = new HashMap<>();
            discountCache.put(cardId, discountCounter);
        }
    }

    /**
     * Removes the card stored for this order id; setClientIdentifier calls it with the parsed
     * client id.
     */
    public void setOrderId(long orderId) {
        PaymentPrefs.removeOrderPayCardId(orderId);
    }

    /**
     * A null or empty owner id gives a new empty list; otherwise the cards saved for that payment
     * gate owner are returned.
     */
    public List getCardsForGate(String ownerId) {
        return ownerId == null || ownerId.isEmpty() ? new ArrayList<CardForStorage>() : SavedCards.getFamilyCards(ownerId);
    }

    /**
     * DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros: 2.5 gives "2.5",
     * 3.0 gives "3", 1.456 gives "1.46". A zero or negative percent gives an empty string.
     */
    public final String getDiscountPercentText() {
        double percent = PaymentSettings.getCommissionPercent();
        String discountText = "";
        if (percent > 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            discountText = df.format(percent);
        }
        return discountText;
    }

    /**
     * The subject is created before the load starts, so getStatusSubject returns it at once and a
     * late subscriber still gets the replayed result or error. The load and processCardsResult
     * both run on the io scheduler. Each call replaces the subject; subscribers of an earlier one
     * see only that earlier load.
     */
    public void refreshCards() {
        loading = true;
        statusSubject = ReplaySubject.create();
        final int crewTypeId = SavedCards.getCardCount();
        Boolean isSbpPaymentAvailable = null;
        if (isPaymentSystemAvailable()) {
            isSbpPaymentAvailable = true;
        }
        final Boolean isSbpFinal = isSbpPaymentAvailable;
        Observable.fromCallable(() -> loadClientCards(crewTypeId, isSbpFinal)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> processCardsResult(result))
                .subscribe(statusSubject);
    }

    public void setPaymentActive(boolean paymentState) {
        paymentActive = paymentState;
    }

    public void clearBonusOptions() {
        if (paymentOptions != null)
            paymentOptions.clearBonusOptionsParams();
    }

    public int getCrewTypeId() {
        return SavedCards.getCardCount();
    }

    /**
     * Joins the commission percent and the additional amount: percent "2.5" with amount text "50"
     * gives "2.5% + 50", the percent alone gives "2.5%", the amount alone is returned as it is,
     * and neither gives an empty string. %% in the pattern prints a literal percent sign.
     */
    public String getDiscountText() {
        String discount = getDiscountPercentText();
        String cashback = getCashbackPercentText();

        String bonus;
        if (!TextUtils.isEmpty(discount) && !TextUtils.isEmpty(cashback)) {
            bonus = String.format("%1$s%% + %2$s", discount, cashback);
        } else if (!TextUtils.isEmpty(discount)) {
            bonus = String.format("%1$s%%", discount);
        } else if (!TextUtils.isEmpty(cashback)) {
            bonus = cashback;
        } else {
            bonus = "";
        }
        return bonus;
    }

    /**
     * An empty or null card id fails the Single at once without a request; otherwise the discounts
     * are loaded on subscription and cached by cacheCardsDiscount.
     */
    public Single loadCardsByCardId(final String cardId, final boolean isFamily) {
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.fromCallable(() -> loadCardsForClient(cardId, isFamily))
                .map(cards -> cacheCardsDiscount(cardId, cards));
    }

    /**
     * Clamps the corrected bonus to the total: bonus 300 with total 250 stores 250, bonus 100
     * stores 100.
     */
    public void correctBonusSum() {
        if (paymentOptions != null) {
            paymentOptions.setCorrectedBonusSum(Math.min(paymentOptions.getBonusSum(), paymentOptions.getTotalSum()));
        }
    }

    /**
     * Removes the card-payment-in-progress mark stored under this id.
     */
    public void setTransactionId(long transactionId) {
        PaymentPrefs.removeCardPaymentInProgress(transactionId);
    }

    public double getCommissionRate() {
        return PaymentSettings.getCommissionPercent();
    }

    /**
     * Ids of zero or below give null without a lookup; the stored default is keyed by the id as a
     * decimal string.
     */
    public String getCardIdForClient(int clientId) {
        if (clientId > 0) {
            return PaymentPrefs.getDefaultCardId("" + clientId);
        }
        return null;
    }

    /**
     * createPaymentSync, createPaymentAtTime, createPaymentNoDelay and createPayment all delegate
     * to createPaymentInternal; the extra tick argument of the timed forms is not used.
     */
    public final CardPayment createPaymentSync(CreatedOrder order, boolean paySystem) throws IOException {
        return createPaymentInternal(order, paySystem);
    }

    /**
     * Blocking form of loadCardsByCardId: an empty id throws IllegalArgumentException, and a
     * non-empty result is cached only when no fresh entry exists. Unlike cacheCardsDiscount, an
     * empty result leaves any cached entry in place.
     */
    public List loadCachedCards(String cardId) throws IOException {
        if (TextUtils.isEmpty(cardId)) {
            throw new IllegalArgumentException("empty card id error");
        }
        List<Discount> cards = CardManager.getCardDiscounts(cardId, false);
        if (!ArrayUtils.isNullOrEmpty(cards)) {
            if (getCachedDiscount(cardId) == null) {
                cacheDiscount(cardId, Discount.toJson(cards));
            }
        }
        return cards;
    }

    public void setPromoName(String name) {
        promoName = name;
    }

    /**
     * Removes the cached payment id stored under this id.
     */
    public void setPaymentId(long paymentId) {
        PaymentPrefs.removeCachedPaymentId(paymentId);
    }

    public String getMaxSum() {
        return PaymentAvailability.getAvailableCashlessText();
    }

    public String getCardIdByOrder(String orderId, String cityId) {
        return PaymentPrefs.getSelectedCardId(orderId, cityId);
    }

    public final CardPayment createPaymentAtTime(final CreatedOrder order, final boolean paySystem, final Long count) throws IOException {
        return createPaymentInternal(order, paySystem);
    }

    /**
     * The SBP flag is true or null as in loadCardsOrDefault; the list loaded for this gate owner
     * uid then goes through refreshClientCards.
     */
    public final Single loadFamilyCardsForAll(final boolean flagCheck, final String uid) {
        Boolean isSbpPaymentAvailable = null;
        if (isPaymentSystemAvailable()) {
            isSbpPaymentAvailable = true;
        }
        final Boolean isSbp = isSbpPaymentAvailable;
        return Single.fromCallable(() -> loadFamilyCards(flagCheck, uid, isSbp))
                .map(cards -> refreshClientCards(uid, cards));
    }

    /**
     * Stores the non-auto-payment cash flag for the current order in the selected city;
     * cancelOrderPayment removes it and isOrderPaymentConfirmed reads it. Without a current order
     * nothing is stored.
     */
    public void updateOrderCardFlag(boolean flag) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
            PaymentPrefs.setNonAutoPaymentCash(String.valueOf(order.getOrderId()), cityId, flag);
        }
    }

    public void cancelOrderPayment() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
            PaymentPrefs.removeNonAutoPaymentCash(String.valueOf(order.getOrderId()), cityId);
        }
    }

    public double getMinSum() {
        return PaymentAvailability.getCashlessMinLimit();
    }

    public Double getTotalSum() {
        return paymentOptions.getTotalSum();
    }

    /**
     * True only when a client is logged in, the current client is known, client.isCashDenied() is
     * true and isCashlessAvailable() holds; any failed step gives false.
     */
    public boolean isCashAllowed() {
        boolean canUseCash = ClientInfoManager.getInstance().isLoggedIn();
        if (!canUseCash) {
            return false;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return false;
        }

        return clientInfo.isCashDenied() && isCashlessAvailable();
    }

    public void setBonusFlag(boolean bonusPressed) {
        bonusFlag = bonusPressed;
    }

    /**
     * The same removal as the no-argument form, for an explicit order id and city key.
     */
    public void cancelOrderPayment(long orderId, String cityId) {
        PaymentPrefs.removeNonAutoPaymentCash(String.valueOf(orderId), cityId);
    }

    /**
     * A FakeClientInfo replaces a missing client so that the auction methods can call
     * canUseAuctionOrders() without a null check.
     */
    public final ClientInfo getClientInfoOrFake() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return clientInfo == null ? new FakeClientInfo() : clientInfo;
    }

    /**
     * The total plus the card commission from the options: total 500 and commission 15 give 515.
     */
    public double getTotalWithCommission() {
        return getTotalSum() + paymentOptions.getCardCommission();
    }

    /**
     * Polls like pollCashlessTransaction: the first request is sent at once and then every 3
     * seconds, and each result goes through handlePaymentResult, so the stored payment id or the
     * cleared in-progress state follows the latest answer.
     */
    public final Publisher createPaymentWithDelay(final CreatedOrder order, final boolean paySystem) {
        return Flowable
                .interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> createPaymentAtTime(order, paySystem, tick))
                .map(tran -> handlePaymentResult(order, tran));
    }

    /**
     * A family-account simple user may use bonuses only when the family account allows bonus use;
     * a missing client or any other client passes this test. Then bonuses must be enabled in
     * settings, available, and not already chosen in the options.
     */
    public boolean isBonusUsable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        boolean isBonusUsable = false;
        if (clientInfo == null || !clientInfo.isFamilyAccountForSimpleUser() || clientInfo.isFamilyAccountUseBonus()) {
            isBonusUsable = PaymentSettings.isBonusEnabled() && isBonusAvailable() && !paymentOptions.useBonus();
        }
        return isBonusUsable;
    }

    public void setCardPaymentFlag(boolean pressed) {
        cardPaymentFlag = pressed;
    }

    public void clearOrderPaymentState() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
            PaymentPrefs.removeCashlessChanged(String.valueOf(order.getOrderId()), cityId);
        }
    }

    /**
     * A base price of zero or less, or missing options, returns the base price unchanged;
     * otherwise the options compute the combined price for the crew type.
     */
    public double getCombinedPrice(double basePrice, double orderExtraCost, CrewType crewType) {
        double finalCost = basePrice;
        if (paymentOptions != null && basePrice > 0) {
            finalCost = paymentOptions.getCombinedFinalPriceForCrewType(basePrice, orderExtraCost, crewType);
        }
        return finalCost;
    }

    /**
     * A Google Pay order, or a SberPay payment in non-legacy mode that is enabled and available,
     * deletes the pending wallet transaction through createGpayUpdateObservable; any other order
     * gets an immediate TRUE with no request.
     */
    public Single getRefillObservable() {
        if (OrderFacade.getInstance().isGooglePayOrder()) {
            return createGpayUpdateObservable();
        } else {
            if (!isSberPayLegacyMode() && isSberPayEnabled() && isSberPayAvailable()) {
                return createGpayUpdateObservable();
            } else {
                return Single.just(Boolean.TRUE);
            }
        }
    }

    /**
     * With bonuses enabled in settings, spending must be available; with them off, bonus payment
     * must be available. Either way PaymentAvailability.isBonusPaymentAvailable() must also hold.
     */
    public boolean isBonusPaymentEnabled() {
        return (PaymentSettings.isBonusEnabled() ? isBonusSpendingAvailable() : isBonusAvailable())
                && PaymentAvailability.isBonusPaymentAvailable();
    }

    /**
     * Order ids of zero or below are ignored; isOrderEligible reads this flag and clearOrderId
     * removes it.
     */
    public void setOrderFlag(long orderId, boolean flag) {
        if (orderId > 0) {
            PaymentPrefs.setOrderPaidByGoogle(orderId, flag);
        }
    }

    /**
     * Removes the cashless-changed entry keyed by the order id and this payment id; an empty
     * payment id or an order id of zero or below does nothing.
     */
    public void setOrderPaymentId(long orderId, String paymentId) {
        if (paymentId != null && !paymentId.isEmpty() && orderId > 0) {
            PaymentPrefs.removeCashlessChanged(String.valueOf(orderId), paymentId);
        }
    }

    /**
     * Never larger than the total: corrected bonus 300 with total 250 gives 250; missing options
     * give 0.
     */
    public double getCorrectedBonusSum() {
        double bonusSum = 0;
        if (paymentOptions != null) {
            bonusSum = Math.min(paymentOptions.getCorrectedBonusSum(), paymentOptions.getTotalSum());
        }
        return bonusSum;
    }

    public ReplaySubject getStatusSubject() {
        return statusSubject;
    }

    /**
     * True only for a known client who both has the cashless option chosen and uses a cashless
     * account.
     */
    public boolean isCashless() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return clientInfo != null && (paymentOptions.useCashless() && clientInfo.isUseCashlessAccount());
    }

    public void setSberPayFlag(boolean flag) {
        sberPayFlag = flag;
    }

    public void clearOrderId(long orderId) {
        if (orderId > 0) {
            PaymentPrefs.removeOrderPaidByGoogle(orderId);
        }
    }

    public String getBonusLabel() {
        return PaymentSettings.getAgreementName();
    }

    public String getPaymentHint(Context context) {
        return PaymentHelper.getWebViewUserAgent(context);
    }

    public boolean isAuctionAvailable() {
        return PaymentAvailability.isCashlessAccountEnabled();
    }

    public void setSbpFlag(boolean sbpFlag) {
        this.sbpFlag = sbpFlag;
    }

    /**
     * Removes the order-with-bonus entry that isOrderSaved reads; releaseBonus calls this for the
     * current order.
     */
    public void clearOrderState(long orderId) {
        if (orderId > 0) {
            PaymentPrefs.removeOrderWithBonus(orderId);
        }
    }

    /**
     * The Google Pay branch wins over the SberPay one; when neither applies the Single emits
     * GpayTransaction.EMPTY_TRAN, so subscribers get a value instead of an error.
     */
    public Single getPayTransactionObservable() {
        if (OrderFacade.getInstance().isGooglePayOrder()) {
            return getGpayTransactionObservable();
        }
        if (!isSberPayLegacyMode() && isSberPayEnabled() && isSberPayAvailable()) {
            return getSberPayTransactionObservable();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    public boolean isGooglePayUsable() {
        return paymentOptions.useGooglePay() && !isGooglePayDisabled();
    }

    /**
     * Acts only when Google Pay is the chosen method and t is not null: the transaction is put in
     * the options and saved as JSON through saveGpayJson. Otherwise t is returned untouched and
     * nothing is stored.
     */
    public final GpayTransaction applyGpayTransaction(GpayTransaction t) {
        if (paymentOptions.useGooglePay() && t != null) {
            paymentOptions.setGPayTransaction(t);
            // final, transient and static fields are left out of the saved JSON
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            String transaction2Json = gson.toJson(t);
            saveGpayJson(transaction2Json);
        }
        return t;
    }

    /**
     * payByCard runs on subscription with the promo name from the options; the payment's
     * commission then updates the options, and the Single emits the order, not the payment.
     */
    public Single createOrderPayment(final CreatedOrder order, final String cardId, final double sum) {
        return Single.fromCallable(() -> createCardPaymentForSum(cardId, sum))
                .map(payment -> updateCommission(order, payment));
    }

    /**
     * Stores the bonuses-selected flag only while a current order exists; this call takes no order
     * id, while isOrderRefreshed reads the flag by the order id as a string.
     */
    public void setCurrentOrderFlag(boolean flag) {
        if (OrderFacade.getInstance().getCurrentOrder() != null) {
            PaymentPrefs.setBonusesSelected(flag);
        }
    }

    /**
     * Creates the payment on subscription, then flatMap swaps in the Single returned by
     * checkPaymentAsync, so subscribers get that check's outcome.
     */
    public Single createCardPaymentRx(final String cardId, final String promoName) {
        return Single.fromCallable(() -> createCardPayment(cardId, promoName))
                .flatMap(transaction -> CardPaymentManager.checkPaymentAsync(transaction));
    }

    /**
     * 0 when no crew type is selected; the auction methods use this id as their key.
     */
    public final int getCrewTypeIdInt() {
        int crewTypeId = 0;
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
        if (crewType != null) {
            crewTypeId = crewType.getCrewTypeId();
        }
        return crewTypeId;
    }

    public boolean isGooglePayDisabled() {
        return !PaymentSettings.isGooglePayEnabled();
    }

    public void reInitOptions() {
        if (paymentOptions != null) {
            paymentOptions.partialReInit();
        }
    }

    /**
     * Acts only for a known client without a cashless account, with card selection allowed and a
     * non-empty list whose first entry is not null. If the client's saved default card id matches
     * a listed card, ignoring case, the selection is left alone; otherwise the first card is
     * chosen. A null saved id matches nothing, so the first card is chosen then too.
     */
    public final void selectDefaultCard(List<CardForStorage> cards) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null && !clientInfo.isUseCashlessAccount() && !isCardSelectionDisabled()
                && !cards.isEmpty() && cards.get(0) != null) {
            String clientCardId = getCardIdForClient(clientInfo.getId());
            boolean found = false;
            for (CardForStorage card : cards) {
                if (card.getCardId().equalsIgnoreCase(clientCardId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                paymentOptions.setUseCard(cards.get(0).getCardId());
            }
        }
    }

    /**
     * The exception message is matched exactly against a fixed set of gate codes, each mapped to
     * its own string resource; a null error, a null message or any other text falls through to the
     * default resource below.
     */
    public String getPaymentErrorMessage(Throwable err) {
        if (err != null && err.getMessage() != null) {
            String message = err.getMessage();
            switch (message) {
                case "110":
                    return ObsavanApplication.getApplication().getString(R.string.payment_error_client_not_found);
                case "111":
                    return ObsavanApplication.getApplication().getString(R.string.payment_wrong_parts);
                case "122":
                    return ObsavanApplication.getApplication().getString(R.string.payment_error_insufficient_funds);
                case "148":
                    return ObsavanApplication.getApplication().getString(R.string.payment_error_wrights_error);
                case "150":
                    return ObsavanApplication.getApplication().getString(R.string.payment_error_cache_denied);
                case "158":
                    return ObsavanApplication.getApplication().getString(R.string.payment_error_card_cannot_edit);
                default:
                    break;
            }
        }
        return ObsavanApplication.getApplication().getString(R.string.dialog_about_unable_to_cancel_order_title);
    }

    public String getCurrencySymbol() {
        return PaymentSettings.getPaymentCurrency();
    }

    /**
     * Auctions need options and a client allowed to use auction orders; the flag is looked up for
     * the selected crew type, or id 0 when none is selected.
     */
    public boolean isAuctionOrder() {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(getCrewTypeIdInt());
        } else {
            return false;
        }
    }

    /**
     * defer matters here: createCardPaymentPublisher makes its blocking request as soon as it is
     * called, so without defer the payment would be sent when the Flowable is built rather than on
     * each subscription.
     */
    public Flowable createCardPaymentObservable(final String cardId, final double sum) {
        return Flowable.defer(() -> createCardPaymentPublisher(cardId, sum));
    }

    /**
     * A null or empty card id is not saved.
     */
    public void setCardForClient(String cardId, int clientId) {
        if (cardId != null && !cardId.isEmpty()) {
            PaymentPrefs.saveSelectedCardId(cardId, clientId);
        }
    }

    /**
     * Uses the currency pattern with the default locale, unlike formatBonus, which uses the app's
     * chosen locale and rounds first.
     */
    public String formatSum(double value) {
        return String.format(getFormatPattern(), value);
    }

    public String getFormatPattern() {
        return PaymentSettings.getCurrencyFormat();
    }

    /**
     * Same as isAuctionOrder for a given crew type; a null crew type uses id 0.
     */
    public boolean isAuctionForCrew(CrewType crewType) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(crewType != null ? crewType.getCrewTypeId() : 0);
        } else {
            return false;
        }
    }

    /**
     * Deferred for the same reason as createCardPaymentObservable, since
     * createCardPaymentWithPromo also sends its request when called.
     */
    public Flowable createCardPaymentWithPromoObservable(final String cardId, final String promoName, final double sum) {
        return Flowable.defer(() -> createCardPaymentWithPromo(cardId, promoName, sum));
    }

    public void setPaymentTypeForClient(String paymentType, int clientId) {
        PaymentPrefs.saveDefaultPaymentType(paymentType, clientId);
    }

    /**
     * The params are built when this method is called, from the current order's assigned crew and
     * id (null and 0 without an order); only the refill request itself waits for subscription.
     */
    public Single createGpayRefillFlow(final PaymentOptions.GpayCardInfo card, final String paymentId, final double sum) {
        GpayRefillTransactionParams params = GooglePaymentManager.getRefillParamsWithCrew(card, paymentId, sum,
                OrderFacade.getInstance().getCurrentOrder() != null ? OrderFacade.getInstance().getCurrentOrder().getAssignedCrew() : null,
                OrderFacade.getInstance().getCurrentOrder() != null ? OrderFacade.getInstance().getCurrentOrder().getOrderId() : 0L);
        return Single.fromCallable(() -> createGpayRefill(params));
    }

    /**
     * The Google Pay branch needs Google Pay chosen, a current order, Google Pay enabled and a
     * stored transaction; the second branch needs a non-legacy SberPay payment. Both update the
     * stored transaction through getCardPaymentObservable and drop its Boolean; anything else
     * completes at once.
     */
    public Completable confirmGpayPayment() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        GpayTransaction gPayTransaction = getPaymentOptions().getGPayTransaction();
        if (getPaymentOptions().useGooglePay() && orderFacade.getCurrentOrder() != null && !isGooglePayDisabled() && gPayTransaction != null) {
            return getCardPaymentObservable().ignoreElement();
        }
        if (!isSberPayLegacyMode() && isSberPayEnabled() && isSberPayAvailable()) {
            return getCardPaymentObservable().ignoreElement();
        }
        return Completable.complete();
    }

    public boolean isBonusApplied() {
        return bonusApplied;
    }

    /**
     * Mirrors applyGpayTransaction but is gated by useSberPay; the transaction goes into the same
     * options slot and the same saved JSON.
     */
    public final GpayTransaction applySberPayTransaction(GpayTransaction t) {
        if (paymentOptions.useSberPay() && t != null) {
            paymentOptions.setGPayTransaction(t);
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            String transaction2Json = gson.toJson(t);
            saveGpayJson(transaction2Json);
        }
        return t;
    }

    public void reInitAuction() {
        if (paymentOptions != null) {
            paymentOptions.reInitAuctionOptions();
        }
    }

    public void setUseBonus(boolean useBonusLocal) {
        if (paymentOptions != null) {
            paymentOptions.setUseBonus(useBonusLocal);
        }
    }

    public final GpayTransactionUpdateParams getGpayUpdateParams() {
        return GooglePaymentManager.getUpdateParamsForCurrentTransaction();
    }

    public ReplaySubject getCardSubject() {
        return cardSubject;
    }

    public boolean isCardFlag() {
        return cardFlag;
    }

    public void resaveSelectedPaymentTypes() {
        paymentOptions.reSaveSelectedPaymentTypes();
    }

    public boolean isTipsEnabled() {
        return TipsSettings.isEnabled();
    }

    public final GpayTransactionCreationParams getGpayCreationParams() {
        return GooglePaymentManager.getCrewCostCreationParams();
    }

    /**
     * Null when the options are missing.
     */
    public DeviceInfo getDeviceInfo() {
        if (paymentOptions != null) {
            return paymentOptions.getDeviceInfo();
        } else {
            return null;
        }
    }

    /**
     * Reads the in-progress mark that handlePaymentResult removes on a failed payment; false
     * without a current order.
     */
    public boolean isOrderPaymentStarted() {
        boolean isStarted = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            isStarted = PaymentPrefs.isCardPaymentInProgress(order.getOrderId());
        }
        return isStarted;
    }

    /**
     * Clears both the client's own saved cards and the per-gate-owner family lists.
     */
    public void clearCaches() {
        SavedCards.clearCards();
        SavedCards.clearClientCards();
    }

    public boolean isTipsCardEnabled() {
        return TipsSettings.isCardEnabled();
    }

    public final GpayTransactionCreationParams getGpayOrderCreationParams() {
        return GooglePaymentManager.getCashCardCreationParams();
    }

    /**
     * An entry older than five minutes is removed here and null returned. Stored at time t, a read
     * at t + 299,999 ms or at exactly t + 300,000 ms returns the value, while at t + 300,001 ms
     * the entry is dropped.
     */
    public String getCachedDiscount(String cardId) {
        long now = System.currentTimeMillis();
        if (discountCache == null) return null;
        Pair<Long, String> discountCounter = discountCache.get(cardId);
        if (discountCounter == null) {
            return null;
        }
        // cached discounts expire after five minutes
        long hoursStamp = now - 1000 * 60 * 5;
        if (discountCounter.first < hoursStamp) {
            discountCache.remove(cardId);
            return null;
        } else {
            return discountCounter.second;
        }
    }

    public boolean isBonusParamExists() {
        if (paymentOptions != null) {
            return paymentOptions.isBonusParamExists();
        } else {
            return false;
        }
    }

    /**
     * cardBinding is cleared first so it is off even when the delete failed. A false answer
     * becomes an IOException delivered to cardSubject; on success the card leaves SavedCards, its
     * selected-card entry is removed and every client's default payment type is cleared through
     * clearAllClientPayments.
     */
    public final Boolean onCardRemoved(CardForStorage card, Boolean result) throws IOException {
        cardBinding = false;
        if (!result) {
            throw new IOException();
        }
        SavedCards.removeCard(card);
        removeCardId(card.getCardId());
        clearAllClientPayments();
        return Boolean.TRUE;
    }

    /**
     * Removes the in-progress mark stored under the given value.
     */
    public void setPaymentTime(long millis) {
        PaymentPrefs.removeCardPaymentInProgress(millis);
    }

    /**
     * Tips after the trip need the setting on and a current order whose state is exactly
     * "calc_completed".
     */
    public boolean canLeaveTips() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return TipsSettings.isAfterTripEnabled() && order != null && "calc_completed".equals(order.getState());
    }

    public final GpayTransactionUpdateParams getGpayUpdateParamsNew() {
        return GooglePaymentManager.getUpdateParamsForOrder();
    }

    /**
     * Only reads the discount cache and makes no request, so an expired or never-loaded entry
     * gives null.
     */
    public String getUsedCardDiscount() {
        PaymentOptions options = getInstance().getPaymentOptions();
        if (options == null) {
            return null;
        }
        CardForStorage usedBankCard = options.getUsedBankCard();
        if (usedBankCard == null) {
            return null;
        }
        return getCachedDiscount(usedBankCard.getCardId());
    }

    /**
     * Reads the order-with-bonus entry that clearOrderState removes; false without a current
     * order.
     */
    public boolean isOrderSaved() {
        boolean hasSaved = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            hasSaved = PaymentPrefs.isOrderWithBonus(order.getOrderId());
        }
        return hasSaved;
    }

    public void clearOrderPaymentData(CreatedOrder order) {
        if (order != null) {
            PaymentPrefs.removeCachedPaymentId(order.getOrderId());
        }
    }

    public boolean isTipsGooglePayEnabled() {
        return TipsSettings.isGooglePayEnabled();
    }

    /**
     * The params are picked when this method is called: the crew-cost ones without a current
     * order, the cash-card ones with it. The transaction is created on subscription and stored by
     * applyGpayTransaction.
     */
    public Single getGpayTransactionObservable() {
        GpayTransactionCreationParams params = OrderFacade.getInstance().getCurrentOrder() == null ? getGpayCreationParams() : getGpayOrderCreationParams();
        return Single.fromCallable(() -> createGpayTransaction(params))
                .map(transaction -> applyGpayTransaction(transaction));
    }

    public double getFinalAuctionPrice(double basePrice) {
        double finalCost = basePrice;
        if (paymentOptions != null && basePrice > 0) {
            finalCost = paymentOptions.getFinalAuctionPrice(basePrice);
        }
        return finalCost;
    }

    /**
     * A family-account simple user counts the cards saved for the payment gate owner; any other
     * client counts their own saved cards. A null client gives false.
     */
    public boolean hasAnyCards(ClientInfo clientInfo) {
        boolean hasSaved = false;
        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                List<CardForStorage> cardsList = getCardsForGate(clientInfo.getPaymentGateOwnerId());
                if (cardsList != null && !cardsList.isEmpty()) {
                    hasSaved = true;
                }
            } else {
                List<CardForStorage> payments = getCards();
                if (payments != null && !payments.isEmpty()) {
                    hasSaved = true;
                }
            }
        }
        return hasSaved;
    }

    /**
     * On TRUE, removes the stored wallet transaction entry of the current order; the flag is
     * returned unchanged so the method fits in a map step.
     */
    public final Boolean saveOrderOnSuccess(final Boolean flag) {
        if (flag) {
            CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
            if (order != null) {
                markOrderPaid(String.valueOf(order.getOrderId()));
            }
        }
        return flag;
    }

    /**
     * Clears the current client's default card and default payment type; nothing happens without a
     * client.
     */
    public void refreshClientPayments() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            clearClientPayment(clientInfo.getId());
            clearClientBonus(clientInfo.getId());
        }
    }

    public boolean isTipsSberPayEnabled() {
        return TipsSettings.isSberPayEnabled();
    }

    public Single createInvoiceObservable(final CreateInvoiceParam invoice) {
        return Single.fromCallable(() -> createInvoice(invoice));
    }

    public double getFinalCrossedPrice(double basePrice, double orderExtraCost, CrewType crewType) {
        double finalCost = basePrice;
        if (paymentOptions != null && basePrice > 0) {
            finalCost = paymentOptions.getFinalCrossedPriceForCrewType(basePrice, orderExtraCost, crewType);
        }
        return finalCost;
    }

    /**
     * Card ids are compared ignoring case and null entries are skipped; a null or empty list or id
     * gives false.
     */
    public final boolean containsCard(String cardId, List cards) {
        if (cards != null && !cards.isEmpty() && cardId != null && !cardId.isEmpty()) {
            for (CardForStorage card : (List<CardForStorage>) cards) {
                if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the client's default card id; ids of zero or below are ignored. clearClientBonus
     * removes the default payment type in the same way.
     */
    public void clearClientPayment(int id) {
        if (id > 0) {
            PaymentPrefs.removeDefaultCardId(String.valueOf(id));
        }
    }

    public boolean isCardSelectionDisabled() {
        return !PaymentSettings.isCardSelectionAllowed();
    }

    /**
     * Unlike createGpayRefillFlow, the params carry no payment id; the payment system is set to
     * the lower-cased name "sberpay", and the payment id goes to the refill call as its own
     * argument.
     */
    public Single createSberPayRefillFlow(final PaymentOptions.GpayCardInfo card, final String paymentId, final double sum) {
        GpayRefillTransactionParams params = GooglePaymentManager.getRefillParamsWithCrew(card, null, sum,
                OrderFacade.getInstance().getCurrentOrder() != null ? OrderFacade.getInstance().getCurrentOrder().getAssignedCrew() : null,
                OrderFacade.getInstance().getCurrentOrder() != null ? OrderFacade.getInstance().getCurrentOrder().getOrderId() : 0L);
        params.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> createSberPayRefill(params, paymentId));
    }

    /**
     * A base price of zero or less returns unchanged; this form passes no crew type to the
     * options.
     */
    public double getFinalPriceForCrewType(double basePrice, double orderExtraCost) {
        double finalCost = basePrice;
        if (paymentOptions != null && basePrice > 0) {
            finalCost = paymentOptions.getFinalPriceForCrewType(basePrice, orderExtraCost);
        }
        return finalCost;
    }

    public boolean isCashOnly() {
        return cashOnly;
    }

    public final DeviceInfo applyDeviceInfo(DeviceInfo result) {
        setDeviceInfo(result);
        return result;
    }

    public void clearClientBonus(int id) {
        if (id > 0) {
            PaymentPrefs.removeDefaultPaymentType(id);
        }
    }

    /**
     * The deeplink string resource is read when this method is called; binding runs on
     * subscription and a null card fails the Single with an IOException.
     */
    public Single createCommonCardObservable(final CardForGate gate) {
        String deeplink = ObsavanApplication.getApplication().getString(R.string.sber_deeplink);
        return Single.fromCallable(() -> createCommonCard(gate, deeplink))
                .map(card -> requireCommonCard(card));
    }

    /**
     * Chooses params and stores the result like getGpayTransactionObservable, with the SberPay
     * params and applySberPayTransaction.
     */
    public Single getSberPayTransactionObservable() {
        GpayTransactionCreationParams params = OrderFacade.getInstance().getCurrentOrder() == null ? getSberPayCreationParams() : getSberPayOrderCreationParams();
        return Single.fromCallable(() -> createSberPayTransaction(params))
                .map(transaction -> applySberPayTransaction(transaction));
    }

    public double getFinalPriceForCrew(double basePrice, double orderExtraCost, CrewType crewType) {
        double finalCost = basePrice;
        if (paymentOptions != null && basePrice > 0) {
            finalCost = paymentOptions.getFinalPriceForCrewType(basePrice, orderExtraCost, crewType);
        }
        return finalCost;
    }

    /**
     * The same in-progress mark as isOrderPaymentStarted, for a given order.
     */
    public boolean isOrderCashless(CreatedOrder order) {
        boolean isOrdCashless = false;
        if (order != null) {
            isOrdCashless = PaymentPrefs.isCardPaymentInProgress(order.getOrderId());
        }
        return isOrdCashless;
    }

    public final void resetSelectedBonuses() {
        paymentOptions.resetSelectedBonuses();
    }

    /**
     * Does nothing when no client is logged in; otherwise every known client's default payment
     * type and stored payment options are cleared.
     */
    public void clearAllClientPayments() {
        if (!ClientInfoManager.getInstance().isLoggedIn()) {
            return;
        }
        List<ClientInfo> clientInfoList = ClientInfoManager.getInstance().getClients();

        if (clientInfoList != null && !clientInfoList.isEmpty()) {
            for (ClientInfo item : clientInfoList) {
                int clientId = item.getId();
                PaymentPrefs.removeDefaultPaymentType(clientId);
                paymentOptions.clearAllPaymentOptions(clientId);
            }
        }
    }

    public final GpayTransactionCreationParams getSberPayCreationParams() {
        return GooglePaymentManager.getSberPayCrewCostCreationParams();
    }

    public String getCrewName() {
        return PaymentSettings.getPaymentCurrency();
    }

    /**
     * Matches the same code, ignoring case, that getPaymentErrorMessage maps to the cannot-edit
     * message.
     */
    public boolean isCardCannotEditError(Throwable err) {
        return err != null && err.getMessage() != null && err.getMessage().equalsIgnoreCase("158");
    }

    /**
     * A mixed cashless-and-cash selection is narrowed to cashless only; any other selection is
     * left alone.
     */
    public final void resetCashlessOptions() {
        if (paymentOptions.useCashlessAndCash()) {
            paymentOptions.setUseCashless();
        }
    }

    /**
     * An empty id fails at once. On subscription the gate updates the card, and only a TRUE answer
     * sets the family flag on the matching saved card, matched by exact, case-sensitive id.
     */
    public Single checkCardOwnership(final String cardId, final boolean isFamilyCard) {
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.fromCallable(() -> checkCardStatus(cardId, isFamilyCard))
                .map(flag -> updateFamilyAvailable(cardId, isFamilyCard, flag));
    }

    public final GpayTransactionCreationParams getSberPayOrderCreationParams() {
        return GooglePaymentManager.getSberPayCashCardCreationParams();
    }

    /**
     * Rounds to the digit count parsed from the currency pattern before formatting with the app's
     * current locale: with "%.2f" the sum 12.345 is rounded to 2 digits by NumberUtils2.round and
     * then formatted.
     */
    public String formatBonus(double bonusSum) {
        return String.format(LanguageManager.getInstance().getCurrentLocale(), getFormatPattern(), NumberUtils2.round(bonusSum, getRoundingDigits()));
    }

    /**
     * Reads the cashless-changed flag set by setOrderCardFlag for the current order in the
     * selected city.
     */
    public boolean isOrderSent() {
        boolean isSent = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
            isSent = PaymentPrefs.isCashlessChanged(String.valueOf(order.getOrderId()), cityId);
        }
        return isSent;
    }

    public final CardPayment createPaymentNoDelay(CreatedOrder order, boolean paySystem) throws IOException {
        return createPaymentInternal(order, paySystem);
    }

    /**
     * Order matters: the cash default is cleared, a mixed cashless-and-cash choice is narrowed,
     * the bonus selection is dropped, and only then the client's cashless-by-default preference is
     * applied, so that preference wins over what the earlier steps left.
     */
    public void resetPaymentState() {
        clearCashPayment();
        resetCashlessOptions();
        resetSelectedBonuses();
        resetCashlessDefault();
    }

    public void updateFromEdit(PaymentOptionsForEdit paymentOptionsForEdit) {
        if (paymentOptionsForEdit != null && paymentOptions != null) {
            paymentOptions.updateFromEditState(paymentOptionsForEdit);
        }
    }

    public boolean isPaymentEnabled() {
        return PaymentSettings.hasPaymentSystem();
    }

    public Single createTipsObservable(final String cardId, final double sum, final long orderId) {
        return Single.fromCallable(() -> createTipsTransaction(cardId, sum, orderId));
    }

    public int getHelperValue() {
        return paymentHelper.getPrecision();
    }

    /**
     * True when the client's bank card is not in use (or acquiring is hidden), neither Google Pay
     * nor a card is chosen, and a payment system exists.
     */
    public boolean isCardPaymentMethod() {
        return !isClientUsingBankCard() && !paymentOptions.useGooglePay() && !paymentOptions.useCard()
                && PaymentSettings.hasPaymentSystem();
    }

    public final CardPayment createPayment(final CreatedOrder order, final boolean paySystem, final Long makePayment) throws IOException {
        return createPaymentInternal(order, paySystem);
    }

    public void resetBonuses() {
        resetSelectedBonuses();
    }

    /**
     * The params are read when this method is called; the delete request waits for subscription.
     */
    public Single createGpayUpdateObservable() {
        GpayTransactionUpdateParams params = getGpayUpdateParamsNew();
        return Single.fromCallable(() -> confirmGpayUpdate(params));
    }

    public boolean isCardPaymentSupported() {
        return PaymentSettings.isCardPaymentSupported();
    }

    /**
     * cardBinding and the new subject are set before the request starts, so a screen can read both
     * at once; the delete and onCardRemoved run on the io scheduler, and their result or error is
     * replayed to late subscribers.
     */
    public void removeCard(final CardForStorage card) {
        cardBinding = true;
        cardSubject = ReplaySubject.create();
        Observable.fromCallable(() -> validateCard(card)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(result -> onCardRemoved(card, result)).subscribe(cardSubject);
    }

    /**
     * Google Pay's additional amount, formatted with the currency pattern; zero or below gives an
     * empty string.
     */
    public final String getCashbackText() {
        double amount = PaymentSettings.getGooglePayAdditionalCommission();
        if (amount > 0.0) {
            return String.format(getInstance().getFormatPattern(), Double.valueOf(amount));
        }
        return "";
    }

    /**
     * getDeeplinkConstant returns "deeplink", so this is true exactly when isSberPayAvailable()
     * is.
     */
    public boolean isDeeplinkPayment() {
        String paymentMode = getDeeplinkConstant();
        return isSberPayAvailable() && paymentMode != null && paymentMode.equals("deeplink");
    }

    /**
     * Polls every 3 seconds from a first tick at once, but unlike createPaymentWithDelay the
     * results are not passed through handlePaymentResult, so the stored payment id is not touched.
     */
    public final Publisher createPaymentObservable(final CreatedOrder order, final boolean paySystem) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> createPayment(order, paySystem, tick));
    }

    public void resetBonusCache() {
        BonusCalculator.updateBonusSum();
    }

    /**
     * The client is read when this method is called. Promo codes are reloaded only for a card
     * payment by a client allowed to use them, and the loaded value is dropped; otherwise the
     * Completable finishes at once.
     */
    public final Completable createPromoObservable(final boolean isCardPayment) {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        if (clientInfo != null && isCardPayment && clientInfo.isCanUsePromoCodes()) {
            return PromoCodeController.getInstance().loadPromoCodes(clientInfo.getId()).ignoreElement();
        }
        return Completable.complete();
    }

    public boolean isSberPayAvailable() {
        return PaymentSettings.isSberPayEnabled();
    }

    public void clearBonusCards() {
        SavedCards.clearCards();
    }

    /**
     * Google Pay's commission percent with at most two decimals, e.g. 1.50 gives "1.5"; zero or
     * below gives an empty string.
     */
    public final String getCashbackRounded() {
        double percent = PaymentSettings.getGooglePayCommissionPercent();
        String discountRounded = "";
        if (percent > 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            discountRounded = df.format(percent);
        }
        return discountRounded;
    }

    public boolean isPaymentActive() {
        return paymentActive;
    }

    /**
     * For each individual client with a saved default card, checks that the card still exists: in
     * the gate owner's family cards when the client has an owner id, else in the client's own
     * saved cards. A missing card clears both the default card and the default payment type; a
     * client whose default is "C7" while the saved cards are only "C1" and "C2" loses both
     * entries.
     */
    public final void validateClientCards() {
        List<ClientInfo> clientInfoList = ClientInfoManager.getInstance().getClients();
        List<CardForStorage> cards = getCards();
        if (clientInfoList != null) {
            for (ClientInfo clientInfo : clientInfoList) {
                if (clientInfo != null) {
                    String cardId = getCardIdForClient(clientInfo.getId());
                    if (cardId != null && !cardId.isEmpty() && clientInfo.isIndividualClientType()) {
                        if (clientInfo.getPaymentGateOwnerId() != null && !clientInfo.getPaymentGateOwnerId().isEmpty()) {
                            if (!containsCard(cardId, getCardsForGate(clientInfo.getPaymentGateOwnerId()))) {
                                clearClientPayment(clientInfo.getId());
                                clearClientBonus(clientInfo.getId());
                            }
                        } else if (!containsCard(cardId, cards)) {
                            clearClientPayment(clientInfo.getId());
                            clearClientBonus(clientInfo.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * A null setting gives false; otherwise the payment system name must equal the fixed backend
     * name exactly.
     */
    public boolean isBisysBackend() {
        return PaymentSettings.getPaymentSystem() != null && PaymentSettings.getPaymentSystem().equals("bisys");
    }

    /**
     * The bonus limit is the smaller of the client's absolute maximum and the one BonusCalculator
     * computes. With total 400, absolute maximum 500 and computed limit 300 the limit is 300; a
     * bonus of 300 or of 400 marks the order as using the maximum, 250 does not. The tests are
     * exact double equality, and nothing is stored when bonuses are not in use.
     */
    public void checkFullBonusPayment() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (paymentOptions != null && clientInfo != null) {
            double totalSum = paymentOptions.getTotalSum();
            boolean useBonus = paymentOptions.useBonus();
            double bonusSum = paymentOptions.getBonusSum();
            double maxBonus = clientInfo.getAbsoluteBonusMaxValue();
            double calculatedMaxBonus = BonusCalculator.getBonusLimitForPayment(clientInfo, paymentOptions);
            if (calculatedMaxBonus < maxBonus) {
                maxBonus = calculatedMaxBonus;
            }
            if (useBonus) {
                updateOrderBonus(totalSum == bonusSum || bonusSum == maxBonus);
            }
        }
    }

    /**
     * With a stored wallet transaction, the gate updates it on subscription and a TRUE answer
     * removes the order's stored transaction via saveOrderOnSuccess; without one, TRUE is emitted
     * with no request.
     */
    public Single getCardPaymentObservable() {
        PaymentOptions options = getPaymentOptions();
        if (options != null && options.getGPayTransaction() != null) {
            GpayTransactionUpdateParams params = getGpayUpdateParams();
            return Single.fromCallable(() -> updateGpayTransaction(params))
                    .map(result -> saveOrderOnSuccess(result));
        }
        return Single.just(Boolean.TRUE);
    }

    public PaymentsClient getGooglePayClient() {
        return googlePayClient;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setCardsLoaded(boolean loaded) {
        cardsLoaded = loaded;
    }

    /**
     * Sets the cashless-changed flag that isOrderSent reads; without a current order nothing is
     * stored.
     */
    public void setOrderCardFlag(boolean flag) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
            PaymentPrefs.setCashlessChanged(flag, String.valueOf(order.getOrderId()), cityId);
        }
    }

    public boolean isExtendedPaymentEnabled() {
        return PaymentSettings.isExtendedPaymentEnabled();
    }

    /**
     * Deferred so each subscription starts its own 3-second polling.
     */
    public Flowable pollCashlessObservable(final String cardId) {
        return Flowable.defer(() -> pollCashlessTransaction(cardId));
    }

    /**
     * Clears the selection, flags and subjects and rebuilds the gateway and Google Pay clients
     * from the current settings. The static paymentActive, discountCache, promoName, bonusApplied,
     * cardsLoaded, reloadRequired and authorizationStarted keep their values, and getStatusSubject
     * and getCardSubject return null until the next load or removal.
     */
    public void reset() {
        paymentOptions = new PaymentOptions();
        paymentCode = null;
        paymentUrl = null;
        paymentDescription = null;
        loading = false;
        statusSubject = null;
        cardBinding = false;
        cardSubject = null;
        gatewayClient = new PaymentRequestFactory();
        gatewayClient.setCallback(createGatewayConfig());
        googlePayClient = gatewayClient.createPaymentsClient();
        cashOnly = false;
        paymentSubject = PublishSubject.create();
        cardPaymentFlag = false;
        sberPayFlag = false;
        sbpFlag = false;
        bonusFlag = false;
        cardFlag = false;
    }

    public PaymentRequestFactory getGatewayClient() {
        return gatewayClient;
    }

    /**
     * Set when the cards may have changed outside this screen (a bank app or an authorization page
     * was opened); the top-up and family screens reload the cards when they come back.
     */
    public boolean reloadRequired;
    /**
     * Only stored and read through its accessors here; reset() leaves it as it is.
     */
    public boolean authorizationStarted;

    public boolean isReloadRequired() {
        return reloadRequired;
    }

    public void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    public boolean isAuthorizationStarted() {
        return authorizationStarted;
    }

    public void setAuthorizationStarted(boolean authorizationStarted) {
        this.authorizationStarted = authorizationStarted;
    }

    public boolean isCardBinding() {
        return cardBinding;
    }

    /**
     * Saves the one selected payment type that is not keyed by client; clearCashPayment reads it,
     * while prepareCards reads the per-client selected type.
     */
    public void setPaymentType(String paymentType) {
        PaymentPrefs.saveSelectedPaymentType(paymentType);
    }

    public boolean isCardPaymentUsed() {
        return getPaymentOptions().useCard() && PaymentSettings.isAcquiringHidden();
    }

    /**
     * Unlike createGpayRefillFlow, the params carry no crew or order id; they are built at call
     * time and the refill runs on subscription.
     */
    public Single createGpayRefillCashless(final PaymentOptions.GpayCardInfo card, final String paymentId, final double sum) {
        GpayRefillTransactionParams params = GooglePaymentManager.getRefillParams(card,
                paymentId, sum);
        return Single.fromCallable(() -> createCashlessRefill(params));
    }

    /**
     * Replaces only the options; flags, subjects and clients stay, unlike reset().
     */
    public void resetPaymentOptions() {
        paymentOptions = new PaymentOptions();
    }

    public final String getGatewayMerchantId() {
        return PaymentSettings.getGatewayMerchantId();
    }

    public boolean isOrderPaymentConfirmed() {
        boolean hasSaved = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
            hasSaved = PaymentPrefs.isNonAutoPaymentCash(String.valueOf(order.getOrderId()), cityId);
        }
        return hasSaved;
    }

    /**
     * First picks the payment type. With cashless disabled the list is emptied in place, and
     * cashless is chosen when it is the default, else cash unless the restoring client already has
     * a saved payment type. An empty list outside cash-only mode gets the same fallback.
     * Otherwise, when card change is allowed or a current order exists, a known client gets
     * selectDefaultCard and no client gets cash; any remaining case gets cash. The list is then
     * saved and each client's default card is checked.
     */
    public final List prepareCards(List<CardForStorage> cards) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (!isCashlessEnabled()) {
            cards.clear();
            if (isCashlessAvailable()) {
                paymentOptions.setUseCashless();
            } else {
                int curClientForRestoring = ClientInfoManager.getInstance().getRestoringClientId();
                if (getPaymentTypeForClient(curClientForRestoring) == null || getPaymentTypeForClient(curClientForRestoring).isEmpty()) {
                    paymentOptions.setUseCash();
                }
            }
        } else if (cards.isEmpty() && !cashOnly) {
            if (isCashlessAvailable()) {
                paymentOptions.setUseCashless();
            } else {
                int curClientForRestoring = ClientInfoManager.getInstance().getRestoringClientId();
                if (getPaymentTypeForClient(curClientForRestoring) == null || getPaymentTypeForClient(curClientForRestoring).isEmpty()) {
                    paymentOptions.setUseCash();
                }
            }
        } else if (isCardChangeAllowed()) {
            if (ClientInfoManager.getInstance().getCurrentClient() != null) {
                selectDefaultCard(cards);
            } else {
                paymentOptions.setUseCash();
            }
        } else if (order != null) {
            if (ClientInfoManager.getInstance().getCurrentClient() != null) {
                selectDefaultCard(cards);
            } else {
                paymentOptions.setUseCash();
            }
        } else {
            paymentOptions.setUseCash();
        }
        SavedCards.setCards(cards);
        List<ClientInfo> clientInfoList = ClientInfoManager.getInstance().getClients();

        // Without a current order, the first of the order list is used for the per-client
        // pay-system test below.
        if (order == null) {
            List<CreatedOrder> orders = OrderFacade.getInstance().getOrders();
            if (!ArrayUtils.isNullOrEmpty(orders)) {
                order = orders.get(0);
            }
        }

        if (clientInfoList != null && !clientInfoList.isEmpty()) {
            for (ClientInfo clientInfo : clientInfoList) {
                if (clientInfo != null) {
                    String paymentType = PaymentPrefs.getSelectedPaymentType(clientInfo.getId());
                    String selectedCardId = "";
                    String cardId = PaymentPrefs.getDefaultCardId("" + clientInfo.getId());
                    CardForStorage curCard = null;
                    CardForStorage firstCard = null;
                    // The last SBP card in the list is kept as the preferred card when card change
                    // is denied, and the client's default card is found ignoring case.
                    for (CardForStorage card : cards) {
                        if (card != null && card.isSbp() && !isCardChangeAllowed()) {
                            firstCard = card;
                        }
                        if (card != null && card.isSberPayCard()) {
                            isCardChangeAllowed();
                        }
                        if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                            curCard = card;
                        }
                    }
                    // An ordinary card (not SBP, not SberPay) saved as default is cleared when
                    // card change is denied and the order is not paid by card. If default "A" is a
                    // plain card, change is denied and the order's pay system is cash, "A" is
                    // cleared and selectedCardId stays empty.
                    if (curCard != null && !curCard.isSbp() && !curCard.isSberPayCard() && !isCardChangeAllowed()
                            && order != null && order.getPaySystem() != OrdersHistoryItem.PaySystem.CARD) {
                        clearClientPayment(clientInfo.getId());
                    } else {
                        selectedCardId = cardId;
                    }
                    // A client whose selected type is "card" but who has no usable default gets
                    // the SBP card found above, or else the first card; with an order, setUseCard
                    // is called with the order id and then without it.
                    if (paymentType.equals("card") && TextUtils.isEmpty(selectedCardId) && !cards.isEmpty()) {
                        if (firstCard == null) {
                            firstCard = cards.get(0);
                        }
                        if (firstCard != null) {
                            if (order != null) {
                                paymentOptions.setUseCard(firstCard.getCardId(), String.valueOf(order.getOrderId()));
                                paymentOptions.setUseCard(firstCard.getCardId());
                            } else {
                                paymentOptions.setUseCard(firstCard.getCardId());
                            }
                        }
                    }
                }
            }
        }
        return cards;
    }

    public final void saveGpayJson(String json) {
        PaymentPrefs.saveGpayTransaction(json);
    }

    public boolean isCashlessEnabled() {
        return PaymentSettings.isCashlessEnabled();
    }

    public boolean isImplicitBonusEnabled() {
        return PaymentSettings.isImplicitBonusEnabled();
    }

    /**
     * Only the bisys backend asks the gate for device info, which is then stored in the options;
     * any other backend gets DeviceInfo.getEmpty() with no request.
     */
    public Single getDeviceInfoObservable(final String cardId) {
        if (isBisysBackend()) {
            return Single.fromCallable(() -> getDeviceInfo(cardId)).map(info -> applyDeviceInfo(info));
        } else {
            return Single.just(DeviceInfo.getEmpty());
        }
    }

    /**
     * The same joining as getDiscountText, with the Google Pay percent and amount.
     */
    public String getBonusText() {
        String discount = getCashbackRounded();
        String cashback = getCashbackText();

        String bonus;
        if (!TextUtils.isEmpty(discount) && !TextUtils.isEmpty(cashback)) {
            bonus = String.format("%1$s%% + %2$s", discount, cashback);
        } else if (!TextUtils.isEmpty(discount)) {
            bonus = String.format("%1$s%%", discount);
        } else if (!TextUtils.isEmpty(cashback)) {
            bonus = cashback;
        } else {
            bonus = "";
        }
        return bonus;
    }

    public boolean isBonusFlag() {
        return bonusFlag;
    }

    /**
     * Saved only for a positive order id and a non-empty card id; getOrderCardId reads it back.
     */
    public void setClientOrderCard(long orderId, String cardId) {
        if (orderId > 0 && cardId != null && !cardId.isEmpty()) {
            PaymentPrefs.saveOrderPayCardId(orderId, cardId);
        }
    }

    /**
     * Opposite of isClientUseBankCardFlag on the acquiring-hidden setting: here the client's bank
     * card counts only while acquiring is not hidden.
     */
    public boolean isClientUsingBankCard() {
        return paymentOptions.isClientUseBankCard() && !PaymentSettings.isAcquiringHidden();
    }

    public boolean isPartialPaymentAvailable() {
        return PaymentSettings.isPartialPaymentEnabled() && isPartialPaymentAllowed();
    }

    public void dropChangeFlags() {
        if (paymentOptions != null) {
            paymentOptions.dropChangeFlags();
        }
    }

    public boolean isCardPaymentFlag() {
        return cardPaymentFlag;
    }

    /**
     * loading is cleared before the null test, so a failed list still ends the loading state. A
     * null second part reads as false. A null list becomes an IOException delivered to
     * statusSubject; otherwise the list replaces SavedCards only when the flag is true, the
     * default card is chosen, and the flag is emitted.
     */
    public final Boolean processCardsResult(androidx.core.util.Pair result) throws IOException {
        List<CardForStorage> cards = (List) result.first;
        boolean isFamilyCard = result.second != null ? (Boolean) result.second : false;
        loading = false;
        if (cards == null) {
            throw new IOException();
        }
        if (isFamilyCard) {
            SavedCards.setCards(cards);
        }
        selectDefaultCard(cards);
        return isFamilyCard;
    }

    public boolean isSberPayLegacyMode() {
        return isSberPayAvailable() && PaymentSettings.isSberPayLegacy();
    }

    /**
     * Blocked when the client uses a bank card with acquiring hidden and none of the QR,
     * SberPay-system or SBP-system options, nor a SberPay card saved for the order, applies.
     */
    public boolean isCardPaymentBlocked() {
        return paymentOptions.isClientUseBankCard() && PaymentSettings.isAcquiringHidden() && !paymentOptions.isQrPaymentSystem()
                && !paymentOptions.isSberPaymentSystem() && !paymentOptions.isSbpPaymentSystem() && !isSberPayCardSelected();
    }

    public boolean isPaymentReceiptEnabled() {
        return PaymentSettings.isPaymentReceiptEnabled();
    }

    public Single addCardObservable(final CardForGate gate, final String label) {
        return Single.fromCallable(() -> addCard(gate, label)).map(card -> requireCard(card));
    }

    /**
     * A cost of zero or less gives 0 without calling the helper.
     */
    public double getHelperRate(final double cost, final double exchangeRate, final double commissionRate) {
        if (cost > 0) {
            return PaymentHelper.getMinPayment(cost, exchangeRate, commissionRate);
        } else {
            return 0;
        }
    }

    /**
     * Reads the paid-by-Google flag stored by setOrderFlag; ids of zero or below give false.
     */
    public boolean isOrderEligible(long orderId) {
        boolean isEligible = false;
        if (orderId > 0) {
            isEligible = PaymentPrefs.isOrderPaidByGoogle(orderId);
        }
        return isEligible;
    }

    public Single createCashlessObservable(final String cardId, final double sum) {
        return Single.fromCallable(() -> createCashlessPayment(cardId, sum));
    }

    public boolean isGooglePayNoAuction() {
        return paymentOptions.useGooglePay() && PaymentSettings.isGooglePayEnabled();
    }

    public boolean canShowDiscount() {
        if (paymentOptions != null) return paymentOptions.canShowDiscount();
        else return false;
    }

    public PublishSubject getPaymentSubject() {
        return paymentSubject;
    }

    /**
     * A cost of zero or less gives the pair (0.0, 0.0); otherwise PaymentHelper splits the cost.
     */
    public Pair<Double, Double> getHelperPair(final double cost, final double exchangeRate, final double commissionRate) {
        Double zero = 0.0;
        if (cost > 0) {
            return PaymentHelper.splitPayment(cost, exchangeRate, commissionRate);
        } else {
            return new Pair<Double, Double>(zero, zero);
        }
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit paymentOptionsForEdit) {
        boolean paymentOptionIsChanged = false;
        if (paymentOptionsForEdit != null && paymentOptions != null) {
            paymentOptionIsChanged = paymentOptions.isPaymentOptionChanged(paymentOptionsForEdit);
        }
        return paymentOptionIsChanged;
    }

    /**
     * A non-empty list is cached only when no fresh entry exists, so an entry younger than five
     * minutes keeps its original time; a null or empty list removes the card's entry. The list is
     * returned unchanged for the map step.
     */
    public final List cacheCardsDiscount(String cardId, List cards) {
        if (!ArrayUtils.isNullOrEmpty(cards)) {
            if (getCachedDiscount(cardId) == null) {
                cacheDiscount(cardId, Discount.toJson(cards));
            }
        } else if (discountCache != null) {
            discountCache.remove(cardId);
        }
        return cards;
    }

    /**
     * The request runs on subscription; setSums copies the sent parts into the options only after
     * the request completes, and the promo reload follows. setSums takes cash, cashless, card and
     * bonus in that order, unlike the request.
     */
    public Completable submitSums(final double bonus, final double cash, final double cashless, final double card, final boolean isCardPayment, final String paymentOption) {
        return Completable.fromAction(() -> submitPaymentSumsSimple(bonus, cash, cashless, card, isCardPayment, paymentOption))
                .doOnComplete(() -> setSums(cash, cashless, card, bonus))
                .andThen(createPromoObservable(isCardPayment));
    }

    public boolean isSberPayEnabled() {
        return isSberPayAvailable() && paymentOptions.useSberPay() && !PaymentSettings.isSberPayLegacy();
    }

    /**
     * Needs payments enabled in the app, a payment system, the static paymentActive flag, and
     * either no client or an individual client.
     */
    public boolean isEligibleForPayment() {
        final boolean canUse = AppSettings.getInstance().isPaymentsEnabled();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return canUse && isPaymentEnabled() && isPaymentActive() && (clientInfo == null || clientInfo.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public String getPaymentMode() {
        return PaymentSettings.getPaymentSystem();
    }

    public String getPromoName() {
        return promoName;
    }

    /**
     * Returns false only when cashless payment is enabled, the client has no cashless account,
     * card selection is allowed and the client has no cards; a null client gives true.
     */
    public boolean canUseCashless(ClientInfo client) {
        if (client == null) {
            return true;
        }
        boolean cashlessEnabled = isCashlessEnabled();
        boolean cashlessAvailable = client.isUseCashlessAccount();
        boolean selectionDisabled = isCardSelectionDisabled();
        if (!cashlessEnabled && !cashlessAvailable && !selectionDisabled) {
            return true;
        }
        return hasAnyCards(client) || client.isUseCashlessAccount() || isCardSelectionDisabled();
    }

    /**
     * The parts are read when this method is called. With neither sum nor bonus changed, the
     * stored parts are sent as they are; otherwise the remainder after bonuses goes wholly to the
     * changed part, checked as card (only for a bank-card client), then cashless, then cash. Total
     * 800 with bonus 200 and a changed cashless part sends cashless 600 and zero cash and card.
     * Unlike submitSums, the options are not updated afterwards.
     */
    public Completable submitPaymentSums(final boolean isCardPayment, final boolean isTransfer, final String paymentOption) {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;
        if (!paymentOptions.isSumChanged() && !paymentOptions.isBonusSumChanged()) {
            bonusSum = paymentOptions.getBonusSum();
            cashSum = paymentOptions.getCashSum();
            cashlessSum = paymentOptions.getCashlessSum();
            cardSum = paymentOptions.getCardSum();
        } else {
            bonusSum = paymentOptions.getBonusSum();
            if (paymentOptions.isCardSumChanged() && paymentOptions.isClientUseBankCard()) {
                cardSum = paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cashlessSum = 0.0;
            } else if (paymentOptions.isCashlessSumChanged()) {
                cashlessSum = paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cardSum = 0.0;
            } else if (paymentOptions.isCashSumChanged()) {
                cashSum = paymentOptions.getTotalSum() - bonusSum;
                cashlessSum = 0.0;
                cardSum = 0.0;
            } else {
                cashSum = paymentOptions.getCashSum();
                cashlessSum = paymentOptions.getCashlessSum();
                cardSum = paymentOptions.getCardSum();
            }
        }
        final double bonus = bonusSum;
        final double cash = cashSum;
        final double cashless = cashlessSum;
        final double card = cardSum;
        return Completable.fromAction(() -> submitPaymentSums(bonus, cash, cashless, card, isCardPayment, isTransfer, paymentOption))
                .andThen(createPromoObservable(isCardPayment));
    }

    public boolean isSberPaymentSystem() {
        return paymentOptions.isSberPaymentSystem() && !PaymentSettings.isSberPayLegacy();
    }

    public boolean isCardChangeAllowed() {
        return !PaymentSettings.isCardChangeDenied();
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    /**
     * The pattern is a percent sign, any one character, then one to five digits: "%.2f" gives 2,
     * "%.0f" gives 0, and "%d", an empty or a null pattern give 0.
     */
    public final int getRoundingDigits() {
        String formatPattern = getFormatPattern();

        if (formatPattern != null && !formatPattern.isEmpty()) {
            Pattern r = Pattern.compile("^%.(\\d{1,5}).*");
            Matcher m = r.matcher(formatPattern);
            if (m.matches() && m.groupCount() == 1) {
                String matchedString = m.group(1);
                if (matchedString != null && !matchedString.isEmpty()) {
                    try {
                        return Integer.parseInt(m.group(1));
                    } catch (NumberFormatException e) {
                        ErrorLogger.getInstance().log(e);
                        return 0;
                    }
                }
            }
        }

        return 0;
    }

    public boolean isPushPayment() {
        String paymentMode = getDeeplinkConstant();
        return isSberPayAvailable() && paymentMode != null && paymentMode.equals("push");
    }

    /**
     * With cashless disabled the list is emptied in place, saved for this uid, and every client's
     * default card is rechecked. Otherwise the list is saved for the uid and the client whose
     * payment gate owner is that uid is updated; the order used for the pay-system test is the
     * current one, else the first in the list.
     */
    public final List refreshClientCards(final String uid, List<CardForStorage> cards) {
        if (!isCashlessEnabled()) {
            cards.clear();
            SavedCards.setClientCards(uid, cards);
            validateClientCards();
        } else {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCurrentOrder();
            if (createdOrder == null) {
                List<CreatedOrder> orders = OrderFacade.getInstance().getOrders();
                if (!ArrayUtils.isNullOrEmpty(orders)) {
                    createdOrder = orders.get(0);
                }
            }
            SavedCards.setClientCards(uid, cards);
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientByGateOwner(uid);
            int curClientForRestoring = ClientInfoManager.getInstance().getRestoringClientId();
            if (clientInfo != null && !cards.isEmpty()) {
                String cardId = getCardIdForClient(clientInfo.getId());
                String paymentType = getPaymentTypeForClient(clientInfo.getId());
                if ("card".equalsIgnoreCase(paymentType)) {
                    CardForStorage savedCard = null;
                    for (CardForStorage card : cards) {
                        if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                            savedCard = card;
                            break;
                        }
                    }
                    // A saved type of "card" whose default card is gone is treated as no saved
                    // type.
                    if (savedCard == null) {
                        paymentType = null;
                    }
                }
                // && binds tighter than ||, so the next branch runs when a non-empty type is saved
                // or card change is denied. A saved "card" type is cleared with its card when
                // change is denied and the order is not paid by card; otherwise a denied change
                // still clears the default card. With no saved type and change allowed, the first
                // card becomes the client's default with type "card", and the options select it
                // too when this is the client being restored.
                if (paymentType != null && paymentType.equals("card") && !isCardChangeAllowed()
                        && (createdOrder == null || createdOrder.getPaySystem() != OrdersHistoryItem.PaySystem.CARD)) {
                    clearClientPayment(clientInfo.getId());
                    PaymentPrefs.removeDefaultPaymentType(clientInfo.getId());
                } else if (paymentType != null && !paymentType.isEmpty() || !isCardChangeAllowed()) {
                    if (!isCardChangeAllowed()) {
                        clearClientPayment(clientInfo.getId());
                    }
                } else {
                    CardForStorage card = cards.get(0);
                    if (card != null) {
                        setCardForClient(card.getCardId(), clientInfo.getId());
                        setPaymentTypeForClient("card", clientInfo.getId());
                        if (curClientForRestoring > 0 && clientInfo.getId() == curClientForRestoring
                                && ClientInfoManager.getInstance().getClient(curClientForRestoring) != null) {
                            paymentOptions.setSelectedCardId(card.getCardId());
                        }
                    }
                }
            } else if (clientInfo != null && cards.isEmpty()) {
                clearClientPayment(clientInfo.getId());
            }
        }
        return cards;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    /**
     * SBP must be available, chosen in the options and not disabled by isSbpFlagCheck().
     */
    public boolean isSbpPayEnabled() {
        return isPaymentSystemAvailable() && paymentOptions.useSbpPay() && !isSbpFlagCheck();
    }

    public boolean isBonusSpendingAvailable() {
        return PaymentAvailability.isBonusEnabled();
    }

    public List getCardsList() {
        return SavedCards.getCards();
    }

    /**
     * Ids of zero or below give an empty string, not null.
     */
    public String getOrderCardId(long orderId) {
        if (orderId > 0) {
            return PaymentPrefs.getOrderPayCardId(orderId);
        }
        return "";
    }

    /**
     * True only for the register card type "application"; isWebformPayment checks "webform" the
     * same way.
     */
    public boolean isApplicationPayment() {
        String paymentMode = PaymentSettings.getRegisterCardType();
        return paymentMode != null && paymentMode.equals("application");
    }

    /**
     * Blocking; the promo name comes from the options, not from the promoName field.
     */
    public final CardPayment createCardPaymentForSum(final String cardId, final double sum) throws IOException {
        return CardPaymentManager.payByCard(cardId, sum, getPromoNameValue());
    }

    /**
     * Only stored for a client allowed to use auction orders, under the selected crew type id.
     */
    public void setAuctionFlag(boolean isAuction) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            paymentOptions.setAuction(isAuction, getCrewTypeIdInt());
        }
    }

    public boolean isBonusAvailable() {
        return PaymentAvailability.isBonusPaymentAvailable();
    }

    /**
     * -1 when the options are missing or the client may not use auction orders; hasAuctionPrice
     * treats any value of 0 or more as set.
     */
    public double getAuctionCost() {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(getCrewTypeIdInt());
        } else {
            return -1;
        }
    }

    public final String getGatewayName() {
        return PaymentSettings.getGateway();
    }

    public boolean isWebformPayment() {
        String paymentMode = PaymentSettings.getRegisterCardType();
        return paymentMode != null && paymentMode.equals("webform");
    }

    /**
     * The commission text is parsed as a double and passed to the options; unparsable text is
     * logged and ignored. The order is returned unchanged either way, so the chain keeps emitting
     * it.
     */
    public final CreatedOrder updateCommission(final CreatedOrder order, CardPayment transaction) {
        if (transaction.getCommission() != null) {
            PaymentOptions options = getPaymentOptions();
            if (options != null) {
                try {
                    double commission = Double.parseDouble(transaction.getCommission());
                    options.updateCommission(commission);
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }
        return order;
    }

    /**
     * Negative amounts are stored as 0: -50 stores 0, 120 stores 120.
     */
    public void setAuctionCost(double amount) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            paymentOptions.setAuctionCost(Math.max(amount, 0), getCrewTypeIdInt());
        }
    }

    /**
     * -1 marks that no client is being restored: then the global default applies, otherwise that
     * client's default.
     */
    public boolean isCashlessAvailable() {
        int clientId = ClientInfoManager.getInstance().getRestoringClientId();
        return clientId != -1 ? PaymentAvailability.isCashlessSelectedByDefault(clientId) : PaymentAvailability.isCashlessSelectedByDefault();
    }

    public double getAuctionPrice(CrewType crewType) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(crewType != null ? crewType.getCrewTypeId() : 0);
        } else {
            return -1;
        }
    }

    /**
     * Creates the order payment on subscription and replaces it with the Single from
     * checkPaymentAsync.
     */
    public Single createOrderPaymentSingle(final CreatedOrder order, final boolean paySystem) {
        return Single.fromCallable(() -> createPaymentNoDelay(order, paySystem))
                .flatMap(payment -> CardPaymentManager.checkPaymentAsync(payment));
    }

    public boolean isSberPayFlag() {
        return sberPayFlag;
    }

    /**
     * The request is made here, before the Flowable exists; createCardPaymentObservable defers the
     * call.
     */
    public final Publisher createCardPaymentPublisher(String cardId, double sum) throws IOException {
        return Flowable.just(CardPaymentManager.payByOrder(cardId, sum, getPromoNameValue()));
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public boolean isPartialPaymentAllowed() {
        return !PaymentSettings.isPartialPaymentDenied();
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public Flowable createOrderPaymentFlow(final CreatedOrder order, final boolean paySystem) {
        return Flowable.defer(() -> createPaymentObservable(order, paySystem));
    }

    /**
     * Gated by SberPay availability, while hasSberPayCardEnabled gates the same search on SBP
     * availability.
     */
    public boolean hasSberPayCard() {
        if (!isSberPayCardAvailable()) return false;
        for (CardForStorage item : (List<CardForStorage>) getCards()) {
            if (item != null && item.isSberPayCard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same eager request as createCardPaymentPublisher, with both the given promo name and the
     * options' promo name passed on.
     */
    public final Publisher createCardPaymentWithPromo(String cardId, String promoName, double sum) throws IOException {
        return Flowable.just(CardPaymentManager.payByCardWithPromo(cardId, promoName, sum, getPromoNameValue()));
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }

    public boolean isCardPaymentAllowed() {
        return isCardPaymentAllowedFor(ClientInfoManager.getInstance().getCurrentClient());
    }

    /**
     * Precision parsed by PaymentHelper from the currency pattern, unlike getHelperValue, which
     * asks the helper instance.
     */
    public int getHelperCents() {
        return PaymentHelper.parsePrecision(PaymentSettings.getCurrencyFormat());
    }

    public Flowable pollTipsObservable(final String tipId) {
        return Flowable.defer(() -> pollTipsTransaction(tipId));
    }

    /**
     * With getDeeplinkConstant fixed to "deeplink", this comes to SberPay being available and
     * sberPayFlag being set; createCommonCard tests sberPayFlag again.
     */
    public final boolean isDeeplinkOrPush() {
        if (isDeeplinkPayment()) {
            return isSberPayCardAvailable() && sberPayFlag;
        }
        if (isPushPayment()) {
            return isSberPayCardAvailable();
        }
        return false;
    }

    /**
     * Clearing promoName here means applying bonuses drops any promo set through setPromoName.
     */
    public void setBonusApplied(boolean applied) {
        bonusApplied = applied;
        promoName = null;
    }

    /**
     * Needs payments enabled and a client. Individual clients also must not be family-account
     * simple users; both individual and entity clients need card payment supported and cash not
     * denied. Any other client type gives false.
     */
    public boolean isCardPaymentAllowedFor(ClientInfo client) {
        boolean isCashlessOn = AppSettings.getInstance().isPaymentsEnabled();
        boolean couldPayByCard = false;
        if (isCashlessOn && client != null) {
            if (client.isIndividualClientType()) {
                couldPayByCard = isCardPaymentSupported() && !client.isFamilyAccountForSimpleUser() && !client.isCashDenied();
            } else if (client.isEntityClientType()) {
                couldPayByCard = isCardPaymentSupported() && !client.isCashDenied();
            }
        }
        return couldPayByCard;
    }

    /**
     * Reads the flag that updateOrderBonus writes from checkFullBonusPayment; false without a
     * current order.
     */
    public boolean isOrderTracked() {
        boolean isTracked = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            isTracked = PaymentPrefs.isBonusOptionMax(order.getOrderId());
        }
        return isTracked;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Looks up the card saved for the current order in the selected city among the saved cards,
     * ignoring case, and reports whether it is a SberPay card; a missing order, city, card id or
     * match gives false.
     */
    public boolean isSberPayCardSelected() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        String cityId = VtmCityManager.getInstance().getSelectedVtmKey();
        if (order != null && cityId != null) {
            String cardId = getCardIdByOrder(String.valueOf(order.getOrderId()), cityId);
            if (cardId != null && !cardId.isEmpty()) {
                List<CardForStorage> cards = getCards();
                if (cards != null && !cards.isEmpty()) {
                    for (CardForStorage item : cards) {
                        if (item.getCardId().equalsIgnoreCase(cardId)) {
                            return item.isSberPayCard();
                        }
                    }
                }
            }
        }
        return false;
    }

    public void setCardFlag(boolean flag) {
        cardFlag = flag;
    }

    public boolean isSberPayCardAvailable() {
        return isSberPayAvailable();
    }

    public double getBonusSum() {
        double sum = 0;
        if (paymentOptions != null) {
            sum = paymentOptions.getBonusSum();
        }
        return sum;
    }

    /**
     * The gateway name and merchant id come from PaymentSettings when this is called; the third
     * argument is null.
     */
    public final GatewayConfig createGatewayConfig() {
        return new GatewayConfig(getGatewayName(), getGatewayMerchantId(), null);
    }

    public boolean hasSbpCards() {
        if (!isPaymentSystemAvailable()) return false;
        for (CardForStorage item : (List<CardForStorage>) getCards()) {
            if (item != null && item.isSbp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the flag for the current order; nothing happens without one.
     */
    public void updateOrderBonus(boolean isBonusUsed) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentPrefs.setBonusOptionMax(order.getOrderId(), isBonusUsed);
        }
    }

    /**
     * This SBP setting decides the SBP flag passed to the card loads, the SBP card checks and
     * createCommonCard.
     */
    public boolean isPaymentSystemAvailable() {
        return PaymentSettings.isSbpEnabled();
    }

    public double getExchangeRate() {
        return PaymentSettings.getAdditionalCommission();
    }

    public double getCalculatedPrice(CrewType crewType, OrderPreliminaryInfo info, double orderCost) {
        return BonusCalculator.applyDiscount(crewType, info, orderCost);
    }

    public boolean isSbpFlagCheck() {
        return PaymentSettings.isSbpDisabled();
    }

    /**
     * Sets all four parts of the options at once; submitSums calls it only after the server
     * accepted them.
     */
    public final void setSums(double cash, double cashless, double card, double bonuses) {
        paymentOptions.setCashSum(cash);
        paymentOptions.setCashlessSum(cashless);
        paymentOptions.setCardSum(card);
        paymentOptions.setBonusSum(bonuses);
    }

    public void clearOrderBonus() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentPrefs.removeBonusOptionMax(order.getOrderId());
        }
    }

    /**
     * delaySubscription waits 3 seconds before subscribing, and defer means the blocking wait in
     * getCardPaymentSource starts only then, on the delay's computation scheduler.
     */
    public Observable getCardPaymentDelayed(final String paymentId) {
        return Observable.defer(() -> getCardPaymentSource(paymentId))
                .delaySubscription(3000L, TimeUnit.MILLISECONDS);
    }

    public String getOrderPaymentId(long orderId) {
        return PaymentPrefs.getCachedPaymentId(orderId);
    }

    public double getCalculatedCrossedPrice(CrewType crewType, OrderPreliminaryInfo info, double orderCost) {
        return BonusCalculator.applyDiscountIfNotCombined(crewType, info, orderCost);
    }

    public boolean isOrderRefreshed() {
        boolean isRefreshed = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            isRefreshed = PaymentPrefs.isBonusesSelected(String.valueOf(order.getOrderId()));
        }
        return isRefreshed;
    }

    /**
     * The SberPay option is requested only when isDeeplinkOrPush() and sberPayFlag hold, and the
     * SBP option only when SBP is available and sbpFlag is set; the deeplink is passed through.
     */
    public final CommonCard createCommonCard(final CardForGate gate, final String deeplink) throws IOException {
        return CardManager.bindCard(gate, isDeeplinkOrPush() && sberPayFlag,
                isPaymentSystemAvailable() && sbpFlag, deeplink);
    }

    public void setBonusSumAmount(double bonus) {
        if (paymentOptions != null) {
            paymentOptions.setBonusSum(bonus);
        }
    }

    public Single createPaymentTask(final CreatedOrder order, final boolean paySystem) {
        return Single.fromCallable(() -> createPaymentSync(order, paySystem));
    }

    /**
     * SberPay's additional amount formatted with the currency pattern; zero or below gives an
     * empty string.
     */
    public final String getCrossedDiscountText() {
        double amount = PaymentSettings.getSberPayAdditionalCommission();
        if (amount > 0.0) {
            return String.format(getInstance().getFormatPattern(), Double.valueOf(amount));
        }
        return "";
    }

    public final String getPromoNameValue() {
        String promoValue = null;
        if (paymentOptions != null) {
            promoValue = paymentOptions.getPromoName();
        }
        return promoValue;
    }

    public boolean hasSberPayCardEnabled() {
        if (isPaymentSystemAvailable()) {
            for (CardForStorage item : (List<CardForStorage>) getCards()) {
                if (item != null && item.isSberPayCard()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearOrderCards() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentPrefs.removeOrderPayCardId(order.getOrderId());
        }
    }

    public Flowable createPaymentFlow(final CreatedOrder order, final boolean paySystem) {
        return Flowable.defer(() -> createPaymentWithDelay(order, paySystem));
    }

    /**
     * SberPay's commission percent with at most two decimals; zero or below gives an empty string.
     */
    public final String getCashbackRoundedText() {
        double percent = PaymentSettings.getSberPayCommissionPercent();
        String discountText = "";
        if (percent > 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            discountText = df.format(percent);
        }
        return discountText;
    }

    public String getPaymentTypeForClient(int clientId) {
        return PaymentPrefs.getDefaultPaymentType(clientId);
    }

    public boolean hasSbpCard() {
        if (isPaymentSystemAvailable()) {
            for (CardForStorage item : (List<CardForStorage>) getCards()) {
                if (item != null && item.isSbp()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCashOnly(final boolean cash) {
        cashOnly = cash;
    }

    /**
     * When the globally selected type is "cash" in any case and card selection is allowed, the
     * current client's default payment type is removed.
     */
    public final void clearCashPayment() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        String paymentType = PaymentPrefs.getSelectedPaymentType();
        if (clientInfo != null && paymentType.equalsIgnoreCase("cash") && !isCardSelectionDisabled()) {
            PaymentPrefs.removeDefaultPaymentType(clientInfo.getId());
        }
    }

    /**
     * Null unless a card is the chosen method and the options name a used bank card.
     */
    public String getSelectedCardIdValue() {
        PaymentOptions options = getInstance().getPaymentOptions();
        if (options == null) {
            return null;
        }
        if (!options.useCard()) {
            return null;
        }
        CardForStorage usedBankCard = options.getUsedBankCard();
        if (usedBankCard == null) {
            return null;
        }
        return usedBankCard.getCardId();
    }

    public final String getPercentTextUsed() {
        double amount = PaymentSettings.getSbpAdditionalCommission();
        if (amount > 0.0) {
            return String.format(getInstance().getFormatPattern(), Double.valueOf(amount));
        }
        return "";
    }

    public boolean isCardsEnabled() {
        return PaymentSettings.isCardsEnabled();
    }

    /**
     * Only a TRUE result changes anything: every saved card with exactly this id gets the family
     * flag. The result is returned for the map step.
     */
    public final Boolean updateFamilyAvailable(final String cardId, final boolean isFamilyCard, final Boolean result) {
        if (result) {
            for (CardForStorage card : (List<CardForStorage>) getCards()) {
                if (card.getCardId().equals(cardId)) {
                    card.setFamilyAvailable(isFamilyCard);
                }
            }
        }
        return result;
    }

    public void clearOrderDiscount(CreatedOrder order) {
        if (order != null) {
            PaymentPrefs.removeBonusOrderFinished(order.getOrderId());
        }
    }

    public void clearClientCard(String cardId) {
        PaymentPrefs.clearOrderSelection(cardId);
    }

    public int getLimit() {
        return PaymentSettings.getCardLimit();
    }

    /**
     * SBP's commission percent with at most two decimals; zero or below gives an empty string.
     */
    public final String getDiscountRounded() {
        double percent = PaymentSettings.getSbpCommissionPercent();
        String discountRounded = "";
        if (percent > 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            discountRounded = df.format(percent);
        }
        return discountRounded;
    }

    /**
     * Needs the options, implicit bonuses enabled in settings, and implicit bonuses chosen in the
     * options.
     */
    public boolean canUseImplicitBonus() {
        if (paymentOptions == null) return false;
        return isImplicitBonusEnabled() && paymentOptions.isUseImplicitBonuses();
    }

    /**
     * Chooses cashless only when it is the default, a client is known and that client prefers
     * cashless.
     */
    public final void resetCashlessDefault() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (isCashlessAvailable() && clientInfo != null && clientInfo.useCashlessByDefault()) {
            paymentOptions.setUseCashless();
        }
    }

    /**
     * Removes the stored wallet transaction entry for this order id string.
     */
    public void markOrderPaid(String orderId) {
        PaymentPrefs.removeGpayTransaction(orderId);
    }

    /**
     * A null order gives null. A known client of the order who is a family-account simple user
     * pays through the payment gate owner's id; a known other client, an unknown client or a
     * client id of zero or below goes through fetchOrderPayment.
     */
    public final CardPayment createPaymentInternal(final CreatedOrder order, final boolean paySystem) throws IOException {
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientInfoManager.getInstance().getClient(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        return CardPaymentManager.getOrderPayment(clientInfo.getPaymentGateOwnerId(), order, paySystem);
                    }
                    return CardPaymentManager.fetchOrderPayment(order, paySystem);
                }
            }
            return CardPaymentManager.fetchOrderPayment(order, paySystem);
        }
        return null;
    }

    public final String getDeeplinkConstant() {
        return "deeplink";
    }

    /**
     * Opposite of isClientUsingBankCard on the acquiring-hidden setting.
     */
    public boolean isClientUseBankCardFlag() {
        return paymentOptions.isClientUseBankCard() && PaymentSettings.isAcquiringHidden();
    }

    /**
     * Loads the agreement text on subscription, not the cards.
     */
    public Single getCardsLoader() {
        return Single.fromCallable(AgreementTextLoader::loadAgreementText);
    }

    /**
     * Stores the smaller of the given bonus and the total: 300 against total 250 stores 250.
     */
    public void setCorrectedBonus(double correctedBonus) {
        if (paymentOptions != null) {
            paymentOptions.setCorrectedBonusSum(Math.min(correctedBonus, paymentOptions.getTotalSum()));
        }
    }

    public final void removeCardId(String cardId) {
        PaymentPrefs.removeSelectedCardId(cardId);
    }

    /**
     * The same joining as getDiscountText, with the SberPay percent and amount.
     */
    public String getCashbackLabel() {
        String percentCashback = getCashbackRoundedText();
        String amountCashback = getCrossedDiscountText();
        if (!TextUtils.isEmpty(percentCashback) && !TextUtils.isEmpty(amountCashback)) {
            return String.format("%1$s%% + %2$s", percentCashback, amountCashback);
        } else if (!TextUtils.isEmpty(percentCashback)) {
            return String.format("%1$s%%", percentCashback);
        } else if (!TextUtils.isEmpty(amountCashback)) {
            return amountCashback;
        } else {
            return "";
        }
    }

    /**
     * The same joining, with the SBP percent and amount.
     */
    public String getDiscountTextFull() {
        String discount = getDiscountRounded();
        String cashback = getPercentTextUsed();

        String bonus;
        if (!TextUtils.isEmpty(discount) && !TextUtils.isEmpty(cashback)) {
            bonus = String.format("%1$s%% + %2$s", discount, cashback);
        } else if (!TextUtils.isEmpty(discount)) {
            bonus = String.format("%1$s%%", discount);
        } else if (!TextUtils.isEmpty(cashback)) {
            bonus = cashback;
        } else {
            bonus = "";
        }
        return bonus;
    }

    /**
     * One Single is built for each family-account simple user who pays with a bank card and has a
     * non-empty gate owner id. Single.merge subscribes to all of them and emits each refreshed
     * list as it arrives, so lists come in completion order; without such clients a single empty
     * list is emitted.
     */
    public Flowable loadFamilyPayments(final boolean flagCheck) {
        List<ClientInfo> clientInfoList = ClientInfoManager.getInstance().getClients();
        if (clientInfoList != null && !clientInfoList.isEmpty()) {
            List<Single<Object>> observables = new ArrayList<>();
            for (ClientInfo clientInfo : clientInfoList) {
                if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && clientInfo.isFamilyAccountUseBankCard()
                        && clientInfo.getPaymentGateOwnerId() != null && !clientInfo.getPaymentGateOwnerId().isEmpty()) {
                    observables.add(loadFamilyCardsForAll(flagCheck, clientInfo.getPaymentGateOwnerId()));
                }
            }
            if (!observables.isEmpty()) {
                return Single.merge(observables);
            }
        }
        return Flowable.just(new ArrayList<>());
    }

    public void setDeviceInfo(DeviceInfo result) {
        if (paymentOptions != null) {
            paymentOptions.setDeviceInfo(result);
        }
    }

    /**
     * A stored auction price of -1 means none was set for the current crew type.
     */
    public boolean hasAuctionPrice() {
        return getAuctionCost() >= 0;
    }

    public double getLastAuctionPrice() {
        return getAuctionCost();
    }

    public boolean canSelectTariff() {
        return PaymentSettings.canChangePaymentType();
    }

    public boolean isSbpFlag() {
        return sbpFlag;
    }

    public boolean isGooglePayEnabled() {
        return PaymentSettings.isGooglePayEnabled();
    }

    public boolean isQrPaymentEnabled() {
        return PaymentSettings.isQrPaymentEnabled();
    }

    /**
     * A cashless order with a promo name: the card id is left out of its auto payment.
     */
    public boolean isCashlessPromo() {
        return paymentOptions != null && paymentOptions.useCashless() && !TextUtils.isEmpty(getPromoNameValue());
    }

    // Per-order payment entries of a finished order, one stored entry each.
    public void clearPaymentState(long orderId) {
        PaymentPrefs.removeCardPaymentInProgress(orderId);
    }

    public void clearPaymentStatus(long orderId) {
        PaymentPrefs.removeBonusOrderFinished(orderId);
    }

    public void clearPaymentDetails(long orderId) {
        PaymentPrefs.removeOrderPayCardId(orderId);
    }

    public void clearPaymentInfo(String orderId) {
        PaymentPrefs.removeDeviceInfo(orderId);
    }

    public void clearPaymentCache(String orderId) {
        PaymentPrefs.clearOrderSelection(orderId);
    }

    public void clearPaymentParams(long orderId, String vtmKey) {
        PaymentPrefs.removeCashlessChanged(String.valueOf(orderId), vtmKey);
    }

    public void clearPaymentExtras(long orderId, String vtmKey) {
        PaymentPrefs.removeNonAutoPaymentCash(String.valueOf(orderId), vtmKey);
    }

    public void clearPaymentEntries(long orderId) {
        PaymentPrefs.removeOrderWithBonus(orderId);
        PaymentPrefs.removeBonusOptionMax(orderId);
    }

    public void clearPaymentRecords(long orderId) {
        PaymentPrefs.removeOrderPaidByGoogle(orderId);
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id; unlike setClientIdentifier
     * nothing catches it here.
     */
    public void clearOrderPayment(String orderId) {
        PaymentPrefs.removeCachedPaymentId(Long.parseLong(orderId));
    }

    /** The payment tab of the order menu; the server hides it with hide_payment_method. */
    public boolean isFeatureFifteen() {
        return !PaymentSettings.isPaymentMethodHidden();
    }

    /** Only entity clients are listed. No setting in the tree names this flag, so it stays off. */
    public boolean isFeatureTwelfth() {
        return false;
    }

    public boolean isCardAgreementRequired() {
        return PaymentSettings.isAgreementUsed();
    }

    public boolean isBonusOnFinishAllowed() {
        return PaymentSettings.canChangeBonusSumAtFinish();
    }

    /** With acquiring hidden, a card is paid to the driver and counts as cash. */
    public boolean isCardPaymentAsCash() {
        return PaymentSettings.isAcquiringHidden();
    }

    /** Without online card payment, a card is paid at the car's terminal. */
    public boolean isCardTerminalPayment() {
        return !PaymentSettings.isCardPaymentSupported();
    }

    public double getAvailableCashlessSum() {
        return PaymentAvailability.getAvailableCashless();
    }

    /** PaymentService loads the cards' discounts from the payment system when this is on. */
    public boolean isAutoPayEnabled() {
        return PaymentSettings.isCardDiscountsRequestEnabled();
    }

    /** The payment tab is shown and no payment type is chosen yet. */
    public boolean needsPaymentSelection() {
        // Missing options give false.
        return isFeatureFifteen() && paymentOptions != null && !paymentOptions.useCash() && !paymentOptions.useCashless()
                && !paymentOptions.useCashlessAndCash() && !paymentOptions.useCard() && !paymentOptions.useGooglePay()
                && !paymentOptions.useSberPay() && !paymentOptions.useSbpPay() && !paymentOptions.useQR();
    }

    /** Drops the bonus reservation of the current order. */
    public void releaseBonus() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            clearOrderState(order.getOrderId());
        }
    }

    public boolean isBonusPayment() {
        return paymentOptions != null && paymentOptions.useBonus();
    }

    /** A family member's card pays through the owner's payment gate. */
    public Flowable startFamilyCardPayment(final String ownerId, final String cardId, final double sum) {
        // fromCallable makes the request on each subscription and emits the one payment; the promo
        // name from the options goes last.
        return Flowable.fromCallable(() -> CardPaymentManager.payByCardWithPromo(ownerId, cardId, sum, getPromoNameValue()));
    }

    /** The card saved for the order, else the given one. */
    public String resolveOrderCard(String orderId, String cardId) {
        String saved = getCardIdByOrder(orderId, VtmCityManager.getInstance().getSelectedVtmKey());
        return TextUtils.isEmpty(saved) ? cardId : saved;
    }

    /**
     * Confirms the payment on subscription with the given code through
     * CardPaymentManager.confirmPayment, the call createCardPayment also makes.
     */
    public Single confirmCardPayment(final String paymentId, final String code) {
        return Single.fromCallable(() -> CardPaymentManager.confirmPayment(paymentId, code));
    }

    /** A card, Google Pay, SberPay or SBP payment is chosen. */
    public boolean isExternalPaymentSelected() {
        return paymentOptions != null && (paymentOptions.useCard() || paymentOptions.useGooglePay()
                || paymentOptions.useSberPay() || paymentOptions.useSbpPay());
    }

    /** The current order's SBP payment went through (its paid flag is set). */
    public boolean isSbpPaid() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return paymentOptions != null && paymentOptions.useSbpPay() && order != null && isOrderEligible(order.getOrderId());
    }

    public boolean isQrPaymentUsed() {
        return paymentOptions != null && paymentOptions.useQR();
    }

    /** A QR payment of the current order is started and not yet finished. */
    public boolean isQrPaymentPending() {
        return isQrPaymentUsed() && isOrderPaymentStarted();
    }
}
