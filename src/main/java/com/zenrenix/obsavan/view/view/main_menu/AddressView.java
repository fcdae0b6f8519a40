/*
 * Renders one row of an address list for a ride order. A row can be the departure point, a stop,
 * an arrival point, or a suggested search result, and each kind has its own texts, icon, entrance
 * field and action buttons. Callers set the point type, the arrival index and the suggested
 * address, then call showAlert, which reads the current order from OrderFacade and runs a fixed
 * chain of update methods. Icons are kept in static fields shared by every instance and are loaded
 * on first use; the load methods pass each drawable to the UI thread through runOnUiThread.
 * Constraint and margin changes are applied on attach and are posted again after text changes.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.geocoding.GeocodingManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;

import app.ui.base.BaseCustomView;

import app.map.descriptor.DisplayingAddress;
import app.map.descriptor.NothingFoundAddress;
import app.map.descriptor.PointType;

import java.util.List;

import app.drararex.DraraRexManager;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

/**
 * One row view whose look is set by two fields, displayingType and displayType. displayingType
 * chooses the texts and icons. displayType chooses the margins and constraints, which are applied
 * only when the view is attached to a window.
 */
public class AddressView extends BaseCustomView {

    /**
     * Holds the first line of the two-line layout. It is shown together with addressSubtitle, and
     * the two take turns with titleHolder.
     */
    public TextView addressTitle;
    /**
     * Holds a single line of text: a placeholder, a city name, or a title that has no subtitle. It
     * is shown while addressTitle and addressSubtitle are hidden.
     */
    public TextView titleHolder;
    public TextView addressSubtitle;
    /**
     * Shows "＋" or the number of extra stops. Its visibility is read by updateDeleteButtonMargin.
     */
    public TextView addAddressText;
    public View addAddressClickable;
    /**
     * Shows the departure address's additional info. Its width is set by updateEntranceWidth.
     */
    public TextView entranceNumber;
    public ProgressBar progressIcon;
    public TextView entranceLabel;
    public ImageView addressIcon;
    public TextView stopsLabel;
    public ImageView deleteButton;
    /**
     * Used only on SUGGESTED rows for texts and icon. A NothingFoundAddress here switches the
     * whole row to the "nothing found" message, whatever the point type.
     */
    public DisplayingAddress suggestedAddress;
    public ConstraintLayout rootGroup;
    /**
     * Stored by setListener. The interface declares no methods.
     */
    public AddressViewListener listener;
    public View entranceClickableArea;
    public View entranceSeparator;
    /**
     * Shared by every AddressView in the process and created on first use by getThereAndBackIcon.
     * Each button gets a mutated copy of it, made in loadThereAndBackIcon.
     */
    public static Drawable thereAndBackIcon;
    /**
     * Null means most update methods skip their type-specific work: updateTexts,
     * updateDisplayingType, updateEntranceVisibility, updateEntranceWidth and updateAddAddress all
     * check for it.
     */
    public PointType displayingType;

    /**
     * A zero-based index into the order's destination addresses. STOP and ARRIVAL rows use it to
     * pick their address, and it also decides whether this is the last arrival row and whether the
     * delete button shows. Example: with three destinations, the rows use indices 0, 1 and 2, and
     * only index 2 counts as the last.
     */
    public int arrivalIndex = 0;

    /**
     * These static icons are shared by all instances. Each getter loads its icon once and later
     * calls reuse it until resetIconCache sets the field back to null.
     */
    public static Drawable favoriteIcon;
    public static Drawable houseIcon;
    public static Drawable streetIcon;
    public static Drawable pointIcon;
    public static Drawable historyIcon;
    public static Drawable departureIcon;
    public static Drawable stopIcon;
    public static Drawable arrivalIcon;
    public static Drawable deleteIcon;
    public static Drawable entranceIcon;

    public View addressClickableArea;
    public View departureTitleDivider;

    public ImageView thereAndBackButton;

    /**
     * Read only in onAttachedToWindow, through updateIconMargin and updateLayoutConstraints, so a
     * change after attach takes effect only on the next attach.
     */
    public DisplayType displayType = DisplayType.USUAL;

    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Called by both constructors, so every instance has its child views resolved before any
     * setter or update method can touch them.
     */
    private void initViews() {
        // The layout is inflated with attachToRoot set to true, so its views become children of
        // this view and findViewById below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, true);
        rootGroup = findViewById(R.id.address_view_group);

        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);
        addressTitle = findViewById(R.id.address_title);
        titleHolder = findViewById(R.id.title_holder);
        addressSubtitle = findViewById(R.id.address_subtitle);
        entranceNumber = findViewById(R.id.entrance_number);
        addressIcon = findViewById(R.id.address_icon);
        departureTitleDivider = findViewById(R.id.departure_address_title_divider);
        entranceSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabel = findViewById(R.id.entrance_label);
        stopsLabel = findViewById(R.id.stops_label);
        deleteButton = findViewById(R.id.icon_delete_address);
        progressIcon = findViewById(R.id.progress_icon);

        addAddressText = findViewById(R.id.add_address);
        // The add-address text and its clickable area each get their own background drawable from
        // a separate createAlphaBackground call.
        Drawable addressBackground = BitmapUtils.createAlphaBackground(getContext(), R.color.accent, 0.75f);
        addAddressText.setBackground(addressBackground);
        addAddressClickable = findViewById(R.id.add_address_clickable);

        thereAndBackButton = findViewById(R.id.there_and_back);

        Drawable alphaBackground = BitmapUtils.createAlphaBackground(getContext(), R.color.accent, 0.75f);
        addAddressClickable.setBackground(alphaBackground);

