/*
 * Wraps an inflated footer layout and drives its texts, backgrounds and click gating through one
 * FrameLayout. Callers pick a ButtonType with the texts. The type decides the primary label's
 * size, line count, start guideline and whether the secondary label shows, and a type change on
 * screen is animated out and back in. Clicks go to the inner ConstraintLayout and only reach the
 * listener while the button is enabled and neither disabled nor loading. setInProgress swaps the
 * labels for a progress bar, saving and later restoring their visibility.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import androidx.core.content.ContextCompat;

public class FooterButtonView extends FrameLayout {
   public TextView secondaryText;
   public TextView primaryText;
   public View background;
   public View blockClickable;
   public ProgressBar progressBar;
   public Drawable backgroundDrawable;
   public ConstraintLayout contentLayout;
   public boolean disabled;
   public View errorBackground;
   public ProgressBar waitProgress;
   public TextView oldPriceText;
   /**
    * Cleared by setEnabled(false) and setInProgress(true); checked together with disabled and the
    * background's enabled state before a click is passed on.
    */
   public boolean enabled = true;
   /**
    * Non-null only while setInProgress(true) is in effect; it holds the label visibility to
    * restore.
    */
   public VisibilityState savedVisibility;
   /**
    * The type last applied by applyTexts, compared by setTexts to choose between animating and
    * applying directly.
    */
   public ButtonType buttonType;

   public FooterButtonView(@NonNull Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initViews();
   }

   /**
    * Shows one string resource with no secondary label.
    */
   public void setTypedText(int textId, ButtonType buttonType) {
      this.setTypedTextWithResource((String) null, textId, buttonType);
   }

   public void setTypedTextWithResource(String secondaryTextId, int primaryTextId, ButtonType buttonType) {
      this.setTexts(secondaryTextId, this.getContext().getString(primaryTextId), buttonType);
   }

   public void setText(int textId) {
      this.setTypedTextWithResource((String) null, textId, ButtonType.SINGLE);
   }

   public void setText(String text) {
      this.setTexts((String) null, text, ButtonType.SINGLE);
   }

   public void setTexts(String secondaryText, String primaryText, ButtonType buttonType) {
      // Does nothing when both texts are null or empty.
      if (!TextUtils.isEmpty(secondaryText) || !TextUtils.isEmpty(primaryText)) {
         // Returns early when the type and both labels already match, so repeated calls neither
         // animate nor relayout.
         if (buttonType == this.buttonType && this.secondaryText.getText().equals(secondaryText) && this.primaryText.getText().equals(primaryText)) {
            return;
         }

         // Only a type change on a shown view animates. The old texts fade out, the new layout and
         // texts are applied, the labels fade in, and then the secondary label is shown if the
         // type uses it.
         if (this.isShown() && buttonType != this.buttonType) {
            ViewPropertyTween.EndListener showSecondaryListener = () -> {
               this.showSecondaryTextIfNeeded(buttonType);
            };

            ViewPropertyTween.EndListener animateListener = () -> {
               this.animateText(secondaryText, primaryText, buttonType, showSecondaryListener);
            };

            ViewAnimations.animateTextOut(this.primaryText, this.secondaryText, animateListener, 100);
         } else {
            // For DOUBLE_WORD the secondary label is made visible by applyTexts as well. For
            // LONG_DOUBLE_LINE this non-empty check is the only place it is shown in this branch.
            if (buttonType == ButtonType.DOUBLE_WORD || buttonType == ButtonType.LONG_DOUBLE_LINE) {
               if (secondaryText != null && !secondaryText.isEmpty()) {
                  this.secondaryText.setVisibility(VISIBLE);
               }
            }

            this.applyTexts(secondaryText, primaryText, buttonType, true);
         }

         // Requested in both branches, 400 ms after this call.
         this.postDelayed(this::requestLayout, 400L);
      }
   }

   public final void animateText(String secondaryText, String primaryText, ButtonType type, ViewPropertyTween.EndListener listener) {
      // Passes false so the secondary label stays as it is until the fade-in ends and
      // showSecondaryTextIfNeeded runs.
      this.applyTexts(secondaryText, primaryText, type, false);
      ViewAnimations.animateTextIn(this.primaryText, this.secondaryText, listener, 100);
   }

   public final void showSecondaryTextIfNeeded(ButtonType buttonType) {
      if (buttonType == ButtonType.DOUBLE_WORD || buttonType == ButtonType.LONG_DOUBLE_LINE) {
         this.secondaryText.setVisibility(VISIBLE);
      }

   }

   public final void applyTexts(String secondaryText, String primaryText, ButtonType type, boolean setSecondaryVisible) {
      // Any type not listed, including SINGLE, falls to the single-line layout.
      switch (type) {
         case DOUBLE_WORD:
            this.setDoubleWordType(setSecondaryVisible);
            break;
         case DOUBLE_LINE:
            this.applyDoubleLineLayout();
            break;
         case SHORT_DOUBLE_LINE:
            this.applyShortDoubleLineLayout();
            break;
         case LONG_DOUBLE_LINE:
            this.applyLongDoubleLineLayout();
            break;
         default:
            this.applySingleLineLayout();
      }

      this.secondaryText.setText(secondaryText);
      this.primaryText.setText(primaryText);
      this.requestLayout();
      // Recorded last, after the texts are set, so the next setTexts comparison sees the new type.
      this.buttonType = type;
   }

   private void setDoubleWordType(boolean setSecondaryVisible) {
      this.primaryText.setMaxLines(1);
      // The size is in pixels, because getDimension already returns pixels.
      this.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.extra_medium_large_text_size));
      ConstraintSet constraintSet = new ConstraintSet();
      // Copies the current constraints so that connect replaces only the primary label's start
      // anchor and keeps the rest.
      constraintSet.clone(this.contentLayout);
      // The primary label starts at the middle guideline, which
      // leaves room for the secondary label.
      constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
      constraintSet.applyTo(this.contentLayout);
      if (setSecondaryVisible) {
         this.secondaryText.setVisibility(VISIBLE);
      }

   }

   /**
    * One line at the large size from the start guideline, with the secondary label hidden.
    */
   public final void applySingleLineLayout() {
      this.secondaryText.setVisibility(GONE);
      this.primaryText.setMaxLines(1);
      this.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.extra_medium_large_text_size));
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(this.contentLayout);
      constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
      constraintSet.applyTo(this.contentLayout);
   }

   /**
    * Two lines at the secondary text size from the start guideline; the secondary label is hidden
    * after the constraints are applied.
    */
   public final void applyDoubleLineLayout() {
      this.primaryText.setMaxLines(2);
      this.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.secondary_text_size));
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(this.contentLayout);
      constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
      constraintSet.applyTo(this.contentLayout);
      this.secondaryText.setVisibility(GONE);
   }

   /**
    * Like the double-line layout but at the short double text size.
    */
   public final void applyShortDoubleLineLayout() {
      this.primaryText.setMaxLines(2);
      this.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.short_double_text_size));
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(this.contentLayout);
      constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
      constraintSet.applyTo(this.contentLayout);
      this.secondaryText.setVisibility(GONE);
   }

   /**
    * Two lines at the short double size starting at the middle guideline. Secondary label
    * visibility is not changed here; setTexts handles it.
    */
   public final void applyLongDoubleLineLayout() {
      this.primaryText.setMaxLines(2);
      this.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.short_double_text_size));
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(this.contentLayout);
      constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
      constraintSet.applyTo(this.contentLayout);
   }

   public final void setWaitProgressVisible(boolean visible) {
      this.waitProgress.setVisibility(visible ? VISIBLE : GONE);
   }

   public final void initViews() {
      // Inflated without attaching and then added, so this view owns contentLayout as its only
      // child.
      this.addView(this.contentLayout = (ConstraintLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.layout_footer_button, this, false));
      this.background = this.contentLayout.findViewById(R.id.footer_button_background);
      this.errorBackground = this.contentLayout.findViewById(R.id.footer_button_error_background);
      this.primaryText = (TextView) this.contentLayout.findViewById(R.id.footer_button_text_1);
      this.secondaryText = (TextView) this.contentLayout.findViewById(R.id.footer_button_text_0);
      this.progressBar = (ProgressBar) this.contentLayout.findViewById(R.id.footer_button_progress);
      this.oldPriceText = (TextView) this.contentLayout.findViewById(R.id.footer_button_text_0_0);
      // The strike-through is added to the existing paint flags, keeping any set in the layout.
      this.oldPriceText.setPaintFlags(this.oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      this.waitProgress = (ProgressBar) this.contentLayout.findViewById(R.id.wait_progress);
      this.blockClickable = this.contentLayout.findViewById(R.id.block_clickable);
   }

   @Override
   public void setOnClickListener(final View.OnClickListener l) {
      if (contentLayout != null) {
         this.setClickListener(l);
      }
   }

   public void setClickListener(final View.OnClickListener listener) {
      if (this.contentLayout != null) {
         // The listener is set on contentLayout, not on this view, and is wrapped so every click
         // passes through dispatchClick.
         this.contentLayout.setOnClickListener((view) -> {
            this.dispatchClick(listener, view);
         });
      }

   }

   public final void dispatchClick(View.OnClickListener listener, View view) {
      // All four state checks must pass and the listener must be non-null.
      if (this.background != null && this.background.isEnabled() && this.enabled && !this.disabled && listener != null) {
         listener.onClick(view);
      }

   }

   public void setEnabled(boolean enabled) {
      // When disabled, blockClickable becomes visible, clickable, focusable and enabled; enabling
      // reverses all four.
      this.blockClickable.setVisibility(enabled ? GONE : VISIBLE);
      this.blockClickable.setClickable(!enabled);
      this.blockClickable.setFocusable(!enabled);
      this.blockClickable.setEnabled(!enabled);
      // Also resets the in-progress look: background and primary label visible, progress bar gone.
      this.background.setVisibility(VISIBLE);
      this.enabled = enabled;
      this.background.setEnabled(enabled);
      this.primaryText.setVisibility(VISIBLE);
      this.progressBar.setVisibility(GONE);
      if (enabled) {
         this.setTextColor(R.color.accent_button_text_color);
      } else {
         this.setTextColor(R.color.accent_button_disabled_text_color);
      }

      super.setEnabled(enabled);
   }

   public boolean isEnabled() {
      // Reads the background's enabled state, which both setEnabled and setInProgress write, so it
      // follows either.
      return this.background.isEnabled();
   }

   public void setButtonDisabled(boolean disabled) {
      // Shares the disabled field with setLoading, so setLoading(false) also clears a disable set
      // here.
      this.disabled = disabled;
      this.blockClickable.setVisibility(disabled ? VISIBLE : GONE);
   }

   public void setLoading(boolean loading) {
      // Blocks clicks in dispatchClick and shows the overlay while the small wait spinner runs.
      this.disabled = loading;
      this.setWaitProgressVisible(loading);
      this.blockClickable.setVisibility(loading ? VISIBLE : GONE);
   }

   public void setErrorState(boolean errorState) {
      if (!errorState) {
         // Restores the background saved by setBackgroundColor or setBackgroundRes, or the default
         // accent selector if none was saved.
         if (this.backgroundDrawable != null) {
            this.background.setBackground(this.backgroundDrawable);
         } else {
            this.background.setBackgroundResource(R.drawable.selector_accent_button);
         }

         this.background.setVisibility(VISIBLE);
         this.errorBackground.setVisibility(GONE);
      } else {
         this.errorBackground.setBackgroundResource(R.drawable.selector_error_state_button);
         // INVISIBLE rather than GONE, so the main background keeps its space in the layout while
         // the error background shows.
         this.background.setVisibility(INVISIBLE);
         this.errorBackground.setVisibility(VISIBLE);
      }

   }

   public void setBackgroundColor(int color) {
      this.background.setBackgroundColor(color);
      // Saved so that leaving the error state can restore this background.
      this.backgroundDrawable = this.background.getBackground();
      if (this.background.getVisibility() != VISIBLE) {
         this.background.setVisibility(VISIBLE);
      }

      this.errorBackground.setVisibility(GONE);
   }

   public void setBackgroundRes(int backgroundRes) {
      this.background.setBackgroundResource(backgroundRes);
      this.backgroundDrawable = this.background.getBackground();
      if (this.background.getVisibility() != VISIBLE) {
         this.background.setVisibility(VISIBLE);
      }

      this.errorBackground.setVisibility(GONE);
   }

   public void setTextColor(int colorId) {
      this.primaryText.setTextColor(ContextCompat.getColor(this.getContext(), colorId));
   }

   public void setInProgress(boolean progress) {
      this.background.setEnabled(!progress);
      this.enabled = !progress;
      if (progress) {
         this.background.setVisibility(GONE);
         this.progressBar.setVisibility(VISIBLE);
         // Saved only on the first call while none is stored, so a second setInProgress(true)
         // doesn't capture the hidden GONE states.
         if (this.savedVisibility == null) {
            this.savedVisibility = new VisibilityState();
            VisibilityState.setSecondaryVisibility(this.savedVisibility, this.secondaryText.getVisibility());
            VisibilityState.setPrimaryVisibility(this.savedVisibility, this.primaryText.getVisibility());
            VisibilityState.setOldPriceVisibility(this.savedVisibility, this.oldPriceText.getVisibility());
         }

         this.primaryText.setVisibility(GONE);
         this.secondaryText.setVisibility(GONE);
         this.oldPriceText.setVisibility(GONE);
      } else {
         this.progressBar.setVisibility(GONE);
         this.background.setVisibility(VISIBLE);
         if (this.savedVisibility != null) {
            this.secondaryText.setVisibility(VisibilityState.getSecondaryVisibility(this.savedVisibility));
            // If both labels were saved as GONE, the primary label is shown anyway, so the button
            // doesn't come back blank. For example, secondary GONE and primary GONE restores
            // primary as VISIBLE.
            if (VisibilityState.getPrimaryVisibility(this.savedVisibility) == GONE && VisibilityState.getSecondaryVisibility(this.savedVisibility) == GONE) {
               this.primaryText.setVisibility(VISIBLE);
            } else {
               this.primaryText.setVisibility(VisibilityState.getPrimaryVisibility(this.savedVisibility));
            }

            this.oldPriceText.setVisibility(VisibilityState.getOldPriceVisibility(this.savedVisibility));
         }

         this.savedVisibility = null;
         this.secondaryText.requestLayout();
         this.primaryText.requestLayout();
         this.oldPriceText.requestLayout();
      }

   }

   public void setWithoutDiscountPrice(String text) {
      // Null or empty text hides the old price label.
      this.oldPriceText.setVisibility(text != null && !text.isEmpty() ? VISIBLE : GONE);
      this.oldPriceText.setText(text);
   }

   /**
    * Holds the three label visibilities that setInProgress saves and restores.
    */
   public static class VisibilityState {
      public int primaryVisibility;
      public int secondaryVisibility;
      public int oldPriceVisibility;

      public VisibilityState() {
      }

      public static int getSecondaryVisibility(VisibilityState state) {
         return state.secondaryVisibility;
      }

      public static int getPrimaryVisibility(VisibilityState state) {
         return state.primaryVisibility;
      }

      public static int getOldPriceVisibility(VisibilityState state) {
         return state.oldPriceVisibility;
      }

      public static void setSecondaryVisibility(VisibilityState state, int newValue) {
         state.secondaryVisibility = newValue;
      }

      public static void setPrimaryVisibility(VisibilityState state, int newValue) {
         state.primaryVisibility = newValue;
      }

      public static void setOldPriceVisibility(VisibilityState state, int newValue) {
         state.oldPriceVisibility = newValue;
      }
   }

   public enum ButtonType {
      SINGLE,
      DOUBLE_WORD,
      DOUBLE_LINE,
      SHORT_DOUBLE_LINE,
      LONG_DOUBLE_LINE;

      /**
       * Returns a new array each call, in declaration order.
       */
      public static ButtonType[] allValues() {
         return new FooterButtonView.ButtonType[]{SINGLE, DOUBLE_WORD, DOUBLE_LINE, SHORT_DOUBLE_LINE, LONG_DOUBLE_LINE};
      }
   }
}
