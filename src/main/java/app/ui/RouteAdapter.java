/*
 * Lists routes as selectable text rows. The row whose id equals the id of RoutesState's selected
 * route gets the selected background and white text. The holder queries RoutesState again on every
 * bind, so a change of selection shows only after the rows are rebound. setRoutes stores the list
 * as given and sends no change notification.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;

import app.routes.RoutesState;

import java.util.List;

import adapters.BaseAdapter;

public class RouteAdapter extends BaseAdapter {

    private List<Route> routes;

    @Override
    public int getItemCount() {
        // A null list reports zero items, so no row binds before setRoutes.
        return this.routes != null ? this.routes.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRoute((RouteViewHolder) holder, position);
    }

    public void bindRoute(RouteViewHolder holder, int position) {
        Route route = this.routes.get(position);
        holder.bind(route, position);
    }

    @NonNull
    @Override
    public RouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RouteViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_route, parent, false));
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    public class RouteViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public RouteViewHolder(@NonNull View itemView) {
            super(itemView);
            // The row's root view is the holder's only view and serves as the title.
            this.titleView = itemView.findViewById(R.id.route_item_root);
        }

        public void bind(Route route, int adapterPosition) {
            // A null route returns early, leaving the text, styling and click handler from any
            // earlier bind.
            if (route == null) return;

            Context context = ObsavanApplication.getApplication();
            Route selectedRoute = RoutesState.getInstance().getSelectedRoute();
            this.titleView.setText(route.getName());

            // With no selected route every row looks unselected; otherwise the ids decide. Every
            // path sets both background and text colour, so recycled rows never keep stale
            // styling.
            if (selectedRoute != null) {
                if (selectedRoute.getId() == route.getId()) {
                    this.titleView.setBackgroundResource(R.drawable.route_item_back_selected);
                    this.titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    this.titleView.setBackgroundResource(R.drawable.route_item_back_unselected);
                    this.titleView.setTextColor(ContextCompat.getColor(context, R.color.route_item_text_color));
                }
            } else {
                this.titleView.setBackgroundResource(R.drawable.route_item_back_unselected);
                this.titleView.setTextColor(ContextCompat.getColor(context, R.color.route_item_text_color));
            }

            // The click key is the adapter position at bind time.
            onItemClick(this.titleView, adapterPosition);
        }
    }
}
