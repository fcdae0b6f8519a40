/*
 * Shows a row of choice items, each an icon with a title, and tints both with the accent colour
 * when the item is selected. setItems stores the list and works out one shared right margin from
 * the screen width and dimension resources. Each bind then applies that margin to every item
 * except the last, and only when rightMarginEnabled is true. The list is kept by reference and
 * getItems returns it, so selection changes made through it show up on the next bind. The
 * constructor's context must be set before setItems, which reads resources from it.
 */
package com.zenrenix.obsavan.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.util.List;

import androidx.core.content.ContextCompat;

import adapters.BaseAdapter;

public class FinishOrderChoiceAdapter extends BaseAdapter {

    public Context context;
    private List<ChoiceItem> items;
    /**
     * Starts false, so no item gets a right margin until setRightMarginEnabled(true) is called.
     */
    private boolean rightMarginEnabled;
    /**
     * Starts at 0 and is only changed for lists of exactly 4 or 8 items. For any other size it
     * keeps its last value.
     */
    private int itemRightMargin;

    public FinishOrderChoiceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choice, parent, false);
        return new ChoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindChoiceItem((ChoiceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound before setItems.
        return items == null ? 0 : items.size();
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    public void bindChoiceItem(ChoiceViewHolder holder, int position) {
        if (items != null) {
            // position must be a valid index into items.
            holder.bind(items.get(position), position);
        }
    }

    public void setItems(List<ChoiceItem> items) {
        this.items = items;
        computeItemMargins();
    }

    /**
     * Only affects holders bound after this call. Views already on screen keep their margin until
     * they are rebound.
     */
    public void setRightMarginEnabled(boolean rightMarginEnabled) {
        this.rightMarginEnabled = rightMarginEnabled;
    }

    private void computeItemMargins() {
        int horizontalPagePadding = (int)context.getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth();
        int pageWidth = screenWidth - horizontalPagePadding * 2;
        int itemWidth = (int)context.getResources().getDimension(R.dimen.answer_item_width);
        int itemMinMargin = (int)context.getResources().getDimension(R.dimen.normal_margin);
        // With 4 items the three gaps split the free width evenly. For example, screen 1080,
        // padding 16 and item width 200 give pageWidth 1048 and margin (1048 - 800) / 3 = 82. If
        // the items overflow, the margin comes out negative and applyRightMargin then skips it.
        if (items != null && items.size() == 4) {
            itemRightMargin = (pageWidth - itemWidth * 4) / 3;
        } else if (items != null && items.size() == 8) {
            // With 8 items the row is taken to be wider than the page, so a fixed normal_margin is
            // used instead.
            itemRightMargin = itemMinMargin;
        }
    }

    @Keep
    public static class ChoiceItem {
        /**
         * Marks that the title comes from titleStr rather than from a string resource.
         */
        public static final int NO_RES = -1;

        private final int icon;
        private final int title;
        private boolean selected;
        private final String titleStr;

        public ChoiceItem(int icon, int title) {
            this.icon = icon;
            this.title = title;
            this.titleStr =  null;
        }

        public ChoiceItem(int icon, String title) {
            this.icon = icon;
            this.title = NO_RES;
            this.titleStr =  title;
        }

        public int getTitle() {
            return title;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout root;
        public final ImageView icon;
        public final TextView title;

        public ChoiceViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root);
            icon = v.findViewById(R.id.icon);
            title = v.findViewById(R.id.choice);
        }

        public void bind(ChoiceItem item, int position) {
            // A resource title takes priority over titleStr.
            if (item.title != ChoiceItem.NO_RES)
                title.setText(item.title);
            else if (item.titleStr != null) {
                // This is the two characters backslash and n, not a newline, so a literal escape
                // sequence stored in the text becomes a real line break.
                String splitText = "\\n";
                if (item.titleStr.contains(splitText)) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (lineSeparator != null)
                        title.setText(item.titleStr.replace(splitText, lineSeparator));
                } else
                    title.setText(item.titleStr);
            }
            // The tint colour depends only on item.selected, so the title and the icon always
            // match.
            title.setTextColor(ContextCompat.getColor(context, getColorRes(item)));
            Drawable iconDrawable =  BitmapUtils.getTintedDrawable(context, item.icon, getColorRes(item));
            icon.setImageDrawable(iconDrawable);
            applyItemMargin(root, position);
            // Margins are set or cleared on every bind because recycled holders keep their earlier
            // layout params. The last item is always cleared so the row ends flush.
            if (items != null) {
                if (position < items.size() - 1)
                    if (rightMarginEnabled)
                        applyRightMargin(root);
                    else
                        clearRightMargin(root);
                else
                    clearRightMargin(root);
            }
        }

        public final int getColorRes(ChoiceItem item) {
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        private void applyRightMargin(View view) {
            // A zero or negative margin leaves the params untouched. The root's layout params must
            // be MarginLayoutParams, or the cast throws.
            if (view != null && itemRightMargin > 0) {
                ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                viewLayoutParams.rightMargin = itemRightMargin;
                view.setLayoutParams(viewLayoutParams);
            }
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                viewLayoutParams.rightMargin = 0;
                view.setLayoutParams(viewLayoutParams);
            }
        }
    }


}
