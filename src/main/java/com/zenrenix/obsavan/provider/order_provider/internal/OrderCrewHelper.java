/*
 * Static helpers that keep a crew's key-point path in step between an earlier and a newer snapshot
 * of an order. Each merge method appends the newer snapshot's tracked points to the path taken
 * from the earlier snapshot's crew. It then moves the newer crew to the last usable point, passes
 * the path to the crew list manager, rescales the durations and sets the path on the newer crew.
 * The earlier crew's queue is appended to and shared, not rebuilt. adjustToRecentTime stands
 * apart: it clamps a compact date string.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import crews.CrewListManager;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.Date;
import java.util.List;
import java.util.Queue;

/**
 * Helper class for processing crew-related data.
 */
public abstract class OrderCrewHelper {

    /**
     * If the given time is more than one minute in the past, replaces it with the time one minute ago.
     *
     * @param dateStr Original date string
     * @return Adjusted date string
     */
    public static String adjustToRecentTime(String dateStr) {
        Date date = DateTimeHelper.parseCompactDate(dateStr);
        // The parsed time is moved to server time before it is compared with the local clock, but
        // the string returned is still the original or a freshly formatted local time.
        final Date startDate = OrderTimeManager.getInstance().toServerTime(date);
        final Date currentDate = new Date();

        long timeDiff = currentDate.getTime() - startDate.getTime();

        // 60000 ms is one minute. A start five minutes old returns now minus 60 s. A start thirty
        // seconds old or in the future (negative difference) returns dateStr unchanged.
        if (timeDiff > 60000) {
            Date strDate = new Date();
            strDate.setTime(currentDate.getTime() - 60000);
            dateStr = DateTimeHelper.formatCompactDate(strDate);
        }
        return dateStr;
    }

    /**
     * Scales key point durations so their total fits the target duration,
     * then adds an even share of the offset to each point.
     *
     * @param queue    Queue of KeyPoints.
     * @param duration Target total duration.
     * @param offset   Time offset spread over the points.
     */
    public static void scaleKeyPointDurations(Queue<KeyPoint> queue, float duration, long offset) {
        if (queue == null) {
            return;
        }
        long totalDuration = 0;
        for (KeyPoint kp : queue) {
            if (kp != null) {
                totalDuration += kp.getDuration();
            }
        }

        // The offset is split over the gaps between points when there are more than two, so five
        // points with offset 800 give 200 each. One or two points take the whole offset.
        long durationForPath = queue.size() > 2 ? queue.size() - 1 : 1;
        offset /= durationForPath;
        // Stretch case: the ratio is boosted by 1.5. With a total of 4000 and a target of 10000, k
        // is 3.75, so a 1000 point becomes 3750 plus its offset share. Casting to long truncates.
        if (totalDuration > 0 && totalDuration < duration) {
            float k = 1.5f * (duration / ((float) totalDuration));
            for (KeyPoint kp : queue) {
                kp.setDuration((long) (kp.getDuration() * k));
                kp.setDuration(kp.getDuration() + offset);
            }
        } else if (totalDuration > 0 && totalDuration > duration * 1.25 && queue.size() > 2) {
            float k = duration / ((float) totalDuration);
            for (KeyPoint kp : queue) {
                kp.setDuration((long) (kp.getDuration() * k));
                kp.setDuration(kp.getDuration() + offset);
            }
        }
    }

