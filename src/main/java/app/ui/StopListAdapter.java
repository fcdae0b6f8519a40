/*
 * Shows an ordered list of stops in a RecyclerView, drawing the first row, the last row and the
 * rows between from three layouts. getItemViewType picks a StopType by position and returns its
 * ordinal. onCreateViewHolder turns that ordinal back into a StopType to choose the layout, and
 * StopViewHolder.bind reads it again to choose the icon. setStops replaces the contents of the
 * adapter's own list, which getItemCount and bindStopTime read.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.view.view.main_menu.MapSearchView;

import java.util.ArrayList;
import java.util.List;

import adapters.BaseAdapter;

public class StopListAdapter extends BaseAdapter {

    /**
     * Row kinds whose ordinals (START 0, MID 1, END 2) serve as the RecyclerView view types.
     */
    public enum StopType {
        START,
        MID,
        END;

        /**
         * This works because END's ordinal is 2, so 0 gives START, 2 gives END and 1 gives MID.
         */
        public static StopType fromViewType(int type){
            return fromPosition(type);
        }

        public static StopType fromPosition(int position){
            if(position == 0){
                return START;
            }

            if(position == 2){
                return END;
            }

            return MID;
        }
    }

    public final Context context;
    public final List<Stop> stops = new ArrayList<>();

    public StopListAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    /**
     * Position 0 is tested first, so a single stop is a START row. With two stops the types are
     * START then END, and with three they are START, MID, END.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return StopType.START.ordinal();
        }else if(position == stops.size() - 1){
            return StopType.END.ordinal();
        }else{
            return StopType.MID.ordinal();
        }
    }

    public void bindStopTime(StopViewHolder holder, int position) {
        holder.bind(stops.get(position));
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (StopType.fromViewType(viewType)){
            case START:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_first, parent, false);
                break;
            case MID:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_mid, parent, false);
                break;
            case END:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_last, parent, false);
                break;
            default:
                view = null;
        }
        return new StopViewHolder(view);
    }

    /**
     * Copies the given stops into the adapter's final list instead of keeping the caller's list; a
     * null argument makes addAll throw NullPointerException.
     */
    public void setStops(List<Stop> stops) {
        this.stops.clear();
        this.stops.addAll(stops);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStopTime((StopViewHolder) holder, position);
    }

    public class StopViewHolder extends RecyclerView.ViewHolder{

        public final View root;
        public final ImageView icon;
        public final TextView name;
        public final ImageView detail;

        public StopViewHolder(@NonNull View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.stop_root);
            icon = itemView.findViewById(R.id.stop_icon);
            name = itemView.findViewById(R.id.stop_name);
            detail = itemView.findViewById(R.id.stop_detail);
        }

        public void bind(Stop stop){
            if(stop != null){
                // Reads the type the adapter assigned to this row, so the holder needs no position
                // of its own to pick a flag or the plain stop icon.
                int type = getItemViewType();
                if(type == StopType.START.ordinal()){
                    icon.setImageDrawable(MapSearchView.getStartFlagIcon(context));
                    icon.setBackground(null);
                }else if(type == StopType.END.ordinal()){
                    icon.setImageDrawable(MapSearchView.getEndFlagIcon(context));
                    icon.setBackground(null);
                }else{
                    icon.setImageResource(R.drawable.stop_icon);
                    icon.setBackgroundResource(R.drawable.auth_view_user_icon_back);
                }
                detail.setImageDrawable(MapSearchView.getArrowBackIcon(context));
                name.setText(stop.getName());
                // Passes the stop's id, narrowed to int, to onItemClick instead of the row
                // position.
                onItemClick(root, (int) stop.getId());
            }
        }
    }
}
