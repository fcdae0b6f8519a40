/*
 * Shows one available crew in a CrewInfoView switched to driver choose mode. The crew and a
 * caller-owned disposable container come from newInstance, and the container is handed to the view
 * as its image-load handle. Selecting a crew clears that container.
 */
package com.zenrenix.obsavan.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.view.fragments.base.BaseFragment;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class AvailableCrewFragment extends BaseFragment {
    /**
     * Owned by the caller; clearing it disposes every image load added to it while leaving it
     * usable for later ones.
     */
    public CompositeDisposable callback;

    public CrewInfo crewInfo;

    public CrewInfoView crewInfoView;

    @Keep
    public AvailableCrewFragment() {
    }

    public static AvailableCrewFragment newInstance(CrewInfo crewInfo, CompositeDisposable callback) {
        AvailableCrewFragment crewInfoFragment = new AvailableCrewFragment();
        crewInfoFragment.crewInfo = crewInfo;
        crewInfoFragment.callback = callback;
        return crewInfoFragment;
    }

    private void initCrewInfoView(View contentView) {
        crewInfoView = (CrewInfoView) contentView.findViewById(R.id.available_crew_info);
        crewInfoView.setDriverChooseMode(true);
        crewInfoView.setImageLoadHandle(callback);
    }

    public void notifyCrewSelected() {
        callback.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCrewInfoView(view);
        // bindCrewInfo dereferences crewInfoView, so it must follow initCrewInfoView.
        bindCrewInfo();
    }

    public void bindCrewInfo() {
        crewInfoView.setAvailableCrew(crewInfo);
        crewInfoView.showAlert();

    }
}
