/*
 * A custom view that only inflates the text attribute layout into itself; showAlert does nothing,
 * and it adds no listeners or state.
 */
package ui.attributes.views;

import android.content.Context;
import android.view.LayoutInflater;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;

public class AttributeTextView extends BaseCustomView {

    public AttributeTextView(Context context) {
        super(context);

        initLayout();
    }

    @Override
    public void showAlert() {
    }

    private void initLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_attribute_text, this, true);
    }

}
