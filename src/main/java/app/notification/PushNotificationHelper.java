/*
 * Turns push payloads, which are string maps keyed by "type", "msg", "body", "header", "sound" and
 * similar, into Android notifications. handleRemoteMessage first reacts to finished orders and
 * then calls dispatchNotification, which takes one of two paths: picture news is loaded with Glide
 * and then built with a big-picture style, and every other payload is built as a text notification
 * on the main looper. Each build posts a group summary first, then picks a title and body, creates
 * or updates a channel from the type, state and sound, and adds reply or request actions for chat
 * and crew-at-place messages. getNotificationId maps each type to a fixed or time-based id, so a
 * new message either replaces an earlier one of its kind or stands beside it. The only shared
 * mutable state is the static counter in NotificationIdGenerator.
 */
package app.notification;

import app.order.OrderFacade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.ChatUtilService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.load.PushActivity;

import com.bumptech.glide.request.target.CustomTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoManager;

import app.push2.PushMessageHandler;

import app.news.NewsManager;

import logging.ErrorLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.Transition;

public class PushNotificationHelper {
    // Default notification id
    private static final int NOTIFICATION_ID_OFFSET = 10;
    /**
     * The platform reads this as wait, vibrate, pause, in milliseconds: 1 s delay, 1 s buzz, 1 s
     * pause. Both builders pass it to setVibrate.
     */
    public static final long[] vibrationPattern = new long[]{1000, 1000 , 1000};

    /**
     * Generate ID of push notification
     *
     * @return ID
     */
    public static int generateNotificationId() {
        // The cast keeps only the low 32 bits of the epoch milliseconds, so the result may be
        // negative before masking.
        int seed = (int) System.currentTimeMillis();
        // Clearing the top four bits makes the id non-negative and at most 0x0FFFFFFF (268435455).
        // For example, low bits 0x9ABCDEF0 become 0x0ABCDEF0. Ids repeat once the clock has
        // advanced 2^28 ms, about 3.1 days.
        seed &= 0x0FFFFFFF;
        return seed;
    }

    /**
     * Takes a raw Map because both Firebase data and hand-built maps reach it; each value read
     * here is cast to String. The result is true only when the type is "orderState" and the
     * order_bundle_id parses to a positive number, e.g. "42" gives true and "0" gives false.
     */
    public static boolean isOrderStateWithOrder(@NonNull Map pushData) {
        String type = (String) pushData.get("type");
        String orderBundleId = (String) pushData.get("order_bundle_id");
        int orderBundle = 0;
        if (orderBundleId != null && !orderBundleId.isEmpty()) {
            orderBundle = NumberUtils2.parseIntOrDefault(orderBundleId);
        }
        // TextUtils.equals tolerates a null type, so a payload without "type" gives false rather
        // than throwing.
        return TextUtils.equals(type, "orderState") && orderBundle > 0;
    }

    /**
     * Holds the only cross-call state in this file. The counter is static and atomic, so ids stay
     * distinct when several threads build notifications at once.
     */
    public abstract static class NotificationIdGenerator {
        /**
         * The counter starts at 10 - 6 = 4, so the first id handed out is 5 and each later call
         * returns one more.
         */
        public static final AtomicInteger idCounter = new AtomicInteger(NOTIFICATION_ID_OFFSET - 6);

        public static int nextNotificationId() {
            return incrementNotificationId();
        }

        public static int incrementNotificationId() {
            return idCounter.incrementAndGet();
        }
    }

    /**
     * Order of the two calls: a finished order triggers the client subscription before the
     * notification is shown. Both calls read the same data map.
     */
    public void handleRemoteMessage(RemoteMessage remote) {
        handleOrderFinished(remote.getData());
        dispatchNotification(remote.getData());
    }

    /**
     * Only "type" and "msg" are filled in. For types whose body comes from "body" (client_message,
     * client_order_message, send_promo_code_to_client), getNotificationBody returns null, so
     * buildNotification yields null and nothing is shown.
     */
    public void showSimpleNotification(String type, String message) {
        Map<String, String> dataNotification = new HashMap<>();
        dataNotification.put("type", type);
        dataNotification.put("msg", message);
        dispatchNotification(dataNotification);
    }

    // Debug logging is disabled
    public static void logDebug(String message) {
    }

