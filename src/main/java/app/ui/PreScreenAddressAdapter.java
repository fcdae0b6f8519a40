/*
 * Turns saved or recent addresses into list rows and binds them in one of three styles: a named
 * favourite, a plain history entry, or a trailing "add" row marked by id -1. buildItems makes the
 * row list from HistoryAddress objects but does not store it; the caller passes the result to
 * setItems. AddressDiffCallback compares two such lists, matching rows by id and checking their
 * displayed fields and coordinates, for DiffUtil updates.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.recyclerview.widget.DiffUtil;
import adapters.BaseAdapter;

public class PreScreenAddressAdapter extends BaseAdapter {

    /**
     * Rows being shown; null until setItems, in which case getItemCount returns 0.
     */
    public List<AddressItem> items;

    public Context context;

    public PreScreenAddressAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Skips null addresses and appends one add row. For [A, null, B] it returns [A, B, add]; a
     * null or empty input returns an empty list with no add row at all.
     */
    public List<AddressItem> buildItems(List<HistoryAddress> addresses){
        if(addresses != null && !addresses.isEmpty()) {
            List<AddressItem> items = new ArrayList<>();
            for (HistoryAddress address : addresses) {
                if(address != null) {
                    items.add(new AddressItem(address));
                }
            }
            items.add(new AddressItem()); //Last Item
            return items;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the stored list itself, not a copy, so a DiffUtil comparison against it sees the
     * current rows.
     */
    public List<AddressItem> getItems() {
        return items;
    }

    public void bindItem(PreScreenAddressViewHolder holder, int position){
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public PreScreenAddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_pre_screen_address, parent, false);
        return new PreScreenAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((PreScreenAddressViewHolder)holder, position);
    }

    /**
     * Each holder builds its plus and history icons once and reuses them across binds.
     */
    public class PreScreenAddressViewHolder extends RecyclerView.ViewHolder {
        public Drawable plusIcon;
        public Drawable historyIcon;

        public final View rootView;
        public final TextView titleView;
        public final TextView messageView;
        public final ImageView iconView;
        public final View clickableView;
        public final ImageView addIconView;

        public PreScreenAddressViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.pre_screen_item_root);
            titleView = itemView.findViewById(R.id.pre_screen_address_item_title);
            messageView = itemView.findViewById(R.id.pre_screen_address_item_msg);
            iconView = itemView.findViewById(R.id.pre_screen_address_item_icon);
            clickableView = itemView.findViewById(R.id.pre_screen_address_clickable);
            addIconView = itemView.findViewById(R.id.pre_screen_address_add_item_icon);
        }

        /**
         * The order of checks matters: the add row has hasName false, so it reaches the id -1
         * test. Any item with no name and id -1 is drawn as an add row.
         */
        public final void bind(AddressItem item){
            final boolean isNamed = AddressItem.isNamed(item);

            if(isNamed){
                rootView.setBackgroundResource(R.drawable.pre_screen_address_root_back);
                titleView.setText(AddressItem.getName(item));
                // With title "Main St 5" and subtitle "City" the message reads "Main St 5, City";
                // String.format writes a null part as the text "null".
                messageView.setText(String.format("%1$s, %2$s", AddressItem.getTitle(item), AddressItem.getSubtitle(item)));
                iconView.setBackgroundResource(R.drawable.pre_screen_address_item_icon_accent);
                iconView.setImageResource(R.drawable.ic_favorite_white);
                // Each branch sets its own padding (7, 4 or 1 dp, converted to pixels) because a
                // recycled icon view keeps the padding from its last bind.
                int p = ScreenUtils.dpToPx(7);
                iconView.setPadding(p,p,p,p);
                iconView.setVisibility(View.VISIBLE);
                addIconView.setVisibility(View.GONE);
            }else if(AddressItem.getId(item) == -1){
                rootView.setBackgroundResource(R.drawable.pre_screen_add_item_root_back);
                titleView.setText(AddressItem.getName(item));
                // INVISIBLE rather than GONE keeps the history icon's layout space while the plus
                // icon shows.
                iconView.setVisibility(View.INVISIBLE);
                addIconView.setVisibility(View.VISIBLE);
                addIconView.setBackgroundResource(R.drawable.pre_screen_address_item_icon_accent);
                addIconView.setImageDrawable(getPlusIcon());
                int p = ScreenUtils.dpToPx(4);
                addIconView.setPadding(p,p,p,p);
                // Clears a message left on a recycled row by an address bind.
                messageView.setText(null);
            } else {
                rootView.setBackgroundResource(R.drawable.pre_screen_address_root_back);
                titleView.setText(AddressItem.getTitle(item));
                messageView.setText(AddressItem.getSubtitle(item));
                // Removes the accent circle that a favourite bind may have left on this icon view.
                iconView.setBackgroundResource(0);
                iconView.setImageDrawable(getHistoryIcon());
                int p = ScreenUtils.dpToPx(1);
                iconView.setPadding(p,p,p,p);
                iconView.setVisibility(View.VISIBLE);
                addIconView.setVisibility(View.GONE);
            }

            // The item id, not the adapter position, is passed here; the add row passes -1.
            animateItem(clickableView, AddressItem.getId(item));
        }

        /**
         * Built on first use and cached in this holder for later binds.
         */
        public final Drawable getPlusIcon() {
            if (plusIcon == null) {
                plusIcon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_plus_favorite, R.color.white);
            }
            return plusIcon;
        }

        public final Drawable getHistoryIcon() {
            if (historyIcon == null) {
                historyIcon = BitmapUtils.getDrawable(context, R.drawable.ic_history);
            }
            return historyIcon;
        }
    }

    public void setItems(List<AddressItem> items) {
        this.items = items;
    }

    /**
     * An immutable row model; the add row uses the no-argument constructor, address rows the
     * HistoryAddress one.
     */
    public static class AddressItem{
        public final int id;
        public final String name;
        public final String title;
        public final String subtitle;
        public final boolean hasName;
        public final double latitude;
        public final double longitude;

        public AddressItem(HistoryAddress historyAddress){
            id = historyAddress.getId();
            name = historyAddress.getName();
            title = historyAddress.getTitle();
            subtitle = historyAddress.getSubtitle();
            // Any non-null name counts, so an empty name "" still gives hasName true and the
            // favourite style.
            hasName = historyAddress.getName() != null;
            latitude = historyAddress.getLat();
            longitude = historyAddress.getLon();
        }

        /**
         * Add-row sentinel: id -1 identifies it in bind, and its label comes from a string
         * resource through the application instance, so that instance must exist before buildItems
         * runs.
         */
        public AddressItem(){
            id = -1;
            name = ObsavanApplication.instance().getString(R.string.favorite_address_label);
            title = null;
            subtitle = null;
            hasName = false;
            latitude = -1;
            longitude = -1;
        }

        public static boolean isNamed(AddressItem item){
            return item.hasName;
        }

        public static int getId(AddressItem item){
            return item.id;
        }

        public static double getLatitude(AddressItem item){return item.latitude;}

        public static double getLongitude(AddressItem item){return item.longitude;}

        public static String getName(AddressItem item){
            return item.name;
        }

        public static String getSubtitle(AddressItem item){
            return item.subtitle;
        }

        public static String getTitle(AddressItem item){
            return item.title;
        }
    }

    /**
     * Null lists count as empty, so a diff from null to [A, add] reports two insertions.
     */
    public static class AddressDiffCallback extends DiffUtil.Callback {

        public final List<AddressItem> oldItems;
        public final List<AddressItem> newItems;

        public AddressDiffCallback(@Nullable List<AddressItem> oldItems, @Nullable List<AddressItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems != null ? oldItems.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newItems != null ? newItems.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            AddressItem oldItem = oldItems != null ? oldItems.get(oldItemPosition) : null;
            AddressItem newItem = newItems != null ? newItems.get(newItemPosition) : null;
            // Identity is the id alone, so the add rows of two lists always match each other, both
            // being -1.
            return oldItem != null && newItem != null && AddressItem.getId(oldItem) == AddressItem.getId(newItem);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // No null checks here: DiffUtil calls this only for pairs where areItemsTheSame
            // returned true, and that requires both items to be non-null.
            AddressItem oldItem = oldItems.get(oldItemPosition);
            AddressItem newItem = newItems.get(newItemPosition);
            // Coordinates are compared with exact double equality, so any change in latitude or
            // longitude counts as changed content.
            return Objects.equals(AddressItem.getName(oldItem), AddressItem.getName(newItem))
                    && Objects.equals(AddressItem.getTitle(oldItem), AddressItem.getTitle(newItem))
                    && Objects.equals(AddressItem.getSubtitle(oldItem), AddressItem.getSubtitle(newItem))
                    && AddressItem.isNamed(oldItem) == AddressItem.isNamed(newItem)
                    && AddressItem.getLatitude(oldItem) == AddressItem.getLatitude(newItem)
                    && AddressItem.getLongitude(oldItem) == AddressItem.getLongitude(newItem);
        }
    }

}
