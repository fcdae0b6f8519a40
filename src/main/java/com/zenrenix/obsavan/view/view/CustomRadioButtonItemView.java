package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.ui.base.BaseCustomView;

import androidx.core.content.ContextCompat;

/**
 * Кастомный элемент радиокнопки для выбора опций.
 * Отображает радиокнопку с иконкой и текстом.
 */
public class CustomRadioButtonItemView extends BaseCustomView {

    public TextView titleView;
    public ImageView iconView;
    public boolean checked;
    public OnItemClickListener listener;

    /**
     * Конструктор для создания из XML
     *
     * @param context контекст
     * @param attrs   атрибуты XML
     */
    public CustomRadioButtonItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Инициализация layout радиокнопки
     */
    private void initLayout() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_radio_button_item_view, this, true);
        titleView = root.findViewById(R.id.custom_radio_button_title);
        iconView = root.findViewById(R.id.custom_radio_button_icon);
        // Clicks on the whole item, not only the icon, reach onItemClicked.
        setupClickListener();
    }

    @Override
    public void showAlert() {
        if (checked) {
            setAlpha(1f);
            // The checked state is shown at full alpha, the unchecked state at 0.3.
            iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active));
        } else {
            setAlpha(0.3f);
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
    }

    /**
     * Проверяет, отмечена ли радиокнопка
     *
     * @return true если отмечена, иначе false
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Обработчик клика по элементу
     *
     * @param view кликнутый view
     */
    public final void onItemClicked(View view) {
        if (listener != null) {
            listener.onClick();
        }
    }

    /**
     * Установить текст заголовка
     *
     * @param title текст заголовка
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Установить текст заголовка по ресурсу
     *
     * @param titleRes ресурс строки заголовка
     */
    public void setTitle(int titleRes) {
        // titleRes must be a string resource id, because the int overload of setText is used.
        titleView.setText(titleRes);
    }

    /**
     * Установить состояние отмеченности
     *
     * @param checked true если отмечена, иначе false
     */
    public void setChecked(boolean checked) {
        // Only the flag is stored here. The icon and alpha change on the next showAlert call.
        this.checked = checked;
    }

    /**
     * Установить слушатель кликов
     *
     * @param listener слушатель кликов
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Обновить отображение заголовка
     */
    public void invalidateTitle() {
        if (titleView != null) {
            titleView.invalidate();
        }
    }

    /**
     * Инициализирует слушатель кликов
     */
    public final void setupClickListener() {
        setOnClickListener(this::onItemClicked);
    }

    /**
     * Интерфейс для обработки кликов по элементу
     */
    public interface OnItemClickListener {
        void onClick();
    }
}
