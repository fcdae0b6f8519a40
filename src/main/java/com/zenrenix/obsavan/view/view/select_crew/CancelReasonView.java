/*
 * Shows the order's cancel reasons as a selectable list plus a free-text field, and enables the
 * close button only when there is a usable answer. Reasons are fetched when showAlert calls
 * listener.loadAsync; onReasonsLoaded then reads them from CancelingRepository and builds the
 * adapter. Selection lives in the isSelected flags of the OrderCancelReason objects in reasons,
 * which the adapter also holds, and tapping the text field clears them. Pressing close stores the
 * chosen or typed reason on the created order, then hands work to listener.runAsync; success
 * notifies the CloseListener and failure shows an error dialog.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.canceling.CancelingRepository;
import app.map.descriptor.OrderState2;
import app.order.OrderFacade;
import app.ui.CancelReasonAdapter;
import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.ObsavanBaseDialog;

import logging.ErrorLogger;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.FooterButtonView;

import java.util.List;

/**
 * View со списком причин отмены заказа.
 */
public class CancelReasonView extends BaseCustomView {
    public TextView titleView;
    public RecyclerView reasonsRecycler;
    public EditText customReasonInput;
    public FooterButtonView closeButton;
    /**
     * Supplies the asynchronous loading and closing work and receives scroll updates; nothing is
     * loaded or submitted while it is null.
     */
    public ReasonsListener listener;
    public CancelReasonAdapter reasonsAdapter;
    /**
     * Raw list of OrderCancelReason that stays null until onReasonsLoaded, so every reader checks
     * it for null first.
     */
    public List reasons;
    /**
     * Starts as HIDDEN and is only stored and returned here, through its getter and setter.
     */
    public AccelerationsView.DisplayState displayState = AccelerationsView.DisplayState.HIDDEN;
    public CloseListener closeListener;
    public OrderState2 cancelState;
    public JaldaToOrder2 order;

    public CancelReasonView(Context context) {
        super(context);
        initView();
    }

    /**
     * Inflation must come first so findViews can find the children. bindCloseButton runs before
     * any reasons exist, so at that point the button is enabled only when cancelling is not
     * allowed or the field already holds text.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_cancel_reason_list, this, true);
        findViews();
        bindCustomReasonInput();
        bindCloseButton();
        bindScrollListener();
        showTitle();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        reasonsRecycler = findViewById(R.id.cancel_reasons_recycler);
        customReasonInput = findViewById(R.id.custom_cancel_reason);
        closeButton = findViewById(R.id.cancel_reasons_close_button);
    }

    public final void bindCustomReasonInput() {
        customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        customReasonInput.setOnTouchListener(this::onCustomReasonTouch);
        customReasonInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Re-checks the button after every edit, so typing the first character enables it, and
            // deleting the last one disables it again when nothing in the list is selected.
            public void afterTextChanged(Editable editable) {
                updateCloseButton();
            }
        });
    }

    /**
     * Looks at the untrimmed text, so a value of only spaces counts as a reason here.
     */
    public final boolean hasCustomReason() {
        return !TextUtils.isEmpty(customReasonInput.getText().toString());
    }

