/*
 * Runs a panel where the user picks the departure, arrival or stop address of an order, from
 * saved, history or live search suggestions shown in a RecyclerView. The layout is inflated once.
 * Two address views built in code are placed into the departure and arrival containers by
 * updateAddressContainers, which decides placement from displayType and workMode. While the view
 * is attached, three RxJava chains are active: one on edit-view typing, one on searchSubject and
 * one on tmSearchSubject. Each chain trims and debounces the query, searches through
 * GeocodingManager and renders the results, and all are cleared on detach. Picks are written to
 * specialOrder, updatedOrder or the OrderFacade uncreated order, checked in that order. showAlert
 * rebuilds the panel, and applyAddressChanges commits typed text and tells the listener which
 * screen to open next.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SuggestedAddressAdapter;

import app.analytics.AnalyticsManager;

import app.ui.base.BaseCustomView;

import io.reactivex.rxjava3.processors.PublishProcessor;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewSwapAnimator;

import config.AuthManager;

import app.map.descriptor.DisplayingAddress;
import app.map.descriptor.PointFocus;

import io.reactivex.rxjava3.core.Single;

import androidx.appcompat.app.AppCompatActivity;

import app.geocoding.GeocodingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.location.LocationStore;

import logging.ErrorLogger;

import app.order.OrderFacade;

import app.order2.OrderSettings;

import jaldato.JaldaToRepository;

import app.vtm.selection.VtmCityManager;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MenuComboAddressesView extends BaseCustomView {

    /**
     * Built lazily by the matching get...Drawable getter and held in static fields, so every
     * instance of the view reuses the same drawable objects; clearDrawableCache sets all five back
     * to null so the next getter call rebuilds them.
     */
    public static Drawable swapDrawable = null;
    public static Drawable favoriteDrawable = null;
    public static Drawable favoriteWhiteDrawable = null;
    public static Drawable searchOnMapDrawable = null;
    public static Drawable gpsDrawable = null;

    /**
     * Gate read by setArrivalFromAddress: when false while displayType is ARRIVAL, arrival writes
     * are skipped. applySelectedAddress sets it false after storing a picked arrival, and
     * onAttachedToWindow sets it back to true.
     */
    public boolean needToSetDest = true;
    public FrameLayout departureContainer;
    public FrameLayout arrivalContainer;
    /**
     * bindViews fills departureAddressView with a read-only CompoundSimpleTextView and
     * arrivalAddressView with the editable AddressNameEditView. The edit view is the one the user
     * types into in every mode; in DEPARTURE mode updateAddressContainers simply places it in
     * departureContainer.
     */
    public AddressPresentationView departureAddressView;
    public AddressPresentationView arrivalAddressView;
    public ImageButton swapButton;
    public ImageButton addButton;
    public RecyclerView recyclerView;
    public TextView nothingFoundText;
    public ImageView favoriteButton;
    public View gpsClickable;
    public TextView gpsTitle;
    public TextView gpsSubtitle;
    public ImageView gpsIcon;
    public View gpsDelimiter;
    public SuggestedAddressAdapter addressAdapter;
    /**
     * Chooses which container receives the edit view, which order address a pick is written to,
     * and which PointFocus the search uses. STOP behaves like ARRIVAL for searching but writes to
     * the current stop index.
     */
    public DisplayType displayType = DisplayType.DEPARTURE;
    public WorkMode workMode = WorkMode.USUAL;
    public ViewSwapAnimator animationHelper;
    public ComboAddressesListener listener;
    /**
     * Read only in applyAddressChanges, where true together with existing stops and USUAL mode
     * sends the user to the route stops screen even from DEPARTURE.
     */
    public boolean returnToTrack;
    /**
     * Set true by onSuggestionClick and reset to false by every exit of applyAddressChanges. While
     * true, applyAddressChanges skips the branches that would store typed text or remove an
     * arrival for empty text.
     */
    public boolean searchPending;

    /**
     * Timestamp in milliseconds of the last submit that isClickAllowed let through; it starts at
     * 0, so the first submit always passes.
     */
    public long lastClickTime;
    /**
     * Set from outside through setScreenHeight and used by updateListMargins to derive the
     * keyboard height. At its default 0 the difference is negative and is clamped to 0.
     */
    public int screenHeight;
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts at -1 so the first updateListMargins call applies margins, because the computed
     * offset is never below 0.
     */
    public int lastBottomOffset = -1;
    /**
     * Google place id taken from the last clicked suggestion; getPlaceId hands it to
     * searchStreetsAsync. Search results, errors, address clears and detach all reset it to null.
     */
    public String placeId;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Set true when a suggestion row is clicked. While it is false, an empty edit field makes
     * applyAddressChanges clear the departure or remove the arrival.
     */
    public boolean emptyQueryFlag;
    /**
     * When false, applyAddressChanges still commits a selected suggestion but never asks the
     * listener to open the route stops or destination search screen.
     */
    public boolean canSendFinishViewEvent = true;
    /**
     * updatedOrder and specialOrder are kept mutually exclusive by setUpdatedOrder and
     * setCreatedSpecialOrder. Each setter nulls the other, so the dispatch methods find at most
     * one of them set.
     */
    public UpdatedOrder updatedOrder;
    public JaldaToOrder2 specialOrder;
    /**
     * Reset to true on attach and set to false after a suggestion click or a swap. In DEPARTURE,
     * applyAddressChanges only stores typed text as an unrecognized address while it is true.
     */
    public boolean addressChangeAllowed = true;
    /**
     * Both processors are created in onAttachedToWindow and nulled on detach. Calling onNext on
     * them feeds subscribeSearch or subscribeTmSearch; the subscribe methods return without
     * subscribing while they are null.
     */
    public PublishProcessor searchSubject;
    public PublishProcessor tmSearchSubject;
    /**
     * Last trimmed query seen by onSearchTextChanged. When it is non-empty and cachedAddresses
     * holds results, showAlert restores those results instead of rebuilding the panel.
     */
    public String searchString;
    /**
     * DisplayingAddress list built from favorites already filtered by the selected VtmCityManager
     * city; updateSuggestionList filters it once more by subtitle before showing it ahead of the
     * history entries.
     */
    public List savedAddresses;
    /**
     * Address clicked while entrance points are supported. searchAddresses uses its coordinates to
     * look up entrances, and showSearchResults applies it directly when that lookup returns
     * nothing.
     */
    public SuggestedAddress selectedSuggested;
    /**
     * DisplayingAddress list converted from the recent addresses by loadSavedAddressesList;
     * updateSuggestionList shows it after the saved addresses.
     */
    public List historyAddresses;
    public ImageView departureSearchOnMapButton;
    public ImageView arrivalSearchOnMapButton;
    /**
     * Cleared by onSearchStarted and set again when results or errors arrive or the saved list is
     * shown. applyAddressChanges refuses to commit while it is false, so a half-finished search
     * cannot be stored.
     */
    public boolean suggestionsLoaded;
    /**
     * setDepartureFromAddress only drops the first order address for an empty departure when this
     * is true; every exit of applyAddressChanges resets it to false.
     */
    public boolean searchFinishedFlag;
    /**
     * Starts true and is restored on detach; onSuggestionClick sets it false. While false,
     * setArrivalFromAddress rejects empty addresses under the map and settings rules, and
     * applyAddressChanges does not write an empty arrival when the text is cleared.
     */
    public boolean skipAddressSaveFlag = true;
    /**
     * DisplayingAddress copies of the last typed-search results, written by
     * onRecentAddressesLoaded. It exists only between attach and detach, so code that touches it
     * outside that window meets null.
     */
    public ArrayList cachedAddresses;
    /**
     * SuggestedAddress list backing the rows currently shown. onSuggestionClick indexes into it by
     * adapter position, so it must stay in the same order as the adapter contents.
     */
    public ArrayList suggestedList;
    /**
     * Street picked from a geocoding source that supports house lookup. searchAddressesRemote uses
     * its title, city and subtitle to search only houses on that street until the text no longer
     * contains the street name.
     */
    public SuggestedAddress lastStreetAddress;
    public boolean needHouseSearch;
    /**
     * Request object for a house-only search; it is rebuilt on each search while needHouseSearch
     * holds and dropped when the typed text stops containing its original street name.
     */
    public AddressForOnlyHousesSearch houseSearch;
    /**
     * Query last sent by searchAddresses; passed to listener.notifyAddressUpdated after a
     * departure is stored.
     */
    public String lastSearchText;

    /**
     * Both constructors finish with initView, so the layout, child views, adapter and click
     * listeners exist before any caller can use the view.
     */
    public MenuComboAddressesView(Context context) {
        super(context);
        initView();
    }

    public MenuComboAddressesView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Posted 1500 ms after attach and turns off POI search in GeocodingManager for the rest of the
     * session.
     */
    private static void clearSearchOnStart() {
        GeocodingManager.getInstance().setPoiSearchEnabled(false);
    }

    /**
     * The emptyListOn... helpers are onErrorReturn fallbacks: a failed lookup becomes an empty
     * list, which the chains render as "nothing found" instead of passing the error on.
     */
    public static List emptyListOnError(Throwable throwable) {
        return new ArrayList<>();
    }

    public static ArrayList emptyListOnSearchError(Throwable throwable) {
        return new ArrayList<>();
    }

    public static ArrayList emptyListOnTmError(Throwable throwable) {
        return new ArrayList<>();
    }

    /**
     * Order matters: bindViews must run first because the click setup, recycler setup and
     * listeners dereference the found views. The layout listener is only created here;
     * onAttachedToWindow registers it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        bindViews();
        setupButtonClicks();
        animationHelper = new ViewSwapAnimator();
        setupRecycler();
        layoutListener = getLayoutListener();
        setupRecyclerScroll();
        setupListeners();
        updateFavoriteButtonPosition();
    }

    /**
     * Posted 500 ms after showAlert restores cached search results, so both address views redraw
     * once the list update has been laid out.
     */
    private void refreshAddressViews() {
        departureAddressView.updateAddressDisplay();
        arrivalAddressView.invalidate();
    }

    /**
     * The two address views are created in code rather than found in the layout; they have no
     * parent until updateAddressContainers adds them to a container.
     */
    private void bindViews() {
        departureContainer = findViewById(R.id.departure_address_container);
        arrivalContainer = findViewById(R.id.arrival_address_container);
        swapButton = findViewById(R.id.addresses_swap_icon);
        // Each icon loader goes through runInBackground and then sets its drawable back through
        // runOnUiThread. Each is queued only after its target view has been found, and each loader
        // checks that its view is not null before setting the icon.
        runInBackground(this::updateSwapIcon);
        favoriteButton = findViewById(R.id.add_favorite_address_btn);
        addButton = findViewById(R.id.addresses_add_icon);
        runInBackground(this::loadAddIcon);
        CompoundSimpleTextView simpleTextView = new CompoundSimpleTextView(getContext());
        departureAddressView = simpleTextView;
        simpleTextView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        departureAddressView.setInteractable(false);
        AddressNameEditView nameEditView = new AddressNameEditView(getContext());
        arrivalAddressView = nameEditView;
        // clearListener is a field initializer, and initializers run before the constructor body
        // calls initView, so the listener passed here is already non-null.
        nameEditView.setListener(clearListener);
        arrivalAddressView.setInteractable(false);
        recyclerView = findViewById(R.id.address_recycler);
        nothingFoundText = findViewById(R.id.suggested_nothing_found);
        nothingFoundText.setText(R.string.suggested_nothing_found_msg);
        nothingFoundText.setVisibility(GONE);
        runInBackground(this::loadFavoriteWhiteIcon);
        departureSearchOnMapButton = findViewById(R.id.departure_search_on_map_btn);
        arrivalSearchOnMapButton = findViewById(R.id.arrival_search_on_map_btn);
        runInBackground(this::updateSearchOnMapIcon);
        gpsIcon = findViewById(R.id.search_by_gps_icon);
        gpsTitle = findViewById(R.id.search_by_gps_title);
        gpsSubtitle = findViewById(R.id.search_by_gps_subtitle);
        gpsClickable = findViewById(R.id.search_by_gps_clickable);
        gpsDelimiter = findViewById(R.id.search_by_gps_delimiter);
        runInBackground(this::loadGpsIcon);
        gpsTitle.setText(R.string.search_by_gps_title);
        gpsSubtitle.setText(R.string.search_by_gps_subtitle);
    }

    /**
     * True only when the edit view reports user edits; resetEditedFlag clears that state on
     * attach.
     */
    private boolean hasSearchInput() {
        return arrivalAddressView instanceof AddressNameEditView && ((AddressNameEditView) arrivalAddressView).isEditedByUser();
    }

    /**
     * Treats an empty string the same as null, so a suggestion with a blank place id does not take
     * the place-id branch of onSuggestionClick.
     */
    private boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    /**
     * Maps any address with an empty title to a fresh SuggestedAddress("") and passes others
     * unchanged; getTitle() must not return null here.
     */
    public static SuggestedAddress ensureTitle(SuggestedAddress address) {
        return address.getTitle().isEmpty() ? new SuggestedAddress("") : address;
    }

    public static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    public static ArrayList emptyListOnHistoryError(Throwable throwable) {
        return new ArrayList<>();
    }

    /**
     * Drops queries shorter than the number GeocodingManager returns from getSearchRadius. If that
     * value were 3, "ab" would be dropped and "abc" would pass to the search.
     */
    public static boolean isQueryLongEnough(String query) {
        return query.length() >= GeocodingManager.getInstance().getSearchRadius();
    }

    /**
     * Drawable used for the add-stop button by loadAddIcon, tinted with the accent and
     * accent_darken colors.
     */
    private Drawable getFavoriteDrawable() {
        if (favoriteDrawable == null) {
            favoriteDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_add, R.color.accent, R.color.accent_darken);
        }

        return favoriteDrawable;
    }

    private Drawable getFavoriteWhiteDrawable() {
        if (favoriteWhiteDrawable == null) {
            favoriteWhiteDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_favorite_white, R.color.white);
        }

        return favoriteWhiteDrawable;
    }

    private Drawable getGPSDrawable() {
        if (gpsDrawable == null) {
            gpsDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_gps, R.color.search_by_gps_icon_color);
        }

        return gpsDrawable;
    }

    /**
     * Once registered, updateListMargins runs on every global layout pass, which is how keyboard
     * show and hide reach the list margins.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::updateListMargins;
    }

    /**
     * Normalizes an empty place id to null before it is handed to searchStreetsAsync.
     */
    private String getPlaceId() {
        if (placeId == null || placeId.isEmpty()) {
            return null;
        }

        return placeId;
    }

    private Drawable getSearchOnMapDrawable() {
        if (searchOnMapDrawable == null) {
            searchOnMapDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_search_on_map, R.color.ic_search_on_map_icon_color);
        }

        return searchOnMapDrawable;
    }

    private Drawable getSwapDrawable() {
        if (swapDrawable == null) {
            swapDrawable = BitmapUtils.getTintedDrawable(
                    getContext(),
                    R.drawable.ic_address_swap,
                    R.color.order_history_text_color,
                    R.color.settings_text_color
            );
        }

        return swapDrawable;
    }

    /**
     * Same length rule as isQueryLongEnough, applied to the searchSubject chain.
     */
    public static boolean isSearchQueryValid(String query) {
        return query.length() >= GeocodingManager.getInstance().getSearchRadius();
    }

    public static ArrayList emptyListOnSearchFailure(Throwable throwable) {
        return new ArrayList<>();
    }

    public static boolean isSearchQueryAllowed(String query) {
        return query.length() >= GeocodingManager.getInstance().getSearchRadius();
    }

    public static ArrayList emptyListOnSavedError(Throwable throwable) {
        return new ArrayList<>();
    }

    /**
     * Dispatches on the edit target in fixed precedence: specialOrder, then updatedOrder, then the
     * OrderFacade uncreated order.
     */
    private void setArrivalAddress(boolean showAddress) {
        if (specialOrder != null) {
            setArrivalAddressForUpdatedBundle(showAddress);
        } else if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(showAddress);
        } else {
            setArrivalAddressForUncreatedOrder(showAddress);
        }
    }

    /**
     * Fills only the first child of arrivalContainer. In DEPARTURE mode that child is the
     * read-only departureAddressView, so it is labelled ARRIVAL and shows the destination next to
     * the departure being edited.
     */
    private void setArrivalAddressForUncreatedOrder(boolean showAlert) {
        if (arrivalContainer.getChildCount() > 0) {
            View view = arrivalContainer.getChildAt(0);

            if (view instanceof AddressPresentationView) {
                AddressPresentationView headAddressView = (AddressPresentationView) view;

                // In this variant DEPARTURE also maps to the ARRIVAL label; the bundle and
                // updated-order variants use NONE instead.
                if (displayType == DisplayType.ARRIVAL) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (displayType == DisplayType.DEPARTURE) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }

                // When OrderFacade has no uncreated order, the view keeps its previous address and
                // no alert is shown.
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    // A current status code of -1 selects the final destination. Any other value
                    // selects that destination and labels the view as stop index+1, so code 0
                    // shows stop 1.
                    int activeArrivalIndex = OrderFacade.getInstance().getCurrentStatusCode();
                    AddressBeforeCreating arrivalAddress;
                    if (activeArrivalIndex == -1) {
                        arrivalAddress = uncreatedOrder.getDestinationAddress();
                    } else {
                        arrivalAddress = uncreatedOrder.getDestinationAddressAtIndex(activeArrivalIndex);
                        headAddressView.setStopIndex(activeArrivalIndex + 1);
                    }

                    // Both branches clear the selected suggestion, so a previously highlighted
                    // pick never survives a reload from the order.
                    if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
                        headAddressView.setAddress(null);
                        headAddressView.setSelectedAddress(null);
                    } else {
                        headAddressView.setAddress(new DisplayingAddress(arrivalAddress));
                        headAddressView.setSelectedAddress(null);
                    }

                    if (showAlert) {
                        headAddressView.showAlert();
                    }
                }
            }

            // This focus step runs even when the child is not an AddressPresentationView, and only
            // in ARRIVAL or STOP, where that child is the edit view.
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                view.setFocusable(true);
            }
        }
    }

    /**
     * Same flow as the uncreated-order variant, but the address comes from specialOrder. DEPARTURE
     * mode gets the NONE label.
     */
    private void setArrivalAddressForUpdatedBundle(boolean showAlert) {
        if (arrivalContainer.getChildCount() > 0) {
            View headView = arrivalContainer.getChildAt(0);

            if (headView instanceof AddressPresentationView) {
                AddressPresentationView headAddressView = (AddressPresentationView) headView;

                if (displayType == DisplayType.ARRIVAL) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.NONE);
                }

                if (specialOrder != null) {
                    AddressBeforeCreating arrivalAddress;
                    // getUnprocessedOrdersCount is used as the active index: -1 wraps the last
                    // address in a new AddressBeforeCreating (or null when it is missing), and
                    // other values go to getAddressAfterIndex.
                    int activeArrivalIndex = specialOrder.getUnprocessedOrdersCount();

                    if (activeArrivalIndex == -1) {
                        arrivalAddress = (specialOrder.getLastAddress() != null)
                                ? new AddressBeforeCreating(specialOrder.getLastAddress()) : null;
                    } else {
                        arrivalAddress = specialOrder.getAddressAfterIndex(activeArrivalIndex);
                    }

                    if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
                        headAddressView.setAddress(null);
                        headAddressView.setSelectedAddress(null);
                    } else {
                        headAddressView.setAddress(new DisplayingAddress(arrivalAddress));
                        headAddressView.setSelectedAddress(null);
                    }

                    if (showAlert) {
                        headAddressView.showAlert();
                    }
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                headView.setFocusable(true);
            }
        }
    }

    /**
     * Same flow for an order being edited; the index comes from getSelectedArrivalIndex, -1
     * meaning the final destination, and unlike the uncreated variant no stop number is set.
     */
    private void setArrivalAddressForUpdatedOrder(boolean showAlert) {
        if (arrivalContainer.getChildCount() > 0) {
            View headView = arrivalContainer.getChildAt(0);

            if (headView instanceof AddressPresentationView) {
                AddressPresentationView headAddressView = (AddressPresentationView) headView;

                if (displayType == DisplayType.ARRIVAL) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else {
                    headAddressView.setAddressType(AddressPresentationView.AddressType.NONE);
                }

                if (updatedOrder != null) {
                    AddressBeforeCreating arrivalAddress;
                    // Unlike the uncreated-order variant, no stop index is shown here even when a
                    // specific arrival is selected.
                    int activeArrivalIndex = updatedOrder.getSelectedArrivalIndex();

                    if (activeArrivalIndex == -1) {
                        arrivalAddress = updatedOrder.getDestinationAddress();
                    } else {
                        arrivalAddress = updatedOrder.getDestinationAddressAtIndex(activeArrivalIndex);
                    }

                    if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
                        headAddressView.setAddress(null);
                        headAddressView.setSelectedAddress(null);
                    } else {
                        headAddressView.setAddress(new DisplayingAddress(arrivalAddress));
                        headAddressView.setSelectedAddress(null);
                    }

                    if (showAlert) {
                        headAddressView.showAlert();
                    }
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                headView.setFocusable(true);
            }
        }
    }

    /**
     * Uses the same precedence as setArrivalAddress so both rows always read from one order model.
     */
    private void setDepartureAddress(boolean showAlert) {
        if (specialOrder != null) {
            setDepartureAddressForUpdatedBundle(showAlert);
        } else if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(showAlert);
        } else {
            setDepartureAddressForUncreatedOrder(showAlert);
        }
    }

    /**
     * In DEPARTURE mode the first child of departureContainer is the edit view, so this also loads
     * the current departure title into the field the user types into.
     */
    private void setDepartureAddressForUncreatedOrder(boolean showAlert) {
        if (departureContainer.getChildCount() > 0) {
            View headView = departureContainer.getChildAt(0);

            if (headView instanceof AddressPresentationView) {
                AddressPresentationView headAddressView = (AddressPresentationView) headView;

                headAddressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();

                    if (departureAddress == null || departureAddress.isEmptyAddress()) {
                        headAddressView.setAddress(null);
                        headAddressView.setSelectedAddress(null);
                    } else {
                        headAddressView.setAddress(new DisplayingAddress(departureAddress));
                        headAddressView.setSelectedAddress(null);
                    }

                    if (showAlert) {
                        headAddressView.showAlert();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    headView.setFocusable(true);
                }
            }
        }
    }

    /**
     * When specialOrder has no first address, the view keeps whatever it showed before, whereas
     * the other two variants clear it for a missing address.
     */
    private void setDepartureAddressForUpdatedBundle(boolean showAlert) {
        if (departureContainer.getChildCount() > 0) {
            View headView = departureContainer.getChildAt(0);

            if (headView instanceof AddressPresentationView) {
                AddressPresentationView headAddressView = (AddressPresentationView) headView;

                headAddressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                // The first address is copied into a new AddressBeforeCreating for display; the
                // view never holds the order's own object.
                if (specialOrder != null && specialOrder.getFirstAddress() != null) {
                    AddressBeforeCreating departureAddress = new AddressBeforeCreating(specialOrder.getFirstAddress());

                    if (departureAddress.isEmptyAddress()) {
                        headAddressView.setAddress(null);
                        headAddressView.setSelectedAddress(null);
                    } else {
                        headAddressView.setAddress(new DisplayingAddress(departureAddress));
                        headAddressView.setSelectedAddress(null);
                    }

                    if (showAlert) {
                        headAddressView.showAlert();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    headView.setFocusable(true);
                }
            }
        }
    }

    /**
     * Mirror of the uncreated-order departure loader, reading updatedOrder.getDepartureAddress
     * instead of OrderFacade.
     */
    private void setDepartureAddressForUpdatedOrder(boolean showAlert) {
        if (departureContainer.getChildCount() > 0) {
            View headView = departureContainer.getChildAt(0);

            if (headView instanceof AddressPresentationView) {
                AddressPresentationView headAddressView = (AddressPresentationView) headView;

                headAddressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                if (updatedOrder != null) {
                    AddressBeforeCreating departureAddress = updatedOrder.getDepartureAddress();

                    if (departureAddress == null || departureAddress.isEmptyAddress()) {
                        headAddressView.setAddress(null);
                        headAddressView.setSelectedAddress(null);
                    } else {
                        headAddressView.setAddress(new DisplayingAddress(departureAddress));
                        headAddressView.setSelectedAddress(null);
                    }

                    if (showAlert) {
                        headAddressView.showAlert();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    headView.setFocusable(true);
                }
            }
        }
    }

    /**
     * Reports scroll reachability to the listener after every scroll so the host can react to
     * whether the list has more content above or below.
     */
    private void setupRecyclerScroll() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is true when content remains below the viewport and (-1)
                // when content remains above it.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // When the list cannot scroll at all, it is reported as scrollable down
                    boolean canScroll = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollStateChanged(canScroll, canScrollUp);
                }
            }
        });
    }

    /**
     * Both search-on-map buttons open the same search screen; only the stop flag sent with them
     * depends on displayType.
     */
    private void setupButtonClicks() {
        swapButton.setOnClickListener(this::onSwapClicked);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        addButton.setOnClickListener(this::onStopClick);
        departureSearchOnMapButton.setOnClickListener(this::onDepartureMapClick);
        arrivalSearchOnMapButton.setOnClickListener(this::onArrivalMapClick);
        gpsClickable.setOnClickListener(this::onGpsClick);
    }

    /**
     * Entrance-point chain fed by onSuggestionClick through tmSearchSubject. The support check
     * runs once, at subscribe time, so a later change to isEntrancePointSupported has no effect
     * until the next attach.
     */
    public final void subscribeTmSearch() {
        if (tmSearchSubject == null || !GeocodingManager.getInstance().isEntrancePointSupported()) {
            return;
        }

        // onSearchTextChanged runs for every value before debounce, so the listener text and the
        // reverse-geocoding switch follow each keystroke. debounce keeps only the last value of a
        // 500 ms burst: "ab" then "abc" within 500 ms searches "abc" only. switchMapSingle drops a
        // pending lookup when a newer query arrives. onErrorReturn at this level replaces an
        // upstream error with one empty list and then ends the chain.
        Disposable disposable = tmSearchSubject.onBackpressureDrop()
                .map(query -> ((String) query).trim())
                .doOnNext(query -> onSearchTextChanged((String) query))
                .debounce(500L, TimeUnit.MILLISECONDS)
                .filter(query -> isQueryLongEnough((String) query))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(query -> onSearchStarted((String) query))
                .doOnNext(query -> showSearchProgress((String) query))
                .switchMapSingle(query -> searchAddresses((String) query))
                .map(entrances -> buildTmSuggestions((List) entrances))
                .onErrorReturn(throwable -> emptyListOnHistoryError((Throwable) throwable))
                .doOnNext(results -> removeCurrentAddressFromList((ArrayList) results))
                .doOnNext(results -> hideSearchProgress((ArrayList) results))
                .subscribe(results -> showSearchResults((ArrayList) results),
                        throwable -> onSearchError((Throwable) throwable));
        // Every chain is added to the same CompositeDisposable, which onDetachedFromWindow clears
        // so no result arrives after the view leaves the window.
        disposables.add(disposable);
    }

    /**
     * Builds the icon in this call and sets it through runOnUiThread. When the context is not a
     * AppCompatActivity, or the button is missing, the icon is never set; the other icon loaders follow the same
     * rule.
     */
    public final void updateSwapIcon() {
        Drawable swapDrawable = getSwapDrawable();

        if (getContext() instanceof AppCompatActivity) {
            if (swapButton != null) {
                ((AppCompatActivity) getContext()).runOnUiThread(() -> setSwapIcon(swapDrawable));
            }
        }
    }

    /**
     * Street search chain fed by onSuggestionClick when the clicked suggestion carries a place id;
     * its results go to showSuggestions.
     */
    public final void subscribeSearch() {
        if (searchSubject == null) {
            return;
        }

        // The per-stage rules are the same as the entrance chain: per-keystroke text update, 500
        // ms debounce, length filter, main-thread progress and switchMapSingle, here calling
        // searchAddressesRemote.
        Disposable disposable = searchSubject.onBackpressureDrop()
                .map(query -> ((String) query).trim())
                .doOnNext(query -> onSearchTextChanged((String) query))
                .debounce(500L, TimeUnit.MILLISECONDS)
                .filter(query -> isSearchQueryValid((String) query))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(query -> onSearchStarted((String) query))
                .doOnNext(query -> showSearchProgressOnFocus((String) query))
                .switchMapSingle(query -> searchAddressesRemote((String) query))
                .onErrorReturn(throwable -> emptyListOnSearchFailure((Throwable) throwable))
                .doOnNext(results -> removeCurrentAddressFromList((ArrayList) results))
                .doOnNext(results -> hideProgressAfterList((ArrayList) results))
                .subscribe(results -> showSuggestions((ArrayList) results),
                        throwable -> onSearchError((Throwable) throwable));
        disposables.add(disposable);
    }

    public final void setAddIcon(Drawable addIcon) {
        addButton.setImageDrawable(addIcon);
    }

    /**
     * Tapping the read-only address view switches between DEPARTURE and ARRIVAL editing through
     * swapDisplayType.
     */
    public final void setupListeners() {
        departureAddressView.setOnClickListener(this::onSwapButtonClicked);
    }

    public final void loadAddIcon() {
        Drawable addIcon = getFavoriteDrawable();

        if (getContext() instanceof AppCompatActivity) {
            if (addButton != null) {
                ((AppCompatActivity) getContext()).runOnUiThread(() -> setAddIcon(addIcon));
            }
        }
    }

    /**
     * Chain for typing in the edit view; it only exists when arrivalAddressView is an
     * AddressNameEditView. Its results go to onRecentAddressesLoaded, which also caches them for
     * showAlert.
     */
    public final void subscribeArrivalSearch() {
        if (arrivalAddressView instanceof AddressNameEditView) {
            // distinctUntilChanged after debounce stops a repeat search when the settled text has
            // not changed: "Oak" typed, then "Oak " after a pause, trims to the same "Oak" and is
            // skipped.
            Disposable disposable = ((AddressNameEditView) arrivalAddressView).getContentChangeObservable()
                    .onBackpressureDrop()
                    .map(query -> ((String) query).trim())
                    .doOnNext(query -> onSearchTextChanged((String) query))
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter(query -> isSearchQueryAllowed((String) query))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(query -> onSearchStarted((String) query))
                    .doOnNext(query -> showSearchProgressOnText((String) query))
                    .switchMapSingle(query -> searchAddressesRemote((String) query))
                    .onErrorReturn(throwable -> emptyListOnSavedError((Throwable) throwable))
                    .doOnNext(results -> removeCurrentAddressFromList((ArrayList) results))
                    .doOnNext(results -> hideSearchProgressOnText((ArrayList) results))
                    .subscribe(results -> onRecentAddressesLoaded((ArrayList) results),
                            throwable -> onSearchFailed((Throwable) throwable));
            disposables.add(disposable);
        }
    }

    public final void setFavoriteIcon(Drawable favoritesIcon) {
        favoriteButton.setImageDrawable(favoritesIcon);
    }

    /**
     * Flips DEPARTURE and ARRIVAL and leaves STOP unchanged, then rebuilds the panel through
     * showAlert. The final cast relies on bindViews having put an AddressNameEditView in
     * arrivalAddressView.
     */
    public final void swapDisplayType() {
        if (listener != null) {
            listener.closeSearchPanel();
        }

        // Only the field changes here; SavedAddressesProvider state is set later by
        // updateAddressContainers during showAlert.
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }

        if (listener != null) {
            listener.onDisplayTypeChanged();
        }

        showAlert();

        ((AddressNameEditView) arrivalAddressView).getFocus();
    }

    public final void loadFavoriteWhiteIcon() {
        Drawable favoriteWhiteIcon = getFavoriteWhiteDrawable();

        if (getContext() instanceof AppCompatActivity) {
            if (favoriteButton != null) {
                ((AppCompatActivity) getContext()).runOnUiThread(() -> setFavoriteIcon(favoriteWhiteIcon));
            }
        }
    }

    /**
     * Marks active each entrance point whose coordinates match the address and clears the flag on
     * the rest. The list is written back to OrderFacade even when it is null or empty; addresses
     * without coordinates leave it untouched.
     */
    public final void updateEntrancePoints(AddressBeforeCreating address) {
        if (address != null && address.withCoordinates()) {

            List<EntrancePoint> entrancePoints = OrderFacade.getInstance().getEntrancePoints();

            if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {

                for (EntrancePoint entrancePoint : entrancePoints) {
                    if (entrancePoint != null && entrancePoint.withCoordinates()) {
                        // Null points and points without coordinates are skipped, so their active
                        // flag keeps its previous value.
                        entrancePoint.setActive(GeoUtils.coordinatesEqual(entrancePoint.getLatitude(), entrancePoint.getLongitude(), address.getLatitude(), address.getLongitude()));
                    }
                }

            }

            OrderFacade.getInstance().setEntrancePoints(entrancePoints);
        }
    }

    /**
     * Runs inside Single.zip once both lists load. Recent addresses become historyAddresses
     * unfiltered; favorites are filtered by the selected city first and become savedAddresses. The
     * returned list is always empty.
     */
    public final ArrayList loadSavedAddressesList(SavedAddressesProvider provider, List recent, List favorites) {
        historyAddresses = toHistoryModels(recent);
        List cityRecent = provider.filterByCity(favorites, VtmCityManager.getInstance().getSelectedCity());
        savedAddresses = toHistoryModels(cityRecent);

        return new ArrayList<>();
    }

    /**
     * The drawables are static, so this resets the cache for every instance of the view, not only
     * this one.
     */
    public void clearDrawableCache() {
        swapDrawable = null;
        favoriteDrawable = null;
        favoriteWhiteDrawable = null;
        searchOnMapDrawable = null;
        gpsDrawable = null;
    }

    /**
     * Refreshes the panel only when it was visible at load time; the addresses argument has no
     * effect on what is shown.
     */
    public final void refreshIfChanged(boolean wasVisible, ArrayList addresses) {
        if (wasVisible) {
            showAlert();
        }
    }

    /**
     * Stores the entrance list in OrderFacade before deciding anything, so OrderFacade holds the
     * latest lookup even when no suggestions are built. Each EntrancePoint is combined with
     * selectedSuggested into one SuggestedAddress row.
     */
    public final ArrayList buildTmSuggestions(List entrances) {
        OrderFacade.getInstance().setEntrancePoints(entrances);

        // Repeats the checks from searchAddresses because selectedSuggested or the processor may
        // have changed while the lookup was running.
        if (selectedSuggested == null
                || !selectedSuggested.withCoordinates()
                || tmSearchSubject == null
                || !GeocodingManager.getInstance().isEntrancePointSupported()) {
            return new ArrayList<>();
        }

        ArrayList list = new ArrayList<>();

        for (Object obj : entrances) {
            EntrancePoint point = (EntrancePoint) obj;
            SuggestedAddress entrance = new SuggestedAddress(point, selectedSuggested);
            list.add(entrance);
        }

        return list;
    }

    /**
     * STOP maps to PointFocus.ARRIVAL, so stop searches and saved-address state use arrival
     * semantics.
     */
    public final PointFocus getAddressType() {
        return (displayType == DisplayType.DEPARTURE) ? PointFocus.DEPARTURE : PointFocus.ARRIVAL;
    }

    public final void refreshIfVisible() {
        if (getVisibility() == VISIBLE) {
            showAlert();
        }
    }

    /**
     * Null entries are skipped, and null or empty input gives a new empty list. Each element must
     * be a HistoryAddress or the cast throws.
     */
    public final List toHistoryModels(List addresses) {
        List list = new ArrayList<>();

        if (addresses == null || addresses.isEmpty()) {
            return list;
        }

        for (Object obj : addresses) {
            HistoryAddress historyAddress = (HistoryAddress) obj;
            if (historyAddress != null) {
                list.add(new DisplayingAddress(historyAddress));
            }
        }

        return list;
    }

    /**
     * Reverse of the display conversion; onSuggestionClick uses it to rebuild suggestedList from
     * adapter rows when the saved and history list is showing.
     */
    public final List toSuggestedAddresses(List displaying) {
        List list = new ArrayList<>();

        if (displaying == null || displaying.isEmpty()) {
            return list;
        }

        for (Object obj : displaying) {
            DisplayingAddress address = (DisplayingAddress) obj;
            if (address != null) {
                list.add(new SuggestedAddress(address));
            }
        }

        return list;
    }

    public final void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public final void setAddButtonEnabled(boolean enabled) {
        setButtonEnabled(addButton, enabled);
    }

    /**
     * Unlike onScrolled, the raw reachability values are sent here, so a list that fits reports
     * false for both directions. Nothing is sent while the view is detached or hidden.
     */
    public final void notifyScrollState() {
        if (!isAttachedToWindow() || !isShown()) {
            return;
        }

        boolean canScrollDown = recyclerView.canScrollVertically(1);
        boolean canScrollUp = recyclerView.canScrollVertically(-1);

        if (listener != null) {
            listener.onScrollStateChanged(canScrollDown, canScrollUp);
        }
    }

    /**
     * Enabled, clickable and focusable are toggled together, and a disabled button is dimmed to
     * 45% opacity.
     */
    public final void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button == null) {
            return;
        }

        button.setEnabled(enabled);
        button.setClickable(enabled);
        button.setFocusable(enabled);
        button.setAlpha(enabled ? 1.0f : 0.45f);
    }

    /**
     * Runs as the end callback of the swap animation. Both views switch type and reload from the
     * order before displayType flips, so the final showAlert rebuilds the containers with the new
     * mode.
     */
    public final void toggleDisplayType() {
        if (departureAddressView != null) {
            departureAddressView.toggleAddressType();
        }

        if (arrivalAddressView != null) {
            arrivalAddressView.toggleAddressType();
        }

        // false means no alert during this reload; both views get an explicit showAlert just after
        // it.
        setDepartureAddress(false);
        setArrivalAddress(false);

        if (departureAddressView != null) {
            departureAddressView.showAlert();
        }

        if (arrivalAddressView != null) {
            arrivalAddressView.showAlert();
            arrivalAddressView.refreshState();
        }

        // SavedAddressesProvider is moved to the new focus together with displayType; STOP leaves
        // both unchanged.
        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setState(PointFocus.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);
                break;
            case STOP:
                break;
        }

        showAlert();
    }

    /**
     * Central refresh. Both address rows, button states, the GPS block and the suggestion list are
     * rebuilt from the current order and modes.
     */
    @Override
    public void showAlert() {
        // Requires attachment and a finished layout. A hidden panel still refreshes in ORDER_EDIT,
        // so an edited order's rows are ready before it is shown.
        if (!isAttachedAndLaidOut() || (!isShown() && workMode != WorkMode.ORDER_EDIT)) {
            return;
        }

        // While a search is active and cached results exist, those results are restored and the
        // rebuild is skipped; the address rows redraw after 500 ms.
        if (!TextUtils.isEmpty(searchString) && !ArrayUtils.isNullOrEmpty(cachedAddresses)) {
            addressAdapter.setAddresses(cachedAddresses);
            addressAdapter.notifyDataSetChanged();

            // Handler() takes the Looper of the calling thread, so this post lands on the thread
            // that called showAlert.
            new Handler().postDelayed(MenuComboAddressesView.this::refreshAddressViews, 500L);
            return;
        }

        if (nothingFoundText != null) {
            nothingFoundText.setVisibility(GONE);
        }

        // The main screen's addresses row leaves the menu's container at its fixed 120 dp (its
        // height tween ends there too); the panel takes the height of its rows and list.
        ViewAnimations.wrapContentHeight((View) getParent());

        // The GPS search block shows only while the departure is being edited, matching
        // onGpsClick, which ignores clicks in other modes.
        setGpsBlockVisibility(displayType == DisplayType.DEPARTURE);
        updateSearchOnMapButtons();
        // Must run before setDepartureAddress and setArrivalAddress, which read the first child of
        // each container that this step has just filled.
        updateAddressContainers();
        setDepartureAddress(true);
        setArrivalAddress(true);
        updateAddButtonState();
        updateSwapButtonState();
        updateSuggestionList();
        // The hide is posted rather than run inline, so it executes after the visibilities set
        // above and the multi-stop rule takes effect.
        hideArrivalIfNeeded();

        // Delayed redraw of both address rows after the rebuild has had time to lay out.
        new Handler().postDelayed(MenuComboAddressesView.this::refreshAddressViewsDelayed, 500L);
    }

    public final void setDepartureButtonEnabled(boolean enabled) {
        setButtonEnabled(swapButton, enabled);
    }

    public final void hideAllAddButtons() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    /**
     * The OrderFacade and GeocodingManager singletons are read once here and captured by the click
     * callback for every later suggestion click.
     */
    public final void setupRecycler() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final GeocodingManager geocodingManager = GeocodingManager.getInstance();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new SuggestedAddressAdapter();
        recyclerView.setAdapter(addressAdapter);
        // Over-scroll effects are enabled only above API level 30 (Build.VERSION_CODES.R).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            recyclerView.setOverScrollMode(OVER_SCROLL_ALWAYS);
        } else {
            recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        }
        // The adapter reports a position, which onSuggestionClick resolves against suggestedList.
        addressAdapter.setItemClickListener(position -> onSuggestionClick(geocodingManager, orderFacade, position));
    }

    public final void refreshAddressViewsDelayed() {
        departureAddressView.updateAddressDisplay();
        arrivalAddressView.invalidate();
    }

    /**
     * Single.zip waits for both the recent and favorite loads. If either fails, the error is only
     * logged and the previous saved and history lists stay in place.
     */
    public final void loadSavedAddresses(boolean wasVisible) {
        final SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Loading runs on the io scheduler and the result is handled on the main thread, where
        // refreshIfChanged touches views.
        Single addressesSingle = Single.zip(
                provider.loadRecentAddresses(),
                provider.loadFavoriteAddresses(),
                (recent, favorites) -> loadSavedAddressesList(provider, (List) recent, (List) favorites)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        final ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = addressesSingle
                .subscribe(addresses -> refreshIfChanged(wasVisible, (ArrayList) addresses),
                        throwable -> errorLogger.log((Throwable) throwable));

        disposables.add(disposable);
    }

    /**
     * Handles the clear action from the edit view. The place id and "nothing found" text are
     * reset; the order model is cleared for the current mode; the saved list is shown again.
     */
    public final void onAddressCleared(SuggestedAddress address) {
        placeId = null;
        nothingFoundText.setVisibility(GONE);

        boolean hasExtra = OrderFacade.getInstance().isBonusSaved();
        boolean mapEnabled = OrderFacade.getInstance().isMapEnabled();

        // With the map enabled and no bonus saved, nothing beyond the place id and hint is reset;
        // the order keeps its address.
        if (mapEnabled && !hasExtra) {
            return;
        }

        // In USUAL mode only an arrival clear touches the order. The destination is nulled,
        // addresses are cloned in OrderFacade, and swap and add are disabled until a new pick.
        if (workMode == WorkMode.USUAL) {
            GeocodingManager.getInstance().setLastSearchText(null);

            if (displayType == DisplayType.ARRIVAL) {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

                if (uncreatedOrder != null) {
                    uncreatedOrder.setDestinationAddress(null);
                    OrderFacade.getInstance().cloneAddresses();
                    setDepartureButtonEnabled(false);
                    setAddButtonEnabled(false);
                }
            }
        } else if (workMode == WorkMode.ORDER_EDIT) {
            // In ORDER_EDIT the address at the active index is nulled on whichever edit target is
            // set; a negative index leaves the order unchanged.
            if (updatedOrder != null) {
                if (displayType == DisplayType.DEPARTURE) {
                    updatedOrder.setDepartureAddress(null);
                } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    int selectedIndex = updatedOrder.getSelectedArrivalIndex();
                    if (selectedIndex >= 0) {
                        updatedOrder.setDestinationAddressAtIndex(null, selectedIndex);
                    }
                }
            } else if (specialOrder != null) {
                if (displayType == DisplayType.DEPARTURE) {
                    specialOrder.setFirstAddress(null);
                } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    int unprocessedIndex = specialOrder.getUnprocessedOrdersCount();
                    if (unprocessedIndex >= 0) {
                        specialOrder.setAddressAt(null, unprocessedIndex);
                    }
                }
            }
        }

        // Emptying suggestedList makes the next suggestion click rebuild it from the adapter's
        // saved and history rows.
        if (suggestedList != null) {
            suggestedList.clear();
        }

        updateSuggestionList();
    }

    /**
     * Commits whatever the field holds when the user finishes editing and picks the next screen.
     * It returns false when it stopped early, having stored raw text or refused to act, and true
     * when it ran to the end.
     */
    public boolean applyAddressChanges() {
        // Refuses to commit without a laid-out view, a listener and finished suggestions.
        // Per-search state is reset so the next search starts fresh.
        if (!isAttachedAndLaidOut() || listener == null || !suggestionsLoaded) {
            suggestedList = null;
            searchPending = false;
            searchFinishedFlag = false;

            hideKeyboard(arrivalAddressView);

            return false;
        }

        boolean updated = true;

        // The listener hears about the city of the current departure before anything changes, so a
        // city switch is applied even when the rest does nothing.
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        CityInfo city = LocationStore.getInstance().findCityForAddress(departure, true);

        if (city != null) {
            listener.onCityChanged(city);
        }

        OrderFacade facade = OrderFacade.getInstance();

        switch (displayType) {
            case DEPARTURE:
                // Stores raw typed text as the departure when taxi status is off, there is no
                // stored departure title and a finished search found zero results. "12 Oak St"
                // with no match becomes the departure title as typed.
                AddressBeforeCreating existing = facade.getDepartureAddress();

                if (!facade.isTaxiStatusOn()
                        && !TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
                        && (existing == null || TextUtils.isEmpty(existing.getTitle()))
                        && suggestedList != null
                        && suggestedList.isEmpty()
                ) {
                    setDepartureFromAddress(new SuggestedAddress(arrivalAddressView.getAddressTitle()));

                    searchFinishedFlag = false;
                    suggestedList = null;
                    searchPending = false;

                    return false;
                }

                // An empty field while no suggestion was clicked clears the departure;
                // setDepartureFromAddress then drops the first address or ignores the empty value,
                // depending on the settings.
                if (!emptyQueryFlag
                        && TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
                 ) {
                    setDepartureFromAddress(new SuggestedAddress(""));

                    break;
                }

                // Typed text that differs from the stored departure is saved through
                // addTypedAddress only when the user edited the field, no click is pending and
                // address changes are allowed.
                if (!emptyQueryFlag
                        && !searchPending
                        && addressChangeAllowed
                        && hasSearchInput()
                        && existing != null
                        && existing.getTitle() != null
                        && !existing.getTitle().equals(arrivalAddressView.getAddressTitle())
                ) {
                    addTypedAddress();
                }

                break;
            case ARRIVAL:
            case STOP:
                // The index is the larger of the current status code and the last destination
                // index: with code -1 and two destinations it is 1; with code 3 it is 3.
                // getUncreatedOrder() must not return null here.
                int activeIndex = Math.max(facade.getCurrentStatusCode(), facade.getDestinationAddressesCount() - 1);
                AddressBeforeCreating activeAddress = facade.getUncreatedOrder().getDestinationAddressAtIndex(activeIndex);

                if (activeIndex >= 0) {
                    // With the map enabled and an order creatable now, unmatched typed text
                    // becomes the arrival. An empty field over an existing destination clears that
                    // destination, which requires skipAddressSaveFlag, and navigates away.
                    if (facade.canCreateOrderNowAsync() && facade.isMapEnabled()) {
                        if (!facade.isTaxiStatusOn()
                                && !TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
                                && (activeAddress == null || TextUtils.isEmpty(activeAddress.getTitle()))
                                && suggestedList != null
                                && suggestedList.isEmpty()
                        ) {
                            setArrivalFromAddress(new AddressBeforeCreating(arrivalAddressView.getAddressTitle()));

                            suggestedList = null;
                            searchPending = false;
                            searchFinishedFlag = false;

                            return false;
                        }

                        // Both exits of this branch return false so the navigation and cleanup
                        // steps at the end of the method are not repeated.
                        if (!facade.isBonusSaved()
                                && TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
                                && activeAddress != null
                                && !TextUtils.isEmpty(activeAddress.getTitle())
                        ) {
                            if (skipAddressSaveFlag) {
                                setArrivalFromAddress(new AddressBeforeCreating(""));
                            }

                            hideKeyboard(arrivalAddressView);

                            if (listener != null && canSendFinishViewEvent) {
                                if (OrderFacade.getInstance().hasStops()) {
                                    listener.openRouteStops();
                                } else {
                                    listener.openDestinationSearch();
                                }
                            }

                            suggestedList = null;
                            searchPending = false;
                            searchFinishedFlag = false;

                            return false;
                        }
                    }
                    else if (!facade.isPaymentReady()) {
                        if (!TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
                                && (activeAddress == null || TextUtils.isEmpty(activeAddress.getTitle()))
                                && suggestedList != null
                                && suggestedList.isEmpty()
                        ) {
                            setArrivalFromAddress(new AddressBeforeCreating(arrivalAddressView.getAddressTitle()));

                            suggestedList = null;
                            searchPending = false;
                            searchFinishedFlag = false;

                            return false;
                        }
                    }

                    // Only when no suggestion click is pending: an empty field removes the
                    // destination at the active index and clears the listener's text, otherwise
                    // differing typed text is saved via addTypedAddress under the map or payment
                    // rule.
                    if (!searchPending) {
                        if (!emptyQueryFlag && TextUtils.isEmpty(arrivalAddressView.getAddressTitle())) {
                            facade.getUncreatedOrder().removeDestinationAddressAtIndex(activeIndex);

                            if (listener != null) {
                                listener.setSearchText(getAddressType(), "");
                            }
                        } else if (facade.isMapEnabled()) {
                            if (facade.isTaxiStatusOn()
                                    && activeAddress != null
                                    && activeAddress.getTitle() != null
                                    && !activeAddress.getTitle().equals(arrivalAddressView.getAddressTitle())
                            ) {
                                addTypedAddress();
                            }
                        }
                        else if (facade.isPaymentReady()) {
                            if (activeAddress != null
                                    && hasSearchInput()
                                    && activeAddress.getTitle() != null
                                    && !activeAddress.getTitle().equals(arrivalAddressView.getAddressTitle())
                            ) {
                                addTypedAddress();
                            }
                        }
                    }
                }
            // ARRIVAL and STOP reach here by falling through, and default only breaks, so both
            // continue to the keyboard and navigation steps below.
            default:
                break;
        }

        // The keyboard hides before any screen change, so the next screen opens without it.
        hideKeyboard(arrivalAddressView);

        // With stops, USUAL mode and either returnToTrack or a non-DEPARTURE edit, the route stops
        // screen opens. Otherwise a selected suggestion with coordinates is stored first and
        // destination search opens.
        if (listener != null && canSendFinishViewEvent) {
            if (OrderFacade.getInstance().hasStops() && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                listener.openRouteStops();
            } else {
                if (selectedSuggested != null && selectedSuggested.withCoordinates()) {
                    if (displayType == DisplayType.DEPARTURE) {
                        setDepartureFromAddress(selectedSuggested);
                    } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                        setArrivalFromAddress(new AddressBeforeCreating(selectedSuggested));
                    }

                    suggestedList = null;
                    searchPending = false;
                }

                if (listener != null) {
                    listener.openDestinationSearch();
                }
            }
        } else if (selectedSuggested != null && selectedSuggested.withCoordinates()) {
            if (displayType == DisplayType.DEPARTURE) {
                setDepartureFromAddress(selectedSuggested);
            } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                setArrivalFromAddress(new AddressBeforeCreating(selectedSuggested));
            }
        }

        suggestedList = null;
        searchPending = false;
        searchFinishedFlag = false;

        // updated is never changed after its initialization, so reaching this line returns true.
        return updated;
    }

    /**
     * Lets one submit through per 1000 ms window: submits at 0, 400 and 1200 ms pass, are dropped
     * and pass, because each accepted submit resets lastClickTime.
     */
    public final boolean isClickAllowed(SuggestedAddress address) {
        final long now = new Date().getTime();
        if (now - lastClickTime > 1000) {
            lastClickTime = now;
            return true;
        }

        return false;
    }

    /**
     * Marks suggestions as loaded so applyAddressChanges is not blocked by a failed search, stops
     * the spinner and forgets the street and place id state.
     */
    public final void onSearchError(Throwable throwable) {
        suggestionsLoaded = true;

        ((AddressNameEditView) arrivalAddressView).setLoading(false);

        ErrorLogger.getInstance().log(throwable);

        lastStreetAddress = null;
        placeId = null;
    }

    /**
     * A null list only marks loading as finished and leaves the current rows. Otherwise each
     * result is wrapped for display, and an empty result swaps the list for the "nothing found"
     * text.
     */
    public final void showSuggestions(ArrayList addresses) {
        suggestionsLoaded = true;

        if (addresses == null) {
            return;
        }

        suggestedList = addresses;
        ArrayList displaying = new ArrayList<>();

        for (Object object : addresses) {
            SuggestedAddress address = (SuggestedAddress) object;
            displaying.add(new DisplayingAddress(address));
        }

        addressAdapter.setAddresses(displaying);
        addressAdapter.notifyDataSetChanged();

        if (displaying.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            recyclerView.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }

        lastStreetAddress = null;
        placeId = null;
    }

    /**
     * Keyboard submit from the edit view. DEPARTURE and ARRIVAL store the address immediately,
     * STOP stores nothing here, and applyAddressChanges then runs for every mode.
     */
    public final void onAddressSubmitted(SuggestedAddress suggested) {
        switch (displayType) {
            case DEPARTURE:
                setDepartureFromAddress(suggested);
                break;
            case ARRIVAL:
                AddressBeforeCreating arrivalAddress = new AddressBeforeCreating(suggested, "search");
                setArrivalFromAddress(arrivalAddress);
                break;
            default:
                break;
        }

        applyAddressChanges();
    }

    /**
     * Removes the last street result whose title equals lastStreetAddress, but only while house
     * search is active and every result is a house or that street. Reverse geocoding mode and null
     * lists are left alone.
     */
    public final void removeCurrentAddressFromList(ArrayList addresses) {
        if (addresses == null || GeocodingManager.getInstance().isReverseGeoEnabled()) {
            return;
        }

        // found survives the loop only if every element is skipped. [HOUSE "Oak St 5", STREET "Oak
        // St"] with lastStreetAddress "Oak St" keeps it true, so "Oak St" is removed; any other
        // element ends the method unchanged.
        boolean found = true;

        for (Object object : addresses) {
            SuggestedAddress address = (SuggestedAddress) object;

            if (address.getAddressType() != null
                    && needHouseSearch
                    && (address.getAddressType().equals(SuggestedAddress.AddressType.HOUSE)
                    || lastStreetAddress == null
                    || address.getTitle().equals(lastStreetAddress.getTitle()))
            ) {
                continue;
            }

            found = false;
            break;
        }

        if (!found) {
            return;
        }

        // When several results share the street title, the last match in list order is the one
        // removed.
        SuggestedAddress replacement = null;

        for (Object object : addresses) {
            SuggestedAddress address = (SuggestedAddress) object;
            if (lastStreetAddress != null && address.getTitle().equals(lastStreetAddress.getTitle())) {
                replacement = address;
            }
        }

        if (replacement != null) {
            addresses.remove(replacement);
        }
    }

    /**
     * Renders entrance lookup results. An empty or null result while an address is still selected
     * means the address has no entrances, so it is applied as picked instead.
     */
    public final void showSearchResults(ArrayList results) {
        suggestionsLoaded = true;

        // The early return skips the render, leaving the previous rows on screen.
        if (ArrayUtils.isNullOrEmpty(results)) {
            if (selectedSuggested != null) {
                applySelectedAddress(selectedSuggested);
                return;
            }
        }

        suggestedList = results;
        ArrayList displaying = new ArrayList<>();

        for (Object object : results) {
            SuggestedAddress address = (SuggestedAddress) object;
            displaying.add(new DisplayingAddress(address));
        }

        addressAdapter.setAddresses(displaying);
        addressAdapter.notifyDataSetChanged();

        if (displaying.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            recyclerView.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }

        lastStreetAddress = null;
        placeId = null;
    }

    public final void onSwapClicked(View source) {
        swapAddresses();
    }

    /**
     * Stores a picked suggestion for the current mode, logs analytics and then commits through
     * applyAddressChanges.
     */
    public final void applySelectedAddress(SuggestedAddress suggested) {
        final OrderFacade facade = OrderFacade.getInstance();
        // Cleared first so a late empty entrance result in showSearchResults cannot apply the same
        // address again.
        selectedSuggested = null;

        AddressBeforeCreating address = new AddressBeforeCreating(suggested, "search");

        switch (displayType) {
            case DEPARTURE:
                // In ORDER_EDIT the departure goes to updatedOrder or, failing that, specialOrder;
                // with neither set nothing is stored and the listener is not told.
                if (workMode == WorkMode.ORDER_EDIT) {
                    if (updatedOrder != null) {
                        updatedOrder.setDepAddress(address);

                        if (listener != null) {
                            listener.onAddressChanged();
                        }
                    } else if (specialOrder != null) {
                        specialOrder.setFirstAddressIfPresent(address);

                        if (listener != null) {
                            listener.onAddressChanged();
                        }
                    }
                } else {
                    // In USUAL mode the departure is stored on the uncreated order and written
                    // back, and the entrance points are then marked against it.
                    UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();

                    if (uncreatedOrder != null) {
                        // Extras from the previous departure are merged into the new address
                        // before it replaces the old one.
                        facade.mergeAddressExtras(address, facade.getDepartureAddress());
                        uncreatedOrder.setDepartureAddress(address);
                        facade.setUncreatedOrder(uncreatedOrder);
                        updateEntrancePoints(address);

                        // The listener is told about the new address only while the panel is on
                        // screen.
                        if (listener != null && isAttachedToWindow() && isShown()) {
                            listener.notifyAddressUpdated(lastSearchText);
                        }
                    }

                    if (listener != null) {
                        listener.onAddressChanged();
                    }
                }

                arrivalAddressView.setSelectedAddress(suggested);
                arrivalAddressView.showAlert();
                setAddButtonEnabled(true);

                if (listener != null) {
                    CityInfo city = LocationStore.getInstance().findCityForAddress(address, true);

                    if (city != null) {
                        listener.onCityChanged(city);
                    }
                }

                break;
            case ARRIVAL:
            case STOP:
                // ARRIVAL and STOP both use setArrivalFromAddress, which picks the index from
                // workMode.
                setArrivalFromAddress(address);
                // After this, later ARRIVAL writes in the same session, including the commit in
                // applyAddressChanges, are skipped by setArrivalFromAddress until needToSetDest is
                // true again.
                needToSetDest = false;
                arrivalAddressView.setSelectedAddress(suggested);
                arrivalAddressView.showAlert();

                if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                    listener.onAddressChanged();
                }

                setAddButtonEnabled(true);

                break;
        }

        // The event sent for favorites here is logAppOpen; the favorite and suggested selection
        // events are chosen below by whether the address has a name.
        if (address.isFavorite()) {
            AnalyticsManager.getInstance().logAppOpen();
        }

        // A non-empty name marks the pick as a favorite for analytics; nameless picks log the
        // suggested-address event.
        if (address.getName() != null && !address.getName().isEmpty()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_favorite_address_select", new Bundle());
        } else {
            AnalyticsManager.getInstance().logEventWithBundle("on_suggested_address_select", new Bundle());
        }

        // applyAddressChanges runs while selectedSuggested is null, so its selected-suggestion
        // branches do nothing for this pick.
        applyAddressChanges();

        // setCity runs after the address has already been stored and committed above.
        address.setCity(suggested.getSubtitle());
    }

    /**
     * The keyboard is hidden and the search panel closed before favorites open, so the favorites
     * screen does not open over them.
     */
    public final void onFavoriteClick(View source) {
        hideKeyboard(arrivalAddressView);

        if (listener != null) {
            listener.closeSearchPanel();
            listener.openFavorites();
        }

        logFavoriteClick();
    }

    /**
     * Runs once per debounced query. The add button is disabled and suggestionsLoaded cleared so
     * applyAddressChanges waits for results.
     */
    public final void onSearchStarted(String query) {
        nothingFoundText.setVisibility(GONE);
        setAddButtonEnabled(false);

        suggestionsLoaded = false;

        GeocodingManager.getInstance().setCacheEnabled(false);
    }

    /**
     * Starts entering a new stop after the existing destinations and rebuilds the panel for STOP
     * mode with an empty edit field.
     */
    public final void onStopClick(View source) {
        if (listener != null) {
            listener.closeSearchPanel();
        }

        setDisplayType(DisplayType.STOP);

        // Setting the status code to the destination count makes the next arrival write append:
        // with 2 destinations the new stop is stored at index 2.
        updateOrderDestinationCount();

        showAlert();

        arrivalAddressView.resetAddresses();
        arrivalAddressView.showAlert();
    }

    /**
     * Looks up entrances around the coordinates of selectedSuggested. When any precondition fails,
     * it returns an empty list, which buildTmSuggestions turns into no rows.
     */
    public final Single searchAddresses(String query) {
        final GeocodingManager geocodingManager = GeocodingManager.getInstance();

        if (selectedSuggested != null
                && selectedSuggested.withCoordinates()
                && tmSearchSubject != null
                && geocodingManager.isEntrancePointSupported()
        ) {
            // Заполнение адреса по номеру дома
            if (houseSearch != null && !query.contains(houseSearch.getOriginalStreetName())) {
                // Leaves house mode once the query no longer contains the street it started from.
                needHouseSearch = false;
                houseSearch = null;
            }

            // Remembered for notifyAddressUpdated after a departure is later stored.
            lastSearchText = query;
            return geocodingManager
                    .requestAddressAsync(query, selectedSuggested.getLatitude(), selectedSuggested.getLongitude())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> emptyListOnError((Throwable) throwable));
        }

        // An empty list flows through the chain like a real result, so progress still hides and
        // showSearchResults still runs.
        return Single.just(new ArrayList<>());
    }

    /**
     * Both map buttons tell the listener whether a stop is being edited before opening the search
     * screen, so the map pick lands in the right slot.
     */
    public final void onDepartureMapClick(View source) {
        if (listener != null) {
            listener.closeSearchPanel();
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
            listener.openSearchScreen();
        }
    }

    /**
     * Runs one of two lookups for the typed text. House mode searches houses of lastStreetAddress
     * with no title; plain mode searches streets by the cleaned text, which is also sent as the
     * hint.
     */
    public final Single searchAddressesRemote(String query) {
        // Ignored words are stripped once, and the cleaned text is used for the title, the hint
        // and the street-name containment check.
        final String address = AddressParser.removeIgnoredWords(query);
        final String searchTitle = address;
        // The place id goes into both lookups, so a prior Google pick narrows either search.
        final String inTitle = getPlaceId();
        final String hint = searchTitle;

        // Заполнение адреса по номеру дома
        if (houseSearch != null && !address.contains(houseSearch.getOriginalStreetName())) {
            needHouseSearch = false;
            houseSearch = null;
        }

        // House mode: after "Oak St" was picked, typing "Oak St, 12" still contains the street
        // name, so a house-only request is built for it; typing "Elm" leaves house mode.
        if (lastStreetAddress != null && needHouseSearch) {
            // When the street has no city, one is parsed from its subtitle by
            // AddressParser.findCityInAddress.
            String city = lastStreetAddress.getCity();

            if (TextUtils.isEmpty(city)) {
                city = AddressParser.findCityInAddress(lastStreetAddress.getSubtitle());
            }

            houseSearch = new AddressForOnlyHousesSearch();
            houseSearch.setCityName(city);
            houseSearch.setOriginalStreetName(lastStreetAddress.getTitle());

            // The text returned by AddressParser.extractCityAfterComma, when non-empty, is set as
            // the house name of the request.
            String houseName = AddressParser.extractCityAfterComma(address);

            if (houseName != null && !houseName.isEmpty()) {
                houseSearch.setHouseNameIfHas(houseName);
            }

            // The edit view's subtitle shows the street's subtitle, falling back to the city when
            // the subtitle is empty.
            if (!TextUtils.isEmpty(lastStreetAddress.getSubtitle())) {
                arrivalAddressView.setSubtitle(lastStreetAddress.getSubtitle());
            } else {
                arrivalAddressView.setSubtitle(city);
            }

            // Both lookups run on io and deliver on the main thread. Their own onErrorReturn keeps
            // a failed request from reaching the outer chain.
            return GeocodingManager.getInstance()
                    .searchStreetsAsync(null, houseSearch, getAddressType(), inTitle, false, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> emptyListOnSearchError((Throwable) throwable));
        } else {
            return GeocodingManager.getInstance()
                    .searchStreetsAsync(searchTitle, null, getAddressType(), inTitle, false, hint)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> emptyListOnTmError((Throwable) throwable));
        }
    }

    public final void onArrivalMapClick(View source) {
        if (listener != null) {
            listener.closeSearchPanel();
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
            listener.openSearchScreen();
        }
    }

    public void reloadSavedAddresses(boolean wasVisible) {
        loadSavedAddresses(wasVisible);
    }

    /**
     * GPS search opens only while the departure is being edited, matching the GPS block shown only
     * in DEPARTURE.
     */
    public final void onGpsClick(View source) {
        if (listener != null && displayType == DisplayType.DEPARTURE) {
            listener.openGpsSearch();
        }
    }

    public final void logSwapEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_addresses_swap", new Bundle());
    }

    public final void logFavoriteClick() {
        AnalyticsManager.getInstance().logEventWithBundle("on_favorite_btn_click", new Bundle());
    }

    /**
     * The show and hide progress helpers take the chain value only to fit doOnNext; each toggles
     * the edit view's loading state.
     */
    public final void showSearchProgress(String query) {
        ((AddressNameEditView) arrivalAddressView).setLoading(true);
    }

    /**
     * Forwards focusability to the edit view only, the same as the overridden setFocusable.
     */
    public void focusSearchField() {
        arrivalAddressView.setFocusable(true);
    }

    /**
     * Default favorite button margin: the funds_fill_margin dimension plus the navigation bar
     * height.
     */
    public final void updateFavoriteButtonPosition() {
        int defaultBottomMargin = (int) getContext().getResources().getDimension(R.dimen.funds_fill_margin);
        int navigationHeight = ScreenUtils.getNavigationBarHeight(getContext());

        ViewAnimations.setMargin(favoriteButton, defaultBottomMargin + navigationHeight, ViewAnimations.MarginSide.BOTTOM);
    }

    /**
     * Before returning, the stored order's address list is replaced with
     * OrderFacade.filterActiveAddresses, so the caller gets only active addresses and the field is
     * changed in place.
     */
    public JaldaToOrder2 getCreatedSpecialOrder() {
        if (specialOrder != null) {
            final List addresses = specialOrder.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                final OrderFacade facade = OrderFacade.getInstance();
                final List filtered = facade.filterActiveAddresses(addresses);

                specialOrder.setAddresses(filtered);
            }
        }

        return specialOrder;
    }

    public UpdatedOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            final List addresses = updatedOrder.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                final OrderFacade facade = OrderFacade.getInstance();
                final List filtered = facade.filterActiveAddresses(addresses);

                updatedOrder.setAddresses(filtered);
            }
        }

        return updatedOrder;
    }

    public final void hideSearchProgress(ArrayList results) {
        ((AddressNameEditView) arrivalAddressView).setLoading(false);
    }

    /**
     * Saves the field text as an unrecognized address when OrderSettings allows it. The departure
     * uses the required-address rule; the arrival uses the required rule with the map on and the
     * optional rule with it off. STOP stores nothing.
     */
    public final void addTypedAddress() {
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(arrivalAddressView.getAddressTitle()) && OrderSettings.isAllowUnrecognizedRequiredAddresses()) {
                SuggestedAddress suggestedAddress = new SuggestedAddress(arrivalAddressView.getAddressTitle());
                setDepartureFromAddress(suggestedAddress);
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            // Both arrival branches build the same address tagged "search"; only the permitting
            // setting differs.
            if (OrderFacade.getInstance().isMapEnabled()
                    && OrderSettings.isAllowUnrecognizedRequiredAddresses()
                    && !TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
            ) {
                AddressBeforeCreating address = new AddressBeforeCreating();
                address.setObtainedFrom("search");
                address.setTitle(arrivalAddressView.getAddressTitle());

                setArrivalFromAddress(address);
            } else if (!OrderFacade.getInstance().isMapEnabled()
                    && OrderSettings.isAllowUnrecognizedOptionalAddresses()
                    && !TextUtils.isEmpty(arrivalAddressView.getAddressTitle())
            ) {
                AddressBeforeCreating address = new AddressBeforeCreating();
                address.setObtainedFrom("search");
                address.setTitle(arrivalAddressView.getAddressTitle());

                setArrivalFromAddress(address);
            }
        }
    }

    /**
     * Runs on every keystroke, before debounce. It switches reverse geocoding for empty text and
     * mirrors the query to the listener unless house search is on.
     */
    public final void onSearchTextChanged(String query) {
        final GeocodingManager geocoding = GeocodingManager.getInstance();

        // Empty text turns reverse geocoding back on, cancels in-flight main requests and stops
        // the spinner, because the filtered chain will not run a search for it.
        if (TextUtils.isEmpty(query)) {
            geocoding.setReverseGeoEnabled(true);
            geocoding.cancelMainRequests();

            ((AddressNameEditView) arrivalAddressView).setLoading(false);
        } else {
            geocoding.setReverseGeoEnabled(false);
        }

        // While house search is enabled the listener's text is left unchanged.
        if (listener != null && !geocoding.isHouseSearchEnabled()) {
            listener.setSearchText(getAddressType(), query);
        }

        searchString = query;
    }

    public final void showSearchProgressOnFocus(String query) {
        ((AddressNameEditView) arrivalAddressView).setLoading(true);
    }

    /**
     * The 500 ms delay gives the list time to lay out its new rows before scroll reachability is
     * measured.
     */
    public final void scheduleScrollCheck() {
        new Handler().postDelayed(MenuComboAddressesView.this::notifyScrollState, 500L);
    }

    /**
     * Adding a stop is enabled only once the uncreated order has a destination.
     */
    public final void updateAddButtonState() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null && uncreatedOrder.getDestinationAddress() != null) {
            setAddButtonEnabled(true);
        } else {
            setAddButtonEnabled(false);
        }
    }

    public final void hideProgressAfterList(ArrayList results) {
        ((AddressNameEditView) arrivalAddressView).setLoading(false);
    }

    /**
     * A list that cannot scroll either way drops the favorite button to the navigation bar height;
     * otherwise it uses the funds_fill_margin dimension alone.
     */
    public void updateFavoriteIconPosition(boolean canScrollDown, boolean canScrollUp) {
        if (favoriteButton != null) {
            if (!canScrollDown && !canScrollUp) {
                ViewAnimations.setMargin(favoriteButton, ScreenUtils.getNavigationBarHeight(getContext()), ViewAnimations.MarginSide.BOTTOM);
            } else {
                int defaultBottomMargin = (int) getContext().getResources().getDimension(R.dimen.funds_fill_margin);
                ViewAnimations.setMargin(favoriteButton, defaultBottomMargin, ViewAnimations.MarginSide.BOTTOM);
            }
        }
    }

    public final void onSwapButtonClicked(View source) {
        swapDisplayType();
    }

    /**
     * Rebuilds the rows for the current mode. The edit view sits in departureContainer for
     * DEPARTURE and in arrivalContainer for ARRIVAL and STOP; the read-only view shows the other
     * end where room allows.
     */
    public final void updateAddressContainers() {
        // Removing first is needed because addView throws IllegalStateException for a view that
        // still has a parent, and the two address views move between containers.
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        switch (displayType) {
            case DEPARTURE:
                // With stops or in ORDER_EDIT only the departure row is shown; without stops, the
                // destination row, swap and add need canCreateOrderNowAsync.
                if (workMode == WorkMode.USUAL) {
                    if (!OrderFacade.getInstance().hasStops()) {
                        departureContainer.addView(arrivalAddressView);

                        // The read-only view goes into arrivalContainer so the destination stays
                        // visible beside the departure being edited.
                        if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
                            arrivalContainer.addView(departureAddressView);
                        }

                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(VISIBLE);

                        if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
                            arrivalContainer.setVisibility(VISIBLE);

                            // INVISIBLE rather than GONE keeps the add button's space, so the row
                            // layout does not shift.
                            if (OrderFacade.getInstance().isAutoCrewSearch()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                    } else {
                        departureContainer.addView(arrivalAddressView);
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(GONE);
                        addButton.setVisibility(GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(arrivalAddressView);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }

                SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);

                break;
            // STOP labels the edit view with the current status code as its stop index and hides
            // the departure row.
            case STOP:
                if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
                    int unprocessedIndex = OrderFacade.getInstance().getCurrentStatusCode();
                    arrivalAddressView.setStopIndex(unprocessedIndex);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(arrivalAddressView);
                } else {
                    arrivalContainer.addView(arrivalAddressView);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                }

                SavedAddressesProvider.getInstance().setState(PointFocus.ARRIVAL);

                break;
            case ARRIVAL:
                // Without canCreateOrderNowAsync no view is added in ARRIVAL, so arrivalContainer
                // is shown empty and setArrivalAddress finds no child.
                if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
                    if (workMode == WorkMode.USUAL) {
                        if (!OrderFacade.getInstance().hasStops()) {
                            departureContainer.addView(departureAddressView);
                            arrivalContainer.addView(arrivalAddressView);

                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);

                            if (OrderFacade.getInstance().isAutoCrewSearch()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.addView(arrivalAddressView);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(arrivalAddressView);
                        departureContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                    }

                    SavedAddressesProvider.getInstance().setState(PointFocus.ARRIVAL);
                } else {
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }

                break;
        }
    }

    /**
     * Favorites require a stored phone and USUAL mode; the button is hidden when editing an
     * existing order.
     */
    public final void updateFavoriteVisibility() {
        final AuthManager authManager = AuthManager.getInstance();
        final boolean phoneStored = authManager.hasStoredPhone();

        favoriteButton.setVisibility((phoneStored && workMode == WorkMode.USUAL) ? VISIBLE : GONE);
    }

    public final void showSearchProgressOnText(String query) {
        ((AddressNameEditView) arrivalAddressView).setLoading(true);
    }

    public final void resetEditedFlag() {
        if (arrivalAddressView instanceof AddressNameEditView) {
            ((AddressNameEditView) arrivalAddressView).setEditedByUser(false);
        }
    }

    /**
     * Each attach sets up the session; everything created here is torn down in
     * onDetachedFromWindow.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cache and both processors are created before the subscribe calls, which return
        // without subscribing while the processors are null.
        cachedAddresses = new ArrayList<>();
        searchSubject = PublishProcessor.create();
        tmSearchSubject = PublishProcessor.create();
        registerLayoutListener();
        subscribeArrivalSearch();
        observeAddressSubmit();
        observeAddressClear();
        subscribeSearch();
        subscribeTmSearch();
        loadSavedAddresses(true);
        resetEditedFlag();
        updateFavoriteVisibility();
        addressChangeAllowed = true;
        needToSetDest = true;

        // POI search is turned off 1500 ms after attach.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> clearSearchOnStart(), 1500);

        // The first panel refresh waits 500 ms so it runs after layout, which showAlert requires.
        new Handler(Looper.getMainLooper()).postDelayed(MenuComboAddressesView.this::refreshIfVisible, 500L);
    }

    /**
     * Ends the session: subscriptions, the layout listener and the search state are released so
     * the next attach starts clean.
     */
    @Override public void onDetachedFromWindow() {
        final OrderFacade facade = OrderFacade.getInstance();
        facade.setNotifyOnCrewAssigned(false);

        // clear() disposes the current chains but keeps the container usable, so the next attach
        // can add new chains; dispose() would make later additions be disposed at once.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }

        removeLayoutListener();

        // Reporting both directions as scrollable resets the host's scroll-dependent UI once the
        // panel is gone.
        if (listener != null) {
            listener.onScrollStateChanged(true, true);
        }

        GeocodingManager.getInstance().setLastSearchText(null);

        placeId = null;
        searchSubject = null;
        tmSearchSubject = null;
        selectedSuggested = null;
        skipAddressSaveFlag = true;
        searchString = null;
        cachedAddresses = null;

        updateFavoriteButtonPosition();

        super.onDetachedFromWindow();
    }

    /**
     * Shows saved addresses, filtered by city, followed by history. When both lists are empty, the
     * list is hidden, and suggestions count as loaded either way.
     */
    public final void updateSuggestionList() {
        if ((historyAddresses == null || historyAddresses.isEmpty()) && (savedAddresses == null || savedAddresses.isEmpty())) {
            addressAdapter.setAddresses(new ArrayList<>());
            addressAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(GONE);

            suggestionsLoaded = true;

            scheduleScrollCheck();
            updateFavoriteVisibility();

            return;
        }

        final ArrayList items = new ArrayList<>();

        // With no selected city, every saved address is shown without filtering.
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            final VtmCityManager vtmManager = VtmCityManager.getInstance();
            final CityInfo city = vtmManager.getSelectedCity();

            if (city != null) {
                List filtered = new ArrayList<>();

                for (Object obj : savedAddresses) {
                    DisplayingAddress address = (DisplayingAddress) obj;

                    // Null entries and missing names are dropped, and so is an address whose
                    // subtitle names a different known city. With "Springfield" selected,
                    // "Shelbyville" is dropped, but a subtitle that names no known city is kept.
                    if (address == null
                            || city.getName() == null
                            || address.getSubtitle() == null
                            || (!city.getName().trim().equalsIgnoreCase(address.getSubtitle().trim()) && vtmManager.hasCityWithName(address.getSubtitle()))
                    ) {
                        continue;
                    }

                    filtered.add(address);
                }

                items.addAll(filtered);
            } else {
                items.addAll(savedAddresses);
            }
        }

        // History follows saved addresses and is never city-filtered.
        if (historyAddresses != null && !historyAddresses.isEmpty()) {
            items.addAll(historyAddresses);
        }

        addressAdapter.setAddresses(items);
        recyclerView.setVisibility(VISIBLE);
        addressAdapter.notifyDataSetChanged();

        suggestionsLoaded = true;

        scheduleScrollCheck();
        updateFavoriteVisibility();
    }

    public final void hideSearchProgressOnText(ArrayList results) {
        ((AddressNameEditView) arrivalAddressView).setLoading(false);
    }

    /**
     * Swap is enabled only with more than one address; without an uncreated order the button state
     * is left as it is.
     */
    public final void updateSwapButtonState() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            List addresses = uncreatedOrder.getAddresses();
            boolean hasMultipleAddresses = (addresses != null && addresses.size() > 1);

            setDepartureButtonEnabled(hasMultipleAddresses);
        }
    }

    /**
     * Renders typed-search results and caches them for showAlert. cachedAddresses must be
     * non-null, which holds only between attach and detach.
     */
    public final void onRecentAddressesLoaded(ArrayList addresses) {
        suggestionsLoaded = true;

        if (addresses == null) {
            return;
        }

        suggestedList = addresses;
        final List displayItems = new ArrayList<>();

        for (Object obj : addresses) {
            SuggestedAddress address = (SuggestedAddress) obj;
            displayItems.add(new DisplayingAddress(address));
        }

        // The cache is refilled in place and the adapter gets its own copy, so adapter changes
        // never alter the cache.
        cachedAddresses.clear();
        cachedAddresses.addAll(displayItems);

        // Unlike showSuggestions, placeId is kept here, so a following search can still use it.
        addressAdapter.setAddresses(new ArrayList<>(displayItems));
        addressAdapter.notifyDataSetChanged();

        scheduleScrollCheck();

        if (displayItems.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            recyclerView.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }

        lastStreetAddress = null;
    }

    /**
     * The status code becomes the destination count, which is the index one past the last
     * destination.
     */
    public final void updateOrderDestinationCount() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            int destCount = uncreatedOrder.getDestinationAddressesCount();
            OrderFacade.getInstance().setCurrentStatusCode(destCount);
        }
    }

    /**
     * Same cleanup as onSearchError, except that the place id is kept.
     */
    public final void onSearchFailed(Throwable throwable) {
        suggestionsLoaded = true;

        ((AddressNameEditView) arrivalAddressView).setLoading(false);

        ErrorLogger.getInstance().log(throwable);

        lastStreetAddress = null;
    }

    /**
     * All five parts of the GPS block switch together, so no partial block is ever shown.
     */
    public final void setGpsBlockVisibility(boolean isVisible) {
        int flag = isVisible ? VISIBLE : GONE;

        gpsIcon.setVisibility(flag);
        gpsTitle.setVisibility(flag);
        gpsSubtitle.setVisibility(flag);
        gpsClickable.setVisibility(flag);
        gpsDelimiter.setVisibility(flag);
    }

    public void setCanSendFinishViewEvent(boolean value) {
        canSendFinishViewEvent = value;
    }

    /**
     * Nulling updatedOrder keeps one edit target; the dispatch methods check specialOrder first in
     * any case.
     */
    public void setCreatedSpecialOrder(JaldaToOrder2 order) {
        updatedOrder = null;
        specialOrder = order;
    }

    /**
     * The listener learns at once whether a stop is being edited; the panel itself changes only at
     * the next showAlert.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;

        if (listener != null) {
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
        }
    }

    /**
     * Dims the GPS block to 40% and blocks its clicks while disabled.
     */
    public void setEnableGpsBlock(boolean isEnabled) {
        float alpha = isEnabled ? 1.0f : 0.4f;

        gpsIcon.setAlpha(alpha);
        gpsTitle.setAlpha(alpha);
        gpsSubtitle.setAlpha(alpha);
        gpsClickable.setAlpha(alpha);
        gpsDelimiter.setAlpha(alpha);
        gpsClickable.setEnabled(isEnabled);
        gpsClickable.setClickable(isEnabled);
        gpsClickable.setFocusable(isEnabled);

        // Only the first address view that is an AddressNameEditView gets the loading state, shown
        // while the block is disabled.
        if (departureAddressView instanceof AddressNameEditView) {
            ((AddressNameEditView) departureAddressView).setLoading(!isEnabled);
        } else if (arrivalAddressView instanceof AddressNameEditView) {
            ((AddressNameEditView) arrivalAddressView).setLoading(!isEnabled);
        }
    }

    /**
     * Focus is forwarded to the edit view and super is not called, so the panel itself never
     * changes focusability.
     */
    @Override public void setFocusable(boolean focusable) {
        if (arrivalAddressView != null) {
            arrivalAddressView.setFocusable(focusable);
        }
    }

    public void setListener(ComboAddressesListener listener) {
        this.listener = listener;
    }

    public void setNeedToSetDest(boolean status) {
        needToSetDest = status;
    }

    public void setReturnToTrack(boolean status) {
        returnToTrack = status;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    public void setSearchStr(String searchStr) {
        searchString = searchStr;
    }

    /**
     * Nulling specialOrder keeps one edit target for the dispatch methods.
     */
    public void setUpdatedOrder(UpdatedOrder order) {
        specialOrder = null;
        updatedOrder = order;
    }

    /**
     * The mode is also forwarded to both address views so their own behavior follows the panel.
     */
    public void setWorkMode(WorkMode mode) {
        workMode = mode;

        if (departureAddressView != null) {
            departureAddressView.setWorkMode(mode);
        }

        if (arrivalAddressView != null) {
            arrivalAddressView.setWorkMode(mode);
        }
    }

    /**
     * Keeps the list and favorite button above the soft keyboard by measuring how much of the
     * screen the window can currently show.
     */
    public final void updateListMargins() {
        if (!isShown()) {
            return;
        }

        final int screenHeight = this.screenHeight;
        final Rect visibleBounds = new Rect();
        // getContext() must be a AppCompatActivity here; any other context makes this cast throw
        // ClassCastException.
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        final Window window = activity.getWindow();
        final View source = window.getDecorView();

        // The visible frame shrinks when the keyboard is open, so screen height minus frame height
        // gives the keyboard height.
        source.getWindowVisibleDisplayFrame(visibleBounds);

        // Example: screenHeight 2400 and a visible frame 1500 tall give a 900 offset; a closed
        // keyboard gives 0 after clamping.
        final int visibleHeight = visibleBounds.bottom - visibleBounds.top;
        final int keyboardHeight = screenHeight - visibleHeight;
        final int bottomOffset = Math.max(0, keyboardHeight);

        // Layout is only requested when the offset changed, so steady layout passes cost nothing.
        if (bottomOffset != lastBottomOffset) {
            final ViewGroup.MarginLayoutParams listParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();

            if (listParams != null) {
                // On API 36 and later the list margin excludes the navigation and status bar
                // heights: offset 900, navigation 120 and status 80 give 700.
                if (Build.VERSION.SDK_INT >= 36) {
                    int navigationBarOffset = ScreenUtils.getNavigationBarHeight(getContext());
                    int statusBarOffset = ScreenUtils.getStatusBarHeight(getContext());
                    listParams.bottomMargin = bottomOffset - navigationBarOffset - statusBarOffset;
                } else {
                    listParams.bottomMargin = bottomOffset;
                }

                recyclerView.setLayoutParams(listParams);
                recyclerView.requestLayout();
            }

            final ViewGroup.MarginLayoutParams favoriteParams = (ViewGroup.MarginLayoutParams) favoriteButton.getLayoutParams();

            if (favoriteParams != null) {
                int navigationBarOffset = 0;

                // On API 36 and later half the navigation bar height is taken off: offset 900 with
                // a 120 navigation bar gives 840.
                if (Build.VERSION.SDK_INT >= 36) {
                    navigationBarOffset = ScreenUtils.getNavigationBarHeight(getContext()) / 2;
                }

                favoriteParams.bottomMargin = bottomOffset - navigationBarOffset;

                favoriteButton.setLayoutParams(favoriteParams);
                favoriteButton.requestLayout();
            }
        }

        // Stored even when nothing changed, so the next pass compares against the latest
        // measurement.
        lastBottomOffset = bottomOffset;
    }

    /**
     * Only the map button of the row being edited is visible; STOP uses the arrival one.
     */
    public final void updateSearchOnMapButtons() {
        if (displayType == DisplayType.DEPARTURE) {
            departureSearchOnMapButton.setVisibility(VISIBLE);
            arrivalSearchOnMapButton.setVisibility(GONE);
        } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
            arrivalSearchOnMapButton.setVisibility(VISIBLE);
            departureSearchOnMapButton.setVisibility(GONE);
        }
    }

    /**
     * Handles a tap on a suggestion row. Streets enter house mode, place-id picks re-run the
     * street search, and addresses that may have entrances start an entrance lookup; anything else
     * is applied directly.
     */
    public final void onSuggestionClick(GeocodingManager geocoding, OrderFacade facade, int index) {
        // A click enables empty-address checks in setArrivalFromAddress and stops empty text from
        // clearing addresses in applyAddressChanges.
        skipAddressSaveFlag = false;
        emptyQueryFlag = true;
        geocoding.setCacheEnabled(false);

        // The change is reported before the pick is resolved; in ORDER_EDIT the listener is told
        // later by applySelectedAddress.
        if (listener != null && workMode != MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            listener.onAddressChanged();
        }

        // With no search results on screen the rows come from saved and history data, so
        // suggestedList is rebuilt from the adapter to keep positions aligned.
        if (suggestedList == null || suggestedList.isEmpty()) {
            suggestedList = new ArrayList<>();
            List serialized = addressAdapter.getAddresses();
            List addresses = toSuggestedAddresses(serialized);

            suggestedList.addAll(addresses);
        }

        // Set before the bounds check, so an out-of-range tap still marks a click as pending.
        searchPending = true;

        // A position past the list, for example after a refresh shrank it, is ignored.
        if (index >= suggestedList.size()) {
            return;
        }

        SuggestedAddress suggested = (SuggestedAddress) suggestedList.get(index);

        // The place id toggles: the first click stores the suggestion's id, and a click while one
        // is stored clears it.
        if (geocoding.isGoogleSearchSupported()) {
            if (placeId == null) {
                placeId = suggested.getPlaceId();
            } else {
                placeId = null;
            }
        }

        // A street from TAXI_MASTER, LOCAL, GOOGLE or DOUBLE_GIS enters house mode; other sources
        // only show the street in the field.
        if (suggested.isStreet()) {
            boolean needsHousesSearch = (suggested.getGeocodingType() == GeocodingFacade.GeocodingSource.TAXI_MASTER
                    || suggested.getGeocodingType() == GeocodingFacade.GeocodingSource.LOCAL
                    || suggested.getGeocodingType() == GeocodingFacade.GeocodingSource.GOOGLE
                    || suggested.getGeocodingType() == GeocodingFacade.GeocodingSource.DOUBLE_GIS
            );

            if (needsHousesSearch) {
                lastStreetAddress = suggested;
                needHouseSearch = true;
            } else {
                lastStreetAddress = null;
                needHouseSearch = false;
            }

            // House search is requested for every street pick, whatever its source.
            suggested.setNeedToSearchHouses(true);
            geocoding.setLastSearchText(suggested.getCity());

            arrivalAddressView.setSelectedAddress(suggested);
            arrivalAddressView.showAlert();

            setAddButtonEnabled(true);

            selectedSuggested = null;
        } else if (hasPlaceId()) {
            geocoding.setLastSearchText(suggested.getCity());
            setAddButtonEnabled(true);

            selectedSuggested = null;

            if (searchSubject != null) {
                searchSubject.onNext(arrivalAddressView.getAddressTitle());
            }
        } else if (GeocodingManager.getInstance().isEntrancePointSupported()
                && !suggested.isEntranceAddress()
                && suggested.getDatabaseId() == null
        ) {
            // An address that is not an entrance and has no database id is kept as
            // selectedSuggested; its text is pushed to the entrance lookup only when it has
            // coordinates.
            geocoding.setLastSearchText(suggested.getCity());
            setAddButtonEnabled(true);

            selectedSuggested = suggested;

            // Pushing getTmAddress starts the entrance chain; if the lookup finds nothing,
            // showSearchResults applies the address itself.
            if (tmSearchSubject != null && suggested.withCoordinates()) {
                tmSearchSubject.onNext(selectedSuggested.getTmAddress());
            }
        } else {
            // Entrance rows, stored addresses and anything else are applied at once.
            applySelectedAddress(suggested);
        }

        // Reached for every in-range click; later typed text is not saved as a departure until
        // addressChangeAllowed is true again.
        arrivalAddressView.refreshState();
        addressChangeAllowed = false;
    }

    /**
     * Writes a departure into the uncreated order through OrderFacade, tagged "search", then
     * updates entrance points and tells the listener.
     */
    public final void setDepartureFromAddress(SuggestedAddress suggested) {
        AddressBeforeCreating address = new AddressBeforeCreating(suggested, "search");
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        List addresses = (order != null) ? order.getAddresses() : new ArrayList<>();

        // An empty departure after a finished search drops the first order address, so the next
        // one becomes the departure: [A, B, C] becomes [B, C]. With no order the list is empty and
        // this is skipped.
        if (addresses != null
                && addresses.size() > 1
                && address.isEmptyAddress()
                && searchFinishedFlag
        ) {
            addresses = addresses.subList(1, addresses.size());

            if (order != null) {
                order.setAddresses(addresses);
            }

            return;
        }

        // When OrderSettings does not allow empty required addresses, an empty departure is
        // ignored.
        if (!OrderSettings.isAllowEmptyRequiredAddresses()) {
            if (address.isEmptyAddress()) {
                return;
            }
        }

        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();

        // Equal addresses are not stored again, but the entrance update and listener call below
        // still run.
        if (departure == null || !departure.equals(address)) {
            OrderFacade.getInstance().setDepartureAddressChecked(address);
        }

        // Entrance points are matched against the new departure even when it was not stored.
        updateEntrancePoints(address);

        if (listener != null) {
            listener.notifyAddressUpdated(lastSearchText);
        }
    }

    public final void setSearchOnMapIcons(Drawable searchOnMapIcon) {
        if (departureSearchOnMapButton != null) {
            departureSearchOnMapButton.setImageDrawable(searchOnMapIcon);
        }

        if (arrivalSearchOnMapButton != null) {
            arrivalSearchOnMapButton.setImageDrawable(searchOnMapIcon);
        }
    }

    /**
     * Writes an arrival to the target chosen by workMode and then marks entrance points against
     * it.
     */
    public final void setArrivalFromAddress(AddressBeforeCreating address) {
        // Skipped after applySelectedAddress has stored a pick in ARRIVAL mode.
        if (!needToSetDest && displayType == DisplayType.ARRIVAL) {
            return;
        }

        // After a suggestion click, an empty arrival is rejected while the map is on and settings
        // forbid empty required addresses.
        if (!skipAddressSaveFlag && OrderFacade.getInstance().isMapEnabled()
                && !OrderSettings.isAllowEmptyRequiredAddresses()
                && address.isEmptyAddress()
        ) {
            return;
        }

        // In USUAL mode the uncreated order from OrderFacade must exist; the index is clamped so a
        // status code of -1 writes to destination 0.
        if (workMode == WorkMode.USUAL) {
            int arrivalIndex = OrderFacade.getInstance().getCurrentStatusCode();
            arrivalIndex = Math.max(0, arrivalIndex);
            OrderFacade.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(address, arrivalIndex);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            // In ORDER_EDIT the updated order's selected arrival index or the special order's
            // unprocessed count chooses the slot.
            if (updatedOrder != null) {
                int arrivalIndex = updatedOrder.getSelectedArrivalIndex();
                updatedOrder.setDestinationAddressAtIndex(address, arrivalIndex);
            } else if (specialOrder != null) {
                int unprocessedIndex = specialOrder.getUnprocessedOrdersCount();
                specialOrder.setAddressAt(address, unprocessedIndex);
            }
        }

        updateEntrancePoints(address);
    }

    /**
     * Paired with removeLayoutListener on detach so only one registration exists per attach.
     */
    public final void registerLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * No view check is needed before posting, because setSearchOnMapIcons checks both buttons.
     */
    public final void updateSearchOnMapIcon() {
        Drawable searchOnMapIcon = getSearchOnMapDrawable();

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setSearchOnMapIcons(searchOnMapIcon));
        }
    }

    /**
     * Replaces the order's addresses with a two-element list [last, first] and animates the rows;
     * intermediate stops are not kept: [A, B, C] becomes [C, A].
     */
    public final void swapAddresses() {
        final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        List addresses;

        if (order != null) {
            addresses = order.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                AddressBeforeCreating departure = (AddressBeforeCreating) addresses.get(0);
                // With a single address the arrival is a new empty AddressBeforeCreating, so [A]
                // becomes [empty, A].
                AddressBeforeCreating arrival = (addresses.size() > 1)
                        ? (AddressBeforeCreating) addresses.get(addresses.size() - 1)
                        : new AddressBeforeCreating();

                // A new list is built rather than reordering the one returned by getAddresses.
                addresses = new ArrayList<>();
                addresses.add(arrival);
                addresses.add(departure);

                order.setAddresses(addresses);
                OrderFacade.getInstance().setUncreatedOrder(order);

                logSwapEvent();
                // The uncreated track is cleared because the route it was built for has changed
                // direction.
                OrderFacade.getInstance().clearUncreatedTrack();

                addressChangeAllowed = false;
            }
        }

        // The animation and display flip run even without an order; toggleDisplayType runs when
        // the animation finishes.
        animationHelper.animateSwap(departureContainer, arrivalContainer, this::toggleDisplayType);
    }

    /**
     * Clear events from the edit view go to onAddressCleared on the main thread; errors are only
     * logged.
     */
    public final void observeAddressClear() {
        if (arrivalAddressView instanceof AddressNameEditView) {
            final ErrorLogger errorLogger = ErrorLogger.getInstance();
            Disposable disposable = ((AddressNameEditView) arrivalAddressView).getAddressClearObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(address -> onAddressCleared((SuggestedAddress) address),
                            throwable -> errorLogger.log((Throwable) throwable));
            disposables.add(disposable);
        }
    }

    public final void setGpsIcon(Drawable gpsIcon) {
        this.gpsIcon.setImageDrawable(gpsIcon);
    }

    /**
     * In multi-stop mode swap, add and the arrival row are hidden after each refresh.
     */
    public final void hideArrivalIfNeeded() {
        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            arrivalContainer.post(MenuComboAddressesView.this::hideAllAddButtons);
        }
    }

    /**
     * Submits are throttled, empty titles are normalized by ensureTitle and the result goes to
     * onAddressSubmitted; errors are logged and end the subscription.
     */
    public final void observeAddressSubmit() {
        if (arrivalAddressView instanceof AddressNameEditView) {
            Disposable disposable = ((AddressNameEditView) arrivalAddressView).getAddressSubmitObservable()
                    .filter(address -> isClickAllowed((SuggestedAddress) address))
                    .map(address -> ensureTitle((SuggestedAddress) address))
                    .subscribe(address -> onAddressSubmitted((SuggestedAddress) address),
                            throwable -> logError((Throwable) throwable));
            disposables.add(disposable);
        }
    }

    /**
     * Same pattern as the other icon loaders: build the cached drawable, then set it on the UI
     * thread when the host is an AppCompatActivity.
     */
    public final void loadGpsIcon() {
        Drawable gpsIconDrawable = getGPSDrawable();

        if (getContext() instanceof AppCompatActivity) {
            if (gpsIcon != null) {
                ((AppCompatActivity) getContext()).runOnUiThread(() -> setGpsIcon(gpsIconDrawable));
            }
        }
    }

    public final void setSwapIcon(Drawable swapIcon) {
        swapButton.setImageDrawable(swapIcon);
    }

    /**
     * Handles the edit view's clear button only when a listener is set: the search panel closes,
     * the spinner stops and the GPS block becomes usable again.
     */
    public final AddressNameEditView.AddressEditListener clearListener = new AddressNameEditView.AddressEditListener() {
        @Override public void onClearRequested() {
            if (listener != null) {
                listener.closeSearchPanel();
                ((AddressNameEditView) arrivalAddressView).setLoading(false);
                setEnableGpsBlock(true);
            }
        }
    };

    @Keep
    public enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    /**
     * USUAL edits the uncreated order held by OrderFacade; ORDER_EDIT edits updatedOrder or
     * specialOrder and hides swap, add and favorites.
     */
    @Keep
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * Callbacks to the host screen. Every call in the panel checks the listener for null, so the
     * panel works, with no navigation, before one is set.
     */
    public interface ComboAddressesListener {
        void onAddressChanged();

        void onCityChanged(CityInfo city);

        void onDisplayTypeChanged();

        void openFavorites();

        void openSearchScreen();

        void setSearchText(PointFocus addressType, String query);

        void notifyAddressUpdated(String query);

        void openDestinationSearch();

        void setStopEditedFlag(boolean isStopEdited);

        void openRouteStops();

        void openGpsSearch();

        void closeSearchPanel();

        /**
         * Called from scroll events with fits-on-screen lists reported as scrollable down, from
         * notifyScrollState with raw values, and with true for both on detach.
         */
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
