/*
 * Holds the fields of an order being composed, plus the server's reply to the create request, as a
 * mutable bean. The fields are public and also have plain setters and getters, so callers may use
 * either. isEmpty reports whether the form still has no user input, and the six is...Error
 * predicates classify a failed create by reading the error source stored in responseData.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class OrderFormState {
    public String destinationAddress;
    public List intermediateAddresses;
    public String sourceAddress;
    public String comment;
    public int passengerCount;
    /**
     * Defaults to the moment the object is constructed, so a fresh form already has a creation
     * time.
     */
    public Date creationTime = new Date();
    public String tariffName;
    /**
     * Holds the data part of the create-order reply, and is the only field the error predicates
     * below read; it stays null until setResponseData is called.
     */
    public OrderForCreatingResponse.Data responseData;
    public String clientPhone;
    public List attributeErrors;
    public boolean fixedPrice;
    public boolean prepayRequired;
    public String paymentErrorCode;
    public CrewInfo crewInfo;

    public boolean cashless;
    public boolean bonusUsed;
    public boolean cardPayment;

    /**
     * A null argument is replaced with the current time, so after this setter runs the field is
     * never null.
     */
    public void setCreationTime(Date creationTime) {
        if (creationTime != null) {
            this.creationTime = creationTime;
        } else {
            this.creationTime = new Date();
        }
    }

    public void setResponseData(OrderForCreatingResponse.Data responseData) {
        this.responseData = responseData;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public void setAttributeErrors(
            List attributeErrors) {
        this.attributeErrors = attributeErrors;
    }

    public void setPaymentErrorCode(String paymentErrorCode) {
        this.paymentErrorCode = paymentErrorCode;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setPrepayRequired(boolean prepayRequired) {
        this.prepayRequired = prepayRequired;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setBonusUsed(boolean bonusUsed) {
        this.bonusUsed = bonusUsed;
    }

    public void setCardPayment(boolean cardPayment) {
        this.cardPayment = cardPayment;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public List getIntermediateAddresses() {
        return this.intermediateAddresses;
    }

    public String getSourceAddress() {
        return this.sourceAddress;
    }

    public String getComment() {
        return this.comment;
    }

    public int getPassengerCount() {
        return this.passengerCount;
    }

    public Date getCreationTime() {
        return this.creationTime;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public List getAttributeErrors() {
        return attributeErrors;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public boolean getFixedPrice() {
        return fixedPrice;
    }

    /**
     * True only when every input field is still at its default: all the listed references are
     * null, passengerCount is 0 and the four payment flags are false. creationTime, fixedPrice,
     * paymentErrorCode and crewInfo are not checked, so a form with only those set still counts as
     * empty.
     */
    public boolean isEmpty() {
        return Objects.isNull(this.sourceAddress)
                && Objects.isNull(this.destinationAddress)
                && this.passengerCount == 0
                && Objects.isNull(this.intermediateAddresses)
                && Objects.isNull(this.comment)
                && Objects.isNull(this.clientPhone)
                && Objects.isNull(this.tariffName)
                && Objects.isNull(this.attributeErrors)
                && Objects.isNull(this.responseData)
                && !this.cashless
                && !this.bonusUsed
                && !this.prepayRequired
                && !this.cardPayment;
    }

    public boolean getPrepayRequired() {
        return this.prepayRequired;
    }

    public boolean getCashless() {
        return this.cashless;
    }

    public boolean getBonusUsed() {
        return this.bonusUsed;
    }

    public boolean getCardPayment() {
        return this.cardPayment;
    }

    /**
     * Each of these predicates returns false while responseData is null. Otherwise it compares the
     * single errorSource value with one constant, so at most one of them is true for a given
     * response.
     */
    public boolean isAttributesError() {
        return responseData != null
                && responseData.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
    }

    public boolean isClientError() {
        return responseData != null
                && responseData.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
    }

    public boolean isCrewGroupError() {
        return responseData != null
                && responseData.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
    }

    public boolean isDestinationAddressError() {
        return responseData != null
                && responseData.errorSource
                    == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
    }

    public boolean isSourceAddressError() {
        return responseData != null
                && responseData.errorSource
                    == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
    }

    public boolean isSourceTimeError() {
        return responseData != null
                && responseData.errorSource
                    == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
    }

    public void setIntermediateAddresses(List intermediateAddresses) {
        this.intermediateAddresses = intermediateAddresses;
    }

    public void setFixedPrice(boolean fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }
}