    /**
     * Returns true as soon as one non-null reason is flagged; an unloaded or empty list counts as
     * no selection.
     */
    public final boolean hasSelectedReason() {
        if (reasons == null || reasons.isEmpty()) return false;

        for (OrderCancelReason reason : (List<OrderCancelReason>) reasons) {
            if (reason != null && reason.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * When the repository says cancelling is not allowed, submitting is always possible; otherwise
     * a list choice or typed text is required. Example: cancelling allowed, no item selected and
     * an empty field give false, so the button is disabled.
     */
    public final boolean canSubmit() {
        return !CancelingRepository.getInstance().isCancelAllowed()
                || hasSelectedReason() || hasCustomReason();
    }

    /**
     * The disabled look and the enabled state are set from the same value, so they cannot drift
     * apart.
     */
    public final void updateCloseButton() {
        boolean canSubmit = canSubmit();
        closeButton.setButtonDisabled(!canSubmit);
        closeButton.setEnabled(canSubmit);
    }

    /**
     * On the first touch of the field, passing -1 clears every list selection so the typed text
     * becomes the reason, and the grey text colour set by a list choice is replaced. Returning
     * false leaves the touch to the EditText itself.
     */
    public final boolean onCustomReasonTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setSelectedOrderCancelReason(-1);
            customReasonInput.setTextColor(getResources().getColor(R.color.custom_cancel_reason_color));
            v.performClick();
        }
        return false;
    }

    /**
     * Flags only the item at the given index; -1, or any index outside the list, clears them all.
     * Example: with three reasons and index 1, the flags become false, true, false.
     */
    private void setSelectedOrderCancelReason(int selectedReasonIndex) {
        if (reasons == null) return;

        int size = reasons.size();
        for (int i = 0; i < size; i++) {
            OrderCancelReason orderCancelReason = (OrderCancelReason) reasons.get(i);
            orderCancelReason.setSelected(i == selectedReasonIndex);
        }

        // A real choice takes focus from the field and greys its text, showing that the list
        // choice wins in saveCancelReason.
        if (selectedReasonIndex != -1) {
            customReasonInput.clearFocus();
            customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }

        // Hands the same list back to the adapter and redraws it, then re-checks the button for
        // the new selection.
        reasonsAdapter.setReasons(reasons);
        reasonsAdapter.notifyDataSetChanged();
        hideKeyboard(customReasonInput);

        updateCloseButton();
    }

    public final void bindCloseButton() {
        closeButton.setText(R.string.fragment_referral_code_checked_button);
        updateCloseButton();
        closeButton.setClickListener(this::onCloseClick);
    }

    private void showTitle() {
        titleView.setText(R.string.order_cancel_reasons_title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * The reason is saved on the order before runAsync starts, so the async work sees it; the
     * progress state is cleared again in notifyClosed or onLoadError.
     */
    public final void onCloseClick(View v) {
        closeButton.setInProgress(true);
        saveCancelReason();
        requestReasons();
        hideKeyboard(customReasonInput);
    }

    /**
     * Runs the close work through the listener: success leads to notifyClosed, failure to
     * onLoadError.
     */
    public final void requestReasons() {
        if (listener != null) {
            listener.runAsync(this::notifyClosed, this::onLoadError);
        }
    }

    public final void notifyClosed() {
        closeButton.setInProgress(false);
        if (closeListener != null) {
            closeListener.onClosed(true);
        }
    }

    /**
     * Without a created order nothing is stored. A flagged list reason takes priority over the
     * text field.
     */
    public final void saveCancelReason() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) return;

        OrderCancelReason selectedReason = getSelectedReason();

        if (selectedReason != null && selectedReason.isSelected()) {
            createdOrder.setOrderCancelReason(selectedReason);
        } else {
            // The text is trimmed, so a value of only spaces stores nothing and leaves any earlier
            // reason on the order unchanged.
            String customReason = customReasonInput.getText().toString().trim();
            if (!TextUtils.isEmpty(customReason)) {
                OrderCancelReason cancelReason = new OrderCancelReason();
                cancelReason.setCustomReason(customReason);
                createdOrder.setOrderCancelReason(cancelReason);
            }
        }
    }

    /**
     * Returns the first flagged reason, or null when none is flagged or the list is not loaded.
     */
    private OrderCancelReason getSelectedReason() {
        if (reasons == null) return null;

        for (OrderCancelReason reason : (List<OrderCancelReason>) reasons) {
            if (reason.isSelected()) return reason;
        }

        return null;
    }

    private void bindScrollListener() {
        reasonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollBottom = recyclerView.canScrollVertically(1);
                boolean canScrollTop = recyclerView.canScrollVertically(-1);
                // The first value is true when the list cannot scroll either way, so a short list
                // that fits reports true; otherwise it tells whether more content lies below. The
                // second value tells whether content lies above.
                if (listener != null) {
                    listener.onScrollStateChanged(!canScrollBottom && !canScrollTop ? true : canScrollBottom,
                            canScrollTop);
                }
            }
        });
    }

    /**
     * On SDK 36 and later the navigation bar height is added to the medium margin; for example, 16
     * px plus a 48 px bar gives 64 px. Older versions use the margin alone.
     */
    public void applyBottomMargin() {
        int margin = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();

        if (Build.VERSION.SDK_INT >= 36) {
            int navBarHeight = ScreenUtils.getNavigationBarHeight(getContext());
            if (marginParams != null) marginParams.bottomMargin = navBarHeight + margin;
        } else {
            if (marginParams != null) marginParams.bottomMargin = margin;
        }

        closeButton.setLayoutParams(marginParams);
        closeButton.requestLayout();
    }

    /**
     * The layout manager is always set, but the adapter is attached only once createAdapter has
     * run.
     */
    public final void setupRecycler() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        if (reasonsAdapter != null) {
            reasonsRecycler.setAdapter(reasonsAdapter);
            reasonsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Item clicks go to setSelectedOrderCancelReason, which treats the reported int as an index
     * into reasons.
     */
    public final void createAdapter() {
        reasonsAdapter = new CancelReasonAdapter(getContext());
        reasonsAdapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        reasonsAdapter.setReasons(reasons);
    }

    /**
     * Load failures are only logged, while close failures also show a dialog.
     */
    public final void loadReasons() {
        if (listener != null) {
            listener.loadAsync(this::onReasonsLoaded, CancelReasonView::logError);
        }
    }

    /**
     * Opening the view starts loading the reasons.
     */
    @Override
    public void showAlert() {
        loadReasons();
    }

    public static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * The callback carries no data, so the list is read from CancelingRepository. The adapter is
     * rebuilt on each load, and the button is re-checked against the new list.
     */
    public final void onReasonsLoaded() {
        reasons = CancelingRepository.getInstance().getCancelReasons();
        createAdapter();
        setupRecycler();
        updateCloseButton();
    }

    /**
     * Serves as the failure path of the close work: it stops the progress state, logs the error
     * and shows the dialog.
     */
    public final void onLoadError(Throwable throwable) {
        closeButton.setInProgress(false);
        ErrorLogger.getInstance().log(throwable);
        showCancelError();
    }

    private void showCancelError() {
        // The cast requires this view to be created with a DialogsActivity context.
        new ObsavanBaseDialog.DialogBuilder((DialogsActivity) getContext())
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.dialog_about_unable_to_cancel_order_msg)
                .setButton0Res(R.string.app_ok, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    public void setViewCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public OrderState2 getCancelState() {
        return cancelState;
    }

    public void setCancelState(OrderState2 cancelState) {
        this.cancelState = cancelState;
    }

    public AccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(AccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Applies the value as bottom padding of root_view, not as a margin.
     */
    public void setMargin(int bottomMargin) {
        findViewById(R.id.root_view).setPadding(0, 0, 0, bottomMargin);
    }

    public void setListener(ReasonsListener listener) {
        this.listener = listener;
    }

    public JaldaToOrder2 getOrder() {
        return order;
    }

    public void setOrder(JaldaToOrder2 order) {
        this.order = order;
    }

    /**
     * Does nothing until both the reasons and the adapter exist. Flags on the current objects are
     * cleared before the list is fetched again, so no old selection stays set; then the adapter
     * and the button are refreshed.
     */
    public void resetReasons() {
        if (reasons != null && reasonsAdapter != null) {
            for (int i = 0, size = reasons.size(); i < size; i++) {
                OrderCancelReason reason = (OrderCancelReason) reasons.get(i);
                reason.setSelected(false);
            }

            reasons = CancelingRepository.getInstance().getCancelReasons();
            reasonsAdapter.setReasons(reasons);
            reasonsAdapter.notifyDataSetChanged();
            updateCloseButton();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Hides the keyboard while the view is still attached.
        hideKeyboard(customReasonInput);
        super.onDetachedFromWindow();
    }

    /**
     * Implemented by the host: loadAsync fetches reasons, runAsync performs the close work, and
     * onScrollStateChanged receives the two values computed in bindScrollListener.
     */
    public interface ReasonsListener {
        void loadAsync(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback);

        void runAsync(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback);

        void onScrollStateChanged(boolean isScrolledTop, boolean isScrolledBottom);
    }

    public interface CloseListener {
        void onClosed(boolean success);
    }
}
