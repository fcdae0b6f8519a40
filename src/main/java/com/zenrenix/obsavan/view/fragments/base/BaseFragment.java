package com.zenrenix.obsavan.view.fragments.base;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

/**
 * Базовый класс фрагментов.
 * Содержит утилиты для работы с дочерними view.
 */
public abstract class BaseFragment extends NestedFragmentsFragment {

    @Keep
    public BaseFragment() {
    }

    /**
     * Заменяет дочерний View в ViewGroup с анимацией появления
     *
     * @param viewGroup контейнер
     * @param childView новый View
     */
    private void replaceChildView(ViewGroup viewGroup, View childView) {
        // если дочерний элемент уже имеет родителя, удаляем его
        ViewParent parent = childView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(childView);
        }

        // заменяем дочерний элемент в ViewGroup
        viewGroup.removeAllViews();
        // Alpha is set to 0 before the view is attached so it never shows at full opacity before
        // the fade-in starts.
        childView.setAlpha(0f);
        viewGroup.addView(childView);

        // создаем анимацию
        ViewAnimations.createAnimator(childView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 250)
                .start();
    }

    /**
     * Настраивает overscroll для указанного view:
     * для API выше 30 он включен, иначе отключен
     *
     * @param view View, для которой настраивается overscroll
     */
    public void disableOverScroll(View view) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Проверяет, что view уже является дочерним элементом контейнера.
     */
    public boolean hasChildView(ViewGroup container, View newChild) {
        // проверяем, содержится ли newChild в контейнере
        boolean isEmpty = container == null || newChild == null || container.indexOfChild(newChild) == -1;
        return !(isEmpty);
    }

    /**
     * Заменяет содержимое контейнера указанным view с анимацией появления.
     *
     * @param viewGroup контейнер
     * @param childView новый View
     */
    public void showChildView(ViewGroup viewGroup, View childView) {
        // Null arguments are ignored silently and the container keeps its current content.
        if (viewGroup == null || childView == null) return;
        replaceChildView(viewGroup, childView);
    }
}
