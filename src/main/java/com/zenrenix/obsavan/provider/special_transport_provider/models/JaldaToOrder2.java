/*
 * A mutable order model that is built from a server bundle state response, from an id alone, or
 * copied from another instance. Requirements are kept in three lists: the server's requirements,
 * pending edits and removals. addPendingRequirement, excludeRequirement and dropPendingRequirement
 * maintain these lists. getRequirementsWithChanges merges them into the list to send, and
 * syncRequirements pushes the order's values into the shared RequirementsRepository.
 * hasChangesFrom compares only the field named by the other order's changeType. The address
 * helpers keep the first address at index 0 and shift request indexes up by one.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import android.location.Location;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.order.OrderFacade;
import app.drararex.DraraRexManager;
import app.ordertime.OrderTimeManager;
import requirements.RequirementsRepository;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every field is public, so any of them can be changed without the setters below. The setters do
 * no validation, apart from some lazy creation of lists.
 */
public class JaldaToOrder2 {
    public boolean isDirty;
    public boolean isSynced;
    public boolean usePenalty;

    /**
     * Stays null after the id-only constructors. The response constructor always gives a list
     * without null or empty addresses, and the copy constructor always gives a new non-null list.
     */
    public List<AddressAfterCreating> addresses;
    public long orderId;
    /**
     * The response constructor puts the same raw server string into both sourceTime and
     * sourceTimeFormatted. isPriorTimeReached parses sourceTimeFormatted with the pattern
     * yyyyMMddHHmmss.
     */
    public String sourceTime;
    public String createTime;
    public String sourceTimeFormatted;
    public boolean isPrior; //признак предварительности
    public boolean isReallyPrior; //признак предварительности
    public boolean isObsavanOrder; //если true - заказ создан из таксофона
    public String vtmKey; //vtm ключ заказа
    public String comment;
    public int crewTypeId;
    public JaldaToStatus state;

    public CrewInfo crewInfo;

    //кол-во минут до времени подачи, при котором наступает предварительность
    public int priorToCurrentBeforeMinutes;
    public String flightNumber;
    public Feedback feedback;
    /**
     * getRequirementsWithChanges starts from this list, drops the entries in removedRequirements,
     * and applies the values in pendingRequirements.
     */
    public List<RequirementState> requirements; //требования заказа от сервера
    /**
     * Each entry is matched by id against the server list when changes are merged. An entry that
     * has no match in the server list is appended to the result.
     */
    public List<RequirementState> pendingRequirements; //новые требования
    /**
     * Filled only by excludeRequirement, and only with entries that are also in requirements.
     * addPendingRequirement takes an entry back out of this list.
     */
    public List<RequirementState> removedRequirements; //требования которые надо исключить
    public String clientName; //имя клиента
    public String clientType; //тип клиента
    public int clientId; //id клиента
    public CrewTracksResponse crewTracks;
    public String finishTime; //время окончания заказа
    public int unreadMessagesCount; //количество непрочитанных сообщений
    public long maxDriverReadMessageId;
    public boolean canChat; //можно ли пользоваться чатом по данному заказу

    public double cost; //стоимость
    public String customer; //заказчик
    public String passenger; //пассажир
    public int ordersCount; //кол-во заказов в бандле
    public ObsavanTimeZone departureTimezone;
    public String sourceTimeIso8601;
    public long version; // версия заказа
    public boolean sourceTimeCalculatedByRoute;
    public String phoneToDial;

    /**
     * The response constructor overwrites the -1 only when the server sends a non-null employee
     * id, so -1 stays whenever no employee came with the response.
     */
    public int employeeId = -1;
    public String employeeName;

    public int unprocessedOrdersCount;
    public boolean needPassPolls; //нужно ли опрашивать пассажира
    public String abortReason; //причина отмены заказа

    public int freeWaitingTime; //время бесплатного ожидания
    public String waitingStartTime;

    public List routeToDestAddresses;
    public int durationMinutes;
    public int spOrdersCount;

    public double routeDistance;

    public MapGeoPosition mapPosition;
    public MapGeoPosition[] positions;
    public List<MapGeoPosition> positionList;
    public Location currentLocation;
    public Location targetLocation;
    public List mapPoints;


    /**
     * Set only through setPollInterval. None of the constructors assign it, so a new or copied
     * order starts at 0.
     */
    public int pollInterval;

    public Date startDate;
    public long lastUpdateTime;

    public int currentAddressIndex;

    /**
     * Starts as an empty list rather than null, so getChangedAttributes does not return null
     * unless the field is assigned null directly.
     */
    public List<String> changedAttributes = new ArrayList<>();
    /**
     * hasChangesFrom reads this field on the order it is given, and NONE there always yields no
     * change.
     */
    public ChangeType changeType = ChangeType.NONE;
    public boolean isPendingSync;
    public boolean isOffline;

