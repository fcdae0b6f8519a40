/*
 * Shows the cities from VtmCityManager and lets the user pick one, either by tapping it or from
 * the device location, then routes the app on from that choice. A city with several VTMs opens
 * SelectVtmActivity. In startup mode a single-VTM city goes straight to InitialActivity; otherwise
 * it is reverse-geocoded and the app restarts with that departure address. The static fields carry
 * the chosen city, the chosen VTM and the startup flag from the start methods to the instance, and
 * onDestroy clears the city and VTM. A tap runs selectCity, which 250 ms later clicks the select
 * button, so one tap both selects and confirms. Back and the top bar save put the previously
 * selected city and VTM back before finishing.
 */
package com.zenrenix.obsavan.view.activities;

import app.order.OrderFacade;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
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
import com.zenrenix.obsavan.provider.push_provider.internal.service.AgreementsLoadService;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.analytics.AnalyticsManager;
import app.map.descriptor.ButtonStyle;
import map.markers.PinIconFactory;
import app.geocoding.GeocodingManager;
import geometry.CityGeometry;
import app.location.LocationStore;
import logging.ErrorLogger;
import app.map2.MapSettings;
import obsavan.analytics.Screens;
import jaldato.JaldaToRepository;
import app.ui.CityAdapter;
import app.vtm.selection.VtmCityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

@SuppressWarnings({"FieldCanBeLocal", "UnsafeOptInUsageError"})
public class SelectCityActivity extends BaseActivity
{
    // Caller-supplied city and VTM; when left null, onCreate fills them from VtmCityManager. They
    // are handed on to SelectVtmActivity and reset to null in onDestroy, so the next screen reads
    // fresh values.
    public static VtmInfo selectedVtm;
    public static CityInfo selectedCity;
    // Set by each start method: true for selection and city change, false for auto-detect. It
    // decides whether confirming goes to InitialActivity or the GPS VTM screen, or instead
    // persists the city and reverse-geocodes it.
    public static boolean isStartupMode;

    public final boolean isSelectionLocked = false;
    // Holds the geocoding and favorite-address subscriptions; onDestroy disposes it and sets it to
    // null, so reverseGeocode and loadShortcuts must run while the activity is alive.
    public CompositeDisposable disposables5 = new CompositeDisposable();

    public Button selectButton;
    public TextView manualTitle;
    public RecyclerView cityRecycler;
    public TopBarView topBar;
    public View progressBackground;
    public ProgressBar progressBar;

    // The same list object handed to the adapter, so a click position indexes straight into it;
    // refreshCityList replaces it.
    public List cities;
    public CityAdapter cityAdapter;

