/*
 * Builds the Google Pay API request JSON: a base object with API version 2.0, to which card
 * payment settings are added, and for payment requests also transaction and merchant info. The
 * card method allows 3DS cryptogram auth on Visa and Mastercard and asks for gateway tokenization.
 * The gateway name and merchant id come from the GatewayConfig set through setCallback.
 * setCallback must be called before any card method is built, since getGatewayParameters reads
 * callback directly.
 */
package app.payment4;

import android.text.TextUtils;

import java.util.Locale;

import androidx.annotation.NonNull;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.NumberUtils2;

import app.payment.PaymentManager;

/**
 * Создание JSON объектов запросов для Google Pay
 */
public class PaymentRequestFactory {

    /**
     * Supplies the gateway name and merchant id; null until setCallback runs.
     */
    public GatewayConfig callback;

    public void setCallback(GatewayConfig callback) {
        this.callback = callback;
    }

    @NonNull
    public final JsonArray getAuthMethods() {
        JsonArray allowedAuthMethods = new JsonArray();
        allowedAuthMethods.add("CRYPTOGRAM_3DS");
        return allowedAuthMethods;
    }

    @NonNull
    public final JsonArray getCardNetworks() {
        JsonArray allowedCardNetworks = new JsonArray();
        allowedCardNetworks.add("VISA");
        allowedCardNetworks.add("MASTERCARD");
        return allowedCardNetworks;
    }

    @NonNull
    public final JsonObject getBaseRequest() {
        // Each call returns a new object, so the readiness and payment requests can add fields
        // without touching each other.
        JsonObject baseRequest = new JsonObject();
        baseRequest.addProperty("apiVersion", 2);
        baseRequest.addProperty("apiVersionMinor", 0);

        return baseRequest;
    }

    @NonNull
    public final JsonObject getCardPaymentMethod() {
        // Shared by both requests, so a change here affects the readiness check and the payment
        // alike.
        JsonObject cardPaymentMethod = new JsonObject();
        cardPaymentMethod.addProperty("type", "CARD");

        JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", getAuthMethods());
        parameters.add("allowedCardNetworks", getCardNetworks());

        // Optionally, you can add billing address/phone number associated with a CARD payment method.
        parameters.addProperty("billingAddressRequired", false);

        cardPaymentMethod.add("parameters", parameters);

        cardPaymentMethod.add("tokenizationSpecification", getTokenizationSpecification());

        return cardPaymentMethod;
    }

    @NonNull
    public final JsonObject getTokenizationSpecification() {
        JsonObject tokenizationSpec = new JsonObject();
        // PAYMENT_GATEWAY makes Google Pay return a token meant for the named gateway rather than
        // raw card data.
        tokenizationSpec.addProperty("type", "PAYMENT_GATEWAY");
        tokenizationSpec.add("parameters", getGatewayParameters());
        return tokenizationSpec;

    }

    public JsonObject getIsReadyToPayRequest() {
        // Used to ask whether the user can pay; it holds only the version and the allowed methods,
        // with no amount.
        JsonObject isReadyToPayRequest = getBaseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(getCardPaymentMethod());
        isReadyToPayRequest.add("allowedPaymentMethods", allowedPaymentMethods);

        return isReadyToPayRequest;
    }

    @NonNull
    public final JsonObject getMerchantInfo() {
        JsonObject merchantInfo= new JsonObject();
        merchantInfo.addProperty("merchantName", "Example Merchant");
        return merchantInfo;
    }

    /**
     * Provide Google Pay API with a payment amount, currency, and amount status.
     *
     * @return information about the requested payment.
     */
    @NonNull
    public final JsonObject getTransactionInfo(double priceToPay) {
        // currencyCode is the upper-cased getCurrencySymbol value and countryCode the upper-cased
        // getBonusLabel value; countryCode is added only when non-empty.
        String currencyCode = PaymentManager.getInstance().getCurrencySymbol().toUpperCase();
        String countryCode = PaymentManager.getInstance().getBonusLabel().toUpperCase();
        // totalPriceLabel carries the formatBonus text, while totalPrice below carries the plain
        // number.
        String price = PaymentManager.getInstance().formatBonus(priceToPay);

        JsonObject transactionInfo = new JsonObject();
        // The value is the already rounded double with exactly two decimals, e.g. 100.0 gives "100.00" and
        // 150.5 gives "150.50".
        transactionInfo.addProperty("totalPrice", String.format(Locale.US, "%.2f", priceToPay));
        transactionInfo.addProperty("totalPriceStatus", getTotalPriceStatus());
        transactionInfo.addProperty("currencyCode", currencyCode);
        transactionInfo.addProperty("totalPriceLabel", price);
        if (!TextUtils.isEmpty(countryCode)) {
            transactionInfo.addProperty("countryCode", countryCode);
        }
        return transactionInfo;
    }

    @NonNull
    public final String getTotalPriceStatus() {
        // ESTIMATED tells Google Pay that the total may still change.
        return "ESTIMATED";
    }

    @NonNull
    public final JsonObject getGatewayParameters() {
        JsonObject params = new JsonObject();
        params.addProperty("gateway", callback.getGateway());
        params.addProperty("gatewayMerchantId", callback.getGatewayMerchantId());
        return params;
    }

    public JsonObject getPaymentDataRequest(double priceToPay) {
        JsonObject paymentDataRequest = getBaseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(getCardPaymentMethod());
        paymentDataRequest.add("allowedPaymentMethods", allowedPaymentMethods);
        // Rounded to two decimals before transactionInfo is built, and it is then printed with
        // exactly two decimals.
        priceToPay = NumberUtils2.round(priceToPay, 2);
        paymentDataRequest.add("transactionInfo", getTransactionInfo(priceToPay));
        paymentDataRequest.add("merchantInfo", getMerchantInfo());

        // No email is requested, just as the card method asks for no billing address.
        paymentDataRequest.addProperty("emailRequired", false);
        return paymentDataRequest;
    }

    public PaymentsClient createPaymentsClient(){
        // Uses the production Wallet environment rather than the test one; the light theme styles
        // the Google Pay sheet.
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .build();

        return Wallet.getPaymentsClient(ObsavanApplication.instance(), walletOptions);
    }
}
