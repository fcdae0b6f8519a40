/*
 * Shows a list of order cancel reasons and a free-text field, and reports the user's current
 * choice to a CancelReasonListener. showAlert asks the listener to fetch reasons, and on success
 * the list is read from CancelingRepository into a new adapter. Picking an item and typing text
 * exclude each other: selecting an item empties the text, and touching the field deselects every
 * item. Each user change ends in submitReason, and scroll changes are reported through the same
 * listener.
 */
package cancelreason;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.canceling.CancelingRepository;
import app.ui.CancelReasonAdapter;
import app.ui.base.BaseCustomView;
import logging.ErrorLogger;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.select_crew.OrderStatusView;

import java.util.List;

/*
    Call setListener() with a CancelReasonListener to get a callback when the user pick/set a reason.
 */
public class CancelReasonView extends BaseCustomView {
    public TextView titleView;
    public RecyclerView reasonsRecycler;
    public EditText customReasonInput;

    /**
     * Selection is kept in each reason's selected flag rather than a separate index, and the
     * adapter is handed this same list.
     */
    public List<OrderCancelReason> reasons;
    public CancelReasonAdapter reasonsAdapter;

    /**
     * Only stored and returned here; it starts as HIDDEN.
     */
    public AccelerationsView.DisplayState displayState = AccelerationsView.DisplayState.HIDDEN;
    public CancelReasonListener listener;


    /**
     * Turned off around programmatic setText calls so the text watcher does not submit on them.
     */
    public boolean textChangeEnabled = true;

    public CancelReasonView(Context context) {
        super(context);
        init();
    }

    /**
     * Inflation must come first so bindViews can find the children, and the setup steps rely on
     * the bound fields.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bundle_cancel_reason_list, this, true);
        bindViews();
        setupCustomReasonInput();
        setupScrollListener();

        setupTitle();
    }

    //PUBLIC API

    public void setListener(CancelReasonListener listener) {
        this.listener = listener;
    }

    //BASIC FUNCTIONALITY

    private void requestReasons() {
        // Without a listener nothing is fetched and the list stays empty. loadReasons takes no
        // arguments and reads the reasons from the repository.
        if (listener != null) listener.fetchReasons(this::loadReasons, CancelReasonView::logError);
    }

    private void loadReasons() {
        reasons = CancelingRepository.getInstance().getCancelReasons();
        setupAdapter();
        setupRecycler();

        // Waits 500 ms so the scroll check runs after the recycler has had time to lay out the new
        // items.
        new Handler().postDelayed(this::updateScrollState, 500);
    }

    /**
     * Position -1 deselects every item; the custom field touch uses this. For position 2, only
     * item 2 is selected and the custom text is greyed. In both cases the text is emptied without
     * triggering the watcher, and exactly one submit follows.
     */
    private void setSelectedOrderCancelReason(int position) {
        if (this.reasons == null) return;

        int size = reasons.size();
        for (int i = 0; i < size; i++) {
            reasons.get(i).setSelected(i == position);
        }
        if (position != -1) {
            customReasonInput.clearFocus();
            customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }
        reasonsAdapter.setReasons(reasons);
        reasonsAdapter.notifyDataSetChanged();
        hideKeyboard(customReasonInput);
        textChangeEnabled = false;
        customReasonInput.setText(null);
        textChangeEnabled = true;
        submitReason();
    }

    private OrderCancelReason getSelectedReason() {
        if (reasons == null) return null;
        for (OrderCancelReason reason : reasons)
            if (reason.isSelected()) return reason;
        return null;
    }

