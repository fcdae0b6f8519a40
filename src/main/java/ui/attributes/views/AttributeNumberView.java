/*
 * A custom view that inflates the number attribute layout and gives its minus and plus buttons
 * tinted backgrounds. The tinted drawables are built once into static fields shared across
 * instances. Each button gets its own copy made from the cached drawable's constant state.
 * clearCache drops both, so the next instance rebuilds them.
 */
package ui.attributes.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

public class AttributeNumberView extends BaseCustomView {

    public static Drawable subValueDrawable;
    public static Drawable addValueDrawable;

    public AttributeNumberView(Context context) {
        super(context);

        initLayout();
    }

    @Override
    public void showAlert() {
    }

    private Drawable getAddValue() {
        if (addValueDrawable == null) {
            addValueDrawable = BitmapUtils.tintDrawable(getContext(), R.drawable.ic_add_value,
                    R.color.accent, R.color.accent_darken);
        }
        return addValueDrawable;
    }

    private Drawable getSubValue() {
        if (subValueDrawable == null) {
            subValueDrawable = BitmapUtils.tintDrawable(getContext(), R.drawable.ic_sub_value,
                    R.color.accent, R.color.accent_darken);
        }
        return subValueDrawable;
    }

    /**
     * Buttons already built keep their backgrounds; only later instances tint again.
     */
    public static void clearCache() {
        subValueDrawable = null;
        addValueDrawable = null;
    }

    private Drawable newInstance(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        // Falls back to the cached object itself when it has no constant state, and then every
        // button shares that one drawable.
        return state != null ? state.newDrawable(getResources()) : drawable;
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_number, this, true);
        // A new instance built from the cached Drawable becomes the background of these buttons
        // in every instance.
        findViewById(R.id.value_minus).setBackground(newInstance(getSubValue()));
        findViewById(R.id.value_plus).setBackground(newInstance(getAddValue()));
    }

}
