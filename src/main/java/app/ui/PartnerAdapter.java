/*
 * Shows crew types as partner cards in a RecyclerView. Each card gets the crew type's name, a
 * click handler keyed by the crew type id, and an image loaded by Glide. Card size and corner
 * radius come from dimension resources read once in the constructor. setItems only swaps the list
 * reference and does no notification itself. PartnerDiffCallback compares an old and a new list
 * for DiffUtil, matching items by crew type id and contents by image path and name, both compared
 * ignoring case.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;

import logging.ErrorLogger;
import adapters.BaseAdapter;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.List;

public class PartnerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Also used as the corner radius for RoundedCorners in loadImage.
     */
    private final int margin;
    private final int cardHeight;
    private final int cardWidth;
    private final boolean selectable = false;
    private List<CrewType> items;

    public PartnerAdapter(Context context) {
        this.context = context;
        // The int cast truncates each dimension to whole pixels, so 8.75 becomes 8.
        this.margin = (int) context.getResources().getDimension(R.dimen.small_margin);
        this.cardHeight = (int) context.getResources().getDimension(R.dimen.partner_card_height);
        this.cardWidth = (int) context.getResources().getDimension(R.dimen.partner_card_width);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so no bind happens before setItems.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((PartnerViewHolder) holder, position);
    }

    public List<CrewType> getItems() {
        return items;
    }

    public void bindItem(PartnerViewHolder holder, int position) {
        // Reached only for positions below getItemCount, so the list is non-null when RecyclerView
        // drives the binding.
        CrewType crewType = this.items.get(position);
        holder.applyCrewType(crewType);
    }

    @NonNull
    @Override
    public PartnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PartnerViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_pre_screen_partners, parent, false)
        );
    }

    /**
     * The caller's list is kept by reference, so later changes to it show up here without any
     * notification.
     */
    public void setItems(List<CrewType> items) {
        this.items = items;
    }

    public static class PartnerDiffCallback extends DiffUtil.Callback {

        private final List<CrewType> oldItems;
        private final List<CrewType> newItems;

        public PartnerDiffCallback(List<CrewType> oldItems, List<CrewType> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            // A null list counts as empty, so a diff from or to null gives only insertions or only
            // removals.
            return oldItems != null ? oldItems.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newItems != null ? newItems.size() : 0;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            CrewType oldCrew = this.oldItems.get(oldItemPosition);
            CrewType newCrew = this.newItems.get(newItemPosition);

            // Two items count as unchanged when their image paths are both null or equal ignoring
            // case and their names are equal ignoring case. For example, "Bus" and "BUS" with the
            // same path produce no rebind.
            return (oldCrew.getImgPath() == null ? newCrew.getImgPath() == null
                    : oldCrew.getImgPath().equalsIgnoreCase(newCrew.getImgPath()))
                    && oldCrew.getName().equalsIgnoreCase(newCrew.getName());
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // The null checks here mean that a missing list reports no match instead of reading
            // from it.
            CrewType oldCrew = this.oldItems != null ? this.oldItems.get(oldItemPosition) : null;
            CrewType newCrew = this.newItems != null ? this.newItems.get(newItemPosition) : null;

            // Identity is the crew type id compared with equals, so a renamed item with the same
            // id is treated as changed rather than as removed and re-added.
            return oldCrew != null && newCrew != null && oldCrew.getCrewTypeId().equals(newCrew.getCrewTypeId());
        }

    }

    /**
     * An inner class, so that it can use the adapter's context, margin and card dimensions when
     * loading images.
     */
    public class PartnerViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView titleView;
        private final View addressView;
        private final ProgressBar progressBar;

        public PartnerViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_partner_image);
            titleView = itemView.findViewById(R.id.item_partner_image_title);
            addressView = itemView.findViewById(R.id.pre_screen_address_clickable);
            progressBar = itemView.findViewById(R.id.image_load_wait_bar);
        }

        private void applyCrewType(final CrewType crewType) {
            if (crewType != null) {
                // The handler is registered with the crew type id rather than the adapter
                // position.
                onItemClick(addressView, crewType.getCrewTypeId());
                loadImage(crewType);
                titleView.setText(crewType.getName());
            }
        }

        private void loadImage(CrewType crewType) {
            // With no image path, any pending load is cleared, the image emptied and the progress bar hidden.
            if (crewType.getImgPath() != null && !crewType.getImgPath().isEmpty()) {
                // The bar stays visible until the listener below hides it, whether the load
                // succeeds or fails.
                progressBar.setVisibility(View.VISIBLE);

                RequestOptions requestOptions = new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(margin));

                // override requests the image at card size; CenterCrop fills the card and
                // RoundedCorners then rounds it with the margin radius.
                Glide
                        .with(context)
                        .load(crewType.getImgPath())
                        .apply(requestOptions)
                        .override(cardWidth, cardHeight)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The visibility change is wrapped so that an exception is logged
                                // instead of propagating into Glide's callback.
                                try {
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logException(e);
                                }
                                // Returning false lets Glide go on and set the drawable into
                                // imageView.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                // Returning false leaves Glide's own failure handling for the
                                // target in place.
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                // Clearing cancels any load still running for the crew type this recycled holder
                // showed before, so a late image cannot land on this card.
                Glide.with(context).clear(imageView);
                imageView.setImageDrawable(null);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
