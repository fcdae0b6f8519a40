/*
 * Three no-argument hooks for submit, reasons-updated and dismiss events.
 */
package cancelreason;

public interface CancelReasonCallback {
    void onSubmit();

    void onReasonsUpdated();

    void onDismiss3();
}
