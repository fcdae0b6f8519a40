/*
 * Shows a detail panel for the selected stop: a horizontal list of routes serving it, the chosen
 * route's first and last stops with a direction flip button, a schedule of times at that stop
 * grouped by day, and the route's HTML comment in a WebView. The shared stop, route and trip
 * selection is read from the RoutesState singleton, while the selectedRoute field and direction
 * hold this view's own state. showAlert runs a full refresh, and route taps and flip clicks rerun
 * parts of it. The listener hears about route choices and the scroll position of the stops list.
 * The nested UrlHandler builds the WebView client that sends tapped links to the dialer, mail,
 * intent, Telegram or browser handlers.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import activity.BaseActivity2;
import app.ui.RouteAdapter;
import app.ui.StopTimeAdapter;
import app.ui.base.BaseCustomView;
import logging.ErrorLogger;
import app.routes.RoutesState;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.routes_provider.models.DayType;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.RoutePoint;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.routes_provider.models.Trip;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.view.fragments.StopListFragment;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapSearchView extends BaseCustomView {
    /**
     * Icons are static, so every instance of this view shares the same Drawable objects. They are
     * loaded lazily by the matching getters and reset only by clearIcons.
     */
    public static Drawable startFlagIcon;
    public static Drawable endFlagIcon;
    public static Drawable arrowBackIcon;
    public static Drawable twoArrowsIcon;
    /**
     * Used both to join time strings and to split them again in removeDuplicateTimes and
     * formatTimes, so joined and split text stay in step only while one value serves both.
     */
    public final String separator = ", ";
    public TextView title;
    public WebView commentView;
    public NestedScrollView stopsScroller;
    public View commentBack;
    public RecyclerView routesRecycler;
    public RecyclerView stopsRecycler;
    public RouteAdapter routesAdapter;
    public StopTimeAdapter stopsAdapter;
    public ImageView firstStopIcon;
    public TextView firstStopName;
    public ImageView lastStopIcon;
    public TextView lastStopName;
    public ImageView changeDirButton;
    /**
     * Set by setRoute and onRouteSelected. The comment and schedule-visibility logic read this
     * field, while the header and schedule contents read the route held in RoutesState, so the two
     * can differ until onRouteSelected sets both.
     */
    public Route selectedRoute;
    public StopDetailListener listener;
    /**
     * Picks which way of each trip (direct or back) feeds the schedule and terminal names.
     * showAlert resets it to FORWARD.
     */
    public StopListFragment.StopDirection direction;
    /**
     * Raw list of Route objects from getFilteredRoutes. It stays null until reloadRoutes runs, and
     * buildScheduleItems returns null while it is null or empty.
     */
    public List routes;

    public MapSearchView(final Context context) {
        super(context);
        // Inflation and view lookup happen here, so every field holding a view is non-null once
        // the constructor returns.
        setUpViews();
    }

    public boolean isDetailEnabled() {
        return true;
    }

    @Override
    public void showAlert() {
        // Each showing starts in the forward direction, whatever was flipped last time.
        direction = StopListFragment.StopDirection.FORWARD;

        updateTitle();
        updateRouteHeader();
        // reloadRoutes must run before updateSchedule, because buildScheduleItems filters by the
        // routes field and yields null while it is unset.
        reloadRoutes();
        updateSchedule();
        updateCommentView();
    }

    // Public API methods
    public void setListener(@Nullable final StopDetailListener listener) {
        this.listener = listener;
    }

    public void setRoute(@Nullable final Route route) {
        selectedRoute = route;
    }

    // Lifecycle methods
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets the stops list to the top so each attach starts from a known scroll state.
        stopsScroller.scrollTo(0, 0);
        // Posting to the main looper defers the check until after the current layout pass, so
        // canScrollVertically sees laid-out content rather than a zero-height scroller.
        new Handler().post(this::notifyScrollState);
    }

    @Override
    public void onDetachedFromWindow() {
        stopsScroller.scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * Derives both listener flags from the scroller's ability to move. Example: a long list at the
     * top gives bottomReached false and topReached true, so it reports (true, false). At the
     * bottom it reports (false, true), and in the middle (true, true).
     */
    public final void notifyScrollState() {
        final boolean bottomReached = !stopsScroller.canScrollVertically(1);
        final boolean topReached = !stopsScroller.canScrollVertically(-1);
        // False only when the content fits entirely, that is, when it can scroll in neither
        // direction.
        final boolean scrollEnabled = !(bottomReached && topReached);

        if (listener != null) {
            // When nothing can be scrolled, the first value is reported as true
            listener.onScrollStateChanged2(scrollEnabled ? !bottomReached : true, !topReached);
        }
    }

    // === Setup Methods ===
    private void setUpViews() {
        // Attaches the inflated layout to this view, so findViews can look up its children
        // directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_stop_detail_view, this, true);
        findViews();
        setUpRoutesList();
        setUpStopsList();
        // Registered after the lists are set up, so scroll changes from later content updates also
        // reach the listener.
        addScrollListener();
        setUpWebView();
        setUpLongClick();
    }

    private void findViews() {
        title = findViewById(R.id.stop_detail_title);

        routesRecycler = findViewById(R.id.routes_recycler);

        firstStopIcon = findViewById(R.id.first_stop_icon);
        firstStopName = findViewById(R.id.first_stop_name);
        lastStopIcon = findViewById(R.id.last_stop_icon);
        lastStopName = findViewById(R.id.last_stop_name);
        changeDirButton = findViewById(R.id.stops_change_dir);

        stopsRecycler = findViewById(R.id.stops_recycler);
        // Width is capped at construction from the screen width and resources; it is not
        // recomputed on rotation or resize.
        title.setMaxWidth(getTitleMaxWidth());
        commentView = findViewById(R.id.stop_comment);
        stopsScroller = findViewById(R.id.stops_list_scroller);
        commentBack = findViewById(R.id.stop_comment_back);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        commentView.getSettings().setJavaScriptEnabled(true);
        commentView.getSettings().setDomStorageEnabled(true);
        commentView.getSettings().setBuiltInZoomControls(true);
        commentView.getSettings().setDisplayZoomControls(false);
        commentView.getSettings().setUseWideViewPort(true);
        // Comment HTML is loaded fresh from a string each time, so no HTTP cache is used for it.
        commentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A scale of zero lets the WebView choose its own default initial zoom, which works with
        // the wide viewport set above.
        commentView.setInitialScale(0);

        commentView.setWebChromeClient(new WebChromeClient());

        // All three callbacks are null, so page start and finish run no extra code, and an http
        // link with no matching browser just returns false and the WebView loads it itself.
        commentView.setWebViewClient(
                UrlHandler.createWebViewClient(
                        getContext(),
                        null,
                        null,
                        null
                )
        );
    }

    public final void setUpRoutesList() {
        routesAdapter = new RouteAdapter();
        // A tap delivers the adapter position to onRouteSelected, which bounds-checks it against
        // the routes field.
        routesAdapter.setOnItemClickListener(this::onRouteSelected);

        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        routesRecycler.setLayoutManager(layoutManager);
        routesRecycler.setAdapter(routesAdapter);
    }

    public final void setUpStopsList() {
        stopsAdapter = new StopTimeAdapter();
        stopsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsRecycler.setAdapter(stopsAdapter);
        // At construction the routes field is still null, so buildScheduleItems returns null and
        // the list starts without items until showAlert refreshes it.
        stopsAdapter.setItems(buildScheduleItems());
        stopsAdapter.notifyDataSetChanged();
    }

    private void addScrollListener() {
        stopsScroller
                .getViewTreeObserver()
                .addOnScrollChangedListener(this::notifyScrollState);
    }

    // === UI Update Methods ===

    private void setupVisibility(final boolean hasBothWays) {
        final int visibility = hasBothWays ? VISIBLE : GONE;

        changeDirButton.setVisibility(visibility);
        firstStopIcon.setVisibility(VISIBLE);
        firstStopName.setVisibility(VISIBLE);
        lastStopIcon.setVisibility(VISIBLE);
        lastStopName.setVisibility(VISIBLE);
    }

    /**
     * For one-way routes the image, background and click listener are all cleared, so the hidden
     * button cannot flip direction even if made visible.
     */
    private void setupFlipButton(final boolean hasBothWays) {
        final Context context = getContext();

        if (hasBothWays) {
            changeDirButton.setImageDrawable(getTwoArrowsIcon(context));
            changeDirButton.setBackgroundResource(R.drawable.stops_change_dir_background);
            changeDirButton.setOnClickListener(this::onFlipClick);
        } else {
            changeDirButton.setImageDrawable(null);
            changeDirButton.setBackground(null);
            changeDirButton.setOnClickListener(null);
        }
    }

    public final void updateStopIcons() {
        final Context context = getContext();
        firstStopIcon.setImageDrawable(getStartFlagIcon(context));
        lastStopIcon.setImageDrawable(getEndFlagIcon(context));
    }

    /**
     * Reads terminals from the way matching direction. Example: direct stops [A, B, C] show A and
     * C when FORWARD. A null route or an empty stop array leaves the previous text in place.
     */
    public final void updateTerminalNames() {
        final Route route = RoutesState.getInstance().getSelectedRoute();

        if (route != null && direction == StopListFragment.StopDirection.FORWARD) {
            if (!ArrayUtils.isNullOrEmpty(route.getDirectWayStops())) {
                firstStopName.setText(route.getDirectWayStops()[0].getName());
                lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
            }
        } else if (route != null) {
            if (!ArrayUtils.isNullOrEmpty(route.getBackWayStops())) {
                firstStopName.setText(route.getBackWayStops()[0].getName());
                lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
            }
        }
    }

    private void updateTitle() {
        final Stop stop = RoutesState.getInstance().getSelectedStop();

        if (stop != null) {
            title.setText(stop.getName());
        } else {
            // Clears any earlier stop name when no stop is selected.
            title.setText(null);
        }
    }

    public final void updateRouteHeader() {
        final Route route = RoutesState.getInstance().getSelectedRoute();

        // With no selected route the header keeps whatever it showed before.
        if (route == null) return;

        // Computed once and passed to both setup methods, so visibility and click wiring agree.
        final boolean hasBothWays = hasBothWays(route);
        setupVisibility(hasBothWays);
        updateStopIcons();
        setupFlipButton(hasBothWays);
        updateTerminalNames();
    }

    public final void updateCommentView() {
        if (hasComment()) {
            final String commentHtml = getCommentHtml(selectedRoute);
            // A null base URL loads the HTML as plain data; links inside it are still routed
            // through the UrlHandler client.
            commentView.loadDataWithBaseURL(null, commentHtml, "text/html", "utf-8", null);
            commentView.setVisibility(VISIBLE);
        } else {
            commentView.setVisibility(GONE);
        }
        // Forces a new measure, since the comment's visibility and content height may have
        // changed.
        commentView.requestLayout();
    }

    public final void updateSchedule() {
        // The schedule is hidden only when a route is set and explicitly disables it; with no
        // route the list stays visible and is rebuilt.
        if (selectedRoute != null && !selectedRoute.isShowSchedule()) {
            stopsRecycler.setVisibility(GONE);
        } else {
            stopsRecycler.setVisibility(VISIBLE);
            stopsAdapter.setItems(buildScheduleItems());
            stopsAdapter.notifyDataSetChanged();
        }
    }

    public final void reloadRoutes() {
        // Stored in the field because onRouteSelected and buildScheduleItems both index into this
        // same list.
        routes = getFilteredRoutes();
        routesAdapter.setRoutes(routes);
        routesAdapter.notifyDataSetChanged();
    }

    /**
     * Returns pixels, since getDimension converts the resources to pixels. Example: with a 1080 px
     * screen, a 48 px icon and an 8 px margin, the title can be 1080 - 48 - 16 = 1016 px wide.
     */
    private int getTitleMaxWidth() {
        final Resources res = getContext().getResources();

        // Get icon size and margins from resources
        final int iconSize = (int) res.getDimension(R.dimen.stop_icon_detail_size);
        final int margin = (int) res.getDimension(R.dimen.small_margin);

        return ScreenUtils.getScreenWidth() - iconSize - 2 * margin;
    }

    // === Event Handlers ===

    public final void onRouteSelected(final int position) {
        // Ignores stale or out-of-range positions, for example when the adapter fires after routes
        // has been replaced.
        if (routes != null && position >= 0 && position < routes.size()) {
            RoutesState.getInstance().clearStops();
            RoutesState.getInstance().setSelectedRoute((Route) routes.get(position));
            // Lets the adapter redraw its selection to match the newly stored route.
            routesAdapter.notifyDataSetChanged();

            selectedRoute = (Route) routes.get(position);
            // A route without back-way stops can only be shown forward, so a leftover BACKWARD
            // choice is reset before stops are rebuilt.
            if (selectedRoute != null && ArrayUtils.isNullOrEmpty(selectedRoute.getBackWayStops())) {
                direction = StopListFragment.StopDirection.FORWARD;
            }
            // refreshStops and updateSchedule both rebuild the items; updateSchedule also hides
            // the list when the route disables its schedule.
            refreshStops();
            updateRouteHeader();
            updateCommentView();
            updateSchedule();

            // The listener is notified last, after this view has fully updated for the new route.
            if (listener != null) {
                listener.onRouteChosen(selectedRoute);
            }
        }
    }

    /**
     * Reached only through the flip button, which setupFlipButton wires up only for routes that
     * have both ways.
     */
    public final void onFlipClick(final View v) {
        direction = (direction == StopListFragment.StopDirection.FORWARD)
                ? StopListFragment.StopDirection.BACKWARD
                : StopListFragment.StopDirection.FORWARD;

        updateTerminalNames();
        refreshStops();
        updateSchedule();
        animateFlipIcon();
    }

    public final void animateFlipIcon() {
        // Rotates 0 to 180 degrees around the icon's center for 100 ms at constant speed.
        // Fill-after is not set, so the icon returns to its drawn orientation when the animation
        // ends.
        final RotateAnimation animation = new RotateAnimation(
                0,
                180,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        changeDirButton.startAnimation(animation);
    }

    private void refreshStops() {
        stopsAdapter.setItems(buildScheduleItems());
        stopsAdapter.notifyDataSetChanged();
    }

    // === Data Building Methods ===
    public final List buildScheduleItems() {
        final Stop selectedStop = RoutesState.getInstance().getSelectedStop();
        // This local shadows the selectedRoute field; matching uses the route held in RoutesState.
        final Route selectedRoute = RoutesState.getInstance().getSelectedRoute();

        if (selectedRoute == null || selectedStop == null || routes == null || routes.isEmpty()) {
            return null;
        }

        final List result = new ArrayList();

        for (int r = 0; r < routes.size(); r++) {
            final Route route = (Route) routes.get(r);
            // Routes are matched by id, so only trips of the route with the selected id
            // contribute.
            if (route.getId() == selectedRoute.getId()) {
                final Trip[] trips = route.getTrips();

                if (trips != null && trips.length > 0) {
                    for (int i = 0; i < trips.length; i++) {
                        final Trip trip = trips[i];
                        final int[] schedule = trip.getDaysOfWeek();
                        final DayType[] dayTypes = trip.getWorkDayTypes();
                        RoutePoint[] way = null;

                        // Both the weekday and the special-day entries of a trip use the same way,
                        // chosen by the current direction.
                        if (direction == StopListFragment.StopDirection.FORWARD) {
                            way = trip.getDirectWay();
                        } else {
                            way = trip.getBackWay();
                        }

                        // Process regular schedules
                        if (schedule != null && schedule.length > 0) {
                            for (int s = 0; s < schedule.length; s++) {
                                StopTimeAdapter.StopTimeViewModel stvm = StopTimeAdapter.StopTimeViewModel.ofDay(schedule[s], "");
                                // Membership relies on the view model's own equals, while the
                                // merge below finds the stored entry through indexOfItem, which
                                // compares day names ignoring case.
                                boolean contains = result.contains(stvm);

                                if (contains) {
                                    stvm = (StopTimeAdapter.StopTimeViewModel) result.get(indexOfItem(result, stvm));
                                }

                                if (stvm != null) {
                                    // The times depend only on the trip's way and the stop, so
                                    // each day of the same trip gets the same times.
                                    final List timesList = collectTimes(way, selectedStop);
                                    String timesString = "";

                                    if (!timesList.isEmpty()) {
                                        timesString = TextHelper.join(timesList, separator);
                                    }

                                    // A trip that never reaches the stop on this way adds nothing,
                                    // so days without times never appear.
                                    if (!timesString.isEmpty()) {
                                        if (!contains) {
                                            stvm.setTime(timesString);
                                            result.add(stvm);
                                        } else {
                                            final int idx = indexOfItem(result, stvm);
                                            // Appends this trip's times to the entry already
                                            // stored for the day; duplicates and ordering are
                                            // handled after the loops.
                                            stvm.setTime(stvm.getTime() + separator + timesString);
                                            result.set(idx, stvm);
                                        }
                                    }
                                }
                            }
                        }

                        // Process special day types
                        if (dayTypes != null && dayTypes.length > 0) {
                            for (int d = 0; d < dayTypes.length; d++) {
                                final DayType dayType = dayTypes[d];

                                if (dayType != null) {
                                    // Special day types get their own entries keyed by the day
                                    // type's name, merged in the same way as the weekday entries
                                    // above.
                                    StopTimeAdapter.StopTimeViewModel dvm =
                                            StopTimeAdapter.StopTimeViewModel.createSpecial(dayType.getName(), "");
                                    boolean contains = result.contains(dvm);

                                    if (contains) {
                                        dvm = (StopTimeAdapter.StopTimeViewModel) result.get(indexOfItem(result, dvm));
                                    }

                                    if (dvm != null) {
                                        final List timesList = collectTimes(way, selectedStop);
                                        String timesString = "";

                                        if (!timesList.isEmpty()) {
                                            timesString = TextHelper.join(timesList, separator);
                                        }

                                        if (!timesString.isEmpty()) {
                                            if (!contains) {
                                                dvm.setTime(timesString);
                                                result.add(dvm);
                                            } else {
                                                final int idx = indexOfItem(result, dvm);
                                                dvm.setTime(dvm.getTime() + separator + timesString);
                                                result.set(idx, dvm);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Order matters: duplicates are removed from the raw strings, then each entry's times are
        // parsed and reordered, and finally the entries are ordered by day number.
        return sortByDate(formatTimes(removeDuplicateTimes(result)));
    }

    /**
     * Finds the first item whose day name matches ignoring case. It returns 0 both for a match at
     * the first position and when the list is empty, the target is null or nothing matches.
     */
    public final int indexOfItem(final List list, final StopTimeAdapter.StopTimeViewModel o) {
        if (list == null || list.isEmpty() || o == null) {
            return 0;
        } else {
            for (int i = 0; i < list.size(); i++) {
                final StopTimeAdapter.StopTimeViewModel item = (StopTimeAdapter.StopTimeViewModel) list.get(i);
                if (item.getDay().equalsIgnoreCase(o.getDay())) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Get time for this stop from given route points
     */
    public final List collectTimes(final RoutePoint[] points, final Stop stop) {
        final List times = new ArrayList();

        if (points != null && points.length > 0) {
            for (final RoutePoint point : points) {
                // Stops are matched by id here, while tripsContainStop compares them with equals.
                // The stop must be non-null, which buildScheduleItems guarantees.
                if (point != null && point.getStop() != null && point.getStop().getId() == stop.getId()) {
                    final String time = point.getTime();

                    // Points with a null or empty time are skipped, so a stop visited without a
                    // time adds nothing.
                    if (time != null && !time.isEmpty()) {
                        times.add(time);
                    }
                }
            }
        }

        return times;
    }

    /**
     * Removes duplicate time values from schedule items
     */
    public final List removeDuplicateTimes(final List list) {
        if (list == null || list.isEmpty()) {
            return list;
        }

        final List result = new ArrayList();

        for (int i = 0; i < list.size(); i++) {
            final StopTimeAdapter.StopTimeViewModel item = (StopTimeAdapter.StopTimeViewModel) list.get(i);

            if (item != null) {
                final String timeString = item.getTime();
                // split takes a regex, so the separator is treated as a pattern; ", " contains no
                // special characters.
                final String[] times = timeString.split(separator);
                final List uniqueTimes = new ArrayList();

                for (int j = 0; j < times.length; j++) {
                    final String time = times[j];
                    if (!uniqueTimes.contains(time)) {
                        uniqueTimes.add(time);
                    }
                }

                item.setTime(TextHelper.join(uniqueTimes, separator));
                result.add(item);
            }
        }

        return result;
    }

    private Comparator<StopTimeAdapter.StopTimeViewModel> getDateComparator() {
        return (o1, o2) -> compareSchedules(o1, o2);
    }

    /**
     * Sorts the given list in place by day number and returns the same list.
     */
    public final List sortByDate(final List list) {
        Collections.sort(list, getDateComparator());
        return list;
    }

    /**
     * Parses each time as HH:mm, orders the times chronologically and writes them back. Example:
     * "14:05, 09:30" becomes "09:30, 14:05". Entries that fail to parse are logged and dropped
     * from the rewritten string.
     */
    public final List formatTimes(final List list) {
        if (list == null || list.isEmpty()) {
            return list;
        }

        final List result = new ArrayList();
        // The US locale keeps digits and format fixed regardless of the device language.
        final DateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.US);

        for (int i = 0; i < list.size(); i++) {
            final StopTimeAdapter.StopTimeViewModel item = (StopTimeAdapter.StopTimeViewModel) list.get(i);

            if (item != null) {
                final String times = item.getTime();
                final String[] timecodes = times.split(separator);
                final List dates = new ArrayList();

                for (int j = 0; j < timecodes.length; j++) {
                    try {
                        dates.add(outputFormat.parse(timecodes[j]));
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                }

                // All parsed times share the same default date, so comparing the Date values
                // orders them by time of day.
                Collections.sort(dates, getTimeComparator());

                final List formattedTimes = new ArrayList();

                for (int k = 0; k < dates.size(); k++) {
                    final Date date = (Date) dates.get(k);

                    if (date != null) {
                        try {
                            final String time = outputFormat.format(date);

                            if (!time.isEmpty()) {
                                formattedTimes.add(time);
                            }
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logException(e);
                        }
                    }
                }

                // Rewrites the item in place; the returned list holds the same item objects minus
                // any nulls.
                item.setTime(TextHelper.join(formattedTimes, separator));
                result.add(item);
            }
        }

        return result;
    }

    private Comparator<Date> getTimeComparator() {
        return (o1, o2) -> compareTimes(o1, o2);
    }

    /**
     * Returns all trips from RoutesState that pass the selected stop, or all of them when no stop
     * is selected.
     */
    public final List getFilteredRoutes() {
        final List trips = RoutesState.getInstance().getTrips();
        return filterRoutesByStop(trips);
    }

    /**
     * A route is kept if the stop is among its direct-way stops, its back-way stops, or the points
     * of any trip. With no stop or an empty input, the input list itself is returned unfiltered.
     */
    public final List filterRoutesByStop(final List list) {
        final Stop stop = RoutesState.getInstance().getSelectedStop();

        if (stop == null || ArrayUtils.isNullOrEmpty(list)) {
            return list;
        }

        final List result = new ArrayList();

        for (int i = 0; i < list.size(); i++) {
            final Route route = (Route) list.get(i);

            if (route != null) {
                if (ArrayUtils.containsItem(route.getDirectWayStops(), stop)
                        || ArrayUtils.containsItem(route.getBackWayStops(), stop)
                        || tripsContainStop(route.getTrips(), stop)) {
                    result.add(route);
                }
            }
        }

        return result;
    }

    /**
     * Checks each trip's direct way, then its back way, returning on the first point whose stop
     * equals the given one. A null or empty trip array, or a null stop, gives false.
     */
    public final boolean tripsContainStop(final Trip[] trips, final Stop stop) {
        if (!ArrayUtils.isNullOrEmpty(trips) && stop != null) {
            for (final Trip trip : trips) {
                if (trip != null) {
                    final RoutePoint[] directWay = trip.getDirectWay();

                    if (!ArrayUtils.isNullOrEmpty(directWay)) {
                        for (final RoutePoint point : directWay) {
                            if (point != null && point.getStop() != null && point.getStop().equals(stop)) {
                                return true;
                            }
                        }
                    }

                    final RoutePoint[] backWay = trip.getBackWay();

                    if (!ArrayUtils.isNullOrEmpty(backWay)) {
                        for (final RoutePoint point : backWay) {
                            if (point != null && point.getStop() != null && point.getStop().equals(stop)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    // === Utility Methods ===
    public final boolean hasComment() {
        // Reads the field, not RoutesState, so the comment follows the route set through setRoute
        // or onRouteSelected.
        return selectedRoute != null
                && selectedRoute.getComment() != null
                && !selectedRoute.getComment().isEmpty();
    }

    public final String getCommentHtml(final Route route) {
        if (route == null) {
            return "";
        }
        // Wraps the raw comment in styled HTML before it is loaded into the WebView.
        return TextHelper.wrapHtmlWithStyle(route.getComment());
    }

    /**
     * The route must be non-null; both the direct-way and the back-way stop arrays must be
     * non-empty.
     */
    public final boolean hasBothWays(final Route route) {
        return !ArrayUtils.isNullOrEmpty(route.getDirectWayStops())
                && !ArrayUtils.isNullOrEmpty(route.getBackWayStops());
    }

    /**
     * Drops all cached icons so the next getter call reloads them from the context it receives.
     */
    public static void clearIcons() {
        startFlagIcon = null;
        endFlagIcon = null;
        arrowBackIcon = null;
        twoArrowsIcon = null;
    }

    /**
     * The context passed on the first call loads the icon; later calls return the cached Drawable
     * and ignore their context.
     */
    public static Drawable getStartFlagIcon(final Context context) {
        if (startFlagIcon == null) {
            startFlagIcon = BitmapUtils.getDrawable(context, R.drawable.ic_start_icon_flag);
        }
        return startFlagIcon;
    }

    public static Drawable getEndFlagIcon(final Context context) {
        if (endFlagIcon == null) {
            endFlagIcon = BitmapUtils.getDrawable(context, R.drawable.ic_end_icon_flag);
        }
        return endFlagIcon;
    }

    public static Drawable getArrowBackIcon(final Context context) {
        if (arrowBackIcon == null) {
            arrowBackIcon = BitmapUtils.getDrawable(context, R.drawable.ic_arrow_back);
        }
        return arrowBackIcon;
    }

    public static Drawable getTwoArrowsIcon(final Context context) {
        if (twoArrowsIcon == null) {
            twoArrowsIcon = BitmapUtils.getDrawable(context, R.drawable.ic_two_arrows);
        }
        return twoArrowsIcon;
    }

    // === Listener Interface ===
    public interface StopDetailListener {
        void onRouteChosen(final Route selectedRoute);

        /**
         * Argument values follow notifyScrollState: the first is true unless the bottom is reached
         * while scrolling is possible, and the second is true when the list is not at the top.
         */
        void onScrollStateChanged2(final boolean scrollEnabled, final boolean scrollTopReached);
    }

    public final void setUpLongClick() {
        // Consuming every long click keeps the WebView from starting its default text selection or
        // context menu on the comment.
        commentView.setOnLongClickListener((x) -> alwaysConsume(x));
    }

    /**
     * Comparator for stop times
     */

    public static int compareTimes(Date d1, Date d2) {
        // A null on either side counts as equal rather than failing the sort.
        if (d1 == null || d2 == null) {
            return 0;
        }
        return d1.compareTo(d2);
    }

    /**
     * Comparator for stop schedule dates
     */

    public static int compareSchedules(StopTimeAdapter.StopTimeViewModel d1, StopTimeAdapter.StopTimeViewModel d2) {
        // Orders schedule entries by their day number; a null entry compares equal to anything.
        if (d1 == null || d2 == null) {
            return 0;
        }
        return Integer.compare(d1.getDayNumber(), d2.getDayNumber());
    }

    /**
     * Returning true marks the long click as handled.
     */
    public static boolean alwaysConsume(android.view.View v) {
        return true;
    }

    /**
     * Handles different URL schemes (Intent, Email, Phone, Telegram, HTTP)
     */
    public abstract static class UrlHandler {
        public static WebViewClient createWebViewClient(
                final Context context,
                final Runnable onPageStartedCallback,
                final Runnable onPageFinishedCallback,
                final Runnable onLinkClickedCallback
        ) {
            // Each client captures the given context and callbacks; the link handlers read the
            // context when a link is tapped.
            return new WebViewClient() {
                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    // The superclass runs first, then the optional start callback.
                    super.onPageStarted(view, url, favicon);
                    runSafely(onPageStartedCallback);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // сообщаю в колбэк о завершении полной загрузки страницы
                    runSafely(onPageFinishedCallback);
                    // Посылаю JS, который считает контентную высоту
                    view.post(() ->
                            view.evaluateJavascript(
                                    "(function() {" +
                                            "    var h = document.body.scrollHeight;" +
                                            "   AndroidBridge.onSize(h);" +
                                            "})();", null
                            )
                    );
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Without a URL or context, returning false lets the WebView load the URL
                    // itself.
                    if (isBlank(url) || context == null) {
                        return false;
                    }
                    // Try each handler in order, return true if handled
                    if (handleTel(url, context)) return true;
                    if (handleMailto(url, context)) return true;
                    if (handleIntentScheme(url, context)) return true;
                    if (handleTelegram(url, context)) return true;
                    if (handleHttp(url, context, onLinkClickedCallback)) return true;

                    return false;
                }
            };
        }


        /**
         * Handle intent:// and market:// URLs
         */
        public static boolean handleIntentScheme(final String url, final Context context) {
            // Claims URLs starting with intent or market, even when no activity is then started.
            return launchIntentUrl(url, context);
        }

        /**
         * Handle mailto: links
         */
        public static boolean handleMailto(final String url, final Context context) {
            return openMail(url, context);
        }

        /**
         * Handle tel: links
         */
        public static boolean handleTel(final String url, final Context context) {
            return dialPhone(url, context);
        }

        /**
         * Handle tg: (Telegram) links
         */
        public static boolean handleTelegram(final String url, final Context context) {
            return openTelegram(url, context);
        }

        /**
         * Handle http:// links
         */
        public static boolean handleHttp(final String url, final Context context, final Runnable onClick) {
            return openHttp(url, context, onClick);
        }

        // ===== HANDLER METHODS =====
        public static boolean launchIntentUrl(final String url, final Context context) {
            // Prefix checks only, so any URL beginning with these letters is claimed.
            if (url.startsWith("intent") || url.startsWith("market")) {
                startIntentActivity(url, context);
                return true;
            }
            return false;
        }

        public static void startIntentActivity(final String url, final Context context) {
            try {
                // Parses with the intent URI scheme; a malformed URL is logged in the catch below
                // and nothing starts.
                final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (intent == null) {
                    return;
                }

                // Requiring BROWSABLE and clearing the component and selector leaves an implicit
                // intent that only activities accepting browsable links can resolve.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                final PackageManager packageManager = context.getApplicationContext().getPackageManager();
                final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // Starts only when an activity resolves and the context is a BaseActivity2, since
                // activity launches here need that context.
                if (resolveInfo != null && context instanceof BaseActivity2) {
                    context.startActivity(intent);
                }
            } catch (final URISyntaxException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        public static boolean openMail(final String url, final Context context) {
            // Claims every URL starting with mailto and passes it whole to UrlOpener.
            if (url.startsWith("mailto")) {
                UrlOpener.openMailto(context, url);
                return true;
            }
            return false;
        }

        public static boolean dialPhone(final String url, final Context context) {
            // Returns true for every tel: URL, even when the phone is empty or the context is not
            // a BaseActivity2, so the WebView never tries to load it.
            if (url.startsWith("tel:")) {
                final String phone = extractPhone(url);
                if (!phone.isEmpty() && context instanceof BaseActivity2) {
                    PhoneUtils.dialPhone((BaseActivity2) context, phone);
                }
                return true;
            }
            return false;
        }

        public static String extractPhone(final String url) {
            // Takes everything after the first "tel:" and trims spaces. Example: "tel: 5551234 "
            // gives "5551234".
            return url.substring(url.indexOf("tel:") + 4).trim();
        }

        public static boolean openTelegram(final String url, final Context context) {
            // Claims every tg: URL and leaves opening and error logging to UrlOpener.
            if (url.startsWith("tg:")) {
                UrlOpener.openTelegram(context, url, ErrorLogger.getInstance());
                return true;
            }
            return false;
        }

        public static boolean openHttp(final String url, final Context context, Runnable onClick) {
            // The prefix matches both http and https.
            if (url.startsWith("http")) {
                return openInBrowser(url, context, onClick);
            }
            return false;
        }

        /**
         * Opens an ACTION_VIEW intent when some app handles it and returns true. Otherwise it runs
         * onClick and returns false, so the WebView loads the page itself; any exception is logged
         * and also gives false.
         */
        public static boolean openInBrowser(final String url, final Context context, Runnable onClick) {
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    PackageManager packageManager = context.getApplicationContext().getPackageManager();

                    if (intent.resolveActivity(packageManager) != null) {
                        context.startActivity(intent);
                        return true;
                    } else {
                        runIfNotNull(onClick);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }
            return false;
        }


        // ===== HELPER METHODS =====
        public static void runSafely(Runnable callback) {
            // Runs the callback only when it is non-null; exceptions from the callback are not
            // caught here.
            runIfNotNull(callback);
        }

        public static void runIfNotNull(Runnable callback) {
            if (callback != null) {
                callback.run();
            }
        }

        /**
         * Only null or empty counts as blank; a whitespace-only URL passes and reaches the
         * handlers.
         */
        public static boolean isBlank(String url) {
            return isEmptyString(url);
        }

        public static boolean isEmptyString(String str) {
            return str == null || str.isEmpty();
        }
    }
}
