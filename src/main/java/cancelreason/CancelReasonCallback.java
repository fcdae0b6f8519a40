package cancelreason;

/**
 * Three no-argument callbacks: confirm, show and dismiss.
 */
public interface CancelReasonCallback {
    void onConfirm();

    void onShow();

    void onDismiss();
}
