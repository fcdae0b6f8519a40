/*
 * Drives an expandable panel held in an ExpandableItemState: its height, its bottom margin, a fade
 * view, a corner view and an arrow. A touch gesture flows from onTouch: ACTION_DOWN records the
 * start offset and pointer Y, ACTION_MOVE resizes the panel and updates alphas through handleDrag,
 * and ACTION_UP picks a FinishAction and settles the panel in finishDrag. Drag state (offset,
 * lastRawY, isDragging, moveDirection, finishAction, headerOffset) lives in BaseDragAnimator and
 * is shared across these calls, so events must come in DOWN, MOVE, UP order. Other public methods
 * set heights directly or run 200 ms tweens, then call an optional EndListener, and the drag path
 * reports through a CancelReasonCallback.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

import cancelreason.CancelReasonCallback;
import logging.ErrorLogger;
import app.ui.state.ExpandableItemState;

/**
 * Управляет перетаскиванием раскрывающейся панели и анимациями её высоты.
 */

public class SlideDragAnimator extends BaseDragAnimator {

    public final Resources resources;

    public final boolean dragEnabled = false;

    public SlideAnchor anchor = SlideAnchor.NONE;

    /**
     * Создаёт аниматор с привязкой к ресурсам приложения.
     */
    public SlideDragAnimator(Context context) {
        super(context);
        this.resources = ObsavanApplication.getApplication().getResources();
    }

    /**
     * Static so the finishDrag end lambda can call it. It reports through onReasonsUpdated.
     */
    private static void notifyExpanded(CancelReasonCallback callback) {
        if (callback != null) {
            callback.onReasonsUpdated();
        }
    }

    /**
     * Скрывает панель и сбрасывает прозрачность фонового затемнения.
     *
     * @param params параметры текущего итема списка
     * @param listener колбэк завершения
     */
    public static void hideAndReset(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        // Alpha goes back to 1 after slideOut has faded the view to 0, so the next slideIn can set
        // its own start value.
        params.fadeView.setVisibility(View.GONE);
        params.fadeView.setAlpha(1f);
        if (listener != null) listener.onEnd();
    }

    /**
     * Устанавливает высоту панели как разность заданных высот и скрывает затемнение.
     */
    public void collapseToAvailableHeight(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        if (!hasRequiredViews(params)) return;

        // Example: availableHeight 1200 and reservedHeight 300 give a panel height of 900; there
        // is no clamp, so a larger reservedHeight gives a negative value.
        int panelHeight = params.availableHeight - params.reservedHeight;
        ViewAnimations.setHeight(params.panel, panelHeight);
        params.fadeView.setVisibility(View.GONE);

        if (listener != null) listener.onEnd();
    }

    /**
     * Сжимает угловой элемент и увеличивает панель на радиус скругления.
     */
    public void collapseCornerView(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        // The corner view fades out and shrinks from cornerRadius to 0 while the panel grows by
        // the same amount, so the combined height stays the same. All three tweens last 200 ms.
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        ViewPropertyTween cornerFade = ViewAnimations.createAnimator(params.cornerView,
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 200);
        ViewPropertyTween cornerResize = ViewAnimations.createAnimator(params.cornerView,
                ViewAnimations.ViewProperty.HEIGHT, cornerRadius, 0, 200);
        ViewPropertyTween panelResize = ViewAnimations.createAnimator(params.panel,
                ViewAnimations.ViewProperty.HEIGHT, params.panel.getHeight(), params.panel.getHeight() + cornerRadius,
                200);
        if (listener != null) {
            // Only the panel tween reports the end; the two corner tweens finish at the same time.
            panelResize.setOnEndListener(listener);
        }
        cornerFade.start();
        cornerResize.start();
        panelResize.start();
    }

