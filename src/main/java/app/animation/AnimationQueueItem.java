/*
 * One step of an animation queue: tweens started together, an optional listener for when the step
 * completes, and a finished-tween counter that the queue manager raises, checks and resets.
 */
package app.animation;

import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;

import java.util.ArrayList;
import java.util.List;

public class AnimationQueueItem {

    public final List items;
    public final ViewPropertyTween.EndListener callback;
    public int count;

    public AnimationQueueItem(final List items, final ViewPropertyTween.EndListener callback) {
        this.items = items;
        this.callback = callback;
    }

    public int getCount() {
        return count;
    }

    public ViewPropertyTween.EndListener callback() {
        return callback;
    }

    public List getItems() {
        // Null items read as an empty list.
        return items != null ? items : new ArrayList<>(0);
    }

    public void increment() {
        ++count;
    }

    public void reset() {
        count = 0;
    }
}
