package app.schedulers;

import android.os.Handler;
import android.os.Looper;

import dn.s_2;

import java.util.concurrent.Callable;

public abstract class Schedulers {

    /**
     * Lazy holder
     */
    public abstract static class MainThreadHolder {
        /**
         * Created on first access to the holder, with async false, so messages keep normal
         * main-looper ordering.
         */
        public static final s_2 MAIN_THREAD_SCHEDULER = new MainThreadScheduler(
                new Handler(Looper.getMainLooper()),
                false);
    }

    public static final s_2 MAIN_THREAD = en.a_2.d(new Callable<s_2>() {
        @Override
        public s_2 call() {
            return MainThreadHolder.MAIN_THREAD_SCHEDULER;
        }
    });

    public static s_2 mainThread() {
        return en.a_2.e(MAIN_THREAD);
    }
}
