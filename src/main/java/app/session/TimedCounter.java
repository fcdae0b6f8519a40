/*
 * Pairs a mutable int count with a millisecond timestamp.
 */
package app.session;

/**
 * Counter paired with a timestamp.
 */
public class TimedCounter {
    public int count;
    public long timestamp;

    public TimedCounter(int counter, long timestamp) {
        this.count = counter;
        this.timestamp = timestamp;
    }

    /**
     * Creates a zero value with a timestamp of now.
     */
    public static TimedCounter create() {
        return new TimedCounter(0, System.currentTimeMillis());
    }

    public int getCount() {
        // A negative count reads as zero, but the field itself keeps its raw value.
        return Math.max(count, 0);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void increment() {
        // There is no upper bound, so past Integer.MAX_VALUE the count wraps negative and getCount
        // then reports 0.
        this.count++;
    }

    public boolean hasTimestamp() {
        // Only a positive value counts as set, so 0 or a negative timestamp reads as missing.
        return this.timestamp > 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
