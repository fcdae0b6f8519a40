/*
 * Placeholder list of twelve crew rows, each a CrewInfoViewPlaceholder found by a fixed id in the
 * inflated layout. The list keeps no animation state of its own: startAnimations and
 * cancelAnimations forward to the rows in order, from 0 to 11. Each row already starts its own
 * animations when it is inflated, so calling startAnimations here restarts them. Because each row
 * cancels before starting, no animators are doubled.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

public class CrewsListPlaceholder extends BaseCustomView {

    //region ============ Views ============

    public CrewInfoViewPlaceholder crewInfoView0;
    /**
     * Fields 0 to 11 map one to one to the ids crew_info_view_placeholder_0 to _11. Adding a row
     * needs a new id in the layout, a new field, a new bind line, and a new line in both
     * forwarding methods.
     */
    public CrewInfoViewPlaceholder crewInfoView1;
    public CrewInfoViewPlaceholder crewInfoView2;
    public CrewInfoViewPlaceholder crewInfoView3;
    public CrewInfoViewPlaceholder crewInfoView4;
    public CrewInfoViewPlaceholder crewInfoView5;
    public CrewInfoViewPlaceholder crewInfoView6;
    public CrewInfoViewPlaceholder crewInfoView7;
    public CrewInfoViewPlaceholder crewInfoView8;
    public CrewInfoViewPlaceholder crewInfoView9;
    public CrewInfoViewPlaceholder crewInfoView10;
    public CrewInfoViewPlaceholder crewInfoView11;

    //endregion

    //region ============ Constructors ============

    public CrewsListPlaceholder(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    //endregion

    //region ============ Methods ============

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_list_placeholder, this, true);

        bindViews();
    }

    private void bindViews() {
        // Each id must exist in layout_crew_list_placeholder and belong to a
        // CrewInfoViewPlaceholder. A missing id leaves the field null, and the forwarding methods
        // then throw NullPointerException; a view of another type throws ClassCastException here.
        crewInfoView0 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_0);
        crewInfoView1 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_1);
        crewInfoView2 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_2);
        crewInfoView3 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_3);
        crewInfoView4 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_4);
        crewInfoView5 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_5);
        crewInfoView6 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_6);
        crewInfoView7 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_7);
        crewInfoView8 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_8);
        crewInfoView9 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_9);
        crewInfoView10 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_10);
        crewInfoView11 = (CrewInfoViewPlaceholder) findViewById(R.id.crew_info_view_placeholder_11);
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }

    public void startAnimations() {
        // There are no null checks, so this relies on bindViews having found all twelve rows.
        crewInfoView0.startAnimations();
        crewInfoView1.startAnimations();
        crewInfoView2.startAnimations();
        crewInfoView3.startAnimations();
        crewInfoView4.startAnimations();
        crewInfoView5.startAnimations();
        crewInfoView6.startAnimations();
        crewInfoView7.startAnimations();
        crewInfoView8.startAnimations();
        crewInfoView9.startAnimations();
        crewInfoView10.startAnimations();
        crewInfoView11.startAnimations();
    }

    public void cancelAnimations() {
        // Stops the animators of every row; rows also cancel their own animators when detached
        // from the window.
        crewInfoView0.cancelAnimations();
        crewInfoView1.cancelAnimations();
        crewInfoView2.cancelAnimations();
        crewInfoView3.cancelAnimations();
        crewInfoView4.cancelAnimations();
        crewInfoView5.cancelAnimations();
        crewInfoView6.cancelAnimations();
        crewInfoView7.cancelAnimations();
        crewInfoView8.cancelAnimations();
        crewInfoView9.cancelAnimations();
        crewInfoView10.cancelAnimations();
        crewInfoView11.cancelAnimations();
    }

    //endregion
}
