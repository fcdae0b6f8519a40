/*
 * Input view for an order's flight number. It shows a title and an edit field, fills the field
 * from the attached UpdatedOrder when refreshView runs, and returns the typed value in a
 * normalized form. The hint color is chosen once, at construction, from the type of the hosting
 * context.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import java.util.Locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import app.ui.base.BaseCustomView;

public class FlightNumberView extends BaseCustomView {

    //region ============ Views ============

    public TextView titleView;
    public EditText flightNumberInput;

    //endregion

    //region ============ Variables ============
    public UpdatedOrder updatedOrder;
    //endregion

    //region ============ Constructors ============

    public FlightNumberView(@NonNull Context context, AttributeSet attr) {
        super(context, attr);

        initView();
    }

    //endregion

    //region ============ Methods ============

    private String getFlightNumber() {
        // Returns null when no order is set; setText(null) then leaves the field empty.
        if (updatedOrder != null) {
            return updatedOrder.getFlightNumber();
        }

        return null;
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {
        flightNumberInput.setText(getFlightNumber());
    }

    public String getNewFlightNumber() {
        // Trims whitespace and uppercases with Locale.ROOT, so " ab12 " becomes "AB12" whatever
        // the device locale. An empty field gives an empty string, never null.
        String newFlightNumber = flightNumberInput.getText().toString();
        newFlightNumber = newFlightNumber.trim().toUpperCase(Locale.ROOT);
        return newFlightNumber;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public final void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_flight_number_view, this, true);

        titleView = (TextView) findViewById(R.id.text_view_flight_number_title);
        titleView.setText(R.string.menu_select_flight_number_title);

        flightNumberInput = (EditText) findViewById(R.id.edit_text_flight_number);
        flightNumberInput.setHint(R.string.menu_select_flight_number_title);

        // Must come after the lookup of flightNumberInput, which applyHintColor writes to.
        applyHintColor();
    }

    public final void applyHintColor() {
        Context context = getContext();

        // The check is on the context object itself. If the view is inflated with a wrapping
        // context that is neither activity, no branch matches and the hint keeps the layout's
        // color.
        if (context instanceof MainActivity) {
            flightNumberInput.setHintTextColor(getResources().getColor(R.color.picker_switch_color));
        } else if (context instanceof SelectCrewActivity) {
            flightNumberInput.setHintTextColor(getResources().getColor(R.color.auth_view_toolbar_action_color));
        }
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        // Only stores the order; the field shows its flight number after refreshView or showAlert
        // runs.
        this.updatedOrder = updatedOrder;
    }

    //endregion
}