    public static void startForSelection(Context context)
    {
        isStartupMode = true;
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    // Clears the pending flag, so setupTopBar gives the back button no save listener.
    public static void startForCityChange(Context context)
    {
        isStartupMode = true;
        VtmCityManager.getInstance().setCityChangePending(false);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    // Drops the cached location so detection starts from a new fix, and marks a city change as
    // pending, which makes setupTopBar attach the save listener.
    public static void startForAutoDetect(Context context)
    {
        isStartupMode = false;
        LocationStore.getInstance().clearCache();
        VtmCityManager.getInstance().setCityChangePending(true);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        // Values set by the caller win; only missing ones are taken from the manager.
        if (selectedCity == null)
        {
            selectedCity = VtmCityManager.getInstance().getSelectedCity();
        }
        if (selectedVtm == null)
        {
            selectedVtm = VtmCityManager.getInstance().getSelectedVtm();
        }

        List list = VtmCityManager.getInstance().getCities(true);
        // Marks the entry whose name equals the current city so the list shows it checked; entries
        // with a null name keep their flag.
        if(!ArrayUtils.isNullOrEmpty(list) && selectedCity != null)
        {
            for (CityInfo city : (List<CityInfo>) list)
            {
                if(city != null && city.getName() != null)
                {
                    city.setSelected(city.getName().equals(selectedCity.getName()));
                }
            }
        }

        // Order matters: the views must be found before anything configures them, and
        // setupCityList creates the adapter that refreshCityList and the location callback use.
        findViews();
        applySystemBarsAppearance();
        setupContentInsets();
        setManualHint();
        setupTopBar();
        setupCityList();
        refreshCityList();

        // Location-based detection runs only when both location permissions are granted
        if (!isLocationPermissionMissing())
        {
            // The answer arrives later through selectCityByLocation.
            requestLocation();
        }

        // The button state is set from the manager's current selection, so it starts enabled when
        // a city is already chosen.
        setupSelectButton();
        setOverScrollModeCompat(cityRecycler);
        registerBackHandler();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // SYSTEM follows the night bit both ways, DARK only reacts when the system turns night,
        // and WHITE only when it turns day. For example, with DARK and the system switching to
        // day, the night mode stays unchanged but the bars, icon cache and recreate below still
        // run.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM)
        {
            switch(newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            }
        }
        else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK)
        {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            {
                ApplicationProvider.getInstance().setCachedValue(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
        else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE && (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
        {
            ApplicationProvider.getInstance().setCachedValue(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        applySystemBarsAppearance();
        // Pin icons are drawn for the current theme, so the cache is cleared before recreate()
        // rebuilds the screen.
        PinIconFactory.clearCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    public void onResume()
    {
        reportScreenOpened();
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The null check guards a second dispose, since the field is set to null after the first
        // one.
        if (disposables5 != null)
        {
            disposables5.dispose();
            disposables5 = null;
        }
        selectedCity = null;
        selectedVtm = null;
        super.onDestroy();
    }

    private void findViews()
    {
        selectButton = findViewById(R.id.select_city_button);
        cityRecycler = findViewById(R.id.select_city_recycler);
        manualTitle = findViewById(R.id.select_city_activity_manual_selection_title);
        topBar = findViewById(R.id.select_city_activity_top_bar);
        progressBackground = findViewById(R.id.work_in_progress_background);
        progressBar = findViewById(R.id.work_in_progress_progress);
    }

    // Adjusts button and top bar margins once the layout is known (API 36+)
    private void setupContentInsets()
    {
        if (Build.VERSION.SDK_INT < 36 /* Android 16 */)
        {
            return;
        }

        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed at once so the margins are applied on the first layout only; adding to
                // them on every pass would grow them each time.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // With gesture navigation the button gets a fixed margin (medium plus octa_1).
                // With a button bar it gets the bar height plus a small margin, so it stays above
                // the bar.
                if (isGestureNavigation(getWindow()))
                {
                    float margin = getResources().getDimension(R.dimen.medium_margin)
                            + getResources().getDimension(R.dimen.octa_1_margin);
                    ViewAnimations.setMargin(selectButton, (int) margin, ViewAnimations.MarginSide.BOTTOM);
                }
                else
                {
                    int margin = ScreenUtils.getNavigationBarHeight(SelectCityActivity.this) +
                            (int) getResources().getDimension(R.dimen.small_margin);
                    ViewAnimations.setMargin(selectButton, margin, ViewAnimations.MarginSide.BOTTOM);
                }

                int topMargin = (int) ObsavanApplication.getApplication().getResources().getDimension(R.dimen.small_margin);
                // On these devices the top bar gets twice the small margin.
                if (SystemUtils.hasMiuiAutoStart() || SystemUtils.isVivo() || SystemUtils.isPixel9Pro())
                {
                    topMargin += (int) ObsavanApplication.getApplication().getResources().getDimension(R.dimen.small_margin);
                }
                ViewAnimations.setMargin(topBar, topMargin, ViewAnimations.MarginSide.TOP);
            }
        });
    }

    private void setupSelectButton()
    {
        if (selectButton != null)
        {
            selectButton.setText(R.string.activity_taxi_company_select_button);
            updateSelectButtonState();
            selectButton.setOnClickListener(this::onSelectButtonClick);
        }
    }

    private void setupTopBar()
    {
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.configureTitleView();
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);
        setTopBarTitle();

        // When a city change is pending, the top bar's back action saves the selection, just as
        // the system back does.
        if (VtmCityManager.getInstance().isCityChangePending())
        {
            topBar.setBackButtonFlags(true, false);
            topBar.setClickListener(this::onTopBarSaveClick);
        }
        else
        {
            topBar.setBackButtonFlags(false, false);
        }
        topBar.showAlert();
    }

    private void setupCityList()
    {
        cityAdapter = new CityAdapter(this);
        // The manager is read once and captured by the click lambda.
        VtmCityManager cityManager = VtmCityManager.getInstance();
        cityAdapter.setOnItemClickListener(position -> onCityItemClick(cityManager, position));
        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(cityAdapter);
    }

    public final void onSelectButtonClick(View view)
    {
        // Prefers the city just tapped, then falls back to the persisted selection.
        CityInfo city = VtmCityManager.getInstance().getLastSelectedCity();
        if (city == null)
        {
            city = VtmCityManager.getInstance().getSelectedCity();
        }

        OrderFacade.getInstance().resetBonusFlag();
        VtmCityManager.getInstance().setLastSelectedCity(city);
        LocationStore.getInstance().setForced(true);

        moveMapToCity(city);

        // In both branches this activity finishes; only the non-startup path persists the city
        // before opening the VTM screen.
        if (VtmCityManager.getInstance().hasMultipleVtmsForCity())
        {

            if (!isStartupMode)
            {
                VtmCityManager.getInstance().selectCityPersisted(city);
                SelectVtmActivity.selectedCity = selectedCity;
                SelectVtmActivity.selectedVtm = selectedVtm;
                SelectVtmActivity.openSelectVtmWithoutCityCircle(SelectCityActivity.this);
            }
            else
            {
                SelectVtmActivity.selectedCity = selectedCity;
                SelectVtmActivity.selectedVtm = selectedVtm;
                SelectVtmActivity.openSelectVtmWithGps(this);
            }
            finish();
        }
        else
        {
            proceedWithCity(city);
        }

        // Runs on both branches, including after finish() has been requested.
        loadShortcuts();
        AgreementsLoadService.start(SelectCityActivity.this);
    }

    private void onTopBarSaveClick(View view)
    {
        saveSelectionAndFinish();
    }

    private void registerBackHandler()
    {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                saveSelectionAndFinish();
            }
        });
    }

    private void saveSelectionAndFinish()
    {
        LocationStore.getInstance().refresh();
        // Clears the tapped city so a discarded choice is not confirmed later.
        VtmCityManager.getInstance().setLastSelectedCity(null);

        // Only with a known city are the list flags and the in-memory and persisted city and VTM
        // written back; without one the screen just closes.
        if (selectedCity != null)
        {
            List list = VtmCityManager.getInstance().getCities(true);
            if(!ArrayUtils.isNullOrEmpty(list) && selectedCity != null)
            {
                for (CityInfo city : (List<CityInfo>) list)
                {
                    if(city != null && city.getName() != null)
                    {
                        city.setSelected(city.getName().equals(selectedCity.getName()));
                    }
                }
            }

            VtmCityManager.getInstance().selectCity(selectedCity);
            VtmCityManager.getInstance().selectCityPersisted(selectedCity);
            VtmCityManager.getInstance().selectVtm(selectedVtm);
            VtmCityManager.getInstance().selectVtmPersisted(selectedVtm);
        }

        finish();
    }

    public final void onCityItemClick(VtmCityManager cityManager, int position)
    {
        // syncCityGeoId may return another instance, which is the one that gets selected.
        CityInfo city = (CityInfo) cities.get(position);
        city = cityManager.syncCityGeoId(city);
        selectCity(city);
    }

    // True when the fine or the coarse location permission is not granted
    private boolean isLocationPermissionMissing()
    {
        boolean fineAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return !(fineAllowed && coarseAllowed);
    }

    public final void onAutoSelectDone()
    {
        // Switches the list to single-select, redraws it, then confirms through the button's own
        // click path.
        cityAdapter.setSingleSelect(true);
        refreshCityList();
        if (selectButton != null)
        {
            selectButton.performClick();
        }
    }

    public final void requestLocation()
    {
        startLocationRequest(location -> selectCityByLocation(location), true);
    }

    // Walks the unfiltered list and applies the first city whose polygon or circle contains the
    // fix. For example, if cities A and B both contain the point and A comes first, A is applied
    // whether or not it is marked selected. When no city contains the point, nothing changes.
    private void selectCityByLocation(Location location)
    {
        CityInfo candidate = null;
        List<CityInfo> cityList = VtmCityManager.getInstance().getCities(false);
        for (CityInfo city : cityList)
        {
            if (CityGeometry.containsPoint(
                    location.getLatitude(),
                    location.getLongitude(),
                    city.getPolygon(),
                    city.getCityCircle()))
            {
                if (city.isSelected())
                {
                    applyCitySelection(city);
                    return;
                }
                candidate = city;
            }
            if (candidate != null)
            {
                applyCitySelection(city);
                break;
            }
        }
    }

    public final void selectCity(CityInfo city)
    {
        Location location = LocationStore.getInstance().getLocation();
        // If the device is already inside the tapped city, the stored location is refreshed.
        if (location != null && city != null)
        {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null
                    && cityCircle.centerExists()
                    && CityGeometry.isLocationInCity(location, city, false))
            {
                LocationStore.getInstance().refresh();
            }
        }

        List list = VtmCityManager.getInstance().getCities(true);
        // A city missing from the filtered list is ignored and nothing below runs; a null list
        // skips this check.
        if (list != null && !list.contains(city))
        {
            return;
        }
        if(!ArrayUtils.isNullOrEmpty(list) && city != null)
        {
            for (CityInfo eachCity : (List<CityInfo>) list)
            {
                // Only the other cities are cleared; the tapped city's own flag is left as it is.
                if(eachCity != null && eachCity.getName() != null && !eachCity.getName().equals(city.getName()))
                {
                    eachCity.setSelected(false);
                }
            }
        }

        OrderFacade.getInstance().resetBonusFlag();
        VtmCityManager.getInstance().setLastSelectedCity(city);
        LocationStore.getInstance().setForced(true);

        moveMapToCity(city);
        updateSelectButtonState();
        // The no-argument Handler posts to this thread's looper; the 250 ms delay lets the list
        // show the tap before onAutoSelectDone confirms it.
        new Handler().postDelayed(this::onAutoSelectDone, 250);
    }

