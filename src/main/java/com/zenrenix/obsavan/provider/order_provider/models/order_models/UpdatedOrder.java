/*
 * Holds an editable copy of an order: the address list (departure first, destination last, stops
 * between), crew group, departure time, comment, callback phone, passenger and requirement states,
 * with the @Expose/@SerializedName fields mapped to JSON names for Gson. Requirement edits are not
 * written into the loaded states. They collect in separate added and removed lists, and
 * getUsedAttrs merges those into the final set. ChangeComparator and the static is...Changed
 * helpers fetch the created order from OrderFacade on every call and compare it with this object,
 * one kind of change at a time. clearUnavailableAttrs temporarily reconfigures
 * RequirementsRepository for the chosen crew group, marks requirements that group doesn't offer as
 * removed, then restores the repository's common requirements.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import requirements.RequirementsRepository;
import config.AuthManager;

@Keep
public class UpdatedOrder {
    /**
     * Not initialised, so it holds Java's default of 0. Like the two codes below, it is a
     * non-final static.
     */
    public static int SUCCESS;
    public static int ERROR = -1;
    public static int ATTR_ERROR = 135;
    public static final String RESULT_MESSAGE_CAN_CREATE_ORDER = "can_create_order";
    public static final String RESULT_MESSAGE_INCORRECT_FIELD = "incorrect_field";
    public static final String RESULT_MESSAGE_FIELD = "message";

    /**
     * Not exposed to Gson. The full copy constructor carries it over; the two-argument constructor
     * does not.
     */
    private ObsavanTimeZone departureTimezone;

    @Expose
    @SerializedName("source_time")
    private String sourceTime;

    /**
     * Every time computation in this class parses this ISO value (checkDateTime and the
     * getDepartureTime... methods); sourceTime is only stored and serialized.
     */
    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;

    @Expose
    @SerializedName("order_id")
    private long orderId;

    /**
     * Null and 0 both mean no crew group: getUsedCrewType falls back to FakeCrewType for either,
     * hasCrewGroupChanged compares null as 0, and getSelectedCrewType reports null as -1.
     */
    @Expose
    @SerializedName("crew_group")
    private Integer crewGroupId;

    @Expose
    @SerializedName("source_time_is_now")
    private Boolean sourceTimeIsNow;

    @Expose
    @SerializedName("comment")
    private String comment;

    @Expose
    @SerializedName("flight_number")
    private String flightNumber;

    @Expose
    @SerializedName("phone_to_dial")
    private String phoneToDial;

    /**
     * Positional list: index 0 is the departure, the last entry is the destination, and entries in
     * between are stops. It may hold null entries, because setDestinationAddressAtIndex pads gaps
     * with null.
     */
    @Expose
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    /**
     * States as loaded with the order. User edits go to attrsStatesAdded and attrsStatesRemoved
     * instead, but getUsedAttrs writes added values into these same element objects.
     */
    @Expose
    @SerializedName("requirements")
    private List<RequirementState> requirementsStates;

    /**
     * список атрибутов, которые выставил пользователь для требований, указанных в requirementsStates
     */
    private List<RequirementState> attrsStatesAdded;

    /**
     * список атрибутов из requirementsStates, которые удалил пользователь
     */
    private List<RequirementState> attrsStatesRemoved;
    private List<Requirement> finishOrderAnswersAttrs;

    private List<FinishOrderAnswer> finishOrderAnswers;

    /**
     * Inner-class instance bound to this order, so its checks always read this object's current
     * fields.
     */
    private final ChangeComparator comparator = new ChangeComparator();

    private int currentRating;
    private int selectedArrivalIndex;

    private boolean useBankCard;
    private boolean useCashless;

    @Expose
    @SerializedName("passenger")
    private String passenger;
    /**
     * Compact date string stored by setCreateTime and parsed by getCreateTimeInDateFormat.
     */
    private String createTime;
    /**
     * Defaults to true for every constructor path; both copy constructors carry it over from the
     * source order.
     */
    @Expose
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate = true;


    /**
     * checkDateTime compares times only when both this flag and the created order's isPrior are
     * true.
     */
    private boolean isPrior;

    /**
     * ALL combines every other check and also the flight-number check, which has no constant of
     * its own.
     */
    public enum OrderChangeType {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL
    }

    /**
     * Plain mutable holder for a result code, message, name of an incorrect field and a can-create
     * flag.
     */
    @Keep
    public static final class UpdateResult {
        public int code;
        public String message;
        public String incorrectField;
        public boolean canCreateOrder;
    }

    /**
     * Partial copy: only the id and the validation flag are always taken. The address list is
     * shared by reference, not copied, when isNotCalculated is false. Every other field keeps its
     * default, and a null order yields an empty object.
     */
    public UpdatedOrder(UpdatedOrder order, boolean isNotCalculated) {
        if (order != null) {
            this.orderId = order.orderId;
            this.needCustomValidate = order.needCustomValidate;
            if(!isNotCalculated){
                this.addresses = order.addresses;
            }
        }
    }

    /**
     * Rebuilds the address list from the imported order, or from OrderFacade's uncreated order
     * when importedOrder is null. Each non-null entry is copied, and the last one is kept only if
     * it is not empty, so a trailing blank destination is dropped. Example: [A, empty, C] keeps
     * all three, but [A, B, empty] becomes [A, B].
     */
    public void initAddresses(JaldaToOrder2 importedOrder){
        if (importedOrder!=null){
            this.addresses = new ArrayList<>(importedOrder.getAddresses());
        }
        ArrayList<AddressAfterCreating> addresses = new ArrayList<>();
        if (importedOrder != null){
            List<AddressAfterCreating> inserviceImportedAddresses = importedOrder.getAddresses();
            // A null or empty imported list leaves the result as an empty list, not null.
            if (inserviceImportedAddresses != null && !inserviceImportedAddresses.isEmpty()){
                int addrCount = inserviceImportedAddresses.size();

                for (int idx=0; idx<addrCount; idx++){
                    AddressAfterCreating cAddress = inserviceImportedAddresses.get(idx);
                    if (cAddress != null){
                        if (idx < addrCount-1){
                            addresses.add(new AddressAfterCreating(cAddress));
                        }else {
                            if (cAddress.isNotEmptyAddress()){
                                addresses.add(new AddressAfterCreating(cAddress));
                            }
                        }
                    }
                }
            }
        }else{
            // Fallback source is the order still being composed. If there is none, addresses ends
            // up as an empty list.
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance()
                    .getUncreatedOrder();
            if (uncreatedOrder != null) {
                List<AddressBeforeCreating> uncreatedAddresses = uncreatedOrder.getAddresses();
                int addrCount = uncreatedAddresses.size();

                for (int idx = 0; idx < addrCount; idx++) {
                    AddressBeforeCreating cAddress = uncreatedAddresses.get(idx);
                    if (cAddress != null) {
                        if (idx < addrCount - 1) {
                            addresses.add(new AddressAfterCreating(cAddress, true));
                        } else {
                            if (!cAddress.isEmptyAddress()) {
                                addresses.add(new AddressAfterCreating(cAddress, true));
                            }
                        }
                    }
                }
            }
        }
        // Always replaces the field with the freshly built list, including the list assigned at
        // the top of the method.
        this.addresses = addresses;
    }

    /**
     * Full copy. Addresses and requirement states are rebuilt element by element through their
     * copy constructors. The added and removed requirement lists, the finish-order lists and the
     * timezone are shared by reference, so temp-attribute edits on the copy also show in the
     * original.
     */
    public UpdatedOrder(UpdatedOrder uOrder){
        if (uOrder != null) {
            this.orderId = uOrder.orderId;
            this.sourceTime = uOrder.sourceTime;
            this.sourceTimeIso = uOrder.sourceTimeIso;

            if (uOrder.addresses != null) {
                this.addresses = new ArrayList<>();
                for (AddressAfterCreating addr : uOrder.addresses) {
                    this.addresses.add(new AddressAfterCreating(addr));
                }
            }

            this.crewGroupId = uOrder.crewGroupId;
            this.sourceTimeIsNow = uOrder.sourceTimeIsNow;
            this.comment = uOrder.comment;
            this.flightNumber = uOrder.flightNumber;
            this.phoneToDial = uOrder.phoneToDial;

            if (uOrder.requirementsStates != null) {
                this.requirementsStates = new ArrayList<>();
                for (RequirementState state : uOrder.requirementsStates) {
                    this.requirementsStates.add(new RequirementState(state));
                }
            }

            this.departureTimezone = uOrder.departureTimezone;
            this.attrsStatesAdded = uOrder.attrsStatesAdded;
            this.attrsStatesRemoved = uOrder.attrsStatesRemoved;
            this.selectedArrivalIndex = uOrder.selectedArrivalIndex;
            this.isPrior = uOrder.isPrior;
            this.useBankCard = uOrder.useBankCard;
            this.useCashless = uOrder.useCashless;
            this.finishOrderAnswersAttrs = uOrder.finishOrderAnswersAttrs;
            this.finishOrderAnswers = uOrder.finishOrderAnswers;
            this.currentRating = uOrder.currentRating;
            this.needCustomValidate = uOrder.needCustomValidate;
            this.passenger = uOrder.passenger;
            this.createTime = uOrder.createTime;
        }
    }

    /**
     * Same rebuild as the JaldaToOrder2 overload, with the created order as the source: null
     * entries are skipped and a trailing empty address is dropped. With a null argument it falls
     * back to OrderFacade's uncreated order.
     */
    public void initAddresses(CreatedOrder importedOrder){
        if (importedOrder!=null){
            this.addresses = new ArrayList<>(importedOrder.getAddresses());
        }
        ArrayList<AddressAfterCreating> addresses = new ArrayList<>();
        if (importedOrder != null){
            List<AddressAfterCreating> inserviceImportedAddresses = importedOrder.getAddresses();
            if (inserviceImportedAddresses != null && !inserviceImportedAddresses.isEmpty()){
                int addrCount = inserviceImportedAddresses.size();

                for (int idx=0; idx<addrCount; idx++){
                    AddressAfterCreating cAddress = inserviceImportedAddresses.get(idx);
                    if (cAddress != null){
                        if (idx < addrCount-1){
                            addresses.add(new AddressAfterCreating(cAddress));
                        }else {
                            if (cAddress.isNotEmptyAddress()){
                                addresses.add(new AddressAfterCreating(cAddress));
                            }
                        }
                    }
                }
            }
        }else{
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance()
                    .getUncreatedOrder();
            if (uncreatedOrder != null) {
                List<AddressBeforeCreating> uncreatedAddresses = uncreatedOrder.getAddresses();
                int addrCount = uncreatedAddresses.size();

                for (int idx = 0; idx < addrCount; idx++) {
                    AddressBeforeCreating cAddress = uncreatedAddresses.get(idx);
                    if (cAddress != null) {
                        if (idx < addrCount - 1) {
                            addresses.add(new AddressAfterCreating(cAddress, true));
                        } else {
                            if (!cAddress.isEmptyAddress()) {
                                addresses.add(new AddressAfterCreating(cAddress, true));
                            }
                        }
                    }
                }
            }
        }
        this.addresses = addresses;
    }

    /**
     * Id-only constructor. Addresses and all other references stay null, and needCustomValidate
     * keeps its true default.
     */
    public UpdatedOrder(long orderId){
        this.orderId = orderId;
    }

    /**
     * The static is...Changed helpers just delegate to the private checks;
     * ChangeComparator.isChanged calls them with UpdatedOrder.this.
     */
    public static boolean isCallBackPhoneChanged(UpdatedOrder uOrder) {
        return uOrder.checkCallBackPhone();
    }

    public static boolean isCommentChanged(UpdatedOrder uOrder) {
        return uOrder.checkComment();
    }

    public static boolean isDateTimeChanged(UpdatedOrder uOrder) {
        return uOrder.checkDateTime();
    }

    /**
     * Reports a change when both phones are non-null and differ (case-sensitive), or when this
     * passenger is set and differs from the created order's passenger ignoring case. A null
     * created passenger counts as different. A null phone on either side never counts as a change.
     */
    private boolean checkCallBackPhone(){
        boolean isChanged = false;
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null){
            String orderPhone = createdOrder.getPhoneToDial();
            String orderUsername = createdOrder.getPassenger();
            if ((orderPhone != null && this.phoneToDial != null && !orderPhone.equals(this.phoneToDial))
            || (this.passenger != null && !this.passenger.equalsIgnoreCase(orderUsername))){
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Only a difference between two non-null comments counts; if either side is null, it reports
     * no change.
     */
    private boolean checkComment(){
        boolean isChanged = false;
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null){
            String orderComment = createdOrder.getComment();
            if (orderComment != null && this.comment != null && !orderComment.equals(this.comment)){
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Compares times only for prior orders on both sides. Seconds and milliseconds are zeroed, so
     * times of 10:15:59 and 10:15:00 fall in the same minute and compare equal.
     */
    private boolean checkDateTime(){
        boolean res = false;
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.isPrior() && this.isPrior){
            Calendar oldTime = DateTimeHelper.parseIsoCalendar(createdOrder.getSourceTimeIso());
            // Для расчёта учитываем только минуты
            oldTime.set(Calendar.SECOND, 0);
            oldTime.set(Calendar.MILLISECOND, 0);

            Calendar newTime = DateTimeHelper.parseIsoCalendar(this.sourceTimeIso);
            // Для расчёта учитываем только минуты
            newTime.set(Calendar.SECOND, 0);
            newTime.set(Calendar.MILLISECOND, 0);

            res = !oldTime.equals(newTime);
        }
        return res;
    }

    /**
     * Changed when the created order has a flight number that differs from this one; a null local
     * number against a set one counts as changed. A null created number is always reported as
     * unchanged.
     */
    private boolean checkFlightNumber(){
        boolean isChanged = false;
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null){
            String orderNumber = createdOrder.getFlightNumber();
            if (orderNumber != null
                    && !orderNumber.equals(this.flightNumber)){
                isChanged = true;
            }
        }
        return isChanged;
    }

        private boolean checkPayments(){
        return false;
        }

    /**
     * Any pending add or remove counts as a change; the pending values are not compared with the
     * loaded ones.
     */
    private boolean checkRequirements(){
        return (this.attrsStatesAdded != null && !this.attrsStatesAdded.isEmpty())
                || (this.attrsStatesRemoved != null && !this.attrsStatesRemoved.isEmpty());
    }

    public static boolean isFlightNumberChanged(UpdatedOrder uOrder) {
        return uOrder.checkFlightNumber();
    }

    public static boolean isPaymentsChanged(UpdatedOrder uOrder) {
        return uOrder.checkPayments();
    }

    public static boolean isRequirementsChanged(UpdatedOrder uOrder) {
        return uOrder.checkRequirements();
    }

    /**
     * Raw List types: the argument is treated as AddressAfterCreating elements without a check.
     */
    public static List getCorrectAddressesFor(UpdatedOrder uOrder, List cAddresses){
        return uOrder.getCorrectAddresses(cAddresses);
    }

    /**
     * Drops null and empty addresses. It walks the list backwards and then reverses the result, so
     * the original order is kept: [A, empty, B] gives [A, B]. A null or empty input returns null,
     * which hasAddressesChanged treats as no change.
     */
    private List<AddressAfterCreating> getCorrectAddresses(List<AddressAfterCreating> cAddresses){
        if (cAddresses != null && !cAddresses.isEmpty()){
            //проверяем адреса новой заявки
            List<AddressAfterCreating> correctAddresses = new ArrayList<>();
            for (int idx=cAddresses.size()-1; idx>=0; idx--){
                AddressAfterCreating uAddress = cAddresses.get(idx);
                if (uAddress != null && uAddress.isNotEmptyAddress()){
                    correctAddresses.add(uAddress);
                }
            }
            Collections.reverse(correctAddresses);
            return correctAddresses;
        }else
            return null;
    }

    /**
     * установка адреса отправки
     *
     * @param newDepartureAddress адрес, который должен стать адресом отправки
     */
    private void saveDepartureAddress(AddressBeforeCreating newDepartureAddress) {
        // The new departure is wrapped with the same true flag the other setters pass when
        // converting an AddressBeforeCreating.
        AddressAfterCreating source = new AddressAfterCreating(newDepartureAddress, true);
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        // Slot 0 is always the departure: an empty list gets it appended, otherwise the existing
        // first entry is overwritten.
        if (this.addresses.size() == 0) {
            this.addresses.add(0, source);
        } else {
            AddressAfterCreating oldSource = this.addresses.get(0);
            this.addresses.set(0, source);

            if (oldSource != null) {
                AddressAfterCreating newSource = this.addresses.get(0);
                float[] distArr = new float[3];
                Location.distanceBetween(oldSource.getLatitude(), oldSource.getLongitude(),
                        newSource.getLatitude(), newSource.getLongitude(), distArr);
            }
        }
    }

    /**
     * Добавляет атрибут, для которого пользователь явно указал присутствие.
     *
     * @param att требование, которое будет указано присутствующим в заказе
     */
    public void addAddedTempAttr(RequirementState att) {
        // The list is created even when att is null, so a later getAttrsAdded returns an empty
        // list rather than null.
        if (this.attrsStatesAdded == null)
            this.attrsStatesAdded = new ArrayList<>();
        if (att == null)
            return;
        // Membership goes through RequirementState.equals, but the overwrite below finds the entry
        // by getId. Only the first id match gets the new boolean, string and number values.
        if (!this.attrsStatesAdded.contains(att))
            this.attrsStatesAdded.add(att);
        else if (this.attrsStatesAdded.contains(att))
            //переписываем изменяя параметры
            for (RequirementState anAtt : this.attrsStatesAdded) {
                if (anAtt != null && anAtt.getId() == att.getId()) {
                    anAtt.setBooleanValue(att.getBooleanValue());
                    anAtt.setStringValue(att.getStringValue());
                    anAtt.setNumberValue(att.getNumberValue());
                    break;
                }
            }
        //если добавляем атрибут то точно не должен попасть в список удаляемых
        if (this.attrsStatesRemoved != null && this.attrsStatesRemoved.contains(att)) {
            this.attrsStatesRemoved.remove(att);
        }
   }

    /**
     * добавление конечного адреса
     *
     * @param address адрес, который должен стать адресом назначения
     */
    public void addDestinationAddress(AddressBeforeCreating address) {
        // Appends the destination, or replaces the last entry when that entry is null or empty.
        // With a single empty entry, the new address takes index 0, the departure slot.
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        if (this.addresses.isEmpty()) {
            this.addresses.add(new AddressAfterCreating(address, true));
        } else {
            AddressAfterCreating lastUncreatedAddress = this.addresses.get(this.addresses.size() - 1);
            if (lastUncreatedAddress == null || lastUncreatedAddress.isEmptyAddress()) {
                //пустой последний адрес заменяем новым
                this.addresses.set(this.addresses.size() - 1, new AddressAfterCreating(address, true));
            } else {
                this.addresses.add(new AddressAfterCreating(address, true));
            }
        }
    }

    /**
     * Добавляет атрибут, для которого пользователь явно указал отсутствие.
     * Этот метод не связан с изменением значения атрибута.
     *
     * @param att требование, которое будет указано отсутствующим в заказе
     */
    public void addRemovedTempAttr(RequirementState att) {
        // Ignores null, duplicates and any attribute not present in requirementsStates, so only
        // requirements that are actually loaded can be marked removed.
        if (this.attrsStatesRemoved == null) {
            this.attrsStatesRemoved = new ArrayList<>();
        }
        if (att == null || this.attrsStatesRemoved.contains(att))
            return;
        if (this.requirementsStates == null || !this.requirementsStates.contains(att))
            return;
        this.attrsStatesRemoved.add(att);
        //если удаляем атрибут, то он не должен оставаться в списке добавляемых
        if (this.attrsStatesAdded != null && this.attrsStatesAdded.contains(att)) {
            this.attrsStatesAdded.remove(att);
        }
    }

    /**
     * сброс изменений требований дополнительно отданных пользователем
     * (данный список формируется при выборе пользователем каких-либо доп требований)
     * Удаляет атрибуты, указанные пользователем как присутствующими,
     * так и отсуствующими в заказе.
     */
    public void clearTempAttrs() {
        // Clears the lists in place instead of replacing them, so copies made with the copy
        // constructor, which share these lists, are cleared too.
        if (this.attrsStatesAdded != null && !this.attrsStatesAdded.isEmpty()) {
            this.attrsStatesAdded.clear();
        }
        if (this.attrsStatesRemoved != null && !this.attrsStatesRemoved.isEmpty()) {
            this.attrsStatesRemoved.clear();
        }
    }

    /**
     * Needs loaded states and a crew group, otherwise it does nothing. It snapshots the common
     * requirements, loads the crew's sorted requirements into the repository and filters them.
     * States matching filtered requirements push their values into those requirements, and states
     * whose requirement exists but was filtered out are marked removed. Finally it clears the
     * cache, restores the snapshot, and applies state values to the restored acceleration
     * requirements.
     */
    public void clearUnavailableAttrs() {
        if (this.requirementsStates == null || this.requirementsStates.isEmpty() || this.crewGroupId == null)
            return;
        final RequirementsRepository reqRepo = RequirementsRepository.getInstance();
        final CrewType usedCrewType = getUsedCrewType();
        List<Requirement> allSortedTypes = reqRepo.getSortedCopy(usedCrewType);
        // Taken before setCurrentCrew and addRequirements change the repository, so it can be
        // restored afterwards.
        List<Requirement> oldCommonRequirements = reqRepo.fetchRequirementsForCrew(usedCrewType);
        reqRepo.setCurrentCrew(usedCrewType);
        reqRepo.addRequirements(usedCrewType, new ArrayList<>(allSortedTypes));
        List<Requirement> filteredRequirements = reqRepo.getRequirementsFiltered(usedCrewType, false, false);
        if (filteredRequirements != null && !filteredRequirements.isEmpty()) {
            for (Requirement req : filteredRequirements) {
                for (RequirementState state : this.requirementsStates) {
                    // Acceleration requirements are skipped here; they are handled after the
                    // repository is restored.
                    if (req == null || state == null || req.isAcceleration())
                        continue;
                    if (state.isTheSameRequirement(req)) {
                        Requirement.Value value = req.getValue();
                        if (value != null) {
                            switch (value.getValueType()) {
                                case BOOL:
                                    value.setCurrentValue(state.getBooleanValue());
                                    break;
                                case NUM_LIST:
                                case NUM:
                                    value.setCurrentValue(state.getNumberValue());
                                    break;
                                case STR:
                                    value.setCurrentValue(state.getStringValue());
                                    break;
                                // The state stores seconds, and the value gets milliseconds after
                                // subtracting the device offset. Example: 1700000000 s with a
                                // 10800 s offset gives (1700000000 - 10800) * 1000 =
                                // 1699989200000.
                                case DATE_TIME:
                                case DATE:
                                    if (state.getNumberValue() != null) {
                                        long targetZoneOffsetSeconds = OrderTimeManager.getInstance().getDeviceOffsetSeconds();

                                        //время в этих атрибутах записывается в секундах
                                        value.setCurrentValue((state.getNumberValue().longValue() - targetZoneOffsetSeconds) * 1000L);
                                    }
                                    break;
                                // The state's number is an index into the enum values, with null
                                // treated as 0. An index past the end leaves the current value
                                // unchanged.
                                case ENUM:
                                    final List<Requirement.EnumValue> values = value.getTypeEnumValues();
                                    int idx = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                    if (idx < values.size()) {
                                        value.setCurrentValue(values.get(idx).getName());
                                    }
                                    break;
                            }
                        }
                        // Only the first state matching a requirement is applied.
                        break;
                    }
                }
            }
            // Full unfiltered list, used to find states whose requirement is known but missing
            // from the crew-filtered set. Membership goes through Requirement.equals.
            final List<Requirement> allRequirements = reqRepo.getSortedCopy(null);
            for (RequirementState state : this.requirementsStates) {
                for (Requirement requirement : allRequirements) {
                    if (requirement == null || state == null || requirement.isAcceleration())
                        continue;
                    if (state.isTheSameRequirement(requirement) && !filteredRequirements.contains(requirement)) {
                        // These states come from requirementsStates, so addRemovedTempAttr accepts
                        // them, and it also drops them from the added list.
                        addRemovedTempAttr(state);
                        break;
                    }
                }
            }
        }
        // Runs even when filtering returned nothing, so the repository always gets its snapshot
        // back.
        reqRepo.clearRequirementsCache();
        reqRepo.storeCommonRequirements(oldCommonRequirements);
        oldCommonRequirements = reqRepo.getCommonRequirements(false);
        if (oldCommonRequirements == null || oldCommonRequirements.isEmpty())
            return;
        for (Requirement req : oldCommonRequirements) {
            for (RequirementState state : this.requirementsStates) {
                // This second pass handles only acceleration requirements, which the first pass
                // skipped. Only BOOL, NUM, NUM_LIST, STR and ENUM values are applied here; other
                // types are left unchanged.
                if (req == null || state == null || !req.isAcceleration())
                    continue;
                if (state.isTheSameRequirement(req)) {
                    Requirement.Value value = req.getValue();
                    if (value != null) {
                        switch (value.getValueType()) {
                            case BOOL:
                                value.setCurrentValue(state.getBooleanValue());
                                break;
                            case NUM_LIST:
                            case NUM:
                                value.setCurrentValue(state.getNumberValue());
                                break;
                            case STR:
                                value.setCurrentValue(state.getStringValue());
                                break;
                            case ENUM:
                                final List<Requirement.EnumValue> values = value.getTypeEnumValues();
                                int idx = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                if (idx < values.size()) {
                                    value.setCurrentValue(values.get(idx).getName());
                                }
                                break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the live list, so callers' changes alter this order directly.
     */
    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * метод для получения списка именно добавленных пользователем атрибутов
     *
     * @return - список атрибутов
     */
    public List<RequirementState> getAttrsAdded() {
        return this.attrsStatesAdded;
    }

    /**
     * Возвращает атрибуты, для которых пользователь явно указал отсутствие в заказе.
     *
     * @return список атрибутов, указанных отсутствующими в заказе
     */
    public List<RequirementState> getAttrsRemoved() {
        return this.attrsStatesRemoved;
    }

    public String getComment() {
        return this.comment;
    }

    public ChangeComparator getComparator() {
        return this.comparator;
    }

    /**
     * Parses the compact create time, using the current time if parsing fails, then converts it
     * with OrderTimeManager.toServerTime. A null createTime returns null.
     */
    public Date getCreateTimeInDateFormat() {
        if (this.createTime != null) {
            final Date nowDate = DateTimeHelper.parseCompactDateOrNow(this.createTime);
            return OrderTimeManager.getInstance().toServerTime(nowDate);
        }
        return null;
    }

    public Integer getCrewGroupId() {
        return this.crewGroupId;
    }

    public int getCurrentRating() {
        return this.currentRating;
    }

    /**
     * Returns the live first entry, but only when it is non-null and not empty;
     * getDepartureAddress returns a converted copy under the same conditions.
     */
    public AddressAfterCreating getDeparture() {
        if (this.addresses != null && !this.addresses.isEmpty()) {
            final AddressAfterCreating dep = this.addresses.get(0);
            if (dep != null && dep.isNotEmptyAddress()) {
                return dep;
            }
        }
        return null;
    }

    public AddressBeforeCreating getDepartureAddress() {
        if (this.addresses != null && !this.addresses.isEmpty()) {
            final AddressAfterCreating dep = this.addresses.get(0);
            if (dep != null && dep.isNotEmptyAddress()) {
                return new AddressBeforeCreating(dep);
            }
        }
        return null;
    }

    /**
     * Without an ISO time it returns the current moment, not null.
     */
    public Date getDepartureTimeInDateFormat() {
        if (this.sourceTimeIso != null && !this.sourceTimeIso.isEmpty()) {
            return DateTimeHelper.parseIsoCalendar(this.sourceTimeIso).getTime();
        }
        return new Date();
    }

    public String getDepartureTimeInStringFormat() {
        // Formats as 14 digits from year down to seconds, in the device's default time zone,
        // falling back to the current time like the method above.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        if (this.sourceTimeIso != null && !this.sourceTimeIso.isEmpty()) {
            return sdf.format(DateTimeHelper.parseIsoCalendar(this.sourceTimeIso).getTime());
        }
        return sdf.format(new Date());
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    /**
     * Needs at least two entries, so a lone departure is never reported as a destination. Unlike
     * getDestinationAddressAtIndex, it returns the last entry even when that entry is empty.
     */
    public AddressBeforeCreating getDestinationAddress() {
        if (this.addresses != null && this.addresses.size() > 1) {
            final AddressAfterCreating address = this.addresses.get(this.addresses.size() - 1);
            if (address != null)
                return new AddressBeforeCreating(address);
            else
                return null;
        }
        return null;
    }

    /**
     * The index counts destinations from zero, so index 0 maps to addresses[1]. For [dep, s1,
     * dest], index 1 returns dest. Out-of-range, null and empty entries give null.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int actualIdx = index + 1;
        if (this.addresses != null && this.addresses.size() > 1 && actualIdx < this.addresses.size()) {
            final AddressAfterCreating address = this.addresses.get(actualIdx);
            if (address != null && address.isNotEmptyAddress())
                return new AddressBeforeCreating(address);
            else
                return null;
        }
        return null;
    }

    /**
     * Returns 0 when OrderFacade's recommended-crew flag is off or the list is empty. Otherwise it
     * is size minus one with a minimum of 1, so [dep] counts 1 and [dep, s1, s2, dest] counts 3.
     * Null entries are counted.
     */
    public int getDestinationAddressesCount() {
        if (!OrderFacade.getInstance().isRecommendedCrewEnabled()) {
            return 0;
        }
        return (this.addresses != null && !this.addresses.isEmpty())
                ? Math.max(this.addresses.size()-1, 1) : 0;
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * Returns copies of the non-null, non-empty entries. It is null only for a missing or empty
     * list; if every entry is empty, the result is an empty list.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        if (this.addresses != null && !this.addresses.isEmpty()) {
            final List<AddressAfterCreating> addresses = new ArrayList<>();
            for (AddressAfterCreating address : this.addresses) {
                if (address != null && address.isNotEmptyAddress()) {
                    addresses.add(new AddressAfterCreating(address));
                }
            }
            return addresses;
        }
        return null;
    }

    public String getPassenger() {
        return this.passenger;
    }

    public String getPhoneToDial() {
        return this.phoneToDial;
    }

    public List<RequirementState> getRequirementsStates() {
        return this.requirementsStates;
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    /**
     * Reports -1 when no crew group is set; a stored 0 is returned as 0.
     */
    public int getSelectedCrewType() {
        return this.crewGroupId != null ? crewGroupId : -1;
    }

    public Boolean getSourceTimeIsNow() {
        return this.sourceTimeIsNow;
    }

    public String getSourceTimeIso() {
        return this.sourceTimeIso;
    }

    /**
     * Stops are the entries strictly between the first and the last, so at least three entries are
     * needed. [dep, s1, null, dest] yields just s1.
     */
    @NonNull
    public List<AddressBeforeCreating> getStopsAddress() {
        ArrayList<AddressBeforeCreating> result = new ArrayList<>();
        if (this.addresses != null && this.addresses.size() > 2) {
            int addressesAmount = this.addresses.size() - 1;
            for (int addressCounter = 1; addressCounter < addressesAmount ; addressCounter++) {
                if(this.addresses.get(addressCounter)!= null) {
                    result.add(new AddressBeforeCreating(this.addresses.get(addressCounter)));
                }
            }
        }
        return result;
    }

    /**
     * Converts every non-null entry, empty ones included, and never returns null.
     */
    @NonNull
    public List<AddressBeforeCreating> getUncreatedAddresses(){
        if (this.addresses != null && !this.addresses.isEmpty()){
            List<AddressBeforeCreating> uncreatedAddrs = new ArrayList<>();
            for (AddressAfterCreating cAddress : this.addresses){
                if (cAddress != null){
                    uncreatedAddrs.add(new AddressBeforeCreating(cAddress));
                }
            }
            return uncreatedAddrs;
        }else
            return new ArrayList<>();
    }

    /**
     * Возвращает итоговый список требований, установленных в заказе (предыдущие + пользовательские).
     * Также применяет новые значения, установленные пользователем.
     *
     * @return возвращает список, освобожденный от записи об атрибутах, которые нужно отключить.
     */
    public List<RequirementState> getUsedAttrs() {
        if (this.requirementsStates == null)
            return null;
        //возвращаем список представленных (существующих) атрибутов для отображений
        List<RequirementState> usedAttrs = new ArrayList<>();
        if (!this.requirementsStates.isEmpty())
            usedAttrs.addAll(this.requirementsStates);
        if (this.attrsStatesRemoved != null && !this.attrsStatesRemoved.isEmpty())
            usedAttrs.removeAll(this.attrsStatesRemoved);
        if (this.attrsStatesAdded != null && !this.attrsStatesAdded.isEmpty()) {
            for (RequirementState uState : usedAttrs) {
                for (RequirementState addedState : this.attrsStatesAdded) {
                    if (uState.getId() == addedState.getId()) {
                        //заменяем значение
                        uState.setBooleanValue(addedState.getBooleanValue());
                        uState.setStringValue(addedState.getStringValue());
                        uState.setNumberValue(addedState.getNumberValue());
                        break;
                    }
                }
            }

            //добавляем новые не включенные элементы
            for (RequirementState state : this.attrsStatesAdded) {
                if (state != null) {
                    if (!usedAttrs.contains(state)) {
                        usedAttrs.add(state);
                    }
                }
            }
        }
        return usedAttrs;
    }

    /**
     * A null or 0 id, or an id DraraRexManager doesn't know, yields a new FakeCrewType on each
     * call, never null.
     */
    public CrewType getUsedCrewType() {
        if (this.crewGroupId != null && this.crewGroupId != 0) {
            CrewType type = DraraRexManager.getInstance().getCrewTypeById(this.crewGroupId);
            return type != null ? type : new FakeCrewType();
        }
        return new FakeCrewType();
    }


    public boolean isPrior() {
        return isPrior;
    }

    /**
     * Two or more destinations means at least three entries, since the count is size minus one. It
     * is always false while the recommended-crew flag is off.
     */
    public boolean isStopsExists() {
        return getDestinationAddressesCount() >= 2;
    }

    public boolean isUseBankCard() {
        return this.useBankCard;
    }

    public boolean isUseCashless() {
        return this.useCashless;
    }

    /**
     * удаление атрибута из списка добавленных
     *
     * @param att аттрибут
     */
    public void removeAddedTempAttr(RequirementState att) {
        // Removal uses RequirementState.equals and doesn't touch the removed list.
        if (att != null && this.attrsStatesAdded != null) {
            this.attrsStatesAdded.remove(att);
        }
    }

    /**
     * The index counts destinations from zero, as in getDestinationAddressAtIndex. Removing shifts
     * later entries down, so destination i+1 becomes i. An index past the end is ignored.
     */
    public void removeDestinationAddressAtIndex(int index) {
        int actualIdx = index + 1;
        if (this.addresses != null && !this.addresses.isEmpty()) {
            if (actualIdx == 0 && actualIdx == this.addresses.size() - 1) {
                this.addresses.set(actualIdx, null);
            } else if (actualIdx < this.addresses.size()) {
                this.addresses.remove(actualIdx);
            }
        }
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreateTime(String dateIsoCompact) {
        this.createTime = dateIsoCompact;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCurrentRating(int currentRating) {
        this.currentRating = currentRating;
    }

    /**
     * Null-guarded version; setDepartureAddress passes null straight through to
     * saveDepartureAddress.
     */
    public void setDepAddress(AddressBeforeCreating depAddress) {
        if (depAddress != null) {
            saveDepartureAddress(depAddress);
        }
    }

    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        saveDepartureAddress(departureAddress);
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * The index counts destinations from zero, so index 0 writes addresses[1]. Writing exactly at
     * the end appends; writing further out pads with nulls first. Example: with size 1 and index 2
     * (slot 3), nulls are added until the size is 4, then slot 3 is set, leaving slots 1 and 2
     * null.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating addressBeforeCreating, int index) {
        int actualIdx = index + 1;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        if (actualIdx == addresses.size()) {
            this.addresses.add(new AddressAfterCreating(addressBeforeCreating, true));
        } else {
            while (actualIdx >= addresses.size()) {
                this.addresses.add(null);
            }
            this.addresses.set(actualIdx, new AddressAfterCreating(addressBeforeCreating, true));
        }
        // оповещаем об изменении адресов
        OrderFacade.getInstance().getTimeSubject().onNext(true);
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs) {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * Clears the current list in place. Any other holder of this list, such as an order built with
     * the two-argument constructor, sees it emptied and refilled. Null source entries are skipped.
     */
    public void setOrderAddresses(List<AddressBeforeCreating> uncreatedAddresses) {
        if (this.addresses != null) {
            this.addresses.clear();
        } else {
            this.addresses = new ArrayList<>();
        }

        if (uncreatedAddresses != null && !uncreatedAddresses.isEmpty()) {
            for (AddressBeforeCreating addr : uncreatedAddresses) {
                if (addr != null) {
                    this.addresses.add(new AddressAfterCreating(addr, true));
                }
            }
        }
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    /**
     * A null number, or one equal to the stored login, stores the login itself, so the field is
     * set whenever this setter runs.
     */
    public void setPhoneToDial(String phoneToDial) {
        String login = AuthManager.getInstance().getStoredLogin();
        //без отдельного номера используем логин
        if (phoneToDial == null || login.equals(phoneToDial)) {
            this.phoneToDial = login;
        } else {
            this.phoneToDial = phoneToDial;
        }
    }

    public void setPrior(boolean prior) {
        isPrior = prior;
    }

    public void setRequirementsStates(List<RequirementState> requirementsState) {
        this.requirementsStates = requirementsState;
    }

    public void setSelectedArrivalIndex(int index) {
        this.selectedArrivalIndex = index;
    }

    public void setSourceTime(String time) {
        this.sourceTime = time;
    }

    public void setSourceTimeIsNow(Boolean isNow) {
        this.sourceTimeIsNow = isNow;
    }

    public void setSourceTimeIso(String time) {
        this.sourceTimeIso = time;
    }

    public void setUseBankCard(boolean useBankCard) {
        this.useBankCard = useBankCard;
    }

    public void setUseCashless(boolean useCashless) {
        this.useCashless = useCashless;
    }

    /**
     * Each check reads the outer order's current fields and the created order fetched from
     * OrderFacade at call time, so results follow later edits without any caching.
     */
    public class ChangeComparator {
        //состояние изменения для адресов
        public final boolean hasAddressesChanged() {
            final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                List<AddressAfterCreating> cOrderAddresses = getCorrectAddressesFor(
                        UpdatedOrder.this, createdOrder.getAddresses());
                List<AddressAfterCreating> uOrderAddresses = getAddresses();
                if (cOrderAddresses == null || uOrderAddresses == null) {
                    return false;
                }
                if (cOrderAddresses.size() != uOrderAddresses.size()) {
                    return true;
                }

                //проверяем на нахождение элементов друг друга в списке адресов обоих заявок
                for (AddressAfterCreating cordAddress : cOrderAddresses) {
                    if (cordAddress!=null && !uOrderAddresses.contains(cordAddress)) {
                        return true;
                    }
                }
                for (AddressAfterCreating uordAddress : uOrderAddresses) {
                    if (uordAddress!=null && !cOrderAddresses.contains(uordAddress)) {
                        return true;
                    }
                }

                //если адреса совпадают проверяем чтоб их позиции совпадали
                for (int idx = 0; idx < uOrderAddresses.size(); idx++) {
                    AddressAfterCreating cAddress = cOrderAddresses.get(idx);
                    AddressAfterCreating uAddress = uOrderAddresses.get(idx);

                    if (!cAddress.equals(uAddress)) {
                        return true;
                    }
                }
            }
            return false;
        }

        //состояние изменения для крю
        public final boolean hasCrewGroupChanged() {
            final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            return createdOrder != null && createdOrder.getCrewGroupId()
                    != (getCrewGroupId() != null ? getCrewGroupId() : 0);
        }

        /**
         * A null change type, or no created order, returns false. ALL stops at the first check
         * that reports a change, in the order listed, and is the only way the flight-number check
         * is reached.
         */
        public boolean isChanged(OrderChangeType changeType) {
            CreatedOrder origCreatedOrder = OrderFacade.getInstance().getCreatedOrder();

            if (changeType != null && origCreatedOrder != null) {
                switch (changeType) {
                    case ADDRESSES:
                        return hasAddressesChanged();
                    case CREW_GROUP:
                        return hasCrewGroupChanged();
                    case PAYMENTS:
                        return isPaymentsChanged(UpdatedOrder.this);
                    case REQUIREMENTS:
                        return isRequirementsChanged(UpdatedOrder.this);
                    case COMMENT:
                        return isCommentChanged(UpdatedOrder.this);
                    case PHONE:
                        return isCallBackPhoneChanged(UpdatedOrder.this);
                    case ORDER_TIME:
                        return isDateTimeChanged(UpdatedOrder.this);

                    case ALL:
                        return (hasCrewGroupChanged()
                                || hasAddressesChanged()
                                || isCommentChanged(UpdatedOrder.this)
                                || isCallBackPhoneChanged(UpdatedOrder.this)
                                || isPaymentsChanged(UpdatedOrder.this)
                                || isDateTimeChanged(UpdatedOrder.this)
                                || isRequirementsChanged(UpdatedOrder.this)
                                || isFlightNumberChanged(UpdatedOrder.this));

                }
            }
            return false;
        }
    }
}
