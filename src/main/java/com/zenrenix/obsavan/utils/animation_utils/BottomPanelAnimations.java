/*
 * Computes bottom spacing for the main menu from order state and resources, and drives the show
 * and hide animations of its bottom panels, additional group and margin layouts with
 * ViewPropertyTween chains. The multi-step methods hand off through end listeners: showMainLayout
 * fades out and then calls hideBottomPanels, whose scroll tween ends in restoreHeightsAndNotify;
 * hideMainLayout ends in fadeInMainLayout and then showViewsThenNotify; collapseAdditionalGroup
 * fades into collapseAdditionalPanel and then hideAndRestoreView. Two public static flags guard
 * re-entry into the show, hide, collapse and expand entry methods. Order state is read from the
 * OrderFacade, DraraRexManager and JaldaToRepository singletons, and getExtraBottomMarginPx also
 * clears OrderFacade's waiting flag, so the order of calls changes the values returned.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.ALPHA;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.HEIGHT;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.MARGIN_BOTTOM;

import app.order.OrderFacade;
import app.drararex.DraraRexManager;
import jaldato.JaldaToRepository;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.main_menu.ArrivalAddressViews;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;

public abstract class BottomPanelAnimations {

    /////////////////////////
    // Margins calculation //
    /////////////////////////

    public static int getExtraBottomMarginPx () {
        // Reading this value consumes the waiting flag: the first call while the flag is set
        // returns 0 and clears it, so the next call returns the full 60 dp margin. Callers that
        // call this twice in one pass, such as collapseAdditionalPanel and hideBottomPanels with
        // both margin layouts present, can get two different values.
        if (OrderFacade.getInstance().isWaitingFlag()) {
            OrderFacade.getInstance().setWaitingFlag(false);
            return 0;
        }
        // 60 dp is converted by hand with the display density and truncated to int; with density
        // 2.75 this gives 165 px.
        final Resources resources = ObsavanApplication.instance().getResources();
        return (int) (resources.getDisplayMetrics().density * 60);
    }

    /**
     * Returns 120 dp when an order can be created now, otherwise 60 dp; this is the first term of
     * calculateBottomPadding.
     */
    public static int getMainBottomOffsetPx () {
        return OrderFacade.getInstance().canCreateOrderNowAsync()
                ? ScreenUtils.dpToPx(120)
                : ScreenUtils.dpToPx(60);
    }

    /**
     * Height reserved for the auction view: auction_view_height plus normal_margin, plus either
     * the screen corner radius or the caller's extra margin. For example, with auction_view_height
     * 100 px, normal_margin 16 px and corner radius 24 px, a multi-stop order gives 140 px, while
     * a crew-available, non-preorder, single-stop order with extraBottomMarginPx 165 gives 281 px.
     */
    public static int calculateAuctionViewHeight (boolean isPreorderTemplate,
                                                  boolean isCrewAvailable,
                                                  boolean isMultiStopAvailable,
                                                  int extraBottomMarginPx) {
        final Resources resources = ObsavanApplication.instance().getResources();
        final int margin = (int)resources.getDimension(R.dimen.normal_margin);
        final int auctionViewHeight = (int)resources.getDimension(R.dimen.auction_view_height) + margin;

        // The extra bottom margin is used only in the plain case of crew available, no preorder
        // template and no multi-stop; any other combination falls back to the fixed corner radius.
        if (isMultiStopAvailable || isPreorderTemplate || !isCrewAvailable) {
            final int defaultMargin = (int)resources.getDimension(R.dimen.screen_default_corner_radius);
            return auctionViewHeight + defaultMargin;
        } else {
            return auctionViewHeight + extraBottomMarginPx;
        }
    }

    /**
     * Sums the bottom padding for the main screen from five parts: the main bottom offset, the
     * crew-type selector height when DraraRexManager asks for a selection, the auction space from
     * calculateAuctionViewHeight, the main screen corner radius and the caller's
     * auctionViewHeight. The auctionViewHeight argument is added as given, on top of the auction
     * space computed here.
     */
    public static int calculateBottomPadding (int extraBottomMarginPx, int draraRexHeight, int auctionViewHeight) {
        final Resources resources = ObsavanApplication.instance().getResources();

        final boolean isCrewAvailable = OrderFacade.getInstance().isCrewAvailable();
        final boolean isPreorderTemplate = OrderFacade.getInstance().isPreOrderTemplateOn();

        final boolean needsCrewTypeSelection = DraraRexManager.getInstance().needsCrewTypeSelection(isPreorderTemplate);
        final boolean isMultiStopAvailable = JaldaToRepository.getInstance().isMultiStopEnabled();

        int extraSpace = 0;
        // draraRexHeight counts only when the crew-type selector is needed; otherwise this term
        // adds nothing.
        if (needsCrewTypeSelection) {
            extraSpace = draraRexHeight;
        }

        final int auctionAdditionalSpace = calculateAuctionViewHeight(
                isPreorderTemplate, isCrewAvailable, isMultiStopAvailable,
                extraBottomMarginPx);
        final int topCornerRadius = (int)resources.getDimension(R.dimen.main_screen_default_corner_radius);

        return getMainBottomOffsetPx()
                + extraSpace
                + auctionAdditionalSpace
                + topCornerRadius
                + auctionViewHeight;
    }

    ///////////////////
    // BOTTOM PANELS
    ///////////////////
    public static boolean mIsBottomPanelIdle = true;
    /**
     * Re-entry guards: mIsMainLayoutIdle serves showMainLayout and hideMainLayout, and
     * mIsBottomPanelIdle just above serves collapseAdditionalGroup and expandAdditionalGroup. Each
     * method sets its flag false on entry and back to true at the end of its synchronous body,
     * right after starting the tweens, so the flag blocks only calls made while the body is
     * running, not calls made while the tweens still play.
     */
    public static boolean mIsMainLayoutIdle = true;

    /**
     * Fades mainLayout from 1 to 0 over draraRexAnimationDuration, then hideBottomPanels
     * collapses it and the related panels.
     */
    public static void showMainLayout(final View mainLayout,
                                      final View mainLayoutIndication,
                                      final View availableOptionsScroll,
                                      final View[] viewsToHide,
                                      final View draraRexContainerLeft,
                                      final View draraRexContainerRight,
                                      final View marginLayoutFirst,
                                      final View marginLayoutSecond,
                                      final View additionalGroup,
                                      int mainLayoutSuggestedHeight,
                                      final ViewPropertyTween.EndListener onEndListener,
                                      int animationDuration, int draraRexAnimationDuration,
                                      boolean isPreOrderTemplate,
                                      boolean isAdditionalGroup,
                                      final int extraBottomMarginPx) {
        // Returns at once when the flag is already false; otherwise claims it for the rest of this
        // body.
        if (mIsMainLayoutIdle) {
            mIsMainLayoutIdle = false;
        } else {
            return;
        }
        // Forces the layout visible and fully opaque so the fade runs from a shown state even if
        // an earlier animation left it hidden or part-faded.
        if (mainLayout.getAlpha() != 1) {
            mainLayout.setAlpha(1f);
        }
        if(mainLayout.getVisibility() != View.VISIBLE) {
            mainLayout.setVisibility(View.VISIBLE);
        }

        // Height is captured before any change; hideBottomPanels uses it as the start of the
        // height collapse and in its margin skip calculation.
        final int exCurrentHeight = mainLayout.getHeight();

        final ViewPropertyTween fadeOutAnimation = new ViewPropertyTween(mainLayout,
                ALPHA, 1, 0, draraRexAnimationDuration);

        // The collapse starts only after the fade ends, so the content disappears before the panel
        // begins to shrink.
        fadeOutAnimation.setOnEndListener(() -> {
            hideBottomPanels(mainLayout, viewsToHide, exCurrentHeight, animationDuration, mainLayoutIndication,
                    mainLayoutSuggestedHeight, availableOptionsScroll, onEndListener, draraRexContainerRight,
                    draraRexContainerLeft, draraRexAnimationDuration, isPreOrderTemplate, marginLayoutFirst, extraBottomMarginPx, additionalGroup, isAdditionalGroup, marginLayoutSecond);
        });

        fadeOutAnimation.start2();
        mIsMainLayoutIdle = true;
    }

    /**
     * Hides the content of mainLayout, animates its height and the indication, scroll and scroll
     * parent heights toward the suggested values, shrinks the crew-type containers to 0 and, when
     * the scroll parent tween ends, fades mainLayout back in through fadeInMainLayout, which then
     * shows viewsToHide and calls onEndListener.
     */
    public static void hideMainLayout(final View mainLayout,
                                      final View mainLayoutIndication,
                                      final View availableOptionsScroll,
                                      final View[] viewsToHide,
                                      final View draraRexContainerLeft,
                                      final View draraRexContainerRight,
                                      int mainLayoutSuggestedHeight,
                                      int mainLayoutIndicationSuggestedHeight,
                                      final View marginLayoutFirst,
                                      final View marginLayoutSecond,
                                      final ViewPropertyTween.EndListener onEndListener,
                                      int animationDuration, int draraRexAnimationDuration,
                                      boolean isPreOrderTemplate,
                                      final int extraBottomMarginPx) {
        if (mIsMainLayoutIdle) {
            mIsMainLayoutIdle = false;
        } else {
            return;
        }
        // INVISIBLE keeps the view in layout, so its height can still be animated while its
        // content is not drawn.
        mainLayout.setVisibility(View.INVISIBLE);

        // The main layout height runs from 0 up to mainLayoutSuggestedHeight.
        final ViewPropertyTween heightDecreasingAnimation = new ViewPropertyTween(mainLayout, HEIGHT,
                0, mainLayoutSuggestedHeight, animationDuration);

        final ViewPropertyTween indicationHeightDecreasingAnimation = new ViewPropertyTween(mainLayoutIndication, HEIGHT,
                mainLayoutIndication.getHeight(), mainLayoutIndicationSuggestedHeight, animationDuration);

        final ViewPropertyTween scrollHeightDecreasingAnimation = new ViewPropertyTween(availableOptionsScroll, HEIGHT,
                availableOptionsScroll.getHeight(), mainLayoutIndicationSuggestedHeight, animationDuration);

        // The parent tween starts from the scroll's height rather than its own, so parent and
        // scroll run over the same range to mainLayoutIndicationSuggestedHeight.
        final View scrollParent = (View)availableOptionsScroll.getParent();
        final ViewPropertyTween parentHeightDecreasingAnimation = new ViewPropertyTween(scrollParent,
                HEIGHT, availableOptionsScroll.getHeight(), mainLayoutIndicationSuggestedHeight, animationDuration);

        // Crew-type containers animate only when both exist, each from the taller of the two
        // heights down to 0, so they shrink in step; with either one null, neither tween is
        // created.
        final ViewPropertyTween rightDraraRexAnimation = draraRexContainerLeft != null && draraRexContainerRight != null
                ? new ViewPropertyTween(draraRexContainerRight, HEIGHT, Math.max(draraRexContainerLeft.getHeight(), draraRexContainerRight.getHeight()), 0, draraRexAnimationDuration)
                : null;
        final ViewPropertyTween leftDraraRexAnimation = draraRexContainerLeft != null && draraRexContainerRight != null
                ? new ViewPropertyTween(draraRexContainerLeft, HEIGHT, Math.max(draraRexContainerLeft.getHeight(), draraRexContainerRight.getHeight()), 0, draraRexAnimationDuration)
                :null;

        // Only the parent tween's end drives the follow-up chain; the other height tweens carry no
        // listener.
        parentHeightDecreasingAnimation.setOnEndListener(() -> fadeInMainLayout(scrollParent, mainLayout,
                draraRexAnimationDuration, viewsToHide, onEndListener));

        // Margin layouts move only for the preorder template. Each tween runs to
        // extraBottomMarginPx over draraRexAnimationDuration after translationY is reset, so the
        // margin alone places the view.
        if (isPreOrderTemplate) {
            // The visible flag is cleared whenever a crew is assigned, before the margin check, so
            // it happens even when no margin tween follows; the tween is skipped when the margin
            // already equals extraBottomMarginPx plus mainLayoutSuggestedHeight.
            if (marginLayoutFirst != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutFirst.getLayoutParams();
                int finalMargin = extraBottomMarginPx + mainLayoutSuggestedHeight;
                if (OrderFacade.getInstance().isCrewAssigned()) {
                    OrderFacade.getInstance().setVisibleFlag(false);
                }
                if (marginLayoutParams.bottomMargin != finalMargin) {
                    marginLayoutFirst.setTranslationY(0f);

                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            marginLayoutFirst, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }

            // Same handling as for the first margin layout, with its own skip check.
            if (marginLayoutSecond != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutSecond.getLayoutParams();
                int finalMargin = extraBottomMarginPx + mainLayoutSuggestedHeight;
                if (OrderFacade.getInstance().isCrewAssigned()) {
                    OrderFacade.getInstance().setVisibleFlag(false);
                }
                if (marginLayoutParams.bottomMargin != finalMargin) {
                    marginLayoutSecond.setTranslationY(0f);

                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            marginLayoutSecond, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }
        }

        // All tweens start in the same pass; the height tweens use animationDuration and the
        // crew-type tweens use draraRexAnimationDuration, so they can end at different times.
        heightDecreasingAnimation.start2();
        indicationHeightDecreasingAnimation.start2();
        scrollHeightDecreasingAnimation.start2();
        parentHeightDecreasingAnimation.start2();
        if (rightDraraRexAnimation != null) rightDraraRexAnimation.start2();
        if (leftDraraRexAnimation != null) leftDraraRexAnimation.start2();
        mIsMainLayoutIdle = true;
    }

    /**
     * Hides the additional group of main: when the group is visible and its height is not 25 px it
     * fades out and then collapses through collapseAdditionalPanel; otherwise it only moves the
     * margin layouts, and only under the preorder template.
     */
    public static void collapseAdditionalGroup(final MainMenuTabsAndButtonView main,
                                               final View marginLayoutFirst,
                                               final View marginLayoutSecond,
                                               final boolean isPreOrderTemplate,
                                               int heightAnimationDuration,
                                               int animationDuration,
                                               final int mainLayoutSuggestedHeight) {
        if (mIsBottomPanelIdle) {
            mIsBottomPanelIdle = false;
        } else {
            return;
        }
        // The parent of main is set to wrap content first so it can shrink along with the group.
        ViewAnimations.wrapContentHeight((View)main.getParent());
        final View additionalGroup = main.getAdditionalGroup();
        // The measured height is read now and captured by the lambda as the start height of the
        // later collapse.
        int additionalHeight = additionalGroup.getMeasuredHeight();

        // A group that is exactly 25 px tall or not VISIBLE skips the fade and collapse.
        if (additionalGroup.getHeight() != 25
                && additionalGroup.getVisibility() == View.VISIBLE) {
            if (additionalGroup.getAlpha() != 1) {
                additionalGroup.setAlpha(1f);
            }
            final ViewPropertyTween fadeOutAnimation = ViewAnimations.createAnimator(
                    additionalGroup, ALPHA, 1, 0, animationDuration);
            fadeOutAnimation.setOnEndListener(() -> {
                collapseAdditionalPanel(additionalGroup, additionalHeight, heightAnimationDuration,
                        main, marginLayoutFirst, mainLayoutSuggestedHeight,
                        isPreOrderTemplate, animationDuration, marginLayoutSecond);
            });
            fadeOutAnimation.start2();

        } else {
            // This branch reads the preorder template from OrderFacade, not from the
            // isPreOrderTemplate argument, which only feeds collapseAdditionalPanel.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                if (marginLayoutFirst != null) {
                    final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutFirst.getLayoutParams();
                    // The margin tween is skipped when the margin already equals the suggested
                    // height minus the group height; otherwise it runs to
                    // mainLayoutSuggestedHeight. For example, with a suggested height of 300 px
                    // and a group of 80 px, a margin of 220 px is left alone.
                    int finalMargin = mainLayoutSuggestedHeight - additionalHeight;
                    if (marginLayoutParams.bottomMargin != finalMargin) {
                        marginLayoutFirst.setTranslationY(0f);

                        final ViewPropertyTween animator = ViewAnimations.createAnimator(
                                marginLayoutFirst, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                                mainLayoutSuggestedHeight, animationDuration);
                        animator.start2();
                    }
                }

                if (marginLayoutSecond != null) {
                    final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutSecond.getLayoutParams();
                    int finalMargin = mainLayoutSuggestedHeight - additionalHeight;
                    if (marginLayoutParams.bottomMargin != finalMargin) {
                        marginLayoutSecond.setTranslationY(0f);

                        final ViewPropertyTween animator = ViewAnimations.createAnimator(
                                marginLayoutSecond, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                                mainLayoutSuggestedHeight, animationDuration);
                        animator.start2();
                    }
                }
            }
        }
        mIsBottomPanelIdle = true;
    }

    /**
     * Shows the additional group of main only when crew sharing is on: a hidden group grows in
     * height and then fades in, a visible but not fully opaque group just fades in, and in both
     * cases the margin layouts move to extraBottomMarginPx. With crew sharing off, or a group
     * already visible and opaque, only the guard flag is touched.
     */
    public static void expandAdditionalGroup(final MainMenuTabsAndButtonView main,
                                             final View marginLayoutFirst,
                                             final View margingLayoutSecond,
                                             int heightAnimationDuration,
                                             int draraRexAnimationDuration,
                                             final int extraBottomMarginPx) {
        if (mIsBottomPanelIdle) {
            mIsBottomPanelIdle = false;
        } else {
            return;
        }
        final View additionalGroup = main.getAdditionalGroup();

        boolean additionalPanelVisible = OrderFacade.getInstance().isCrewSharingOn();

        // Target height prefers the stored buttons view height and falls back to measuring the
        // group when that height is 0.
        int finalAdditionalGroupHeight = main.getButtonsViewHeight() != 0
                ? main.getButtonsViewHeight()
                : ViewAnimations.measureHeight(main.getAdditionalGroup());

        if (additionalGroup.getVisibility() != View.VISIBLE && additionalPanelVisible) {
            // main and its parent are set to wrap content so they can grow with the group's height
            // tween.
            ViewAnimations.wrapContentHeight(main);
            View mainParent = (View)main.getParent();
            ViewAnimations.wrapContentHeight(mainParent);
            additionalGroup.setVisibility(View.VISIBLE);

            final ViewPropertyTween animationOfIncreasingHeight = ViewAnimations.createAnimator(additionalGroup,
                    HEIGHT, 0, finalAdditionalGroupHeight, heightAnimationDuration);
            // Alpha fades in only after the height reaches its target, through fadeInView, which
            // also resets the group to wrap content.
            animationOfIncreasingHeight.setOnEndListener(() -> {
                fadeInView(additionalGroup, draraRexAnimationDuration);
            });

            // The bottom separator shrinks from the corner radius to 0 over the same time as the
            // group grows; collapseAdditionalPanel runs the reverse.
            final int finalSeparatorHeight = (int) ObsavanApplication.instance()
                    .getResources().getDimension(R.dimen.screen_default_corner_radius);
            final ViewPropertyTween separatorHeightDecreasingAnimation = ViewAnimations.createAnimator(
                    main.getBottomSeparator(), HEIGHT, finalSeparatorHeight, 0, heightAnimationDuration);

            animationOfIncreasingHeight.start2();
            separatorHeightDecreasingAnimation.start2();

            if (marginLayoutFirst != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutFirst.getLayoutParams();
                // The skip check subtracts normal_margin here: with extraBottomMarginPx 165, group
                // height 200 and normal_margin 16, a margin of 349 px skips the tween; otherwise
                // the tween runs to extraBottomMarginPx.
                int finalMargin = extraBottomMarginPx + finalAdditionalGroupHeight - (int)ObsavanApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                if (marginLayoutParams.bottomMargin != finalMargin) {
                    marginLayoutFirst.setTranslationY(0f);
                    if (OrderFacade.getInstance().isCrewAssigned()) {
                        OrderFacade.getInstance().setVisibleFlag(false);
                    }
                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            marginLayoutFirst, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }

            if (margingLayoutSecond != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)margingLayoutSecond.getLayoutParams();
                int finalMargin = finalAdditionalGroupHeight + extraBottomMarginPx - (int)ObsavanApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                if (marginLayoutParams.bottomMargin != finalMargin) {
                    margingLayoutSecond.setTranslationY(0f);
                    if (OrderFacade.getInstance().isCrewAssigned()) {
                        OrderFacade.getInstance().setVisibleFlag(false);
                    }
                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            margingLayoutSecond, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }

        } else if (additionalGroup.getAlpha() != 1 && additionalPanelVisible
                && additionalGroup.getVisibility() == View.VISIBLE) {
            final ViewPropertyTween fadeInAnimation = ViewAnimations.createAnimator(
                    additionalGroup, ALPHA, 0, 1, draraRexAnimationDuration);
            fadeInAnimation.start2();
            if (marginLayoutFirst != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutFirst.getLayoutParams();
                int finalMargin = finalAdditionalGroupHeight + extraBottomMarginPx;
                if (marginLayoutParams.bottomMargin != finalMargin) {
                    marginLayoutFirst.setTranslationY(0f);
                    if (OrderFacade.getInstance().isCrewAssigned()) {
                        OrderFacade.getInstance().setVisibleFlag(false);
                    }
                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            marginLayoutFirst, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }

            if (margingLayoutSecond != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)margingLayoutSecond.getLayoutParams();
                int finalMargin = finalAdditionalGroupHeight + extraBottomMarginPx;
                if (marginLayoutParams.bottomMargin != finalMargin) {
                    margingLayoutSecond.setTranslationY(0f);
                    if (OrderFacade.getInstance().isCrewAssigned()) {
                        OrderFacade.getInstance().setVisibleFlag(false);
                    }
                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            margingLayoutSecond, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }

        }
        mIsBottomPanelIdle = true;
    }

    /**
     * After a height collapse the view is set GONE and its height reset to wrap content, so a
     * later show measures it at its natural size instead of the collapsed 0.
     */
    public static void hideAndRestoreView(View view) {
        view.setVisibility(View.GONE);
        ViewAnimations.wrapContentHeight(view);
    }

    /**
     * Second stage of collapseAdditionalGroup, run after its fade-out: the group turns INVISIBLE
     * and its height runs from additionalHeight to 0, then it becomes GONE; the separator grows
     * from 0 back to the corner radius, and the margin layouts move to mainLayoutSuggestedHeight.
     * This method is not guarded by the idle flags.
     */
    public static void collapseAdditionalPanel(View additionalGroup, int additionalHeight, int animationDuration,
                                               final MainMenuTabsAndButtonView main, View marginLayoutFirst, int mainLayoutSuggestedHeight,
                                               boolean isPreOrderTemplate, int draraRexAnimationDuration, final View margingLayoutSecond) {
        additionalGroup.setVisibility(View.INVISIBLE);
        final ViewPropertyTween heightDecreasingAnimation = ViewAnimations.createAnimator(
                additionalGroup, HEIGHT, additionalHeight, 0, animationDuration);
        heightDecreasingAnimation.setOnEndListener(() -> {
            hideAndRestoreView(additionalGroup);
        });

        final int separatorHeight = (int) ObsavanApplication.instance()
                .getResources().getDimension(R.dimen.screen_default_corner_radius);
        final ViewPropertyTween separatorHeightIncreasingAnimation = ViewAnimations.createAnimator(
                main.getBottomSeparator(), HEIGHT, 0, separatorHeight, animationDuration);

        if (marginLayoutFirst != null) {
            final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutFirst.getLayoutParams();
            int finalMargin = mainLayoutSuggestedHeight - additionalHeight;
            // Under the preorder template with an extra margin needed, the skip value is lowered
            // by getExtraBottomMarginPx; this first call may return 0 and clear the waiting flag,
            // so the second layout's call can get the full 60 dp.
            if (isPreOrderTemplate && OrderFacade.getInstance().needsExtraBottomMargin()) {
                finalMargin = finalMargin - getExtraBottomMarginPx();
            }
            if (marginLayoutParams.bottomMargin != finalMargin) {
                marginLayoutFirst.setTranslationY(0f);

                final ViewPropertyTween animator = ViewAnimations.createAnimator(
                        marginLayoutFirst, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                        mainLayoutSuggestedHeight, draraRexAnimationDuration);
                animator.start2();
            }
        }

        if (margingLayoutSecond != null) {
            final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)margingLayoutSecond.getLayoutParams();
            int finalMargin = mainLayoutSuggestedHeight - additionalHeight;
            if (isPreOrderTemplate && OrderFacade.getInstance().needsExtraBottomMargin()) {
                finalMargin = finalMargin - getExtraBottomMarginPx();
            }
            if (marginLayoutParams.bottomMargin != finalMargin) {
                margingLayoutSecond.setTranslationY(0f);

                final ViewPropertyTween animator = ViewAnimations.createAnimator(
                        margingLayoutSecond, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                        mainLayoutSuggestedHeight, draraRexAnimationDuration);
                animator.start2();
            }
        }

        // Height and separator tweens use animationDuration, while the margin tweens above use
        // draraRexAnimationDuration.
        heightDecreasingAnimation.start2();
        separatorHeightIncreasingAnimation.start2();
    }

    /**
     * End step of hideBottomPanels: once the tweens have fixed explicit heights, both views go
     * back to wrap content before the caller is notified, so later content changes can resize
     * them.
     */
    public static void restoreHeightsAndNotify(View scrollParent, View availableOptionsScroll,
                                               final ViewPropertyTween.EndListener onEndListener) {
        ViewAnimations.wrapContentHeight(scrollParent);
        ViewAnimations.wrapContentHeight(availableOptionsScroll);
        if (onEndListener != null) {
            onEndListener.onEnd();
        }
    }

    /**
     * Second stage of showMainLayout: hides the view and every non-null entry of viewsToHide,
     * collapses the view's height from exViewHeight to 0, moves the indication, scroll and scroll
     * parent heights toward the suggested indication height, grows the crew-type containers, and
     * moves the margin layouts under the preorder template.
     */
    public static void hideBottomPanels(final View view,
                                        final View[] viewsToHide,
                                        int exViewHeight, int animationDuration,
                                        final View mainLayoutIndication,
                                        int mainLayoungIndicationSuggestedHeight,
                                        final View availableOptionsScroll,
                                        final ViewPropertyTween.EndListener onEndListener,
                                        final View draraRexContainerLeft,
                                        final View draraRexContainerRight,
                                        int draraRexAnimationDuration, boolean isPreOrderTemplate,
                                        final View marginLayoutFirst,
                                        final int extraBottomMarginPx,
                                        final View additionalGroup, boolean isAdditionalGroup, final View marginLayoutSecond) {
        view.setVisibility(View.INVISIBLE);
        if (viewsToHide != null && viewsToHide.length > 0) {
            for (View view_ : viewsToHide) {
                if (view_ != null) {
                    view_.setVisibility(View.INVISIBLE);
                }
            }
        }

        final ViewPropertyTween heightDecreasingAnimation = new ViewPropertyTween(view, HEIGHT,
                exViewHeight, 0, animationDuration);

        final int finalHeightIndication = mainLayoungIndicationSuggestedHeight;
        final ViewPropertyTween indicationHeightDecreasingAnimation = new ViewPropertyTween(mainLayoutIndication, HEIGHT,
                mainLayoutIndication.getHeight(), finalHeightIndication, animationDuration);

        final View gridViewParent = (View)availableOptionsScroll.getParent();
        final ViewPropertyTween parentHeightDecreasingAnimation = new ViewPropertyTween(gridViewParent,
                HEIGHT, availableOptionsScroll.getHeight(), finalHeightIndication, animationDuration);

        final ViewPropertyTween scrollHeightDecreasingAnimation = new ViewPropertyTween(availableOptionsScroll, HEIGHT,
                availableOptionsScroll.getHeight(), mainLayoungIndicationSuggestedHeight, animationDuration);
        // Only the scroll tween's end restores wrap content and calls onEndListener.
        scrollHeightDecreasingAnimation.setOnEndListener(() -> {
            restoreHeightsAndNotify(gridViewParent, availableOptionsScroll, onEndListener);
        });

        // Both crew-type containers grow from 0 to the approximate crew-types height, and only
        // when both exist; hideMainLayout runs them the other way.
        final ViewPropertyTween leftDraraRexAnimation = draraRexContainerLeft != null && draraRexContainerRight != null
                ? new ViewPropertyTween(draraRexContainerLeft, HEIGHT,
                0, (int) ObsavanApplication.getApplication().getResources()
                .getDimension(R.dimen.crew_types_container_approximate_height),
                draraRexAnimationDuration)
                : null;

        final ViewPropertyTween rightDraraRexAnimation = draraRexContainerLeft != null && draraRexContainerRight != null
                ? new ViewPropertyTween(draraRexContainerRight, HEIGHT,
                0, (int) ObsavanApplication.getApplication().getResources()
                .getDimension(R.dimen.crew_types_container_approximate_height), draraRexAnimationDuration)
                : null;

        if (isPreOrderTemplate) {
            if (marginLayoutFirst != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutFirst.getLayoutParams();
                // Skip value: extraBottomMarginPx minus the collapsed height and normal_margin,
                // for example 165 - 300 - 16 = -151; it is lowered again by getExtraBottomMarginPx
                // when isAdditionalGroup is set, crew sharing is on and the inner group of main is
                // taller than 25 px. The tween itself runs to extraBottomMarginPx.
                int finalMargin = extraBottomMarginPx - exViewHeight
                        - (int)ObsavanApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                // Any additionalGroup that is not a MainMenuTabsAndButtonView gives null here and
                // so never takes the extra subtraction.
                MainMenuTabsAndButtonView main = additionalGroup instanceof MainMenuTabsAndButtonView
                        ? (MainMenuTabsAndButtonView)additionalGroup : null;
                if (isAdditionalGroup && OrderFacade.getInstance().isCrewSharingOn()
                        && main != null && main.getAdditionalGroup().getHeight() > 25) {
                    finalMargin = finalMargin - getExtraBottomMarginPx();
                }

                if (marginLayoutParams.bottomMargin != finalMargin) {
                    marginLayoutFirst.setTranslationY(0f);

                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            marginLayoutFirst, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }
            if (marginLayoutSecond != null) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)marginLayoutSecond.getLayoutParams();
                int finalMargin = extraBottomMarginPx - exViewHeight
                        - (int)ObsavanApplication.instance().getResources().getDimension(R.dimen.normal_margin);
                MainMenuTabsAndButtonView main = additionalGroup instanceof MainMenuTabsAndButtonView
                        ? (MainMenuTabsAndButtonView)additionalGroup : null;
                if (isAdditionalGroup && OrderFacade.getInstance().isCrewSharingOn()
                        && main != null && main.getAdditionalGroup().getHeight() > 25) {
                    finalMargin = finalMargin - getExtraBottomMarginPx();
                }

                if (marginLayoutParams.bottomMargin != finalMargin) {
                    marginLayoutSecond.setTranslationY(0f);

                    final ViewPropertyTween animator = ViewAnimations.createAnimator(
                            marginLayoutSecond, MARGIN_BOTTOM, marginLayoutParams.bottomMargin,
                            extraBottomMarginPx, draraRexAnimationDuration);
                    animator.start2();
                }
            }
        }

        heightDecreasingAnimation.start2();
        indicationHeightDecreasingAnimation.start2();
        parentHeightDecreasingAnimation.start2();
        scrollHeightDecreasingAnimation.start2();
        if (leftDraraRexAnimation != null) leftDraraRexAnimation.start2();
        if (rightDraraRexAnimation != null) rightDraraRexAnimation.start2();
    }

    /**
     * Resets the view to wrap content and sets alpha 0 before the tween, so the fade always starts
     * from transparent even if the view was left opaque.
     */
    public static void fadeInView (View view, int animationDuration) {
        ViewAnimations.wrapContentHeight(view);
        view.setAlpha(0);
        ViewAnimations.createAnimator(view, ALPHA, 0, 1, animationDuration).start2();
    }

    /**
     * Final step of the hideMainLayout chain: makes each non-null view visible, then calls the
     * listener; a null or empty array only notifies.
     */
    public static void showViewsThenNotify(View[] viewsToShow, final ViewPropertyTween.EndListener onEndListener) {
        if (viewsToShow != null && viewsToShow.length > 0) {
            for (View view_ : viewsToShow) {
                if (view_ != null) {
                    view_.setVisibility(View.VISIBLE);
                }
            }
        }
        if (onEndListener != null) {
            onEndListener.onEnd();
        }
    }

    /**
     * Restores the scroll parent to wrap content, shows mainLayout at alpha 0 and refreshes it
     * when it is an ArrivalAddressViews, then fades it in; the end listener, attached after
     * start2, shows viewsToShow and notifies the caller.
     */
    public static void fadeInMainLayout(View scrollParent, View mainLayout, int animationDuration,
                                        View[] viewsToShow, final ViewPropertyTween.EndListener onEndListener) {
        ViewAnimations.wrapContentHeight(scrollParent);
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.setAlpha(0f);
        if (mainLayout instanceof ArrivalAddressViews) {
            ((ArrivalAddressViews) mainLayout).updateView();
        }
        final ViewPropertyTween fadeInAnimation = new ViewPropertyTween(mainLayout, ALPHA, 0, 1, animationDuration);
        fadeInAnimation.start2();
        fadeInAnimation.setOnEndListener(() -> showViewsThenNotify(viewsToShow, onEndListener));
    }
}
