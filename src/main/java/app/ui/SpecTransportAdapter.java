/*
 * Shows the transport entries chosen for an uncreated order, one row per item with its crew type
 * name, image, availability, planned time range and a remove button. setItems copies the given
 * list into the adapter and refreshes it. Each bind then reads the bundle from JaldaToRepository
 * to decide whether the remove button and time range are offered. It also reads the uncreated
 * order from OrderFacade to fill in a missing start or finish time and to shift times into the
 * departure time zone. Remove and time taps go to a listener with the item itself, and images load
 * through Glide with a per-path signature and no disk cache.
 */
package app.ui;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

import app.ordertime.OrderTimeManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import adapters.BaseAdapter;

public class SpecTransportAdapter extends BaseAdapter<SpecTransportAdapter.SpecTransportViewHolder> {

    /**
     * Built once when the class loads, from string resources of the application instance: a start
     * label with %1$s, a line break, then a finish label with %2$s, filled in by bindTimeStatus.
     */
    private static final String TIME_FORMAT = ObsavanApplication.instance().getString(R.string.sp_trans_time_group_start_time) + " %1$s\n"
            + ObsavanApplication.instance().getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    /**
     * Owned by the adapter; setItems replaces its contents, not the reference, so the field can
     * stay final.
     */
    private final List<TransportItem> items = new ArrayList<>();
    private final Context context;
    private SpecTransportListener listener;