    public final void proceedWithCity(CityInfo city)
    {
        // Outside startup mode the target position is the city circle center, else the map center.
        // With neither, a message is shown, and the city is persisted in every case where it is
        // non-null.
        if (!isStartupMode)
        {
            MapGeoPosition centerPosition = MapSettings.getInstance().getCenterPosition();
            if (city != null)
            {
                CityInfo.CityCircle cityCircle = city.getCityCircle();
                if (cityCircle != null && cityCircle.centerExists())
                {
                    GeoPosition position = new GeoPosition();
                    position.setLatitude(cityCircle.getLatitude());
                    position.setLongitude(cityCircle.getLongitude());

                    VtmCityManager.getInstance().selectCityPersisted(city);
                    VtmCityManager.getInstance().selectOnlyVtmForCity();
                    ApplicationProvider.getInstance().logout();
                    reverseGeocode(position, city);
                }
                else if (centerPosition != null && centerPosition.withCoordinates())
                {
                    GeoPosition position = new GeoPosition();
                    position.setLatitude(centerPosition.getLatitude());
                    position.setLongitude(centerPosition.getLongitude());

                    VtmCityManager.getInstance().selectOnlyVtmForCity();
                    ApplicationProvider.getInstance().logout();
                    reverseGeocode(position, city);
                }
                else
                {
                    showContentMessageRes(R.string.dialog_about_unable_to_cancel_order_title);
                }

                VtmCityManager.getInstance().selectCityPersisted(city);
            }
        }
        else
        {
            // Startup mode skips geocoding: it persists the city, picks its single VTM, logs out
            // and relaunches the start screen.
            VtmCityManager.getInstance().selectCityPersisted(city);
            VtmCityManager.getInstance().selectOnlyVtmForCity();
            ApplicationProvider.getInstance().logout();
            moveMapToCity(city);
            InitialActivity.launch(SelectCityActivity.this);
            finish();
        }
    }

