/*
 * Animates the main menu between its pre-screen, main-screen, expanded and collapsed layouts, and
 * resizes it while the user drags it. setState moves the previous target into currentState and
 * records a new target, and runPendingAnimation then picks the matching animate method. Each
 * animate method builds ViewPropertyTween objects over the containers found in the constructor,
 * adds them to the shared animators list and starts them; their end callbacks remove the tween and
 * may call the caller's EndListener. onTouchEvent routes a touch stream through three phases: down
 * records the start position, move resizes the list and fades views, and up or cancel picks a
 * finish action and snaps the height. While the animators list is non-empty it also acts as a busy
 * flag, because several entry points refuse to start until it is empty.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.ui.state.ScreenState;
import logging.ErrorLogger;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuListener;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and writes state inherited from BaseDragAnimator (context, targetView, isFinishing,
 * lastRawY, offset, headerOffset, moveDirection, isDragging, finishAction) alongside the fields
 * declared here.
 */
public class MainMenuDragAnimator extends BaseDragAnimator {
    /**
     * Negative full screen height, used as the bottom margin that pushes allMenuContainer off
     * screen; a 2000 px screen gives -2000. It is captured once at construction, so a later change
     * in screen height is not reflected.
     */
    public final int hiddenOffset;
    /**
     * Height that mainViewContainer shrinks to in the non-bottom branch of animateExpanded.
     */
    public int collapsedHeight;
    public int maxHeight;
    /**
     * Vertical finger speed in pixels per second, because computeCurrentVelocity is called with
     * 1000; positive means moving down. computeFinishAction compares it with ±4000, and
     * resetDragState sets it back to 0.
     */
    public float yVelocity;

    /**
     * Obtained or cleared on ACTION_DOWN, then recycled and set to null on up, on cancel, or when
     * a drag reaches either end.
     */
    public VelocityTracker velocityTracker;

    @NonNull
    public State currentState = State.NONE;
    @NonNull
    public State targetState = State.NONE;

    /**
     * Resting position that the drag logic measures against; PRE_POSITION makes several branches
     * use the list layout's tag height instead of offsets.
     */
    public @NonNull DragPosition anchorPosition = DragPosition.NONE;

    /**
     * Every running tween tracked for cancellation and for the emptiness checks in end callbacks.
     * CopyOnWriteArrayList iterates over a snapshot, so removals made from end callbacks while
     * cancelAnimations loops cannot throw ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<ViewPropertyTween> animators = new CopyOnWriteArrayList<>();
    public final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Chooses which extra bottom space animateMainScreen adds to the bottom container on SDK 36
     * and above.
     */
    public boolean octaMarginEnabled;

    public final View buttonsView;
    public final View crewView;

    public final ViewGroup allMenuContainer;
    public final ViewGroup topViewContainer;
    public final ViewGroup mainViewContainer;
    public final ViewGroup draraRexViewContainer;
    public final ViewGroup bottomViewContainer;

    /**
     * findViewById returns null for an id absent from the layout, which is why canStartAnimation
     * and onTouchEvent check every container before use.
     */
    public MainMenuDragAnimator(@NonNull ViewGroup mainMenuListLayout, View buttonsView, View crewView,
                                Context context) {
        super(context);
        this.allMenuContainer = mainMenuListLayout.findViewById(R.id.all_menu_container);
        this.topViewContainer = mainMenuListLayout.findViewById(R.id.top_view_container);
        this.mainViewContainer = mainMenuListLayout.findViewById(R.id.main_view_container);
        this.draraRexViewContainer = mainMenuListLayout.findViewById(R.id.crew_types_view_container);
        this.bottomViewContainer = mainMenuListLayout.findViewById(R.id.bottom_view_container);

        this.hiddenOffset = -ScreenUtils.getScreenHeight();
        this.buttonsView = buttonsView;
        this.crewView = crewView;
    }

    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    public void setOctaMarginEnabled(boolean enabled) {
        this.octaMarginEnabled = enabled;
    }

    /**
     * Shifts state rather than overwriting it. Starting from NONE/NONE, setState(PRE_SCREEN) gives
     * current NONE and target PRE_SCREEN; a following setState(MAIN_SCREEN) gives current
     * PRE_SCREEN and target MAIN_SCREEN. A null argument maps to NONE, and returning this allows
     * chaining into runPendingAnimation.
     */
    public MainMenuDragAnimator setState(@Nullable State state) {
        currentState = targetState;
        targetState = state != null ? state : State.NONE;
        return this;
    }

    /**
     * Does nothing while tweens are still tracked, or when target equals current, so a second call
     * without a new setState is ignored. NONE reaches the default branch and starts nothing.
     */
    public void runPendingAnimation(ViewPropertyTween.EndListener onFinish) {
        if (!canStartAnimation()) return;

        switch (targetState) {
            case PRE_SCREEN:
                animatePreScreen(onFinish);
                break;
            case MAIN_SCREEN:
                animateMainScreen(onFinish);
                break;
            case EXPANDED:
                animateExpanded(onFinish);
                break;
            case COLLAPSE:
                animateCollapse(onFinish);
                break;
            default: break;
        }
    }

