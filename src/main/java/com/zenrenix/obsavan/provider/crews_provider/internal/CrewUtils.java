/*
 * Keeps lists of crew positions up to date and picks crews from them for display. mergeCrewLists
 * makes a primary list match the members of a newer list and calls mergeCrewInfo on each matching
 * pair. mergeCrewInfo fills blank fields, appends newer key points, recomputes their durations and
 * headings through fixDurations, then hands the queue to OrderCrewHelper for scaling. The
 * selection methods filter by state, bus or special type and the client's group filter, read from
 * the DraraRexManager, ClientInfoManager and CrewListManager singletons. They then refresh
 * distances through GeoUtils, sort, and cut the result to the crew page size.
 */
package com.zenrenix.obsavan.provider.crews_provider.internal;

import app.order.OrderFacade;

import android.text.TextUtils;

import app.routes.RoutesState;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderCrewHelper;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToHelper;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import logging.ErrorLogger;

import clientinfo.ClientInfoManager;

import crews.CrewListManager;

import app.drararex.DraraRexManager;

/**
 * Вспомогательные методы для работы с позициями экипажей.
 * Содержит фильтрацию списков экипажей по различным критериям,
 * сравнение экипажей, обновление списков и т.д.
 */
public abstract class CrewUtils {
    /**
     * Sorts in ascending order of distance, so nearer crews come first. For example, 1.5 against
     * 2.0 gives a negative result.
     */
    public static int compareDistance(CrewInfo crew1, CrewInfo crew2) {
        return Double.compare(crew1.getDistance(), crew2.getDistance());
    }

    /**
     * Sorts in descending order of rating. The difference is scaled by 10^4 and rounded before the
     * int cast so that fractional gaps are not truncated to zero. For example, 4.75 against 4.8
     * gives round(0.05 * 1e4) = 500, which is positive, so crew2 comes first. Gaps below 0.00005
     * round to 0 and count as equal. If anything is thrown, it is logged and the pair is reported
     * as crew1 first.
     */
    public static int compareRating(CrewInfo crew1, CrewInfo crew2) {
        try {
            return (int) Math.round((crew2.getRating() - crew1.getRating()) * 1e4);
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
            return -1;
        }
    }

    /**
     * Wraps compareDistance for Collections.sort. It is used by getFreeCrews, getNearestCrews,
     * getJaldaToCrews and sortedByDistance.
     */
    public static Comparator<CrewInfo> distanceComparator() {
        return (crew1, crew2) -> {
            return compareDistance(crew1, crew2);
        };
    }

    /**
     * Wraps compareRating for getNearestCrews and getRatedCrewsSorted.
     */
    public static Comparator<CrewInfo> ratingComparator() {
        return (crew1, crew2) -> {
            return compareRating(crew1, crew2);
        };
    }

    /**
     * Only keyPoint1 is changed. Its duration becomes the gap in milliseconds until keyPoint2's
     * time, with a floor of 1000 ms. For example, times 3500 ms apart give 3500. Equal or reversed
     * times give 1000, so a duration is never zero or negative.
     */
    public static void setDurationBetween(KeyPoint keyPoint1, KeyPoint keyPoint2) {
        if (null == keyPoint1
                || null == keyPoint2) {
            return;
        }
        final Date date = keyPoint1.getTimeInDateFormat();
        keyPoint1.setDuration(Math.max(keyPoint2.getTimeInDateFormat().getTime() - date.getTime(), 1000L));
    }

    /**
     * A rotation of exactly 0.0f is treated as having no heading, and the three rules run in
     * order. Rule one fills current from previous when previous and next agree. Rule two fills
     * current from previous when current and next are both unset and stand at the same spot. Rule
     * three copies current's rotation, which may have just been filled, to an unset next at the
     * same spot. For example, previous 90, current 0 and next 0 at current's coordinates gives
     * current 90 from rule two, then next 90 from rule three.
     */
    public static void propagateRotation(KeyPoint previousKeyPoint, KeyPoint currentKeyPoint, KeyPoint nextKeyPoint) {
        if (null == previousKeyPoint
                || null == currentKeyPoint
                || null == nextKeyPoint) {
            return;
        }
        if (previousKeyPoint.getRotation() == nextKeyPoint.getRotation()
                && 0.0f == currentKeyPoint.getRotation()) {
            currentKeyPoint.setRotation(previousKeyPoint.getRotation());
        }
        if (0.0f != previousKeyPoint.getRotation()
                && 0.0f == currentKeyPoint.getRotation()
                && 0.0f == nextKeyPoint.getRotation()
                && currentKeyPoint.sameCoordinates(nextKeyPoint)) {
            currentKeyPoint.setRotation(previousKeyPoint.getRotation());
        }
        if (currentKeyPoint.sameCoordinates(nextKeyPoint)
                && 0.0f == nextKeyPoint.getRotation()) {
            nextKeyPoint.setRotation(currentKeyPoint.getRotation());
        }
    }

