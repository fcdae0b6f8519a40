/*
 * Declares the content-level contract for an order history screen: list setup and refresh, state
 * filter tabs, item update and removal, rating and comment dialogs, date picking, snackbars and
 * item action menus. Callbacks are Kotlin function types returning Unit, so Java implementers must
 * return Unit.INSTANCE from them. The nested DefaultImpls class holds static helpers that stand in
 * for Kotlin default arguments. Each helper takes a bit mask marking which arguments to replace
 * with their defaults, then forwards to the interface method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;

import app.ui.base2.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface BundleSimpleHistoryContentView {

    void setupTopBarWithTitle(@NonNull final TopBarView topBarView,
                              @Nullable final Callback onBackPressed,
                              @NonNull final String titleText);

    @NonNull
    View getHistoryListView();

    void setupStateFilterTabs(@NonNull final Function1<Integer, Unit> callback);

    void setupOrdersAdapter(@NonNull final Function1<Integer, kotlin.Unit> onDispatch);

    void setListScrollListener(@NonNull final RecyclerView.OnScrollListener listener);

    void refreshOrders();

    void showEmptyList();

    /**
     * Accepts a wildcard list, so element types are not checked at this boundary;
     * showFilteredItems, by contrast, requires an ArrayList of OrdersHistoryItem.
     */
    void showHistoryItems(@NonNull final List<?> items);

    void clearSelection();

    void setListView(@NonNull final Function0<Unit> callback);

    void setFavoriteKind(@NonNull final String favoriteKind);

    void setFeedbackWasSent(boolean value);

    String getFavoriteKind();

    void setChatListener(ChatView.Listener listener);

    boolean isRefreshing();

    void hideSwipeRefresh();

    void updateItem(@NonNull OrdersHistoryItem item);

    void removeItem(@NonNull OrdersHistoryItem item);

    void showItem(@NonNull OrdersHistoryItem item);

    void setTopBarTitle(@NonNull String serviceName, @Nullable String tenant);

    void showFilteredItems(@NonNull ArrayList<OrdersHistoryItem> items);

    void showCommentDialog(@Nullable String favoriteComment, @Nullable  String favoriteTitle, @Nullable final View rootView);

    void hideRatingDialog();

    void setControlsEnabled(boolean enabled, boolean canEditItem);

    void hideProgress();

    void showDatePicker(@NonNull final String text, @Nullable DateControlsView.DateChangeListener listener);



    /**
     * The three actions take no argument, while optionListener receives a plain Object that the
     * receiver has to cast to use.
     */
    void showItemActions(@NonNull OrdersHistoryItem item,
                         @NonNull Function0<kotlin.Unit> onCopy,
                         @NonNull Function0<kotlin.Unit> onRepeat,
                         @NonNull Function0<kotlin.Unit> onReorder,
                         @NonNull Function1<Object, Unit> optionListener);
    /**
     * Nullable, so callers must handle a null result before touching the item.
     */
    @Nullable
    OrdersHistoryItem getEditedHistoryItem();


    void resetFilters();

    int getRatingValue();

    String getCommentValue();

    void openItemEditor(@NonNull final OrdersHistoryItem item);

    /**
     * Of all the callbacks here, only onRate (the add-rating link) may be null.
     */
    void showItemEditDialog(@NonNull OrdersHistoryItem item,
                            @NonNull Function0<Unit> onCopy,
                            @NonNull Function0<Unit> onReorder,
                            boolean canChange,
                            boolean canRate,
                            @Nullable Function0<Unit> onRate,
                            @NonNull Function1<Object, Unit> onInput,
                            @NonNull Function0<Unit> onCancel,
                            @NonNull Function0<Unit> onSave,
                            @NonNull Function0<Unit> onResetFilters,
                            boolean showOpenButton,
                            boolean showExpand,
                            boolean showCallButton,
                            @NonNull Function0<Unit> onOnCallClick,
                            boolean isCreateEnabled,
                            @NonNull final Function0<Unit> onCreateClick);

    /**
     * Only snackbarText is required; showSnackbar$default fills the other two with null when their
     * mask bits are set.
     */
    void showSnackbar(@NonNull String snackbarText,
                      @Nullable final String actionText,
                      @Nullable final Function0<Unit> onActionClicked);

    /**
     * In each mask, value 1 stands for the first parameter after the view, 2 for the second and 4
     * for the third. Only the bits for nullable parameters are ever tested.
     */
    abstract class DefaultImpls {
        // Calls setTopBarTitle, using the default value for each argument flagged in the mask.
        public static void setTopBarTitle$default(BundleSimpleHistoryContentView view,
                                                  String serviceName,
                                                  String tenant,
                                                  int mask,
                                                  Object handler) {
            // A non-null handler makes the helper throw, so callers must pass null.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            // Example: mask 2 forwards (serviceName, null), while mask 0 forwards both unchanged;
            // serviceName is never replaced, whatever the mask.
            view.setTopBarTitle(serviceName, (mask & 2) != 0 ? null : tenant);
        }

        // Calls showSnackbar, using the default value for each argument flagged in the mask.
        public static void showSnackbar$default(BundleSimpleHistoryContentView view,
                                                String snackbarText,
                                                String actionText,
                                                Function0<Unit> onActionClicked,
                                                int mask,
                                                Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            // Example: mask 6 sets both actionText and onActionClicked to null, while mask 4 drops
            // only the click handler and keeps the action text.
            view.showSnackbar(snackbarText,
                    (mask & 2) != 0 ? null : actionText,
                    (mask & 4) != 0 ? null : onActionClicked);
        }
    }
}
