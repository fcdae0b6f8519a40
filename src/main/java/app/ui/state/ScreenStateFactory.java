package app.ui.state;

import app.order.OrderFacade;

import app.map.descriptor.OrderScreen;

import app.drararex.DraraRexManager;

/**
 * Отвечает за формирование {@link ScreenState}
 */
public abstract class ScreenStateFactory {

    /**
     * Создает неактивное состояние для указанного экрана.
     */
    public static ScreenState createInactiveState(OrderScreen mode) {
        // mode is assigned after createBaseState, which reads it only to compute
        // addressSelectionEnabled.
        final ScreenState viewState = createBaseState(mode);
        viewState.active = false;
        viewState.mode = mode;
        return viewState;
    }

    /**
     * Создает активное состояние для указанного экрана.
     */
    public static ScreenState createActiveState(OrderScreen mode) {
        final ScreenState viewState = createBaseState(mode);
        viewState.active = true;
        viewState.mode = mode;
        return viewState;
    }

    /**
     * Flags are read from OrderFacade and DraraRexManager at call time. active and mode are left
     * at false and null for the caller to set.
     */
    public static ScreenState createBaseState(OrderScreen mode) {
        boolean templateOn = OrderFacade.getInstance().isPreOrderTemplateOn();

        final ScreenState state = new ScreenState();
        state.addressSelectionEnabled = isAddressSelectionEnabled(mode);
        state.extraFlag = OrderFacade.getInstance().isSaveRouteEnabled();
        state.suggestionsEnabled = DraraRexManager.getInstance().needsCrewTypeSelection(templateOn);
        return state;
    }

    /**
     * Создает {@link GestureLayoutHolder}
     */
    public static GestureLayoutHolder createViewHolder() {
        return new GestureLayoutHolder();
    }

    /**
     * Address selection requires both crew sharing and an available crew. It is off on the
     * suggested-address, payment, requirements and edit-all-address screens. A null mode passes
     * the screen check.
     */
    public static boolean isAddressSelectionEnabled(OrderScreen mode) {
        return OrderFacade.getInstance().isCrewSharingOn()
            && (mode != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && mode != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
            && mode != OrderScreen.SELECTING_PAYMENT_OPTIONS && mode != OrderScreen.SELECTING_REQUIREMENTS
            && mode != OrderScreen.EDITING_ALL_ADDRESS)
            && OrderFacade.getInstance().isCrewAvailable();
    }
}
