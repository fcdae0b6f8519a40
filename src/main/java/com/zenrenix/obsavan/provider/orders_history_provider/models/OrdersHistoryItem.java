/*
 * Holds one order-history entry parsed by Gson from the listed JSON keys, plus details, tips and a
 * map track that are attached later through setters. The address getters split the addresses list
 * into departure (first), stops (middle) and arrival (last), and the jaldaTo flag suppresses the
 * stops and the arrival. getCrewGroup, getTipsRequirement and getRequirementsList combine the
 * attached OrderDetails with the singleton caches of DraraRexManager, RequirementsRepository and
 * OrderTimeManager. Together they resolve the crew type and list the requirements whose chosen
 * value differs from the default. Those detail-based methods need setHistoryItemDetails and
 * setDetailsLoaded(true) to have been called first. Equality and hashing depend on orderId alone.
 */
package com.zenrenix.obsavan.provider.orders_history_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import history.provider.OrdersHistoryManager;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.drararex.DraraRexManager;

import requirements.RequirementsRepository;

import app.ordertime.OrderTimeManager;

@Keep
public class OrdersHistoryItem implements Serializable {

    /**
     * Both formats are static and shared by every instance. getRequirementsList changes
     * DECIMAL_FORMAT's minimum fraction digits in its NUM branch, and that setting stays for every
     * later use, including the NUM_LIST branch.
     */
    private static final DecimalFormat INTEGERS_FORMAT = NumberUtils.getIntegerFormat();
    private static final DecimalFormat DECIMAL_FORMAT = NumberUtils.getGroupedFormat();

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("at_place_time_iso8601")
    private String atPlaceTime;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    /**
     * Arrives under the JSON key "sum" and can be replaced later through setTotalSum.
     */
    @SerializedName("sum")
    private double totalSum;
    private double tipsAmount;

    @SerializedName("state")
    private String state;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("client_name")
    private String clientName;
    @SerializedName("client_inside_time_iso8601")
    private String clientInsideTime;
    @SerializedName("moving_to_source_address_time_iso8601")
    private String movingSourceAddressTime;

    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;

    @SerializedName("is_sharing")
    private boolean isSharing;

    /**
     * JSON "special_transport" lands here. When true, getArrivalAddress returns null and
     * getStopsAddress returns an empty list, so only the departure address is exposed.
     */
    @SerializedName("special_transport")
    private boolean jaldaTo;


    /**
     * Attached after parsing through setHistoryItemDetails. getClientName, getFeedback,
     * getPaymentOptions, getRequirements and the fiscal checks return null or false while it is
     * null.
     */
    private OrderDetails historyItemDetails;
    /**
     * Gate for getCrewGroup and getRequirementsList. It is set separately from historyItemDetails,
     * so callers set both before relying on either method.
     */
    private boolean detailsLoaded;

    /**
     * A null ownership counts as a normal order in isNormalOrder, and as neither family case in
     * isFamilyMemberOrder or isFamilyOwnerOrder.
     */
    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership orderOwnership;

    private ArrayList<MapGeoPosition> orderTrack;


    @SerializedName("is_prize")
    private boolean isPrize;

    /**
     * Fills only the id, addresses, times and sum. state stays null, so isFinished and isAborted
     * return false, and details stay unloaded until the setters are called.
     */
    public OrdersHistoryItem(long orderId, List<AddressAfterCreating> addresses, String sourceTime, String finishTime, double totalSum) {
        this.orderId = orderId;
        this.addresses = addresses;
        this.sourceTime = sourceTime;
        this.finishTime = finishTime;
        this.totalSum = totalSum;
    }

