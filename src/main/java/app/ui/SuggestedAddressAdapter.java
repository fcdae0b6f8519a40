/*
 * Lists suggested DisplayingAddress entries in AddressView rows built in code, not inflated. Each
 * position fades in only the first time it is bound after a list is set, tracked by animatedUpTo.
 * When a row is detached its animation is cleared and its alpha restored, so reattached rows are
 * not left faded.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.view.view.main_menu.AddressView;

import adapters.BaseAdapter;
import app.map.descriptor.DisplayingAddress;
import app.map.descriptor.PointType;

import java.util.ArrayList;

public class SuggestedAddressAdapter extends BaseAdapter {

    /**
     * Highest position that has already faded in; -1 means none has.
     */
    public int                         animatedUpTo = -1;
    public ArrayList<DisplayingAddress> addresses = new ArrayList<>();

    @Override
    public int getItemCount() {
        return addresses != null ? addresses.size() : 0;
    }

    public ArrayList<DisplayingAddress> getAddresses() {
        return addresses;
    }

    public void recycleHolder(SuggestedAddressViewHolder holder) {
        holder.reset();
        // Calls the superclass directly, because the override below redirects detach here.
        super.onViewDetachedFromWindow(holder);
    }

    public void bindAddress(SuggestedAddressViewHolder holder, int position){
        holder.bind(addresses.get(position), position);
        animateEntrance(holder.itemView, position);
    }

    @NonNull
    @Override
    public SuggestedAddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row view is created in code, with full width and content height as its layout
        // params.
        AddressView view = new AddressView(parent.getContext());
        view.setDisplayType(AddressView.DisplayType.LIST);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SuggestedAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindAddress((SuggestedAddressViewHolder)holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        recycleHolder((SuggestedAddressViewHolder)holder);
    }

    public class SuggestedAddressViewHolder extends RecyclerView.ViewHolder {
        public final AddressView addressView;

        public SuggestedAddressViewHolder(View itemView) {
            super(itemView);
            addressView = (AddressView)itemView;
        }

        public void bind(DisplayingAddress address, int position){
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(PointType.SUGGESTED);
            onItemClick(addressView, position);
            animateItem(addressView, position);
        }
        public void reset(){
            addressView.clearAnimation();
            itemView.setAlpha(1f);
        }
    }

    private void animateEntrance(View view, int position){
        // Binding positions 0 to 4 fades each in; scrolling back to 2 shows it at once, and a new
        // position 5 fades in.
        if(position > animatedUpTo) {
            view.setAlpha(0f);
            // Fades from fully transparent to opaque over 350 ms, speeding up towards the end.
            view.animate().alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(350).start();
            animatedUpTo = position;
        }
    }

    public void setAddresses(ArrayList<DisplayingAddress> addresses){
        this.addresses = addresses;
        // Resetting to -1 makes the rows of the new list fade in again; the adapter is not
        // notified here.
        animatedUpTo = -1;
    }
}
