/*
 * Base for animation helpers that need screen geometry. It works out a header offset at
 * construction and a maximum height that is measured once and cached across all instances in a
 * static field. It also supplies a fresh FIFO queue for queue items, a bounds-checked lookup into
 * listener lists and a paused flag.
 */
package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class BaseAnimationHelper {

    /**
     * A value of -1 means not yet measured. The field is shared by every instance, so the first
     * measurement is reused by all later helpers.
     */
    public static int cachedMaxHeight = -1;
    public final int headerOffset;
    public final int maxItems = 10;
    public final boolean reverse = false;
    public final int longDelay = 400;
    public final int mediumDelay = 300;
    public final int shortDelay = 150;
    public final int minDelay = 100;
    public final int startOffset = 0;
    public final int stepOne = 1;
    public final int stepTwo = 2;
    public final Resources resources;
    public boolean paused;
    public Context context;
    public int maxHeight;

    public BaseAnimationHelper(Context context) {
        this.context = context;
        // resources is still null at this point; computeHeaderOffset reads context.getResources()
        // instead.
        headerOffset = computeHeaderOffset();
        this.resources = context.getResources();
    }

    public final int computeHeaderOffset() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight(context);
        int headerHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);

        // On API 36 and later the status bar height counts twice: a 24 px bar and a 56 px header
        // give 104, against 80 on older versions.
        return (Build.VERSION.SDK_INT >= 36 ? statusBarHeight * 2 : statusBarHeight) + headerHeight;
    }

    public void computeMaxHeight(final View view) {
        if (cachedMaxHeight == -1) {
            int rootHeight = ViewAnimations.measureHeight(view);
            int screenHeight;

            if (Build.VERSION.SDK_INT >= 36) {
                screenHeight = ScreenUtils.getScreenHeight(context);
            } else {
                screenHeight = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context);
            }

            // The larger of the measured view height and the usable screen height, which on older
            // versions excludes the status bar.
            maxHeight = Math.max(rootHeight, screenHeight);
            cachedMaxHeight = maxHeight;

        } else {
            maxHeight = cachedMaxHeight;
        }
    }

    public Queue<AnimationQueueItem> createQueue() {
        return new LinkedList<>();
    }

    public ViewPropertyTween.EndListener getItemAt(final List<ViewPropertyTween.EndListener> items, final int index) {
        // Returns null for a null list or an index at or past the end, e.g. index 2 on a two-item
        // list.
        if (items != null && index < items.size()) {
            return items.get(index);
        }

        return null;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
