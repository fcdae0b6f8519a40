/*
 * Declares the content view for building, editing and tracking an order on a map. It renders order
 * details and route stops, picks crews and drivers, validates form fields and switches display
 * modes. Listeners and Kotlin function callbacks come in through setOrderFields, setupViews and
 * the button setters, and most subviews are exposed through nullable getters. The single
 * DefaultImpls helper supplies the default null click handler for setGeoFinishButtonState.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.main_menu.MenuComboAddressesView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import com.zenrenix.obsavan.view.view.select_crew.TransporterInfoView;

import app.crews.ui.CrewTypeSelectView;
import app.crews.ui.JaldaToDetailView;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;

import cancelreason.CancelReasonCallback;
import cancelreason.CancelReasonView;

import injection.ActionPanelView;
import injection.BundleDisplayModes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import menu.CommentView;
import menu.RequirementsView;

import org.jetbrains.annotations.NotNull;

/**
 * Order state content contract. Function0 callbacks return Unit; the view getters give null while
 * the detail view is detached.
 */
public interface BundleSimpleStateContentView {
    /**
     * The handler receives an Integer alongside the chosen CrewInfo and must return Unit.
     */
    void setCrewSelectHandlers(@NonNull Function2<Integer, CrewInfo, Unit> crewSelectAction);

    /**
     * May be null, so map calls must check it first.
     */
    @Nullable
    AbstractAddressMap getMap();

    void clearMap();

    void showTransporterView();

    /**
     * The two views are null while the detail view is detached, and repositionTime may be null.
     * onRepositionTimeTime is required.
     */
    void setupViews(@Nullable View addressesView,
                    @Nullable View driverView,
                    @Nullable Integer repositionTime,
                    @NonNull Function0<Unit> onRepositionTimeTime);

    @Nullable
    View getTopView();

    @Nullable
    View getDetailView();

    @Nullable
    View getAddressesView();

    @Nullable
    View getTransporterView();

    @Nullable
    View getAttributeView();

    @Nullable
    View getBundleSelectView();

    @Nullable
    View getSelectCrewTypeView();

    @Nullable
    View getCommentView();

    @Nullable
    View getAttachedView();

    @Nullable
    View getAllContainerView();

    /**
     * Unlike the neighbouring view getters, this one carries no nullability annotation.
     */
    View getMainContainer();

    /**
     * Never null by annotation, whereas showOrderDetails accepts a null display mode.
     */
    @NonNull
    BundleDisplayModes.DisplayMode getDisplayMode();

    void setDisplayMode(@NonNull final BundleDisplayModes.DisplayMode displayMode);

    void showOrderDetails(@NonNull final JaldaToOrder2 order,
                          @Nullable BundleDisplayModes.DisplayMode displayMode);

    void showOrderSaved();

    void hideBundleSelect();

    void showBundleSelect();

    void showCrewList();

    void showCity(@Nullable CityInfo city);

    /**
     * Only existingOrder, displayMode and addressesViewListener are required; implementations must
     * tolerate null for every other listener.
     */
    void setOrderFields(@NonNull final JaldaToOrder2 existingOrder,
                        @NonNull BundleDisplayModes.DisplayMode displayMode,
                        @Nullable final JaldaToDetailView.Listener creationListener,
                        @Nullable CrewTypeSelectView.ScrollListener selectListener,
                        @Nullable TransporterInfoView.Listener crewInfoListener,
                        @Nullable final RequirementsView.RequirementsListener requirementsListener,
                        @Nullable final CommentView.OnCommentDoneListener commentDoneListener,
                        @Nullable final CancelReasonView.CancelReasonListener cancelReasonListener,
                        @NonNull final MenuComboAddressesView.ComboAddressesListener addressesViewListener,
                        int repositionTimeMax);

    JaldaToOrder2 getEditedOrder();

    /**
     * Accepts null, so getEditedOrder carries no non-null guarantee either.
     */
    void setEditedOrder(@Nullable final JaldaToOrder2 order);

