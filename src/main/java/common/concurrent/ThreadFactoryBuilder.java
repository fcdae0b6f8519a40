package common.concurrent;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** Builder for {@link ThreadFactory} instances with configurable features. */
public final class ThreadFactoryBuilder {
  /**
   * Null in any of these fields means "not set"; the built factory then leaves that property as
   * the backing factory made it.
   */
  public String namePattern = null;
  public Boolean daemon = null;
  public Integer priority = null;
  public Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
  public ThreadFactory backingThreadFactory = null;

  /** Creates a new {@link ThreadFactory} builder. */
  public ThreadFactoryBuilder() {}

  /**
   * Sets the name format to use for all threads created with this {@code ThreadFactory}.
   *
   * @param nameFormat the format to use for all threads spawned by this {@code ThreadFactory}
   */
  public ThreadFactoryBuilder setNameFormat(String nameFormat) {
    String unused = format(nameFormat, 0); // fail fast if the format is bad or null
    this.namePattern = nameFormat;
    return this;
  }

  /**
   * Sets daemon or not for new threads created with this ThreadFactory.
   *
   * @param daemon whether or not new Threads created with this ThreadFactory will be daemon threads
   */
  public ThreadFactoryBuilder setDaemon(boolean daemon) {
    this.daemon = daemon;
    return this;
  }

  /**
   * Returns a new thread factory using the options supplied during the building process. After
   * building, it is still possible to change the options used to build the ThreadFactory and/or
   * build again.
   */
  public ThreadFactory build() {
    return build(this);
  }

  /**
   * Copies the fields now, so changing the builder later never affects factories already built.
   */
  public static ThreadFactory build(ThreadFactoryBuilder builder) {
    final String namePattern = builder.namePattern;
    final Boolean daemon = builder.daemon;
    final Integer priority = builder.priority;
    final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = builder.uncaughtExceptionHandler;
    final ThreadFactory backingThreadFactory =
        (builder.backingThreadFactory != null) ? builder.backingThreadFactory
            : Executors.defaultThreadFactory();
    // One counter per built factory, starting at 0; with "worker-%d" threads are named worker-0,
    // worker-1, and so on.
    final AtomicLong count = (namePattern != null) ? new AtomicLong(0) : null;
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = backingThreadFactory.newThread(runnable);
        // A backing factory that returns null makes this throw NullPointerException instead of
        // failing later.
        Objects.requireNonNull(thread);
        if (namePattern != null) {
          thread.setName(formatName(namePattern,
              new Object[] {Objects.requireNonNull(count).getAndIncrement()}));
        }
        if (daemon != null) {
          thread.setDaemon(daemon);
        }
        if (priority != null) {
          // Must lie within the Thread priority range, or setPriority throws
          // IllegalArgumentException at thread creation.
          thread.setPriority(priority);
        }
        if (uncaughtExceptionHandler != null) {
          thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
        return thread;
      }
    };
  }

  public static String formatName(String format, Object[] args) {
    return format(format, args);
  }

  /**
   * Equivalent to {@code String.format(Locale.ROOT, format, args)}.
   */
  public static String format(String format, Object... args) {
    // Locale.ROOT keeps digits in thread names ASCII whatever the device locale is.
    return String.format(Locale.ROOT, format, args);
  }
}
