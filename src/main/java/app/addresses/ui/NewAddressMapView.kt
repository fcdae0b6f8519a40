/*
 * A full-screen map picker for placing a new address, with a pin, a done button, a
 * current-location button and a GPS status icon. The host fills in listeners and handlers through
 * the setters. When the view is attached, or when showAlert is called, it builds a map view
 * through NewAddressMapMode, centred on the current address. The host drives the pin through
 * startGeocode and runAfterPinReady while a geocode runs. A GPS receiver is registered while the
 * view is attached and keeps the location button icon in step with GPS state.
 */
package app.addresses.ui

import android.content.Context
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import favorite.AddressCreatedListener
import app.map2.MapSettings
import app.ui.base.BaseCustomView
import app.vtm.selection.VtmCityManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.view.view.PinView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.DgisMapView
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import javax.inject.Inject
import map.markers.NewAddressMapMode

class NewAddressMapView(context: Context) : BaseCustomView(context), GpsStateChangeReceiver.StateChangeListener {
    /**
     * Filled in by injectDependencies during initView, before getMapPosition can use it.
     */
    @Inject lateinit var vtmProvider: VtmCityManager
    private var mapTouchableLayer: MapViewTouchableLayer? = null
    private var mapContainer: FrameLayout? = null
    private var mapView: AbstractAddressMap? = null
    private var doneButton: Button? = null
    private var pinView: PinView? = null
    private var locationButtonContainer: ConstraintLayout? = null
    private var currentLocationButton: View? = null
    private var backButton: View? = null
    private var locationIcon: ImageView? = null
    private var locationHoverIcon: ImageView? = null
    private var gpsReceiver: GpsStateChangeReceiver? = null

    private var mapListener: AbstractAddressMap.OrderMapListener? = null
    private var changeListener: AddressCreatedListener? = null
    private var doneButtonClickHandler: (() -> Unit)? = null
    private var locationPermissionsHandler: (() -> Unit)? = null
    private var vibrateHandler: (() -> Unit)? = null
    private var requestLocationHandler: (() -> Unit)? = null
    private var mapTouchListener: MapViewTouchableLayer.MapTouchListener? = null
    /**
     * Read by getMapPosition to choose where a newly built map starts.
     */
    private var currentAddress: NewAddress? = null

    fun getChangeListener() = changeListener
    fun getCurrentAddress() = currentAddress
    fun getDoneButtonClickHandler() = doneButtonClickHandler
    fun getLocationPermissionsHandler() = locationPermissionsHandler
    fun getMapListener() = mapListener
    fun getMapTouchListener() = mapTouchListener
    fun getRequestLocationHandler() = requestLocationHandler
    fun getVibrateHandler() = vibrateHandler

    init {
        initView()
    }

    /**
     * Makes the pin visible first. If its content is hidden, the handler runs only after
     * showContent finishes, once geocode progress is cleared and the pin's showAlert has run.
     * Otherwise the handler runs right away.
     */
    fun runAfterPinReady(handler: () -> Unit) {
        if (pinView?.visibility != View.VISIBLE) {
            pinView?.visibility = View.VISIBLE
        }
        if(pinView?.isContentHidden == true) {
            pinView?.showContent {
                pinView?.setGeocodeInProgress(false)
                pinView?.showAlert()
                handler()
            }
        } else {
            handler()
        }
    }

