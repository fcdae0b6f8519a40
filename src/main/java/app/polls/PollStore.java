/*
 * Fetches polls through PollsManager, keeps the latest list and the poll being answered, and sends
 * answers back as JSON. observePolls fetches once, drops expired polls, attaches sorted
 * Requirement objects from RequirementsRepository and stores the result in pollList.
 * observePollUpdates fetches again every ten seconds through loadPolls and applyPolls, which
 * attach requirements but skip the expiry filter. submitPoll builds the result with
 * buildResultJson and sends it through sendPollAsync; on success, onPollSent clears currentPoll
 * and the poll's arrival status.
 */
package app.polls;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.polls_provider.internal.ArrivalStatusStore;
import com.zenrenix.obsavan.provider.polls_provider.internal.PollsManager;
import com.zenrenix.obsavan.provider.polls_provider.models.Poll;
import com.zenrenix.obsavan.provider.polls_provider.models.Variant;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ordertime.OrderTimeManager;

import requirements.RequirementsRepository;

public class PollStore {

    public static volatile PollStore instance;

    public final PollsManager manager;
    public List<Poll> pollList;
    public boolean loading;
    public boolean hasPendingUpdate;
    public boolean needPassPolls;
    public Poll currentPoll;

    public PollStore() {
        manager = new PollsManager();
    }

