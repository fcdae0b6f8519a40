package connection;

/**
 * The buttons of the network error dialog that DialogsActivity.showNetworkErrorDialog builds, as
 * the screen that shows it handles them.
 */
public interface NetworkErrorListener {
    /** The neutral button: leave the screen. */
    void onCloseRequested();

    /** Shown only when an office phone is set: call the office. */
    void onCallOfficeClick();

    /** Shown when another city or company can be chosen: open that choice. */
    void onSupportRequested();

    /** The positive button: try the load again. */
    void onReloadClick();
}
