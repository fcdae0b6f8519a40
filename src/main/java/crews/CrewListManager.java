/*
 * Holds the process-wide crew state: `crews`, the full list, and `filteredCrews`, the subset the
 * screens read. The load methods wrap CrewsLoader streams, and their `map` steps write each
 * emitted list into one of the two lists before passing the original list downstream. Those writes
 * either merge in place through CrewUtils.mergeCrewLists or swap the `filteredCrews` reference.
 * Query methods read the stored lists through CrewUtils helpers, and the feature flags are read
 * live from CrewRules. The photo and text methods read sizes on the calling thread and defer the
 * loader call into a Single or Completable that runs on subscription.
 */
package crews;

import android.content.res.Resources;
import android.text.TextUtils;

import app.routes.RoutesState;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.internal.CrewUtils;
import com.zenrenix.obsavan.provider.crews_provider.internal.CrewsLoader;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderCrewHelper;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.ScreenUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import app.drararex.DraraRexManager;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import crewrules.CrewRules;

public class CrewListManager {
    /**
     * Used with the double-checked locking in getInstance; `volatile` ensures a thread that sees a
     * non-null reference also sees a fully constructed manager.
     */
    public static volatile CrewListManager instance;

    /**
     * The field is final and the list is only merged into or cleared, so references handed out by
     * getCrews stay live; copy-on-write lets loops here run over a snapshot while a loader writes
     * to the list.
     */
    public final CopyOnWriteArrayList<CrewInfo> crews = new CopyOnWriteArrayList<>();

    /**
     * Unlike `crews`, this reference is reassigned by filterByCrewType and setFilteredCrews to the
     * emitted list itself, so later in-place merges can write into a list a loader produced.
     * Readers here null-check it before use.
     */
    public List<CrewInfo> filteredCrews = new ArrayList<>();

    /**
     * Set only through setLastUpdateTime; getCheckConnectionTimeout uses it as one side of a
     * minimum.
     */
    public long lastUpdateTime;
    /**
     * Seeded by the constructor, regenerated by resetCrewFilterKey, and rewritten on every read by
     * getCrewFilterKey.
     */
    public String crewFilterKey;

    public boolean filterEnabled;

    public CrewListManager() {
        this.crewFilterKey = generateCrewFilterKey();
    }

