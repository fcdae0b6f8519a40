/*
 * Runs two queues of animation steps side by side and fires one final listener once both have
 * drained. enqueue saves both queues and the final listener in the shared state, then starts the
 * head of each queue. runItems starts every tween of a step, and each tween end goes through
 * finishItem. When the finished count reaches the step's tween count, the step's own listener
 * runs, the step is polled and runNext starts the next one. The ready flag blocks new enqueue
 * calls until the final listener has run or reset is called.
 */
package app.animation;

import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;

import java.util.Queue;

public class AnimationQueueManager {

    public final boolean enabled = false;
    public final AnimationQueueState queueState = new AnimationQueueState();
    /**
     * False while a pair of queues is running; enqueue drops calls until it is true again.
     */
    public boolean ready = true;

    public void reset() {
        AnimationQueueState.clearState(queueState);
        ready = true;
    }

    /**
     * Counts one finished tween of the step; size is the tween count taken when the step started.
     * Only the call that brings the count exactly to size completes the step: with size 3, the
     * third call fires the listener, resets the count to 0 and polls the head.
     */
    public final void finishItem(AnimationQueueItem item, Queue<AnimationQueueItem> queue, int size) {
        item.increment();

        if (item.getCount() == size) {
            if (item.callback() != null) {
                item.callback().onEnd();
            }

            // Resetting to zero lets the same item object count correctly if it is queued and run
            // again.
            item.reset();
            queue.poll();

            runNext(queue);
        }
    }

    public void enqueue(Queue<AnimationQueueItem> primaryQueue, Queue<AnimationQueueItem> secondaryQueue, ViewPropertyTween.EndListener callback) {
        // Both queues must be non-null; a call made while a pair is running is dropped, and its
        // callback is never invoked.
        if (primaryQueue == null || secondaryQueue == null || !ready) {
            return;
        }

        ready = false;

        // The state is saved before anything starts, so runNext can check both queues for
        // completion even if a queue drains immediately.
        AnimationQueueState.setState(queueState, primaryQueue, secondaryQueue, callback);
        runNext(primaryQueue);
        runNext(secondaryQueue);
    }

    /**
     * Starts the head step, skips steps with no tweens, or, when this queue is empty, checks
     * whether both saved queues are done.
     */
    public final void runNext(Queue<AnimationQueueItem> queue) {
        AnimationQueueItem nextItem = queue.peek();

        if (nextItem != null && (nextItem.getItems() == null || nextItem.getItems().isEmpty())) {
            // An item with no tweens completes at once and is removed so the queue keeps moving.
            if (nextItem.callback() != null) {
                nextItem.callback().onEnd();
            }
            nextItem.reset();
            queue.poll();
            runNext(queue);
            return;
        }

        if (nextItem != null && !nextItem.getItems().isEmpty()) {
            runItems(nextItem, queue);
            return;
        }

        // Reached only when this queue is empty, so the queue that drains last fires the final
        // listener. If enqueue gets two empty queues, the first runNext fires and clears the
        // state; the second sees null queues, which count as empty, and finds a null listener,
        // which is skipped.
        if (AnimationQueueState.isPrimaryQueueEmpty(queueState) && AnimationQueueState.isSecondaryEmpty(queueState)) {
            AnimationQueueState.invokeCallback(queueState);
            AnimationQueueState.clearState(queueState);
            ready = true;
        }
    }

    public final void runItems(AnimationQueueItem item, Queue<AnimationQueueItem> queue) {
        // size is fixed here and captured by every end listener, so each finish call compares
        // against the same count.
        int size = item.getItems().size();

        for (int i = 0; i < size; i++) {
            ViewPropertyTween tween = (ViewPropertyTween) item.getItems().get(i);

            // A null slot counts as finished at once, so a step containing null slots still
            // reaches its full count.
            if (tween != null) {
                tween.setOnEndListener(() -> finishItemDelayed(item, queue, size));
                tween.start2();
            } else {
                finishItem(item, queue, size);
            }
        }
    }

    public final void finishItemDelayed(AnimationQueueItem item, Queue<AnimationQueueItem> queue, int size) {
        finishItem(item, queue, size);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Shared record of the running pair of queues and their final listener; the static helpers
     * only forward to the instance methods.
     */
    public static class AnimationQueueState {
        public Queue primaryQueue;
        public Queue secondaryQueue;
        public ViewPropertyTween.EndListener callback;

        public final void clearFields() {
            primaryQueue = null;
            secondaryQueue = null;
            callback = null;
        }

        public final void runCallback() {
            if (callback != null) {
                callback.onEnd();
            }
        }

        /**
         * A null queue counts as empty, which is how cleared state reads.
         */
        public final boolean isPrimaryQueueEmpty() {
            return primaryQueue == null || primaryQueue.isEmpty();
        }

        public final boolean isSecondaryQueueEmpty() {
            return secondaryQueue == null || secondaryQueue.isEmpty();
        }

        public final void assignFields(Queue primaryQueue,
                                       Queue secondaryQueue,
                                       ViewPropertyTween.EndListener callback) {
            this.primaryQueue = primaryQueue;
            this.secondaryQueue = secondaryQueue;
            this.callback = callback;
        }

        public static void clearState(AnimationQueueState state) {
            state.clearFields();
        }

        public static void invokeCallback(AnimationQueueState state) {
            state.runCallback();
        }

        public static boolean isPrimaryQueueEmpty(AnimationQueueState state) {
            return state.isPrimaryQueueEmpty();
        }

        public static boolean isSecondaryEmpty(AnimationQueueState state) {
            return state.isSecondaryQueueEmpty();
        }

        public static void setState(AnimationQueueState state, Queue primaryQueue,
                                    Queue secondaryQueue,
                                    ViewPropertyTween.EndListener callback) {
            state.assignFields(primaryQueue, secondaryQueue, callback);
        }
    }
}
