/*
 * Builds the body Gson sends to create an order bundle from the order being composed, the chosen
 * vehicles and the client. The comment and addresses come from the UncreatedOrder, and the
 * duration and type id from the work type held in JaldaToRepository. Priority and vehicles come
 * from CarsForOrderBundle, and the client id from ClientInfo. Times are reformatted as ISO 8601
 * with the time zone from OrderTimeManager. When vehicles are present, that zone must already be
 * set, or building the request throws.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ordertime.OrderTimeManager;

@Keep
public class CreateOrderBundleRequest {

    @SerializedName("comment")
    private String comment;

    @SerializedName("duration")
    private int duration;

    @SerializedName("order_bundle_type_id")
    private int workTypeId;

    @SerializedName("vehicles")
    private List<RequestedGroupForCreateBundle> vehicles;

    @SerializedName("priority")
    private int priority;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("client_id")
    private int clientId;

    /**
     * Keys of a requirement entry, the same ones WorkTypeDeserializer reads. NULL_VALUE is a
     * String constant holding null.
     */
    public static final String NULL_VALUE = null;
    public static final String STR_FIELD = "str_value";
    public static final String NUM_FIELD = "num_value";
    public static final String BOOL_FIELD = "bool_value";
    public static final String ID_FIELD = "id";

    public CreateOrderBundleRequest(@NonNull UncreatedOrder uncreatedOrder, @NonNull CarsForOrderBundle carsForOrderBundle,
                                    @NonNull ClientInfo clientInfo) {

        comment = uncreatedOrder.getComment();

        JaldaToRepository repository = JaldaToRepository.getInstance();
        WorkType workType = repository.getWorkType();
        // Without a work type, duration and workTypeId stay 0.
        if (workType != null) {
            duration = workType.getDuration();
            workTypeId = workType.getId();
        }

        priority = carsForOrderBundle.getPriority();
        startTime = convertTimeToIso8601(uncreatedOrder);
        // Holds null rather than an empty list when the bundle has no transport items.
        vehicles = initTransportItemGroups(carsForOrderBundle);

        addresses = new ArrayList<>();

        clientId = clientInfo.getId();

        for (AddressBeforeCreating uncreatedAddress : uncreatedOrder.getAddresses()) {
            if (uncreatedAddress != null) {
                // Null entries are skipped, and each remaining address has its POI cleared before
                // it is wrapped.
                uncreatedAddress.setPoi(null);
                addresses.add(new AddressAfterCreating(uncreatedAddress, true));
            }
        }

    }

    /**
     * Expects the formatted order time as 14 digits: year, then month, day, hour, minute and
     * second. The month is one-based there, so "03" becomes Calendar index 2. A string that does
     * not match leaves the calendar at the current time, and milliseconds are never set, so they
     * keep the current clock's value.
     */
    private String convertTimeToIso8601(@NonNull UncreatedOrder uncreatedOrder) {
        String timeString = OrderTimeManager.getInstance().formatUncreatedOrderTime(uncreatedOrder, false);
        String iso8601Pattern = "^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$";

        Pattern pattern = Pattern.compile(iso8601Pattern);
        Matcher matcher = pattern.matcher(timeString);

        Calendar calendar = Calendar.getInstance();
        ObsavanTimeZone timeZone = OrderTimeManager.getInstance().getTimeZone();
        if (matcher.matches() && matcher.groupCount() == 6) {
            calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }

        // The calendar fields are set in the device default zone, then the instant is passed with
        // the order's time zone to formatIsoDate.
        return DateTimeHelper.formatIsoDate(calendar.getTime(), timeZone);
    }

    /**
     * Returns null, not an empty list, when there are no transport items. Throws
     * IllegalStateException when OrderTimeManager has no time zone. Items without a crew type are
     * skipped, and null start or finish dates stay null in the group.
     */
    private List<RequestedGroupForCreateBundle> initTransportItemGroups(@NonNull CarsForOrderBundle carsForOrderBundle) {
        List<RequestedGroupForCreateBundle> requestedGroups = new ArrayList<>();

        List<TransportItem> transportItems = carsForOrderBundle.getTransportItems();
        if (transportItems.isEmpty()) {
            return null;
        }

        ObsavanTimeZone timeZone = OrderTimeManager.getInstance().getTimeZone();
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        for (TransportItem transportItem : transportItems) {
            if (transportItem == null || transportItem.crewType == null) {
                continue;
            }

            String startTimeStr = null;
            if (transportItem.startTime != null) {
                startTimeStr = DateTimeHelper.formatIsoDate(transportItem.startTime, timeZone);
            }
            String finishTimeStr = null;
            if (transportItem.finishTime != null) {
                finishTimeStr = DateTimeHelper.formatIsoDate(transportItem.finishTime, timeZone);
            }

            // crewInfo must be non-null here. CarsForOrderBundle always sets it, but items
            // supplied through setTransportItems carry no such guarantee.
            RequestedGroupForCreateBundle group = new RequestedGroupForCreateBundle(transportItem.crewType.getCrewTypeId().intValue(),
                    startTimeStr, finishTimeStr, transportItem.crewInfo.getCarId(),
                    transportItem.crewInfo.getDriverId(), transportItem.crewInfo.getId());
            requestedGroups.add(group);
        }

        return requestedGroups;
    }
}