    /**
     * Mutates the KeyPoint objects held in the queue but never reorders or removes them. Every
     * point except the last gets the time gap to its successor. The last point reuses the previous
     * point's duration, floored at 1000 ms, and a lone point gets 1000 ms.
     */
    public static void fixDurations(Queue<KeyPoint> crewKeyPoints) {
        if (null == crewKeyPoints
                || crewKeyPoints.isEmpty()) {
            return;
        }
        // Copies the queue into a list because Queue has no indexed access and the loop needs the
        // neighbours on both sides.
        final List<KeyPoint> keyPointList = new ArrayList<>(crewKeyPoints);
        int start = 0;
        final int end = keyPointList.size();
        int current;
        KeyPoint previousKeyPoint;
        KeyPoint currentKeyPoint;
        KeyPoint nextKeyPoint;
        try {
            while (start < end) {
                previousKeyPoint = null;
                if (start > 0) {
                    previousKeyPoint = keyPointList.get(start - 1);
                }
                // start is post-incremented, so from here on it indexes the next point.
                current = start++;
                currentKeyPoint = keyPointList.get(current);
                nextKeyPoint = null;
                if (start < end) {
                    nextKeyPoint = keyPointList.get(start);
                }
                if (null != nextKeyPoint) {
                    setDurationBetween(currentKeyPoint, nextKeyPoint);
                } else if (null != previousKeyPoint
                        && null != currentKeyPoint) {
                    // The last point has no successor to measure against, so it repeats the
                    // previous point's duration.
                    currentKeyPoint.setDuration(Math.max(previousKeyPoint.getDuration(), 1000L));
                } else if (null != currentKeyPoint) {
                    currentKeyPoint.setDuration(1000L);
                }
                // Runs after the duration step. propagateRotation returns at once when previous or
                // next is null, so only interior points take part in heading propagation.
                propagateRotation(previousKeyPoint, currentKeyPoint, nextKeyPoint);
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return;
        }
    }

    /**
     * Folds second into first in place; second is only read. Text fields, rating and seat count
     * are copied only when first's value is empty or zero and second's is not, so known values are
     * never overwritten by blanks.
     */
    public static void mergeCrewInfo(CrewInfo first, CrewInfo second) {
        if (null == first) {

            return;
        }
        if (null == second) {
            return;
        }
        if (TextUtils.isEmpty(first.getCarMark())
                && !TextUtils.isEmpty(second.getCarMark())) {
            first.setCarMark(second.getCarMark());
        }
        if (TextUtils.isEmpty(first.getCarModel())
                && !TextUtils.isEmpty(second.getCarModel())) {
            first.setCarModel(second.getCarModel());
        }
        if (TextUtils.isEmpty(first.getCarColor())
                && !TextUtils.isEmpty(second.getCarColor())) {
            first.setCarColor(second.getCarColor());
        }
        if (TextUtils.isEmpty(first.getCarNumber())
                && !TextUtils.isEmpty(second.getCarNumber())) {
            first.setCarNumber(second.getCarNumber());
        }
        if (TextUtils.isEmpty(first.getDriverName())
                && !TextUtils.isEmpty(second.getDriverName())) {
            first.setDriverName(second.getDriverName());
        }
        // A rating of 0 counts as unset here, so a genuine rating of zero can be replaced by
        // second's.
        if (0 == first.getRating()
                && 0 != second.getRating()) {
            first.setRating(second.getRating());
        }
        if (0 == first.getPassengersPlaces()
                && 0 != second.getPassengersPlaces()) {
            first.setPassengersPlaces(second.getPassengersPlaces());
        }
        // After this step first's isFull always equals second's; the check only skips an identical
        // write.
        if (first.isFull() != second.isFull()) {
            first.setFull(second.isFull());
        }
        final Queue<KeyPoint> firstKeyPoints = first.getCrewKeyPoints();
        final Queue<KeyPoint> secondKeyPoints = second.getCrewKeyPoints();
        // When the ids differ, first takes second's queue object itself rather than a copy. In
        // that case no duration fixing or scaling is done.
        if (first.getId() != second.getId()
                && !secondKeyPoints.isEmpty()) {
            first.setCrewKeyPoints(secondKeyPoints);
            return;
        }
        // With no new points, the position is copied only if first has no track either. This keeps
        // a tracked crew's coordinates tied to its last key point.
        if (secondKeyPoints.isEmpty()) {
            if (firstKeyPoints.isEmpty()) {
                first.setLatitude(second.getLatitude());
                first.setLongitude(second.getLongitude());
            }
            return;
        }
        // The cast requires first's queue to be a LinkedList. getLast is re-read on each
        // iteration, so each appended point raises the bar for the next. For example, if first
        // ends at 10:00:05 and second holds 10:00:03, 10:00:07 and 10:00:06, only 10:00:07 is
        // appended.
        if (!firstKeyPoints.isEmpty()) {
            LinkedList<KeyPoint> firstLinkedList = (LinkedList<KeyPoint>) firstKeyPoints;
            for (KeyPoint secondKeyPoint : secondKeyPoints) {
                if (!firstKeyPoints.contains(secondKeyPoint)
                        && secondKeyPoint.getTimeInCalendarFormat().compareTo(firstLinkedList.getLast().getTimeInCalendarFormat()) > 0) {
                    firstKeyPoints.offer(secondKeyPoint);
                }
            }
        } else {
            for (KeyPoint keyPoint : secondKeyPoints) {
                firstKeyPoints.offer(keyPoint);
            }
        }
        // Position and state come from second only after the points are merged. Durations are then
        // recomputed over the whole queue before being scaled with the poll interval and
        // connection timeout from CrewListManager.
        first.setLatitude(second.getLatitude());
        first.setLongitude(second.getLongitude());
        first.setState(second.getState());
        fixDurations(firstKeyPoints);
        OrderCrewHelper.scaleKeyPointDurations(firstKeyPoints, CrewListManager.getInstance().getPollInterval(), CrewListManager.getInstance().getCheckConnectionTimeout());
    }

    /**
     * Makes primary hold the same members as secondary, using CrewInfo.equals through contains and
     * removeAll. Surviving primary objects are kept, so their key point history is preserved. New
     * members are appended at the end in secondary's order. A null or empty secondary empties
     * primary.
     */
    public static void mergeCrewLists(List<CrewInfo> primaryCrewList, List<CrewInfo> secondaryCrewList) {
        if (null == primaryCrewList) {
            primaryCrewList = new ArrayList<>();
        }
        if (null == secondaryCrewList
                || secondaryCrewList.isEmpty()) {
            primaryCrewList.clear();
            return;
        }

        // Removal runs before additions so that this pass scans only the old entries.
        final List<CrewInfo> crewsToDelete = new ArrayList<>();
        for (CrewInfo crewInfo : primaryCrewList) {
            if (!secondaryCrewList.contains(crewInfo)) {
                crewsToDelete.add(crewInfo);
            }
        }
        if (!crewsToDelete.isEmpty()) {
            primaryCrewList.removeAll(crewsToDelete);
            crewsToDelete.clear();
        }
        final List<CrewInfo> crewsToAdd = new ArrayList<>();
        for (CrewInfo crewInfo : secondaryCrewList) {
            if (!primaryCrewList.contains(crewInfo)) {
                crewsToAdd.add(crewInfo);
            }
        }
        if (!crewsToAdd.isEmpty()) {
            primaryCrewList.addAll(crewsToAdd);
        }
        // Every equal pair is merged, including entries just added from secondary, which match
        // themselves.
        for (CrewInfo secondaryCrewInfo : secondaryCrewList) {
            if (null == secondaryCrewInfo) {
                continue;
            }
            for (CrewInfo primaryCrewInfo : primaryCrewList) {
                if (null == primaryCrewInfo) {
                    continue;
                }
                if (!secondaryCrewInfo.equals(primaryCrewInfo)) {
                    continue;
                }
                mergeCrewInfo(primaryCrewInfo, secondaryCrewInfo);
            }
        }
    }

    /**
     * Compares position by position, and only by id and car number. Car numbers are compared
     * ignoring case and only when both are present; all other fields are ignored. For example, [id
     * 5 "ab12"] against [id 5 "AB12"] gives true. A null on either side gives false, even when
     * both are null.
     */
    public static boolean areListsEqual(List<CrewInfo> firstList, List<CrewInfo> secondList) {
        if (null == firstList) {
            return false;
        }
        if (null == secondList) {
            return false;
        }
        if (firstList.isEmpty()
                && secondList.isEmpty()) {
            return true;
        }
        if (firstList.size() != secondList.size()) {
            return false;
        }
        for (int i = 0; i < firstList.size(); ++i) {
            final CrewInfo crewInfo1 = firstList.get(i);
            final CrewInfo crewInfo2 = secondList.get(i);
            if (crewInfo1.getId() != crewInfo2.getId()) {
                return false;
            }
            if (null != crewInfo1.getCarNumber()
                    && null != crewInfo2.getCarNumber()
                    && !crewInfo1.getCarNumber().equalsIgnoreCase(crewInfo2.getCarNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bus crews are always rejected. With no selected type, or a FakeCrewType selected, every
     * other crew passes. The client's group filter applies only when the client has enabled it,
     * and a missing or empty filter means no restriction. In crew mode 0 only that filter counts;
     * in any other mode the crew's group must also equal the selected type id. For example, with
     * type 3 selected, filter [3, 7] and a crew in group 7, mode 0 gives true and mode 1 gives
     * false.
     */
    public static boolean isMatchingCrewFilter(CrewInfo crewInfo) {
        int intCrewFilterId = crewInfo.getCrewGroupId();
        final CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        final CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewInfo.getCrewGroupId());
        if (null != crewType
                && crewType.isBusType()) {
            return false;
        }
        if (null == selectedCrewType
                || selectedCrewType instanceof FakeCrewType) {
            return true;
        }
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        List<Integer> crewFilterList = null;
        if (null != currentClient
                && currentClient.isUseCrewGroupsFilter()
                && null != currentClient.getCrewGroupsFilter()) {
            crewFilterList = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
        }
        final int crewTypeID = DraraRexManager.getInstance().getSelectedCrewType().getCrewTypeId();
        if (0 == CrewListManager.getInstance().getCrewMode()) {
            return null == crewFilterList
                    || crewFilterList.isEmpty()
                    || crewFilterList.contains(intCrewFilterId);
        } else {
            return crewTypeID == intCrewFilterId
                    && (null == crewFilterList
                    || crewFilterList.isEmpty()
                    || crewFilterList.contains(intCrewFilterId));
        }
    }

    /**
     * Same checks as isMatchingCrewFilter, except that the crew's group must match the selected
     * type id whatever the crew mode is.
     */
    public static boolean isMatchingSpecialFilter(CrewInfo crewInfo) {
        int intCrewFilterId = crewInfo.getCrewGroupId();
        final CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        final CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewInfo.getCrewGroupId());
        if (null != crewType
                && crewType.isBusType()) {
            return false;
        }
        if (null == selectedCrewType
                || selectedCrewType instanceof FakeCrewType) {
            return true;
        }
        final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        List<Integer> crewFilterList = null;
        if (null != currentClient
                && currentClient.isUseCrewGroupsFilter()
                && null != currentClient.getCrewGroupsFilter()) {
            crewFilterList = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
        }
        final int crewTypeID = DraraRexManager.getInstance().getSelectedCrewType().getCrewTypeId();
        return crewTypeID == intCrewFilterId
                && (null == crewFilterList
                || crewFilterList.isEmpty()
                || crewFilterList.contains(intCrewFilterId));
    }

    /**
     * Because && binds tighter than ||, this reads as (limit 1 and "free") or (limit 0 and "free"
     * or "on_order"). Any other limit value, or an empty state, gives false.
     */
    public static boolean isFree(CrewInfo crewInfo) {
        final String crewStatus = crewInfo.getState();
        if (TextUtils.isEmpty(crewStatus)) {
            return false;
        }
        final int crewLimit = CrewListManager.getInstance().getCrewLimit();
        return crewLimit == 1
                && crewStatus.equals("free")
                || (crewLimit == 0
                && (crewStatus.equals("free")
                || crewStatus.equals("on_order")));
    }

    /**
     * Возвращает список свободных экипажей, отсортированных по расстоянию.
     *
     * @return отсортированный список
     */
    public static List getFreeCrews(final List<CrewInfo> allCrewItems) {
        // Rejects null, bus, special-transport, non-free and filter-mismatched crews before any
        // distance work is done.
        final List<CrewInfo> freeCrewItems = new ArrayList<>();
        for (CrewInfo crewInfo : allCrewItems) {
            if (null == crewInfo) {
                continue;
            }
            final CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewInfo.getCrewGroupId());
            if (null != crewType
                    && crewType.isBusType()) {
                continue;
            }
            // Special transport is left out here. getJaldaToCrews lists it.
            if (null != crewType
                    && crewType.isJaldaTo()) {
                continue;
            }
            if (!isFree(crewInfo)) {
                continue;
            }
            if (!isMatchingCrewFilter(crewInfo)) {
                continue;
            }
            freeCrewItems.add(crewInfo);
        }
        // Distances are refreshed only for the crews kept, right before sorting, so the order
        // reflects current values.
        GeoUtils.updateCrewDistances(freeCrewItems, false, false);
        Collections.sort(freeCrewItems, distanceComparator());
        // subList returns a view backed by freeCrewItems. A page size of 0 yields an empty list,
        // and a negative one makes subList throw.
        final int crewPageSize = CrewListManager.getInstance().getCrewPageSize();
        if (freeCrewItems.size() <= crewPageSize) {
            return freeCrewItems;
        } else {
            return freeCrewItems.subList(0, crewPageSize);
        }
    }

    /**
     * Возвращает список экипажей, находящихся в пределах максимальной видимости
     * и соответствующих указанному классу экипажа (если таковой задан).
     *
     * @return отфильтрованый список
     */
    public static List getNearestCrews(final List<CrewInfo> allCrewItems, boolean bypass, boolean sortByRating, int crewClass) {
        // The value from getDelayMillis is compared against crew distance below. A value of 0 or
        // less turns the distance cutoff off.
        final double maxVisibility = CrewListManager.getInstance().getDelayMillis();
        final int crewPageSize = CrewListManager.getInstance().getCrewPageSize();
        final List<CrewInfo> nearestCrewList = new ArrayList<>();
        for (CrewInfo crewInfo : allCrewItems) {
            if (null == crewInfo) {
                continue;
            }
            // In bypass mode the state is not checked, and only the class filter applies. A
            // crewClass of 0 or less accepts every class.
            if (bypass) {
                if (crewClass > 0 && crewInfo.getCrewGroupId() != crewClass) {
                    continue;
                }
                nearestCrewList.add(crewInfo);
                continue;
            }
            // Outside bypass mode this requires the exact state "free", unlike the limit-dependent
            // rule in isFree.
            if (!crewInfo.getState().equals("free")) {
                continue;
            }
            if (crewClass > 0 && crewInfo.getCrewGroupId() != crewClass) {
                continue;
            }
            nearestCrewList.add(crewInfo);
        }

        GeoUtils.updateCrewDistances(nearestCrewList, crewClass > 0, crewClass > 0);

        if (sortByRating) {
            Collections.sort(nearestCrewList, ratingComparator());
        } else {
            Collections.sort(nearestCrewList, distanceComparator());
        }
        // The cutoff runs after sorting, so order is kept and the page holds the best crews within
        // range. For example, distances 0.4, 1.2 and 3.0 with a limit of 2.0 and a page size of 1
        // give only the 0.4 crew. When sorting by rating, the page keeps the top-rated crews
        // within range.
        if (maxVisibility > 0.0) {
            final List<CrewInfo> nearestVisibleCrewList = new ArrayList<>();
            for (CrewInfo crewInfo : nearestCrewList) {
                if (null == crewInfo) {
                    continue;
                }
                if (crewInfo.getDistance() <= maxVisibility) {
                    nearestVisibleCrewList.add(crewInfo);
                }
            }
            if (nearestVisibleCrewList.size() <= crewPageSize) {
                return nearestVisibleCrewList;
            } else {
                return nearestVisibleCrewList.subList(0, crewPageSize);
            }
        } else {
            if (nearestCrewList.size() <= crewPageSize) {
                return nearestCrewList;
            } else {
                return nearestCrewList.subList(0, crewPageSize);
            }
        }
    }

    /**
     * Null or empty input is returned as the same object; otherwise a new list is built. Crews
     * without a route id are always dropped. With no route selected, every crew that has a route
     * is kept; otherwise only crews on the selected route are kept.
     */
    public static List<CrewInfo> filterByRoute(List<CrewInfo> allCrewItems) {
        if (null == allCrewItems
                || allCrewItems.isEmpty()) {

            return allCrewItems;
        }
        final Route SelectedRoute = RoutesState.getInstance().getSelectedRoute();
        final List<CrewInfo> crewsList = new ArrayList<>();
        for (CrewInfo crewInfo : allCrewItems) {
            if (null == crewInfo
                    || null == crewInfo.getRouteId()) {
                continue;
            }
            if (null == SelectedRoute
                    || SelectedRoute.getId() == crewInfo.getRouteId().intValue()) {
                crewsList.add(crewInfo);
            }
        }
        return crewsList;
    }

    /**
     * Возвращает ID текущего типа экипажей.
     *
     * @return строковое представление ID типа экипажей
     */
    public static String getCurrentCrewTypeId() {
        // Only mode 1 with a selected type yields an id. Mode 0, any other mode, or no selection
        // gives null.
        final int currentMode = CrewListManager.getInstance().getCrewMode();
        if (currentMode == 0) {
            return null;
        }
        if (currentMode == 1) {
            final CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
            if (null != crewType) {
                return String.valueOf(crewType.getCrewTypeId());
            }
        }
        return null;
    }

    /**
     * Возвращает {@code getCrewNames()} из настроек экипажей, если ожидается оплата.
     *
     * @return строка или {@code null}
     */
    public static String getActiveCrewId() {
        if (OrderFacade.getInstance().isPaymentPending()) {
            return CrewListManager.getInstance().getCrewNames();
        }
        return null;
    }

    /**
     * For example, crews with ids 12 and 40 give "12,40". Null entries are skipped, and a null or
     * empty list gives null.
     */
    public static String joinCrewIds(List<CrewInfo> crewList) {
        if (null == crewList || crewList.isEmpty()) {
            return null;
        }
        final List<String> crewIdsList = new ArrayList<>();
        for (CrewInfo crewInfo : crewList) {
            if (null == crewInfo) {
                continue;
            }
            crewIdsList.add(String.valueOf(crewInfo.getId()));
        }
        return TextHelper.join(crewIdsList, ",");
    }

    /**
     * Matches by id, not by equals, so a different object with the same id still counts.
     */
    public static boolean containsCrew(List<CrewInfo> crewList, CrewInfo requestedCrew) {
        if (null == crewList || null == requestedCrew) {
            return false;
        }
        for (CrewInfo crewInfo : crewList) {
            if (crewInfo.getId() == requestedCrew.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null rather than -1 when nothing matches. The position is looked up through indexOf
     * on the matched element, so it follows CrewInfo.equals.
     */
    public static Integer indexOfCrew(List<CrewInfo> crewList, CrewInfo requestedCrew) {
        if (null == crewList || null == requestedCrew) {
            return null;
        }
        for (CrewInfo crewInfo : crewList) {
            if (crewInfo.getId() == requestedCrew.getId()) {
                return crewList.indexOf(crewInfo);
            }
        }
        return null;
    }

    /**
     * Ids of zero or below are rejected up front and return null without scanning.
     */
    public static CrewInfo findCrewById(List<CrewInfo> crewList, int crewId) {
        if (null == crewList
                || crewList.isEmpty()
                || 0 >= crewId) {
            return null;
        }
        for (CrewInfo crewInfo : crewList) {
            if (null == crewInfo) {
                continue;
            }
            if (crewInfo.getId() == crewId) {
                return crewInfo;
            }
        }
        return null;
    }

    /**
     * Sorts a copy, so source keeps its order. If sorting throws, the error is logged and the copy
     * is still returned.
     */
    public static List<CrewInfo> sortedByDistance(List<CrewInfo> source) {
        if (null == source) {
            return null;
        }
        final List<CrewInfo> sorted = new ArrayList<>(source);
        try {
            Collections.sort(sorted, distanceComparator());
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
        return sorted;
    }

    /**
     * Keeps only crews with a rating above zero, highest first. For example, ratings 0, 4.2 and
     * 4.9 give [4.9, 4.2]. A null input gives null.
     */
    public static List<CrewInfo> getRatedCrewsSorted(List<CrewInfo> sourceCrews) {
        if (null == sourceCrews) {
            return null;
        }
        final List<CrewInfo> ratedCrews = new ArrayList<>();
        for (CrewInfo crewInfo : sourceCrews) {
            if (null == crewInfo) {
                continue;
            }
            if (0.0 < crewInfo.getRating()) {
                ratedCrews.add(crewInfo);
            }
        }
        try {
            Collections.sort(ratedCrews, ratingComparator());
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
        return ratedCrews;
    }

    /**
     * When the selected type is not a bus type, every crew is skipped and an empty list is
     * returned. When it is a bus type, only crews whose group equals its id are kept. With no type
     * selected, the input is returned unchanged.
     */
    public static List<CrewInfo> filterBusCrews(List<CrewInfo> crewsList) {
        if (null == crewsList
                || crewsList.isEmpty()) {
            return crewsList;
        }
        final CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        if (null == selectedCrewType) {

            return crewsList;
        }
        final List<CrewInfo> bustCrewsList = new ArrayList<>();
        for (CrewInfo crewInfo : crewsList) {
            if (null == crewInfo) {
                continue;
            }
            if (!selectedCrewType.isBusType()
                    || crewInfo.getCrewGroupId() != selectedCrewType.getCrewTypeId().intValue()) {
                continue;
            }
            bustCrewsList.add(crewInfo);
        }
        return bustCrewsList;
    }

    /**
     * Crews whose type cannot be found are kept; only crews known to be bus type are removed.
     */
    public static List<CrewInfo> excludeBusCrews(List<CrewInfo> crewsList) {
        if (null == crewsList
                || crewsList.isEmpty()) {
            return crewsList;
        }
        final List<CrewInfo> commonCrewsList = new ArrayList<>();
        for (CrewInfo crewInfo : crewsList) {
            final CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewInfo.getCrewGroupId());
            if (null != crewType
                    && crewType.isBusType()) {
                continue;
            }
            commonCrewsList.add(crewInfo);
        }
        return commonCrewsList;
    }

    /**
     * Mirrors getFreeCrews, but keeps only special-transport crews and checks them with
     * isMatchingSpecialFilter, which always requires the selected type's id.
     */
    public static List<CrewInfo> getJaldaToCrews(final List<CrewInfo> allCrewItems) {
        final List<CrewInfo> freeCrewItems = new ArrayList<>();
        for (CrewInfo crewInfo : allCrewItems) {
            if (null == crewInfo) {
                continue;
            }
            // The type is looked up through JaldaToHelper, and crews with no type found
            // are skipped.
            final CrewType crewType = JaldaToHelper.findCrewType(crewInfo.getCrewGroupId());
            if (null != crewType
                    && crewType.isBusType()) {
                continue;
            }
            if (null == crewType
                    || !crewType.isJaldaTo()) {
                continue;
            }
            if (!isFree(crewInfo)) {
                continue;
            }
            if (!isMatchingSpecialFilter(crewInfo)) {
                continue;
            }
            freeCrewItems.add(crewInfo);
        }
        // Distances are refreshed, then the crews are sorted and paged exactly as in getFreeCrews.
        GeoUtils.updateCrewDistances(freeCrewItems, false, false);
        Collections.sort(freeCrewItems, distanceComparator());
        final int crewPageSize = CrewListManager.getInstance().getCrewPageSize();
        if (freeCrewItems.size() <= crewPageSize) {
            return freeCrewItems;
        } else {
            return freeCrewItems.subList(0, crewPageSize);
        }
    }

    /**
     * Returns a new list in the input's order. A null input gives null.
     */
    public static List<CrewInfo> filterFavorites(List<CrewInfo> crewInfoList) {
        if (null == crewInfoList) {
            return null;
        }
        final List<CrewInfo> favoritesCrewList = new ArrayList<>();
        for (CrewInfo crewInfo : crewInfoList) {
            if (crewInfo.isFavorite()) {
                favoritesCrewList.add(crewInfo);
            }
        }
        return favoritesCrewList;
    }
}
