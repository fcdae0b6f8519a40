/*
 * Tracks one payment attempt for an order as string fields, and every check is driven by the
 * status string. The status helpers compare status with fixed values, and canInitiateTransaction
 * allows a new attempt only when the status is outside the active and successful ones. getFake
 * builds a placeholder with a status saying no payment exists. isFake detects that status, and it
 * still allows a new transaction.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@SuppressWarnings("unused")
@Keep
public class CardPayment {

    /**
     * The placeholder status from getFake; it is not among the statuses that block
     * canInitiateTransaction.
     */
    private static final String NOT_EXIST = "not_exist";
    private static final String CREATED_STATUS = "created";
    private static final String PENDING_STATUS = "pending";
    public static final String WAITING_CONFIRM_STATUS = "waiting_confirm";
    private static final String WAITING_ORDER_END_STATUS = "waiting_order_end";
    private static final String HOLDED_STATUS = "holded";
    /**
     * These two are package-private, so other classes in this package can compare against them.
     */
    static final String SUCCESS_STATUS = "success";
    static final String FAILED_STATUS = "failed";
    private static final String CANCELLED_STATUS = "cancelled";
    /**
     * Public values that callers compare with getConfirmation().
     */
    public static final String CONFIRMATION_AMOUNT = "amount";
    public static final String CONFIRMATION_WEB = "web_form";

    private String amount;

    private String cardId;

    private String commission;

    private String confirmation;

    private String confirmationPath;

    private String created;

    private String currency;

    private String description;

    private String failedCode;

    private String failedReason;

    private String finished;

    private String orderId;

    private String paymentId;

    private String status;

    /**
     * Every field stays null except status.
     */
    static public CardPayment getFake() {
        CardPayment payment = new CardPayment();
        payment.status = NOT_EXIST;

        return payment;
    }

    /**
     * A null status blocks a new transaction, and so do created, pending, waiting_confirm,
     * waiting_order_end, holded and success. Any other value allows one, such as "failed",
     * "cancelled", "not_exist" or an unknown string.
     */
    public boolean canInitiateTransaction() {
        return status != null && !status.equals(CREATED_STATUS) &&
                !status.equals(PENDING_STATUS) && !status.equals(WAITING_CONFIRM_STATUS) &&
                 !status.equals(WAITING_ORDER_END_STATUS) &&
                !status.equals(HOLDED_STATUS) && !status.equals(SUCCESS_STATUS);
    }

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedCode() {
        return failedCode;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Each status check returns false for a null status and compares with case.
     */
    public boolean isCreated() {
        return status != null && status.equals(CREATED_STATUS);
    }

    public boolean isFailed() {
        return status != null && status.equals(FAILED_STATUS);
    }

    public boolean isFake() {
        return status != null && status.equals(NOT_EXIST);
    }

    public boolean isPending() {
        return status != null && status.equals(PENDING_STATUS);
    }

    public boolean isSuccessful() {
        return status != null && status.equals(SUCCESS_STATUS);
    }

    public boolean isTransactionInProgress() {
        // Only created and pending count as in progress. waiting_confirm, waiting_order_end and
        // holded do not, though they still block canInitiateTransaction.
        return status != null && (status.equals(CREATED_STATUS) || status.equals(PENDING_STATUS));
    }

    public boolean isWaitingConfirmation() {
        return status != null && status.equals(WAITING_CONFIRM_STATUS);
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFailedCode(String failedCode) {
        this.failedCode = failedCode;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @NonNull
    @Override
    public String toString() {
        // Empty or null values print as "null"; card id, payment id and failure details are left
        // out.
        return "CardPayment: orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null")
                + ", status = " + (!TextUtils.isEmpty(status) ? status : "null")
                + ", amount = " + (!TextUtils.isEmpty(amount) ? amount : "null")
                + ", commission = " + (!TextUtils.isEmpty(commission) ? commission : "null")
                + ", currency = " + (!TextUtils.isEmpty(currency) ? currency : "null");
    }
}
