/*
 * Wraps an address text field with an icon, a progress spinner, a delete button and a floating
 * type label, and reports what happens to it through three reactive streams. Text reaches the
 * field either by typing or through setTitle, which tags the view while it sets the text so that
 * isUserEditing reads false. The text watcher uses that tag to decide whether to publish the typed
 * query, clear labels and store the last geocoding query. showAlert rebuilds the labels and text
 * from the inherited address or selectedAddress, schedules a delayed focus, sets the type icon and
 * attaches the listeners. Pressing Done publishes a submit value picked from the matching address,
 * the typed text or an empty title.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.AnalyticsManager;
import app.geocoding.GeocodingManager;
import app.map.descriptor.DisplayingAddress;
import app.ui.base.BasicTextFilter;

import io.reactivex.rxjava3.processors.PublishProcessor;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressNameEditView extends AddressPresentationView {

    public EditText addressEdit;
    public ProgressBar progressBar;
    public ImageView deleteButton;
    /**
     * Set by getFocus and cleared only by cancelFocusRequest, so while both fields are set
     * getFocus posts no new request, even after the first one has run.
     */
    public Handler focusHandler;
    public Runnable focusRunnable;

    /**
     * Emits the query to search for: an empty string from onClearClicked, or the typed text from
     * the watcher with a DOUBLE_GIS city marker removed.
     */
    public PublishProcessor contentChangeSubject;
    /**
     * Emits SuggestedAddress.getEmpty() when the delete button is pressed or the user erases all
     * the text.
     */
    public PublishSubject addressClearSubject;
    /**
     * Emits the SuggestedAddress picked when the keyboard Done action fires.
     */
    public PublishSubject addressSubmitSubject;

    public AddressEditListener listener;
    /**
     * Set true by the editor action listener when a non-Done action arrives during user editing;
     * only setEditedByUser resets it.
     */
    public boolean editedByUser;
    /**
     * Created once in attachListeners, so repeated showAlert calls do not stack watchers on the
     * field.
     */
    private TextWatcher addressTitleWatcher;

    /**
     * Called on each user edit, both before and after the text changes.
     */
    public interface AddressEditListener {

        void onClearRequested();
    }

    public AddressNameEditView(Context context) {
        super(context);

        initLayout();
    }

    /**
     * bindViews must run first because every later step uses the views it finds; initSubjects runs
     * before any click or text change can publish.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);

        bindViews();
        setupFilters();
        setupDeleteIcon();
        bindDeleteButton();
        initSubjects();
    }

    private void bindViews() {
        addressEdit = findViewById(R.id.address_name);
        titleView = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);
        imageView = findViewById(R.id.address_icon);
        progressBar = findViewById(R.id.progress_icon);
        deleteButton = findViewById(R.id.icon_delete_address);
        rootView = findViewById(R.id.root_view);

        // Both labels start hidden; updateTypeLabel and the address appliers make them visible
        // later.
        titleView.setVisibility(GONE);
        subtitleView.setVisibility(GONE);
    }

    private void setupFilters() {
        // Keeps any filters already on the field and appends BasicTextFilter, because setFilters
        // replaces the whole array.
        List<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(addressEdit.getFilters()));
        inputFilters.add(new BasicTextFilter());
        InputFilter[] filters = new InputFilter[inputFilters.size()];
        inputFilters.toArray(filters);
        addressEdit.setFilters(filters);
    }

    /**
     * Creates new streams each time; calling this again leaves earlier subscribers on the old
     * instances.
     */
    public final void initSubjects() {
        contentChangeSubject = PublishProcessor.create();
        addressSubmitSubject = PublishSubject.create();
        addressClearSubject = PublishSubject.create();
    }

    @Override
    public void showAlert() {
        refreshLabels();
        refreshAddressDisplay();

        getFocus();

        updateTypeIcon();

        attachListeners();
    }

    public final void bindDeleteButton() {
        deleteButton.setOnClickListener(this::onClearClicked);
    }

    /**
     * selectedAddress is nulled before setTitle runs, so the watcher's non-user branch finds no
     * address and emits nothing further; the field is emptied as a programmatic change, not a user
     * edit.
     */
    public final void onClearClicked(View view) {
        addressClearSubject.onNext(SuggestedAddress.getEmpty());
        contentChangeSubject.onNext("");
        address = null;
        selectedAddress = null;
        setTitle(null);
        setSubtitle(null);
        setDeleteButtonVisible(false);
        refreshLabels();

        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_address_remove_by_x", bundle);
    }

    public final void attachListeners() {
        if (addressTitleWatcher == null) {
            addressTitleWatcher = getAddressTitleWatcher();
            addressEdit.addTextChangedListener(addressTitleWatcher);
        }
        // The editor action listener is replaced on every call, unlike the text watcher, which is
        // added only once.
        addressEdit.setOnEditorActionListener(getOnEditorActionListener());
    }

    /**
     * Does nothing when the view is off screen or focusable is false, and clears focusable after
     * focusing so it acts once. The cursor goes to the end, so typing continues after text such as
     * "Lenina, ".
     */
    public final void focusAddressEdit() {
        if (isViewVisibleOnScreen(this) && focusable) {
            if (addressEdit != null) {
                addressEdit.requestFocus();
                addressEdit.setSelection(addressEdit.getText().length());
                showKeyboard(addressEdit);
                focusable = false;
            }
        }
    }

    /**
     * The view counts as visible when it is shown in the hierarchy and its global visible
     * rectangle overlaps the screen rectangle; Rect.intersect returns false when they do not
     * overlap.
     */
    public final boolean isViewVisibleOnScreen(final View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        final Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    public final void setupDeleteIcon() {
        deleteButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_delete_addr, R.color.auth_view_toolbar_action_color, R.color.attrs_divider_color));
    }

    private TextWatcher getAddressTitleWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every text change, whether user or programmatic, cancels pending main geocoding
                // requests before the text updates.
                GeocodingManager.getInstance().cancelMainRequests();
                if (isUserEditing()) {
                    if (listener != null) {
                        listener.onClearRequested();
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String title = s.toString();
                if (isUserEditing()) {

                    if (listener != null) {
                        listener.onClearRequested();
                    }

                    // For DOUBLE_GIS addresses, splitting on "(" plus the city and joining with
                    // spaces removes that marker from the query. For example, with city "Kazan",
                    // "Lenina 5 (Kazan" splits into just "Lenina 5 " because split drops trailing
                    // empty parts, and "Lenina 5 " is published.
                    if (selectedAddress != null && selectedAddress.getGeocodingType().equals(GeocodingFacade.GeocodingSource.DOUBLE_GIS)) {
                        if (title.contains("(" + selectedAddress.getCity())) {
                            String[] splitTitle = title.split("\\(" + selectedAddress.getCity());
                            String joinTitle = TextUtils.join(" ", splitTitle);
                            contentChangeSubject.onNext(joinTitle);
                        } else {
                            contentChangeSubject.onNext(title);
                        }
                    } else {
                        contentChangeSubject.onNext(title);
                    }

                    // When the user empties the field, the previous address's subtitle is hidden
                    // as well.
                    if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(GONE);
                    }

                    setDeleteButtonVisible(!TextUtils.isEmpty(title));
                    // Stores the raw title, not the city-stripped query published above.
                    GeocodingManager.getInstance().setLastQuery(title);

                    // An empty field publishes the same empty-address signal as the delete button.
                    if (TextUtils.isEmpty(title)) {
                        addressClearSubject.onNext(SuggestedAddress.getEmpty());
                        clearTypeLabel();
                    } else {
                        refreshTypeLabel();
                    }
                } else {

                    // Programmatic changes publish only when the selected street still needs a
                    // house number. This is how the "Street, " text set by applySuggestedAddress
                    // starts a house search.
                    if (selectedAddress != null && selectedAddress.isStreetAddress() && selectedAddress.isNeedToSearchHouses()) {
                        if (selectedAddress.getGeocodingType().equals(GeocodingFacade.GeocodingSource.DOUBLE_GIS)) {
                            contentChangeSubject.onNext(addressEdit.getText().toString());
                        } else {
                            contentChangeSubject.onNext(title);
                        }
                    }
                }
            }
        };
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return (v, actionId, event) -> {
            // Done picks the submit value in this order: the current address when the field
            // matches its title ignoring case, then the trimmed field text, then getAddressTitle,
            // then an empty title. With address title "Airport", the text "airport" submits the
            // address itself, while "airport 2" submits new SuggestedAddress("airport 2").
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (address != null && address.getTitle() != null && address.getTitle().equalsIgnoreCase(addressEdit.getText().toString())) {
                    SuggestedAddress suggestedAddress = new SuggestedAddress(address);
                    addressSubmitSubject.onNext(suggestedAddress);

                } else if (!TextUtils.isEmpty(addressEdit.getText())) {
                    String title = addressEdit.getText().toString();
                    title = title.trim();
                    SuggestedAddress suggestedAddress = new SuggestedAddress(title);
                    addressSubmitSubject.onNext(suggestedAddress);

                } else if (getAddressTitle() != null && !getAddressTitle().isEmpty()) {
                    String title = getAddressTitle();
                    title = title.trim();
                    SuggestedAddress suggestedAddress = new SuggestedAddress(title);
                    addressSubmitSubject.onNext(suggestedAddress);

                } else {
                    SuggestedAddress suggestedAddress = new SuggestedAddress("");
                    addressSubmitSubject.onNext(suggestedAddress);
                }
            } else if (isUserEditing()) {
                editedByUser = true;
            }

            // Returning false leaves the action unconsumed, so the field's default handling still
            // runs.
            return false;
        };
    }

    /**
     * Any non-null tag on this view, not only the one setTitle sets, makes changes count as
     * non-user editing.
     */
    public final boolean isUserEditing() {
        return getTag() == null;
    }

    // The tag marks programmatic text changes so the text watcher can tell them from user input
    private void setTitle(String aTitle) {
        setTag("TAG_NON_USER_EDITING");
        addressEdit.setText(aTitle);
        setTag(null);
    }

    /**
     * Picks the field text by address kind. A clean POI that is not an entrance shows its name, or
     * its title when the name is empty. A clean POI entrance shows its title up to the first "*",
     * trimmed, so "Mall * Entrance 2" shows "Mall". Any other address shows its title, or its
     * subtitle when the title equals the coordinates-only string.
     */
    public final void applyPlaceAddress() {
        if (address == null) return;
        if (address.isCleanPoi() && address.getType() != DisplayingAddress.AddressKind.ENTRANCE) {
            setTitle(TextUtils.isEmpty(address.getName()) ? address.getTitle() : address.getName());
        } else if (address.isCleanPoi() && address.getTitle() != null) {
            int toIndex = address.getTitle().indexOf("*");
            if (toIndex != -1) {
                setTitle(address.getTitle().substring(0, toIndex).trim());
            } else {
                setTitle(address.getTitle());
            }
        } else {
            String subtitle = address.getSubtitle();
            String textOnlyCoordinates = ObsavanApplication.instance().getString(R.string.address_view_only_coordinates);
            if (address.getTitle() != null && address.getTitle().equalsIgnoreCase(textOnlyCoordinates)) {
                setTitle(subtitle);
            } else {
                setTitle(address.getTitle());
            }
        }
        // Delete visibility and the subtitle follow the address's title and subtitle, not the text
        // actually placed in the field; an empty subtitle keeps its space as INVISIBLE.
        setDeleteButtonVisible(!TextUtils.isEmpty(address.getTitle()));
        subtitleView.setText(address.getSubtitle());
        subtitleView.setVisibility(TextUtils.isEmpty(address.getSubtitle()) ? INVISIBLE : VISIBLE);
    }

    /**
     * The field is rewritten only for addresses that still need a house number. When there is no
     * house and no ", " in the title, ", " is appended so the user types the house after it; for
     * example, "Lenina" becomes "Lenina, ".
     */
    public final void applySuggestedAddress() {
        if (selectedAddress != null && selectedAddress.isNeedToSearchHouses()) {
            if (!TextUtils.isEmpty(selectedAddress.getHouse()) || selectedAddress.getTitle().contains(", ")) {
                setTitle(selectedAddress.getTitle());
            } else {
                setTitle(selectedAddress.getTitle() + ", ");
            }
        }

        if (selectedAddress != null) {
            setDeleteButtonVisible(!TextUtils.isEmpty(selectedAddress.getTitle()));
            subtitleView.setText(selectedAddress.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(selectedAddress.getSubtitle()) ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps both slots laid out, so the spinner takes the icon's place without shifting
     * the row.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            imageView.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            imageView.setVisibility(VISIBLE);
        }
    }

    /**
     * selectedAddress takes precedence over address; with neither, the field is emptied.
     */
    public final void refreshAddressDisplay() {
        updateHint();

        if (selectedAddress != null) {
            applySuggestedAddress();
        } else if (address != null) {
            applyPlaceAddress();
        } else {
            clearAddress();
        }
        refreshTypeLabel();
    }

    public final void updateHint() {
        // DEPARTURE chooses between the delivery, order-settings and plain departure hints;
        // ARRIVAL and STOP share one hint, and other types keep the hint already set.
        if (addressType == AddressType.DEPARTURE) {
            if (isDeliveryAddress()) {
                addressEdit.setHint(R.string.delivery_addr_label);
            } else {
                if (isOrderSettingsEnabled()) {
                    addressEdit.setHint(R.string.departure_address_lable_for_sp_trans);
                } else {
                    addressEdit.setHint(R.string.departure_address_lable);
                }
            }
        } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
            addressEdit.setHint(R.string.arrival_address_lable);
        }
    }

    @Override
    public void updateAddressDisplay() { }

    /**
     * NONE and types without a case leave the icon unchanged. Departure and arrival icons get
     * micro_margin padding, while STOP gets padding 0.
     */
    public void updateTypeIcon() {
        if (addressType != AddressType.NONE) {
            Drawable departureDrawable = null;
            int padding = 0;
            switch (addressType) {
                case DEPARTURE:
                    departureDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
                    padding = (int) getResources().getDimension(R.dimen.micro_margin);
                    break;

                case ARRIVAL:
                    departureDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
                    padding = (int) getResources().getDimension(R.dimen.micro_margin);
                    break;

                case STOP:
                    departureDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_stop);
                    break;
            }

            if (departureDrawable != null) {
                imageView.setImageDrawable(departureDrawable);
                imageView.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Unlike the address appliers, this leaves the subtitle's visibility unchanged.
     */
    public final void clearAddress() {
        setTitle(null);
        setDeleteButtonVisible(false);
        subtitleView.setText(null);
    }

    public final void refreshTypeLabel() {
        updateTypeLabel();
    }

    /**
     * With no address at all, only the label text is cleared and its visibility is left alone;
     * otherwise updateTypeLabel sets both.
     */
    public final void refreshLabels() {
        if (address == null && selectedAddress == null) {
            clearTypeLabel();
        } else {
            refreshTypeLabel();
        }
    }

    /**
     * The label appears only while the field has text and names the role: delivery or departure,
     * arrival, or the stop string. Other types show a visible empty label.
     */
    public final void updateTypeLabel() {
        if (!TextUtils.isEmpty(addressEdit.getText())) {
            if (addressType == AddressType.DEPARTURE) {
                if (isDeliveryAddress()) {
                    titleView.setText(R.string.delivery_addr_label);
                } else {
                    titleView.setText(R.string.departure_address_label);
                }
            } else if (addressType == AddressType.ARRIVAL) {
                titleView.setText(R.string.arrival_address_label);
            } else if (addressType == AddressType.STOP) {
                titleView.setText(getStopTypeString());
            } else {
                titleView.setText(null);
            }

            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(INVISIBLE);
        }
    }

    public final void clearTypeLabel() {
        titleView.setText(null);
    }

    public void setDeleteButtonVisible(boolean isVisible) {
        deleteButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public PublishSubject getAddressClearObservable() {
        return addressClearSubject;
    }

    public PublishSubject getAddressSubmitObservable() {
        return addressSubmitSubject;
    }

    @Override
    public String getAddressTitle() {
        // Trimmed, so a field holding only spaces gives an empty title.
        return addressEdit.getText().toString().trim();
    }

    public PublishProcessor getContentChangeObservable() {
        return contentChangeSubject;
    }

    /**
     * Posts focusAddressEdit after 500 ms on the calling thread's looper. Because the fields stay
     * set after it runs, later calls post nothing until cancelFocusRequest resets them.
     */
    public void getFocus() {
        if (focusHandler == null && focusRunnable == null && focusable) {
            focusHandler = new Handler();
            focusRunnable = () -> focusAddressEdit();

            focusHandler.postDelayed(focusRunnable, 500L);
        }
    }

    public final void cancelFocusRequest() {
        if (focusHandler != null && focusRunnable != null) {
            focusHandler.removeCallbacks(focusRunnable);
            focusHandler = null;
            focusRunnable = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelFocusRequest();
        super.onDetachedFromWindow();
    }

    public boolean isEditedByUser() {
        return editedByUser;
    }

    public void setEditedByUser(boolean editedByUser) {
        this.editedByUser = editedByUser;
    }

    @Override
    public void updateInteractable() {
        if (interactable) {
            rootView.setBackgroundResource(R.drawable.edited_address_background);
        } else {
            rootView.setBackgroundResource(R.drawable.edited_address_background_disabled);
        }
    }

    @Override
    public void refreshState() {

        addressEdit.setSelection(addressEdit.getText().length());
    }

    public void setListener(AddressEditListener listener) {
        this.listener = listener;
    }
}
