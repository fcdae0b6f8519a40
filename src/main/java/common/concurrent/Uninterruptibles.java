package common.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Utilities for treating interruptible operations as uninterruptible.
 */
public abstract class Uninterruptibles {
  /**
   * Invokes {@code future.}{@link Future#get() get()} uninterruptibly. If the thread was
   * interrupted while waiting, its interrupt flag is restored afterwards.
   *
   * @throws ExecutionException if the computation threw an exception
   * @throws CancellationException if the computation was cancelled
   */
  public static Object getUninterruptibly(Future future) throws ExecutionException {
    boolean interrupted = false;
    try {
      // Retries get() after each interrupt, so this only returns or throws once the future
      // completes.
      while (true) {
        try {
          return future.get();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } finally {
      // Runs on every exit path, including ExecutionException, so the caller still sees the
      // interrupt.
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
