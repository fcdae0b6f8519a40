/*
 * Draws a horizontal row of rating items from a list of RatingItem configs and lets the user
 * select one of them. The caller sets configs, interactable and listener, then calls showAlert to
 * render. Each render clears the container, adds one RatingBarItemView per non-null config with a
 * freshly generated id, and chains the children together with a ConstraintSet. A click goes from
 * the item view to onItemSelected, which flips the selection, renders the row again and passes a
 * comment text and the selected value to the listener.
 */
package com.zenrenix.obsavan.view.view.order_finish;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ArrayUtils;

import app.ui.base.BaseCustomView;

import java.util.List;

public class ObsavanRatingBarView extends BaseCustomView {

    public ConstraintLayout container;
    /**
     * Shared with the caller: toggleSelection writes the selected flags of these same RatingItem
     * objects.
     */
    public List<RatingItem> configs;
    public RatingListener listener;
    /**
     * While false, onItemSelected ignores clicks, so the row acts as a read-only display.
     */
    public boolean interactable;

    public int selectedIndex;

    /**
     * showComment receives one of three string resources; onRatingSelected receives the value of
     * the selected item, or 0 when none is selected.
     */
    public interface RatingListener {

        void showComment(String text);
        void onRatingSelected(int i);

    }

    /**
     * Only selected can change. value is used both to find the top rating and as the reported
     * rating.
     */
    public static class RatingItem {

        public final int icon;
        public final int colorId;
        public boolean selected;
        public final String title;
        public final int value;

        public RatingItem(int icon, int colorId, boolean selected, String title, int value) {
            this.icon = icon;
            this.colorId = colorId;
            this.selected = selected;
            this.title = title;
            this.value = value;
        }
    }

