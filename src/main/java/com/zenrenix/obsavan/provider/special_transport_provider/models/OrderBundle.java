/*
 * Holds one special-transport order bundle as plain fields, each set through its own setter. The
 * addresses and requirements lists start empty rather than null. The state is read two ways: isNew
 * is true only for NEW, while getStateDesc gives CONFIRMED and COMPLETED their own strings and
 * shows anything else, null included, with the new-state text. getStateDesc reads its strings
 * through the application's single instance, so that instance must exist when it is called.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import java.util.ArrayList;
import java.util.List;

/**
 * One order bundle of the server's list (order_bundles), filled by OrderBundleDeserializer.
 * departureTimezone is not sent: the time manager fills it for display.
 */
@Keep
public class OrderBundle {

    /**
     * The three states a bundle can carry; a bundle whose state was never set holds none of them.
     */
    public enum State {
        NEW,
        CONFIRMED,
        COMPLETED
    }

    private int id;
    private int typeId;
    private String startTime;
    /**
     * Plain int, 0 until setDuration is called.
     */
    private int duration;
    /**
     * Starts as an empty list, so a bundle that never gets addresses still returns a list.
     * setAddresses keeps the list object it is given, null included.
     */
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    private String comment;
    private State state;
    /**
     * Same rule as addresses: empty at first, replaced wholesale by setRequirements.
     */
    private List<Requirement> requirements = new ArrayList<>();
    private ObsavanTimeZone departureTimezone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * A null state gives false here, even though getStateDesc shows that state with the new-state
     * text.
     */
    public boolean isNew() {
        return state == State.NEW;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * Text of the state for the bundle list; an unknown (null) state reads as new.
     */
    public String getStateDesc() {
        // Enum constants compare by reference, so a null state passes both checks without an
        // exception and reaches the last return.
        if (state == State.CONFIRMED) {
            return ObsavanApplication.instance().getString(R.string.bundle_state_confirmed_desc);
        } else if (state == State.COMPLETED) {
            return ObsavanApplication.instance().getString(R.string.bundle_state_completed_desc);
        }
        return ObsavanApplication.instance().getString(R.string.bundle_state_new_desc);
    }
}