    /**
     * Runs only from MAIN_SCREEN, NONE or EXPANDED with no tweens tracked. Over 100 ms it moves
     * mainViewContainer to its tag height and shrinks the bottom and crew containers to 0. Each
     * end callback waits for the list to empty, so onFinish runs once, after the last of the three
     * ends.
     */
    public final void animatePreScreen(final ViewPropertyTween.EndListener onFinish) {
        this.isFinishing = false;
        if (mainViewContainer == null) return;
        if (!((currentState == State.MAIN_SCREEN || currentState == State.NONE || currentState == State.EXPANDED) && animators.isEmpty())) {
            return;
        }

        // The tag is parsed as an integer; a missing or non-numeric tag gives 0, which collapses
        // the main view.
        final int targetHeight = getTagHeight(mainViewContainer);
        ViewPropertyTween tween = new ViewPropertyTween(mainViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                mainViewContainer.getHeight(), targetHeight, 100);
        tween.setInterpolator(accelerateInterpolator);
        tween.setOnEndListener(() -> onMainScreenHeightEnd(tween, onFinish));
        animators.add(tween);

        ViewPropertyTween tween1 = new ViewPropertyTween(bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                bottomViewContainer.getHeight(), 0, 100);
        tween1.setInterpolator(accelerateInterpolator);
        tween1.setOnEndListener(() -> onMainScreenBottomEnd(tween1, onFinish));
        animators.add(tween1);

        ViewPropertyTween tween2 = new ViewPropertyTween(draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                draraRexViewContainer.getHeight(), 0, 100);
        tween2.setInterpolator(accelerateInterpolator);
        tween2.setOnEndListener(() -> onMainScreenDraraRexEnd(tween2, onFinish));
        animators.add(tween2);

        // All three tweens are in the list before the first starts, so the emptiness check in any
        // end callback can only pass after every one of them has ended.
        tween1.start();
        tween2.start();
        tween.start();
    }

    public final void animateMainScreen(final ViewPropertyTween.EndListener onFinish) {
        this.isFinishing = false;
        // Empties the list so that only the tweens built below are tracked from here on.
        animators.clear();
        // Coming from COLLAPSE, the whole menu slides back in: its bottom margin moves from
        // hiddenOffset to 0 over 250 ms, and nothing else is animated.
        if (currentState == State.COLLAPSE) {
            ViewPropertyTween tween = new ViewPropertyTween(allMenuContainer, ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                    hiddenOffset, 0, 250);
            tween.setInterpolator(accelerateInterpolator);
            tween.setOnEndListener(() -> onCollapseSlideEnd(tween, onFinish));
            animators.add(tween);

            tween.start();
            return;
        }

        // The main view shrinks to the peek height (120 or 60 dp) while targetView fades out.
        // These end callbacks do not wait for the list to empty, so onFinish runs when the first
        // of these tweens ends, and isFinishing stops it from running again.
        fadeOutMainView(200);
        ViewPropertyTween slideTween = new ViewPropertyTween(mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, mainViewContainer.getHeight(), getBottomPeekHeight(), 100);
        slideTween.setInterpolator(accelerateInterpolator);
        slideTween.setOnEndListener(() -> onMainHeightEnd(slideTween, onFinish));
        animators.add(slideTween);

        // Bottom container target: 90 or 138 dp from getHeaderHeight. On SDK 36 and above it also
        // adds either the octa margin or the navigation bar height minus the smallest margin.
        int mainButtonsHeight = getHeaderHeight();
        if (Build.VERSION.SDK_INT >= 36) {
            if (octaMarginEnabled) {
                mainButtonsHeight += (int) context.getResources().getDimension(R.dimen.octa_1_margin);
            } else {
                mainButtonsHeight += ScreenUtils.getNavigationBarHeight(context)
                        - (int) context.getResources().getDimension(R.dimen.smallest_margin);
            }
        }

        ViewPropertyTween slideTween1 = new ViewPropertyTween(bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                bottomViewContainer.getHeight(), mainButtonsHeight, 100);
        slideTween1.setInterpolator(accelerateInterpolator);
        slideTween1.setOnEndListener(() -> onMainBottomEnd(slideTween1, onFinish));
        animators.add(slideTween1);

        // The crew container is only opened to crewView's measured height when a crew type still
        // has to be chosen for the current template setting; otherwise it keeps its current
        // height.
        boolean templateSelected = OrderFacade.getInstance().isPreOrderTemplateOn();
        boolean needsSetDraraRex = DraraRexManager.getInstance().needsCrewTypeSelection(templateSelected);
        if (needsSetDraraRex) {
            ViewPropertyTween slideTween2 = new ViewPropertyTween(draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                    draraRexViewContainer.getHeight(), ViewAnimations.measureHeight(crewView), 100);
            slideTween2.setInterpolator(accelerateInterpolator);
            slideTween2.setOnEndListener(() -> onMainDraraRexEnd(slideTween2, onFinish));
            animators.add(slideTween2);
            slideTween2.start();
        }

        slideTween.start();
        slideTween1.start();
    }