    /**
     * Defaults to true. The copy constructor carries it over, but the response constructor leaves
     * it at this default.
     */
    public boolean canEdit = true;
    public OrderCancelReason cancelReason;
    public boolean clientCanCancelOrder; //может ли клиент отменить его

    /**
     * Creates a shell order with state NONE and null addresses, comment and crew info, leaving
     * every list null.
     */
    public JaldaToOrder2(long orderId) {
        this.orderId = orderId;
        this.state = JaldaToStatus.NONE;
        addresses = null;
        comment = null;
        crewTypeId = 0;
        crewInfo = null;
    }

    /**
     * Same as the id-only constructor, except that the caller supplies the status instead of NONE.
     */
    public JaldaToOrder2(long id, JaldaToStatus status) {
        orderId = id;
        state = status;
        addresses = null;
        comment = null;
        crewTypeId = 0;
        crewInfo = null;
    }

    /**
     * With a null response every field keeps its default. In particular, state stays null here,
     * unlike the id constructors, which set NONE. version, cost, routeDistance, positions and the
     * location fields are not filled from the response.
     */
    public JaldaToOrder2(CreatedBundleStateResponse response) {
        if (response != null) {
            orderId = response.getOrderId();
            sourceTime = response.getSourceTime();
            createTime = response.getCreateTime();
            sourceTimeFormatted = response.getSourceTime();
            isPrior = response.isPrior();
            isReallyPrior = response.isReallyPrior();
            isObsavanOrder = response.isObsavanOrder();
            vtmKey = response.getVtmKey();
            comment = response.getComment();
            // The numeric server state is decoded through JaldaToStatus.fromCode.
            state = JaldaToStatus.fromCode(response.getState());
            abortReason = response.getAbortReason();
            // Filtering means this constructor never stores null or empty addresses, and it never
            // leaves the list null.
            addresses = filterValidAddresses(response.getAddresses());
            crewTypeId = response.getCrewGroup();
            // Crew info is wrapped in a new CrewInfo built from the response's object, and only
            // when the server sent one.
            crewInfo = response.getCrewInfo() == null ? null : new CrewInfo(response.getCrewInfo());
            priorToCurrentBeforeMinutes = response.getPriorToCurrentBeforeMinutes();
            flightNumber = response.getFlightNumber();
            feedback = response.getFeedback();
            // The server list is stored as returned. pendingRequirements and removedRequirements
            // stay null until they are first edited.
            requirements = response.getRequirements();
            clientName = response.getClientName();
            clientType = response.getClientType();
            clientId = response.getClientId();
            crewTracks = response.getCrewTracks();
            finishTime = response.getFinishTime();
            unreadMessagesCount = response.getUnreadMessagesCount();
            maxDriverReadMessageId = response.getMaxDriverReadMessageId();
            canChat = response.isCanChat();
            departureTimezone = response.getDepartureTimezone();
            phoneToDial = response.getPhoneToDial();
            sourceTimeIso8601 = response.getSourceTimeIso8601();
            usePenalty = response.isUsePenalty();
            sourceTimeCalculatedByRoute = response.isSourceTimeCalculatedByRoute();
            // The null checks keep the employeeId default of -1 and a null name when the server
            // omits them.
            if(response.getEmployeeId() != null){
                employeeId = response.getEmployeeId();
            }
            if (response.getEmployeeName() != null) {
                employeeName = response.getEmployeeName();
            }
            customer = response.getCustomer();
            ordersCount = response.getOrdersCount();
            passenger = response.getPassenger();
            freeWaitingTime = response.getFreeWaitingTime();
            waitingStartTime = response.getWaitingStartTime();
            routeToDestAddresses = response.getRouteToDestAddress();
            durationMinutes = response.getDurationMinutes();
            spOrdersCount = response.getSpOrdersCount();
            needPassPolls = response.isNeedPassPolls();
            clientCanCancelOrder = response.isClientCanCancelOrder();
        }
    }

