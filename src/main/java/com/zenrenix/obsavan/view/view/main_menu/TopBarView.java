/*
 * A top bar widget that inflates its own layout and keeps its configuration in public fields. The
 * setters only store values, and nothing reaches the child views until showAlert() runs.
 * showAlert() reads every field and then sets visibility and texts, picks background, text and
 * back button colours from ButtonStyle, sets the root height from MarkerSize, switches the title
 * constraints depending on whether a subtitle exists, and refreshes the driver photo and action
 * button. onMeasure() applies the same height rule as showAlert(), so the chosen height holds even
 * when the parent measures differently. The usual order is to call the setters first and then call
 * showAlert().
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;

import app.ui.base.BaseCustomView;

import app.map.descriptor.ButtonStyle;
import app.map.descriptor.MarkerSize;

/**
 * The fields are the pending state. Changing them, directly or through a setter, has no visible
 * effect until showAlert() or one of the update/apply methods runs.
 */
public class TopBarView extends BaseCustomView {
    public ConstraintLayout rootContainer;
    public View backgroundView;
    public TextView titleView, subtitleView;
    public ImageView backButtonImage;
    public String title;
    public String subtitle;
    /**
     * backgroundType chooses the palette in showAlert(). backBackgroundType is read only by
     * applyBackButtonWhiteStyle(), so it matters only for the WHITE and GRAY backgrounds.
     */
    public ButtonStyle backgroundType, backBackgroundType;
    /**
     * When this is null, showAlert() and onMeasure() leave the height to normal layout. NORMAL and
     * SMALL map to the two header height dimensions.
     */
    public MarkerSize topBarHeightType;
    public boolean titleVisible;
    public boolean backButtonShown;
    /**
     * Suppression wins over showing: the back button is visible only when backButtonShown is true
     * and this is false.
     */
    public boolean backButtonSuppressed;
    public int titleGravity = Gravity.CENTER;
    public boolean closeByTouching = true;
    public ImageView driverPhotoView;
    public ImageView actionImageView;
    public Drawable driverPhoto;
    public Drawable actionDrawable;
    public ActionCallback actionCallback;

