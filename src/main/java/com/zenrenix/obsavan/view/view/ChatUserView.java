/*
 * Shows one chat participant row whose icon, name, type label and unread-message badge come from
 * the stored ClientInfo and message count. setClientInfo and setMessagesCount only store values,
 * so nothing on screen changes until refresh runs; showAlert also routes to refresh. refresh reads
 * the client through DispatcherChatInnerView.ClientInfoHelper and re-attaches the click handler. A
 * click reports the client id to the ItemListener and then asks it to dismiss, but only once both
 * a listener and a client are set.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.view.view.select_crew.DispatcherChatInnerView;

import app.ui.base.BaseCustomView;

public class ChatUserView extends BaseCustomView {

    /**
     * May stay null; clicks are ignored until setListener supplies one.
     */
    public ItemListener listener;
    public ClientInfo clientInfo;
    public View clickableView;
    public ImageView accountIconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView ordersCountView;
    public View messagesCountIconView;
    /**
     * Only values above zero show the badge; zero or a negative count hides it.
     */
    public int messagesCount;

    public ChatUserView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Attaching to this view makes the layout's children its own, so the lookups in bindViews
        // can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_user_view, this, true);
        bindViews();
    }

    private void bindViews() {
        accountIconView = findViewById(R.id.account_item_icon);
        titleView = findViewById(R.id.account_item_title);
        subtitleView = findViewById(R.id.account_item_subtitle);
        ordersCountView = findViewById(R.id.orders_count);
        messagesCountIconView = findViewById(R.id.account_messages_count_icon);
        clickableView = findViewById(R.id.users_clickable);
    }

    public void setListener(ItemListener itemListener) {
        this.listener = itemListener;
    }

    @Override
    public void showAlert() { refresh(); }

    /**
     * Each view is null-checked, so a layout missing one of these ids just skips that part instead
     * of failing.
     */
    public void refresh() {
        if (accountIconView != null) {
            accountIconView.setImageDrawable(DispatcherChatInnerView.ClientInfoHelper.getClientIcon(clientInfo, getContext()));
        }

        if (titleView != null) {
            titleView.setText(DispatcherChatInnerView.ClientInfoHelper.getClientName(clientInfo));
        }

        if (subtitleView != null) {
            subtitleView.setText(DispatcherChatInnerView.ClientInfoHelper.getClientTypeLabel(clientInfo, getContext()));
        }

        // The badge needs both views. For example, 3 sets the text "3" and shows both, while 0
        // clears the text and makes both GONE so they take no space.
        if (ordersCountView != null && messagesCountIconView != null) {
            if (messagesCount > 0) {
                ordersCountView.setText(String.valueOf(messagesCount));
                ordersCountView.setVisibility(VISIBLE);
                messagesCountIconView.setVisibility(VISIBLE);
            } else {
                ordersCountView.setText(null);
                ordersCountView.setVisibility(GONE);
                messagesCountIconView.setVisibility(GONE);
            }
        }

        if (clickableView != null) {
            // Setting the listener again on each refresh replaces the earlier one, so repeated
            // refreshes don't stack handlers.
            clickableView.setOnClickListener(this::onItemClicked);
        }
    }

    /**
     * onSelected always runs before onDismiss, so the listener learns the chosen id before it
     * closes.
     */
    public final void onItemClicked(View view) {
        if (listener != null && clientInfo != null) {
            listener.onSelected(clientInfo.getId());
            listener.onDismiss();
        }
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setMessagesCount(int messagesCount) {
        this.messagesCount = messagesCount;
    }

    /**
     * Callback for a tapped row: the selected client's id, then a request to close.
     */
    public interface ItemListener {
        void onSelected(long clientId);

        void onDismiss();
    }
}