    /**
     * Показывает угловой элемент и при необходимости уменьшает панель на радиус скругления.
     */
    public void expandCornerView(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        // Alpha is set to 0 before the view is made visible, so it does not flash at full opacity
        // before the fade starts.
        params.cornerView.setAlpha(0f);
        params.cornerView.setVisibility(View.VISIBLE);
        ViewPropertyTween cornerFade = ViewAnimations.createAnimator(params.cornerView,
                ViewAnimations.ViewProperty.ALPHA, 0, 1, 200);
        ViewPropertyTween cornerResize = ViewAnimations.createAnimator(params.cornerView,
                ViewAnimations.ViewProperty.HEIGHT, 0, cornerRadius, 200);
        // With keepPanelHeight the panel tween runs from its height to the same height, which
        // changes nothing; otherwise the panel shrinks by cornerRadius to make room for the
        // corner.
        int panelHeight = params.keepPanelHeight ? params.panel.getHeight() : params.panel.getHeight() - cornerRadius;
        ViewPropertyTween panelResize = ViewAnimations.createAnimator(params.panel,
                ViewAnimations.ViewProperty.HEIGHT, params.panel.getHeight(), panelHeight, 200);
        if (listener != null) {
            panelResize.setOnEndListener(listener);
        }
        cornerFade.start();
        cornerResize.start();
        panelResize.start();
    }

    /**
     * Уводит панель и нижний блок за пределы экрана и гасит затемнение.
     */
    public void slideOut(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        // Both the panel and the bottom view slide their bottom margin from 0 to minus the screen
        // height, which moves them fully below the screen, with acceleration over 200 ms.
        ViewPropertyTween panelSlide = ViewAnimations.createAnimator(params.panel,
                ViewAnimations.ViewProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 200);
        panelSlide.setInterpolator(new AccelerateInterpolator());
        ViewPropertyTween bottomSlide = ViewAnimations.createAnimator(params.bottomView,
                ViewAnimations.ViewProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 200);
        bottomSlide.setInterpolator(new AccelerateInterpolator());
        // The fade view is forced to visible and opaque first, so the fade always runs from 1 to
        // 0, whatever state it was left in.
        if (params.fadeView.getAlpha() != 1f) {
            params.fadeView.setAlpha(1f);
        }
        if (params.fadeView.getVisibility() != View.VISIBLE) {
            params.fadeView.setVisibility(View.VISIBLE);
        }
        ViewPropertyTween fade = ViewAnimations.createAnimator(params.fadeView,
                ViewAnimations.ViewProperty.ALPHA, 1, 0, 200);
        // The caller's listener runs only after hideAndReset has set the fade view to GONE and its
        // alpha back to 1.
        fade.setOnEndListener(() -> hideAndReset(params, listener));
        fade.setInterpolator(new AccelerateInterpolator());
        panelSlide.start();
        bottomSlide.start();
        fade.start();
    }

    /**
     * Возвращает панель и нижний блок на экран и проявляет затемнение.
     */
    public void slideIn(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        // Mirrors slideOut: the margins run from minus the screen height back to 0, and the fade
        // view is forced to alpha 0 and visible so the fade always runs from 0 to 1.
        ViewPropertyTween panelSlide = ViewAnimations.createAnimator(params.panel,
                ViewAnimations.ViewProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 200);
        panelSlide.setInterpolator(new AccelerateInterpolator());
        ViewPropertyTween bottomSlide = ViewAnimations.createAnimator(params.bottomView,
                ViewAnimations.ViewProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 200);
        bottomSlide.setInterpolator(new AccelerateInterpolator());
        if (params.fadeView.getAlpha() != 0f) {
            params.fadeView.setAlpha(0f);
        }
        if (params.fadeView.getVisibility() != View.VISIBLE) {
            params.fadeView.setVisibility(View.VISIBLE);
        }
        ViewPropertyTween fade = ViewAnimations.createAnimator(params.fadeView,
                ViewAnimations.ViewProperty.ALPHA, 0, 1, 200);
        fade.setInterpolator(new AccelerateInterpolator());
        if (listener != null) {
            fade.setOnEndListener(listener);
        }
        panelSlide.start();
        bottomSlide.start();
        fade.start();
    }

