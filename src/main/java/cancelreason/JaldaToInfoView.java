/*
 * Shows the summary of an order bundle: its id, start date and time, work type name, first
 * address, duration, and an optional requirements row whose clicks go to AttrsClickListener.
 * Callers set the bundle, and optionally a JaldaToOrder2, then call showAlert. showAlert returns
 * at once without a bundle; otherwise it refreshes the texts from the bundle, the order and
 * JaldaToRepository. When the order's start time or duration differs from the bundle's, the
 * order's values drive the date and duration. showAlert also records attrViewHeight and
 * viewFullHeight, which getAttrViewHeight and getViewInitialHeight return, so those getters
 * reflect the last refresh.
 */
package cancelreason;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import app.ordertime.OrderTimeManager;
import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import language.LanguageManager;

import jaldato.JaldaToRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class JaldaToInfoView extends BaseCustomView {

    public interface AttrsClickListener {
        void onAttrsClick();
    }

    /**
     * May be null; onAttrsClicked checks it before calling.
     */
    public AttrsClickListener listener;

    public TextView idHeader;
    public TextView dateTimeHeader;
    public TextView workName;
    public TextView workAddress;
    public TextView workDuration;
    public TextView workTypeAttr;
    public Group attrsGroup;

    public OrderBundle bundle;
    public JaldaToOrder2 jaldaToOrder;

    public int viewFullHeight;
    public int attrViewHeight;


    public JaldaToInfoView(Context context) {
        super(context);
        setupViews();
    }

    @Override
    public void showAlert() {
        // Without a bundle no text is touched, so the previous contents remain.
        if (this.bundle == null) {
            return;
        }
        updateHeaderId();
        updateDateTime();
        updateWorkName();
        updateAddress();
        updateDuration();

        // Runs last so that the measured heights include the texts just set.
        updateAttrsVisibility();
    }

    private void updateDateTime() {
        // The crew counts as missing only when the repository holds an empty order list for this
        // bundle and its start time has passed; the header is then blanked, and INVISIBLE keeps
        // its space.
        if (isCrewMissing()) {
            dateTimeHeader.setText(null);
            dateTimeHeader.setVisibility(View.INVISIBLE);
        } else {
            // Takes the order's start time only when hasChangedSchedule reports a different start
            // or duration, and the bundle's otherwise.
            Calendar calendar = DateTimeHelper.parseIsoCalendar(
                    hasChangedSchedule() ?
                            jaldaToOrder != null ? jaldaToOrder.sourceTime : ""
                            : bundle != null ? bundle.getStartTime() : "");

            // The time is converted into the bundle's departure time zone before formatting, and
            // into ObsavanTimeZone.CURRENT when there is no bundle.
            Date dateTime = OrderTimeManager.getInstance().calendarInZone(calendar.getTime(), bundle != null ? bundle.getDepartureTimezone() : ObsavanTimeZone.CURRENT).getTime();

            Locale locale = LanguageManager.getInstance().getCurrentLocale();
            String formattedDate = new SimpleDateFormat("dd.MM.yyyy", locale).format(dateTime);
            String formattedTime = new SimpleDateFormat("HH:mm", locale).format(dateTime);
            // The header format receives the date and then the time as its two arguments.
            String dateTimeStr = getResources().getString(R.string.special_transport_state_view_header);

            dateTimeHeader.setText(String.format(dateTimeStr, formattedDate, formattedTime));
            dateTimeHeader.setVisibility(View.VISIBLE);
        }
    }

    private void updateWorkName() {

        if (bundle != null) {
            // Linear search for the work type whose id equals the bundle's type id; the first
            // match wins. With no match or an empty list, the earlier name stays.
            List<WorkType> list = JaldaToRepository.getInstance().getWorkTypesList();

            if (list != null && !list.isEmpty()) {

                WorkType workType = null;

                for (WorkType type : list) {
                    if (type.getId() == bundle.getTypeId()) {
                        workType = type;
                        break;
                    }
                }

                if (workType != null) {
                    workName.setText(workType.getName());
                }

            }
        }
    }

    private void showAttrs() {
        attrsGroup.setVisibility(View.VISIBLE);

        // Gives the requirements text a medium bottom margin, then clears work_duration's bottom
        // constraint so it is no longer pinned to the root's bottom edge as hideAttrs leaves it.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) workTypeAttr.getLayoutParams();
        params.bottomMargin = (int) getResources().getDimension(R.dimen.medium_margin);

        workTypeAttr.setLayoutParams(params);
        workTypeAttr.requestLayout();

        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);

        constraintSet.clone(constraintLayout);
        constraintSet.clear(R.id.work_duration, ConstraintSet.BOTTOM);
        constraintSet.applyTo(constraintLayout);

    }

    /**
     * The height of the duration text plus a small margin, which is the space lost when
     * updateDuration sets the text to GONE.
     */
    private int getDurationTextCorrection() {
        return ViewAnimations.measureHeight(workDuration) + (int) getResources().getDimension(R.dimen.small_margin);
    }

    private void hideAttrs() {
        attrsGroup.setVisibility(View.INVISIBLE);

        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);

        constraintSet.clone(constraintLayout);
        // pin the duration text to the bottom of the root view
        constraintSet.connect(R.id.work_duration, ConstraintSet.BOTTOM,
                R.id.root_view, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.medium_margin));
        constraintSet.applyTo(constraintLayout);
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_info_view, this, true);
        findViews();
        setupAttrsIcon();
    }

    private void setupAttrsIcon() {
        workTypeAttr.setText(R.string.special_transport_request_attrs_hint);

        ImageView arrowImageView = findViewById(R.id.work_type_attr_icon);

        Drawable arrowIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrow_default_v);
        arrowImageView.setImageDrawable(arrowIcon);

        if (SystemUtils.isRightToLeft()) {
            // In right-to-left layouts the arrow is rotated half a turn so it points along the
            // reading direction.
            arrowImageView.setRotation(180);
        }

        // Clicks pass through onAttrsClicked, which ignores them while no listener is set.
        findViewById(R.id.work_type_attrs_clickable).setOnClickListener(this::onAttrsClicked);
    }

    private void updateAttrsVisibility() {
        if (bundle == null) return;

        final List<com.zenrenix.obsavan.provider.requirements_provider.models.Requirement> list = bundle.getRequirements();

        // A null list and an empty list both count as having no requirements.
        final boolean isEmpty = (list == null || list.isEmpty());

        attrsGroup.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);

        if (!isEmpty) {
            attrViewHeight = 0;
            showAttrs();
        } else {
            // Takes the larger of the hint text's measured height and the icon size; for example,
            // text 40 px and icon 48 px give 48.
            attrViewHeight = Math.max(ViewAnimations.measureHeight(workTypeAttr), (int) getResources().getDimension(R.dimen.icon_size));
            hideAttrs();
            // viewFullHeight is only measured on this branch. When there are requirements it keeps
            // its previous value, which is 0 before any empty bundle has been shown. A fixed
            // duration is GONE by now, so its height and margin are added back here, as
            // getViewInitialHeight takes them off.
            viewFullHeight = ViewAnimations.measureHeight(this) + (isDurationFixed() ? getDurationTextCorrection() : 0);
        }
    }

    private void findViews() {
        idHeader = findViewById(R.id.id_header);
        dateTimeHeader = findViewById(R.id.date_time_header);
        workName = findViewById(R.id.work_name);
        workAddress = findViewById(R.id.work_address);
        workDuration = findViewById(R.id.work_duration);
        workTypeAttr = findViewById(R.id.work_type_attr);
        attrsGroup = findViewById(R.id.attrs_group);
    }

    private boolean isStartTimePassed() {
        // Returns false without a bundle.
        if (bundle == null) return false;

        Calendar current = Calendar.getInstance();
        Calendar start = DateTimeHelper.parseIsoCalendar(bundle.getStartTime());

        // The start is moved into the departure zone before comparing, and it counts as passed
        // only once now is strictly later.
        return current.compareTo(OrderTimeManager.getInstance().calendarInZone(start.getTime(), bundle.getDepartureTimezone())) > 0;
    }

    /**
     * Compares the start strings case-insensitively, and compares the durations after turning the
     * bundle's hours into minutes. For example, 2 hours against 120 minutes is no change, while 2
     * hours against 90 minutes is a change.
     */
    private boolean hasChangedSchedule() {

        // A missing order or bundle, or a null or empty start time on either side, counts as no
        // change.
        if (jaldaToOrder == null || bundle == null
                || bundle.getStartTime() == null || bundle.getStartTime().isEmpty()
                || (jaldaToOrder.sourceTime == null || jaldaToOrder.sourceTime.isEmpty())) {

            return false;
        }

        // bundle duration is in hours, order duration in minutes
        return !bundle.getStartTime().equalsIgnoreCase(jaldaToOrder.sourceTime)
                || (bundle.getDuration() * 60) != jaldaToOrder.getDurationMinutes();
    }

    private boolean isCrewMissing() {

        // Looked up with the bundle as key. An absent entry (null) does not count as missing crew;
        // only an empty list does.
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>> map =
                JaldaToRepository.getInstance().getBundleOrdersMap();

        if (bundle != null) {
            List<JaldaToOrder2> list = map.get(bundle);
            return list != null && list.isEmpty() && isStartTimePassed();
        }

        return false;
    }

    private boolean isDurationFixed() {

        // Depends on the repository's current work type, not on the work type matched by the
        // bundle's type id.
        WorkType workType = JaldaToRepository.getInstance().getCurrentWorkType();

        if (workType == null || bundle == null) {
            return false;
        }

        final boolean canChangeDuration = workType.isCanChangeDuration();
        final boolean isNew = bundle.getState() == OrderBundle.State.NEW;

        // The duration is fixed only when the work type forbids changing it and the bundle is
        // still NEW.
        return !canChangeDuration && isNew;
    }

    private void updateAddress() {
        if (bundle == null) return;

        List<AddressAfterCreating> addresses = bundle.getAddresses();

        if (addresses != null && !addresses.isEmpty()) {

            // Only the first address is used; a null first entry leaves the address text
            // unchanged.
            AddressAfterCreating address = addresses.get(0);
            AddressAfterCreating obsavanAddress;

            if (address != null) {
                obsavanAddress = new AddressAfterCreating(new AddressBeforeCreating(address), true);

                String addressSubtitle = obsavanAddress.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ");
                String addressTitle = obsavanAddress.getAddressSubtitle();

                // The departure title comes first and the subtitle second. The cleanup collapses
                // ",," into one comma, replaces everything from the first to the last slash (plus
                // an optional comma) with a comma, and turns ", ," into ",". For example, "Main
                // St,, 5" becomes "Main St, 5". The result then passes through
                // TextHelper.trimSeparators.
                String formattedAddress = String.format("%1$s, %2$s",
                        addressSubtitle, addressTitle)
                        .replaceAll(",,", ",")
                        .replaceAll("/.*/,?", ",")
                        .replaceAll(", ,", ",");

                workAddress.setText(TextHelper.trimSeparators(formattedAddress));
            }
        }
    }

    private void updateHeaderId() {
        final String headerIdStr = getResources().getString(R.string.special_transport_state_view_header_id);

        if (bundle != null) {
            // In left-to-right layouts the id keeps Latin digits; otherwise the digits are
            // converted with latinToArabicDigits.
            if (SystemUtils.isLeftToRight()) {
                idHeader.setText(String.format(headerIdStr, String.valueOf(bundle.getId())));
            } else {
                idHeader.setText(String.format(headerIdStr, NumberUtils2.latinToArabicDigits(String.valueOf(bundle.getId()))));
            }
        }
    }

    private void updateDuration() {
        // GONE removes the duration text from the layout, which getViewInitialHeight makes up for
        // by subtracting getDurationTextCorrection.
        if (isDurationFixed()) {
            workDuration.setVisibility(View.GONE);
            return;
        }

        workDuration.setVisibility(View.VISIBLE);

        Calendar productionStartCalendar = DateTimeHelper.parseIsoCalendar(
                hasChangedSchedule() ?
                        jaldaToOrder != null ? jaldaToOrder.sourceTime : ""
                        : bundle != null ? bundle.getStartTime() : "");

        productionStartCalendar = OrderTimeManager.getInstance().calendarInZone(
                productionStartCalendar.getTime(), bundle != null ? bundle.getDepartureTimezone() : ObsavanTimeZone.CURRENT);
        Calendar productionEndCalendar = Calendar.getInstance();

        productionEndCalendar.setTimeInMillis(productionStartCalendar.getTimeInMillis());

        // an individual order duration is in minutes, a bundle duration in hours
        int duration = jaldaToOrder != null && jaldaToOrder.getDurationMinutes() > 0 ? jaldaToOrder.getDurationMinutes() : bundle.getDuration();
        // An order with 90 minutes adds 90 MINUTE. With no order, or 0 order minutes, a bundle
        // duration of 3 adds 3 HOUR.
        int period = (jaldaToOrder != null && jaldaToOrder.getDurationMinutes() > 0) ? Calendar.MINUTE : Calendar.HOUR;
        productionEndCalendar.add(period, duration);

        long difference = productionEndCalendar.getTimeInMillis() - productionStartCalendar.getTimeInMillis();
        // For 90 minutes: 5400000 ms gives 90 minutes, then hours 1 and minutes 30, so the long
        // format is used.
        long minutes = difference / 1000 / 60;
        long hours = minutes / 60;
        minutes %= 60;

        // When both values end up 0, none of the branches below runs and the previous duration
        // text stays.
        hours = Math.max(hours, 0);
        minutes = Math.max(minutes, 0);

        String durationStr = getResources().getString(R.string.special_transport_state_duration);
        String durationLongStr = getResources().getString(R.string.special_transport_state_duration_long);
        String durationShortStr = getResources().getString(R.string.special_transport_state_duration_short);

        if (hours > 0 && minutes > 0) {
            workDuration.setText(String.format(durationLongStr, hours, minutes));
        } else if (hours > 0 && minutes == 0) {
            workDuration.setText(String.format(durationStr, hours));
        } else if (hours == 0 && minutes > 0) {
            workDuration.setText(String.format(durationShortStr, minutes));
        }
    }

    /**
     * Returns 0 without a bundle or when requirements exist; otherwise it returns the height
     * recorded by the last showAlert.
     */
    public int getAttrViewHeight() {
        if (bundle == null) {
            return 0;
        } else {
            final List<Requirement> list = bundle.getRequirements();

            if (list == null || list.isEmpty()) {
                return attrViewHeight;
            } else {
                return 0;
            }
        }
    }

    /**
     * Builds a new array on each call; the id header is not included.
     */
    public View[] getInnerViews() {
        return new View[]{
                dateTimeHeader,
                workName,
                workAddress,
                workDuration,
                workTypeAttr
        };
    }

    /**
     * With a fixed duration, the text's height is subtracted: viewFullHeight 300 with a 40 px text
     * and an 8 px margin gives 252.
     */
    public int getViewInitialHeight() {
        if (isDurationFixed()) {
            return viewFullHeight - getDurationTextCorrection();
        } else {
            return viewFullHeight;
        }
    }

    /**
     * The setters only store values; nothing is redrawn until showAlert runs.
     */
    public void setCurrentBundle(OrderBundle bundle) {
        this.bundle = bundle;
    }

    public void setListener(AttrsClickListener listener) {
        this.listener = listener;
    }

    public void setJaldaToOrder(JaldaToOrder2 jaldaToOrder) {
        this.jaldaToOrder = jaldaToOrder;
    }

    private void onAttrsClicked(View view) {
        if (listener != null) {
            listener.onAttrsClick();
        }
    }
}