    /**
     * The unlocked first check keeps the common path lock-free; the second check, inside the lock,
     * stops two racing threads from each building a manager.
     */
    public static CrewListManager getInstance() {
        if (instance == null) {
            synchronized (CrewListManager.class) {
                if (instance == null) {
                    instance = new CrewListManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the static reference: the next getInstance builds a fresh manager with empty
     * lists and a new key, while callers still holding this object keep using it.
     */
    public void reset() {
        instance = null;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    public void setCrewFilterKey(String filterKey) {
        this.crewFilterKey = filterKey;
    }

    public void resetCrewFilterKey() {
        crewFilterKey = generateCrewFilterKey();
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public long getPollInterval() {
        return CrewRules.getPollInterval();
    }

    public int getCrewPageSize() {
        return CrewRules.getCrewPageSize();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter the manager's state.
     */
    public List<CrewInfo> getCrews() {
        return crews;
    }

    public List<CrewInfo> getCrewList() {
        return filteredCrews;
    }

    public List<CrewInfo> getCrewIds() {
        return CrewUtils.filterFavorites(filteredCrews);
    }

    public List<CrewInfo> getCrewPhones() {
        return CrewUtils.getRatedCrewsSorted(filteredCrews);
    }

    public List<CrewInfo> getCrewPhonesOf(List<CrewInfo> crews) {
        return CrewUtils.getRatedCrewsSorted(crews);
    }

    public List<CrewInfo> getCrewStates() {
        return CrewUtils.sortedByDistance(filteredCrews);
    }

    public String getCrewNames() {
        return CrewUtils.joinCrewIds(filteredCrews);
    }

    /**
     * The argument is matched as an id against the full list; it is not used as a position.
     */
    public CrewInfo getCrewAt(int crewId) {
        return CrewUtils.findCrewById(crews, crewId);
    }

    /**
     * A null or empty filtered list sends the lookup to `crews`; otherwise `filteredCrews` is
     * searched. A null result leads to one more lookup in `filteredCrews`, whose result is
     * returned as is.
     */
    public CrewInfo findCrewAt(int crewId) {
        CrewInfo crew = filteredCrews == null || filteredCrews.isEmpty()
                ? CrewUtils.findCrewById(crews, crewId) : CrewUtils.findCrewById(filteredCrews, crewId);
        return crew != null ? crew : CrewUtils.findCrewById(filteredCrews, crewId);
    }

    public List<CrewInfo> getCrewsPage(List<CrewInfo> crews, boolean isInFavorites, int position) {
        // Adds the current crew-calls flag from CrewRules to the caller's list, favorites flag and
        // position.
        return CrewUtils.getNearestCrews(crews, isCrewCallsEnabled(), isInFavorites, position);
    }

    public List<CrewInfo> filterFavorites(List<CrewInfo> crews) {
        return CrewUtils.filterFavorites(crews);
    }

    /**
     * Empties the list in place, so earlier getCrews references now see it empty.
     */
    public void clearCrews() {
        if (crews != null) {
            crews.clear();
        }
    }

    public void clearFilteredCrews() {
        if (filteredCrews != null) {
            filteredCrews.clear();
        }
    }

    /**
     * Reads the list through getInstance() rather than this object, so after reset() it checks the
     * new singleton. It returns true at the first non-null crew with a non-empty driver name, and
     * false for a null or empty list.
     */
    public boolean hasCrewsWithDriverName() {
        List<CrewInfo> crews = getInstance().getCrewList();
        if (crews != null && !crews.isEmpty()) {
            for (CrewInfo crew : crews) {
                if (crew != null && !TextUtils.isEmpty(crew.getDriverName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<CrewInfo> clearUnlistedCrewKeyPoints() {
        // The selection comes from selectCrewFilter over the full list. Every non-null crew in
        // `crews` that is not in it (by CrewInfo.equals) gets a fresh empty key-point list. For
        // example, crews A, B, C with selection [A, C] clears B's key points and returns [A, C].
        List<CrewInfo> crews = selectCrewFilter(this.crews);
        if (this.crews != null) {
            for (CrewInfo crew : this.crews) {
                if (crew == null) {
                    continue;
                }

                if (!crews.contains(crew)) {
                    crew.setCrewKeyPoints(new LinkedList<>());
                }
            }
        }
        return crews;
    }

    public int getCrewLimit() {
        return CrewRules.getCrewLimit();
    }

    public int getCrewMode() {
        return CrewRules.getCrewMode();
    }

    public String getCrewFilterKey() {
        // TextUtils.isEmpty is true for null as well as "", so both cases regenerate the key.
        if (TextUtils.isEmpty(crewFilterKey)) {
            crewFilterKey = generateCrewFilterKey();
        }
        // The adjusted key is stored back, so the field can change on each read.
        crewFilterKey = OrderCrewHelper.adjustToRecentTime(crewFilterKey);
        return crewFilterKey;
    }

    /**
     * Reads the resource on every call and returns the smaller value. For example, lastUpdateTime
     * 5000 with a resource of 3000 gives 3000, and an unset lastUpdateTime (0) gives 0 for any
     * positive resource.
     */
    public long getCheckConnectionTimeout() {
        Resources resources = ObsavanApplication.instance().getResources();
        final int CHECK_CONNECTION_TIMEOUT = resources.getInteger(R.integer.check_connection_timeout);
        return Math.min(lastUpdateTime, CHECK_CONNECTION_TIMEOUT);
    }

    public boolean containsCrew(List<CrewInfo> crews, CrewInfo crewInfo) {
        return CrewUtils.containsCrew(crews, crewInfo);
    }

    public boolean sameCrews(List<CrewInfo> crews, List<CrewInfo> otherCrews) {
        return CrewUtils.areListsEqual(crews, otherCrews);
    }

    public double getDelayMillis() {
        // Multiplying by 1000.0 forces double arithmetic: 2 seconds gives 2000.0.
        return CrewRules.getDelaySeconds() * 1000.0;
    }

    /**
     * Each emission has bus crews removed, is merged into `filteredCrews`, and goes downstream
     * unfiltered. The side effect runs inside map, so it happens only while subscribed and on the
     * emitting thread.
     */
    public Flowable<List<CrewInfo>> loadAllCrews() {
        return CrewsLoader.availableCrewsFlow()
                .map(list -> applyFilteredCrews((List<CrewInfo>) list));
    }

    /**
     * Single-shot version of loadAllCrews: the same bus exclusion and merge into `filteredCrews`.
     */
    public Single<List<CrewInfo>> loadCrewsRx() {
        return CrewsLoader.loadAvailableCrewsSingle()
                .map(list -> updateFilteredCrews((List<CrewInfo>) list));
    }

    /**
     * Merges each polled list into `crews` and leaves `filteredCrews` untouched.
     */
    public Flowable<List<CrewInfo>> loadCrewsSingle(Boolean isUseDistance) {
        return CrewsLoader.crewsPollingFlow(isUseDistance)
                .map(list -> replaceCrews((List<CrewInfo>) list));
    }

    /**
     * Merges into `filteredCrews` without the bus exclusion used by loadAllCrews.
     */
    public Flowable<List<CrewInfo>> loadCrewsOrdered() {
        return CrewsLoader.optimalCrewsFlow()
                .map(list -> storeFilteredCrews((List<CrewInfo>) list));
    }

    /**
     * Single-shot merge into `crews`.
     */
    public Single<List<CrewInfo>> loadCrewsByType(Boolean isUseDistance) {
        return CrewsLoader.loadCrewTracksSingle(isUseDistance)
                .map(list -> storeCrews((List<CrewInfo>) list));
    }

    /**
     * Replaces the `filteredCrews` reference with each emitted list instead of merging.
     */
    public Flowable<List<CrewInfo>> loadCrewsPaged(boolean isUseDistance, int crewIndex) {
        return CrewsLoader.crewsWithDurationFlow(isUseDistance, crewIndex)
                .map(list -> setFilteredCrews((List<CrewInfo>) list));
    }

    /**
     * Each emission goes through filterByCrewType, which may narrow `filteredCrews` by the current
     * crew type.
     */
    public Flowable<List<CrewInfo>> loadCrewsByOrder(Boolean isUseDistance) {
        return CrewsLoader.crewTracksFlow(isUseDistance)
                .map(list -> filterByCrewType((List<CrewInfo>) list));
    }

    /**
     * Hands the queue to CrewUtils.fixDurations; no manager state is touched.
     */
    public void clearQueuedCrews(Queue<KeyPoint> crews) {
        CrewUtils.fixDurations(crews);
    }

    public Integer indexOfCrew(List<CrewInfo> crews, CrewInfo crewInfo) {
        return CrewUtils.indexOfCrew(crews, crewInfo);
    }

    public List<CrewInfo> getFilteredCrews() {
        return filteredCrews;
    }

    public Single<String> fetchCrewTextRx(int crewType) {
        // Screen size is read when this method is called, not at subscription; fromCallable runs
        // the lookup again for every subscriber.
        final int maxWidth = ScreenUtils.getScreenWidth();
        final int maxHeight = ScreenUtils.getScreenHeight();
        return Single.fromCallable(() -> getCrewTextInj(crewType, maxWidth, maxHeight));
    }

    public Single<String> fetchCrewStatusRx(int crewTypeId) {
        final int maxWidth = ScreenUtils.getScreenWidth();
        final int maxHeight = ScreenUtils.getScreenHeight();
        return Single.fromCallable(() -> getCrewStatus(crewTypeId, maxWidth, maxHeight));
    }

    public boolean hasFilteredCrews() {
        return filteredCrews != null && filteredCrews.size() > 0;
    }

    public Single<CrewInfo> loadCrewPhotoRx(CrewInfo crewInfo) {
        // The multi-stop flag is checked at call time and picks only the size pair, because both
        // branches end in CrewsLoader.loadCarPhoto. getDimension returns pixels as a float, and
        // the cast truncates, so 48.7 becomes 48.
        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            final int maxWidth = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
            final int maxHeight = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
            return Single.fromCallable(() -> loadCrewPhotoWide(crewInfo, maxWidth, maxHeight));
        } else {
            final int maxWidth = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.crew_info_image_width);
            final int maxHeight = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
            return Single.fromCallable(() -> loadCrewPhoto(crewInfo, maxWidth, maxHeight));
        }
    }

    public Single<CrewInfo> loadDriverPhotoRx(CrewInfo crewInfo) {
        // The one size is passed to CrewsLoader.loadDriverPhoto as its single limit.
        int sizePhotoDriver = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
        return Single.fromCallable(() -> loadDriverPhoto(crewInfo, sizePhotoDriver));
    }

    public Single<CrewInfo> loadCrewImageWithInfo(CrewInfo crewInfo) {
        final int width = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        final int height = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // The action runs first; toSingle then emits the same crewInfo through passThroughCrew,
        // and an exception in the action becomes an error instead.
        return Completable.fromAction(() -> loadCrewImage(crewInfo, width, height))
                .toSingle(() -> passThroughCrew(crewInfo));
    }

    public Completable loadCrewImageCompletable(CrewInfo crewInfo, int width, int height) {
        // The caller picks the size here, unlike loadCrewImageWithInfo, which reads it from
        // resources.
        return Completable.fromAction(() -> loadCrewImageSized(crewInfo, width, height));
    }

    public Single<CrewInfo> resizeCrewInfoRx(CrewInfo crewInfo) {
        // Screen width and height go into resizeCrewInfo's two size parameters in that order.
        final int maxWidth = ScreenUtils.getScreenWidth();
        final int maxHeight = ScreenUtils.getScreenHeight();
        return Single.fromCallable(() -> resizeCrewInfo(crewInfo, maxWidth, maxHeight));
    }

    public final List<CrewInfo> excludeBusCrews(List<CrewInfo> crews) {
        return CrewUtils.excludeBusCrews(crews);
    }

    public static String getCrewTextInj(int crewType, int maxWidth, int maxHeight) {
        // Forwards to CrewsLoader.fetchDriverPhotoUrl with the type and size and returns its
        // string.
        return CrewsLoader.fetchDriverPhotoUrl(crewType, maxWidth, maxHeight);
    }

    public static CrewInfo loadCrewPhotoWide(CrewInfo crew, int maxWidth, int maxHeight) {
        return CrewsLoader.loadCarPhoto(crew, maxWidth, maxHeight);
    }

    public static CrewInfo loadCrewPhoto(CrewInfo crew, int maxWidth, int maxHeight) {
        return CrewsLoader.loadCarPhoto(crew, maxWidth, maxHeight);
    }

    public static String getCrewStatus(int crewId, int maxWidth, int maxHeight) {
        // Forwards the id and size to CrewsLoader.fetchCrewPhotoUrl and returns its string.
        return CrewsLoader.fetchCrewPhotoUrl(crewId, maxWidth, maxHeight);
    }

    public final List<CrewInfo> selectCrewFilter(List<CrewInfo> crewsWithKeyPoints) {
        // The checks run in priority order and the first true one wins: route mode, then the buses
        // group, then bundle creation, else free crews. With both routes enabled and the buses
        // group on, the route filter is used.
        if (RoutesState.getInstance().isEnabled()) {
            return CrewUtils.filterByRoute(crewsWithKeyPoints);
        } else if (DraraRexManager.getInstance().isBusesGroup()) {
            return CrewUtils.filterBusCrews(crewsWithKeyPoints);
        } else if (JaldaToRepository.getInstance().canCreateBundle()) {
            return CrewUtils.getJaldaToCrews(crewsWithKeyPoints);
        } else {
            return CrewUtils.getFreeCrews(crewsWithKeyPoints);
        }
    }

    public static void loadCrewImage(CrewInfo crewInfo, int width, int height) {
        CrewsLoader.loadCrewPhoto(crewInfo, width, height);
    }

    public static void loadCrewImageSized(CrewInfo crewInfo, int width, int height) {
        CrewsLoader.loadCrewPhoto(crewInfo, width, height);
    }

    /**
     * Identity function; it supplies the value that loadCrewImageWithInfo's toSingle emits.
     */
    public static CrewInfo passThroughCrew(CrewInfo crewInfo) {
        return crewInfo;
    }

    public static CrewInfo loadDriverPhoto(CrewInfo crewInfo, int maxSize) {
        return CrewsLoader.loadDriverPhoto(crewInfo, maxSize);
    }

    public static CrewInfo resizeCrewInfo(CrewInfo crewInfo, int maxSize, int resolutionRatio) {
        // The second parameter fills loadCarPhoto's height slot.
        return CrewsLoader.loadCarPhoto(crewInfo, maxSize, resolutionRatio);
    }

    public boolean isShowCrewsEnabled() {
        // This and the following flags are read from CrewRules on every call with no caching, so a
        // change there shows up at once.
        return CrewRules.isShowCrewsEnabled();
    }

    public boolean isCrewRouteEnabled() {
        return CrewRules.isCrewRouteEnabled();
    }

    public boolean isCrewTypeEnabled() {
        return CrewRules.isCrewTypeEnabled();
    }

    public boolean isShowCrewPhotoEnabled() {
        return CrewRules.isShowCrewPhotoEnabled();
    }

    public boolean isShowCrewRatingEnabled() {
        return CrewRules.isShowCrewRatingEnabled();
    }

    public boolean isShowCrewDistanceEnabled() {
        return CrewRules.isShowCrewDistanceEnabled();
    }

    public boolean isShowCrewCarEnabled() {
        return CrewRules.isShowCrewCarEnabled();
    }

    public boolean isShowDriverNameEnabled() {
        return CrewRules.isShowDriverNameEnabled();
    }

    public boolean isCrewCallsEnabled() {
        return CrewRules.isCrewCallsEnabled();
    }

    public boolean isCrewAutoRefreshEnabled() {
        return CrewRules.isCrewAutoRefreshEnabled();
    }

    /**
     * Merges into `crews` and returns the input unchanged, so the stream emits the loader's own
     * list.
     */
    public final List<CrewInfo> storeCrews(List<CrewInfo> crews) {
        copyCrews(this.crews, crews);
        return crews;
    }

    public final List<CrewInfo> updateFilteredCrews(List<CrewInfo> crews) {
        // Bus crews are removed before the merge, so `filteredCrews` never gains them on this
        // path.
        copyCrews(filteredCrews, excludeBusCrews(crews));
        return crews;
    }

    public final List<CrewInfo> storeFilteredCrews(List<CrewInfo> crews) {
        copyCrews(filteredCrews, crews);
        return crews;
    }

    public final List<CrewInfo> filterByCrewType(List<CrewInfo> crews) {
        // Filtering applies only in crew mode 1; any other mode assigns the whole emitted list to
        // `filteredCrews` by reference.
        if (getCrewMode() != 1) {
            filteredCrews = crews;
            return crews;
        }

        List<CrewInfo> filtered = new ArrayList<>();
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // With no current crew type there is nothing to match, so the full list is kept.
        if (crewType == null) {
            filteredCrews = crews;
            return crews;
        }
        // keep only crews of the current crew type
        for (CrewInfo crew : crews) {
            if (crew == null) {
                continue;
            }
            // For example, type id 3 and crews with group ids 3, 5, 3 plus one null entry leave
            // two crews in `filteredCrews`.
            if (crew.getCrewGroupId() == crewType.getCrewTypeId()) {
                filtered.add(crew);
            }
        }
        filteredCrews = filtered;
        // The unfiltered input is returned in every branch, so subscribers never see the narrowed
        // list.
        return crews;
    }

    public final List<CrewInfo> replaceCrews(List<CrewInfo> crews) {
        copyCrews(this.crews, crews);
        return crews;
    }

    public final List<CrewInfo> applyFilteredCrews(List<CrewInfo> crews) {
        // Same steps as updateFilteredCrews, used by the Flowable path in loadAllCrews.
        copyCrews(filteredCrews, excludeBusCrews(crews));
        return crews;
    }

    public final List<CrewInfo> setFilteredCrews(List<CrewInfo> crews) {
        // After this, `filteredCrews` is the caller's list object, so later merges into
        // `filteredCrews` change that list too.
        this.filteredCrews = crews;
        return crews;
    }

    public final void copyCrews(List<CrewInfo> crewInfoList, List<CrewInfo> crews) {
        // The first argument is the target changed in place and the second is the source.
        CrewUtils.mergeCrewLists(crewInfoList, crews);
    }

    public final String generateCrewFilterKey() {
        // The key is a compact date string that DateTimeHelper builds from a moment it computes.
        return DateTimeHelper.formatCompactDate(DateTimeHelper.getDateNinetySecondsAgo());
    }

    /** Crew markers a new map view starts from; this manager keeps no drawn map objects. */
    public java.util.Map getInitialMarkers() {
        // Collections.emptyMap is immutable, so a caller that tries to add markers to it gets
        // UnsupportedOperationException.
        return java.util.Collections.emptyMap();
    }
}
