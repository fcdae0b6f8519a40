/*
 * Shows a list of crew types as named rows in a RecyclerView and marks one row as selected.
 * onCreateViewHolder inflates each row and keeps the parent's Context on first use.
 * onBindViewHolder passes the row's CrewType from draraRex to the holder, which sets the name,
 * wires the row click, gives the first row a start margin and picks selected or unselected
 * colours. The selected type is the one given to setSelectedCrewType or, when none was given, one
 * resolved through JaldaToRepository and DraraRexManager. Both fields are read on every bind, so
 * changes appear the next time rows are bound.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.core.models.Translatable;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

import app.drararex.DraraRexManager;

public class CrewTypeAdapter2 extends CrewTypeResolver {

    /**
     * Set from the first parent seen in onCreateViewHolder while still null; the margin and
     * highlight steps skip their work while it is null.
     */
    public Context context;

    /**
     * An explicit selection; when non-null it takes priority over the type that resolveCrewType
     * would return.
     */
    public CrewType selectedCrewType;

    /**
     * Backing list of rows; setDraraRex replaces null with an empty list, so size() and get() stay
     * usable.
     */
    public List<CrewType> draraRex = new ArrayList<>();

    public List<CrewType> getCrewTypeList() {
        return draraRex;
    }

    public class SuperGroupViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView nameView;

        public SuperGroupViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.super_group_root);
            nameView = itemView.findViewById(R.id.super_group_name);
        }

        public void bind(final CrewType crewType, final int position) {
            // A null item or a position outside draraRex leaves the row view exactly as it was.
            if (crewType == null || position < 0 || position >= draraRex.size()) {
                return;
            }
            bindName(crewType, position);
            applyStartMargin(position);
            applyHighlight(crewType, position);
        }

        private void applyStartMargin(int position) {
            // Only the first row gets the octa_2_margin start margin; every other row is set to
            // zero explicitly rather than left alone.
            int startMargin = 0;
            if (context != null && position == 0) {
                startMargin = (int) context.getResources().getDimension(R.dimen.octa_2_margin);
            }
            // The cast expects the parent to supply MarginLayoutParams; setLayoutParams is called
            // again so the changed margin takes effect in layout.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            if (marginLayoutParams != null) {
                marginLayoutParams.setMarginStart(startMargin);
                rootView.setLayoutParams(marginLayoutParams);
            }
        }

        public final void bindName(final CrewType crewType, final int position) {
            nameView.setText(crewType.getName());
            onItemClick(rootView, position);
        }

        public CrewType resolveCrewType() {
            final boolean canCreateSTRequest = JaldaToRepository.getInstance().canCreateBundle();
            final CrewType crewType = getCurrentCrewType();
            if (crewType == null) {
                return null;
            }

            // A JaldaTo type maps through getMatchingCrewType only while a bundle can be created;
            // in every other case getMatchingAllCrewType is used.
            return (crewType.isJaldaTo() && canCreateSTRequest)
                    ? DraraRexManager.getInstance().getMatchingCrewType(crewType)
                    : DraraRexManager.getInstance().getMatchingAllCrewType(crewType);
        }

        public final void applyHighlight(CrewType crewType, int position) {
            if (context == null) {
                return;
            }
            Translatable resolvedCrewType;
            if (selectedCrewType != null) {
                resolvedCrewType = selectedCrewType;
            } else {
                resolvedCrewType = resolveCrewType();
            }
            if (resolvedCrewType != null) {
                // Rows match by getName() rather than by object identity, so a different CrewType
                // instance with the same name still shows as selected.
                if (resolvedCrewType.getName().equals(crewType.getName())) {
                    nameView.setBackgroundResource(R.drawable.super_group_name_back_selected);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.super_group_name_text_selected_color));
                } else {
                    nameView.setBackgroundResource(R.drawable.super_group_name_back_unselected);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.super_group_name));
                }
            } else if (position == 0) {
                nameView.setBackgroundResource(R.drawable.super_group_name_back_selected);
                nameView.setTextColor(ContextCompat.getColor(context, R.color.super_group_name_text_selected_color));
            }
        }
    }

    @Override
    public int getItemCount() {
        return draraRex != null ? draraRex.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SuperGroupViewHolder) holder, position);
    }

    public void bindViewHolder(SuperGroupViewHolder superGroupSV, int position) {
        // Marks the holder as non-recyclable, so RecyclerView keeps it tied to its item instead of
        // reusing it for another position.
        superGroupSV.setIsRecyclable(false);

        superGroupSV.bind(draraRex.get(position), position);
    }

    @Override
    public SuperGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the first parent's Context is stored; later calls keep using it.
        if (context == null) {
            context = parent.getContext();
        }
        View officeItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_super_type, parent, false);

        return new SuperGroupViewHolder(officeItemView);
    }

    public void setDraraRex(List<CrewType> draraRex) {
        // Null becomes an empty list, so getItemCount reports 0 and the size check in bind stays
        // valid.
        this.draraRex = draraRex != null ? draraRex : new ArrayList<>();
    }

    public void setSelectedCrewType(CrewType crewType) {
        // Takes effect only when rows are bound again; nothing here triggers a refresh.
        selectedCrewType = crewType;
    }
}
