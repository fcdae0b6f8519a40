package touch;

import androidx.recyclerview.widget.RecyclerView;

/** Told when a row's drag handle is pressed, so that the host starts dragging that row. */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
