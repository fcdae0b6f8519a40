/*
 * Shows one route's stops in a scrolling list, with a title and, when the route has stops in both
 * directions, first- and last-stop labels and a button that flips direction. newInstance puts the
 * route and callback in place before the view exists. onViewCreated then binds views, creates the
 * adapter and fills everything from the route, in that order, because each step writes into views
 * or the adapter made by the one before. The direction field picks which stop array feeds both the
 * labels and the list, and scroll edges are reported to the callback while the fragment is
 * resumed.
 */
package com.zenrenix.obsavan.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.fragments.base.BaseFragment;
import com.zenrenix.obsavan.view.view.main_menu.MapSearchView;

import java.util.Arrays;

import app.ui.StopListAdapter;

public class StopListFragment extends BaseFragment {

	/**
	 * Implemented by the host. Every call made from this class checks callback for null first, so
	 * a fragment built without one reports nothing.
	 */
	public interface StopListCallback {
		void onStopSelected(int stopId);
		void setNeedToLoadRouteTransport(boolean need);
		void onScrollStateChanged2(boolean canScrollDown, boolean canScrollUp);
	}
	
	public Route route;
	
	public TextView tv_title;
	public RecyclerView rv_stops;
	public StopListAdapter adapter;
	public ImageView iv_startIcon;
	public TextView tv_startStopName;
	public TextView tv_endStopName;
	public ImageView iv_endIcon;
	public ImageView iv_changeDirection;
	
	public StopListCallback callback;
	/**
	 * True only between onResume and onPause. The scroll listener reports to the callback only
	 * while it is set.
	 */
	public boolean isResumed;
	
	public enum StopDirection {
		FORWARD,
		BACKWARD
	}
	
	/**
	 * Reset to FORWARD each time the view is created, and flipped only by toggleDirection.
	 */
	public StopDirection direction;

	/**
	 * Reports (down, up). For a long list scrolled to its very bottom, top is true and bottom is
	 * false, so it sends (false, true).
	 */
	private void notifyScrollState() {
		boolean isCanScrollTop = rv_stops.canScrollVertically(-1);
		boolean isCanScrollBottom = rv_stops.canScrollVertically(1);
		// a list that can't scroll at all is reported as scrollable down
		if(callback != null)
			callback.onScrollStateChanged2(isCanScrollTop || isCanScrollBottom ? isCanScrollBottom : true, isCanScrollTop);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		notifyScrollState();
		// Posted so that the layout requests run on a later turn of the main-thread queue instead
		// of inside onResume.
		new Handler().post(this::refreshLayout);
	}
	
	@Override
	public void onPause() {
		// Cleared before the (true, true) report, so a later scroll event cannot overwrite that
		// state.
		isResumed = false;
		if(callback != null)
			callback.onScrollStateChanged2(true, true);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stops_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
		setupAdapter();
		setupRoute();
	}
	
	private void updateTitle() {
		if(route != null)
			tv_title.setText(route.getName().trim());
	}
	
	/**
	 * Reached only after updateStopIcons has seen both arrays non-empty, or from the button it
	 * wires up, so route is non-null here. An empty array for the current direction leaves the
	 * previous labels showing.
	 */
	private void updateStopNames() {
		if(direction == StopDirection.FORWARD) {
			if (!ArrayUtils.isNullOrEmpty(route.getDirectWayStops())) {
				tv_startStopName.setText(route.getDirectWayStops()[0].getName());
				tv_endStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
			}
		} else {
			if (!ArrayUtils.isNullOrEmpty(route.getBackWayStops())) {
				tv_startStopName.setText(route.getBackWayStops()[0].getName());
				tv_endStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
			}
		}
	}
	
