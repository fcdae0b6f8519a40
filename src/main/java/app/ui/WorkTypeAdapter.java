/*
 * Lists work types as RecyclerView rows and marks the one equal to the work type held by
 * JaldaToRepository with a checked icon, a stronger color and the regular font, leaving the rest
 * inactive and light. The checked icon is loaded once and reused for checked rows until
 * clearCachedDrawable drops it. Each bind also registers the row container with the base adapter's
 * onItemClick.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.List;

import adapters.BaseAdapter;
import jaldato.JaldaToRepository;

public class WorkTypeAdapter extends BaseAdapter {
    /**
     * Created once when the class loads and shared by all rows, so binding only switches between
     * these two instances.
     */
    public final static Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public final static Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    public final Context context;
    public List items;
    /**
     * Null until getCheckedDrawable first fills it.
     */
    public Drawable cachedDrawable;

    public WorkTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void clearCachedDrawable() {
        this.cachedDrawable = null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((WorkTypeViewHolder) holder, position);
    }

    /**
     * Loads the drawable on the first call and returns the same object afterwards; after
     * clearCachedDrawable the next call loads it again.
     */
    public final Drawable getCheckedDrawable() {
        if (cachedDrawable == null) {
            cachedDrawable = BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active);
        }
        return cachedDrawable;
    }

    public void bindViewHolder(WorkTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item_work_type, parent, false);
        return new WorkTypeViewHolder(view);
    }

    /**
     * Only stores the list; rows update after the caller notifies the adapter.
     */
    public void setItems(List items) {
        this.items = items;
    }

    public class WorkTypeViewHolder extends RecyclerView.ViewHolder {
        public final ViewGroup container;
        public final TextView title;
        public final ImageView icon;

        public WorkTypeViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.item_requirements_view);
            this.title = itemView.findViewById(R.id.item_requirements_title);
            // Set once per holder, so every row's title wraps to at most four lines.
            this.title.setMaxLines(4);
            this.icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        public void bind(final int position) {
            // Out-of-range positions leave the row as it was; items itself must be non-null here.
            if ((position < 0) || (position >= items.size())) {
                return;
            }

            final WorkType workType = (WorkType) items.get(position);
            if (workType == null)
                return;

            final WorkType selectedWorkType = JaldaToRepository.getInstance().getWorkType();

            title.setText(workType.getName());

            // Compares with WorkType.equals against the repository value read fresh on each bind,
            // so rows change state only when rebound.
            if (workType.equals(selectedWorkType)) {
                icon.setImageDrawable(getCheckedDrawable());
                title.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                title.setTypeface(regularTypeface);
            } else {
                icon.setImageResource(R.drawable.icon_chek_inactive);
                title.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                title.setTypeface(lightTypeface);
            }

            WorkTypeAdapter.this.onItemClick(container, position);
        }
    }
}
