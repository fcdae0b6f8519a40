/*
 * Shows a list of titled file entries, each row with a title and a remove icon, and reports title
 * and remove taps back through a listener by row index. The caller supplies the rows, the listener
 * and two path lists. The selected paths decide the title color and whether the remove icon is
 * dimmed and inert, while the used paths only affect the color. Rows are bound on demand from the
 * current items list, so the path lists and listener take effect for rows bound after they are
 * set.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapters.BaseAdapter;

public class SelectedFilesAdapter extends BaseAdapter<SelectedFilesAdapter.SelectedFileViewHolder> {

    private Context context;
    // Each item holds a title and a file path.
    private List<Pair<String, String>> items = new ArrayList<>();
    private SelectedFileListener listener;
    /**
     * Paths colored like selected ones but with no effect on the remove icon; never null after
     * setUsedPaths, which swaps null for an empty list.
     */
    private List<String> usedPaths = new ArrayList<>();
    /**
     * May stay null; null and empty both mean no selection, which gives every titled row the link
     * color and keeps every remove icon active.
     */
    private List<String> selectedPaths;

    /**
     * Callbacks receive the adapter position captured when the row was bound.
     */
    public interface SelectedFileListener {

        void onTitleClick(int index);

        void onRemoveClick(int index);

    }

    public SelectedFilesAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public SelectedFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_selected_file, parent, false);
        return new SelectedFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedFileViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(List<Pair<String, String>> items) {
        // A null list is replaced by an empty one so getItemCount and onBindViewHolder do not meet
        // null here.
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setListener(SelectedFileListener listener) {
        this.listener = listener;
    }

    public void setUsedPaths(List<String> usedPaths) {
        this.usedPaths = usedPaths != null ? usedPaths : new ArrayList<>();
    }

    public void setSelectedPaths(List<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    class SelectedFileViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView imageView;

        SelectedFileViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.order_statistics_remove_photo_title);
            imageView = itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        void bind(Pair<String, String> item, int index) {
            // Rows without a title are cleared and not bound.
            if (item == null || item.first.isEmpty()) {
                titleView.setText(null);
                titleView.setOnClickListener(null);
                imageView.setOnClickListener(null);
                return;
            }
            titleView.setText(item.first);
            titleView.setTextColor(chooseTextColor(item.second));
            imageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));

            if (listener != null) {
                // The index is fixed at bind time, so the callback reports the position this row
                // had when it was last bound.
                titleView.setOnClickListener(v -> listener.onTitleClick(index));
                // Computed once per bind: a selected row's icon is drawn at quarter opacity and
                // its tap does nothing, while other rows report onRemoveClick.
                boolean isInSelect = isSelectedPath(item.second);
                imageView.setAlpha(isInSelect ? .25f : 1f);
                imageView.setOnClickListener(v -> {
                    if (!isInSelect) {
                        listener.onRemoveClick(index);
                    }

                });
            }
        }

        /**
         * Example: with selectedPaths [a] and usedPaths [b], paths a and b get the link color and
         * path c gets the favorite heart color; with no selection every path gets the link color.
         * Colors are resolved from the application instance rather than the adapter's context.
         */
        private int chooseTextColor(String path) {
            Context context = ObsavanApplication.instance();

            if (selectedPaths == null || selectedPaths.isEmpty()) {
                return ContextCompat.getColor(context, R.color.add_photo_link_color);
            } else {
                return selectedPaths.contains(path) || usedPaths.contains(path)
                        ? ContextCompat.getColor(context, R.color.add_photo_link_color)
                        : ContextCompat.getColor(context, R.color.favorite_heart_color);
            }
        }

        private boolean isSelectedPath(String path) {
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                return false;
            } else {
                return selectedPaths.contains(path);
            }
        }
    }
}
