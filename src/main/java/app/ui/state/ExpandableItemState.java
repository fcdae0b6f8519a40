package app.ui.state;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.ui.base2.HeightProvider;

/**
 * Views, heights and flags of one expandable item that the slide and order animators read. All
 * fields are public and stay null, zero or false until a caller assigns them.
 */
public class ExpandableItemState {

    /** The item view the order animators measure and fade. */
    public interface ItemView extends HeightProvider {
        int getItemHeightForAnimation();

        View getTextInfoView();
    }

    /** Heights of the item the slide animator resizes its panel to. */
    public interface ItemHeights extends HeightProvider {
        /** The selection height or the info text height, whichever the item shows now. */
        int getItemHeight();

        int getItemHeightForState();
    }

    // Read by SlideDragAnimator.
    public ViewGroup container;
    public View panel;
    public View fadeView;
    public View cornerView;
    public View arrowView;
    public View bottomView;
    public MotionEvent touchView;
    public ItemHeights itemHeights;
    public String mode;
    public int availableHeight;
    public int reservedHeight;
    public int minHeight;
    public boolean expanded;
    public boolean collapsed;
    public boolean selected;
    public boolean hasCorner;
    public boolean keepPanelHeight;
    public boolean withMargin;

    // Read by ComplexAnimatorController.
    public ViewGroup topBlock;
    public ViewGroup bottomBlock;
    public View reservePhotoBlock;
    public View fadeInOutView;
    public View fadeOutView;
    public ItemView itemView;
    public int topBlockHeight;
    public int bottomBlockHeight;
    public boolean fastAnimation;
    public boolean hideDriverPhoto;
    public boolean reservePhotoShown;
    public boolean resizeBottomBlockContent;
    public boolean useSelectionHeight;
}
