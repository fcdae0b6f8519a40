/*
 * Declares the screen contract that the new-address presenter drives: loading and progress
 * indicators, map movement and touch, top bar setup, and showing addresses as a container, pager,
 * list, map or editor. Callbacks cross the boundary as Kotlin Function0 and Function1 values, so a
 * Java implementation runs them with invoke() and ignores the Unit they return. Nothing in the
 * interface fixes an order of calls.
 */
package app.address.view;

import android.location.Location;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import favorite.AddressCreatedListener;
import filters.AddressType;
import app.addresses.ui.AddressInputView;
import app.ui.base2.Callback;

import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface NewAddressesView {
    void finishScreen();

    void hideKeyboard();

    void hideLoading();

    void moveMapTo(MapGeoPosition position);

    void moveToLocation(Location location);

    void onDestroy();

    void onMapTouch(MotionEvent event);

    void resetMap();

    void setActionButtonState(boolean enabled);

    void setBackPressedHandler(Function0<Unit> handler);

    void setCanGeocode(boolean canGeocode);

    void setGeocodeInProgress(boolean inProgress);

    void setMapDoneButtonState(boolean enabled);

    void setMapReadyListener(Function0<Unit> listener);

    void setNeedToAnimateAfterGeocoding(boolean needToAnimate);

    void setPagingEnabled(boolean enabled);

    void setProgressVisible(boolean visible);

    void setTopBarTitle(int titleRes);

    void setUserMapInteracted(boolean interacted);

    void setupTopBar(TopBarView topBarView, int titleRes, boolean enabled, Callback callback);

    /**
     * Each of the six Function1 arguments receives the String of one editor field. onClose and
     * onDone carry no value, so any text the user entered must already have reached the presenter
     * through those field listeners.
     */
    void showAddressEditor(NewAddress address, boolean editable, Function0<Unit> onClose, Function1<? super String, Unit> firstFieldListener, Function1<? super String, Unit> secondFieldListener, Function1<? super String, Unit> thirdFieldListener, Function1<? super String, Unit> fourthFieldListener, Function1<? super String, Unit> fifthFieldListener, Function1<? super String, Unit> sixthFieldListener, Function0<Unit> onDone);

    void showAddressItem(int position, AddressType addressType);

    /**
     * The list is a wildcard ArrayList, so the compiler does not fix what a suggestion is;
     * suggestionType is the only typed hint passed alongside it.
     */
    void showAddressList(ArrayList<?> suggestions, AddressInputView.SuggestionType suggestionType);

    /**
     * Four bare Function0 actions follow the three typed map listeners, and nothing in the
     * signature says what each triggers, so check the implementation before reordering these
     * arguments.
     */
    void showAddressMap(NewAddress address, AbstractAddressMap.OrderMapListener orderMapListener, AddressCreatedListener addressCreatedListener, MapViewTouchableLayer.MapTouchListener mapTouchListener, Function0<Unit> firstAction, Function0<Unit> secondAction, Function0<Unit> thirdAction, Function0<Unit> fourthAction);

    /**
     * actionButtonClickHandler adds an address. chipsClickHandler receives the Integer position of
     * the chosen tab; deleteClickHandler and selectClickHandler receive the NewAddress clicked.
     */
    void showAddressPager(int position, Function0<Unit> actionButtonClickHandler, List<? extends NewAddress> addresses, String conditions, ViewPager.OnPageChangeListener pageListener, Function1<? super Integer, Unit> chipsClickHandler, Function1<? super NewAddress, Unit> deleteClickHandler, Function1<? super NewAddress, Unit> selectClickHandler, AbstractAddressMap.OrderMapListener orderMapListener, AddressCreatedListener addressCreatedListener);

    void showAddresses(NewAddressContainer container, boolean editable);

    /**
     * onConfirm takes no argument, so the presenter must keep whatever the confirmation refers to
     * until it runs.
     */
    void showConfirmDialog(String message, Function0<Unit> onConfirm);

    void showLoading();
}
