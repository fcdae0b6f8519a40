/*
 * A single address row that shows a title, a type label above it, a subtitle and an icon, used as
 * a pre-screen entry, a combined address entry or a track list item depending on the display mode.
 * The address data and address type come from inherited fields. A current address takes precedence
 * over an initial address, and with neither the row shows a placeholder departure or arrival
 * label. showAlert redraws in a fixed order: icon, type label, address text, then text colour. The
 * work mode decides whether an initial address without a title or coordinates counts as empty for
 * a created order. Once layout has run, the label and subtitle are resized according to how many
 * lines the title takes.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.drararex.DraraRexManager;
import app.geocoding.GeocodingManager;
import app.map.descriptor.DisplayingAddress;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.TextHelper;

public class CompoundSimpleTextView extends AddressPresentationView {

    public enum DisplayMode {
        PRE_SCREEN,
        COMBO_ADDR,
        TRACK_LIST
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    private TextView addressName;
    private ImageView dragIcon;

    /**
     * Must be set through setDisplayMode before showAlert, because updateTextColor switches on it
     * and a switch on a null enum throws NullPointerException. Any value other than TRACK_LIST
     * takes the showAddressText path.
     */
    private DisplayMode displayMode;
    /**
     * Defaults to UNCREATED_ORDER. CREATED_ORDER turns on the empty-initial-address checks and
     * reads the delivery type from the created order.
     */
    private WorkMode workMode2 = WorkMode.UNCREATED_ORDER;

    public CompoundSimpleTextView(Context context) {
        super(context);
        init();
    }

    public CompoundSimpleTextView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_compound_simple_text_view, this, true);
        bindViews();
    }

    private void bindViews() {
        this.addressName = findViewById(R.id.address_name);
        // Posted to the message queue, so the redraw runs after init returns instead of during
        // inflation.
        addressName.post(this::invalidateName);
        this.titleView = findViewById(R.id.address_name_sup);
        this.subtitleView = findViewById(R.id.address_name_sub);
        this.dragIcon = findViewById(R.id.icon_drag_address);
        this.imageView = findViewById(R.id.address_icon);
        this.rootView = findViewById(R.id.root_view);
    }

    /**
     * The line count is known only after layout, which is why showAddressText posts this call. A
     * one-line title gives the label and subtitle the small size and a two-line title gives them
     * the micro size; zero lines, or three or more, leave the sizes unchanged.
     */
    private void adjustTextSize() {
        int lineCount = addressName.getLineCount();

        if (lineCount == 1) {
            int size = (int) getResources().getDimension(R.dimen.small_text_size);

            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } else if (lineCount == 2) {
            int size = (int) getResources().getDimension(R.dimen.micro_text_size);

            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Picks the text by precedence: current address, then initial address, then a placeholder by
     * address type. When entrance points are supported and a name is present, the name becomes the
     * title and the subtitle comes from getDisplayWithName or getSubtitleForFavorite. Otherwise
     * the plain title and subtitle are shown.
     */
    private void showTrackListText() {
        if (address != null) {
            if (GeocodingManager.getInstance().isEntrancePointSupported() && !TextUtils.isEmpty(address.getName())) {
                String title = TextUtils.isEmpty(address.getName()) ? address.getTitle() : address.getName();
                String subtitle = address.getDisplayWithName();
                addressName.setText(title);
                subtitleView.setText(subtitle);
            } else {
                addressName.setText(address.getTitle());
                subtitleView.setText(address.getSubtitle());
            }
        } else if (initialAddress != null) {
            // For a created order, an initial address with no title and no coordinates shows the
            // arrival placeholder whatever the address type, with no subtitle.
            if (workMode2 == WorkMode.CREATED_ORDER) {
                if (TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.withCoordinates()) {
                    addressName.setText(R.string.arrival_address_lable);
                    subtitleView.setText(null);
                    return;
                }
            }
            if (GeocodingManager.getInstance().isEntrancePointSupported() && !TextUtils.isEmpty(initialAddress.getName())) {
                String title = TextUtils.isEmpty(initialAddress.getName()) ? initialAddress.getTitle() :
                        initialAddress.getName();
                String subtitle = initialAddress.getSubtitleForFavorite();
                addressName.setText(title);
                subtitleView.setText(subtitle);

            } else {
                addressName.setText(initialAddress.getTitle());
                subtitleView.setText(initialAddress.getSubtitle());
            }
        } else {
            // Only DEPARTURE, ARRIVAL and NONE set a placeholder; for any other type the title
            // keeps its previous text while the subtitle is cleared.
            if (addressType == AddressType.DEPARTURE) {
                addressName.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL) {
                addressName.setText(R.string.arrival_address_lable);
            } else if (addressType == AddressType.NONE) {
                addressName.setText(R.string.arrival_address_lable);
            }

            subtitleView.setText(null);
        }
    }

    /**
     * Uses the same precedence as the track list, but passes titles through
     * TextHelper.replaceRegex to drop '*' characters. For a created order, an empty initial
     * address shows the placeholder that matches its type.
     */
    private void showAddressText() {
        if (address != null) {
            addressName.setText(TextHelper.replaceRegex(getTitle(), "\\*", ""));
            subtitleView.setText(address.getSubtitle());
        } else if (initialAddress != null) {
            if (workMode2 == WorkMode.CREATED_ORDER) {
                if (TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.withCoordinates()) {
                    if (addressType == AddressType.DEPARTURE) {
                        addressName.setText(R.string.departure_address_lable);
                    } else if (addressType == AddressType.ARRIVAL) {
                        addressName.setText(R.string.arrival_address_lable);
                    } else if (addressType == AddressType.NONE) {
                        addressName.setText(R.string.arrival_address_lable);
                    }
                    subtitleView.setText(null);
                } else {
                    addressName.setText(TextHelper.replaceRegex(initialAddress.getTitle(), "\\*", ""));
                    subtitleView.setText(initialAddress.getSubtitle());
                }
            } else {
                addressName.setText(TextHelper.replaceRegex(initialAddress.getTitle(), "\\*", ""));
                subtitleView.setText(initialAddress.getSubtitle());
            }
        } else {
            if (addressType == AddressType.DEPARTURE) {
                addressName.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL) {
                addressName.setText(R.string.arrival_address_lable);
            } else if (addressType == AddressType.NONE) {
                addressName.setText(R.string.arrival_address_lable);
            }

            subtitleView.setText(null);
        }

        // Posted because the new text's line count is known only after the next layout pass.
        addressName.post(this::adjustTextSize);
    }

    /**
     * Lowers the opacity to 0.45; updateInteractable restores it to 1.0.
     */
    public void setDisabledStyle() {
        rootView.setBackgroundResource(R.drawable.track_item_disabled);
        setAlpha(0.45f);
    }

    /**
     * Builds the title for the current address and returns null when there is none. A clean POI
     * that is not an entrance shows its name, falling back to its title. A clean POI entrance that
     * has a title is cut at the first '*', so 'Mall * Gate 2' becomes 'Mall'. Any other address
     * shows its subtitle when its title equals the localized only-coordinates text, ignoring case,
     * and its title otherwise.
     */
    private String getTitle() {
        if (address != null) {
            if (address.isCleanPoi() && (address.getType() != DisplayingAddress.AddressKind.ENTRANCE)) {
                return TextUtils.isEmpty(address.getName()) ? address.getTitle() : address.getName();
            } else if (address.isCleanPoi() && !(address.getTitle() == null)) {
                int starStart = address.getTitle().indexOf("*");
                if (starStart != -1) {
                    return address.getTitle().substring(0, starStart).trim();
                } else {
                    return address.getTitle();
                }
            } else {
                String subtitle = address.getSubtitle();
                String onlyCoordinatesText = ObsavanApplication.instance().getString(R.string.address_view_only_coordinates);
                if (address.getTitle().equalsIgnoreCase(onlyCoordinatesText)) {
                    return subtitle;
                } else {
                    return address.getTitle();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * NONE leaves the current icon untouched. STOP uses a tinted stop icon with no padding, while
     * departure and arrival use their own icons with micro_margin padding; any other type falls
     * back to the arrival icon.
     */
    public void updateIcon() {
        if (addressType != AddressType.NONE) {
            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            Drawable drawable;
            if (addressType == AddressType.DEPARTURE) {
                drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
                imageView.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.ARRIVAL) {
                drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
                imageView.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.STOP) {
                drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_stop, R.color.no_msg_text_color);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
                imageView.setPadding(padding, padding, padding, padding);
            }
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    private void updateAddressText() {
        if (displayMode == DisplayMode.TRACK_LIST) {
            showTrackListText();
        } else {
            showAddressText();
        }
    }

    /**
     * The label is cleared when there is no address of any kind. Departure shows the delivery
     * label for delivery orders, or nothing when a created order's initial address has an empty
     * title. Arrival is cleared for a created order whose initial address has neither a title nor
     * coordinates, and stops take their label from getStopTypeString.
     */
    private void updateTypeLabel() {
        if ((address == null && selectedAddress == null) && initialAddress == null) {
            titleView.setText(null);
        } else if (addressType == AddressType.DEPARTURE) {
            if (isDeliveryOrder()) {
                titleView.setText(R.string.delivery_addr_label);
            } else {
                if (isTitleEmpty()) {
                    titleView.setText(null);
                } else {
                    titleView.setText(R.string.departure_address_label);
                }
            }
        } else if (addressType == AddressType.ARRIVAL) {
            if (workMode2 == WorkMode.CREATED_ORDER) {
                if (initialAddress != null && (TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.withCoordinates())) {
                    titleView.setText(null);
                } else {
                    titleView.setText(R.string.arrival_address_label);
                }
            } else {
                titleView.setText(R.string.arrival_address_label);
            }
        } else if (addressType == AddressType.STOP) {
            titleView.setText(getStopTypeString());
        } else {
            titleView.setText(null);
        }
    }

    /**
     * Reads the text that updateAddressText has just set, which is why showAlert calls this last.
     * In COMBO_ADDR a placeholder label gets the unfocused colour and a real address gets the
     * address-name colour.
     */
    private void updateTextColor() {
        switch (displayMode) {
            case COMBO_ADDR: {
                if (addressName.getText().toString().equals(getContext().getText(R.string.departure_address_lable).toString())
                        || addressName.getText().toString().equals(getContext().getText(R.string.arrival_address_lable).toString())) {
                    addressName.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                } else {
                    addressName.setTextColor(ContextCompat.getColor(getContext(), R.color.unfocused_address_name_text_color));
                }
                break;
            }
            case PRE_SCREEN: {
                addressName.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
            }
            case TRACK_LIST: {
                addressName.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void showAlert() {
        updateIcon();
        updateTypeLabel();
        updateAddressText();
        updateTextColor();
    }

    /**
     * Returns the displayed text, so the result may be a placeholder label rather than an address.
     */
    @Override
    public String getAddressTitle() {
        return addressName.getText().toString().trim();
    }

    public ImageView getDraggableView() {
        return dragIcon;
    }

    /**
     * Picks the enabled or disabled pre-screen background from the inherited interactable flag and
     * resets the alpha that setDisabledStyle lowers.
     */
    @Override
    public void updateInteractable() {
        if (interactable) {
            rootView.setBackgroundResource(R.drawable.pre_screen_open_departure_background);
        } else {
            rootView.setBackgroundResource(R.drawable.pre_screen_open_departure_background_disabled);
        }

        setAlpha(1.0f);
    }

    /**
     * Each bound text view is redrawn and measured again, and each is null-checked on its own.
     */
    @Override
    public void updateAddressDisplay() {
        if (addressName != null) {
            addressName.invalidate();
            addressName.requestLayout();
        }

        if (titleView != null) {
            titleView.invalidate();
            titleView.requestLayout();
        }

        if (subtitleView != null) {
            subtitleView.invalidate();
            subtitleView.requestLayout();
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode2 = workMode;
    }

    /**
     * For a created order, the flag comes from the crew type that matches the order's crew group
     * id, and it is false when the order or the crew type is missing. Before the order is created,
     * DraraRexManager reports the flag directly.
     */
    private boolean isDeliveryOrder() {
        if (workMode2 == WorkMode.CREATED_ORDER) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            if (order == null) {
                return false;
            }
            int crewTypeId = order.getCrewGroupId();
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeId);
            return crewType != null && crewType.isDeliveryType();
        } else if (workMode2 == WorkMode.UNCREATED_ORDER) {
            return DraraRexManager.getInstance().isDeliveryGroup();
        }

        return false;
    }

    /**
     * True only for a created order whose initial address has an empty title; unlike the arrival
     * check in updateTypeLabel, coordinates are not considered.
     */
    private boolean isTitleEmpty() {
        return initialAddress != null && workMode2 == WorkMode.CREATED_ORDER
                && (TextUtils.isEmpty(initialAddress.getTitle()));
    }

    private void invalidateName() {
        addressName.invalidate();
    }

    @Override
    public void refreshState() {
        // do nothing
    }
}
