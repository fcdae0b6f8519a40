package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list adapters: a click listener that receives the clicked row's position,
 * and a fade-in for rows shown for the first time.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private static final long ITEM_ANIMATION_DURATION = 300;

    protected ItemClickListener onItemClickListener;

    private int lastAnimatedPosition = -1;

    public void setOnItemClickListener(ItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    /** Makes a click on the view report the given position to the listener. */
    protected void onItemClick(View view, int position) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    /** Fades a row in the first time its position is shown. */
    protected void animateItem(View view, int position) {
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(ITEM_ANIMATION_DURATION).start();
        }
    }
}