    /**
     * Runs on every order-state push with a non-empty state, from inside
     * createNotificationChannel. The deletion happens only when PushMessageHandler reports that
     * location is not allowed.
     */
    public final void deleteObsoleteChannels(NotificationManager notificationManager, Context context) {
        if (!PushMessageHandler.getInstance().isLocationAllowed()) {
            PushMessageHandler.getInstance().clearSession();
            // Each special channel is removed only if its raw sound resource exists and the
            // channel is currently registered. createNotificationChannel then recreates the
            // channel for this push with a fresh sound and importance.
            if (hasAcceptedSound(context) && hasChannel(notificationManager, "ORDER_ACCEPTED_ID")) {
                deleteChannel(notificationManager, "ORDER_ACCEPTED_ID");
            }
            if (hasInplaceSound(context) && hasChannel(notificationManager, "ORDER_INPLACE_ID")) {
                deleteChannel(notificationManager, "ORDER_INPLACE_ID");
            }
            if (hasQueueSound(context) && hasChannel(notificationManager, "ORDER_QUEUE_ID")) {
                deleteChannel(notificationManager, "ORDER_QUEUE_ID");
            }
            if (hasAuctionSound(context) && hasChannel(notificationManager, "AUCTION_DRIVERS_ID")) {
                deleteChannel(notificationManager, "AUCTION_DRIVERS_ID");
            }
        }
    }

    /**
     * Picture news takes the asynchronous Glide path, and every other payload is posted to the
     * main looper. This lets callers on a Firebase or worker thread use it.
     */
    public final void dispatchNotification(Map<String, String> data) {
        if (PushMessageHandler.getInstance().isClientNewsWithPicture(data)) {
            showPictureNotification(data);
        } else {
            Context context = ObsavanApplication.instance();
            // The application context is used, so posting does not depend on any activity being
            // alive.
            new Handler(context.getMainLooper()).post(() -> showNotification(context, data));
        }
    }

