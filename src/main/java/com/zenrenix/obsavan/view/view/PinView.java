/*
 * Displays a map pin with an address bubble: an icon for the current point type (or a minutes
 * badge drawn into a bitmap), a label above the address, a title and subtitle, and an edit pencil
 * or progress spinner. showAlert, also reached through update, drives each refresh. It resolves
 * the address for the current point type, fills the texts unless geocoding is running, recomputes
 * the minutes badge in updatePin, redraws the icon through setPoint, restores the pencil after a
 * delay and sets the label. The address comes from the uncreated order in OrderFacade for
 * CREATE_ORDER, and otherwise from the special order or the updated-order work copy. pointType and
 * lastPointType are shared by every lookup, and type 4 resolves through lastPointType.
 * showCrewsProgress sets requestInProgress, which makes non-forced updatePin calls on a departure
 * pin do nothing until resetRequest or a forced update.
 */
package com.zenrenix.obsavan.view.view;

import app.order.OrderFacade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.geocoding.GeocodingManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import jaldato.JaldaToRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.newaddresses.NewAddressManager;

import crews.CrewListManager;

import app.drararex.DraraRexManager;

import app.ordertime.OrderTimeManager;

import config.AuthManager;

import app.vtm.selection.VtmCityManager;

import logging.ErrorLogger;

import geometry.CityGeometry;

public class PinView extends BaseCustomView {

    /**
     * Read only by isAddressAllowed; while null, setAddress never uses the address name as the
     * title.
     */
    public PinViewListener listener;

    public ImageView pinPoint;
    public ImageView pinPointRound;
    public TextView addressTitle;
    public TextView addressSupTitle;
    public ImageView editIcon;
    public TextView addressSubtitle;
    public ProgressBar requestProgress;
    public ProgressBar crewsProgress;

    /**
     * While true, showAlert leaves the address texts as they are and only refreshes the icon,
     * pencil and label.
     */
    public boolean geocodeInProgress;
    /**
     * Set by showCrewsProgress and cleared by updatePin and resetRequest; while set,
     * updatePin(false) on a departure pin returns early.
     */
    public boolean requestInProgress;
    /**
     * Set by showContent and cleared by hideContent; the shown and hidden queries read only this
     * flag, not the views' visibility.
     */
    public boolean shown;
    /**
     * Comes from the XML attribute in the attribute constructor and defaults to true; read by
     * onPinTouch and setOnClickListener.
     */
    public boolean interactable = true;
    public boolean showTimeInPin = true;

    // Indexed by point type: 0 departure, 1 destination, 2 stop, 3 favorite,
    // 4 forbidden, 5 new address, 6 where am I, 7 where is the crew
    public final Drawable[] pinIcons = new Drawable[8];
    /**
     * The expanded bubble is 70% of this width, as used by showContent and the animated
     * hideContent.
     */
    public final int maxPinWidth = ScreenUtils.getScreenWidth();
    /**
     * -1 means no badge; updatePin otherwise keeps it between 1 and 15 minutes.
     */
    public int minutesTag = -1;
    /**
     * The last type other than 4, so address lookup and the label still know which point a
     * forbidden pin stands for.
     */
    public int lastPointType = 0;
    public int pointType = 0;
    public View background;
    public ConstraintLayout rootLayout;

    @NonNull
    public PinDisplayType displayType = PinDisplayType.CREATE_ORDER;

    /**
     * Address source for non-CREATE_ORDER pins when no special order is set.
     */
    public UpdatedOrder updatedOrderWorkCopy;
    /**
     * When non-null, getCurrentAddress takes addresses from it instead of the work copy, and
     * showCrewsProgress accepts multi-stop mode.
     */
    public JaldaToOrder2 specialOrder;
    /**
     * Controls whether resetPinAlpha brings the pencil back after a request finishes.
     */
    public boolean showPencil = true;
    public View clickableArea;

    public void setListener(@Nullable PinViewListener l) {
        listener = l;
    }

