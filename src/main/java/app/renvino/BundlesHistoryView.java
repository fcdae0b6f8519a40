/*
 * Declares what the bundles-history screen offers: detail, progress and button state, a
 * confirmation with an OK callback, a clickable item list, and a bundle's full detail with cancel
 * and work-type callbacks. setAnimationState and getAnimationState store and read a detail display
 * mode.
 */
package app.renvino;

import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.ui.renvino.views.BundlesHistoryDetailView;

import app.ui.base2.Callback;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface BundlesHistoryView {

    void showDetail(Callback cb);

    void clearDisplay();

    void setButtonsEnabled(boolean isSmallIcon, boolean enabled);

    void showProgress(boolean isVisible);

    void hideDialog();

    void showConfirmation(String title, String message, Function0 onOk);

    void showItemList(List items, Function1 onItemClicked, Function0 onCloseItemList);

    /**
     * The List, map and Kotlin function types are raw, so their element and argument types are
     * fixed only by agreement between callers and implementers.
     */
    void showBundles(BundlesHistoryItem bundleHistoryItem,
                     List allowedTransportationTypes,
                     Function0 onBundleCanceled,
                     WorkType currentWorkType,
                     List availableWorkTypes,
                     ConcurrentHashMap crewTypeNames,
                     Function1 onTransportWorkTypeSelected);

    void setAnimationState(BundlesHistoryDetailView.DisplayMode displayMode);

    BundlesHistoryDetailView.DisplayMode getAnimationState();
}
