/*
 * Callbacks for a PIN's accept, reject and cancel outcomes and its length and validity changes.
 */
package pin2;

public interface PinCodeListener {
    void onCodeAccepted();
    void onCodeRejected();
    void onCodeCancelled();
    void onPinLengthChanged(int length);
    void onPinValidityChanged(boolean isValid);
}
