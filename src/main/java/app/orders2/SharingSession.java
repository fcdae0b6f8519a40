/*
 * Pairs a sharing car with a session UUID; both fields are public and can also be set through
 * setters.
 */
package app.orders2;

import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;

import java.util.UUID;

public class SharingSession {
    public SharingCarsModel car;

    public UUID sessionUuid;

    /**
     * Returns 0 when no car is set, so callers get a number instead of a null dereference.
     */
    public long getCarId() {
        if (car != null) return car.getCarId();
        return 0;
    }

    public UUID getSessionUuid() {
        return sessionUuid;
    }

    public SharingCarsModel getCar() {
        return car;
    }

    public void setSessionUuid(UUID sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public void setCar(SharingCarsModel car) {
        this.car = car;
    }
}
