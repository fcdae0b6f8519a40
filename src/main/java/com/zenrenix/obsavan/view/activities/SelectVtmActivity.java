/*
 * Shows a list of VTM entries narrowed to one city, lets the user pick one, and then opens
 * TaxiCompanyActivity with an optional departure address as JSON. The static launchers first set
 * the shared isInitialSelection flag and VtmCityManager's pending-sync flag, then start the
 * screen. onCreate wires the views and fills the list. A tap on an item waits 150 ms, then saves
 * the VTM and its matching city into VtmCityManager and reloads the list. Outside initial
 * selection, it can also reverse-geocode the city circle's center through RxJava to fill
 * addressJson. VtmCityManager holds the selection state shared with other screens.
 */
package com.zenrenix.obsavan.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.ConnectivityActivity;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import app.ui.VtmAdapter;
import app.analytics.AnalyticsManager;
import company.cache.TaxiCompanyRepository;
import connection.NetworkErrorListener;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import logging.ErrorLogger;
import map.markers.PinIconFactory;
import app.push2.PushMessageHandler;
import obsavan.analytics.Screens;
import app.map.descriptor.ButtonStyle;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import theme.DarkModeHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.vtm.selection.VtmCityManager;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import com.bumptech.glide.Glide;

/**
 * Implements NetworkErrorListener so that the error dialog shown for an empty list can call back
 * into the reload, call-office, support and close handlers below.
 */
public class SelectVtmActivity extends ConnectivityActivity implements NetworkErrorListener {

    public RecyclerView recyclerView;
    public VtmAdapter vtmAdapter;
    public TopBarView topBarView;
    public Button selectButton;
    /**
     * Starts as an empty list, so size and isEmpty checks made before loading never meet null.
     * loadVtmList replaces it as a whole.
     */
    public List<VtmInfo> vtmList = Collections.emptyList();
    /**
     * The VTM the select button acts on. onCreate loads it from the manager and saveSelectedVtm
     * replaces it. The button is enabled only while it is non-null.
     */
    public VtmInfo selectedVtmInfo;
    public ProgressBar progressBar;
    public View workInProgressBackground;
    /**
     * Holds the one geocoding subscription in flight. requestAddress replaces it and onDestroy
     * disposes it.
     */
    public Disposable loadingDisposable;
    /**
     * Gson JSON of an AddressBeforeCreating, set only when a geocoding result has a non-empty
     * city. It is cleared when the tapped city has no circle center, and it may still be null when
     * passed on as the departure.
     */
    public String addressJson;
    /**
     * These two statics are copied into SelectCityActivity's static fields when back is pressed
     * during a pending sync. onDestroy nulls selectedCity.
     */
    public static VtmInfo selectedVtm;
    public static CityInfo selectedCity;
    /**
     * Set to true after an item tap, which has already saved the VTM. onSelectClicked then skips
     * saving it again.
     */
    public boolean isCityChosen;
    /**
     * Static, so it is shared by every launch. While it is true, an item tap never geocodes. Only
     * openSelectVtmWithoutCityCircle sets it to false, and onDestroy resets it to true.
     */
    public static boolean isInitialSelection = true;