    /**
     * init() runs here, so the child views are bound before any caller uses a method that touches
     * them directly, such as setClickListener().
     */
    public TopBarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // With attachToRoot set to true, the inflated children become children of this view.
        // bindViews() must come after this, or findViewById() would find nothing.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, true);
        bindViews();
        // This gives the initial tinted arrow. showAlert() replaces it whenever backgroundType
        // selects a back button style.
        setupBackButtonIcon();
    }

    private void setupBackButtonIcon() {
        backButtonImage.setImageDrawable(
            BitmapUtils.getTintedDrawable(
                getContext(),
                R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar
            )
        );
    }

    private void bindViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionImageView = findViewById(R.id.action);
    }

    /**
     * An absent photo becomes INVISIBLE rather than GONE, so the view keeps its space and the
     * neighbouring constraints do not shift.
     */
    public final void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(driverPhoto);
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    @Override
    public void showAlert() {
        // If the view is not yet attached and laid out, the call does nothing. The state stays in
        // the fields, and a later call applies all of it.
        if (!isAttachedAndLaidOut()) {
            return;
        }
        // For example, shown=true with suppressed=true gives GONE, and shown=true with
        // suppressed=false gives VISIBLE.
        backButtonImage.setVisibility(backButtonShown && !backButtonSuppressed ? VISIBLE : GONE);
        titleView.setVisibility(titleVisible ? VISIBLE : GONE);
        // A null or empty subtitle hides the subtitle view. The same test further down decides
        // which constraint set is used.
        subtitleView.setVisibility(subtitle != null && !subtitle.isEmpty() ? VISIBLE : GONE);
        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);
        // A null backgroundType, or a value with no case here, leaves the colours and back button
        // exactly as the previous call or init() left them.
        if (backgroundType != null) {
            switch (backgroundType) {
                // ACCENT uses the accent colour for the background, the accent button text colour
                // for both texts, and the accent back button style.
                case ACCENT:
                    backgroundView.setBackgroundColor(
                        ResourcesCompat.getColor(
                            getContext().getResources(),
                            R.color.accent,
                            getContext().getTheme()
                        )
                    );
                    titleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.accent_button_text_color)
                    );
                    subtitleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.accent_button_text_color)
                    );
                    applyAccentBackButtonStyle();
                    break;
                // WHITE and GRAY differ only in background colour. Both delegate the back button
                // to applyBackButtonWhiteStyle(), whose result further depends on
                // backBackgroundType.
                case WHITE:
                    backgroundView.setBackgroundColor(
                        ResourcesCompat.getColor(
                            getContext().getResources(),
                            R.color.white,
                            getContext().getTheme()
                        )
                    );
                    titleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color)
                    );
                    subtitleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.order_history_text_color)
                    );
                    applyBackButtonWhiteStyle();
                    break;
                case GRAY:
                    backgroundView.setBackgroundColor(
                        ResourcesCompat.getColor(
                            getContext().getResources(),
                            R.color.pre_screen_open_departure_color,
                            getContext().getTheme()
                        )
                    );
                    titleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color)
                    );
                    subtitleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.order_history_text_color)
                    );
                    applyBackButtonWhiteStyle();
                    break;
                // DARK_TRANSPARENT removes the bar colour and uses white text, so whatever lies
                // under the view shows through.
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(
                        ResourcesCompat.getColor(
                            getContext().getResources(),
                            android.R.color.transparent,
                            getContext().getTheme()
                        )
                    );
                    titleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.white)
                    );
                    subtitleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.white)
                    );
                    applyAccentBackButtonStyle();
                    break;
                // SECONDARY_ACCENT is styled like DARK_TRANSPARENT, except that the background is
                // the secondary accent colour.
                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(
                        ResourcesCompat.getColor(
                            getContext().getResources(),
                            R.color.secondary_accent_color_for_top_bar,
                            getContext().getTheme()
                        )
                    );
                    titleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.white)
                    );
                    subtitleView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.white)
                    );
                    applyAccentBackButtonStyle();
                    break;
            }
        }

        // The layout params height is changed in place and then requestLayout() is called, so the
        // root container picks up the new height on the next pass.
        if (topBarHeightType != null && rootContainer != null) {
            rootContainer.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            applySubtitleConstraints();
        } else {
            applyTitleConstraints();
        }

        // The photo and action button are refreshed last, on every successful call, from their
        // stored drawables.
        updateDriverPhoto();
        updateActionButton();
    }

    public ImageView getActionImageView() {
        return actionImageView;
    }

    public View getBackButton() {
        return backButtonImage;
    }

    /**
     * Callers check that topBarHeightType is non-null before calling this, because a switch on a
     * null enum throws NullPointerException. Any value with no case yields 0. getDimension()
     * returns pixels as a float, and the cast truncates them, so 56.7 becomes 56.
     */
    public int getTopBarTargetHeight() {
        float targetHeight = 0;
        switch (topBarHeightType) {
            case NORMAL:
                targetHeight = getResources().getDimension(R.dimen.header_view_height);
                break;
            case SMALL:
                targetHeight = getResources().getDimension(R.dimen.header_view_height_small);
                break;
        }

        return (int) targetHeight;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure() runs first so the children get measured. Only the height is then
        // overridden, and the measured width is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (topBarHeightType != null) {
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * The clicked view is ignored. The click is forwarded only when a callback is stored.
     */
    public final void onActionClicked(View v) {
        if (actionCallback != null) {
            actionCallback.onAction();
        }
    }

    /**
     * This only stores the drawable and callback. updateActionButton(), reached through
     * showAlert(), shows them and wires the click.
     */
    public void setActionButton(Drawable drawable, ActionCallback callback) {
        actionDrawable = drawable;
        actionCallback = callback;
    }

    /**
     * A null drawable also clears actionCallback. For example, setActionButton(null, cb) followed
     * by showAlert() drops cb, and it never fires.
     */
    public final void updateActionButton() {
        if(actionDrawable != null) {
            actionImageView.setImageDrawable(actionDrawable);
            actionImageView.setOnClickListener(this::onActionClicked);
        } else {
            actionImageView.setImageDrawable(null);
            actionImageView.setOnClickListener(null);
            actionCallback = null;
        }
        // INVISIBLE keeps the action slot's space, which matches how the driver photo is handled.
        actionImageView.setVisibility(actionDrawable != null ? VISIBLE : INVISIBLE);
    }

    public void setBackBackgroundType(ButtonStyle BackBackgroundType) {
        backBackgroundType = BackBackgroundType;
    }

    public void setBackgroundType(ButtonStyle backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Unlike the other setters, this acts at once on the back button view and does not wait for
     * showAlert().
     */
    public void setClickListener(View.OnClickListener onClickListener) {
        backButtonImage.setOnClickListener(onClickListener);
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setDriverPhoto(Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        titleVisible = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int gravity) {
        titleGravity = gravity;
    }

    /**
     * The parameter holds the MarkerSize that getTopBarTargetHeight() maps to a pixel height.
     */
    public void setTopBarHeightType(MarkerSize anchorMarkerType) {
        topBarHeightType = anchorMarkerType;
    }

    /**
     * There are three branches: null gives the dark round button at medium size, WHITE gives the
     * shadowed round button at big size, and CLEAR gives a bare icon at big size. Any other value
     * leaves the back button as it was.
     */
    public final void applyBackButtonWhiteStyle() {
        if (backBackgroundType == null) {
            backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButtonImage.setImageDrawable(
                BitmapUtils.tintDrawable(
                    getContext(),
                    R.drawable.ic_arrow_back,
                    R.color.white
                )
            );
            int defaultImageSize = (int) getResources().getDimension(R.dimen.medium_icon_size);
            // The same params object is passed back through setLayoutParams() so the view
            // registers the new width and height.
            ViewGroup.LayoutParams layout = backButtonImage.getLayoutParams();
            layout.height = defaultImageSize;
            layout.width = defaultImageSize;
            backButtonImage.setLayoutParams(layout);
            backButtonImage.requestLayout();
            int defaultPadding = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, defaultPadding, 0);
        } else if (backBackgroundType == ButtonStyle.WHITE) {
            backButtonImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
            // In night mode the arrow is tinted white. Otherwise it uses back_button_color.
            backButtonImage.setImageDrawable(
                BitmapUtils.tintDrawable(
                    getContext(),
                    R.drawable.ic_arrow_back,
                    SystemUtils.isNightMode() ? R.color.white : R.color.back_button_color
                )
            );
            int defaultImageSize = (int) getResources().getDimension(R.dimen.big_icon_size);
            ViewGroup.LayoutParams layout = backButtonImage.getLayoutParams();
            layout.height = defaultImageSize;
            layout.width = defaultImageSize;
            backButtonImage.setLayoutParams(layout);
            backButtonImage.requestLayout();
            int defaultPadding = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, defaultPadding, 0);
        } else if (backBackgroundType == ButtonStyle.CLEAR) {
            // CLEAR removes the background, shows a different icon with a tint that depends on
            // night mode, and sets zero padding.
            backButtonImage.setBackground(null);
            backButtonImage.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    getContext(),
                    R.drawable.icon_card_remove_pressed,
                    SystemUtils.isNightMode() ? R.color.black : R.color.order_history_text_color
                )
            );
            int defaultImageSize = (int) getResources().getDimension(R.dimen.big_icon_size);
            ViewGroup.LayoutParams layout = backButtonImage.getLayoutParams();
            layout.height = defaultImageSize;
            layout.width = defaultImageSize;
            backButtonImage.setLayoutParams(layout);
            backButtonImage.requestLayout();
            backButtonImage.setPadding(0, 0, 0, 0);
            backButtonImage.requestLayout();
        }
    }

    /**
     * Both flags are stored together and are read only by showAlert().
     */
    public void setBackButtonFlags(boolean show, boolean suppressVisibility) {
        backButtonShown = show;
        backButtonSuppressed = suppressVisibility;
    }

    /**
     * This style sets the background, icon and right padding but not the size. A size set earlier
     * by applyBackButtonWhiteStyle() therefore stays in place.
     */
    public final void applyAccentBackButtonStyle() {
        int defaultPadding = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        backButtonImage.setImageDrawable(
            BitmapUtils.tintDrawable(
                getContext(),
                R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar
            )
        );
        backButtonImage.setPadding(0, 0, defaultPadding, 0);

    }

    /**
     * Both texts are stored together. Passing a null or empty subtitle makes showAlert() hide the
     * subtitle and centre the title.
     */
    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * These settings apply immediately and are not repeated by showAlert(). The text size is given
     * in raw pixels from the dimension resource.
     */
    public void configureTitleView() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_text_size));
    }

    /**
     * clone() copies the container's current constraints. The two connect() calls then link the
     * title's bottom and the subtitle's top to each other, stacking them vertically, and applyTo()
     * writes the set back.
     */
    public final void applySubtitleConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * Anchoring the title's top and bottom to the container centres it vertically. The second
     * connect() replaces the title's bottom link to the subtitle made by
     * applySubtitleConstraints().
     */
    public final void applyTitleConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }
}
