/*
 * Builds queues of view tweens that move a three-panel screen between display modes and fade a
 * dimming background. Each mode builder returns three AnimationQueueItem batches in order: fade
 * out panel content, resize the top and middle containers, then fade content back in. Each batch
 * is paired with the end listener at the same index in the caller's list. headerHeight and
 * middleHeight are captured by the ATTRS builder and reused by STATE and NONE to restore sizes, so
 * their values depend on which modes were built earlier.
 */
package bundlestatus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween.EndListener;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BundlesStatusAnimator extends BaseAnimationHelper {
    /**
     * Top container height before any collapse. It stays zero until buildAttrsAnimations captures
     * it, and STATE and NONE builds use it as the height to restore.
     */
    public int headerHeight;
    /**
     * Middle container height in its normal layout; STATE uses it as the size to return to.
     */
    public int middleHeight;
    public final ViewGroup topContainer;
    public final ViewGroup middleContainer;
    public final ViewGroup bottomContainer;
    public final View backgroundView;

    /** Whether the window shows a navigation bar below the panels. */
    public boolean navigationBarVisible;

    /**
     * The four views are looked up once by id, so the container must already hold the inflated
     * layout.
     */
    public BundlesStatusAnimator(ViewGroup container, Context context) {
        super(context);

        topContainer = container.findViewById(R.id.top_container);
        middleContainer = container.findViewById(R.id.middle_container);
        bottomContainer = container.findViewById(R.id.bottom_container);
        backgroundView = container.findViewById(R.id.transparent_black_background);
    }

    /**
     * ATTRS collapses the header and the middle panel absorbs its height, so the total stays the
     * same. With header 120 and middle 400, the top goes from 120 to 0 and the middle from 400 to
     * 520. Only the bottom content fades back in; top and middle content are left at alpha 0.
     */
    public final Queue<AnimationQueueItem> buildAttrsAnimations(List<EndListener> endListenerList) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();
        List<ViewPropertyTween> animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(topContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animators.add(ViewAnimations.createAnimator(middleContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animators.add(ViewAnimations.createAnimator(bottomContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 0)));

        // Heights are captured only while still zero. A later build made after the header has
        // collapsed keeps the earlier full size instead of recording 0.
        if (headerHeight == 0) headerHeight = topContainer.getMeasuredHeight();
        if (middleHeight == 0) middleHeight = middleContainer.getHeight();

        animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(topContainer, ViewAnimations.ViewProperty.HEIGHT, headerHeight, 0, 150));
        animators.add(ViewAnimations.createAnimator(middleContainer, ViewAnimations.ViewProperty.HEIGHT, middleHeight, headerHeight + middleHeight, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 1)));

        animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(bottomContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));

        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 2)));
        return queue;
    }

    /**
     * STATE reverses ATTRS: the header grows from 0 to headerHeight, and the middle goes from its
     * live height to middleHeight, for example from 520 back to 400. If no ATTRS build has run,
     * headerHeight is 0 and the header tween runs from 0 to 0.
     */
    public final Queue<AnimationQueueItem> buildStateAnimations(List<EndListener> endListenerList) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();
        List<ViewPropertyTween> animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(middleContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animators.add(ViewAnimations.createAnimator(bottomContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 0)));

        animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(topContainer, ViewAnimations.ViewProperty.HEIGHT, 0, headerHeight, 150));
        animators.add(ViewAnimations.createAnimator(middleContainer, ViewAnimations.ViewProperty.HEIGHT, middleContainer.getHeight(), middleHeight, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 1)));

        animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(bottomContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
        animators.add(ViewAnimations.createAnimator(topContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 2)));
        return queue;
    }

    /**
     * NONE collapses the middle panel to 0 and shows only the top and bottom content.
     */
    public final Queue<AnimationQueueItem> buildNoneModeAnimations(List<EndListener> endListenerList) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();
        List<ViewPropertyTween> animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(topContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animators.add(ViewAnimations.createAnimator(middleContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        animators.add(ViewAnimations.createAnimator(bottomContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 0)));

        animators = new ArrayList<>();
        // The header is regrown only when it is collapsed now and a size is known. For example,
        // after ATTRS the measured height is 0 and headerHeight is 120, so a tween from 0 to 120
        // is added.
        if (topContainer.getMeasuredHeight() == 0 && headerHeight > 0)
            animators.add(ViewAnimations.createAnimator(topContainer, ViewAnimations.ViewProperty.HEIGHT, 0, headerHeight, 150));
        animators.add(ViewAnimations.createAnimator(middleContainer, ViewAnimations.ViewProperty.HEIGHT, middleContainer.getHeight(), 0, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 1)));

        animators = new ArrayList<>();
        animators.add(ViewAnimations.createAnimator(topContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
        animators.add(ViewAnimations.createAnimator(bottomContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationQueueItem(animators, getItemAt(endListenerList, 2)));
        return queue;
    }

    // Adds null to the batch when the background already has the target alpha
    public Queue<AnimationQueueItem> buildFadeAnimations(boolean designedForFade, EndListener endListener) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();
        List<ViewPropertyTween> animators = new ArrayList<>();

        // true fades the background in from 0 to 1, and false fades it out from 1 to 0, both over
        // 400 ms. The start value passed is fixed at 0 or 1 rather than the current alpha.
        animators.add(designedForFade
                ? (backgroundView.getAlpha() < 1f ? ViewAnimations.createAnimator(backgroundView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 400) : null)
                : (backgroundView.getAlpha() > 0f ? ViewAnimations.createAnimator(backgroundView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 400) : null));

        queue.offer(new AnimationQueueItem(animators, endListener));
        return queue;
    }

    /**
     * Listeners are matched to batches by position: the first ends the fade-out, the second the
     * resize, the third the fade-in. A null or unhandled mode yields an empty queue.
     */
    public Queue<AnimationQueueItem> buildAnimations(final BundlesStatusActivity.DisplayMode mode,
                                 final EndListener... endListener) {
        // Read-only view of the varargs; passing no listeners gives an empty list.
        List<EndListener> endListenerList = Collections.unmodifiableList(Arrays.asList(endListener));

        if (mode == BundlesStatusActivity.DisplayMode.STATE) {
            return buildStateAnimations(endListenerList);
        } else if (mode == BundlesStatusActivity.DisplayMode.ATTRS) {
            return buildAttrsAnimations(endListenerList);
        } else if (mode == BundlesStatusActivity.DisplayMode.NONE) {
            return buildNoneModeAnimations(endListenerList);
        }
        return new LinkedList<>();
    }

    public void setNavigationBarVisible(boolean navigationBarVisible) {
        this.navigationBarVisible = navigationBarVisible;
    }
}
