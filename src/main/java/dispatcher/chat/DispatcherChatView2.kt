/*
 * Switches a dispatcher chat screen between a chat pane and a map pane by cross-fading the two
 * with view property animations, and records which pane is showing in displayMode. Most interface
 * methods forward to the inflated DispatcherChatInnerView or to the current AbstractAddressMap.
 * Both are held as nullable references, so a call made while one is absent does nothing. The map
 * is built by updateMarker, which replaces whatever the map container held, and released by
 * showEmpty; map calls made before the first or after the second are no-ops. Toolbar views are
 * handed in through setters, and their visibility follows displayMode through
 * updateToolbarVisibility.
 */
package dispatcher.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.view.view.PinView
import com.zenrenix.obsavan.view.view.AccelerationsView
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import com.zenrenix.obsavan.view.view.select_crew.DispatcherChatInnerView

import app.map.descriptor.MapDisplayMode
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import map.markers.DispatcherChatMapState
import favorite.AddressCreatedListener

class DispatcherChatView2(context: Context) : BaseCustomView(context), DispatcherChatView {
    private var favoritePin: PinView? = null
    private var map: AbstractAddressMap? = null

    private var chatInnerView: DispatcherChatInnerView? = null
    private var mapTouchableLayer: MapViewTouchableLayer? = null
    private var actionButton: Button? = null

    private var currentLocationButton: View? = null
    private var findLocationButton: View? = null
    private var mapContainer: FrameLayout? = null

    private var toolbarIcon: ImageView? = null
    private var toolbarTitle: TextView? = null
    private var toolbarSecondTitle: TextView? = null
    private var topBar: ChatTopBarView? = null

    /**
     * Starts as CHAT. The fade listeners, showMapPosition, hideOverlaysAndShowChat and
     * setDisplayMode change it. hideNoMessages and geocodePosition read it as a guard, so a
     * request to show the pane already marked as current returns at once.
     */
    private var displayMode: ChatDisplayMode = ChatDisplayMode.CHAT

    /**
     * Both halves of each cross-fade use this one duration, so the fading-in view and the
     * fading-out view run in step.
     */
    private val animationDuration = 200L // milliseconds

    /**
     * Inflation and binding run during construction, so the view fields are bound as soon as the
     * object exists.
     */
    init {
        init()
    }

    override fun hideLoading() {
        map?.cancelCityTask()
    }

    /**
     * Once the chat's messages are loaded the map resumes.
     */
    override fun hideChat() {
        map?.onStart2()
    }

    override fun refresh() {
        map?.subscribeAddressSearch()
    }

    override fun setToolbarIcon(icon: ImageView?) {
        this.toolbarIcon = icon
    }

    override fun setToolbarTitle(title: TextView?) {
        this.toolbarTitle = title
    }

    override fun setToolbarSecondTitle(secondTitle: TextView?) {
        this.toolbarSecondTitle = secondTitle
    }

    override fun showAlert() {

    }

