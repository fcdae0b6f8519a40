/*
 * Displays one crew type in a container that holds either a general info view or a price change
 * view, picked by infoType. Both views are created on each view creation when a context is
 * present. showContent then configures the chosen one, attaches it if it is not yet a child, and
 * shows it, running on view creation and again on every resume. Tapping the tariff in the general
 * view switches to the price change view.
 */
package com.zenrenix.obsavan.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import crew.ui.CrewGroupIncrementInfoView;

import app.ui.base.CrewGroupPagerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.view.fragments.base.BaseFragment;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailCommonInfoView;

public class CrewGroupDetailInfoFragment extends BaseFragment {
    public CrewGroupDetailCommonInfoView commonInfoView;
    public CrewGroupIncrementInfoView priceChangeView;

    public FrameLayout contentContainer;
    public CrewGroupPagerView.CrewGroupListener listener;

    public CrewType crewType;
    /**
     * Defaults to the general view; only showPriceChangeInfo and setInfoType change it.
     */
    public InfoType infoType = InfoType.COMMON_TYPE_INFO;

    @Keep
    public CrewGroupDetailInfoFragment() {
    }

    private void initViews(View v) {
        contentContainer = (FrameLayout) v.findViewById(R.id.content_container);
        // Without a context both views stay null, and showContent then does nothing for either
        // type.
        if (getContext() != null) {
            commonInfoView = new CrewGroupDetailCommonInfoView(getContext());
            priceChangeView = new CrewGroupIncrementInfoView(getContext());
        }
    }

    private void showPriceChangeInfo() {
        infoType = InfoType.PRICE_CHANGE_INFO;
        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info_2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the listener and crew type to the current view each time the fragment resumes.
        showContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        showContent();
    }

    public void onUpdate() {
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public void setListener(CrewGroupPagerView.CrewGroupListener listener) {
        this.listener = listener;
    }

    public void setInfoType(InfoType infoType) {
        this.infoType = infoType;
    }

    public void showContent() {
        // crewType is only set by newInstance; without it nothing is shown.
        if (crewType == null || infoType == null) {
            return;
        }

        if (infoType == InfoType.COMMON_TYPE_INFO) {
            if (commonInfoView != null) {
                commonInfoView.setListener(listener);
                commonInfoView.setTariffClickListener(this::showPriceChangeInfo);
                commonInfoView.setCrewType(crewType);
                // onViewCreated and onResume both call this, so the hasChildView check keeps a
                // second call from attaching the same view again.
                if (!hasChildView(contentContainer, commonInfoView)) {
                    showChildView(contentContainer, commonInfoView);
                }
                commonInfoView.showAlert();
            }
        } else if (infoType == InfoType.PRICE_CHANGE_INFO) {
            if (priceChangeView != null) {
                priceChangeView.setListener(listener);
                priceChangeView.setCrewType(crewType);
                if (!hasChildView(contentContainer, priceChangeView)) {
                    showChildView(contentContainer, priceChangeView);
                }
                priceChangeView.showAlert();
            }
            // Called on every showContent while in price change mode, including each resume, not
            // only on the first switch.
            if (listener != null) {
                listener.onPrizeInfoRequested();
            }

        }
    }

    public enum InfoType {
        COMMON_TYPE_INFO,
        PRICE_CHANGE_INFO;

        /**
         * Returns a new array in declaration order on each call, so callers may change it freely.
         */
        public static InfoType[] all() {
            return new InfoType[]{
                    COMMON_TYPE_INFO,
                    PRICE_CHANGE_INFO
            };
        }
    }

    public static CrewGroupDetailInfoFragment newInstance(CrewType crewType) {
        CrewGroupDetailInfoFragment fragment = new CrewGroupDetailInfoFragment();
        fragment.crewType = crewType;
        return fragment;
    }
}