    void setCreatedSpecialOrder(@Nullable final JaldaToOrder2 order);

    void setCreatedOrder(@Nullable final JaldaToOrder2 order);

    void setEnableGpsBlock(boolean value);

    void setRouteStops(JaldaToOrder2 order, List<MapGeoPosition> stops, ActionPanelView.ActionPanelListener panelListener);

    void clearFields();

    void setCustomFields(HashMap<String, String> fields);

    boolean isRouteEmpty();

    boolean isDriverSelected();

    boolean isCrewSelected();

    boolean isAddressValid();

    boolean isPhoneValid();

    boolean isCommentValid();

    boolean isFormValid();

    boolean isBundleMode();

    void showPosition(MapGeoPosition position);

    void setUserInteracted(boolean enabled);

    void setDistanceLabels(final ArrayList<?> labels,
                           int firstAddressResId);

    void hideAddressesView();

    void showPriceInput();

    void setAddressesEnabled(boolean enabled, boolean interactionEnabled);

    void setPriceInfo(MapMarkerDescriptor info);

    /**
     * onClick may be null; setGeoFinishButtonState$default passes null when mask bit 2 is set.
     */
    void setGeoFinishButtonState(boolean enabled, @Nullable final Function0<Unit> onClick);

    void setSelectedPosition(MapGeoPosition PointMapGeoPosition, JaldaToOrder2 order);

    void showDriverSelect();

    void setOrderActionEnabled(boolean enabled);

    void setInteractionEnabled(boolean enabled);

    void setMapUserInteractionEnabled(boolean mapGesturesEnabled);

    void setMapLayer(AbstractAddressMap.OrderMapListener mapListener, MapViewTouchableLayer.MapTouchListener touchListener, boolean editable);

    void setCustomFieldsState(CancelReasonCallback up);

    void hideProgress();

    void showProgress();
    void hideAllBundles();
    void setEditMode(boolean enabled);

    void setPinState(boolean pinVisibility);

    void resetMap();

    boolean isEditable();

    /**
     * Unlike setGeoFinishButtonState, the handler here is required.
     */
    void setSubmitEnabled(boolean enabled, @NonNull final Function0<Unit> handler);

    void setMapMarkersDisplayingType(@NonNull MapDisplayMode displayMode);

    /**
     * The order comes through a Function0, so it is obtained by invoking orderGetter rather than
     * being passed as a value.
     */
    void setFormState(@NotNull final CancelReasonCallback recentState, @NotNull Function0<JaldaToOrder2> orderGetter);

    boolean isPinVisible();

    void handleTouchEvent(MotionEvent motionEvent);

    /**
     * onConfirm is required, while the text carries no annotation.
     */
    void showConfirmDialog(boolean enabled, String text, @NotNull final Function0<Unit> onConfirm);

    void hideKeyboard();

    void setNotificationsEnabled(boolean enabled);

    void setButtonsVisible(boolean enabled, boolean interactionEnabled);

    void setActionButtonClickHandler(@NonNull final Function0<Unit> handler);

    int getControlsHeight();

    void showAlert();

    /**
     * Mask value 2 stands for onClick, the second parameter after the view; enabled is never
     * defaulted.
     */
    abstract class DefaultImpls {
        // Calls setGeoFinishButtonState, using the default value for each argument flagged in the mask.
        public static void setGeoFinishButtonState$default(BundleSimpleStateContentView view,
                                                           boolean enabled,
                                                           Function0<Unit> onClick,
                                                           int mask,
                                                           Object handler) {
            // Any non-null handler throws UnsupportedOperationException, so callers must pass
            // null.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setGeoFinishButtonState");
            }
            // Example: mask 2 forwards (enabled, null), while mask 0 forwards the given onClick
            // unchanged.
            view.setGeoFinishButtonState(enabled, (mask & 2) != 0 ? null : onClick);
        }
    }
}