    /**
     * Switches from map to chat: the chat view fades in from alpha 0 while the map container fades
     * out from alpha 1. Each listener handles cancel the same way as end, so the mode still
     * settles to CHAT if a fade is interrupted.
     */
    override fun hideNoMessages() {
        if (displayMode == ChatDisplayMode.CHAT) return // Already showing

        favoritePin?.visibility = GONE
        actionButton?.visibility = GONE
        findLocationButton?.visibility = GONE

        // Going GONE, then alpha 0, then VISIBLE makes the chat view transparent before it is
        // shown, so no frame draws it fully opaque before the fade starts.
        chatInnerView?.let { chatView ->
            chatView.visibility = GONE
            chatView.alpha = 0f
            chatView.visibility = VISIBLE

            chatView.animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        displayMode = ChatDisplayMode.CHAT
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        displayMode = ChatDisplayMode.CHAT
                    }
                })
                .start()
        }

        // The layout changes that follow the fade, such as hiding the overlays and updating the
        // toolbar, wait for its end through hideOverlaysAndShowChat, so the map stays on screen
        // while it fades.
        mapContainer?.let { container ->
            container.visibility = VISIBLE
            container.alpha = 1f

            container.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        hideOverlaysAndShowChat(mapContainer!!)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        hideOverlaysAndShowChat(mapContainer!!)
                    }
                })
                .start()
        }
    }

    private fun hideOverlaysAndShowChat(container: View) {
        // The container is hidden first and only then reset to alpha 1. It therefore stays
        // invisible but is left opaque for any later show that does not set alpha itself.
        container.visibility = GONE
        container.alpha = 1f

        mapTouchableLayer?.visibility = GONE
        actionButton?.visibility = GONE
        findLocationButton?.visibility = GONE

        favoritePin?.visibility = GONE

        // Update state
        displayMode = ChatDisplayMode.CHAT

        chatInnerView?.setDisplayState(AccelerationsView.DisplayState.VISIBLE)

        // Runs after displayMode becomes CHAT, so the toolbar shows the icon and title and hides
        // the second title.
        updateToolbarVisibility()
    }

    /**
     * Mirrors hideNoMessages in the other direction. On end, showMapPosition runs first, then the
     * mode-specific map setup. For mode CHAT the pin and action button stay visible and the second
     * title gets the map-mode text. For DRIVER_LOCATION both are set back to GONE and the
     * driver-coordinates header is shown. For any other mode, null included, both are hidden and
     * the second title's text is left unchanged. On cancel only showMapPosition runs, so marker
     * type, centering, alert and title text are skipped.
     */
    override fun geocodePosition(position: MapGeoPosition?, mode: MapDisplayMode?) {
        if (displayMode == ChatDisplayMode.MAP) return // Already showing map

        mapContainer?.let { container ->
            container.visibility = GONE
            container.alpha = 0f
            container.visibility = VISIBLE

            container.animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        showMapPosition(position)
                        map?.setMarkersDisplayingType(mode)
                        map?.updateCenter()
                        map?.showAlert()

                        // Handle additional UI elements based on mode
                        favoritePin?.visibility = if (mode == MapDisplayMode.CHAT) VISIBLE else GONE
                        actionButton?.visibility = if (mode == MapDisplayMode.CHAT) VISIBLE else GONE

                        if (mode == MapDisplayMode.CHAT) {
                            setSecondToolbarText(true)
                        } else if (mode == MapDisplayMode.DRIVER_LOCATION) {
                            setSecondToolbarText2(true)
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        showMapPosition(position)
                    }
                })
                .start()
        }

        // The chat half of the fade ends in MapFadeOutListener, which hides the chat view and
        // marks the mode as MAP.
        chatInnerView?.let { chatView ->
            chatView.visibility = VISIBLE
            chatView.alpha = 1f


            chatView.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(MapFadeOutListener(chatView, this))
                .start()
        }
    }

    /**
     * The elvis branch with an empty run block makes the result Unit whether or not the chat view
     * exists.
     */
    override fun clearInput() = chatInnerView?.resetChat() ?: run {}

    override fun openMap() {
        chatInnerView?.callOperator()
    }

    override fun scrollToBottom() {
        chatInnerView?.onChatRefreshRequested()
    }

    override fun showChatHistory(messages: List<*>?) {
        chatInnerView?.onUnreadMessagesUpdated(messages)
    }

    override fun showMessages(messages: List<*>?) {
        chatInnerView?.onMessagesReceived(messages)
    }

    override fun showOperators(messages: List<*>?) {
        chatInnerView?.onMessagesLoaded(messages)
    }

    override fun setLoading(isLoading: Boolean) {
        chatInnerView?.setLoadingVisible(isLoading)
    }

    override fun setMessagesLoaded(isSent: Boolean?) {
        // A null value counts as not delivered.
        chatInnerView?.onMessageSent(isSent ?: false)
    }

    /**
     * The inner return leaves the function directly with the chat view's id. 0 is returned only
     * when no chat view is bound.
     */
    override fun getClientId(): Long {
        return chatInnerView?.let { chatInnerView ->
            return chatInnerView.clientId
        } ?: 0L
    }

    /**
     * A null id is ignored. A reload happens only when the id differs from the current one, so
     * setting the same id twice does not reload the chat.
     */
    override fun setClientId(clientId: Long?) {
        clientId?.let {
            val wasNotSame = chatInnerView == null || chatInnerView?.clientId != it
            if (wasNotSame) {
                chatInnerView?.clientId = it
                chatInnerView?.reloadChatData()
            }
        }
    }

    override fun centerOnPosition(point: MapGeoPosition) {
        map?.moveCameraTo(point)
    }

    /**
     * Shows all the map overlays, hides the chat and enables the action button. displayMode is set
     * to MAP before updateToolbarVisibility, so the toolbar switches to the second title. The map
     * is centered only when the position is non-null and has coordinates.
     */
    private fun showMapPosition(position: MapGeoPosition?) {
        favoritePin?.visibility = VISIBLE
        mapTouchableLayer?.visibility = VISIBLE
        actionButton?.visibility = VISIBLE
        findLocationButton?.visibility = VISIBLE

        chatInnerView?.setDisplayState(AccelerationsView.DisplayState.HIDDEN)

        setActionButtonState(true)
        displayMode = ChatDisplayMode.MAP
        updateToolbarVisibility()
        setInputEnabled(true)
        position?.let { geoPosition ->
            if (geoPosition.withCoordinates()) {
                map?.centerOnPosition(geoPosition, false)
            }
        }
    }

    override fun setInputEnabled(isEnabled: Boolean) {
        // The button's own flags follow isEnabled. If the button has a parent, that parent is
        // dimmed to 0.4 alpha while disabled and restored to 1 when enabled.
        currentLocationButton?.let { btn ->
            btn.isEnabled = isEnabled
            btn.isClickable = isEnabled
            btn.isFocusable = isEnabled

            // Визуальная обратная связь (полупрозрачность)
            val parent = btn.parent as View?
            if (parent != null) {
                parent.alpha = if (isEnabled) 1f else 0.4f
                parent.isEnabled = !isEnabled
                parent.isClickable = !isEnabled
                parent.isFocusable = !isEnabled
            }
        }
    }

    /**
     * The when covers both modes. CHAT shows the icon and title and hides the second title, and
     * MAP does the reverse; none of these views' texts are changed here.
     */
    private fun updateToolbarVisibility() {
        when (displayMode) {
            ChatDisplayMode.CHAT -> {
                toolbarIcon?.visibility = VISIBLE
                toolbarTitle?.visibility = VISIBLE
                toolbarSecondTitle?.visibility = GONE
            }

            ChatDisplayMode.MAP -> {
                toolbarIcon?.visibility = GONE
                toolbarTitle?.visibility = GONE
                toolbarSecondTitle?.visibility = VISIBLE
            }
        }
    }

    override fun showPosition(position: MapGeoPosition?) {
        // Can only enable the action button. A null position or one without coordinates leaves the
        // current state untouched rather than disabling it.
        if (position != null && position.withCoordinates()) setActionButtonState(true)
    }

    private fun showChatTitle() {
        toolbarTitle?.let { title ->
            title.visibility = VISIBLE
            title.text = title.context.getText(R.string.dispatcher_chat_menu_title)
        }
    }

    private fun showChatIcon() {
        toolbarIcon?.let { icon ->
            icon.visibility = VISIBLE
            icon.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    icon.context,
                    R.drawable.ic_dispatcher_chat_large,
                    R.color.ic_dispatcher_chat_icon_color
                )
            )
        }
    }

    /**
     * Does nothing when no chat view is bound. Left padding comes from the chat view's left
     * margin, or 0 if its layout params carry no margins. The top offset is added to the current
     * top padding, so repeated calls accumulate: padding 8 plus 56 gives 64, and another call with
     * 56 gives 120.
     */
    override fun setDispatcherViewPadding(dispatcherViewTop: Int) {
        with(chatInnerView ?: return) {
            val chatInnerViewAttributes = this.layoutParams as? ViewGroup.MarginLayoutParams
            val marginStart = chatInnerViewAttributes?.leftMargin ?: 0
            val topPaddings = this.paddingTop + dispatcherViewTop
            val rightPadding = this.paddingRight
            val bottomPadding = this.paddingBottom
            this.setPadding(marginStart, topPaddings, rightPadding, bottomPadding)
        }
    }

    /**
     * The order matters: bindViews looks up ids in the hierarchy that inflation creates, and
     * resetPinView and setPassResetButtonText use fields that bindViews fills.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_dispatcher_chat_view, this, true)
        bindViews()
        resetPinView()
        setPassResetButtonText()
    }

    private fun setPassResetButtonText() {
        actionButton?.text = context.getText(R.string.auth_view_pass_reset_button_txt)
    }

    /**
     * findViewById returns null for an id that is missing from the layout, which leaves the
     * matching field null so later calls on it are skipped.
     */
    private fun bindViews() {
        chatInnerView = findViewById(R.id.dispatcher_chat_inner_view)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        favoritePin = findViewById(R.id.favorite_position_pin)
        actionButton = findViewById(R.id.geocoding_finish)
        findLocationButton = findViewById(R.id.find_current_location_button)
        currentLocationButton = findViewById(R.id.current_location_button_clickable)
    }

    override fun setDisplayState(displayState: AccelerationsView.DisplayState?) {
        chatInnerView?.setDisplayState(displayState)
    }

    override fun onMapTouch(event: MotionEvent?) {
        mapContainer?.dispatchTouchEvent(event)
    }

    override fun setListener(listener: DispatcherChatInnerView.DispatcherChatListener?) {
        chatInnerView?.setListener(listener)
    }

    /**
     * Besides attaching the listener and enabling user interaction, this hides the layer.
     * showMapPosition makes it visible, and hideOverlaysAndShowChat hides it again.
     */
    override fun setMapTouchListener(listener: MapViewTouchableLayer.MapTouchListener) {
        mapTouchableLayer?.let { layer ->
            layer.setListener(listener)
            layer.setMapUserInteractionEnabled(true)
            layer.visibility = GONE
        }
    }

    /**
     * A null handler is allowed; clicks then do nothing.
     */
    override fun setActionButtonHandler(action: (() -> Any?)?) {
        actionButton?.setOnClickListener { view -> action.invokeUnitWithView(view) }
    }

    /**
     * Besides setting the click handler, this tints the pointer icon once, at the time the handler
     * is set: the dark color in night mode and the regular one otherwise.
     */
    override fun setLocationButtonHandler(action: (() -> Any?)?) {
        currentLocationButton?.let { button ->
            button.setOnClickListener { view ->
                action.invokeUnitWithView(view)
            }
            updateLocationIcon()
        }
    }

    private fun updateLocationIcon() {
        val color =
            if (SystemUtils.isNightMode(context)) R.color.map_buttons_color_dark else R.color.map_buttons_color
        val drawable = BitmapUtils.getTintedDrawable(context, R.drawable.icon_pointer_active, color)
        (findViewById<View>(R.id.current_location_button_image) as ImageView).setImageDrawable(drawable)
    }

    override fun setCallButtonState(isEnabled: Boolean) {
        // topBar is only set by setupTopBar, so before that call this does nothing.
        topBar?.setActionState(isEnabled)
    }

    override fun setActionButtonState(isEnabled: Boolean) {
        actionButton?.let { button ->
            button.isEnabled = isEnabled
            button.isClickable = isEnabled
            button.isFocusable = isEnabled
        }
    }

    /**
     * Invokes the receiver only when it is non-null and drops its result, so any handler type fits
     * a Unit click listener.
     */
    private fun ((() -> Any?)?).invokeUnitWithView(view: View?) {
        this?.invoke()
    }

    /**
     * The pin starts hidden, and showMapPosition makes it visible later. This runs once during
     * init, after bindViews.
     */
    private fun resetPinView() {
        favoritePin?.let {
            it.visibility = GONE
            it.setPoint(6)
            it.requestLayout()
            it.hide(false)
        }
    }

    /**
     * Does nothing when no chat view is bound. Because of type erasure the cast checks no
     * elements; a list holding another element type fails only when an element is read as a
     * ClientMessage. The counters are set before the account block is refreshed.
     */
    override fun setUnreadMessagesCounters(data: List<*>?) {
        chatInnerView?.let { chatView ->
            @Suppress("UNCHECKED_CAST")
            chatView.setUnreadMessagesCounters(data as List<OrderForStateResponse.ClientMessage>?)
            chatView.refreshAccountBlock()
        }
    }

    override fun showError(e: Throwable?) {
        chatInnerView?.onLoadFailed(e)
    }

    override fun setupTopBar(
        view: ChatTopBarView,
        backHandler: Callback?,
        actionHandler: (() -> Any?)?
    ) {
        topBar = view
        // updateView runs before the listener is attached.
        view.updateView()
        // The top bar's back and action clicks are routed to the given handlers, and a null
        // handler makes its click a no-op.
        view.setListener(TopBarListener(actionHandler, backHandler))
    }

    override fun showEmpty() {
        // The listener is detached before the reference is dropped. Until updateMarker runs again,
        // every map call here is a no-op.
        map?.let { map ->
            map.onStop2()
            map.setListener(null)
        }
        map = null
    }

    override fun setCanGeocodeFromMapPosition(canGeocode: Boolean) {
        map?.setCanGeocodeFromMapPosition(canGeocode)
    }

    override fun setCanGeocode(canGeocode: Boolean) {
        // Sets both geocoding flags to one value. setCanGeocodeFromMapPosition changes only the
        // map-position flag.
        map?.setCanGeocodeFromCurrentPosition(canGeocode)
        map?.setCanGeocodeFromMapPosition(canGeocode)
    }

    /**
     * Differs from setSecondToolbarText2 only in the string it shows. Both set the text even when
     * they hide the title.
     */
    private fun setSecondToolbarText(isMapVisible: Boolean) {
        toolbarSecondTitle?.let { title ->
            title.visibility = if (isMapVisible) VISIBLE else GONE
            title.text = title.context.getText(R.string.dispatcher_chat_menu_title_map_mode)
        }
    }

    private fun setSecondToolbarText2(isMapVisible: Boolean) {
        toolbarSecondTitle?.let { title ->
            title.visibility = if (isMapVisible) VISIBLE else GONE
            title.text = title.context.getText(R.string.chat_msg_driver_coords_header)
        }
    }

    override fun setNeedToAnimateAfterGeocoding(isNeedToAnimate: Boolean) {
        map?.setNeedToAnimateAfterGeocoding(isNeedToAnimate)
    }

    override fun updateMarker(
        listener: AbstractAddressMap.OrderMapListener,
        changeListener: AddressCreatedListener,
        position: MapGeoPosition?
    ) {
        // Each call builds a new map. Clearing the container first leaves only the newest map view
        // in it.
        map = DispatcherChatMapState().createMapView(context, listener)
        map?.let {
            mapContainer?.removeAllViews()
            mapContainer?.addView(it)
            // The new map is centered on the given position and given the favorite-edit listener
            // as soon as it is added.
            it.centerOnPosition(position, false)
            it.setFavoriteEditListener(changeListener)
        }
    }

    override fun updateLocation(location: Location?) {
        chatInnerView?.onLocationUpdate(location)
    }

    override fun getLastReadMessageId(): Long {
        // Returns 0 when no chat view is bound; getLastOperatorTime below returns null in that
        // case.
        return chatInnerView?.lastReadMessageId ?: 0L
    }

    override fun getLastOperatorTime(): String? {
        return chatInnerView?.lastOperatorTime
    }

    override fun moveToLocation(location: Location) {
        map?.refreshMarkers(location)
    }

    /**
     * Writes only the flag and changes no views. Setting MAP makes geocodePosition return early,
     * and setting CHAT makes hideNoMessages return early, until a fade changes the mode again.
     */
    fun setDisplayMode(displayMode: ChatDisplayMode) {
        this.displayMode = displayMode
    }

    override fun getDisplayMode(): ChatDisplayMode {
        return displayMode
    }

    /**
     * The screen shows the single client's chat, loaded afresh. setSecondToolbarText(false) hides
     * the second title but still sets its map-mode text.
     */
    override fun clearMap() {
        chatInnerView?.setMode(DispatcherChatInnerView.ChatMode.SINGLE)
        chatInnerView?.resetChat()
        showChatIcon()
        showChatTitle()
        setSecondToolbarText(false)
    }

    /**
     * A nested class that holds its controller so it can write the controller's private
     * displayMode. It treats cancel like end, so the chat is hidden and the mode becomes MAP
     * either way.
     */
    private class MapFadeOutListener(
        private val chatView: DispatcherChatInnerView,
        private val chatViewController: DispatcherChatView2
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            chatView.visibility = GONE
            chatViewController.displayMode = ChatDisplayMode.MAP
        }

        override fun onAnimationCancel(animation: Animator) {
            chatView.visibility = GONE
            chatViewController.displayMode = ChatDisplayMode.MAP
        }
    }

    /**
     * Keeps both handlers as nullable, so an absent back or action handler simply ignores the
     * click.
     */
    private class TopBarListener(
        private val actionHandler: (() -> Any?)?,
        private val backHandler: Callback?
    ) : ChatTopBarView.ChatTopBarListener {
        override fun onBackClicked() {
            backHandler?.call()
        }

        override fun onActionClicked() {
            actionHandler?.invoke()
        }
    }
}
