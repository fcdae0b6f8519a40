/*
 * Looks up a special transport order by id and shows its crew in a CrewInfoView, or hides that
 * view when the order or its crew is missing or empty. The order is read once in newInstance and
 * again on each refresh, which runs when the view is created. Image loads started by the view go
 * into selectionState, which is cleared when the view is destroyed. A listener set before refresh
 * is handed to the view when binding.
 */
package com.zenrenix.obsavan.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.view.fragments.base.BaseFragment;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import jaldato.JaldaToRepository;

import java.util.List;

/**
 * Shows the crew of the special transport order whose id is orderId, looked up in
 * JaldaToRepository.
 */
public class CrewInfoFragment extends BaseFragment {

    /**
     * Cleared, not disposed, in onDestroyView, so the same container serves the next view
     * instance.
     */
    public final CompositeDisposable selectionState = new CompositeDisposable();

    public JaldaToOrder2 order;
    public long orderId;

    public CrewInfoView crewInfoView;
    public CrewInfoView.Listener listener;

    @Keep
    public CrewInfoFragment() {
    }

    public static CrewInfoFragment newInstance(long orderId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        // The id is stored before loadOrder because findOrder matches against it.
        fragment.setOrderId(orderId);
        fragment.loadOrder();
        return fragment;
    }

    private void initViews(View contentView) {
        crewInfoView = (CrewInfoView) contentView.findViewById(R.id.crew_info);
        crewInfoView.setImageLoadHandle(selectionState);
    }

    private void bindCrewInfo() {
        if (order == null) {
            return;
        }

        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) {
            return;
        }

        if (crewInfoView != null) {
            crewInfoView.setAvailableCrew(crewInfo);
            crewInfoView.setListener(listener);
            crewInfoView.showAlert();

        }
    }

    /**
     * Searches saved orders before bundle orders and returns the first order with a matching id,
     * so an id present in both resolves to the saved one; null entries are skipped, and null comes
     * back when nothing matches.
     */
    public final JaldaToOrder2 findOrder() {
        JaldaToRepository repository = JaldaToRepository.getInstance();

        List<JaldaToOrder2> saved = repository.getSavedOrders();
        if (saved != null) {
            for (JaldaToOrder2 o : saved) {
                if (o != null && o.getOrderId() == orderId) {
                    return o;
                }
            }
        }

        List<JaldaToOrder2> bundle = repository.getBundleOrders();
        for (JaldaToOrder2 o : bundle) {
            if (o != null && o.getOrderId() == orderId) {
                return o;
            }
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        refresh();
    }

    @Override
    public void onDestroyView() {
        selectionState.clear();
        super.onDestroyView();
    }

    public final void hideCrewInfo() {
        // INVISIBLE keeps the view's layout space, so the screen does not reflow when the crew is
        // hidden or shown.
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    public final void showIfHasCrew() {
        if (order == null) {
            return;
        }

        if (order.getCrewInfo() == null) {
            return;
        }

        showCrewInfo();
    }

    public final void loadOrder() {
        order = findOrder();
    }

    public void setListener(CrewInfoView.Listener listener) {
        this.listener = listener;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public final void showCrewInfo() {
        crewInfoView.setVisibility(View.VISIBLE);

    }

    /**
     * No order or no crew info, then empty crew info, each hide the view; only when both checks
     * pass is the view made visible and bound. Example: an order whose crew info is empty hides
     * the view and leaves any earlier binding in place.
     */
    public void refresh() {
        loadOrder();

        if (order == null || order.getCrewInfo() == null) {
            hideCrewInfo();
            return;
        }

        if (order.getCrewInfo().isEmpty()) {
            hideCrewInfo();
            return;
        }

        showIfHasCrew();
        bindCrewInfo();
    }
}
