/*
 * Builds three checkbox drawables on first request and keeps them for later calls: unchecked
 * tinted with the accent colour, checked untinted, and checked tinted with the disabled colour.
 * Subclass adapters fetch them through the getters. clearCache drops all three so the next getter
 * call rebuilds them, and it also clears the static caches of AttributeListView and
 * AttributeNumberView.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import ui.attributes.views.AttributeListView;
import ui.attributes.views.AttributeNumberView;

import adapters.BaseAdapter;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CheckboxDrawableCache<VH extends RecyclerView.ViewHolder> extends BaseAdapter<VH> {
    /**
     * Subclasses set this; each getter passes it to BitmapUtils the first time it loads its
     * drawable.
     */
    protected Context context;
    private Drawable uncheckedDrawable;
    private Drawable checkedDrawable;
    private Drawable disabledCheckedDrawable;

    /**
     * After this call, each getter rebuilds its drawable on its next call instead of returning the
     * instance it held before.
     */
    public void clearCache() {
        this.uncheckedDrawable = null;
        this.checkedDrawable = null;
        this.disabledCheckedDrawable = null;

        AttributeListView.clearCache();
        AttributeNumberView.clearCache();
    }

    protected Drawable getUncheckedDrawable() {
        // A null field means not yet loaded or cleared, so the drawable is built once and then
        // reused.
        if (this.uncheckedDrawable == null) {
            this.uncheckedDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
        }

        return this.uncheckedDrawable;
    }

    protected Drawable getCheckedDrawable() {
        if (this.checkedDrawable == null) {
            this.checkedDrawable = BitmapUtils.getDrawable(context, R.drawable.ic_checkbox_checked);
        }

        return this.checkedDrawable;
    }

    protected Drawable getDisabledCheckedDrawable() {
        if (this.disabledCheckedDrawable == null) {
            this.disabledCheckedDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }

        return this.disabledCheckedDrawable;
    }
}
