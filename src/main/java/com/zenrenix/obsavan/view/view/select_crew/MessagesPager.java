/*
 * Animated message area for the crew search screen. The container holds the current message in
 * child 0 and the incoming one in child 1; showNextMessage fills child 1 and hands both to a
 * TextItemAnimator. While a transition runs, the once-per-second refresh is disposed, and when the
 * transition finishes the refresh restarts. Each tick rebuilds the current message with the
 * order-time suffix from OrderTimeManager and writes it to child 0 on the main thread. Within this
 * class the refresh is started only from the animator's finish callback.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.order.OrderFacade;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.TextItemAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import io.reactivex.rxjava3.core.Flowable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import app.ordertime.OrderTimeManager;

import logging.ErrorLogger;
import org.reactivestreams.Publisher;

public class MessagesPager extends BaseCustomView {

    //region ============ Enums ============

    @Keep
    public enum MessageType {
        LOOKING_FOR_NEAREST_DRIVERS,
        CHECKING_FOR_FREE_TIME,
        WAITING_FOR_ANSWER,
        SELECTING_DRIVERS,
        DRIVERS_LOOKING_ORDER;

        /**
         * Maps 1 to 4 to the matching constants. Any other value, including 0 and negative
         * numbers, falls back to LOOKING_FOR_NEAREST_DRIVERS, so fromInt(7) and fromInt(0) give
         * the same result.
         */
        public static MessageType fromInt(int val) {
            switch (val) {
                case 1:
                    return CHECKING_FOR_FREE_TIME;
                case 2:
                    return WAITING_FOR_ANSWER;
                case 3:
                    return SELECTING_DRIVERS;
                case 4:
                    return DRIVERS_LOOKING_ORDER;
                default:
                    return LOOKING_FOR_NEAREST_DRIVERS;
            }
        }
    }

    //endregion

    //region ============ Views ============

    public LinearLayout messagesContainer;

    //endregion

    //region ============ Variables ============

    public TextItemAnimator animator;

    /**
     * Non-null exactly while the per-second refresh is running; startAutoSearch and
     * disposeAutoSearch use it as the on/off flag.
     */
    public Disposable subscription;

    //endregion

    //region ============ Constructors ============

    public MessagesPager(@NonNull Context context, AttributeSet attr) {
        super(context, attr);

        initView();
    }

    //endregion

    //region ============ Methods ============

    private void animateMessages() {
        animator.animateOut(getCurrentView(), messagesContainer);
    }

    // Refreshes the current message with the order time suffix once per second
    private void startAutoSearch() {
        // The null check makes repeated starts harmless: a call made while a refresh is active
        // does nothing.
        if (subscription == null) {
            // Ticks start at once and then come every second. onBackpressureLatest keeps only the
            // newest tick if the consumer falls behind. Each tick is turned into a freshly built
            // message through Flowable.defer, so the message reflects the view and the time at
            // that tick. Only the setCurrentText step is moved to the main thread by observeOn.
            Flowable flowable = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                    .onBackpressureLatest()
                    .flatMap(tick -> deferMessageSource(tick))
                    .observeOn(AndroidSchedulers.mainThread());

            ErrorLogger errorLogger = ErrorLogger.getInstance();
            // Each built message replaces child 0's text; errors are passed to ErrorLogger.
            subscription = flowable.subscribe(message -> setCurrentText((Spannable) message),
                    error -> errorLogger.log((Throwable) error));
        }
    }

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_message_pager, this, true);

        animator = new TextItemAnimator(
                new AccelerateInterpolator(),
                100,
                200,
                getAnimationListener()
        );

        bindViews();
    }

    private void bindViews() {
        messagesContainer = (LinearLayout) findViewById(R.id.messages_container);

        // The height is fixed right after the container is bound, before any message is shown.
        setContainerHeight();
    }

    private void setContainerHeight() {
        int singleLineMargin = (int) getContext().getResources().getDimension(R.dimen.animated_pager_view_height);
        // The height is three times one line height: with a line height of 20 px, the container is
        // set to 60 px.
        ViewAnimations.setHeight(messagesContainer, singleLineMargin * 3);
    }

    private TextItemAnimator.TextAnimationListener getAnimationListener() {
        return new TextItemAnimator.TextAnimationListener() {
            @Override
            public void onStarted() {
                // Stopping the refresh during the transition means the per-second updates do not
                // change child 0's text while it is animated out.
                disposeAutoSearch();
            }

            @Override
            public void onFinished() {
                // Takes the instance explicitly, so the anonymous listener passes
                // MessagesPager.this.
                restartAutoSearch(MessagesPager.this);
            }
        };
    }

    private Publisher createMessageSource() {
        // fromCallable calls getAutoSearchMessage once per subscription, which happens each time
        // flatMap subscribes to the deferred source.
        return Flowable.fromCallable(this::getAutoSearchMessage);
    }

    private Spannable getAutoSearchMessage() {
        String orderTimeSuffix = getTimeSuffix();
        return appendTimeSuffix(getCurrentMessage(), orderTimeSuffix);
    }

    private Spannable appendTimeSuffix(String message, String timeSuffix) {
        // If either part is empty, the message is returned unstyled; otherwise the suffix is
        // appended and only the suffix is colored. For a 9-character message and a 6-character
        // suffix, the span covers positions 9 to 15, exclusive at both ends.
        if (message.isEmpty() || timeSuffix.isEmpty()) {
            return new SpannableString(message);
        }

        int startOrderTimeSpan = message.length();
        message += timeSuffix;
        Spannable spannable = new SpannableString(message);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        spannable.setSpan(colorSpan, startOrderTimeSpan, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private String getCurrentMessage() {
        TextView view = getCurrentView();
        if (view != null) {
            // The tag, set by showNextMessage, holds the plain message without a time suffix and
            // is preferred. The displayed text is used only when no tag is set.
            String message = view.getTag() != null ? view.getTag().toString() : getCurrentView().getText().toString();
            if (!message.isEmpty()) {
                return message;
            }
        }
        // Reached when the container has no child or the chosen text is empty.
        return getDefaultMessage();
    }

    private String getDefaultMessage() {
        // Picks the suggested-crew text when OrderFacade reports the order as finishable,
        // otherwise the auto-search text.
        if (OrderFacade.getInstance().isOrderFinishable()) {
            return getResources().getString(R.string.suggested_crew_msg);
        }
        return getResources().getString(R.string.order_list_state_auto_search);
    }

    private TextView getCurrentView() {
        // Child 0 is treated as the visible message and child 1 as the incoming one. getChildAt
        // returns null if the container has fewer children, and the cast needs TextView children.
        return (TextView) messagesContainer.getChildAt(0);
    }

    private String getTimeSuffix() {
        return OrderTimeManager.getInstance().getCreatedOrderTimeText();
    }

    private TextView getNextView() {
        return (TextView) messagesContainer.getChildAt(1);
    }

    private void setCurrentText(Spannable spannable) {
        TextView mPagerView = getCurrentView();
        if (mPagerView != null) {
            // The null check covers an empty container, in which case a tick does nothing.
            mPagerView.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }

    public static void restartAutoSearch(MessagesPager instance) {
        instance.startAutoSearch();
    }

    private Flowable deferMessageSource(long tick) {
        // The tick value is ignored; it only sets the timing.
        return Flowable.defer(this::createMessageSource);
    }

    public void showNextMessage(String text) {
        TextView nextView = getNextView();
        // Text and tag get the same string, so getCurrentMessage later reads this plain text from
        // the tag rather than the suffixed text on display.
        nextView.setText(text);
        nextView.setTag(text);
        animateMessages();
    }

    public String getMessageText(MessageType type) {
        switch (type) {
            case LOOKING_FOR_NEAREST_DRIVERS:
                return getContext().getString(R.string.looking_for_nearest_drivers);
            case CHECKING_FOR_FREE_TIME:
                return getContext().getString(R.string.checking_for_free_time);
            case WAITING_FOR_ANSWER:
                return getContext().getString(R.string.waiting_for_answer);
            case SELECTING_DRIVERS:
                return getContext().getString(R.string.selecting_drivers);
            case DRIVERS_LOOKING_ORDER:
                return getContext().getString(R.string.drivers_looking_order);
        }
        // All five constants have a case, so none of them reaches this line; a null type throws
        // before any case is matched.
        return null;
    }

    public void disposeAutoSearch() {
        if (subscription != null) {
            subscription.dispose();
            // Setting the field to null lets the next startAutoSearch build a new subscription.
            subscription = null;
        }
    }

    public void setMicroPadding() {
        int childCount = messagesContainer.getChildCount();

        // Only the bottom padding changes, to micro_margin, on every child; left, top and right
        // keep their values. requestLayout runs only when there is at least one child.
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = messagesContainer.getChildAt(i);
                if (child != null) {
                    int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
                    child.setPaddingRelative(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), padding);
                }
            }
            requestLayout();
        }
    }

    public void setSmallPadding() {
        int childCount = messagesContainer.getChildCount();

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = messagesContainer.getChildAt(i);
                if (child != null) {
                    int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                    // Same steps as setMicroPadding, with small_margin as the bottom padding.
                    child.setPaddingRelative(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), padding);
                }
            }
            requestLayout();
        }
    }

    //endregion
}