    /**
     * Plain launch without a pending sync, so the system back button simply finishes.
     */
    public static void openSelectVtm(Context context) {
        isInitialSelection = true;
        VtmCityManager.getInstance().setPendingSync(false);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as openSelectVtm except pending sync is on, so back returns the user to
     * SelectCityActivity.
     */
    public static void openSelectVtmWithGps(Context context) {
        isInitialSelection = true;
        VtmCityManager.getInstance().setPendingSync(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Copies the manager's current city into last selected city, so loadVtmList filters by that
     * city instead of by device location.
     */
    public static void openSelectVtmWithLastCity(Context context) {
        isInitialSelection = true;
        VtmCityManager.getInstance().setPendingSync(false);
        CityInfo lastSelectedCity = VtmCityManager.getInstance().getSelectedCity();
        VtmCityManager.getInstance().setLastSelectedCity(lastSelectedCity);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * The only launcher that clears isInitialSelection. A tap on a VTM whose city has a circle
     * center then geocodes that center to prefill the departure.
     */
    public static void openSelectVtmWithoutCityCircle(Context context) {
        isInitialSelection = false;
        VtmCityManager.getInstance().setPendingSync(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Leaves the manager's pending-sync flag as it already was.
     */
    public static void openSelectVtmPlain(Context context) {
        isInitialSelection = true;
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        findViews();

        // findViews has already run with this field still null, so the select button state is
        // set again once the saved VTM is loaded.
        selectedVtmInfo = VtmCityManager.getInstance().getSelectedVtm();
        selectButton.setEnabled(selectedVtmInfo != null);
        isCityChosen = false;

        setupTopBar();
        setupSelectButton();
        // Must run before loadVtmList, which pushes the list into vtmAdapter; the adapter is
        // created here.
        setupRecycler();
        loadVtmList();

        setOverScrollModeCompat(recyclerView);
        setupBackPressed();

        applySystemBarsAppearance();
        setupEdgeInsets();
    }

    private void setupBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Clears the manager's last VTM and city so the next launch does not filter its
                // list by them. The top bar's back button does not clear them.
                VtmCityManager.getInstance().setLastSelectedVtm(null);
                VtmCityManager.getInstance().setLastSelectedCity(null);

                // During a pending sync the user goes back to city selection, which receives this
                // class's static city and VTM.
                if (VtmCityManager.getInstance().isPendingSync()) {
                    SelectCityActivity.selectedCity = selectedCity;
                    SelectCityActivity.selectedVtm = selectedVtm;
                    SelectCityActivity.startForSelection(SelectVtmActivity.this);
                    finish();
                }

                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops Glide's in-memory image cache when the screen goes away.
        Glide.get(this).clearMemory();
        // Restores the default, so the next launch counts as an initial selection unless its
        // launcher changes this.
        isInitialSelection = true;
        // Stops a pending geocoding result from reaching the callbacks after the activity is
        // destroyed.
        if (loadingDisposable != null) {
            loadingDisposable.dispose();
            loadingDisposable = null;
        }
        selectedCity = null;
        super.onDestroy();
    }

    private void setupTopBar() {
        topBarView.setBackButtonFlags(true, false);
        // This back button only finishes. Unlike the system back callback, it leaves the manager's
        // last selections in place.
        topBarView.setClickListener(this::onCancelClicked);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.nav_item_select_company));
        topBarView.configureTitleView();

        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.showAlert();
    }

    public final void setupSelectButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onSelectClicked);
    }

    private void setupRecycler() {
        vtmAdapter = new VtmAdapter();
        // Clicks go through onVtmClickDelayed, so each selection runs 150 ms after the tap.
        vtmAdapter.setOnItemClickListener(this::onVtmClickDelayed);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(vtmAdapter);
    }

    private void findViews() {
        topBarView = findViewById(com.zenrenix.obsavan.R.id.top_bar_view);
        selectButton = findViewById(com.zenrenix.obsavan.R.id.select_vtm_button);

        selectButton.setEnabled(selectedVtmInfo != null);

        workInProgressBackground = findViewById(com.zenrenix.obsavan.R.id.work_in_progress_background);
        progressBar = findViewById(com.zenrenix.obsavan.R.id.work_in_progress_progress);

        recyclerView = findViewById(com.zenrenix.obsavan.R.id.select_vtm_recycler);
    }

    private void onCancelClicked(View view) {
        finish();
    }

    /**
     * Picks the filtering city in this order: the last selected city, then the city found from
     * location, then the manager's selected city. With none of them, the full VTM list is shown.
     */
    private void loadVtmList() {
        CityInfo lastSelectedCity = VtmCityManager.getInstance().getLastSelectedCity();

        if (lastSelectedCity != null) {
            vtmList = VtmCityManager.getInstance().getVtmsContainingCity(lastSelectedCity);
        } else {
            CityInfo cityOfLocation = detectCityByLocation();
            // findCity can match nothing and return null; the manager's selected city is tried
            // next.
            if (cityOfLocation == null) {
                cityOfLocation = VtmCityManager.getInstance().getSelectedCity();
            }
            if (cityOfLocation != null) {
                vtmList = VtmCityManager.getInstance().getVtmsContainingCity(cityOfLocation);
            } else {
                vtmList = VtmCityManager.getInstance().getVtmList();
            }
        }

        if (!vtmList.isEmpty()) {
            // Every item's selected flag is rewritten by key equality, which clears earlier marks.
            // With no selected VTM the flags are left as they are.
            if (selectedVtmInfo != null) {
                for (VtmInfo vtm : vtmList) {
                    vtm.setSelected(selectedVtmInfo.getKey().equals(vtm.getKey()));
                }
            }

            vtmAdapter.setVtms(vtmList);
        } else {
            // An empty list shows the network error dialog. Its reload callback runs this method
            // again.
            showNetworkErrorDialog(this);
        }
    }

    private void reportScreenOpened() {
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.SELECT_VTM, getClass(), new Bundle());
    }

