/*
 * No-argument, no-result callback that the screens' setTopBar methods accept.
 */
package app.ui.base2;

public interface Callback {
    void call();
}
