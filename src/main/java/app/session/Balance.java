package app.session;

/**
 * Time-aware balance value.
 */
public class Balance {
    public double amount;
    public long timestamp;

    public Balance(double amount, long timestamp) {
        this.amount = amount;
        this.timestamp = timestamp;
    }

    /**
     * Creates a zero balance with a timestamp of now.
     */
    public static Balance create() {
        return new Balance(0.0, System.currentTimeMillis());
    }

    /**
     * Adds a non-negative amount to the current balance.
     *
     * @param amount amount to add
     */
    public void add(double amount) {
        // Negative amounts add nothing, so add never lowers the balance.
        this.amount += Math.max(amount, 0);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getAmount() {
        // A negative value written straight to the field reads as zero.
        return Math.max(amount, 0);
    }

    public boolean hasTimestamp() {
        // A timestamp of zero or less counts as not set.
        return this.timestamp > 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
