/*
 * Builds one attribute row from layout_acceleration_attr_number: a name label, a number field, and
 * minus and plus views. The minus and plus backgrounds come from tinted drawables cached in static
 * fields of AttributeNumberView. Both constructors inflate the same layout, so the child fields
 * are set before any other method runs. The name passed to setAttrName is only stored and reaches
 * the label when showAlert runs, so set the name first and then call showAlert.
 */
package com.zenrenix.obsavan.view.view.special_transport_attrs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.ui.base.BaseCustomView;

import ui.attributes.views.AttributeNumberView;

public class AccelerationAttrNumber extends BaseCustomView {

    public TextView attrNameView;
    public EditText numberEditText;

    /**
     * Name shown by showAlert; null until setAttrName is called, and a null name leaves the label
     * empty.
     */
    public String attrName;

    public AccelerationAttrNumber(Context context) {
        super(context);

        initViews();
    }

    public AccelerationAttrNumber(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private Drawable getAddValue() {
        // The drawable is kept in a static field of AttributeNumberView. It is built once, on
        // first use, whichever context created it, and each row here gets its own copy of it.
        if (AttributeNumberView.addValueDrawable == null) {
            AttributeNumberView.addValueDrawable = BitmapUtils.getTintedStateDrawable(getContext(), R.drawable.ic_add_value,
                    R.color.accent, R.color.accent_darken);
        }

        // newDrawable gives this row its own drawable from the cached constant state, and mutate
        // keeps later state or tint changes on it from reaching other rows built from the same
        // cache.
        return AttributeNumberView.addValueDrawable.getConstantState().newDrawable(getResources()).mutate();
    }

    private Drawable getSubValue() {
        // Same lazy cache as getAddValue, for the minus icon kept in subValueDrawable.
        if (AttributeNumberView.subValueDrawable == null) {
            AttributeNumberView.subValueDrawable = BitmapUtils.getTintedStateDrawable(getContext(), R.drawable.ic_sub_value,
                    R.color.accent, R.color.accent_darken);
        }

        return AttributeNumberView.subValueDrawable.getConstantState().newDrawable(getResources()).mutate();
    }

    private void initViews() {
        // Inflating with attachToRoot true puts the layout under this view, which is what lets the
        // findViewById calls below find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_acceleration_attr_number, this, true);

        View minusView = findViewById(R.id.value_minus);
        minusView.setBackground(getSubValue());

        View plusView = findViewById(R.id.value_plus);
        plusView.setBackground(getAddValue());

        this.attrNameView = findViewById(R.id.attr_name);
        this.numberEditText = findViewById(R.id.number_value);
    }

    @Override
    public void showAlert() {
        attrNameView.setText(attrName);
    }

    public EditText getEditText() {
        return numberEditText;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }
}
