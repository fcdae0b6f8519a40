/*
 * Operations a dispatcher-chat screen offers its presenter, in three groups. The first covers the
 * toolbar and top bar. The second covers the chat list, with loading, input, call and action
 * buttons and unread counters. The third covers an embedded map that can center on, show and
 * geocode positions, draw a marker and pass touches on. A few getters report state back: the
 * client id, the last read message id, the last operator time and the display mode.
 */
package dispatcher.chat;

import android.location.Location;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.base2.Callback;

import app.map.descriptor.MapDisplayMode;

import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import com.zenrenix.obsavan.view.view.select_crew.DispatcherChatInnerView;

import favorite.AddressCreatedListener;

import java.util.List;

import kotlin.jvm.functions.Function0;

public interface DispatcherChatView {

    public abstract void setToolbarTitle(final TextView textView);

    public abstract void setToolbarSecondTitle(final TextView textView);

    public abstract void setToolbarIcon(final ImageView imageView);

    public abstract void setListener(DispatcherChatInnerView.DispatcherChatListener dispatcherChatListener);

    public abstract void showEmpty();

    public abstract void hideNoMessages();

    public abstract void scrollToBottom();

    public abstract void setInputEnabled(final boolean enabled);

    public abstract void setCallButtonState(boolean enabled);

    public abstract void showMessages(final List messages);

    /**
     * Takes a boxed Long, while getClientId returns a primitive long.
     */
    public abstract void setClientId(Long id);

    public abstract void showChatHistory(final List messages);

    /**
     * Takes a boxed Boolean, unlike setLoading, which takes a primitive.
     */
    public abstract void setMessagesLoaded(final Boolean isLoaded);

    public abstract void setLoading(final boolean isLoading);

    public abstract void hideLoading();

    public abstract long getClientId();

    public abstract void showError(Throwable error);

    /**
     * Takes two separate handlers: a Callback for going back and a Kotlin Function0 for the
     * action.
     */
    public abstract void setupTopBar(ChatTopBarView view, Callback backHandler, Function0 actionHandler);

    public abstract void setNeedToAnimateAfterGeocoding(boolean need);

    public abstract void setMapTouchListener(MapViewTouchableLayer.MapTouchListener listener);

    public abstract void setLocationButtonHandler(Function0 action);

    public abstract void setUnreadMessagesCounters(List counters);

    /**
     * Set independently of setCanGeocodeFromMapPosition; the two flags are separate calls.
     */
    public abstract void setCanGeocode(boolean canGeocode);

    public abstract void setActionButtonHandler(Function0 action);

    public abstract void setActionButtonState(boolean enabled);

    public abstract void openMap();

    public abstract void hideChat();

    public abstract void clearInput();

    public abstract void showOperators(List operators);

    public abstract long getLastReadMessageId();

    public abstract String getLastOperatorTime();

    public abstract void refresh();

    /**
     * Takes the display mode along with the position, unlike centerOnPosition and showPosition.
     */
    public abstract void geocodePosition(MapGeoPosition geoPosition, MapDisplayMode displayMode);

    public abstract void setCanGeocodeFromMapPosition(boolean canGeocode);

    public abstract void setDispatcherViewPadding(int padding);

    public abstract void clearMap();

    public abstract void setDisplayState(AccelerationsView.DisplayState state);

    public abstract void moveToLocation(Location location);

    public abstract void centerOnPosition(MapGeoPosition position);

    public abstract void showPosition(MapGeoPosition position);

    /**
     * Receives both an order-map listener and an address-created listener along with the position.
     */
    public abstract void updateMarker(AbstractAddressMap.OrderMapListener orderMapListener, AddressCreatedListener addressCreatedListener, final MapGeoPosition position);

    public abstract void onMapTouch(MotionEvent motionEvent);

    public abstract void updateLocation(Location location);

    /**
     * Returns this package's ChatDisplayMode, while setDisplayState takes an
     * AccelerationsView.DisplayState.
     */
    public abstract ChatDisplayMode getDisplayMode();
}
