/*
 * Static view helpers for the app's animations and layout changes. Most animation methods
 * null-check their views and hand off to other animation classes, passing fixed values of 200 and
 * 100 and reading order and multi-stop flags at call time. The layout setters edit the view's
 * layout params in place, set them back and request a layout. The class also measures views, runs
 * an endless gradient color pulse and builds ViewPropertyTween objects that callers start
 * themselves.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;

import app.ui.state.ColorAnimations;
import app.order.OrderFacade;
import jaldato.JaldaToRepository;

/**
 * Animation handlers for views
 */
public abstract class ViewAnimations {

    public static void applyAlpha(@Nullable View view, @FloatRange(from = 0.0, to = 1.0) float targetAlpha) {
        // A null view is checked, and the call does nothing. No
        // animation starts when alpha already equals the target.
        if (view != null && view.getAlpha() != targetAlpha) {
            ColorAnimations.animateAlpha(view, targetAlpha);
        }
    }

    public static void applyTextColor(@NonNull TextView view, @ColorInt int startColor, @ColorInt int endColor) {
        // Equal colors start nothing, and the null check holds despite the annotation.
        if (view == null || startColor == endColor) {
            return;
        }
        ColorAnimations.animateTextColor(view, startColor, endColor);
    }

    public static void applyColor(@Nullable View view, @ColorInt int startColor, @ColorInt int endColor) {
        // Skipped for a null view or when the start and end colors match.
        if (view != null && startColor != endColor) {
            ColorAnimations.animateBackgroundColor(view, startColor, endColor);
        }
    }

    public static void animateTextIn(
            @NonNull TextView firstPart,
            @NonNull TextView secondPart,
            @Nullable ViewPropertyTween.EndListener endAction,
            int duration
    ) {
        // If either part is null the end action never runs, so callers waiting on it keep waiting.
        if (firstPart != null && secondPart != null) {
            TextViewFadeAnimations.fadeInTextViews(firstPart, secondPart, endAction, duration);
        }
    }

    public static void animateTextOut(
            @NonNull TextView firstPart,
            @NonNull TextView secondPart,
            ViewPropertyTween.EndListener endAction,
            int duration
    ) {
        // As with animateTextIn, null parts mean the end action never runs.
        if (firstPart != null && secondPart != null) {
            TextViewFadeAnimations.fadeOutTextViews(firstPart, secondPart, endAction, duration);
        }
    }

    public static void fitHeightToContent(@Nullable View view) {
        // Sets the height to the view's measured height, so the height becomes fixed rather than
        // wrap-content and won't follow later content changes.
        setHeightWithExtra(view, 0);
    }

