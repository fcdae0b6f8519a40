/*
 * Shows two text tabs with one of them selected. A click changes selectedIndex and the tab styling
 * at once, then reports the index to the listener. setTabTitles and setSelectedTabIndex only store
 * values; the views show them after showAlert runs. Titles and styling are applied only by
 * showAlert and the two click handlers.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

import androidx.core.content.ContextCompat;

/**
 * Кастомный макет вкладок.
 * Отображает две вкладки с возможностью выбора активной вкладки.
 */
public class CustomTabLayout extends BaseCustomView {

    /**
     * Интерфейс для обработки события выбора вкладки
     */
    public interface OnTabSelectedListener {
        /**
         * Called on every click with 0 or 1, even when that tab is already selected.
         */
        void onTabSelected(int index);
    }

    /**
     * Both titles stay null until setTabTitles gets at least two entries.
     */
    public String firstTitle;
    public String secondTitle;
    /**
     * Starts at 0. Any value other than 0 or 1 makes showAlert leave the backgrounds and colors
     * unchanged.
     */
    public int selectedIndex;

    public OnTabSelectedListener listener;

    public TextView firstTab;
    public TextView secondTab;

    /**
     * Конструктор для создания из XML
     *
     * @param context контекст
     * @param attrs   атрибуты XML
     */
    public CustomTabLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Инициализация layout вкладок
     */
    private void initView() {
        // Attaches the tab layout to this view. bindTabs must run before setupClickListeners,
        // because the listeners are set on the views it finds.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_tab, this, true);
        bindTabs();
        setupClickListeners();
    }

    /**
     * Связывает вкладки с UI-элементами
     */
    private void bindTabs() {
        firstTab = findViewById(R.id.tab_title_0);
        secondTab = findViewById(R.id.tab_title_1);
    }

    /**
     * Reapplies the titles and the styling for selectedIndex. For index 1, the second tab gets the
     * selected background and the title color, and the first tab gets the start-side unselected
     * background.
     */
    @Override
    public void showAlert() {
        firstTab.setText(firstTitle);
        secondTab.setText(secondTitle);

        // Each side has its own unselected background: _start for the first tab and _end for the
        // second. Keep these pairs in step with the click handlers.
        if (selectedIndex == 0) {
            firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
            secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_end);
            firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
        } else if (selectedIndex == 1) {
            secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
            firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_start);
            firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
            secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * Получить индекс выбранной вкладки
     *
     * @return индекс выбранной вкладки (0 или 1)
     */
    public int getSelectedTabIndex() {
        return selectedIndex;
    }

    /**
     * Настраивает слушатели кликов для вкладок
     */
    public final void setupClickListeners() {
        firstTab.setOnClickListener(this::selectFirstTab);
        secondTab.setOnClickListener(this::selectSecondTab);
    }

    /**
     * Выбирает первую вкладку
     *
     * @param view кликнутый view
     */
    public final void selectFirstTab(View view) {
        // Styles the tabs directly without calling showAlert, so the titles are not reapplied on a
        // click.
        selectedIndex = 0;
        firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
        secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_end);
        firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
        if (listener != null) {
            listener.onTabSelected(selectedIndex);
        }
    }

    /**
     * Выбирает вторую вкладку
     *
     * @param view кликнутый view
     */
    public final void selectSecondTab(View view) {
        selectedIndex = 1;
        secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
        firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_start);
        firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
        secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        if (listener != null) {
            listener.onTabSelected(selectedIndex);
        }
    }

    /**
     * Установить слушатель выбора вкладки
     *
     * @param listener слушатель
     */
    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Установить активную вкладку
     *
     * @param index индекс активной вкладки (0 или 1)
     */
    public void setSelectedTabIndex(int index) {
        // Only stores the index; call showAlert to update the views. Setting it does not notify
        // the listener.
        selectedIndex = index;
    }

    /**
     * Установить заголовки вкладок
     *
     * @param tabTitles массив строк с заголовками вкладок
     */
    public void setTabTitles(String[] tabTitles) {
        // A null array or one with fewer than two entries leaves the titles unchanged, and entries
        // after index 1 are ignored.
        if (tabTitles != null && tabTitles.length > 1) {
            firstTitle = tabTitles[0];
            secondTitle = tabTitles[1];
        }
    }
}
