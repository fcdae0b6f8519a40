package app.ui.state;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.map.descriptor.OrderScreen;

/**
 * Хранит параметры состояния экрана: режим, флаги активности
 * элементов управления и ссылки на элементы.
 */
public class ScreenState {

    public boolean active;
    public boolean suggestionsEnabled;
    public boolean addressSelectionEnabled;
    public boolean visible;
    public boolean extraFlag;

    /**
     * Stays null when a state comes from createBaseState alone. Both create*State methods set it.
     */
    @Nullable
    public OrderScreen mode;

    public View primaryView;
    public View secondaryView;
    public View tertiaryView;
    public MotionEvent touchEvent;
}