	private void updateStopIcons() {
		if(route != null) {
			if(!ArrayUtils.isNullOrEmpty(route.getDirectWayStops()) && !ArrayUtils.isNullOrEmpty(route.getBackWayStops())) {
				iv_startIcon.setVisibility(View.VISIBLE);
				tv_startStopName.setVisibility(View.VISIBLE);
				iv_endIcon.setVisibility(View.VISIBLE);
				tv_endStopName.setVisibility(View.VISIBLE);
				iv_changeDirection.setVisibility(View.VISIBLE);

				iv_startIcon.setImageDrawable(MapSearchView.getStartFlagIcon(getContext()));
				iv_endIcon.setImageDrawable(MapSearchView.getEndFlagIcon(getContext()));
				iv_changeDirection.setImageDrawable(MapSearchView.getTwoArrowsIcon(getContext()));

				updateStopNames();

				iv_changeDirection.setOnClickListener(this::toggleDirection);
			} else {
				iv_startIcon.setVisibility(View.GONE);
				tv_startStopName.setVisibility(View.GONE);
				iv_endIcon.setVisibility(View.GONE);
				tv_endStopName.setVisibility(View.GONE);
				iv_changeDirection.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * FORWARD falls back to the back-way stops when the direct array is null or empty. BACKWARD
	 * has no fallback, so without back-way stops the adapter keeps the list it already held and is
	 * only re-notified.
	 */
	private void updateStopsList() {
		if(route == null) return;

		if(direction == StopDirection.FORWARD) {
			if(!ArrayUtils.isNullOrEmpty(route.getDirectWayStops()))
				adapter.setStops(Arrays.asList(route.getDirectWayStops()));
			else
				if(!ArrayUtils.isNullOrEmpty(route.getBackWayStops()))
					adapter.setStops(Arrays.asList(route.getBackWayStops()));
		} else {
			if(!ArrayUtils.isNullOrEmpty(route.getBackWayStops()))
				adapter.setStops(Arrays.asList(route.getBackWayStops()));
		}

		adapter.notifyDataSetChanged();
	}

	public final void refreshLayout() {
		tv_title.requestLayout();
		tv_startStopName.requestLayout();
		tv_endStopName.requestLayout();
		iv_changeDirection.requestLayout();
	}
	
	private void setupRoute() {
		direction = StopDirection.FORWARD;
		updateTitle();
		updateStopIcons();
		updateStopsList();
	}
	
	private void startArrowRotation() {
		// Makes a half-turn around the view's centre (pivot at 0.5 of its own width and height)
		// over 100 ms. No fill-after is set, so the image returns to its starting angle when the
		// animation ends.
		Animation anim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(100);
		anim.setInterpolator(new LinearInterpolator());
		iv_changeDirection.startAnimation(anim);
	}
	
	/**
	 * Also serves as the click listener for iv_changeDirection. It refreshes only the end labels
	 * and the list; the title and icons stay as they are.
	 */
	public final void toggleDirection(View v) {
		startArrowRotation();

		if(direction == StopDirection.FORWARD)
			direction = StopDirection.BACKWARD;
		else
			direction = StopDirection.FORWARD;
		
		updateStopNames();
		updateStopsList();
	}
	
	private void bindViews(View view) {
		tv_title = view.findViewById(R.id.view_title);
		rv_stops = view.findViewById(R.id.recycler);
		iv_startIcon = view.findViewById(R.id.first_stop_icon);
		tv_startStopName = view.findViewById(R.id.first_stop_name);
		iv_endIcon = view.findViewById(R.id.last_stop_icon);
		tv_endStopName = view.findViewById(R.id.last_stop_name);
		iv_changeDirection = view.findViewById(R.id.stops_change_dir);
		setupScrollListener();
		disableOverScroll(rv_stops);
	}
	
	public final void setupAdapter() {
		adapter = new StopListAdapter(getContext());
		adapter.setOnItemClickListener(this::onStopClicked);

		rv_stops.setLayoutManager(new LinearLayoutManager(getContext()));
		rv_stops.setAdapter(adapter);
	}
	
	/**
	 * Passes the clicked adapter position straight through as the selected-stop argument, with no
	 * lookup in the route's stop arrays.
	 */
	public final void onStopClicked(int position) {
		if(callback != null)
			callback.onStopSelected(position);
	}

	public Route getRoute() {
		return route;
	}

	@Keep
	public StopListFragment() {}
	
	/**
	 * Writes route and callback straight into the new instance. Both must be in place before the
	 * view is created, because onViewCreated reads route.
	 */
	public static StopListFragment newInstance(Route route, StopListCallback callback) {
		StopListFragment fragment = new StopListFragment();
		fragment.route = route;
		fragment.callback = callback;
		return fragment;
	}

	private void setupScrollListener() {
		rv_stops.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				boolean isScrollableBottom = recyclerView.canScrollVertically(1);
				boolean isScrollableTop = recyclerView.canScrollVertically(-1);

				if(callback != null && isResumed) {
					// Uses the same (down, up) rule as notifyScrollState, but sends only while
					// isResumed is true.
					callback.onScrollStateChanged2(isScrollableBottom || isScrollableTop ? isScrollableBottom : true, isScrollableTop);
				}
			}
		});
	}
}