    public static void wrapContentHeight(@Nullable View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // Unlike setHeight, this can store the negative WRAP_CONTENT constant.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Setting the params again and requesting a layout makes the change take effect on
                // the next layout pass.
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    public static void setHeightWithExtra(@Nullable View view, int extraSpace) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // Example: a view measuring 180 with extraSpace 20 gets a height of 200, and a
                // failed measure gives just extraSpace.
                params.height = measureHeight(view) + extraSpace;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    public static void setHeight(@Nullable View view, int height) {
        // Negative heights are ignored, so MATCH_PARENT and WRAP_CONTENT cannot be set here; zero
        // is allowed.
        if (view != null && height >= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = height;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    public static void setWidth(@Nullable View view, int width) {
        // The same rule as setHeight applies: negative widths, including the layout constants, are
        // ignored.
        if (view != null && width >= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.width = width;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    public static void setMargin(View view, int margin, MarginSide side) {
        if (view != null && side != null) {
            // The layout params must be MarginLayoutParams for the cast to succeed.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (params != null) {
                switch (side) {
                    // START and END write the absolute left and right margins, not the relative
                    // start and end ones.
                    case START:
                        params.leftMargin = margin;
                        break;
                    case TOP:
                        params.topMargin = margin;
                        break;
                    case END:
                        params.rightMargin = margin;
                        break;
                    case BOTTOM:
                        params.bottomMargin = margin;
                        break;
                    default:
                        break;
                }
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    public static void setBottomGravity(@Nullable View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Only views inside a FrameLayout get bottom gravity; other params are left untouched.
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.BOTTOM;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    public static void collapseHeight(@Nullable View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // Visibility is not changed; the view simply takes no vertical space.
                params.height = 0;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    /** Cancels the view's running property and view animations, leaving it where it is. */
    public static void stopAnimation(@Nullable View view) {
        if (view != null) {
            view.animate().cancel();
            view.clearAnimation();
        }
    }

    public static void animateTabsTransition(
            @NonNull View infoLayout,
            @NonNull View addressesLayout,
            @NonNull View mainLayoutBackground,
            @NonNull View[] additionalLayouts,
            @NonNull View commentAndTabletParametersLayout,
            @NonNull View buttonsAndMenuLayout,
            @Nullable View crewFrameLayout,
            @NonNull View jaldaToLayoutTemplate,
            int paddingBottom,
            int topPadding,
            int tempBaseExtra,
            @Nullable ViewPropertyTween.EndListener endListener
    ) {
        // Only these four views are null-checked, and the rest go to BottomPanelAnimations as
        // given.
        if (infoLayout != null && addressesLayout != null && mainLayoutBackground != null && additionalLayouts != null) {
            // The menu mode is evaluated now, from the current order and multi-stop state.
            BottomPanelAnimations.hideMainLayout(
                    infoLayout,
                    addressesLayout,
                    mainLayoutBackground,
                    additionalLayouts,
                    commentAndTabletParametersLayout,
                    buttonsAndMenuLayout,
                    paddingBottom,
                    topPadding,
                    crewFrameLayout,
                    jaldaToLayoutTemplate,
                    endListener,
                    200,
                    100,
                    isMenuLayoutMode(),
                    tempBaseExtra
            );
        }
    }

    public static void animatePin(
            @NonNull View ivPin,
            @NonNull View tvPinText,
            @NonNull View infoLayout,
            @NonNull View addressesLayout,
            @NonNull View mainLayoutBackground,
            @NonNull View commentAndTabletParametersLayout,
            int pinBounceOffset,
            int screenOffset,
            @Nullable PinView.PinViewCallback callback
    ) {
        // Nothing runs, and the callback is not invoked, when any of these views is null.
        if (ivPin != null && tvPinText != null && infoLayout != null
                && addressesLayout != null && mainLayoutBackground != null && commentAndTabletParametersLayout != null) {
            ScreenSwitchAnimations.animateHideAll(
                    ivPin,
                    tvPinText, infoLayout,
                    addressesLayout,
                    mainLayoutBackground,
                    commentAndTabletParametersLayout,
                    pinBounceOffset,
                    screenOffset,
                    callback
            );
        }
    }

    public static void animateMenuItem(
            @NonNull MainMenuTabsAndButtonView menuButtons,
            @NonNull View backgroundView,
            @Nullable View statusViewsLayout,
            boolean showStatus,
            int baseOffset
    ) {
        // A null statusViewsLayout is passed through, so only the menu and background are required
        // here.
        if (menuButtons != null && backgroundView != null) {
            BottomPanelAnimations.collapseAdditionalGroup(
                    menuButtons,
                    backgroundView,
                    statusViewsLayout,
                    showStatus,
                    200,
                    100,
                    baseOffset
            );
        }
    }

    public static void animateMenuTransition(
            @NonNull View infoLayout,
            @NonNull View addressesLayout,
            @NonNull View commentAndTabletParametersLayout,
            @NonNull View[] additionalLayouts,
            @NonNull View mainLayoutBackground,
            @NonNull View commentAndTabletParametersLayout2,
            @Nullable View buttonsAndMenuLayout,
            @Nullable View crewFrameLayout,
            @NonNull View jaldaToLayoutTemplate,
            int extraOffset,
            int minOffset,
            @Nullable ViewPropertyTween.EndListener endAction
    ) {
        if (infoLayout != null && addressesLayout != null && commentAndTabletParametersLayout != null && additionalLayouts != null) {
            // The menu mode and the multi-stop flag are read when the transition starts, so a
            // later change in order state affects only the next call.
            BottomPanelAnimations.showMainLayout(
                    infoLayout,
                    addressesLayout,
                    commentAndTabletParametersLayout,
                    additionalLayouts,
                    mainLayoutBackground,
                    commentAndTabletParametersLayout2,
                    buttonsAndMenuLayout,
                    crewFrameLayout,
                    jaldaToLayoutTemplate,
                    extraOffset,
                    endAction,
                    200,
                    100,
                    isMenuLayoutMode(),
                    JaldaToRepository.getInstance().isMultiStopEnabled(),
                    minOffset
            );
        }
    }

    public static void animateMenuOut(
            @NonNull MainMenuTabsAndButtonView menuView,
            @NonNull View backgroundView,
            @Nullable View statusViewsLayout,
            int baseOffset
    ) {
        if (menuView != null && backgroundView != null) {
            // Uses the same fixed 200 and 100 as animateMenuItem.
            BottomPanelAnimations.expandAdditionalGroup(
                    menuView,
                    backgroundView,
                    statusViewsLayout,
                    200,
                    100,
                    baseOffset
            );
        }
    }

    public static void animatePinFade(
            @NonNull View ivPin,
            @NonNull View tvPinText,
            @NonNull View additionalLayouts,
            @NonNull View mainLayoutBackground,
            int bottomMargin2,
            int topMargin,
            @Nullable PinView.PinViewCallback callback
    ) {
        // Only four views are null-checked here, against six in animatePin.
        if (ivPin != null && tvPinText != null && additionalLayouts != null && mainLayoutBackground != null) {
            ScreenSwitchAnimations.animateShowAll(
                    ivPin,
                    tvPinText,
                    additionalLayouts,
                    mainLayoutBackground,
                    bottomMargin2,
                    topMargin,
                    callback
            );
        }
    }

    public static int measureHeight(@Nullable View view) {
        int height = 0;
        if (view != null) {
            // Both dimensions are measured AT_MOST 2000 px, so the result ignores the parent's
            // real width and is capped at 2000; a view wanting 2400 reports at most 2000. Any
            // exception yields 0.
            try {
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
                );
                height = view.getMeasuredHeight();
            } catch (Exception ignored) { }
        }
        return height;
    }

    public static int measureWidth(@Nullable View view) {
        int width = 0;
        if (view != null) {
            try {
                // Measured with the same 2000 px AT_MOST bounds as measureHeight, giving 0 on any
                // exception.
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
                );
                width = view.getMeasuredWidth();
            } catch (Exception ignored) { }
        }
        return width;
    }

    public static int computeOffset(
            int topMargin,
            int panelHeight,
            int extra
    ) {
        return BottomPanelAnimations.calculateBottomPadding(topMargin, panelHeight, extra);
    }

    public static boolean isMenuLayoutMode() {
        // True when multi-stop is on or a crew is assigned. With recommended crew enabled, it is
        // also true when the pre-order template is on, or when crew sharing is on with no crew
        // available. Example: multi-stop off, recommended crew on and template on gives true. With
        // the template off and a crew available, it gives false unless a crew is assigned.
        OrderFacade orderManager = OrderFacade.getInstance();
        boolean multiStopActive = JaldaToRepository.getInstance().isMultiStopEnabled();

        return (!multiStopActive && orderManager.isRecommendedCrewEnabled() && !orderManager.isCrewAvailable() && orderManager.isCrewSharingOn())
                || (!multiStopActive && orderManager.isPreOrderTemplateOn() && orderManager.isRecommendedCrewEnabled())
                || multiStopActive
                || OrderFacade.getInstance().isCrewAssigned();
    }

    public static void updatePulseColors(
            @NonNull ArgbEvaluator aArgbEvaluator,
            @ColorInt int color,
            @NonNull GradientDrawable gradientDrawable,
            @NonNull ValueAnimator animation
    ) {
        // Builds a two-stop gradient from the animated fraction f. The first stop blends from
        // transparent 0 toward color, and the second from color back toward 0, so the colored end
        // swaps sides over one cycle. At f 0.5 both stops are the same half blend.
        gradientDrawable.setColors(new int[]{
                (Integer) aArgbEvaluator.evaluate(animation.getAnimatedFraction(), 0, color),
                (Integer) aArgbEvaluator.evaluate(animation.getAnimatedFraction(), color, 0)
        });
    }

    /** Stops the view's animation and gives it back its natural size, visibility and opacity. */
    public static void resetAnimation(@Nullable View view) {
        if (view != null) {
            stopAnimation(view);
            wrapContentHeight(view);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
        }
    }

    /** A view about to fade in starts transparent. */
    public static void prepareFadeIn(@Nullable View view) {
        if (view != null) {
            view.setAlpha(0f);
        }
    }

    public static void fadeIn(@Nullable View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // Shown before fading so that the alpha tween is visible; the tween runs from 0 to 1
            // over getDefaultDuration().
            createAnimator(view, ViewProperty.ALPHA, 0, 1, getDefaultDuration()).start();
        }
    }

    /** Rounds the corners of a view drawn on a GradientDrawable; other backgrounds stay as they are. */
    public static void setCornerRadius(@Nullable View view, int radius) {
        GradientDrawable background = getGradientBackground(view);
        if (background != null) {
            background.setCornerRadius(radius);
        }
    }

    @Nullable
    public static GradientDrawable getGradientBackground(@Nullable View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            // Returns null for any background that is not a GradientDrawable.
            if (background instanceof GradientDrawable) {
                return (GradientDrawable) background;
            }
        }
        return null;
    }

    @Nullable
    public static GradientDrawable getGradientDrawable(@Nullable ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Reads the image content, not the background, unlike getGradientBackground.
            if (drawable instanceof GradientDrawable) {
                return (GradientDrawable) drawable;
            }
        }
        return null;
    }

    @Nullable
    public static ValueAnimator startColorPulse(@Nullable Context context, @Nullable GradientDrawable gradientDrawable, @ColorRes int colorResId) {
        // Without a context or a drawable no pulse starts, and null is returned.
        if (context == null || gradientDrawable == null) {
            return null;
        }

        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        // The values run from 1 to 0 but are never read; updatePulseColors uses the animated
        // fraction, which grows from 0 to 1 each cycle.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(1000L);
        // Repeats without end, so the caller must keep the returned animator and cancel it. Each
        // one-second cycle restarts from the first frame.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());

        // The color is resolved once, when the pulse starts.
        @ColorInt int color = ContextCompat.getColor(context, colorResId);
        animator.addUpdateListener(animation -> updatePulseColors(argbEvaluator, color, gradientDrawable, animation));
        animator.start();

        return animator;
    }

    public static ViewPropertyTween createAnimator(
            @NonNull View view,
            ViewProperty type,
            int startValue,
            int endValue,
            int duration
    ) {
        // The tween is only built here; callers start it themselves, as the start2 calls elsewhere
        // in this package do.
        return new ViewPropertyTween(view, type, startValue, endValue, duration);
    }

    public static ViewPropertyTween initiateViewChange(@NonNull View view, ViewProperty type, int startValue, int endValue, int duration) {
        return createAnimator(view, type, startValue, endValue, duration);
    }

    public static int getDefaultDuration() {
        // Uses ViewTransitions2.getMediumIconSpacing() as the duration for fadeIn.
        return ViewTransitions2.getMediumIconSpacing();
    }

    /**
     * Names which layout or view property a ViewPropertyTween animates; MARGIN_LEFT is what
     * ObsavanSwitchAnimator uses to move its thumb.
     */
    public enum ViewProperty {
        MARGIN_TOP,
        MARGIN_LEFT,
        MARGIN_RIGHT,
        MARGIN_BOTTOM,
        WIDTH,
        HEIGHT,
        ALPHA;

        /**
         * Returns a new array in declaration order on each call.
         */
        public static ViewProperty[] allProperties() {
            return new ViewProperty[]{MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM, WIDTH, HEIGHT, ALPHA};
        }
    }

    /**
     * The sides accepted by setMargin, where START and END map to the absolute left and right
     * margins.
     */
    public enum MarginSide {
        START,
        TOP,
        END,
        BOTTOM;

        /**
         * Returns a new array per call, in declaration order.
         */
        public static MarginSide[] allSides() {
            return new MarginSide[]{START, TOP, END, BOTTOM};
        }
    }
}
