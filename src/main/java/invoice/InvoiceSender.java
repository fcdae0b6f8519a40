/*
 * Sends an invoice to the API and turns the reply into a boolean or one of two exceptions. It
 * validates the parameters, converts them to a JSON tree and posts them with the stored phone. A
 * missing, failed or bodiless HTTP response gives false, and code 0 gives true.
 */
package invoice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;

import api.client.ObsavanApiClient;
import config.AuthManager;
import logging.ErrorLogger;

import retrofit2.Response;

/**
 * Класс отправки квитанций
 */
public abstract class InvoiceSender {

    /**
     * Получает квитанцию [по телу квитанции] и отправляет ее в систему, при необходимости возвращает ошибку.
     * @param invoiceParams - тело квитанции
     * @return - статус ответа системы
     * @throws Exception - Все ошибки
     */
    public static boolean sendInvoice(final CreateInvoiceParam invoiceParams) throws Exception {
        if (invoiceParams == null) {
            throw new Exception("Request param can't be null");
        }
        if (!invoiceParams.isValid()) {
            throw new Exception("Request param can't be empty");
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        // The object is turned into a Gson string and parsed back, so the request body is a
        // JsonObject tree of its fields.
        JsonObject requestBody = JsonParser.parseString(new Gson().toJson(invoiceParams)).getAsJsonObject();
        Response<JsonObject> bodyResponse = ObsavanApiClient
                .getInstance()
                .createInvoiceForPayment(phone, requestBody);

        if (bodyResponse == null || !bodyResponse.isSuccessful() || bodyResponse.body() == null) {
            return false;
        }

        JsonObject responseMessage = bodyResponse.body();

        try {
            // A missing "code" makes get return null, so the NullPointerException is caught below,
            // logged, and false is returned.
            int code = responseMessage.get("code").getAsInt();

            if (code == 162) {
                throw new InvoiceLimitException();
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else {
                // Any other code, for example 5, returns false without logging.
                return code == 0;
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | NumberFormatException e) {
            ErrorLogger.getInstance().logError(e);
        }

        return false;
    }

    /**
     * Thrown when the response code is 162. It carries no message.
     */
    public static class InvoiceLimitException extends Exception {
    }
}
