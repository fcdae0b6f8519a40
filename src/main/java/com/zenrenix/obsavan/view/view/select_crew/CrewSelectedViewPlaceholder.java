/*
 * Static placeholder for the selected-crew state: the constructor only inflates its layout into
 * this view, with no bound views or animations, and showAlert routes to refreshView, whose body is
 * empty.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

public class CrewSelectedViewPlaceholder extends BaseCustomView {

    //region ============ Constructors ============

    public CrewSelectedViewPlaceholder(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    //endregion

    //region ============ Methods ============

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_crew_selected_view_placeholder, this, true);

    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }
    //endregion
}