    public ObsavanRatingBarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The dimension resource is converted to pixels and then truncated to an int.
     */
    private int getMargin() {
        return (int) getContext().getResources().getDimension(R.dimen.rating_bar_items_margin);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_obsavan_rating_bar_view, this, true);
        bindViews();
    }

    private void bindViews() {
        container = findViewById(R.id.obsavan_rating_parent);
    }

    public void setConfigs(List<RatingItem> configs) {
        this.configs = configs;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public final boolean isFirst(int index) {
        return index == 0;
    }

    public final boolean isLast(int index, int count) {
        return index == count - 1;
    }

    /**
     * A null or empty config list also counts as nothing selected.
     */
    public final boolean isNoneSelected() {
        if (!ArrayUtils.isNullOrEmpty(configs)) {
            int size = configs.size();
            for (int i = 0; i < size; i++) {
                RatingItem item = configs.get(i);
                if (item != null && item.selected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds the non-null item with the highest value, keeping the first one on ties, and returns
     * true only if that item is selected. Example: for values 1 to 5, selecting 5 returns true and
     * selecting 4 returns false.
     */
    public final boolean isMaxRatingSelected() {
        RatingItem max = null;
        if (!ArrayUtils.isNullOrEmpty(configs)) {
            int size = configs.size();
            for (int i = 0; i < size; i++) {
                RatingItem item = configs.get(i);
                if (item != null && (max == null || item.value > max.value)) {
                    max = item;
                }
            }
        }
        return max != null && max.selected;
    }

    /**
     * The order matters: the selection flags change first, the re-render then shows the new
     * colours, and the listener is notified last so it reads the updated state.
     */
    public final void onItemSelected(int index) {
        if (interactable) {
            selectedIndex = index;
            toggleSelection(index);
            showAlert();
            notifyListener();
        }
    }

    public final void rebuildConstraints() {
        if (container == null) {
            return;
        }
        ConstraintSet set = createConstraintSet();
        applyConstraints(set);
        set.applyTo(container);
    }

    /**
     * Single selection where a second tap clears. Example: with item 2 selected,
     * toggleSelection(2) leaves nothing selected and toggleSelection(3) leaves only item 3
     * selected. An index outside the list clears every item.
     */
    public final void toggleSelection(int index) {
        if (!ArrayUtils.isNullOrEmpty(configs)) {
            int size = configs.size();
            for (int i = 0; i < size; i++) {
                if (configs.get(i) == null) continue;
                if (i == index) {
                    configs.get(i).selected = !configs.get(i).selected;
                } else {
                    configs.get(i).selected = false;
                }
            }
        }
    }

    @Override
    public void showAlert() {
        if (container != null) {
            container.removeAllViews();
        }
        addItems();
        rebuildConstraints();
    }

    /**
     * Returns the value of the first selected item. The 0 returned for "none selected" cannot be
     * told apart from an item whose value is 0.
     */
    public int getSelectedRating() {
        if (!ArrayUtils.isNullOrEmpty(configs)) {
            int size = configs.size();
            for (int i = 0; i < size; i++) {
                RatingItem item = configs.get(i);
                if (item != null && item.selected) {
                    return item.value;
                }
            }
        }

        return 0;
    }

    /**
     * Chain style 2 is ConstraintSet.CHAIN_PACKED. Tying top and bottom to the parent centres the
     * item vertically.
     */
    public final void setItemSize(ConstraintSet set, int viewId) {
        set.setVerticalChainStyle(viewId, 2);
        set.connect(viewId, ConstraintSet.TOP, R.id.obsavan_rating_parent, ConstraintSet.TOP);
        set.connect(viewId, ConstraintSet.BOTTOM, R.id.obsavan_rating_parent, ConstraintSet.BOTTOM);
    }

    /**
     * The first item is pinned to the parent's start and linked to the next child's start, which
     * forms the left end of the horizontal chain with the margin on each side.
     */
    public final void constrainFirstItem(ConstraintSet set, int viewId, int index, int margin) {
        set.connect(viewId, ConstraintSet.START, R.id.obsavan_rating_parent, ConstraintSet.START, margin);
        // getChildAt returns null for an index out of range, which leaves that side unconnected.
        View next = container != null ? container.getChildAt(index + 1) : null;
        if (next != null) {
            set.connect(viewId, ConstraintSet.END, next.getId(), ConstraintSet.START, margin);
        }
    }

    public final void constrainLastItem(ConstraintSet set, int viewId, int index, int margin) {
        set.connect(viewId, ConstraintSet.END, R.id.obsavan_rating_parent, ConstraintSet.END, margin);
        View prev = container != null ? container.getChildAt(index - 1) : null;
        if (prev != null) {
            set.connect(viewId, ConstraintSet.START, prev.getId(), ConstraintSet.END, margin);
        }
    }

    public final void constrainMiddleItem(ConstraintSet set, int viewId, int index, int margin) {
        View prev = container != null ? container.getChildAt(index - 1) : null;
        if (prev != null) {
            set.connect(viewId, ConstraintSet.START, prev.getId(), ConstraintSet.END, margin);
        }
        View next = container != null ? container.getChildAt(index + 1) : null;
        if (next != null) {
            set.connect(viewId, ConstraintSet.END, next.getId(), ConstraintSet.START, margin);
        }
    }

    /**
     * Relies on the order of the container's children matching the config order, since each child
     * is linked to its neighbours by child index.
     */
    public final void applyChainConstraints(ConstraintSet set, int childCount) {
        int margin = getMargin();

        for (int i = 0; i < childCount; i++) {
            View child = container != null ? container.getChildAt(i) : null;

            if (child == null) continue;

            int viewId = child.getId();
            setItemSize(set, viewId);
            if (isFirst(i)) {
                constrainFirstItem(set, viewId, i, margin);
            } else if (isLast(i, childCount)) {
                constrainLastItem(set, viewId, i, margin);
            } else {
                constrainMiddleItem(set, viewId, i, margin);
            }
        }
    }

    /**
     * A lone item is centred in all four directions with no margin.
     */
    public final void constrainSingleItem(ConstraintSet set) {
        if (container == null) return;
        View child = container.getChildAt(0);
        if (child == null) return;
        int viewId = child.getId();
        set.connect(viewId, ConstraintSet.TOP, R.id.obsavan_rating_parent, ConstraintSet.TOP);
        set.connect(viewId, ConstraintSet.BOTTOM, R.id.obsavan_rating_parent, ConstraintSet.BOTTOM);
        set.connect(viewId, ConstraintSet.START, R.id.obsavan_rating_parent, ConstraintSet.START);
        set.connect(viewId, ConstraintSet.END, R.id.obsavan_rating_parent, ConstraintSet.END);
    }

    /**
     * Chooses centring for a single child and chaining for two or more; with no children the set
     * stays unchanged.
     */
    public final void applyConstraints(ConstraintSet set) {
        if (container == null) {
            return;
        }
        int childCount = container.getChildCount();
        if (childCount == 0) {
            return;
        }
        if (childCount == 1) {
            constrainSingleItem(set);
        } else {
            applyChainConstraints(set, childCount);
        }
    }

    /**
     * Cloning the container's current constraints means only the connections set afterwards are
     * replaced. container must not be null, which rebuildConstraints checks before calling this.
     */
    public final ConstraintSet createConstraintSet() {
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        return set;
    }

    /**
     * The tint colour is passed only for a selected item; an unselected one keeps colorId 0, and
     * the item view then uses its default colour. The item's showAlert runs here, before the view
     * is added to the container.
     */
    public final RatingBarItemView createItemView(RatingItem item, int index, int viewId) {
        if (getContext() != null) {
            RatingBarItemView itemView = new RatingBarItemView(getContext());
            itemView.setIndex(index);
            itemView.setIcon(item.icon);
            if (item.selected) {
                itemView.setColorId(item.colorId);
            }
            itemView.setText(item.title);
            itemView.setId(viewId);
            itemView.setTag(index);
            itemView.showAlert();
            itemView.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            return itemView;
        }
        return null;
    }

    /**
     * i is the position in configs, nulls included, so each item view's index matches the index
     * that toggleSelection uses.
     */
    public final void addItems() {
        if (ArrayUtils.isNullOrEmpty(configs)) {
            return;
        }
        if (container == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        int size = configs.size();
        for (int i = 0; i < size; i++) {
            RatingItem config = configs.get(i);
            if (config == null) continue;
            int viewId = View.generateViewId();
            RatingBarItemView itemView = createItemView(config, i, viewId);

            if (itemView != null) {
                itemView.setListener(index -> onItemSelected(index));
                if (!isViewInGroup(container, itemView)) {
                    container.addView(itemView);
                }
            }
        }
    }

    /**
     * Example: with nothing selected the listener gets the general rating prompt, with the
     * top-valued item selected the positive text, and with any other item selected the negative
     * feedback text; after that it gets the numeric rating.
     */
    public final void notifyListener() {
        if (listener != null) {
            if (isNoneSelected()) {
                listener.showComment(getContext().getString(R.string.finish_order_rating_comment));
            } else if (isMaxRatingSelected()) {
                listener.showComment(getContext().getString(R.string.drivers_rating_positive_text));
            } else {
                listener.showComment(getContext().getString(R.string.negative_feedback_text));
            }
            listener.onRatingSelected(getSelectedRating());
        }
    }

}