    /**
     * Returns the first non-null state in list order whose isTheSameRequirement matches, skipping
     * null entries. A null or empty list, a null requirement, or no match gives null.
     */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> stateList, Requirement requirement) {
        if (stateList == null
                || stateList.isEmpty()
                || requirement == null) {
            return null;
        }
        for (RequirementState requirementState : stateList) {
            if (requirementState != null && requirementState.isTheSameRequirement(requirement)) {
                return requirementState;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        OrdersHistoryItem that = (OrdersHistoryItem) o;

        // Two items with the same orderId are equal even if every other field differs, which keeps
        // equals consistent with hashCode.
        return orderId == that.orderId;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    @Nullable
    public AddressAfterCreating getArrivalAddress() {

        // For a jaldaTo order the last address is not treated as an arrival point.
        if (isJaldaTo()) {
            return null;
        }

        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        // With one address, departure and arrival are the same element.
        return addresses.get(addresses.size() - 1);
    }

    @Nullable
    public CrewInfo getAssignedCrew() {
        if (historyItemDetails == null) {
            return null;
        }
        // Looks the crew up through the OrdersHistoryManager singleton by the details' crew id and
        // driver id, and returns whatever that lookup gives.
        return OrdersHistoryManager.getInstance().findCrew(
                historyItemDetails.getCrewId(),
                historyItemDetails.getDriverId()
        );
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getClientName() {
        // The client name comes from the details, not from the parsed client_name field, so it is
        // null until details are attached.
        return historyItemDetails == null ? null : historyItemDetails.getClientName();
    }

    public String getCreateTime() {
        return createTime;
    }

    @Nullable
    public CrewType getCrewGroup() {
        // Once details are loaded, every path below returns a CrewType object: either a match from
        // the cache or a new FakeCrewType.
        if (!detailsLoaded) {
            return null;
        }
        // A group id of 0 gives a FakeCrewType without consulting the cache.
        if (historyItemDetails.getCrewGroupId() == 0) {
            return new FakeCrewType();
        }
        ListDraraRex draraRex = DraraRexManager.getInstance().getDraraRexCache();
        if (draraRex == null) {
            return new FakeCrewType();
        } else {
            List<CrewType> list = draraRex.getDraraRex();
            if (list == null || list.isEmpty()) {
                return new FakeCrewType();
            } else {
                // A linear search by crew type id. For example, group id 3 against cached types
                // with ids 1, 3 and 5 returns the second one, and id 7 falls through to a
                // FakeCrewType.
                for (CrewType group : list) {
                    if (group.getCrewTypeId() == historyItemDetails.getCrewGroupId()) {
                        return group;
                    }
                }
                return new FakeCrewType();
            }
        }
    }

    @Nullable
    public AddressAfterCreating getDepartureAddress() {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        // The first address is the departure point even for a jaldaTo order.
        return addresses.get(0);
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    @SuppressWarnings("unused")
    public Feedback getFeedback() {
        return historyItemDetails == null ? null : historyItemDetails.getFeedback();
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    @Nullable
    public OrderDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public long getOrderId() {
        return orderId;
    }

    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    @SuppressWarnings("unused")
    public OrderHistoryPaymentOptions getPaymentOptions() {
        return historyItemDetails == null ? null : historyItemDetails.getPaymentOptions();
    }

    public List<RequirementState> getRequirements() {
        return historyItemDetails == null ? null : historyItemDetails.getRequirements();
    }

    @Nullable
    public List<String> getRequirementsList() {
        // Null is returned both before details are loaded and when the network requirement list or
        // the stored states are missing. An empty list means that requirements were checked and
        // none differ.
        if (!detailsLoaded) {
            return null;
        }
        /*Смотрим, является ли свойство реквайрмента отличным от
        значения, которое возвращал сервер.
        Если да - добавляем в результирующий список.*/
        if (historyItemDetails.getRequirements() == null || historyItemDetails.getRequirements().isEmpty()) {
            return null;
        }

        // Leaves out the state for the tips requirement of this order's crew type, so tips do not
        // appear as a requirement line. Null states are also dropped on this path; on the other
        // path getTheSameRequirementForState skips them.
        final Requirement tipsRequirement = getTipsRequirement();
        final List<RequirementState> stateRequirements = new ArrayList<>();

        if (tipsRequirement != null) {
            for (RequirementState requirementState : historyItemDetails.getRequirements()) {
                if (requirementState != null && requirementState.getId() != tipsRequirement.getRequirementId()) {
                    stateRequirements.add(requirementState);
                }
            }
        } else {
            stateRequirements.addAll(historyItemDetails.getRequirements());
        }

        // Iterates the network requirements, not the stored states. Output order therefore follows
        // the repository's list, and a state with no matching network requirement is never shown.
        ListRequirements networkRequirements = RequirementsRepository.getInstance().getNetworkRequirements();
        if (networkRequirements == null) {
            return null;
        }

        List<Requirement> requirementList = networkRequirements.getRequirements();
        if (requirementList == null || requirementList.isEmpty()) {
            return null;
        }
        final List<String> resultList = new ArrayList<>();

        for (Requirement requirement : requirementList) {
            // Acceleration requirements and those without a value definition are never listed.
            if (requirement == null || requirement.isAcceleration()) {
                continue;
            }
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue == null) {
                continue;
            }
            RequirementState theSameRequirement = getTheSameRequirementForState(stateRequirements, requirement);

            if (theSameRequirement == null) {
                continue;
            }
            // Each branch adds "name - value" only when the chosen value differs from the
            // requirement's default. A missing chosen number counts as 0, and a missing chosen
            // string counts as empty.
            switch (requirementValue.getValueType()) {
                case BOOL:

                    boolean isChecked;
                    if (theSameRequirement.getBooleanValue() == null) {
                        isChecked = false;
                    } else {
                        isChecked = theSameRequirement.getBooleanValue();
                    }

                    // Only a chosen true that differs from the default is listed, as the bare
                    // name. For example, chosen true with default false adds the name; chosen
                    // false is never listed, even when the default is true.
                    if (isChecked && isChecked != requirementValue.getBooleanValue()) {
                        resultList.add(requirement.getName());
                    }
                    break;

                case NUM: {
                    double value;
                    if (theSameRequirement.getNumberValue() == null) {
                        value = 0;
                    } else {
                        value = theSameRequirement.getNumberValue();
                    }
                    // When the requirement is decimal, the chosen double is compared with the
                    // exact default and printed with its fraction digits. Otherwise both sides are
                    // compared after truncating the default to a long.
                    if (requirementValue.isDecimalValue()) {
                        if (requirementValue.getDecimalValue() != value) {
                            String stringValue = String.valueOf(value);

                            if (!TextUtils.isEmpty(stringValue)) {
                                // A value whose float form has no fraction digits, such as 4.0, is
                                // printed through INTEGERS_FORMAT after an int cast.
                                if (NumberUtils2.countDecimalPlaces((float) value) > 0) {

                                    int decimalsCount = NumberUtils2.countDecimalPlaces((float) value);

                                    DECIMAL_FORMAT.setMinimumFractionDigits(decimalsCount);
                                    FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT, decimalsCount);

                                    String stringWithSuppliedDigits = fractionFormatter.formatWithDigitsOf(stringValue, value);
                                    // Takes the digits after the format's decimal separator. If
                                    // the separator is absent, indexOf gives -1 and substring(0)
                                    // keeps the whole string, so zerosCount becomes its full
                                    // length.
                                    String decimalPart = stringWithSuppliedDigits.substring(stringWithSuppliedDigits.indexOf(DECIMAL_FORMAT.getDecimalFormatSymbols().getDecimalSeparator()) + 1);

                                    int zerosCount = decimalPart.length();

                                    // Pads the fraction with zeros up to decimalsCount. A string
                                    // ending in the separator gets decimalsCount zeros. A string
                                    // like "2,5" with decimalsCount 2 has zerosCount 1 and gets
                                    // one "0", giving "2,50".
                                    if (stringWithSuppliedDigits.endsWith(NumberUtils2.getDecimalSeparator2())) {
                                        String suppliedDigits = TextHelper.repeat("0", decimalsCount);
                                        String formattedStringWithoutDigits = stringWithSuppliedDigits + suppliedDigits;

                                        resultList.add(String.format("%1$s - %2$s", requirement.getName(), formattedStringWithoutDigits));
                                    } else if (zerosCount < decimalsCount) {
                                        String suppliedDigits = TextHelper.repeat("0", decimalsCount - zerosCount);
                                        String formattedStringWithoutDigits = stringWithSuppliedDigits + suppliedDigits;

                                        resultList.add(String.format("%1$s - %2$s", requirement.getName(), formattedStringWithoutDigits));
                                    } else {
                                        resultList.add(String.format("%1$s - %2$s", requirement.getName(), fractionFormatter.formatWithDigitsOf(stringValue, value)));
                                    }
                                } else {
                                    resultList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((int) value)));
                                }
                            }
                        }
                    } else {
                        // For example, a default of 2.7 truncates to 2. A chosen 2 is then equal
                        // and skipped, while a chosen 3 adds "name - 3" through INTEGERS_FORMAT.
                        if ((long) requirementValue.getDecimalValue() != value) {
                            resultList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) value)));
                        }
                    }
                    break;
                }
                case NUM_LIST: {

                    double listChosenValue = theSameRequirement.getNumberValue() != null
                            ? theSameRequirement.getNumberValue()
                            : 0;

                    // A whole default, such as 5.0, is compared as is and the choice is printed as
                    // an integer. Otherwise the default is also compared as is and the choice is
                    // printed with its fraction digits.
                    double intPartFromRequirement = requirementValue.getDecimalValue();

                    // The test is true when the default has no fractional part, for example 5.0 -
                    // 5 == 0. It is false for 2.5, since 2.5 - 2 == 0.5.
                    if (intPartFromRequirement - (int) intPartFromRequirement == 0) {
                        if (requirementValue.getDecimalValue() != listChosenValue) {
                            resultList.add(String.format("%1$s - %2$s", requirement.getName(), INTEGERS_FORMAT.format((long) listChosenValue)));
                        }
                    } else {
                        if (requirementValue.getDecimalValue() != listChosenValue) {
                            String stringValue = String.valueOf(listChosenValue);

                            if (!TextUtils.isEmpty(stringValue)) {
                                // Unlike the NUM branch, there is no zero padding here. The
                                // fraction digits come only from FractionFormatter with the
                                // counted decimals.
                                int decimalsCount = NumberUtils2.countDecimalPlaces((float) listChosenValue);
                                FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT, decimalsCount);
                                String stringWithSuppliedDigits = fractionFormatter.formatWithDigitsOf(stringValue, listChosenValue);

                                resultList.add(String.format("%1$s - %2$s", requirement.getName(), stringWithSuppliedDigits));
                            }
                        }
                    }
                    break;
                }

                case ENUM: {
                    double intValue;
                    if (theSameRequirement.getNumberValue() == null) {
                        intValue = 0;
                    } else {
                        intValue = theSameRequirement.getNumberValue();
                    }

                    List<Requirement.EnumValue> enumValues = requirementValue.getTypeEnumValues();

                    if (enumValues != null && !enumValues.isEmpty()) {
                        // Every enum entry whose numeric value equals the chosen number is
                        // considered. This continue skips only the entry whose name equals the
                        // default string value, so entries with the same number and other names
                        // are still added.
                        for (Requirement.EnumValue enumValue : enumValues) {
                            if (enumValue == null) {
                                continue;
                            }
                            if (enumValue.value == intValue) {
                                String requirementDefaultName = enumValue.getName();
                                String standardName = requirementValue.getStringValue();
                                if (requirementDefaultName != null && requirementDefaultName.equals(standardName)) {
                                    continue;
                                }
                                if (TextUtils.isEmpty(requirementDefaultName)) {
                                    // An empty entry name is shown as a dash instead of a blank
                                    // value.
                                    requirementDefaultName = "—";
                                }
                                resultList.add(String.format("%1$s - %2$s", requirement.getName(), requirementDefaultName));
                            }
                        }
                    }
                    break;
                }

                case STR: {
                    String stringValueByBackEnd = "";
                    if (theSameRequirement.getStringValue() != null) {
                        stringValueByBackEnd = theSameRequirement.getStringValue();
                    }

                    // This continue moves to the next requirement and skips the break below, so a
                    // chosen string equal to the default adds nothing. A null default never
                    // matches, so the chosen string, or a dash if it is empty, is always listed.
                    if (requirementValue.getStringValue() != null && requirementValue.getStringValue().equals(stringValueByBackEnd)) {
                        continue;
                    }

                    resultList.add(
                            String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(stringValueByBackEnd) ? "—" : stringValueByBackEnd));
                    break;
                }

                case DATE:
                case DATE_TIME:
                    if (theSameRequirement.getNumberValue() != null) {
                        // The stored number is read as seconds, shifted by the device offset in
                        // seconds, then scaled to milliseconds. For example, 1000 with an offset
                        // of 100 gives 900000 ms. Results of zero or below are dropped.
                        long timeMilliSeconds = (theSameRequirement.getNumberValue().longValue() - OrderTimeManager.getInstance().getDeviceOffsetSeconds()) * 1000;
                        if (timeMilliSeconds > 0) {
                            Date convertedDate = new Date(timeMilliSeconds);
                            String stringDate;
                            if (requirementValue.getValueType() == Requirement.ValueType.DATE) {
                                stringDate = OrderTimeManager.getInstance().formatDate(convertedDate, "dd.MM.yyyy");
                            } else {
                                // DATE prints day, month and year only. DATE_TIME adds hours and
                                // minutes, plus seconds when the requirement asks for them.
                                String timeFormat = requirementValue.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm";
                                stringDate = OrderTimeManager.getInstance().formatDate(convertedDate, timeFormat);
                            }
                            resultList.add(String.format("%1$s - %2$s", requirement.getName(), stringDate));
                        }
                    }
                    break;
            }
        }
        return resultList;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    @NonNull
    public List<AddressAfterCreating> getStopsAddress() {

        if (isJaldaTo()) {
            return new ArrayList<>();
        }

        List<AddressAfterCreating> stopAddressesList = new ArrayList<>();
        // With two or fewer addresses there are only a departure and an arrival, so no stops
        // exist.
        if (addresses == null || addresses.size() <= 2) {
            return stopAddressesList;
        }
        // Copies the addresses strictly between the first and the last. For example, four
        // addresses give the ones at indexes 1 and 2.
        for (int i = 1; i < addresses.size() - 1; i++) {
            stopAddressesList.add(addresses.get(i));
        }
        return stopAddressesList;
    }

    public double getTipsAmount() {
        return tipsAmount;
    }

    /**
     * Needs historyItemDetails to be non-null, since it reads the crew group id from it directly.
     * The crew type found by that id is passed to RequirementsRepository, which picks the tips
     * requirement.
     */
    public Requirement getTipsRequirement() {
        int id = historyItemDetails.getCrewGroupId();
        CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(id);

        return RequirementsRepository.getInstance().findByCrewType(crewType);
    }

    public double getTotalSum() {
        return totalSum;
    }

    @Override
    public int hashCode() {
        // Hashes the order id as a Long, matching equals, which also compares only orderId.
        return Long.valueOf(getOrderId()).hashCode();
    }

    public boolean isAborted() {
        // The state match ignores case, so "ABORTED" and "aborted" both count.
        return state != null && state.equalsIgnoreCase("aborted");
    }

    public boolean isApplePayUsed() {
        // autoPayment is checked first because getPaySystem reads the field of the instance passed
        // in. A null pay system then fails the comparison. The other is...PayUsed checks follow
        // the same pattern with a different constant.
        return autoPayment != null
                && AutoPayment.getPaySystem(autoPayment) != null
                && AutoPayment.getPaySystem(autoPayment) == PaySystem.APPLE_PAY;
    }

    public boolean isCardPayUsed() {
        return autoPayment != null
                && AutoPayment.getPaySystem(autoPayment) != null
                && AutoPayment.getPaySystem(autoPayment) == PaySystem.CARD;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public boolean isFamilyMemberOrder() {
        if (orderOwnership == null) {
            return false;
        }
        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public boolean isFamilyOwnerOrder() {
        if (orderOwnership == null) {
            return false;
        }
        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isFinished() {
        return state != null && state.equalsIgnoreCase("finished");
    }

    public boolean isFiscalOperationsExists() {
        // True only when details are attached and carry at least one fiscal operation.
        // isOnlySingleFiscalOperationExists and isMultipleFiscalOperationExists split this into
        // exactly one and more than one.
        return historyItemDetails != null && !ArrayUtils.isNullOrEmpty(historyItemDetails.getFiscalOperations());
    }

    public boolean isGooglePayUsed() {
        return autoPayment != null
                && AutoPayment.getPaySystem(autoPayment) != null
                && AutoPayment.getPaySystem(autoPayment) == PaySystem.GOOGLE_PAY;
    }

    public boolean isMultipleFiscalOperationExists() {
        return historyItemDetails != null
                && !ArrayUtils.isNullOrEmpty(historyItemDetails.getFiscalOperations())
                && historyItemDetails.getFiscalOperations().size() > 1;
    }

    @SuppressWarnings("all")
    public boolean isNormalOrder() {
        if (orderOwnership == null) {
            // An order without an ownership value counts as normal. Any value other than NORMAL
            // makes it non-normal.
            return true;
        }
        return orderOwnership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isOnlySingleFiscalOperationExists() {
        return historyItemDetails != null
                && !ArrayUtils.isNullOrEmpty(historyItemDetails.getFiscalOperations())
                && historyItemDetails.getFiscalOperations().size() == 1;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public boolean isQrPayUsed() {
        return autoPayment != null
                && AutoPayment.getPaySystem(autoPayment) != null
                && AutoPayment.getPaySystem(autoPayment) == PaySystem.QR;
    }

    public boolean isSberPayUsed() {
        return autoPayment != null
                && AutoPayment.getPaySystem(autoPayment) != null
                && AutoPayment.getPaySystem(autoPayment) == PaySystem.SBER_PAY;
    }

    public boolean isSbpPayUsed() {
        return autoPayment != null
                && AutoPayment.getPaySystem(autoPayment) != null
                && AutoPayment.getPaySystem(autoPayment) == PaySystem.SBP_PAY;
    }

    public boolean isSharing() {
        // True if either the parsed top-level flag or the attached details report sharing, so
        // details can only turn it on.
        if (isSharing || (historyItemDetails != null && historyItemDetails.isSharing())) {
            return true;
        }
        return false;
    }

    public boolean isJaldaTo() {
        return jaldaTo;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    /**
     * Does not check that details were attached. Setting it to true while historyItemDetails is
     * null leaves getCrewGroup and getRequirementsList to dereference null.
     */
    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setHistoryItemDetails(OrderDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setTipsAmount(double tipsAmount) {
        this.tipsAmount = tipsAmount;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    @Keep
    public enum PaySystem implements Serializable {
        @SerializedName("card")
        CARD,
        @SerializedName("gpay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY,
        @SerializedName("qr")
        QR,
        @SerializedName("sber_pay")
        SBER_PAY,
        @SerializedName("sbp")
        SBP_PAY
    }

    @Keep
    public static class AutoPayment implements Serializable {

        @SerializedName("pay_system")
        private PaySystem paySystem;

        /**
         * Static accessor that reads the field of the instance it is given, so the argument has to
         * be non-null. Every caller in this class checks autoPayment first.
         */
        public static PaySystem getPaySystem(AutoPayment auto) {
            return auto.paySystem;
        }
    }
}
