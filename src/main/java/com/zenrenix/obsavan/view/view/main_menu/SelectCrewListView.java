/*
 * Lists crews in a tabbed RecyclerView that works in one of two modes. Simple mode uses
 * CrewInfoAdapter with Nearest, Most rated and Favourite tabs, the last two shown only when
 * feature-enabled. Special mode uses ui.crews.CrewInfoAdapter with Free and Busy tabs that carry
 * counters. Selecting a tab calls loadTabCrews, which filters CrewListManager's list into the
 * shared crews field. refreshAdapter then narrows that list by the current crew type and swaps
 * between the list and a delayed empty message. showAlert rebuilds the tabs when needed and
 * selects the first tab. Row taps reach the listener only while the view is selectable.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.ui.base.BaseCustomView;
import app.ui.ChatAdapter;
import app.ui.CrewInfoAdapter;

import adapters.BaseAdapter;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.view.view.select_crew.OrderContentView;

import crews.CrewListManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class SelectCrewListView extends BaseCustomView {
	
	public interface SelectCrewListener {
		void onBackRequested3();
		void onCrewSelected(CrewInfo orderInfo);
		void onScrollStateChanged2(boolean dragable, boolean scrollDown);
	}
	
	/**
	 * Picks which adapter the recycler uses and which tab set ensureTabs builds.
	 */
	public enum OrderMode {
		SIMPLE_ORDERS, SPECIAL_ORDERS;
		
		public static OrderMode[] allModes() {
			return new OrderMode[]{SIMPLE_ORDERS, SPECIAL_ORDERS};
		}
	}

	/**
	 * Ordinals serve as tab tags and filter strings: FREE is "0" and BUSY is "1".
	 */
	public enum CrewStatus {
		FREE, BUSY;
		
		public static CrewStatus[] allStatuses() {
			return new CrewStatus[]{FREE, BUSY};
		}
	}
	
	//views
	public RecyclerView crewsRecycler;
	
	public TextView emptyText;
	
	public TextView title;
	
	public TabLayout tabLayout;
	
	public ProgressBar loadProgress;
	
	//adapter
	public CrewInfoAdapter simpleAdapter;
	public ui.crews.CrewInfoAdapter specialAdapter;
	
	//list
	public List<CrewInfo> crews;
	
	public SelectCrewListener listener;
	
	/**
	 * Tag of the last loaded tab, which reloadCurrentTab reuses. setWorkMode resets it to 0.
	 */
	public int selectedTabId;
	
	/**
	 * Gates selectCrewAt. Loading a non-empty tab and selectInitialTab set it to true.
	 */
	public boolean selectable;
	
	public OrderMode workMode = OrderMode.SIMPLE_ORDERS;
	
	public TextView freeTabTitle, freeCounter, busyTabTitle, busyCounter;
	
	/**
	 * True at start and after every setWorkMode. ensureTabs rebuilds the tabs once and then clears
	 * it.
	 */
	public boolean needsTabSetup = true;
	
	/**
	 * Passed to the special adapter as its click handler and cleared on detach.
	 */
	public final CompositeDisposable dataHolder = new CompositeDisposable();
	
	/**
	 * A single Runnable instance, so removeCallbacks can cancel an earlier post of the same task.
	 */
	private final Runnable showNoCrewsTask = this::showNoCrews;
	
	public SelectCrewListView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * The header title is visible only in special mode.
	 */
	private void updateHeader() {
		if (title != null) {
			title.setVisibility(workMode == OrderMode.SPECIAL_ORDERS ? VISIBLE : GONE);
			title.setText(R.string.special_transport_create_order_header_title);
		}
	}
	
	private BaseAdapter.ItemClickListener getSelectionListener() {
		return this::selectCrewAt;
	}
	
	private void setupScrollListener() {
        crewsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Second argument is canScrollUp. At the top of a long list this reports (true,
				// false), at the bottom (false, true), and a list that fits on screen reports
				// (true, false).
				boolean canScrollDown = recyclerView.canScrollVertically(1);
				boolean canScrollUp = recyclerView.canScrollVertically(-1);
				if (listener != null) {
					// a list that cannot scroll at all is reported as scrollable down
					listener.onScrollStateChanged2(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
				}
            }
        });
	}

	private void initViews() {
		// Adapters exist before setupRecycler attaches one. The tab listener is added after the
		// tabs are built, so selections made while building do not reach loadTabCrews.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);
		
		bindViews();
		initAdapters();
		setupRecycler();
		ensureTabs();
		setupTabListener();
		addItemSpacing();
		setupScrollListener();
	}
	
	private void bindViews() {
		title = (TextView) findViewById(R.id.view_title);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout_view);
		emptyText = (TextView) findViewById(R.id.available_crews_no_available_crews);
		crewsRecycler = (RecyclerView) findViewById(R.id.available_crews_recycler_view);
		loadProgress = (ProgressBar) findViewById(R.id.load_progress);
	}
	
	public final void setupRecycler() {
		LinearLayoutManager crewsRecyclerLayoutManager = new LinearLayoutManager(getContext());
		
		crewsRecycler.setLayoutManager(crewsRecyclerLayoutManager);
		crewsRecycler.setAdapter(simpleAdapter);
	}
	
	/**
	 * Reads the list from the adapter of the current mode. Nothing happens when the view is not
	 * selectable, there is no listener, or the list is null or empty. Analytics are logged only
	 * after a crew is passed on.
	 */
	public final void selectCrewAt(int position) {
		if (selectable && listener != null) {
            List<CrewInfo> crews;
            CrewInfo selectedCrew = null;
			if (workMode == OrderMode.SPECIAL_ORDERS) {
				crews = specialAdapter.getItems();
				if (crews != null && position <= crews.size() && !crews.isEmpty()) {
                    selectedCrew = crews.get(position);
                }
			} else {
				crews = simpleAdapter.getCrews();
				if (crews != null && position <= crews.size() && !crews.isEmpty()) {
                    selectedCrew = crews.get(position);
                }

			}

			if (selectedCrew != null) {
				listener.onCrewSelected(selectedCrew);

				AnalyticsManager
						.getInstance()
						.logEventWithBundle("on_main_crew_select_from_list", new Bundle());
			}
		}
	}
	
	public final void showNoCrews() {
		emptyText.setText(R.string.available_crews_no_available_crews);
		emptyText.setVisibility(VISIBLE);
	}
	
	public boolean handleBack() {
		if (listener != null && isAttachedAndLaidOut()) {
			listener.onBackRequested3();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Matches status against the ordinal strings "0" and "1". On a match it sets selectedTabId and
	 * keeps the non-busy or busy crews, skipping nulls. A null or empty manager list leaves crews
	 * as it was, and any other string changes nothing.
	 */
	public final void filterByStatus(String status) {
		List<CrewInfo> originalList = CrewListManager.getInstance().getCrews();
		if (status.equals(String.valueOf(CrewStatus.FREE.ordinal()))) {
			selectedTabId = CrewStatus.FREE.ordinal();
			if (!ArrayUtils.isNullOrEmpty(originalList)) {
				List<CrewInfo> filteredList = new ArrayList<>();
				for (CrewInfo crew : originalList) {
					if (crew != null && !crew.isBusy()) {
						filteredList.add(crew);
					}
				}
				crews = filteredList;
			}
		} else if (status.equals(String.valueOf(CrewStatus.BUSY.ordinal()))) {
			selectedTabId = CrewStatus.BUSY.ordinal();
			if (!ArrayUtils.isNullOrEmpty(originalList)) {
				List<CrewInfo> filteredList = new ArrayList<>();
				for (CrewInfo crew : originalList) {
					if (crew != null && crew.isBusy()) {
						filteredList.add(crew);
					}
				}
				crews = filteredList;
			}
		}
	}
	
	/**
	 * A null id, coming from an untagged tab, is ignored. Otherwise the mode picks the filter,
	 * progress is hidden, and an empty result shows the delayed empty message while a non-empty
	 * one refreshes the adapter and enables selection. Analytics are logged for every non-null id.
	 */
	public final void loadTabCrews(String id) {
		if (id != null) {
			//refresh source
			if (workMode == OrderMode.SPECIAL_ORDERS) {
				filterByStatus(id);
			} else {
				filterByOrderTab(id);
			}
			
			loadProgress.setVisibility(GONE);
			
			if (crews == null || crews.isEmpty()) {
				showEmptyDelayed();
			} else {
				refreshAdapter();
				selectable = true;
			}
			
			AnalyticsManager
					.getInstance()
					.logEventWithBundle("on_main_crew_swipe", new Bundle());
		}
	}
	
	/**
	 * Compares value with the OrderContentView tab constants as strings. An unmatched value leaves
	 * crews and selectedTabId unchanged.
	 */
	public final void filterByOrderTab(String value) {
		List<CrewInfo> allCrews = CrewListManager.getInstance().getCrews();
		if (value.equals(String.valueOf(OrderContentView.NEAREST_TAB))) {
			crews = allCrews;
			selectedTabId = OrderContentView.NEAREST_TAB;
		} else if (value.equals(String.valueOf(OrderContentView.MOST_RATED_TAB))) {
			crews = CrewListManager.getInstance().getCrewPhonesOf(allCrews);
			selectedTabId = OrderContentView.MOST_RATED_TAB;
		} else if (value.equals(String.valueOf(OrderContentView.FAVOURITE_TAB))) {
			crews = CrewListManager.getInstance().filterFavorites(allCrews);
			selectedTabId = OrderContentView.FAVOURITE_TAB;
		}
	}
	
	public final void updateCounters() {
		// Temporarily swaps in the full manager list so getFilteredCrews applies only the
		// crew-type filter, then restores the tab's list.
		List<CrewInfo> statusCrews = crews;
		crews = CrewListManager.getInstance().getCrews();
		List<CrewInfo> filteredCrews = getFilteredCrews();
		crews = statusCrews;
		
		List<CrewInfo> freeCrews = new ArrayList<>(),
				busyCrews = new ArrayList<>();

		// Null crews are skipped. For example, 5 crews of the current type with 2 busy give a free
		// counter of "3" and a busy counter of "2".
		if (!ArrayUtils.isNullOrEmpty(filteredCrews)) {
			for (CrewInfo crew : filteredCrews) {
				if (crew != null) {
					if (crew.isBusy()) {
						busyCrews.add(crew);
					} else {
						freeCrews.add(crew);
					}
				} 
			}
		}
		
		if (freeCounter != null) {
			freeCounter.setText(String.valueOf(freeCrews.size()));
		}
		
		if (busyCounter != null) {
			busyCounter.setText(String.valueOf(busyCrews.size()));
		}
	}
	
	public final void addItemSpacing() {
		int offset = (int) getResources().getDimension(R.dimen.small_margin);
		int margin = (int) getResources().getDimension(R.dimen.octa_1_margin);
		
		ChatAdapter.ItemSpacing itemDecoration = new ChatAdapter.ItemSpacing(margin, offset);
		
		crewsRecycler.addItemDecoration(itemDecoration);
	}
	
	/**
	 * Loads the full list and selects the tab at NEAREST_TAB, which can reach loadTabCrews through
	 * the tab listener. Selection is enabled even when that tab is missing.
	 */
	public final void selectInitialTab() {
		loadProgress.setVisibility(GONE);
		crews = CrewListManager
				.getInstance()
				.getCrews();
		
		TabLayout.Tab tab = tabLayout.getTabAt(OrderContentView.NEAREST_TAB);
		
		if (tab != null) {
			tab.select();
			
			if (crews == null || crews.isEmpty()) {
				showEmptyDelayed();
			} else {
				refreshAdapter();
				selectedTabId = OrderContentView.NEAREST_TAB;
			}
		}
		
		selectable = true;

		crewsRecycler.scrollToPosition(0);
	}
	
	/**
	 * Cancels any pending post first, so repeated calls leave one task due 250 ms later. The
	 * recycler is hidden immediately.
	 */
	public final void showEmptyDelayed() {
		int delay = 250;
		
		emptyText.removeCallbacks(showNoCrewsTask);
		emptyText.postDelayed(showNoCrewsTask, delay);
		crewsRecycler.setVisibility(GONE);
	}
	
	/**
	 * Only when attached: dims the list to half opacity, shows progress and fades out the empty
	 * text.
	 */
	public void showLoading() {
		if (isAttachedAndLaidOut()) {
			crewsRecycler.setAlpha(0.5f);
			loadProgress.setVisibility(VISIBLE);
			ScreenSwitchAnimations.setVisibilityAnimated(emptyText, false, null);
		}
	}
	
	public void reloadCurrentTab() {
		if (isAttachedAndLaidOut()) {
			// Re-runs loadTabCrews with the stored tab id as a string.
			loadTabCrews(String.valueOf(selectedTabId));
		}
	}
	
	@Override
	public void showAlert() {
		updateHeader();
		ensureTabs();
		selectInitialTab();
		
		if (workMode == OrderMode.SPECIAL_ORDERS) {
			// In special mode the stored tab is loaded again after the initial selection.
			reloadCurrentTab();
		}
	}
	
	/**
	 * With a current type that is not a FakeCrewType, keeps non-null crews whose group id equals
	 * the type id, or all non-null crews when hasSingleHiddenType is true. Otherwise it returns
	 * crews itself, which may be null. For example, type id 4 and groups 4, 7, 4 keep two crews.
	 */
	public final List<CrewInfo> getFilteredCrews() {
		if (crews != null) {
			CrewType type = DraraRexManager.getInstance().getCurrentCrewType();

			if (type != null && !(type instanceof FakeCrewType)) {
				List<CrewInfo> crewsByType = new ArrayList<>();

				boolean hasSingleHiddenType = hasSingleHiddenType();

				for (CrewInfo crew : crews) {
					if (crew != null && (hasSingleHiddenType || crew.getCrewGroupId() == type.getCrewTypeId().intValue())) {
						crewsByType.add(crew);
					}
				}

				return crewsByType;
			}

		}
		
		return crews;
	}
	
	public final void refreshAdapter() {
		List<CrewInfo> filteredCrews = getFilteredCrews();

		// When the result is empty, both adapters are emptied, the list is made transparent and
		// gone, and the empty message is queued.
		if (filteredCrews == null || filteredCrews.isEmpty()) {
			simpleAdapter.setCrews(new ArrayList<>());
			specialAdapter.setItems(new ArrayList<>());

			crewsRecycler.setAlpha(0.0f);
			crewsRecycler.setVisibility(GONE);
			showEmptyDelayed();
		} else {
			crewsRecycler.setAlpha(1.0f);

			// Only the current mode's adapter receives the list. The queued empty message is
			// cancelled so it cannot cover the rows.
			if (workMode == OrderMode.SPECIAL_ORDERS) {
				specialAdapter.setItems(filteredCrews);
			} else {
				simpleAdapter.setCrews(filteredCrews);
			}

			emptyText.removeCallbacks(showNoCrewsTask);
			emptyText.setVisibility(GONE);
			crewsRecycler.setVisibility(VISIBLE);
		}
		
		// Counters are recalculated only in special mode, where the tabs show them.
		if (workMode == OrderMode.SPECIAL_ORDERS) {
			updateCounters();
			specialAdapter.notifyDataSetChanged();
		} else {
			simpleAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the special tab titles and resets both counters to "0" until updateCounters runs.
	 */
	public final void setSpecialTabTitles() {
		if (workMode == OrderMode.SPECIAL_ORDERS) {
			if (freeTabTitle != null) {
				freeTabTitle.setText(R.string.sp_transpoort_select_available_tab);
			}
			
			if (freeCounter != null) {
				freeCounter.setText("0");
			}
			
			if (busyTabTitle != null) {
				busyTabTitle.setText(R.string.sp_transpoort_select_busy_tab);
			}
			
			if (busyCounter != null) {
				busyCounter.setText("0");
			}
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Releases adapter resources on detach.
		if (simpleAdapter != null) {
			simpleAdapter.clearDisposables();
		}
		
		if (specialAdapter != null && specialAdapter.getClickHandler() != null) {
			specialAdapter.getClickHandler().clear();
		}
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Nearest is always present. Each tab's tag is an OrderContentView constant, and its toString
	 * becomes the id loadTabCrews receives.
	 */
	public final void setupSimpleTabs() {
		tabLayout.removeAllTabs();
		TabLayout.Tab tabNearest = tabLayout.newTab();
		tabNearest.setText(R.string.select_crew_view_tab_nearest);
		tabNearest.setTag(OrderContentView.NEAREST_TAB);
		tabLayout.addTab(tabNearest);
		
		if (CrewListManager.getInstance().isShowCrewRatingEnabled()) {
			TabLayout.Tab tabMostRated = tabLayout.newTab();
			tabMostRated.setText(R.string.select_crew_view_tab_most_rated);
			tabMostRated.setTag(OrderContentView.MOST_RATED_TAB);
			tabLayout.addTab(tabMostRated);
		}
		
		if (CrewListManager.getInstance().isCrewRouteEnabled()) {
			TabLayout.Tab tabFavorite = tabLayout.newTab();
			tabFavorite.setText(R.string.select_crew_view_tab_favorite);
			tabFavorite.setTag(OrderContentView.FAVOURITE_TAB);
			tabLayout.addTab(tabFavorite);
		}
	}
	
	/**
	 * Tags are status ordinals. A tab is added only when its custom view is inflated, and its
	 * title and counter views are kept in fields for later updates.
	 */
	public final void setupSpecialTabs() {
		tabLayout.removeAllTabs();
		TabLayout.Tab freeTab = tabLayout.newTab();
		freeTab.setCustomView(R.layout.layout_news_cutsom_tab_with_counter);
		freeTab.setTag(CrewStatus.FREE.ordinal());
		
		if (freeTab.getCustomView() != null) {
			freeTabTitle = freeTab.getCustomView().findViewById(R.id.tab_title);
			freeCounter = freeTab.getCustomView().findViewById(R.id.order_counter);
			tabLayout.addTab(freeTab);
		}
		
		TabLayout.Tab busyTab = tabLayout.newTab();
		busyTab.setCustomView(R.layout.layout_news_cutsom_tab_with_counter);
		busyTab.setTag(CrewStatus.BUSY.ordinal());
		
		if (busyTab.getCustomView() != null) {
			busyTabTitle = busyTab.getCustomView().findViewById(R.id.tab_title);
			busyCounter = busyTab.getCustomView().findViewById(R.id.order_counter);
			tabLayout.addTab(busyTab);
		}
	}
	
	public void setListener(SelectCrewListener listener) {
		this.listener = listener;
	}
	
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	/**
	 * Marks the tabs for rebuild and resets selectedTabId to 0 even when the mode is unchanged.
	 * The adapter is swapped only when the mode changes, and the new tabs appear on the next
	 * ensureTabs call.
	 */
	public void setWorkMode(OrderMode workMode) {
		needsTabSetup = true;
		selectedTabId = 0;

		if (this.workMode != workMode) {
			if (workMode == OrderMode.SPECIAL_ORDERS) {
				crewsRecycler.setAdapter(specialAdapter);
			} else {
				crewsRecycler.setAdapter(simpleAdapter);
			}
		}

		this.workMode = workMode;
	}
	
	public final void ensureTabs() {
		if (needsTabSetup) {
			if (workMode == OrderMode.SPECIAL_ORDERS) {
				setupSpecialTabs();
				setSpecialTabTitles();
			} else {
				setupSimpleTabs();
			}
		}

		// Cleared whether or not a rebuild ran.
		needsTabSetup = false;
	}
	
	public final void setupTabListener() {
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// An untagged tab yields null, which loadTabCrews ignores.
				String filter = tab.getTag() != null ? tab.getTag().toString() : null;

				loadTabCrews(filter);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * True only when the type list has exactly one entry and that entry is hidden; a null cache
	 * gives false. Simple mode reads the cache's list, and special mode reads
	 * getCrewTypeList(true).
	 */
	public final boolean hasSingleHiddenType() {
		ListDraraRex crewsList = DraraRexManager.getInstance().getDraraRexCache();
		if (crewsList == null) {
			return false;
		}

		boolean hasHiddenCrewType = false;
		List<CrewType> draraRex;
		if (workMode == OrderMode.SIMPLE_ORDERS) {
			draraRex = crewsList.getDraraRex();
		} else {
			draraRex = DraraRexManager.getInstance().getCrewTypeList(true);
		}

		if (draraRex != null && !draraRex.isEmpty() && draraRex.size() == 1) {
			CrewType crewType = draraRex.get(0);
			if (crewType != null && crewType.isHidden()) {
				hasHiddenCrewType = true;
			}
		}

		return hasHiddenCrewType;
	}

	/**
	 * Both adapters share selectCrewAt as their row click handler. The special adapter also
	 * receives dataHolder.
	 */
	public final void initAdapters() {
		//init adapter
		simpleAdapter = new CrewInfoAdapter();
		
		specialAdapter = new ui.crews.CrewInfoAdapter(getContext());
		specialAdapter.setClickHandler(dataHolder);
		specialAdapter.setItemClickListener(getSelectionListener());
		
		simpleAdapter.setItemClickListener(getSelectionListener());
	}
}
