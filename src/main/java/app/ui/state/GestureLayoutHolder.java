package app.ui.state;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Хранит ссылки на контейнеры разметки, вид и событие касания.
 */
public class GestureLayoutHolder {

    /**
     * All fields are public and have no defaults. Every reference stays null until a caller
     * assigns it.
     */
    public ViewGroup container;
    public ViewGroup bottomContainer;
    public ViewGroup footer;
    public ViewGroup body;
    public ViewGroup header;
    public View anchorView;
    /**
     * Событие касания на экране
     */
    public MotionEvent touchEvent;

}
