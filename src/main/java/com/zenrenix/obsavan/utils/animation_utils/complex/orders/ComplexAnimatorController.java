/*
 * Builds ordered queues of view-property tweens that fade and resize the top and bottom blocks of
 * an expandable item, one builder per Animation constant. createAnimations turns the caller's end
 * listeners into a read-only list and hands it to one builder. Each builder offers
 * AnimationQueueItem steps into a LinkedList, each step a list of tweens paired with a listener
 * picked by position, so step one asks for index 0, step two for index 1 and so on. Start sizes
 * are read from the views while the queue is built, and targets come from ExpandableItemState and
 * from maxHeight, headerOffset and resources inherited from BaseAnimationHelper. The bottom-block
 * collapse and expand builders share the bottom block's view tag, so the collapse has to be built
 * before the expand for the expand to get a nonzero height back.
 */
package com.zenrenix.obsavan.utils.animation_utils.complex.orders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.ui.state.ExpandableItemState;

import app.animation.BaseAnimationHelper;

import app.animation.AnimationQueueItem;

import logging.ErrorLogger;

/**
 * Keeps its own Context so calculateItemHeight can read dimensions through it, while the collapse
 * builder uses the inherited resources field instead.
 */
public class ComplexAnimatorController extends BaseAnimationHelper {
    public final Context context;

    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK,
        AUCTION_EXPAND
    }

    public ComplexAnimatorController(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The varargs listeners are wrapped in an unmodifiable list, so builders can read them but not
     * change them, and calling with no listeners gives an empty list. Every constant has its own
     * case, so the default branch with an empty queue is reached by none of the current constants;
     * a null animation throws a NullPointerException at the switch. CANCEL_EXPAND ends up with the
     * same steps as ACCELERATE_EXPAND.
     */
    public Queue createAnimations(ExpandableItemState state, Animation animation, ViewPropertyTween.EndListener... listeners) {
        Queue queue = null;
        List<ViewPropertyTween.EndListener> listenerList = Collections.unmodifiableList(Arrays.asList(listeners));
        switch (animation) {
            case EXPAND:
                queue = createExpandAnimations(state, listenerList);
                break;
            case COLLAPSE:
                queue = createCollapseAnimations(state, listenerList);
                break;
            case SELECT:
                queue = createSelectAnimations(state, listenerList);
                break;
            case STATUS:
                queue = createStatusAnimations(state, listenerList);
                break;
            case ACCELERATE_EXPAND:
                queue = createAccelerateExpandAnimations(state, listenerList);
                break;
            case ACCELERATE_SEMI_EXPAND:
                queue = createAccelerateSemiExpandAnimations(state, listenerList);
                break;
            case CANCEL_EXPAND:
                queue = createCancelExpandAnimations(state, listenerList);
                break;
            case ACCELERATE_COLLAPSE:
                queue = createAccelerateCollapseAnimations(state, listenerList);
                break;
            case CHAT_EXPAND:
                queue = createChatExpandAnimations(state, listenerList);
                break;
            case EXPAND_BOTTOM_BLOCK:
                queue = createExpandBottomBlockAnimations(state, listenerList);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                queue = createCollapseBottomBlockAnimations(state, listenerList);
                break;
            case AUCTION_EXPAND:
                queue = createAuctionExpandAnimations(state, listenerList);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        return queue;
    }

    /**
     * Two steps: the top block's first child fades out, then the top block grows while a shrunken
     * bottom block is brought back and a shown reserve photo block shrinks to 0. Every tween here
     * uses duration 100 when state.fastAnimation is set and 150 otherwise.
     */
    public final Queue createAuctionExpandAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Скрываем текст
        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state.topBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, state.fastAnimation ? 100 : 150));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        //Увеличиваем блок с кнопками, если он был скрыт
        List<ViewPropertyTween> animations2 = new ArrayList<>();

        // Height the bottom block still has to gain; it is taken off the top block's target so the
        // two blocks end up filling maxHeight together. Example: bottomBlockHeight 200 and current
        // height 50 give 150, the top target becomes maxHeight - 50 - 150, and the bottom ends at
        // 200, a total of maxHeight.
        int deltaMarginForCollapsedBlock = 0;
        // Only when no reserve photo is shown; with the reserve photo shown this stays 0, the
        // bottom block is not resized, and the top target below becomes the full maxHeight.
        if (state.bottomBlock.getHeight() < state.bottomBlockHeight && !state.reservePhotoShown) { //блок кнопок скрыт
            deltaMarginForCollapsedBlock = state.bottomBlockHeight - state.bottomBlock.getHeight();
            animations2.add(ViewAnimations.createAnimator(state.bottomBlock, ViewAnimations.ViewProperty.HEIGHT,
                    state.bottomBlock.getHeight(), state.bottomBlockHeight, state.fastAnimation ? 100 : 150));
        }

        //Увеличиваем основную часть до экрана
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getMeasuredHeight(), maxHeight - (state.reservePhotoShown ? 0 : state.bottomBlock.getHeight()) - deltaMarginForCollapsedBlock,
                state.fastAnimation ? 100 : 150));

        //Уменьшаем блок с запасным фото (если он показан)
        if (state.reservePhotoShown) {
            animations2.add(ViewAnimations.createAnimator(state.reservePhotoBlock, ViewAnimations.ViewProperty.HEIGHT,
                    state.reservePhotoBlock.getHeight(), 0, state.fastAnimation ? 100 : 150));
        }

        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    /**
     * One step with one entry. A tween is built only when the view's alpha is not already at the
     * far end for the chosen branch (below 1 when fadeOut is true, above 0 when false); otherwise
     * null is added in its place. Duration is 400, and the listener is attached as given, without
     * the positional lookup the other builders use.
     */
    public Queue createAlphaAnimations(ExpandableItemState state, boolean fadeOut, ViewPropertyTween.EndListener listener) {
        Queue queue = new LinkedList();

        List<ViewPropertyTween> animations = new ArrayList<>();
        ViewPropertyTween tween1;
        if (fadeOut) {
            if (state.fadeInOutView.getAlpha() < 1) {
                tween1 = ViewAnimations.createAnimator(state.fadeInOutView, ViewAnimations.ViewProperty.ALPHA,
                        0, 1, 400);
            } else {
                tween1 = null;
            }
        } else {
            if (state.fadeInOutView.getAlpha() > 0) {
                tween1 = ViewAnimations.createAnimator(state.fadeInOutView, ViewAnimations.ViewProperty.ALPHA, 1,
                        0, 400);
            } else {
                tween1 = null;
            }
        }

        animations.add(tween1);

        queue.offer(new AnimationQueueItem(animations, listener));

        return queue;
    }

    //Анимация скрытия только блока с кнопками
    public final Queue createCollapseBottomBlockAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Прячем содержимое нижнего блока
        List<ViewPropertyTween> animations_a1 = new ArrayList<>();
        animations_a1.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animations_a1, getItemAt(listeners, 0)));

        //Запоминаем высоту нижнего блока в теге, увеличиваем верхний блок, одновременно уменьшаем нижний
        List<ViewPropertyTween> animations_a2 = new ArrayList<>();
        // The height is stored before the tweens are built and run, so the tag holds the full
        // height; it is boxed as an Integer, whose string form getTagHeight parses back when the
        // expand builder runs.
        state.bottomBlock.setTag(state.bottomBlock.getHeight());
        // The top block gains exactly what the bottom loses, so the total stays the same: top 300
        // and bottom 120 become 420 and 0.
        animations_a2.add(ViewAnimations.createAnimator(state.topBlock,
                ViewAnimations.ViewProperty.HEIGHT, state.topBlock.getHeight(), state.topBlock.getHeight() + state.bottomBlock.getHeight(), 150));
        animations_a2.add(ViewAnimations.createAnimator(state.bottomBlock,
                ViewAnimations.ViewProperty.HEIGHT, state.bottomBlock.getHeight(), 0, 150));
        queue.offer(new AnimationQueueItem(animations_a2, getItemAt(listeners, 1)));

        return queue;
    }

    //Анимация появления только блока с кнопками
    public final Queue createExpandBottomBlockAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Прячем содержимое нижнего блока
        List<ViewPropertyTween> animations_a1 = new ArrayList<>();
        animations_a1.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animations_a1, getItemAt(listeners, 0)));

        //Увеличиваем нижний блок, уменьшаем верхний
        List<ViewPropertyTween> animations_a2 = new ArrayList<>();
        //Берем высоту из тега - в теге записана высота нижнего блока до скрытия
        int heightMargin = getTagHeight(state.bottomBlock);

        // Reverse of the collapse: with a tag of 120 and the top at 420, the top goes to 300 while
        // the bottom goes from 0 to 120. Without a stored tag heightMargin is 0 and neither block
        // changes size. The bottom tween always starts at 0, not at the block's current height.
        animations_a2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getHeight(), state.topBlock.getHeight() - heightMargin, 150));
        animations_a2.add(ViewAnimations.createAnimator(state.bottomBlock, ViewAnimations.ViewProperty.HEIGHT,
                0, heightMargin, 150));
        queue.offer(new AnimationQueueItem(animations_a2, getItemAt(listeners, 1)));

        //Показываем содержимое нижнего блока
        List<ViewPropertyTween> animations_a3 = new ArrayList<>();
        animations_a3.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationQueueItem(animations_a3, getItemAt(listeners, 2)));

        return queue;
    }

    /**
     * Same queue as the accelerate expand: both first children fade, then the top block grows to
     * maxHeight - headerOffset while the bottom block shrinks to 0.
     */
    public final Queue createCancelExpandAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        return createAccelerateExpandAnimations(state, listeners);
    }

    /**
     * The fade step exists only when fadeOutView is set, but the height step always takes listener
     * index 1, so without a fade the queue holds one item and listener 0 is attached to no step.
     */
    public Queue createCollapseAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        if (state.fadeOutView != null) {
            List<ViewPropertyTween> animations1 = new ArrayList<>();
            animations1.add(ViewAnimations.createAnimator(state.fadeOutView, ViewAnimations.ViewProperty.ALPHA,
                    1, 0, 150));
            queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));
        }

        List<ViewPropertyTween> animations2 = new ArrayList<>();
        // Target is the item view's info text height plus the normal_margin dimension, cast to
        // int, so any fraction of the margin is dropped.
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getMeasuredHeight(), state.itemView.getInfoTextHeight()
                        + (int) resources.getDimension(R.dimen.normal_margin), 150));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    /**
     * Used by the status builder as the top block's target. With hideDriverPhoto set, the photo
     * size and two small margins are each cast to int and subtracted, e.g. 300 - 48 - 8 - 8 = 236;
     * otherwise the item view's animation height is used as is.
     */
    public final int calculateItemHeight(ExpandableItemState state) {
        int itemHeight;
        if (state.hideDriverPhoto) {
            final Resources resources = context.getResources();

            itemHeight = state.itemView.getItemHeightForAnimation() - (int) resources.getDimension(R.dimen.driver_photo_size)
                            - (int) resources.getDimension(R.dimen.small_margin)
                            - (int) resources.getDimension(R.dimen.small_margin);
        } else {
            itemHeight = state.itemView.getItemHeightForAnimation();
        }
        return itemHeight;
    }

    /**
     * Same listener rule as the collapse: the fade step is optional and the height step always
     * takes index 1. The top target leaves room for headerOffset and the bottom block's measured
     * height: maxHeight 1000, headerOffset 80 and bottom 200 give 720.
     */
    public Queue createExpandAnimations(ExpandableItemState state_p, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        if (state_p.fadeOutView != null) {
            List<ViewPropertyTween> animations1 = new ArrayList<>();
            animations1.add(ViewAnimations.createAnimator(state_p.fadeOutView, ViewAnimations.ViewProperty.ALPHA,
                    1, 0, 150));
            queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));
        }

        List<ViewPropertyTween> animations2 = new ArrayList<>();
        animations2.add(ViewAnimations.createAnimator(state_p.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state_p.topBlock.getMeasuredHeight(), maxHeight - headerOffset - state_p.bottomBlock.getMeasuredHeight(), 150));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    /**
     * Parses the tag's string form, so the Integer stored by the bottom-block collapse comes back
     * as its value. A null tag gives 0 without logging, and a non-numeric tag is logged through
     * ErrorLogger and also gives 0.
     */
    public int getTagHeight(View view) {
        int res = 0;
        Object tag = view.getTag();
        if (tag != null) {
            try {
                res = Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
			    ErrorLogger.getInstance().logException(e);
                res = 0;
            }
        }
        return res;
    }

    /**
     * After both first children fade out, the top block shrinks to 0 and the bottom block grows
     * from its current height to maxHeight.
     */
    public final Queue createChatExpandAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Убираем из блока надпись
        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state.topBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animations1.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        //Растягиваем блок на весь экран
        List<ViewPropertyTween> animations2 = new ArrayList<>();
        // The top block starts from its measured height, while the bottom tween below starts from
        // its laid-out height.
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getMeasuredHeight(), 0, 150));
        animations2.add(ViewAnimations.createAnimator(state.bottomBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.bottomBlock.getHeight(), maxHeight, 150));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    //Только отображение кнопок
    public final Queue createAccelerateCollapseAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Скрываем разворачивающий текст
        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state.topBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animations1.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        //Уменьшаем основную часть
        //Растягиваем блок с кнопками
        List<ViewPropertyTween> animations2 = new ArrayList<>();
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getHeight(), state.topBlockHeight, 150));
        animations2.add(ViewAnimations.createAnimator(state.bottomBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.bottomBlock.getHeight(), state.bottomBlockHeight, 150));

        //Растягиваем содержимое блока с кнопками (если необходимо)
        if (state.resizeBottomBlockContent) {
            animations2.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0), ViewAnimations.ViewProperty.HEIGHT,
                    state.bottomBlock.getHeight(), state.bottomBlockHeight, 100));
        }

        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        //Показываем кнопки
        List<ViewPropertyTween> animations3 = new ArrayList<>();
        animations3.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationQueueItem(animations3, getItemAt(listeners, 2)));

        return queue;
    }

    //Скрываем текстовую информацию и меняем высоту верхней части
    public Queue createSelectAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Скрыть текстовую информацию
        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state.itemView.getTextInfoView(),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        List<ViewPropertyTween> animations2 = new ArrayList<>();
        animations2.add(ViewAnimations.createAnimator(state.itemView.getTextInfoView(), ViewAnimations.ViewProperty.HEIGHT,
                state.itemView.getTextInfoView().getHeight(), 0, 150));
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getMeasuredHeight(), state.useSelectionHeight
                        ? state.itemView.getItemHeightForSelection()
                        : state.itemView.getInfoTextHeight(), 150));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    /**
     * Unlike the expand and collapse builders, the fade of fadeOutView is always added here with
     * no check on the view. The top block then moves from its current height to
     * calculateItemHeight, which depends on hideDriverPhoto.
     */
    public Queue createStatusAnimations(ExpandableItemState state_p, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state_p.fadeOutView, ViewAnimations.ViewProperty.ALPHA,
                1, 0, 150));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        List<ViewPropertyTween> animations2 = new ArrayList<>();
        animations2.add(ViewAnimations.createAnimator(state_p.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state_p.topBlock.getHeight(), calculateItemHeight(state_p), 150));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    //Уменьшаем верхний блок до трети экрана и скрываем нижний
    public final Queue createAccelerateSemiExpandAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Убираем предыдущую надпись
        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state.topBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 100));
        animations1.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 100));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        //Уменьшаем основную часть
        List<ViewPropertyTween> animations2 = new ArrayList<>();
        // Integer division gives a third of the screen height, e.g. 1920 / 3 = 640, and drops any
        // remainder.
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getHeight(), ScreenUtils.getScreenHeight() / 3, 100));
        animations2.add(ViewAnimations.createAnimator(state.bottomBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.bottomBlock.getHeight(), 0, 100));
        animations2.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0), ViewAnimations.ViewProperty.HEIGHT,
                state.bottomBlock.getHeight(), 0, 100));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }

    /**
     * Shared by ACCELERATE_EXPAND and CANCEL_EXPAND. The top target ignores the bottom block
     * because the bottom shrinks to 0 in the same step, so the top takes all of maxHeight except
     * headerOffset.
     */
    public final Queue createAccelerateExpandAnimations(ExpandableItemState state, List<ViewPropertyTween.EndListener> listeners) {
        Queue queue = new LinkedList();

        //Убираем из верхнего блока надпись
        List<ViewPropertyTween> animations1 = new ArrayList<>();
        animations1.add(ViewAnimations.createAnimator(state.topBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animations1.add(ViewAnimations.createAnimator(state.bottomBlock.getChildAt(0),
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animations1, getItemAt(listeners, 0)));

        //Увеличиваем верхний блок, одновременно уменьшаем нижний
        List<ViewPropertyTween> animations2 = new ArrayList<>();
        animations2.add(ViewAnimations.createAnimator(state.topBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.topBlock.getMeasuredHeight(), maxHeight - headerOffset, 150));
        animations2.add(ViewAnimations.createAnimator(state.bottomBlock, ViewAnimations.ViewProperty.HEIGHT,
                state.bottomBlock.getHeight(), 0, 150));
        queue.offer(new AnimationQueueItem(animations2, getItemAt(listeners, 1)));

        return queue;
    }
}
