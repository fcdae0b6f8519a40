/*
 * Gson model of one balance operation: its id, whether money came in or went out, its kind, name,
 * creation time, order, sum and links to the operation it cancels or was cancelled by. The enums
 * map JSON strings through @SerializedName, and @Keep stops code shrinking from removing or
 * renaming what that mapping needs. Equality and hashing use only the operation id.
 */
package com.zenrenix.obsavan.provider.client_info_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@Keep
public class AccountHistoryItem {
    /**
     * Holds an int account kind as given, and nothing checks it against BONUS (1) or CASHLESS (0).
     */
    @Keep
    public static class AccountKind {
        public static int BONUS = 1;
        public static int CASHLESS = 0;

        private final int value;
        public AccountKind(int value) {
            this.value = value;
        }

        public int getAccountKind() {
            return this.value;
        }
    }

    /**
     * Under Gson's default enum handling, a JSON value outside these names is read as null.
     */
    @Keep
    public enum OperationType {
        // Поступление средств на счет
        @SerializedName("receipt")
        RECEIPT,
        // Списание средств со счета
        @SerializedName("expense")
        EXPENSE,
    }

    /**
     * An unlisted kind string is read as null and does not become OTHER, so OTHER comes only from
     * an explicit "other".
     */
    @Keep
    public enum OperationKind {
        // Операция, связанная с оплатой поездки
        @SerializedName("order_payment")
        ORDER_PAYMENT,
        // Операция, связанная с дополнительными операциями для поездки
        @SerializedName("order_extra_operations")
        ORDER_EXTRA_OPERATIONS,
        @SerializedName("referral")
        REFERRAL,
        @SerializedName("referrer")
        REFERRER,
        @SerializedName("promo_code")
        PROMO_CODE,
        @SerializedName("cancel_order_penalty")
        CANCEL_ORDER_PENALTY,
        @SerializedName("replenish_balance")
        REPLENISH_BALANCE,
        @SerializedName("passed_poll_bonus")
        PASSED_POLL_BONUS,
        @SerializedName("completed_achievement")
        COMPLETED_ACHIEVEMENT,
        @SerializedName("new_address_bonus")
        NEW_ADDRESS_BONUS,

        // Операции, которые не были добавлены в список выше
        @SerializedName("other")
        OTHER,
    }

    /**
     * This is the only field in equals and hashCode, so two items with the same id are equal even
     * when every other field differs.
     */
    @SerializedName("id")
    protected int operationId;

    @SerializedName("oper_type")
    protected OperationType operationType;

    @SerializedName("kind")
    protected OperationKind operationKind;

    @SerializedName("name")
    protected String name;

    @SerializedName("create_time")
    protected String createTime;

    @SerializedName("order_id")
    protected long orderId;

    @SerializedName("sum")
    protected double sum;

    /**
     * With the no-argument constructor these stay 0 when the JSON leaves them out, and so do
     * orderId and sum.
     */
    @SerializedName("cancelled_oper_id")
    protected long cancelledOperId;

    @SerializedName("cancelled_by_oper_id")
    protected long cancelledByOperId;

    /**
     * Gson creates the object through this constructor, then fills the fields from JSON.
     */
    public AccountHistoryItem() {
    }

    /**
     * The arguments run in a different order from the fields: sum comes before operationType, and
     * name comes last.
     */
    public AccountHistoryItem(int operationId, String createTime, double sum, OperationType operationType, long orderId,
                              long cancelledOperId, long cancelledByOperId, OperationKind operationKind, String name) {
        this.operationId = operationId;
        this.createTime = createTime;
        this.sum = sum;
        this.operationType = operationType;
        this.orderId = orderId;
        this.cancelledOperId = cancelledOperId;
        this.cancelledByOperId = cancelledByOperId;
        this.operationKind = operationKind;
        this.name = name;
    }

    public long getCancelledByOperId() {
        return cancelledByOperId;
    }

    public long getCancelledOperId() {
        return cancelledOperId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getName() {
        return name;
    }

    public int getOperationId() {
        return operationId;
    }

    public OperationKind getOperationKind() {
        return operationKind;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public long getOrderId() {
        return orderId;
    }

    public double getSum() {
        return sum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountHistoryItem that = (AccountHistoryItem) o;
        return operationId == that.operationId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(operationId);
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the sum, time, order and cancellation links.
        return "AccountHistoryItem{" +
                "operationId=" + operationId +
                ", operationType=" + operationType +
                ", operationKind=" + operationKind +
                ", name=" + name +
                '}';
    }
}
