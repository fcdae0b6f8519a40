/*
 * Handles the user's answer in AttrErrorDialog for SelectCrewActivity. Declining puts back the
 * crew of the updated order, resets and reloads the crew screen, and clears the presenter's update
 * flags. Accepting with a fixed price turns off custom validation and continues the order. Either
 * answer ends by turning off the loading state.
 */
package com.zenrenix.obsavan.view.activities;

import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;

import app.dialogs4.AttrErrorDialog;
import requirements.RequirementsRepository;

public class SelectCrewAttrErrorListener implements AttrErrorDialog.AttrErrorListener
{
    private final SelectCrewActivity activity;
    private final OrderFacade orderFacade;
    private final OrderFormState formState;

    public SelectCrewAttrErrorListener(SelectCrewActivity activity,
                                       OrderFacade orderFacade,
                                       OrderFormState formState)
    {
        this.activity = activity;
        this.orderFacade = orderFacade;
        this.formState = formState;
    }

    @Override
    public void onNegative()
    {
        // The requirements go back to the crew the updated order used, so the reload starts from
        // it.
        UpdatedOrder updatedOrder = orderFacade.getUpdatedOrder();
        if (updatedOrder != null)
        {
            CrewType crewType = updatedOrder.getUsedCrewType();
            RequirementsRepository.getInstance().setCurrentCrew(crewType);
        }

        SelectCrewActivity.resetCrewState(activity);
        if (SelectCrewActivity.getCrewPresenter(activity) != null)
        {
            // The presenter flags are cleared both before and after the reload, and the reload may
            // have set them again.
            SelectCrewActivity.getCrewPresenter(activity).setOrderUpdatedNow(false);
        }

        SelectCrewActivity.reloadCrewData(activity);
        if (SelectCrewActivity.getCrewPresenter(activity) != null)
        {
            SelectCrewActivity.getCrewPresenter(activity).setUpdatePending(false);
            SelectCrewActivity.getCrewPresenter(activity).setOrderUpdatedNow(false);
        }
        SelectCrewActivity.setLoadingState(activity, false);
    }

    @Override
    public void onError(int resourceId)
    {
        activity.showErrorRes(resourceId);
    }

    @Override
    public void onPositive()
    {
        // Without a fixed price, or without an updated order, accepting only clears the loading
        // state.
        if (formState != null && formState.getFixedPrice())
        {
            UpdatedOrder updatedOrder = orderFacade.getUpdatedOrder();
            if (updatedOrder != null)
            {
                updatedOrder.setNeedCustomValidate(false);
                // The order is written back with validation turned off before proceeding, so the
                // check that raised this dialog is skipped.
                OrderFacade.getInstance().setUpdatedOrder(updatedOrder);
                activity.proceedWithOrder();
            }
        }
        SelectCrewActivity.setLoadingState(activity, false);
    }
}