    /**
     * Puts the pin into its geocoding state and fades it in if it is not visible. The callback,
     * which may be null, runs after the animated hide of the pin content when that content is
     * shown, and right away otherwise.
     */
    fun startGeocode(function: (() -> Unit)?) {
        pinView?.setGeocodeInProgress(true)
        pinView?.setShowPencil(false)
        if (pinView?.visibility != View.VISIBLE) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null)
        }
        if (pinView?.isContentShown() == true) {
            pinView?.hideContent(true) { function?.invoke() }
        } else function?.invoke()
    }

    /**
     * Checks in order: the address's own coordinates, then the first city whose name equals the
     * address's city exactly and whose circle has a centre, then the MapSettings default centre.
     * The returns inside forEach leave getMapPosition itself. A null address or no match falls
     * through to the default.
     */
    private fun getMapPosition() : MapGeoPosition  {
        currentAddress?.let {address->
            if(address.hasCoordinates()) {
                return MapGeoPosition(address.latitude, address.longitude)
            } else {
                val cityName = address.city
                val cities = vtmProvider.getCities(true)
                if(cities.isNotEmpty()) {
                    cities.forEach { city: CityInfo? ->
                        city?.name?.let {
                            if(it == cityName && city.cityCircle != null && city.cityCircle.centerExists()) {
                                return MapGeoPosition(city.cityCircle.latitude, city.cityCircle.longitude)
                            }
                        }
                    }
                }
            }
        }
        return MapSettings.getInstance().centerPosition
    }

    private fun initView() {
        // Inflated without attaching so that dependencies are injected before the view is added
        // and its children are looked up.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_new_addresses_map_view, this, false)
        injectDependencies()
        this.addView(view)
        findViews()
        setDoneButtonText()
        bindLocationButtonClick()
    }

    /**
     * The receiver instance is created once and reused, but it is registered again on every
     * attach. From Android 13 on, registerReceiver is given an explicit export flag;
     * RECEIVER_EXPORTED lets it receive this location-provider change broadcast, which the system
     * sends.
     */
    private fun registerGpsReceiver() {
        if (gpsReceiver == null) {
            gpsReceiver = GpsStateChangeReceiver().apply {
                setListener(this@NewAddressMapView)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (context as AppCompatActivity).registerReceiver(
                gpsReceiver, IntentFilter("android.location.PROVIDERS_CHANGED"),
                Context.RECEIVER_EXPORTED
            )
        } else {
            (context as AppCompatActivity).registerReceiver(
                gpsReceiver,
                IntentFilter("android.location.PROVIDERS_CHANGED")
            )
        }
    }

    /**
     * Does nothing unless both mapListener and changeListener are set. Otherwise each call builds
     * a new map view and replaces whatever the container held. Coordinate correction and animation
     * after geocoding are turned on for every map type except DgisMapView.
     */
    private fun updateMapView() {
        mapListener?.let {mListener->
            changeListener?.let {cListener->
                mapView = NewAddressMapMode().createMapView(context, mListener)
                mapContainer?.removeAllViews()
                mapView?.let { mapView->
                    mapContainer?.addView(mapView)
                    mapView.setPinTopMargin(0)
                    mapView.setFavoriteEditListener(cListener)
                    mapView.setMapInitialPosition(getMapPosition())
                    mapView.setShouldUseCoordinatesCorrection(!(mapView is DgisMapView))
                    mapView.setNeedToAnimateAfterGeocoding(!(mapView is DgisMapView))
                    mapView.showAlert()
                }
            }
        }
    }

    private fun findViews() {
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        locationButtonContainer = findViewById(R.id.find_current_location_button)
        currentLocationButton = findViewById(R.id.current_location_button_clickable)
        backButton = findViewById(R.id.back_to_pre_screen_clickable)
        locationIcon = findViewById(R.id.current_location_button_image)
        locationHoverIcon = findViewById(R.id.current_location_button_image_hover)
        doneButton = findViewById(R.id.new_addresses_map_action)
        pinView = findViewById(R.id.new_addresses_pin)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectNewAddressMapView(this)
    }

    /**
     * Puts the pin back into its start state by calling setPoint(5), a relayout and hide(false) in
     * that order.
     */
    fun resetPin() {
        pinView?.let {
            it.setPoint(5)
            it.requestLayout()
            it.hide(false)
        }
    }

    /**
     * Passes on the touch listener stored at call time, so setMapTouchListener must come before
     * showAlert to take effect.
     */
    fun bindMapListeners() {
        mapTouchableLayer?.setListener(mapTouchListener)
        mapTouchableLayer?.setMapUserInteractionEnabled(true)
        mapTouchableLayer?.setLongPressable(false)
    }

    /**
     * Posted so that measuredHeight is known after layout. Setting the bottom margin to half the
     * height lifts the pin so its lower end sits at the centre; for example, a height of 80 px
     * gives a margin of 40 px. The pin's layout params must be MarginLayoutParams, or the cast
     * throws.
     */
    fun alignPin() {
        pinView?.let {
            it.post {
                val height = it.measuredHeight
                val params = pinView?.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = height / 2
                it.layoutParams = params
                it.requestLayout()
            }
        }
    }

    fun setDoneButtonText() = doneButton?.setText(R.string.fragment_referral_code_checked_button)

    /**
     * A tap disables the button, so further taps are ignored until setLocationButtonEnabled(true)
     * is called. It then vibrates, allows geocoding from the current position, hides the pin
     * content if shown, and finally asks the host for a location.
     */
    fun bindLocationButtonClick() {
        currentLocationButton?.setOnClickListener {
            setLocationButtonEnabled(false)
            vibrateHandler?.invoke()
            mapView?.setCanGeocodeFromCurrentPosition(true)
            pinView?.let {
                if (!it.isContentHidden) {
                    it.hide(true)
                }
            }
            requestLocationHandler?.invoke()
        }
    }

    fun pauseMap() {
        mapView?.markUpdated()
    }

    fun passTouchToMap(event: MotionEvent) {
        mapContainer?.dispatchTouchEvent(event)
    }

    /**
     * The done button reads doneButtonClickHandler at click time, so a handler set after showAlert
     * still applies.
     */
    override fun showAlert() {
        updateMapView()
        doneButton?.setOnClickListener { doneButtonClickHandler?.invoke() }
        bindMapListeners()
    }

    fun setMapPosition(position: MapGeoPosition) {
        mapView?.recenterOnPosition(position)
    }

    fun animatePin() {
        pinView?.showCrewsProgress()
    }

    /**
     * Aligns and resets the pin, then registers the receiver before reading its gpsEnabled (false
     * when there is no receiver). The new map's showAlert is posted so that it runs after this
     * layout pass.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        alignPin()
        resetPin()
        registerGpsReceiver()
        setLocationButtonIcon(gpsState = gpsReceiver?.gpsEnabled ?: false)
        updateMapView()
        post { mapView?.showAlert() }
    }

    /**
     * The receiver is unregistered before the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        unregisterGpsReceiver()
        super.onDetachedFromWindow()
    }

    /**
     * The receiver is kept in its field after unregistering, so the next attach registers the same
     * instance again.
     */
    private fun unregisterGpsReceiver() {
        gpsReceiver?.let {
            (context as AppCompatActivity).unregisterReceiver(gpsReceiver)
        }
    }

    /**
     * With GPS off, a question-mark icon in the disabled colour is shown over the pointer icon.
     * With GPS on, that overlay is cleared and set to GONE. In both cases night mode picks the
     * darker colour set.
     */
    private fun setLocationButtonIcon(gpsState: Boolean) {
        val activeColor = if (SystemUtils.isNightMode(context)) R.color.map_buttons_color_dark else R.color.map_buttons_color
        val disabledColor = if(SystemUtils.isNightMode()) R.color.black else R.color.primary_text_color
        if (!gpsState) {
            val disabledDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_question, disabledColor)
            val activeDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.icon_pointer_active, activeColor)
            locationHoverIcon?.setImageDrawable(disabledDrawable)
            locationIcon?.setImageDrawable(activeDrawable)
            locationHoverIcon?.visibility = View.VISIBLE
        } else {
            locationHoverIcon?.setImageDrawable(null)
            locationHoverIcon?.visibility = View.GONE
            val activeDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.icon_pointer_active, activeColor)
            locationIcon?.setImageDrawable(activeDrawable)
        }
    }

    /**
     * The icon is redrawn only when the reported state differs from the receiver's gpsEnabled.
     */
    override fun onStateChanged(gpsState: Boolean) {
        gpsReceiver?.let {
            if (gpsState != it.gpsEnabled) {
                setLocationButtonIcon(gpsState)
            }
        }
    }

    fun refreshMap() {
        mapView?.showAlert()
    }

    override fun onLocationPermissionDenied() {
        locationPermissionsHandler?.invoke()
    }

    fun recycleMap() {
        mapView?.onStop2()
    }

    /**
     * Current-position and map-position geocoding are always switched together here.
     */
    fun setCanGeocode(canGeocode: Boolean) {
        mapView?.let {
            it.setCanGeocodeFromCurrentPosition(canGeocode)
            it.setCanGeocodeFromMapPosition(canGeocode)
        }
    }

    fun setGeocodeInProgress(inProgress: Boolean) {
        pinView?.setGeocodeInProgress(inProgress)
    }

    /**
     * Enabled, clickable and focusable always change together, so a disabled button cannot take
     * taps or focus either.
     */
    fun setMapDoneButtonState(enabled: Boolean) {
        doneButton?.isEnabled = enabled
        doneButton?.isClickable = enabled
        doneButton?.isFocusable = enabled
    }

    fun setNeedToAnimateAfterGeocoding(needToAnimate: Boolean) {
        mapView?.setNeedToAnimateAfterGeocoding(needToAnimate)
    }

    fun setUserMapInteracted(interacted: Boolean) {
        mapView?.setUserInteracted(interacted)
    }

    /**
     * Only calls cancelCityTask on the current map, and does nothing when no map has been built.
     */
    fun resumeMap() {
        mapView?.cancelCityTask()
    }

    /**
     * Only calls subscribeAddressSearch on the current map.
     */
    fun stopMap() {
        mapView?.subscribeAddressSearch()
    }

    fun setLocation(location: Location) {
        mapView?.refreshMarkers(location)
    }

    /**
     * The button's flags follow enabled, while its parent gets the opposite flags. The parent's
     * alpha is 1.0 when enabled and 0.4 when disabled, so a disabled button looks faded and its
     * parent becomes clickable.
     */
    fun setLocationButtonEnabled(enabled: Boolean) {
        currentLocationButton?.let {button->
            button.isEnabled = enabled
            button.isClickable = enabled
            button.isFocusable = enabled
            (button.parent as View?)?.let{
                it.alpha = if(enabled) 1.0f else 0.4f
                it.isEnabled = !enabled
                it.isClickable = !enabled
                it.isFocusable = !enabled
            }
        }
    }

    /**
     * The handler setters take effect when their events fire. mapListener and changeListener are
     * read only when updateMapView builds a map, so set both before the view is attached or
     * showAlert is called.
     */
    fun setVibrateHandler(handler: (() -> Unit)?) { vibrateHandler = handler }
    fun setRequestLocationHandler(handler: (() -> Unit)?) {requestLocationHandler = handler}
    fun setMapListener(listener: AbstractAddressMap.OrderMapListener?) {mapListener = listener}
    fun setMapTouchListener(listener: MapViewTouchableLayer.MapTouchListener?) {mapTouchListener = listener}
    fun setChangeListener(listener: AddressCreatedListener?) {changeListener = listener}
    fun setDoneButtonClickHandler(handler: (() -> Unit)?) {doneButtonClickHandler = handler}
    fun setLocationPermissionsHandler(handler: (() -> Unit)?) {locationPermissionsHandler = handler}
    fun setCurrentAddress(address: NewAddress?) { currentAddress = address }

    /** Hands a touch on to the map's touch layer. */
    fun onMapTouch(event: MotionEvent?) {
        // A null event is ignored.
        event?.let { mapTouchableLayer?.forwardTouchEvent(it) }
    }
}
