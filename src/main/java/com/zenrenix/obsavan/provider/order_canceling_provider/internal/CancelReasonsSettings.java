/*
 * Reads two cancel-reason customization flags from the CustomizationManager singleton on each
 * call: whether reasons are used and whether one is required.
 */
package com.zenrenix.obsavan.provider.order_canceling_provider.internal;

import app.customization.CustomizationManager;

public class CancelReasonsSettings {
  public boolean isUseCancelReasons() {
    return CustomizationManager.getInstance().getBoolean("use_order_cancel_reasons");
  }

  public boolean isCancelReasonsRequired() {
    return CustomizationManager.getInstance().getBoolean("order_cancel_reasons_required");
  }


}
