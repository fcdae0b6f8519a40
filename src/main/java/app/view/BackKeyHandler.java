/*
 * Converts a back-key release into a click on the container through the stored listener.
 */
package app.view;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class BackKeyHandler {

    public ViewGroup container;
    public View.OnClickListener clickListener;

    public BackKeyHandler(ViewGroup container, View.OnClickListener clickListener) {
        this.container = container;
        this.clickListener = clickListener;
    }

    // null - событие не является отпусканием кнопки "назад"
    public Boolean onKeyEvent(KeyEvent keyEvent) {
        if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (clickListener != null) {
                clickListener.onClick(container);
                return true;
            }
            return false;
        }
        return null;
    }
}