    public final void animateExpanded(final ViewPropertyTween.EndListener onFinish) {
        this.isFinishing = false;
        // From BOTTOM_POSITION the whole menu slides in from off screen over 250 ms while
        // targetView fades from 0 to 1. onFinish runs once, after both tweens have ended.
        if (anchorPosition == DragPosition.BOTTOM_POSITION) {
            ViewPropertyTween fadeTween = targetView != null ? new ViewPropertyTween(targetView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 250) : null;
            if (fadeTween != null) {
                fadeTween.setOnEndListener(() -> onExpandedFadeEnd(fadeTween, onFinish));
                fadeTween.setInterpolator(accelerateInterpolator);
            }
            // Sets alpha to 0 before the fade starts, so the first frame matches the tween's start
            // value even without a fade tween.
            if (targetView != null) targetView.setAlpha(0);

            ViewPropertyTween moveTween = new ViewPropertyTween(allMenuContainer, ViewAnimations.ViewProperty.MARGIN_BOTTOM, hiddenOffset, 0, 250);
            moveTween.setInterpolator(accelerateInterpolator);
            moveTween.setOnEndListener(() -> onExpandedSlideEnd(moveTween, onFinish));

            if (fadeTween != null) {
                animators.add(fadeTween);
                fadeTween.start();
            }
            animators.add(moveTween);
            moveTween.start();
        } else {

            // The transition takes 300 ms when coming from PRE_SCREEN and 200 ms otherwise; the
            // same rule sets the top fade duration below.
            int mainViewHeightAnimationDuration = currentState == State.PRE_SCREEN ? 300 : 200;
            fadeOutMainView(mainViewHeightAnimationDuration);
            // Starts from the measured height rather than getHeight and ends at collapsedHeight.
            ViewPropertyTween heightTween = new ViewPropertyTween(mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), collapsedHeight, mainViewHeightAnimationDuration);
            heightTween.setInterpolator(accelerateInterpolator);
            // onPreHeightEnd and onPreAlphaEnd neither wait for the list to empty nor set
            // isFinishing, so onFinish can run at the end of each of these two tweens.
            heightTween.setOnEndListener(() -> onPreHeightEnd(heightTween, onFinish));
            heightTween.start();
            animators.add(heightTween);

            int topViewAlphaAnimationDuration = currentState == State.PRE_SCREEN ? 300 : 200;
            ViewPropertyTween fadeInTween = new ViewPropertyTween(topViewContainer, ViewAnimations.ViewProperty.ALPHA, 0, 1, topViewAlphaAnimationDuration);
            fadeInTween.setInterpolator(accelerateInterpolator);
            fadeInTween.setOnEndListener(() -> onPreAlphaEnd(fadeInTween, onFinish));
            fadeInTween.start();
            animators.add(fadeInTween);
        }
    }

    /**
     * Mirror of the bottom branch of animateExpanded: targetView fades from 1 to 0 while the menu
     * margin moves from 0 to hiddenOffset over 250 ms. onFinish runs after both end and the list
     * is empty.
     */
    public final void animateCollapse(final ViewPropertyTween.EndListener onFinish) {
        this.isFinishing = false;
        ViewPropertyTween fadeTween = targetView != null ? new ViewPropertyTween(targetView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 250) : null;
        if (fadeTween != null) {
            fadeTween.setOnEndListener(() -> onCollapseEnd(fadeTween, onFinish));
            fadeTween.setInterpolator(accelerateInterpolator);
        }
        if (targetView != null) targetView.setAlpha(1);

        ViewPropertyTween slideTween = new ViewPropertyTween(allMenuContainer, ViewAnimations.ViewProperty.MARGIN_BOTTOM, 0, hiddenOffset, 250);
        slideTween.setInterpolator(accelerateInterpolator);
        slideTween.setOnEndListener(() -> onCollapseSlideEnd(slideTween, onFinish));

        if (fadeTween != null) {
            animators.add(fadeTween);
            fadeTween.start();
        }
        slideTween.start();
        animators.add(slideTween);
    }

    /**
     * Cancels every tracked tween and empties the list, which lets canStartAnimation and the
     * emptiness guards pass again.
     */
    public void cancelAnimations() {
        if (!animators.isEmpty()) {
            for (ViewPropertyTween animator : animators) {
                if (animator != null) {
                    animator.cancelAnimation();
                }
            }
            animators.clear();
        }
    }

    /**
     * Reuses an existing tracker by clearing it, so earlier samples never leak into a new gesture.
     */
    public final void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Setting the field to null after recycle is what ensureVelocityTracker relies on to obtain a
     * fresh tracker next time.
     */
    public final void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Used as the end listener of the upward snap in animateFinishDrag; it reports onMenuExpanded.
     */
    public static void notifyFinish(@Nullable MainMenuListener listener) {
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    /**
     * True when moving down, not anchored at PRE_POSITION, and offset has been reached, either by
     * the list top corrected for this event's movement or by the raw finger Y. For example, with
     * lastRawY 500 and y 520, delta is -20, so a top of 300 is compared as 320.
     */
    public final boolean isMoveDownFinish(MotionEvent event, View mainMenuListLayout) {
        int y = (int) event.getRawY();
        int delta = lastRawY - y;

        return moveDirection == MoveDirection.MOVE_DOWN
                && anchorPosition != DragPosition.PRE_POSITION
                && (offset <= mainMenuListLayout.getTop() - delta || offset <= y);
    }

    /**
     * Upper counterpart: moving up and headerOffset reached by the corrected top or the raw Y. The
     * direction condition alone stops it from overlapping with isMoveDownFinish.
     */
    public final boolean isMoveUpFinish(MotionEvent event, View mainMenuListLayout) {
        int y = (int) event.getRawY();
        int delta = lastRawY - y;

        return moveDirection == MoveDirection.MOVE_UP && (headerOffset >= mainMenuListLayout.getTop() - delta || headerOffset >= y);
    }

    /**
     * Decides where the menu settles after release. It gives UNKNOWN when no drag happened,
     * otherwise it checks for a fling, and failing that it uses position thresholds.
     */
    public void computeFinishAction(View mainMenuActivityContainer, View mainMenuListLayout) {
        if (!isDragging) {
            finishAction = FinishAction.UNKNOWN;
            return;
        }
        // A fling at 4000 px/s or faster in the direction of travel decides the result without
        // looking at position.
        if (moveDirection == MoveDirection.MOVE_DOWN && yVelocity >= 4000.0F) {
            finishAction = FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP && yVelocity <= -4000.0F) {
            finishAction = FinishAction.MOVE_UP;
        } else {
            if (anchorPosition != DragPosition.PRE_POSITION) {
                int top = mainMenuListLayout.getTop();
                // Example: offset 1000 and headerOffset 200 give 800. Moving down, a top of 250 is
                // below 280 and gives MOVE_UP, while 300 gives MOVE_DOWN. Moving up, a top of 700
                // is above 680 and gives MOVE_DOWN, while 600 gives MOVE_UP.
                int hiddenDistance = offset - headerOffset;

                if (moveDirection == MoveDirection.MOVE_DOWN) {
                    if (top < hiddenDistance * 0.35) {
                        finishAction = FinishAction.MOVE_UP;
                    } else {
                        finishAction = FinishAction.MOVE_DOWN;
                    }
                } else if (moveDirection == MoveDirection.MOVE_UP) {
                    if (top > hiddenDistance * 0.85) {
                        finishAction = FinishAction.MOVE_DOWN;
                    } else {
                        finishAction = FinishAction.MOVE_UP;
                    }
                } else {
                    finishAction = FinishAction.UNKNOWN;
                }
            } else {
                // At PRE_POSITION it compares the stored tag height with the space from the list
                // top to the container bottom. Tag 600, container 1800 and top 1100 give 700, a
                // difference of 100, so the result is MOVE_DOWN; a difference over 200 gives
                // MOVE_UP.
                int mainViewContainerHeight = getTagHeight(mainMenuListLayout);
                int bottomMenuHeight = mainMenuActivityContainer.getHeight() - mainMenuListLayout.getTop();
                if (Math.abs(mainViewContainerHeight - bottomMenuHeight) > 200) {
                    finishAction = FinishAction.MOVE_UP;
                } else {
                    finishAction = FinishAction.MOVE_DOWN;
                }
            }
        }

    }

    public final void startDragTracking(@Nullable MainMenuListener listener) {
        // The listener hears onMenuDragStarted only on the first move of a gesture; resetDragState
        // clears the flag.
        if (!isDragging) {
            isDragging = true;
            if (listener != null) {
                listener.onMenuDragStarted();
            }
        }
    }

    /**
     * Grows the height by how far the finger rose since the last event and clamps it at 0.
     * Measured 400, lastRawY 600 and rawY 570 give 430; moving down shrinks it.
     */
    public final void resizeByTouch(final MotionEvent event, final View mainMenuListLayout) {
        int rawY = (int) event.getRawY();
        int newHeight = Math.max(mainMenuListLayout.getMeasuredHeight() + (lastRawY - rawY), 0);

        ViewGroup.LayoutParams params = mainMenuListLayout.getLayoutParams();
        params.height = newHeight;
        mainMenuListLayout.setLayoutParams(params);
        mainMenuListLayout.requestLayout();
    }

    public final void updateAlphas(final View mainMenuLayout,
                              final View mainMenuListLayout,
                              final View typesSwitcherContainer,
                              final View bottomLayout,
                              ScreenState state) {
        // Float division: a top of 0 gives Infinity, or NaN when headerOffset is also 0, rather
        // than an exception. With headerOffset 200 and top 400 the alpha is 0.5.
        float alpha = (float) headerOffset / mainMenuListLayout.getTop();
        // Без направления движения используется неограниченное значение
        float alphaForSelectDraraRex = alpha;
        alpha = Math.min(Math.max(alpha, 0.0f), 1.0f);
        if (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN) {
            alphaForSelectDraraRex = 1 - alpha;
        }
        // The value is passed through the inherited adjustFraction after direction handling and
        // before it is applied.
        alphaForSelectDraraRex = adjustFraction(alphaForSelectDraraRex);

        mainMenuLayout.setAlpha(alpha);
        if (mainMenuLayout.getVisibility() != View.VISIBLE) mainMenuLayout.setVisibility(View.VISIBLE);
        if (typesSwitcherContainer.getVisibility() != View.VISIBLE) typesSwitcherContainer.setVisibility(View.VISIBLE);
        typesSwitcherContainer.setAlpha(alphaForSelectDraraRex);

        // Assumes the list layout is a ViewGroup; its first child decides both the
        // additional-group branch and the fade below.
        View mainViewBye = ((ViewGroup) mainMenuListLayout).getChildAt(0);
        if (state.active) {
            if (bottomLayout.getVisibility() != View.VISIBLE) bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.setAlpha(alphaForSelectDraraRex);
        } else if (bottomLayout instanceof MainMenuTabsAndButtonView && state.addressSelectionEnabled && !(mainViewBye instanceof CrewGroupDetailInfoPagerView)) {
            View additionalButtonGroup = ((MainMenuTabsAndButtonView) bottomLayout).getAdditionalGroup();
            if (additionalButtonGroup.getVisibility() != View.VISIBLE) additionalButtonGroup.setVisibility(View.VISIBLE);
            additionalButtonGroup.setAlpha(alphaForSelectDraraRex);
        }

        if (mainViewBye != null) {
            if (moveDirection == MoveDirection.MOVE_UP) {
                // Moving up, the child fades with (1 - alpha) * 0.45, so alpha 0.5 gives 0.225 and
                // the value never exceeds 0.45. Moving down, alpha / 0.85 reaches full opacity at
                // alpha 0.85.
                mainViewBye.setAlpha(Math.min(Math.max(1f * (1 - alpha) * 0.45f, 0.0f), 1.0f));
            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                mainViewBye.setAlpha(Math.min(Math.max(alpha / 0.85f, 0.0f), 1.0f));
            }
        }
    }

    public final void handleDrag(final MotionEvent event,
                            final View mainMenuListLayout,
                            final View mainMenuLayout,
                            final View typesSwitcherContainer,
                            final View bottomLayout,
                            ScreenState state) {
        // resizeByTouch reads the previous lastRawY, so lastRawY is updated only after both steps.
        resizeByTouch(event, mainMenuListLayout);
        updateAlphas(mainMenuLayout, mainMenuListLayout, typesSwitcherContainer, bottomLayout, state);
        lastRawY = (int) event.getRawY();
    }

    public final void resetDragState() {
        // -1 is the sentinel that makes handleTouchMove ignore moves until the next ACTION_DOWN
        // records a position.
        lastRawY = -1;
        isDragging = false;
        moveDirection = MoveDirection.NONE;
        yVelocity = 0;
    }

    public final void handleTouchMove(final MotionEvent event, final View mainMenuListLayout,
                                 final View mainMenuLayout,
                                 final View typesSwitcherContainer,
                                 final View bottomLayout,
                                 ScreenState state,
                                 @Nullable MainMenuListener listener) {
        // The upper limit is checked before the lower one. Reaching either one ends the drag,
        // reports it and drops the tracker; otherwise the layout follows the finger.
        if (lastRawY != -1) {
            if (isMoveUpFinish(event, mainMenuListLayout)) {
                onDragDownFinish(listener);
                recycleVelocityTracker();
                resetDragState();
            } else if (isMoveDownFinish(event, mainMenuListLayout)) {
                onDragUpFinish(listener);
                recycleVelocityTracker();
                resetDragState();
            } else {
                handleDrag(event, mainMenuListLayout, mainMenuLayout, typesSwitcherContainer, bottomLayout, state);
            }
        }
    }

    public final void onDragDownFinish(@Nullable MainMenuListener listener) {
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    public final void onDragUpFinish(@Nullable MainMenuListener listener) {
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    /**
     * Обрабатывает касания при перетаскивании главного меню.
     */
    public void onTouchEvent(ScreenState state, @Nullable MainMenuListener listener) {
        // Every container and every state view must be non-null, or the whole event is ignored,
        // including the ACTION_DOWN setup.
        if (state != null && state.touchEvent != null &&
                allMenuContainer != null && mainViewContainer != null && topViewContainer != null && draraRexViewContainer != null && bottomViewContainer != null
                && state.primaryView != null && state.secondaryView != null && state.tertiaryView != null && state.mode != null) {
            if (state.touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ensureVelocityTracker();
                velocityTracker.addMovement(state.touchEvent);
                // offset is the lower drag limit used by isMoveDownFinish and computeFinishAction;
                // it is computed on down and computed again on release.
                this.offset = computeTargetHeight(allMenuContainer, mainViewContainer, draraRexViewContainer, bottomViewContainer, state.secondaryView, state.primaryView, state.visible);
                lastRawY = (int) state.touchEvent.getRawY();
            } else if (state.touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (velocityTracker != null) {
                    // Velocity is read for the pointer that triggered this event, in pixels per
                    // second.
                    int pointerId = state.touchEvent.getPointerId(state.touchEvent.getActionIndex());
                    velocityTracker.addMovement(state.touchEvent);
                    velocityTracker.computeCurrentVelocity(1000);
                    yVelocity = velocityTracker.getYVelocity(pointerId);
                }
                startDragTracking(listener);
                updateMoveDirection(state.touchEvent);
                // mainViewContainer is the layout being resized, topViewContainer the one faded by
                // alpha, primaryView the switcher and secondaryView the bottom layout.
                handleTouchMove(state.touchEvent, mainViewContainer, topViewContainer, state.primaryView, state.secondaryView, state, listener);
            } else if (state.touchEvent.getAction() == MotionEvent.ACTION_UP || state.touchEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                recycleVelocityTracker();
                // The order matters: offset must be fresh for computeFinishAction, and
                // resetDragState must come last because animateFinishDrag still reads lastRawY
                // through the finish checks.
                this.offset = computeTargetHeight(allMenuContainer, mainViewContainer, draraRexViewContainer, bottomViewContainer, state.secondaryView, state.primaryView, state.visible);
                computeFinishAction(allMenuContainer, mainViewContainer);
                animateFinishDrag(state.touchEvent, allMenuContainer, topViewContainer, mainViewContainer, draraRexViewContainer, bottomViewContainer, listener, 200);
                resetDragState();
            }
        }
    }

    /**
     * Returns the list height limit that drags use as offset, in pixels.
     */
    public final int computeTargetHeight(View mainMenuActivityContainer, View mainMenuListLayout,
                                    View mainMenuGroupButtonsView, View rightLayout, View screen,
                                    View typesSwitcherContainer, boolean visible) {
        // When hidden and not at PRE_POSITION: container height minus peek minus both measured or
        // tagged heights. For example 1800 - 360 - 300 - 200 = 940. At PRE_POSITION the list's tag
        // height is used instead, and when visible the right layout term is left out.
        if (!visible) {
            return (anchorPosition != DragPosition.PRE_POSITION) ?
                    (mainMenuActivityContainer.getMeasuredHeight() - getBottomPeekHeight() -
                            getMeasuredOrTagHeight(mainMenuGroupButtonsView, typesSwitcherContainer) -
                            getMeasuredOrTagHeight(rightLayout, screen)
                    ) :
                    getTagHeight(mainMenuListLayout);
        } else {
            return mainMenuActivityContainer.getMeasuredHeight() - getBottomPeekHeight() - getMeasuredOrTagHeight(mainMenuGroupButtonsView, typesSwitcherContainer);
        }
    }

    public final int getHeaderHeight() {
        // 138 dp when crew sharing is on and a crew is available, otherwise 90 dp.
        if (OrderFacade.getInstance().isCrewSharingOn() && OrderFacade.getInstance().isCrewAvailable()) {
            return ScreenUtils.dpToPx(138);
        }
        return ScreenUtils.dpToPx(90);
    }

    /**
     * Reads a height stored as a view tag; a parse failure is logged and 0 is returned.
     */
    public int getTagHeight(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return 0;
    }

    /**
     * Uses the measured height and falls back to secondaryView's tag only when the measurement is
     * 0. A non-numeric tag is logged and leaves 0.
     */
    public int getMeasuredOrTagHeight(View view, View secondaryView) {
        int result = view.getMeasuredHeight();
        if (result == 0 && secondaryView != null) {
            Object tag = secondaryView.getTag();
            if (tag != null) {
                try {
                    result = Integer.parseInt(tag.toString());
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            } else {
                result = 0;
            }
        }

        return result;
    }

    public int getBottomPeekHeight() {
        // 120 dp when an order can be created now, otherwise 60 dp.
        return OrderFacade.getInstance().canCreateOrderNowAsync() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }

    /**
     * Skipped when there is no targetView or it is already transparent. The tween is tracked, so
     * it counts toward emptiness checks, but its own end only untracks it.
     */
    public final void fadeOutMainView(int duration) {
        if (targetView != null && targetView.getAlpha() != 0) {
            ViewPropertyTween tween = new ViewPropertyTween(targetView, ViewAnimations.ViewProperty.ALPHA, 1, 0, duration);
            tween.start();
            animators.add(tween);
            tween.setOnEndListener(() -> onFadeOutEnd(tween));
        }
    }

    public void setAnchorPosition(DragPosition position) {
        anchorPosition = position;
    }

    @NonNull
    public DragPosition getAnchorPosition() {
        return anchorPosition;
    }

    public void setMaxHeight(int maxHeight){
        this.maxHeight = maxHeight;
    }

    /**
     * Runs only while no tweens are tracked. Over 100 ms it shrinks the main view by the tabs
     * height, grows the bottom container from 0 to the same height, and fades in the tabs view and
     * fadeView. With a main view of 900 and tabs of 150 the main view ends at 750.
     */
    public void animateHideButtons(MainMenuTabsAndButtonView mainMenuTabsAndButtonView, View fadeView, @Nullable ViewPropertyTween.EndListener onFinish) {
        if (mainViewContainer == null || bottomViewContainer == null || mainMenuTabsAndButtonView == null) {
            return;
        }
        if (animators.isEmpty()) {
            this.isFinishing = false;
            // Measured height, or the first child's tag when the main view has not been measured
            // yet.
            int mainViewHeight = getMeasuredOrTagHeight(mainViewContainer, mainViewContainer.getChildAt(0));
            int mainTabsHeight = mainMenuTabsAndButtonView.getWithoutButtonsViewHeight();
            ViewPropertyTween tween = new ViewPropertyTween(mainViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                    mainViewHeight, mainViewHeight - mainTabsHeight, 100);
            tween.setOnEndListener(() -> onButtonsHeightEnd(tween, onFinish));

            ViewPropertyTween fadeTween = fadeView != null ? new ViewPropertyTween(fadeView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 100) : null;
            if (fadeTween != null) {
                fadeTween.setOnEndListener(() -> onButtonsAlphaEnd(fadeTween, onFinish));
            }

            ViewPropertyTween tween1 = new ViewPropertyTween(bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT, 0, mainTabsHeight, 100);
            tween1.setOnEndListener(() -> onButtonsBottomEnd(tween1, onFinish));

            ViewPropertyTween tween2 = new ViewPropertyTween(mainMenuTabsAndButtonView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 100);
            tween2.setOnEndListener(() -> onButtonsViewAlphaEnd(tween2, onFinish));

            animators.add(tween);
            tween.start();

            animators.add(tween1);
            tween1.start();

            animators.add(tween2);
            tween2.start();

            if (fadeTween != null) {
                animators.add(fadeTween);
                fadeTween.start();
            }
        }
    }

    /**
     * The snap tweens here are not added to animators, so cancelAnimations does not stop them and
     * they do not block canStartAnimation.
     */
    public final void animateFinishDrag(MotionEvent event, View mainMenuActivityContainer,
                                   View headerLayout, View mainMenuListLayout,
                                   View mainMenuGroupButtonsView, View rightLayout,
                                   @Nullable MainMenuListener listener,
                                   int animationTime) {

        Context context = ObsavanApplication.instance();

        // The snap takes half the given time: 200 gives 100 ms.
        int duration = animationTime / 2;
        int mainMenuActivityContainerHeight = mainMenuActivityContainer.getMeasuredHeight();
        int mainMenuListLayoutHeight = mainMenuListLayout.getMeasuredHeight();
        int actionLayoutHeight = mainMenuGroupButtonsView.getMeasuredHeight();
        int bottomLayoutHeight = rightLayout.getMeasuredHeight();

        ViewPropertyTween tween = null;
        ViewPropertyAnimator animator = null;
        // Snaps up only when the upper limit has not already been reached by this event.
        if (finishAction == FinishAction.MOVE_UP && !isMoveUpFinish(event, mainMenuListLayout)) {
            int mainHeaderHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            int mainMenuListTopCornerRadius = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            // Space left below the small header, corner radius, button row and bottom layout. For
            // example 1800 - 100 - 30 - 200 - 150 = 1320, plus 30 back when the first child is the
            // crew detail pager.
            int targetListHeight = mainMenuActivityContainerHeight -
                    mainHeaderHeight - mainMenuListTopCornerRadius -
                    actionLayoutHeight -
                    bottomLayoutHeight +
                    ((((FrameLayout) mainMenuListLayout).getChildAt(0) instanceof CrewGroupDetailInfoPagerView) ?
                            mainMenuListTopCornerRadius : 0);

            // The list only grows here; if it is already at least this tall, nothing animates and
            // no listener is called.
            if (mainMenuListLayoutHeight < targetListHeight) {
                tween = new ViewPropertyTween(mainMenuListLayout, ViewAnimations.ViewProperty.HEIGHT,
                        mainMenuListLayoutHeight, targetListHeight, duration);
                tween.setOnEndListener(() -> notifyFinish(listener));
                animator = headerLayout.animate().alpha(1).setDuration(duration);
            }

        } else if (finishAction == FinishAction.MOVE_DOWN && !isMoveDownFinish(event, mainMenuListLayout)) {
            int targetListHeight;
            // Away from PRE_POSITION the list returns to the height left after offset and the two
            // bars; at PRE_POSITION it returns to its tag height.
            if (anchorPosition != DragPosition.PRE_POSITION) {
                targetListHeight = mainMenuActivityContainer.getMeasuredHeight() - offset - actionLayoutHeight - bottomLayoutHeight;
            } else {
                targetListHeight = getTagHeight(mainMenuListLayout);
            }

            if (mainMenuListLayoutHeight > targetListHeight) {
                tween = new ViewPropertyTween(mainMenuListLayout, ViewAnimations.ViewProperty.HEIGHT,
                        mainMenuListLayoutHeight, targetListHeight, duration);
                tween.setOnEndListener(() -> onFinishDragDown(listener));
                animator = headerLayout.animate().alpha(0).setDuration(duration);
            }
        } else {
            // Reached when the limit was already hit on release, or for UNKNOWN, which reports
            // nothing. Otherwise it reports directly without animating.
            if (finishAction == FinishAction.MOVE_UP) {
                if (listener != null) {
                    listener.onMenuExpanded();
                }
            } else if (finishAction == FinishAction.MOVE_DOWN) {
                if (listener != null) {
                    listener.onMenuCollapsed();
                }
            }
        }

        if (tween != null) {
            tween.start();
        }
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Untracks the tween but leaves isFinishing unset, so the paired alpha callback can also call
     * onFinish.
     */
    public final void onPreHeightEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && !isFinishing) {
            onFinish.onEnd();
        }
    }

    public final void onPreAlphaEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && !isFinishing) {
            onFinish.onEnd();
        }
    }

    /**
     * Calls onFinish once, only after the final tracked tween has ended; the flag blocks any later
     * call in the same run.
     */
    public final void onCollapseEnd(ViewPropertyTween animation, ViewPropertyTween.EndListener onFinish) {
        animators.remove(animation);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onCollapseSlideEnd(ViewPropertyTween animation, ViewPropertyTween.EndListener onFinish) {
        animators.remove(animation);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onExpandedFadeEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onExpandedSlideEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    /**
     * Calls onFinish on the first main-screen tween to end, without waiting for the others, and
     * sets the flag so later ends stay silent.
     */
    public final void onMainHeightEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onMainBottomEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onMainDraraRexEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    /**
     * Pre-screen callbacks wait until all three tweens have ended before calling onFinish once.
     */
    public final void onMainScreenHeightEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onMainScreenBottomEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onMainScreenDraraRexEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    /**
     * Button callbacks share one rule: onFinish runs once, after the last of up to four tweens
     * ends.
     */
    public final void onButtonsHeightEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onButtonsAlphaEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onButtonsBottomEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    public final void onButtonsViewAlphaEnd(ViewPropertyTween tween, ViewPropertyTween.EndListener onFinish) {
        animators.remove(tween);

        if (onFinish != null && animators.isEmpty() && !isFinishing) {
            isFinishing = true;
            onFinish.onEnd();
        }
    }

    /**
     * After a downward snap it reports a return to the pre-screen when anchored at PRE_POSITION,
     * otherwise a collapse.
     */
    public final void onFinishDragDown(@Nullable MainMenuListener listener) {
        if (listener != null) {
            if (anchorPosition == DragPosition.PRE_POSITION) {
                listener.onMenuReturnedToPreScreen();
            } else {
                listener.onMenuCollapsed();
            }
        }

    }

    /**
     * Only untracks the fade; it never calls onFinish.
     */
    public final void onFadeOutEnd(ViewPropertyTween animation) {
        animators.remove(animation);
    }

    /**
     * A transition may start only when every container exists, the target differs from the current
     * state, and no tween is tracked.
     */
    public final boolean canStartAnimation() {
        return allMenuContainer != null &&
                topViewContainer != null &&
                mainViewContainer != null &&
                draraRexViewContainer != null &&
                bottomViewContainer != null &&
                currentState != null &&
                targetState != null &&
                currentState != targetState &&
                animators.isEmpty();
    }
}
