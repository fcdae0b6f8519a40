/*
 * Holds the choices made while setting up a timed booking: comment, duration, start date, waiting
 * time, crew and flags, mostly as public fields with getters and setters. Addresses, the departure
 * address and the departure timezone are not stored here. Each call reads them from OrderFacade's
 * uncreated order, so they reflect that order's current state. JaldaToOrderRequest reads this
 * object to build its request.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.ordertime.OrderTimeManager;

public class JaldaToParams {

    public String comment;
    public int timeOffset;
    public int durationMinutes;
    public UUID uuid;
    /**
     * The params start as a now-booking, and startDate defaults to the time this object was
     * created.
     */
    public boolean timeNow = true;
    public Date startDate = new Date();
    public int waitingTime;
    public boolean autoAccept = true;
    /**
     * Defaults to one hour, and the request multiplies this by 60 rather than using
     * durationMinutes.
     */
    public int durationHours = 1;
    public boolean confirmed;
    public long orderId;

    public CrewInfo crew;

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
    }

    /**
     * Returns a raw List from the uncreated order, or null when there is none, and callers treat
     * its items as AddressBeforeCreating.
     */
    public List getAddresses() {
        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            return uncreatedOrder.getAddresses();
        }
        return null;
    }

    public long getId() {
        return orderId;
    }

    /**
     * The departure address in the form a created order holds it; null without one.
     */
    public AddressAfterCreating getFirstAddress() {
        final AddressBeforeCreating departure = getDepartureAddress();
        // Converted with a false flag, while JaldaToOrderRequest converts its addresses with true.
        return departure != null ? new AddressAfterCreating(departure, false) : null;
    }

    public String getComment() {
        return comment;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public UUID getUuid() {
        return uuid;
    }

    public AddressBeforeCreating getDepartureAddress() {
        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            return uncreatedOrder.getDepartureAddress();
        }
        return null;
    }

    public Date getStartDate() {
        // Places the stored startDate into a calendar for the departure timezone and returns its
        // time.
        return OrderTimeManager.getInstance().calendarInZone(startDate, getDepartureTimezone()).getTime();
    }

    public String formatStartTime() {
        // Gives 14 digits: four for the year, then two each for month, day, hour, minute and
        // second. Locale.US keeps the digits ASCII.
        final SimpleDateFormat startTimeSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return startTimeSimpleDateFormat.format(getStartDate());
    }

    public ObsavanTimeZone getDepartureTimezone() {
        // Unlike getAddresses, this does not check for a missing uncreated order, so getStartDate
        // and formatStartTime need one to exist.
        return OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public int getDurationHours() {
        return durationHours;
    }

    public CrewInfo getCrew() {
        return crew;
    }

    /**
     * Returns true only if there is at least one address and every non-null address has
     * coordinates. Null entries are skipped, so a list of only nulls gives true, while no order or
     * an empty list gives false.
     */
    public boolean hasAllCoordinates() {
        final List<AddressBeforeCreating> addresses;
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            addresses = OrderFacade.getInstance().getUncreatedOrder().getAddresses();
        } else {
            addresses = null;
        }

        if (addresses != null && !addresses.isEmpty()) {
            for (AddressBeforeCreating address : addresses) {
                if (address == null) {
                    continue;
                }
                if (!address.withCoordinates()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean isTimeNow() {
        return timeNow;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setId(long id) {
        this.orderId = id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setStartDate(Date startDate) {
        // Stored moved back from the departure zone, not as passed.
        this.startDate = OrderTimeManager.getInstance().startOfDay(startDate);
    }

    public void setTimeNow(boolean timeNow) {
        this.timeNow = timeNow;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public void setDurationHours(int durationHours) {
        this.durationHours = durationHours;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }
}
