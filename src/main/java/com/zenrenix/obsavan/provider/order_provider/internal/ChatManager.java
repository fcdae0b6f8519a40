/*
 * Loads, merges and sends messages for an order chat and an operator chat, holding each list and
 * its paging cursors in public fields. A load call sends the current cursors through
 * ObsavanApiClient, parses the returned messages array with Gson and sorts it by ascending id. It
 * then merges the page into the held list, sets each message's status and recomputes the cursors
 * from the ends of the merged list, so the next call pages on from there. loadMode has to be set
 * before order messages are loaded, because it decides the page size, whether a page is appended
 * or prepended, and which cursor is kept. Read and first-visible markers are kept in
 * AppPreferences under keys built from a base name, an id and a host.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;

import android.util.Pair;

import api.client.ObsavanApiClient;

import app.customization.CustomizationManager;

import app.preferences.AppPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DebugLog;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import logging.ErrorLogger;

import security.WrongAuthTokenException;

/**
 * Holds chat state for one session: the order chat list with its after/before cursors and load
 * mode, the operator chat list with its first/last cursors, and the highest id marked read. It
 * loads and sends messages through ObsavanApiClient and keeps read and visible markers per id
 * and host in AppPreferences. Fields are public, and the load methods change them in place.
 */
public class ChatManager {

    /**
     * Returned by markMessagesRead when no response body arrives or the server code is neither 0
     * nor one of the codes turned into exceptions.
     */
    public static final Long ZERO_ID = 0L;
    public static final Long DEFAULT_DELAY_MS = 5000L;

    /**
     * Both lists hold the oldest message first. When a list is empty, a merge stores the caller's
     * list object itself here, so the caller and this class then share that list.
     */
    public List<ChatMessage> chatMessages, operatorMessages;
    /**
     * updateCursors leaves at most one of these non-null: afterMessageId in STATE mode and
     * beforeMessageId in HISTORY mode. loadOrderMessages sends both as they stand.
     */
    public Long afterMessageId, beforeMessageId;
    /**
     * When this is null, updateCursors clears both cursors, and mergeMessages leaves a non-empty
     * chatMessages as it is and drops the incoming page.
     */
    public ChatView.WorkMode loadMode;
    /**
     * High-water mark for markMessagesRead. Ids at or below it are answered from this field
     * without a request, and reset() puts it back to 0.
     */
    public long lastMarkedMessageId;

    /**
     * firstOperatorMessageId is the id of the oldest held operator message and
     * lastOperatorMessageId the id of the newest. loadClientMessages sends only one of them,
     * chosen by orderAsc.
     */
    public Long lastOperatorMessageId, firstOperatorMessageId;

    public ChatManager() {

    }

    /**
     * Orders messages by ascending id. Long.compare is used instead of subtracting the ids, so
     * very large ids can't overflow into the wrong sign. messageComparator wraps this comparison
     * for sorting fetched pages.
     */
    public static int compareById(final ChatMessage message, final ChatMessage other) {
        return Long.compare(message.getId(), other.getId());
    }

    /**
     * The checks run in a fixed order and all of them run before any request: order id, then
     * message, then token, then host. It returns true only for code 0 with a positive message_id,
     * so code 0 with message_id 0 yields false. Codes 187, 104, 106, 110 and 129 become
     * exceptions.
     */
    public boolean sendOrderMessage(final String authToken, final String serverHost, final ChatMessage sendMessage, final long orderId) throws IOException {
        if (orderId <= 0L) {
            throw new IllegalStateException("order not found");
        } else if (sendMessage == null) {
            throw new IllegalStateException("message empty error");
        } else if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        } else if (serverHost == null || serverHost.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }

        final JsonObject request = buildOrderMessageBody(sendMessage, orderId);
        if (request == null) {
            throw new IllegalStateException("message param empty error");
        }

        retrofit2.Response<JsonObject> response = ObsavanApiClient.getInstance().sendChatMessage(authToken, serverHost, request);
        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            if (code == 0) {
                // message_id is read as an int and compared with the long 0L after widening. For
                // example, 35 gives true.
                int id = json.get("data").getAsJsonObject().get("message_id").getAsInt();
                return id > 0L;
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (code == 104) {
                throw new IOException("order not found");
            } else if (code == 106) {
                throw new IOException("crew not exists");
            } else if (code == 110) {
                throw new IOException("client not exists");
            } else if (code == 129) {
                throw new IOException("chat not allowed");
            }
        }

