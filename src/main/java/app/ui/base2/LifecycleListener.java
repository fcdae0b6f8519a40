/*
 * Receives start and stop notifications, plus event objects of any type.
 */
package app.ui.base2;

public interface LifecycleListener {
    void onEvent(Object event);

    void onStart();

    void onStop();
}