    /**
     * Builds the notification, posts it under the id from getNotificationId, and then starts a
     * separate one-second vibration. A null notification (no body) means nothing is posted and
     * there is no vibration.
     */
    public final void showNotification(Context context, Map<String, String> data) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);
        if (notification != null && notificationManager != null) {
            notificationManager.notify(getNotificationId(data), notification);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // shouldVibrate re-runs createNotificationChannel for the same data, so the channel is
            // registered again at this point.
            if (vibrator != null && shouldVibrate(context, data)) {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * Negative ids are ignored. Ids from generateNotificationId and the counter are never
     * negative, so this only filters caller-supplied values.
     */
    public void cancelNotification(int notificationId) {
        if (notificationId >= 0) {
            NotificationManager manager = (NotificationManager) ObsavanApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notificationId);
            }
        }
    }

    public void cancelAllNotifications() {
        NotificationManager manager = (NotificationManager) ObsavanApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    public void cancelDefaultNotification() {
        NotificationManager manager = (NotificationManager) ObsavanApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID_OFFSET);
        }
    }

    /**
     * Id 0 is what getNotificationId gives an "orderState" push without a positive order bundle.
     */
    public void cancelOrderNotification() {
        NotificationManager manager = (NotificationManager) ObsavanApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(0);
        }
    }

    /**
     * 777 is the id of the poll group summary posted in createNotificationGroup. Individual poll
     * notifications use time-based ids and are not cancelled here.
     */
    public void cancelPollNotification() {
        NotificationManager manager = (NotificationManager) ObsavanApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(777);
        }
    }

    /**
     * Null or empty ids are skipped. The platform call only runs for a real id.
     */
    public final void deleteChannel(NotificationManager notificationManager, String categoryId) {
        if (notificationManager != null && categoryId != null && !categoryId.isEmpty()) {
            notificationManager.deleteNotificationChannel(categoryId);
        }
    }

    /**
     * Requires a non-empty "picture_url". When it is empty, nothing is shown at all: there is no
     * fallback to the text notification.
     */
    public final void showPictureNotification(Map<String, String> data) {
        String url = data.get("picture_url");
        int width = ScreenUtils.getScreenWidth();
        // The bitmap is scaled to the full screen width and the news image height, so the big
        // picture matches the in-app news card size.
        int height = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);

        // No failure callback is overridden, so a failed download posts nothing.
        // DiskCacheStrategy.NONE means each push fetches the image again.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(ObsavanApplication.instance())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(url).override(width, height)
                    .into(new CustomTarget<Bitmap>() {
                        // Any exception while building or posting is logged instead of being
                        // rethrown into Glide's callback.
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            try {
                                postBigPictureNotification(resource, data);
                            } catch (Exception e) {
                                ErrorLogger.getInstance().logException(e);
                            }
                        }

                        // Nothing holds the bitmap after delivery, so there is nothing to release
                        // when Glide clears the target.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Returns null when the payload has no body. In that case the caller posts nothing, although a
     * group summary may already have been posted by the first line.
     */
    public final Notification buildNotification(Context context, Map<String, String> data) {
        // The summary is posted before the child notification. It returns the group key to attach,
        // or null when this type has no group or notification permission is missing.
        String groupKey = createNotificationGroup(context, buildEmptyIntent(context), data);
        String body = getNotificationBody(data);
        // The body picks the text, and its presence decides whether any notification is built. See
        // getNotificationBody for which key each type uses.
        if (body != null) {
            String channelId = createNotificationChannel(context, data);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            builder.setLargeIcon(drawable != null ? drawable.getBitmap() : null)
                    .setContentTitle(getTitle(context, data))
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(body))
                    .setContentIntent(buildContentIntent(context, data))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setVibrate(vibrationPattern)
                    .setAutoCancel(true);

            // Without a key the notification is ungrouped. This is the case for operator chat,
            // mass polls and unknown types.
            if(groupKey != null) {
                builder.setGroup(groupKey);
            }
            builder.setSmallIcon(R.drawable.ic_notification_small);

            // The branches are exclusive and checked in this order. A crew-at-place push gets one
            // request action only when bonuses are allowed. Driver chat and operator chat each get
            // a reply action plus a close action, which differ only in the WorkMode passed to the
            // reply service.
            if (PushMessageHandler.getInstance().isCrewAtPlace(data) && OrderFacade.getInstance().isBonusAllowed()) {
                builder.addAction(buildClientIsComingAction(context, data));
            } else if (isChatMessage(data)) {
                builder.addAction(buildChatAnswerAction(context, data, ChatNotifyService.WorkMode.DRIVER));
                builder.addAction(buildCloseAction(context, data));
            } else if (isOperatorChatMessage(data)) {
                builder.addAction(buildChatAnswerAction(context, data, ChatNotifyService.WorkMode.OPERATOR));
                builder.addAction(buildCloseAction(context, data));
            }

            return builder.build();
        }
        return null;
    }

    /**
     * The Glide callback hands off here; the build and post always run on the main looper,
     * matching the text path.
     */
    public final void postBigPictureNotification(Bitmap bitmap, Map<String, String> data) {
        Context context = ObsavanApplication.instance();
        new Handler(context.getMainLooper()).post(() -> showNotificationWithBitmap(context, data, bitmap));
    }

    /**
     * Like showNotification, but builds with the downloaded picture. It also records on
     * NewsManager whether the push was flagged "is_action".
     */
    public final void showNotificationWithBitmap(Context context, Map<String, String> data, Bitmap picture) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildBigPictureNotification(context, data, picture);
        // The loaded flag is set before the null check, so it is updated even when no notification
        // ends up posted.
        NewsManager.getInstance().setLoaded(isActionNotification(data));
        if (notification != null && notificationManager != null) {
           notificationManager.notify(getNotificationId(data), notification);
           Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
           if (vibrator != null && shouldVibrate(context, data)) {
               vibrator.vibrate(1000);
           }
        }
    }

    /**
     * The body gates the build but is not shown: news bodies come from "header", and the same
     * "header" is used as the title. No content text and no actions are set, and the picture
     * replaces the text style.
     */
    public final Notification buildBigPictureNotification(Context context, Map<String, String> data, Bitmap picture) {
        String groupKey = createNotificationGroup(context, buildEmptyIntent(context), data);
        String body = getNotificationBody(data);
        if (body != null) {
            String channelId = createNotificationChannel(context, data);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            builder.setLargeIcon(drawable != null ? drawable.getBitmap() : null);
            builder.setContentTitle(data.get("header"));
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(picture));
            builder.setContentIntent(buildContentIntent(context, data));
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setAutoCancel(true);
            builder.setVibrate(vibrationPattern);
            builder.setSmallIcon(R.drawable.ic_notification_small);
            if(groupKey != null) {
                builder.setGroup(groupKey);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Only an "orderState" push with state "finished" triggers the client subscription. Every
     * other payload passes through unchanged.
     */
    public final void handleOrderFinished(Map<String, String> data) {
        String type = data.get("type");
        String state = data.get("state");

        if ("orderState".equals(type) && "finished".equals(state)) {
            ClientInfoManager.getInstance().subscribeToClients();
        }
    }

    /**
     * Posts one summary notification for the payload's group and returns that group's key. The
     * type checks match disjoint type values, so at most one block runs. The summary ids are 111,
     * 222, 888, 333, 777, 555 and 666, so each new summary replaces the previous one of its group.
     * Each summary opens the empty intent.
     */
    public final String createNotificationGroup(@NonNull Context context, @NonNull PendingIntent intent,
                                           @NonNull Map<String, String> data) {
        String groupKey = null;
        int notificationPermission = ContextCompat
            .checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS);
        // Without POST_NOTIFICATIONS granted, no summary is posted and null is returned, so
        // children are built ungrouped.
        if (notificationPermission == PackageManager.PERMISSION_GRANTED) {

            // The order summary is skipped when any custom order sound exists in the build, so
            // order pushes then arrive ungrouped. Other groups do not depend on this.
            if (!hasCustomSounds(context)) {
                if (isOrderStateNotification(data) || isOrderStateWithOrder(data) || isClientOrderMessage(data)) {
                    NotificationCompat.Builder groupCompat = new NotificationCompat.Builder(context, "ORDER_CHANNEL_ID")
                            .setSmallIcon(R.drawable.ic_notification_small)
                            .setGroupSummary(true)
                            .setAutoCancel(true);

                    groupKey = "ORDER_GROUP";
                    NotificationCompat.Builder summary = groupCompat
                            .setGroup("ORDER_GROUP")
                            .setContentIntent(intent);

                    NotificationManagerCompat.from(context).notify(111, summary.build());
                }
            }
            // Only "client_news" joins the news group; "referralCode" shares the news channel but
            // gets no group.
            if (isNewsNotification(data)) {
                NotificationCompat.Builder groupCompat = new NotificationCompat.Builder(context, "NEWS_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true);

                groupKey = "NEWS_GROUP";
                NotificationCompat.Builder newsSummary = groupCompat
                        .setGroup("NEWS_GROUP")
                        .setContentIntent(intent);

                NotificationManagerCompat.from(context).notify(222, newsSummary.build());
            }

            if (isAchievementNotification(data)) {
                NotificationCompat.Builder groupCompat = new NotificationCompat.Builder(context, "ACHIEVEMENT_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true);
                groupKey = "ACHIEVEMENT_GROUP";
                NotificationCompat.Builder summary = groupCompat
                        .setGroup(groupKey)
                        .setContentIntent(intent);
                NotificationManagerCompat.from(context).notify(888, summary.build());
            }

            if (isChatMessage(data)) {
                NotificationCompat.Builder groupCompat = new NotificationCompat.Builder(context, "CHAT_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true);

                groupKey = "CHAT_GROUP";
                NotificationCompat.Builder summary = groupCompat
                        .setGroup("CHAT_GROUP")
                        .setContentIntent(intent);

                NotificationManagerCompat.from(context).notify(333, summary.build());
            }

            if (isPollNotification(data)) {
                NotificationCompat.Builder groupCompat = new NotificationCompat.Builder(context, "POLLS_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true);

                groupKey = "POLL_GROUP";
                NotificationCompat.Builder pollSummary = groupCompat
                        .setGroup("POLL_GROUP")
                        .setContentIntent(intent);

                NotificationManagerCompat.from(context).notify(777, pollSummary.build());
            }

            if (isEmployeeOrderNotification(data)) {
                NotificationCompat.Builder groupCompat =
                        new NotificationCompat.Builder(context, "EMPLOYEE_ORDER_CHANNEL_ID")
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .setGroupSummary(true)
                                .setAutoCancel(true);

                groupKey = "EMPLOYEE_GROUP";
                NotificationCompat.Builder pollSummary = groupCompat
                        .setGroup("EMPLOYEE_GROUP")
                        .setContentIntent(intent);

                NotificationManagerCompat.from(context).notify(555, pollSummary.build());
            }

            // send_promo_code_to_client and client_poll_bonus share this group with
            // balance_changed, although their channels and notification ids differ.
            if (isBalanceNotification(data) || isPromoCodeNotification(data)) {
                NotificationCompat.Builder groupCompat = new NotificationCompat.Builder(context, "BALANCE_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true);

                groupKey = "BALANCE_GROUP_KEY";
                NotificationCompat.Builder pollSummary = groupCompat
                        .setGroup("BALANCE_GROUP_KEY")
                        .setContentIntent(intent);

                NotificationManagerCompat.from(context).notify(666, pollSummary.build());
            }

            logDebug("group key " + groupKey);
        }
        // The value is null when no type matched. When several blocks could match, the last
        // assignment wins.
        return groupKey;
    }

    /**
     * Picks a channel id, name, description and importance from the type (and, for orders, the
     * state and sound), then registers the channel with the payload's sound. Once a channel id
     * exists, the system keeps the importance and sound it was first created with, so later calls
     * only refresh the name and description. Example: type "orderState", state "crew_assigned",
     * sound "push_sound_accepted.mp3", with that raw resource present, gives "ORDER_ACCEPTED_ID"
     * at high importance.
     */
    public final String createNotificationChannel(Context context, Map<String, String> data) {
        int channelImportance;
        String channelName, categoryId, channelDesc;
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // A missing type becomes "" and falls to the default branch, which uses the orders channel
        // at default importance.
        switch (data.get("type") != null ? data.get("type") : "") {
            case "orderState":
                String state = data.get("state");
                if (state != null && !state.isEmpty()) {
                    // Obsolete-channel cleanup runs before the id is chosen, so a deleted special
                    // channel can be recreated with this push's sound.
                    deleteObsoleteChannels(notificationManager, context);
                    String soundName = extractSoundName(data.get("sound"));
                    // An "auction.*" sound takes priority over every state and breaks out of the
                    // outer switch at once.
                    if (soundName != null && soundName.equals("auction")) {
                        channelName = context.getString(R.string.push_provider_channel_name_auctions);
                        channelDesc = context.getString(R.string.push_provider_channel_desc_auctions);
                        categoryId = "AUCTION_DRIVERS_ID";
                        channelImportance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    }

                    // Each known state uses its own channel only when the matching raw sound
                    // exists in the build; otherwise it shares ORDER_CHANNEL_ID. All order-state
                    // channels are high importance.
                    switch (state) {
                        case "in_queue":
                            //Create queue channel
                            if (hasQueueSound(context)) {
                                channelName = context.getString(R.string.push_provider_channel_name_queue);
                                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                                categoryId = "ORDER_QUEUE_ID";
                                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            } else {
                                channelName = context.getString(R.string.push_provider_channel_name_orders);
                                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                                categoryId = "ORDER_CHANNEL_ID";
                                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            }
                            break;
                        case "crew_assigned":
                            //Create accepted channel
                            if (hasAcceptedSound(context)) {
                                channelName = context.getString(R.string.push_provider_channel_name_accepted);
                                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                                categoryId = "ORDER_ACCEPTED_ID";
                                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            } else {
                                channelName = context.getString(R.string.push_provider_channel_name_orders);
                                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                                categoryId = "ORDER_CHANNEL_ID";
                                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            }
                            break;
                        case "crew_at_place":
                            //Create inplace category
                            if (hasInplaceSound(context)) {
                                channelName = context.getString(R.string.push_provider_channel_name_inplace);
                                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                                categoryId = "ORDER_INPLACE_ID";
                                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            } else {
                                channelName = context.getString(R.string.push_provider_channel_name_orders);
                                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                                categoryId = "ORDER_CHANNEL_ID";
                                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            }
                            break;
                        default:
                            channelName = context.getString(R.string.push_provider_channel_name_orders);
                            channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                            categoryId = "ORDER_CHANNEL_ID";
                            channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            break;
                    }
                } else {
                    channelName = context.getString(R.string.push_provider_channel_name_orders);
                    channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                    categoryId = "ORDER_CHANNEL_ID";
                    channelImportance = NotificationManager.IMPORTANCE_HIGH;
                }
                break;
            case "chat_message":
                channelName = context.getString(R.string.push_provider_channel_name_chat);
                channelDesc = context.getString(R.string.push_provider_channel_desc_chat);
                categoryId = "CHAT_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case "client_news":
            case "referralCode":
                channelName = context.getString(R.string.push_provider_channel_name_news);
                channelDesc = context.getString(R.string.push_provider_channel_desc_news);
                categoryId = "NEWS_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case "client_poll":
            case "mass_client_poll":
                channelName = context.getString(R.string.push_provider_channel_name_polls);
                channelDesc = context.getString(R.string.push_provider_channel_desc_polls);
                categoryId = "POLLS_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case "client_completed_achievement":
                channelName = context.getString(R.string.push_provider_channel_name_achievement);
                channelDesc = context.getString(R.string.push_provider_channel_desc_achievement);
                categoryId = "ACHIEVEMENT_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case "operator_chat_message":
                channelName = context.getString(R.string.push_provider_channel_name_chat);
                channelDesc = context.getString(R.string.push_provider_channel_desc_chat);
                categoryId = "CHAT_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case "family_account_access_opened":
            case "employee_created_order":
            case "employee_finished_order":
                channelName = context.getString(R.string.nav_item_favorites_family_msg);
                channelDesc = context.getString(R.string.employee_order_channel_id_desc);
                categoryId = "EMPLOYEE_ORDER_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case "balance_changed":
            case "send_promo_code_to_client":
                channelName = context.getString(R.string.push_channel_type_balance);
                channelDesc = context.getString(R.string.push_channel_type_balance_desc);
                categoryId = "BALANCE_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            // Unknown types share ORDER_CHANNEL_ID with order states, but at default importance.
            default:
                channelName = context.getString(R.string.push_provider_channel_name_orders);
                channelDesc = context.getString(R.string.push_provider_channel_desc_orders);
                categoryId = "ORDER_CHANNEL_ID";
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                break;

        }

        NotificationChannel notificationChannel = new NotificationChannel(categoryId, channelName, channelImportance);
        notificationChannel.setDescription(channelDesc);

            // Every channel gets an explicit sound. getSoundUri falls back to the system
            // notification tone, so channels without a custom sound still ring.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            notificationChannel.setSound(getSoundUri(context, data), audioAttributes);
            if (notificationManager != null) {
                // Creating an existing id does not fail; it updates the channel as described
                // above.
                notificationManager.createNotificationChannel(notificationChannel);
            }

        logDebug("type = " + data.get("type"));
        logDebug("category id = " + categoryId);
        logDebug(data.toString());
        logDebug("*********************");

        return categoryId;
    }

    /**
     * Safe to call with a null manager or an empty id, returning false. It is true only when the
     * system currently has the channel registered.
     */
    public final boolean hasChannel(NotificationManager notificationManager, String channelId) {
        return notificationManager != null
                && channelId != null && !channelId.isEmpty()
                && notificationManager.getNotificationChannel(channelId) != null;
    }

    /**
     * Returns the text before the first dot, or null when there is no dot or no input. For
     * example, "auction.wav" gives "auction", "a.b.mp3" gives "a", and "auction" gives null, so a
     * bare name is treated as no custom sound.
     */
    public final String extractSoundName(String fileName) {
        String result = null;

        if (fileName != null && !fileName.isEmpty()) {
            int idx = fileName.indexOf(".");
            if (idx != -1) {
                result = fileName.substring(0, idx);
            }
        }

        return result;
    }

    /**
     * Defaults to true when the channel or manager cannot be found. It returns false only when the
     * channel's importance is IMPORTANCE_NONE, meaning the user blocked that channel.
     */
    public final boolean shouldVibrate(Context context, Map<String, String> data) {
        // Calling this re-registers the channel, so for order states it also re-runs the
        // obsolete-channel cleanup.
        String channelId = createNotificationChannel(context, data);
        boolean shouldVibrate = true;
        if (!TextUtils.isEmpty(channelId)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel != null) {
                    channel.enableVibration(false);
                    shouldVibrate = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        }
        return shouldVibrate;
    }

    /**
     * getIdentifier returns 0 when no raw resource with that name exists in the package, so each
     * has*Sound method reports whether that sound is bundled in the build.
     */
    public final boolean hasAcceptedSound(Context context) {
        Resources resources = ObsavanApplication.getApplication().getResources();
        int acceptedSound = resources.getIdentifier("push_sound_accepted", "raw", context.getPackageName());
        return acceptedSound != 0;
    }

    public final boolean hasInplaceSound(Context context) {
        Resources resources = ObsavanApplication.getApplication().getResources();
        int inplaceSound = resources.getIdentifier("push_sound_inplace", "raw", context.getPackageName());
        return inplaceSound != 0;
    }

    public final boolean hasQueueSound(Context context) {
        Resources resources = ObsavanApplication.getApplication().getResources();
        int queueSound = resources.getIdentifier("push_sound_queue", "raw", context.getPackageName());
        return queueSound != 0;
    }

    public final boolean hasAuctionSound(Context context) {
        Resources resources = ObsavanApplication.getApplication().getResources();
        int acceptedSound = resources.getIdentifier("auction", "raw", context.getPackageName());
        return acceptedSound != 0;
    }

    /**
     * Only the four known sound names map to bundled raw files. Any other name, a name without an
     * extension, or a missing "sound" key gives the default notification tone.
     */
    public final Uri getSoundUri(Context context, Map<String, String> data) {
        int soundId = 0;
        String soundName;
        Resources resources = context.getResources();
        soundName = extractSoundName(data.get("sound"));
        if (soundName != null && !soundName.isEmpty()) {
            switch (soundName) {
                case "push_sound_accepted":
                    soundId = resources.getIdentifier("push_sound_accepted", "raw", context.getPackageName());
                    break;
                case "push_sound_inplace":
                    soundId = resources.getIdentifier("push_sound_inplace", "raw", context.getPackageName());
                    break;
                case "push_sound_queue":
                    soundId = resources.getIdentifier("push_sound_queue", "raw", context.getPackageName());
                    break;
                case "auction":
                    soundId = resources.getIdentifier("auction", "raw", context.getPackageName());
                    break;
            }

            if (soundId != 0) {
                try {
                    return new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(resources.getResourcePackageName(soundId))
                            .appendPath(resources.getResourceTypeName(soundId))
                            .appendPath(resources.getResourceEntryName(soundId))
                            .build();
                } catch (Throwable e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * The request code is the notification id, so pushes with different ids get separate
     * PendingIntents. Intent equality ignores extras, so two pushes with the same id share one
     * PendingIntent. From S onward, FLAG_UPDATE_CURRENT swaps in the newest extras; before S,
     * FLAG_CANCEL_CURRENT replaces the old one.
     */
    public final PendingIntent buildContentIntent(Context context, Map<String, String> data) {
        int notificationId = getNotificationId(data);
        Intent intent = new Intent(context, PushActivity.class);
        // A HashMap copy is stored because Intent extras need a Serializable value and the
        // incoming map type is not known to be one. PushActivity reads the payload under this key.
        intent.putExtra("com.zenrenix.obsavan.push_extra", new HashMap<>(data));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Fixed ids make a new push replace the previous one of the same kind; for example, every chat
     * message uses 2. News, polls, achievements and referral codes use time-based ids, so each
     * stays visible. "orderState" gives 10 with a positive order bundle and 0 without one. Unknown
     * types get 4, and a payload without "type" gets the counter value.
     */
    public static int getNotificationId(Map<String, String> data) {
        int notificationId;
        String type = data.get("type");
        // The counter advances on every call, whatever the type
        int nextId = NotificationIdGenerator.nextNotificationId();
        if (type != null) {
            switch (type) {
                case "orderState":
                    if (isOrderStateWithOrder(data)) {
                        notificationId = NOTIFICATION_ID_OFFSET;
                    } else {
                        notificationId = 0;
                    }
                    break;
                case "client_news":
                case "client_poll":
                case "mass_client_poll":
                case "client_completed_achievement":
                case "referralCode":
                    // This is computed on every call, so repeated calls for the same news payload
                    // can give different ids once the clock has ticked.
                    notificationId = generateNotificationId();
                    break;
                case "chat_message":
                case "operator_chat_message":
                    notificationId = 2;
                    break;
                case "needAuth":
                    notificationId = 3;
                    break;
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened":
                    notificationId = 5;
                    break;
                case "balance_changed":
                case "client_poll_bonus":
                    notificationId = 6;
                    break;
                case "send_promo_code_to_client":
                    notificationId = 9;
                    break;
                case "networkState":
                    notificationId = 7;
                    break;
                default:
                    notificationId = 4;
                    break;
            }
        } else {
            // Only typeless payloads use the counter value, e.g. 5 on the first call in the
            // process.
            notificationId = nextId;
        }
        logDebug("notify id = " + notificationId);
        return notificationId;
    }

    /**
     * The action runs SendRequestFromNotifyService with the payload, using the ic_client_is_coming
     * icon and label.
     */
    public final NotificationCompat.Action buildClientIsComingAction(Context context, Map<String, String> data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_client_is_coming,
                context.getString(R.string.select_crew_status_view_client_is_coming), buildSendRequestIntent(context, data))
                .build();
    }

    /**
     * The service receives a copy of the payload and the notification id under "NOTIFY ID". The
     * notification id doubles as the request code, as in buildContentIntent.
     */
    public final PendingIntent buildSendRequestIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, SendRequestFromNotifyService.class);
        int notifyId = getNotificationId(data);
        intent.putExtra("com.zenrenix.obsavan.push_extra", new HashMap<>(data));
        intent.putExtra("NOTIFY ID", notifyId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S onward the intent is immutable, because nothing needs to fill it in.
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * The reply text is stored under the RemoteInput key "MESSAGE_TO_DRIVER", which
     * ChatNotifyService must read with the same key for both work modes. Allowing generated
     * replies lets the system offer suggested responses.
     */
    public final NotificationCompat.Action buildChatAnswerAction(Context context, Map<String, String> data, ChatNotifyService.WorkMode workMode) {
        RemoteInput remoteInput = new RemoteInput.Builder("MESSAGE_TO_DRIVER")
                .setLabel(context.getString(R.string.chat_notification_answer_title))
                .build();
        return new NotificationCompat.Action.Builder(R.drawable.ic_answer_notify, context.getString(R.string.chat_notification_answer_title),
                buildChatAnswerIntent(context, data, workMode))
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
    }

    /**
     * Shares the notification id as request code with buildCloseIntent. The target services
     * differ, so the two PendingIntents stay separate.
     */
    public final PendingIntent buildChatAnswerIntent(Context context, Map<String, String> data, ChatNotifyService.WorkMode workMode) {

        Intent intent = new Intent(context, ChatNotifyService.class);
        int notifyId = getNotificationId(data);
        intent.putExtra("com.zenrenix.obsavan.push_extra", new HashMap<>(data));
        intent.putExtra("NOTIFY ID", notifyId);
        // The mode travels as its ordinal, so reordering WorkMode constants changes how the
        // service decodes existing intents.
        intent.putExtra("WORK_MODE", workMode.ordinal());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Must be mutable from S onward so the system can insert the RemoteInput reply into
            // the intent.
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Uses the generic dialog-button string as its label. The intent carries only the notification
     * id.
     */
    public final NotificationCompat.Action buildCloseAction(Context context, Map<String, String> data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_close_notify, context.getString(R.string.app_error_dialog_btn),
                buildCloseIntent(context, data))
                .build();
    }

    /**
     * ChatUtilService gets only "NOTIFY ID", so any work it does is keyed by the notification id
     * alone.
     */
    public final PendingIntent buildCloseIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, ChatUtilService.class);
        int notifyId = getNotificationId(data);
        intent.putExtra("NOTIFY ID", notifyId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * An Intent with no component and request code 0, used as the content intent of every group
     * summary. All summaries therefore share one PendingIntent, recreated on each call.
     */
    public final PendingIntent buildEmptyIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Order, client, client-order and promo pushes use "msg" as the title, falling back to the app
     * name when it is empty. News returns "msg" as is, even when null. Driver chat gets a fixed
     * chat title. Operator chat and every other type get the app name.
     */
    public final String getTitle(@NonNull Context context, @NonNull Map<String, String> data) {
        String title;

        if (isOrderMessage(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeNotification(data)) {
            title = data.get("msg");
            if (!TextUtils.isEmpty(title))
                return title;
        } else if (isNewsNotification(data)) {
            title = data.get("msg");
            return title;
        } else if (isChatMessage(data)) {
            return context.getString(R.string.chat_msg_push_title);
        }

        title = context.getString(R.string.app_name);

        return title;
    }

    /**
     * These three types share the employee channel, group and notification id 5, so they replace
     * one another.
     */
    public final boolean isEmployeeOrderNotification(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "employee_created_order")
                || TextUtils.equals(type, "employee_finished_order")
                || TextUtils.equals(type, "family_account_access_opened");
    }

    /**
     * The body key depends on the type: "body" for order, client and promo pushes; "header" for
     * news; "msg" for everything else. A null result stops buildNotification, so a push missing
     * its key is dropped silently.
     */
    public final String getNotificationBody(@NonNull Map<String, String> data) {
        String body;

        if (isOrderMessage(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeNotification(data)) {
            body = data.get("body");
        } else if (isNewsNotification(data)) {
            body = data.get("header");
        } else {
            body = data.get("msg");
        }

        return body;
    }

    /**
     * TextUtils.equals handles a null type, so none of the is* checks that use it need a separate
     * null guard.
     */
    public final boolean isClientMessage(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "client_message");
    }

    public final boolean isClientOrderMessage(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "client_order_message");
    }

    /**
     * Matches the same type as isClientOrderMessage, so in getTitle and getNotificationBody the
     * two tests give the same answer.
     */
    public final boolean isOrderMessage(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "client_order_message");
    }

    public final boolean isOrderStateNotification(@NonNull Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        return type.equals("orderState");
    }

    public final boolean isNewsNotification(@NonNull Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        return type.equals("client_news");
    }

    public final boolean isAchievementNotification(@NonNull Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        return type.equals("client_completed_achievement");
    }

    /**
     * Unlike the other checks, this reads "is_action" instead of "type" and needs the exact string
     * "true"; "TRUE" or "1" give false. It also accepts a null map.
     */
    public final boolean isActionNotification(Map<String, String> data) {
        if (data != null) {
            String type = data.get("is_action");
            return type != null && type.equals("true");
        }
        return false;
    }

    /**
     * Only "client_poll" matches, so "mass_client_poll" uses the polls channel but is not grouped.
     */
    public final boolean isPollNotification(@NonNull Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        return type.equals("client_poll");
    }

    public final boolean isPromoCodeNotification(@NonNull Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        return type.equals("send_promo_code_to_client");
    }

    /**
     * "client_poll_bonus" counts as a balance push for grouping and shares id 6 with
     * balance_changed. Its channel, however, comes from the default branch of
     * createNotificationChannel.
     */
    public final boolean isBalanceNotification(@NonNull Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        return type.equals("balance_changed") || type.equals("client_poll_bonus");
    }

    public final boolean isChatMessage(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "chat_message");
    }

    public final boolean isOperatorChatMessage(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "operator_chat_message");
    }

    /**
     * Returns true if any one of the four raw sounds is bundled. That alone is enough to suppress
     * the order group summary in createNotificationGroup.
     */
    public final boolean hasCustomSounds(Context context) {
        return hasAcceptedSound(context) || hasInplaceSound(context) || hasQueueSound(context) || hasAuctionSound(context);
    }
}