    @Override
    public void onResume() {
        // Reports the screen on every resume, including returns from other screens.
        reportScreenOpened();
        super.onResume();
    }

    public final void onSelectClicked(View view) {

        // Does nothing until a VTM has been chosen.
        if (selectedVtmInfo != null) {
            // When the screen opened with a saved VTM and no item was tapped, the saved VTM is
            // saved again by its list index. findSelectedVtmIndex gives 0 when the key is not
            // found, so the first item is saved then.
            if (!isCityChosen) saveSelectedVtm(findSelectedVtmIndex());
            // addressJson is null unless geocoding produced an address with a city.
            TaxiCompanyActivity.startWithDeparture(this, addressJson);
            PushMessageHandler.getInstance().resetDispatch();
            finish();
        }
    }

    public final void onVtmItemSelected(int position) {
        // cityInfo defaults to the manager's selected city. It is replaced by the VTM's own city
        // with the same name, so the circle data comes from the VTM.
        CityInfo anotherCity = VtmCityManager.getInstance().getSelectedCity();
        CityInfo cityInfo = anotherCity;
        // The tap is handled 150 ms late and the list may have been reloaded in between, so
        // out-of-range positions are ignored.
        if (vtmList == null || position >= vtmList.size()) return;
        VtmInfo vtmInfo = vtmList.get(position);
        if (vtmInfo != null) {
            List<CityInfo> cities = vtmInfo.getCities();
            if (!ArrayUtils.isNullOrEmpty(cities)) {
                for (CityInfo cityOfVtm : cities) {
                    if (anotherCity != null && cityOfVtm != null && cityOfVtm.getName() != null && cityOfVtm.getName().equals(anotherCity.getName())) {
                        cityInfo = cityOfVtm;
                        break;
                    }
                }
            }
        }

        // Initial selection, or no city at all, means save and refresh only, with no geocoding.
        // For example, after openSelectVtmWithoutCityCircle with a city whose circle has a center,
        // the second branch runs and geocodes that center.
        if (isInitialSelection || cityInfo == null) {
            saveSelectedVtm(position);
            selectButton.setEnabled(selectedVtmInfo != null);
            // saveSelectedVtm has just set the last selected city, so the reload filters by that
            // city and refreshes the selected flags.
            loadVtmList();
            vtmAdapter.notifyDataSetChanged();
            isCityChosen = true;
        } else {
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                GeoPosition geoPosition = new GeoPosition();
                geoPosition.setLatitude(cityCircle.getLatitude());
                geoPosition.setLongitude(cityCircle.getLongitude());
                saveSelectedVtm(position);
                selectButton.setEnabled(selectedVtmInfo != null);
                loadVtmList();
                vtmAdapter.notifyDataSetChanged();
                isCityChosen = true;
                requestAddress(geoPosition);
            } else {
                // Drops any earlier geocoded address, so it is not sent for a city that has no
                // center.
                addressJson = null;
                saveSelectedVtm(position);
                selectButton.setEnabled(selectedVtmInfo != null);
                loadVtmList();
                vtmAdapter.notifyDataSetChanged();
                isCityChosen = true;
            }
        }
    }

    public final void onVtmClickDelayed(int position) {
        // Handler() binds to the calling thread's looper, here the main thread. onVtmItemSelected
        // therefore runs 150 ms later on that thread.
        new Handler().postDelayed(() -> onVtmItemSelected(position), 150);
    }

    public final void requestAddress(GeoPosition location) {
        // Null or coordinate-less positions are ignored without showing progress.
        if (location != null && location.withCoordinates()) {
            showProgress();
            // Disposes the previous request, so only the latest result writes addressJson.
            if (loadingDisposable != null) {
                loadingDisposable.dispose();
            }

            // Searches on the io scheduler and delivers on the main thread, because both callbacks
            // change views.
            loadingDisposable = ((Single<List<SuggestedAddress>>) GeocodingManager.getInstance().searchNearbyAsync(location)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                            suggestedAddresses -> onSuggestedAddress(location, suggestedAddresses),
                            throwable -> onAddressError(location, throwable)
                    );
        }
    }

    public final void onSuggestedAddress(GeoPosition location, List<SuggestedAddress> suggestedAddresses) {
        hideProgress();

        SuggestedAddress addressWithoutName = null;
        // Only the first suggestion is used. With none, a coordinates-only placeholder at the
        // requested position is built.
        if (suggestedAddresses != null && !suggestedAddresses.isEmpty()) {
            addressWithoutName = suggestedAddresses.get(0);
        }

        if (addressWithoutName == null) {
            addressWithoutName = new SuggestedAddress(ObsavanApplication.instance().getString(R.string.address_view_only_coordinates));
            addressWithoutName.setLatitude(location.getLatitude());
            addressWithoutName.setLongitude(location.getLongitude());
        } else {
            // A suggestion at exactly 0,0 takes the requested coordinates instead.
            if (addressWithoutName.getLatitude() == 0 && addressWithoutName.getLongitude() == 0) {
                addressWithoutName.setLatitude(location.getLatitude());
                addressWithoutName.setLongitude(location.getLongitude());
            }
        }

        // Without a city, addressJson keeps whatever value it had before.
        if (addressWithoutName.getCity() != null && !addressWithoutName.getCity().isEmpty()) {
            AddressBeforeCreating houseAddressBeforeCreating = new AddressBeforeCreating(addressWithoutName);
            addressJson = new Gson().toJson(houseAddressBeforeCreating);
        }
    }

    /**
     * Hides progress and logs the error, leaving addressJson unchanged.
     */
    public final void onAddressError(GeoPosition location, Throwable throwable) {
        SuggestedAddress addressWithoutName = new SuggestedAddress(ObsavanApplication.instance().getString(R.string.address_view_only_coordinates));
        addressWithoutName.setLatitude(location.getLatitude());
        addressWithoutName.setLongitude(location.getLongitude());

        hideProgress();

        ErrorLogger.getLogger().logError(throwable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Syncs the stored dark-mode choice with the new night mask. SYSTEM follows both states,
        // DARK reacts only to night-yes and WHITE only to night-no. For example, DARK with
        // night-no matches no case and applies nothing, but the activity is still recreated.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO: {
                    ApplicationProvider.getInstance().setCachedValue(false);
                    DarkModeHelper.applyMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                }

                case Configuration.UI_MODE_NIGHT_YES: {
                    ApplicationProvider.getInstance().setCachedValue(true);
                    DarkModeHelper.applyMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                }
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES: {
                    ApplicationProvider.getInstance().setCachedValue(true);
                    DarkModeHelper.applyMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                }
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO: {
                    ApplicationProvider.getInstance().setCachedValue(false);
                    DarkModeHelper.applyMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                }
            }
        }
        // Cached pin icons are cleared so they are rebuilt for the new theme before recreate
        // rebuilds the screen.
        PinIconFactory.clearCache();
        applySystemBarsAppearance();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    private void showProgress() {
        // The overlay and the spinner are always shown and hidden together.
        workInProgressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        workInProgressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReloadClick() {
        // Reruns the city choice and the list fill. If the list is still empty, the dialog is
        // shown again.
        loadVtmList();
    }

    @Override
    public void onCallOfficeClick() {
        String officePhone = TaxiCompanyRepository.getInstance().getOfficePhone();
        // Dials and closes the screen only when an office phone is known; otherwise the screen
        // stays open.
        if (!TextUtils.isEmpty(officePhone)) {
            PhoneUtils.dialPhone(this, officePhone);
            finish();
        }
    }

    @Override
    public void onSupportRequested() {
        //do nothing
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    private void setupEdgeInsets() {
        // Margins are adjusted only on API level 36 and above.
        if (Build.VERSION.SDK_INT < 36) return;

        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself at the first layout, so the margins are applied
                // once.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // With the keyboard shown, the bottom margin is medium_margin plus octa_1_margin.
                // Otherwise it is the navigation bar height plus smallest_margin.
                if (isKeyboardVisible(getWindow())) {
                    float buttonMargin = getResources().getDimension(R.dimen.medium_margin) + getResources().getDimension(R.dimen.octa_1_margin);
                    ViewAnimations.setMargin(selectButton, (int) buttonMargin, ViewAnimations.MarginSide.BOTTOM);
                } else {
                    int buttonMargin = ScreenUtils.getNavigationBarHeight(SelectVtmActivity.this) + ((int) getResources().getDimension(R.dimen.smallest_margin));
                    ViewAnimations.setMargin(selectButton, buttonMargin, ViewAnimations.MarginSide.BOTTOM);
                }

                int defaultTopMargin = (int) ObsavanApplication.getApplication().getResources()
                        .getDimension(R.dimen.small_margin);
                // On the checked devices the top margin is twice small_margin; elsewhere it is
                // small_margin once.
                int topMargin = SystemUtils.hasMiuiAutoStart() || SystemUtils.isVivo() || SystemUtils.isPixel9Pro() ?
                        defaultTopMargin + (int) ObsavanApplication.getApplication().getResources()
                                .getDimension(R.dimen.small_margin) :
                        defaultTopMargin;
                ViewAnimations.setMargin(topBarView, topMargin, ViewAnimations.MarginSide.TOP);
            }
        });
    }

    /**
     * index must be within vtmList, since get is called on it directly.
     */
    public final void saveSelectedVtm(int index) {
        VtmCityManager vtmManager = VtmCityManager.getInstance();
        selectedVtmInfo = vtmList.get(index);

        vtmManager.setLastSelectedVtm(selectedVtmInfo);

        // Gets the VTM's city that equals the last selected city. When there is none, the
        // manager's city selection is left unchanged.
        CityInfo cityOfVtm = findCityInVtm(index);

        if (cityOfVtm != null) {
            vtmManager.selectCityOnly(cityOfVtm);
            vtmManager.setLastSelectedCity(cityOfVtm);
        }

        // The manager's VTM selection is locked after every save.
        vtmManager.setVtmSelectionLocked(true);
    }

    public final CityInfo detectCityByLocation() {
        Location location = LocationStore.getInstance().getLocation();
        // A zero latitude or a zero longitude counts as no fix and goes straight to the
        // selected-city fallback.
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
            // May return null when no city matches; loadVtmList then tries the selected city
            // itself.
            return LocationStore.getInstance().findCity(latitude, longitude, cities);
        }
        return VtmCityManager.getInstance().getSelectedCity();
    }

    /**
     * index must be within vtmList, since get is called on it directly.
     */
    public final CityInfo findCityInVtm(int index) {
        if (vtmList == null) return null;
        if (vtmList.get(index) == null) return null;
        List<CityInfo> vtmCities = vtmList.get(index).getCities();

        if (vtmCities != null && !vtmCities.isEmpty()) {
            CityInfo anotherCity = VtmCityManager.getInstance().getLastSelectedCity();
            for (CityInfo cityOfVtm : vtmList.get(index).getCities()) {
                // When the last selected city is null, equals returns false for every city and the
                // method returns null.
                if (cityOfVtm.equals(anotherCity)) return cityOfVtm;
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no saved VTM, its key is empty, or nothing matches. Keys are
     * compared ignoring case, so a saved key "ab" against list keys x and AB gives 1.
     */
    public final int findSelectedVtmIndex() {
        VtmInfo selectedVtm = VtmCityManager.getInstance().getSelectedVtm();
        if (selectedVtm == null) return 0;
        String vtmKey = selectedVtm.getKey();
        if (TextUtils.isEmpty(vtmKey)) return 0;

        if (vtmList == null) return 0;
        int count = vtmList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                VtmInfo vtmInfo = vtmList.get(i);
                if (vtmInfo != null && vtmInfo.getKey().equalsIgnoreCase(vtmKey)) {
                    return i;
                }
            }
        }

        return 0;
    }
}
