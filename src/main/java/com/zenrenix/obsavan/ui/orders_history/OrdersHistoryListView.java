/*
 * Defines the list side of the order history screen. It does not extend LifecycleListener and is
 * driven through Kotlin Function0 and Function1 callbacks returning Unit. It shows orders, order
 * actions, ratings, awards, requirements and dialogs, and reports rating, award amount and comment
 * values back. The nested Defaults class adds static helpers that emulate Kotlin default arguments
 * using a bit mask.
 */
package com.zenrenix.obsavan.ui.orders_history;

import android.view.View;

import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;

import app.payment.PaymentManager;

import app.ui.base2.Callback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.orderhistory.views.TipAwardView;

public interface OrdersHistoryListView {

    void setTabPosition ( int position );

    /**
     * The call takes nine callbacks and seven booleans, interleaved. Two adjacent booleans passed
     * in the wrong order still compile, so check every argument position against this signature
     * when calling.
     */
    void showOrderActions ( OrdersHistoryItem historyItem, Function0<Unit> onRepeat, Function0<Unit> onCopy,  boolean shareable, boolean editable, Function0<Unit> onOrderInfo, Function1<Integer, Unit> onRate, Function0<Unit> onRemove, Function0<Unit> onFeedback, Function0<Unit> onRepair, boolean revisable, boolean standOutable, boolean openJaldaToButton, Function0<Unit> onChat, boolean chatEnabled, Function0<Unit> onCancel, boolean recallEnabled );

    /**
     * Takes a List<String>, while OrdersHistoryView.setOrders takes a raw List, so the two setters
     * do not accept the same argument types.
     */
    void setOrders ( List<String> items );

    void showShareDialog ( String address, String phone, View anchor );

    /**
     * Requires an ArrayList rather than any List, so a List from elsewhere must be copied into an
     * ArrayList first.
     */
    void setSelectedItems ( ArrayList<OrdersHistoryItem> selectedItems );

    void showDetails ( OrdersHistoryItem orderHistoryItem );

    void showOrderInfo ( OrdersHistoryItem orderHistoryItem );

    void showCancelDialog ( boolean empty, Function1<Integer, Unit> onCancel );

    void showFeedback ( OrdersHistoryItem orderHistoryItem );

    void updateItem();

    OrdersHistoryItem getEditedHistoryItem();

    boolean isRatingVisible ();

    void resetForm ();

    void setFeedbackWasSent ( boolean feedbackWasSent );

    void hideRatingForm ();

    void setFavoriteKind ( String name );

    void setCardAddingAvailability ( boolean availability );

    void setChatListener ( ChatView.Listener chatListener );

    int getRatingValue();

    double getAwardAmount();

    /**
     * The callback receives an Integer from the list side each time it is invoked.
     */
    void setupOrdersAdapter ( Function1<Integer, Unit> onEndReachedAction );

    void setButtonsEnabled ( boolean enabled, boolean fileIsPhoto );

    void setListView ( Function0<Unit> onApply );

    void hideLoader ();

    void showSnackbar ( String text, String textToCopy, Function0<Unit> onCopy );

    // Default-argument helpers: bit 2 resets the second argument, bit 4 the third, to null.
    abstract class OrdersHistoryListViewDefaults {
        /**
         * Applies the mask, then forwards to showSnackbar. Text passes through unchanged whatever
         * the mask, and bits other than 2 and 4 have no effect. Mask 6 gives showSnackbar(text,
         * null, null). Mask 4 keeps textToCopy and nulls only onCopy.
         */
        public static void showSnackbarWithDefaults ( OrdersHistoryListView instance, String text, String textToCopy, Function0 onCopy, int mask, Object ignored ) {
            // A non-null last argument throws UnsupportedOperationException before showSnackbar
            // runs, so callers must pass null there.
            if ( ignored != null ) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            } else {
                instance.showSnackbar(text, (mask & 2) == 0 ? textToCopy : null, (mask & 4) == 0 ? onCopy : null );
            }
        }

        /**
         * Same scheme with one optional argument. Mask 2 turns the call into setTopBarTitle(title,
         * null), mask 0 forwards the subtitle as given, and the title is never replaced.
         */
        public static void setTopBarTitleWithDefaults ( OrdersHistoryListView instance, String title, String subtitle, int mask, Object ignored ) {
            if ( ignored != null ) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            } else {
                instance.setTopBarTitle(title, (mask & 2) == 0 ? subtitle : null);
            }
        }
    }

    String getFavoriteKind ( );

    void showRatingDialog ( OrdersHistoryItem orderHistoryItem );

    /**
     * Six booleans follow the raw requirements List, so swapped flags compile just like in
     * showOrderActions.
     */
    void showRequirements ( Requirement selectedRequirement, PaymentManager paymentState, TipAwardView.TipAwardCallback awardCallback, List requirements, boolean standOutable, boolean revisable, boolean cancellable, boolean planned, boolean callable, boolean showDispatch );

     /**
      * The four payment-type callbacks take no argument, while onApply receives a String. The
      * balance is a double passed along with the PaymentManager.
      */
     void showAwardDialog(OrdersHistoryItem orderHistoryItem, Function0<Unit> onCard, Function0<Unit> onCash, Function0<Unit> onContract, Function0<Unit> onBonus, Function1<String, Unit> onApply, double balance, PaymentManager paymentState);

     void showCancelOrder(OrdersHistoryItem item);

     void showLoading();

    void showProgress();

    View getOrderCommentView();

    void hideProgress();

    View getRootView();

     String getCommentValue();

    void setupStateFilterTabs ( Function1<Integer, Unit> onPositionChanged );

    void clearRatings();

    void setupTopBar ( TopBarView view, Callback onBack, String title );

    void setTopBarTitle ( String title, String subtitle );

    void showEmpty();

    void showCommentInput();
}
