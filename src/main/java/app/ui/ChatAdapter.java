/*
 * Turns a list of chat messages into RecyclerView rows and inserts a date header item before the
 * first message of each new day. Each row is bound by sender kind: client, driver, or operator,
 * system and robot, which share one layout. setMessages builds the ChatItem list, and
 * getItemCount, getItemViewType, onCreateViewHolder and ChatViewHolder.bind then read that list by
 * position. The sticky-header callbacks scan the same list backward to find the nearest header.
 * Attaching to a LinearLayoutManager adds a scroll listener that reports the top visible message
 * to the ChatCallback, keeps it as stickyItem and tracks the highest-id bottom message as
 * latestItem until reset clears both. Messages whose whole text matches the coordinate pattern
 * show a fixed link string and a location icon instead of their raw text.
 */
package app.ui;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.DebugLog;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;
import language.LanguageManager;
import logging.ErrorLogger;
import app.ordertime.OrderTimeManager;
import adapters.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAdapter extends BaseAdapter implements StickyHeaderDecoration.StickyHeaderCallbacks {
    /**
     * Three quarters of the screen width, computed once when the class loads and applied to every
     * bubble by applyMaxWidth; a 1080-pixel screen gives 810.
     */
    private static final int maxBubbleWidth = (int) (ScreenUtils.getScreenWidth() * 0.75);
    /**
     * Padding restored on the start side, and on the driver's end side, when a message carries no
     * coordinates.
     */
    private static final int mediumMargin = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.medium_margin);
    /**
     * Padding that leaves room for the location icon: on the start side for client bubbles and on
     * the end side for driver bubbles.
     */
    private static final int locationPaddingStart = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.location_msg_start_padding);
    /**
     * Both formatters use the system locale; dateFormat produces header text such as 05.03.2024,
     * and timeFormat produces bubble times such as 14:07.
     */
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private final Context context;
    private ChatCallback listener;
    /**
     * Built by buildItems, with headers interleaved; it stays null until setMessages runs, and
     * getItemCount treats that as zero rows.
     */
    private List<ChatItem> messages;
    private ChatView.WorkMode mode;
    /**
     * Top visible message as last seen by the scroll listener; it is a copy from copyItems, not an
     * element of messages.
     */
    private ChatItem stickyItem;
    /**
     * Highest-id message seen at the bottom of the viewport since the last reset.
     */
    private ChatItem latestItem;
    private RecyclerView recyclerView;
    /**
     * Kept so onDetachedFromRecyclerView can remove exactly the listener that was added.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public ChatAdapter(Context context) {
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", LanguageManager.getInstance().getSystemLocale());
        timeFormat = new SimpleDateFormat("HH:mm", LanguageManager.getInstance().getSystemLocale());
        this.context = context;
    }

    public ChatItem getStickyItem() {
        return stickyItem;
    }

    /**
     * Prefers the tracked latestItem. Otherwise it falls back to the item at the last visible
     * position, which may be a header whose id is negative. It returns null when no linear layout
     * manager is set or nothing is visible, because findLastVisibleItemPosition returns -1 in that
     * case.
     */
    public ChatItem getLatestItem() {
        if (latestItem != null) {
            return latestItem;
        }
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int bottomVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (bottomVisiblePosition >= 0) {
                    if (messages != null && !messages.isEmpty()) {
                        return messages.get(bottomVisiblePosition);
                    }
                }
            }
        }
        return null;
    }

    // Returns the coordinate list of a "###{"coords":[...]}###" message, or an empty string
    public String extractCoords(ChatMessage item) {
        // The whole text must be ###{"coords":[...]}###, and group 1 takes only digits, commas,
        // dots, whitespace and minus signs. For example, ###{"coords":[55.75, 37.61]}### yields
        // "55.75, 37.61", while [] or [5] yields "" because the list must be non-empty and contain
        // a comma.
        String coordRegEx = ("###\\{\"coords\":" + "\\[([\\d,.\\s-]*)\\]" + "\\}" + "###");
        Pattern p = Pattern.compile(coordRegEx, Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(item.getText());
        if (m.matches() && m.groupCount() == 1) {
            String matchingString = m.group(1);
            if (matchingString != null && !matchingString.isEmpty() && matchingString.contains(",")) {
                return matchingString;
            }
        }
        return "";
    }

    /**
     * Returns every built item, not only the ones on screen, as ChatMessage objects, with headers
     * dropped unless withHeaders is true. It returns null before setMessages runs. The list is
     * new, but it holds the same item objects.
     */
    public List<ChatMessage> getVisibleItems(boolean withHeaders) {
        if (messages == null) {
            return null;
        }
        List<ChatMessage> allItemsList = new ArrayList<>();
        for (ChatItem chatItem : messages) {
            if (chatItem == null) {
                continue;
            }
            if (withHeaders) {
                allItemsList.add(chatItem);
            } else if (ChatItem.getViewType(chatItem) != ItemType.HEADER) {
                allItemsList.add(chatItem);
            }
        }
        return allItemsList;
    }

    public void bindViewHolder(ChatViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view;
        if (viewType == ItemType.CLIENT.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_client, parent, false);
        } else if (viewType == ItemType.DRIVER.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_driver, parent, false);
        } else if (viewType == ItemType.OPERATOR.ordinal() || viewType == ItemType.SYSTEM.ordinal() || viewType == ItemType.ROBOT.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_operator, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_header, parent, false);
        }
        return new ChatViewHolder(view, viewType);
    }

    public void unbindViewHolder(ChatViewHolder holder) {
        // Calls the superclass method directly, because this class's own onViewDetachedFromWindow
        // routes here and calling it would loop forever.
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Keeps the item with the largest id. When nothing is stored yet, the argument is stored even
     * if it is null. Header items carry negated ids, so once a real message is stored, a header
     * can no longer replace it.
     */
    private void updateLatestItem(ChatItem item) {
        if (latestItem == null) {
            latestItem = item;
        } else {
            if (item == null) {
                return;
            }
            if (item.getId() > latestItem.getId()) {
                latestItem = item;
            }
        }
    }

    public void setListener(ChatCallback listener) {
        this.listener = listener;

    }

    public void setMessages(List<ChatMessage> msgs) {
        // Replaces the whole list without notifying the RecyclerView and without clearing
        // stickyItem or latestItem; callers must do both themselves, using reset for the latter.
        this.messages = buildItems(msgs);
    }

    public void setMode(ChatView.WorkMode mode) {
        this.mode = mode;
    }

    // Inserts a date header item before the first message of each new day
    private List<ChatItem> buildItems(List<ChatMessage> messages) {
        List<ChatItem> result = new ArrayList<>();
        if (messages == null || messages.isEmpty()) {
            return result;
        }

        // latest holds the day key of the last header emitted. A new header is added only when a
        // message's day key compares strictly greater. For messages at 10:00 and 18:00 on one day
        // and 09:00 on the next, this gives header, message, message, header, message, provided
        // same-day keys compare equal. A message dated earlier than the current key gets no
        // header.
        Calendar latest = null;
        for (ChatMessage item : messages) {
            if (item == null) {
                continue;
            }
            Calendar current = DateTimeHelper.parseIsoCalendarMidnight(item.getTime());
            if (latest == null) {
                // The header reuses the message's fields but negates its id so it does not clash
                // with the message row; a message with id 0 gives a header with id 0 as well. Its
                // date is the message's full timestamp, which bindHeader and bindHeaderDate
                // format.
                ChatItem chatItem = new ChatItem(-item.getId(), item.getSenderType(), item.getReceiverType(), item.getText(), item.getTime(), item.getStatus(), item.getSenderName());
                ChatItem.setViewType(chatItem, ItemType.HEADER);

                Calendar date = DateTimeHelper.parseIsoCalendar(item.getTime());
                ChatItem.setDate(chatItem, date);

                result.add(chatItem);
                latest = current;
            } else {
                if (current.compareTo(latest) > 0) {
                    ChatItem chatItem = new ChatItem(-item.getId(), item.getSenderType(), item.getReceiverType(), item.getText(), item.getTime(), item.getStatus(), item.getSenderName());
                    ChatItem.setViewType(chatItem, ItemType.HEADER);

                    Calendar date = DateTimeHelper.parseIsoCalendar(item.getTime());
                    ChatItem.setDate(chatItem, date);

                    result.add(chatItem);
                    latest = current;
                }
            }
            // The message row's view type follows its sender type. A sender type outside the five
            // listed leaves viewType unset.
            ChatItem resultItem = new ChatItem(item.getId(), item.getSenderType(), item.getReceiverType(), item.getText(), item.getTime(), item.getStatus(), item.getSenderName());
            {
                if (item.getSenderType() == ChatMessage.SenderType.CLIENT) {
                    ChatItem.setViewType(resultItem, ItemType.CLIENT);
                } else if (item.getSenderType() == ChatMessage.SenderType.DRIVER) {
                    ChatItem.setViewType(resultItem, ItemType.DRIVER);
                } else if (item.getSenderType() == ChatMessage.SenderType.OPERATOR) {
                    ChatItem.setViewType(resultItem, ItemType.OPERATOR);
                } else if (item.getSenderType() == ChatMessage.SenderType.SYSTEM) {
                    ChatItem.setViewType(resultItem, ItemType.SYSTEM);
                } else if (item.getSenderType() == ChatMessage.SenderType.ROBOT) {
                    ChatItem.setViewType(resultItem, ItemType.ROBOT);
                }
                Calendar date = DateTimeHelper.parseIsoCalendar(item.getTime());
                ChatItem.setDate(resultItem, date);
            }
            result.add(resultItem);
        }
        return result;
    }

    @Override
    public boolean isHeaderPosition(int position) {
        // Out-of-range positions count as non-headers, which is what ends the backward scan in
        // getHeaderPositionForItem once it passes position 0.
        return position >= 0 && position < messages.size() && ChatItem.getViewType(messages.get(position)) == ItemType.HEADER;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.chat_list_item_header;
    }

    @Override
    public void bindHeader(View header, int headerPosition) {
        // The header text is the item's date converted by getItemDate and formatted as dd.MM.yyyy.
        ChatItem item = messages.get(headerPosition);
        TextView text = header.findViewById(R.id.header);
        Date dateWithTimezone = getItemDate(item);
        text.setText(dateFormat.format(dateWithTimezone));
        if (text.getVisibility() != View.VISIBLE) {
            text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks back from itemPosition to the nearest header and returns 0 if none is found. For
        // [H, msg, msg, H, msg], position 2 gives 0, position 4 gives 3, and position 3, itself a
        // header, gives 3.
        int headerPosition = itemPosition;

        do {
            if (this.isHeaderPosition(headerPosition)) {
                break;
            }

            --headerPosition;
        } while (headerPosition >= 0);
        return headerPosition < 0 ? 0 : headerPosition;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the RecyclerView view type that onCreateViewHolder and the
        // ChatViewHolder constructor compare against.
        return ChatItem.getViewType(messages.get(position)).ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Remembered so getLatestItem can fall back to the last visible position.
        this.recyclerView = recyclerView;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            // The listener is added only when the layout manager is a LinearLayoutManager at
            // attach time; a layout manager set later gets no listener.
            recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView view, int ddx, int ddy) {
                    super.onScrolled(view, ddx, ddy);

                    int topItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    int bottomItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                    // Positions index into a snapshot copy built by copyItems, not into messages
                    // itself. Out-of-range positions, including a bottom position of -1, throw
                    // IndexOutOfBoundsException; it is logged and ends this pass.
                    List<ChatItem> visibleList = copyItems(messages);

                    if (topItemPosition >= 0 &&
                            visibleList != null && !visibleList.isEmpty()) {
                        try {
                            // A header at the edge stands for the message right above it
                            ChatItem topItem = visibleList.get(topItemPosition);
                            if (ChatItem.getViewType(topItem) == ItemType.HEADER && topItemPosition > 0) {
                                topItem = visibleList.get(topItemPosition - 1);
                            }
                            if (topItem != null) {
                                if (listener != null) {
                                    // A header at position 0 cannot be mapped upward, so in that
                                    // case the header itself is reported, with its negative id.
                                    listener.onTopItemChanged(topItem.getId());
                                }
                            }

                            ChatItem bottomItem = visibleList.get(bottomItemPosition);
                            // stickyItem is set even when listener is null, so getStickyItem works
                            // without a callback.
                            stickyItem = topItem;
                            if (ChatItem.getViewType(bottomItem) == ItemType.HEADER && bottomItemPosition > 0) {
                                bottomItem = visibleList.get(bottomItemPosition - 1);
                            }
                            // A bottom header, except at position 0, stands for the message above
                            // it, so the last message of the previous day is the candidate.
                            updateLatestItem(bottomItem);
                        } catch (IndexOutOfBoundsException e) {
                            DebugLog.log(e.getMessage());
                            ErrorLogger.getInstance().logException(e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removes only the listener this adapter added and clears it, so a later attach adds a
        // fresh one. The recyclerView field still refers to the old view.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h0, int i) {
        bindViewHolder((ChatViewHolder) h0, i);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder h0) {
        unbindViewHolder((ChatViewHolder) h0);
    }

    /**
     * Clears scroll-tracked state; until the next scroll, getLatestItem uses the
     * last-visible-position fallback.
     */
    public void reset() {
        latestItem = null;
        stickyItem = null;
    }

    private Date getItemDate(ChatItem item) {
        // The zone comes from the departure timezone of OrderFacade's uncreated order and is
        // passed with the item's date to OrderTimeManager.calendarInZone. Only header text uses
        // this, while bindTime formats the stored date directly.
        final ObsavanTimeZone departmentTimeZone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();
        Calendar departmentTimeZoneStamp =
                OrderTimeManager.getInstance()
                        .calendarInZone(
                                ChatItem.getDate(item).getTime(),
                                departmentTimeZone
                        );
        return departmentTimeZoneStamp.getTime();

    }

    /**
     * A null or empty list is returned as the same reference. Otherwise null entries are dropped
     * and each item is copied, so the scroll listener never holds objects from messages. The
     * method synchronizes on the adapter.
     */
    private synchronized List<ChatItem> copyItems(List<ChatItem> items) {
        if (ArrayUtils.isNullOrEmpty(items)) {
            return items;
        }
        List<ChatItem> copyOfItems = new ArrayList<>();
        for (ChatItem chatItem : items) {
            if (chatItem == null) {
                continue;
            }

            copyOfItems.add(new ChatItem(chatItem));
        }
        return copyOfItems;
    }

    /**
     * Ordinals double as RecyclerView view types, with HEADER as 0.
     */
    public enum ItemType {
        HEADER,
        CLIENT,
        DRIVER,
        OPERATOR,
        SYSTEM,
        ROBOT
    }

    /**
     * An inner class, so it reads the adapter's messages, formatters, mode and listener. The
     * constructor looks up only the views the inflated layout has and leaves the rest null. Every
     * bind step checks its view for null, so one bind path serves all layouts.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;
        private TextView headerView;
        private TextView messageView;
        private TextView timeView;
        private ImageView locationView;
        private ImageView statusView;
        private TextView senderNameView;

        /**
         * Only client rows have a status view, and only operator, system and robot rows have a
         * sender-name view.
         */
        public ChatViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;

            if (viewType == ItemType.HEADER.ordinal()) {
                headerView = view.findViewById(R.id.header);
            } else if (viewType == ItemType.CLIENT.ordinal()) {
                messageView = view.findViewById(R.id.message);
                timeView = view.findViewById(R.id.time);
                locationView = view.findViewById(R.id.location);
                statusView = view.findViewById(R.id.status);
            } else if (viewType == ItemType.DRIVER.ordinal()) {
                locationView = view.findViewById(R.id.location);
                messageView = view.findViewById(R.id.message);
                timeView = view.findViewById(R.id.time);
            } else if (viewType == ItemType.OPERATOR.ordinal() || viewType == ItemType.SYSTEM.ordinal() || viewType == ItemType.ROBOT.ordinal()) {
                locationView = view.findViewById(R.id.location);
                messageView = view.findViewById(R.id.message);
                timeView = view.findViewById(R.id.time);
                senderNameView = view.findViewById(R.id.sender_name);
            }
        }

        /**
         * Holders are recycled, so each step resets whatever it may have set for an earlier item;
         * for example, bindPlainText clears the click listener and underline left by
         * bindMessageLink.
         */
        public void bind(int position) {
            ChatItem item = messages.get(position);
            if (item == null) {
                return;
            }
            bindHeaderDate(item);
            bindLocation(item);
            bindMessage(item);
            bindTime(item);
            bindStatus(item);
            bindSenderName(item);
        }

        /**
         * Both click handlers report the same callback with the message id; they do nothing when
         * no listener is set.
         */
        private void onLocationClicked(ChatItem item, View v) {
            if (listener != null) {
                listener.onCoordsRequested(item.getId());
            }
        }

        private void onCoordsClicked(ChatItem item, View v) {
            if (listener != null) {
                listener.onCoordsRequested(item.getId());
            }
        }

        /**
         * Only client and driver rows copy the text and report chat_msg_copy_msg. Returning false
         * leaves the long click unconsumed.
         */
        private boolean onMessageLongClick(ChatItem message, View view) {
            if (viewType == ItemType.CLIENT.ordinal() || viewType == ItemType.DRIVER.ordinal()) {
                TextHelper.copyToClipboard(context, message.getText());
                if (listener != null) {
                    listener.showMessage(R.string.chat_msg_copy_msg);
                }
            }
            return false;
        }

        /**
         * Only header holders have headerView; the date comes from getItemDate, the same source
         * bindHeader uses.
         */
        private void bindHeaderDate(ChatItem item) {
            if (headerView != null) {
                Date dateWithTimezone = getItemDate(item);
                headerView.setText(dateFormat.format(dateWithTimezone));
                if (headerView.getVisibility() != View.VISIBLE) {
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * A coordinate message from the client shows a fixed text in the accent colour with no
         * underline and no click. Driver, operator, system and robot rows show an underlined
         * hyperlink-coloured text that requests coordinates when tapped.
         */
        private void bindMessageLink(ChatItem item) {
            if (messageView != null) {
                if (viewType == ItemType.CLIENT.ordinal()) {
                    messageView.setText(R.string.where_am_i_client_message_text);
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                    messageView.setPaintFlags(messageView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    messageView.setOnClickListener(null);
                } else if (viewType == ItemType.DRIVER.ordinal()) {
                    messageView.setText(R.string.where_am_i_driver_message_text);
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.hyperlink_color));
                    messageView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    messageView.setOnClickListener(v -> onLocationClicked(item, v));
                } else if (viewType == ItemType.OPERATOR.ordinal() || viewType == ItemType.SYSTEM.ordinal() || viewType == ItemType.ROBOT.ordinal()) {
                    messageView.setText(R.string.chat_msg_driver_coords_msg_lable);
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.hyperlink_color));
                    messageView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    messageView.setOnClickListener(v -> onCoordsClicked(item, v));
                }
            }
        }

        /**
         * The icon is shown only in STATE mode and only for client or driver senders. DELIVERED,
         * READ and SENDING map to their own drawables with the read tint, ERROR uses another
         * colour, and any other status hides the icon.
         */
        private void bindStatus(ChatItem item) {
            if (statusView != null) {

                if (mode == null || mode != ChatView.WorkMode.STATE
                        || (item.getSenderType() != ChatMessage.SenderType.CLIENT
                        && item.getSenderType() != ChatMessage.SenderType.DRIVER)) {
                    statusView.setImageDrawable(null);
                    statusView.setVisibility(View.GONE);
                } else if (item.getStatus() == ChatMessage.Status.DELIVERED) {
                    Drawable readFlagDrawable = BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_message_undelivered,
                            R.color.ic_message_read_color);
                    statusView.setImageDrawable(readFlagDrawable);
                    statusView.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == ChatMessage.Status.READ) {
                    Drawable readFlagDrawable = BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_message_read,
                            R.color.ic_message_read_color);
                    statusView.setImageDrawable(readFlagDrawable);
                    statusView.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == ChatMessage.Status.SENDING) {
                    Drawable sendingFlagDrawable = BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_message_sending,
                            R.color.ic_message_read_color);
                    statusView.setImageDrawable(sendingFlagDrawable);
                    statusView.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == ChatMessage.Status.ERROR) {
                    Drawable errorFlagDrawable = BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_message_error,
                            R.color.enabled_heart_color);
                    statusView.setImageDrawable(errorFlagDrawable);
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setImageDrawable(null);
                    statusView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The icon gets room from padding: start padding for the client bubble and end padding for
         * the driver bubble. Without coordinates the start padding, and the driver's end padding,
         * return to mediumMargin.
         */
        private void bindLocation(ChatItem item) {
            if (locationView != null) {
                String coords = extractCoords(item);
                if (!coords.isEmpty()) {
                    // The icon is made visible for every row with coordinates, but only client and
                    // driver rows get a drawable and padding here.
                    locationView.setVisibility(View.VISIBLE);
                    if (messageView != null) {
                        if (viewType == ItemType.CLIENT.ordinal()) {
                            locationView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_where_am_i, R.color.always_white));
                            messageView.setPadding(locationPaddingStart, messageView.getPaddingTop(), messageView.getPaddingEnd(), messageView.getPaddingBottom());
                        } else if (viewType == ItemType.DRIVER.ordinal()) {
                            locationView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_where_driver, R.color.ic_where_driver_color));
                            messageView.setPadding(mediumMargin, messageView.getPaddingTop(), locationPaddingStart, messageView.getPaddingBottom());
                        }
                    }
                } else {
                    locationView.setImageDrawable(null);
                    locationView.setVisibility(View.GONE);
                    if (messageView != null) {
                        // The end padding is reset only for driver rows, whose end side held the
                        // icon; client rows keep their current end padding.
                        messageView.setPadding(mediumMargin, messageView.getPaddingTop(), viewType == ItemType.DRIVER.ordinal() ? mediumMargin : messageView.getPaddingEnd(), messageView.getPaddingBottom());
                    }
                }
            }
        }

        /**
         * Picks link or plain text from the coordinate check, then sets enabled state, width limit
         * and long-click handling, all from the same coords value.
         */
        private void bindMessage(ChatItem item) {
            if (messageView != null) {
                String coords = extractCoords(item);
                if (!coords.isEmpty()) {
                    bindMessageLink(item);
                } else {
                    bindPlainText(item);
                }


                bindEnabled(coords);
                applyMaxWidth();
                bindLongClick(item, coords);
            }
        }

        /**
         * Undoes link styling: removes the click listener and underline, shows the raw text, and
         * colours client text with the accent colour and all other senders with the primary text
         * colour.
         */
        private void bindPlainText(ChatItem item) {
            if (messageView != null) {
                messageView.setOnClickListener(null);
                messageView.setText(item.getText());
                messageView.setPaintFlags(messageView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                if (viewType == ItemType.CLIENT.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                } else if (viewType == ItemType.DRIVER.ordinal() || viewType == ItemType.OPERATOR.ordinal() || viewType == ItemType.SYSTEM.ordinal() || viewType == ItemType.ROBOT.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                }
            }
        }

        /**
         * Coordinate messages from non-client senders are enabled; these are exactly the ones
         * bindMessageLink makes clickable. Plain client and driver messages are enabled for copy.
         */
        private void bindEnabled(String coords) {
            if (messageView != null) {
                messageView.setEnabled(coords.isEmpty() ? (viewType == ItemType.CLIENT.ordinal() || viewType == ItemType.DRIVER.ordinal()) :
                        (viewType == ItemType.DRIVER.ordinal() || viewType == ItemType.OPERATOR.ordinal() || viewType == ItemType.ROBOT.ordinal() || viewType == ItemType.SYSTEM.ordinal()));
            }
        }

        /**
         * Only operator, system and robot rows show a name; a null or empty sender name falls back
         * to that type's default string resource.
         */
        private void bindSenderName(ChatItem item) {
            if (senderNameView != null &&
                    ChatItem.getViewType(item) == ItemType.OPERATOR
            ) {
                if (item.getSenderName() == null || item.getSenderName().isEmpty()) {
                    senderNameView.setText(R.string.dispatcher_default_sender_name);
                } else {
                    senderNameView.setText(item.getSenderName());
                }
            } else if (senderNameView != null &&
                    ChatItem.getViewType(item) == ItemType.SYSTEM
            ) {
                if (item.getSenderName() == null || item.getSenderName().isEmpty()) {
                    senderNameView.setText(R.string.system_default_sender_name);
                } else {
                    senderNameView.setText(item.getSenderName());
                }
            } else if (senderNameView != null &&
                    ChatItem.getViewType(item) == ItemType.ROBOT
            ) {
                if (item.getSenderName() == null || item.getSenderName().isEmpty()) {
                    senderNameView.setText(R.string.robot_default_sender_name);
                } else {
                    senderNameView.setText(item.getSenderName());
                }
            }
        }

        /**
         * Coordinate messages lose the long-click copy, and plain messages get it back on rebind.
         */
        private void bindLongClick(ChatItem item, String coords) {
            if (messageView != null) {
                if (coords.isEmpty()) {
                    messageView.setOnLongClickListener(view -> onMessageLongClick(item, view));
                } else {
                    messageView.setOnLongClickListener(null);
                }
            }
        }

        /**
         * Forces the message view visible and caps its width at maxBubbleWidth.
         */
        private void applyMaxWidth() {
            if (messageView != null) {
                messageView.setMaxWidth(maxBubbleWidth);
                if (messageView.getVisibility() != View.VISIBLE) {
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void bindTime(ChatItem item) {
            if (timeView != null) {
                // Formats the item's parsed date as HH:mm without the departure-timezone step that
                // headers use.
                timeView.setText(timeFormat.format(ChatItem.getDate(item).getTime()));
                if (timeView.getVisibility() != View.VISIBLE) {
                    timeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The adapter calls onTopItemChanged while scrolling, showMessage with a string resource after
     * a copy, and onCoordsRequested with the message id when a coordinate link is tapped.
     */
    public interface ChatCallback {
        void onTopItemChanged(long id);

        void showMessage(int resId);

        void onCoordsRequested(long itemId);
    }

    /**
     * Adds a parsed date and a row type to ChatMessage. The accessors are private static, so only
     * this adapter's code can read or change them.
     */
    public static class ChatItem extends ChatMessage {
        private Calendar date;
        private ItemType viewType;

        public ChatItem(
                long id,
                SenderType senderType,
                SenderType receiverType,
                String text,
                String time,
                Status status,
                String senderName
        ) {
            super(id, senderType, receiverType, text, time, status, senderName);
            parseDate();
        }

        /**
         * Clones the Calendar so copies never share a mutable date with the original; the other
         * fields pass through the getters.
         */
        public ChatItem(ChatItem chatItem) {
            super(chatItem.getId(), chatItem.getSenderType(), chatItem.getReceiverType(),
                    chatItem.getText(), chatItem.getTime(), chatItem.getStatus(),
                    chatItem.getSenderName());

            this.date = chatItem.date != null ? (Calendar) chatItem.date.clone() : null;
            this.viewType = chatItem.viewType;
        }

        private static Calendar getDate(ChatItem item) {
            return item.date;
        }

        private static void setDate(ChatItem item, Calendar date) {
            item.date = date;
        }

        private static ItemType getViewType(ChatItem item) {
            return item.viewType;
        }

        private static void setViewType(ChatItem item, ItemType viewType) {
            item.viewType = viewType;
        }

        /**
         * A null or empty time leaves date null; otherwise the ISO timestamp is parsed into a
         * Calendar.
         */
        private void parseDate() {
            String timestamp = getTime();
            if (timestamp == null || timestamp.isEmpty()) {
                return;
            }

            this.date = DateTimeHelper.parseIsoCalendar(timestamp);
        }
    }

    /**
     * Each row gets sideSpacing on the left and right, nothing on top and bottomSpacing below;
     * outRect.set overwrites whatever the superclass call wrote.
     */
    public static class ItemSpacing extends RecyclerView.ItemDecoration {
        private final int bottomSpacing;
        private final int sideSpacing;

        public ItemSpacing(int bottomSpacing, int sideSpacing) {
            this.bottomSpacing = bottomSpacing;
            this.sideSpacing = sideSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(sideSpacing, 0, sideSpacing, bottomSpacing);
        }
    }
}
