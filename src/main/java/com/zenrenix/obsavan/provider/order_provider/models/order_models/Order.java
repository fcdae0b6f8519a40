/*
 * Read view shared by order objects: ids, assigned crew, state texts, departure and destination
 * addresses, flight number and timing strings, with Type telling uncreated orders from created
 * ones.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.Address;

@Keep
public interface Order {
    long getOrderId();
    CrewInfo getAssignedCrew();
    int getClientId();
    int getCrewGroupId();
    String getState();
    String getStateDesc();
    String getSourceTimeInPrettyFormat();
    String getTimeLeftBeforeArrival();
    Type getType();
    boolean isCrewAssigned();
    Address getDepartureAddress();
    Address getDestinationAddress();
    String getFlightNumber();
    boolean isPrior();
    void setFlightNumber(String flightNumber);

    enum Type {
        UNCREATED, CREATED;

        /**
         * Builds a new array on each call, listing UNCREATED then CREATED.
         */
        public static Type[] getValues() {
            return new Type[] { UNCREATED, CREATED };
        }
    }
}
