/*
 * Exposes a Scheduler that runs work on the Android main looper through Handler messages, passed
 * through RxAndroidPlugins hooks once at init and again on every mainThread lookup.
 */
package app.schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.Callable;
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;

public abstract class Schedulers {

    /**
     * Lazy holder
     */
    public abstract static class MainThreadHolder {
        /**
         * Created on first access of the holder; false keeps the posted messages synchronous.
         */
        public static final Scheduler MAIN_THREAD_SCHEDULER = new MainThreadScheduler(
                new Handler(Looper.getMainLooper()),
                false);
    }

    public static final Scheduler MAIN_THREAD = RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() {
            return MainThreadHolder.MAIN_THREAD_SCHEDULER;
        }
    });

    public static Scheduler mainThread() {
        return RxAndroidPlugins.onMainThreadScheduler(MAIN_THREAD);
    }
}
