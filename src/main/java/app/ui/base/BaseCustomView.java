/*
 * Base view that adds two utilities: running a task off the calling thread, and choosing an
 * over-scroll mode by platform level.
 */
package app.ui.base;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseCustomView extends AnimatedBaseView {
    public BaseCustomView(Context context) {
        super(context);
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null task is ignored. Each call creates its own single-thread executor. shutdown stops it
     * from accepting new work but lets the queued task finish, and then the thread ends.
     */
    public void runInBackground(Runnable run) {
        if (run != null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(run);
            executor.shutdown();
        }
    }

    public void disableOverScroll(View view) {
        if (view != null) {
            // Levels above Android 11 (R) get OVER_SCROLL_ALWAYS, and R or lower get
            // OVER_SCROLL_NEVER.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            }
            else {
                view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }
}
