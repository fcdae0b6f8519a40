/*
 * Runs the chat between a client and the dispatcher as an Android view, and reports every network
 * action to a host through DispatcherChatListener. The constructors inflate the layout, bind child
 * views and wire the input, list, scroll and click handlers. Typed text becomes a pending
 * ChatMessage. Sending it hands the message to the listener with success and error callbacks, and
 * the host reports results back through the public callbacks. Read and delivered message ids live
 * in fields and are saved through OrderFacade under the id from getCorrectClientId. A global
 * layout listener, added on attach and removed on detach, tracks whether the keyboard is open.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.analytics.AnalyticsManager;
import app.map.descriptor.MapDisplayMode;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.ui.ChatAdapter;
import app.ui.base.ExtendedTextFilter;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import dialog.ObsavanBaseDialog;
import history.provider.OrdersHistoryManager;
import logging.ErrorLogger;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.DebugLog;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration;
import com.zenrenix.obsavan.view.view.base.CustomLinearLayoutManager;
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Shows messages in a RecyclerView driven by ChatAdapter, and receives the adapter's item
 * callbacks, such as coordinate taps and top-item changes, through ChatAdapter.ChatCallback.
 * Without a listener set, most actions stop before any network request.
 */
public class DispatcherChatInnerView extends LocationChatView
        implements ChatAdapter.ChatCallback {

    /**
     * STATE shows the title and dispatcher icon in the header. SINGLE hides the top bar and both
     * of those views when showAlert runs.
     */
    public enum ChatMode {
        STATE, SINGLE
    }

    /**
     * Implemented by the host, which does the loading, polling, sending and navigation. Send
     * results come back through the ButtonCallback pairs passed into sendWithoutInternet and
     * sendMessage, and the host also calls the view's public methods such as onMessagesLoaded,
     * onMessageSent and onLoadFailed.
     */
    public interface DispatcherChatListener {
        void reloadChatData();

        void cancelMessagesUpdate();

        void requestNewMessages(long correctClientId, long lastReadMessageId);

        void loadMessageHistory(long clientId);

        void onAccountSelectClick();

        boolean isCallAvailable();

        void sendReadStatus(long lastReadMsgId, long orderId, long correctClientId);

        void onChatDetached();

        void onMessagesShown();

        void sendWithoutInternet(ObsavanBaseDialog.ButtonCallback success, ObsavanBaseDialog.ButtonCallback error);

        void onChatAttached();

        void cancelPendingRequests();

        void startMessagesUpdate(long clientId);

        void onCallOperator();

        void showMap(MapDisplayMode mode);

        void sendMessage(ChatMessage pendingMessage, long correctClientId,
                long selectedOrderId, ObsavanBaseDialog.ButtonCallback success, ObsavanBaseDialog.ButtonCallback error);

        void onChatClose();

        void loadMessages(long clientId);
    }

    /**
     * Read once when the class loads. The legacy keyboard check compares it with the view's
     * current height.
     */
    private static final int screenHeight = ScreenUtils.getScreenHeight();

    /**
     * A change in the bottom inset smaller than 200dp is ignored, and an inset of at least 200dp
     * counts as an open keyboard.
     */
    private static final int keyboardHeightThreshold = ScreenUtils.dpToPx(200);

    private View chatRootView;
    private CustomLinearLayoutManager layoutManager;
    private ChatAdapter messageAdapter;
    /**
     * Static helpers for the account block. Each one returns null when the client, or the context
     * where one is needed, is null.
     */
    public abstract static class ClientInfoHelper {
        public static String getClientName(ClientInfo clientInfo) {
            if (clientInfo != null) {
                return clientInfo.getName();
            }
            return null;
        }

        public static Drawable getClientIcon(ClientInfo clientInfo, Context context) {
            if (clientInfo != null && context != null) {
                // Entity (business) clients get the business icon. Every other client type gets
                // the personal icon, both tinted with the same color.
                if (clientInfo.getClientType() == ClientInfo.ClientType.ENTITY) {
                    return BitmapUtils.getTintedDrawable(context, R.drawable.ic_acc_business, R.color.users_change_icon_color);
                }
                return BitmapUtils.getTintedDrawable(context, R.drawable.ic_acc_personal, R.color.users_change_icon_color);
            }
            return null;
        }

        public static String getClientTypeLabel(ClientInfo clientInfo, Context context) {
            if (clientInfo != null && context != null) {
                // The family-account check comes first, so a family account that is also an entity
                // still gets the family label.
                if (clientInfo.isFamilyAccountForSimpleUser()) {
                    return context.getString(R.string.nav_item_favorites_family_msg);
                }
                if (clientInfo.getClientType() == ClientInfo.ClientType.ENTITY) {
                    return context.getString(R.string.activity_balance_item_client_type_entity);
                }
                return context.getString(R.string.activity_balance_item_client_type_individual);
            }
            return null;
        }
    }
    /**
     * Raw id set by the host or filled by ensureClientId. Requests and saved ids use
     * getCorrectClientId instead, which may swap it for an employee id.
     */
    private long clientId;
    /**
     * Chooses between sendWithoutInternet and sendMessage in startLocationSend.
     */
    private boolean internetAvailable = true;
    private DispatcherChatInnerView.ChatMode mode;
    private AccelerationsView.DisplayState displayState = AccelerationsView.DisplayState.HIDDEN;
    private ChatTopBarView topBar;
    private ImageView dispatcherIcon;
    private TextView titleView;
    private TextView emptyText;
    private ImageView backgroundImage;
    private EditText messageInput;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private RecyclerView messagesRecycler;
    private View unreadButton;
    private TextView unreadCountView;
    private ProgressBar loadingProgress;
    private ProgressBar sendProgress;
    /**
     * Bottom inset last applied as padding by updateKeyboardStateInsets. A new measurement has to
     * differ from it by at least the threshold before anything changes.
     */
    private int keyboardHeight;
    /**
     * Kept in a field so the exact same listener instance can be removed in onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;

    private DispatcherChatListener listener;
    /**
     * Message waiting to be sent. It is rebuilt from the input on every edit while the view is
     * visible, set from a location update, and cleared once the send is confirmed.
     */
    private ChatMessage pendingMessage;

    /**
     * Stops scheduleInitialScroll from registering a second layout listener while one is still
     * waiting for messages.
     */
    private boolean readSyncScheduled;
    private ImageView accountIcon;
    private TextView accountTitle;
    private TextView accountSubtitle;
    private ImageView accountChangeIcon;
    private TextView unreadOrdersCount;
    private View accountMessagesIcon;
    private View usersClickable;
    private View usersBottom;
    private View usersBack;
    private View usersBackBack;
    private View whiteFlap;
    /**
     * Highest message id seen as read. It is compared against adapter ids to count unread messages
     * and to decide when a new read status must be sent.
     */
    private long lastReadMessageId;
    /**
     * Delivered marker, which only moves forward and only while messagesLoaded is true.
     */
    private long lastDeliveredMessageId;
    /**
     * Per-account unread counters from the host. getUnreadMessagesCounter sums them for the
     * account badge.
     */
    private List unreadMessages;
    private ChatView.PanelState keyboardState;
    private ChatView.PanelState previousKeyboardState;
    private ChatView.PanelStateListener keyboardStateListener;
    /**
     * Set when the unread button scrolls to the end, so the scroll this causes does not bring the
     * badge back. It is cleared on attach and detach.
     */
    private boolean scrollToEndRequested = false;
    /**
     * False while a send is in flight, which stops markMessageRead from advancing the delivered
     * id. Message loads set it back to true.
     */
    private boolean messagesLoaded = true;
    /**
     * Any user scroll turns this off, so incoming updates do not pull the list away from where the
     * user is reading. Explicit jumps to the end turn it back on.
     */
    private boolean autoScrollEnabled = true;

    public DispatcherChatInnerView(Context context) {
        super(context);
        initLayout();
    }

    public DispatcherChatInnerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

/**
 * Sends whatever pendingMessage holds, text or location. The send button is hidden and disabled
 * and the spinner is shown until a callback runs. Polling is cancelled first so a refresh cannot
 * land mid-send.
 */
private void startLocationSend() {
    if (pendingMessage == null) return;

    // While this is false, markMessageRead leaves lastDeliveredMessageId unchanged until new
    // messages arrive.
    messagesLoaded = false;
    if (sendButton != null) {
        sendButton.setAlpha(0f);
        sendButton.setEnabled(false);
    }
    if (sendProgress != null) {
        sendProgress.setAlpha(1f);
        sendProgress.setVisibility(View.VISIBLE);
    }
    if (listener != null) {
        listener.cancelMessagesUpdate();
    }
    // Offline, the host gets only the two callbacks and the request returns here. The error
    // callback restores the send button through resetSendState.
    if (!internetAvailable) {
        if (listener != null) {
            listener.sendWithoutInternet(
                    () -> onLocationSendSuccess(),
                    () -> resetSendState()
            );
            return;
        }
    }
    if (listener != null) {
        listener.sendMessage(
                pendingMessage,
                getCorrectClientId(),
                OrderFacade.getInstance().getSelectedOrderId(),
                () -> onLocationSendSuccess(),
                () -> resetSendState()
        );
    }
}

    /**
     * Order matters: views must be bound before any handler is attached. resetState reads stored
     * ids through getCorrectClientId, which uses clientId, and clientId is still 0 at
     * construction.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_dispatcher_chat_inner_view, this, true);

        bindViews();
        setupTopBarListener();
        addInputFilters();
        setButtonIcons();

        createKeyboardListener();
        addInputWatcher();

        setupRecycler();
        setupScrollListener();
        scheduleInitialScroll();
        setupSendClick();
        setupLocationClick();
        resetState();
        setupMessagesButton();
         setLocationButtonMargins(locationButton);
    }

    /**
     * Loads the stored read and delivered ids, so unread counting resumes from the last saved
     * position.
     */
    private void resetState() {
        displayState =  AccelerationsView.DisplayState.HIDDEN;
        keyboardState = ChatView.PanelState.STATE_CLOSED;
        previousKeyboardState =  ChatView.PanelState.STATE_CLOSED;
        lastReadMessageId = OrderFacade.getInstance().getLastReadMessageId(getCorrectClientId());
        lastDeliveredMessageId = OrderFacade.getInstance().getLastDeliveredMessageId(getCorrectClientId());
    }

    private void createKeyboardListener() {
        keyboardStateListener = (chatViewState) -> {
            onKeyboardStateChanged(chatViewState);
        };
    }

    private void setupTopBarListener() {
        if (topBar != null) {
            topBar.setListener(new ChatTopBarView.ChatTopBarListener() {
                @Override
                public void onBackClicked() {
                    if (listener != null) {
                        listener.onChatClose();
                    }
                }
                @Override
                public void onActionClicked() {
                    if (listener != null) {
                        listener.onCallOperator();
                        // Runs only when a listener exists. The listener is notified first, then
                        // the call is logged to analytics.
                        callOperator();
                    }
                }
            });
        }
    }

    private void addInputWatcher() {
        if (messageInput != null) {
            messageInput.addTextChangedListener(new TextWatcher() {
                        @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                        @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Whitespace-only text counts as empty, so typing only spaces leaves the
                        // send button hidden.
                        final String value = s.toString().trim();
                        setSendButtonVisible(! TextUtils.isEmpty(value), true);
                    }
                        @Override
                    public void afterTextChanged(Editable s) {
                        // The pending message is rebuilt only while the view is visible. Edits
                        // made while hidden leave pendingMessage as it was.
                        if (displayState == AccelerationsView.DisplayState.VISIBLE) {
                            if (sendButton != null) sendButton.setEnabled(!s.toString().isEmpty());
                            // buildOutgoingMessage returns null for blank input, so the button
                            // ends up disabled whenever there is nothing to send.
                            pendingMessage = buildOutgoingMessage();
                            if (sendButton != null)
                                sendButton.setEnabled(pendingMessage != null);
                        }
                    }
                    });
        }
    }

    /**
     * Used when the view is shown again: shows or hides the send button at once, with no
     * animation, depending on whether a pending message with text exists.
     */
    private void updateSendButtonForText() {
        setSendButtonVisible(pendingMessage != null && !TextUtils.isEmpty(pendingMessage.getText()), false);
    }

    private void setSendButtonVisible(final boolean visible, final boolean animate) {
        if (sendButton == null) return;

        if (!animate) {
            sendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }

        // Animates only when the visibility actually changes, so repeated keystrokes do not
        // restart the animation.
        if (visible) {
            if (sendButton.getVisibility() != View.VISIBLE) {
                ScreenSwitchAnimations.setVisibilityAnimated(sendButton, true, null);
            }
        } else {
            if (sendButton.getVisibility() == View.VISIBLE) {
                ScreenSwitchAnimations.setVisibilityAnimated(sendButton, false, null);
            }
        }
    }

    /**
     * Appends ExtendedTextFilter after the filters the EditText already has, such as any set in
     * the layout, instead of replacing them.
     */
    private void addInputFilters() {
        if (messageInput == null) return;
        ArrayList<InputFilter> filters =
                new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filters.add(new ExtendedTextFilter());
        InputFilter[] filtersArr = new InputFilter[filters.size()];
        filters.toArray(filtersArr);
        messageInput.setFilters(filtersArr);
    }

    private void setupRecycler() {
        messageAdapter = new ChatAdapter(getContext());
        messageAdapter.setListener(this);
        layoutManager = new CustomLinearLayoutManager(getContext());
        if (messagesRecycler != null) {
            messagesRecycler.setLayoutManager(layoutManager);
            // The sticky header decoration reads from the same adapter, so it follows every
            // setMessages call.
            messagesRecycler.addItemDecoration(new StickyHeaderDecoration(messageAdapter));
            messagesRecycler.setAdapter(messageAdapter);
        }
        int spacing = (int) getResources().getDimension(R.dimen.small_margin);
        ChatAdapter.ItemSpacing itemSpacingDecoration = new ChatAdapter.ItemSpacing(spacing, 0);
        messagesRecycler.addItemDecoration(itemSpacingDecoration);
        // The adapter always runs in ChatView.WorkMode.STATE, whatever the view's own ChatMode is.
        messageAdapter.setMode(ChatView.WorkMode.STATE);
    }

    private void setupScrollListener() {
        if (messagesRecycler != null) {
            messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Scroll events are ignored while the list is invisible or gone, as it
                            // is before any messages are shown and in the empty state.
                            if (recyclerView.getVisibility() == VISIBLE) {

                                autoScrollEnabled = false;
                                if (! scrollToEndRequested) updateUnreadBadge();

                                if (dy < 0) {
                                    // When scrolling up, the adapter's sticky item is saved as
                                    // last read. This can move lastReadMessageId back to an older
                                    // message.
                                    persistReadMessage(messageAdapter.getStickyItem());
                                }
                                // Reaching the top (no more scroll upward) starts a history load
                                // with the spinner shown. Pending requests are cancelled first so
                                // older results cannot overwrite the history.
                                if (! recyclerView.canScrollVertically(-1)) {
                                    if (listener != null) {
                                        setLoadingVisible(true);
                                        listener.cancelPendingRequests();
                                        listener.loadMessageHistory(getCorrectClientId());
                                    }
                                }
                                else if (! recyclerView.canScrollVertically(1)) {
                                    // Reaching the bottom marks the newest message read and
                                    // reports it.
                                    markLastVisibleRead();
                                }
                            }
                        }
            });
        }
    }

    private void setupLocationClick() {
        if (locationButton != null) {
            locationButton.setOnClickListener(this::onLocationButtonClick);
        }
    }

    private void onLocationButtonClick(View view) {
        if (listener != null) {
            // Puts OrderFacade into chat location mode before the map opens, so the map can tell
            // this is a chat location pick.
            OrderFacade.getInstance().setChatLocationMode(true);
            listener.showMap(MapDisplayMode.CHAT);
            sendChatCoordEvent();
        }
    }

    /**
     * Starts with the unread button hidden. Its click handler sits on a separate clickable view
     * that covers the icon.
     */
    private void setupMessagesButton() {
        if (unreadButton != null) {
            unreadButton.setVisibility(View.GONE);
        }
        if (unreadCountView != null) {
            unreadCountView.setText(null);
        }
        ImageView image = findViewById(R.id.messages_img);
        image.setImageDrawable(BitmapUtils.getColoredDrawable(getContext(), R.drawable.ic_chat_bottom, R.color.white));
        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    private void onSendClick(View view) {
        if (pendingMessage != null) {
            // With nothing pending, a tap does nothing. The button is normally disabled in that
            // case anyway.
            startLocationSend();
        }
    }
    private void onAccountClick(View view) {
        if (listener != null) {
            listener.onAccountSelectClick();
            sendSelectClientEvent();
        }
    }

    public void callOperator() {
        AnalyticsManager.getInstance().logEventWithBundle("on_operator_chat_call", new Bundle());
        AnalyticsManager.getInstance().logAppClose();
    }

    private void sendChatCoordEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_chat_coord", new Bundle());
    }

    private void sendSelectClientEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_operator_chat_select_client", new Bundle());
        AnalyticsManager.getInstance().logSearchClosed();
    }

    private void bindViews() {
        chatRootView = findViewById(R.id.char_root);
        topBar = findViewById(R.id.standard_top_bar);
        dispatcherIcon = findViewById(R.id.dispatcher_chat_icon);
        titleView = findViewById(R.id.dispatcher_chat_title);
        emptyText = findViewById(R.id.no_msg_text);
        backgroundImage = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        // The send button starts disabled, the list starts invisible until the first showMessages
        // call, and both progress indicators start hidden.
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(View.INVISIBLE);
        unreadButton = findViewById(R.id.messages_button);
        unreadCountView = findViewById(R.id.messages_count);
        loadingProgress = findViewById(R.id.progress);
        loadingProgress.setVisibility(View.GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0.0f);
        accountIcon = findViewById(R.id.account_item_icon);
        accountTitle = findViewById(R.id.account_item_title);
        accountSubtitle = findViewById(R.id.account_item_subtitle);
        accountChangeIcon = findViewById(R.id.account_change_icon);
        unreadOrdersCount = findViewById(R.id.orders_count);
        accountMessagesIcon = findViewById(R.id.account_messages_count_icon);
        usersClickable = findViewById(R.id.users_clickable);
        usersBottom = findViewById(R.id.users_bottom);
        usersBack = findViewById(R.id.users_back);
        usersBackBack = findViewById(R.id.users_back_back);
        whiteFlap = findViewById(R.id.white_flap);
        // This flap covers the content together with the loading spinner. setLoadingVisible
        // toggles the two together.
        whiteFlap.setVisibility(View.GONE);
    }

    private void setButtonIcons() {
        if (locationButton != null) {
            locationButton.setImageDrawable(BitmapUtils.getStateTintedDrawable(getContext(),
                    R.drawable.ic_whrew_am_i_large, R.color.accent, R.color.accent_darken));
        }
        if (sendButton != null) {
            sendButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                    R.drawable.ic_send_message, R.color.accent_button_text_color));
        }
    }

    //SEND ACTIONS

    public void onMessageSent(boolean isDelivered) {
        // The host calls this after a confirmed send: the pending message is added to the list
        // locally before the input and pendingMessage are cleared.
        appendLocalMessage();
        // Hides the loading overlay only when the adapter still reports no visible items after the
        // local append.
        if (listener != null && isMessageListEmpty()) {
            setLoadingVisible(false);
        }
        if (messageInput != null) messageInput.setText(null);
        if (sendProgress != null) {
            sendProgress.setAlpha(0f);
            sendProgress.setVisibility(GONE);
        }
        // The 200ms delay keeps the button from coming back while the cleared input is still
        // firing text events. The scroll waits 500ms so it runs after the insert has been laid
        // out.
        postDelayed(() -> enableSendButton(), 200);
        pendingMessage = null;
        postDelayed(this::scrollToLastIfNeeded, 500);
        // The saved draft is cleared once the message has gone.
        OrderFacade.getInstance().setChatDraft(null);
    }

    private void appendLocalMessage() {
        // When the list has items, the pending message is added to the list the adapter returns.
        // Only the new last row is notified, so existing rows are not rebound.
        List list = messageAdapter.getVisibleItems(false);
        if (list != null && !list.isEmpty()) {
            list.add(pendingMessage);
            messageAdapter.setMessages(list);
            messageAdapter.notifyItemInserted(messageAdapter.getItemCount() - 1);
        } else {
            List newList = new ArrayList<>();
            newList.add(pendingMessage);
            messageAdapter.setMessages(newList);
            messageAdapter.notifyDataSetChanged();
            if (!newList.isEmpty()) {
                // When the list was empty, showMessages hides the empty placeholder and makes the
                // recycler visible, which a single notify would not do.
                showMessages(newList);
            }
        }
    }

    private boolean isMessageListEmpty() {
        List list = messageAdapter.getVisibleItems(true);
        return list == null || list.isEmpty();
    }

    private void enableSendButton() {
        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1f);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns auto-scroll back on before scrolling, so the scroll after a send always runs even if
     * the user had scrolled away.
     */
    private void scrollToLastIfNeeded() {
        autoScrollEnabled = true;
        List list = messageAdapter.getVisibleItems(true);
        if (list != null && !list.isEmpty()) {
            scrollToPosition(list.size() - 1);
        }
    }

    /**
     * Success callback from startLocationSend. It sends pendingMessage again through
     * startLocationSend.
     */
    public void onLocationSendSuccess() {
        startLocationSend();
    }

    /**
     * Every smooth scroll goes through this check, so while the user has scrolled manually,
     * automatic scrolls do nothing.
     */
    private void scrollToPosition(int position) {
        if (messagesRecycler != null && autoScrollEnabled) {
            messagesRecycler.smoothScrollToPosition(position);
        }
    }

    //error load/send msg

    public void resetSendState() {
        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1f);
        }
        if (sendProgress != null) {
            sendProgress.setAlpha(0f);
        }
    }

    /**
     * Called when a load fails. Besides restoring the send controls, it hides the loading overlay
     * and logs the error.
     */
    public void onLoadFailed(Throwable error) {
        setLoadingVisible(false);
        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1f);
        }
        if (sendProgress != null) {
            sendProgress.setAlpha(0f);
        }
        ErrorLogger.getInstance().logError(error);
    }

    public void onChatRefreshRequested() {
        setLoadingVisible(true);
        if (listener != null) {
            listener.loadMessages(getCorrectClientId());
        }
    }

    /**
     * Restarts polling: the running update is cancelled, missed messages after lastReadMessageId
     * are requested, and the periodic update starts again for the same client.
     */
    public void refreshChat() {
        if (listener != null) {
            listener.cancelMessagesUpdate();
            listener.requestNewMessages(getCorrectClientId(),lastReadMessageId);
            listener.startMessagesUpdate(getCorrectClientId());
        }
    }

    public void refreshAccountBlock() {
        updateAccountBlock();
    }

    public void reloadChatData() {
        if (listener != null) {
            listener.reloadChatData();
        }
    }

    public void updateActionImage() {
        // The call action appears only when a listener exists and reports calls as available.
        if (topBar != null) topBar.setActionImageVisible(listener != null && listener.isCallAvailable());
    }

    /**
     * Unlike onMessagesLoaded, this jumps straight to the last item. It calls the recycler
     * directly, so auto-scroll being off does not stop it.
     */
    public void onMessagesReceived(List msgItems) {
        setLoadingVisible(false);
        messagesLoaded = true;
        showMessages(msgItems);
        if (messagesRecycler != null && !ArrayUtils.isNullOrEmpty(msgItems)) {
            messagesRecycler.scrollToPosition(msgItems.size() - 1);
        }
        if (listener != null) {
            listener.onMessagesShown();
        }
    }

    public void onLocationUpdate(Location location) {
        // Locations with a latitude or longitude of exactly 0.0 are dropped, so a default or empty
        // fix is never sent.
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            pendingMessage = createLocationMessage(location);
            if (pendingMessage != null) {
                startLocationSend();
            }
        }
    }

    //common actions

    public void resetChat() {
        updateAccountBlock();
        setLoadingVisible(true);
        lastDeliveredMessageId = 0L;
        lastReadMessageId = 0L;
        readSyncScheduled = false;
        messagesLoaded = true;
        autoScrollEnabled = true;
        // Reads the stored read id and saves it back under the same client id. The local field has
        // already been set to 0.
        long timeToJoin = OrderFacade.getInstance().getLastReadMessageId(getCorrectClientId());
        OrderFacade.getInstance().saveLastReadMessageId(timeToJoin, getCorrectClientId());
        OrderFacade.getInstance().setUnreadFlag(false);
        messageAdapter.setMessages(new ArrayList<>());
        messageAdapter.reset();
        messageAdapter.notifyDataSetChanged();
        if (listener != null) {
            listener.cancelPendingRequests();
            listener.reloadChatData();
            listener.cancelMessagesUpdate();
            listener.loadMessages(getCorrectClientId());
            // Because lastReadMessageId was just set to 0, new messages are requested starting
            // from id 0.
            listener.requestNewMessages(getCorrectClientId(), lastReadMessageId);
        }
    }

    public void setTopBarMargin(int margin) {
        ViewAnimations.setMargin(topBar, margin, ViewAnimations.MarginSide.TOP);
    }

    public void setActionState(boolean visible) {
        if (topBar != null) topBar.setActionState(visible);
    }

    @Override
    public void showMessage(int position) {
    }

    /**
     * Has an effect only when the hosting context is SelectCrewActivity. In any other host the
     * spinner and flap stay as they are.
     */
    public void setLoadingVisible(boolean visible) {
        if (getContext() instanceof SelectCrewActivity) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(visible ? VISIBLE : GONE);
            }
            if (whiteFlap != null) {
                whiteFlap.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    }

    public void onMessagesLoaded(List msgs) {
        setLoadingVisible(false);
        messagesLoaded = true;
        showMessages(msgs);
    }

    /**
     * A null or empty list shows the placeholder instead. A non-empty list replaces the adapter
     * contents, arms the read marking, reveals the recycler and refreshes the unread badge.
     */
    private void showMessages(List msgs) {
        setLoadingVisible(false);
        if (msgs == null || msgs.isEmpty()) {
            showEmptyState();
        } else {
            messageAdapter.setMessages(msgs);
            messageAdapter.notifyDataSetChanged();
            scheduleInitialScroll();
            hideEmptyPlaceholder();
            if (messagesRecycler != null) {
                messagesRecycler.setVisibility(VISIBLE);
            }
            updateUnreadBadge();
            DebugLog.log("onMessagesLoadingCycleSuccess");
            DebugLog.logMessages(msgs);
        }
    }

    /**
     * Despite its name, it scrolls nothing. It waits for a layout pass where the adapter has a
     * latest item, then marks that item read. The listener removes itself only once an item
     * exists, so layouts while the list is empty keep it waiting.
     */
    private void scheduleInitialScroll() {
        if (readSyncScheduled || messagesRecycler == null) return;
        readSyncScheduled = true;
        messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ChatMessage latestMessage = messageAdapter.getLatestItem();
                if (latestMessage != null) {
                    messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    readSyncScheduled = false;
                    // Only moves forward. For example, with a stored read id of 40 and a latest
                    // item with id 45, the id becomes 45, is saved and clears the unread flag. If
                    // the latest item has id 38, nothing changes.
                    if (lastReadMessageId < latestMessage.getId()) {
                        lastReadMessageId = latestMessage.getId();
                        OrderFacade.getInstance().setLastReadMessageId(latestMessage.getId());
                        OrderFacade.getInstance().setUnreadFlag(false);
                    }
                }
            }
        });
    }

    public void hideEmptyPlaceholder() {
        if (emptyText != null) {
            emptyText.setText(null);
            emptyText.setVisibility(View.GONE);
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(GONE);
        }
    }

    public void showEmptyState() {
        if (emptyText != null) {
            emptyText.setText(R.string.chat_no_msg);
            emptyText.setVisibility(View.VISIBLE);
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.VISIBLE);
        }
        if (messagesRecycler != null) {
            messagesRecycler.setVisibility(View.GONE);
            // Passing null resets the layout manager's saved state, so an old scroll position is
            // not restored when messages come back.
            layoutManager.onRestoreInstanceState(null);
        }
    }

    private void updateUnreadBadge() {
        int unreadCount = getUnreadCount();
        // The badge is hidden when nothing is unread or when everything fits on screen, because
        // then every message is already visible.
        if (unreadCount <= 0 || !isScrollable()) {
            if (unreadButton != null) unreadButton.setVisibility(GONE);
            if (unreadCountView != null) unreadCountView.setText(null);
        }
        else {
            if (unreadButton != null) {
                // The 100ms delay lets the new list finish layout before the button appears.
                unreadButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
            }
        }
    }

    /**
     * Counts messages after the last read one that were not sent by the client. With ids 10, 11,
     * 12, 13, a read id of 11 and only 13 from the operator, lastReadIndex is 1, the sublist is 12
     * and 13, and the result is 1. A read id of 0 always gives 0.
     */
    public int getUnreadCount() {
        int unreadCount = 0;
        int lastReadIndex;

        List list = messageAdapter.getVisibleItems(false);
        if (lastReadMessageId > 0 && list != null) {
            // Without the last read message in the list nothing counts as unread.
            lastReadIndex = list.size();
            for (int i = 0, size = list.size(); i < size; i++) {
                if (i >= 0 && i < list.size()) {
                    ChatMessage message = (ChatMessage) list.get(i);
                    if (message != null && message.getId() == lastReadMessageId) {
                        lastReadIndex = i;
                        break;
                    }
                }
            }
            // If the last read message is the final item, nextIndex equals the size and the method
            // returns 0.
            int nextIndex = lastReadIndex + 1;
            if (nextIndex < list.size()) {
                List subList = list.subList(nextIndex, list.size());
                List result = new ArrayList<>();
                if (! subList.isEmpty()) {
                    Iterator iterator = subList.iterator();
                    while (iterator.hasNext()) {
                        ChatMessage item = (ChatMessage) iterator.next();
                        if (item != null && item.getSenderType() != ChatMessage.SenderType.CLIENT) {
                            result.add(item);
                        }
                    }
                }
                return result.size();
            }
        }
        return unreadCount;
    }

    private void showUnreadCount(int unreadCount) {
        unreadButton.setVisibility(View.VISIBLE);
        if (unreadCountView != null) {
            unreadCountView.setText(String.valueOf(unreadCount));
        }
    }

    /**
     * True when the content in either direction is larger than the recycler itself, which is
     * measured after layout.
     */
    public boolean isScrollable() {
        return messagesRecycler != null && (
                (messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth()) ||
                        (messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight()));
    }

    private void setupSendClick() {
        if (sendButton != null) {
            sendButton.setOnClickListener(this::onSendClick);
        }
    }

    private void registerLayoutListener() {
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    private void onLayoutChanged() {
        // Android versions before API 36 use the view-height comparison. API 36 and later use the
        // visible-frame measurement, which also pads the root.
        if (Build.VERSION.SDK_INT < 36) {
            updateKeyboardStateLegacy();
        } else {
            updateKeyboardStateInsets();
        }
    }

    private void updateKeyboardStateInsets() {
        if (Build.VERSION.SDK_INT < 36) return;
        if (displayState != AccelerationsView.DisplayState.VISIBLE) return;

        final Rect displayRectangle = new Rect();
        if (chatRootView != null) {
            chatRootView.getWindowVisibleDisplayFrame(displayRectangle);
        }
        int windowHeight = chatRootView != null ? chatRootView.getRootView().getHeight() : 0;
        // Keyboard height is the window height minus the bottom of the visible frame minus the
        // navigation bar. For example, a window of 2400px with a frame bottom of 1400 and a 100px
        // navigation bar gives 900.
        int height = windowHeight - displayRectangle.bottom - ScreenUtils.getNavigationBarHeight(getContext());

        // With a 200dp threshold of 400px, going from 0 to 900 changes the state to opened and
        // pads the root by 900. Going from 900 back to 0 closes it and removes the padding. A
        // 100px wobble is ignored.
        if (Math.abs(height - keyboardHeight) >= keyboardHeightThreshold) {
            if (height >= keyboardHeightThreshold) {
                keyboardState = ChatView.PanelState.STATE_OPENED;
            } else {
                keyboardState = ChatView.PanelState.STATE_CLOSED;
            }
            // The listener fires only on a real open or close change, and only while the view is
            // visible.
            if (previousKeyboardState != keyboardState) {
                if (displayState == AccelerationsView.DisplayState.VISIBLE) {
                    keyboardStateListener.onPanelStateChanged(keyboardState);
                }
            }
            previousKeyboardState = keyboardState;
            keyboardHeight = height;
            // Bottom padding equal to the keyboard height keeps the input above the keyboard.
            // onAttachedToWindow sets it back to 0.
            chatRootView.setPaddingRelative(chatRootView.getPaddingStart(), chatRootView.getPaddingTop(), chatRootView.getPaddingEnd(), height);
        }
    }

    private void updateKeyboardStateLegacy() {
        // Treats the keyboard as open when the view is shorter than the screen by more than
        // ChatView.keyboardThreshold, as happens when the window resizes for the keyboard.
        if (screenHeight - getHeight() > ChatView.keyboardThreshold) {
            keyboardState = ChatView.PanelState.STATE_OPENED;
        } else {
            keyboardState = ChatView.PanelState.STATE_CLOSED;
        }
        if (previousKeyboardState != keyboardState) {
            if (displayState == AccelerationsView.DisplayState.VISIBLE) {
                keyboardStateListener.onPanelStateChanged(keyboardState);
            }
        }
        previousKeyboardState = keyboardState;
    }

    /**
     * When the keyboard opens, the list scrolls to the last item only if it is the adapter's
     * latest message, so an open history position is kept.
     */
    private void onKeyboardStateChanged(ChatView.PanelState state) {
        List<ChatMessage> messages = messageAdapter.getVisibleItems(true);
        if (state == ChatView.PanelState.STATE_OPENED
                && messages != null && ! messages.isEmpty()) {
            if (isLastMessageMatching(false)) {
                int position = messages.size() - 1;
                scrollToPosition(position);
            }
        }
    }

    /**
     * Does nothing when the list is empty. Otherwise it turns auto-scroll back on, scrolls to the
     * end and hides the badge.
     */
    private void onMessagesButtonClick(View view) {
            List<ChatMessage> messages = messageAdapter.getVisibleItems(true);
            if (messages != null && !messages.isEmpty()) {

                autoScrollEnabled = true;
                scrollToPosition(messages.size() - 1);

                // Stops the scroll listener from showing the badge again during this scroll, until
                // the view is next attached or detached.
                scrollToEndRequested = true;
                if (unreadButton != null) {
                    unreadButton.setVisibility(GONE);
                }
                if (unreadCountView != null) {
                    unreadCountView.setText(null);
                }
            }
    }

    /**
     * Compares the last visible item (or the one before it in the other mode) with the adapter's
     * latest item by id. Any exception is logged and the result is false.
     */
    private boolean isLastMessageMatching(boolean findLastMsgMode) {
        boolean matching = false;
        try {
            List<ChatMessage> messages = messageAdapter.getVisibleItems(true);
            if (messages != null && !messages.isEmpty()) {
                ChatMessage lastMessage;
                if (findLastMsgMode) {
                    lastMessage = messages.get(messages.size() - 2);
                } else {
                    lastMessage = messages.get(messages.size() - 1);
                }
                ChatMessage latestMsg = messageAdapter.getLatestItem();
                if (lastMessage != null && latestMsg != null) {
                    matching = (lastMessage.getId() == latestMsg.getId());
                }
            }
        } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
        }
        return matching;
    }

    private int getFirstUnreadMessagePos() {
        List<ChatMessage> messages = messageAdapter.getVisibleItems(true);
        if (messages != null && !messages.isEmpty()) {
            for (int i = 0, size = messages.size(); i < size; i++) {
                if (i < messages.size()) {
                    final ChatMessage msg = messages.get(i);
                    if (msg != null && msg.getId() == lastReadMessageId) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public void onCoordsRequested(long messageId) {
        List<ChatMessage> messages = messageAdapter.getVisibleItems(false);
        if (messages != null && !messages.isEmpty()) {
            Iterator<ChatMessage> iterator = messages.iterator();

            ChatMessage messageItem;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                messageItem = iterator.next();
            } while(messageItem == null || messageItem.getId() != messageId);

            if (listener != null) {
                String coords = messageAdapter.extractCoords(messageItem);
                if (coords != null && !coords.isEmpty()) {
                    // The coordinates are split on a comma followed by at most one whitespace
                    // character. For example, "12.5, 34.25" splits into "12.5" and "34.25". Any
                    // other number of parts is ignored.
                    String[] split = coords.split(",\\s?");
                    if (split.length == 2) {
                        double lat = NumberUtils2.parseDoubleSafe(split[0]);
                        double lng = NumberUtils2.parseDoubleSafe(split[1]);
                        // A coordinate equal to 0.0 stops the map from opening. Otherwise the
                        // point is stored in the order, history and company holders before the map
                        // opens in driver-location mode.
                        if (lat != 0.0D && lng != 0.0D) {
                            Location location = new Location("");
                            location.setLatitude(lat);
                            location.setLongitude(lng);
                            OrderFacade.getInstance().setChatLocation(location);
                            OrdersHistoryManager.getInstance().setLocation(location);
                            OrderFacade.getInstance().setChatDraft(null);
                            TaxiCompanyRepository.getInstance().setPosition(new MapGeoPosition(lat, lng));
                            this.listener.showMap(MapDisplayMode.DRIVER_LOCATION);
                        }
                    }
                }
            }
        }
    }

    public void setDisplayState(AccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setClientId(long id) {
        this.clientId = id;
    }

    public void setListener(DispatcherChatListener listener) {
        this.listener = listener;
    }

    public void setUnreadMessagesCounters(List<OrderForStateResponse.ClientMessage> unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public void setInternetAvailable(boolean available) {
        this.internetAvailable = available;
    }

    public void setMode(ChatMode mode) {
        this.mode = mode;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
        if (listener != null) {
            listener.onChatAttached();
        }
        if (chatRootView != null) {
            // Clears any keyboard padding left from an earlier attach, so the layout starts
            // without an inset.
            chatRootView.setPaddingRelative(chatRootView.getPaddingStart(), chatRootView.getPaddingTop(), chatRootView.getPaddingEnd(), 0);
        }
        scrollToEndRequested = false;
    }

    @Override
    public void onDetachedFromWindow() {
        if (listener != null) {
            listener.onChatDetached();
            listener.sendReadStatus(lastReadMessageId, OrderFacade.getInstance().getSelectedOrderId(), getCorrectClientId());
            listener.cancelMessagesUpdate();
        }
        hideKeyboard(messageInput);
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        scrollToEndRequested = false;
        super.onDetachedFromWindow();
    }

    private void hideTopBarInSingleMode() {
        if (topBar == null || mode != ChatMode.SINGLE) return;
        topBar.setVisibility(GONE);
        topBar.setEnabled(false);
        topBar.setClickable(false);
        topBar.setFocusable(false);
    }

    /**
     * The account switcher appears only when more than one entity account exists. Otherwise every
     * part of it is set to gone.
     */
    public void updateAccountBlock() {
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        List clientList = clientInfoManager.getEntityList();
        if (clientList != null && clientList.size() > 1) {
            if (accountIcon != null) {
                accountIcon.setVisibility(View.VISIBLE);
                // The lookup casts the long clientId to int, so it uses the low 32 bits of the id.
                accountIcon.setImageDrawable(ClientInfoHelper.getClientIcon(clientInfoManager.findClientById((int) clientId), getContext()));
            }
            if (accountTitle != null) {
                accountTitle.setVisibility(View.VISIBLE);
                accountTitle.setText(getAccountName());
            }
            if (accountSubtitle != null) {
                accountSubtitle.setVisibility(View.VISIBLE);
                accountSubtitle.setText(R.string.account_item_subtitle_text);
            }
            if (accountChangeIcon != null) {
                accountChangeIcon.setVisibility(VISIBLE);
                accountChangeIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_account_change));
            }
            int unreadMessagesCount = getUnreadMessagesCounter();
            if (unreadOrdersCount != null) {
                // Unread counts from other accounts keep the badge views' space (INVISIBLE) when
                // zero. In the single-account branch the views are set to gone instead.
                if (unreadMessagesCount > 0) {
                    unreadOrdersCount.setText(String.valueOf(unreadMessagesCount));
                    unreadOrdersCount.setVisibility(VISIBLE);
                } else {
                    unreadOrdersCount.setText(null);
                    unreadOrdersCount.setVisibility(INVISIBLE);
                }
            }
            if (accountMessagesIcon != null) {
                if (unreadMessagesCount > 0) {
                    accountMessagesIcon.setVisibility(VISIBLE);
                } else {
                    accountMessagesIcon.setVisibility(INVISIBLE);
                }
            }
            if (usersClickable != null) {
                usersClickable.setVisibility(VISIBLE);
                usersClickable.setOnClickListener(this::onAccountClick);
            }
            if (usersBottom != null) {
                usersBottom.setVisibility(VISIBLE);
            }
            if (usersBack != null) {
                usersBack.setVisibility(VISIBLE);
            }
            if (usersBackBack != null) {
                usersBackBack.setVisibility(VISIBLE);
            }
        } else {
            if (accountIcon != null) accountIcon.setVisibility(GONE);
            if (accountTitle != null) accountTitle.setVisibility(GONE);
            if (accountSubtitle != null) accountSubtitle.setVisibility(GONE);
            if (accountChangeIcon != null) accountChangeIcon.setVisibility(GONE);
            if (unreadOrdersCount != null) unreadOrdersCount.setVisibility(GONE);
            if (accountMessagesIcon != null) accountMessagesIcon.setVisibility(GONE);
            if (usersClickable != null) usersClickable.setVisibility(GONE);
            if (usersBottom != null) usersBottom.setVisibility(GONE);
            if (usersBack != null) usersBack.setVisibility(GONE);
            if (usersBackBack != null) usersBackBack.setVisibility(GONE);
        }
    }

    /**
     * A mode other than STATE or SINGLE, including null, leaves the header as it is.
     */
    private void updateModeHeader() {
        if (mode == ChatMode.STATE) {
            if (titleView != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.dispatcher_chat_menu_title);
            }
            if (dispatcherIcon != null) {
                dispatcherIcon.setVisibility(View.VISIBLE);
                dispatcherIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_dispatcher_chat_large, R.color.ic_dispatcher_chat_icon_color));
            }
        }
        else if (mode == ChatMode.SINGLE) {
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
                titleView.setText(null);
            }
            if (dispatcherIcon != null) {
                dispatcherIcon.setVisibility(View.GONE);
                dispatcherIcon.setImageDrawable(null);
            }
        }
    }

    /**
     * A clientId of 0 falls back to the current client's id, and stays 0 if there is no current
     * client.
     */
    private void ensureClientId() {
        if (clientId == 0L) {
            ClientInfo current = ClientInfoManager.getInstance().getCurrentClient();
            clientId = (current != null) ? current.getId() : 0L;
        }
    }

    @Override
    public void showAlert() {
        ensureClientId();
        hideTopBarInSingleMode();
        updateModeHeader();
        updateAccountBlock();
        requestMessagesUpdate();
        updateSendButtonForText();
        updateActionImage();
    }

    private void requestMessagesUpdate() {
        if (listener != null) {
            listener.requestNewMessages(getCorrectClientId(), lastReadMessageId);
        }
    }

    @Override
    public void onTopItemChanged(long msgId) {
        // Marks the message at the top as delivered, then marks the newest message as read.
        markMessageRead(msgId);
        markLastVisibleRead();
    }

    private void markMessageRead(long msgId) {
        List<ChatMessage> messages = messageAdapter.getVisibleItems(true);
        if (messages != null && !messages.isEmpty()) {
            Iterator<ChatMessage> it = messages.iterator();
            while (it.hasNext()) {
                ChatMessage msg = it.next();
                // Delivery moves only forward and never during a send. For example, with a
                // delivered id of 20, showing 25 saves 25, and showing 18 afterwards changes
                // nothing.
                if (msg != null && msg.getId() == msgId && msg.getId() > lastDeliveredMessageId) {
                    if (messagesLoaded) {
                        lastDeliveredMessageId = msg.getId();
                        OrderFacade.getInstance().saveLastDeliveredMessageId(lastDeliveredMessageId, getCorrectClientId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the adapter's latest item, not the last row on screen. A read status goes to the host
     * only when that id is newer than the stored read id.
     */
    private void markLastVisibleRead() {
        List<ChatMessage> messages = messageAdapter.getVisibleItems(true);
        if (messages != null && ! messages.isEmpty()) {
            ChatMessage lastMsg = messageAdapter.getLatestItem();
            if (lastMsg != null && lastMsg.getId() > lastReadMessageId) {
                // Save the latest read visible message.
                lastReadMessageId = lastMsg.getId();
                OrderFacade.getInstance().saveLastReadMessageId(lastMsg.getId(), getCorrectClientId());
                OrderFacade.getInstance().setClientUnreadFlag(false, getCorrectClientId());

                if (listener != null) {
                    long selectedOrderId = OrderFacade.getInstance().getSelectedOrderId();
                    listener.sendReadStatus(lastReadMessageId, selectedOrderId, getCorrectClientId());
                }
            }
        }
    }

    /**
     * Saves the given message's id with no forward-only check, so the stored read id can move
     * backward.
     */
    private void persistReadMessage(ChatMessage message) {
        if (message != null) {
            OrderFacade.getInstance().saveLastReadMessageId(message.getId(), getCorrectClientId());
            lastReadMessageId = message.getId();
        }
    }

    private ChatMessage buildOutgoingMessage() {
        if (messageInput == null || messageInput.getText() == null ||
                messageInput.getText().toString().trim().isEmpty()) return null;
        ChatMessage message = new ChatMessage(messageInput.getText().toString().trim());
        message.setStatus(ChatMessage.Status.SENDING);
        // Gives the local message a random id from NumberUtils2.randomIntInRange between 0 and
        // Integer.MAX_VALUE - 1, so it can be told apart in the list before the server assigns its
        // own.
        message.setId(NumberUtils2.randomIntInRange(0,Integer.MAX_VALUE - 1));
        message.setSenderType(ChatMessage.SenderType.CLIENT);
        message.setReceiverType(ChatMessage.SenderType.OPERATOR);
        ObsavanTimeZone selectedOrderTimeZone = OrderFacade.getInstance().getSelectedOrderTimeZone();
        // The timestamp is set only when the selected order has a time zone. Otherwise the message
        // keeps whatever time ChatMessage sets by default.
        if (selectedOrderTimeZone != null) {
            Date timeZoneDate = new Date();
            String timeZoneCalendarDate = DateTimeHelper.formatIsoDate(timeZoneDate, selectedOrderTimeZone);
            message.setTime(timeZoneCalendarDate);
        }
        return message;
    }

    private ChatMessage findMessageById(long id) {
        List<ChatMessage> messages = messageAdapter.getVisibleItems(false);
        if (messages == null || messages.isEmpty()) return null;
        for (ChatMessage item : messages) {
            if (item != null && item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds up unread counts for accounts other than the current raw clientId. For example, counts
     * 3 for client 42, 2 for client 55 and 1 for client 60, with clientId 42, give 3.
     */
    private int getUnreadMessagesCounter() {
        int unreadMessagesCount = 0;
        if (! ArrayUtils.isNullOrEmpty(unreadMessages)) {
            for (Object item : unreadMessages) {
                OrderForStateResponse.ClientMessage message = (OrderForStateResponse.ClientMessage) item;
                if (message != null && message.getClientId() != clientId) {
                    unreadMessagesCount += message.getUnreadMessagesCount();
                }
            }
        }
        return unreadMessagesCount;
    }

    private String getAccountName() {
        return ClientInfoHelper.getClientName(ClientInfoManager.getInstance().findClientById((int) clientId));
    }

    public long getClientId() {
        return getCorrectClientId();
    }

    public AccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    public long getLastReadMessageId() {
        return lastReadMessageId;
    }

    /**
     * Formats the server date as 14 digits, year to seconds, with US digits. Any formatting error
     * is logged and the result is null.
     */
    public String getLastOperatorTime() {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            String time = format.format(OrderTimeManager.getInstance().getServerDate());
            if (!time.isEmpty()) {
                return time;
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
        return null;
    }

    /**
     * Clients with a positive employee id use that id for every request and saved value. For
     * example, clientId 42 with employee id 7 resolves to 7, and with no employee id it stays 42.
     */
    private long getCorrectClientId() {
        long correctId = 0L;
        ClientInfo clientInfo = ClientInfoManager.getInstance().findClientById((int) clientId);
        if (clientInfo != null && clientInfo.getEmployeeId() > 0) {
            correctId = clientInfo.getEmployeeId();
        } else {
            correctId = clientId;
        }
        return correctId;
    }

    /**
     * Finds the changes between the old and new lists by ChatMessage equality, and notifies only
     * inserted rows and rows whose status changed. An empty old or new list falls back to a full
     * refresh.
     */
    public void onUnreadMessagesUpdated(List newMessages) {
        List<ChatMessage> oldMessages = messageAdapter.getVisibleItems(true);
        if (oldMessages != null && !oldMessages.isEmpty()) {
            messageAdapter.setMessages(newMessages);
            List<ChatMessage> upMessages = messageAdapter.getVisibleItems(true);
            if (upMessages == null || upMessages.isEmpty()) {
                messageAdapter.notifyDataSetChanged();
                return;
            }
            int count = upMessages.size();
            List<Integer> insert = new ArrayList<>();
            List<Integer> update = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                if (i >= 0 && i < upMessages.size()) {
                    ChatMessage newItem = upMessages.get(i);
                    if (newItem != null) {
                        // A message not in the old list is an insert at its new position. A
                        // message that is there but has a different status is a change, such as
                        // going from SENDING to sent.
                        if (!oldMessages.contains(newItem)) {
                            insert.add(i);
                        } else {
                            ChatMessage old = oldMessages.get(oldMessages.indexOf(newItem));
                            if (old != null && old.getStatus() != newItem.getStatus()) {
                                update.add(i);
                            }
                        }
                    }
                }
            }
            if (! insert.isEmpty()) {
                for (int i : insert) messageAdapter.notifyItemInserted(i);
            }
            if (! update.isEmpty()) {
                for (int i : update) messageAdapter.notifyItemChanged(i);
            }
        } else {
            messageAdapter.setMessages(newMessages);
            messageAdapter.notifyDataSetChanged();
        }
    }
}
