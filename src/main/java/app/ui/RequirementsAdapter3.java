/*
 * Shows requirements as rows in a RecyclerView, each with a title and a radio-style icon that
 * reflects a boolean value. The Context given to the constructor is used to load the active icon.
 * onCreateViewHolder inflates each row, and onBindViewHolder hands the requirement at that
 * position to the holder. Only requirements whose value type is BOOL are drawn and made clickable.
 * setRequirements replaces the whole list.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapters.BaseAdapter;

public class RequirementsAdapter3 extends BaseAdapter {

    /**
     * Can become null through setRequirements; getItemCount then reports 0, so no row is bound.
     */
    public List<Requirement> requirements = new ArrayList<>();

    public Context context;

    public RequirementsAdapter3(Context context) {
        this.context = context;
    }

    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        public final ViewGroup rootView;
        public final TextView titleView;
        public final ImageView iconView;

        public RequirementViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        public void bind(final Requirement requirement, final int position) {
            if (requirement != null) {
                final Requirement.Value value = requirement.getValue();
                // A requirement with no value is skipped, so its row keeps the inflated title and
                // icon and gets no click handling.
                if (value == null) {
                    return;
                }

                if (value.getValueType() == Requirement.ValueType.BOOL) {
                    titleView.setText(requirement.getName());

                    // True gives the active icon with the regular weight, and false gives the
                    // inactive icon with the light weight.
                    if (value.getBooleanValue()) {
                        iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active));
                        titleView.setTypeface(createTypeface(true));

                    } else {
                        iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                        titleView.setTypeface(createTypeface(false));
                    }

                    // Click handling is wired only for BOOL rows, after their title, icon and
                    // typeface are set.
                    onItemClick(rootView, position);
                }
            }
        }

        /**
         * Both names are system font families passed to Typeface.create: true gives sans-serif and
         * false gives sans-serif-light, both in NORMAL style.
         */
        public final Typeface createTypeface(boolean isActiveRequirement) {
            return isActiveRequirement
                    ? Typeface.create("sans-serif", Typeface.NORMAL)
                    : Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    public void bindRequirement(RequirementViewHolder requirementSV, int position) {
        // Relies on getItemCount to keep position within the current list size.
        requirementSV.bind(requirements.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only RequirementViewHolder instances.
        bindRequirement((RequirementViewHolder) holder, position);
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_requirements, viewGroup, false);

        return new RequirementViewHolder(view);
    }

    public void setRequirements(List<Requirement> requirements) {
        // Keeps the caller's list reference as given, including null, rather than copying it.
        this.requirements = requirements;
    }
}
