/*
 * Lists cities as RecyclerView rows, each with a title and a check icon showing whether the city
 * counts as selected. Binding a row picks a reference city from VtmCityManager and compares it to
 * the row's city; the singleSelect flag changes both which reference is used and how a match is
 * decided. Each bind also registers the row title with the base adapter's onItemClick.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import app.vtm.selection.VtmCityManager;
import adapters.BaseAdapter;

public class CityAdapter extends BaseAdapter {

    public final Context context;

    /**
     * Replaced by setCities; must stay non-null because getItemCount calls size() on it.
     */
    public List cities = new ArrayList<>();

    public boolean singleSelect;

    public CityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CityViewHolder) holder, position);
    }

    public void bindViewHolder(CityViewHolder viewHolder, int position) {
        viewHolder.bind((CityInfo) cities.get(position), position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    public void setCities(List cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; rows show the new mode once they are bound again.
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageView icon;

        public CityViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.item_city_title);
            this.icon = itemView.findViewById(R.id.item_city_icon);
        }

        public void bind(CityInfo curCity, int position) {
            title.setText(curCity.getName());

            CityInfo lastSelectedCity = VtmCityManager.getInstance().getLastSelectedCity();
            // Multi-select uses the last selected city when there is one, else the manager's
            // selected city; single-select always uses the last selected city, so with none set
            // every row shows unchecked.
            CityInfo compareCity = (lastSelectedCity != null) || singleSelect ? lastSelectedCity :
                    VtmCityManager.getInstance().getSelectedCity();

            if (isSameCity(curCity, compareCity)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));
                icon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active));
            } else {
                title.setTextColor(ContextCompat.getColor(context, R.color.item_city_title_color));
                icon.setImageResource(R.drawable.icon_chek_inactive);
            }
            CityAdapter.this.onItemClick(title, position);
        }

        public final boolean isSameCity(CityInfo city, CityInfo selectedCity) {
            if (city == null || selectedCity == null || selectedCity.getName() == null) {
                return false;
            }

            // In single-select only a case-insensitive name match counts; in multi-select a city
            // also counts when its own selected flag is set. Example: compare city Paris and row
            // city paris match in both modes.
            if (singleSelect) {
                return selectedCity.getName().equalsIgnoreCase(city.getName());
            }

            if (selectedCity.getName().equalsIgnoreCase(city.getName())) {
                return true;
            }

            return city.isSelected();
        }
    }
}