    public SpecTransportAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public SpecTransportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_spec_transport, parent, false);
        return new SpecTransportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SpecTransportViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Null and empty input both clear the list; in every case the whole list view is refreshed
     * afterwards.
     */
    public void setItems(List<TransportItem> list) {
        if (list == null || list.isEmpty()) {
            items.clear();
        } else {
            items.clear();
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setListener(SpecTransportListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks get the item itself rather than its position.
     */
    public interface SpecTransportListener {

        void onRemoveTech(TransportItem item);

        void onTimeClick(TransportItem item);

    }

    class SpecTransportViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar loadingBar;
        private final ImageView iconView;
        private final ImageView statusIconView;
        private final TextView statusText;
        private final ImageButton removeButton;
        private final TextView nameText;
        private final View divider;
        private final TextView timeStatusText;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        SpecTransportViewHolder(@NonNull View itemView) {
            super(itemView);
            loadingBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            iconView = itemView.findViewById(R.id.tech_icon);
            statusIconView = itemView.findViewById(R.id.tech_status_icon);
            statusText = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            nameText = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatusText = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * Rows whose item or crew type is null return before any view is touched. Order matters
         * for the time icon: bindTimeStatus sets an arrow drawable, and bindSetTimeIcon, which
         * runs after it, replaces it with the tinted options icon.
         */
        void bind(int index) {
            TransportItem item = items.get(index);
            if (item == null) {
                return;
            }
            Context context = ObsavanApplication.instance();
            CrewType crewType = item.crewType;
            if (crewType == null) {
                return;
            }
            bindName(crewType);
            bindImage(context, crewType);
            bindStatus(item);
            bindTimeStatus(item);
            bindRemoveButton(index);
            bindDivider(index);
            bindSetTimeIcon();
            bindTimeClick(item, context);
        }
        /**
         * An empty name leaves whatever text the view already had.
         */
        private void bindName(CrewType crewType) {
            if (!TextUtils.isEmpty(crewType.getName())) {
                nameText.setText(crewType.getName());
            }
        }

        private void bindStatus(TransportItem item) {
            if (item.status) {
                statusIconView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_tech_available, R.color.spec_tech_btn_default));
                statusText.setText(R.string.special_transport_create_order_tech_available);
            } else {
                statusIconView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_tech_unavailable, R.color.enabled_heart_color));
                statusText.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        /**
         * The drawable is cleared first so a recycled row does not show the previous crew type's
         * image while loading. With a path, Glide loads a bitmap keyed by CrewTypeImageKey, skips
         * the disk cache, shows the crew type placeholder on error and hides the loading bar
         * through the listener. Without a path, any pending request for this view is cleared so it
         * cannot later overwrite the placeholder.
         */
        private void bindImage(Context context, CrewType crewType) {
            iconView.setImageDrawable(null);
            if (!TextUtils.isEmpty(crewType.getImgPath())) {
                loadingBar.setVisibility(View.VISIBLE);

                Glide.with(context)
                        .asBitmap()
                        .signature(new CrewTypeImageKey(crewType))
                        .load(crewType.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(CrewInfo.getImagePlaceholder(crewType))
                        .listener(createImageListener(loadingBar))
                        .into(iconView);
            } else {
                loadingBar.setVisibility(View.GONE);
                Glide.with(context).clear(iconView);
                iconView.setImageDrawable(CrewInfo.getImagePlaceholder(crewType));
            }
        }

        /**
         * The bundle is read once at bind and captured by the click handler, so visibility and the
         * click check both use the bundle current at bind time. The item, however, is looked up by
         * index when tapped, so it is whatever the list holds at that index at that moment.
         */
        private void bindRemoveButton(int index) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
            removeButton.setVisibility(bundle != null && bundle.isCanUseManualSelectMode()
                    ? View.VISIBLE
                    : View.GONE);
            removeButton.setOnClickListener(v -> {
                if (listener != null && bundle != null && bundle.isCanUseManualSelectMode()) {
                    TransportItem item = items.get(index);
                    listener.onRemoveTech(item);
                }
            });
        }

        /**
         * The time area reacts only when the bundle captured at bind allows manual selection; it
         * flashes the text, then calls onTimeClick with the item bound to this row.
         */
        private void bindTimeClick(TransportItem item, Context context) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
            timeStatusClickable.setOnClickListener(v -> {
                if (bundle != null && bundle.isCanUseManualSelectMode()) {
                    flashTimeStatus(context);
                    if (listener != null) {
                        listener.onTimeClick(item);
                    }
                }
            });
        }

        private void bindTimeStatus(TransportItem item) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
            // The time range is shown when there is no bundle or the bundle allows manual
            // selection, and hidden and cleared otherwise.
            if (bundle == null || bundle.isCanUseManualSelectMode()) {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatusText.setVisibility(View.VISIBLE);
                setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_arrow_default_v));
                Date startTime = item.startTime;
                Date finishTime = item.finishTime;
                if (startTime != null && finishTime != null) {
                    Object[] args = {
                            DateTimeHelper.formatDateTime(toLocalTime(startTime)),
                            DateTimeHelper.formatDateTime(toLocalTime(finishTime))};
                    timeStatusText.setText(String.format(TIME_FORMAT, args));
                } else if (startTime == null && finishTime == null) {
                    timeStatusText.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                    WorkType workType = JaldaToRepository.getInstance().getWorkType();
                    if (uncreatedOrder != null && workType != null) {
                        Date departureTime = uncreatedOrder.getDepartureTimeInDateFormat();
                        if (departureTime != null) {
                            // Example: a departure of 10:00 and a work type duration of 3 give a
                            // finish of 13:00, shown after the item's own start.
                            if (item.startTime != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(departureTime);
                                calendar.add(Calendar.HOUR, workType.getDuration());
                                Object[] args = {
                                        DateTimeHelper.formatDateTime(toLocalTime(item.startTime)),
                                        DateTimeHelper.formatDateTime(toLocalTime(calendar.getTime()))
                                };
                                timeStatusText.setText(String.format(TIME_FORMAT, args));
                            } else if (item.finishTime != null) {
                                Object[] args = {
                                        DateTimeHelper.formatDateTime(toLocalTime(departureTime)),
                                        DateTimeHelper.formatDateTime(toLocalTime(item.finishTime))
                                };
                                timeStatusText.setText(String.format(TIME_FORMAT, args));
                            }
                        }
                    }
                }
            } else {
                timeStatusText.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatusText.setText(null);
            }
        }

        /**
         * Sets the primary text color, then after 100 ms restores the secondary color, giving a
         * short flash on tap.
         */
        private void flashTimeStatus(Context context) {
            final int accentColor = ContextCompat.getColor(context, R.color.primary_text_color);
            final int defaultColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            setHighlightColor(accentColor);
            timeStatusText.postDelayed(() -> setHighlightColor(defaultColor), 100L); // 100 ms
        }

        private void setHighlightColor(int accentColor) {
            timeStatusText.setTextColor(accentColor);
        }

        /**
         * The last row hides its divider but keeps its space; with 3 items, index 2 is INVISIBLE
         * and indexes 0 and 1 are VISIBLE.
         */
        private void bindDivider(int index) {
            if (items != null && items.size() > 0) {
                divider.setVisibility(index != items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void bindSetTimeIcon() {
            setTimeIcon.setImageDrawable(
                    BitmapUtils.getTintedDrawable(context, R.drawable.ic_options_more, R.color.accent));
        }

        /**
         * Shifts a date into the uncreated order's departure time zone through OrderTimeManager so
         * times read as local to the departure; without an uncreated order the date is returned
         * unchanged.
         */
        private Date toLocalTime(Date date) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

            if (uncreatedOrder != null) {
                return OrderTimeManager.getInstance().calendarInZone(date, uncreatedOrder.getDepartureTimezone()).getTime();
            }
            return date;
        }
    }

    /**
     * Hides the loading bar when the bitmap arrives or the load fails. Returning false in both
     * callbacks lets Glide go on to set the bitmap or the error placeholder on the view.
     */
    private RequestListener<Bitmap> createImageListener(ProgressBar loadingBar) {
        return new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                // Exceptions while hiding the bar are logged instead of propagating into Glide's
                // callback.
                try {
                    loadingBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    ErrorLogger.getInstance().logException(e);
                }
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                loadingBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    /**
     * Glide signature that ties a loaded image to the crew type's image path; two keys are equal
     * when their hash values match.
     */
    private static class CrewTypeImageKey implements Key {

        private final int hash;

        CrewTypeImageKey(CrewType crewType) {
            // Without a crew type or image path the hash comes from a random UUID, so the key is
            // unlikely to match any other key and such an image is not shared between requests.
            if (crewType == null) {
                hash = UUID.randomUUID().toString().hashCode();
            } else {
                hash = !TextUtils.isEmpty(crewType.getImgPath())
                        ? crewType.getImgPath().hashCode()
                        : UUID.randomUUID().toString().hashCode();
            }
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Feeds the hash into the digest so the signature becomes part of Glide's cache key.
            messageDigest.update(
                    ByteBuffer.allocate(Integer.SIZE)
                            .putInt(hash)
                            .array()
            );
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof CrewTypeImageKey) && (this.hash == ((CrewTypeImageKey) obj).hash);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
