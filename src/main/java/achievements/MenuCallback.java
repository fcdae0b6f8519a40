/*
 * Receives tab selection by position and loading-state changes from the menu.
 */
package achievements;

public interface MenuCallback {
    void onItemSelected(int position);

    void onLoadingChanged(boolean loading);
}