    /**
     * Appends the tracked key points of the new order to the path of the previous order's crew
     * and hands that path to the new order's crew.
     *
     * @param crewInfo       Previous order whose crew holds the existing path.
     * @param crewInfoTracks New order with crew tracks.
     */
    public static void mergeCrewTracks(CreatedOrder crewInfo, CreatedOrder crewInfoTracks) {

        // Every guard leaves both orders unchanged. Both crews must exist and report coordinates
        // before anything is merged.
        if(crewInfo == null) {
            return;
        }

        if(crewInfoTracks == null) {
            return;
        }
        com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo assignedCrew = crewInfo.getAssignedCrew();
        if(assignedCrew == null || !assignedCrew.withCoordinates()) {
            return;
        }

        com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo tracked = crewInfoTracks.getAssignedCrew();
        if(tracked == null || !tracked.withCoordinates()){
            return;
        }

        CrewTracksResponse crewTracksResponse = crewInfoTracks.getCrewTracks();
        Queue<KeyPoint> existingPath = assignedCrew.getCrewKeyPoints();

        if (crewTracksResponse != null) {
            List<KeyPoint> trackKeyPoints = crewTracksResponse.getCrewKeyPoints();
            if (trackKeyPoints != null) {
                for (KeyPoint keyPoint : trackKeyPoints) {
                    // Duplicate points, judged by KeyPoint equality, are skipped so a repeated
                    // track does not lengthen the path. New points keep their track order at the
                    // tail.
                    if (!existingPath.contains(keyPoint)) {
                        existingPath.offer(keyPoint);
                    }
                }
                if (!trackKeyPoints.isEmpty()) {
                    KeyPoint lastKeyPoint = trackKeyPoints.get(trackKeyPoints.size() - 1);
                    // A zero latitude or longitude is treated as no fix, so the newer crew keeps
                    // its current position.
                    if (lastKeyPoint != null && lastKeyPoint.getLatitude() != 0 && lastKeyPoint.getLongitude() != 0) {
                        tracked.setLatitude(lastKeyPoint.getLatitude());
                        tracked.setLongitude(lastKeyPoint.getLongitude());
                    }
                }
            }
        }

        CrewListManager.getInstance().clearQueuedCrews(existingPath);

        // The whole path, old and new points, is rescaled toward a total of 10000 with the
        // facade's created timestamp as the offset spread over the points.
        scaleKeyPointDurations(existingPath, 10000.0F, OrderFacade.getInstance().getCreatedTimestamp());
        tracked.setCrewKeyPoints(existingPath);
    }

    /**
     * Same steps as mergeCrewTracks, but the crew and tracks are read from JaldaToOrder2 objects
     * instead of created orders.
     */
    public static void mergeJaldaToCrewTracks(JaldaToOrder2 jaldaToOrder, JaldaToOrder2 jaldaToOrderTracks) {

        if (jaldaToOrder == null) {
            return;
        }

        if (jaldaToOrderTracks == null) {
            return;
        }
        com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo assignedCrew = jaldaToOrder.getCrewInfo();
        if (assignedCrew == null || !assignedCrew.withCoordinates()) {
            return;
        }

        com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo tracked = jaldaToOrderTracks.getCrewInfo();
        if (tracked == null || !tracked.withCoordinates()) {
            return;
        }

        CrewTracksResponse crewTracksResponse = jaldaToOrderTracks.getCrewTracks();
        Queue<KeyPoint> existingPath = assignedCrew.getCrewKeyPoints();

        if (crewTracksResponse != null) {
            List<KeyPoint> trackKeyPoints = crewTracksResponse.getCrewKeyPoints();
            if (trackKeyPoints != null) {
                for (KeyPoint keyPoint : trackKeyPoints) {
                    // As in the order merge, a point already in the path is not offered again.
                    if (!existingPath.contains(keyPoint)) {
                        existingPath.offer(keyPoint);
                    }
                }
                if (!trackKeyPoints.isEmpty()) {
                    KeyPoint lastKeyPoint = trackKeyPoints.get(trackKeyPoints.size() - 1);
                    if (lastKeyPoint != null && lastKeyPoint.getLatitude() != 0 && lastKeyPoint.getLongitude() != 0) {
                        tracked.setLatitude(lastKeyPoint.getLatitude());
                        tracked.setLongitude(lastKeyPoint.getLongitude());
                    }
                }
            }
        }

        CrewListManager.getInstance().clearQueuedCrews(existingPath);

        scaleKeyPointDurations(existingPath, 10000.0F, OrderFacade.getInstance().getCreatedTimestamp());
        // The newer crew receives the same queue object that the earlier crew returned, after
        // rescaling.
        tracked.setCrewKeyPoints(existingPath);
    }

}