    //RECYCLER SETUP
    private void setupRecycler() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        if (reasonsAdapter != null) {
            reasonsRecycler.setAdapter(reasonsAdapter);
            reasonsAdapter.notifyDataSetChanged();
        }
    }

    private void setupAdapter() {
        reasonsAdapter = new CancelReasonAdapter(getContext());

        // Item clicks pass the adapter position straight into the selection logic.
        reasonsAdapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        reasonsAdapter.setReasons(reasons);
    }

    //CUSTOM REASON INPUT SETUP

    private void setupCustomReasonInput() {
        customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);

        customReasonInput.setOnTouchListener(this::onCustomReasonTouch);

        customReasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeEnabled) submitReason();
            }
        });
    }

    /**
     * Acts only on ACTION_DOWN. It deselects the items, which also empties the field, then
     * switches to the custom-reason colour. Returning false leaves the touch for the EditText to
     * handle focus and cursor.
     */
    private boolean onCustomReasonTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setSelectedOrderCancelReason(-1);
            customReasonInput.setTextColor(getResources().getColor(R.color.custom_cancel_reason_color));
            v.performClick();
        }
        return false;
    }

    private void setupTitle() {
        titleView.setText(R.string.order_cancel_reasons_title);
        titleView.setVisibility(View.VISIBLE);
    }

    //BIND

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        reasonsRecycler = findViewById(R.id.cancel_reasons_recycler);
        customReasonInput = findViewById(R.id.custom_cancel_reason);
    }

    public AccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public void showAlert() {
        requestReasons();
    }

    public void setDisplayState(AccelerationsView.DisplayState state) {
        this.displayState = state;
    }

    @Override
    public void onDetachedFromWindow() {
        // Resets selection and text on detach so the view starts clean when attached again.
        hideKeyboard(customReasonInput);
        clearSelection();
        super.onDetachedFromWindow();
    }

    private static void logError(Throwable t) {
        ErrorLogger.getInstance().log(t);
    }


    public void setMargin(int margin) {
        // The margin is applied as bottom padding on the root view, and the other three paddings
        // are set to 0.
        findViewById(R.id.root_view).setPadding(0, 0, 0, margin);
    }

    /**
     * Does nothing before the first load. Otherwise it clears every flag, reloads the list and
     * empties the text silently, without notifying the listener.
     */
    public void clearSelection() {
        if (this.reasons == null || reasonsAdapter == null) {
            return;
        }
        int size = reasons.size();
        for (int i = 0; i < size; i++) {
            reasons.get(i).setSelected(false);
        }
        reasons = CancelingRepository.getInstance().getCancelReasons();
        reasonsAdapter.setReasons(reasons);
        reasonsAdapter.notifyDataSetChanged();
        textChangeEnabled = false;
        customReasonInput.setText(null);
        textChangeEnabled = true;
    }

    private void submitReason() {
        // Precedence is a selected item, then non-empty trimmed text, then null. Text "  late  "
        // yields a new reason whose custom text is "late"; spaces only yield null.
        OrderCancelReason selectedReason = getSelectedReason();
        if (selectedReason != null && selectedReason.isSelected()) {
            if (listener != null) listener.onReasonSelected(selectedReason);
            return;
        }

        String customReason = customReasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(customReason)) {
            selectedReason = new OrderCancelReason();
            selectedReason.setCustomReason(customReason);

            if (listener != null) listener.onReasonSelected(selectedReason);
        } else {
            if (listener != null) listener.onReasonSelected(null);
        }
    }

    public final void updateScrollState() {
        // Direction 1 checks downward scrolling and -1 upward.
        boolean canScrollDown = reasonsRecycler.canScrollVertically(1);
        boolean canScrollUp = reasonsRecycler.canScrollVertically(-1);
        if (listener != null) {
            // A list that cannot scroll at all is reported as scrollable down
            listener.onScrollStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    private void setupScrollListener(){
        reasonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                updateScrollState();
            }
        });
    }

    /**
     * The list appears only once fetchReasons calls onSuccess. onReasonSelected receives null when
     * neither an item nor text is chosen.
     */
    public interface CancelReasonListener {
        void fetchReasons(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorCallback onError);

        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);

        void onReasonSelected(OrderCancelReason reason);
    }
}
