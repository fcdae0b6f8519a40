/*
 * Lists crews for one tab of the crew selection pager, chosen by fragmentType, and lets the user
 * pick one. reload fills the crews list from CrewListManager and shows either the list through
 * CrewInfoAdapter or an empty message, with isLoaded false while it runs so taps are ignored. A
 * tap on a loaded row stores that crew in OrderFacade, enables the crew filter, tells the listener
 * and logs analytics. The listener also hears loading start and finish and whether the list can
 * scroll.
 */
package com.zenrenix.obsavan.view.fragments;

import app.order.OrderFacade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsManager;

import app.ui.ChatAdapter;
import app.ui.CrewInfoAdapter;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.view.fragments.base.BaseFragment;
import com.zenrenix.obsavan.view.view.select_crew.SelectCrewPagerView;

import crews.CrewListManager;

import adapters.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CrewListFragment extends BaseFragment {
    /**
     * Raw list refilled by loadCrews; entries are cast to CrewInfo when tapped.
     */
    public final List crews = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyMessage;
    public View backgroundView;
    public SelectCrewPagerView.FragmentType fragmentType;
    public CrewInfoAdapter adapter;
    public CrewListListener listener;


    /**
     * False during reload; onCrewClick ignores taps until it becomes true.
     */
    public boolean isLoaded;

    @Keep
    public CrewListFragment() {
    }

    private void addPadding() {
        int margin = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        RecyclerView.ItemDecoration itemDecoration = new ChatAdapter.ItemSpacing(margin, margin);

        recyclerView.addItemDecoration(itemDecoration);
    }

    private void showEmptyState() {
        if (recyclerView != null) {
            // The adapter gets a fresh empty list so it holds no rows while the list is hidden.
            adapter.setCrews(new ArrayList<>());
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyMessage != null) {
            emptyMessage.setText(R.string.available_crews_no_available_crews);
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    private void loadCrews() {
        // Cleared first, so when crew types are disabled the list ends empty and updateView shows
        // the empty state.
        crews.clear();
        OrderFacade orderFacade = OrderFacade.getInstance();
        CrewListManager crewListManager = CrewListManager.getInstance();

        if (crewListManager.isCrewTypeEnabled()) {
            List crewList;
            // NEAREST, FEATURED and FAVORITE each map to one CrewListManager list; any other type,
            // or a null result, yields an empty list.
            if (fragmentType == SelectCrewPagerView.FragmentType.NEAREST) {
                crewList = crewListManager.getCrewStates();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
                crewList = crewListManager.getCrewPhones();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
                crewList = crewListManager.getCrewIds();
            } else {
                crewList = null;
            }
            if (crewList == null) {
                crewList = new ArrayList();
            }
            crews.addAll(crewList);
        }
    }

    private void setScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // The first value is forced to true when the list cannot scroll either way.
                    // Example: a list that fits on screen gives down=false and up=false and
                    // reports (true, false); at the bottom of a long list it reports (false,
                    // true).
                    listener.onScroll((canScrollDown || canScrollUp) ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType type, CrewListListener listener) {
        CrewListFragment fragment = new CrewListFragment();
        fragment.fragmentType = type;
        fragment.listener = listener;
        return fragment;
    }

    private void initAdapter() {
        adapter = new CrewInfoAdapter();
        adapter.setItemClickListener(createSelectListener());
    }

    private void initViews(View contentView) {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.available_crews_recycler_view);
        emptyMessage = (TextView) contentView.findViewById(R.id.no_available_crews_message);
        backgroundView = contentView.findViewById(R.id.white_background);
    }

    private void sendCrewSelectEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_crew_select_from_list", new Bundle());
    }

    public final void updateView() {
        if (!crews.isEmpty()) {
            showCrewList();
        } else {
            showEmptyState();
        }
    }

    public final void onCrewSelected() {
        AnalyticsManager.getInstance().logSubscriptionEnd();
        sendCrewSelectEvent();
    }

    public void reload() {
        // Loading is synchronous here, so start and finish are reported back to back within this
        // call, and the background view is shown only for its duration.
        isLoaded = false;
        backgroundView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadingStart();
        }
        loadCrews();
        updateView();
        if (listener != null) {
            listener.onLoadingFinish();
        }
        backgroundView.setVisibility(View.GONE);
        isLoaded = true;
    }

    public final void showCrewList() {
        if (emptyMessage != null) {
            emptyMessage.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setCrews(crews);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so reload in onViewCreated can feed it before
        // setupRecycler attaches it.
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // reload runs before setupRecycler, so the adapter already holds the crews when it is
        // attached to the RecyclerView.
        reload();
        setupRecycler();
        // Each view creation brings a new RecyclerView, so the spacing decoration is added once
        // per view.
        addPadding();
        setScrollListener();
    }

    public void refreshAdapter() {
        adapter.clearDisposables();
    }

    public int getItemCount() {
        return adapter.getItemHeight();
    }

    public final BaseAdapter.ItemClickListener createSelectListener() {
        return this::onCrewClick;
    }

    public final void setupRecycler() {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A limit of zero for view type 0 keeps no spare holders in the pool, so rows scrolled
            // away are dropped rather than reused.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public final void onCrewClick(int i) {
        // Taps before loading completes, or at a position past the current list, are ignored.
        if (isLoaded && i < crews.size()) {
            CrewListManager crewListManager = CrewListManager.getInstance();
            crewListManager.setFilterEnabled(true);
            OrderFacade orderFacade = OrderFacade.getInstance();
            // The filter is enabled and the crew stored before the listener hears onCrewChosen, so
            // the listener already sees the new selection.
            orderFacade.setSelectedCrew((CrewInfo) crews.get(i));
            if (listener != null) {
                listener.onCrewChosen();
            }
            onCrewSelected();
        }
    }

    public interface CrewListListener {
        void onCrewChosen();

        void onScroll(boolean canScrollDown, boolean canScrollUp);

        void onLoadingStart();

        void onLoadingFinish();
    }
}