    /**
     * Builds an independent copy for editing, which copyOf also uses. A null argument leaves all
     * defaults in place. The address list is new, but its elements are the same objects as in the
     * source. The three requirement lists are deep-copied per element, so editing requirement
     * values on the copy leaves the source untouched. crewInfo, positions, mapPoints, locations
     * and changedAttributes are shared references. Because setChangedAttributes clears and refills
     * its list in place, calling it on either order changes both.
     */
    public JaldaToOrder2(JaldaToOrder2 order2) {
        if (order2 != null) {
            orderId = order2.orderId;

            // The copy always gets a non-null address list, even when the source's list is null.
            addresses = new ArrayList<>();

            if(order2.addresses != null && !order2.addresses.isEmpty()){
                for(AddressAfterCreating addressAfterCreating : order2.addresses){
                    addresses.add(addressAfterCreating);
                }
            }

            sourceTime = order2.sourceTime;
            createTime = order2.createTime;
            sourceTimeFormatted = order2.sourceTimeFormatted;
            isPrior = order2.isPrior;
            isReallyPrior = order2.isReallyPrior;
            isObsavanOrder = order2.isObsavanOrder;
            vtmKey = order2.vtmKey;
            version = order2.version;
            cost = order2.cost;
            comment = order2.comment;
            state = order2.state;
            abortReason = order2.abortReason;
            crewTypeId = order2.crewTypeId;
            crewInfo = order2.crewInfo;
            priorToCurrentBeforeMinutes = order2.priorToCurrentBeforeMinutes;
            cancelReason = order2.cancelReason;
            flightNumber = order2.flightNumber;
            feedback = order2.feedback;
            clientName = order2.clientName;
            clientType = order2.clientType;
            clientId = order2.clientId;
            crewTracks = order2.crewTracks;
            departureTimezone = order2.departureTimezone;
            finishTime = order2.finishTime;
            unreadMessagesCount = order2.unreadMessagesCount;
            maxDriverReadMessageId = order2.maxDriverReadMessageId;
            canChat = order2.canChat;
            routeDistance = order2.routeDistance;
            phoneToDial = order2.phoneToDial;
            sourceTimeIso8601 = order2.sourceTimeIso8601;
            isDirty = order2.isDirty;
            isSynced = order2.isSynced;
            usePenalty = order2.usePenalty;
            sourceTimeCalculatedByRoute = order2.sourceTimeCalculatedByRoute;
            passenger = order2.passenger;
            durationMinutes = order2.durationMinutes;
            spOrdersCount = order2.spOrdersCount;

            changeType = order2.changeType;
            routeToDestAddresses = order2.routeToDestAddresses;
            currentLocation = order2.currentLocation;
            targetLocation = order2.targetLocation;
            changedAttributes = order2.changedAttributes;
            positions = order2.positions;
            canEdit = order2.canEdit;
            mapPoints = order2.mapPoints;
            mapPosition = order2.mapPosition;
            positionList = order2.positionList;
            isPendingSync = order2.isPendingSync;
            isOffline = order2.isOffline;
            employeeId = order2.employeeId;
            employeeName = order2.employeeName;
            customer = order2.customer;
            ordersCount = order2.ordersCount;
            freeWaitingTime = order2.freeWaitingTime;
            waitingStartTime = order2.waitingStartTime;
            // The start date is copied into a new Date object. When the source has none, the copy
            // gets the current time, so a copy never has a null startDate.
            startDate = order2.startDate != null ? new Date(order2.startDate.getTime()) : new Date();

            // Each requirement list is copied only when it is non-empty. An empty list on the
            // source therefore becomes null on the copy, and the null-checking code below treats
            // both cases the same.
            if (order2.requirements != null && !order2.requirements.isEmpty()) {
                requirements = new ArrayList<>();
                for (RequirementState requirementState : order2.requirements) {
                    requirements.add(new RequirementState(requirementState));
                }
            }

            if (order2.pendingRequirements != null && !order2.pendingRequirements.isEmpty()) {
                pendingRequirements = new ArrayList<>();
                for (RequirementState requirementState : order2.pendingRequirements) {
                    pendingRequirements.add(new RequirementState(requirementState));
                }
            }

            if (order2.removedRequirements != null && !order2.removedRequirements.isEmpty()) {
                removedRequirements = new ArrayList<>();
                for (RequirementState requirementState : order2.removedRequirements) {
                    removedRequirements.add(new RequirementState(requirementState));
                }
            }

            needPassPolls = order2.needPassPolls;
            unprocessedOrdersCount = order2.unprocessedOrdersCount;
        }
    }

    /**
     * Shorthand for the copy constructor, with the same null and sharing rules.
     */
    public static JaldaToOrder2 copyOf(JaldaToOrder2 order2) {
        return new JaldaToOrder2(order2);
    }

    /**
     * Builds a new OrderCancelReason from the stored one on every call, so changing the result
     * does not change this order.
     */
    public OrderCancelReason getOrderCancelReason() {
        return new OrderCancelReason(cancelReason);
    }


    public int getPollInterval() {
        return pollInterval;
    }


