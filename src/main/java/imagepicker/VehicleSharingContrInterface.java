package imagepicker;

import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;

/**
 * The vehicle sharing screen's side of photo handling: opens a taken photo, or the picker when
 * there is none yet.
 */
public interface VehicleSharingContrInterface {

    void onOpenMediaViewer(String path, boolean hasConfirmImageFeature, OrdersHistoryActivity.FinishListener listener);
}
