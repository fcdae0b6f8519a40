/*
 * A payment-option row that inflates its own layout into itself and exposes the child views, plus
 * setters that adjust text, colors, icons and margins. setImage is the entry point for icons: it
 * sizes and pads the icon and then shifts the title to match, with Google Pay icons getting larger
 * bounds and margins of their own. Clicks, focus and the ripple go to the inner container rather
 * than to this layout, and the bottom margin is applied once the row is attached and has parent
 * layout params.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;

public class PaymentOptionView extends ConstraintLayout {

    public TextView amount;

    public ProgressBar cardProgress;

    public ImageView checkIcon;

    public TextView comment;

    public ImageView icon;

    public ImageView removeCardIcon;

    public TextView title;

    /**
     * The clickable area: the click listener, clickability, focus and the ripple background are
     * all applied here and not to this ConstraintLayout.
     */
    public View container;

    public PaymentOptionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById lookups below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);
        container = findViewById(R.id.item_payment_options_view);
        icon = (ImageView) findViewById(R.id.item_payment_options_icon);
        title = (TextView) findViewById(R.id.item_payment_options_title);
        comment = (TextView) findViewById(R.id.item_payment_options_comment);
        amount = (TextView) findViewById(R.id.item_payment_options_amount);
        checkIcon = (ImageView) findViewById(R.id.item_payment_options_check);
        cardProgress = (ProgressBar) findViewById(R.id.item_payment_options_cards_progress);
        removeCardIcon = (ImageView) findViewById(R.id.item_payment_card_remove);
    }

    /**
     * Pairs with applyIconSize: a Google Pay icon gets its own title start margin, and every other
     * icon gets normal_margin.
     */
    private void setTitleLayout(boolean isGPayIcon) {
        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        float leftMargin = isGPayIcon ? getResources().getDimension(R.dimen.gpay_options_title_start_margin) : getResources().getDimension(R.dimen.normal_margin);
        titleLayoutParams.leftMargin = (int) leftMargin;
        title.setLayoutParams(titleLayoutParams);
        title.requestLayout();
    }

    public void setRippleBackground() {
        container.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Layout params exist only once the view has a parent, so the margin is applied on attach
     * rather than in the constructor.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyBottomMargin();
    }

    public void setImage(Drawable drawable, boolean isGPayIcon, boolean isStandardAize) {
        icon.setImageDrawable(drawable);
        applyIconSize(isGPayIcon, isStandardAize);
        setTitleLayout(isGPayIcon);
    }

    /**
     * Google Pay icons are scaled to 1.15 times the standard item size and lose the padding other
     * icons get; for example, a 48 px height dimension becomes (int)(48 * 1.15) = 55 px. CENTER
     * keeps the drawable at its own size, while CENTER_INSIDE scales it down when it is larger
     * than the view.
     */
    public final void applyIconSize(boolean isGPayIcon, boolean isStandardAize) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        float scaleFactor = isGPayIcon ? 1.15F : 1.0F;
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * scaleFactor);
        layoutParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * scaleFactor);

        if (isGPayIcon) {
            icon.setPadding(0, 0, 0, 0);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            int padding = (int) getResources().getDimension(R.dimen.nano_margin);
            icon.setPadding(padding, padding, padding, padding);
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        icon.setScaleType(isStandardAize ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);
        icon.setLayoutParams(layoutParams);
        icon.requestLayout();
    }

    /**
     * The cast means the row must sit directly in a LinearLayout; any other parent's params cause
     * ClassCastException. Null params, before the view has a parent, leave the margin untouched.
     */
    public final void applyBottomMargin() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    /**
     * Without a comment the title takes a small bottom margin; with one the margin is zero, so the
     * comment sits right under the title.
     */
    public final void updateCommentMargin(String commentText) {
        if ((commentText == null) || (commentText.isEmpty())) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
            title.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            layoutParams.bottomMargin = 0;
            title.setLayoutParams(layoutParams);
        }
    }

    public void setActiveAmount(boolean isActive) {
        if (isActive) {
            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setActiveTitle(boolean isActive) {
        if (isActive) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setAmount(String text) {
        amount.setText(text);
    }

    /**
     * GONE removes the spinner from layout, so constrained neighbours can move when it is hidden.
     */
    public void setCardProgress(boolean hasCardProgress) {
        cardProgress.setVisibility(hasCardProgress ? View.VISIBLE : View.GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(OnClickListener onClickListener) {
        container.setOnClickListener(onClickListener);
    }

    /**
     * Applies only to the inner container and does not call super, so this layout's own clickable
     * state is left unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {
        container.setFocusable(clickable);
        container.setClickable(clickable);
    }

    /**
     * The comment is made visible even for null or empty text; in that case updateCommentMargin
     * gives the title its small bottom margin instead.
     */
    public void setComment(String text) {
        comment.setText(text);
        comment.setVisibility(VISIBLE);
        updateCommentMargin(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setRemoveCardClickListener(OnClickListener onClickListener) {
        removeCardIcon.setOnClickListener(onClickListener);
    }

    public void setRemoveCardImageVisibility(boolean removeCardImageVisible) {
        removeCardIcon.setVisibility(removeCardImageVisible ? View.VISIBLE : View.GONE);
    }
}
