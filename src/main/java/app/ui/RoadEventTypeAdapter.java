/*
 * Shows road event types as icon-and-title cells. Every type is dimmed except the one whose id
 * equals the type id of RoadEventsRepository's current create request. The adapter passes only the
 * position to the holder, which reads the adapter's list directly and registers clicks with that
 * position. Titles are split on whitespace and rejoined with one word per line.
 */
package app.ui;

import crew.gps.RoadEventsRepository;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventType;

import java.util.List;

import adapters.BaseAdapter;

public class RoadEventTypeAdapter extends BaseAdapter {

    /**
     * Set by reference in setRoadEventTypes, with no change notification.
     */
    private List<RoadEventType> roadEventTypes;

    @Override
    public int getItemCount() {
        // A null list reports zero items, so bind is never reached before the list is set.
        return roadEventTypes != null ? roadEventTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRoadEventType((RoadEventTypeViewHolder) holder, position);
    }

    public void bindRoadEventType(RoadEventTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public RoadEventTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RoadEventTypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                .list_item_road_events_types, parent, false));
    }

    public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView iconView;
        private TextView titleView;

        public RoadEventTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView.findViewById(R.id.root_view);
            this.iconView = itemView.findViewById(R.id.event_icon);
            this.titleView = itemView.findViewById(R.id.event_title);
        }

        public void bind(int adapterPosition) {
            // Out-of-range positions return early, leaving the holder showing whatever it showed
            // before.
            if (adapterPosition < 0 || adapterPosition >= roadEventTypes.size()) {
                return;
            }

            // The request may be null; then no type counts as selected and every cell is dimmed.
            RoadEventCreateRequest roadEventCreateRequest = RoadEventsRepository.getInstance().getCreateRequest();
            boolean isCurrentEventTypeSelected = false;

            RoadEventType roadEventType = roadEventTypes.get(adapterPosition);
            // A null entry leaves the holder untouched, including any click handler set by an
            // earlier bind.
            if (roadEventType != null) {
                iconView.setImageResource(roadEventType.getIconResource());
                titleView.setText(formatTitle(roadEventType.getName()));

                onItemClick(this.rootView, adapterPosition);

                if (roadEventCreateRequest != null && roadEventCreateRequest.getTypeId() == roadEventType.getId()) {
                    isCurrentEventTypeSelected = true;
                }

                // Both branches set alpha on the icon and the title, so a recycled cell never
                // keeps the opacity of its previous item. Selected cells are fully opaque and the
                // others are at 0.3.
                if (isCurrentEventTypeSelected) {
                    iconView.setAlpha(1f);
                    titleView.setAlpha(1f);
                } else {
                    iconView.setAlpha(0.3f);
                    titleView.setAlpha(0.3f);
                }
            }
        }

        private String formatTitle(String roadEventTitle) {
            if (!TextUtils.isEmpty(roadEventTitle)) {
                // The words are joined with one word per line.
                String[] wordsArray = roadEventTitle.split("\\s");
                roadEventTitle = TextUtils.join("\n", wordsArray);
            }

            // A null or empty title is returned unchanged.
            return roadEventTitle;
        }
    }

    public void setRoadEventTypes(List<RoadEventType> roadEventTypes) {
        this.roadEventTypes = roadEventTypes;
    }
}
