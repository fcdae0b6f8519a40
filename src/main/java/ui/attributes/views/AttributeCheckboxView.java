/*
 * A custom view that inflates the checkbox attribute layout into itself and forwards taps on the
 * root view to the image view, so a tap anywhere on the row acts as a tap on the image.
 */
package ui.attributes.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;

public class AttributeCheckboxView extends BaseCustomView {

    public AttributeCheckboxView(Context context) {
        super(context);

        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_attribute_checkbox, this, true);

        findViewById(R.id.root).setOnClickListener(this::onRootClicked);
    }

    @Override
    public void showAlert() {
    }

    private void onRootClicked(View view) {
        View imageView = findViewById(R.id.image_view);
        imageView.performClick();
    }
}