    /**
     * False when no listener is set, so an unattached pin never shows address names in the
     * entrance branch of setAddress.
     */
    private boolean isAddressAllowed() {
        return listener != null && listener.isAddressAllowed();
    }

    /**
     * Boxes the raw field, so -1 is returned as it is when no badge is shown.
     */
    @NonNull
    public Integer getMinutesTag() {
        return minutesTag;
    }

    public enum PinDisplayType {
        CREATE_ORDER,
        UPDATE_ORDER,
        UPDATE_BUNDLE
    }

    public interface PinViewListener {
        boolean isAddressAllowed();
    }

    /**
     * This constructor skips readAttributes, so the touch listener from setUpTouch is never
     * installed and interactable stays true.
     */
    public PinView(@NonNull Context context) {
        super(context);

        initView();
    }

    public PinView(@NonNull Context context, @NonNull AttributeSet attrs) {
        // readAttributes runs before inflation, which is fine because it only reads the attribute
        // and sets a touch listener on this view.
        super(context, attrs);
        readAttributes(context, attrs);
        initView();
    }

    /**
     * Inflation must come first because findViews and setUpLayer look up children of the inflated
     * layout, which is attached to this view.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_pin_view, this, true);

        loadPinIcons();
        findViews();
        setUpLayer();
    }

    /**
     * The slot order must match the indexes that setPoint uses with pointType.
     */
    public final void loadPinIcons() {
        pinIcons[0] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_departure_for_pin);
        pinIcons[1] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_arrival_for_pin);
        pinIcons[2] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_stop);
        pinIcons[3] = BitmapUtils.loadDrawable(getContext(), R.drawable.icon_favorites);
        pinIcons[4] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_forbidden);
        pinIcons[5] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_new_address);
        pinIcons[6] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_where_am_i);
        pinIcons[7] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_where_crew);
    }

    public final void setUpLayer() {
        // The up layer image is set in code here; hideLayers later hides it together with the down
        // layer.
        ImageView imageView = (ImageView) findViewById(R.id.pre_screen_position_pin_up_layer);
        Drawable pinUpLayer = BitmapUtils
                .loadDrawable(getContext(), R.drawable.pre_screen_position_pin_up_layer);
        imageView.setImageDrawable(pinUpLayer);
    }

    private void findViews() {
        pinPointRound = (ImageView) findViewById(R.id.pre_screen_position_pin_point_round);
        rootLayout = (ConstraintLayout) findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = (ImageView) findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = (TextView) findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = (TextView) findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = (TextView) findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editIcon = (ImageView) findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = (ProgressBar) findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = (ProgressBar) findViewById(R.id.pre_screen_crews_request_in_progress);

        background = findViewById(R.id.pre_screen_position_pin_background);
    }

    public final void readAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
        // The TypedArray is recycled right after the single read, as the platform requires.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        interactable = attributes.getBoolean(R.styleable.PinView_interactable, true);
        attributes.recycle();
        setUpTouch();
    }

    @UiThread
    public void hideLayers() {
        View upLayerView = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayerView.setVisibility(GONE);
        View downLayerView = findViewById(R.id.pre_screen_position_pin_down_layer);
        downLayerView.setVisibility(GONE);
    }

    @UiThread
    @Override
    public void showAlert() {
        // A missing address changes nothing, not even the icon or the label.
        AddressBeforeCreating address = getCurrentAddress();
        if (address == null) {
            return;
        }

        // Skipping setAddress while geocoding keeps whatever text is currently displayed.
        if (!geocodeInProgress) {
            setAddress(address);
        }
        // Not forced, so a departure pin that is waiting for crews keeps its spinner.
        updatePin(false);
        scheduleResetAlpha();
        updateSupTitle();
    }

    /**
     * Runs posted after layout so getLineCount reflects the new text. One line uses the small size
     * and margin, two lines the micro size and a smaller margin; 0 or 3 or more lines leave sizes
     * unchanged.
     */
    public final void updateAddressTextSize() {
        int subtitleLinesCount = addressSubtitle.getLineCount();
        if (subtitleLinesCount == 1) {
            int textSize = (int) getResources().getDimension(R.dimen.small_text_size);
            addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The label above the address always shares the subtitle's text size.
            addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            addressSubtitle.setPadding(0, 0, 0,
                    (int) getResources().getDimension(R.dimen.smallest_margin));
        } else if (subtitleLinesCount == 2) {
            int textSize = (int) getResources().getDimension(R.dimen.micro_text_size);
            addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            addressSubtitle.setPadding(0, 0, 0,
                    (int) getResources().getDimension(R.dimen.really_smallest_margin));
        }
    }

    @UiThread
    public boolean isContentShown() {
        return shown;
    }

    @UiThread
    public boolean isContentHidden() {
        return !shown;
    }

    @UiThread
    public boolean isHidden() {
        return isContentHidden();
    }

    /** The pin names the saved entrance points of the departure when geocoding supports them. */
    public boolean isEntranceMode() {
        return GeocodingManager.getInstance().isEntrancePointSupported();
    }

    /** Shows the current address again. */
    @UiThread
    public void update() {
        showAlert();
    }

    @UiThread
    public void hide(boolean shouldAnimate) {
        hideContent(shouldAnimate, null);
    }

    @UiThread
    public void hideContent(boolean shouldAnimate, @Nullable PinViewCallback callback) {
        shown = false;
        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);
        if (shouldAnimate) {
            ViewAnimations.animatePin(background, addressTitle, addressSubtitle, requestProgress,
                    editIcon, rootLayout,
                    (int) (maxPinWidth * 0.7f), pinPointRound.getWidth(), callback);
        } else {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            editIcon.setVisibility(GONE);

            background.getLayoutParams().width = pinPointRound.getWidth();
            background.setVisibility(GONE);
            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            // Before the first layout the round point measures 0 wide, so the root falls back to
            // pin_min_size instead of collapsing to nothing.
            if (pinPointRound.getWidth() == 0) {
                params.width = (int) getResources().getDimension(R.dimen.pin_min_size);
            } else {
                params.width = pinPointRound.getWidth();
            }
            rootLayout.setLayoutParams(params);
            rootLayout.requestLayout();
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    @UiThread
    public void showContent(@Nullable PinViewCallback callback) {
        shown = true;

        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        background.setVisibility(VISIBLE);

        int fromWidth = pinPointRound.getWidth();
        // On a 1080 px wide screen the bubble animates from the round point's width to 756 px.
        int backgroundWidth = (int) (maxPinWidth * 0.7f);
        ViewAnimations
                .animatePinFade(background, addressTitle, addressSubtitle, rootLayout, fromWidth,
                        backgroundWidth, callback);
    }

    /**
     * tb indexes pinIcons, so it must be 0 to 7. Type 0 shows the minutes badge only when
     * shouldShowTime holds and minutesTag is set. Otherwise the plain icon is shown, and scale
     * type and padding change only when they differ from CENTER.
     */
    public void setPoint(int tb) {
        if (tb == 0 && shouldShowTime() && minutesTag != -1) {
            pointType = tb;
            applyPointDrawable();
        } else {
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                int padding = (int) getContext().getResources()
                        .getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }

            pinPoint.setImageDrawable(pinIcons[tb]);
        }
        // The forbidden point type does not replace the remembered one
        if (tb != 4) {
            lastPointType = tb;
        }
        // Set even for type 4, so pointType always matches what was drawn.
        pointType = tb;
    }

    /**
     * Draws only for departure pins; FIT_CENTER with the pin padding makes the badge bitmap fit
     * inside the point.
     */
    public final void applyPointDrawable() {
        if (pointType == 0) {
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int padding = (int) getContext().getResources()
                        .getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(padding, padding, padding, padding);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            pinPoint.setImageDrawable(createTimeDrawable());
        }
    }

    /**
     * Renders a fresh bitmap from the current minutesTag on every call, so the badge is redrawn
     * whenever the minutes change.
     */
    public final Drawable createTimeDrawable() {
        final View pinTimeView = createTimeView(minutesTag);
        final Bitmap bitmap = BitmapUtils.createBitmapFromView(pinTimeView);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    @MainThread
    @SuppressLint("InflateParams")
    public final View createTimeView(final int time) {
        final LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is only drawn into a bitmap and never
        // attached.
        final View timeView = inflater.inflate(R.layout.layout_pin_view_time, null);

        TextView timeValue = timeView.findViewById(R.id.time_value);
        timeValue.setText(String.valueOf(time));
        TextView timeUnit = timeView.findViewById(R.id.time_unit);
        timeUnit.setText(R.string.pin_view_minutes_abbr);

        return timeView;
    }

    @UiThread
    public void showRequestProgress() {
        // The alpha is restored in case an earlier animation faded the spinner.
        if (requestProgress.getAlpha() != 1) {
            requestProgress.setAlpha(1);
        }
        requestProgress.setVisibility(View.VISIBLE);
        editIcon.setVisibility(View.INVISIBLE);
    }

    @UiThread
    public void resetRequest() {
        requestInProgress = false;
        updatePin(false);
    }

    @UiThread
    public final void resetPinAlpha() {
        // The pencil's alpha is restored only when the pencil is wanted, so setShowPencil(false)
        // keeps it transparent.
        if (editIcon.getAlpha() != 1 && showPencil) {
            editIcon.setAlpha(1);
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(VISIBLE);
        }
    }

    @UiThread
    public void updatePin(boolean force) {
        if (requestInProgress && !force && pointType == 0) {
            return;
        }
        pinPoint.setAlpha(1.0f);
        crewsProgress.setVisibility(View.GONE);
        requestInProgress = false;

        // No badge without a stored phone, with auto select off, or with multi-stop enabled.
        if (!AuthManager.getInstance().hasStoredPhone()
                || !OrderFacade.getInstance().isAutoSelectOn() || JaldaToRepository
                .getInstance().isMultiStopEnabled()) {
            minutesTag = -1;
        } else {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order == null) {
                minutesTag = -1;
            } else {
                AddressBeforeCreating departureAddress = order.getDepartureAddress();
                if (departureAddress == null || !departureAddress.withCoordinates()) {
                    minutesTag = -1;
                } else {
                    // Results below 1 are raised to 1 and results over 15 drop the badge. So 0 or
                    // negative gives 1, 7 gives 7, and the 16 that computeMinutes returns for a
                    // missing time gives -1.
                    minutesTag = Math.max(computeMinutes(), 1);
                    if (minutesTag > 15) {
                        minutesTag = -1;
                    }
                }
            }
        }
        // Redraws with the unchanged type so the new minutesTag takes effect.
        setPoint(pointType);
    }

    private void setAddress(@Nullable AddressBeforeCreating address) {
        if (address != null) {
            // The entrance branch needs geocoder entrance support, the listener's approval and a
            // non-empty name, and never applies to favorites (type 3). There the name becomes the
            // title and the favorite subtitle replaces the subtitle.
            if (GeocodingManager.getInstance().isEntrancePointSupported()
                    && isAddressAllowed() && !TextUtils.isEmpty(address.getName())
                    && pointType != 3) {
                String title;
                if (!TextUtils.isEmpty(address.getName())) {
                    title = address.getName();
                } else {
                    title = address.getTitle();
                }
                String subtitle = address.getSubtitleForFavorite();

                if (!TextUtils.isEmpty(title)) {
                    addressTitle.setText(title);
                }
                if (!TextUtils.isEmpty(subtitle)) {
                    addressSubtitle.setText(subtitle);
                }
                else {
                    addressSubtitle.setText(null);
                }
            } else {
                // An empty title leaves the previous title text in place; only the subtitle is
                // cleared or replaced.
                if (!TextUtils.isEmpty(address.getTitle())) {
                    // Addresses made from a bare location show the coordinates-only string instead
                    // of their title.
                    if (address.isByLocationAddress()) {
                        addressTitle.setText(getResources()
                                .getString(R.string.address_view_only_coordinates));
                    } else {
                        addressTitle.setText(address.getTitle());
                    }
                }

                if (!TextUtils.isEmpty(address.getSubtitle())) {
                    addressSubtitle.setText(address.getSubtitle());
                } else {
                    // A new address (type 5) without a subtitle shows none. Other types fall back
                    // to the city lookup, which may return null and clear the text.
                    if (pointType == 5) {
                        addressSubtitle.setText(null);
                    } else {
                        addressSubtitle.setText(findCityName(address));
                    }
                }
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }

        // Posted so the size adjustment sees the line count after the new text is laid out.
        addressSubtitle.post(this::updateAddressTextSize);
    }

    @UiThread
    public AddressBeforeCreating getAddressByType(boolean isJaldaTo) {
        AddressBeforeCreating address = null;
        if (isJaldaTo) {
            if (specialOrder != null) {
                int currentType = pointType != 4 ? pointType :
                        lastPointType;
                switch (currentType) {
                    case 0:
                        // The special order's first and last addresses are wrapped in new
                        // AddressBeforeCreating objects, while stops come from
                        // getAddressAfterIndex.
                        address = new AddressBeforeCreating(specialOrder.getFirstAddress());
                        break;
                    case 1:
                        address = new AddressBeforeCreating(specialOrder.getLastAddress());
                        break;
                    case 2:
                        // The count of unprocessed orders serves as the stop index; -1 leaves the
                        // result null.
                        int oindex = specialOrder.getUnprocessedOrdersCount();
                        if (oindex != -1) {
                            address = specialOrder.getAddressAfterIndex(oindex);
                        }
                        break;
                }
            }
        } else {
            if (updatedOrderWorkCopy != null) {
                int currentType = pointType != 4 ? pointType :
                        lastPointType;
                switch (currentType) {
                    case 0:
                        address = updatedOrderWorkCopy.getDepartureAddress();
                        break;
                    case 1:
                        address = updatedOrderWorkCopy.getDestinationAddress();
                        break;
                    case 2:
                        // -1 means no arrival is selected, which yields null.
                        int index = updatedOrderWorkCopy.getSelectedArrivalIndex();
                        if (index != -1) {
                            address = updatedOrderWorkCopy.getDestinationAddressAtIndex(index);
                        }
                        break;
                }
            }
        }

        return address;
    }

    /**
     * Everything depends on an uncreated order existing, even favorites (3) and new addresses (5),
     * which come from their own managers. The stop index is the facade's current status code. Any
     * other type returns null.
     */
    private AddressBeforeCreating getAddressForCreatingOrder() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        int currentType = pointType != 4 ? pointType : lastPointType;
        if (order != null) {
            switch (currentType) {
                case 0:
                    return order.getDepartureAddress();
                case 1:
                    return order.getDestinationAddress();
                case 2:
                    return order.getDestinationAddressAtIndex(OrderFacade
                            .getInstance().getCurrentStatusCode());
                case 3:
                    return SavedAddressesProvider.getInstance().getCurrentAddress();
                case 5:
                    return NewAddressManager.getInstance().getAddressBeforeCreating();
            }
        }
        return null;
    }

    /**
     * For CREATE_ORDER, a new-address pin reads its manager directly, so it still works with no
     * uncreated order. Other display types use the special order when one is set, and the work
     * copy otherwise.
     */
    private AddressBeforeCreating getCurrentAddress() {
        if (displayType == PinDisplayType.CREATE_ORDER) {
            if (pointType == 5) {
                return NewAddressManager.getInstance().getAddressBeforeCreating();
            }

            return getAddressForCreatingOrder();
        } else {
            return getAddressByType(specialOrder != null);
        }
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public final boolean onPinTouch(View v, MotionEvent e) {
        // Returning true consumes the touch, so a non-interactable pin swallows every touch event.
        return !interactable;
    }

    // The click listener goes to the clickable area, and only when the pin is interactable
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // A call made while the pin is non-interactable is dropped, and making the pin
        // interactable later does not re-apply it. This view itself never gets the listener.
        if (interactable) {
            clickableArea.setOnClickListener(l);
        }
    }

    public final void setUpTouch() {
        // Swallow touches while the pin is not interactable
        setOnTouchListener(this::onPinTouch);
    }

    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setCreatedSpecialOrder(JaldaToOrder2 createdSpecialOrder) {
        this.specialOrder = createdSpecialOrder;
    }

    public void setDisplayType(@NonNull PinDisplayType displayType) {
        this.displayType = displayType;
    }

    /** The line above the address serves as the pin's hint. */
    public void setHintVisible(boolean visible) {
        // updateSupTitle makes the label visible again for types 0, 1, 2, 3 and 5, so this setting
        // lasts only until the next refresh.
        addressSupTitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        // The pencil is made transparent even when the pencil is enabled; resetPinAlpha brings its
        // alpha back to 1 in that case.
        editIcon.setAlpha(0);
    }

    private String getStopAddressLabel() {
        // With no order or no stops the label shows stop 1; otherwise it shows the current status
        // code plus one, so code 2 is labelled stop 3.
        String numberLabelFormat = getContext().getString(R.string.stop_address_label);
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            return String.format(numberLabelFormat, 1);
        }
        if (order.getStopsAddress().isEmpty()) {
            return String.format(numberLabelFormat, 1);
        }
        return String.format(numberLabelFormat,
                OrderFacade.getInstance().getCurrentStatusCode() + 1);
    }

    public void scheduleResetAlpha() {
        // The Handler binds to the calling thread's looper, and each call posts another reset 250
        // ms later.
        Handler handler = new Handler();
        handler.postDelayed(this::resetPinAlpha, 250);
    }

    /**
     * Returns minutes from now until the estimated arrival for the current crew type, after
     * converting that estimate to server time. A missing crew type or missing preliminary info
     * gives 1, a missing time gives 16 (above the badge limit), and a parse failure is logged and
     * gives 1. An estimate 300000 ms ahead of the device clock gives 300000 / 1000 / 60 = 5.
     */
    public int computeMinutes() {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType == null) {
            return 1;
        }
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return 1;
        }

        String time = preliminaryInfo.getCostForCrewGroup(crewType).getEstimatedSourceTime();
        if (time == null || time.isEmpty()) {
            return 16;
        }

        // Parses a 14-digit string from year to second; Locale.US keeps the digit parsing
        // independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            long estimatedTime = dateFormat.parse(time).getTime();
            Date serverDate = OrderTimeManager.getInstance().toServerTime(new Date(estimatedTime));

            Date deviceDate = new Date();
            return (int) (serverDate.getTime() - deviceDate.getTime()) / 1000 / 60;
        } catch (ParseException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return 1;
    }

    public void showCrewsProgress() {
        // Only departure, destination and stop pins qualify, with auto select and crew display on
        // and the order not ready. Multi-stop mode is accepted only with a special order. The
        // point is hidden under the crews spinner, the badge is cleared, and the flag blocks
        // updatePin(false) for departure pins.
        if ((pointType == 0
                || pointType == 1
                || pointType == 2)
                && OrderFacade.getInstance().isAutoSelectOn()
                && CrewListManager.getInstance().isShowCrewsEnabled()
                && !OrderFacade.getInstance().isOrderReady()
                && (!JaldaToRepository.getInstance().isMultiStopEnabled()
                || specialOrder != null)) {
            pinPoint.setAlpha(0.0f);
            crewsProgress.setVisibility(View.VISIBLE);
            minutesTag = -1;
            requestInProgress = true;
        }
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.showTimeInPin = needToShowTimeInPin;
    }

    /**
     * The badge needs the setter's permission and an uncreated order whose departure has
     * coordinates; updatePin separately decides whether the minutes value is usable.
     */
    public final boolean shouldShowTime() {
        if (!showTimeInPin) {
            return false;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            return false;
        }

        AddressBeforeCreating departureAddress = order.getDepartureAddress();

        return (departureAddress != null && departureAddress.withCoordinates());
    }

    /**
     * Used as the subtitle fallback. Returns the address's own subtitle if it has one, else the
     * name of the first city whose valid circle contains the point. It returns null without
     * coordinates, without cities, or without a match.
     */
    public final String findCityName(AddressBeforeCreating address) {
        if (address == null || !address.withCoordinates()) {
            return null;
        }
        if (!TextUtils.isEmpty(address.getSubtitle())) {
            return address.getSubtitle();
        }
        List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
        if (!ArrayUtils.isNullOrEmpty(cities)) {
            for (CityInfo city : cities) {
                if (city == null) {
                    continue;
                }
                CityInfo.CityCircle cityCircle = city.getCityCircle();
                if (cityCircle != null && cityCircle.isValid()) {
                    // The Location object is built only to carry the address coordinates into the
                    // city geometry check.
                    Location location = new Location("");
                    location.setLatitude(address.getLatitude());
                    location.setLongitude(address.getLongitude());
                    if (CityGeometry.isLocationInCity(location, city, true)) {
                        return city.getName();
                    }
                }
            }
        }
        return null;
    }

    public void updateSupTitle() {
        // Type 4 shows the label of the point it stands for. Types 6, 7 and any other type hide
        // the label and restore the default spacing.
        int type = pointType != 4 ? pointType : lastPointType;
        switch (type) {
            case 0:
                // Delivery groups label the departure point as the delivery address.
                if (DraraRexManager.getInstance().isDeliveryGroup()) {
                    addressSupTitle.setText(R.string.delivery_addr_label);
                } else {
                    addressSupTitle.setText(R.string.departure_address_label);
                }
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 1:
                addressSupTitle.setText(R.string.arrival_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 2:
                addressSupTitle.setText(getStopAddressLabel());
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 5:
                addressSupTitle.setText(R.string.new_addresses_pin_sup_title);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 3:
                addressSupTitle.setText(R.string.favorite_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            default:
                resetSupTitleLayout();
                addressSupTitle.setText(null);
                addressSupTitle.setVisibility(GONE);
        }
    }

    /**
     * Restores the spacing used when the label is hidden: a small_margin bottom padding on the
     * subtitle and a smallest_margin top margin on the label.
     */
    public final void resetSupTitleLayout() {
        addressSubtitle.setPadding(addressSubtitle.getPaddingStart(), addressSubtitle.getPaddingTop(),
                addressSubtitle.getPaddingLeft(),
                (int) getResources().getDimension(R.dimen.small_margin));
        ViewGroup.MarginLayoutParams param =
                (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();
        // The label's layout params can be null before the view is attached, in which case only
        // the padding changes.
        if (param != null) {
            param.topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressSupTitle.setLayoutParams(param);
            addressSupTitle.requestLayout();
        }
    }

    /**
     * State 2 selects the large stroke and any other state the normal one. The round point's
     * drawable must be a GradientDrawable, and the stroke is recoloured with the accent colour on
     * each call.
     */
    public void setStrokeWidth(int state) {
        int strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        // State 2 gets the wider stroke
        if (state == 2) {
            strokeWidth = (int) getResources()
                    .getDimension(R.dimen.pin_point_round_large_stroke_width);
        }
        GradientDrawable shape = (GradientDrawable) pinPointRound.getDrawable();
        if (shape != null) {
            shape.setStroke(strokeWidth, ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    /**
     * Called when a show or hide transition ends; the non-animated hide calls it synchronously
     * before hideContent returns.
     */
    public interface PinViewCallback {
        @UiThread
        void onFinished();
    }
}
