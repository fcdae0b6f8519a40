/*
 * Contract for the favourite-address screen's view, covering the top bar, address search and
 * suggestions, an embedded map with touch forwarding and camera moves, the address and name
 * fields, the action button, progress, dialogs and keyboard control. Many methods take Kotlin
 * Function0 or Function1 handlers instead of listener interfaces. A few getters expose views and
 * state for the caller to query, such as the map view, the polygon rectangle and whether the map
 * is ready.
 */
package favorite;

import android.view.MotionEvent;
import android.view.View;

import app.ui.base2.Callback;

import relay.ContentChangeRelay;

import com.zenrenix.obsavan.ui.favorite.views.FavoriteAddressEditTextView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import geo.markers.GeoQuad;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface FavoriteView {
    void setTopBarTitle(String title);

    void setTopBar(Callback callback);

    TopBarView getTopBar();

    void setSearchEnabled(boolean enabled);

    /**
     * The two String listeners are told apart only by their position.
     */
    void setSearchCallbacks(Function1<? super String, Unit> firstListener, Function1<? super String, Unit> secondListener);

    void clearSearchText();

    void showSearchResults(List<?> results);

    void hideSearchResults();

    /**
     * RecentItemClickListener can wrap this Integer listener and pass it the index from the
     * adapter's onDelete.
     */
    void setRecentItemListener(Function1<? super Integer, Unit> listener);

    void setSearchViewsVisible(boolean visible);

    void showNameEdit();

    void hideKeyboard();

    void setAddressChangeListener(FavoriteAddressEditTextView.AddressRemoveListener listener);

    /**
     * The AddressCreatedListener is supplied here together with the map listener.
     */
    void attachMap(AbstractAddressMap.OrderMapListener orderMapListener, AddressCreatedListener addressCreatedListener);

    void setDragInAction(boolean inAction);

    /**
     * The four String listeners are told apart only by their position, so callers must keep the
     * order.
     */
    void setAddressCallbacks(Function1<? super String, Unit> firstListener, Function1<? super String, Unit> secondListener, Function1<? super String, Unit> thirdListener, Function1<? super String, Unit> fourthListener);

    void setClearClickHandler(Function0<Unit> handler);

    void setActionButtonText(String text);

    void setActionButtonVisible(boolean visible);

    void showProgress();

    void hideProgress();

    void clearFocus();

    void showDialog(String title, String message, Function0<Unit> action);

    void hideMapPreview();

    void setDeleteVisible(boolean visible);

    void setShowMapClickHandler(Function0<Unit> handler);

    void setOpenSearchClickHandler(Function0<Unit> handler);

    void setHideSearchClickHandler(Function0<Unit> handler);

    void setActionButtonClickHandler(Function0<Unit> handler);

    void setBackClickHandler(Function0<Unit> handler);

    void setAddressFields(String firstLine, String secondLine);

    void setMapVisible(boolean visible);

    void showEmptyState();

    void setLoading(boolean loading);

    /**
     * The same map touch flow is also reached through dispatchMapTouch, which forwards one
     * MotionEvent.
     */
    void setMapTouchListener(MapViewTouchableLayer.MapTouchListener mapTouchListener);

    void dispatchMapTouch(MotionEvent event);

    void notifyAddressChanged();

    /**
     * The flag chooses between an animated move and an instant one.
     */
    void moveMapTo(MapGeoPosition position, boolean animated);

    void showSuggestions(List<?> suggestions);

    void hideSuggestions();

    void showKeyboard();

    void setSuggestionSelectListener(Function1<? super Integer, Unit> listener);

    /**
     * Returns the relay that carries changes to the address content.
     */
    ContentChangeRelay getAddressChangeObservable();

    /**
     * Six strings followed by three flags, all positional, so a swapped argument still compiles.
     */
    void fillAddressFields(String value1, String value2, String value3, String value4, String value5, String value6, boolean flag1, boolean flag2, boolean flag3);

    void resetView();

    GeoQuad getPolygonRectangle();

    boolean isMapReady();

    View getMapView();

    String getAddressText();

    View getSearchFields();

    void setScrollEventHandler(Function0<Unit> handler);

    View getNameEditView();

    void hideMap();

    View getBackgroundView();

    void showNameEditView();

    /**
     * Turns geocoding from the map position on or off.
     */
    void setCanGeocodeFromMapPosition(boolean canGeocode);

    /** Redraws the favourites list. */
    void refresh();

    void showView(boolean visible);
}
