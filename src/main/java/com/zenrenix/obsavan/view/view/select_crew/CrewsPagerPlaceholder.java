/*
 * Placeholder for a paged crew list, made of a tab placeholder and a CrewsListPlaceholder taken
 * from the inflated layout; animation start and stop are forwarded to both, and they start once
 * during construction.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

public class CrewsPagerPlaceholder extends BaseCustomView {

    //region ============ Views ============

    public TabViewPlaceholder tabView;
    public CrewsListPlaceholder crewsList;

    //endregion

    //region ============ Constructors ============

    public CrewsPagerPlaceholder(@NonNull Context context, AttributeSet attr) {
        super(context, attr);

        initView();
    }

    //endregion

    //region ============ Methods ============

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_pager_placeholder, this, true);

        tabView = (TabViewPlaceholder) findViewById(R.id.tabs_00);
        crewsList = (CrewsListPlaceholder) findViewById(R.id.holder_00);

        // Runs after both lookups so each child that was found gets started.
        startAnimations();
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }

    public void startAnimations() {
        // The null checks let the pager work with a layout that leaves out either child.
        if (tabView != null) {
            tabView.startAnimations();
        }
        if (crewsList != null) {
            crewsList.startAnimations();
        }
    }

    public void cancelAnimations() {
        if (tabView != null) {
            // On the tab placeholder the stopping method is stopAnimations, not cancelAnimations.
            tabView.stopAnimations();
        }
        if (crewsList != null) {
            crewsList.cancelAnimations();
        }
    }

    //endregion
}
