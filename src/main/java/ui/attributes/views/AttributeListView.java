/*
 * A custom view that inflates the list attribute layout and sets an arrow image on it. The arrow
 * drawable is loaded once into a static field, and the same object is shared by every instance
 * until clearCache empties it.
 */
package ui.attributes.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

public class AttributeListView extends BaseCustomView {
    public static Drawable attrArrowDrawable;

    public AttributeListView(Context context) {
        super(context);

        initLayout();
    }

    private Drawable getAttrArrow() {
        if (attrArrowDrawable == null) {
            attrArrowDrawable = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_attrs_more);
        }
        return attrArrowDrawable;
    }

    /**
     * The next instance built after this call loads the drawable again; views already built keep
     * the one they have.
     */
    public static void clearCache() {
        attrArrowDrawable = null;
    }

    @Override
    public void showAlert() {
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_list, this, true);

        ImageView imageView = (ImageView) findViewById(R.id.layout_attr_arrow);
        imageView.setImageDrawable(getAttrArrow());
    }

}
