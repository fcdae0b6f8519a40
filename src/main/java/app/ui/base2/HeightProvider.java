/*
 * Supplies two heights, one for a selection item and one for the info text.
 */
package app.ui.base2;

public interface HeightProvider {
    int getItemHeightForSelection();

    int getInfoTextHeight();
}