    public void setMapPoints(List mapPoints) {
        this.mapPoints = mapPoints;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setPositionList(List<MapGeoPosition> positionList) {
        this.positionList = positionList;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public void setSourceTimeIso8601(String sourceTimeIso8601) {
        this.sourceTimeIso8601 = sourceTimeIso8601;
    }

    public long getOrderId() {
        return orderId;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Location targetLocation) {
        this.targetLocation = targetLocation;
    }

    public List getMapPoints() {
        return mapPoints;
    }

    public void setPositions(MapGeoPosition[] positions) {
        this.positions = positions;
    }

    /**
     * The order number is the order id itself.
     */
    public long getOrderNumber() {
        return getOrderId();
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public List<String> getChangedAttributes() {
        return changedAttributes;
    }

    public MapGeoPosition getMapPosition() {
        return mapPosition;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    /**
     * Returns null when positionList is null. Otherwise it returns a new array of the non-null
     * positions that have coordinates, which may be empty. For example, the list [p1 with
     * coordinates, null, p2 without] gives the array [p1].
     */
    public MapGeoPosition[] getPositionsWithCoordinates() {
        if (positionList != null) {
            List<MapGeoPosition> filtered = new ArrayList<>();
            for (MapGeoPosition position : positionList) {
                if (position != null && position.withCoordinates()) {
                    filtered.add(position);
                }
            }

            MapGeoPosition[] array = new MapGeoPosition[filtered.size()];
            return filtered.toArray(array);
        }
        return null;
    }

    public int getUnprocessedOrdersCount() {
        return unprocessedOrdersCount;
    }

    public String getSourceTimeFormatted() {
        return sourceTimeFormatted;
    }

    public int getSpOrdersCount() {
        return spOrdersCount;
    }

    public JaldaToStatus getState() {
        return state;
    }

    /**
     * Both FINISHED and ABORTED count as finished. A null state counts as not finished.
     */
    public boolean isFinished() {
        return state == JaldaToStatus.FINISHED || state == JaldaToStatus.ABORTED;
    }

    /**
     * Crew info is exposed only while the state is NEW. In any other state, including null, this
     * returns null even when crewInfo is set.
     */
    public CrewInfo getActiveCrewInfo() {
        if(state != null) {
            if(state == JaldaToStatus.NEW) {
                return crewInfo;
            }
        }
        return null;
    }

    public MapGeoPosition[] getPositions() {
        return positions;
    }

    /**
     * Builds the list to send. It returns null when there are no server requirements, even if
     * pendingRequirements has entries. The new list holds the same RequirementState objects as
     * requirements, so copying pending values into them also changes the entries of requirements.
     * For example, with server [A id1, B id2], removed [B] and pending [A' id1, C id3], B is
     * dropped, A takes A's boolean, string and number values from A', and C is appended when
     * contains finds no equal element.
     */
    public List<RequirementState> getRequirementsWithChanges() {
        if (this.requirements != null) {
            List<RequirementState> requirementsToSend = new ArrayList<>();

            if(!requirements.isEmpty()){
                requirementsToSend.addAll(requirements);
            }

            if (removedRequirements != null && !removedRequirements.isEmpty()) {
                // removeAll and, further down, contains rely on RequirementState.equals. Only the
                // pending-value copy below matches entries by id.
                requirementsToSend.removeAll(removedRequirements);
            }

            if (pendingRequirements != null && !pendingRequirements.isEmpty()) {
                for (RequirementState requirementState : requirementsToSend) {
                    for (RequirementState pendingRequirementState : pendingRequirements) {

                        if (requirementState.getId() == pendingRequirementState.getId()) {
                            requirementState.setBooleanValue(pendingRequirementState.getBooleanValue());
                            requirementState.setStringValue(pendingRequirementState.getStringValue());
                            requirementState.setNumberValue(pendingRequirementState.getNumberValue());
                            break;
                        }
                    }
                }

                // After the values are applied, pending entries that are not already in the list
                // are appended after the server entries. Null pending entries are skipped.
                for (RequirementState pendingRequirementState : pendingRequirements) {
                    if (pendingRequirementState != null && !requirementsToSend.contains(pendingRequirementState)) {
                        requirementsToSend.add(pendingRequirementState);
                    }
                }
            }

            return requirementsToSend;
        } else {
            return null;
        }
    }

    /**
     * Never returns null. An id of 0 or an id that DraraRexManager does not know both give a
     * FakeCrewType.
     */
    public CrewType resolveCrewType() {
        if (crewTypeId == 0) {
            return new FakeCrewType();
        } else {
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeId);
            if (crewType != null) {
                return crewType;
            } else {
                return new FakeCrewType();
            }
        }
    }

    /**
     * Returns false for a null or empty list. Null entries are skipped instead of failing the
     * check, so [null, an address with coordinates] returns true.
     */
    public boolean hasAllAddressesWithCoordinates() {
        if (addresses != null && !addresses.isEmpty()) {
            for (AddressAfterCreating address : addresses) {
                if(address != null && !address.withCoordinates()){
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only the field chosen by the other order's changeType, and treats the other order's
     * unset value as no change: a null time, 0 minutes, a null comment or a crew type of 0. The
     * comment comparison ignores case. For example, changeType DURATION with 45 here and 60 there
     * returns true, while 60 here and 0 there returns false.
     */
    public boolean hasChangesFrom(JaldaToOrder2 order2) {
        boolean hasChanges = false;
        if (order2 != null && order2.changeType != ChangeType.NONE) {
            switch (order2.changeType) {
                case DATE_TIME:
                    if (order2.sourceTimeIso8601 != null && !sourceTimeIso8601.equals(order2.sourceTimeIso8601)) {
                        hasChanges = true;
                    }
                    break;
                case DURATION:
                    if (order2.durationMinutes != 0 && durationMinutes != order2.durationMinutes) {
                        hasChanges = true;
                    }
                    break;
                case ATTRIBUTES:
                {
                    // The repository decides whether the two orders' requirement values differ.
                    // Any pending or removed entry on the other order also counts as a change,
                    // even when the values match.
                    boolean sameRequirementAttributes = !JaldaToRepository.getInstance().isRequirementsChanged(this, order2);
                    boolean hasPendingRequirements = !ArrayUtils.isNullOrEmpty(order2.pendingRequirements);
                    boolean hasRemovedRequirements = !ArrayUtils.isNullOrEmpty(order2.removedRequirements);

                    if (!sameRequirementAttributes || hasPendingRequirements || hasRemovedRequirements ) {
                        hasChanges = true;
                    }
                }
                break;
                case COMMENT:
                    if (order2.comment != null && !comment.equalsIgnoreCase(order2.comment)) {
                        hasChanges = true;
                    }
                    break;
                case CREW_TYPE:
                    if (order2.crewTypeId != 0 && crewTypeId != order2.crewTypeId) {
                        hasChanges = true;
                    }
                    break;

                // Returns false when either address list is null. Lists of different sizes return
                // true at once. Lists of equal size are compared pair by pair with equals, and a
                // pair in which either address is null is skipped.
                case ADDRESSES:
                {
                    List<AddressAfterCreating> addressesFirst = this.addresses;
                    List<AddressAfterCreating> addressesSecond = order2.addresses;
                    if (addressesFirst != null && addressesSecond != null) {
                        if(addressesFirst.size() != addressesSecond.size()){
                            return true;
                        }

                        for(int i = 0 ; i < addressesSecond.size() ; i++){
                            AddressAfterCreating address1 = addressesFirst.get(i);
                            AddressAfterCreating address2 = addressesSecond.get(i);
                            if(address1 != null && address2 != null && !address1.equals(address2)){
                                return true;
                            }
                        }
                    }
                }
                break;
            }
        }

        return hasChanges;
    }

    public boolean isClientCanCancelOrder() {
        return clientCanCancelOrder;
    }

    public boolean isNeedPassPolls() {
        return needPassPolls;
    }


    public boolean getCanEdit() {
        return canEdit;
    }

    /**
     * The pending list is created on first use, even when the argument is null. A new requirement,
     * as judged by equals, is appended. A known one updates the boolean, string and number values
     * of the first pending entry with the same id. The requirement is then taken out of
     * removedRequirements, so adding back an excluded requirement undoes the exclusion.
     */
    public void addPendingRequirement(RequirementState requirementState) {
        if (pendingRequirements == null) {
            pendingRequirements = new ArrayList<>();
        }

        if (requirementState != null) {
            if (!pendingRequirements.contains(requirementState)) {
                pendingRequirements.add(requirementState);
            } else {
                if (pendingRequirements.contains(requirementState)) {
                    for (RequirementState rs : pendingRequirements) {
                        if (rs != null && rs.getId() == requirementState.getId()) {
                            rs.setBooleanValue(requirementState.getBooleanValue());
                            rs.setStringValue(requirementState.getStringValue());
                            rs.setNumberValue(requirementState.getNumberValue());
                            break;
                        }
                    }
                }
            }

            if (removedRequirements != null) {
                removedRequirements.remove(requirementState);
            }

        }
    }

    public boolean isPrior() {
        return isPrior;
    }

    /**
     * Marks a requirement for exclusion only when it is among the server requirements and not
     * already excluded, and it then drops it from the pending list. A requirement that exists only
     * in pendingRequirements is ignored here. dropPendingRequirement handles that case.
     */
    public void excludeRequirement(RequirementState requirementState) {
        if (removedRequirements == null) {
            removedRequirements = new ArrayList<>();
        }

        if (requirementState != null) {
            if (!removedRequirements.contains(requirementState)) {
                if (requirements != null) {
                    if (requirements.contains(requirementState)) {
                        removedRequirements.add(requirementState);
                        if (pendingRequirements != null) {
                            pendingRequirements.remove(requirementState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true once the current time is past the source time minus
     * priorToCurrentBeforeMinutes, and only for prior orders. For example, with a source time of
     * 12:00 and a value of 60, this returns false at 10:50 and true at 11:05. A null formatted
     * time or a parse failure returns false, and the parse exception is logged.
     */
    public boolean isPriorTimeReached() {
        if (!isPrior) {
            return false;
        }

        try {
            // SimpleDateFormat is not thread-safe, so a local instance is built on each call
            // instead of being shared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            if (getSourceTimeFormatted() != null) {
                // The parsed time goes through OrderTimeManager.toServerTime before it is compared
                // with the device's current Calendar time.
                Date sourceTime = OrderTimeManager.getInstance().toServerTime(sdf.parse(getSourceTimeFormatted()));
                Calendar calendarWithPrirorTimeBefore = Calendar.getInstance();
                calendarWithPrirorTimeBefore.setTime(sourceTime);
                calendarWithPrirorTimeBefore.add(Calendar.MINUTE, priorToCurrentBeforeMinutes * -1);
                Calendar now = Calendar.getInstance();
                return now.after(calendarWithPrirorTimeBefore);
            }
        } catch (ParseException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return false;
    }

    /**
     * Empties the lists in place rather than setting them to null, so after this call
     * getPendingRequirements and getRemovedRequirements return empty lists if the lists existed
     * before.
     */
    public void clearRequirementChanges() {
        if (pendingRequirements != null && !pendingRequirements.isEmpty()) {
            pendingRequirements.clear();
        }

        if (removedRequirements != null && !removedRequirements.isEmpty()) {
            removedRequirements.clear();
        }

    }


    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    /**
     * Copies this order's requirement values into the shared RequirementsRepository for the
     * order's crew type. Orders with no server requirements return early and leave the repository
     * untouched. The first pass fills the values of non-acceleration requirements in the filtered
     * list for the crew type. The second pass excludes order requirements that are no longer in
     * that filtered list. The last pass fills the values of acceleration requirements from
     * getCommonRequirements.
     */
    public void syncRequirements() {
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
        CrewType savedCrewType = resolveCrewType();
        // The sorted copy is taken before clearCrewCache runs and handed back through
        // addRequirements afterwards, after the current crew has been set.
        List<Requirement> oldRequirements = requirementsRepository.getSortedCopy(savedCrewType);


        requirementsRepository.clearCrewCache();
        requirementsRepository.setCurrentCrew(savedCrewType);
        requirementsRepository.addRequirements(savedCrewType, new ArrayList<>(oldRequirements));

        List<Requirement> newRequirements = requirementsRepository.getRequirementsFiltered(savedCrewType, false, false);

        if (newRequirements != null && !newRequirements.isEmpty()) {
            // Each repository requirement takes its value from the first order requirement that
            // isTheSameRequirement matches, and the inner break stops the search after that match.
            for (Requirement requirement : newRequirements) {
                for (RequirementState requirementState : requirements) {
                    if (requirement != null && requirementState != null && !requirement.isAcceleration()) {
                        if (requirementState.isTheSameRequirement(requirement)) {
                            Requirement.Value value = requirement.getValue();
                            if (value != null) {
                                switch (value.getValueType()) {
                                    case BOOL:
                                        value.setCurrentValue(requirementState.getBooleanValue());
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        value.setCurrentValue(requirementState.getNumberValue());
                                        break;
                                    case STR:
                                        value.setCurrentValue(requirementState.getStringValue());
                                        break;
                                    case DATE:
                                    case DATE_TIME:
                                        if (requirementState.getNumberValue() != null) {
                                            // The stored number is read as seconds. The device
                                            // offset in seconds is subtracted before the result is
                                            // turned into milliseconds. For example, 1000 with an
                                            // offset of 100 gives 900000.
                                            value.setCurrentValue((requirementState.getNumberValue().longValue() - OrderTimeManager.getInstance().getDeviceOffsetSeconds()) * 1000L);
                                        }
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                                        // The stored number is used as a position in the type's
                                        // enum list, and null counts as position 0. For example, 2
                                        // in a list of three values picks the third name. A
                                        // position at or past the end of the list leaves the
                                        // current value as it was.
                                        int id = requirementState.getNumberValue() != null ? requirementState.getNumberValue().intValue() : 0;
                                        if (id < enumValues.size()) {
                                            value.setCurrentValue(enumValues.get(id).getName());
                                        }
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // For each order requirement, the first matching entry in the repository's sorted copy
            // for a null crew type is checked. If that entry is missing from the filtered list for
            // this crew type, the order requirement goes to removedRequirements through
            // excludeRequirement.
            List<Requirement> actualServerRequirements = requirementsRepository.getSortedCopy(null);

            for (RequirementState requirementState : requirements) {
                for (Requirement requirement : actualServerRequirements) {
                    if (requirement != null && requirementState != null && !requirement.isAcceleration()) {
                        if (requirementState.isTheSameRequirement(requirement)) {
                            if (!newRequirements.contains(requirement)) {
                                excludeRequirement(requirementState);
                                break;
                            }
                        }
                    }
                }
            }
        }

        requirementsRepository.clearRequirementsCache();

        // Acceleration requirements are filled in a separate pass after clearRequirementsCache.
        // This switch has no DATE or DATE_TIME case, so values of those types are left unchanged.
        List<Requirement> accRequirements = requirementsRepository.getCommonRequirements(false);
        if (accRequirements != null && !accRequirements.isEmpty()) {
            for (Requirement requirement : accRequirements) {
                for (RequirementState requirementState : requirements) {
                    if (requirement != null && requirementState != null && requirement.isAcceleration()) {
                        if (requirementState.isTheSameRequirement(requirement)) {
                            Requirement.Value value = requirement.getValue();
                            if (value != null) {
                                switch (value.getValueType()) {
                                    case BOOL:
                                        value.setCurrentValue(requirementState.getBooleanValue());
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        value.setCurrentValue(requirementState.getNumberValue());
                                        break;
                                    case STR:
                                        value.setCurrentValue(requirementState.getStringValue());
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                                        int id = requirementState.getNumberValue() != null ? requirementState.getNumberValue().intValue() : 0;
                                        if (id < enumValues.size()) {
                                            value.setCurrentValue(enumValues.get(id).getName());
                                        }
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

    }


    /**
     * Relies on getStopsCount, so this is always false while the recommended-crew option is off.
     * Three addresses give two stops and return true, while two addresses give one stop and return
     * false.
     */
    public boolean hasMultipleAddresses() {
        return getStopsCount() >= 2;
    }

    /**
     * Removes the entry by equals and leaves removedRequirements untouched.
     */
    public void dropPendingRequirement(RequirementState requirementState) {
        if (requirementState != null && pendingRequirements != null) {
            pendingRequirements.remove(requirementState);
        }
    }

    /**
     * Always returns a new list, which is empty for null or empty input, and drops null entries
     * and entries that report isEmptyAddress.
     */
    public final List<AddressAfterCreating> filterValidAddresses(List<AddressAfterCreating> addresses) {
        List<AddressAfterCreating> validAddresses = new ArrayList<>();

        if (addresses != null && !addresses.isEmpty()) {
            for (AddressAfterCreating address : addresses) {
                if (address != null && !address.isEmptyAddress()) {
                    validAddresses.add(address);
                }
            }
        }

        return validAddresses;
    }

    /**
     * Puts the new first address at index 0, creating the list when it is null. It appends when
     * the list is empty and otherwise replaces the old first address, so the size of a non-empty
     * list stays the same.
     */
    public final void replaceFirstAddress(AddressBeforeCreating addressBeforeCreating) {
        AddressAfterCreating newFirstAddress = new AddressAfterCreating(addressBeforeCreating, true);
        if(addresses == null){
            addresses = new ArrayList<>();
        }

        if(addresses.size() == 0){
            addresses.add(0, newFirstAddress);
        }else {
            AddressAfterCreating oldFirstAddress = addresses.get(0);

            addresses.set(0, newFirstAddress);

            if(oldFirstAddress != null) {
                AddressAfterCreating currentFirstAddress = addresses.get(0);
                float[] results = new float[3];
                android.location.Location.distanceBetween(oldFirstAddress.getLatitude(), oldFirstAddress.getLongitude(), currentFirstAddress.getLatitude(), currentFirstAddress.getLongitude(), results);
            }
        }
    }

    public String getAbortReason() {
        return abortReason;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    /**
     * A null address list is replaced by a new empty list that is not stored, so adding to the
     * returned list does not change the order in that case.
     */
    public List<AddressAfterCreating> getAddresses() {
        return addresses != null ? addresses : new ArrayList<AddressAfterCreating>();
    }

    public void setPendingSync(boolean pendingSync) {
        isPendingSync = pendingSync;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public List<RequirementState> getPendingRequirements() {
        return pendingRequirements;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<RequirementState> getRemovedRequirements() {
        return removedRequirements;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getComment() {
        return comment;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentAddressIndex(int currentAddressIndex) {
        this.currentAddressIndex = currentAddressIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Ignores null, while setFirstAddress passes null through to replaceFirstAddress.
     */
    public void setFirstAddressIfPresent(AddressBeforeCreating addressBeforeCreating) {
        if (addressBeforeCreating != null) {
            replaceFirstAddress(addressBeforeCreating);
        }
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setFirstAddress(AddressBeforeCreating addressBeforeCreating) {
        replaceFirstAddress(addressBeforeCreating);
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public int getCrewTypeNumber() {
        return crewTypeId;
    }

    /**
     * Request indexes skip the first address, so request index 0 writes list index 1. Gaps are
     * padded with nulls. For example, a list of size 1 and request index 2 give index 3, the list
     * grows to four entries with nulls at 1 and 2, and the address is set at 3. Afterwards true is
     * emitted on the OrderFacade time subject.
     */
    public void setAddressAt(AddressBeforeCreating addressBaseOrderInputModel, int requestIndex) {
        int index = requestIndex + 1;
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        if (index == addresses.size()) {
            addresses.add(new AddressAfterCreating(addressBaseOrderInputModel, true));
        } else {
            while (index >= addresses.size()) {
                addresses.add(null);
            }
            addresses.set(index, new AddressAfterCreating(addressBaseOrderInputModel, true));
        }
        OrderFacade.getInstance().getTimeSubject().onNext(true);
    }

    public int getCurrentAddressIndex() {
        return currentAddressIndex;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    /**
     * Returns null when there is no address. Otherwise it returns the entry at index 0, which may
     * itself be null.
     */
    public AddressAfterCreating getFirstAddress() {
        if(!ArrayUtils.isNullOrEmpty(addresses)){
            return addresses.get(0);
        }else{
            return null;
        }
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    /**
     * Parses the ISO source time with DateTimeHelper, then has OrderTimeManager place it in the
     * departure timezone.
     */
    public Date getSourceDate() {
        Calendar cal = DateTimeHelper.parseIsoCalendar(sourceTimeIso8601);
        return OrderTimeManager.getInstance().calendarInZone(cal.getTime(), getDepartureTimezone()).getTime();
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setCancelReason(OrderCancelReason cancelReason) {
        this.cancelReason = cancelReason;
    }

    /**
     * Returns null when there are fewer than two addresses, so the first address is never also
     * returned as the last one.
     */
    public AddressAfterCreating getLastAddress() {
        if(!ArrayUtils.isNullOrEmpty(addresses) && addresses.size() > 1){
            return addresses.get(addresses.size() - 1);
        }else{
            return null;
        }
    }

    /**
     * Copies the contents into this order's own list after clearing it. A null or empty argument
     * leaves an empty list, and the argument list itself is never stored.
     */
    public void setChangedAttributes(List<String> changedAttributes) {
        if (this.changedAttributes == null) {
            this.changedAttributes = new ArrayList<>();
        } else {
            this.changedAttributes.clear();
        }

        if (changedAttributes != null && !changedAttributes.isEmpty()) {
            this.changedAttributes.addAll(changedAttributes);
        }
    }

    /**
     * Uses the same request-index offset as setAddressAt. It returns a new AddressBeforeCreating
     * only when the list has more than one address, the shifted index is in range and the entry
     * there is non-null and not empty. Otherwise it returns null.
     */
    public AddressBeforeCreating getAddressAfterIndex(int requestIndex) {
        int index = requestIndex + 1;
        if (addresses != null && addresses.size() > 1) {
            if (index < addresses.size()) {
                AddressAfterCreating addressAfter = addresses.get(index);
                if (addressAfter != null && addressAfter.isNotEmptyAddress()) {
                    return new AddressBeforeCreating(addressAfter);
                }
            }
        }

        return null;
    }

    public void setMapPosition(MapGeoPosition mapPosition) {
        this.mapPosition = mapPosition;
    }

    /**
     * Returns 0 when the recommended-crew option is off or there are no addresses. Otherwise it
     * returns the address count minus one, with a floor of one. For example, one address gives 1
     * and four addresses give 3.
     */
    public int getStopsCount() {
        boolean recommendedCrewEnabled = OrderFacade.getInstance().isRecommendedCrewEnabled();

        if(!recommendedCrewEnabled){
            return 0;
        }

        if(addresses != null && !addresses.isEmpty()){
            return Math.max(addresses.size() - 1, 1);
        }

        return 0;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    /**
     * Selects which single field hasChangesFrom compares, and NONE means no comparison is made.
     */
    public enum ChangeType {
        NONE,
        DATE_TIME,
        DURATION,

        ATTRIBUTES,
        COMMENT,
        ADDRESSES,
        CREW_TYPE;

        /**
         * Returns a new array on each call, in the same order as the constants are declared.
         */
        public static ChangeType[] allValues() {
            return new ChangeType[]{
                    NONE,
                    DATE_TIME,
                    DURATION,
                    ATTRIBUTES,
                    COMMENT,
                    ADDRESSES,
                    CREW_TYPE};
        }
    }

}