    public final void reverseGeocode(GeoPosition position, CityInfo city)
    {
        // Without coordinates it returns before the progress shows, so nothing is left to hide.
        if (position == null || !position.withCoordinates())
        {
            return;
        }

        showProgress();
        // The search runs on the io scheduler, and both callbacks come back on the main thread,
        // where they touch views.
        Disposable disposable = GeocodingManager.getInstance()
                .searchNearbyAsync(position)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        addresses -> onGeocodeSuccess(position, city, (List<SuggestedAddress>)addresses),
                        throwable -> onGeocodeError(position, city, (Throwable) throwable));
        disposables5.add(disposable);
    }

    public final void onGeocodeSuccess(
            GeoPosition position,
            CityInfo city,
            List<SuggestedAddress> addresses)
    {
        hideProgress();
        SuggestedAddress address = null;
        // Only the first suggestion is used.
        if (addresses != null && !addresses.isEmpty())
        {
            address = addresses.get(0);
        }
        if (address == null)
        {
            address = new SuggestedAddress(
                    ObsavanApplication.instance().getString(R.string.address_view_only_coordinates));
            address.setLatitude(position.getLatitude());
            address.setLongitude(position.getLongitude());
        }
        else if (address.getLatitude() == 0 && address.getLongitude() == 0)
        {
            address.setLatitude(position.getLatitude());
            address.setLongitude(position.getLongitude());
        }
        submitAddress(address, city);
    }

    public final void onGeocodeError(GeoPosition position, CityInfo city, Throwable throwable)
    {
        // A failed search still submits a coordinates-only address, so the flow carries on rather
        // than stopping.
        SuggestedAddress address = new SuggestedAddress(
                ObsavanApplication.instance().getString(R.string.address_view_only_coordinates));
        address.setLatitude(position.getLatitude());
        address.setLongitude(position.getLongitude());

        submitAddress(address, city);

        hideProgress();
        ErrorLogger.getInstance().logError(throwable);
    }

    public final void submitAddress(SuggestedAddress address, CityInfo city)
    {
        // An address without a city takes the city name from the argument, else the manager's
        // selected city, else "". For example, a geocoded street with an empty city, submitted for
        // a city named X, is sent with city set to X.
        if (address.getCity() == null || address.getCity().isEmpty())
        {
            if (city != null && city.getName() != null && !city.getName().isEmpty())
            {
                AddressBeforeCreating addr =  new AddressBeforeCreating(address);
                addr.setCity(city.getName());
                // The address travels as Gson JSON to restartWithDepartureString.
                restartWithDepartureString(new Gson().toJson(addr));
            }
            else
            {
                CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
                AddressBeforeCreating addr = new AddressBeforeCreating(address);
                addr.setCity(selectedCity != null?selectedCity.getName():"");
                restartWithDepartureString(new Gson().toJson(addr));
            }
            return;
        }

        restartWithDepartureString(new Gson().toJson(new AddressBeforeCreating(address)));
    }

    public final void applyCitySelection(CityInfo city)
    {
        if (city == null)
        {
            return;
        }

        // Outside startup mode the manager is not touched; only the list is redrawn from its
        // current state.
        if (isStartupMode)
        {
            VtmCityManager.getInstance().setLastSelectedCity(city);
            VtmCityManager.getInstance().selectCity(city);
        }
        refreshCityList();
    }

    private void refreshCityList()
    {
        // Re-reads the filtered list, so the adapter and onCityItemClick stay on the same indices.
        cities = VtmCityManager.getInstance().getCities(true);
        cityAdapter.setCities(cities);
        cityAdapter.notifyDataSetChanged();
    }

    public final void moveMapToCity(CityInfo city)
    {
        if (city != null)
        {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            Location loc = new Location("");
            // Only the stored location moves, and only when the city has a circle center;
            // otherwise it keeps its old value.
            if (cityCircle != null && cityCircle.centerExists())
            {
                loc.setLatitude(cityCircle.getLatitude());
                loc.setLongitude(cityCircle.getLongitude());
                LocationStore.getInstance().setLocation(loc);
            }
        }
    }

    public final void setTopBarTitle()
    {
        if (topBar != null)
        {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            // This runs after setupTopBar sets START, so the title ends up centered.
            topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBar.showAlert();
        }
    }

    public final void setManualHint()
    {
        if (manualTitle != null)
        {
            manualTitle.setText(R.string.select_city_manual_hint);
        }
    }

    private void updateSelectButtonState()
    {
        // Enabled when either a persisted or a just-tapped city exists.
        boolean enabled = VtmCityManager.getInstance().getSelectedCity() != null
                || VtmCityManager.getInstance().getLastSelectedCity() != null;
        selectButton.setEnabled(enabled);
        selectButton.setClickable(enabled);
        selectButton.setFocusable(enabled);
    }

    private void reportScreenOpened()
    {
        AnalyticsManager.getInstance().setCurrentScreen(
                this,
                Screens.CITY_SELECTION,
                getClass(),
                new Bundle());
    }

    private void showProgress()
    {
        progressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        progressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
    public final void loadShortcuts()
    {
        // Shortcuts are published only when recommended crews are on and multi-stop is off;
        // otherwise the existing ones are left as they are.
        if (OrderFacade.getInstance().isRecommendedCrewEnabled()
                && !JaldaToRepository.getInstance().isMultiStopEnabled())
        {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            disposables5.add(SavedAddressesProvider.getInstance()
                    .loadFavoriteAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            addresses -> publishShortcuts(shortcuts, shortcutManager, (List<HistoryAddress>)addresses),
                            error -> ErrorLogger.getInstance().logError((Throwable) error)
                    ));
        }
    }

    public final void publishShortcuts(List<ShortcutInfo> shortcuts,
                                  ShortcutManager shortcutManager,
                                  List<HistoryAddress> historyAddressList)
    {
        if (historyAddressList != null && !historyAddressList.isEmpty())
        {
            CityInfo selectedCity = VtmCityManager.getInstance().getLastSelectedCity();
            // The list is filtered by the tapped city and then rewritten in place, so the caller's
            // list is changed too.
            List<HistoryAddress> filtered = SavedAddressesProvider.getInstance().filterBySubtitle(
                    historyAddressList, selectedCity);
            historyAddressList.clear();
            historyAddressList.addAll(filtered);
            Collections.sort(historyAddressList, new HistoryAddress.SortComparator());
            // At most five dynamic shortcuts are published
            for (HistoryAddress addr : historyAddressList)
            {
                String value = addr.getName();
                if (value != null && !value.isEmpty() && shortcuts.size() < 5)
                {
                    shortcuts.add(new ShortcutInfo.Builder(this, "" + addr.getId())
                            .setShortLabel(value)
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                            .setIntent(createOrderIntent(addr.getId()))
                            .build());
                }
            }
            // Replaces rather than adds, so shortcuts from an earlier city do not remain.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
        else
        {
            // No favorites clears every dynamic shortcut.
            shortcutManager.removeAllDynamicShortcuts();
        }
    }
}