    public static PollStore getInstance() {
        if (instance == null) {
            synchronized (PollStore.class) {
                if (instance == null) {
                    instance = new PollStore();
                }
            }
        }
        return instance;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setHasPendingUpdate(boolean hasPendingUpdate) {
        this.hasPendingUpdate = hasPendingUpdate;
    }

    /** The server's need_pass_polls flag from the last orders response; sent back with the next request. */
    public void setNeedPassPolls(boolean needPassPolls) {
        this.needPassPolls = needPassPolls;
    }

    public boolean getPollsState() {
        return needPassPolls;
    }

    public void removeCachedPoll(Long pollId) {
        ArrivalStatusStore.setArrivalTime(pollId);
    }

    /** Прикрепить к каждому опросу список его требований */
    public List<Poll> attachRequirements(List<Poll> polls) {
        // Changes the polls in place and returns the same list. Polls without attribute ids are
        // skipped and ids the repository does not know are ignored. When no id resolves, the poll
        // keeps whatever requirements it already had.
        if (ArrayUtils.isNullOrEmpty(polls)) return polls;

        for (Poll poll : polls) {
            if (poll == null || poll.getAttributes() == null
                    || poll.getAttributes().length == 0) continue;

            List<Requirement> reqs = new ArrayList<>();
            for (int id : poll.getAttributes()) {
                Requirement r = RequirementsRepository.getInstance().getRequirementById(id);
                if (r != null) reqs.add(new Requirement(r));
            }

            if (!ArrayUtils.isNullOrEmpty(reqs)) {
                // Sorted with the repository's comparator before being stored as an array, so the
                // order of requirements does not depend on the order of attribute ids.
                Collections.sort(reqs, RequirementsRepository.getInstance().getComparator());
                poll.setRequirements((Requirement[]) ArrayUtils.toArray(Requirement.class, reqs));
            }
        }
        return polls;
    }

    public void resetPollCache(Long pollId) {
        ArrivalStatusStore.clearArrivalStatus(String.valueOf(pollId));
    }

    /** Удалить устаревшие опроса из списка */
    public final List<Poll> filterExpired(List<Poll> polls) {
        // Null or empty input comes back unchanged. Otherwise a new list is built: null entries
        // are dropped, and polls with no timeout are always kept.
        if (ArrayUtils.isNullOrEmpty(polls)) return polls;

        List<Poll> result = new ArrayList<>();
        for (Poll poll : polls) {
            if (poll == null) continue;

            if (poll.getTimeoutTime() == null || poll.getTimeoutTime().isEmpty()) {
                result.add(poll);
                continue;
            }

            Date timeoutServer = DateTimeHelper.parseCompactDateOrNow(poll.getTimeoutTime());
            Date timeoutDevice = OrderTimeManager.getInstance().toServerTime(timeoutServer);
            Calendar c = Calendar.getInstance();
            c.setTime(timeoutDevice);

            // A poll survives only while its converted timeout is strictly ahead of now. A timeout
            // 30 seconds ahead gives remaining 30,000 and is kept; a timeout equal to now gives 0
            // and is dropped.
            long remaining = c.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            if (remaining > 0) result.add(poll);
        }
        return result;
    }

    /**
     * Gives null when there are no ids or no cached list, and an empty list when no poll matches.
     * The client id is cast to int so it boxes as an Integer and can equal the list's elements;
     * for example, client id 42 matches 42 in clientIds.
     */
    public List<Poll> getPollsForClients(List<Integer> clientIds) {
        if (clientIds == null || clientIds.isEmpty()
                || pollList == null || pollList.isEmpty()) return null;

        List<Poll> result = new ArrayList<>();
        for (Poll poll : pollList) {
            if (clientIds.contains((int) poll.getClientId())) {
                result.add(poll);
            }
        }
        return result;
    }

    /**
     * needPassPolls is left untouched, so the flag survives until the next orders response sets
     * it.
     */
    public void reset() {
        pollList = null;
        loading = false;
        hasPendingUpdate = false;
        currentPoll = null;
    }

    public final List<Poll> loadPolls(Long tick) throws IOException {
        return manager.getPolls();
    }

    public final List<Poll> applyPolls(List<Poll> polls) {
        pollList = attachRequirements(polls);
        return polls;
    }

    public final JsonObject buildResultJson(Poll poll, boolean isUnanswered) {
        if (poll == null) throw new IllegalArgumentException("poll empty error");
        // Rejects a poll with neither a poll id nor a poll type id. When both are present, a
        // positive poll id is sent in preference to the type id.
        if (poll.getPollId() == 0 && poll.getPollTypeId() == 0) {
            throw new IllegalArgumentException("no identity error");
        }

        JsonObject resultJson = new JsonObject();

        if (poll.getPollId() > 0) {
            resultJson.addProperty("poll_id", poll.getPollId());
        } else if (poll.getPollTypeId() > 0) {
            resultJson.addProperty("poll_type_id", poll.getPollTypeId());
        }

        resultJson.addProperty("client_id", poll.getClientId());

        // An unanswered poll is sent as a failure with result code 0 and no requirements. An
        // answered poll takes the code of the first selected variant, plus its trimmed comment
        // when comments are enabled and the text is not blank. If variants exist but none is
        // selected, no result_code is written; with no variants, the code is 0.
        if (isUnanswered) {
            resultJson.addProperty("success", false);
            resultJson.addProperty("result_code", 0);
        } else {
            resultJson.addProperty("success", true);
            if (!ArrayUtils.isNullOrEmpty(poll.getVariants())) {
                for (Variant v : poll.getVariants()) {
                    if (v != null && v.isSelected()) {
                        resultJson.addProperty("result_code", v.getCode());
                        if (v.isEnableComment() && v.getComment() != null
                                && !v.getComment().trim().isEmpty()) {
                            resultJson.addProperty("result_comment", v.getComment().trim());
                        }
                        break;
                    }
                }
            } else {
                resultJson.addProperty("result_code", 0);
            }

            if (!ArrayUtils.isNullOrEmpty(poll.getRequirements())) {
                resultJson = manager.addRequirements(resultJson,
                        ArrayUtils.asList(poll.getRequirements()),
                        "attribute_values", null, false, true);
            }
        }
        return resultJson;
    }

    public final Boolean sendPoll(JsonObject json) throws IOException {
        return manager.submitPollResult(json);
    }

    /**
     * Single.fromCallable defers the blocking send until subscription, so the caller picks the
     * thread through its scheduler. An IOException or a null result reaches the subscriber as an
     * error.
     */
    public final Single<Boolean> sendPollAsync(JsonObject json) {
        return Single.fromCallable(() -> sendPoll(json));
    }

    /**
     * Only a successful send clears currentPoll, whichever poll it holds, and resets the arrival
     * status for this poll's id. A failed send leaves both as they were.
     */
    public final Boolean onPollSent(Poll poll, Boolean success) {
        if (success) {
            currentPoll = null;
            resetPollCache(poll.getPollId());
        }
        return success;
    }

    /** Текущий активный опрос */
    public Poll getCurrentPoll() {
        return currentPoll;
    }

    public long getLastSyncTime() {
        return ArrivalStatusStore.getArrivalTime();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasPendingUpdate() {
        return hasPendingUpdate;
    }

    public boolean isAutoRefreshEnabled() {
        return true;
    }

    public Single<List<Poll>> observePolls() {
        return Single.fromCallable(manager::getPolls)
                .map(this::applyFilteredPolls);
    }

    /**
     * The first emission comes after ten seconds, then one every ten seconds after that. An
     * IOException from any fetch ends the stream with an error. Expired polls are not filtered
     * here, unlike in observePolls.
     */
    public Flowable<List<Poll>> observePollUpdates() {
        return Flowable.interval(10_000, 10_000, TimeUnit.MILLISECONDS)
                .map(this::loadPolls)
                .map(this::applyPolls);
    }

    public final List<Poll> applyFilteredPolls(List<Poll> polls) {
        pollList = attachRequirements(filterExpired(polls));
        return pollList;
    }

    /** Отправить результат ответа на опрос */
    public Single<Boolean> submitPoll(Poll poll, boolean isUnanswered) {
        return sendPollAsync(buildResultJson(poll, isUnanswered))
                .map(success -> onPollSent(poll, success));
    }

    public void setCurrentPoll(Poll poll) {
        currentPoll = poll;
    }
}