        // Reached when there is no response or no body, or when the code is not handled above. A
        // code of 500, for example, ends here.
        return false;
    }

    /**
     * Works like sendOrderMessage, but it goes to the operator endpoint and requires a positive
     * clientId instead of an order id. orderId is optional, and buildClientMessageBody leaves it
     * out of the body when it is 0 or negative.
     */
    public boolean sendClientMessage(final String authToken,
                                     final String serverHost,
                                     final ChatMessage message,
                                     final long clientId,
                                     final long orderId) throws IOException {
        if (clientId <= 0L) {
            throw new IllegalStateException("client not found");
        } else if (message == null) {
            throw new IllegalStateException("message empty error");
        } else if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        } else if (serverHost == null || serverHost.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }

        final JsonObject request = buildClientMessageBody(message, clientId, orderId);
        if (request == null) {
            throw new IllegalStateException("message param empty error");
        }

        retrofit2.Response<JsonObject> response = ObsavanApiClient.getInstance().sendChatMessageToOperator(authToken, serverHost, request);
        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            if (code == 0) {
                int id = json.get("data").getAsJsonObject().get("message_id").getAsInt();
                return id > 0L;
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (code == 104) {
                throw new IOException("order not found");
            } else if (code == 106) {
                throw new IOException("crew not exists");
            } else if (code == 110) {
                throw new IOException("client not exists");
            } else if (code == 129) {
                throw new IOException("chat not allowed");
            }
        }

        return false;
    }

    /**
     * Only one of clientId and orderId has to be positive. The body is built and checked before
     * the high-water test, so invalid input fails even when the id is already marked. For example,
     * with lastMarkedMessageId at 50, a call for 40 returns 50 and sends nothing, while a call for
     * 60 is sent and returns 60 on code 0.
     */
    public long markMessagesRead(final String authToken, final String serverHost, final long clientId, final long messageId,
                                 final boolean isAboutToClient, final long orderId) throws WrongAuthTokenException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        } else if (serverHost == null || serverHost.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        } else if (messageId <= 0L) {
            throw new IllegalStateException("message not found");
        } else if (clientId <=  0L && orderId <=  0) {
            throw new IllegalStateException("client id and order id both empty");
        }

        final JsonObject request = buildMarkReadBody(clientId, messageId, isAboutToClient, orderId);
        if (request == null) {
            throw new IllegalStateException("message param empty error");
        } else if (messageId <= lastMarkedMessageId) {
            return lastMarkedMessageId;
        }

        retrofit2.Response<JsonObject> response = ObsavanApiClient.getInstance().setMessageRead(authToken, serverHost, request);
        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            // The mark moves forward as soon as a body arrives, before the code is checked. A
            // later call for this same id or a lower one then returns early, whatever code this
            // call received.
            lastMarkedMessageId = messageId;
            if (code == 0) {
                return messageId;
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            }
        }

        // Reached when there is no body, or when the code is not 0, 187 or a wrong-token code.
        return ZERO_ID;
    }

    /**
     * When the id is 0 or less, or the host is null or empty, buildPreferenceKey returns "". The
     * method then returns 0 and does not touch preferences. The getters and setters below follow
     * the same pattern, each with its own key base.
     */
    public long getFirstVisibleDispMessageId(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "first_visible_disp_chat_message");
        if (!prefName.isEmpty()) {
            return AppPreferences.getLong(prefName);
        }
        return 0L;
    }

    /**
     * Reads the first-visible marker for the order chat. It shares its key base with
     * storeFirstVisibleMessageId and resetFirstVisibleMessageId.
     */
    public long getFirstVisibleMessageId(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "first_visible_chat_message");
        if (!prefName.isEmpty()) {
            return AppPreferences.getLong(prefName);
        }
        return 0L;
    }

    /**
     * Reads the marker that storeLastReadDispMessageId writes. No reset method is shown for this
     * key.
     */
    public long getLastReadDispMessageId(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_disp_chat_message");
        if (!prefName.isEmpty()) {
            return AppPreferences.getLong(prefName);
        }
        return 0L;
    }

    /**
     * Paired with storeLastReadMessageId and resetLastReadMessageId through the same key base.
     */
    public long getLastReadMessageId(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_chat_message");
        if (!prefName.isEmpty()) {
            return AppPreferences.getLong(prefName);
        }
        return 0L;
    }

    /**
     * Does nothing when the key can't be built, so a call with id 0 or an empty host is dropped
     * without notice.
     */
    public void storeLastReadDispMessageId(final long messageId, final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_disp_chat_message");
        if (!prefName.isEmpty()) {
            AppPreferences.putLong(prefName, messageId);
        }
    }

    public void storeLastReadMessageId(final long messageId, final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_chat_message");
        if (!prefName.isEmpty()) {
            AppPreferences.putLong(prefName, messageId);
        }
    }

    /**
     * Stores a boolean flag next to the last-read id. isLastReadDispMessageSent reads it back
     * under the same key base.
     */
    public void storeLastReadDispMessageSend(final long id, final String host, final boolean isSend) {
        String prefName = buildPreferenceKey(id, host, "last_read_disp_chat_message_send");
        if (!prefName.isEmpty()) {
            AppPreferences.putBoolean(prefName, isSend);
        }
    }

    /**
     * Read back by isLastReadMessageSent, and cleared by resetLastReadMessageSend.
     */
    public void storeLastReadMessageSend(final long id, final String host, final boolean isSend) {
        String prefName = buildPreferenceKey(id, host, "last_read_chat_message_send");
        if (!prefName.isEmpty()) {
            AppPreferences.putBoolean(prefName, isSend);
        }
    }

    /**
     * This has to be set before loadOrderMessages, because isInitialStateLoad, mergeMessages and
     * updateCursors all branch on it.
     */
    public void setLoadMode(final ChatView.WorkMode loadMode) {
        this.loadMode = loadMode;
    }

    /**
     * The status each message arrived with is replaced here. For example, with a highest read id
     * of 120, message 118 becomes READ and message 121 becomes DELIVERED. When that id is 0 or
     * less, every non-null message becomes DELIVERED.
     */
    public final void applyDeliveryStatus(final List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // Сообщения с id не больше последнего прочитанного водителем считаются прочитанными
        final long recentDeliveredId = OrderFacade.getInstance().getMaxDriverReadMessageId();
        for (final ChatMessage msg : messages) {
            if (msg == null) {
                continue;
            }

            if (recentDeliveredId > 0L) {
                if (msg.getId() > recentDeliveredId) {
                    msg.setStatus(ChatMessage.Status.DELIVERED);
                } else {
                    msg.setStatus(ChatMessage.Status.READ);
                }
            } else {
                msg.setStatus(ChatMessage.Status.DELIVERED);
            }
        }
    }

    /**
     * Maps the server's status string onto ChatMessage.Status. The match is exact and
     * case-sensitive, so a string such as "Read" or "queued" leaves the current status unchanged.
     */
    public final void applyOriginalStatus(final List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (final ChatMessage msg : messages) {
            if (msg == null || msg.getOriginalStatus() == null) {
                continue;
            }

            switch (msg.getOriginalStatus()) {
                case "delivered":
                    msg.setStatus(ChatMessage.Status.DELIVERED);
                    break;
                case "read":
                    msg.setStatus(ChatMessage.Status.READ);
                    break;
                case "sending":
                    msg.setStatus(ChatMessage.Status.SENDING);
                    break;
                case "error":
                    msg.setStatus(ChatMessage.Status.ERROR);
                    break;
            }
        }
    }

    /**
     * Works from the ends of chatMessages, which hold the oldest and newest messages only because
     * each page is sorted before it is merged. For ids [10, 11, 12], STATE mode gives after=12 and
     * before=null, while HISTORY mode gives after=null and before=10.
     */
    public final void updateCursors() {
        if (chatMessages == null || chatMessages.isEmpty()) {
            afterMessageId = null;
            beforeMessageId = null;
            return;
        }

        if (loadMode == null) {
            afterMessageId = null;
            beforeMessageId = null;
            return;
        }

        final ChatMessage oldestChatMessage = chatMessages.get(0);
        final ChatMessage newestChatMessage = chatMessages.get(chatMessages.size() - 1);

        // в режиме STATE грузим после самого нового сообщения, в режиме HISTORY - до самого старого
        if (loadMode == ChatView.WorkMode.STATE) {
            // When the end element is null, both cursors keep the values they had before.
            if (newestChatMessage != null) {
                afterMessageId = newestChatMessage.getId();
                beforeMessageId = null;
            }
        } else if (loadMode == ChatView.WorkMode.HISTORY) {
            if (oldestChatMessage != null) {
                afterMessageId = null;
                beforeMessageId = oldestChatMessage.getId();
            }
        }
    }

    /**
     * Unlike updateCursors, this sets both cursors whatever the mode. For ids [5, 9, 14] it gives
     * first=5 and last=14. A null end element leaves that cursor at its previous value.
     */
    public final void updateOperatorCursors() {
        if (operatorMessages == null || operatorMessages.isEmpty()) {
            lastOperatorMessageId = null;
            firstOperatorMessageId = null;
            return;
        }

        final ChatMessage oldestChatMessage = operatorMessages.get(0);
        final ChatMessage newestChatMessage = operatorMessages.get(operatorMessages.size() - 1);

        if (oldestChatMessage != null) {
            firstOperatorMessageId = oldestChatMessage.getId();
        }

        if (newestChatMessage != null) {
            lastOperatorMessageId = newestChatMessage.getId();
        }
    }

    /**
     * Reads the use_client_driver_chat customization flag on each call. Nothing is cached here.
     */
    public boolean isClientDriverChatEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_client_driver_chat");
    }

    /**
     * Clears only the operator chat state and the read mark. chatMessages, the order chat cursors
     * and loadMode stay as they are.
     */
    public void reset() {
        lastMarkedMessageId = 0L;
        operatorMessages = null;
        lastOperatorMessageId = null;
        firstOperatorMessageId = null;
    }

    /**
     * With no new messages, it returns the held list, or a fresh empty list that is not stored.
     * With no held messages, the new list becomes the held list. Otherwise new messages are
     * deduplicated with contains, which relies on ChatMessage.equals, and added according to
     * loadMode. The returned List is raw.
     */
    public final List mergeMessages(final List<ChatMessage> newMessages) {
        List<ChatMessage> result = null;
        if (newMessages == null || newMessages.isEmpty()) {
            if (chatMessages == null) {
                result = new ArrayList<>();
            } else {
                result = chatMessages;
            }
        } else {
            if (chatMessages == null || chatMessages.isEmpty()) {
                chatMessages = newMessages;
                result = newMessages;
            } else {
                if (loadMode == ChatView.WorkMode.STATE) {
                    for (ChatMessage message : newMessages) {
                        // STATE mode appends only messages not already held. For example, holding
                        // [1, 2] and receiving [2, 3] gives [1, 2, 3].
                        if (message != null && !chatMessages.contains(message)) {
                            chatMessages.add(message);
                        }
                    }
                } else if (loadMode == ChatView.WorkMode.HISTORY) {
                    // HISTORY mode builds a new list with the unseen older messages in front and
                    // then the held ones. Holding [5, 6] and receiving [3, 4, 5] gives [3, 4, 5,
                    // 6].
                    List<ChatMessage> oldMessages = new ArrayList<>();
                    for (ChatMessage message : newMessages) {
                        if (message != null && !chatMessages.contains(message)) {
                            oldMessages.add(message);
                        }
                    }
                    oldMessages.addAll(chatMessages);
                    chatMessages = oldMessages;
                }

                result = chatMessages;
            }
        }

        return result;
    }

    /**
     * There are three paths: an empty page returns the held list or a fresh empty one; a search
     * page updates the held list in place; any other page is prepended when fromStart is true and
     * appended when it is false.
     */
    public final List mergeOperatorMessages(final List<ChatMessage> newMessages, final boolean fromStart, final boolean isSearch) {
        List<ChatMessage> result = null;
        if (newMessages == null || newMessages.isEmpty()) {
            if (operatorMessages == null) {
                result = new ArrayList<>();
            } else {
                result = operatorMessages;
            }
        } else if (isSearch) {
            DebugLog.log("getAllOperatorMessages start");
            DebugLog.logList(newMessages);
            DebugLog.log("getAllOperatorMessages end");
            // The first search result fills a fresh list and skips messages flagged as deleted.
            if (ArrayUtils.isNullOrEmpty(operatorMessages)) {
                operatorMessages = new ArrayList<>();
                for (ChatMessage message : newMessages) {
                    if (!message.isDeleted()) {
                        operatorMessages.add(message);
                    }
                }
            } else {
                // A page that comes after the first is split into deletions and updates.
                final List<ChatMessage> toDelete = new ArrayList<>();
                final List<ChatMessage> toUpdate = new ArrayList<>();

                for (final ChatMessage message : newMessages) {
                    if (message == null) {
                        continue;
                    }
                    if (message.isDeleted()) {
                        toDelete.add(message);
                    } else {
                        toUpdate.add(message);
                    }
                }

                // Held messages that equal a deleted one are removed through the iterator, so the
                // list can be changed while it is walked. Held messages whose id matches an update
                // are replaced by that update. Updates that match no held message are not added;
                // for example, holding [1, 2] and receiving an update for 3 leaves [1, 2].
                for (final ListIterator<ChatMessage> it = operatorMessages.listIterator(); it.hasNext(); ) {
                    final ChatMessage existing = it.next();
                    if (existing == null) {
                        continue;
                    }
                    if (toDelete.contains(existing)) {
                        it.remove();
                    } else {
                        ChatMessage replacement = null;
                        for (ChatMessage candidate : toUpdate) {
                            if (candidate.getId() == existing.getId()) {
                                replacement = candidate;
                                break;
                            }
                        }
                        if (replacement != null) {
                            it.set(replacement);
                        }
                    }
                }
            }
            result = operatorMessages;
        } else {
            // The paging path works like mergeMessages, with fromStart in place of loadMode.
            if (operatorMessages == null || operatorMessages.isEmpty()) {
                operatorMessages = newMessages;
                result = newMessages;
            } else {
                // loadClientMessages passes orderAsc as fromStart, so an orderAsc page lands in
                // front of the held messages.
                if (fromStart) {
                    List<ChatMessage> oldMessages = new ArrayList<>();
                    for (ChatMessage message : newMessages) {
                        if (message != null && !operatorMessages.contains(message)) {
                            oldMessages.add(message);
                        }
                    }
                    oldMessages.addAll(operatorMessages);
                    operatorMessages = oldMessages;
                } else {
                    for (final ChatMessage message : newMessages) {
                        if (message != null && !operatorMessages.contains(message)) {
                            operatorMessages.add(message);
                        }
                    }
                }

                result = operatorMessages;
            }
        }

        return result;
    }

    /**
     * Returns false when the key can't be built, even when a flag is stored under some other key.
     */
    public boolean isLastReadDispMessageSent(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_disp_chat_message_send");
        if (!prefName.isEmpty()) {
            return AppPreferences.getBoolean(prefName, false);
        }
        return false;
    }

    public boolean isLastReadMessageSent(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_chat_message_send");
        if (!prefName.isEmpty()) {
            return AppPreferences.getBoolean(prefName, false);
        }
        return false;
    }

    /**
     * The flow is validate, then fetch with the current cursors, then sort, merge, set statuses
     * and update the cursors. serverHost is not checked here, unlike in the send methods.
     */
    public List loadOrderMessages(final String authToken, final String serverHost, final long orderId) throws IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        } else if (orderId <= 0L) {
            throw new IllegalStateException("invalid order id error");
        }

        List<ChatMessage> messages = null;
        boolean includeMessages = true;

        // при первой загрузке в режиме STATE лимит не передается
        Integer pageSize = 10;
        // This is checked before the page is merged, so it sees chatMessages as it was before this
        // request. Every later request passes a limit of 10.
        if (isInitialStateLoad()) {
            pageSize = null;
        }

        retrofit2.Response<JsonObject> response = ObsavanApiClient.getInstance().getChatMessages(authToken,
                serverHost,
                orderId,
                pageSize,
                afterMessageId,
                beforeMessageId,
                includeMessages);
        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            if (code == 0) {
                try {
                    final JsonArray messagesArray = json.get("data").getAsJsonObject().get("messages").getAsJsonArray();
                    messages = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create().fromJson(messagesArray, new TypeToken<ArrayList<ChatMessage>>() {
                            }.getType());
                    // The page is sorted before the merge, so that prepending or appending keeps
                    // the held list oldest-first for updateCursors.
                    Collections.sort(messages, messageComparator());
                    messages = mergeMessages(messages);
                    // Statuses are set on the whole merged list, so messages held from earlier
                    // loads are also re-evaluated against the current highest read id.
                    applyDeliveryStatus(messages);
                    updateCursors();
                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                    messages = mergeMessages(null);
                }
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            } else if (code == 104) {
                throw new IOException("order not found");
            } else if (code == 129) {
                throw new IOException("chat not allowed");
            }
        }

        // Covers a missing response or body and any unhandled code, such as 500. In those cases
        // the caller gets the held list, or an empty one.
        if (messages == null) {
            messages = mergeMessages(null);
        }

        return messages;
    }

    /**
     * Returns a new lambda on each call. It is used to sort both chat lists before they are
     * merged.
     */
    public final Comparator<ChatMessage> messageComparator() {
        return (o1, o2) -> compareById(o1, o2);
    }

    public int getPageLimit() {
        return 9;
    }

    /**
     * Written under the same key base that getFirstVisibleDispMessageId reads.
     */
    public void storeFirstVisibleDispMessageId(final long messageId, final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "first_visible_disp_chat_message");
        if (!prefName.isEmpty()) {
            AppPreferences.putLong(prefName, messageId);
        }
    }

    /**
     * Written under the same key base that resetFirstVisibleMessageId removes.
     */
    public void storeFirstVisibleMessageId(final long messageId, final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "first_visible_chat_message");
        if (!prefName.isEmpty()) {
            AppPreferences.putLong(prefName, messageId);
        }
    }

    /**
     * Removes the key instead of storing 0, so the entry is gone from preferences.
     */
    public void resetFirstVisibleMessageId(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "first_visible_chat_message");
        if (!prefName.isEmpty()) {
            AppPreferences.remove(prefName);
        }
    }

    /**
     * Removing this key does not clear the matching send flag, which resetLastReadMessageSend
     * handles.
     */
    public void resetLastReadMessageId(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_chat_message");
        if (!prefName.isEmpty()) {
            AppPreferences.remove(prefName);
        }
    }

    /**
     * Dropped without notice when the id is 0 or less or the host is empty, like the other key
     * methods.
     */
    public void resetLastReadMessageSend(final long id, final String host) {
        String prefName = buildPreferenceKey(id, host, "last_read_chat_message_send");
        if (!prefName.isEmpty()) {
            AppPreferences.remove(prefName);
        }
    }

    /**
     * orderAsc true sends firstOperatorMessageId in the second cursor slot and null in the first,
     * and the merge then prepends. orderAsc false sends lastOperatorMessageId in the first slot,
     * and the merge then appends. A non-empty search switches the merge to in-place update and
     * delete. It returns a raw Pair of the list and the optional change time.
     */
    public Pair loadClientMessages(final String authToken,
                                   final String serverHost,
                                   final long clientId,
                                   final boolean orderAsc,
                                   final String search) throws IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        } else if (clientId <= 0L) {
            throw new IllegalStateException("invalid client id error");
        }

        int pageSize = 10;
        List<ChatMessage> messages = null;
        String lastChatMessageChangeTime = null;

        retrofit2.Response<JsonObject> response = ObsavanApiClient.getInstance()
                .getChatMessagesWithOperator(authToken,
                        serverHost,
                        clientId,
                        pageSize,
                        orderAsc ? null : lastOperatorMessageId,
                        orderAsc ? firstOperatorMessageId : null,
                        search);
        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            if (code == 0) {
                try {
                    final JsonArray messagesArray = json.get("data").getAsJsonObject().get("messages").getAsJsonArray();
                    // The change time is optional in the response and stays null when data has no
                    // such field.
                    lastChatMessageChangeTime = json.get("data").getAsJsonObject().has("last_chat_message_change_time")
                            ? json.get("data").getAsJsonObject().get("last_chat_message_change_time").getAsString()
                            : null;
                    messages = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create().fromJson(messagesArray, new TypeToken<ArrayList<ChatMessage>>() {
                            }.getType());
                    Collections.sort(messages, messageComparator());
                    // A search is treated as active only when the string is non-null and
                    // non-empty, so "" pages normally.
                    messages = mergeOperatorMessages(messages, orderAsc, (search != null && !search.isEmpty()));
                    applyOriginalStatus(messages);
                    updateOperatorCursors();
                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                    // On a parse error the operator list is returned, or a new empty list.
                    messages = mergeOperatorMessages(null, orderAsc, false);
                    // The change time is cleared as well, so that a failed parse does not return a
                    // time taken from this response.
                    lastChatMessageChangeTime = null;
                }
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            } else if (code == 104) {
                throw new IOException("order not found");
            } else if (code == 129) {
                throw new IOException("chat not allowed");
            }
        }

        // As in loadOrderMessages, an unhandled code or a missing body returns the held operator
        // list.
        if (messages == null) {
            messages = mergeOperatorMessages(null, orderAsc, false);
        }

        // The first element is the merged list. The second is the change time string, or null.
        return new Pair(messages, lastChatMessageChangeTime);
    }

    /**
     * Returns null for a null message or an order id of 0 or less, and the send method turns that
     * null into an IllegalStateException. Only the text of the message goes into the body.
     */
    public final JsonObject buildOrderMessageBody(final ChatMessage message, final long orderId) {
        JsonObject request = null;
        if (message == null || orderId <= 0L) {
            return request;
        }

        request = new JsonObject();
        request.addProperty("order_id", orderId);
        request.addProperty("text", message.getText());

        return request;
    }

    /**
     * client_id and text are always set. order_id is added only when it is positive, so a call
     * with orderId 0 sends a body without it.
     */
    public final JsonObject buildClientMessageBody(final ChatMessage message, final long clientId, final long orderId) {
        JsonObject request = null;
        if (message == null || clientId <= 0L) {
            return request;
        }

        request = new JsonObject();
        request.addProperty("client_id", clientId);
        request.addProperty("text", message.getText());
        if (orderId > 0L) {
            request.addProperty("order_id", orderId);
        }

        return request;
    }

    /**
     * Returns null when both ids are 0 or less, or when messageId is 0 or less. Each id is left
     * out only when it is exactly -1. So clientId -1 with orderId 77 sends order_id 77 and no
     * client_id, while clientId 0 with orderId 77 sends client_id 0 as well.
     */
    public final JsonObject buildMarkReadBody(final long clientId, final long messageId,  final boolean isAboutToClient, final long orderId) {
        JsonObject body = null;
        if ((clientId <= 0L && orderId <=  0) || messageId <= 0L) {
            return body;
        }

        body = new JsonObject();

        // The isAboutToClient flag travels to the server under the name from_operator.
        body.addProperty("from_operator", isAboutToClient);
        if (clientId != -1L) {
            body.addProperty("client_id", clientId);
        }
        if (orderId != -1L) {
            body.addProperty("order_id", orderId);
        }
        body.addProperty("message_id", messageId);

        return body;
    }

    /**
     * True only in STATE mode with no messages held yet. loadOrderMessages uses it to send no page
     * limit.
     */
    public final boolean isInitialStateLoad() {
        return loadMode == ChatView.WorkMode.STATE && (chatMessages == null || chatMessages.isEmpty());
    }

    // ключ настройки: база + id + host, либо пустая строка при некорректных данных
    public final String buildPreferenceKey(final long id, final String host, final String keyBase) {
        // There is no separator between the parts. For example, base last_read_chat_message, id 42
        // and host h give last_read_chat_message42h. A key is built only for a positive id and a
        // non-empty host.
        if (host == null || host.isEmpty() || id <= 0L) {
            return "";
        }

        return keyBase + id + host;
    }
}
