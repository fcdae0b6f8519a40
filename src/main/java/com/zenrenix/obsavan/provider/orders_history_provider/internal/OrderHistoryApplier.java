/*
 * Loads a past order from an OrdersHistoryItem into the app-wide singletons that hold the order
 * being built: route addresses, crew type, client, payment type, bonus use and requirement values.
 * Each apply method reads the history item and writes to one or more singletons: OrderFacade and
 * its uncreated order, DraraRexManager, ClientInfoManager, PaymentManager and
 * RequirementsRepository. The find, sanitize, merge and conversion helpers work out what gets
 * written. Call order matters. applyDepartureDetails edits the departure address already held by
 * the uncreated order. applyPaymentType reads the current client, which applyClientInfo may
 * change. applyRequirements resolves the crew type the same way applyCrewType does.
 */
package com.zenrenix.obsavan.provider.orders_history_provider.internal;

import android.text.TextUtils;

import app.drararex.DraraRexManager;
import app.map.descriptor.PointFocus;
import app.order.OrderFacade;
import app.order2.OrderSettings;
import app.payment.PaymentManager;
import app.payment3.PaymentAvailability;
import requirements.RequirementsRepository;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderHistoryApplier {

    /**
     * Simply negates DraraRexManager.hasAvailableDraraRex(), so the result is true when none is
     * available.
     */
    public boolean isNotOnlineOrderAllowed() {
        return !DraraRexManager.getInstance().hasAvailableDraraRex();
    }

    /**
     * Undefined means the manager asks for a selection (needsCrewTypeSelection called with true)
     * or the selected type is the FakeCrewType placeholder. findCrewType returns that placeholder
     * when the item has no crew group or no cached type can be used.
     */
    public boolean isCrewTypeUndefined() {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
        return DraraRexManager.getInstance().needsCrewTypeSelection(true) || crewType instanceof FakeCrewType;
    }

    /**
     * Destinations follow the required-address setting when OrderFacade applies the departure rule
     * to destinations, and the optional-address setting otherwise. applyAddressesToOrder re-reads
     * this for every stop and destination it checks.
     */
    public boolean isDestinationCoordinatesRequired() {
        if (OrderFacade.getInstance().isDepartureRuleForDestinations()) {
            return OrderSettings.isAllowUnrecognizedRequiredAddresses();
        } else {
            return OrderSettings.isAllowUnrecognizedOptionalAddresses();
        }
    }

    /**
     * Departure points always follow the required-address setting, whatever the departure rule.
     */
    public boolean isDepartureCoordinatesRequired() {
        return OrderSettings.isAllowUnrecognizedRequiredAddresses();
    }

    /**
     * Returns a new list of copies with null elements dropped, while null or empty input comes
     * back as the same reference. Names are cleared and tmAddress is cut on the caller's objects
     * before copying, so the input elements change too.
     */
    public final List<AddressAfterCreating> sanitizeAddresses(List<AddressAfterCreating> addresses) {
        if (!ArrayUtils.isNullOrEmpty(addresses)) {
            List<AddressAfterCreating> sanitizedAddresses = new ArrayList<>();
            for (AddressAfterCreating address : addresses) {
                if (address != null) {
                    // Any non-empty name is set to null; null or empty names are left as they are.
                    if (address.getName() != null && !address.getName().isEmpty()) {
                        address.setName(null);
                    }

                    // Cuts tmAddress at the first "*~" marker, so "Main St 5*~extra" becomes "Main
                    // St 5"; text without the marker is unchanged.
                    if (address.getTmAddress() != null && address.getTmAddress().contains("*~")) {
                        address.setTmAddress(address.getTmAddress().substring(0, address.getTmAddress().indexOf("*~")));
                    }

                    AddressAfterCreating addressCopy = new AddressAfterCreating(address);

                    sanitizedAddresses.add(addressCopy);
                }
            }
            return sanitizedAddresses;
        } else {
            return addresses;
        }
    }

    /**
     * Returns cachedRequirements itself when either list is null or empty. Otherwise every cached
     * requirement is tried against every state with the same id, skipping null entries and
     * acceleration requirements. Matches become copies carrying the state's value and are listed
     * first, in cached order. A requirement whose id appears in several states yields one copy per
     * state.
     */
    public List<Requirement> mergeRequirementStates(List<Requirement> cachedRequirements, List<RequirementState> requirementStates) {
        if (cachedRequirements != null && !cachedRequirements.isEmpty() && requirementStates != null && !requirementStates.isEmpty()) {
            List<Requirement> mergedList = new ArrayList<>(cachedRequirements.size());

            for (Requirement srcRequirement : cachedRequirements) {
                for (RequirementState destRequirement : requirementStates) {
                    if (srcRequirement == null || destRequirement == null || srcRequirement.isAcceleration() || srcRequirement.getRequirementId() != destRequirement.getId()) {
                        continue;
                    }

                    // A copy is made for each match. When its Value is null the copy is discarded;
                    // otherwise it is added below even if no branch changes the value.
                    Requirement copiedRequirement = new Requirement(srcRequirement);
                    Requirement.Value value = copiedRequirement.getValue();

                    if (value == null) {
                        continue;
                    }

                    // A branch overwrites the current value only when the state carries the
                    // matching kind of value; a null field in the state leaves the cached value as
                    // it was.
                    switch (value.getValueType()) {
                        case BOOL: {
                            if (destRequirement.getBooleanValue() != null) {
                                value.setCurrentValue(destRequirement.getBooleanValue());
                            }
                            break;
                        }
                        case STR: {
                            if (destRequirement.getStringValue() != null) {
                                String newValue = destRequirement.getStringValue();

                                if (!newValue.equals(value.getStringValue())) {
                                    value.setCurrentValue(newValue);
                                }
                            }
                            break;
                        }
                        case NUM: {
                            if (destRequirement.getNumberValue() != null) {
                                // Bounds are inclusive: a value equal to the min or max is
                                // accepted, and anything outside leaves the current value.
                                double minValue = value.getTypeNumMinValue();
                                double maxValue = value.getTypeNumMaxValue();

                                // Decimal values are rounded to the requirement's fraction length
                                // only when the incoming number has more decimal places. For
                                // example, with a fraction length of 2, an incoming 3.14159 goes
                                // through NumberUtils2.round(3.14159, 2) before the range check.
                                if (value.isDecimalValue()) {
                                    // Places are counted on the float form of the incoming number,
                                    // while the rounding works on the double.
                                    int nDecimal = NumberUtils2.countDecimalPlaces(destRequirement.getNumberValue().floatValue());
                                    int nNacayka = value.getTypeNumFracLen();
                                    double newValue = destRequirement.getNumberValue();

                                    if (nDecimal > nNacayka) {
                                        newValue = NumberUtils2.round(newValue, nNacayka);
                                    }

                                    if (value.getDecimalValue() != newValue && newValue <= maxValue && newValue >= minValue) {
                                        value.setCurrentValue(newValue);
                                    }
                                } else {
                                    // Whole-number requirements take longValue(), which drops any
                                    // fraction: 7.9 becomes 7 before the range check.
                                    long newValue = destRequirement.getNumberValue().longValue();

                                    if (value.getNumberValue() != newValue && newValue <= maxValue && newValue >= minValue) {
                                        value.setCurrentValue(newValue);
                                    }
                                }
                            }
                            break;
                        }
                        case ENUM: {
                            if (destRequirement.getNumberValue() != null) {
                                // The state's number is matched against each enum item's int
                                // value, and the item's name is stored; if several items share
                                // that value, the last one wins.
                                int itemValue = destRequirement.getNumberValue() != null ? destRequirement.getNumberValue().intValue() : 0;

                                List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                                if (enumValues != null && !enumValues.isEmpty()) {
                                    for (Requirement.EnumValue enumValue : enumValues) {
                                        if (enumValue != null && enumValue.value == itemValue) {
                                            value.setCurrentValue(enumValue.getName());
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case NUM_LIST: {
                            if (destRequirement.getNumberValue() != null) {
                                double itemValue = destRequirement.getNumberValue() != null ? destRequirement.getNumberValue() : 0;

                                // Only a value exactly equal to one of the listed doubles is
                                // stored. With a list of 1.0, 2.5 and 5.0, an incoming 2.5 is set,
                                // while 3.0 leaves the current value.
                                List<Double> listedValues = value.getTypeNumListValues();
                                if (listedValues != null && !listedValues.isEmpty()) {
                                    for (Double listedValue : listedValues) {
                                        if (listedValue != null && listedValue == itemValue) {
                                            value.setCurrentValue(itemValue);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                    mergedList.add(copiedRequirement);
                }
            }

            // Appends cached requirements the merge is not reported to contain, after all merged
            // copies, so unmatched requirements keep their cached value. Whether an original
            // counts as present depends on Requirement's equals.
            for (Requirement requirement : cachedRequirements) {
                if (!mergedList.contains(requirement)) {
                    mergedList.add(requirement);
                }
            }

            return mergedList;
        } else {
            return cachedRequirements;
        }
    }

    /**
     * item must not be null. Starts from a FakeCrewType placeholder and returns it unchanged when
     * the item has no crew group or DraraRexManager holds no cache.
     */
    public final CrewType findCrewType(OrdersHistoryItem item) {
        CrewType resultCrewType = new FakeCrewType();
        CrewType indexType = item.getCrewGroup();

        if (indexType == null) {
            return resultCrewType;
        }

        int crewTypeIndex = indexType.getCrewTypeId();

        boolean isFilterable = false;
        List<Integer> indexesToRemove = new ArrayList<>();
        // When the current client uses the crew-groups filter, a type with the item's id is
        // accepted only if that id is in the client's filter list; without client info nothing is
        // filtered.
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClientInfo();
        if (info != null && info.isUseCrewGroupsFilter()) {
            isFilterable = true;
        }

        if (info != null) {
            indexesToRemove = info.getCrewGroupsFilter();
        }

        ListDraraRex listDraraRex = DraraRexManager.getInstance().getDraraRexCache();
        if (listDraraRex == null) {
            return resultCrewType;
        }

        List<CrewType> draraRex = Collections.unmodifiableList(listDraraRex.getDraraRex());
        if (!draraRex.isEmpty()) {
            // Unfiltered, the first type with the item's id wins and the loop stops. Filtered, the
            // loop keeps going, so the last accepted match wins.
            loop:
            for (CrewType crewType : draraRex) {
                if (crewType.getCrewTypeId().equals(crewTypeIndex)) {
                    if (isFilterable) {
                        if (indexesToRemove != null && indexesToRemove.contains(crewTypeIndex)) {
                            resultCrewType = crewType;
                        }
                    } else {
                        resultCrewType = crewType;
                        break loop;
                    }
                }
            }
        }

        // When no type was accepted, the first cached type is used, so the placeholder survives
        // only for an empty cache. For example, item id 7 against a cache of ids 3 and 5 resolves
        // to the type with id 3.
        if (resultCrewType instanceof FakeCrewType && !draraRex.isEmpty()) {
            resultCrewType = draraRex.get(0);
        }

        return resultCrewType;
    }

    /**
     * A null item or a client id of 0 gives null. For any other item, getHistoryItemDetails() must
     * be non-null.
     */
    public ClientInfo findClientInfo(OrdersHistoryItem item) {
        if (item != null) {
            int clientId = item.getHistoryItemDetails().getClientId();

            if (clientId != 0) {
                return ClientInfoManager.getInstance().getClientInfo(clientId);
            }
        }

        return null;
    }

    /**
     * Returns null for null input. The trailing part of tmAddress that unParsedEntrance extracts
     * is parsed for entrance, apartment and comment, and the parsed parts are set on the new
     * address. Text that yields none of them is kept whole as the comment.
     */
    public AddressBeforeCreating toAddressBeforeCreating(AddressAfterCreating addressAfterCreating) {
        if (addressAfterCreating != null) {
            final OrderFacade orderFacade = OrderFacade.getInstance();

            // Преобразователь из AddressAfterCreating в AddressBeforeCreating
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(addressAfterCreating);
            String lastPartOfAddress = addressBeforeCreating.unParsedEntrance(addressAfterCreating.getTmAddress());
            String entranceAddress = AddressBeforeCreating.parseEntrance(lastPartOfAddress);
            String apartmentAddress = AddressBeforeCreating.parseApartment(lastPartOfAddress);
            String commentAddress = AddressBeforeCreating.parseComment(lastPartOfAddress);

            // Taken when at least one part was parsed or the remainder is empty; an empty
            // remainder sets nothing, since the inner check needs a parsed part.
            if ((entranceAddress != null && !entranceAddress.isEmpty())
                    || (apartmentAddress != null && !apartmentAddress.isEmpty())
                    || (commentAddress != null && !commentAddress.isEmpty())
                    || (lastPartOfAddress == null || lastPartOfAddress.isEmpty())) {

                if ((entranceAddress != null && !entranceAddress.isEmpty())
                        || (apartmentAddress != null && !apartmentAddress.isEmpty())
                        || (commentAddress != null && !commentAddress.isEmpty())) {

                    // Entrance and apartment are set only when parseIntOrDefault does not return
                    // -1 and OrderFacade has that field enabled; a part that fails this is
                    // dropped.
                    if (NumberUtils2.parseIntOrDefault(entranceAddress) != -1 && orderFacade.isEntranceEnabled()) {
                        addressBeforeCreating.setEntranceNumber(entranceAddress);
                    }

                    if (NumberUtils2.parseIntOrDefault(apartmentAddress) != -1 && orderFacade.isApartmentEnabled()) {
                        addressBeforeCreating.setApartmentNumber(apartmentAddress);
                    }

                    if (commentAddress != null && !commentAddress.isEmpty()) {
                        addressBeforeCreating.setComment(commentAddress);
                    }
                }
            } else {
                // A non-empty remainder that parsed into nothing becomes the comment, but only
                // when the entrance or apartment field is enabled; otherwise it is dropped.
                if (orderFacade.isEntranceEnabled() || orderFacade.isApartmentEnabled()) {
                    addressBeforeCreating.setComment(lastPartOfAddress);
                }
            }

            return addressBeforeCreating;
        } else {
            return null;
        }
    }

    /**
     * The crew type name stored under this id, cast to String; null when no type has the id.
     */
    public String getListItemText(int itemIndex) {
        return (String) DraraRexManager.getInstance().getCrewTypeNames().get(itemIndex);
    }

    /**
     * Strips every [ and ] and splits on commas. The -1 limit keeps trailing empty parts, so
     * "[3,12,]" gives "3", "12" and "", the three parts applyDepartureDetails needs. Null or empty
     * titles give null.
     */
    public String[] splitTitleParts(String title) {
        if (title != null && !title.isEmpty()) {
            title = title.replaceAll("\\[", "").replaceAll("]", "");
            return title.split(",", -1);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the uncreated order's route from item. With isOldestFirst the direction is kept:
     * departure, stops in order, arrival last. Otherwise it is reversed: the arrival becomes the
     * departure, stops run backwards, and the old departure becomes the destination. Each point
     * needs a non-empty title, and notifyAddressesChanged is called once after either branch.
     */
    public void applyAddressesToOrder(OrdersHistoryItem item, boolean isOldestFirst) {
        if (item == null) {
            return;
        }

        // Sanitized copies replace the item's addresses before any point is read, so every point
        // below already has its name cleared and tmAddress cut.
        item.setAddresses(sanitizeAddresses(item.getAddresses()));

        OrderFacade orderFacade = OrderFacade.getInstance();
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        // An existing list is cleared in place and reused, so stops from an earlier order never
        // carry over; a missing list is replaced by a new one.
        List<AddressBeforeCreating> totalList = uncreatedOrder.getAddresses();
        if (totalList == null) {
            totalList = new ArrayList<>();
        } else {
            totalList.clear();
        }

        if (isOldestFirst) {
            orderFacade.setSourceOrder(null);
            AddressAfterCreating departureAddress = item.getDepartureAddress();
            if (departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle())) {
                // a || !a && b reduces to a || b: the departure is taken when the required-address
                // setting is true or the address has coordinates.
                if (isDepartureCoordinatesRequired() || !isDepartureCoordinatesRequired() && departureAddress.withCoordinates()) {
                    // Only the departure goes through toAddressBeforeCreating, which parses
                    // entrance, apartment and comment; stops and the destination use the plain
                    // constructor.
                    orderFacade.setDepartureAddress(toAddressBeforeCreating(departureAddress));

                    SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);
                }
            }

            List<AddressAfterCreating> stops = item.getStopsAddress();
            // getStopsAddress() must not return null here, nor in the copy made in the other
            // branch.
            if (OrderFacade.getInstance().isStopsEnabled() && !stops.isEmpty()) {
                for (AddressAfterCreating addressAfterCreating : stops) {
                    if (addressAfterCreating != null) {
                        if (!TextUtils.isEmpty(addressAfterCreating.getTitle())) {
                            boolean add = isDestinationCoordinatesRequired() || !isDestinationCoordinatesRequired()
                                    && addressAfterCreating.withCoordinates();

                            if (add) {
                                totalList.add(new AddressBeforeCreating(addressAfterCreating));
                            }
                        }
                    }
                }
            }

            AddressAfterCreating arrivalAddress = item.getArrivalAddress();
            if (OrderFacade.getInstance().isDestinationEnabled() && arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle())) {
                if (isDestinationCoordinatesRequired() || !isDestinationCoordinatesRequired() && arrivalAddress.withCoordinates()) {
                    arrivalAddress.removeAutoDetectArrivalAddress();

                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(arrivalAddress);

                    // With at least one stop, the arrival is appended as the last list entry. With
                    // none, it is set as the destination address and the list stays empty. For
                    // example, stops A and B plus arrival C give the list A, B, C.
                    if (!totalList.isEmpty()) {
                        totalList.add(addressBeforeCreating);
                    } else {
                        uncreatedOrder.setDestinationAddress(addressBeforeCreating);
                    }
                }
            }
            uncreatedOrder.setAddresses(totalList);
        } else {
            OrderFacade.getInstance().setSourceOrder(null);
            AddressAfterCreating arrivalAddress = item.getArrivalAddress();
            if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle())) {
                if (isDepartureCoordinatesRequired() || !isDepartureCoordinatesRequired() && arrivalAddress.withCoordinates()) {
                    arrivalAddress.removeAutoDetectArrivalAddress();

                    orderFacade.setDepartureAddress(toAddressBeforeCreating(arrivalAddress));

                    SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);
                }
            }

            // Stops are copied before Collections.reverse, so the item's own list keeps its order;
            // stops A, B, C are applied as C, B, A.
            List<AddressAfterCreating> stops = new ArrayList<>(item.getStopsAddress());
            if (OrderFacade.getInstance().isStopsEnabled() && !stops.isEmpty()) {
                Collections.reverse(stops);

                for (AddressAfterCreating addressAfterCreating : stops) {
                    if (addressAfterCreating != null) {
                        if (!TextUtils.isEmpty(addressAfterCreating.getTitle())) {
                            boolean add = isDestinationCoordinatesRequired() || !isDestinationCoordinatesRequired()
                                    && addressAfterCreating.withCoordinates();

                            if (add) {
                                totalList.add(new AddressBeforeCreating(addressAfterCreating));
                            }
                        }
                    }
                }
            }

            AddressAfterCreating departureAddress = item.getDepartureAddress();
            if (OrderFacade.getInstance().isDestinationEnabled() && departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle())) {
                // Here the old departure needs coordinates whatever the setting says, and its
                // entrance number is cleared before it becomes the destination.
                if (departureAddress.withCoordinates() && (isDestinationCoordinatesRequired()
                        || !isDestinationCoordinatesRequired() && departureAddress.withCoordinates())) {
                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(departureAddress);
                    addressBeforeCreating.setEntranceNumber(null);

                    if (!totalList.isEmpty()) {
                        totalList.add(addressBeforeCreating);
                    } else {
                        uncreatedOrder.setDestinationAddress(addressBeforeCreating);
                    }
                }
            }

            uncreatedOrder.setAddresses(totalList);
        }

        OrderFacade.getInstance().notifyAddressesChanged();
    }

    /**
     * item must not be null. With no payment options on the item nothing changes. Otherwise bonus
     * use turns on only when the past order spent a positive bonus sum and PaymentManager reports
     * a bonus available, and the bonus sum is reset to 0.0 in both cases.
     */
    public void applyBonusOptions(OrdersHistoryItem item) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (item.getPaymentOptions() != null) {
            boolean itemBonusUsage = item.getPaymentOptions().getBonusSum() > 0 ? true : false;
            boolean bonusAuctionUsage = paymentManager.isBonusAvailable();

            if (itemBonusUsage && bonusAuctionUsage) {
                paymentOptions.setUseBonus(true);
                paymentOptions.setBonusSum(0.0);
            } else {
                paymentOptions.setUseBonus(false);
                paymentOptions.setBonusSum(0.0);
            }
        }
    }

    /**
     * Switches the current client only when findClientInfo finds one; a null item or a client id
     * of 0 leaves the current client as it is.
     */
    public void applyClientInfo(OrdersHistoryItem item) {
        ClientInfo info = findClientInfo(item);
        if (info != null) {
            ClientInfoManager.getInstance().setCurrentClientInfo(info);
        }
    }

    /**
     * Always sets a value, which may be the FakeCrewType placeholder; isCrewTypeUndefined then
     * reports true.
     */
    public void applyCrewType(OrdersHistoryItem item) {
        CrewType crewType = findCrewType(item);
        DraraRexManager.getInstance().setSelectedCrewType(crewType);
    }

    /**
     * Reads entrance, apartment and comment stored after the first * in the departure title and
     * writes them onto the departure address the uncreated order already holds. For example, title
     * "Main St*[2,15,ring]" gives entrance 2, apartment 15 and comment "ring".
     */
    public void applyDepartureDetails(OrdersHistoryItem item) {
        if (item == null) {
            return;
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        AddressAfterCreating addressAfterCreating = item.getDepartureAddress();

        if (addressAfterCreating != null && addressAfterCreating.isNotEmptyAddress()) {
            String title = addressAfterCreating.getTitle();
            if (title != null && !title.isEmpty() && title.contains("*")) {

                String[] collectedAddressData = splitTitleParts(title.substring(title.indexOf("*") + 1));
                // Any other part count leaves the order untouched; "[2,15,a,b]" splits into four
                // parts and is skipped.
                if (collectedAddressData != null && collectedAddressData.length == 3) {
                    String entranceNumber = collectedAddressData[0];
                    String apartmentNumber = collectedAddressData[1];
                    String comment = collectedAddressData[2];

                    AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
                    if (departureAddress != null) {
                        // Each number needs its own field enabled, and the comment needs either
                        // field enabled, the same gates toAddressBeforeCreating uses.
                        if (NumberUtils2.isInteger(entranceNumber) && orderFacade.isEntranceEnabled()) {
                            departureAddress.setEntranceNumber(entranceNumber);
                        }

                        if (NumberUtils2.isInteger(apartmentNumber) && orderFacade.isApartmentEnabled()) {
                            departureAddress.setApartmentNumber(apartmentNumber);
                        }

                        if (comment != null && !comment.isEmpty() && (orderFacade.isEntranceEnabled() || orderFacade.isApartmentEnabled())) {
                            departureAddress.setComment(comment);
                        }
                    }

                    // The address is written back even when none of the checks above changed it.
                    orderFacade.setDepartureAddress(departureAddress);
                }
            }
        }
    }

    /**
     * Maps the past order's payment type onto the current PaymentOptions; the type string must not
     * be null. For family-member orders the type may be remapped between card and cashless
     * according to the client's family-account permissions. Types no case handles, including a
     * blanked cash type, leave the options unchanged.
     */
    public void applyPaymentType(OrdersHistoryItem item) {
        if (item == null) {
            return;
        }

        if (item.getPaymentOptions() == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions uncreatedPaymentOptions = paymentManager.getPaymentOptions();

        // Both flags come from isCashAllowed(): isCashUnaivalable equals it, and
        // canUseNonCustomCash is its negation.
        boolean isCashUnaivalable = PaymentManager.getInstance().isCashAllowed();
        String paymentOption = item.getPaymentOptions().getPaymentType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClientInfo();
        boolean canUseNonCustomCash = !PaymentManager.getInstance().isCashAllowed();

        List<CardForStorage> addedCards;
        if (item.isFamilyMemberOrder() && clientInfo != null) {
            // Family-member orders take cards from the client's payment-gate owner rather than
            // from getCards().
            addedCards = PaymentManager.getInstance().getCardsForGate(clientInfo.getPaymentGateOwnerId());
        } else {
            addedCards = PaymentManager.getInstance().getCards();
        }

        // A cash type is blanked when isCashAllowed() is true and client info exists, and the
        // empty string then matches no case below.
        if (paymentOption.equalsIgnoreCase("cash") && !canUseNonCustomCash && clientInfo != null) {
            paymentOption = "";
        }

        // The two remaps cannot undo each other. The first needs isFamilyAccountUseCashless false
        // and the second needs it true, so a cashless type switched to card is not switched back.
        if (item.isFamilyMemberOrder() && clientInfo != null && paymentOption.equalsIgnoreCase("cashless")
                && !clientInfo.isFamilyAccountUseCashless()
                && !paymentManager.getCardsForGate(clientInfo.getPaymentGateOwnerId()).isEmpty()) {
            paymentOption = "card";
        }

        if (item.isFamilyMemberOrder() && clientInfo != null && paymentOption.equalsIgnoreCase("card")
                && (!clientInfo.isFamilyAccountUseBankCard() || paymentManager.getCardsForGate(clientInfo.getPaymentGateOwnerId()).isEmpty())
                && clientInfo.isFamilyAccountUseCashless()) {
            paymentOption = "cashless";
        }

        switch (paymentOption) {
            case "cash": {
                if (!isCashUnaivalable) {
                    uncreatedPaymentOptions.setUseCash();
                }
                break;
            }

            case "qr": {
                uncreatedPaymentOptions.setUseQR();
                break;
            }

            // Google Pay falls back to cash when it is disabled or not usable, and Apple Pay
            // always becomes cash.
            case "card": {
                if (item.isGooglePayUsed()) {
                    if (paymentManager.isGooglePayEnabled() && paymentManager.isGooglePayUsable()) {
                        uncreatedPaymentOptions.setUseGooglePay();
                    } else {
                        uncreatedPaymentOptions.setUseCash();
                    }
                } else if (item.isApplePayUsed()) {
                    uncreatedPaymentOptions.setUseCash();
                } else {
                    // The stored-card path runs only when isCashAllowed() is false; otherwise the
                    // options stay as they were.
                    if (!isCashUnaivalable) {
                        String cardId = item.getPaymentOptions().getSelectedCardId();
                        CardForStorage card = null;

                        for (CardForStorage addedCard : addedCards) {
                            if (addedCard.getCardId().equals(cardId)) {
                                card = addedCard;
                                break;
                            }
                        }

                        // When the stored card id is not among the cards, the first card is used;
                        // with no cards at all the order falls back to cash.
                        if (card == null && !addedCards.isEmpty()) {
                            card = addedCards.get(0);
                        }

                        if (card != null) {
                            uncreatedPaymentOptions.setUseCard(card.getCardId());
                        } else {
                            uncreatedPaymentOptions.setUseCash();
                        }
                    }
                }

                break;
            }

            case "cashless_n_cash":
            case "cashless": {
                // cashless_n_cash is handled as cashless. With the client's cashless minimum limit
                // on, cashless needs a positive PaymentAvailability.getCashlessValue(); without
                // client info it is always cash.
                if (clientInfo != null && clientInfo.useCashlessMinLimit()) {
                    if (PaymentAvailability.getCashlessValue() > 0) {
                        uncreatedPaymentOptions.setUseCashless();
                    } else {
                        uncreatedPaymentOptions.setUseCash();
                    }
                } else {
                    if (clientInfo != null) {
                        uncreatedPaymentOptions.setUseCashless();
                    } else {
                        uncreatedPaymentOptions.setUseCash();
                    }
                }
                break;
            }
        }
    }

    /**
     * item must not be null. The crew type is resolved as findCrewType does for applyCrewType, and
     * the item's requirement states are merged into that type's cached requirements. The result is
     * stored back under the same type. Nothing happens when either list is null or empty.
     */
    public void applyRequirements(OrdersHistoryItem item) {
        List<RequirementState> requirementStates = item.getRequirements();

        RequirementsRepository repository = RequirementsRepository.getInstance();
        CrewType indexCrewType = findCrewType(item);
        List<Requirement> cachedRequirements = repository.getRequirements(indexCrewType);

        if (cachedRequirements == null || cachedRequirements.isEmpty() ||
                (requirementStates == null || requirementStates.isEmpty())) {
            return;
        }

        List<Requirement> updatedRequirements = mergeRequirementStates(cachedRequirements, requirementStates);

        if (updatedRequirements != null) {
            repository.cacheRequirements(indexCrewType, updatedRequirements);
        }
    }
}
