/*
 * Shows one RecyclerView row per auction crew, with crew details, reject and accept buttons, an
 * arc that fills toward a full circle and a countdown timer. Binding a row parses the crew's offer
 * time and timeout, passes them and the current time through OrderTimeManager's startOfDay and
 * endOfDay, and derives the arc's starting sweep, the arc animation's length and the timer's
 * seconds from the results. Button clicks and the end of the arc animation are reported to the
 * AuctionDriversListener with a row position. Timer subscriptions go into the shared timers
 * composite, so resetTimers disposes every running countdown at once.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.view.view.select_crew.ArcView;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;
import com.zenrenix.obsavan.view.view.select_crew.TimerTextView;

import app.ordertime.OrderTimeManager;

import java.util.Date;
import java.util.List;

import adapters.BaseAdapter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class AuctionDriversAdapter extends BaseAdapter {

    /**
     * Every row's timer subscription is added here, and the same object is handed to each
     * CrewInfoView; resetTimers calls clear() on it.
     */
    public final CompositeDisposable timers = new CompositeDisposable();

    /**
     * Untyped list whose entries bind casts to CrewInfo; null counts as empty.
     */
    public List items;
    /**
     * May be null, in which case clicks and timeouts are dropped.
     */
    public AuctionDriversListener listener;

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * clear() disposes every held subscription but leaves the composite usable for later rows,
     * unlike dispose().
     */
    public void resetTimers() {
        timers.clear();
    }

    public List getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AuctionDriverViewHolder) holder, position);
    }

    public void bindViewHolder(AuctionDriverViewHolder holder, int position) {
        // A non-recyclable holder keeps its view, with its running arc animation and timer, from
        // being handed to another position.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @Override
    public AuctionDriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item_auction_drivers, parent, false);
        return new AuctionDriverViewHolder(view);
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setListener(AuctionDriversListener listener) {
        this.listener = listener;
    }

    public interface AuctionDriversListener {
        void onRejectCrew(int id);
        void onAcceptCrew(int id);
        void onAuctionTimeout(int id);
    }

    public class AuctionDriverViewHolder extends RecyclerView.ViewHolder {

        public final Button rejectButton;
        public final Button acceptButton;
        public final ArcView arcView;
        public final CrewInfoView crewInfoView;
        public final TimerTextView timerView;

        public AuctionDriverViewHolder(View itemView) {
            super(itemView);
            this.crewInfoView = itemView.findViewById(R.id.auction_crews_info_view);
            this.rejectButton = itemView.findViewById(R.id.auction_crew_rejected);
            this.acceptButton = itemView.findViewById(R.id.auction_crew_accepted);
            this.arcView = itemView.findViewById(R.id.auction_process);
            this.timerView = itemView.findViewById(R.id.auction_process_value);
        }

        public void bind(final int position) {
            // Positions outside the list and null entries leave the row's views as they were.
            if (items == null || (position < 0) || (position >= items.size())) {
                return;
            }

            final CrewInfo auctionCrew = (CrewInfo) items.get(position);
            if (auctionCrew == null) {
                return;
            }

            setupCrewInfo(auctionCrew);
            setupButtons();

            // The timeout callback reports this bind-time position, while button clicks read
            // getLayoutPosition when clicked.
            startArcAnimation(position, auctionCrew);
            setupTimer(auctionCrew);
        }

        /**
         * Milliseconds from endOfDay of now to startOfDay of the timeout; Math.max turns a past
         * value into 0, keeping it non-negative as Animation.setDuration requires.
         */
        public final long computeAnimationDuration(CrewInfo auctionCrew) {
            String timeoutStr = auctionCrew.getTimeout();

            Date timeout = DateTimeHelper.parseCompactDate(timeoutStr);
            timeout = OrderTimeManager.getInstance().startOfDay(timeout);
            Date today = OrderTimeManager.getInstance().endOfDay(new Date());

            return Math.max(0, timeout.getTime() - today.getTime());
        }

        /**
         * Returns the used share of the offer-to-timeout span in degrees, clamped to 0..360; both
         * spans are absolute, so date order does not flip the sign. Example: allDuration 4 days
         * and actualDuration 1 day give 1 * 360 / 4 = 90; actualDuration 6 days gives 540, clamped
         * to 360.
         */
        public final float computeArcAngle(CrewInfo auctionCrew) {
            String offerTimeStr = auctionCrew.getOfferTime();
            String timeoutStr = auctionCrew.getTimeout();

            Date offerTime = DateTimeHelper.parseCompactDate(offerTimeStr);
            Date timeout = DateTimeHelper.parseCompactDate(timeoutStr);

            offerTime = OrderTimeManager.getInstance().startOfDay(offerTime);
            timeout = OrderTimeManager.getInstance().startOfDay(timeout);

            Date today = OrderTimeManager.getInstance().endOfDay(new Date());

            long allDuration = Math.abs(timeout.getTime() - offerTime.getTime());
            long actualDuration = Math.abs(today.getTime() - offerTime.getTime());
            // Multiplying by 360f first makes the arithmetic float, so a span shorter than
            // allDuration gives a fraction instead of 0.
            float actualAngle = ((actualDuration * 360f) / allDuration);

            actualAngle = Math.max(0, actualAngle);
            actualAngle = Math.min(actualAngle, 360);

            return actualAngle;
        }

        /**
         * Passes the holder's layout position at click time as the listener's int argument.
         */
        public final void onRejectClicked(View view) {
            if (listener != null) {
                listener.onRejectCrew(getLayoutPosition());
            }
        }

        public final void onAcceptClicked(View view) {
            if (listener != null) {
                listener.onAcceptCrew(getLayoutPosition());
            }
        }

        /**
         * Starts the arc at 270 degrees with the sweep from computeArcAngle, then runs an
         * ArcAngleAnimation with a 360-degree target for computeAnimationDuration milliseconds.
         * When it ends, the listener gets the position captured at bind time.
         */
        public final void startArcAnimation(final int position, CrewInfo auctionCrew) {
            final float maxAngle = 360.0f;
            final float startAngle = 270f;
            arcView.setStartAngle(startAngle);
            arcView.setArcAngle(computeArcAngle(auctionCrew));

            ArcView.ArcAngleAnimation animation = new ArcView.ArcAngleAnimation(arcView, maxAngle);
            animation.setDuration(computeAnimationDuration(auctionCrew));
            animation.setAnimationListener(new ArcView.EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);

                    if (listener != null) {
                        listener.onAuctionTimeout(position);
                    }
                }
            });
            arcView.startAnimation(animation);
        }

        public final void setupButtons() {
            // Reject work by auction crew
            rejectButton.setText(R.string.auction_drivers_reject_btn);
            rejectButton.setOnClickListener(this::onRejectClicked);

            // Accept work by auction crew
            acceptButton.setText(R.string.auction_drivers_accept_btn);
            acceptButton.setOnClickListener(this::onAcceptClicked);
        }

        public final void setupCrewInfo(CrewInfo auctionCrew) {
            crewInfoView.setImageLoadHandle(timers);
            crewInfoView.setAvailableCrew(auctionCrew);
            crewInfoView.setAuctionMode(true);
        }

        /**
         * Seconds left are the whole seconds of the offer-to-timeout span minus the whole seconds
         * already elapsed, each truncated separately. Example: duration 120500 ms and
         * actualDuration 30900 ms give 120 - 30 = 90; if elapsed exceeds the span the result is
         * negative and is passed on unchanged.
         */
        public final void setupTimer(CrewInfo auctionCrew) {
            String offerTimeStr = auctionCrew.getOfferTime();
            String timeoutStr = auctionCrew.getTimeout();

            Date offerTime = DateTimeHelper.parseCompactDate(offerTimeStr);
            Date timeout = DateTimeHelper.parseCompactDate(timeoutStr);

            offerTime = OrderTimeManager.getInstance().startOfDay(offerTime);
            timeout = OrderTimeManager.getInstance().startOfDay(timeout);

            Date today = OrderTimeManager.getInstance().endOfDay(new Date());

            long duration = Math.abs(timeout.getTime() - offerTime.getTime());
            long actualDuration = Math.abs(today.getTime() - offerTime.getTime());
            long time = (duration / 1000) - (actualDuration / 1000);

            timerView.setActualDuration(time);
            // start() returns an RxJava 2 Disposable; Disposable.fromAction wraps it as an RxJava
            // 3 Disposable the composite can hold, and disposing the wrapper disposes the timer.
            io.reactivex.disposables.Disposable timer = timerView.start();
            Disposable subscription = timer != null ? Disposable.fromAction(timer::dispose) : null;
            timerView.setVisibility(View.VISIBLE);

            if (subscription != null) {
                timers.add(subscription);
            }
        }
    }
}