        // The there-and-back icon is requested at construction for every row, even though only
        // ARRIVAL rows can show the button.
        runInBackground(this::loadThereAndBackIcon);
    }

    /**
     * The icon margin and the title and subtitle constraints depend on displayType, so
     * setDisplayType has to be called before the view is attached for them to match.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateIconMargin();
        updateLayoutConstraints();
    }

    /**
     * Lazy getters for the shared icons. The first call loads a drawable tinted with the given
     * color into the static field, and later calls return the same object. Views that use it share
     * its state.
     */
    private Drawable getFavorite() {
        if (favoriteIcon == null) {
            favoriteIcon = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.icon_favorites, R.color.accent);
        }
        return favoriteIcon;
    }

    private Drawable getHouse() {
        if (houseIcon == null) {
            houseIcon = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.icon_house, R.color.auth_view_toolbar_action_color);
        }
        return houseIcon;
    }

    private Drawable getStreet() {
        if (streetIcon == null) {
            streetIcon = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.icon_street, R.color.auth_view_toolbar_action_color);
        }
        return streetIcon;
    }

    private Drawable getPoint() {
        if (pointIcon == null) {
            pointIcon = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.icon_point, R.color.auth_view_toolbar_action_color);
        }
        return pointIcon;
    }

    private Drawable getEntrance() {
        if (entranceIcon == null) {
            entranceIcon = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.icon_entrance, R.color.auth_view_toolbar_action_color);
        }
        return entranceIcon;
    }

    private Drawable getHistory() {
        if (historyIcon == null) {
            historyIcon = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_history, R.color.auth_view_toolbar_action_color);
        }
        return historyIcon;
    }

    /**
     * The departure, stop and arrival icons are loaded without a tint, unlike the tinted
     * search-result icons above.
     */
    private Drawable getDepartureIcon() {
        if (departureIcon == null) {
            departureIcon = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_departure);
        }
        return departureIcon;
    }

    private Drawable getStopIcon() {
        if (stopIcon == null) {
            stopIcon = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_stop);
        }
        return stopIcon;

    }

    private Drawable getArrivalIcon() {
        if (arrivalIcon == null) {
            arrivalIcon = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_arrival);
        }
        return arrivalIcon;
    }

    private Drawable getDeleteIcon() {
        if (deleteIcon == null) {
            deleteIcon = BitmapUtils.loadTintedDrawable(getContext(),
                    R.drawable.ic_pre_screen_position_pin_edit_default,
                    R.color.auth_view_toolbar_action_color);
        }
        return deleteIcon;
    }

    /**
     * Loads a drawable tinted by state, with two accent shades. loadThereAndBackIcon copies the
     * cached one instead of handing out the shared instance.
     */
    private Drawable getThereAndBackIcon() {
        if (thereAndBackIcon == null) {
            thereAndBackIcon =
                    BitmapUtils.loadStateTintedDrawable(getContext(),
                            R.drawable.ic_there_and_back,
                            R.color.accent,
                            R.color.accent_darken);
        }
        return thereAndBackIcon;
    }

    /**
     * The click setters forward to the child views inflated in initViews. A null handler is passed
     * straight through to setOnClickListener.
     */
    public void setOnAddressClickListener(final OnClickListener clickHandler) {
        addressClickableArea.setOnClickListener(clickHandler);
    }

    public void setOnThereAndBackClickHandler(final OnClickListener clickHandler) {
        thereAndBackButton.setOnClickListener(clickHandler);
    }

    public void setOnEntranceClickListener(final OnClickListener clickHandler) {
        entranceClickableArea.setOnClickListener(clickHandler);
    }

    public void setOnAddAddressClickListener(final OnClickListener clickHandler) {
        addAddressClickable.setOnClickListener(clickHandler);
    }

    public void setDeleteAddressClickListener(final OnClickListener clickHandler) {
        deleteButton.setOnClickListener(clickHandler);
    }

    /**
     * Set this before showAlert. STOP and ARRIVAL texts, the entrance width, the add-address
     * visibility and the delete button all read it during that pass.
     */
    public void setArrivalIndex(int index) {
        this.arrivalIndex = index;
    }


    /**
     * Asks OrderFacade on every call instead of caching the answer, so each update pass sees the
     * current setting.
     */
    public final boolean isEntranceEnabled() {
        return OrderFacade.getInstance().isEntranceEnabledPlain();
    }

    public void setDisplayingType(PointType type) {
        this.displayingType = type;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Stored only; nothing changes on screen until the next showAlert.
     */
    public void setSuggestedDisplayingAddress(DisplayingAddress address) {
        this.suggestedAddress = address;
    }


    /**
     * Rebuilds the whole row from the current order state. The update calls run in a fixed order.
     * updateTexts decides which text views show. updateDisplayingType then sets the icon and
     * entrance label, updateEntranceVisibility overrides the entrance visibilities, and
     * updateEntranceWidth runs last because it can size the entrance field from the row width.
     */
    @Override
    public void showAlert() {
        // Exits with no changes until isAttachedAndLaidOut reports true, so calls made before
        // layout leave the row as it was.
        if (!isAttachedAndLaidOut()) return;
        updateTexts();
        updateDisplayingType();
        updateEntranceVisibility();
        updateAdditionalInfo();
        updateTitleMargin();
        updateStopsLabel();
        updateAddAddress();
        updateEntranceWidth();

        // Suggested rows use the theme's selectable background, which gives touch feedback. Every
        // other row, including one with a null type, gets a plain white background.
        if (displayingType == PointType.SUGGESTED) {
            setSelectableBackground();
        } else {
            setWhiteBackground();
        }


        // new Handler() with no argument binds to the calling thread's Looper, so this method has
        // to run on a thread that has one, such as the UI thread. After 200 ms the three text
        // views are redrawn.
        new Handler().postDelayed(this::invalidateTexts, 200L);

    }

    /**
     * The stops label shows only when recommended crew is enabled and the order has at least two
     * destinations. Example: one destination hides it; two or more show it.
     */
    public final void updateStopsLabel() {
        boolean isRecommendedCrew = OrderFacade.getInstance().isRecommendedCrewEnabled();
        if (!isRecommendedCrew) {
            stopsLabel.setVisibility(GONE);
            return;
        }

        // Assumes getUncreatedOrder returns an order here. This method does not check for null.
        UncreatedOrder currentUncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        int arrivalAddressesCount = currentUncreatedOrder.getDestinationAddressesCount();

        if (arrivalAddressesCount >= 2) {
            stopsLabel.setVisibility(VISIBLE);
        } else {
            stopsLabel.setVisibility(GONE);
        }

    }

    /**
     * Only the departure row shows the departure's additional info. Every other row, and a
     * departure row with no info or no departure address, clears the entrance field to null.
     */
    public final void updateAdditionalInfo() {
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        if (departureAddress != null && displayingType == PointType.DEPARTURE) {
            String additionalInfo = departureAddress.getAdditionalInfo();
            if (!TextUtils.isEmpty(additionalInfo)) {
                entranceNumber.setText(additionalInfo);
            } else {
                entranceNumber.setText(null);
            }
        } else {
            entranceNumber.setText(null);
        }
    }


    /**
     * Picks which text views show and what they hold. There are two layouts: a single line in
     * titleHolder, or a title and subtitle pair in addressTitle and addressSubtitle. Whichever is
     * not used is hidden. The hidden pair uses INVISIBLE in most branches, so it keeps its space
     * in the layout.
     */
    public final void updateTexts() {
        // A "nothing found" suggestion takes precedence over displayingType. It shows a centered
        // message and returns before the delayed relayout at the end of the method is scheduled.
        if (suggestedAddress instanceof NothingFoundAddress) {

            addressTitle.setText(null);
            addressSubtitle.setText(null);

            addressTitle.setVisibility(INVISIBLE);
            addressSubtitle.setVisibility(INVISIBLE);
            entranceSeparator.setVisibility(GONE);

            titleHolder.setText(getContext().getText(R.string.fake_suggested_nothing_found_msg));
            titleHolder.setGravity(Gravity.CENTER);
            titleHolder.setVisibility(VISIBLE);
            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.city_text_color));

            // Pins the message's end to the row end with a medium margin and sets its vertical
            // bias to the middle, 0.5, so the text sits centered between its vertical constraints.
            // These changes are applied to the live layout and are not reset by any other branch
            // of this method.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootGroup);
            int endMargin = (int) getContext().getResources().getDimension(R.dimen.medium_margin);

            constraintSet.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, endMargin);
            constraintSet.setVerticalBias(R.id.title_holder, (float) 0.5);

            constraintSet.applyTo(rootGroup);
            return;
        } else {
            // With a null type no text changes are made, but the delayed relayout below still
            // runs.
            if (displayingType != null) {
                switch (displayingType) {
                    case DEPARTURE: {
                        // The departure text comes from the order's departure address, not from
                        // suggestedAddress.
                        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
                        // No departure address, or one with an empty title, shows a placeholder
                        // chosen by crew type in the unfocused color. The title holder is relaid
                        // on the next loop pass.
                        if (departureAddress == null || TextUtils.isEmpty(departureAddress.getTitle())) {
                            titleHolder.setText(getDepartureString());
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                            titleHolder.post(this::relayoutTitleHolderForDeparture);
                            addressTitle.setText(null);
                            addressSubtitle.setText(null);
                            addressTitle.setVisibility(INVISIBLE);
                            addressSubtitle.setVisibility(INVISIBLE);
                        } else {
                            // Favorites, and named addresses when entrance points are supported,
                            // show the name (or the title if there is no name) as the first line.
                            // The subtitle is the plain subtitle for a clean POI and the favorite
                            // subtitle otherwise. An empty subtitle collapses to the single-line
                            // title holder.
                            if (departureAddress.isFavorite() ||
                                    (GeocodingManager.getInstance().isEntrancePointSupported() &&
                                            !TextUtils.isEmpty(departureAddress.getName()))) {
                                String titleLine;
                                if (!TextUtils.isEmpty(departureAddress.getName())) {
                                    titleLine = departureAddress.getName();
                                } else {
                                    titleLine = departureAddress.getTitle();
                                }

                                String subtitleLine;
                                if (departureAddress.isCleanPoi())
                                    subtitleLine = departureAddress.getSubtitle();
                                else
                                    subtitleLine = departureAddress.getSubtitleForFavorite();

                                if (TextUtils.isEmpty(subtitleLine)) {
                                    addressTitle.setText(null);
                                    addressSubtitle.setText(null);
                                    addressTitle.setVisibility(INVISIBLE);
                                    addressSubtitle.setVisibility(INVISIBLE);
                                    titleHolder.setText(titleLine);
                                    titleHolder.setVisibility(VISIBLE);
                                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                } else {
                                    titleHolder.setText(null);
                                    titleHolder.setVisibility(INVISIBLE);
                                    addressTitle.setText(titleLine);
                                    addressTitle.setVisibility(VISIBLE);
                                    addressSubtitle.setText(subtitleLine);
                                    addressSubtitle.setVisibility(VISIBLE);
                                }
                            } else {
                                // Other departures are wrapped in a DisplayingAddress. For a
                                // coordinate-only point, the title set on that wrapper is replaced
                                // with a localized "only coordinates" string before display.
                                DisplayingAddress address = new DisplayingAddress(departureAddress);
                                if (address.isCoordinateBased()) {
                                    address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                                }
                                // A non-empty subtitle gives the two-line layout. Without one, the
                                // title goes into titleHolder and a relayout is posted for it.
                                if (!TextUtils.isEmpty(address.getSubtitle())) {
                                    titleHolder.setVisibility(GONE);
                                    titleHolder.setText(null);
                                    addressTitle.setText(address.getTitle());
                                    addressSubtitle.setText(address.getSubtitle());
                                    addressTitle.setVisibility(VISIBLE);
                                    addressSubtitle.setVisibility(VISIBLE);
                                    addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                } else {
                                    addressTitle.setText(null);
                                    addressSubtitle.setText(null);
                                    addressTitle.setVisibility(INVISIBLE);
                                    addressSubtitle.setVisibility(INVISIBLE);
                                    titleHolder.setVisibility(VISIBLE);
                                    titleHolder.setText(address.getTitle());
                                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                    titleHolder.post(this::relayoutTitleHolderAfterCoords);
                                }
                            }
                        }
                    }
                    break;
                    case STOP:
                    case ARRIVAL: {
                        // STOP and ARRIVAL share this branch. The row's own address is picked by
                        // arrivalIndex from the destination list, so the same code serves every
                        // stop and the final destination.
                        UncreatedOrder currentUncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                        AddressBeforeCreating arrivalAddress = currentUncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);
                        // A missing or untitled destination shows the arrival placeholder for both
                        // stop and arrival rows. The two-line pair is hidden, but its old text is
                        // not cleared.
                        if (arrivalAddress == null || TextUtils.isEmpty(arrivalAddress.getTitle())) {
                            titleHolder.setText(getContext().getString(R.string.arrival_address_lable));
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                            titleHolder.post(this::relayoutTitleHolderForArrival);
                            addressTitle.setVisibility(INVISIBLE);
                            addressSubtitle.setVisibility(INVISIBLE);
                        } else {
                            // Same rule as the departure row: favorite, or named with entrance
                            // points supported, shows name-or-title plus either the clean-POI
                            // subtitle or the favorite subtitle.
                            if (arrivalAddress.isFavorite() ||
                                    (GeocodingManager.getInstance().isEntrancePointSupported() &&
                                            !TextUtils.isEmpty(arrivalAddress.getName()))) {
                                String titleLine;
                                if (!TextUtils.isEmpty(arrivalAddress.getName())) {
                                    titleLine = arrivalAddress.getName();
                                } else {
                                    titleLine = arrivalAddress.getTitle();
                                }

                                String subtitleLine;
                                if (arrivalAddress.isCleanPoi())
                                    subtitleLine = arrivalAddress.getSubtitle();
                                else
                                    subtitleLine = arrivalAddress.getSubtitleForFavorite();

                                if (TextUtils.isEmpty(subtitleLine)) {
                                    addressTitle.setText(null);
                                    addressSubtitle.setText(null);
                                    addressTitle.setVisibility(INVISIBLE);
                                    addressSubtitle.setVisibility(INVISIBLE);
                                    titleHolder.setText(titleLine);
                                    titleHolder.setVisibility(VISIBLE);
                                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                } else {
                                    titleHolder.setText(null);
                                    titleHolder.setVisibility(INVISIBLE);
                                    addressTitle.setText(titleLine);
                                    addressTitle.setVisibility(VISIBLE);
                                    addressSubtitle.setText(subtitleLine);
                                    addressSubtitle.setVisibility(VISIBLE);
                                }
                            } else {
                                // The coordinate-only rule from the departure branch applies here
                                // too; the title of this wrapper is replaced with the localized
                                // string.
                                DisplayingAddress address = new DisplayingAddress(arrivalAddress);

                                if (address.isCoordinateBased()) {
                                    address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                                }

                                if (!TextUtils.isEmpty(address.getSubtitle())) {
                                    titleHolder.setVisibility(GONE);
                                    titleHolder.setText(null);
                                    addressTitle.setText(address.getTitle());
                                    addressTitle.setVisibility(VISIBLE);
                                    addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                } else {
                                    addressTitle.setVisibility(INVISIBLE);
                                    titleHolder.setVisibility(VISIBLE);
                                    titleHolder.setText(address.getTitle());
                                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                    titleHolder.post(this::relayoutTitleHolderForDestination);
                                }

                                // The subtitle is set and shown after both branches. When the
                                // subtitle is empty, the single-line title sits above a visible
                                // but empty subtitle.
                                addressSubtitle.setText(address.getSubtitle());
                                addressSubtitle.setVisibility(VISIBLE);
                            }
                        }
                    }
                    break;
                    // Suggested rows read suggestedAddress and not the order. A null suggestion
                    // leaves all three text views as they were.
                    case SUGGESTED: {
                        if (suggestedAddress != null) {
                            // A city result shows only the city name, in the city text color, as a
                            // single line.
                            if (suggestedAddress.isCity()) {
                                String titleLine = suggestedAddress.getCity();

                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressTitle.setVisibility(INVISIBLE);
                                addressSubtitle.setVisibility(INVISIBLE);
                                titleHolder.setText(titleLine);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.city_text_color));
                            } else {
                                if (suggestedAddress.isFavorite() ||
                                        suggestedAddress.isEntrance()) {
                                    String titleLine;
                                    if (!TextUtils.isEmpty(suggestedAddress.getName())) {
                                        titleLine = suggestedAddress.getName();
                                    } else {
                                        titleLine = suggestedAddress.getTitle();
                                    }

                                    // The subtitle source is picked by the first flag that holds,
                                    // in this order: clean POI gives the plain subtitle, entrance
                                    // gives the short display, favorite gives the full display.
                                    String subtitleLine;
                                    if (suggestedAddress.isCleanPoi())
                                        subtitleLine = suggestedAddress.getSubtitle();
                                    else if (suggestedAddress.isEntrance())
                                        subtitleLine = suggestedAddress.getShortDisplay();
                                    else if (suggestedAddress.isFavorite())
                                        subtitleLine = suggestedAddress.getFullDisplay();
                                    else
                                        subtitleLine = suggestedAddress.getSubtitle();

                                    // An empty subtitle collapses to titleHolder, as in the other
                                    // branches.
                                    if (TextUtils.isEmpty(subtitleLine)) {
                                        addressTitle.setText(null);
                                        addressSubtitle.setText(null);
                                        addressTitle.setVisibility(INVISIBLE);
                                        addressSubtitle.setVisibility(INVISIBLE);
                                        titleHolder.setText(titleLine);
                                        titleHolder.setVisibility(VISIBLE);
                                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                    } else {
                                        titleHolder.setText(null);
                                        titleHolder.setVisibility(INVISIBLE);
                                        addressTitle.setText(titleLine);
                                        addressTitle.setVisibility(VISIBLE);
                                        addressSubtitle.setText(subtitleLine);
                                        addressSubtitle.setVisibility(VISIBLE);
                                    }
                                } else {
                                    // A plain suggestion shows title and subtitle in the primary
                                    // text color when it has a subtitle, and otherwise shows only
                                    // the title in titleHolder, relaid on the next loop pass.
                                    if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                        addressTitle.setVisibility(VISIBLE);
                                        addressSubtitle.setVisibility(VISIBLE);
                                        addressTitle.setText(suggestedAddress.getTitle());
                                        addressSubtitle.setText(suggestedAddress.getSubtitle());
                                        addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                        addressSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                        titleHolder.setText(null);
                                        titleHolder.setVisibility(INVISIBLE);
                                    } else {
                                        addressTitle.setVisibility(INVISIBLE);
                                        addressSubtitle.setVisibility(INVISIBLE);
                                        titleHolder.setText(suggestedAddress.getTitle());
                                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                        titleHolder.setVisibility(VISIBLE);
                                        titleHolder.post(this::relayoutTitleHolderForSuggested);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        // Asks all three text views to lay out again 200 ms later. This is reached by every path
        // except the "nothing found" early return.
        postDelayed(this::relayoutAllTexts, 200);
    }

    /**
     * These are posted from updateTexts after titleHolder's text or visibility changes. Each one
     * asks for a new layout pass on the next loop turn. They differ only in which branch posts
     * them.
     */
    public final void relayoutTitleHolderAfterCoords() {
        titleHolder.requestLayout();
    }

    public final void relayoutTitleHolderForDeparture() {
        titleHolder.requestLayout();
    }

    public final void relayoutTitleHolderForDestination() {
        titleHolder.requestLayout();
    }

    public final void relayoutTitleHolderForArrival() {
        titleHolder.requestLayout();
    }

    public final void relayoutTitleHolderForSuggested() {
        titleHolder.requestLayout();
    }

    /**
     * Runs 200 ms after updateTexts and requests layout for all three text views, whichever of
     * them are visible.
     */
    public final void relayoutAllTexts() {
        addressTitle.requestLayout();
        addressSubtitle.requestLayout();
        titleHolder.requestLayout();
    }

    /**
     * Delivery crew types are checked first, then isJaldaTo, then the default departure label.
     * With no current crew type the default label is used.
     */
    private String getDepartureString() {
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && currentCrewType.isDeliveryType()) {
            return getContext().getString(R.string.delivery_addr_label);
        } else if (currentCrewType != null && currentCrewType.isJaldaTo()) {
            return getContext().getString(R.string.departure_address_lable_for_sp_trans);
        } else {
            return getContext().getString(R.string.departure_address_lable);
        }
    }

    /**
     * Each view is null-checked because this runs from a delayed post scheduled in showAlert.
     */
    public final void invalidateTexts() {
        if (addressTitle != null) {
            addressTitle.invalidate();
        }
        if (addressSubtitle != null) {
            addressSubtitle.invalidate();
        }
        if (titleHolder != null) {
            titleHolder.invalidate();
        }
    }

    /**
     * Sets the icon, the entrance hint, the dividers and the entrance separator for the row's
     * point type.
     */
    private void updateDisplayingType() {
        // The "nothing found" row has no icon. Using GONE removes the icon's space as well.
        if (suggestedAddress instanceof NothingFoundAddress) {
            addressIcon.setImageDrawable(null);
            addressIcon.setVisibility(GONE);
            return;
        }

        // Visibility is restored only from GONE. An icon made INVISIBLE by setLoadingIndicator
        // stays hidden.
        if (addressIcon.getVisibility() == GONE) {
            addressIcon.setVisibility(VISIBLE);
        }

        if (displayingType == null) return;
        // Every type starts with the small icon size. updateSuggestedIcon switches to LARGE when
        // there is a suggestion.
        setImageSize(ImageSize.SMALL);
        switch (displayingType) {
            case DEPARTURE:
                // The hint appears only when the departure has no additional info and the entrance
                // field is enabled. Example: if the additional info is filled in, the label is
                // cleared so only the entered value shows in entranceNumber.
                if (!hasNoAdditionalInfo() || !isEntranceEnabled()) {
                    entranceLabel.setText(null);
                } else {
                    String hintText = getEntranceHint();
                    entranceLabel.setText(hintText);
                }
                // The icon arrives later: loadDepartureIcon runs through runInBackground and sets
                // the icon on the UI thread, so the previous image stays until then.
                runInBackground(() -> loadDepartureIcon());

                departureTitleDivider.setVisibility(VISIBLE);

                // With recommended crew, the separator depends on the entrance setting. Without
                // the entrance field, the title and subtitle get small top and bottom margins.
                // Without recommended crew, the separator is INVISIBLE and keeps its space.
                if (OrderFacade.getInstance().isRecommendedCrewEnabled()) {
                    if (isEntranceEnabled())
                        entranceSeparator.setVisibility(VISIBLE);
                    else {
                        // These margin changes are applied here but are not reversed by any other
                        // branch of this method.
                        entranceSeparator.setVisibility(GONE);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) addressSubtitle.getLayoutParams();
                        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        addressSubtitle.setLayoutParams(layoutParams);

                        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) addressTitle.getLayoutParams();
                        titleParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        addressTitle.setLayoutParams(titleParams);

                    }
                } else {
                    entranceSeparator.setVisibility(INVISIBLE);
                }

                break;
            case STOP:
                entranceLabel.setText(null);
                runInBackground(() -> loadStopIcon());
                entranceSeparator.setVisibility(GONE);

                entranceSeparator.setVisibility(GONE);
                break;
            // Arrival rows reuse stopsLabel to show the editable-stops text. updateStopsLabel
            // decides whether that label is visible.
            case ARRIVAL:
                entranceLabel.setText(null);
                stopsLabel.setText(R.string.address_editable_stops);
                runInBackground(() -> loadArrivalIcon());
                departureTitleDivider.setVisibility(VISIBLE);
                entranceSeparator.setVisibility(GONE);
                break;
            // Suggested rows set their icon synchronously from the static cache, unlike the order
            // rows, which load in the background.
            case SUGGESTED:
                entranceLabel.setText(null);
                updateSuggestedIcon();
                departureTitleDivider.setVisibility(GONE);
                entranceSeparator.setVisibility(GONE);
                break;
        }
    }

    /**
     * Picks the suggestion icon by the first rule that holds. A favorite gives the favorite icon;
     * an address kind of HOUSE, STREET, POINT or ENTRANCE gives its matching icon, and any other
     * kind gives the house icon; a null type gives the history icon. Every case uses the large
     * size.
     */
    public final void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            addressIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (suggestedAddress.isFavorite()) {
                setImageSize(ImageSize.LARGE);
                addressIcon.setImageDrawable(getFavorite());
            } else if (suggestedAddress.getType() != null) {
                setImageSize(ImageSize.LARGE);
                if (suggestedAddress.getType().equals(DisplayingAddress.AddressKind.HOUSE)) {
                    addressIcon.setImageDrawable(getHouse());
                } else if (suggestedAddress.getType().equals(DisplayingAddress.AddressKind.STREET)) {
                    addressIcon.setImageDrawable(getStreet());
                } else if (suggestedAddress.getType().equals(DisplayingAddress.AddressKind.POINT)) {
                    addressIcon.setImageDrawable(getPoint());
                } else if (suggestedAddress.getType().equals(DisplayingAddress.AddressKind.ENTRANCE)) {
                    addressIcon.setImageDrawable(getEntrance());
                } else {
                    addressIcon.setImageDrawable(getHouse());
                }
            } else {
                setImageSize(ImageSize.LARGE);
                addressIcon.setImageDrawable(getHistory());
            }
        }

    }

    /**
     * Called through runInBackground. It reads or creates the static icon, then hands it to
     * applyDepartureIcon.
     */
    public final void loadDepartureIcon() {
        final Drawable icon = getDepartureIcon();

        // The icon reaches the view only when the context is a AppCompatActivity and the view exists;
        // otherwise it is cached in the static field but not shown.
        if (getContext() instanceof AppCompatActivity && addressIcon != null)
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyDepartureIcon(icon));
    }

    /**
     * The apply methods only set the drawable. They are invoked from runOnUiThread, which runs the
     * action at once when the caller is already on the UI thread and posts it otherwise.
     */
    public final void applyDepartureIcon(Drawable icon) {
        addressIcon.setImageDrawable(icon);
    }

    /**
     * Same pattern as loadDepartureIcon, with the shared stop icon.
     */
    public final void loadStopIcon() {
        final Drawable icon = getStopIcon();

        if (getContext() instanceof AppCompatActivity && addressIcon != null)
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyStopIcon(icon));
    }

    public final void applyStopIcon(Drawable icon) {
        addressIcon.setImageDrawable(icon);
    }

    /**
     * Same pattern, with the shared arrival icon.
     */
    public final void loadArrivalIcon() {
        final Drawable icon = getArrivalIcon();

        if (getContext() instanceof AppCompatActivity && addressIcon != null)
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyArrivalIcon(icon));
    }

    public final void applyArrivalIcon(Drawable icon) {
        addressIcon.setImageDrawable(icon);
    }


    /**
     * Started by updateDeleteButtonLayout when the order has two or more destinations. The delete
     * button is the target, and it is checked for null instead of addressIcon.
     */
    public final void loadDeleteIcon() {
        final Drawable icon = getDeleteIcon();

        if (getContext() instanceof AppCompatActivity && deleteButton != null)
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyDeleteIcon(icon));
    }

    public final void applyDeleteIcon(Drawable icon) {
        deleteButton.setImageDrawable(icon);
    }



    /**
     * The cached there-and-back drawable is shared by every instance. When it has a constant
     * state, each button gets a new drawable from that state and mutate() is called on it, so
     * changes to one button's copy do not reach the cached icon or other buttons. Without a
     * constant state the shared instance itself is used.
     */
    public final void loadThereAndBackIcon() {
        final Drawable cached = getThereAndBackIcon();
        final Drawable icon = cached.getConstantState() != null
                ? cached.getConstantState().newDrawable(getResources()).mutate() : cached;

        if (getContext() instanceof AppCompatActivity && thereAndBackButton != null)
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyThereAndBackIcon(icon));
    }

    public final void applyThereAndBackIcon(Drawable icon) {
        thereAndBackButton.setImageDrawable(icon);
    }

    /**
     * Resizes the icon to a square from a dimension resource. SMALL also adds a small padding on
     * all sides; LARGE and NORMAL clear the padding. With no layout params, nothing changes.
     */
    private void setImageSize(ImageSize size) {
        ViewGroup.LayoutParams layoutParams = addressIcon.getLayoutParams();

        if (layoutParams != null) {
            int dimensionPixelSize;
            switch (size) {
                case SMALL: {
                    dimensionPixelSize = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);

                    int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    addressIcon.setPadding(padding, padding, padding, padding);
                }
                break;
                case LARGE: {
                    dimensionPixelSize = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    addressIcon.setPadding(0, 0, 0, 0);
                }
                break;
                default:
                    dimensionPixelSize = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    addressIcon.setPadding(0, 0, 0, 0);
                    break;
            }

            // Width and height are set to the same pixel value, so the icon is always square here.
            // The value is truncated from getDimension to an int.
            layoutParams.height = dimensionPixelSize;
            layoutParams.width = dimensionPixelSize;
            addressIcon.setLayoutParams(layoutParams);
            addressIcon.requestLayout();
        }
    }

    /**
     * Builds the entrance hint from four string resources. Delivery crew types use only the
     * entrance and bonus flags. Other crew types take the first flag that holds, in this order:
     * pre-order, navigation required, bonus, entrance.
     */
    private String getEntranceHint() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String required = getContext().getString(R.string.address_editable_entrance_required);
        String apartment = getContext().getString(R.string.apartment_label);
        String helpText = getContext().getString(R.string.address_editable_entrance_comment);

        OrderFacade orderFacade = OrderFacade.getInstance();

        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && currentCrewType.isDeliveryType()) {
            // Example for delivery: entrance and bonus both on give two lines, the entrance label,
            // a newline, then the apartment label. Entrance alone gives the entrance label. Bonus
            // alone gives the help text. Neither gives an empty string.
            if (orderFacade.isEntranceEnabledPlain() && orderFacade.isBonusEnabled()) {
                return String.format("%1$s\n%2$s", entrance, apartment);
            } else if (orderFacade.isEntranceEnabledPlain()) {
                return entrance;
            } else if (orderFacade.isEntranceEnabledPlain() || orderFacade.isBonusEnabled()) {
                return helpText;
            } else {
                return "";
            }
        } else {
            if (orderFacade.isPreOrderEnabled()) {
                return required;
            } else if (orderFacade.isNavigationRequired()) {
                return entrance;
            } else if (orderFacade.isBonusEnabled()) {
                return apartment;
            } else if (orderFacade.isEntranceEnabledPlain() || orderFacade.isBonusEnabled()) {
                return helpText;
            } else {
                // For non-delivery types, this fallback also hides the entrance tap area as a side
                // effect, and nothing in this class makes it visible again.
                entranceClickableArea.setVisibility(GONE);
                return "";
            }
        }
    }

    /**
     * Returns false only for a departure row whose departure address has non-empty additional
     * info. Every other case, including a missing address, returns true.
     */
    public final boolean hasNoAdditionalInfo() {
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        if (departureAddress != null && displayingType == PointType.DEPARTURE) {
            String additionalInfo = departureAddress.getAdditionalInfo();
            return TextUtils.isEmpty(additionalInfo);
        } else {
            return true;
        }
    }

    /**
     * Sets the entrance label's top margin from the departure address's additional info, whatever
     * type this row is. It is zero without info and normal_margin with it.
     */
    public final void updateTitleMargin() {
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        if (departureAddress == null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            layoutParams.topMargin = 0;
            entranceLabel.setLayoutParams(layoutParams);
            entranceLabel.requestLayout();
            return;
        }
        String additionalInfo = departureAddress.getAdditionalInfo();
        if (additionalInfo == null || additionalInfo.isEmpty()) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            layoutParams.topMargin = 0;
            entranceLabel.setLayoutParams(layoutParams);
            entranceLabel.requestLayout();
            return;
        }

        additionalInfo = departureAddress.getAdditionalInfo();
        if (additionalInfo == null || additionalInfo.isEmpty()) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        entranceLabel.setLayoutParams(layoutParams);
        entranceLabel.requestLayout();
    }

    /**
     * Visibility rules for the entrance views. On departure they show only while the entrance
     * field is enabled. Stop and arrival rows keep both views INVISIBLE in every case, so the
     * space is still reserved. Suggested rows hide them with GONE when the field is disabled and
     * otherwise leave them as they were.
     */
    public final void updateEntranceVisibility() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    entranceNumber.setVisibility(VISIBLE);
                    entranceLabel.setVisibility(VISIBLE);

                    if (!isEntranceEnabled()) {
                        entranceNumber.setVisibility(GONE);
                        entranceLabel.setVisibility(GONE);
                    }

                    break;

                case STOP:
                case ARRIVAL:
                    if (!isEntranceEnabled()) {
                        entranceNumber.setVisibility(INVISIBLE);
                        entranceLabel.setVisibility(INVISIBLE);
                    } else {
                        entranceNumber.setVisibility(INVISIBLE);
                        entranceLabel.setVisibility(INVISIBLE);
                    }

                    break;

                case SUGGESTED:
                    if (!isEntranceEnabled()) {
                        entranceNumber.setVisibility(GONE);
                        entranceLabel.setVisibility(GONE);
                    }

                    break;
            }
        }
    }

    /**
     * Sets the entrance field width. A departure row gets a fixed dimension when the entrance
     * field is enabled and half the row width otherwise. Suggested rows always get half.
     */
    public final void updateEntranceWidth() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    if (isEntranceEnabled()) {
                        setFixedEntranceWidth();
                    } else {
                        resizeEntranceToHalf();
                    }
                    break;
                case ARRIVAL:

                    // Without stops (use_stops) every arrival row uses half width and text
                    // ends pinned to the parent end.
                    if (!OrderFacade.getInstance().isAutoCrewSearch()) {
                        resizeEntranceToHalf();
                        resetDividerLayout();
                        break;
                    }

                    // Under auto crew search only the last arrival row is resized. Example: with
                    // three destinations only arrivalIndex 2 matches, and earlier rows keep their
                    // current width.
                    UncreatedOrder currentUncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

                    int arrivalAddressesCount = currentUncreatedOrder.getDestinationAddressesCount();

                    // The last row has a fixed width once its address is set. While the address is
                    // still null, the row gets half width and its texts are pinned to the row end.
                    if (arrivalIndex == arrivalAddressesCount - 1) {
                        AddressBeforeCreating destinationAddressAtIndex = currentUncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);
                        if (destinationAddressAtIndex != null) {
                            setFixedEntranceWidth();
                        } else {
                            resizeEntranceToHalf();
                            resetDividerLayout();
                        }
                    }

                    break;

                case SUGGESTED:
                    resizeEntranceToHalf();
                    break;
            }
        }
    }

    /**
     * getWidth() is zero until this view has been laid out, so before layout this sets a zero
     * width. Example: a row 1080 px wide gives a 540 px entrance field.
     */
    public final void resizeEntranceToHalf() {
        entranceNumber.setWidth(getWidth() / 2);
    }

    /**
     * Uses getDimensionPixelSize, which rounds to a whole pixel count, unlike the getDimension
     * casts elsewhere in this class, which truncate.
     */
    public final void setFixedEntranceWidth() {
        entranceNumber.setWidth(getResources().getDimensionPixelSize(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Connects the clickable area, title, title holder and subtitle ends to the row end with no
     * margin, and replaces their earlier end constraints in the live layout.
     */
    public final void resetDividerLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootGroup);

        constraintSet.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);

        constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);

        constraintSet.applyTo(rootGroup);
        requestLayout();
    }

    /**
     * Sets the delete button's right margin. It is medium when the add-address text is hidden.
     * Otherwise it depends on the destination count: two or more use the edit-buttons margin,
     * fewer use the delete-button margin. This reads addAddressText's visibility, so it has to run
     * after updateAddAddressText.
     */
    public final void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) deleteButton.getLayoutParams();
        if (addAddressText.getVisibility() == GONE) {
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        } else {
            if (OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2) {
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
            } else {
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
            }
        }

        deleteButton.setLayoutParams(layoutParams);
        deleteButton.requestLayout();
    }

    public final void updateAddAddressText() {
        UncreatedOrder currentUncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // Number of stops besides the final destination
        int addressesCount = currentUncreatedOrder.getDestinationAddressesCount() - 1;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootGroup);

        constraintSet.applyTo(rootGroup);
        requestLayout();

        // Example: three destinations give addressesCount 2, so the text shows "2". One
        // destination gives 0, so the text shows "＋".
        if (addressesCount >= 1) {
            addAddressText.setText(String.valueOf(addressesCount));
        } else
            addAddressText.setText("＋");


        // The add-address controls appear only once this row's destination exists. An empty row
        // has no add button.
        AddressBeforeCreating destinationAddressAtIndex = currentUncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);
        addAddressText.setVisibility(destinationAddressAtIndex == null ? GONE : VISIBLE);
        addAddressClickable.setVisibility(destinationAddressAtIndex == null ? GONE : VISIBLE);
        updateThereAndBackVisibility();
    }

    /**
     * Shows the there-and-back button only when isThereAndBackAllowed returns true; otherwise the
     * button is GONE.
     */
    public void updateThereAndBackVisibility() {
        boolean thereAndBackAllowed = isThereAndBackAllowed();
        thereAndBackButton.setVisibility(thereAndBackAllowed ? VISIBLE : GONE);
    }

    /**
     * Allowed only on an ARRIVAL row of a flagged order that can be created now, with exactly two
     * addresses in total, and with different start and end points. Example: departure plus one
     * destination gives size 2 and can qualify; adding a stop gives 3 and hides the button. A null
     * order returns false.
     */
    public boolean isThereAndBackAllowed() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder == null) return false;

        boolean isOrderFlagged = OrderFacade.getInstance().isOrderFlagged();
        boolean canCreateOrder = OrderFacade.getInstance().canCreateOrderNowAsync();
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();

        return isOrderFlagged &&
                canCreateOrder &&
                displayingType == PointType.ARRIVAL &&
                addresses != null &&
                addresses.size() == 2 &&
                !areAddressesSame();
    }

    /**
     * Returns false whenever either endpoint is missing.
     */
    public final boolean areAddressesSame() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder == null) return false;

        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();

        if (departureAddress == null || destinationAddress == null) return false;

        // When both endpoints carry coordinates, GeoUtils decides and titles are never compared.
        if (departureAddress.withCoordinates() && destinationAddress.withCoordinates())
            return GeoUtils.coordinatesEqual(departureAddress.getLatitude(),
                    departureAddress.getLongitude(),
                    destinationAddress.getLatitude(),
                    destinationAddress.getLongitude());

        // Falls back to an exact, case-sensitive title comparison. If either title is null, the
        // result is false.
        if (departureAddress.getTitle() == null || destinationAddress.getTitle() == null) return false;
        return departureAddress.getTitle().equals(destinationAddress.getTitle());
    }

    /**
     * USUAL rows get the octa_2_margin start margin for the icon. Every other display type gets
     * the small margin. Nothing changes if the icon has no layout params.
     */
    public final void updateIconMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) addressIcon.getLayoutParams();

        if (layoutParams != null) {
            if (displayType == DisplayType.USUAL) {
                layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.octa_2_margin));
            } else {
                layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.small_margin));
            }
            addressIcon.setLayoutParams(layoutParams);
            addressIcon.requestLayout();
        }
    }

    /**
     * LIST rows run the title and subtitle to the row end with a small margin. USUAL rows end them
     * at the start of icons_barrier with no margin, so the text stays clear of the action icons.
     */
    private void updateLayoutConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootGroup);
        int smallMargin = (int) getResources().getDimension(R.dimen.small_margin);

        if (displayType == DisplayType.LIST) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, smallMargin);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, smallMargin);
            constraintSet.applyTo(rootGroup);
        } else if (displayType == DisplayType.USUAL) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);

            constraintSet.applyTo(rootGroup);
        }

        requestLayout();

        // With save-route enabled, the subtitle is asked for another layout on the next loop turn,
        // after these constraints are applied.
        if (OrderFacade.getInstance().isSaveRouteEnabled()) {
            addressSubtitle.post(this::relayoutSubtitle);

        }
    }

    public final void relayoutSubtitle() {
        addressSubtitle.requestLayout();
    }

    /**
     * Decides which action buttons show. Departure and suggested rows hide add-address, its tap
     * area and there-and-back. STOP and ARRIVAL rows, under auto crew search, rebuild all three
     * along with the delete button. A null type does nothing, not even padding.
     */
    public final void updateAddAddress() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                case SUGGESTED:
                    addAddressText.setVisibility(GONE);
                    addAddressClickable.setVisibility(GONE);
                    thereAndBackButton.setVisibility(GONE);
                    break;
                case STOP:
                case ARRIVAL:

                    // Without stops (use_stops) the add-address and there-and-back controls
                    // are hidden and the method returns, so updateAddAddressPadding is skipped
                    // too.
                    if (!OrderFacade.getInstance().isAutoCrewSearch()) {
                        addAddressText.setText(null);
                        addAddressText.setVisibility(GONE);
                        addAddressClickable.setVisibility(GONE);
                        thereAndBackButton.setVisibility(GONE);
                        return;
                    }

                    // The order matters here: updateAddAddressText sets the add-address
                    // visibility, and updateDeleteButtonMargin then reads it to pick its margin.
                    updateAddAddressText();

                    updateDeleteButtonLayout();

                    updateDeleteButtonMargin();

                    updateThereAndBackVisibility();

                    break;
            }

            // Reached after the departure and suggested branches and after the auto-crew stop and
            // arrival path.
            updateAddAddressPadding();
        }
    }

    /**
     * Two or more destinations switch the delete button to the asynchronously loaded delete icon,
     * with tight padding and normal bottom margins on it and on the add-address text, and move
     * there-and-back further from the end. Fewer destinations set the selector image at once, with
     * micro padding and zero bottom margins.
     */
    public final void updateDeleteButtonLayout() {
        if (OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2) {
            int padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            // Only the image is loaded later. The padding and margins below are applied
            // immediately.
            runInBackground(() -> loadDeleteIcon());
            deleteButton.setPadding(padding, padding, padding, padding);

            int bottomMargin = (int) getResources().getDimension(R.dimen.normal_margin);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) deleteButton.getLayoutParams();
            layoutParams.bottomMargin = bottomMargin;
            deleteButton.setLayoutParams(layoutParams);
            deleteButton.requestLayout();

            ViewGroup.MarginLayoutParams addAddressTextParams = (ViewGroup.MarginLayoutParams) addAddressText.getLayoutParams();
            addAddressTextParams.bottomMargin = bottomMargin;
            addAddressText.setLayoutParams(addAddressTextParams);
            addAddressText.requestLayout();

            ViewGroup.MarginLayoutParams thereAndBackParams = (ViewGroup.MarginLayoutParams) thereAndBackButton.getLayoutParams();
            thereAndBackParams.setMarginEnd((int) getResources().getDimension(R.dimen.extra_extra_large_margin));
            thereAndBackButton.setLayoutParams(thereAndBackParams);
            thereAndBackButton.requestLayout();


        } else {
            deleteButton.setImageResource(R.drawable.selector_delete_addr);
            int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteButton.setPadding(padding, padding, padding, padding);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) deleteButton.getLayoutParams();
            layoutParams.bottomMargin = 0;
            deleteButton.setLayoutParams(layoutParams);
            deleteButton.requestLayout();

            ViewGroup.MarginLayoutParams addAddressTextParams = (ViewGroup.MarginLayoutParams) addAddressText.getLayoutParams();
            addAddressTextParams.bottomMargin = 0;
            addAddressText.setLayoutParams(addAddressTextParams);
            addAddressText.requestLayout();

            ViewGroup.MarginLayoutParams thereAndBackParams = (ViewGroup.MarginLayoutParams) thereAndBackButton.getLayoutParams();
            thereAndBackParams.setMarginEnd((int) getResources().getDimension(R.dimen.extra_medium_margin));
            thereAndBackButton.setLayoutParams(thereAndBackParams);
            thereAndBackButton.requestLayout();

        }

        // The first arrival row, index 0, keeps the delete button INVISIBLE so its space stays
        // reserved. Every later row shows it.
        if (arrivalIndex == 0) {
            if (OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress() != null) {
                deleteButton.setVisibility(INVISIBLE);
            } else {
                deleteButton.setVisibility(INVISIBLE);
            }
        } else {
            deleteButton.setVisibility(VISIBLE);
        }
    }

    public final void updateAddAddressPadding() {
        // SDK_INT > S_V2 (32) means API 33 and above, which get different top paddings for the
        // add-address text.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S_V2) {
            if (OrderFacade.getInstance().hasStops()) {
                addAddressText.setPadding(0, (int) getResources().getDimension(R.dimen.nano_margin), 0, 0);
            } else {
                addAddressText.setPadding(0, 0, 0, 0);
            }
        } else {
            if (OrderFacade.getInstance().hasStops()) {
                addAddressText.setPadding(0, (int) getResources().getDimension(R.dimen.really_smallest_margin), 0, 0);
            } else {
                addAddressText.setPadding(0, (int) getResources().getDimension(R.dimen.micro_margin), 0, 0);
            }
        }
    }

    /**
     * Sets a solid color and replaces any background set earlier by setSelectableBackground.
     */
    public void setWhiteBackground() {
        rootGroup.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    public void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a resource id. The final
        // argument, true, follows references until a real resource is found.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rootGroup.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Swaps the spinner and the icon in the same spot. INVISIBLE, not GONE, keeps the layout from
     * shifting while loading.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressIcon.setVisibility(VISIBLE);
            addressIcon.setVisibility(INVISIBLE);
        } else {
            progressIcon.setVisibility(INVISIBLE);
            addressIcon.setVisibility(VISIBLE);
        }
    }

    public void setListener(AddressViewListener listener) {
        this.listener = listener;
    }

    /**
     * Index 0 always holds the departure divider.
     */
    public View[] getDividers() {
        // The second slot stays null while the entrance field is disabled
        View[] dividers = new View[2];
        dividers[0] = departureTitleDivider;
        if (isEntranceEnabled())
            dividers[1] = entranceSeparator;
        return dividers;
    }

    /**
     * Clears all eleven shared icon fields, for every instance, so the next getter calls reload
     * them, for example with the current tint colors. Drawables already set on views are not
     * changed.
     */
    public void resetIconCache() {
        favoriteIcon = null;
        houseIcon = null;
        streetIcon = null;
        pointIcon = null;
        historyIcon = null;
        departureIcon = null;
        stopIcon = null;
        arrivalIcon = null;
        deleteIcon = null;
        thereAndBackIcon = null;
        entranceIcon = null;
    }

    public interface AddressViewListener {

    }

    @Keep
    public enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }

    /**
     * LIST and USUAL choose the icon margin and the text end constraints when the view is
     * attached.
     */
    @Keep
    public enum DisplayType {
        LIST,
        USUAL
    }

}
