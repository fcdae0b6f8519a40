/*
 * Caches and fetches road event types and road events through RoadEventsLoader, keyed by the
 * stored phone and the selected VTM key. Event types come from a Single that stores them in
 * eventTypes; after that, later calls reuse the stored list and findEventType searches it. Events
 * come from a Flowable that refetches on a timer and keeps only the active ones, which getEvents
 * reads back. A new event is sent in two steps: a caller stores a RoadEventCreateRequest with
 * setCreateRequest, then subscribes to createRoadEventSingle, which clears the request after a
 * true result. All of this state lives on the instance shared through getInstance.
 */
package crew.gps;

import com.zenrenix.obsavan.provider.road_events_provider.internal.RoadEventsConfig;
import com.zenrenix.obsavan.provider.road_events_provider.internal.RoadEventsHelper;
import com.zenrenix.obsavan.provider.road_events_provider.internal.RoadEventsLoader;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventType;

import config.AuthManager;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.vtm.selection.VtmCityManager;

public class RoadEventsRepository {

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed repository to other threads.
     */
    public static volatile RoadEventsRepository instance;
    public final RoadEventsConfig storage;
    /**
     * Holds only the active subset from the latest poll, and stays null until the first poll
     * completes.
     */
    public List events;
    public List eventTypes;
    public RoadEventCreateRequest createRequest;
    /**
     * This flag is only stored and returned through setUpdating and isUpdating; no method here
     * reads it to change its behaviour.
     */
    public boolean updating;

    public static RoadEventsRepository getInstance() {
        if (instance == null) {
            synchronized (RoadEventsRepository.class) {
                if (instance == null) {
                    instance = new RoadEventsRepository();
                }
            }
        }
        return instance;
    }

    public RoadEventsRepository() {
        storage = new RoadEventsConfig();
    }

    public boolean hasDatabase() {
        return storage.isEnabled();
    }

    public Single loadEventTypesSingle() {
        // Both keys are read when the Single is built, not when it is subscribed, so a later
        // change of phone or city does not affect a Single already returned.
        final String vhpKey = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        // Event types are loaded once and then served from memory
        if (eventTypes == null) {
            // fromCallable turns an IOException from loadEventTypes into an error of the Single
            // instead of a throw at the call site.
            Single loader = Single.fromCallable(() -> loadEventTypes(vhpKey, vtmKey));
            // Storing the result makes later calls take the Single.just branch. Two calls made
            // before the first load finishes both fetch, and the last result stored wins.
            return loader.map(result -> setEventTypes((List) result));
        }

        return Single.just(eventTypes);
    }

    public static List loadEventTypes(String vhpKey, String vtmKey) throws IOException {
        return RoadEventsLoader.getRoadEventTypes(vhpKey, vtmKey);
    }

    public final List setEventTypes(List eventTypes) {
        this.eventTypes = eventTypes;
        return eventTypes;
    }

    // Reloads the road events right away and then every 10 seconds
    public Flowable loadEventsPeriodically() {
        final String vhpKey = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        Flowable obs = Flowable.interval(0L, 10L, TimeUnit.SECONDS);
        // Each tick fetches synchronously. An IOException ends the Flowable with an error, which
        // stops the polling. The tick number is passed to loadEvents, which does not use it.
        return obs.map(tick -> loadEvents(vhpKey, vtmKey, (Long) tick))
                .map(list -> setEvents((List) list));
    }

    public RoadEventCreateRequest getCreateRequest() {
        return createRequest;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setCreateRequest(RoadEventCreateRequest createRequest) {
        this.createRequest = createRequest;
    }

    /**
     * Never returns null: before the first poll it returns a new empty list, not a stored one.
     */
    public List getEvents() {
        if (events != null) return events;
        return new ArrayList<>();
    }

    public static List loadEvents(String vhpKey, String vtmKey, Long tick) throws IOException {
        List r;
        r = RoadEventsLoader.getRoadEvents(vhpKey, vtmKey);
        return r;
    }

    /**
     * Caches only the active events filtered by RoadEventsHelper, but returns the unfiltered list,
     * so subscribers of loadEventsPeriodically see every event while getEvents sees the active
     * ones.
     */
    public final List setEvents(List events) {
        this.events = RoadEventsHelper.filterActive(events);
        return events;
    }

    public final Boolean createRoadEvent(String vhpKey, String vtmKey) throws IOException {
        // Reads createRequest at call time, so it sends whatever request is stored when the Single
        // runs, not when it was built.
        return RoadEventsLoader.createRoadEvent(createRequest, vhpKey, vtmKey);
    }

    public final Boolean clearRequestOnSuccess(Boolean result) {
        // Only a true result clears the pending request, so after false the same request stays
        // stored and can be sent again.
        if (result) createRequest = null;
        return result;
    }

    public Single createRoadEventSingle() {
        final String vhpKey = AuthManager.getInstance().getStoredPhone();
        final String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        Single creator = Single.fromCallable(() -> createRoadEvent(vhpKey, vtmKey));
        return creator.map(result -> clearRequestOnSuccess((Boolean) result));
    }

    /**
     * A linear search by id. It returns null both when the types are not loaded yet and when no id
     * matches.
     */
    public RoadEventType findEventType(long id) {
        if (eventTypes == null) return null;
        for (RoadEventType e : (List<RoadEventType>) eventTypes) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public List getEventTypes() {
        return eventTypes;
    }

    public boolean isUpdating() {
        return updating;
    }
}
