/*
 * Collects the details of one past order through plain getters and setters; phoneExists is the
 * only method that computes anything. Every field starts at its Java default until it is set, so a
 * 0 id, a null list, null feedback or null payment options mean the value was not filled in.
 * Driver info, partner info, phone and client type can be set here but have no getter; the phone
 * is seen only through phoneExists.
 */
package com.zenrenix.obsavan.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

import java.util.List;

/**
 * What the order's state adds to a history item once its details are loaded
 * (OrdersHistoryManager.applyOrderState).
 */
@Keep
public class OrderDetails {

    /**
     * Ids are plain ints, so "not set" and 0 look the same.
     */
    private int crewId;
    private int driverId;
    private String driverInfo;
    private String partnerInfo;
    /**
     * The list is stored as given, without a copy, so changes the caller makes to it later show up
     * here.
     */
    private List<FiscalOperation> fiscalOperations;
    private Feedback feedback;
    private List<RequirementState> requirements;
    private int crewGroupId;
    private int clientId;
    private String abortReason;
    private String phone;
    /**
     * Stays 0 until setDurationMinutes is called, which is indistinguishable from a zero-minute
     * trip.
     */
    private int durationMinutes;
    private boolean sharing;
    /**
     * Null until setPaymentOptions is called; callers of getPaymentType must check for that first.
     */
    private OrderHistoryPaymentOptions paymentOptions;
    private String clientName;
    private String clientType;

    public int getCrewId() {
        return crewId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    public void setPartnerInfo(String partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public void setFiscalOperations(List<FiscalOperation> fiscalOperations) {
        this.fiscalOperations = fiscalOperations;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** True when the order carries the driver's phone. */
    public boolean phoneExists() {
        // Both null and "" give false, so a phone set to "" counts as missing and "123" counts as
        // present.
        return phone != null && !phone.isEmpty();
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public boolean isSharing() {
        return sharing;
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    public OrderHistoryPaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public void setPaymentOptions(OrderHistoryPaymentOptions paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