    /**
     * Обрабатывает событие касания и решает, нужно ли начать перетаскивание.
     */
    public void onTouch(ExpandableItemState params, CancelReasonCallback callback) {
        // Does nothing unless every view the drag reads is present; hasRequiredViews does not
        // check touchView, so this uses its own check.
        if (!hasTouchViews(params)) return;

        switch (params.touchView.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start offset is taken once per gesture from the panel's mode and sizes;
                // computeFinishAction, finishDrag and shouldCollapse all compare against it.
                offset = computeStartY(params);
                lastRawY = (int) params.touchView.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The first MOVE of a gesture sets isDragging and calls onDismiss3; later MOVEs
                // skip that until ACTION_UP clears the flag.
                notifyDragStartedOnce(callback);
                updateMoveDirection(params.touchView);
                handleDrag(params, callback);
                break;

            case MotionEvent.ACTION_UP:
                // The finish action must be computed before finishDrag reads it. The resets that
                // follow make handleDrag ignore later MOVEs until the next DOWN sets lastRawY
                // again.
                computeFinishAction(params.panel);
                finishDrag(params, callback);
                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    private void onExpandedCallback(CancelReasonCallback callback) {
        if (callback != null) {
            callback.onReasonsUpdated();
        }
    }

    private void notifyDragStartedOnce(CancelReasonCallback callback) {
        if (!isDragging) {
            isDragging = true;
            if (callback != null) {
                callback.onDismiss3();
            }
        }
    }

    private void notifyCollapsed(CancelReasonCallback callback) {
        if (callback != null) {
            callback.onSubmit();
        }
    }

    private static void notifyCollapsedStatic(CancelReasonCallback callback) {
        if (callback != null) {
            callback.onSubmit();
        }
    }

    /**
     * Задаёт точку привязки панели.
     */
    public void setAnchor(SlideAnchor newAnchor) {
        this.anchor = newAnchor;
    }

    /**
     * Выполняет схлопывание панели до состояния текста с адаптацией к контенту.
     */
    public void collapseToItem(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        if (!hasRequiredViews(params)) return;

        // A collapsed or selected item uses the full item height; any other item collapses to the
        // info text height.
        int collapsedHeight = params.collapsed || params.selected
                ? params.itemHeights.getItemHeight() :
                params.itemHeights.getInfoTextHeight();

        ViewAnimations.setHeight(params.panel, collapsedHeight);
        params.fadeView.setVisibility(View.GONE);

        if (listener != null) listener.onEnd();
    }

    /**
     * Плавно разворачивает панель до максимальной высоты.
     *
     * @param params параметры
     * @param listener колбэк завершения анимации
     */
    public void expandFully(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        if (!hasRequiredViews(params)) return;

        // Example: container 2000, headerOffset 200 and bottom view 150 give a panel height of
        // 1650, which fills the space between the header and the bottom view.
        int containerHeight = params.container.getMeasuredHeight() - headerOffset - params.bottomView.getMeasuredHeight();
        ViewAnimations.setHeight(params.panel, containerHeight);
        params.fadeView.setVisibility(View.VISIBLE);
        params.fadeView.setAlpha(1f);

        if (listener != null) listener.onEnd();
    }

    /**
     * Сворачивает панель до высоты информационного текста.
     */
    public void collapseToInfoText(ExpandableItemState params, ViewPropertyTween.EndListener listener) {
        if (!hasRequiredViews(params)) return;

        int panelHeight = params.itemHeights.getInfoTextHeight();
        ViewAnimations.setHeight(params.panel, panelHeight);
        params.fadeView.setVisibility(View.GONE);

        if (listener != null) listener.onEnd();
    }

    /**
     * Отмечает направление завершения жеста.
     */
    public void computeFinishAction(View panel) {
        int top = panel.getTop();
        // The panel's top compares against fractions of range. Example with offset 1000 and
        // headerOffset 200, so range is 800: moving down, a top of 250 is below 280 (0.35 of
        // range), so the result is MOVE_UP; a top of 400 gives MOVE_DOWN. Moving up, a top of 700
        // is above 680 (0.85 of range), so the result is MOVE_DOWN; 500 gives MOVE_UP.
        int range = offset - headerOffset;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = top < range * 0.35
                    ? FinishAction.MOVE_UP
                    : FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = top > range * 0.85
                    ? FinishAction.MOVE_DOWN
                    : FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    /**
     * Выполняет перемещение панели и обновляет прозрачность затемнения и стрелки.
     */
    public final void onDragMove(ExpandableItemState params) {
        // The height is updated before lastRawY changes, because updateHeight measures the move
        // against the previous pointer Y.
        updateHeight(params);
        updateDragAlpha(params);
        lastRawY = (int) params.touchView.getRawY();
    }

    /**
     * Обновляет прозрачность затемняющего фона и стрелок во время drag.
     */
    public final void updateDragAlpha(ExpandableItemState params) {
        // The ratio grows as the panel's top nears headerOffset. Example: headerOffset 200 and top
        // 400 give 0.5. If top is 0 and headerOffset is positive, the division gives infinity,
        // which is clamped to 1.
        float alpha = (float) headerOffset / params.panel.getTop();
        float clamped = Math.min(Math.max(alpha, 0f), 1f);
        // updatedAlpha is applied first, but for MOVE_UP and MOVE_DOWN the branch below overwrites
        // it; it remains only when the direction is NONE.
        float updatedAlpha = moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN
                ? adjustFraction(1.0f - clamped)
                : adjustFraction(alpha);

        params.fadeView.setAlpha(clamped);
        if (params.fadeView.getVisibility() != View.VISIBLE) params.fadeView.setVisibility(View.VISIBLE);

        if (params.arrowView != null) {
            if (params.arrowView.getVisibility() != View.VISIBLE) {
                params.arrowView.setVisibility(View.VISIBLE);
            }
            params.arrowView.setAlpha(updatedAlpha);
            if (params.arrowView == null) {
                return;
            }
            if (moveDirection == MoveDirection.MOVE_UP) {
                // Example with clamped 0.5: moving up gives an arrow alpha of 0.5 × 0.45 = 0.225;
                // moving down gives 0.5 / 0.85 ≈ 0.59.
                float arrowAlpha = Math.min(Math.max((1.0f - clamped) * 0.45f, 0f), 1f);
                params.arrowView.setAlpha(arrowAlpha);
            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                float stableAlpha = Math.min(Math.max(clamped / 0.85f, 0f), 1f);
                params.arrowView.setAlpha(stableAlpha);
            }
        }
    }

    /**
     * Пересчитывает высоту панели при движении указателя пользователя.
     */
    public final void updateHeight(ExpandableItemState params) {
        // The larger of the measured and laid-out heights is used, so a pending layout does not
        // shrink the base.
        int base = Math.max(params.panel.getMeasuredHeight(), params.panel.getHeight());
        // Screen Y grows downward, so a finger moving up makes diff positive. Example: lastRawY
        // 500 and rawY 450 give a diff of 50, and the panel grows by 50 px; the height never drops
        // below 0.
        int diff = lastRawY - (int) params.touchView.getRawY();
        int newHeight = Math.max(base + diff, 0);

        ViewGroup.LayoutParams lp = params.panel.getLayoutParams();
        lp.height = newHeight;
        params.panel.setLayoutParams(lp);
        params.panel.requestLayout();
    }

    /**
     * Решает, какое действие выполнить во время перетаскивания.
     */
    public final void handleDrag(ExpandableItemState params, CancelReasonCallback callback) {
        // lastRawY is -1 after ACTION_UP, so a MOVE with no DOWN before it does not resize
        // anything.
        if (lastRawY == -1) return;

        // Passing a threshold sends a callback instead of moving the panel: the expand threshold
        // calls onSubmit and the collapse threshold calls onReasonsUpdated.
        if (shouldExpand(params)) {
            notifyCollapsed(callback);
        } else if (shouldCollapse(params)) {
            onExpandedCallback(callback);
        } else {
            onDragMove(params);
        }
    }

    /**
     * Вычисляет начальное смещение панели для перетаскивания.
     */
    public final int computeStartY(ExpandableItemState params) {
        int startY;
        int extraOffset;

        // An expanded panel starts from its item height and measures the bottom view with
        // getMaxHeight, which also reads the view's tag. A collapsed panel uses the info text
        // height and the bottom view's measured height.
        if (params.expanded) {
            // Only the exact string "new" takes this branch; a null mode uses the item height
            // branch.
            if (params.mode != null && params.mode.equals("new")) {
                startY = params.container.getMeasuredHeight()
                        - params.itemHeights.getInfoTextHeight()
                        - Math.max(getMaxHeight(params.bottomView), params.minHeight);

                extraOffset = (int) (params.withMargin ? resources.getDimension(R.dimen.medium_margin) : 0f);
            } else {
                startY = params.container.getMeasuredHeight()
                        - (params.selected
                        ? params.itemHeights.getItemHeightForState()
                        : params.itemHeights.getItemHeightForSelection());

                extraOffset = Math.max(getMaxHeight(params.bottomView), params.minHeight);
            }
        } else {
            // Example: container 2000, info text 300, bottom view 150 and minHeight 100 give a
            // startY of 1700 and an extraOffset of 150, so the offset is 1550.
            startY = params.container.getMeasuredHeight() - params.itemHeights.getInfoTextHeight();
            extraOffset = Math.max(params.bottomView.getMeasuredHeight(), params.minHeight);
        }

        return startY - extraOffset;
    }

    /**
     * Выполняет сворачивание или разворачивание в соответствии с итоговым действием.
     */
    public final void finishDrag(ExpandableItemState params, CancelReasonCallback callback) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        // MOVE_UP that has not reached the expand threshold snaps the panel up to the start
        // offset, plus the corner radius when a corner is shown, over 100 ms and fades the
        // backdrop in. A panel already at or above that height calls onSubmit at once.
        if (finishAction == FinishAction.MOVE_UP && !shouldExpand(params)) {
            int corner = params.hasCorner ? cornerRadius : 0;
            int target = offset - headerOffset + corner;
            int currentHeight = params.panel.getHeight();

            if (currentHeight < target) {
                ViewPropertyTween tween = new ViewPropertyTween(
                        params.panel, ViewAnimations.ViewProperty.HEIGHT, currentHeight, target, 100);
                tween.setOnEndListener(() -> notifyCollapsedStatic(callback));
                tween.start();
                params.fadeView.animate().alpha(1.0f).setDuration(100).start();
            } else {
                if (callback != null) callback.onSubmit();
            }

        } else if (finishAction == FinishAction.MOVE_DOWN && !shouldCollapse(params)) {
            // MOVE_DOWN that has not reached the collapse threshold shrinks the panel to the state
            // height if selected, or to the info text height if not, and fades the backdrop out.
            int target = params.selected
                    ? params.itemHeights.getItemHeightForState()
                    : params.itemHeights.getInfoTextHeight();

            int currentHeight = params.panel.getHeight();

            if (currentHeight > target) {
                ViewPropertyTween tween = new ViewPropertyTween(
                        params.panel, ViewAnimations.ViewProperty.HEIGHT, currentHeight, target, 100);
                tween.setOnEndListener(() -> notifyExpanded(callback));
                tween.start();
                params.fadeView.animate().alpha(0.0f).setDuration(100).start();
            } else {
                if (callback != null) callback.onReasonsUpdated();
            }

        } else if (finishAction == FinishAction.MOVE_UP) {
            if (callback != null) callback.onSubmit();
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (callback != null) callback.onReasonsUpdated();
        }
    }

    /**
     * Определяет, достигнута ли точка схлопывания панели.
     */
    public boolean shouldCollapse(ExpandableItemState params) {
        // top - diff is where the top would be after the pending move. The panel collapses once,
        // moving down, that top reaches the start offset.
        int diff = lastRawY - (int) params.touchView.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN && offset <= params.panel.getTop() - diff;
    }

    public final boolean hasRequiredViews(ExpandableItemState params) {
        return params != null &&
                params.container != null &&
                params.panel != null &&
                params.fadeView != null &&
                params.itemHeights != null &&
                params.bottomView != null;
    }

    public boolean shouldExpand(ExpandableItemState params) {
        int diff = lastRawY - (int) params.touchView.getRawY();
        // The panel expands once, moving up, the projected top reaches headerOffset or goes above
        // it.
        return moveDirection == MoveDirection.MOVE_UP && headerOffset >= params.panel.getTop() - diff;
    }

    public final boolean hasTouchViews(ExpandableItemState params) {
        return params != null &&
                params.touchView != null &&
                params.container != null &&
                params.panel != null &&
                params.fadeView != null &&
                params.itemHeights != null &&
                params.bottomView != null;
    }

    /**
     * Возвращает сохранённую точку привязки анимации.
     */
    public SlideAnchor getAnchor() {
        return anchor;
    }

    /**
     * A null view counts as 0; otherwise the numeric tag can raise the height above the measured
     * height.
     */
    public final int getMaxHeight(View view) {
        return view != null ? Math.max(view.getMeasuredHeight(), getTagValue(view)) : 0;
    }

    /**
     * Точка привязки панели.
     */
    public enum SlideAnchor { TOP, BOTTOM, NONE }

    /**
     * The tag's string form must be an integer; anything else is logged and gives 0, the same as a
     * missing tag.
     */
    public int getTagValue(View view) {
        if (view != null && view.getTag() != null) {
            try {
                return Integer.parseInt(view.getTag().toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return 0;
    }
}
