package listeners;

/** What the PIN screen reports to its host. */
public interface PinListener {
    void onPinEntered(String enteredPin);

    void onRemindClicked();

    void onFingerprintClicked();
}
